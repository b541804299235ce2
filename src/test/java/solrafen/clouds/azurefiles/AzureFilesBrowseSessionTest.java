/*
 * Checks how AzureFilesBrowseSession.toBrowseException maps storage, SMB and plain Java exceptions
 * to BrowseErrCode values, whether thrown alone or wrapped in UnexpectedAzureFilesException. It
 * also checks that the operation name changes the mapping for conflicts. The helpers build a
 * storage exception from an HTTP status and error code and an SMB exception from an NtStatus, and
 * code returns only the mapped error code.
 */
package solrafen.clouds.azurefiles;

import static org.junit.jupiter.api.Assertions.*;
import static solrafen.frameworks.browse.BrowseErrCode.*;

import solrafen.frameworks.browse.BrowseErrCode;
import solrafen.frameworks.browse.BrowseException;

import com.hierynomus.mserref.NtStatus;
import com.hierynomus.mssmb2.SMB2MessageCommandCode;
import com.hierynomus.mssmb2.SMBApiException;
import com.microsoft.azure.storage.StorageException;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.junit.jupiter.api.Test;

class AzureFilesBrowseSessionTest
{
    /**
     * Constructed with null, so the mapping runs without any connection.
     */
    private final AzureFilesBrowseSession mSession = new AzureFilesBrowseSession(null);

    private BrowseErrCode code(String pOperation, Exception pEx)
    {
        BrowseException result = mSession.toBrowseException(pOperation, pEx);
        return result.getBrowseErrCode();
    }

    private static StorageException storage(int pStatus, String pErrorCode)
    {
        // Arguments are error code, message and HTTP status, with no extended info and no inner
        // exception.
        return new StorageException(pErrorCode, "status " + pStatus, pStatus, null, null);
    }

    private static SMBApiException smb(NtStatus pStatus)
    {
        // Uses the status's numeric value, and the command code is the same for every case.
        return new SMBApiException(pStatus.getValue(), SMB2MessageCommandCode.SMB2_SET_INFO, "smb", null);
    }

    @Test
    void mapsStorageStatusesAndKeepsCause()
    {
        StorageException notFound = storage(404, "ResourceNotFound");
        BrowseException result = mSession.toBrowseException("remoteLs", notFound);
        assertEquals(NO_SUCH_FILE_OR_DIRECTORY, result.getBrowseErrCode());
        // The original exception stays reachable as the cause.
        assertSame(notFound, result.getCause());
        assertEquals(NO_SUCH_FILE_OR_DIRECTORY, code("remoteMkdir", storage(404, "ParentNotFound")));
        // A plain FileNotFoundException maps like a 404.
        assertEquals(NO_SUCH_FILE_OR_DIRECTORY, code("remoteStat", new FileNotFoundException("gone")));
        assertEquals(SESSION_AUTHENTICATION_FAILURE, code("remoteLs", storage(403, "AuthenticationFailed")));
        assertEquals(SESSION_AUTHENTICATION_FAILURE, code("remoteRm", storage(401, "Unauthorized")));
        // Any other status falls to IO_ERROR.
        assertEquals(IO_ERROR, code("remoteLs", storage(500, "InternalError")));
    }

    @Test
    void mapsConflictsByOperationAndErrorCode()
    {
        // A 412 or 409 existence conflict means PATH_ALREADY_EXISTS only for remoteMkdir, and
        // IO_ERROR for remoteCreate.
        assertEquals(PATH_ALREADY_EXISTS, code("remoteMkdir", storage(412, "ConditionNotMet")));
        assertEquals(IO_ERROR, code("remoteCreate", storage(412, "ConditionNotMet")));
        assertEquals(PATH_ALREADY_EXISTS, code("remoteMkdir", storage(409, "ResourceAlreadyExists")));
        assertEquals(IO_ERROR, code("remoteCreate", storage(409, "ResourceAlreadyExists")));
        // DirectoryNotEmpty maps from the error code whatever the operation.
        assertEquals(DIRECTORY_NOT_EMPTY, code("remoteRm", storage(409, "DirectoryNotEmpty")));
        assertEquals(DIRECTORY_NOT_EMPTY, code("remoteMkdir", storage(409, "DirectoryNotEmpty")));
    }

    @Test
    void mapsOnlySmbAccessDeniedToAuthentication()
    {
        assertEquals(SESSION_AUTHENTICATION_FAILURE, code("remoteMv", smb(NtStatus.STATUS_ACCESS_DENIED)));
        // Other SMB statuses, even a name collision, give IO_ERROR.
        assertEquals(IO_ERROR, code("remoteMv", smb(NtStatus.STATUS_OBJECT_NAME_COLLISION)));
    }

    @Test
    void unwrapsUnexpectedExceptionsAndFallsBack()
    {
        // The wrapper's cause is mapped as if it were thrown directly.
        assertEquals(SESSION_AUTHENTICATION_FAILURE,
                code("remoteCp", new UnexpectedAzureFilesException("x", smb(NtStatus.STATUS_ACCESS_DENIED))));
        assertEquals(DIRECTORY_NOT_EMPTY,
                code("remoteRm", new UnexpectedAzureFilesException("x", storage(409, "DirectoryNotEmpty"))));
        BrowseException browse = new BrowseException(NO_SUCH_FILE_OR_DIRECTORY, "remoteRm");
        // A BrowseException cause is returned as the same instance, not rebuilt.
        assertSame(browse, mSession.toBrowseException("remoteRm", new UnexpectedAzureFilesException("x", browse)));
        // An Error cause still gives IO_ERROR.
        assertEquals(IO_ERROR, code("remoteRead", new UnexpectedAzureFilesException("x", new OutOfMemoryError())));
        assertEquals(IO_ERROR, code("remoteMv", new IOException("reset")));
        // An unknown runtime exception gives SESSION_OPERATION_ERROR, unlike an IOException.
        assertEquals(SESSION_OPERATION_ERROR, code("remoteLs", new IllegalStateException("odd")));
    }
}
