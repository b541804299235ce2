/*
 * Decides, before any bytes go out, which upload a session writes into: partial state to resume or
 * join, or a new upload from createUploadTransfer. call runs in a fixed order. First comes an
 * optional check of the target's directory, then an optional delete of the target. For multipart
 * uploads it then lists partial files, which it resumes, reuses for a later section, or aborts.
 * Subclasses provide the storage operations and the choice among partial files, and sectionMatches
 * and getContentLength help with that choice and with the resume check.
 */
package solrafen.frameworks.transfer.job;

import solrafen.clouds.storage.AbstractConnector;
import solrafen.frameworks.io.RemoteFile;
import solrafen.frameworks.io.StatTimes;
import solrafen.frameworks.job.AsJob;
import solrafen.frameworks.transfer.PartialFile;
import solrafen.frameworks.transfer.TransferSection;
import solrafen.frameworks.transfer.UploadTransfer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts an upload: checks the target's directory, deletes the target when asked, looks for the
 * partial files of earlier attempts and resumes one of them, or starts a new upload. Of a sectioned
 * upload, the first section starts the upload; the later ones join it.
 */
public abstract class UploadStarter implements AsJob<UploadTransfer>
{
    private static final Logger sLog = LoggerFactory.getLogger(UploadStarter.class);

    private final AbstractConnector<?, ?> mConnector;
    private final String mTransferId;
    private final URI mTargetPath;
    private final long mFinalSize;
    private final int mChunkSize;
    private final long mPartSize;
    private final boolean mMultipart;
    private final boolean mAllowResume;
    private final boolean mStartChecks;
    private final boolean mDeleteBeforeUpload;
    private final Map<String, Object> mMetaData;
    private final Object mAcl;
    private final TransferSection mSection;
    /**
     * Not final: setTimeStamps may replace it before call, which passes it to the transfers it
     * builds.
     */
    private StatTimes mTimeStamps;

    /**
     * @param pFinalSize   size of the whole target, negative when unknown
     * @param pMultipart   the upload goes in parts, with its state in a partial file
     * @param pStartChecks check first that the target's directory exists
     * @param pSection     the section this session uploads, null for the whole file
     */
    protected UploadStarter(AbstractConnector<?, ?> pConnector, String pTransferId, URI pPath, long pFinalSize,
            int pChunkSize, long pPartSize, boolean pMultipart, boolean pAllowResume, boolean pStartChecks,
            boolean pDeleteBeforeUpload, Map<String, Object> pMetaData, StatTimes pStamps, Object pAcl,
            TransferSection pSection)
    {
        mConnector = pConnector;
        mTransferId = pTransferId;
        mTargetPath = pPath;
        mFinalSize = pFinalSize;
        mChunkSize = pChunkSize;
        mPartSize = pPartSize;
        mMultipart = pMultipart;
        mAllowResume = pAllowResume;
        mStartChecks = pStartChecks;
        mDeleteBeforeUpload = pDeleteBeforeUpload;
        mMetaData = pMetaData;
        mTimeStamps = pStamps;
        mAcl = pAcl;
        mSection = pSection;
    }

    protected AbstractConnector<?, ?> getConnector()
    {
        return mConnector;
    }

    public String getTransferId()
    {
        return mTransferId;
    }

    public URI getTargetPath()
    {
        return mTargetPath;
    }

    public long getFinalSize()
    {
        return mFinalSize;
    }

    public int getChunkSize()
    {
        return mChunkSize;
    }

    public long getPartSize()
    {
        return mPartSize;
    }

    public boolean isMultipart()
    {
        return mMultipart;
    }

    public boolean isAllowResume()
    {
        return mAllowResume;
    }

    public boolean isStartChecksEnabled()
    {
        return mStartChecks;
    }

    public boolean isDeleteBeforeUpload()
    {
        return mDeleteBeforeUpload;
    }

    public Map<String, Object> getMetaData()
    {
        return mMetaData;
    }

    public Object getAcl()
    {
        return mAcl;
    }

    public TransferSection getTransferSection()
    {
        return mSection;
    }

    public StatTimes getTimeStamps()
    {
        return mTimeStamps;
    }

    public void setTimeStamps(StatTimes pTimeStamps)
    {
        mTimeStamps = pTimeStamps;
    }

    /**
     * True when pPartial belongs to the same sectioned transfer: same unique id and same final size.
     */
    protected boolean sectionMatches(PartialFile pPartial)
    {
        if (pPartial == null) {
            return false;
        }
        // For a whole-file upload uid is null, so only partials without a unique id match.
        // Example: same id but final size 1000 against an expected 2000 does not match, so the
        // state of another file version is not joined.
        String uid = mSection == null ? null : mSection.getTransferUniqueId();
        return Objects.equals(uid, pPartial.getTransferUniqueId()) && pPartial.getFinalSize() == mFinalSize;
    }

    /**
     * The bytes of pTransfer that the storage holds from its start: its lowest contiguous byte.
     * Subclasses give less when the storage lost them (e.g. the target is gone).
     */
    protected long getContentLength(UploadTransfer pTransfer) throws Exception
    {
        // By default this equals the recorded contiguous end, so the storage check in call never
        // discards a resume unless a subclass reports fewer bytes.
        return pTransfer.getLowestContiguousByte();
    }

    @Override
    public UploadTransfer call() throws Exception
    {
        URI target = getTargetPath();
        if (isStartChecksEnabled()) {
            String parent = RemoteFile.parentFromUnixPath(target.getPath());
            // When the parent is null there is nothing to check and the upload goes on.
            if (parent != null && !directoryExists(RemoteFile.replacePath(target, parent, false, false))) {
                throw new FileNotFoundException("No directory [" + parent + "] to upload [" + target.getPath() + "] to");
            }
        }
        // Only the first section may remove what the other sections write into.
        if (isDeleteBeforeUpload() && (mSection == null || mSection.isFirst())) {
            // Runs before the partial files are listed, so later sections never lose the target
            // the first section is writing.
            deleteFile(target);
        }

        UploadTransfer result = null;
        // A later section never creates the target: it goes on the state the first section wrote.
        boolean laterSection = mSection != null && !mSection.isFirst();
        if (isMultipart()) {
            // Listed even when resume is off, so the state of earlier attempts can be aborted
            // below.
            PartialFile[] partials = listAllPartial(target);
            // A later section must find the first section's state even without resume, so it
            // selects too.
            if (isAllowResume() || laterSection) {
                result = selectPartial(partials);
                // Without resume a joining section keeps the state file but drops the parts
                // selectPartial loaded, and uploads its range from scratch; a selection with no
                // parts is kept as it is.
                if (result != null && !isAllowResume() && result.getPartCount() > 0) {
                    // no resume: the section starts anew, in the state file found
                    result = new UploadTransfer(result.getPartialFile(), getMetaData(), getTimeStamps(), mSection);
                }
                // Resumed parts count on bytes the storage must still hold.
                if (result != null && result.getPartCount() > 0
                        && getContentLength(result) < result.getLowestContiguousByte()) {
                    sLog.warn("Storage lacks bytes of upload " + result + ", starting anew");
                    abortTransfer(result);
                    result = null;
                }
            } else if (partials != null && mSection == null) {
                // no resume: the state of earlier attempts goes
                for (PartialFile p : partials) {
                    // Only whole-file uploads abort old state here; a first section without resume
                    // keeps any state it finds.
                    if (p != null) {
                        // Wrapped in a transfer with no parts and no section, only so
                        // abortTransfer receives the partial file.
                        abortTransfer(new UploadTransfer(p, getMetaData(), getTimeStamps(), null));
                    }
                }
            }
            // A later section with no usable state fails instead of creating the target, which
            // only the first section does.
            if (result == null && laterSection) {
                throw new IOException("Section [" + mSection + "] of [" + target.getPath()
                        + "] cannot start before the first section");
            }
        }
        if (result == null) {
            // Reached for non-multipart uploads, for whole-file or first-section uploads with
            // nothing selected, and after a discarded resume.
            result = createUploadTransfer(target, getMetaData(), getAcl(), mSection);
        }
        if (sLog.isDebugEnabled()) {
            // Guarded because the transfer's toString scans all its parts.
            sLog.debug("Started upload " + result);
        }
        return result;
    }

    protected abstract boolean directoryExists(URI pUri) throws Exception;

    /**
     * Deletes the target before the upload; may do nothing when uploads overwrite.
     */
    protected abstract void deleteFile(URI pUri) throws Exception;

    /**
     * The partial files of earlier attempts at pUri, null or empty when there are none.
     */
    protected abstract PartialFile[] listAllPartial(URI pUri) throws Exception;

    /**
     * The upload to resume among pPartials, null to start a new one.
     */
    protected abstract UploadTransfer selectPartial(PartialFile[] pPartials) throws Exception;

    /**
     * Removes the stored state of an upload.
     */
    protected abstract void abortTransfer(UploadTransfer pTransfer) throws Exception;

    /**
     * Starts a new upload, writing its state for a multipart upload.
     */
    protected abstract UploadTransfer createUploadTransfer(URI pUri, Map<String, Object> pMetaData, Object pAcl,
            TransferSection pSection) throws Exception;
}
