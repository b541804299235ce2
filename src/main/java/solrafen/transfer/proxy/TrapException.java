package solrafen.transfer.proxy;

/**
 * A failure of a trap session, with the error told to its client.
 */
public class TrapException extends Exception
{
    private static final long serialVersionUID = 1L;

    private final TrapError mError;

    public TrapException(TrapError pError, String pMessage, Throwable pCause)
    {
        super(pMessage, pCause);
        mError = pError;
    }

    public TrapError getError()
    {
        return mError;
    }
}
