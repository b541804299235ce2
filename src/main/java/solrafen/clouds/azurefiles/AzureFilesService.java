/*
 * Provides the Azure Files storage service as one lazily created, process-wide instance. Its
 * configuration comes from a properties file whose name the "azure-files.properties" system
 * property can override.
 */
package solrafen.clouds.azurefiles;

import solrafen.clouds.storage.StorageService;

import java.util.Properties;

public class AzureFilesService extends StorageService implements AzureFilesConstants
{   
    private static volatile AzureFilesService sInstance;
    
    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    static synchronized AzureFilesService getService()
    {
        if (sInstance == null) {
            sInstance = new AzureFilesService();
        }
        return sInstance;
    }
    
    static synchronized void shutdownService()
    {
        if (sInstance != null) {
            sInstance.shutdown();
        }
    }

    
    private AzureFilesService()
    {
        
    }
    
    // properties
    
    protected String getPropertiesFileName()
    {
        return System.getProperty("azure-files.properties", AZURE_FILES_PROPERTIES_FILENAME);
    }
    
    @Override
    protected AzureFilesServiceConfig createConfig(Properties pProps)
    {
        return new AzureFilesServiceConfig(pProps);
    }
    
    protected AzureFilesServiceConfig getConfig()
    {
        return (AzureFilesServiceConfig) super.getConfig();
    }
    
    
    // lifecycle
    
    protected void doInitializeService()
    {
        
    }
    
    /**
     * Clearing the instance makes the next getService build a fresh service, and with it a fresh
     * configuration.
     */
    public void shutdown()
    {
        sInstance = null;
    }

}
