/*
 * Decides whether a failure is worth a retry by walking its cause chain one throwable at a time.
 * It checks each throwable's type and, for a plain SocketException, its message text.
 */
package solrafen.frameworks.httpclient;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Locale;

public class HttpErrors
{
    private HttpErrors()
    {
    }

    /**
     * True when pThrowable or one of its causes is a network failure worth a retry: a socket
     * time-out, a refused, reset or broken connection, no route to the host, or a halted slow
     * stream.
     */
    public static boolean hasRecoverableCause(Throwable pThrowable)
    {
        // the depth limit guards against cause cycles
        Throwable t = pThrowable;
        // At most 32 throwables of the chain are examined, so a recoverable cause deeper than that
        // is not found.
        for (int depth = 0; t != null && depth < 32; depth++, t = t.getCause()) {
            if (t instanceof SlowStreamException
                    || t instanceof SocketTimeoutException
                    || t instanceof ConnectException
                    || t instanceof NoRouteToHostException) {
                return true;
            }
            // A plain SocketException is judged by its message because its type alone does not say
            // which failure occurred. Lower-casing with Locale.ROOT makes the match independent of
            // the default locale.
            if (t instanceof SocketException && t.getMessage() != null) {
                String msg = t.getMessage().toLowerCase(Locale.ROOT);
                if (msg.contains("reset") || msg.contains("broken pipe") || msg.contains("refused")
                        || msg.contains("end of file")) {
                    return true;
                }
            }
        }
        return false;
    }
}
