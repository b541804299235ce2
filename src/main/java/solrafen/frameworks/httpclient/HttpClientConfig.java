package solrafen.frameworks.httpclient;

/**
 * Settings of the HTTP client a storage connects with. A storage that talks through its SDK's own
 * client, like Azure Files, has none (its StorageConfig returns null).
 */
public interface HttpClientConfig
{
}
