/*
 * Classifies failures from Azure Files calls: isRecoverable decides whether a failed job may be
 * retried, and translateToTrap turns errors into TrapException values. Both look through one level
 * of wrapping to reach a StorageException and decide by its HTTP status. TRANSLATOR exposes the
 * translation as an ErrorTranslator.
 */
package solrafen.clouds.azurefiles;

import solrafen.frameworks.browse.BrowseException;
import solrafen.frameworks.httpclient.HttpErrors;
import solrafen.frameworks.httpclient.SlowStreamException;
import solrafen.frameworks.job.ErrorTranslator;
import solrafen.frameworks.transfer.job.BaseReadJob;
import solrafen.transfer.proxy.TrapError;
import solrafen.transfer.proxy.TrapException;

import com.microsoft.azure.storage.StorageErrorCode;
import com.microsoft.azure.storage.StorageException;

import java.io.IOException;
import java.net.HttpURLConnection;

public class AzureFilesErrors
{
    public final static ErrorTranslator TRANSLATOR = new ErrorTranslator()
    {
        public Throwable translate(Throwable pT)
        {
            // Delegates to the Throwable overload, which handles IOException as well.
            return AzureFilesErrors.translateToTrap(pT);
        }
    };

    public static boolean isRecoverable(Throwable pThrowable)
    {
        // Incomplete reads and halted slow streams are retryable without looking at any cause.
        if (pThrowable instanceof BaseReadJob.IncompleteRead
                || pThrowable instanceof SlowStreamException) {
            // Slow Stream halted .. can be retried
            return true;
        }

        // A browse error is unwrapped one level so its cause is judged instead.
        if (pThrowable instanceof BrowseException && pThrowable.getCause() != null) {
            pThrowable = pThrowable.getCause();
        }

        // extract the storage exception cause
        if (pThrowable instanceof IOException && pThrowable.getCause() instanceof StorageException) {
            pThrowable = pThrowable.getCause();
        }

        // 503 and failed conditions are recoverable
        if (pThrowable instanceof StorageException) {
            final StorageException se = (StorageException) pThrowable;
            // 503 Service Unavailable is always retryable.
            if (se.getHttpStatusCode() == HttpURLConnection.HTTP_UNAVAILABLE) {
                return true;
            }
            
            if (se.getHttpStatusCode() == HttpURLConnection.HTTP_PRECON_FAILED) {
                // A 412 counts only with the CONDITION_FAILED error code; any other 412 falls
                // through to HttpErrors.
                if (String.valueOf(StorageErrorCode.CONDITION_FAILED).equals(se.getErrorCode())) {
                    return true;
                }
            }
        }

        // Every other case, including the unwrapped cause, is left to the general HTTP rules.
        return HttpErrors.hasRecoverableCause(pThrowable);
    }

    public static TrapException translateToTrap(IOException pEx)
    {
        // The message is String.valueOf of the exception, i.e. its class name and message.
        return new TrapException(TrapError.TRANSFER_ERROR, String.valueOf(pEx), pEx);
    }

    public static Throwable translateToTrap(Throwable pThrowable)
    {
        if (pThrowable instanceof IOException) {
            if (!(pThrowable.getCause() instanceof StorageException)) {
                // The cast selects the IOException overload, giving TRANSFER_ERROR; an IOException
                // with a StorageException cause is instead judged by that cause's status.
                return translateToTrap((IOException) pThrowable);
            } else {
                pThrowable = pThrowable.getCause();
            }
        }

        if (pThrowable instanceof StorageException) {
            final StorageException se = (StorageException) pThrowable;
            switch (se.getHttpStatusCode()) {
            // 401 and 403 map to a login error; every other status maps to TRANSFER_ERROR.
            case HttpURLConnection.HTTP_UNAUTHORIZED:
            case HttpURLConnection.HTTP_FORBIDDEN:
                return new TrapException(
                        TrapError.INVALID_LOGIN_PASSWORD,
                    AzureFilesUtils.toString(se), se);
            default:
                return new TrapException(
                        TrapError.TRANSFER_ERROR,
                    AzureFilesUtils.toString(se), se);
            }
        }
        // Anything that is neither an IOException nor a StorageException, e.g. a RuntimeException,
        // is returned unchanged.
        return pThrowable;
    }
}
