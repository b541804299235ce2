package solrafen.transfer.proxy;

import solrafen.frameworks.job.JobExecutor;
import solrafen.frameworks.job.ThreadedJobExecutor;

/**
 * What the sessions of one process share: the executor their transfers run on.
 */
public class TrapServices
{
    public static final int TRANSFER_THREADS_DEF = 8;

    private final JobExecutor mTransferExecutor;

    /**
     * @param pTransferThreads threads running transfer jobs; as many jobs may wait, further ones
     *                         are held back by their submitter, which bounds the parts in memory
     */
    public TrapServices(int pTransferThreads)
    {
        mTransferExecutor = new ThreadedJobExecutor(pTransferThreads, "trap-transfer", pTransferThreads);
    }

    public JobExecutor getTransferExecutor()
    {
        return mTransferExecutor;
    }

    public void shutdown()
    {
        mTransferExecutor.shutdown();
    }
}
