/*
 * Renders a throwable's printed stack trace, causes included, into a String so it can be stored in
 * a result.
 */
package cn.prirolix.swap.core;

import java.io.PrintWriter;
import java.io.StringWriter;

final class ThrowableUtils {

    static String getStackTrace(Throwable throwable) {
        StringWriter sw = new StringWriter();
        try (PrintWriter pw = new PrintWriter(sw)) {
            throwable.printStackTrace(pw);
            return sw.toString();
        }
    }
}
