/*
 * Subclasses supply the storage calls, and upload drives them in a fixed order: limit checks, the
 * starter, then either putFile or, after an optional resume skip, uploadParts. uploadParts ends
 * with the finalizer, or with stopUpload on failure. setErrorTranslator must come first, since its
 * translator goes into every job and into the final translation. configureResume may replace the
 * gathering, so upload reads it again afterwards. mResumeInfo is set by the starter before any
 * bytes move.
 */
package solrafen.transfer.proxy.tx;

import solrafen.clouds.storage.AbstractConnector;
import solrafen.frameworks.job.AsJob;
import solrafen.frameworks.job.BaseJob;
import solrafen.frameworks.job.ErrorTranslator;
import solrafen.frameworks.job.JobExecutor;
import solrafen.frameworks.transfer.GatheringUpload;
import solrafen.frameworks.transfer.UploadTransfer;
import solrafen.frameworks.transfer.job.BaseWriteJob;
import solrafen.frameworks.transfer.job.UploadStarter;
import solrafen.frameworks.transfer.proc.WriteCall;
import solrafen.transfer.proxy.TrapError;
import solrafen.transfer.proxy.TrapException;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends the input of one upload to the storage: runs the starter, then one put or the parts (in
 * parallel on the transfer executor) and the finalizer. A resumed upload skips the input up to the
 * lowest contiguous byte. The storage's classes give the starter, the calls and the finalizer.
 */
public abstract class UploadStrategy
{
    private static final Logger sLog = LoggerFactory.getLogger(UploadStrategy.class);

    /**
     * Read size used when the transfer's chunk size is 0 or negative.
     */
    private static final int CHUNK_SIZE_DEF = 64 * 1024;

    private final TrapTransfer mTransfer;
    private final AbstractConnector<?, ?> mSession;
    private final JobExecutor mExecutor;
    private GatheringUpload mGathering;
    private ErrorTranslator mTranslator;
    private UploadTransfer mResumeInfo;

    public UploadStrategy(TrapTransfer pTransfer, AbstractConnector<?, ?> pSession, JobExecutor pExecutor,
            GatheringUpload pGathering)
    {
        mTransfer = pTransfer;
        mSession = pSession;
        mExecutor = pExecutor;
        mGathering = pGathering;
    }

    protected TrapTransfer getTransfer()
    {
        return mTransfer;
    }

    protected AbstractConnector<?, ?> getRemoteSession()
    {
        return mSession;
    }

    protected GatheringUpload getGatheringUpload()
    {
        return mGathering;
    }

    protected void setGatheringUpload(GatheringUpload pGathering)
    {
        mGathering = pGathering;
    }

    protected ErrorTranslator getErrorTranslator()
    {
        return mTranslator;
    }

    /**
     * The session's translator, for the failures of the jobs.
     */
    public void setErrorTranslator(ErrorTranslator pTranslator)
    {
        mTranslator = pTranslator;
    }

    /**
     * The upload the starter gave: a new one or the one resumed. Null before the start.
     */
    public UploadTransfer getResumeInfo()
    {
        return mResumeInfo;
    }

    protected abstract UploadStarter createUploadStarter();

    /**
     * Stops a failed multipart upload, keeping its state for a resume.
     */
    protected abstract void cancelUpload() throws Exception;

    /**
     * Removes the state of a failed multipart upload.
     */
    protected abstract void abortMultipartUpload() throws Exception;

    /**
     * Moves the gathering to the lowest contiguous byte of the resumed upload.
     */
    protected abstract void configureResume();

    protected abstract WriteCall<?> createWriteFileCall(long pFileSize);

    protected abstract WriteCall<?> createWritePartCall(int pPartIndex, long pPartOffset, long pPartLength);

    protected abstract AsJob<?> createMultipartFinalizer(BaseWriteJob<?>[] pJobs);

    /**
     * Sends pInput: the whole file, or with a section the bytes of the section.
     *
     * @return the number of bytes sent
     */
    public long upload(InputStream pInput) throws Exception
    {
        // A TrapException, InvalidRequestException included, passes through as thrown. Anything
        // else becomes one through BaseJob.translate with the session's translator.
        try {
            GatheringUpload gathering = getGatheringUpload();
            if (gathering.isSinglePut()) {
                // Both checks run before the starter, so a rejected single put creates nothing on
                // the storage.
                if (mTransfer.getTransferSection() != null) {
                    throw new InvalidRequestException(TrapError.INVALID_REQUEST,
                            "A section is uploaded in parts, not in a single put", null);
                }
                long max = gathering.getStorageSpec().getMaximumPutSize();
                // An unknown size (-1) passes here, and putFile checks it again after reading.
                if (gathering.getTransferSize() > max) {
                    throw new InvalidRequestException(TrapError.INVALID_REQUEST, "Size [" + gathering.getTransferSize()
                            + "] exceeds the maximum of a single put [" + max + "]", null);
                }
            }
            UploadStarter starter = createUploadStarter();
            mResumeInfo = starter.call();
            if (gathering.isSinglePut()) {
                return putFile(pInput, gathering);
            }
            // Kept from before the resume so the skip equals how far the start moved. If a section
            // start moves from 4096 to 7096, 3000 bytes are skipped from an input that begins at
            // the section.
            long start = gathering.getStartOffset();
            // Only a positive lowest contiguous byte triggers the resume path.
            if (mResumeInfo.getLowestContiguousByte() > 0L) {
                configureResume();
                gathering = getGatheringUpload();
                skip(pInput, gathering.getStartOffset() - start);
            }
            // The starter's resume flag later decides whether a failure cancels the upload,
            // keeping its state, or aborts it.
            return uploadParts(pInput, gathering, starter.isAllowResume());
        } catch (TrapException e) {
            throw e;
        } catch (Exception e) {
            throw BaseJob.translate(mTranslator, e);
        }
    }

    private long putFile(InputStream pInput, GatheringUpload pGathering) throws Exception
    {
        long size = pGathering.getTransferSize();
        long max = pGathering.getStorageSpec().getMaximumPutSize();
        // an unknown size is read up to one byte over the maximum, to tell a too long input
        byte[] data = read(pInput, size >= 0 ? size : Math.min(max + 1, Integer.MAX_VALUE - 8));
        // A known size that the input does not reach fails before any byte is sent.
        if (size >= 0 && data.length < size) {
            throw inputEnded(data.length, size, "nothing was sent");
        }
        // With an unknown size and a maximum of 5, up to 6 bytes are read, and getting 6 means the
        // input is too long.
        if (data.length > max) {
            throw new InvalidRequestException(TrapError.INVALID_REQUEST,
                    "Input exceeds the maximum of a single put [" + max + "]", null);
        }
        // The whole file is held in memory and sent by one job on the calling thread.
        BaseWriteJob<?> job = new BaseWriteJob<>(getRemoteSession(), createWriteFileCall(data.length),
                getErrorTranslator(), data, data.length);
        job.call();
        return data.length;
    }

    private long uploadParts(InputStream pInput, GatheringUpload pGathering, boolean pAllowResume) throws Exception
    {
        // end is negative when the size is unknown, and the loop then runs until the input ends.
        final long start = pGathering.getStartOffset();
        final long end = pGathering.getEndOffset();
        long offset = start;
        // After a resume this is the part index given to configureResume, so new parts continue
        // the numbering.
        int index = pGathering.getFirstPartIndex();
        List<BaseWriteJob<?>> jobs = new ArrayList<BaseWriteJob<?>>();
        List<Future<?>> futures = new ArrayList<Future<?>>();
        // Worker threads set this to the first part failure, and the reading loop polls it to stop
        // early.
        AtomicReference<Exception> partFailure = new AtomicReference<Exception>();
        // Only the first failure is kept: an input error found while reading wins over part
        // failures collected later.
        Exception failure = null;
        try {
            // Stops reading at the first failed part.
            while ((end < 0 || offset < end) && partFailure.get() == null) {
                long length = pGathering.getPartLength(index);
                if (end >= 0) {
                    // The last part is clipped to the end: offset 2000, end 2500 and part length
                    // 1000 give 500.
                    length = Math.min(length, end - offset);
                }
                byte[] data = read(pInput, length);
                // An unknown-size input that ends exactly on a part boundary stops here without
                // sending an empty part.
                if (data.length == 0 && end < 0) {
                    break;
                }
                // A known size that ends early stops submitting, but the parts already submitted
                // are still waited for below.
                if (data.length < length && end >= 0) {
                    failure = inputEnded(offset - start + data.length, end - start,
                            pAllowResume ? "the upload can be resumed" : "the upload is aborted");
                    break;
                }
                BaseWriteJob<?> job = new BaseWriteJob<>(getRemoteSession(),
                        createWritePartCall(index, offset, data.length), getErrorTranslator(), data, data.length);
                // Kept in part order for the finalizer.
                jobs.add(job);
                // waits while the executor's queue is full, which bounds the parts held in memory
                futures.add(mExecutor.submit(() -> {
                    try {
                        return job.call();
                    } catch (Exception e) {
                        // compareAndSet keeps the earliest failure. Rethrowing makes the future
                        // fail too.
                        partFailure.compareAndSet(null, e);
                        throw e;
                    }
                }));
                offset += data.length;
                index++;
                if (data.length < length) {
                    break; // an unknown size ends here
                }
            }
        } catch (IOException e) {
            failure = new TrapException(TrapError.TRANSFER_ERROR, "Reading the input of [" + mTransfer.getURI().getPath()
                    + "] failed after [" + (offset - start) + "] bytes: " + e.getMessage(), e);
        }
        // The parts sent are all waited for, so the state kept holds every one that made it.
        for (Future<?> f : futures) {
            try {
                f.get();
            } catch (ExecutionException e) {
                if (failure == null) {
                    // Unwraps the ExecutionException so the caller sees the part's own exception.
                    failure = e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
                }
            }
        }
        if (failure != null) {
            // A failure to stop is only logged, so the exception thrown is always the upload
            // failure.
            stopUpload(pAllowResume);
            throw failure;
        }
        // Reached only when every part succeeded and the input supplied the expected bytes.
        createMultipartFinalizer(jobs.toArray(new BaseWriteJob<?>[jobs.size()])).call();
        // Counts only the bytes sent in this call: resumed at 3000 with end 5000, it returns 2000.
        return offset - start;
    }

    private void stopUpload(boolean pAllowResume)
    {
        try {
            if (pAllowResume) {
                cancelUpload();
            } else {
                abortMultipartUpload();
            }
        } catch (Exception e) {
            sLog.warn("Could not " + (pAllowResume ? "cancel" : "abort") + " upload " + mResumeInfo + ": " + e, e);
        }
    }

    private TrapException inputEnded(long pRead, long pExpected, String pOutcome)
    {
        return new TrapException(TrapError.TRANSFER_ERROR, "Input of [" + mTransfer.getURI().getPath()
                + "] ended after [" + pRead + "] of [" + pExpected + "] bytes: " + pOutcome, null);
    }

    /**
     * Reads up to pLength bytes, fewer only when the input ends, in reads of the chunk size.
     */
    private byte[] read(InputStream pInput, long pLength) throws IOException
    {
        int length = (int) pLength;
        int chunk = mTransfer.getChunkSize() > 0 ? mTransfer.getChunkSize() : CHUNK_SIZE_DEF;
        byte[] result = new byte[length];
        int n = 0;
        // Loops because read may return fewer bytes than asked. Each read asks for at most one
        // chunk.
        while (n < length) {
            int r = pInput.read(result, n, Math.min(chunk, length - n));
            if (r < 0) {
                break;
            }
            n += r;
        }
        // A shorter array marks the end of input, which the callers detect by comparing lengths.
        return n < length ? Arrays.copyOf(result, n) : result;
    }

    private void skip(InputStream pInput, long pCount) throws IOException, TrapException
    {
        // A zero or negative count, meaning the start did not move, skips nothing.
        if (pCount <= 0) {
            return;
        }
        try {
            // skipNBytes throws EOFException when the input ends first, which becomes a
            // TrapException reported as 0 of pCount bytes.
            pInput.skipNBytes(pCount);
        } catch (EOFException e) {
            throw inputEnded(0L, pCount, "shorter than the bytes already uploaded");
        }
    }
}
