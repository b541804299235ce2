/*
 * An immutable usage result built through two factories. withFile describes a single file, and
 * withDirectory carries totals gathered over a tree. The link count goes beyond HasDu and is
 * reached through getLinkCount only.
 */
package solrafen.frameworks.browse;

public class RemoteDu implements HasDu
{
    public static RemoteDu withFile(long pBytes)
    {
        // For example, withFile(512) reports 512 bytes, one file, no directories and no links.
        return new RemoteDu(pBytes, 1L, 0L, 0L);
    }

    /**
     * @param pLinkCount symbolic links met, counted apart from the files and directories
     */
    public static RemoteDu withDirectory(long pBytes, long pFileCount, long pDirectoryCount, long pLinkCount)
    {
        return new RemoteDu(pBytes, pFileCount, pDirectoryCount, pLinkCount);
    }

    private final long mBytes;
    private final long mFileCount;
    private final long mDirectoryCount;
    private final long mLinkCount;

    private RemoteDu(long pBytes, long pFileCount, long pDirectoryCount, long pLinkCount)
    {
        mBytes = pBytes;
        mFileCount = pFileCount;
        mDirectoryCount = pDirectoryCount;
        mLinkCount = pLinkCount;
    }

    public long getBytes()
    {
        return mBytes;
    }

    public long getFileCount()
    {
        return mFileCount;
    }

    public long getDirectoryCount()
    {
        return mDirectoryCount;
    }

    public long getLinkCount()
    {
        return mLinkCount;
    }

    @Override
    public String toString()
    {
        return "bytes=" + mBytes + ", files=" + mFileCount + ", directories=" + mDirectoryCount + ", links=" + mLinkCount;
    }
}
