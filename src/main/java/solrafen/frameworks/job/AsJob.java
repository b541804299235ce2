package solrafen.frameworks.job;

import java.util.concurrent.Callable;

/**
 * A unit of work that a {@link JobExecutor} runs.
 */
public interface AsJob<V> extends Callable<V>
{
}
