/*
 * Wraps one Azure Files account behind two transports: the storage SDK's REST client for stat,
 * listing, create, write, resize, metadata and delete, and an SMB client for rename, server-side
 * copy and SMB timestamps. Each URI is split into a share name and a path inside that share. Share
 * references are cached per name and checked for existence again once 15 minutes have passed since
 * the last check. A share that is gone yields null, which public methods turn into a 404
 * "ShareNotFound" StorageException or a false/null result. Partial uploads are tracked by a
 * metadata marker that createFile sets and resizeFile or unsetPartial clear.
 */
package solrafen.clouds.azurefiles.client;

import solrafen.clouds.azurefiles.AzureFilesConstants;
import solrafen.clouds.azurefiles.AzureFilesServiceConfig;
import solrafen.clouds.storage.StorageMetaData;
import solrafen.frameworks.browse.RemoteDu;
import solrafen.frameworks.browse.RemoteLs;
import solrafen.frameworks.browse.clouds.Browsable;
import solrafen.frameworks.io.FileInfo;
import solrafen.frameworks.io.RemoteFile;
import solrafen.frameworks.io.StatTimes;
import solrafen.frameworks.net.UserInfo;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.msdtyp.FileTime;
import com.hierynomus.msfscc.fileinformation.FileBasicInformation;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.protocol.commons.buffer.Buffer;
import com.hierynomus.security.jce.JceSecurityProvider;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.SmbConfig;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.common.SMBRuntimeException;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskEntry;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.File;
import com.microsoft.azure.storage.Constants;
import com.microsoft.azure.storage.OperationContext;
import com.microsoft.azure.storage.ResultContinuation;
import com.microsoft.azure.storage.ResultContinuationType;
import com.microsoft.azure.storage.ResultSegment;
import com.microsoft.azure.storage.RetryNoRetry;
import com.microsoft.azure.storage.StorageCredentials;
import com.microsoft.azure.storage.StorageCredentialsAccountAndKey;
import com.microsoft.azure.storage.StorageException;
import com.microsoft.azure.storage.StorageLocation;
import com.microsoft.azure.storage.file.CloudFile;
import com.microsoft.azure.storage.file.CloudFileClient;
import com.microsoft.azure.storage.file.CloudFileDirectory;
import com.microsoft.azure.storage.file.CloudFileShare;
import com.microsoft.azure.storage.file.FileInputStream;
import com.microsoft.azure.storage.file.FileRequestOptions;
import com.microsoft.azure.storage.file.ListFileItem;
import com.microsoft.azure.storage.file.ShareListingDetails;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance holds the REST client, the SMB client, the share cache and at most one shared SMB
 * session, all bound to the host, access id and key given at construction.
 */
@SuppressWarnings({"PMD.AvoidPrintStackTrace", "PMD.TooManyMethods", "PMD.ExcessiveClassLength", "PMD.AvoidAccessibilityAlteration"})
public class AzureFilesClient {
    static final Logger sLog = LoggerFactory.getLogger(AzureFilesClient.class);
    static final Logger SDK_LOG = LoggerFactory.getLogger(AzureFilesClient.class.getName() + ".SDK");
    // 2^40 bytes, which is 1 TiB; createFile uses it as the file size when the caller passes no
    // size.
    public static final long AZURE_FILES_MAX_LENGTH = 1L << 40;
    public static final long MAX_PART_SIZE = Constants.MAX_FILE_WRITE_SIZE;
    public static final long MIN_PART_SIZE = Constants.MIN_PERMITTED_FILE_WRITE_SIZE;
    public static final int AZURE_FILES_MAX_SERVER_TIMEOUT = 30000;
    static {
        // When debug logging is on, the SDK logs every request made through an OperationContext
        // created after this point.
        if (sLog.isDebugEnabled()) {
            OperationContext.setLoggingEnabledByDefault(true);
        }
    }
    // 15 * 60 * 1000 = 900,000 ms; getShare calls exists() on a cached share only after this much
    // time has passed since its last check.
    private static final long SHARE_RETRIEVE_PERIOD = 15 * 60 * 1000;

    private final URI mTarget;
    private final UserInfo mUserInfo;
    private final AzureFilesServiceConfig mServiceConfig;
    private final CloudFileClient mCloudFileClient;
    // Maps a share name to its cached wrapper. An entry is removed when a periodic check finds the
    // share missing, and it is rebuilt on the next lookup.
    private final ConcurrentHashMap<String, AzureShare> mShares;
    private final SMBClient mSmbClient;
    // Lazily created session reused by callers that ask for a shared session. It is read and
    // written only inside the synchronized connectSmb, and is reset to null once its connection
    // drops.
    private Session mSmbSession;

    // Throws InvalidCredentials when pUserInfo is null, or when building account-and-key
    // credentials from its access id and secret key fails for any reason.
    public AzureFilesClient(AzureFilesServiceConfig pServiceConfig, URI pUri, UserInfo pUserInfo) throws InvalidCredentials {
        if (sLog.isTraceEnabled()) {
            sLog.trace("Creating AzureFilesClient with uri [" + pUri + "]");
        }

        if (pUserInfo == null) {
            throw new InvalidCredentials("No login provided.", null);
        }

        mServiceConfig = pServiceConfig;
        mUserInfo = pUserInfo;
        mTarget = pUri;
        mShares = new ConcurrentHashMap<>();
        StorageCredentials credentials = null;

        try {
            credentials = new StorageCredentialsAccountAndKey(mUserInfo.getAccessId(), mUserInfo.getSecretKey());
        } catch (Exception ex) {
            throw new InvalidCredentials("Invalid login for [" + mUserInfo.getAccessId() + "]", ex);
        }

        mCloudFileClient = new CloudFileClient(pUri, credentials);
        FileRequestOptions requestOptions = new FileRequestOptions();
        // With no retries, each failed request reaches the caller at once as a StorageException.
        // The methods below branch on its status code (404, 409, 412).
        requestOptions.setRetryPolicyFactory(new RetryNoRetry());
        // MD5 is off in every direction: it is not sent per range, not checked on download and not
        // stored on the file.
        requestOptions.setUseTransactionalContentMD5(Boolean.FALSE);
        requestOptions.setDisableContentMD5Validation(Boolean.TRUE);
        requestOptions.setStoreFileContentMD5(Boolean.FALSE);
        requestOptions.setTimeoutIntervalInMs(pServiceConfig.getServerTimeout());
        // Caps at 15 the number of parallel requests the SDK may use for a single transfer split
        // into ranges.
        requestOptions.setConcurrentRequestCount(15);
        mCloudFileClient.setDefaultRequestOptions(requestOptions);
        // SMB cryptography goes through a JCE provider backed by Bouncy Castle.
        mSmbClient = new SMBClient(SmbConfig.builder().withSecurityProvider(new JceSecurityProvider(new BouncyCastleProvider())).build());
    }

    // The bucket part is the share name and the key part is the path inside the share.
    private Browsable.BucketAndKey getShareAndPath(URI pUri) {
        return Browsable.Helper.getBucketAndKey(pUri, false, true);
    }

    // Same split as getShareAndPath, but without a trailing slash on the key. For example,
    // "dir/sub/" becomes "dir/sub" before it is handed to the SMB share calls.
    private Browsable.BucketAndKey getSmbShareAndPath(URI pUri) {
        Browsable.BucketAndKey result = getShareAndPath(pUri);

        if (result.getKey() != null && result.getKey().endsWith("/")) {
            // strip the trailing '/' from the smb key
            result = new Browsable.BucketAndKey(result.getBucket(), result.getKey().substring(0, result.getKey().length() - 1));
        }

        return result;
    }

    // With pShared true, returns the cached session and authenticates a new one only when none
    // exists or its connection has dropped. With pShared false, it always opens a new connection
    // and session that is not stored, and the caller owns it and must close it (copyFile does).
    // The lock serializes session creation and swaps.
    synchronized Session connectSmb(boolean pShared) throws IOException {
        // Drops a session whose connection is gone, so the code below builds a new one rather than
        // handing out a dead session.
        if (mSmbSession != null && !mSmbSession.getConnection().isConnected()) {
            mSmbSession = null;
        }

        Session result = mSmbSession;

        if (mSmbSession == null || !pShared) {
            Connection connection = mSmbClient.connect(mTarget.getHost());
            // A null secret key is sent as an empty password. The domain comes from
            // AzureFilesConstants.
            AuthenticationContext ac = new AuthenticationContext(mUserInfo.getAccessId(), mUserInfo.getSecretKey() == null
                                                                                          ? new char[0]
                                                                                          : mUserInfo.getSecretKey().toCharArray(), AzureFilesConstants.AZURE_SMB_DOMAIN);
            result = connection.authenticate(ac);

            if (pShared) {
                mSmbSession = result;
            }
        }

        // In shared mode the field is returned, which is either the session just stored or the one
        // reused.
        return pShared
               ? mSmbSession
               : result;
    }

    private static final boolean BROWSE_VIA_SMB = false;

    // Only the share name of pUri is used here; callers get the path inside the share separately
    // from getSmbShareAndPath.
    DiskShare getSmbShare(URI pUri, boolean pSharedSession) throws IOException {
        Browsable.BucketAndKey bn = getShareAndPath(pUri);

        if (sLog.isTraceEnabled()) {
            sLog.trace("Looking up share [" + bn.getBucket() + "]");
        }

        Session session = connectSmb(pSharedSession);
        return (DiskShare) session.connectShare(bn.getBucket());
    }

    // Returns the cached wrapper for the URI's share, creating it on a miss, or null if the share
    // no longer exists. mLastRetrieved starts at 0, so the first lookup always calls exists(). For
    // example, after a check at time t, lookups until t + 900,000 ms skip the request. A later
    // check that finds the share gone removes the entry, and the next lookup starts over with a
    // fresh wrapper.
    AzureShare getShare(URI pUri) throws StorageException {
        Browsable.BucketAndKey bn = getShareAndPath(pUri);

        if (sLog.isTraceEnabled()) {
            sLog.trace("Looking up share [" + bn.getBucket() + "]");
        }

        AzureShare share = mShares.get(bn.getBucket());

        if (share == null) {
            share = new AzureShare(mCloudFileClient, bn.getBucket());

            if (sLog.isDebugEnabled()) {
                sLog.debug("Registered share [" + bn.getBucket() + "] with uri [" + share.getShare().getUri() + "]");
            }

            mShares.put(bn.getBucket(), share);
        }

        // The && short-circuit means the remote exists() request runs only when the last check is
        // stale.
        if (share.getLastRetrieved() + SHARE_RETRIEVE_PERIOD < System.currentTimeMillis()
                && !share.exists()) {
            if (sLog.isTraceEnabled()) {
                sLog.trace("Removing share [" + bn.getBucket() + "]");
            }

            mShares.remove(bn.getBucket());
            share = null;
        }

        return share;
    }

    // Builds a reference only, with no request. Returns null when the share is gone, when the URI
    // is the share root, or when the path falls outside the share.
    CloudFile getCloudFile(URI pUri) throws StorageException {
        AzureShare share = getShare(pUri);

        if (share == null) {
            return null;
        }

        return share.getCloudFile(pUri);
    }

    CloudFileDirectory getCloudDirectory(URI pUri) throws StorageException {
        AzureShare share = getShare(pUri);

        if (share == null) {
            return null;
        }

        return share.getCloudDirectory(pUri);
    }

    // downloadAttributes fills in the reference's properties and metadata, which the callers read.
    // A missing share or a 404 gives null, or is thrown when pRaiseNotFound is set. Any other
    // status is always rethrown.
    private CloudFile statCloudFile(URI pUri, boolean pRaiseNotFound) throws StorageException {
        if (sLog.isTraceEnabled()) {
            sLog.trace("getFileInfo [" + pUri.getPath() + "]");
        }

        CloudFile file = getCloudFile(pUri);

        if (file == null) {
            if (pRaiseNotFound) {
                throw shareNotFound(pUri);
            } else {
                return null;
            }
        }

        if (sLog.isTraceEnabled()) {
            sLog.trace("getFileInfo [" + pUri + "], file [" + file.getUri() + "]");
        }

        try {
            file.downloadAttributes();
        } catch (StorageException e) {
            if (e.getHttpStatusCode() == 404) {
                if (pRaiseNotFound) {
                    throw e;
                } else {
                    return null;
                }
            } else {
                throw e;
            }
        }

        return file;
    }

    // Null when the file or its share is missing; otherwise the downloaded attributes are mapped
    // to FileInfo.
    private FileInfo getFileInfo(URI pUri, boolean pRaiseNotFound) throws StorageException {
        CloudFile file = statCloudFile(pUri, pRaiseNotFound);
        return file == null ? null : AzureFilesModelMapper.toFileInfo(file);
    }

    // A file counts as complete only while its metadata lacks "SolrafenPartialSize", which
    // createFile sets and resizeFile or unsetPartial remove. A missing file or share gives false.
    public boolean completeFileExists(URI pUri) throws StorageException {
        CloudFile file = statCloudFile(pUri, false);
        if (file == null) {
            return false;
        }

        // check partial indicator
        return file.getMetadata().get(AzureFilesModelMapper.META_SOLRAFEN_PARTIAL_SIZE) == null;
    }

    // Never throws for a missing file; it returns null instead.
    public FileInfo getFileInfo(URI pUri) throws StorageException {
        return getFileInfo(pUri, false);
    }

    // Same flow as statCloudFile but for a directory. An empty path maps to the share's root
    // directory reference, so the root can be statted as a directory.
    private FileInfo getDirectoryInfo(URI pUri, boolean pRaiseNotFound) throws StorageException {
        if (sLog.isTraceEnabled()) {
            sLog.trace("getDirectoryInfo [" + pUri.getPath() + "]");
        }

        CloudFileDirectory file = getCloudDirectory(pUri);

        if (file == null) {
            if (pRaiseNotFound) {
                throw shareNotFound(pUri);
            } else {
                return null;
            }
        }

        if (sLog.isTraceEnabled()) {
            sLog.trace("getDirectoryInfo [" + pUri + "], file [" + file.getUri() + "]");
        }

        try {
            file.downloadAttributes();
        } catch (StorageException e) {
            if (e.getHttpStatusCode() == 404) {
                if (pRaiseNotFound) {
                    throw e;
                } else {
                    return null;
                }
            } else {
                throw e;
            }
        }

        return AzureFilesModelMapper.toFileInfo(file);
    }

    public FileInfo getDirectoryInfo(URI pUri) throws StorageException {
        return getDirectoryInfo(pUri, false);
    }

    // Returns false when the share is missing or the delete gets a 404, and true after a
    // successful delete. Any other StorageException propagates.
    public boolean deleteFile(URI pUri) throws StorageException {
        if (sLog.isTraceEnabled()) {
            sLog.trace("deleteFile [" + pUri.getPath() + "]");
        }

        CloudFile file = getCloudFile(pUri);

        if (file == null) {
            return false;
        }

        try {
            file.delete();
            return true;
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e); //never
        } catch (StorageException e) {
            if (e.getHttpStatusCode() == 404) {
                return false;
            } else {
                throw e;
            }
        }
    }

    // Azure Files does not delete a directory that still has entries, which is why purge empties a
    // directory before calling this. A missing share or a 404 gives false.
    public boolean deleteDirectory(URI pUri) throws StorageException {
        if (sLog.isTraceEnabled()) {
            sLog.trace("deleteDirectory [" + pUri.getPath() + "]");
        }

        CloudFileDirectory file = getCloudDirectory(pUri);

        if (file == null) {
            return false;
        }

        try {
            file.delete();
            return true;
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e); //never
        } catch (StorageException e) {
            if (e.getHttpStatusCode() == 404) {
                return false;
            } else {
                throw e;
            }
        }
    }

    // internalStat throws a 404 "FileOrDirectoryNotFound" when the path is neither a file nor a
    // directory, so a missing path makes this throw rather than return false.
    public boolean delete(URI pUri) throws StorageException {
        RemoteFile f = internalStat(pUri);

        if (!f.getFileInfo().isDirectory()) {
            return deleteFile(pUri);
        } else {
            return deleteDirectory(pUri);
        }
    }

    // Deletes depth first. For example, for directory a holding file x and subdirectory b with
    // file y, it deletes x, then purges b (deleting y, then b), then deletes a. Results of the
    // child deletes are ignored; only the final delete's result is returned.
    public boolean purge(URI pUri) throws StorageException {
        if (sLog.isTraceEnabled()) {
            sLog.trace("purge [" + pUri.getPath() + "]");
        }

        RemoteFile f = internalStat(pUri);

        if (!f.getFileInfo().isDirectory()) {
            return deleteFile(pUri);
        } else {
            RemoteLs ls = listDirectory(pUri, false);
            RemoteFile[] files = ls.getRemoteFiles();

            for (RemoteFile rf : files) {
                if (!rf.getFileInfo().isDirectory()) {
                    deleteFile(rf.getURI());
                } else {
                    purge(rf.getURI());
                }
            }

            return deleteDirectory(pUri);
        }
    }

    // Returns false for the share root or a directory that already exists, and true when it
    // creates something. A missing share throws ShareNotFound.
    public boolean mkdir(URI pUri, boolean pCreateParents) throws StorageException {
        if (sLog.isTraceEnabled()) {
            sLog.trace("mkdir [" + pUri.getPath() + "], parents [" + pCreateParents + "]");
        }

        CloudFileDirectory file = getCloudDirectory(pUri);

        if (file == null) {
            throw shareNotFound(pUri);
        }

        if (file.getName().isEmpty()) {
            //an empty name is the root directory of the share
            return false;
        }

        try {
            file.create();
            return true;
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e); //never
        } catch (StorageException e) {
            // A 409 counts as "already exists" only if the path stats as a directory. Otherwise,
            // for example when a file holds that name, the code falls through, and since 409 is
            // neither 412 nor 404 the exception is rethrown.
            if (e.getHttpStatusCode() == 409) {
                if (getDirectoryInfo(pUri) != null) {
                    return false;
                }
            }

            if ((e.getHttpStatusCode() == 412
                 || e.getHttpStatusCode() == 404)
                    && pCreateParents) {
                // Creates the parents first. For example, mkdir("/s/a/b", true) with "a" missing
                // fails with 404, recurses into mkdir("/s/a", true), which creates a, then retries
                // b. The recursion stops at the share root, whose empty name returns false.
                mkdir(RemoteFile.replacePath(pUri, RemoteFile.parentFromUnixPath(pUri.getPath()), false, false), true);
                // The retry passes pCreateParents false, so a second failure is thrown instead of
                // recursing again.
                mkdir(pUri, false);
                return true;
            }

            throw e;
        }
    }

    // A missing share throws ShareNotFound; other failures come from the SDK's openRead.
    public FileInputStream getInputStream(URI pUri) throws StorageException {
        if (sLog.isTraceEnabled()) {
            sLog.trace("getInputStream [" + pUri.getPath() + "]");
        }

        CloudFile file = getCloudFile(pUri);

        if (file == null) {
            throw shareNotFound(pUri);
        }

        return file.openRead();
    }

    // A null pSize creates the file at 1 TiB, which leaves room for ranges written later at any
    // offset until resizeFile sets the real length. If the parent directory is missing, only the
    // immediate parent is created, and then the create is tried once more.
    public void createFile(URI pUri, Long pSize, boolean pSetPartial) throws StorageException {
        if (sLog.isTraceEnabled()) {
            sLog.trace("createFile [" + pUri.getPath() + "], size [" + pSize + "]");
        }

        CloudFile file = getCloudFile(pUri);

        if (file == null) {
            throw shareNotFound(pUri);
        }

        if (pSize == null) {
            pSize = AZURE_FILES_MAX_LENGTH;
        }

        if (pSetPartial) {
            // The marker is put into the reference's metadata before create, so it is sent in the
            // same create request.
            file.getMetadata().put(AzureFilesModelMapper.META_SOLRAFEN_PARTIAL_SIZE, "0");
        }

        try {
            file.create(pSize);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e); //never
        } catch (StorageException ex) {
            if (ex.getHttpStatusCode() == 404
                    && "ParentNotFound".equals(ex.getErrorCode())) {
                CloudFileDirectory parent = null;

                // If getParent itself fails, parent stays null and the original error is rethrown
                // below. If only parent.create fails (for example because it now exists), the
                // warning is logged and the file create is still retried, and any error from that
                // retry propagates.
                try {
                    parent = file.getParent();
                    parent.create();
                } catch (Exception e) {
                    String msg = "Unable to create parent for [" + pUri.getPath() + "], error: " + e;
                    sLog.warn(msg);

                    if (sLog.isDebugEnabled()) {
                        sLog.debug("Stack trace for: " + msg, e);
                    }
                }

                if (parent != null) {
                    try {
                        file.create(pSize);
                        return;
                    } catch (URISyntaxException e) {
                        throw new IllegalStateException(e); //never
                    }
                }
            }

            throw ex;
        }
    }

    // Rejects negative sizes. The attributes are downloaded first because uploadMetadata sends the
    // whole metadata set, which must not drop other entries. The resize and the metadata upload
    // are separate requests, so if the second fails the file keeps its new size but stays marked
    // partial.
    public void resizeFile(URI pUri, long pSize) throws StorageException {
        if (sLog.isTraceEnabled()) {
            sLog.trace("resizeFile [" + pUri.getPath() + "], size [" + pSize + "]");
        }

        if (pSize < 0){
            throw AzureFilesModelMapper.illegal("Illegal value [" + pSize + "] to resize [" + pUri.getPath() +"]");
        }

        CloudFile file = getCloudFile(pUri);

        if (file == null) {
            throw shareNotFound(pUri);
        }

        file.downloadAttributes();

        try {
            file.resize(pSize);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e); //never
        }

        //unset partial
        file.getMetadata().remove(AzureFilesModelMapper.META_SOLRAFEN_PARTIAL_SIZE);

        try {
            file.uploadMetadata();
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e); //never
        }
    }

    // Same metadata round trip as resizeFile, but without changing the file's size.
    public void unsetPartial(URI pUri) throws StorageException {
        if (sLog.isTraceEnabled()) {
            sLog.trace("unsetPartial [" + pUri.getPath() + "]");
        }

        CloudFile file = getCloudFile(pUri);

        if (file == null) {
            throw shareNotFound(pUri);
        }

        file.downloadAttributes();

        //unset partial
        file.getMetadata().remove(AzureFilesModelMapper.META_SOLRAFEN_PARTIAL_SIZE);

        try {
            file.uploadMetadata();
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e); //never
        }
    }

    // No request is made here, so the file's existence is not checked; only a missing share
    // throws.
    public BufferedOutputStream getBufferedOutputStream(URI pUri) throws StorageException {
        if (sLog.isTraceEnabled()) {
            sLog.trace("getBufferedOutputStream [" + pUri.getPath() + "]");
        }

        CloudFile file = getCloudFile(pUri);

        if (file == null) {
            throw shareNotFound(pUri);
        }

        return new BufferedOutputStream(file, null, mCloudFileClient.getDefaultRequestOptions(), null);
    }

    // Writes pLength bytes from pIs into the file at pOffset. Azure Files accepts a range only
    // within the file's current size, which createFile sets.
    public void writeTo(URI pUri, InputStream pIs, long pOffset, long pLength) throws IOException, StorageException {
        if (sLog.isTraceEnabled()) {
            sLog.trace("writeTo [" + pUri.getPath() + "], offset [" + pOffset + "], length [" + pLength + "]");
        }

        CloudFile file = getCloudFile(pUri);

        if (file == null) {
            throw shareNotFound(pUri);
        }

        try {
            file.uploadRange(pIs, pOffset, pLength);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e); //never
        }
    }

    public void setDirectoryTimes(URI pUri, StatTimes pTimes) throws IOException, StorageException {
        if (sLog.isTraceEnabled()) {
            sLog.trace("setTimes [" + pUri.getPath() + "], times [" + pTimes + "]");
        }

        // A null pTimes is a no-op, and so is a null map from toMetaData at the next step.
        if (pTimes == null) {
            return;
        }

        CloudFileDirectory file = getCloudDirectory(pUri);

        if (file == null) {
            throw shareNotFound(pUri);
        }

        Map<String, String> times = StorageMetaData.toMetaData(pTimes, null);
        if (times != null) {
            // uploadMetadata sends the whole set, so the current entries are fetched first.
            file.downloadAttributes();
            file.getMetadata().putAll(times);

            try {
                file.uploadMetadata();
            } catch (URISyntaxException e) {
                throw new IllegalStateException(e); //never
            }
        }
    }

    // Same as setDirectoryTimes but for a file, and a null map from toMetaData returns before any
    // request is made.
    public void setTimes(URI pUri, StatTimes pTimes) throws IOException, StorageException {
        if (sLog.isTraceEnabled()) {
            sLog.trace("setTimes [" + pUri.getPath() + "], times [" + pTimes + "]");
        }

        if (pTimes == null) {
            return;
        }

        CloudFile file = getCloudFile(pUri);

        if (file == null) {
            throw shareNotFound(pUri);
        }

        Map<String, String> times = StorageMetaData.toMetaData(pTimes, null);
        if (times == null) {
            return;
        }

        // uploadMetadata sends the whole set, so the current entries (the partial marker among
        // them) are fetched first.
        file.downloadAttributes();
        file.getMetadata().putAll(times);

        try {
            file.uploadMetadata();
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e); //never
        }
    }

    // Zero or negative means "not set" and maps to null. For example, toDate(0) is null and
    // toDate(1000) is one second after the epoch.
    private static Date toDate(long pValue) {
        return pValue <= 0
               ? null
               : new Date(pValue);
    }

    // An unset time becomes DONT_SET, so the SMB call below leaves that timestamp unchanged on the
    // server.
    private static FileTime toFileTime(long pValue) {
        Date date = toDate(pValue);
        return date == null ? FileBasicInformation.DONT_SET : FileTime.fromDate(date);
    }

    // Sets creation, last access and last write times through the shared SMB session. The change
    // time is DONT_SET, and attributes 0 leaves the file attributes unchanged. SMB runtime errors
    // are rethrown as IOException.
    public void setSmbTimes(URI pUri, StatTimes pTimes) throws IOException {
        if (sLog.isTraceEnabled()) {
            sLog.trace("setTimes [" + pUri.getPath() + "], times [" + pTimes + "]");
        }

        if (pTimes == null) {
            return;
        }

        Browsable.BucketAndKey bns = getSmbShareAndPath(pUri);
        DiskShare ds = getSmbShare(pUri, true);

        try {
            ds.setFileInformation(bns.getKey(), new FileBasicInformation(
                        toFileTime(pTimes.getCreationTime()),
                        toFileTime(pTimes.getAccessTime()),
                        toFileTime(pTimes.getLastModifiedTime()),
                        FileBasicInformation.DONT_SET, 0L));
        } catch (SMBRuntimeException smb) {
            throw new IOException(smb);
        }
    }

    // Tries the path as a file first and then as a directory, so a directory stat costs two
    // requests. A missing share also ends here as "FileOrDirectoryNotFound", not as ShareNotFound.
    private RemoteFile internalStat(URI pUri, boolean pRaiseNotFound) throws StorageException {
        if (sLog.isTraceEnabled()) {
            sLog.trace("internalStat [" + pUri.getPath() + "]");
        }

        FileInfo stats = getFileInfo(pUri, false);

        if (stats == null) {
            stats = getDirectoryInfo(pUri, false);
        }

        if (stats == null) {
            if (pRaiseNotFound) {
                throw notFound(pUri);
            } else {
                return null;
            }
        }

        return new RemoteFile(pUri, stats);
    }

    private RemoteFile internalStat(URI pUri) throws StorageException {
        return internalStat(pUri, true);
    }

    public RemoteFile stat(URI pUri, boolean pRaiseNotFound) throws StorageException {
        return internalStat(pUri, pRaiseNotFound);
    }

    public RemoteFile stat(URI pUri) throws StorageException {
        return stat(pUri, true);
    }

    // Feeds each entry to pConsumer and returns the next page marker or null. With pRecursive or
    // pFull, it walks the whole listing through the SDK's lazy iterable. Otherwise it fetches one
    // page of getListPageSize entries starting at pMarker. Recursion is depth first, so a
    // directory reaches the consumer before its own entries.
    private String internalListDir(CloudFileDirectory pDir, String pMarker, boolean pRecursive, boolean pFull, Consumer<ListFileItem> pConsumer) throws StorageException {
        if (sLog.isTraceEnabled()) {
            sLog.trace("internalListDir [" + pDir.getUri().getPath() + "]");
        }

        if (pMarker != null && pRecursive) {
            throw new IllegalStateException("Azure-files does not support recursive listing with marker (marker [" + pMarker + "])");
        }

        String result = null;

        try {
            Iterable<ListFileItem> it = null;

            if (pRecursive || pFull) {
                it = pDir.listFilesAndDirectories();
            } else {
                ResultContinuation contToken = null;
                if (pMarker != null) {
                    // Rebuilds an SDK continuation token from the plain marker string that an
                    // earlier page returned.
                    contToken = new ResultContinuation();
                    contToken.setNextMarker(pMarker);
                    contToken.setContinuationType(ResultContinuationType.FILE);
                    contToken.setTargetLocation(StorageLocation.PRIMARY);
                }

                ResultSegment<ListFileItem> rs = pDir.listFilesAndDirectoriesSegmented(mServiceConfig.getListPageSize(), contToken, null, null);
                it = rs.getResults();
                // On the last page result stays null, which tells callers there is nothing more to
                // fetch.
                if (rs.getHasMoreResults()) {
                    result = rs.getContinuationToken().getNextMarker();
                }
            }

            for (ListFileItem lfi : it) {
                try {
                    pConsumer.accept(lfi);
                } catch (InternalListException e) {
                    // Consumers tunnel a checked StorageException out of the lambda in
                    // InternalListException, and here it is unwrapped back to its original type.
                    throw (StorageException)e.getCause();
                }

                if (pRecursive && (lfi instanceof CloudFileDirectory)) {
                    // Nested calls start without a marker, and their returned marker is discarded.
                    internalListDir((CloudFileDirectory)lfi, null, true, pFull, pConsumer);
                }
            }

            return result;
        } catch (NoSuchElementException e) {
            // A failure while the lazy iterable fetches another page arrives as
            // NoSuchElementException. It is unwrapped when its cause is a StorageException and
            // rethrown as is otherwise.
            if (e.getCause() instanceof StorageException) {
                throw (StorageException)e.getCause();
            }

            throw e;
        }
    }

    // Only the account root "/" lists shares; any other path returns null. Each share becomes a
    // directory entry with length -1 under the root.
    public RemoteLs listShares(URI pUri, boolean pMeta) throws StorageException {
        if (!pUri.getPath().equals("/")) {
            return null;
        }
        if (sLog.isTraceEnabled()) {
            sLog.trace("listShares with meta [" + pMeta + "]");
        }
        Iterable<CloudFileShare> it = mCloudFileClient.listShares(null, pMeta
                                                                         ? EnumSet.of(ShareListingDetails.METADATA)
                                                                         : EnumSet.of(ShareListingDetails.NONE), null, null);

        ArrayList<RemoteFile> shares = new ArrayList<>();

        try {
            it.forEach((p) -> shares.add(new RemoteFile(RemoteFile.buildURI(pUri, "/" + p.getName()),
                                                        FileInfo.Default.asDirectory(-1, 0))));
        } catch (NoSuchElementException e) {
            if (e.getCause() instanceof StorageException) {
                throw (StorageException)e.getCause();
            }

            throw e;
        }

        return new RemoteLs(pUri, new RemoteFile(pUri, FileInfo.Default.asDirectory(-1, 0)), shares);
    }

    // A full, non-recursive listing of every entry, not one page.
    public RemoteLs listDirectory(URI pUri, boolean pMeta) throws StorageException {
        return listDirectory(pUri, null, false, pMeta, true);
    }

    // A missing share throws ShareNotFound, and a missing path throws "FileOrDirectoryNotFound".
    // If the path is a file, items stays null and the result carries only its stat. With pMeta,
    // each entry costs one extra request; a 409 skips that entry with a warning, and any other
    // error aborts the listing.
    public RemoteLs listDirectory(URI pUri, String pMarker, boolean pRecursive, boolean pMeta, boolean pFull) throws StorageException {
        if (sLog.isTraceEnabled()) {
            sLog.trace("listDirectory [" + pUri.getPath() + "], marker [" + pMarker + "], recursive [" + pRecursive + "], with meta [" + pMeta + "], full [" + pFull + "]");
        }

        CloudFileDirectory file = getCloudDirectory(pUri);

        if (file == null) {
            throw shareNotFound(pUri);
        }

        RemoteFile stat = internalStat(pUri);

        RemoteFile[] items = null;
        String nextToken = null;

        if (stat.getFileInfo().isDirectory()) {
            List<RemoteFile> lfitems = new ArrayList<RemoteFile>();

            nextToken = internalListDir(file, pMarker, pRecursive, pFull, (ListFileItem lfi) -> {
                if (pMeta) {
                    if (lfi instanceof CloudFile) {
                        CloudFile cf = (CloudFile)lfi;

                        try {
                            cf.downloadAttributes();
                        } catch (StorageException e) {
                            if (e.getHttpStatusCode() == 409) {
                                sLog.warn("Error retrieving attributes for [" + cf.getUri() + "]: " + e);
                                return;
                            }

                            throw new InternalListException(e);
                        }
                    } else { //CloudFileDirectory
                        CloudFileDirectory cf = (CloudFileDirectory)lfi;
                        try {
                            cf.downloadAttributes();
                        } catch (StorageException e) {
                            if (e.getHttpStatusCode() == 409) {
                                sLog.warn("Error retrieving attributes for [" + cf.getUri() + "]: " + e);
                                return;
                            }

                            throw new InternalListException(e);
                        }
                    }
                }
                lfitems.add(AzureFilesModelMapper.toRemoteFile(pUri, lfi));
            });

            // Arrays.sort on objects is stable, so entries keep the service's order within the
            // directory group and within the file group.
            items = lfitems.toArray(new RemoteFile[lfitems.size()]);
            //sort
            Arrays.sort(items, DIRECTORIES_FIRST);
        }

        RemoteLs result = new RemoteLs(pUri, stat, items);
        result.setNextMarker(nextToken);
        return result;
    }

    // A file returns its own length. A directory is walked in full and recursively.
    public RemoteDu du(URI pUri) throws StorageException {
        if (sLog.isTraceEnabled()) {
            sLog.trace("du [" + pUri.getPath() + "]");
        }

        RemoteFile stat = internalStat(pUri);

        if (!stat.getFileInfo().isDirectory()) {
            return RemoteDu.withFile(stat.getFileInfo().getLength());
        }

        CloudFileDirectory file = getCloudDirectory(pUri);

        // A single-element holder per counter so the lambda can update them. The directory count
        // starts at 1 for pUri itself. For example, files of 10 and 5 bytes plus a subdirectory
        // holding a 3-byte file give 18 bytes, 3 files and 2 directories.
        long[] bytesFilesDirs = new long[]{0, 0, 1};  //bytes, files, dirs

        internalListDir(file, null, true, true, (ListFileItem lfi) -> {
            if (lfi instanceof CloudFile) {
                CloudFile cf = (CloudFile)lfi;
                bytesFilesDirs[0] += cf.getProperties().getLength();
                ++bytesFilesDirs[1];
            } else { //CloudFileDirectory
                ++bytesFilesDirs[2];
            }
        });

        return RemoteDu.withDirectory(bytesFilesDirs[0], bytesFilesDirs[1], bytesFilesDirs[2], 0);
    }

    // Works only inside one share and uses the shared SMB session. The source is opened with
    // DELETE access, and FILE_OPEN requires it to exist. SMB runtime errors are rethrown as
    // IOException.
    public void rename(URI pSource, URI pDest) throws IOException {
        Browsable.BucketAndKey bns = getSmbShareAndPath(pSource);
        Browsable.BucketAndKey bnd = getSmbShareAndPath(pDest);

        if (!Objects.equals(bns.getBucket(), bnd.getBucket())) {
            throw new IOException("Trying to rename from share [" + bns.getBucket() + "] to [" + bnd.getBucket() + "] "
                                          + "Remane works only with the same share"
            );
        }

        DiskShare ds = getSmbShare(pSource, true);

        try (DiskEntry de = ds.open(bns.getKey(), EnumSet.of(AccessMask.DELETE, AccessMask.GENERIC_READ), null, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN, null)) {
            de.rename(bnd.getKey());
        } catch (SMBRuntimeException smb) {
            throw new IOException(smb);
        }
    }

    // Same share check as rename. The unshared session gets its own connection, so closing it does
    // not affect the shared session. FILE_OVERWRITE_IF creates the destination or truncates an
    // existing one. remoteCopyTo asks the SMB server to copy the data, so the bytes do not pass
    // through this process.
    public void copyFile(URI pSource, URI pDest) throws IOException {
        Browsable.BucketAndKey bns = getSmbShareAndPath(pSource);
        Browsable.BucketAndKey bnd = getSmbShareAndPath(pDest);

        if (!Objects.equals(bns.getBucket(), bnd.getBucket())) {
            throw new IOException("Trying to rename from share [" + bns.getBucket() + "] to [" + bnd.getBucket() + "] "
                                          + "Remane works only with the same share"
            );
        }

        DiskShare ds = getSmbShare(pSource, false);

        // The unshared session is logged off and its lease on the connection released at the end.
        try (Connection connection = ds.getTreeConnect().getSession().getConnection();
             Session session = ds.getTreeConnect().getSession();
             File src = ds.openFile(bns.getKey(), EnumSet.of(AccessMask.GENERIC_READ), null, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN, null);
             File dst = ds.openFile(bnd.getKey(), EnumSet.of(AccessMask.GENERIC_READ, AccessMask.GENERIC_WRITE), null, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OVERWRITE_IF, null)) {
            src.remoteCopyTo(dst);
        } catch (SMBRuntimeException | Buffer.BufferException smb) {
            throw new IOException(smb);
        }
    }

    // Status 404 lets callers that test getHttpStatusCode() == 404 treat a missing share like a
    // missing file, while the error code still tells the two apart.
    private static StorageException shareNotFound(URI pUri) {
        return new StorageException("ShareNotFound", "Share not found for [" + pUri.getPath() + "]", 404, null, null);
    }

    private static StorageException notFound(URI pUri) {
        return new StorageException("FileOrDirectoryNotFound", "File or directory not found [" + pUri.getPath() + "]", 404, null, null);
    }

    // Turns a URISyntaxException from an invalid share name into the mapper's illegal-argument
    // exception.
    private static CloudFileShare getShareReference(CloudFileClient pClient, String pName) {
        try {
            return pClient.getShareReference(pName);
        } catch (StorageException neverThrown) {
            return null;
        } catch (URISyntaxException e) {
            throw AzureFilesModelMapper.illegal(e);
        }
    }

    // Holds one share reference and the time exists() last ran, which is 0 until the first check.
    static class AzureShare {
        private CloudFileShare mShare;
        private long mLastRetrieved;

        AzureShare(CloudFileClient pClient, String pName) {
            mShare = getShareReference(pClient, pName);
        }

        CloudFileShare getShare() {
            return mShare;
        }

        long getLastRetrieved() {
            return mLastRetrieved;
        }

        /**
         * The timestamp is updated only after exists() returns, so if the request throws, the next
         * getShare checks again.
         */
        boolean exists() throws StorageException {
            boolean result = mShare.exists();
            mLastRetrieved = System.currentTimeMillis();
            return result;
        }

        /**
         * Puts the incoming path on the share's own URI and relativizes it against the share URI.
         * For example, share path /data with incoming /data/a/b.txt gives "a/b.txt", and /data
         * gives "". A path outside the share stays absolute, with a leading "/".
         */
        String getRelativePath(URI pUri) {
            URI uri = RemoteFile.replacePath(mShare.getUri(), pUri.getPath(), false, false);
            return mShare.getUri().relativize(uri).getPath();
        }

        /**
         * Returns null for a path outside the share. With pParent, the last segment is dropped.
         * For example, "a/b.txt" gives "a", and "b.txt", having no parent, gives the root
         * directory.
         */
        CloudFileDirectory getCloudDirectory(URI pUri, boolean pParent) {
            try {
                String path = getRelativePath(pUri);

                if (path != null
                        && path.startsWith("/")) { //wrong path
                    return null;
                }

                if (!path.isEmpty() && pParent) {
                    path = RemoteFile.parentFromUnixPath(path);
                    if (path == null) {
                        path = "";
                    }
                }

                return path.length() == 0
                       ? mShare.getRootDirectoryReference()
                       : mShare.getRootDirectoryReference().getDirectoryReference(path);
            } catch (URISyntaxException | StorageException e) {
                throw AzureFilesModelMapper.illegal(e);
            }
        }

        CloudFileDirectory getCloudDirectory(URI pUri) {
            return getCloudDirectory(pUri, false);
        }

        /**
         * Returns null for the share root. Otherwise it returns a reference built from the parent
         * directory plus the last path segment, so "a/b.txt" becomes file "b.txt" in directory
         * "a". No request is made.
         */
        CloudFile getCloudFile(URI pUri) {
            String fpath = getRelativePath(pUri);

            if (fpath.isEmpty()) { //the share root is not a file
                return null;
            }

            try {
                CloudFileDirectory dir = getCloudDirectory(pUri, true);
                return dir == null
                       ? null
                       : dir.getFileReference(RemoteFile.fileNameFromUnixPath(fpath));
            } catch (URISyntaxException | StorageException e) {
                throw AzureFilesModelMapper.illegal(e);
            }
        }
    }

    private static final SortDirectoriesFirst DIRECTORIES_FIRST = new SortDirectoriesFirst();

    // Puts directories before other entries and reports any two entries of the same kind as equal,
    // which leaves their relative order to the stable sort.
    private static class SortDirectoriesFirst implements Comparator<RemoteFile> {
        @Override
        public int compare(RemoteFile pO1, RemoteFile pO2) {
            if (pO1.getFileInfo().isDirectory() && pO2.getFileInfo().isDirectory()) {
                return 0;
            }

            if (pO1.getFileInfo().isFile() && pO2.getFileInfo().isFile()) {
                return 0;
            }

            return pO1.getFileInfo().isDirectory()
                   ? -1
                   : 1;
        }
    }

    // Unchecked carrier for a StorageException raised inside a listing consumer, since Consumer
    // cannot throw checked exceptions. internalListDir unwraps it.
    private static class InternalListException extends RuntimeException {
        InternalListException(StorageException pEx) {
            super(pEx);
        }
    }

    // Raised by the constructor when no login is given or the credentials cannot be built; the
    // cause, if any, is kept.
    public static class InvalidCredentials extends Exception {
        InvalidCredentials(String pMsg, Exception pEx) {
            super(pMsg, pEx);
        }
    }
}
