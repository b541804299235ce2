/*
 * Maps one failure to another, as BaseJob.translate applies it.
 */
package solrafen.frameworks.job;

/**
 * Turns a failure of a job into the one its caller reports.
 */
public interface ErrorTranslator
{
    Throwable translate(Throwable pT);
}
