/*
 * Holds the three times of a file, set once in the constructor and only read afterwards; a value
 * of 0 or less is kept as given rather than replaced.
 */
package solrafen.frameworks.io;

/**
 * Times of a file in millis since the epoch; 0 or less means unknown.
 */
public class StatTimes
{
    private final long mLastModifiedTime;
    private final long mAccessTime;
    private final long mCreationTime;

    public StatTimes(long pLastModifiedTime, long pAccessTime, long pCreationTime)
    {
        mLastModifiedTime = pLastModifiedTime;
        mAccessTime = pAccessTime;
        mCreationTime = pCreationTime;
    }

    public long getLastModifiedTime()
    {
        return mLastModifiedTime;
    }

    public long getAccessTime()
    {
        return mAccessTime;
    }

    public long getCreationTime()
    {
        return mCreationTime;
    }

    @Override
    public String toString()
    {
        // Prints the raw values, so an unknown time shows as its 0 or negative number.
        return "mtime=" + mLastModifiedTime + ", atime=" + mAccessTime + ", ctime=" + mCreationTime;
    }
}
