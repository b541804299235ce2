/*
 * Checks AzureFilesErrors.isRecoverable, which sorts failures into recoverable or not, and
 * TRANSLATOR, which turns storage failures into TrapExceptions carrying a TrapError. error casts
 * the translation, so it suits only inputs the translator converts.
 */
package solrafen.clouds.azurefiles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static solrafen.clouds.azurefiles.AzureFilesErrors.TRANSLATOR;
import static solrafen.clouds.azurefiles.AzureFilesErrors.isRecoverable;

import solrafen.frameworks.browse.BrowseErrCode;
import solrafen.frameworks.browse.BrowseException;
import solrafen.frameworks.httpclient.SlowStreamException;
import solrafen.frameworks.transfer.job.BaseReadJob;
import solrafen.transfer.proxy.TrapError;
import solrafen.transfer.proxy.TrapException;

import com.microsoft.azure.storage.StorageErrorCode;
import com.microsoft.azure.storage.StorageException;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.junit.jupiter.api.Test;

class AzureFilesErrorsTest
{
    static StorageException storage(int pStatus, String pCode)
    {
        return new StorageException(pCode, "failed", pStatus, null, null);
    }

    private static TrapError error(Throwable pThrowable)
    {
        return ((TrapException) TRANSLATOR.translate(pThrowable)).getError();
    }

    @Test
    void recoverable()
    {
        // Short reads and slow streams count as recoverable without any storage status.
        assertTrue(isRecoverable(new BaseReadJob.IncompleteRead("short")));
        assertTrue(isRecoverable(new SlowStreamException("slow", null)));
        assertTrue(isRecoverable(storage(503, "ServerBusy")));
        // Causes are searched through wrappers: a 503 under an IOException under a BrowseException
        // is found.
        assertTrue(isRecoverable(new BrowseException(BrowseErrCode.IO_ERROR, "ls", new IOException(storage(503, "x")))));
        // A 412 is recoverable only with the condition-failed error code, and LeaseIdMissing is
        // not.
        assertTrue(isRecoverable(storage(412, StorageErrorCode.CONDITION_FAILED.toString())));
        // A socket timeout inside an IOException is recoverable, while a bare IOException is not.
        assertTrue(isRecoverable(new IOException(new SocketTimeoutException("read"))));
        assertFalse(isRecoverable(storage(412, "LeaseIdMissing")));
        assertFalse(isRecoverable(new BrowseException(BrowseErrCode.IO_ERROR, "ls", storage(404, "ResourceNotFound"))));
        assertFalse(isRecoverable(new IOException("disk full")));
    }

    @Test
    void translateToTrap()
    {
        assertEquals(TrapError.INVALID_LOGIN_PASSWORD, error(storage(403, "AuthenticationFailed")));
        // 401 and 403 give INVALID_LOGIN_PASSWORD, also when wrapped in an IOException.
        assertEquals(TrapError.INVALID_LOGIN_PASSWORD, error(new IOException(storage(401, "x"))));
        assertEquals(TrapError.TRANSFER_ERROR, error(storage(500, "InternalError")));
        // An IOException is a TRANSFER_ERROR even when its cause is not a storage failure.
        assertEquals(TrapError.TRANSFER_ERROR, error(new IOException("x", new IllegalStateException())));
        RuntimeException other = new IllegalStateException();
        // Other runtime exceptions come back as the same instance, untranslated.
        assertSame(other, TRANSLATOR.translate(other));
    }
}
