/*
 * Read-only totals shared by a listing and a computed usage result, so callers can report either
 * one the same way.
 */
package solrafen.frameworks.browse;

/**
 * Disk usage of a path: the bytes of its files and how many files and directories it holds.
 */
public interface HasDu
{
    long getBytes();

    long getFileCount();

    long getDirectoryCount();
}
