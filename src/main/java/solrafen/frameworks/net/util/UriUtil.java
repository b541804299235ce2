/*
 * Builds a form of a URI that can be written to logs, hiding either the key in its user info or
 * the whole query of a storage URI without a host.
 */
package solrafen.frameworks.net.util;

import java.net.URI;
import java.net.URISyntaxException;

public class UriUtil
{
    private UriUtil()
    {
    }

    /**
     * pURI with the key of its user info masked: "acct:KEY@host" becomes "acct:xxxxx@host". A URI
     * without a key comes back as it is. A URI without a host (a storage access) loses its query,
     * which holds the password.
     */
    public static URI getLoggableURI(URI pURI)
    {
        // Example: "azure-files:/dir/a.txt?access=..." becomes "azure-files:/dir/a.txt?xxxxx".
        // This runs before the user info check, so such a URI never keeps its query.
        if (pURI != null && pURI.getHost() == null && pURI.getRawQuery() != null) {
            return URI.create(pURI.getScheme() + ":" + pURI.getRawPath() + "?xxxxx");
        }
        if (pURI == null || pURI.getRawUserInfo() == null || pURI.getRawUserInfo().indexOf(':') < 0) {
            return pURI;
        }
        String userInfo = pURI.getRawUserInfo();
        String masked = userInfo.substring(0, userInfo.indexOf(':')) + ":xxxxx";
        StringBuilder sb = new StringBuilder();
        sb.append(pURI.getScheme()).append("://").append(masked).append('@').append(pURI.getHost());
        if (pURI.getPort() >= 0) {
            sb.append(':').append(pURI.getPort());
        }
        if (pURI.getRawPath() != null) {
            sb.append(pURI.getRawPath());
        }
        if (pURI.getRawQuery() != null) {
            sb.append('?').append(pURI.getRawQuery());
        }
        if (pURI.getRawFragment() != null) {
            sb.append('#').append(pURI.getRawFragment());
        }
        try {
            return new URI(sb.toString());
        } catch (URISyntaxException e) {
            // never: every part comes from a valid URI
            throw new IllegalStateException(e);
        }
    }
}
