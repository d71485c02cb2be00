import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TutorialTest
{
    static int step() throws Exception
    {
        return ((Integer) Phone.get("bonusScore")).intValue();
    }

    @Test
    public void theGuidedStepsTakeOnlyTheKeysTheyAskForAndShowTheirTexts() throws Exception
    {
        Phone.start("Multi-Language-Options: en");
        Phone.reach(9);
        Phone.press(Phone.DOWN); // Tutorial
        Phone.press(Phone.FIRE);
        Phone.reach(16);
        assertTrue(AppTHQDash.isTutorial());
        // the first group reaches the queue: step 1, whose text comes on screen 56
        Phone.reach(56);
        assertEquals(1, step());
        Phone.press(Phone.LEFT_SOFT); // command 49
        Phone.reach(16);
        assertEquals(2, step());
        // step 2 takes only RIGHT: the door, which seats the group at the first table
        ActionHandler hand = AppTHQDash.engine.getBoard();
        Phone.press(Phone.DOWN);
        assertEquals(27, hand.currentNode.id);
        Phone.press(Phone.RIGHT);
        assertEquals(3, step());
        Phone.waitUntil(() -> step() == 4, 15000); // seated at the first table, then the cue
        GameUnit group = AppTHQDash.engine.getUnit(0).getCurrentItem();
        Phone.press(Phone.DOWN);
        Phone.waitUntil(() -> step() == 5, 3000);
        assertEquals(28, hand.currentNode.id);
        Phone.press(Phone.LEFT); // the group's orders
        assertEquals(6, step());
        assertTrue(group.isFinished());
        // the pause: Back on each question leads round to the pause screen, and OK resumes
        Phone.press(Phone.RIGHT_SOFT);
        Phone.reach(41);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.reach(44); // restart the tutorial?
        Phone.press(Phone.RIGHT_SOFT);
        Phone.reach(42); // leave this game?
        Phone.press(Phone.RIGHT_SOFT);
        Phone.reach(41);
        int ticks = ((Integer) Phone.get("currentTick")).intValue();
        Phone.press(Phone.LEFT_SOFT);
        Phone.reach(16);
        Phone.waitUntil(() -> ((Integer) Phone.get("currentTick")).intValue() > ticks, 3000);
    }
}
