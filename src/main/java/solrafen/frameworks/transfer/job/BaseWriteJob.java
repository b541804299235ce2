/*
 * Uploads an in-memory byte buffer through a WriteCall as a retried job and publishes the outcome
 * to other threads. Each attempt gives the call a fresh stream over the first mLength bytes. When
 * call ends, by result or by failure, a latch opens so that getResult returns or throws. After a
 * success the buffer is dropped, so the job must not be run again.
 */
package solrafen.frameworks.transfer.job;

import solrafen.clouds.storage.AbstractConnector;
import solrafen.frameworks.job.BaseJob;
import solrafen.frameworks.job.ErrorTranslator;
import solrafen.frameworks.transfer.proc.WriteCall;

import java.io.ByteArrayInputStream;
import java.util.concurrent.CountDownLatch;

/**
 * Runs a write call with the retries of the connector's retry handler. The bytes to write are held
 * in memory, so each attempt writes them again from the start. A failure left after the retries is
 * translated with the error translator. Others can wait for the outcome with {@link #getResult()}.
 */
public class BaseWriteJob<V> extends BaseJob<V>
{
    private final WriteCall<V> mCall;
    private final ErrorTranslator mTranslator;
    private byte[] mData;
    private final int mLength;
    /**
     * Counted down once, in call's finally, whatever the outcome.
     */
    private final CountDownLatch mDone = new CountDownLatch(1);
    /**
     * Volatile and set before the latch opens, so getResult sees the value call stored.
     */
    private volatile V mResult;
    private volatile Throwable mFailure;

    /**
     * @param pData   the bytes to write, the first pLength of them
     */
    public BaseWriteJob(AbstractConnector<?, ?> pConnector, WriteCall<V> pCall, ErrorTranslator pTranslator,
            byte[] pData, int pLength)
    {
        super(pConnector.getJobRetryHandler());
        mCall = pCall;
        mTranslator = pTranslator;
        mData = pData;
        mLength = pLength;
    }

    public WriteCall<V> getCall()
    {
        return mCall;
    }

    public int getLength()
    {
        return mLength;
    }

    @Override
    protected V execute() throws Exception
    {
        // A new stream on every attempt, so a retry writes again from byte 0 instead of from where
        // the last stream stopped.
        mCall.setStream(new ByteArrayInputStream(mData, 0, mLength));
        return mCall.call();
    }

    @Override
    public V call() throws Exception
    {
        try {
            mResult = super.call();
            // the bytes are written: the job is kept only for its result
            mData = null;
            // Clears the call's reference to the stream too, so the buffer can be released.
            mCall.setStream(null);
            return mResult;
        } catch (Exception e) {
            // The translated exception is both stored and thrown, so getResult throws the same one
            // as call.
            Exception failure = translate(mTranslator, e);
            mFailure = failure;
            throw failure;
        } catch (Error e) {
            // Errors are kept as they are, so waiters get them too instead of a null result.
            mFailure = e;
            throw e;
        } finally {
            // In finally, so waiters in getResult never block after call has run, whatever the
            // outcome.
            mDone.countDown();
        }
    }

    /**
     * Waits until the job has run and returns its result, or throws its (translated) failure.
     */
    public V getResult() throws Exception
    {
        // Blocks until call has finished; if call never runs, this waits indefinitely.
        mDone.await();
        if (mFailure instanceof Exception) {
            throw (Exception) mFailure;
        }
        if (mFailure instanceof Error) {
            throw (Error) mFailure;
        }
        // May be null when the call itself returned null.
        return mResult;
    }

    @Override
    public String toString()
    {
        return "BaseWriteJob[" + mCall + "]";
    }
}
