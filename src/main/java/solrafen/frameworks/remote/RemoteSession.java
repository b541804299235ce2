/*
 * Describes a storage connection: connect, check its state and capabilities, disconnect, and open
 * browse sessions on it.
 */
package solrafen.frameworks.remote;

import solrafen.frameworks.browse.AbstractBrowseSession;

/**
 * A connection to a remote storage.
 */
public interface RemoteSession
{
    /**
     * What a storage supports beyond plain reads and writes.
     */
    interface Capabilities
    {
        boolean supportMetadata();

        boolean hasMultipartUploadSupport();
    }

    void connect() throws Exception;

    /**
     * @return true once disconnected
     */
    boolean disconnect();

    boolean isConnected();

    Capabilities getCapabilities();

    AbstractBrowseSession createBrowseSession();
}
