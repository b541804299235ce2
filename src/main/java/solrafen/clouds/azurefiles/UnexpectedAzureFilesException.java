/*
 * An IOException with a message and cause, which AzureFilesUtils.unwrapIO turns back into that
 * cause.
 */
package solrafen.clouds.azurefiles;

import java.io.IOException;

public class UnexpectedAzureFilesException extends IOException
{
    public UnexpectedAzureFilesException(String pMessage, Throwable pCause)
    {
        super(pMessage, pCause);
    }

}
