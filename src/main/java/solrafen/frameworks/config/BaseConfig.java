/*
 * Base of the settings objects. The constructor wraps the raw properties in ConfigProps and hands
 * them to initFrom. updateFrom applies a later set of properties through two hooks in a fixed
 * order, and toProperties writes the settings out through a third hook. Every hook is empty here,
 * so a subclass overrides only what it holds.
 */
package solrafen.frameworks.config;

import java.util.Properties;

/**
 * Settings read from properties. Subclasses read their keys in initFrom (defaults for absent keys)
 * and doUpdateFrom (current values for absent keys), and write them in doToProperties.
 */
public abstract class BaseConfig implements Cloneable
{
    public static void addAllProperties(Properties pFrom, Properties pTo)
    {
        // Copies string keys and values only, including those pFrom inherits from its defaults,
        // and overwrites a key that pTo already has.
        for (String key : pFrom.stringPropertyNames()) {
            pTo.setProperty(key, pFrom.getProperty(key));
        }
    }

    public BaseConfig(Properties pProps)
    {
        // initFrom is called from the constructor, so a subclass override runs before that
        // subclass's field initializers and constructor body, and those initializers may overwrite
        // fields it set.
        initFrom(new ConfigProps(pProps));
    }

    protected void initFrom(ConfigProps pProps)
    {
        // nothing of its own to read
    }

    /**
     * Applies the keys present in pProps, then lets the config follow up (doUpdatedFrom).
     */
    public void updateFrom(ConfigProps pProps)
    {
        doUpdateFrom(pProps);
        doUpdatedFrom(pProps);
    }

    protected void doUpdateFrom(ConfigProps pProps)
    {
        // nothing of its own to update
    }

    /**
     * Called once doUpdateFrom has run, e.g. to update nested configs.
     */
    protected void doUpdatedFrom(ConfigProps pProps)
    {
        // nothing of its own to follow up
    }

    public Properties toProperties()
    {
        Properties result = new Properties();
        doToProperties(result);
        return result;
    }

    protected void doToProperties(Properties pProps)
    {
        // nothing of its own to write
    }

    /**
     * A field by field copy; subclasses copy their mutable members.
     */
    public BaseConfig clone()
    {
        try {
            return (BaseConfig) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e); // never, this class is Cloneable
        }
    }
}
