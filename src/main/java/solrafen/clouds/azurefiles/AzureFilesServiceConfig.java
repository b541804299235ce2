/*
 * initFrom reads each setting with a built-in default, and doUpdateFrom re-reads them with the
 * current values as defaults, so only keys that are present change. doToProperties writes the
 * settings back as strings.
 */
package solrafen.clouds.azurefiles;

import solrafen.frameworks.config.BaseConfig;
import solrafen.frameworks.config.ConfigProps;
import solrafen.frameworks.httpclient.HttpClientConfig;
import solrafen.frameworks.remote.StorageConfig;
import solrafen.frameworks.transfer.TransferConfig;

import java.util.Properties;

/**
 * Settings come from "solrafen.azure-files.*" keys plus the shared symlink flag. Transfer settings
 * live in a separate TransferConfig that is cloned, updated and exported together with this one.
 */
public class AzureFilesServiceConfig extends BaseConfig implements StorageConfig, AzureFilesConstants
{
    /**
     * Deep-copied in clone, so a cloned config can be updated without changing this one.
     */
    private TransferConfig mTransferConfig;
    private boolean mHttps;
    private int mIOBufferSize;
    private int mListPageSize;
    private int mServerTimeout;
    private int mJobsMaxRetryCount;
    private int mMaxBrowseThreadCount;
    private boolean mShowLastModified;
    private String mPartialExtension;    
    private String mPartialFileName;
    private boolean mMultipartUploadEnabled; 
    private boolean mSymlinkSupport;
    
    public AzureFilesServiceConfig(Properties pProps)
    {
        super(pProps);
        mTransferConfig = new TransferConfig(pProps);
    }
    
    protected void initFrom(ConfigProps pProps)
    {
        super.initFrom(pProps);
        mHttps = pProps.getBoolProperty(AZURE_FILES_HTTPS_PROP, AZURE_FILES_HTTPS_DEF);
        // The buffer size is read as a byte size but kept as an int; for example, 3221225472 bytes
        // exceeds 2147483647 and is rejected.
        long buf = pProps.getByteSizeProperty(AZURE_FILES_IO_BUFFER_SIZE_PROP, AZURE_FILES_IO_BUFFER_SIZE_DEF);
        if (buf > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Need an int value for [" + AZURE_FILES_IO_BUFFER_SIZE_PROP + "], not ["
                + buf + "]");
        }
        mIOBufferSize = (int) buf;
        mListPageSize = pProps.getIntProperty(LIST_CHUNK_SIZE_PROP, LIST_CHUNK_SIZE_DEF);
        mServerTimeout = pProps.getIntProperty(SERVER_TIMEOUT_PROP, SERVER_TIMEOUT_DEF);
        mJobsMaxRetryCount = pProps.getIntProperty(JOB_MAX_RETRY_COUNT_PROP, JOB_MAX_RETRY_COUNT_DEF);
        mMaxBrowseThreadCount = pProps.getIntProperty(BROWSE_MAX_THREAD_COUNT_PROP, BROWSE_MAX_THREAD_COUNT_DEF);
        mShowLastModified = pProps.getBoolProperty(BROWSE_SHOW_LAST_MODIFIED_PROP, BROWSE_SHOW_LAST_MODIFIED_DEF);
        mPartialExtension = pProps.getStringProperty(PARTIAL_EXT_PROP, PARTIAL_EXT_DEF);
        mPartialFileName = pProps.getStringProperty(PARTIAL_FNAME_PROP, PARTIAL_FNAME_DEF);
        mMultipartUploadEnabled = pProps.getBoolProperty(MULTIPART_UPLOAD_SUPPORT_PROP, 
            MULTIPART_UPLOAD_SUPPORT_DEF);
        mSymlinkSupport = pProps.getBoolProperty(SYMLINK_SUPPORT_PROP, SYMLINK_SUPPORT_DEF);
    }
    
    protected void doUpdateFrom(ConfigProps pProps)
    {
        super.doUpdateFrom(pProps);
        mHttps = pProps.getBoolProperty(AZURE_FILES_HTTPS_PROP, isHttps());
        // The same int limit applies on update, with the current size as the fallback.
        long buf = pProps.getByteSizeProperty(AZURE_FILES_IO_BUFFER_SIZE_PROP, getIOBufferSize());
        if (buf > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Need an int value for [" + AZURE_FILES_IO_BUFFER_SIZE_PROP + "], not ["
                + buf + "]");
        }
        mIOBufferSize = (int) buf;
        mListPageSize = pProps.getIntProperty(LIST_CHUNK_SIZE_PROP, getListPageSize());
        mServerTimeout = pProps.getIntProperty(SERVER_TIMEOUT_PROP, getServerTimeout());
        mJobsMaxRetryCount = pProps.getIntProperty(JOB_MAX_RETRY_COUNT_PROP, getJobsMaxRetryCount());
        mMaxBrowseThreadCount = pProps.getIntProperty(BROWSE_MAX_THREAD_COUNT_PROP, getMaxBrowseThreadCount());
        mShowLastModified = pProps.getBoolProperty(BROWSE_SHOW_LAST_MODIFIED_PROP, isShowLastModified());
        mPartialExtension = pProps.getStringProperty(PARTIAL_EXT_PROP, getPartialExtension());
        mPartialFileName = pProps.getStringProperty(PARTIAL_FNAME_PROP, getPartialFileName());
        mMultipartUploadEnabled = pProps.getBoolProperty(MULTIPART_UPLOAD_SUPPORT_PROP, 
            isMultipartUploadEnabled());
        mSymlinkSupport = pProps.getBoolProperty(SYMLINK_SUPPORT_PROP, isSymlinkSupport());
    }
    
    protected void doToProperties(Properties pProps)
    {
        super.doToProperties(pProps);
        pProps.setProperty(AZURE_FILES_HTTPS_PROP, String.valueOf(isHttps()));
        pProps.setProperty(AZURE_FILES_IO_BUFFER_SIZE_PROP, String.valueOf(getIOBufferSize()));
        pProps.setProperty(LIST_CHUNK_SIZE_PROP, String.valueOf(getListPageSize()));
        pProps.setProperty(SERVER_TIMEOUT_PROP, String.valueOf(getServerTimeout()));
        pProps.setProperty(JOB_MAX_RETRY_COUNT_PROP, String.valueOf(getJobsMaxRetryCount()));
        pProps.setProperty(BROWSE_MAX_THREAD_COUNT_PROP, String.valueOf(getMaxBrowseThreadCount()));
        pProps.setProperty(BROWSE_SHOW_LAST_MODIFIED_PROP, String.valueOf(isShowLastModified()));
        // Nulls are skipped because Properties, being a Hashtable, rejects null values.
        if (getPartialExtension() != null) {
            pProps.setProperty(PARTIAL_EXT_PROP, String.valueOf(getPartialExtension()));
        }
        if (getPartialFileName() != null) {
            pProps.setProperty(PARTIAL_FNAME_PROP, String.valueOf(getPartialFileName()));
        }
        pProps.setProperty(MULTIPART_UPLOAD_SUPPORT_PROP, String.valueOf(isMultipartUploadEnabled()));
        pProps.setProperty(SYMLINK_SUPPORT_PROP, String.valueOf(isSymlinkSupport()));
    }

    public boolean isHttps()
    {
        return mHttps;
    }
    
    public int getIOBufferSize()
    {
        return mIOBufferSize;
    }
    
    public int getListPageSize()
    {
        return mListPageSize;
    }

    public int getServerTimeout()
    {
        return mServerTimeout;
    }

    public int getJobsMaxRetryCount()
    {
        return mJobsMaxRetryCount;
    }

    public int getMaxBrowseThreadCount()
    {
        return mMaxBrowseThreadCount;
    }
    
    public boolean isShowLastModified()
    {
        return mShowLastModified;
    }
    
    public String getPartialExtension()
    {
        return mPartialExtension;
    }
    
    public String getPartialFileName()
    {
        return mPartialFileName;
    }
    
    public boolean isMultipartUploadEnabled()
    {
        return mMultipartUploadEnabled;
    }
    
    public boolean isSymlinkSupport()
    {
        return mSymlinkSupport;
    }
    
    /**
     * super.clone copies the fields shallowly; only the transfer config needs its own copy.
     */
    public AzureFilesServiceConfig clone()
    {
        AzureFilesServiceConfig result = (AzureFilesServiceConfig) super.clone();
        result.mTransferConfig = mTransferConfig.clone();
        return result;
    }
    
    /**
     * Forwards every update to the transfer config, so both stay driven by the same properties.
     */
    protected void doUpdatedFrom(ConfigProps pProps)
    {
        mTransferConfig.updateFrom(pProps);
    }
    
    /**
     * Merges the transfer settings into this config's exported properties, so one Properties
     * object carries both.
     */
    public Properties toProperties()
    {
        Properties result = super.toProperties();
        addAllProperties(mTransferConfig.toProperties(), result);
        return result;
    }

    public TransferConfig getTransferConfig()
    {
        return mTransferConfig;
    }

    /**
     * No HTTP client settings are provided; callers receive null.
     */
    public HttpClientConfig getHttpConfig()
    {
        return null;
    }

    public void setSymlinkSupport(boolean pSupport)
    {
        mSymlinkSupport = pSupport;
    }

    public void setShowLastModified(boolean pShowLastModified)
    {
        mShowLastModified = pShowLastModified;
    }

    public void setHttps(boolean pHttps)
    {
        mHttps = pHttps;
    }

    public void setServerTimeout(int pServerTimeout)
    {
        mServerTimeout = pServerTimeout;
    }

    public void setJobsMaxRetryCount(int pJobsMaxRetryCount)
    {
        mJobsMaxRetryCount = pJobsMaxRetryCount;
    }

    public void setMaxBrowseThreadCount(int pMaxBrowseThreadCount)
    {
        mMaxBrowseThreadCount = pMaxBrowseThreadCount;
    }

}
