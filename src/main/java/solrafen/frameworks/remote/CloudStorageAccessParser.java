/*
 * Turns a session URI without a host into a storage access of type T. It reads the decoded
 * "access" query value and maps it with the shared mapper. It then lets the result take the URI's
 * scheme and path and check itself, in that order, so validation sees the final values.
 */
package solrafen.frameworks.remote;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.net.URI;

/**
 * Reads a storage access from a session URI without a host, e.g.
 * {@code azure-files:/dir/a.txt?access=<URL-encoded JSON>}: the JSON fills a T through its setters
 * (unknown properties are ignored), then T takes its values from the URI and validates itself.
 */
public class CloudStorageAccessParser<T extends CloudStorageAccess>
{
    public static final String ACCESS_PARAM = "access";

    private final Class<T> mType;

    public CloudStorageAccessParser(Class<T> pType)
    {
        mType = pType;
    }

    /**
     * @throws IllegalArgumentException when the access parameter is missing or is not JSON for T
     * @throws IllegalStateException    when the access is not valid
     */
    public T parse(URI pUri)
    {
        // messages name the scheme and path only: the query holds the password
        String where = pUri.getScheme() + ":" + pUri.getPath();
        String json = QueryOptions.withURI(pUri).getProperty(ACCESS_PARAM);
        if (json == null || json.trim().isEmpty()) {
            throw new IllegalArgumentException("No [" + ACCESS_PARAM + "] parameter in [" + where + "]");
        }
        T result;
        try {
            // Mapping errors such as a wrong field type are JsonProcessingExceptions too, so they
            // also end as the IllegalArgumentException below.
            result = CloudStorageAccess.MAPPER.readValue(json, mType);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Invalid [" + ACCESS_PARAM + "] JSON in [" + where + "]: "
                    + e.getOriginalMessage(), e);
        }
        // The JSON literal null reads as a null object rather than failing.
        if (result == null) {
            throw new IllegalArgumentException("Empty [" + ACCESS_PARAM + "] JSON in [" + where + "]");
        }
        result.takeValuesFrom(pUri);
        result.validate();
        return result;
    }
}
