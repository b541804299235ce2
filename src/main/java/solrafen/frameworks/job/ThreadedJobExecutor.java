/*
 * Wraps a ThreadPoolExecutor whose core and maximum sizes are equal, so any job beyond the running
 * threads goes to the queue. When a bounded queue is full, the pool calls the rejection handler,
 * which blocks the submitting thread until the queue takes the job. With an unbounded queue, that
 * handler runs only after shutdown.
 */
package solrafen.frameworks.job;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs jobs on up to pMaxThreads threads named "<pName>-<n>". Idle threads end after a minute. With
 * a bounded queue, submit waits for room instead of refusing the job.
 */
public class ThreadedJobExecutor implements JobExecutor
{
    private static final long KEEP_ALIVE_SECONDS = 60L;

    private final ThreadPoolExecutor mExecutor;

    /**
     * @param pQueueSize   size of the queue of waiting jobs, unbounded when <= 0
     * @param pName        prefix of the thread names
     * @param pMaxThreads  number of threads, at least one
     */
    public ThreadedJobExecutor(int pQueueSize, String pName, int pMaxThreads)
    {
        // A count of 0 or less still gets one thread.
        final int threads = Math.max(1, pMaxThreads);
        final BlockingQueue<Runnable> queue = pQueueSize <= 0
                ? new LinkedBlockingQueue<Runnable>()
                : new LinkedBlockingQueue<Runnable>(pQueueSize);
        final AtomicInteger count = new AtomicInteger();
        final ThreadFactory factory = (Runnable pRunnable) -> {
            // Numbers keep rising: a thread that replaces one that ended after idling gets the
            // next number, e.g. "pool-3" after "pool-1" and "pool-2".
            Thread t = new Thread(pRunnable, pName + "-" + count.incrementAndGet());
            // Daemon threads never keep the process alive once its work is done.
            t.setDaemon(true);
            return t;
        };
        mExecutor = new ThreadPoolExecutor(threads, threads, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS, queue, factory,
                (Runnable pRunnable, ThreadPoolExecutor pExecutor) -> {
                    // The pool also calls this handler once shut down; refusing here keeps the
                    // rule that a shut-down executor takes no new jobs.
                    if (pExecutor.isShutdown()) {
                        throw new RejectedExecutionException("Executor [" + pName + "] is shut down.");
                    }
                    try {
                        pExecutor.getQueue().put(pRunnable);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag, which the caught exception cleared, before
                        // refusing the job.
                        Thread.currentThread().interrupt();
                        throw new RejectedExecutionException("Interrupted waiting for room in [" + pName + "].", e);
                    }
                });
        // Lets even core threads end after KEEP_ALIVE_SECONDS idle; otherwise they would stay
        // alive for good.
        mExecutor.allowCoreThreadTimeOut(true);
    }

    public <V> Future<V> submit(Callable<V> pJob)
    {
        return mExecutor.submit(pJob);
    }

    public void shutdown()
    {
        mExecutor.shutdown();
    }
}
