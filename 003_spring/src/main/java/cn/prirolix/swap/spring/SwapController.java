/*
 * Receives signed hot-swap requests over HTTP and applies them to the running application, either
 * redefining a loaded class through the JVM instrumentation API or reloading a MyBatis mapper XML
 * into the shared MyBatis configuration. A request is first checked against an RSA public key,
 * then parsed into parameters, then filtered by host, and only then dispatched to the class or XML
 * path. Any exception along the way becomes a failure result instead of propagating. The
 * controller holds the instrumentation handle and the MyBatis configuration for its whole life, so
 * every request changes the same process-wide state.
 */
package cn.prirolix.swap.spring;

import cn.prirolix.swap.core.ApiResult;
import cn.prirolix.swap.core.HostUtils;
import cn.prirolix.swap.core.Params;
import cn.prirolix.swap.core.Payload;
import cn.prirolix.swap.core.ResourceTypeEnum;
import cn.prirolix.swap.core.RsaSignatureUtils;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.util.Base64;
import java.util.Iterator;
import java.util.Set;

import net.bytebuddy.agent.ByteBuddyAgent;

import org.apache.ibatis.builder.xml.XMLMapperBuilder;
import org.apache.ibatis.cache.Cache;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.ParameterMap;
import org.apache.ibatis.mapping.ResultMap;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
class SwapController {
    private final byte[] publicKeyBytes;
    private final Configuration configuration;
    private final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Installing the agent happens while the controller is constructed, so if attaching fails the
     * bean cannot be created at all.
     */
    private final Instrumentation instrumentation = ByteBuddyAgent.install();

    public SwapController(SwapProperties swapProperties, SqlSession sqlSession) {
        // The configured key is Base64-decoded once here and reused for every request's
        // verification.
        publicKeyBytes = Base64.getDecoder().decode(swapProperties.getPublicKey());
        configuration = sqlSession.getConfiguration();
    }

    @PostMapping
    public ApiResult hotSwap(@RequestBody Payload payload) {
        ApiResult apiResult;
        try {
            // The signature is checked over the raw content string before JSON parsing, so
            // unsigned or altered content is never deserialized.
            if (!RsaSignatureUtils.verify(payload.getContent(), payload.getSignature(), publicKeyBytes)) {
                throw new IllegalArgumentException("Signature error");
            }
            Params params = objectMapper.readValue(payload.getContent(), Params.class);
            // A request aimed at another host returns a skipped result rather than an error.
            if (checkParams(params)) {
                ResourceTypeEnum resourceTypeEnum = ResourceTypeEnum.getByName(params.getResourceType());
                if (resourceTypeEnum == ResourceTypeEnum.CLASS) {
                    String className = params.getClassName();
                    byte[] byteCodeBytes = Base64.getDecoder().decode(params.getByteCode());
                    retransformClass(className, byteCodeBytes);
                    apiResult = ApiResult.success("Class reload success");
                } else if (resourceTypeEnum == ResourceTypeEnum.XML) {
                    String xmlFilename = params.getXmlFilename();
                    String namespace = params.getNamespace();
                    byte[] xmlBytes = Base64.getDecoder().decode(params.getXmlContent());
                    retransformXml(xmlBytes, xmlFilename, namespace);
                    apiResult = ApiResult.success("Xml reload success");
                } else {
                    throw new IllegalArgumentException("Params.resourceType should be class or xml");
                }
            } else {
                apiResult = ApiResult.skipped();
            }
        } catch (Exception e) {
            apiResult = ApiResult.fail(e);
        }
        return apiResult;
    }

    private void retransformClass(String className, byte[] byteCodeBytes) throws Exception {
        // The transformer is built from the new bytecode, and registering it with retransform
        // capability lets the JVM consult it during retransformClasses.
        ClassFileTransformer transformer = new CustomizeClassFileTransformer(byteCodeBytes);
        instrumentation.addTransformer(transformer, true);
        try {
            // Class.forName throws if the class cannot be found, and that exception reaches the
            // caller's failure result.
            instrumentation.retransformClasses(Class.forName(className));
        } finally {
            // Removing the transformer in finally keeps it from taking part in later class loads
            // or retransformations, even when the retransform fails.
            instrumentation.removeTransformer(transformer);
        }
    }

    private void retransformXml(byte[] xmlBytes, String filename, String namespace) throws Exception {
        // Forget the already loaded mapper resource so it can be parsed again
        Field loadedResources = configuration.getClass().getDeclaredField("loadedResources");
        loadedResources.setAccessible(true);
        @SuppressWarnings("unchecked")
        Set<String> loadedResourcesSet = (Set<String>) loadedResources.get(configuration);
        for (Iterator<String> iterator = loadedResourcesSet.iterator(); iterator.hasNext(); ) {
            String resource = iterator.next();
            // Separators are normalized before a substring match, so a filename of
            // mapper/UserMapper.xml matches a recorded path like C:\app\mapper\UserMapper.xml.
            // Only the first match is removed.
            if (resource.replace(File.separatorChar, '/').contains(filename)) {
                iterator.remove();
                break;
            }
        }
        // The in-memory XML is recorded under its own resource name, so it does not reuse the name
        // of the resource removed above.
        String resource = String.format("memory [%s]", filename);
        try (InputStream xmlIn = new ByteArrayInputStream(xmlBytes)) {
            XMLMapperBuilder mapperBuilder = new XMLMapperBuilder(xmlIn, configuration, resource, configuration.getSqlFragments());
            // The builder has read and validated the document, so malformed XML fails before
            // anything is cleared.
            // Every element whose id starts with the namespace is dropped before re-parsing, so the
            // builder does not reject the new definitions as duplicates.
            clearCache(namespace);
            clearParameterMap(namespace);
            clearResultMap(namespace);
            clearSqlFragment(namespace);
            clearMappedStatement(namespace);
            mapperBuilder.parse();
        }
    }

    private void clearCache(String namespace) {
        // Removal goes through the iterator, so the configuration's collection can be changed
        // while it is being walked. Any cache whose id begins with the namespace string is
        // dropped.
        for (Iterator<Cache> iterator = configuration.getCaches().iterator(); iterator.hasNext(); ) {
            Object element = iterator.next();
            if (element instanceof Cache) {
                Cache cache = (Cache) element;
                if (cache.getId().startsWith(namespace)) {
                    iterator.remove();
                }
            }
        }
    }

    private void clearParameterMap(String namespace) {
        // Parameter maps follow the same prefix rule as caches.
        for (Iterator<ParameterMap> iterator = configuration.getParameterMaps().iterator(); iterator.hasNext(); ) {
            Object element = iterator.next();
            if (element instanceof ParameterMap) {
                ParameterMap parameterMap = (ParameterMap) element;
                if (parameterMap.getId().startsWith(namespace)) {
                    iterator.remove();
                }
            }
        }
    }

    private void clearResultMap(String namespace) {
        // Result maps follow the same prefix rule as caches.
        for (Iterator<ResultMap> iterator = configuration.getResultMaps().iterator(); iterator.hasNext(); ) {
            Object element = iterator.next();
            if (element instanceof ResultMap) {
                ResultMap resultMap = (ResultMap) element;
                if (resultMap.getId().startsWith(namespace)) {
                    iterator.remove();
                }
            }
        }
    }

    private void clearSqlFragment(String namespace) {
        // Fragments are keyed by id, so removeIf on the entry set drops each fragment whose key
        // begins with the namespace.
        configuration
                .getSqlFragments()
                .entrySet()
                .removeIf(fragmentEntry -> fragmentEntry.getKey().startsWith(namespace));
    }

    private void clearMappedStatement(String namespace) {
        // Statements whose ids begin with the namespace are removed so that the following parse
        // can register them again.
        for (Iterator<MappedStatement> iterator = configuration.getMappedStatements().iterator(); iterator.hasNext(); ) {
            Object element = iterator.next();
            if (element instanceof MappedStatement) {
                MappedStatement statement = (MappedStatement) element;
                if (statement.getId().startsWith(namespace)) {
                    iterator.remove();
                }
            }
        }
    }

    private boolean checkParams(Params params) {
        // An empty host name or address means no restriction. For example, with host name set to
        // "a" and this machine named "b", the request is skipped. If the name matches, or none was
        // given, a non-empty address must also equal this machine's address.
        if (StringUtils.hasLength(params.getHostName()) && !params.getHostName().equals(HostUtils.getHostName())) {
            return false;
        }
        if (StringUtils.hasLength(params.getHostAddress())) {
            return params.getHostAddress().equals(HostUtils.getHostAddress());
        }
        return true;
    }
}
