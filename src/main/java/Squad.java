/**
 * A squad entity that adds itself to the game when built and owns one Dialog slot per member,
 * driven by an integer state machine that update() dispatches on each tick. transitionTo records
 * the previous state and its entry tick, runs entry effects and copies the new state into every
 * slot's priority. Strength is held inside a range from getKeyPair: tickDown wears it down on a
 * countdown, addHealth changes it, and reaching zero runs handling chosen by type before the squad
 * is retired. attachCursor or attachCursorSilently must come before detachCursor, collectGroup or
 * state 8, since those use the cursor; applyLayout scores each click result and ends a round in
 * state 4 once no slot is active.
 */
final class Squad
    extends Entity
{

    /**
     * Indexed in reset by how many held entries name this squad's type; the cost is scaled by stat
     * 0 to set maxCountdown.
     */
    private static int[] LEVEL_COSTS;

    private int type;
    /**
     * Dialog slots in order; state 7 removes entries, so slotCount is read back from its size.
     */
    private EntityList slots;
    private int slotCount;
    /**
     * Raised on every entry into state 4, including a return there through restoreState.
     */
    private int hitCount;
    /**
     * Counts applyLayout calls that reached a slot; detachCursor reads it on the cursor's owner.
     */
    private int attempts;
    /**
     * Matched results since the last collectGroup; when it equals slotCount as a round ends, the
     * squad gains one strength.
     */
    private int successes;
    private int lastHitTick;
    private Cursor cursor;
    /**
     * Starts at 4 on reset and stays inside the getKeyPair range.
     */
    private int strength;
    private int countdown;
    private int maxCountdown;
    private int lastChangeTick;
    private int lastDelta;
    /**
     * Tick stamped on entering state 4 or 6; state 4 waits cooldown ticks past it.
     */
    private int nextDeadline;
    private int cooldown;
    private int score;
    /**
     * Armed by reset and collectGroup; the next layout with has(2) spends it for one strength.
     */
    private boolean needsRefresh;
    private int state;
    private int stateEnteredTick;
    /**
     * State before the last change; state 7 returns to it through restoreState.
     */
    private int previousState;
    private int assignedTick;
    /**
     * Shared by collectGroup and collectHitGroup, so each call empties the group returned before.
     */
    private EntityGroup resultGroup;

    static
    {
        LEVEL_COSTS = (new int[] {
            14, 21, 24
        });
    }

    final void resetSlots()
    {
        for(int i = 0; i < slotCount; i++)
            getSlot(i).reset();
    }

    /**
     * Slots are built after addEntity, each with the entity id and its index, and reset runs last
     * because it reads type and walks the slots.
     */
    Squad(int t, int count)
    {
        slots = new EntityList(3);
        hitCount = 0;
        attempts = 0;
        successes = 0;
        lastHitTick = 0;
        cursor = null;
        countdown = 0;
        maxCountdown = 0;
        lastChangeTick = 0;
        lastDelta = 0;
        nextDeadline = 0;
        cooldown = 0;
        score = 0;
        needsRefresh = false;
        state = 0;
        stateEnteredTick = 0;
        previousState = 0;
        assignedTick = 0;
        resultGroup = new EntityGroup(3);
        AppTHQDash.game.addEntity((Entity) this);
        type = t;
        slotCount = count;
        slots.clear();
        for(int i = 0; i < count; i++)
            slots.add(new Dialog(super.entityId, i));

        reset();
    }

    final void reset()
    {
        transitionTo(0);
        hitCount = 0;
        attempts = 0;
        successes = 0;
        cursor = null;
        strength = 4;
        // Example: stat 2 with a spawnCount of 10 gives 2 - 3 = -1; the floor of -4 holds it from
        // going lower.
        int stat = getStat(0);
        if(AppTHQDash.hasBitsA())
        {
            WaveSpawner waveSpawner = AppTHQDash.game.getWaveSpawner();
           
            stat -= waveSpawner.spawnCount / 3;
            if(stat < -4)
                stat = -4;
        }
        int count = 0;
        // Counts the held entries among the first 15 whose chunk 15 values in column 1 or 2 equal
        // this type.
        for(int i = 0; i < 15; i++)
            if(AppTHQDash.isHeld(i))
            {
                int b = AppTHQDash.readChunkValue(15, i, 1);
                int b1 = AppTHQDash.readChunkValue(15, i, 2);
                if(type == b || type == b1)
                    count++;
            }

        // Example: stat -1 and no matching entries give 112 - 14 = 98 ticks per strength point.
        maxCountdown = 112 + stat * LEVEL_COSTS[count];
        refreshCountdown();
        nextDeadline = 0x7fffffff;
        // getStat(3) divides here, so it must not be zero; a value of 1 gives 140 ticks and 5
        // gives 84.
        int icooldown = (5 + 5 / getStat(3)) * 14;
        if(AppTHQDash.hasBitsA())
        {
            WaveSpawner waveSpawner = AppTHQDash.game.getWaveSpawner();
        
            // Scales by per-mille: a totalCost of 40 keeps 800/1000, so 140 becomes 112, and no
            // result drops below 14.
            icooldown *= 1000 - waveSpawner.totalCost * 5;
            icooldown /= 1000;
            icooldown = AppTHQDash.max(icooldown, 14);
        }
        cooldown = icooldown;
        score = 0;
        needsRefresh = true;
    }

    /**
     * Empties and drops the slot list before Entity teardown; the null check lets a second call
     * skip that step.
     */
    final void destroy()
    {
        if(slots != null)
        {
            slots.clear();
            slots = null;
        }
        super.destroy();
    }

    /**
     * Sets the state directly, so previousState, the entry tick and slot priorities stay as they
     * were; update then skips releasing slots.
     */
    final void deactivate()
    {
        state = 50;
    }

    final void update() {
        boolean countdownReady;

        switch(state)
        {
        // Advances every slot and takes the owner from the first one; once no slot has state flag
        // 1, an owner of kind 2 leads to state 2 and kind 10 to state 0, and any other kind stays
        // in state 1.
        case 1: // '\001'
            Actor owner = null;
            boolean animActive = false;
            int i = 0;
            do
            {
                if(i >= slotCount)
                    break;
                Dialog d = getSlot(i);
                if(owner == null)
                    owner = d.getActor();
                d.advance();
                if(d.isStateFlag(1))
                    animActive = true;
                i++;
            } while(true);
            if(!animActive) {
                if(owner.kind == 2) {
                    transitionTo(2);
                    AppTHQDash.advanceState(5);
                } else if(owner.kind == 10) {
                    transitionTo(0);
                    AppTHQDash.advanceState(1);
                }
            }
            break;

        case 0: // '\0'
            countdownReady = isState(0);
            if(countdownReady) {
                Dialog d0 = getSlot(0);
                Actor target = d0 != null ? d0.target : null;
                // The countdown runs only while slot 0's target is the first group slot.
                countdownReady = target ==
                        AppTHQDash.game.getGraphics().twelveGroupSlot(0);
            }
            if(countdownReady)
                tickDown();
            // tickDown can end in retirement, so slots are released only if the squad was not set
            // to state 50 meanwhile.
            if(state != 50)
                releaseSlots();
            break;

        case 3: // '\003'
            tickDown();
            if(state != 50)
                releaseSlots();
            break;

        case 2: // '\002'
            tickDown();
            break;

        case 7: // '\007'
            // Waits 63 ticks for a full squad and 21 otherwise before removing the first hitting
            // slot.
            if(!isStateTimeout(isFullSquad() ? 63 : 21))
                break;
            int st = -1;
            int hitSlot = 0;
            for(; hitSlot < slotCount; hitSlot++)
                if(getSlot(hitSlot).isHitting()) {
                    st = hitSlot;
                    break;
                }

            // The removed slot's pending layout is taken back off the score, which is floored at
            // zero.
            int scoreCost = calcScore(getSlot(st).pendingLayout);
            score = AppTHQDash.clampNonNegative(score - scoreCost);
            slots.removeAt(st);
            slotCount = slots.size;
            if(AppTHQDash.isFlowFlag())
                AppTHQDash.slotsRemoved++;
            AppTHQDash.addPending(0, 1);
            addHealth(2);
            refreshCountdown();
            // After removal a squad from state 3 with no active slot ends its round; one from
            // state 2 with hits moves on per slot, and since each pass transitions, the last
            // slot's selected flag decides; otherwise it returns to the state before 7.
            if(previousState == 3 && noSlotActive())
                transitionTo(4);
            else
            if(previousState == 2 && hitCount > 0)
                for(int j = 0; j < slotCount; j++)
                {
                    Dialog s = getSlot(j);
                    if(s.selected)
                        transitionTo(2);
                    else
                        transitionTo(5);
                }

            else
                restoreState();
            if(AppTHQDash.isFlowFlag())
            {
                AppTHQDash.addPending(5, 1);
                AppTHQDash.addPending(3, 1);
            }
            break;

        case 4: // '\004'
            // Waits cooldown ticks from the tick stamped on entering state 4.
            if(AppTHQDash.hasElapsed(nextDeadline, cooldown))
            {
                boolean countdownThreshold = false;
                // hitCount is at least 1 here, so any squad other than type 6 selects slots only
                // on its first stay in state 4 and otherwise goes to state 5.
                if(type == 6 || hitCount < 2)
                {
                    for(int j = 0; j < slotCount; j++)
                    {
                        Dialog d = getSlot(j);
                        Squad s = d.getSquad();
                        if(s.type == 6)
                            d.selected = true;
                        else if(AppTHQDash.isSpeedBonus())
                            d.selected = false;
                        else {
                            byte scaledFire = 0;
                            int scaleFactor = d.getSquad().getStat(2);
                            // The shift applies to the product: strength 4 with stat 3 gives 48,
                            // so the slot fires when the scaled value is below 48.
                            if(AppTHQDash.getScaledValue() < d.getSquad().strength * scaleFactor << 2)
                                scaledFire = 1;
                            d.selected = scaledFire != 0;
                        }
                        if(d.selected)
                            countdownThreshold = true;
                    }

                }
                if(countdownThreshold)
                    transitionTo(2);
                else
                    transitionTo(5);
                AppTHQDash.advanceState(10);
            }
            releaseSlots();
            break;

        case 5: // '\005'
            tickDown();
            break;

        case 8: // '\b'
            // After 13 ticks the cursor moves to stage 3 and is detached before its target is
            // released and the squad retired.
            if(isStateTimeout(13))
            {
                Cursor cur = cursor;
                cur.setStage(3);
                if(AppTHQDash.isFlowFlag())
                    AppTHQDash.addPending(4, 1);
                detachCursor();
                cur.releaseTarget();
                AppTHQDash.game.retireSquad(this);
            }
            break;

        case 6: // '\006'
        default:
            break;
        }

        // Type 6 releases only its first slot.
        if(state == 50) return;
        if(type == 6)
        {
            getSlot(0).releaseAll();
            return;
        }
        for(int i = 0; i < slotCount; i++)
            getSlot(i).releaseAll();
    }

    final void onInput(Actor actor) {
    }

    public final int getSlotCount() {
        return slotCount;
    }

    protected final Dialog getSlot(int i) {
        return (Dialog)slots.get(i);
    }

    final boolean isReady()
    {
        return isState(0);
    }

    final boolean isBusy()
    {
        return isState(1);
    }

    final boolean isReadyToFire()
    {
        // State 2 splits by hitCount into ready and hitting; type 6 always counts as ready.
        if(isState(2) && (hitCount == 0 || type == 6))
            return true;
        return false;
    }

    final boolean isHitting()
    {
        if(isState(2) && hitCount > 0)
            return true;
        return false;
    }

    final boolean isCharging()
    {
        return isState(3);
    }

    final boolean isCooling()
    {
        return isState(4);
    }

    final boolean isRetreating()
    {
        return isState(5);
    }

    final boolean isFinished()
    {
        return isState(6);
    }

    final boolean isStunned()
    {
        return isState(7);
    }

    final boolean isCollapsing()
    {
        return isState(8);
    }

    final boolean isDisabled()
    {
        return isState(9);
    }

    protected final boolean isFree()
    {
        // True in every state other than 0, 1 and 6, state 50 included.
        if(!isReady() && !isBusy() && !isFinished())
            return true;
        return false;
    }

    final boolean isFullSquad()
    {
        if(slotCount == 3)
            return true;
        return false;
    }

    /**
     * Entering 4 counts a hit and stamps the deadline that case 4 waits on, entering 6 stamps it
     * too, and entering 1 resets every slot.
     */
    final void transitionTo(int nextState)
    {
        changeState(nextState);
        if(nextState == 4)
        {
            hitCount++;
            nextDeadline = AppTHQDash.getTicks();
        } else
        if(nextState == 6)
            nextDeadline = AppTHQDash.getTicks();
        else
        if(nextState == 1)
        {
            for(int i = 0; i < slotCount; i++)
                getSlot(i).reset();

        }
        for(int i = 0; i < slotCount; i++)
            getSlot(i).priority = state;

    }

    final int getTicksSinceHit()
    {
        return AppTHQDash.ticksSince(lastHitTick);
    }

    /**
     * Sends each slot toward a pool holding the cursor's slot, starting 0, 5 and 10 ticks apart,
     * then switches to state 1.
     */
    final void attachCursor(Cursor c)
    {
        // getCooldown measures from this tick.
        assignedTick = AppTHQDash.getTicks();
        cursor = c;
        c.setStage(1);
        short speed = 17550;
        Actor targetSlot = AppTHQDash.game.getGraphics().slotForEntry(c);
        int group = c.groupId;
        for(int i = 0; i < slotCount; i++)
        {
            Dialog d = getSlot(i);
            Layer pool = AppTHQDash.game.getGraphics().collectSlots(group);
            pool.register(targetSlot);
            int delay = i * 5;
            d.start(pool, speed, delay);
        }

        int seed = 128;
        // Adds half of maxCountdown: 80 of 112 becomes 136, wraps to 24 and grants one strength.
        countdown += (maxCountdown << 7) >> 8;
        if(countdown > maxCountdown)
        {
            countdown %= maxCountdown;
            addHealth(1);
        }
        transitionTo(1);
    }

    /**
     * Links the cursor without moving slots, changing state or stamping the tick.
     */
    final void attachCursorSilently(Cursor c)
    {
        cursor = c;
        c.setStage(1);
    }

    /**
     * Slot i heads for group slot slotIndex + i, starting delay + 5 * i ticks from now.
     */
    final void layoutSlots(int slotIndex, int delay)
    {
        for(int i = 0; i < slotCount; i++)
        {
            Dialog d = getSlot(i);
            Actor targetSlot = AppTHQDash.game.getGraphics().twelveGroupSlot(slotIndex + i);
            Layer pool = AppTHQDash.game.getGraphics().collectBetween(4, d.target, targetSlot);
            short speed = 17550;
            int spawnDelay = delay + i * 5;
            d.start(pool, speed, spawnDelay);
        }

        transitionTo(1);
    }

    final Cursor getCursor()
    {
        return cursor;
    }

    // Release the cursor; it gets a layout sized to its squad
    // when that squad made any attempts
    final void detachCursor()
    {
        // The flow advance runs before the cursor's owner is removed.
        if(AppTHQDash.isSpeedBonus())
            AppTHQDash.advanceState(17);
        Cursor ptr = cursor;
        AppTHQDash.game.removeSquad(ptr.getOwner());
        // attempts and slotCount are read from the owner the cursor names.
        if(ptr.getOwner().attempts > 0)
            ptr.layoutRef = Layout.fromCount(ptr.getOwner().slotCount);
        ptr.slot = -1;
        cursor = null;
    }

    /**
     * Each call adds again, so the score grows by slotCount times the multi base value per call.
     */
    final int accumulateScore()
    {
        score += slotCount * baseValue(true);
        return score;
    }

    // Gather slot layouts for a click. If onlySelected is set,
    // slots that are not selected get no layout and are left
    // out of the group
    final EntityGroup collectGroup(boolean onlySelected)
    {
        resultGroup.clear();
        for(int i = 0; i < slotCount; i++)
        {
            Dialog d = getSlot(i);
            if(onlySelected && !d.selected)
            {
                // An unselected slot gets no layout and the largest expiry.
                d.layout = null;
                d.expiry = 0x7fffffff;
                d.needsRefresh = false;
            } else
            {
                d.layout = Layout.empty();
                // Expiry -1 marks a slot not yet hit; applyLayout stamps the tick at its first
                // result.
                d.expiry = -1;
                d.needsRefresh = false;
                d.pendingLayout = null;
            }
            Layout l = d.layout;
            if(l != null)
                resultGroup.add(l);
        }

        // Starts a new round: no successes yet, the has(2) bonus is armed again, and the state
        // becomes 3.
        successes = 0;
        needsRefresh = true;
        transitionTo(3);
        return resultGroup;
    }

    /**
     * Gathers layouts of active slots only, without changing state.
     */
    final EntityGroup collectHitGroup() {
        resultGroup.clear();
        for(int i = 0; i < slotCount; i++) {
            Dialog d = getSlot(i);
            if(!d.isActive())
                continue;
            Layout l = d.layout;
            if(l != null)
                resultGroup.add(l);
        }

        return resultGroup;
    }

    // True when no slot is active any more
    private boolean noSlotActive()
    {
        int i = slotCount;
        boolean activeSlot = false;
        do
        {
            if(--i < 0)
                break;
            Dialog d = getSlot(i);
            if(d.isActive())
            {
                activeSlot = true;
                break;
            }
        } while(true);
        if(!activeSlot) return true;
        return false;
    }

    final boolean hasTarget() {
        int i;
        for(i = slotCount; --i >= 0; ) {
            Dialog d = getSlot(i);
            if(d.pendingLayout != null)
                return true;
        }

        return false;
    }

    final boolean hasFlag5()
    {
        int i = slotCount;
        do
        {
            if(--i < 0)
                break;
            Dialog d = (Dialog)slots.get(i);
            if(d.canAccept(5))
                return true;
        } while(true);
        return false;
    }

    // Apply a click result to the best fitting active slot
    // and update hit count, selection and score
    // Returns whether the layout matched
    final boolean applyLayout(Layout layout) {
        if(layout.has(2) && needsRefresh)
        {
            addHealth(1);
            needsRefresh = false;
        }
        int exactSlot = -1;
        int firstFloat = -1;
        boolean matched = false;
        // The last active slot that accepts the kind wins; else the last active slot with a valid
        // layout; an invalid layout picks no slot and returns false without counting an attempt.
        for(int i = 0; i < slotCount; i++) {
            Dialog d = getSlot(i);
            if(!d.isActive())
                continue;
            if(layout.isValid() && d.canAccept(layout.kind)) {
                exactSlot = i;
                continue;
            }
            Layout dl = d.layout;
            if(layout.isValid() && dl.isValid())
                firstFloat = i;
        }

        int slotIdx = exactSlot != -1 ? exactSlot : firstFloat;
        Dialog s = slotIdx >= 0 ? getSlot(slotIdx) : null;
        if(s == null) {
            return false;
        }
        if(s.expiry == -1)
            s.expiry = AppTHQDash.getTicks();
        Layout prev = s.layout;
        // A match needs the slot's previous layout to accept the new layout's kind.
        s.needsRefresh = prev.isValid() && layout.isValid() && prev.matches(layout.kind);
        s.pendingLayout = layout;
        if(s.needsRefresh)
            s.applyAction(1);
        if(matched = s.needsRefresh) {
            successes++;
            lastHitTick = AppTHQDash.getTicks();
        }
        if(AppTHQDash.isFlowFlag())
            AppTHQDash.speedBonus++;
        attempts++;
        // Example: base 10 is doubled to 20 by has(2), then raised to 30 by a match.
        int pts = calcScore(layout);
        if(matched)
            pts = pts * 150 / 100;
        score += pts;
        // The round ends only when no slot is still active; all successes grant one strength
        // before state 4.
        if(!noSlotActive()) {
            return matched;
        }
        if(successes == slotCount)
            addHealth(1);
        transitionTo(4);
        return matched;
    }

    private int calcScore(Layout layout)
    {
        if(layout == null)
            return 0;
        int base = baseValue(false);
        // Doubles the base for layouts with has(2); a null layout scores zero.
        if(layout.has(2))
            base = base * 200 / 100;
        return base;
    }

    private int baseValue(boolean multi) {
        int strength = this.strength;
        int statVal = getStat(1);
        int bit = 0;

        // Column 0 for strength up to 2, 1 for 3 or 4, 2 for 5 or more; the multi value adds 3, so
        // strength 4 reads column 4 in row stat 1 minus one.
        if(strength > 2) {
            if(strength < 5) {
                bit += 1;
            } else {
                bit += 2;
            }
        }
        if(multi)
            bit += 3;
        return AppTHQDash.readChunkValue(14, statVal - 1, bit);
    }

    final void onSlotEvent(Dialog slot, Actor actor)
    {
        // A slot reaching a kind 2 actor takes priority 2, leaves that actor and tells the cursor
        // unless it is complete; a kind 10 actor sets priority 0.
        if(actor.isKind(2))
        {
            slot.priority = 2;
            actor.removeChild(slot);
            if(!cursor.isComplete())
                cursor.onArrive(super.entityId);
        } else
        if(actor.isKind(10))
            slot.priority = 0;
    }

    final int getType() {
        return type;
    }

    /**
     * The argument is ignored; only type 3 matters.
     */
    final boolean isType3(int unused)
    {
        if(type == 3)
            return true;
        return false;
    }

    final int getStat(int count) {
        return AppTHQDash
                    .readChunkValue(11, type, count);
    }

    // Ticks the countdown each frame while strength is above the
    // lower bound; when it runs out the squad loses one strength
    private void tickDown()
    {
        boolean repairing;
        // Wears down only above the range minimum or for type 3, and never under the speed bonus
        // unless flowState is 28.
        if(!AppTHQDash.isSpeedBonus()
           || AppTHQDash.flowState == 28)
        {
            long pair = getKeyPair();
            int baseStat = AppTHQDash.firstOfPair(pair);
            repairing = strength > baseStat || isType3(3);
        } else
        {
            repairing = false;
        }
        if(!repairing)
            return;
        // While paused, one tick in ten is skipped.
        if(AppTHQDash.game.isPaused()
           && AppTHQDash.frame % 10 == 0)
            return;
        countdown--;
        // With the bonus in flowState 28 each tick takes 10, so 112 ticks shrink to 12.
        if(AppTHQDash.isSpeedBonus()
           && AppTHQDash.flowState == 28)
            countdown -= 9;
        if(countdown <= 0)
        {
            addHealth(-1);
            refreshCountdown();
        }
    }

    /**
     * Each unfinished slot whose release tick has come gets action 2, again on every later tick.
     */
    private void releaseSlots() {
        for(int i = 0; i < slotCount; i++) {
            Dialog d = getSlot(i);
            if(d == null || d.isFinished())
                continue;
            if(AppTHQDash.getTicks() >= d.releaseTick) {
                d.applyAction(2);
            }
        }
    }

    private void refreshCountdown()
    {
        countdown = maxCountdown;
    }

    // The min/max strength range for this squad right now, as a pair
    private long getKeyPair()
    {
        // The range is 0 to 5 by default, 1 to 4 while a fixed entry is pending for other types,
        // and 0 to 4 for type 3.
        int minVal = 0;
        int maxVal = 5;
        if(AppTHQDash.game.isFixedPending()
           && !isType3(3))
        {
            minVal = 1;
            maxVal = 4;
        } else
        if(isType3(3))
            maxVal = 4;
        return AppTHQDash.packPair(minVal, maxVal);
    }

    // Clamp-adjusts strength, resets countdown if healing past max,
    // and handles the squad running out of strength
    final void addHealth(int amount)
    {
        // A zero amount changes nothing, not even the change tick.
        if(amount == 0)
            return;
        long pair = getKeyPair();
        int minHealth = AppTHQDash.firstOfPair(pair);
        int maxHealth = AppTHQDash.secondOfPair(pair);
        // Healing past the maximum restarts the countdown though the clamp keeps strength at the
        // top: 5 plus 1 stays 5.
        if(strength + amount > maxHealth)
            refreshCountdown();
        strength = AppTHQDash.clampInt(strength + amount, minHealth, maxHealth);
        lastChangeTick = AppTHQDash.getTicks();
        lastDelta = amount;
        // A gain outside states 1 and 7 gives action 1 to every slot.
        if(amount > 0
           && !isState(1)
           && !isState(7))
        {
            for(int i = 0; i < slotCount; i++)
                getSlot(i).applyAction(1);

        }
        // With a range minimum of 1 the clamp never reaches zero, so the code below runs only with
        // minimum 0.
        if(strength != 0)
            return;
        boolean tracked = true;
        int score;
        Cursor c1;
        switch(type)
        {
        // Type 1 with more than one slot drops a slot through state 7 instead of retiring.
        case 1: // '\001'
            if(isFree() && slotCount > 1)
            {
                transitionTo(7);
                tracked = false;
            }
            break;

        case 2: // '\002'
            if(isFree())
            {
                transitionTo(8);
                tracked = false;
                c1 = cursor;
                c1.layoutRef = null;
                c1.setStage(2);
            }
            break;

        case 0: // '\0'
            // Type 0 passes a penalty of 200 per slot; a negative result is shown 32 above the
            // cursor's slot when free, or above slot 0's target.
            score = -200 * slotCount;
            score = AppTHQDash.game.removeEntity(score);
            if(score < 0)
            {
                AppTHQDash.intToBuffer(score);
                Actor buffer = isFree()
                        ? AppTHQDash.game.getGraphics().slotForEntry(cursor)
                        : getSlot(0).target;
                int bufX = buffer.worldX;
                int bufY = buffer.worldY - 32;
                String bufStr = AppTHQDash.buffer.toString();
                AppTHQDash.addMessage(bufX, bufY, bufStr);
                AppTHQDash.showAnim(AppTHQDash.getString(142), 0, 35);
            }
            break;

        default:
            break;
        }
        // The type 1 and type 2 paths above return without retiring.
        if(!tracked)
            return;
        if(isFree())
        {
            detachCursor();
        } else
        if(isReady())
        {
            for(int i = 0; i < slotCount; i++) {
                Dialog d = getSlot(i);
                Actor target = d.target;
                if(target != null)
                    target.removeChild(d);
            }

            WaveSpawner waveSpawner = AppTHQDash.game.getWaveSpawner();
            // Looks up its own index among the spawner's squads and passes it to getSquad.
            int idx = waveSpawner.squads.indexOf(this);
            waveSpawner.getSquad(idx);
        }
        AppTHQDash.game.retireSquad(this);
    }

    /**
     * Fixed-point fraction out of 256: a countdown of 56 of 112 gives 128.
     */
    final int getProgress()
    {
        int countVal = countdown << 8;
        return countVal / maxCountdown;
    }

    final int getStrength()
    {
        return strength;
    }

    final int getTicksSinceChange()
    {
        return AppTHQDash.ticksSince(lastChangeTick);
    }

    final int getLastDelta()
    {
        return lastDelta;
    }

    /**
     * Only records states and the tick; transitionTo adds the entry effects and slot priorities.
     */
    final void changeState(int nextState)
    {
        previousState = state;
        state = nextState;
        stateEnteredTick = AppTHQDash.getTicks();
    }

    /**
     * Goes through transitionTo, so returning to state 4 counts another hit.
     */
    private void restoreState()
    {
        transitionTo(previousState);
    }

    final int getState()
    {
        return state;
    }

    private boolean isState(int checkState)
    {
        if(state == checkState)
            return true;
        return false;
    }

    final int getTicksInState()
    {
        return AppTHQDash.getTicks() - stateEnteredTick;
    }

    private boolean isStateTimeout(int ticks)
    {
        if(AppTHQDash.getTicks() - stateEnteredTick >= ticks)
            return true;
        return false;
    }

    /**
     * Ticks since attachCursor, not the cooldown field.
     */
    final int getCooldown()
    {
        return AppTHQDash.ticksSince(assignedTick);
    }
}
