package solrafen.frameworks.util.clock;

/**
 * Measures the time since it was created.
 */
public class Chrono
{
    private final long mStartNanos = System.nanoTime();

    public long elapsedMillis()
    {
        return (System.nanoTime() - mStartNanos) / 1_000_000L;
    }
}
