/*
 * Pairs a remote URI with its FileInfo and holds static helpers for unix-style paths and for
 * building URIs. The parent and name helpers both strip trailing slashes first, so "/s/a/" and
 * "/s/a" are treated alike. replacePath and buildURI assemble a new URI by hand from the old one's
 * raw parts plus a freshly quoted path.
 */
package solrafen.frameworks.io;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * A remote path and what its stat told. Paths handled by the static helpers are decoded unix paths.
 */
public class RemoteFile
{
    /**
     * Strips the trailing '/' characters, but keeps a lone "/".
     */
    private static String stripTrailingSlashes(String pPath)
    {
        int end = pPath.length();
        // The condition end > 1 keeps the first character, so "/" and "///" give "/", while "a//"
        // gives "a".
        while (end > 1 && pPath.charAt(end - 1) == '/') {
            end--;
        }
        return pPath.substring(0, end);
    }

    /**
     * "/s/a/b" gives "/s/a", "/s" gives "/", "a/b" gives "a"; "a" and "/" have no parent (null). A
     * trailing '/' is ignored.
     */
    public static String parentFromUnixPath(String pPath)
    {
        if (pPath == null) {
            return null;
        }
        String path = stripTrailingSlashes(pPath);
        int idx = path.lastIndexOf('/');
        // After stripping, "/" has its slash at index 0 but no parent, so it is excluded here; "a"
        // has no slash at all.
        if (idx < 0 || path.equals("/")) {
            return null;
        }
        // A slash at index 0 means the parent is the root, so "/s" gives "/".
        return idx == 0 ? "/" : path.substring(0, idx);
    }

    /**
     * "/s/a/b" and "/s/a/b/" give "b", "a" gives "a", "/" gives "".
     */
    public static String fileNameFromUnixPath(String pPath)
    {
        if (pPath == null) {
            return null;
        }
        String path = stripTrailingSlashes(pPath);
        // lastIndexOf gives -1 when there is no slash, so adding 1 returns the whole name.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Returns pUri with its path replaced by pPath (decoded, quoted here). Scheme and authority are
     * kept as they are; the query is kept only with pKeepQuery and the fragment only with
     * pKeepFragment.
     */
    public static URI replacePath(URI pUri, String pPath, boolean pKeepQuery, boolean pKeepFragment)
    {
        try {
            StringBuilder sb = new StringBuilder();
            if (pUri.getScheme() != null) {
                sb.append(pUri.getScheme()).append(':');
            }
            // The raw authority is copied as it stands, so its percent-escapes are not quoted a
            // second time.
            if (pUri.getRawAuthority() != null) {
                sb.append("//").append(pUri.getRawAuthority());
            }
            if (pPath != null) {
                // The multi-argument constructor quotes what a path may not hold. Its dummy scheme
                // and host keep "//a" from reading as an authority and "a:b" as a scheme.
                boolean relative = !pPath.startsWith("/");
                // A relative path gets a temporary '/' so the constructor accepts it, and that
                // slash is cut from the raw result; for example, "a b" comes out as "a%20b".
                String raw = new URI("x", "h", relative ? "/" + pPath : pPath, null).getRawPath();
                sb.append(relative ? raw.substring(1) : raw);
            }
            if (pKeepQuery && pUri.getRawQuery() != null) {
                sb.append('?').append(pUri.getRawQuery());
            }
            if (pKeepFragment && pUri.getRawFragment() != null) {
                sb.append('#').append(pUri.getRawFragment());
            }
            // Parsing the assembled string again checks that the parts fit together; a failure
            // becomes an IllegalArgumentException naming the path.
            return new URI(sb.toString());
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Cannot put path [" + pPath + "] in a URI: " + e.getMessage(), e);
        }
    }

    /**
     * An absolute pPath replaces the path of pBase; a relative one is appended to it.
     */
    public static URI buildURI(URI pBase, String pPath)
    {
        // Both branches drop the base's query and fragment.
        if (pPath.startsWith("/")) {
            return replacePath(pBase, pPath, false, false);
        }
        String base = pBase.getPath() == null ? "" : pBase.getPath();
        // A separator is added only when the base does not already end in '/', so "/s/a" plus "b"
        // and "/s/a/" plus "b" both give "/s/a/b".
        return replacePath(pBase, base.endsWith("/") ? base + pPath : base + "/" + pPath, false, false);
    }

    private final URI mURI;
    private final FileInfo mFileInfo;

    public RemoteFile(URI pURI, FileInfo pFileInfo)
    {
        mURI = pURI;
        mFileInfo = pFileInfo;
    }

    public URI getURI()
    {
        return mURI;
    }

    public FileInfo getFileInfo()
    {
        return mFileInfo;
    }

    /**
     * The last segment of the path, e.g. "b.txt" for "/share/a/b.txt".
     */
    public String getBaseName()
    {
        // getPath returns the decoded path, so a name stored as "a%20b" comes back as "a b".
        return fileNameFromUnixPath(mURI.getPath());
    }

    @Override
    public String toString()
    {
        return mURI.getPath() + " [" + mFileInfo + "]";
    }
}
