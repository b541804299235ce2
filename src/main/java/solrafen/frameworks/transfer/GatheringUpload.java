/*
 * Fixes the plan of one upload when it is built. It clamps the part size to the storage's limits;
 * under DYNAMIC it grows the size to fit the part count, or sets it to double as the parts go. It
 * also decides whether a single put is used instead of parts. Later, getPartLength gives each
 * part's length by index, and resumeAt moves the start and the first part index when an upload
 * continues, always in parts.
 */
package solrafen.frameworks.transfer;

/**
 * Decides how the bytes of one upload are sent: in a single put or in parts, and the size of each
 * part. Offsets are those of the target file; a sectioned upload starts at its section start.
 */
public class GatheringUpload
{
    /**
     * With {@link GatheringPolicy#DYNAMIC} and an unknown size, the part size doubles each time this
     * share of the maximum part count has been used.
     */
    private static final int DYNAMIC_STEPS = 16;

    private final StorageSpec mSpec;
    private final GatheringPolicy mPolicy;
    /**
     * Not final, because resumeAt switches to parts.
     */
    private boolean mSinglePut;
    private final long mPartSize;
    private final long mEndOffset;
    /**
     * Parts per doubling of the part size; 0 means every part has mPartSize.
     */
    private final int mGrowthStep;
    private long mStartOffset;
    private int mFirstPartIndex;

    /**
     * @param pStartOffset      offset of the first byte sent
     * @param pTransferSize     bytes to send, negative when unknown
     * @param pAllowParts       parts may be used
     * @param pAllowSinglePut   a single put may be used; with parts allowed too, only for a known
     *                          size that fits one part and one put
     */
    public GatheringUpload(long pStartOffset, long pTransferSize, boolean pAllowParts,
            boolean pAllowSinglePut, TransferConfig pConfig, StorageSpec pSpec)
    {
        mSpec = pSpec;
        mStartOffset = pStartOffset;
        // An unknown size stays -1, so the maximum file size check below never applies to it.
        mEndOffset = pTransferSize < 0 ? -1L : pStartOffset + pTransferSize;
        if (mEndOffset > pSpec.getMaximumFileSize()) {
            throw new IllegalArgumentException("Size [" + mEndOffset + "] exceeds the storage maximum ["
                    + pSpec.getMaximumFileSize() + "]");
        }
        // Example: a configured 1 MiB with a 5 MiB minimum gives 5 MiB. The maximum is applied
        // last, so it wins when the two limits conflict.
        long partSize = Math.min(Math.max(pConfig.getUploadPartSize(), pSpec.getMinimumPartSize()),
                pSpec.getMaximumPartSize());
        GatheringPolicy policy = pConfig.getGatheringPolicy();
        int growthStep = 0;
        if (policy == GatheringPolicy.DYNAMIC) {
            if (pTransferSize >= 0) {
                // parts of one size, large enough to keep within the part count
                long fitting = (pTransferSize + pSpec.getMaximumPartCount() - 1) / pSpec.getMaximumPartCount();
                // Example: 100 GiB over at most 10,000 parts needs ceil(107,374,182,400 / 10,000)
                // = 10,737,419 bytes per part; a larger configured size is kept.
                partSize = Math.min(Math.max(partSize, fitting), pSpec.getMaximumPartSize());
            } else if (pSpec.isDynamicPartAllowed()) {
                // Example: a count of 10,000 gives a step of 625 parts, and a count under 16 still
                // gets a step of 1.
                growthStep = Math.max(1, pSpec.getMaximumPartCount() / DYNAMIC_STEPS);
            } else {
                // A storage that does not allow growing parts falls back to equal parts of the
                // clamped size.
                policy = GatheringPolicy.FIXED_SIZE;
            }
        }
        mPartSize = partSize;
        mPolicy = policy;
        mGrowthStep = growthStep;

        boolean parts = pAllowParts && pSpec.hasMultipartSupport();
        if (parts && pAllowSinglePut) {
            // With both allowed, a known size no larger than both the part size and the put limit
            // goes in one put; e.g. 3 MiB with 8 MiB parts is a single put.
            parts = pTransferSize < 0 || pTransferSize > Math.min(partSize, pSpec.getMaximumPutSize());
        }
        mSinglePut = !parts;
    }

    public boolean isSinglePut()
    {
        return mSinglePut;
    }

    public GatheringPolicy getPolicy()
    {
        return mPolicy;
    }

    public StorageSpec getStorageSpec()
    {
        return mSpec;
    }

    /**
     * The size of the first part; the size of every part but the last for a fixed size.
     */
    public long getPartSize()
    {
        return mPartSize;
    }

    public long getStartOffset()
    {
        return mStartOffset;
    }

    /**
     * The offset past the last byte sent, negative when unknown.
     */
    public long getEndOffset()
    {
        return mEndOffset;
    }

    /**
     * The bytes still to send from the start offset, negative when unknown.
     */
    public long getTransferSize()
    {
        return mEndOffset < 0 ? -1L : mEndOffset - mStartOffset;
    }

    public int getFirstPartIndex()
    {
        return mFirstPartIndex;
    }

    /**
     * The length of the part with this index, before it is cut at the end offset.
     */
    public long getPartLength(int pPartIndex)
    {
        if (mGrowthStep == 0) {
            return mPartSize;
        }
        // Example: step 625 and part index 1300 give two doublings, so four times mPartSize,
        // capped at the maximum part size. The loop stops doubling once the cap is reached.
        int doublings = Math.min(pPartIndex / mGrowthStep, 62);
        long size = mPartSize;
        for (int i = 0; i < doublings && size < mSpec.getMaximumPartSize(); i++) {
            size *= 2;
        }
        return Math.min(size, mSpec.getMaximumPartSize());
    }

    /**
     * Continues an upload: the bytes before pOffset are already there, the next part gets the index
     * pFirstPartIndex. Resuming always goes on in parts.
     */
    public void resumeAt(long pOffset, int pFirstPartIndex)
    {
        // An offset equal to the end offset is allowed and leaves nothing to send.
        if (pOffset < mStartOffset || (mEndOffset >= 0 && pOffset > mEndOffset)) {
            throw new IllegalArgumentException("Cannot resume at [" + pOffset + "], the upload covers ["
                    + mStartOffset + ", " + mEndOffset + "]");
        }
        mStartOffset = pOffset;
        mFirstPartIndex = pFirstPartIndex;
        mSinglePut = false;
    }

    @Override
    public String toString()
    {
        return "GatheringUpload[" + (mSinglePut ? "single-put" : mPolicy + " parts of [" + mPartSize + "]")
                + " from [" + mStartOffset + "] to [" + mEndOffset + "], first part [" + mFirstPartIndex + "]]";
    }
}
