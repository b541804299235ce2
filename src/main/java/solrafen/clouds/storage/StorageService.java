/*
 * Loads a storage's settings once. initialize reads the properties file if it exists, has the
 * subclass build its BaseConfig from those properties, then runs the subclass's own
 * initialization. The config field doubles as the initialized flag, so repeated initialize calls
 * do nothing until shutdown clears it. Both methods are synchronized, so concurrent initialize
 * calls read the file only once.
 */
package solrafen.clouds.storage;

import solrafen.frameworks.config.BaseConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The settings a storage's connectors share, read once from a properties file.
 */
public abstract class StorageService
{
    private static final Logger sLog = LoggerFactory.getLogger(StorageService.class);

    private BaseConfig mConfig;

    /**
     * @return the properties file, relative to the working directory unless absolute
     */
    protected abstract String getPropertiesFileName();

    protected abstract BaseConfig createConfig(Properties pProps);

    /**
     * Runs once, after the config is created.
     */
    protected abstract void doInitializeService();

    /**
     * Loads the properties file, or takes the defaults (no properties) when there is none, creates
     * the config and initializes the service. Later calls do nothing.
     */
    public synchronized void initialize()
    {
        if (mConfig != null) {
            return;
        }
        Properties props = new Properties();
        // A path that is a directory or does not exist goes to the defaults branch.
        File file = new File(getPropertiesFileName());
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            } catch (IOException e) {
                // A file that exists but cannot be read fails the call instead of falling back to
                // defaults. mConfig stays null, so a later call tries again.
                throw new IllegalStateException("Unable to read settings from [" + file.getAbsolutePath() + "]: " + e, e);
            }
            sLog.info("Loaded [" + props.size() + "] settings from [" + file.getAbsolutePath() + "]");
        } else {
            sLog.info("No settings file [" + file.getAbsolutePath() + "], using defaults.");
        }
        // The config is set before doInitializeService runs, so the subclass can already read it
        // through getConfig.
        mConfig = createConfig(props);
        doInitializeService();
    }

    /**
     * @return the config, null before initialize()
     */
    protected BaseConfig getConfig()
    {
        return mConfig;
    }

    /**
     * Drops the config, so the next initialize() reads the settings again.
     */
    public synchronized void shutdown()
    {
        mConfig = null;
    }
}
