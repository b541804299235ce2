/*
 * Describes a remote path as a stat reports it: an interface that storages can implement with
 * their own view, and a Default implementation. Default fixes its type and permission flags at
 * construction, but its length and last-modified time can be set later. The last-modified time is
 * taken from StatTimes only when that time is known.
 */
package solrafen.frameworks.io;

/**
 * What a stat tells about a remote path.
 */
public interface FileInfo
{
    boolean exists();

    boolean isFile();

    boolean isDirectory();

    long getLength();

    /**
     * @return millis since the epoch, -1 when unknown
     */
    long getLastModified();

    class Default implements FileInfo
    {
        public static Default asDirectory(long pLastModified, long pLength)
        {
            // The arguments in order are exists, directory, file, link, readable and writable, so
            // the result is an existing, readable and writable directory that is neither a file
            // nor a link.
            return new Default(true, true, false, false, true, true, pLastModified, pLength);
        }

        private final boolean mExists;
        private final boolean mDirectory;
        private final boolean mFile;
        private final boolean mLink;
        private final boolean mReadable;
        private final boolean mWritable;
        /**
         * Not final, so setStatTimes can replace it after construction.
         */
        private long mLastModified;
        /**
         * Not final, so setLength can change it after construction.
         */
        private long mLength;

        public Default(boolean pExists, boolean pDirectory, boolean pFile, boolean pLink, boolean pReadable,
                boolean pWritable, long pLastModified, long pLength)
        {
            mExists = pExists;
            mDirectory = pDirectory;
            mFile = pFile;
            mLink = pLink;
            mReadable = pReadable;
            mWritable = pWritable;
            mLastModified = pLastModified;
            mLength = pLength;
        }

        public boolean exists()
        {
            return mExists;
        }

        public boolean isFile()
        {
            return mFile;
        }

        public boolean isDirectory()
        {
            return mDirectory;
        }

        public boolean isLink()
        {
            return mLink;
        }

        public boolean canRead()
        {
            return mReadable;
        }

        public boolean canWrite()
        {
            return mWritable;
        }

        public long getLength()
        {
            return mLength;
        }

        public void setLength(long pLength)
        {
            mLength = pLength;
        }

        public long getLastModified()
        {
            return mLastModified;
        }

        /**
         * Takes the last-modified time from pTimes when it is known (> 0).
         */
        public void setStatTimes(StatTimes pTimes)
        {
            // A StatTimes with a zero mtime leaves the stat's own time in place, so stored
            // metadata never replaces a known time with an unknown one.
            if (pTimes != null && pTimes.getLastModifiedTime() > 0) {
                mLastModified = pTimes.getLastModifiedTime();
            }
        }

        @Override
        public String toString()
        {
            // A path that is neither a directory nor a file shows as '?', and the link flag is not
            // shown.
            return (mDirectory ? "d" : mFile ? "-" : "?") + " length=" + mLength + " mtime=" + mLastModified
                    + (mExists ? "" : " (missing)");
        }
    }
}
