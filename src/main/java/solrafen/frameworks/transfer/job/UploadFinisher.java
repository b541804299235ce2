/*
 * Ends a multipart upload once all its write jobs are done, either consolidating at once or, for a
 * sectioned upload, first checking that the parts of every section together cover the file. The
 * coverage test reuses UploadTransfer's contiguity count from offset 0 over all listed parts.
 * Subclasses supply the storage operations. Sections finishing at the same time are handled by
 * checking whether the target already exists.
 */
package solrafen.frameworks.transfer.job;

import solrafen.clouds.storage.AbstractConnector;
import solrafen.frameworks.job.AsJob;
import solrafen.frameworks.transfer.PartialFile;
import solrafen.frameworks.transfer.TransferPart;
import solrafen.frameworks.transfer.UploadTransfer;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finishes a multipart upload once its part jobs are done: consolidates the parts, or for a
 * sectioned upload, consolidates only when the parts of all sections cover the whole file.
 */
public abstract class UploadFinisher implements AsJob<UploadTransfer>
{
    private static final Logger sLog = LoggerFactory.getLogger(UploadFinisher.class);

    private final AbstractConnector<?, ?> mConnector;
    private final UploadTransfer mUpload;
    private final BaseWriteJob<?>[] mJobs;

    protected UploadFinisher(AbstractConnector<?, ?> pConnector, UploadTransfer pUpload, BaseWriteJob<?>[] pJobs)
    {
        mConnector = pConnector;
        mUpload = pUpload;
        // A null job array means there is nothing to wait for.
        mJobs = pJobs == null ? new BaseWriteJob<?>[0] : pJobs;
    }

    protected AbstractConnector<?, ?> getConnector()
    {
        return mConnector;
    }

    protected UploadTransfer getUploadTransfer()
    {
        return mUpload;
    }

    @Override
    public UploadTransfer call() throws Exception
    {
        // Every job is waited for, so none is still writing when the first failure is thrown.
        Exception failure = null;
        for (BaseWriteJob<?> job : mJobs) {
            try {
                // Rethrows the job's stored failure; an Error is not caught here and leaves at
                // once, without waiting for the other jobs.
                job.getResult();
            } catch (Exception e) {
                if (failure == null) {
                    failure = e;
                }
            }
        }
        if (failure != null) {
            // Only the first failure is thrown; later ones are dropped.
            throw failure;
        }
        if (mUpload.getTransferSection() == null) {
            consolidateParts();
        } else {
            try {
                // Any failure here is rethrown unless the target already exists; fileExists itself
                // may also throw.
                finalizeParallelUpload();
            } catch (Exception e) {
                // a section finishing at the same time completed the file and removed the state
                // this one was writing or reading
                if (!fileExists(mUpload.getPartialFile().getTargetPath())) {
                    throw e;
                }
                sLog.info("Target [" + mUpload.getPartialFile().getTargetPath().getPath() + "] completed by another section: " + e);
            }
        }
        return mUpload;
    }

    /**
     * Consolidates when the parts of all sections cover the file; otherwise the sections still
     * missing finish it.
     */
    protected void finalizeParallelUpload() throws Exception
    {
        PartialFile partial = mUpload.getPartialFile();
        TransferPart[] all = listTransferParts(partial);
        // Built with no section and counting from 0 over every section's parts. Example: final
        // size 300 with parts (0,100) and (200,100) gives 100 < 300, so this returns and waits for
        // the middle section.
        long covered = new UploadTransfer(partial, null, null, null, all, true).getLowestContiguousByte();
        if (covered < partial.getFinalSize()) {
            if (sLog.isInfoEnabled()) {
                sLog.info("Parts cover [" + covered + "] of [" + partial.getFinalSize() + "] bytes of ["
                        + partial.getTargetPath().getPath() + "], other sections to come");
            }
            return;
        }
        // Checked only once coverage is complete, so an existing target here means another section
        // consolidated first.
        if (fileExists(partial.getTargetPath())) {
            // another section consolidated it: drop the state written since
            sLog.info("Target [" + partial.getTargetPath().getPath() + "] already complete");
            deleteFile(partial.getPartialPath());
            return;
        }
        // Merges all sections' parts into this upload so consolidateParts sees the whole file; a
        // listed part at an offset this upload already holds replaces it.
        for (TransferPart p : all) {
            mUpload.addPart(p);
        }
        consolidateParts();
    }

    /**
     * Turns the uploaded parts into the complete target.
     */
    protected abstract void consolidateParts() throws Exception;

    /**
     * The parts uploaded for the file of pPartial by all sections.
     */
    protected abstract TransferPart[] listTransferParts(PartialFile pPartial) throws Exception;

    protected abstract void deleteFile(URI pUri) throws Exception;

    /**
     * True when pUri is a complete file.
     */
    protected abstract boolean fileExists(URI pUri) throws Exception;
}
