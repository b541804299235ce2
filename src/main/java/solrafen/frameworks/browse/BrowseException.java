/*
 * A checked exception that carries a BrowseErrCode beside its message and optional cause. The
 * two-argument constructor delegates with a null cause, so both constructors set the code the same
 * way.
 */
package solrafen.frameworks.browse;

/**
 * A failed browse request, with the code that tells the client what went wrong.
 */
public class BrowseException extends Exception
{
    private final BrowseErrCode mBrowseErrCode;

    public BrowseException(BrowseErrCode pBrowseErrCode, String pMessage)
    {
        this(pBrowseErrCode, pMessage, null);
    }

    public BrowseException(BrowseErrCode pBrowseErrCode, String pMessage, Throwable pCause)
    {
        super(pMessage, pCause);
        mBrowseErrCode = pBrowseErrCode;
    }

    public BrowseErrCode getBrowseErrCode()
    {
        return mBrowseErrCode;
    }
}
