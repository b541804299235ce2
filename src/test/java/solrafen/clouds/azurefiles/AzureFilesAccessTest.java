/*
 * Checks AzureFilesAccess parsing, validation, password masking in toString and equality, and how
 * AzureFilesConnector reads the endpoint. The access helper attaches password credentials only
 * when an endpoint or a password is given, so null for both leaves the credentials unset. invalid
 * runs validate and returns the IllegalStateException message.
 */
package solrafen.clouds.azurefiles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import solrafen.frameworks.remote.CloudStorageAccessParser;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

class AzureFilesAccessTest
{
    private static AzureFilesAccess access(String pType, String pBucket, String pEndpoint, String pPassword)
    {
        AzureFilesAccess result = new AzureFilesAccess();
        result.setType(pType);
        result.setBucket(pBucket);
        if (pEndpoint != null || pPassword != null) {
            AzureFilesAccess.PasswordCredentials c = new AzureFilesAccess.PasswordCredentials();
            c.setFileServiceEndpoint(pEndpoint);
            c.setPassword(pPassword);
            result.setCredentials(c);
        }
        return result;
    }

    private static String invalid(AzureFilesAccess pAccess)
    {
        return assertThrows(IllegalStateException.class, pAccess::validate).getMessage();
    }

    @Test
    void parseTakesPathAfterBucketAndValidateReportsTheFirstFault()
    {
        CloudStorageAccessParser<AzureFilesAccess> parser = new CloudStorageAccessParser<>(AzureFilesAccess.class);
        // The access settings travel as URL-encoded JSON in the access query parameter.
        String json = "{\"bucket\":\"share1\",\"credentials\":{\"fileServiceEndpoint\":\"http://a.b\",\"password\":\"k\"}}";
        AzureFilesAccess a = parser.parse(
                URI.create("azure-files:/dir/a.txt?access=" + URLEncoder.encode(json, StandardCharsets.UTF_8)));
        // The bucket is prepended to the URI path.
        assertEquals("/share1/dir/a.txt", a.getPath());
        assertEquals("k", a.getCredentials().getPassword());
        // A URI with no access parameter, and one whose access parameter holds an incomplete JSON
        // object, both fail with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> parser.parse(URI.create("azure-files:/dir")));
        assertThrows(IllegalArgumentException.class, () -> parser.parse(URI.create("azure-files:/?access=%7B")));
        // The type is checked first: every other field is null, yet the message names the type.
        assertEquals("Illegal type [null]. Expecting [azure-files]", invalid(access(null, null, null, null)));
        // A blank password is reported while bucket and endpoint are still null, so neither is
        // checked before it.
        assertEquals("No password provided.", invalid(access("azure-files", null, null, " ")));
    }

    @Test
    void toStringMasksThePasswordOnly()
    {
        AzureFilesAccess a = access("azure-files", "share1", "http://a.b", "secret");
        // The password shows as a fixed mask while the endpoint stays readable. The getter still
        // returns the real value.
        assertTrue(a.toString().contains("password=xxxxx") && a.toString().contains("http://a.b"), a::toString);
        assertFalse(a.toString().contains("secret"));
        assertEquals("secret", a.getCredentials().getPassword());
        assertFalse(access("azure-files", "share1", "http://a.b", null).toString().contains("xxxxx"));
        // toSafeMap adds no entries to an empty map.
        assertEquals(new HashMap<>(), a.toSafeMap(new HashMap<>()));
    }

    @Test
    void equalsCountsTheCredentials()
    {
        AzureFilesAccess a = access("azure-files", "b", "http://a.b", "k");
        assertEquals(a, access("azure-files", "b", "http://a.b", "k"));
        assertEquals(a.hashCode(), access("azure-files", "b", "http://a.b", "k").hashCode());
        // A different password, endpoint or bucket alone breaks equality.
        assertNotEquals(a, access("azure-files", "b", "http://a.b", "j"));
        assertNotEquals(a, access("azure-files", "b", "http://c.d", "k"));
        assertNotEquals(a, access("azure-files", "c", "http://a.b", "k"));
        // Absent credentials differ from present ones in both directions.
        assertNotEquals(a, access("azure-files", "b", null, null));
        assertNotEquals(access("azure-files", "b", null, null), a);
    }

    @Test
    void configureFromAccessTakesHttpsFromTheSchemeAndNeedsAnAccountHost()
    {
        AzureFilesConnector c = new AzureFilesConnector();
        c.configureFromAccess(access("azure-files", null, "https://acct.file.example", "k"));
        // An https endpoint sets isHttps, and an http one clears it, even with a port.
        assertTrue(c.getServiceConfig().isHttps());
        c.configureFromAccess(access("azure-files", null, "http://acct.file.example:8880", "k"));
        assertFalse(c.getServiceConfig().isHttps());
        // A localhost endpoint is refused, and an endpoint with no host gives the message No
        // account provided.
        assertThrows(RuntimeException.class,
                () -> c.configureFromAccess(access("azure-files", null, "http://localhost:8880", "k")));
        assertEquals("No account provided", assertThrows(IllegalArgumentException.class,
                () -> c.configureFromAccess(access("azure-files", null, "file:/x", "k"))).getMessage());
    }
}
