/*
 * Serves browse operations (list, stat, du, mkdir, rm, mv, cp, read and create) for Azure Files by
 * delegating to the AzureFilesClient and upload and download methods of the connector given at
 * construction. Most operations run their client calls inside the connector's executeWithRetry.
 * Any failure is converted into a BrowseException whose code is derived from the HTTP status of a
 * StorageException or the status of an SMBApiException. A URI with no path or "/" addresses the
 * list of shares; any other path addresses a directory or file inside a share.
 */
package solrafen.clouds.azurefiles;

import solrafen.clouds.azurefiles.client.AzureFilesClient;
import solrafen.frameworks.browse.AbstractBrowseSession;
import solrafen.frameworks.browse.BrowseErrCode;
import solrafen.frameworks.browse.BrowseException;
import solrafen.frameworks.browse.FileSet;
import solrafen.frameworks.browse.HasDu;
import solrafen.frameworks.browse.RemoteLs;
import solrafen.frameworks.io.RemoteFile;
import solrafen.frameworks.io.StatTimes;
import solrafen.frameworks.io.buffer.DataBuffer;

import com.hierynomus.mssmb2.SMBApiException;
import com.microsoft.azure.storage.StorageException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AzureFilesBrowseSession extends AbstractBrowseSession {

    /**
     * Shared by all sessions; only debug output is produced here.
     */
    static final Logger sLog = LoggerFactory.getLogger( AzureFilesBrowseSession.class );

    /**
     * Source of both the client and the service configuration (symlink support, last-modified
     * display); every operation reads it through getFilesClient or getServiceConfig.
     */
    private final AzureFilesConnector mConnector;

    public AzureFilesBrowseSession( final AzureFilesConnector pConnector ) {
        mConnector = pConnector;
    }

    AzureFilesConnector getConnector() {
        return mConnector;
    }

    AzureFilesClient getFilesClient() {
        return mConnector.getFilesClient();
    }

    private String getErrorMessage( String pOperation, Exception pEx ) {
        return "Exception in [" + pOperation + "]: " + pEx.getMessage();
    }

    private String getErrorMessage( String pOperation, String pMsg ) {
        return "Exception in [" + pOperation + "]: " + pMsg;
    }

    /**
     * Builds an error that has no underlying exception, for conditions detected locally such as an
     * existing destination file or a missing source.
     */
    private BrowseException toBrowseException( String pOperation, BrowseErrCode pBrowseErrCode, String pMsg ) {
        if ( sLog.isDebugEnabled() ) {
            sLog.debug( "Handling error for operation [" + pOperation + "]: " + pMsg );
        }

        return new BrowseException( pBrowseErrCode, getErrorMessage( pOperation, pMsg ) );
    }

    @Override
    protected BrowseException toBrowseException( String pOperation, Exception pEx ) {

        // An IOException may wrap the real cause, so it is unwrapped first and the instanceof
        // checks below see the underlying StorageException or FileNotFoundException.
        if ( pEx instanceof IOException )
            pEx = AzureFilesUtils.unwrapIO( (IOException) pEx );
        if ( sLog.isDebugEnabled() ) {
            String msg = pEx instanceof StorageException ? AzureFilesUtils.toString( (StorageException) pEx )
                    : pEx.getMessage();
            sLog.debug( "Handling exception for operation [" + pOperation + "]: " + msg, pEx );
        }

        if ( pEx instanceof FileNotFoundException ) {
            return new BrowseException( BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY, pOperation, pEx );
        } else if ( pEx instanceof StorageException ) {
            StorageException ex = (StorageException) pEx;

            BrowseErrCode errCode = BrowseErrCode.IO_ERROR;

            // Starts from IO_ERROR and only refines it for known statuses. For example, a 409 with
            // error code "DirectoryNotEmpty" becomes DIRECTORY_NOT_EMPTY for any operation, while
            // a 409 or 412 during "remoteMkdir" becomes PATH_ALREADY_EXISTS. Any unlisted status
            // stays IO_ERROR.
            switch ( ex.getHttpStatusCode() ) {

                case HttpURLConnection.HTTP_NOT_FOUND:
                    errCode = BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY;
                    break;

                case HttpURLConnection.HTTP_PRECON_FAILED:
                    // 412 (ConditionFailed)
                    if ( "remoteMkdir".equals( pOperation ) ) {
                        errCode = BrowseErrCode.PATH_ALREADY_EXISTS;
                    }
                    // FIXME handle upload case: remoteCreate, UploadElementState
                    break;

                case HttpURLConnection.HTTP_CONFLICT:
                    // 409: a non empty directory is reported as such,
                    // any other conflict on mkdir means the path already exists
                    if ( "DirectoryNotEmpty".equals( ex.getErrorCode() ) ) {
                        errCode = BrowseErrCode.DIRECTORY_NOT_EMPTY;
                    } else if ( "remoteMkdir".equals( pOperation ) ) {
                        errCode = BrowseErrCode.PATH_ALREADY_EXISTS;
                    }
                    // FIXME handle upload case
                    break;

                // Both 403 and 401 are reported as an authentication failure.
                case HttpURLConnection.HTTP_FORBIDDEN:
                    errCode = BrowseErrCode.SESSION_AUTHENTICATION_FAILURE;
                    break;

                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    errCode = BrowseErrCode.SESSION_AUTHENTICATION_FAILURE;
                    break;

            }

            return new BrowseException( errCode, pOperation, pEx );
        } else if ( pEx instanceof SMBApiException ) {
            SMBApiException ex = (SMBApiException) pEx;

            BrowseErrCode errCode = BrowseErrCode.IO_ERROR;

            switch ( ex.getStatus() ) {

                case STATUS_ACCESS_DENIED:
                    errCode = BrowseErrCode.SESSION_AUTHENTICATION_FAILURE;
                    break;

                default:
            }

            return new BrowseException( errCode, pOperation, pEx );
        }

        // Any other exception type is left to the generic conversion of the base session.
        return super.toBrowseException( pOperation, pEx );
    }

    private void copyOrMove( URI[] pSources, URI pDest, boolean pIsMove )
            throws BrowseException {
        // A null source array is a no-op rather than an error.
        if ( pSources == null )
            return;
        String operation = pIsMove ? "remoteMv" : "remoteCp";
        // Rules for copy and move in logical order
        // 1. If there is only one source, destination can be a directory or a file, does not have to be an existing one.
        // 2. If there is more than one source, destination is treated as a directory.
        // Checking first if destination exists
        RemoteFile dstStat = null;
        try {
            // Resolves the destination first, since whether it exists decides how every target
            // below is computed; a null result means the destination does not exist.
            dstStat = getFilesClient().stat( pDest, false );
        }
        catch ( final StorageException e ) {
            throw toBrowseException( operation, e );
        }
        if ( ( dstStat != null ) && ( dstStat.getFileInfo().isFile() ) )
            throw toBrowseException( operation, BrowseErrCode.PATH_ALREADY_EXISTS, "Destination path is an existing file" );

        // The destination acts as a directory when it exists (the file case was rejected above) or
        // when there are several sources. Example: sources "/s/a.txt" and "/s/b.txt" with
        // destination "/s/out" give targets "/s/out/a.txt" and "/s/out/b.txt", while one source
        // with a non-existing "/s/new.txt" uses "/s/new.txt" itself.
        boolean destIsDir = dstStat != null || pSources.length > 1;
		// Sources are handled one at a time, so a failure stops the loop and leaves earlier
		// sources already moved or copied.
		for (URI uri : pSources) {
			String srcPath = uri.getPath();
			RemoteFile srcStat = null;
			try {
				srcStat = getFilesClient().stat( uri, false );
			}
			catch ( final StorageException e ) {
				throw toBrowseException( operation, e );
			}
			if ( srcStat == null )
				throw toBrowseException( operation, BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY, "Path [" + srcPath + "] does not exist" );
			// Directories can only be moved; copying a directory is rejected before any client
			// call for that source.
			if ( srcStat.getFileInfo().isDirectory() && !pIsMove )
				throw toBrowseException( operation, BrowseErrCode.SESSION_OPERATION_ERROR, operation + " not supported for directories (" + srcPath + ")" );
			URI target = pDest;
			// If destination is a directory, we compute the target as [pDest uri]+[src file basename]
			if ( destIsDir )
			{
				target = RemoteFile.replacePath( pDest, pDest.getPath() + "/" + RemoteFile.fileNameFromUnixPath(uri.getPath()), false, false );
			}
			try {
				if ( pIsMove )
					getFilesClient().rename( uri, target );
				else
					getFilesClient().copyFile( uri, target );
			}
			catch ( Exception ex ) {
				throw toBrowseException( operation, ex );
			}
		}

    }

    /**
     * Moves one or more sources to the destination.
     * With more than one source, or an existing destination directory,
     * each source is moved into the destination directory under its own name.
     *
     * @param pSources this is the array of the source URI
     * @param pDest
     * @throws BrowseException
     */
    @Override
    public void remoteMv( URI[] pSources, URI pDest )
            throws BrowseException {
    	copyOrMove(pSources, pDest, true);
    }

    /**
     * Implementation is very similar to move except that the usage scenarios are different
     */
    @Override
    public void remoteCp( URI[] pSources, URI pDest )
            throws BrowseException {
    	copyOrMove(pSources, pDest, false);
    }

    public boolean isSymlinkSupported()
    {
		return mConnector.getServiceConfig().isSymlinkSupport();
    }

    @Override
    public String remoteInfo( URI pUri )
            throws BrowseException {
        // Capability string advertising the supported operations; cp is limited to files, and
        // ":as_lnk" is appended only when the service configuration enables symlinks.
        return "as_ls:as_rm:as_du:as_mkdir:as_mv:as_cp(file)"+(isSymlinkSupported() ? ":as_lnk" : "");
    }

    private RemoteLs doRemoteLs( URI pUri, String pMarker, boolean pRecursive, boolean pMeta, boolean pFull, FileSet pFilters )
            throws BrowseException
    {
        try
        {
            // Root or missing path lists the shares themselves; marker, recursion and filters
            // apply only to directory listings.
            if ( pUri.getPath() == null || pUri.getPath().equals( "/" ) )
            {
                return getFilesClient().listShares( pUri, pMeta );
            }
            else
            {
                return getFilesClient().listDirectory( pUri, pMarker, pRecursive, pMeta, pFull ).filter( pFilters );
            }
        }
        catch ( final Exception ex )
        {
            throw toBrowseException( "remoteLs", ex );
        }
    }

    @Override
    public RemoteLs remoteLs( URI pUri, FileSet pFilters )
            throws BrowseException
    {
        try
        {
            // Full, non-recursive listing from the start (no marker), with metadata shown only
            // when the service configuration asks for last-modified times.
            return getConnector().executeWithRetry( ()-> doRemoteLs( pUri, null, false, mConnector.getServiceConfig().isShowLastModified(),  true, pFilters ) );
        }
        catch ( final Exception ex )
        {
            throw toBrowseException( "remoteLs", ex );
        }
    }

	@Override
	public RemoteLs remoteLsBatch(URI pUri, String pMarker, boolean pRecursive, boolean pMeta)
			throws BrowseException {
        try
        {
        	// Paged listing driven by the caller's marker, with full set to false and no filters
        	// applied.
        	return getConnector().executeWithRetry( ()-> doRemoteLs( pUri, pMarker, pRecursive, pMeta,  false, null )  );
        }
        catch ( final Exception ex )
        {
            throw toBrowseException( "remoteLsBatch", ex );
        }
	}

	@Override
    public HasDu remoteDu( URI pUri, FileSet pFilters )
            throws BrowseException {
        try {
            // With symlink support, disk usage comes from a recursive listing without metadata;
            // remoteLsBatch then runs its own retry inside this one. Without symlink support, the
            // client's du is used.
            return getConnector().executeWithRetry( () -> {
                // when symbolic links are supported, use the recursive listing to compute disk usage
                if ( isSymlinkSupported() )
                {
                	return remoteLsBatch(pUri, null, true, false);
                }
                else
                {
                	return getFilesClient().du( pUri );
                }
            } );
        } catch ( final Exception ex ) {
            throw toBrowseException( "remoteDu", ex );
        }
    }

    /**
     * Calls azure-file client method and converts exceptions.
     */
    @Override
    public RemoteLs remoteStat( URI pUri, boolean pMeta )
            throws BrowseException {
        try {
        	// Wraps the single stat result in a listing with no children.
        	return getConnector().executeWithRetry( () ->  new RemoteLs( pUri, getFilesClient().stat( pUri ), new RemoteFile[0] ) );
        } catch ( final Exception e ) {
            // The label passed on is the full formatted message, not the bare operation name.
            throw toBrowseException( getErrorMessage( "remoteStat", e ), e );
        }
    }

    @Override
    public boolean remoteMkdir( final URI pUri, final boolean pCreateParents, final StatTimes pStamps )
            throws BrowseException {
        if ( pUri == null )
            return false;

        try {
            // Directory creation and time stamping share one retried block; the returned flag is
            // the mkdir result, and times are set only when stamps are given.
            return getConnector().executeWithRetry( () ->{
                boolean result = getFilesClient().mkdir( pUri, pCreateParents );
                if ( pStamps != null ) {
                    getFilesClient().setDirectoryTimes( pUri, pStamps );
                }
                return result;
            });
        }
        catch ( final Exception e ) {
            throw toBrowseException( "remoteMkdir", e );
        }
    }

    @Override
    public void remoteRm( URI pUri, boolean pForce )
            throws BrowseException  {
        try {
            getConnector().executeWithRetry( () ->
            {
                // A forced removal purges the path. Otherwise a false return from delete is turned
                // into NO_SUCH_FILE_OR_DIRECTORY.
                if ( pForce ) {
                    getFilesClient().purge( pUri );
                } else if ( !getFilesClient().delete( pUri ) ) {
                    throw new BrowseException( BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY, "remoteRm" );
                }
                // The retried block must yield a value, so null is returned for this void
                // operation.
                return null;
            });
        } catch ( Exception io ) {
            throw toBrowseException( getErrorMessage( "remoteRm", io ), io );
        }
    }

    @Override
    public String remoteDf( final URI pUri )
            throws BrowseException {
        return null;
    }

    @Override
    public String remoteMd5sum( URI pUri )
            throws BrowseException  {
        return null;
    }
    // TODO extract read/write code when implemented for other clouds

    @Override
    public DataBuffer remoteRead( final URI pUri, final DataBuffer pBuffer, final long pOffset, final int pLen )
            throws BrowseException {
        // Checked before any retry, so a null buffer fails immediately with
        // IllegalArgumentException instead of a BrowseException.
        if ( pBuffer == null )
            throw new IllegalArgumentException( "Cannot read into null buffer!" );

        try {
            return getConnector().executeWithRetry( () ->
            {
                OutputStream os = null;

                // Clearing on every attempt means a retried download starts with an empty buffer
                // instead of appending to partial data from a failed attempt.
                pBuffer.clear();

                try {
                    os = pBuffer.openOutputStream();
                    // Downloads pLen bytes starting at pOffset straight into the buffer's output
                    // stream.
                    mConnector.download( pUri, pOffset, (long) pLen, os );
                } catch ( final OutOfMemoryError t ) {
                    throw new BrowseException( BrowseErrCode.OUT_OF_MEMORY, "Failed to allocate buffer during download.", t );
                } catch ( final IOException ex ) {
                    // A StorageException cause is passed on directly so its HTTP status can drive
                    // the error code.
                    if ( ex.getCause() instanceof StorageException )
                        throw toBrowseException( "remoteRead", (StorageException) ex.getCause() );
                    throw toBrowseException( "remoteRead", ex );
                } catch ( final Exception ex ) {
                    throw toBrowseException( "remoteRead", ex );
                } finally {
                    if ( os != null ) {
                        try {
                            // A failure while closing is ignored so it cannot replace the result
                            // or the original error.
                            os.close();
                        } catch ( final IOException e ) {
                        }
                    }
                }
                return pBuffer;
            });
        } catch ( final Exception ex ) {
            throw toBrowseException( "remoteRead", ex );
        }
    }

    /**
     * Create a file on the Azure file storage and upload the content.
     * <p>
     * Note all transaction parameters are currently not supported,
     * like the md5 sum, concurrency, access control etc.
     */
    @Override
    public void remoteCreate( final URI pUri, final DataBuffer pBuffer, final StatTimes pStamps,
            final Map<String, Object> pMetadata )
            throws BrowseException {
        try {
            // Steps run in a fixed order: parent directories first, then the file sized to the
            // buffer length, then the content, then the optional times. The partial flag is
            // cleared last, so the file is only marked complete after content and times are in
            // place. Example: for "/share/dir/a.txt", "/share/dir" is created with parents before
            // the file.
            getConnector().executeWithRetry( () -> {
                // make sure the parent folders exists, otherwise create now
                getFilesClient().mkdir( RemoteFile.replacePath( pUri, RemoteFile.parentFromUnixPath(pUri.getPath()), false, false ), true );
                // get a handle on the destination file and tell Azure how big it needs to be
                getFilesClient().createFile( pUri, pBuffer.getLength(), true );
                // upload from server buffer to destination file
                mConnector.upload( pBuffer.openInputStream(), pUri, 0, pBuffer.getLength() );
                // set time stamps if needed
                if ( pStamps != null )
                    getFilesClient().setTimes( pUri, pStamps );
                // flag the file has completed upload
                getFilesClient().unsetPartial( pUri );

                return null;
            });
        } catch ( final Exception ex ) {
            throw toBrowseException( "remoteCreate", ex );
        }
    }
}
