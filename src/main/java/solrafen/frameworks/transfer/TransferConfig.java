/*
 * Holds the upload part size and gathering policy for a storage, following BaseConfig's life
 * cycle: initFrom reads them, doUpdateFrom changes them from later properties, and doToProperties
 * writes them back. Each step calls the superclass first so BaseConfig's own settings are handled
 * too.
 */
package solrafen.frameworks.transfer;

import solrafen.frameworks.config.BaseConfig;
import solrafen.frameworks.config.ConfigProps;

import java.util.Properties;

/**
 * Upload settings of a storage: the part size and how bytes are gathered into parts.
 */
public class TransferConfig extends BaseConfig
{
    public static final String UPLOAD_PART_SIZE_PROP = "solrafen.transfer.upload.part-size";
    /**
     * 4 MiB (4 × 1024 × 1024 = 4194304 bytes), used when the property is absent at init.
     */
    public static final long UPLOAD_PART_SIZE_DEF = 4L * 1024L * 1024L;
    public static final String GATHERING_POLICY_PROP = "solrafen.transfer.upload.gathering-policy";
    public static final GatheringPolicy GATHERING_POLICY_DEF = GatheringPolicy.FIXED_SIZE;

    private long mUploadPartSize;
    private GatheringPolicy mGatheringPolicy;

    public TransferConfig(Properties pProps)
    {
        super(pProps);
    }

    @Override
    protected void initFrom(ConfigProps pProps)
    {
        super.initFrom(pProps);
        // An absent property falls back to the default constants.
        mUploadPartSize = pProps.getByteSizeProperty(UPLOAD_PART_SIZE_PROP, UPLOAD_PART_SIZE_DEF);
        mGatheringPolicy = toPolicy(pProps.getStringProperty(GATHERING_POLICY_PROP, GATHERING_POLICY_DEF.name()));
    }

    @Override
    protected void doUpdateFrom(ConfigProps pProps)
    {
        super.doUpdateFrom(pProps);
        // On update the current value is the fallback, so a property missing from pProps leaves
        // the setting as it was instead of resetting it to the default.
        mUploadPartSize = pProps.getByteSizeProperty(UPLOAD_PART_SIZE_PROP, getUploadPartSize());
        mGatheringPolicy = toPolicy(pProps.getStringProperty(GATHERING_POLICY_PROP, getGatheringPolicy().name()));
    }

    @Override
    protected void doToProperties(Properties pProps)
    {
        super.doToProperties(pProps);
        // Written as the plain number of bytes and the enum name, the forms initFrom and
        // doUpdateFrom parse.
        pProps.setProperty(UPLOAD_PART_SIZE_PROP, String.valueOf(getUploadPartSize()));
        pProps.setProperty(GATHERING_POLICY_PROP, getGatheringPolicy().name());
    }

    private static GatheringPolicy toPolicy(String pValue)
    {
        try {
            // Upper-cased first, so "fixed_size" also matches FIXED_SIZE; an unknown name is
            // rethrown with the property name, keeping the original exception as the cause.
            return GatheringPolicy.valueOf(pValue.toUpperCase());
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Unknown gathering policy [" + pValue + "] for [" + GATHERING_POLICY_PROP + "]", e);
        }
    }

    public long getUploadPartSize()
    {
        return mUploadPartSize;
    }

    public void setUploadPartSize(long pUploadPartSize)
    {
        mUploadPartSize = pUploadPartSize;
    }

    public GatheringPolicy getGatheringPolicy()
    {
        return mGatheringPolicy;
    }

    public void setGatheringPolicy(GatheringPolicy pGatheringPolicy)
    {
        mGatheringPolicy = pGatheringPolicy;
    }

    @Override
    public TransferConfig clone()
    {
        // Relies on BaseConfig.clone returning a TransferConfig; the fields here are a long and an
        // enum, so the copy shares nothing mutable from this class.
        return (TransferConfig) super.clone();
    }
}
