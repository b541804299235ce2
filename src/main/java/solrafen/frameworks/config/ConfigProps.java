/*
 * Wraps a Properties object and reads typed values from it. Each value is trimmed, and an absent
 * key is treated like an empty or blank value: both return the caller's default. A value that is
 * present but malformed is never defaulted; the boolean, int and byte-size readers throw
 * IllegalArgumentException naming the key and the value. A null Properties is replaced by an empty
 * one, so every read then gives its default.
 */
package solrafen.frameworks.config;

import java.util.Properties;

/**
 * Typed read access to settings. A key that is absent, or whose value is blank, gives the default.
 */
public class ConfigProps
{
    private final Properties mProps;

    public ConfigProps(Properties pProps)
    {
        mProps = pProps == null ? new Properties() : pProps;
    }

    private String getValue(String pKey)
    {
        String value = mProps.getProperty(pKey);
        if (value == null) {
            return null;
        }
        value = value.trim();
        // Because the value is trimmed here, " 4k " reads as "4k" in every typed getter.
        return value.isEmpty() ? null : value;
    }

    public String getStringProperty(String pKey, String pDefault)
    {
        String value = getValue(pKey);
        return value == null ? pDefault : value;
    }

    /**
     * Only "true" and "false" (any case) are accepted.
     */
    public boolean getBoolProperty(String pKey, boolean pDefault)
    {
        String value = getValue(pKey);
        if (value == null) {
            return pDefault;
        }
        if ("true".equalsIgnoreCase(value)) {
            return true;
        }
        if ("false".equalsIgnoreCase(value)) {
            return false;
        }
        throw new IllegalArgumentException("Need true or false for [" + pKey + "], not [" + value + "]");
    }

    public int getIntProperty(String pKey, int pDefault)
    {
        String value = getValue(pKey);
        if (value == null) {
            return pDefault;
        }
        try {
            // A value outside the int range fails here too, for example "3000000000".
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Need an int value for [" + pKey + "], not [" + value + "]", e);
        }
    }

    /**
     * A byte count, either plain ("131072") or with a 1024-based suffix k, m or g in any case ("128k",
     * "4M", "1g").
     */
    public long getByteSizeProperty(String pKey, long pDefault)
    {
        String value = getValue(pKey);
        if (value == null) {
            return pDefault;
        }
        long factor = 1L;
        String digits = value;
        // getValue never returns an empty string, so the last character always exists.
        switch (Character.toLowerCase(value.charAt(value.length() - 1))) {
        case 'k':
            factor = 1024L;
            break;
        case 'm':
            factor = 1024L * 1024L;
            break;
        case 'g':
            factor = 1024L * 1024L * 1024L;
            break;
        default:
        }
        if (factor > 1L) {
            // The digits are trimmed again, so "128 k" works; "4M" gives 4 × 1048576 = 4194304.
            digits = value.substring(0, value.length() - 1).trim();
        }
        try {
            // multiplyExact turns an overflow such as "9000000000g" into an ArithmeticException,
            // which becomes the IllegalArgumentException. A negative count such as "-1k" parses
            // and gives -1024.
            return Math.multiplyExact(Long.parseLong(digits), factor);
        } catch (NumberFormatException | ArithmeticException e) {
            throw new IllegalArgumentException("Need a byte size for [" + pKey + "], not [" + value + "]", e);
        }
    }
}
