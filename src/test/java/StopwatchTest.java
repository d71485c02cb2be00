/*
 * Checks a Stopwatch against wall-clock bounds: time counts only while it is resumed, and an
 * update during a pause leaves the elapsed value unchanged.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StopwatchTest
{
    @Test
    public void pauseStopsTheTimeAndResumeGoesOnFromIt() throws Exception
    {
        Stopwatch clock = new Stopwatch(null);
        long started = System.currentTimeMillis();
        clock.resume();
        Thread.sleep(60);
        clock.pause();
        int before = clock.getElapsed();
        // Sixty ms of sleep is checked against 50, which leaves slack for the clock's granularity.
        assertTrue(before >= 50);
        long pausedAt = System.currentTimeMillis();
        Thread.sleep(60);
        clock.update();
        assertEquals(before, clock.getElapsed());

        // resumedAt minus pausedAt is the paused stretch that the upper bound below subtracts from
        // the whole run.
        long resumedAt = System.currentTimeMillis();
        clock.resume();
        Thread.sleep(60);
        clock.update();
        long ended = System.currentTimeMillis();
        int after = clock.getElapsed();
        assertTrue(after >= before + 50);
        // the paused stretch is not counted
        assertTrue(after <= (ended - started) - (resumedAt - pausedAt));
    }
}
