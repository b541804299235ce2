/*
 * Converts file times between StatTimes and string metadata maps, so the times survive a round
 * trip through a storage's metadata. toMetaData writes each known time as decimal millis under its
 * own name, and fromMetaData parses them back, taking a missing or unparsable entry as 0. In both
 * directions a set of times that are all unknown maps to null, never to an empty map or an
 * all-zero StatTimes.
 */
package solrafen.clouds.storage;

import solrafen.frameworks.io.StatTimes;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the times of a file in storage metadata, as decimal millis under names that are valid
 * metadata names (C# identifiers, as Azure wants).
 */
public class StorageMetaData
{
    private static final Logger sLog = LoggerFactory.getLogger(StorageMetaData.class);

    public static final String META_MTIME = "SolrafenMtime";
    public static final String META_ATIME = "SolrafenAtime";
    public static final String META_CTIME = "SolrafenCtime";

    private StorageMetaData()
    {
    }

    /**
     * A missing or unreadable value is 0 (unknown).
     */
    private static long getTime(Map<String, String> pMeta, String pKey)
    {
        String value = pMeta.get(pKey);
        if (value == null) {
            return 0L;
        }
        try {
            // Surrounding whitespace is allowed: " 42 " reads as 42, while "42ms" reaches the
            // catch and gives 0.
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            sLog.warn("Ignoring metadata [" + pKey + "] with value [" + value + "]");
            return 0L;
        }
    }

    /**
     * @return the times kept in pMeta, null when it holds none
     */
    public static StatTimes fromMetaData(Map<String, String> pMeta)
    {
        if (pMeta == null) {
            return null;
        }
        long mtime = getTime(pMeta, META_MTIME);
        long atime = getTime(pMeta, META_ATIME);
        long ctime = getTime(pMeta, META_CTIME);
        // A zero or negative time counts as unknown, so metadata holding only "0" values gives
        // null, the same as metadata without these names.
        if (mtime <= 0 && atime <= 0 && ctime <= 0) {
            return null;
        }
        return new StatTimes(mtime, atime, ctime);
    }

    /**
     * Puts the known (> 0) times of pTimes into pMeta, or into a new map when pMeta is null.
     *
     * @return the map written, null when pTimes holds no known time
     */
    public static Map<String, String> toMetaData(StatTimes pTimes, Map<String, String> pMeta)
    {
        if (pTimes == null || (pTimes.getLastModifiedTime() <= 0 && pTimes.getAccessTime() <= 0
                && pTimes.getCreationTime() <= 0)) {
            return null;
        }
        // A given map is written in place and returned with its other entries kept. With
        // StatTimes(5, 0, 7) only the mtime and ctime names are put, and an atime already in the
        // map stays untouched.
        Map<String, String> result = pMeta == null ? new HashMap<String, String>() : pMeta;
        if (pTimes.getLastModifiedTime() > 0) {
            result.put(META_MTIME, String.valueOf(pTimes.getLastModifiedTime()));
        }
        if (pTimes.getAccessTime() > 0) {
            result.put(META_ATIME, String.valueOf(pTimes.getAccessTime()));
        }
        if (pTimes.getCreationTime() > 0) {
            result.put(META_CTIME, String.valueOf(pTimes.getCreationTime()));
        }
        return result;
    }
}
