import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest
{
    static int tick() throws Exception
    {
        return ((Integer) Phone.get("currentTick")).intValue();
    }

    @Test
    public void theGameTimerAndTheSystemPauseStopPlayAndResumeIt() throws Exception
    {
        Phone.start("Multi-Language-Options: en");
        Phone.play(0);
        Stopwatch timer = (Stopwatch) Phone.get("stopwatch");
        // the game timer: the pause screen stops play and its timer
        Phone.press(Phone.RIGHT_SOFT);
        Phone.reach(41);
        int ticks = tick();
        timer.update();
        int time = timer.getElapsed();
        Phone.frames(6);
        timer.update();
        assertEquals(ticks, tick());
        assertEquals(time, timer.getElapsed());
        Phone.press(Phone.LEFT_SOFT);
        Phone.reach(16);
        Phone.frames(6);
        assertTrue(tick() > ticks);
        timer.update();
        assertTrue(timer.getElapsed() > time);
        // the system pause: the suspended panel until the left soft key
        AppTHQDash.instance.pauseApp();
        ticks = tick();
        Phone.frames(6);
        assertEquals(ticks, tick());
        Phone.press(Phone.FIRE); // any other key is taken by the panel
        assertEquals(ticks, tick());
        Phone.press(Phone.LEFT_SOFT);
        Phone.frames(6);
        assertTrue(tick() > ticks);
        assertEquals(16, Phone.screen());
    }
}
