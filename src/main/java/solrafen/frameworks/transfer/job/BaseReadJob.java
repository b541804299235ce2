/*
 * Reads a byte range of a remote file into the caller's stream through the connector, as a job run
 * under the connector's retry handler. Each attempt asks only for the bytes not yet counted, from
 * the offset plus those done. A short read throws IncompleteRead so the handler can run it again.
 * The count in mDone carries across attempts, and the output is wrapped so the connector cannot
 * close it.
 */
package solrafen.frameworks.transfer.job;

import solrafen.clouds.storage.AbstractConnector;
import solrafen.frameworks.job.BaseJob;
import solrafen.frameworks.job.ErrorTranslator;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;

/**
 * Downloads a byte range with the retries of the connector's retry handler. The bytes already
 * written to the output stay there, so each attempt goes on from where the previous one stopped.
 * A failure left after the retries is translated with the error translator.
 */
public class BaseReadJob extends BaseJob<Long>
{
    /**
     * A download returned fewer bytes than asked for; retried from where it stopped.
     */
    public static class IncompleteRead extends IOException
    {
        private static final long serialVersionUID = 1L;

        public IncompleteRead(String pMessage)
        {
            super(pMessage);
        }
    }

    private final AbstractConnector<?, ?> mConnector;
    private final ErrorTranslator mTranslator;
    private final URI mUri;
    private final long mOffset;
    private final long mLength;
    private final OutputStream mOutput;
    /**
     * Bytes written over all attempts; it is never reset, so one job object serves one download.
     */
    private long mDone;

    public BaseReadJob(AbstractConnector<?, ?> pConnector, ErrorTranslator pTranslator, URI pUri, long pOffset,
            long pLength, OutputStream pOutput)
    {
        super(pConnector.getJobRetryHandler());
        mConnector = pConnector;
        mTranslator = pTranslator;
        mUri = pUri;
        mOffset = pOffset;
        mLength = pLength;
        mOutput = pOutput;
    }

    /**
     * @return the number of bytes read
     */
    @Override
    protected Long execute() throws Exception
    {
        // Example: length 1000 with 600 bytes written before a failure; the retry downloads 400
        // bytes from offset + 600.
        long remaining = mLength - mDone;
        if (remaining > 0) {
            // A new wrapper for each attempt, all of them adding to the same mDone.
            mConnector.download(mUri, mOffset + mDone, remaining, new CountingStream(mOutput));
        }
        // Also catches a download that returns without error but ends early.
        if (mDone < mLength) {
            throw new IncompleteRead("Read [" + mDone + "] of [" + mLength + "] bytes at offset [" + mOffset
                    + "] from [" + mUri.getPath() + "]");
        }
        // Only fewer bytes than asked for fails; the count returned is whatever reached the
        // output.
        return mDone;
    }

    @Override
    public Long call() throws Exception
    {
        try {
            // super.call runs execute under the retry handler; only what is left after the retries
            // is translated.
            return super.call();
        } catch (Exception e) {
            throw translate(mTranslator, e);
        }
    }

    /**
     * Counts what reaches the output; closing it only flushes, so the output stays open for a
     * retry.
     */
    private class CountingStream extends FilterOutputStream
    {
        CountingStream(OutputStream pOut)
        {
            super(pOut);
        }

        @Override
        public void write(int pByte) throws IOException
        {
            out.write(pByte);
            // Counted after the write, so a write that throws is not counted and the retry asks
            // for those bytes again.
            mDone++;
        }

        @Override
        public void write(byte[] pBytes, int pOffset, int pLength) throws IOException
        {
            out.write(pBytes, pOffset, pLength);
            // Adds pLength, the number of bytes passed on, not the array offset.
            mDone += pLength;
        }

        @Override
        public void close() throws IOException
        {
            // FilterOutputStream.close would also close the caller's stream; only flushing keeps
            // it usable for the next attempt and for the caller.
            flush();
        }
    }
}
