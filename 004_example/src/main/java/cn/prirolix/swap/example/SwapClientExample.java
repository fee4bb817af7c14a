/*
 * Picks the request kind from the first argument and the argument count, reads the private key
 * file's bytes as they are, and hands everything to SwapClient. Host name and address go out as
 * empty strings. It then prints the returned ApiResult's result, message, host name and address,
 * and any stack trace.
 */
package cn.prirolix.swap.example;

import cn.prirolix.swap.client.SwapClient;
import cn.prirolix.swap.core.ApiResult;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Sends one swap request to a running app, for any host:
 * class &lt;url&gt; &lt;className&gt; &lt;classFile&gt; &lt;privateKeyDerFile&gt; or
 * xml &lt;url&gt; &lt;namespace&gt; &lt;classpathXmlFilename&gt; &lt;xmlFile&gt; &lt;privateKeyDerFile&gt;.
 */
public final class SwapClientExample {

    private SwapClientExample() {
    }

    public static void main(String[] args) throws Exception {
        ApiResult apiResult;
        if (args.length == 5 && "class".equals(args[0])) {
            // The key path is the last argument, index 4 here and index 5 in the xml form.
            byte[] privateKeyBytes = Files.readAllBytes(Path.of(args[4]));
            apiResult = SwapClient.retransformClass(args[1], "", "", args[2], new File(args[3]), privateKeyBytes);
        } else if (args.length == 6 && "xml".equals(args[0])) {
            byte[] privateKeyBytes = Files.readAllBytes(Path.of(args[5]));
            apiResult = SwapClient.retransformXml(args[1], "", "", args[2], args[3], new File(args[4]), privateKeyBytes);
        } else {
            System.err.println("usage: class <url> <className> <classFile> <privateKeyDerFile>");
            System.err.println("   or: xml <url> <namespace> <classpathXmlFilename> <xmlFile> <privateKeyDerFile>");
            // Status 2 marks wrong usage; the return after it keeps apiResult definitely assigned
            // for the compiler, since exit is an ordinary call.
            System.exit(2);
            return;
        }
        System.out.println(apiResult.getResult() + ": " + apiResult.getMessage());
        System.out.println("host: " + apiResult.getHostName() + " " + apiResult.getHostAddress());
        // A stack trace is printed only when the reply carries one, as failing requests do.
        if (apiResult.getStackTrace() != null) {
            System.out.println(apiResult.getStackTrace());
        }
    }
}
