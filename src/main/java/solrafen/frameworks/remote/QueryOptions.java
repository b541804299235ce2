/*
 * Splits a raw URI query into URL-decoded name/value pairs held in a Properties.
 */
package solrafen.frameworks.remote;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Settings given as query parameters of a URI.
 */
public class QueryOptions
{
    private QueryOptions()
    {
    }

    /**
     * The query parameters of pURI, names and values URL-decoded; a name without '=' gets "". For a
     * repeated name the last value wins.
     */
    public static Properties withURI(URI pURI)
    {
        Properties result = new Properties();
        String query = pURI.getRawQuery();
        if (query == null) {
            return result;
        }
        // Example: "a=1&&b&a=2&c=x%3Dy" gives a="2", b="" and c="x=y"; the empty segment is
        // skipped and only the first '=' splits.
        for (String param : query.split("&")) {
            if (param.isEmpty()) {
                continue;
            }
            int idx = param.indexOf('=');
            String name = idx < 0 ? param : param.substring(0, idx);
            String value = idx < 0 ? "" : param.substring(idx + 1);
            // Names and values are split before decoding, so an encoded '&' or '=' stays inside
            // its value; a plain '+' decodes to a space.
            result.setProperty(URLDecoder.decode(name, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return result;
    }
}
