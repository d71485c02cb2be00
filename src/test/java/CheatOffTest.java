/*
 * Without Enable-Cheats, typing *6633# in a survival game leaves the first group's mood and
 * ctrlHeld unchanged (CheatTest sees the mood drop by one), while *878# still leaves archiveData
 * set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class CheatOffTest
{
    @Test
    public void withoutEnableCheatsTheCheatCodesDoNothing() throws Exception
    {
        GameUnit group = CheatTest.playUntilAGroupComes("Multi-Language-Options: en");
        int mood = group.getHealth();
        Phone.press("*6633#");
        assertEquals(mood, group.getHealth());
        assertEquals(Boolean.FALSE, Phone.get("ctrlHeld"));
        // the test view does not need the property
        Phone.press("*878#");
        assertNotNull(Phone.get("archiveData"));
    }
}
