/*
 * Holds a storage type, bucket and path as a Jackson bean. The parser fills it from JSON through
 * the setters, then calls takeValuesFrom and then validate, and subclasses extend each step for
 * their own fields. toString goes through the same mapper, turning the getters into a map that
 * toSafeMap may rewrite before it is printed, so anything a getter exposes is shown unless a
 * subclass masks it.
 */
package solrafen.frameworks.remote;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.util.HashMap;
import java.util.Objects;

/**
 * Where and how to reach a cloud storage, read from the JSON "access" parameter of a session URI
 * (see {@link CloudStorageAccessParser}). Subclasses add their credentials.
 */
public class CloudStorageAccess
{
    /**
     * Shared with the parser; unknown JSON properties are skipped instead of failing the read.
     */
    static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private static final TypeReference<HashMap<String, Object>> MAP_TYPE = new TypeReference<HashMap<String, Object>>()
    {
    };

    protected static boolean isEmpty(String pValue)
    {
        // Whitespace-only counts as empty, so "  " fails validation just as null does.
        return pValue == null || pValue.trim().isEmpty();
    }

    private String mType;
    protected String mBucket;
    private String mPath;

    public String getType()
    {
        return mType;
    }

    public void setType(String pType)
    {
        mType = pType;
    }

    public String getBucket()
    {
        return mBucket;
    }

    public void setBucket(String pBucket)
    {
        mBucket = pBucket;
    }

    public String getPath()
    {
        return mPath;
    }

    public void setPath(String pPath)
    {
        mPath = pPath;
    }

    /**
     * Takes the type from the scheme of pUri and the path from its path ("" when it has none). The
     * bucket is only ever the one of the JSON: the URI path is the path in that bucket, or, without
     * a bucket, the whole path.
     */
    protected void takeValuesFrom(URI pUri)
    {
        // Runs after the JSON is read, so the URI's scheme and path replace any type or path the
        // JSON gave.
        setType(pUri.getScheme());
        setPath(pUri.getPath() == null ? "" : pUri.getPath());
    }

    /**
     * Checks what this class owns: a type.
     *
     * @throws IllegalStateException when a value is missing or wrong
     */
    protected void validate()
    {
        if (isEmpty(mType)) {
            illegal("No storage type.");
        }
    }

    protected void illegal(String pMessage)
    {
        throw new IllegalStateException(pMessage);
    }

    /**
     * Hides the secrets of the map of this object before it is shown; this class has none.
     */
    protected HashMap<String, Object> toSafeMap(HashMap<String, Object> pMap)
    {
        return pMap;
    }

    @Override
    public String toString()
    {
        return String.valueOf(toSafeMap(MAPPER.convertValue(this, MAP_TYPE)));
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(mType, mBucket, mPath);
    }

    @Override
    public boolean equals(Object pObj)
    {
        if (this == pObj) {
            return true;
        }
        // Comparing classes rather than using instanceof keeps two different subclasses from ever
        // being equal. Fields added by a subclass count only if it overrides this and hashCode.
        if (pObj == null || getClass() != pObj.getClass()) {
            return false;
        }
        CloudStorageAccess other = (CloudStorageAccess) pObj;
        return Objects.equals(mType, other.mType) && Objects.equals(mBucket, other.mBucket)
                && Objects.equals(mPath, other.mPath);
    }
}
