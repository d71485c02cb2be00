/*
 * Plays one survival group from arrival to payment the way a player would, steering the hand with
 * Phone.actOn. Each pass of the loop reads the group's state and goes to the station that state
 * calls for, until the group is done and has paid, which must raise the score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest
{
    @Test
    public void aSurvivalGroupIsSeatedServedAndPays() throws Exception
    {
        Phone.start("Multi-Language-Options: en");
        GameEngine engine = Phone.play(1);
        assertTrue(AppTHQDash.isSurvivalMode());
        Phone.waitUntil(() -> engine.getHud().getSquadCount() > 0 && engine.getHud().getFirst().isWaiting(), 15000);
        GameUnit group = engine.getHud().getFirst();
        Phone.actOn(40); // the door: the first group goes to a free table
        Phone.waitUntil(() -> group.isIdleNoAttacks(), 15000);
        // The group's target slot gives the table id used below for orders, serving and payment.
        int table = engine.getMenu().entrySlot(group.getTarget()).id;
        ActionHandler hand = engine.getBoard();
        while (!group.isDead()) {
            if (group.isIdleNoAttacks() || group.isAttacking()) {
                Phone.actOn(table); // the orders
            } else if (group.isFinished() && hand.queue.size > 0) {
                Phone.actOn(table); // served
            } else if (group.isFinished() && engine.getEffects().count > 0) {
                Phone.actOn(41); // from the dispenser
            } else {
                Phone.frames(1);
            }
        }
        Phone.actOn(table); // payment
        assertTrue(AppTHQDash.score > 0);
    }
}
