/*
 * Property keys and their defaults for the Azure Files connector, each key ending in _PROP paired
 * with a default ending in _DEF.
 */
package solrafen.clouds.azurefiles;

public interface AzureFilesConstants
{
    String AZURE_SMB_DOMAIN = "AZURE"; //$NON-NLS-1$

    String AZURE_FILES_PROPERTIES_FILENAME = "azure-files.properties"; //$NON-NLS-1$
    String AZURE_FILES_SCHEME = "azure-files"; //$NON-NLS-1$

    // properties
    String AZURE_FILES_HTTPS_PROP = "solrafen.azure-files.https"; //$NON-NLS-1$
    boolean AZURE_FILES_HTTPS_DEF = false;

    String AZURE_FILES_IO_BUFFER_SIZE_PROP = "solrafen.azure-files.io.buffer-size"; //$NON-NLS-1$
    /**
     * 1024 * 128 = 131072 bytes, i.e. 128 KiB.
     */
    long AZURE_FILES_IO_BUFFER_SIZE_DEF = 1024 * 128;
    String LIST_CHUNK_SIZE_PROP = "solrafen.azure-files.list.chunk-size"; //$NON-NLS-1$
    int LIST_CHUNK_SIZE_DEF = 5000;
    String SERVER_TIMEOUT_PROP = "solrafen.azure-files.server.time-out";
    int SERVER_TIMEOUT_DEF = 30000;

    String JOB_MAX_RETRY_COUNT_PROP = "solrafen.azure-files.job.max-retry-count"; //$NON-NLS-1$
    int JOB_MAX_RETRY_COUNT_DEF = 15;

    String BROWSE_MAX_THREAD_COUNT_PROP = "solrafen.azure-files.browse.max-thread";
    int BROWSE_MAX_THREAD_COUNT_DEF = 15;

    String BROWSE_SHOW_LAST_MODIFIED_PROP = "solrafen.azure-files.browse.show-last-modified"; //$NON-NLS-1$
    boolean BROWSE_SHOW_LAST_MODIFIED_DEF = false;

    String PARTIAL_EXT_PROP = "solrafen.azure-files.partial.ext"; //$NON-NLS-1$ partial-file ext
    /**
     * With this default a partial file is named like "report.csv.partial".
     */
    String PARTIAL_EXT_DEF = ".partial";

    String PARTIAL_FNAME_PROP = "solrafen.azure-files.partial.file-name"; //$NON-NLS-1$ partial-file name
    String PARTIAL_FNAME_DEF = ".partial-file";

    String MULTIPART_UPLOAD_SUPPORT_PROP = "solrafen.azure-files.support.multipart-upload";
    boolean MULTIPART_UPLOAD_SUPPORT_DEF = true;

    /**
     * This key lives under the general session namespace, not under the azure-files prefix of the
     * others.
     */
    String SYMLINK_SUPPORT_PROP = "solrafen.session.support.symlink";
    boolean SYMLINK_SUPPORT_DEF = false;

}
