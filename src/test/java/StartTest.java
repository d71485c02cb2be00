/*
 * Starts the MIDlet and waits through the splash to the main menu, where startupComplete must be
 * set.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest
{
    @Test
    public void theStartShowsTheSplashLoadsAndEndsOnTheMainMenu() throws Exception
    {
        Phone.start("Multi-Language-Options: en");
        Phone.reach(9);
        assertEquals(Boolean.TRUE, Phone.get("startupComplete"));
    }
}
