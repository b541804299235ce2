package solrafen.frameworks.transfer.proc;

import java.io.InputStream;
import java.util.concurrent.Callable;

/**
 * A call that writes a stream to the storage. The stream is set before each call, so a retried
 * call writes the same bytes again.
 */
public interface WriteCall<T> extends Callable<T>
{
    T call() throws Exception;

    void setStream(InputStream pStream);
}
