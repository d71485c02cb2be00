/*
 * Measures elapsed milliseconds with pause and resume, leaving out paused spans. A child reads its
 * parent's elapsed value as its clock, so it freezes whenever the parent is paused. State 0 is
 * stopped, 1 running and 2 paused.
 */
import java.util.Random;

final class Stopwatch
{
    private int elapsed;
    private long accumulated;
    private long lastStart;
    private long startTime;
    private int state;
    private Stopwatch parent;
    private static Random random = new Random();

    public Stopwatch(Stopwatch parent)
    {
        this.state = 0;
        this.parent = parent;
    }

    final int getElapsed()
    {
        return this.elapsed;
    }

    static final long now()
    {
        return java.lang.System.currentTimeMillis();
    }

    static final int nextRandom()
    {
        return Stopwatch.random.nextInt();
    }

    /**
     * Example: start at 1000, pause at 1500, resume at 1800, so accumulated is 300; update at 2000
     * gives 700.
     */
    final void resume()
    {
        long now = this.currentTime();

        switch (this.state)
        {
            case 0:
                this.startTime = now;
                break;
            case 2:
                accumulated += now - lastStart;
                break;
        }

        this.state = 1;
        this.update();
    }

    final void pause()
    {
        // Elapsed is brought up to date before the pause moment is stored, so it holds the value
        // reached when paused.
        this.update();
        this.lastStart = currentTime();
        this.state = 2;
    }

    final void reset()
    {
        this.elapsed = 0;
        this.lastStart = 0;
        this.startTime = 0;
        this.accumulated = 0;
        this.state = 0;
    }

    /**
     * Only a running stopwatch refreshes elapsed.
     */
    final void update()
    {
        if (state == 1)
        {
            this.elapsed = (int) (currentTime() - startTime - accumulated);
        }
    }

    // A child stopwatch runs on its parent's elapsed time
    private final long currentTime()
    {
        return parent == null ? java.lang.System.currentTimeMillis() : parent.elapsed;
    }
}
