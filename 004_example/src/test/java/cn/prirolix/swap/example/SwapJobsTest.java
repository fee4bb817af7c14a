/*
 * Starts the example app on a random port, with swap.public-key taken from a key pair made once
 * for the class. It sends real requests through SwapClient and checks both the ApiResult and what
 * GET / returns. The class test compiles a changed Greeting with the system compiler. The xml
 * tests rewrite the mapper resource's 'world' to 'reloaded'. The failure test compares the page
 * with its own earlier reading, so swaps left in the shared app by other tests do not break it.
 */
package cn.prirolix.swap.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import cn.prirolix.swap.client.SwapClient;
import cn.prirolix.swap.core.ApiResult;
import cn.prirolix.swap.core.HostUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import javax.tools.ToolProvider;

import net.bytebuddy.agent.ByteBuddyAgent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class SwapJobsTest {

    /**
     * Static so the static property source can read it before the app context exists.
     */
    private static final KeyPair KEY_PAIR = newKeyPair();
    private static final String NAMESPACE = "cn.prirolix.swap.example.DemoMapper";
    private static final String XML_FILENAME = "mapper/DemoMapper.xml";

    @LocalServerPort
    private int port;
    @Autowired
    private TestRestTemplate restTemplate;
    @TempDir
    private Path dir;

    @DynamicPropertySource
    static void swapProperties(DynamicPropertyRegistry registry) {
        // The public key goes in as Base64 of its X.509 encoding, matching the form the app reads.
        registry.add("swap.public-key", () -> Base64.getEncoder().encodeToString(KEY_PAIR.getPublic().getEncoded()));
    }

    @Test
    void swapsAClass() throws Exception {
        Path source = Files.writeString(dir.resolve("Greeting.java"),
                "package cn.prirolix.swap.example; public class Greeting { public String text() { return \"swapped\"; } }");
        // A return of 0 means javac succeeded; -d writes the class under its package folders, the
        // path the next line expects.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.toString(), source.toString()));
        File classFile = dir.resolve("cn/prirolix/swap/example/Greeting.class").toFile();

        ApiResult apiResult = SwapClient.retransformClass(swapUrl(), "", "", Greeting.class.getName(), classFile, privateKey());

        assertEquals("SUCCESS", apiResult.getResult());
        assertEquals("Class reload success", apiResult.getMessage());
        // show() returns "text value", so index 0 is Greeting's text.
        assertEquals("swapped", show().split(" ")[0]);
    }

    @Test
    void reloadsAMapperXmlAgainAndAgain() throws Exception {
        // Two rounds prove that reloading an already reloaded namespace still succeeds.
        for (int i = 0; i < 2; i++) {
            ApiResult apiResult = sendXml("", "", privateKey());
            assertEquals("SUCCESS", apiResult.getResult());
            assertEquals("Xml reload success", apiResult.getMessage());
        }
        // Index 1 is DemoMapper's value after the reload.
        assertEquals("reloaded", show().split(" ")[1]);
    }

    @Test
    void onlyTheNamedHostCarriesOutTheRequest() throws Exception {
        // The request names a host other than this one, so it is skipped, yet the reply still
        // reports the receiving host's name and address.
        ApiResult otherName = sendXml("another-host", "", privateKey());
        assertEquals("SKIPPED", otherName.getResult());
        assertEquals(HostUtils.getHostName(), otherName.getHostName());
        assertEquals(HostUtils.getHostAddress(), otherName.getHostAddress());
        // A matching name with a wrong address is skipped too; only the pair of name and address
        // both matching runs.
        assertEquals("SKIPPED", sendXml(HostUtils.getHostName(), "another-address", privateKey()).getResult());
        assertEquals("SUCCESS", sendXml(HostUtils.getHostName(), HostUtils.getHostAddress(), privateKey()).getResult());
    }

    @Test
    void failuresChangeNothing() throws Exception {
        String before = show();
        byte[] otherKey = newKeyPair().getPrivate().getEncoded();

        // The signature comes from an unrelated key, so verification fails with the public key the
        // app was given.
        ApiResult badSignature = sendXml("", "", otherKey);
        assertEquals("FAILURE", badSignature.getResult());
        assertEquals("Signature error", badSignature.getMessage());
        assertEquals(before, show());

        // One byte is not a class file, and the named class is never loaded, so the swap fails and
        // returns a stack trace.
        File classFile = Files.write(dir.resolve("Missing.class"), new byte[] {1}).toFile();
        ApiResult missingClass = SwapClient.retransformClass(swapUrl(), "", "", "cn.prirolix.swap.example.Missing", classFile, privateKey());
        assertEquals("FAILURE", missingClass.getResult());
        assertNotNull(missingClass.getStackTrace());
        assertEquals(before, show());
        // No transformer of the failed swap is left to serve its bytes to a later retransformation.
        ByteBuddyAgent.getInstrumentation().retransformClasses(SwapExampleApplication.class);

        // The select element is left unclosed, so parsing fails before the mapper changes.
        File malformedXml = Files.writeString(dir.resolve("Malformed.xml"), "<mapper namespace=\"" + NAMESPACE + "\"><select>").toFile();
        ApiResult malformed = SwapClient.retransformXml(swapUrl(), "", "", NAMESPACE, XML_FILENAME, malformedXml, privateKey());
        assertEquals("FAILURE", malformed.getResult());
        assertEquals(before, show());
    }

    private ApiResult sendXml(String hostName, String hostAddress, byte[] privateKey) throws Exception {
        // The mapper resource is read from the classpath and rewritten to the same temp file on
        // each call.
        String xml = new String(getClass().getResourceAsStream("/" + XML_FILENAME).readAllBytes()).replace("'world'", "'reloaded'");
        File xmlFile = Files.writeString(dir.resolve("DemoMapper.xml"), xml).toFile();
        return SwapClient.retransformXml(swapUrl(), hostName, hostAddress, NAMESPACE, XML_FILENAME, xmlFile, privateKey);
    }

    private String show() {
        return restTemplate.getForObject("/", String.class);
    }

    private String swapUrl() {
        // The path must match where the app mounts its endpoint.
        return "http://localhost:" + port + "/swap";
    }

    private static byte[] privateKey() {
        return KEY_PAIR.getPrivate().getEncoded();
    }

    private static KeyPair newKeyPair() {
        // A checked exception is wrapped so that the static KEY_PAIR initializer can call this.
        try {
            return KeyPairGenerator.getInstance("RSA").generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
