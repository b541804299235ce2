package solrafen.frameworks.job;

/**
 * Decides whether a failed job runs again.
 */
public interface JobRetryHandler
{
    /**
     * @param pThrowable the failure of the last run
     * @param pExecCount 1 after the first failed run, 2 after the second, and so on
     * @return true to run the job again
     */
    boolean retryRequest(Throwable pThrowable, int pExecCount);
}
