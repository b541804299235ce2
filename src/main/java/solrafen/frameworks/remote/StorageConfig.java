/*
 * Groups the transfer settings and the optional HTTP client settings that a storage connector
 * reads.
 */
package solrafen.frameworks.remote;

import solrafen.frameworks.httpclient.HttpClientConfig;
import solrafen.frameworks.transfer.TransferConfig;

/**
 * Settings of a storage connector.
 */
public interface StorageConfig
{
    TransferConfig getTransferConfig();

    /**
     * @return the HTTP client settings, null when the storage has its own client
     */
    HttpClientConfig getHttpConfig();
}
