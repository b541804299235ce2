/*
 * Holds the stored state of a multipart upload and turns it into JSON and back with one shared
 * Jackson mapper. fromJson reads into whatever class the caller names, so a subclass's extra
 * properties return with it. toJson and toJsonBytes write every getter-backed property except the
 * initiated date, which the caller must set after reading. Equality and hashing are built on the
 * serialized bytes, so they follow exactly what the JSON of the concrete class holds.
 */
package solrafen.frameworks.transfer;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.Arrays;

/**
 * The stored state of a multipart upload: where it goes, its sizes and its ids. It is kept as JSON;
 * subclasses add their own properties (e.g. the parts). The initiated date is the stored file's
 * date, not part of the JSON.
 */
public class PartialFile
{
    // Subclasses expose derived getters (e.g. a part count) that have no setter.
    private static final ObjectMapper sMapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * pClass picks the concrete type, so a subclass's properties are filled in too. Properties
     * with no matching setter are skipped because FAIL_ON_UNKNOWN_PROPERTIES is off. The initiated
     * date stays 0 here until setInitiatedDate is called.
     */
    public static PartialFile fromJson(byte[] pJson, Class<? extends PartialFile> pClass) throws IOException
    {
        return sMapper.readValue(pJson, pClass);
    }

    /**
     * A write failure becomes an UncheckedIOException, so toString and other callers need not
     * declare IOException; pPretty changes only the layout, not the content.
     */
    public static String toJson(PartialFile pPartial, boolean pPretty)
    {
        try {
            return pPretty
                    ? sMapper.writerWithDefaultPrettyPrinter().writeValueAsString(pPartial)
                    : sMapper.writeValueAsString(pPartial);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

    private URI mTargetPath;
    private long mFinalSize;
    private long mPartSize;
    private URI mPartialPath;
    private URI mPartFolder;
    /**
     * Given by the constructor's upload id.
     */
    private String mTransferId;
    /**
     * Never set by the constructor: it stays null until setTransferUniqueId, and
     * UploadStarter.sectionMatches compares it to find the state of the same sectioned transfer.
     */
    private String mTransferUniqueId;
    /**
     * Not serialized, so it is 0 after fromJson until the caller sets it.
     */
    private long mInitiatedDate;

    /**
     * @param pFinalSize   size of the complete target, negative when unknown
     * @param pPartFolder  where parts are kept apart from the target, null when they go into it
     * @param pUploadId    id of the upload, the transfer id
     */
    public PartialFile(URI pTarget, long pFinalSize, long pPartSize, URI pPartialPath, URI pPartFolder,
            String pUploadId)
    {
        mTargetPath = pTarget;
        mFinalSize = pFinalSize;
        mPartSize = pPartSize;
        mPartialPath = pPartialPath;
        mPartFolder = pPartFolder;
        // The unique id and initiated date are not set here and keep their defaults (null and 0).
        mTransferId = pUploadId;
    }

    /**
     * For Jackson.
     */
    protected PartialFile()
    {
    }

    public byte[] toJsonBytes() throws IOException
    {
        // The same properties as toJson, as bytes; equals and hashCode compare these bytes, so two
        // objects with equal state must serialize identically.
        return sMapper.writeValueAsBytes(this);
    }

    public URI getTargetPath()
    {
        return mTargetPath;
    }

    public long getFinalSize()
    {
        return mFinalSize;
    }

    public long getPartSize()
    {
        return mPartSize;
    }

    public URI getPartialPath()
    {
        return mPartialPath;
    }

    public URI getPartFolder()
    {
        return mPartFolder;
    }

    public String getTransferId()
    {
        return mTransferId;
    }

    public String getTransferUniqueId()
    {
        return mTransferUniqueId;
    }

    public void setTransferUniqueId(String pTransferUniqueId)
    {
        mTransferUniqueId = pTransferUniqueId;
    }

    /**
     * Ignored on both getter and setter, so the date is neither written nor read, and two states
     * differing only in date are equal.
     */
    @JsonIgnore
    public long getInitiatedDate()
    {
        return mInitiatedDate;
    }

    @JsonIgnore
    public void setInitiatedDate(long pInitiatedDate)
    {
        mInitiatedDate = pInitiatedDate;
    }

    // Setters for Jackson.

    private void setTargetPath(URI pTargetPath)
    {
        // Private, yet Jackson fills the fields through these when reading, as its default setter
        // detection accepts any visibility.
        mTargetPath = pTargetPath;
    }

    private void setFinalSize(long pFinalSize)
    {
        mFinalSize = pFinalSize;
    }

    private void setPartSize(long pPartSize)
    {
        mPartSize = pPartSize;
    }

    private void setPartialPath(URI pPartialPath)
    {
        mPartialPath = pPartialPath;
    }

    private void setPartFolder(URI pPartFolder)
    {
        mPartFolder = pPartFolder;
    }

    private void setTransferId(String pTransferId)
    {
        mTransferId = pTransferId;
    }

    /**
     * equals and hashCode cannot throw checked exceptions, so a write failure is rethrown
     * unchecked here.
     */
    private byte[] toJsonOrFail()
    {
        try {
            return toJsonBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Equal when of the same class with the same JSON, so the properties of subclasses (parts)
     * count. The initiated date does not.
     */
    @Override
    public boolean equals(Object pOther)
    {
        if (this == pOther) {
            return true;
        }
        // An exact class match, not instanceof, because a subclass writes more properties; a base
        // object and a subclass with the same base fields are never equal.
        if (pOther == null || getClass() != pOther.getClass()) {
            return false;
        }
        // Serializes both sides on every call, so a comparison costs two full JSON writes.
        return Arrays.equals(toJsonOrFail(), ((PartialFile) pOther).toJsonOrFail());
    }

    @Override
    public int hashCode()
    {
        // Hashes the same bytes equals compares, keeping the two consistent; changing any
        // serialized field changes the hash, so an instance must not change while it is a key in a
        // hash map or set.
        return Arrays.hashCode(toJsonOrFail());
    }

    @Override
    public String toString()
    {
        // The simple class name followed directly by the compact JSON, with no separator between
        // them.
        return getClass().getSimpleName() + toJson(this, false);
    }
}
