/*
 * As an IOException it passes through stream APIs unchanged, and hasRecoverableCause finds it
 * anywhere in a cause chain.
 */
package solrafen.frameworks.httpclient;

import java.io.IOException;

/**
 * A stream was halted because no byte moved on it for too long. Worth a retry.
 */
public class SlowStreamException extends IOException
{
    public SlowStreamException(String pMessage, Throwable pCause)
    {
        super(pMessage, pCause);
    }
}
