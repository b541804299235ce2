/*
 * Holds an account and its secret key, either given directly or read from the raw user info of a
 * URI, where the key may hold characters that must survive URL decoding.
 */
package solrafen.frameworks.net;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * An account and its secret key.
 */
public class UserInfo
{
    /**
     * URL-decodes pValue; a literal '+' stays a '+' (keys are base64), only "%2B" and friends are
     * decoded.
     */
    private static String decode(String pValue)
    {
        // Example: "ab+c%2Fd" becomes "ab%2Bc%2Fd" and then "ab+c/d", where plain decoding would
        // turn the '+' into a space.
        return URLDecoder.decode(pValue.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private final String mAccessId;
    private final String mSecretKey;

    /**
     * Reads "ACCOUNT:KEY" from the user info of pURI, both URL-decoded; the key is what follows the
     * first ':'. A missing user info or key gives null values, unless pRequired is set: then it is
     * an IllegalArgumentException.
     */
    public UserInfo(URI pURI, boolean pRequired)
    {
        String raw = pURI.getRawUserInfo();
        String id = null;
        String key = null;
        if (raw != null) {
            // Only the first ':' splits, so the key may contain ':'. Reading the raw form keeps an
            // encoded ':' inside the account from splitting it.
            int idx = raw.indexOf(':');
            id = decode(idx < 0 ? raw : raw.substring(0, idx));
            key = idx < 0 ? null : decode(raw.substring(idx + 1));
        }
        // An empty key passes this check; only a missing one fails.
        if (pRequired && (id == null || id.isEmpty() || key == null)) {
            throw new IllegalArgumentException("No account and key in the user info of the URI.");
        }
        mAccessId = id;
        mSecretKey = key;
    }

    public UserInfo(String pAccessId, String pSecretKey)
    {
        mAccessId = pAccessId;
        mSecretKey = pSecretKey;
    }

    public String getAccessId()
    {
        return mAccessId;
    }

    public String getSecretKey()
    {
        return mSecretKey;
    }
}
