/*
 * Immutable, validated byte range from a start offset for a given length, shared by id among the
 * sessions uploading one file.
 */
package solrafen.frameworks.transfer;

/**
 * The byte range of a file that one session uploads when several sessions upload the same file.
 * All sections of one file share the transfer unique id.
 */
public class TransferSection
{
    private final String mTransferUniqueId;
    private final long mStartOffset;
    private final long mLength;

    public TransferSection(String pTransferUniqueId, long pStartOffset, long pLength)
    {
        // A null or empty id is refused, because UploadStarter finds the state of the same
        // transfer by comparing this id.
        if (pTransferUniqueId == null || pTransferUniqueId.isEmpty()) {
            throw new IllegalArgumentException("A section needs a transfer unique id.");
        }
        // The start must be at least 0 and the length at least 1, so for example a start of 0 with
        // a length of 0 fails.
        if (pStartOffset < 0 || pLength <= 0) {
            throw new IllegalArgumentException("Invalid section start [" + pStartOffset + "] length [" + pLength + "]");
        }
        mTransferUniqueId = pTransferUniqueId;
        mStartOffset = pStartOffset;
        mLength = pLength;
    }

    public String getTransferUniqueId()
    {
        return mTransferUniqueId;
    }

    public long getStartOffset()
    {
        return mStartOffset;
    }

    public long getLength()
    {
        return mLength;
    }

    /**
     * The first section is the one starting at offset 0.
     */
    public boolean isFirst()
    {
        // UploadStarter lets only this section delete the target and start the upload, while later
        // sections must join the state it wrote.
        return mStartOffset == 0L;
    }

    @Override
    public String toString()
    {
        return mTransferUniqueId + ":" + mStartOffset + ":" + mLength;
    }
}
