/*
 * Describes what a storage accepts for uploads as getters only, with no state of its own;
 * implementations supply the limits, and callers check sizes and part counts against them.
 */
package solrafen.frameworks.transfer;

/**
 * What a storage accepts for uploads: the sizes of single puts and parts, and how many parts.
 */
public interface StorageSpec
{
    long getMaximumPutSize();

    boolean hasMultipartSupport();

    /**
     * True when the parts of one upload may differ in size.
     */
    boolean isDynamicPartAllowed();

    long getMinimumPartSize();

    long getMaximumPartSize();

    int getMaximumPartCount();

    long getMaximumFileSize();
}
