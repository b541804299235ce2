/*
 * Turns a job's execute into a call that repeats on failure as long as the retry handler agrees,
 * and maps failures through an ErrorTranslator. Each call builds a fresh retrying callable, so the
 * count of failed runs starts again from zero on every call.
 */
package solrafen.frameworks.job;

import java.util.concurrent.Callable;

/**
 * A job whose execute() runs again while its retry handler asks for it.
 */
public abstract class BaseJob<V> implements AsJob<V>
{
    /**
     * Calls pTask and, after each failure, asks pHandler whether to call it again. The last failure
     * is thrown as it is. A null handler means no retry.
     */
    public static <V> Callable<V> asCallable(Callable<V> pTask, JobRetryHandler pHandler)
    {
        return () -> {
            int execCount = 0;
            while (true) {
                try {
                    return pTask.call();
                } catch (Exception e) {
                    execCount++;
                    // Example: a handler that answers true while pExecCount is below 3 lets the
                    // task run three times, and the third failure is thrown.
                    if (pHandler == null || !pHandler.retryRequest(e, execCount)) {
                        throw e;
                    }
                }
            }
        };
    }

    /**
     * The failure pTranslator makes of pEx: an Exception is returned, an Error thrown; pEx itself
     * without a translator or an answer of another kind.
     */
    public static Exception translate(ErrorTranslator pTranslator, Exception pEx)
    {
        Throwable t = pTranslator == null ? pEx : pTranslator.translate(pEx);
        if (t instanceof Exception) {
            return (Exception) t;
        }
        if (t instanceof Error) {
            throw (Error) t;
        }
        // Reached when the translator gives null or a Throwable that is neither an Exception nor
        // an Error.
        return pEx;
    }

    private final JobRetryHandler mRetryHandler;

    protected BaseJob(JobRetryHandler pRetryHandler)
    {
        mRetryHandler = pRetryHandler;
    }

    public V call() throws Exception
    {
        return asCallable(this::execute, mRetryHandler).call();
    }

    protected abstract V execute() throws Exception;
}
