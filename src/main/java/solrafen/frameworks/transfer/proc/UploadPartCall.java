package solrafen.frameworks.transfer.proc;

import solrafen.clouds.storage.AbstractConnector;
import solrafen.frameworks.job.ErrorTranslator;

import java.io.InputStream;

/**
 * Writes one part of a multipart upload. Subclasses implement {@link WriteCall#call()} and give
 * the upload its type.
 */
public abstract class UploadPartCall<V, E extends Exception>
{
    private final AbstractConnector<V, E> mConnector;
    private final ErrorTranslator mTranslator;
    private final Object mUpload;
    private final int mPartIndex;
    private final long mSize;
    private InputStream mStream;

    protected UploadPartCall(AbstractConnector<V, E> pConnector, ErrorTranslator pTranslator, Object pUpload,
            int pPartIndex, long pSize)
    {
        mConnector = pConnector;
        mTranslator = pTranslator;
        mUpload = pUpload;
        mPartIndex = pPartIndex;
        mSize = pSize;
    }

    protected AbstractConnector<V, E> getConnector()
    {
        return mConnector;
    }

    protected ErrorTranslator getErrorTranslator()
    {
        return mTranslator;
    }

    protected Object getUpload()
    {
        return mUpload;
    }

    protected int getPartIndex()
    {
        return mPartIndex;
    }

    protected long getSize()
    {
        return mSize;
    }

    protected InputStream getStream()
    {
        return mStream;
    }

    public void setStream(InputStream pStream)
    {
        mStream = pStream;
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "[part=" + mPartIndex + ", size=" + mSize + "]";
    }
}
