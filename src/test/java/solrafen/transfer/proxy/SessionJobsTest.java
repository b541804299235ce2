package solrafen.transfer.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SessionJobsTest
{
    private static final String sDir = "/share1/SessionJobsTest-" + System.nanoTime();
    private static StandIn sStandIn;
    private static String sEndpoint;
    private static Path sLocal;

    @BeforeAll
    static void start() throws Exception
    {
        sStandIn = new StandIn();
        // devacct.localhost is 127.0.0.1 through src/test/resources/test-hosts (pom argLine)
        sEndpoint = "http://devacct.localhost:" + URI.create(sStandIn.uri()).getPort();
        sLocal = Files.createTempFile("SessionJobsTest", ".txt");
        Files.writeString(sLocal, "hello world");
    }

    @AfterAll
    static void stop() throws Exception
    {
        sStandIn.run("rm", sDir, "force");
        sStandIn.stop();
        Files.delete(sLocal);
    }

    private static String access(String pCredentials)
    {
        return "azure-files:/?access=" + URLEncoder.encode("{\"bucket\":\"share1\"" + pCredentials + "}",
                StandardCharsets.UTF_8);
    }

    private static StandIn.Result ok(StandIn.Result pResult)
    {
        assertEquals(0, pResult.mCode, pResult::toString);
        return pResult;
    }

    @Test
    void accessSessionListsWritesAndReads()
    {
        String s = access(",\"credentials\":{\"fileServiceEndpoint\":\"" + sEndpoint + "\",\"password\":\""
                + StandIn.KEY + "\"}");
        ok(StandIn.runWith(s, "mkdir", sDir));
        ok(StandIn.runWith(s, "create", sDir + "/a.txt", sLocal.toString()));
        ok(StandIn.runWith(s, "put", sLocal.toString(), sDir + "/b.txt"));
        StandIn.Result ls = ok(StandIn.runWith(s, "ls", sDir));
        assertTrue(ls.out().contains("- 11 - " + sDir + "/a.txt") && ls.out().contains("- 11 - " + sDir + "/b.txt"),
                ls::toString);
        assertEquals("world", ok(StandIn.runWith(s, "read", sDir + "/b.txt", "6", "5")).out());
        // the session's log lines hide the password of the access
        assertTrue(ls.mErr.contains("Opened") && !ls.mErr.contains(StandIn.KEY.substring(0, 20)), ls.mErr);
    }

    @Test
    void accessWithoutPasswordEndpointOrCredentialsOrOfAnotherTypeFailsInit()
    {
        String[][] cases = {
            { access(",\"credentials\":{\"fileServiceEndpoint\":\"" + sEndpoint + "\"}"), "No password provided." },
            { access(",\"credentials\":{\"password\":\"" + StandIn.KEY + "\"}"), "No service endpoint provided." },
            { access(""), "No credentials defined." },
            { access(",\"credentials\":{\"fileServiceEndpoint\":\"" + sEndpoint + "\",\"password\":\"" + StandIn.KEY
                    + "\"}").replace("azure-files:", "files:"), "Illegal type [files]. Expecting [azure-files]" } };
        for (String[] c : cases) {
            StandIn.Result r = StandIn.runWith(c[0], "ls", "/share1");
            assertTrue(r.mCode == 1 && r.mErr.endsWith("SESSION_INIT_FAILURE: " + c[1] + "\n"), r::toString);
        }
    }

    @Test
    void keyNotBase64OrWrongIsInvalidLogin()
    {
        String host = sStandIn.uri().substring(sStandIn.uri().indexOf('@'));
        StandIn.Result r = StandIn.runWith("azure-files://devacct:not*base64" + host, "ls", "/share1");
        assertTrue(r.mCode == 1 && r.mErr.contains("\nINVALID_LOGIN_PASSWORD: Could not login"), r::toString);
        r = StandIn.runWith("azure-files://devacct:d3Jvbmcta2V5" + host, "put", sLocal.toString(), sDir + "/c.txt");
        assertTrue(r.mCode == 1 && r.mErr.contains("\nINVALID_LOGIN_PASSWORD: "), r::toString);
    }
}
