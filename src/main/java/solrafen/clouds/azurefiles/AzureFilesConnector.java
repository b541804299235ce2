/*
 * Connects to one Azure Files account through an AzureFilesClient, with settings drawn from a
 * private config object that URI query options or access credentials update before connect().
 * Downloads open a client input stream, skip to the requested offset, wrap it in a
 * progress-monitored stream and copy into the caller's output stream. Uploads wrap the caller's
 * stream the same way and pass it to the client's writeTo. In both directions a stream that the
 * monitor has halted raises SlowStreamException after the copy. executeWithRetry runs arbitrary
 * client calls through the connector's retry handler, passing IOException and StorageException
 * through unchanged.
 */
package solrafen.clouds.azurefiles;

import solrafen.clouds.azurefiles.client.AzureFilesClient;
import solrafen.clouds.azurefiles.job.AzureFilesRetryHandler;
import solrafen.clouds.storage.AbstractConnector;
import solrafen.frameworks.config.ConfigProps;
import solrafen.frameworks.httpclient.SlowStreamException;
import solrafen.frameworks.io.FileInfo;
import solrafen.frameworks.io.RemoteFile;
import solrafen.frameworks.io.StatTimes;
import solrafen.frameworks.io.progress.ISProgressWatcher;
import solrafen.frameworks.io.progress.ProgressMonitoredIS;
import solrafen.frameworks.job.BaseJob;
import solrafen.frameworks.job.JobExecutor;
import solrafen.frameworks.job.JobRetryHandler;
import solrafen.frameworks.job.ThreadedJobExecutor;
import solrafen.frameworks.net.UserInfo;
import solrafen.frameworks.remote.QueryOptions;
import solrafen.frameworks.remote.RemoteSession;
import solrafen.frameworks.transfer.StorageSpec;
import solrafen.frameworks.util.clock.Chrono;
import solrafen.transfer.proxy.TrapError;
import solrafen.transfer.proxy.tx.InvalidRequestException;

import com.microsoft.azure.storage.StorageException;
import com.microsoft.azure.storage.file.FileInputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connector for Azure Files shares. The client exists only between connect() and disconnect(), and
 * most IO methods call checkConnected() first. configureFromUri or configureFromAccess must run
 * before connect(), because the client is built from mBaseUri and mUserInfo.
 */
public class AzureFilesConnector
        extends AbstractConnector<Void, IOException>
        implements AzureFilesConstants, RemoteSession.Capabilities
{
    // ---------------------------["static" private members]---------------------------

    static final Logger sLog = LoggerFactory.getLogger(AzureFilesConnector.class);
    /**
     * Prefixes for the performance-log names made by createPerformanceLogs, e.g. "perf-get-main-0"
     * for the first read on a thread named main.
     */
    static String c_PERF_PUT_LOG_PREFIX = "perf-put";
    static String c_PERF_GET_LOG_PREFIX = "perf-get";

    // ------------------------------["protected" members]-----------------------------
    protected final AzureFilesStorageSpec mStorageSpec;
    /**
     * Holds the clone() of the service config; addAllProperties and configureFromAccess write into
     * this object, and every config read in the connector goes through it.
     */
    protected final AzureFilesServiceConfig mStorageConfig;

    // ---------------------------------["private "members]---------------------------
    private final AzureFilesRetryHandler mJobRetryHandler;
    /**
     * Set by configureFromUri or configureFromAccess and passed to the client constructor in
     * connect().
     */
    private UserInfo mUserInfo;
    private URI mBaseUri;

    /**
     * Null before connect() and after disconnect(); checkConnected and isConnected test only this
     * field.
     */
    private AzureFilesClient mFilesClient;

    /**
     * Counter behind nextPerfId, read and advanced only under the class lock.
     */
    private static int sPerfInitId;

    // ------------------------------["static" methods]-------------------------------

    static boolean isPartialFile(RemoteFile pFile, String pPartialExt)
    {
        // True only for an existing regular file whose base name ends with a non-empty extension,
        // e.g. "data.bin.partial" with ".partial"; a null or empty extension always gives false.
        if (pFile.getFileInfo().exists()
                && pFile.getFileInfo().isFile()
                && pPartialExt != null && pPartialExt.length() > 0
                && pFile.getBaseName().endsWith(pPartialExt)) {
            return true;
        }
        return false;
    }

    private static URI createBaseUri(URI pURI, String pScheme)
    {
        if (pURI == null) {
            return null;
        }

        try {
            return new URI(
                    pScheme + "://"
                            + (pURI.getHost() == null ? "" : pURI.getHost())
                            + (pURI.getPort() >= 0 ? ":" + pURI.getPort() : "") + '/'
            );
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(
                    "Invalid URI extracting base uri (path: " + pURI.getPath() + ").");
        }
    }
    //------------------inner class-----------//

    private final class AzureFilesStorageSpec implements StorageSpec
    {
        /**
         * A single put is capped at the same size as one multipart part.
         */
        public long getMaximumPutSize() {
            return AzureFilesClient.MAX_PART_SIZE;
        }

        public boolean hasMultipartSupport()
        {
            // Reads the config flag on each call, so a later update from URI properties takes
            // effect.
            return AzureFilesConnector.this.hasMultipartUploadSupport();
        }

        public boolean isDynamicPartAllowed() {
            return true;
        }

        public long getMinimumPartSize() {
            return AzureFilesClient.MIN_PART_SIZE;
        }

        public long getMaximumPartSize() {
            return AzureFilesClient.MAX_PART_SIZE;
        }

        public int getMaximumPartCount() {
            // Parts are not limited by count, only by the part-size bounds above.
            return Integer.MAX_VALUE;
        }

        public long getMaximumFileSize() {
            return AzureFilesClient.AZURE_FILES_MAX_LENGTH;
        }
    }

    //-------------------------------------------//

    public AzureFilesConnector()
    {
        sLog.info("\nConstructing " + getClass().getSimpleName() + "..");
        // The config is loaded first because the spec and the retry handler, created next, can
        // reach it through this connector.
        mStorageConfig = loadStorageConfig();
        mStorageSpec = new AzureFilesStorageSpec();
        mJobRetryHandler = new AzureFilesRetryHandler(this);
    }

    // ----------------------------["protected" methods]----------------------------

    protected AzureFilesServiceConfig loadServiceConfig()
    {
        // Initializes the shared service before reading its config.
        final AzureFilesService service = AzureFilesService.getService();
        service.initialize();
        return service.getConfig();
    }

    /**
     * @return connector specific configurations
     */
    protected final AzureFilesServiceConfig loadStorageConfig()
    {
        return loadServiceConfig().clone();
    }

    public int getJobsMaxRetryCount()
    {
        return mStorageConfig.getJobsMaxRetryCount();
    }

    public RemoteSession.Capabilities getCapabilities()
    {
        // The connector serves as its own Capabilities object.
        return this;
    }

    public boolean supportMetadata()
    {
        return false;
    }

    @Override public AzureFilesServiceConfig getServiceConfig()
    {
        return mStorageConfig;
    }

    public StorageSpec getStorageSpec()
    {
        return mStorageSpec;
    }

    public boolean hasMultipartUploadSupport()
    {
        return mStorageConfig.isMultipartUploadEnabled();
    }

    protected void addAllProperties(Properties pProperties)
    {
        if (pProperties == null) {
            return;
        }
        // Entries from the properties overwrite matching settings in this connector's config only.
        mStorageConfig.updateFrom(new ConfigProps(pProperties));
    }

    // Parameters -> config -> Client
    public void configureFromUri(URI pURI)
    {
        if (pURI == null) {
            return;
        }

        // 1. configure props (parameters, http props)
        // move parameters from uri to config
        final Properties props = QueryOptions.withURI(pURI);
        if (sLog.isDebugEnabled()) {
            sLog.debug("Loaded properties from URI, props: " + props);
        }
        addAllProperties(props);

        // 2. user information from the URI
        mUserInfo = new UserInfo(pURI, false);

        // 3. set base uri from provided pUri
        mBaseUri = createBaseUri(pURI, mStorageConfig.isHttps() ? "https" : "http");
        sLog.info("user [" + mUserInfo.getAccessId() + "], base-uri [" + mBaseUri + "]");
    }

    public void configureFromAccess(AzureFilesAccess pAccess)
    {
        if (pAccess == null) {
            return;
        }

        // Unlike configureFromUri, the https flag here comes from the endpoint's scheme and
        // overwrites any earlier setting.
        String endpoint = pAccess.getCredentials().getFileServiceEndpoint();
        URI base = null;
        try {
            base = new URI(endpoint);
            if (!base.getPath().endsWith("/")) {
                base = new URI(endpoint + "/");
            }
            mStorageConfig.setHttps("https".equalsIgnoreCase(base.getScheme()));
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(
                    "Invalid URI extracting base uri from [" + endpoint + "].", e);

        }
        // A relative endpoint string has no host, so no account name can be taken from it.
        if (base.getHost() == null) {
            throw new IllegalArgumentException("No account provided");
        }
        // If the host holds no period, indexOf returns -1 and the substring below throws
        // StringIndexOutOfBoundsException; the password comes from the access credentials.
        mBaseUri = base;

        // account name is the first part of the host before the period
        mUserInfo =
                new UserInfo(mBaseUri.getHost().substring(0, mBaseUri.getHost().indexOf('.')), pAccess.getCredentials().getPassword());
    }

    @Override public void connect() throws Exception
    {
        // The parent connect runs before the client is built, and a credentials failure from the
        // client becomes an INVALID_LOGIN_PASSWORD request error.
        super.connect();
        try {
            mFilesClient = new AzureFilesClient(getServiceConfig(), mBaseUri, mUserInfo);
        } catch (AzureFilesClient.InvalidCredentials pEx) {
            throw new InvalidRequestException(TrapError.INVALID_LOGIN_PASSWORD,
                    "Could not login to azure-files: " + pEx.getMessage(), pEx);
        }
    }

    /**
     * Pre initializes the service
     */
    public static void initializeService()
    {
        // Initializes the shared service ahead of time, without reading or cloning its config.
        final AzureFilesService service = AzureFilesService.getService();
        service.initialize();
    }

    public AzureFilesClient getFilesClient()
    {
        return mFilesClient;
    }

    @Override public boolean disconnect()
    {
        // Returns true without calling the parent when there is no client, so repeated calls are
        // harmless.
        if (mFilesClient == null) {
            return true;
        }

        sLog.info("Disconnecting: " + this);

        // Clearing the client first makes every checkConnected call fail from here on.
        mFilesClient = null;
        return super.disconnect();
    }

    protected void checkConnected() throws IOException
    {
        if (mFilesClient == null) {
            throw new IOException("Smb connector has been shutdown.");
        }
    }

    public boolean isConnected()
    {
        // Turns any failure of checkConnected into false.
        try {
            checkConnected();
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    public JobRetryHandler getJobRetryHandler()
    {
        return mJobRetryHandler;
    }

    protected JobExecutor createBrowseExecutor()
    {
        // The browse thread count comes from this connector's config.
        return new ThreadedJobExecutor(-1, "azure-files-browse-exe", mStorageConfig.getMaxBrowseThreadCount());
    }

    <V> V executeWithRetry(Callable<V> pTask) throws StorageException, IOException
    {
        // A null task gives null without running anything.
        if (pTask == null) {
            return null;
        }

        if (sLog.isTraceEnabled()) {
            sLog.trace("Execute with retry with: " + pTask);
        }

        // The task is wrapped with mJobRetryHandler, so whether and how often a failure is retried
        // is decided there.
        final Callable<V> task = BaseJob.asCallable(pTask, mJobRetryHandler);
        try {
            return task.call();
        } catch (IOException e) {
            throw e;
        } catch (StorageException e) {
            throw e;
        } catch (Throwable e) {
            Throwable e1 = e;
            // An ExecutionException is unwrapped one level so the wrapping exception carries the
            // task's own error; any other Throwable is wrapped as is.
            if (e1 instanceof ExecutionException) {
                e1 = e1.getCause();
            }
            throw new UnexpectedAzureFilesException("Error in executeWithRetry", e1);
        }
    }

    @Override public AzureFilesBrowseSession createBrowseSession()
    {
        // Ensures the browse executor exists before a session that uses it is created.
        getOrCreateBrowseExecutor();
        return new AzureFilesBrowseSession(this);
    }

    // ------------------------------["SMB" methods]-------------------------------

    public FileInfo getFileInfo(URI pUri) throws IOException, StorageException
    {
        // A null URI gives null before the connection is checked.
        if (pUri == null) {
            return null;
        }
        checkConnected();
        return mFilesClient.getFileInfo(pUri);
    }

    public boolean directoryExists(URI pUri) throws IOException, StorageException
    {
        checkConnected();
        // A directory exists when the client returns non-null directory info for it.
        return mFilesClient.getDirectoryInfo(pUri) != null;
    }

    public void deleteFile(URI pUri) throws StorageException
    {
        if (sLog.isDebugEnabled()) {
            sLog.debug("Deleting file [" + pUri.getPath() + "]");
        }

        mFilesClient.deleteFile(pUri);
    }

    // ----------------------------["private" methods]----------------------------

    private synchronized static int nextPerfId()
    {
        // Synchronized so ids stay unique across threads; post-increment makes the first id 0.
        return sPerfInitId++;
    }

    String createPerformanceLogs(String pPrefix)
    {
        return pPrefix + "-" + Thread.currentThread().getName()
                + "-" + nextPerfId();
    }

    // ----------------------------------[IO Methods]-----------------------------------

    protected ProgressMonitoredIS getFileInputStream(URI pUri, ISProgressWatcher pWatcher,
            Long pSrcOffset, Long pLength) throws IOException
    {
        FileInputStream in;
        try {
            in = mFilesClient.getInputStream(pUri);
        } catch (StorageException e) {
            throw new IOException(e);
        }

        // A null, zero or negative offset reads from the start of the file.
        if (pSrcOffset != null && pSrcOffset > 0) {
            in.skip(pSrcOffset);
        }

        // Without a watcher a new one is made with a "perf-get" log name; otherwise the given
        // watcher is told how many bytes to expect.
        if (pWatcher == null) {
            pWatcher = new ISProgressWatcher(pLength, createPerformanceLogs(c_PERF_GET_LOG_PREFIX));
        } else {
            pWatcher.setBytesToTransfer(pLength);
        }
        ProgressMonitoredIS is = new ProgressMonitoredIS(in, pWatcher);
        return (ProgressMonitoredIS) prepareStreamMonitoring(is, pLength);
    }

    @Override public Void download(URI pUri, Long pSrcOffset, Long pLength, OutputStream pOutputStream)
            throws IOException
    {
        // The connection is checked before the length, so a disconnected connector fails with
        // IOException even when the length is null.
        checkConnected();
        if (sLog.isInfoEnabled()) {
            sLog.info("Starting download of [" + pLength + "] bytes from [" + pSrcOffset + "] at ["
                    + pUri.getPath() + "]");
        }

        if (pLength == null) {
            throw new IllegalArgumentException("Null length not allowed.");
        }

        final Chrono chrono = new Chrono();

        final ProgressMonitoredIS is = getFileInputStream(pUri, null, pSrcOffset, pLength);
        int bufSize = mStorageConfig.getIOBufferSize();
        // The buffer shrinks to the request when that is smaller, e.g. a 1000-byte read with a
        // 131072-byte buffer uses 1000 bytes; a length of 0 keeps the configured size.
        if (pLength > 0 && pLength < bufSize) {
            bufSize = pLength.intValue();
        }

        long bytesRead = AzureFilesUtils.copyBytes(is, pOutputStream, bufSize, pLength, true);
        // The halt check comes after the copy, and SlowStreamException is treated as retryable by
        // AzureFilesErrors.isRecoverable.
        if (is.isHalted()) {
            throw new SlowStreamException("Slow stream halted", null);
        }

        // A short read is logged at info level whatever the debug setting, e.g. 900 of 1000 bytes
        // logs "Retrieved [900] (over [1000]) bytes ...".
        if (sLog.isDebugEnabled() || bytesRead != pLength) {
            String msg = "[" + bytesRead + "]";
            if (bytesRead != pLength) {
                msg += " (over [" + pLength + "])";
            }

            msg = "Retrieved " + msg + " bytes at offset [" + pSrcOffset + "] from ["
                    + pUri.getPath() + "] in [" + chrono.elapsedMillis() + "] millis.";
            if (bytesRead != pLength) {
                sLog.info(msg);
            } else if (sLog.isDebugEnabled()) {
                sLog.debug(msg);
            }
        }
        // The result type is Void, so there is nothing to return.
        return null;
    }

    protected ProgressMonitoredIS prepareDataInputStream(InputStream pInputStream, long pLength)
    {
        // A stream that is already progress-monitored is reused rather than wrapped again; any
        // other stream gets a new watcher with a "perf-put" log name.
        ProgressMonitoredIS is = (pInputStream instanceof ProgressMonitoredIS)
                ? (ProgressMonitoredIS) pInputStream
                : new ProgressMonitoredIS(pInputStream,
                        new ISProgressWatcher(pLength, createPerformanceLogs(c_PERF_PUT_LOG_PREFIX)));

        return (ProgressMonitoredIS) prepareStreamMonitoring(is, pLength);
    }

    public void upload(InputStream pInputStream, URI pUri, long pOffset, long pLength)
            throws IOException, StorageException
    {
        if (pUri == null) {
            throw new IllegalArgumentException("Null URI not allowed.");
        }
        checkConnected();

        if (sLog.isInfoEnabled()) {
            sLog.info("Starting  upload of [" + pLength + "] bytes at offset [" + pOffset + "] to ["
                    + pUri.getPath() + "]");
        }
        // A zero-length upload closes the stream and returns without calling the client.
        if (pLength == 0) {
            if (sLog.isDebugEnabled()) {
                sLog.debug("No bytes to upload .. returning.");
            }
            try {
                pInputStream.close();
            } catch (Exception e) {}// eat me
            return;
        }

        if (pInputStream == null) {
            // A null stream is replaced by an empty one so the wrapping below has a stream to
            // read.
            pInputStream = new ByteArrayInputStream(new byte[0]);
        }

        checkConnected();

        // decorate in a progress monitored stream
        ProgressMonitoredIS is = prepareDataInputStream(pInputStream, pLength);

        try {
            final Chrono chrono = new Chrono();
            mFilesClient.writeTo(pUri, is, pOffset, pLength);

            // As in download, a halted stream is reported only after the write returns.
            if (is.isHalted()) {
                throw new SlowStreamException("Slow stream halted", null);
            }

            if (sLog.isDebugEnabled()) {
                String msg = "Sent [" + pLength + "] bytes to [" + pUri.getPath() + "], in ["
                        + chrono.elapsedMillis() + "] millis)";
                sLog.debug(msg);
            }

        } finally {
            // The caller's stream is closed on every path once wrapping is done, and any error
            // from close is ignored.
            try {
                pInputStream.close();
            } catch (Exception e) {// eat me
            }
        }
    }

    // ----------------------------------[ROUTER Methods]-----------------------------------
    public void setTimes(URI pUri, StatTimes pTimes) throws IOException, StorageException
    {
        // Null times make this a no-op, checked before the URI, so a null URI with null times does
        // not throw.
        if (pTimes == null) {
            return;
        }

        if (pUri == null) {
            throw new IllegalArgumentException("Null URI not allowed.");
        }

        mFilesClient.setTimes(pUri, pTimes);
    }
}
