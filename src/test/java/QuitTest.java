/*
 * Opens the quit question (screen 7) from Exit twice. The right soft key goes back to the main
 * menu, and the left one ends the MIDlet, which must set destroyed within three seconds and leave
 * statusText null.
 */
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class QuitTest
{
    @Test
    public void theQuitQuestionGoesBackOnBackAndEndsTheMidletOnOk() throws Exception
    {
        Phone.start("Multi-Language-Options: en");
        Phone.reach(9);
        Phone.press(Phone.UP); // Exit, the last entry
        Phone.press(Phone.FIRE);
        Phone.reach(7);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.reach(9);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.reach(7);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitUntil(() -> Boolean.TRUE.equals(Phone.get("destroyed")), 3000);
        assertNull(Phone.get("statusText"));
    }
}
