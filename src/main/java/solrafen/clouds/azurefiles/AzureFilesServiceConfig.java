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
    
    /**
     * Absent keys take fixed defaults here. doUpdateFrom instead falls back to current values, so
     * only keys present in pProps change anything.
     */
    protected void initFrom(ConfigProps pProps)
    {
        super.initFrom(pProps);
        mHttps = pProps.getBoolProperty("solrafen.azure-files.https", false);
        // The default is 131072 bytes (128 KiB). Values above Integer.MAX_VALUE are rejected
        // because the size is kept as an int.
        long buf = pProps.getByteSizeProperty("solrafen.azure-files.io.buffer-size", 131072L);
        if (buf > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Need an int value for [solrafen.azure-files.io.buffer-size], not ["
                + buf + "]");
        }
        mIOBufferSize = (int) buf;
        mListPageSize = pProps.getIntProperty("solrafen.azure-files.list.chunk-size", 5000);
        mServerTimeout = pProps.getIntProperty("solrafen.azure-files.server.time-out", 30000);
        mJobsMaxRetryCount = pProps.getIntProperty("solrafen.azure-files.job.max-retry-count", 15);
        mMaxBrowseThreadCount = pProps.getIntProperty("solrafen.azure-files.browse.max-thread", 15);
        mShowLastModified = pProps.getBoolProperty("solrafen.azure-files.browse.show-last-modified", false);
        mPartialExtension = pProps.getStringProperty("solrafen.azure-files.partial.ext", ".partial");
        mPartialFileName = pProps.getStringProperty("solrafen.azure-files.partial.file-name", ".partial-file");
        mMultipartUploadEnabled = pProps.getBoolProperty("solrafen.azure-files.support.multipart-upload", 
            true);
        mSymlinkSupport = pProps.getBoolProperty("solrafen.session.support.symlink", false);
    }
    
    /**
     * Applies the same int-range check on the buffer size as initFrom.
     */
    protected void doUpdateFrom(ConfigProps pProps)
    {
        super.doUpdateFrom(pProps);
        mHttps = pProps.getBoolProperty("solrafen.azure-files.https", isHttps());
        long buf = pProps.getByteSizeProperty("solrafen.azure-files.io.buffer-size", getIOBufferSize());
        if (buf > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Need an int value for [solrafen.azure-files.io.buffer-size], not ["
                + buf + "]");
        }
        mIOBufferSize = (int) buf;
        mListPageSize = pProps.getIntProperty("solrafen.azure-files.list.chunk-size", getListPageSize());
        mServerTimeout = pProps.getIntProperty("solrafen.azure-files.server.time-out", getServerTimeout());
        mJobsMaxRetryCount = pProps.getIntProperty("solrafen.azure-files.job.max-retry-count", getJobsMaxRetryCount());
        mMaxBrowseThreadCount = pProps.getIntProperty("solrafen.azure-files.browse.max-thread", getMaxBrowseThreadCount());
        mShowLastModified = pProps.getBoolProperty("solrafen.azure-files.browse.show-last-modified", isShowLastModified());
        mPartialExtension = pProps.getStringProperty("solrafen.azure-files.partial.ext", getPartialExtension());
        mPartialFileName = pProps.getStringProperty("solrafen.azure-files.partial.file-name", getPartialFileName());
        mMultipartUploadEnabled = pProps.getBoolProperty("solrafen.azure-files.support.multipart-upload", 
            isMultipartUploadEnabled());
        mSymlinkSupport = pProps.getBoolProperty("solrafen.session.support.symlink", isSymlinkSupport());
    }
    
    /**
     * Null partial names are left out rather than written as the text "null".
     */
    protected void doToProperties(Properties pProps)
    {
        super.doToProperties(pProps);
        pProps.setProperty("solrafen.azure-files.https", String.valueOf(isHttps()));
        pProps.setProperty("solrafen.azure-files.io.buffer-size", String.valueOf(getIOBufferSize()));
        pProps.setProperty("solrafen.azure-files.list.chunk-size", String.valueOf(getListPageSize()));
        pProps.setProperty("solrafen.azure-files.server.time-out", String.valueOf(getServerTimeout()));
        pProps.setProperty("solrafen.azure-files.job.max-retry-count", String.valueOf(getJobsMaxRetryCount()));
        pProps.setProperty("solrafen.azure-files.browse.max-thread", String.valueOf(getMaxBrowseThreadCount()));
        pProps.setProperty("solrafen.azure-files.browse.show-last-modified", String.valueOf(isShowLastModified()));
        if (getPartialExtension() != null) {
            pProps.setProperty("solrafen.azure-files.partial.ext", String.valueOf(getPartialExtension()));
        }
        if (getPartialFileName() != null) {
            pProps.setProperty("solrafen.azure-files.partial.file-name", String.valueOf(getPartialFileName()));
        }
        pProps.setProperty("solrafen.azure-files.support.multipart-upload", String.valueOf(isMultipartUploadEnabled()));
        pProps.setProperty("solrafen.session.support.symlink", String.valueOf(isSymlinkSupport()));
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
     * Copies the transfer config so the clone can be updated without affecting this instance.
     */
    public AzureFilesServiceConfig clone()
    {
        AzureFilesServiceConfig result = (AzureFilesServiceConfig) super.clone();
        result.mTransferConfig = mTransferConfig.clone();
        return result;
    }
    
    /**
     * Transfer settings follow every update applied to this config.
     */
    protected void doUpdatedFrom(ConfigProps pProps)
    {
        mTransferConfig.updateFrom(pProps);
    }
    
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
