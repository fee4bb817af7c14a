package cn.prirolix.swap.spring;

import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;

/**
 * Serves the given class bytes when the JVM retransforms a class; classes loaded meanwhile are
 * left as they are.
 */
class CustomizeClassFileTransformer implements ClassFileTransformer {

    private final byte[] byteCodeBytes;

    CustomizeClassFileTransformer(byte[] byteCodeBytes) {
        this.byteCodeBytes = byteCodeBytes;
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                            ProtectionDomain protectionDomain, byte[] classfileBuffer) {
        return classBeingRedefined != null ? byteCodeBytes : null;
    }
}
