/*
 * Holds the settings of one upload: target URI, total size, read chunk size, part size, upload
 * policy and flags, plus optional timestamps and a byte section. Id, URI, size and chunk size are
 * fixed at construction. Part size and policy can change because TrapTransferConfigurator writes
 * back what the gathering chose. UploadStrategy later reads the URI, chunk size and section while
 * sending.
 */
package solrafen.transfer.proxy.tx;

import solrafen.frameworks.io.StatTimes;
import solrafen.frameworks.transfer.TransferSection;

import java.net.URI;

/**
 * One upload asked of a trap session: where it goes, how much and how it is sent.
 */
public class TrapTransfer
{
    /**
     * TrapTransferConfigurator rewrites the policy to SINGLE_PUT whenever the gathering resolves
     * to one put. MULTIPART, or any section, rules the single put out.
     */
    public enum UploadPolicy
    {
        /**
         * One put of the whole file.
         */
        SINGLE_PUT,
        /**
         * Parts, with resume.
         */
        MULTIPART,
        /**
         * One put when the file fits one, parts otherwise.
         */
        DYNAMIC
    }

    private final String mId;
    private final URI mURI;
    /**
     * -1 stands for an unknown size. The field is final, so a section narrows the range sent in
     * the configurator, not here.
     */
    private final long mSizeToTransfer;
    private final int mChunkSize;
    /**
     * The configurator overwrites this with the gathering's part size, so after configure it holds
     * the size actually used, not the one asked for.
     */
    private long mPartSize;
    private UploadPolicy mUploadPolicy;
    private boolean mAllowResume;
    /**
     * Defaults to true, while the other flags start false.
     */
    private boolean mUploadStartChecks = true;
    private boolean mDeleteBeforeUpload;
    private StatTimes mTimeStamps;
    /**
     * Null for a whole-file transfer. When set, UploadStrategy refuses a single put and expects an
     * input holding just the section.
     */
    private TransferSection mTransferSection;

    /**
     * @param pSizeToTransfer size of the file, -1 when unknown; with a section, of the whole file
     * @param pChunkSize      size of the reads from the input
     * @param pPartSize       part size asked for, <= 0 for the storage's configured one
     */
    public TrapTransfer(String pId, URI pURI, long pSizeToTransfer, int pChunkSize, long pPartSize,
            UploadPolicy pUploadPolicy)
    {
        mId = pId;
        mURI = pURI;
        mSizeToTransfer = pSizeToTransfer;
        mChunkSize = pChunkSize;
        mPartSize = pPartSize;
        mUploadPolicy = pUploadPolicy;
    }

    public String getId()
    {
        return mId;
    }

    public URI getURI()
    {
        return mURI;
    }

    public long getSizeToTransfer()
    {
        return mSizeToTransfer;
    }

    public int getChunkSize()
    {
        return mChunkSize;
    }

    public long getPartSize()
    {
        return mPartSize;
    }

    public void setPartSize(long pPartSize)
    {
        mPartSize = pPartSize;
    }

    public UploadPolicy getUploadPolicy()
    {
        return mUploadPolicy;
    }

    public void setUploadPolicy(UploadPolicy pUploadPolicy)
    {
        mUploadPolicy = pUploadPolicy;
    }

    public boolean isAllowResume()
    {
        return mAllowResume;
    }

    public void setAllowResume(boolean pAllowResume)
    {
        mAllowResume = pAllowResume;
    }

    public boolean isUploadStartChecksEnabled()
    {
        return mUploadStartChecks;
    }

    public void setUploadStartChecksEnabled(boolean pUploadStartChecks)
    {
        mUploadStartChecks = pUploadStartChecks;
    }

    public boolean isDeleteBeforeUploadEnabled()
    {
        return mDeleteBeforeUpload;
    }

    public void setDeleteBeforeUploadEnabled(boolean pDeleteBeforeUpload)
    {
        mDeleteBeforeUpload = pDeleteBeforeUpload;
    }

    public StatTimes getTimeStamps()
    {
        return mTimeStamps;
    }

    public void setTimeStamps(StatTimes pTimeStamps)
    {
        mTimeStamps = pTimeStamps;
    }

    public TransferSection getTransferSection()
    {
        return mTransferSection;
    }

    public void setTransferSection(TransferSection pTransferSection)
    {
        mTransferSection = pTransferSection;
    }

    @Override
    public String toString()
    {
        // Prints only the path of the URI, and leaves the section out when there is none.
        return "TrapTransfer[id=" + mId + ", path=" + mURI.getPath() + ", size=" + mSizeToTransfer + ", policy="
                + mUploadPolicy + ", part-size=" + mPartSize + ", resume=" + mAllowResume
                + (mTransferSection == null ? "" : ", section=" + mTransferSection) + "]";
    }
}
