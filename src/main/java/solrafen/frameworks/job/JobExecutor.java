/*
 * Runs submitted callables and hands back their futures; shutdown stops new submissions.
 */
package solrafen.frameworks.job;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public interface JobExecutor
{
    <V> Future<V> submit(Callable<V> pJob);

    /**
     * Takes no new jobs; the running and queued ones finish.
     */
    void shutdown();
}
