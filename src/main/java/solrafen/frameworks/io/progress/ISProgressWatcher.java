/*
 * Holds the counters of one watched stream. The wrapping stream reports each read through
 * transferred, and the stall check resets the idle clock with touch and reads it back from another
 * thread through getLastActivityMillis. Close calls finished to write the summary. Fields read
 * across threads are volatile, and only the reading thread adds to the byte count.
 */
package solrafen.frameworks.io.progress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Follows the bytes read from a stream: how many, and when the last ones came. When the stream
 * closes, one line goes to the "perf" logger under the watcher's name.
 */
public class ISProgressWatcher
{
    private static final Logger sPerfLog = LoggerFactory.getLogger("perf");

    private final String mPerfLogName;
    private final long mStartMillis;
    private volatile long mBytesToTransfer;
    private volatile long mBytesTransferred;
    private volatile long mLastActivityMillis;

    /**
     * @param pBytesToTransfer bytes expected, negative when unknown
     * @param pPerfLogName     name of the stream in the performance log
     */
    public ISProgressWatcher(long pBytesToTransfer, String pPerfLogName)
    {
        mBytesToTransfer = pBytesToTransfer;
        mPerfLogName = pPerfLogName;
        mStartMillis = System.currentTimeMillis();
        mLastActivityMillis = mStartMillis;
    }

    public void setBytesToTransfer(long pBytesToTransfer)
    {
        mBytesToTransfer = pBytesToTransfer;
    }

    public long getBytesToTransfer()
    {
        return mBytesToTransfer;
    }

    public long getBytesTransferred()
    {
        return mBytesTransferred;
    }

    public long getLastActivityMillis()
    {
        return mLastActivityMillis;
    }

    /**
     * Called by the one thread that reads the stream.
     */
    void transferred(long pCount)
    {
        // The += is not atomic; the count stays exact only because a single thread adds to it.
        mBytesTransferred += pCount;
        mLastActivityMillis = System.currentTimeMillis();
    }

    /**
     * Restarts the idle time, e.g. when the stall check is armed.
     */
    void touch()
    {
        mLastActivityMillis = System.currentTimeMillis();
    }

    void finished(boolean pHalted)
    {
        if (sPerfLog.isDebugEnabled()) {
            // The floor of 1 ms keeps the division below from dividing by zero; e.g. 2,048,000
            // bytes in 1000 ms give 2,048,000,000 / 1024 / 1000 = 2000 KiB/s.
            long millis = Math.max(1L, System.currentTimeMillis() - mStartMillis);
            sPerfLog.debug(mPerfLogName + ": [" + mBytesTransferred + "] of [" + mBytesToTransfer + "] bytes in ["
                    + millis + "] millis, [" + (mBytesTransferred * 1000L / 1024L / millis) + "] KiB/s"
                    + (pHalted ? ", halted" : ""));
        }
    }
}
