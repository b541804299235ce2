package solrafen.clouds.azurefiles.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import solrafen.clouds.azurefiles.AzureFilesConnector;
import solrafen.frameworks.browse.BrowseErrCode;
import solrafen.frameworks.browse.BrowseException;
import solrafen.frameworks.job.BaseJob;

import com.microsoft.azure.storage.StorageException;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class AzureFilesRetryHandlerTest
{
    private static StorageException unavailable(String pCode)
    {
        return new StorageException(pCode, "unavailable", 503, null, null);
    }

    @Test
    void retriesRecoverableErrorsUpToTheMaxCount() throws Exception
    {
        AzureFilesConnector connector = new AzureFilesConnector();
        connector.getServiceConfig().setJobsMaxRetryCount(2);
        AzureFilesRetryHandler handler = new AzureFilesRetryHandler(connector);
        StorageException busy = unavailable("ServerBusy");
        assertFalse(handler.retryRequest(busy, 3));
        assertFalse(handler.retryRequest(new StorageException("ResourceNotFound", "gone", 404, null, null), 1));
        AtomicInteger calls = new AtomicInteger();
        Callable<String> task = () -> {
            if (calls.incrementAndGet() < 3) {
                throw unavailable("ServiceUnavailable");
            }
            return "done";
        };
        long start = System.nanoTime();
        assertEquals("done", BaseJob.asCallable(task, handler).call());
        assertTrue(System.nanoTime() - start < 400_000_000L, "no back-off but for ServerBusy");
        connector.getServiceConfig().setJobsMaxRetryCount(0);
        calls.set(-5);
        assertThrows(StorageException.class, BaseJob.asCallable(task, handler)::call);
        assertEquals(-4, calls.get());
    }

    @Test
    void serverBusyBacksOff()
    {
        AzureFilesRetryHandler handler = new AzureFilesRetryHandler(new AzureFilesConnector());
        long start = System.nanoTime();
        assertTrue(handler.retryRequest(new BrowseException(BrowseErrCode.IO_ERROR, "ls", unavailable("ServerBusy")), 1));
        assertTrue(System.nanoTime() - start >= 500_000_000L);
    }
}
