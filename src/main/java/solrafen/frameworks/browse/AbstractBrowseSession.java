/*
 * Declares the operations a storage answers for browsing, listing, copying, reading and creating
 * remote paths. It gives subclasses one mapping from any caught exception to a BrowseException.
 * The mapping picks a BrowseErrCode from the exception type, so clients see the same codes
 * whatever storage library raised the failure.
 */
package solrafen.frameworks.browse;

import solrafen.frameworks.io.StatTimes;
import solrafen.frameworks.io.buffer.DataBuffer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The browse requests a storage answers. Every failure comes out as a BrowseException.
 */
public abstract class AbstractBrowseSession
{
    private static final Logger sLog = LoggerFactory.getLogger(AbstractBrowseSession.class);

    /**
     * @return the operations supported, e.g. "as_ls:as_rm"
     */
    public abstract String remoteInfo(URI pUri) throws BrowseException;

    /**
     * Lists a directory; the names are filtered by pFilters unless it is null.
     */
    public abstract RemoteLs remoteLs(URI pUri, FileSet pFilters) throws BrowseException;

    /**
     * Lists one page from pMarker (null: the first), or the whole tree with pRecursive.
     */
    public abstract RemoteLs remoteLsBatch(URI pUri, String pMarker, boolean pRecursive, boolean pMeta)
            throws BrowseException;

    /**
     * The result only has to implement HasDu, so either a RemoteLs of the path or a RemoteDu built
     * from counts can serve.
     */
    public abstract HasDu remoteDu(URI pUri, FileSet pFilters) throws BrowseException;

    /**
     * @return a listing holding the stat of pUri and no files
     */
    public abstract RemoteLs remoteStat(URI pUri, boolean pMeta) throws BrowseException;

    /**
     * @return true when the directory was created
     */
    public abstract boolean remoteMkdir(URI pUri, boolean pCreateParents, StatTimes pStamps) throws BrowseException;

    public abstract void remoteRm(URI pUri, boolean pForce) throws BrowseException;

    public abstract void remoteMv(URI[] pSources, URI pDest) throws BrowseException;

    public abstract void remoteCp(URI[] pSources, URI pDest) throws BrowseException;

    public abstract String remoteDf(URI pUri) throws BrowseException;

    public abstract String remoteMd5sum(URI pUri) throws BrowseException;

    /**
     * Reads pLen bytes from pOffset into pBuffer, which is cleared first.
     */
    public abstract DataBuffer remoteRead(URI pUri, DataBuffer pBuffer, long pOffset, int pLen) throws BrowseException;

    /**
     * Creates pUri with the content of pBuffer.
     */
    public abstract void remoteCreate(URI pUri, DataBuffer pBuffer, StatTimes pStamps, Map<String, Object> pMetadata)
            throws BrowseException;

    /**
     * A BrowseException passes through. Otherwise the code follows the exception type
     * (FileNotFoundException: no such file, IOException: IO error, anything else: operation error)
     * and the exception's message is kept.
     */
    protected BrowseException toBrowseException(String pOperation, Exception pEx)
    {
        // Returning the same instance keeps the code and message chosen where it was first thrown,
        // so wrapping layers cannot turn NO_SUCH_FILE_OR_DIRECTORY into an operation error.
        if (pEx instanceof BrowseException) {
            return (BrowseException) pEx;
        }
        // The stack trace is logged at debug level only; the caller decides how the returned
        // exception is reported.
        if (sLog.isDebugEnabled()) {
            sLog.debug("Failure in [" + pOperation + "]", pEx);
        }
        BrowseErrCode code = BrowseErrCode.SESSION_OPERATION_ERROR;
        // FileNotFoundException is tested before IOException because it is a subclass of
        // IOException; in the other order every missing file would come out as IO_ERROR.
        if (pEx instanceof FileNotFoundException) {
            code = BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY;
        } else if (pEx instanceof IOException) {
            code = BrowseErrCode.IO_ERROR;
        }
        // An exception without a message, such as a bare NullPointerException, gives its toString
        // (its class name) as the message instead.
        return new BrowseException(code, pEx.getMessage() == null ? String.valueOf(pEx) : pEx.getMessage(), pEx);
    }
}
