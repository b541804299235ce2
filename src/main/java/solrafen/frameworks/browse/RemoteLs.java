/*
 * Holds the result of a listing or a stat: the URI asked for, the stat of that path, the entries
 * beneath it, and a marker for paged listings. filter narrows the entries in place and returns the
 * same object, so it can be chained after a listing call. The HasDu counts are worked out from the
 * entries on each call. When the listing is the stat of a single file, that file alone counts;
 * otherwise only the direct entries count, and the listed path adds one directory when it is a
 * directory.
 */
package solrafen.frameworks.browse;

import solrafen.frameworks.io.RemoteFile;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * A listing: the stat of the listed path and the files under it (null when the path is a file). A
 * paged listing carries the marker of its next page. Its disk usage is that of the files listed,
 * plus the listed path itself.
 */
public class RemoteLs implements HasDu
{
    private final URI mURI;
    private final RemoteFile mRemoteFile;
    /**
     * Not final because filter replaces the array. Null means the listing has no entries, which
     * the counts treat differently from an empty array.
     */
    private RemoteFile[] mRemoteFiles;
    private String mNextMarker;

    public RemoteLs(URI pURI, RemoteFile pRemoteFile, RemoteFile[] pRemoteFiles)
    {
        mURI = pURI;
        mRemoteFile = pRemoteFile;
        mRemoteFiles = pRemoteFiles;
    }

    public RemoteLs(URI pURI, RemoteFile pRemoteFile, List<RemoteFile> pRemoteFiles)
    {
        // A null list stays null rather than becoming an empty array, so a file stat keeps its
        // single-file counts.
        this(pURI, pRemoteFile, pRemoteFiles == null ? null : pRemoteFiles.toArray(new RemoteFile[pRemoteFiles.size()]));
    }

    public URI getURI()
    {
        return mURI;
    }

    /**
     * @return the stat of the listed path
     */
    public RemoteFile getRemoteFile()
    {
        return mRemoteFile;
    }

    public RemoteFile[] getRemoteFiles()
    {
        return mRemoteFiles;
    }

    public String getNextMarker()
    {
        return mNextMarker;
    }

    public void setNextMarker(String pNextMarker)
    {
        mNextMarker = pNextMarker;
    }

    /**
     * Keeps only the files pFilter accepts; a null filter keeps all.
     *
     * @return this listing
     */
    public RemoteLs filter(FileSet pFilter)
    {
        if (pFilter == null || mRemoteFiles == null) {
            return this;
        }
        List<RemoteFile> kept = new ArrayList<>();
        for (RemoteFile rf : mRemoteFiles) {
            if (pFilter.accept(rf)) {
                kept.add(rf);
            }
        }
        // A new array replaces the old one, so a caller still holding the array from an earlier
        // getRemoteFiles call does not see the filtering.
        mRemoteFiles = kept.toArray(new RemoteFile[kept.size()]);
        return this;
    }

    private boolean isListedFile()
    {
        // Only a stat result counts as a single file. An entries array, even an empty one, marks a
        // directory listing, and then the listed path's own length is ignored.
        return mRemoteFiles == null && mRemoteFile != null && mRemoteFile.getFileInfo().isFile();
    }

    public long getBytes()
    {
        if (isListedFile()) {
            return mRemoteFile.getFileInfo().getLength();
        }
        long result = 0L;
        if (mRemoteFiles != null) {
            // Only direct entries that are files add their length, and directory entries add
            // nothing, so the sum is not recursive. Entries of 100 and 50 bytes plus one directory
            // give 150.
            for (RemoteFile rf : mRemoteFiles) {
                if (rf.getFileInfo().isFile()) {
                    result += rf.getFileInfo().getLength();
                }
            }
        }
        return result;
    }

    public long getFileCount()
    {
        if (isListedFile()) {
            return 1L;
        }
        long result = 0L;
        if (mRemoteFiles != null) {
            for (RemoteFile rf : mRemoteFiles) {
                if (rf.getFileInfo().isFile()) {
                    result++;
                }
            }
        }
        return result;
    }

    /**
     * Counts the listed directory itself, as the clients' du does.
     */
    public long getDirectoryCount()
    {
        // A directory stat whose entries hold two directories gives 3.
        long result = mRemoteFile != null && mRemoteFile.getFileInfo().isDirectory() ? 1L : 0L;
        if (mRemoteFiles != null) {
            for (RemoteFile rf : mRemoteFiles) {
                if (rf.getFileInfo().isDirectory()) {
                    result++;
                }
            }
        }
        return result;
    }

    @Override
    public String toString()
    {
        return mURI.getPath() + " [" + (mRemoteFiles == null ? "-" : String.valueOf(mRemoteFiles.length)) + " entries"
                + (mNextMarker == null ? "" : ", next marker " + mNextMarker) + "]";
    }
}
