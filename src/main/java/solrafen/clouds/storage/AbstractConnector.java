/*
 * Gives each storage connector one browse executor, created lazily and shut down by disconnect,
 * plus a hook that arms the stall check on a download stream. Subclasses supply the executor
 * factory, the browse session, the configs, the retry handler and the download itself.
 * getOrCreateBrowseExecutor and disconnect are synchronized on the connector, so they never race
 * over the single executor field. After disconnect the field is null again, and the next
 * getOrCreateBrowseExecutor call builds a fresh executor through createBrowseExecutor.
 */
package solrafen.clouds.storage;

import solrafen.frameworks.browse.AbstractBrowseSession;
import solrafen.frameworks.io.progress.ProgressMonitoredIS;
import solrafen.frameworks.job.JobExecutor;
import solrafen.frameworks.job.JobRetryHandler;
import solrafen.frameworks.remote.RemoteSession;
import solrafen.frameworks.remote.StorageConfig;
import solrafen.frameworks.transfer.StorageSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the storage connectors: the browse executor and the stall check of the streams.
 *
 * @param <V> result of a download
 * @param <E> failure of a download
 */
public abstract class AbstractConnector<V, E extends Exception> implements RemoteSession
{
    private static final Logger sLog = LoggerFactory.getLogger(AbstractConnector.class);

    /**
     * Millis without a byte moving after which a monitored stream is halted.
     */
    public static final String STALL_TIME_PROP = "solrafen.io.stall-time";
    /**
     * Read as millis, so the default is one minute.
     */
    public static final long STALL_TIME_DEF = 60000L;

    /**
     * Null until the first getOrCreateBrowseExecutor call and again after disconnect; it is read
     * and written only under the connector's monitor.
     */
    private JobExecutor mBrowseExecutor;

    public void connect() throws Exception
    {
        sLog.info("Connecting " + getClass().getSimpleName());
    }

    /**
     * Shuts the browse executor down; running browse requests finish.
     *
     * @return true
     */
    public synchronized boolean disconnect()
    {
        if (mBrowseExecutor != null) {
            // The field is cleared after shutdown so that a later request creates a new executor
            // instead of receiving one that is already shut down.
            mBrowseExecutor.shutdown();
            mBrowseExecutor = null;
        }
        return true;
    }

    public synchronized JobExecutor getOrCreateBrowseExecutor()
    {
        if (mBrowseExecutor == null) {
            mBrowseExecutor = createBrowseExecutor();
        }
        return mBrowseExecutor;
    }

    protected abstract JobExecutor createBrowseExecutor();

    public abstract AbstractBrowseSession createBrowseSession();

    public abstract StorageConfig getServiceConfig();

    public abstract StorageSpec getStorageSpec();

    /**
     * Decides which failed jobs of this connector run again.
     */
    public abstract JobRetryHandler getJobRetryHandler();

    /**
     * Writes pLength bytes of pUri from pOffset to pOutputStream.
     */
    public abstract V download(URI pUri, Long pOffset, Long pLength, OutputStream pOutputStream) throws E;

    /**
     * Arms the stall check of pIs for the next pLength bytes: once no byte moves for the stall time
     * (system property {@value #STALL_TIME_PROP}, default {@value #STALL_TIME_DEF} millis), the stream
     * is halted.
     *
     * @return pIs
     */
    protected InputStream prepareStreamMonitoring(ProgressMonitoredIS pIs, long pLength)
    {
        // Long.getLong reads the system property on every call, so a changed value applies to the
        // next stream armed. A missing or non-numeric value falls back to the default.
        pIs.armStallCheck(Long.getLong(STALL_TIME_PROP, STALL_TIME_DEF), pLength);
        return pIs;
    }
}
