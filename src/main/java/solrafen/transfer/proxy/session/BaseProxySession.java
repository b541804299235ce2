package solrafen.transfer.proxy.session;

import solrafen.clouds.storage.AbstractConnector;
import solrafen.frameworks.browse.AbstractBrowseSession;
import solrafen.frameworks.browse.BrowseException;
import solrafen.frameworks.config.BaseConfig;
import solrafen.frameworks.config.ConfigProps;
import solrafen.frameworks.io.RemoteFile;
import solrafen.frameworks.job.ErrorTranslator;
import solrafen.frameworks.job.JobExecutor;
import solrafen.frameworks.net.util.UriUtil;
import solrafen.frameworks.remote.StorageConfig;
import solrafen.frameworks.transfer.GatheringUpload;
import solrafen.frameworks.transfer.StorageSpec;
import solrafen.frameworks.transfer.TransferConfig;
import solrafen.frameworks.transfer.job.BaseReadJob;
import solrafen.transfer.proxy.TrapError;
import solrafen.transfer.proxy.TrapException;
import solrafen.transfer.proxy.TrapServices;
import solrafen.transfer.proxy.tx.InvalidRequestException;
import solrafen.transfer.proxy.tx.TrapTransfer;
import solrafen.transfer.proxy.tx.TrapTransferConfigurator;
import solrafen.transfer.proxy.tx.UploadStrategy;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URI;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A trap session on one remote storage: opens and connects the storage's connector, runs browse
 * requests on its browse executor, uploads through the storage's upload strategy and downloads
 * through the connector. Failures come out as BrowseExceptions (browse requests) or
 * TrapExceptions.
 */
public abstract class BaseProxySession implements Closeable
{
    private static final Logger sLog = LoggerFactory.getLogger(BaseProxySession.class);

    /**
     * What a session is opened on: the URI of the storage, with its credentials and settings.
     */
    public static class SessionKey
    {
        private final URI mURI;

        public SessionKey(URI pURI)
        {
            mURI = pURI;
        }

        public URI getURI()
        {
            return mURI;
        }

        @Override
        public boolean equals(Object pOther)
        {
            return pOther instanceof SessionKey && Objects.equals(mURI, ((SessionKey) pOther).mURI);
        }

        @Override
        public int hashCode()
        {
            return Objects.hashCode(mURI);
        }

        @Override
        public String toString()
        {
            return String.valueOf(UriUtil.getLoggableURI(mURI));
        }
    }

    /**
     * Settings of the session itself.
     */
    public static class SessionConfig
    {
        private final long mRequestTimeout;

        /**
         * @param pRequestTimeout millis a browse request may take, <= 0 for no limit
         */
        public SessionConfig(long pRequestTimeout)
        {
            mRequestTimeout = pRequestTimeout;
        }

        public long getRequestTimeout()
        {
            return mRequestTimeout;
        }
    }

    /**
     * An upload fitted to the storage.
     */
    public static class ConfiguredUpload
    {
        private final TrapTransfer mTransfer;
        private final GatheringUpload mGatheringUpload;

        public ConfiguredUpload(TrapTransfer pTransfer, GatheringUpload pGatheringUpload)
        {
            mTransfer = pTransfer;
            mGatheringUpload = pGatheringUpload;
        }

        public TrapTransfer getTransfer()
        {
            return mTransfer;
        }

        public GatheringUpload getGatheringUpload()
        {
            return mGatheringUpload;
        }
    }

    /**
     * A browse request, run with the session's browse session.
     */
    public interface BrowseRequest<T>
    {
        T run(AbstractBrowseSession pSession) throws Exception;
    }

    private final TrapServices mServices;
    private final SessionKey mKey;
    private final SessionConfig mConfig;
    private final AbstractConnector<?, ?> mRemoteSession;
    private final AbstractBrowseSession mBrowseSession;

    /**
     * @param pProperties settings of the storage in properties format, over those of the key's URI
     *                    (the endpoint excepted); may be null
     */
    protected BaseProxySession(TrapServices pServices, SessionKey pKey, SessionConfig pConfig, String pProperties)
            throws InvalidRequestException
    {
        mServices = pServices;
        mKey = pKey;
        mConfig = pConfig;
        mRemoteSession = createRemoteSession(pKey);
        applyProperties(pProperties);
        try {
            mRemoteSession.connect();
        } catch (InvalidRequestException e) {
            throw e;
        } catch (TrapException e) {
            throw new InvalidRequestException(e.getError(), e.getMessage(), e);
        } catch (Exception e) {
            throw new InvalidRequestException(TrapError.SESSION_INIT_FAILURE, "Could not open " + getSessionName()
                    + " session on [" + pKey + "]: " + e.getMessage(), e);
        }
        mBrowseSession = mRemoteSession.createBrowseSession();
        sLog.info("Opened " + getSessionName() + " session on [" + pKey + "]");
    }

    private void applyProperties(String pProperties) throws InvalidRequestException
    {
        if (pProperties == null || pProperties.trim().isEmpty()) {
            return;
        }
        StorageConfig config = mRemoteSession.getServiceConfig();
        try {
            Properties props = new Properties();
            props.load(new StringReader(pProperties));
            if (config instanceof BaseConfig) {
                ((BaseConfig) config).updateFrom(new ConfigProps(props));
            }
        } catch (IOException | IllegalArgumentException e) {
            throw new InvalidRequestException(TrapError.SESSION_INIT_FAILURE, "Invalid session properties: "
                    + e.getMessage(), e);
        }
    }

    protected abstract String getSessionName();

    /**
     * Creates the connector of the storage, configured from pKey but not connected.
     */
    protected abstract AbstractConnector<?, ?> createRemoteSession(SessionKey pKey) throws InvalidRequestException;

    protected AbstractConnector<?, ?> getRemoteSession()
    {
        return mRemoteSession;
    }

    protected SessionKey getSessionKey()
    {
        return mKey;
    }

    protected abstract ErrorTranslator getErrorTranslator();

    protected abstract UploadStrategy createUploadStrategy(ConfiguredUpload pUpload);

    protected JobExecutor getTransferExecutor(TrapTransfer pTransfer)
    {
        return mServices.getTransferExecutor();
    }

    /**
     * Fits pTransfer to the storage, with pConfig for its part size and gathering policy.
     */
    protected GatheringUpload configureUpload(TransferConfig pConfig, StorageSpec pSpec, TrapTransfer pTransfer)
    {
        return TrapTransferConfigurator.configure(pConfig, pSpec, pTransfer);
    }

    /**
     * Runs pRequest on the connector's browse executor.
     */
    public <T> T browse(BrowseRequest<T> pRequest) throws Exception
    {
        Future<T> f = mRemoteSession.getOrCreateBrowseExecutor().submit(() -> pRequest.run(mBrowseSession));
        try {
            return mConfig.getRequestTimeout() > 0 ? f.get(mConfig.getRequestTimeout(), TimeUnit.MILLISECONDS) : f.get();
        } catch (ExecutionException e) {
            throw translate(e.getCause());
        } catch (TimeoutException e) {
            f.cancel(true);
            throw new TrapException(TrapError.TRANSFER_ERROR, "No answer within [" + mConfig.getRequestTimeout()
                    + "] millis", e);
        }
    }

    /**
     * Uploads pInput as pTransfer asks: the whole file, or the bytes of its section.
     *
     * @return the number of bytes sent
     */
    public long upload(TrapTransfer pTransfer, InputStream pInput) throws Exception
    {
        TransferConfig config = mRemoteSession.getServiceConfig().getTransferConfig();
        if (pTransfer.getPartSize() > 0) {
            config = config.clone();
            config.setUploadPartSize(pTransfer.getPartSize());
        }
        GatheringUpload gathering;
        try {
            gathering = configureUpload(config, mRemoteSession.getStorageSpec(), pTransfer);
        } catch (IllegalArgumentException e) {
            throw new InvalidRequestException(TrapError.INVALID_REQUEST, e.getMessage(), e);
        }
        sLog.info("Uploading " + pTransfer + " as " + gathering);
        UploadStrategy strategy = createUploadStrategy(new ConfiguredUpload(pTransfer, gathering));
        strategy.setErrorTranslator(getErrorTranslator());
        return strategy.upload(pInput);
    }

    /**
     * Writes pLength bytes of pUri from pOffset to pOutput; a negative pLength reads to the end of
     * the file.
     *
     * @return the number of bytes written
     */
    public long download(URI pUri, long pOffset, long pLength, OutputStream pOutput) throws Exception
    {
        long length = pLength;
        if (length < 0) {
            RemoteFile stat = browse((AbstractBrowseSession s) -> s.remoteStat(pUri, false)).getRemoteFile();
            if (stat == null || !stat.getFileInfo().isFile()) {
                throw new InvalidRequestException(TrapError.INVALID_REQUEST, "[" + pUri.getPath() + "] is not a file", null);
            }
            length = Math.max(0L, stat.getFileInfo().getLength() - pOffset);
        }
        try {
            return new BaseReadJob(mRemoteSession, getErrorTranslator(), pUri, pOffset, length, pOutput).call();
        } catch (Exception e) {
            throw translate(e);
        }
    }

    /**
     * BrowseExceptions and TrapExceptions pass; others go through the error translator.
     */
    protected Exception translate(Throwable pThrowable)
    {
        if (pThrowable instanceof BrowseException || pThrowable instanceof TrapException) {
            return (Exception) pThrowable;
        }
        Throwable t = getErrorTranslator().translate(pThrowable);
        if (t instanceof Exception) {
            return (Exception) t;
        }
        if (t instanceof Error) {
            throw (Error) t;
        }
        return new TrapException(TrapError.TRANSFER_ERROR, String.valueOf(pThrowable), pThrowable);
    }

    @Override
    public void close()
    {
        sLog.info("Closing " + getSessionName() + " session on [" + mKey + "]");
        mRemoteSession.disconnect();
    }
}
