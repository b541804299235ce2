package solrafen.frameworks.transfer.proc;

import solrafen.clouds.storage.AbstractConnector;
import solrafen.frameworks.job.ErrorTranslator;

import java.io.InputStream;
import java.net.URI;

/**
 * Writes a whole file in a single put. Subclasses implement {@link WriteCall#call()}.
 */
public abstract class UploadFileCall<V, E extends Exception>
{
    private final AbstractConnector<V, E> mConnector;
    private final ErrorTranslator mTranslator;
    private final URI mUri;
    private final long mSize;
    private InputStream mStream;

    protected UploadFileCall(AbstractConnector<V, E> pConnector, ErrorTranslator pTranslator, URI pUri, long pSize)
    {
        mConnector = pConnector;
        mTranslator = pTranslator;
        mUri = pUri;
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

    protected URI getUri()
    {
        return mUri;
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
        return getClass().getSimpleName() + "[" + (mUri == null ? null : mUri.getPath()) + ", size=" + mSize + "]";
    }
}
