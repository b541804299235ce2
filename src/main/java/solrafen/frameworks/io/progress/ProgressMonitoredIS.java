/*
 * Wraps a stream so every byte read is counted into an ISProgressWatcher, and lets one shared
 * timer thread end a stream that stops moving. The reading thread and the timer meet through
 * volatile flags. The timer's halt sets mHalted and closes the wrapped stream, which makes a
 * blocked read fail, and the read then turns that failure and every later call into end of stream.
 * Arming and disarming are synchronized, and close ends the check before the watcher logs its
 * summary.
 */
package solrafen.frameworks.io.progress;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Counts the bytes read through it into its watcher. Once a stall check is armed
 * ({@link #armStallCheck(long, long)}), a stream on which no byte moves for the stall time is
 * halted: the wrapped stream is closed, every further read ends (-1) and {@link #isHalted()} is
 * true, so the caller can report the slow stream.
 */
public class ProgressMonitoredIS extends FilterInputStream
{
    private static final Logger sLog = LoggerFactory.getLogger(ProgressMonitoredIS.class);

    /**
     * One daemon thread checks every armed stream.
     */
    private static final Timer sStallTimer = new Timer("stream-stall-check", true);

    private final ISProgressWatcher mWatcher;
    private volatile boolean mHalted;
    private volatile boolean mClosed;
    private TimerTask mStallCheck;
    /**
     * Watcher byte count at which the armed check ends; Long.MAX_VALUE when no length was given.
     */
    private long mEndCount;

    public ProgressMonitoredIS(InputStream pIn, ISProgressWatcher pWatcher)
    {
        super(pIn);
        mWatcher = pWatcher;
    }

    public boolean isHalted()
    {
        return mHalted;
    }

    /**
     * Halts the stream once no byte has moved for pStallMillis. The check ends when the stream
     * closes or when pLength more bytes (pLength >= 0) have been read. Arming again replaces the
     * previous check.
     */
    public synchronized void armStallCheck(long pStallMillis, long pLength)
    {
        disarmStallCheck();
        if (mClosed || mHalted) {
            return;
        }
        // Example: with 500 bytes already read and pLength 1000, the check ends once the count
        // reaches 1500.
        mEndCount = pLength >= 0 ? mWatcher.getBytesTransferred() + pLength : Long.MAX_VALUE;
        // Without this, idle time from before arming would count, and the first check could halt
        // the stream at once.
        mWatcher.touch();
        mStallCheck = new TimerTask()
        {
            public void run()
            {
                // A closed stream needs no halt, so the task only removes itself.
                if (mClosed) {
                    cancel();
                } else if (System.currentTimeMillis() - mWatcher.getLastActivityMillis() >= pStallMillis) {
                    cancel();
                    halt(pStallMillis);
                }
            }
        };
        // a stall is seen between one and one and a quarter stall times after the last byte
        long period = Math.max(1L, pStallMillis / 4);
        sStallTimer.schedule(mStallCheck, period, period);
    }

    private synchronized void disarmStallCheck()
    {
        if (mStallCheck != null) {
            mStallCheck.cancel();
            mStallCheck = null;
            // a cancelled task keeps the stream, and the bytes behind it, until purged
            sStallTimer.purge();
        }
    }

    private void transferred(int pCount)
    {
        mWatcher.transferred(pCount);
        // Reaching the end count means the armed length has been read in full, so no stall can be
        // reported for it any more.
        if (mStallCheck != null && mWatcher.getBytesTransferred() >= mEndCount) {
            disarmStallCheck();
        }
    }

    private void halt(long pStallMillis)
    {
        sLog.warn("Halting stream after [" + pStallMillis + "] millis without progress, [" + mWatcher.getBytesTransferred()
                + "] bytes read.");
        mHalted = true;
        // Closing the wrapped stream ends a read that is blocked on it.
        try {
            in.close();
        } catch (IOException e) {
            sLog.debug("Error closing halted stream: " + e);
        }
    }

    @Override
    public int read() throws IOException
    {
        if (mHalted) {
            return -1;
        }
        int result;
        try {
            result = in.read();
        } catch (IOException e) {
            // A halt closes the wrapped stream under a running read; that read's failure then
            // counts as end of stream, not as an error.
            if (mHalted) {
                return -1;
            }
            throw e;
        }
        if (result >= 0) {
            transferred(1);
        }
        // Bytes that arrived while the halt happened are counted but not returned: once halted,
        // the stream only ends.
        return mHalted ? -1 : result;
    }

    @Override
    public int read(byte[] pBuffer, int pOffset, int pLength) throws IOException
    {
        if (mHalted) {
            return -1;
        }
        int result;
        try {
            result = in.read(pBuffer, pOffset, pLength);
        } catch (IOException e) {
            if (mHalted) {
                return -1;
            }
            throw e;
        }
        if (result > 0) {
            transferred(result);
        }
        return mHalted ? -1 : result;
    }

    @Override
    public long skip(long pCount) throws IOException
    {
        if (mHalted) {
            return 0L;
        }
        return in.skip(pCount);
    }

    @Override
    public boolean markSupported()
    {
        // a reset would count bytes twice
        return false;
    }

    @Override
    public void close() throws IOException
    {
        if (mClosed) {
            return;
        }
        // Set first so that a timer task running during close cancels itself instead of halting.
        mClosed = true;
        disarmStallCheck();
        // Logs only once, because later calls return above.
        mWatcher.finished(mHalted);
        in.close();
    }
}
