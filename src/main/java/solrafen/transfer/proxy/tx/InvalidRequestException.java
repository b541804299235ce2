/*
 * Carries a TrapError, message and cause up to TrapException unchanged. UploadStrategy throws it
 * with INVALID_REQUEST for a size or section that a single put cannot take.
 */
package solrafen.transfer.proxy.tx;

import solrafen.transfer.proxy.TrapError;
import solrafen.transfer.proxy.TrapException;

/**
 * A request the session cannot serve: bad settings, wrong credentials, a refused transfer.
 */
public class InvalidRequestException extends TrapException
{
    private static final long serialVersionUID = 1L;

    public InvalidRequestException(TrapError pError, String pMessage, Throwable pCause)
    {
        super(pError, pMessage, pCause);
    }
}
