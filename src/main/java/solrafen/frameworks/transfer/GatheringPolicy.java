package solrafen.frameworks.transfer;

/**
 * How the bytes of a multipart upload are gathered into parts.
 */
public enum GatheringPolicy
{
    /**
     * Every part has the configured part size, the last one excepted.
     */
    FIXED_SIZE,
    /**
     * The part size grows with the transfer so the parts fit the storage's maximum part count: a
     * known size is divided into at most that many parts, an unknown one doubles its part size each
     * time a sixteenth of the count is used.
     */
    DYNAMIC
}
