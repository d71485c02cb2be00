/**
 * Runs a group of Unit slots as one state machine (states 0 to 6) with shared health, cooldown and
 * score. The constructor registers the group with the engine, builds slotCount Units and calls
 * init. Each tick dispatches on state: states 0, 2, 3 and 5 drain the cooldown and cost health
 * when it runs out, state 1 ticks the units until none is active, and state 4 waits out threshold
 * before rolling flips. attachTarget and assignSlots send units along routes into state 1, while
 * tryAssign fills free slots with markers, scores them and enters state 4 once none is free.
 * Health reaching 0 removes the group from the engine.
 */
final class GameUnit extends GameState {

    static {
        int[] values = {
            14, 21, 24
        };
    }

    /**
     * Returned by getType; currentTime turns it into the key for the health range (5 unless it is
     * -1, then 4).
     */
    private int type;
    private ObjectList slots = new ObjectList(3);
    /**
     * Number of Units built in the constructor; every loop here is bounded by it rather than by
     * the list's size.
     */
    private int slotCount;
    /**
     * Incremented on each entry to state 4; once it reaches 2, state 4 skips the flip roll and
     * goes to state 5.
     */
    private int attackCount;
    private int hitCount;
    /**
     * Locked assignments since the last collectTargets; equal to slotCount when every slot locked,
     * which earns one health.
     */
    private int moveCount;
    private int lastMoveTime;
    private SceneState target;
    private int health;
    /**
     * Counts down in tickCooldown; reaching 0 costs one health and refills to cooldownMax.
     */
    private int cooldown;
    private int cooldownMax;
    private int lastHitTime;
    private int lastStep;
    private int nextTime;
    /**
     * Ticks state 4 waits after nextTime before resolving.
     */
    private int threshold;
    private int score;
    /**
     * Allows one health bonus for a type-2 marker per collectTargets round.
     */
    private boolean ready;
    /**
     * Values 0 to 6 match the cases in tick; update sets 50, which no case handles.
     */
    private int state;
    private int startTime;
    /**
     * Reused buffer: collectTargets and collectAll both clear it, so a previously returned stack
     * changes under its holder.
     */
    private ItemStack results = new ItemStack(3);

    final void onDeactivate()
    {
        // Resets every Unit when the group is deactivated.
        for (int i = 0; i < slotCount; i++)
        {
            Unit lt = getSlot(i);
            lt.reset();
        }
    }

    GameUnit(int type, int slotCount)
    {
        AppTHQDash.engine.addHandler(this);
        this.type = type;
        this.slotCount = slotCount;
        slots.clear();
        for (int slot = 0; slot < slotCount; slot++)
        {
            // Each Unit gets this group's serial and its own index.
            slots.add((new Unit(serial, slot)));
        } 
        // Must run after the slots exist, because transitionTo(0) writes the state into every
        // Unit.
        init();
    }

    final void init()
    {
        transitionTo(0);
        attackCount = 0;
        hitCount = 0;
        moveCount = 0;
        target = null;
        health = 4;
        // Outside survival this is 114; in survival it is 112 + max(2 - spawnCount/3, -4), e.g.
        // spawnCount 9 gives 111 and spawnCount 18 or more gives the floor of 108.
        cooldownMax = 112 + (!AppTHQDash.isSurvivalMode() ? 2 : AppTHQDash.max(2 - (AppTHQDash.engine.getHud().spawnCount / 3), -4));
        // Runs after cooldownMax is set so the first window is full.
        resetCooldown();
        nextTime = 0x7fffffff;
        // In survival, threshold shrinks with totalCost and bottoms out at 14, e.g. totalCost 40
        // gives 98*800/1000 = 78, and totalCost 200 gives 0, raised to 14.
        threshold = !AppTHQDash.isSurvivalMode() ? 98 : AppTHQDash.max(98 * (1000 - (AppTHQDash.engine.getHud().totalCost * 5)) / 1000, 14);
        score = 0;
        ready = true;
    }

    final void dispose()
    {
        if (slots != null)
        {
            slots.clear();
            slots = null;
        }
        super.dispose();
    }

    final void update()
    {
        // Parks the group in state 50 so tick does nothing until transitionTo or forceState sets a
        // real state.
        state = 50;
    }

    final void tick()
    {
        switch (state)
        {
            default:
                break;

            case 0: 
                // In state 0 the cooldown only drains while slot 0 sits on the menu's
                // type10Slot(0); a missing first Unit compares as null.
                boolean flag = isState(0) && (getSlot(0) != null ? getSlot(0).currentNode : null) == AppTHQDash.engine.getMenu().type10Slot(0);
                if (flag)
                {
                    tickCooldown();
                }
                if (state != 50)
                {
                    break;
                }
                break;

            case 1: 
                // Captures the first Unit's node before it ticks; its type decides where the group
                // goes once all units stop.
                Slot laj = null;
                boolean flag1 = false;
                for (int i = 0; i < slotCount; i++)
                {
                    Unit unit = getSlot(i);
                    if (laj == null)
                    {
                        laj = unit.currentNode;
                    }
                    unit.tick();
                    if (unit.isActive(1))
                    {
                        flag1 = true;
                    }
                }

                // When no Unit is still active, a type 2 node sends the group to state 2 with
                // sound 5, and a type 10 node sends it back to 0 with sound 1; any other type
                // keeps it in state 1.
                if (!flag1)
                {
                    if (laj.type == 2)
                    {
                        transitionTo(2);
                        AppTHQDash.playSound(5);
                    } else
                    if (laj.type == 10)
                    {
                        transitionTo(0);
                        AppTHQDash.playSound(1);
                    }
                }
                break;

            case 2: 
                tickCooldown();
                break;

            case 3: 
                tickCooldown();
                if (state != 50)
                {
                    break;
                }
                break;

            case 4: 
                // nextTime was stamped when state 4 was entered, so this fires threshold ticks
                // later.
                if (AppTHQDash.hasElapsed(nextTime, threshold))
                {
                    boolean flag2 = false;
                    if (attackCount >= 2)
                    {
                        flag2 = false;
                    } else
                    {
                        for (int j = 0; j < slotCount; j++)
                        {
                            Unit lt2 = getSlot(j);
                            // Each Unit flips with a chance of its type's health times 8 percent,
                            // e.g. health 5 flips when randomPercent is below 40; the tutorial
                            // never flips.
                            lt2.flipped = !AppTHQDash.isTutorial() ? AppTHQDash.randomPercent() < (lt2.getType().health << 1 << 2) : false;
                            if (lt2.flipped)
                            {
                                flag2 = true;
                            }
                        }

                    }
                    // Any flipped Unit sends the group to state 2, otherwise state 5; sound 10
                    // plays either way.
                    if (flag2)
                    {
                        transitionTo(2);
                    } else
                    {
                        transitionTo(5);
                    }
                    AppTHQDash.playSound(10);
                }
                // Runs every tick in state 4, whether or not resolution fired above.
                for (int k = 0; k < slotCount; k++)
                {
                    Unit lt3 = getSlot(k);
                    if (lt3 == null)
                    {
                        continue;
                    }
                    // A Unit whose counter is 0 and whose own nextTime has passed gets counter 2.
                    if (!(lt3.counter != 0))
                    {
                        if (AppTHQDash.now() >= lt3.nextTime)
                        {
                            lt3.counter = 2;
                        }
                    }
                }

                break;

            case 5: 
                tickCooldown();
                break;
        }
    }

    final void draw(Slot laj)
    {
    }

    public final int getSlotCount()
    {
        return slotCount;
    }

    protected final Unit getSlot(int i)
    {
        return (Unit) slots.get(i);
    }

    final boolean isWaiting()
    {
        return isState(0);
    }

    final boolean isActive()
    {
        return isState(1);
    }

    final boolean isIdleNoAttacks()
    {
        return isState(2) && attackCount == 0;
    }

    final boolean isAttacking()
    {
        return isState(2) && attackCount > 0;
    }

    final boolean isFinished()
    {
        return isState(3);
    }

    final boolean isResolving()
    {
        return isState(4);
    }

    final boolean isDead()
    {
        return isState(5);
    }

    final boolean isStunned()
    {
        return isState(6);
    }

    protected final boolean canAct()
    {
        // True for states 2 to 5 and for any unhandled value such as 50.
        return !isState(0) && !isState(1) && !isState(6);
    }

    final void transitionTo(int i)
    {
        // The new state is copied into every Unit at the end, so units always mirror the group;
        // entering state 1 resets them first.
        state = i;
        if (i == 4)
        {
            attackCount++;
            // Entering state 4 counts an attack and stamps the start of the wait used by tick and
            // recoveryTime.
            nextTime = AppTHQDash.now();
        } else
        if (i == 6)
        {
            nextTime = AppTHQDash.now();
        } else
        if (i == 1)
        {
            int j = 0;
            while (j < slotCount) 
            {
                Unit lt = getSlot(j);
                lt.reset();
                j++;
            }
        }
        for (int k = 0; k < slotCount; k++)
        {
            Unit lt1 = getSlot(k);
            lt1.state = state;
        }

    }

    final int getElapsedSinceMove()
    {
        // lastMoveTime is stamped by each locked assignment in tryAssign.
        return AppTHQDash.elapsed(lastMoveTime);
    }

    final void attachTarget(SceneState k)
    {
        startTime = AppTHQDash.now();
        target = k;
        k.setState(1);
        Slot laj = AppTHQDash.engine.getMenu().entrySlot(k);
        int j = k.flags;
        for (int i = 0; i < slotCount; i++)
        {
            Unit lz = getSlot(i);
            // Each Unit gets its own route built from the target's flags and ending at its entry
            // slot; the last argument to startPath grows by 5 per index (0, 5, 10 for three
            // slots).
            Path ls4 = AppTHQDash.engine.getMenu().buildRoute(j);
            ls4.add(laj);
            lz.startPath(ls4, 16384, i * 5);
        }

        // each attach adds half of the cooldown window; overflowing it grants one health
        cooldown += (cooldownMax << 7) >> 8;
        // E.g. with cooldownMax 114 each attach adds 57; a cooldown of 80 becomes 137, wraps to 23
        // and grants one health.
        if (cooldown > cooldownMax)
        {
            cooldown %= cooldownMax;
            changeHealth(1);
        }
        transitionTo(1);
    }

    final void bindTarget(SceneState k)
    {
        target = k;
        k.setState(1);
    }

    final void assignSlots(int i, int j)
    {
        for (int k = 0; k < slotCount; k++)
        {
            Unit lz = getSlot(k);
            // Unit k heads for type10Slot(i + k), with its last startPath argument offset by k*5
            // from j.
            Slot laj = AppTHQDash.engine.getMenu().type10Slot(i + k);
            lz.startPath(AppTHQDash.engine.getMenu().collectRoute(4, lz.currentNode, laj), 0x4000, j + (k * 5));
        }

        transitionTo(1);
    }

    final SceneState getTarget()
    {
        return target;
    }

    final void detachTarget()
    {
        // Expects a bound target.
        if (AppTHQDash.isTutorial())
        {
            AppTHQDash.playSound(17);
        }
        SceneState k = target;
        // If the target's current item has hits, the target gets a new type-1 marker sized by that
        // item's slotCount; its index is reset to -1 in either case.
        if (target.getCurrentItem().hitCount > 0)
        {
            k.target = Marker.newOfType1(target.getCurrentItem().slotCount);
        }
        k.index = -1;
        target = null;
    }

    final int addScore()
    {
        // E.g. 3 slots at health 4 add 3 * 200 = 600.
        score += slotCount * computeBonus();
        return score;
    }

    final ItemStack collectTargets(boolean flag)
    {
        results.clear();
        for (int i = 0; i < slotCount; i++)
        {
            Unit unit = getSlot(i);
            unit.wounded = false;
            Marker laa1 = null;
            // With flag false every Unit gets a new random marker; with flag true only flipped
            // Units do, and the rest are cleared with targetId set to the largest int.
            if (!flag || unit.flipped)
            {
                unit.current = (laa1 = Marker.createRandom());
                unit.targetId = -1;
                unit.locked = false;
                unit.spawnTarget = null;
                laa1 = unit.current;
            } else
            {
                unit.current = null;
                unit.targetId = 0x7fffffff;
                unit.locked = false;
            }
            if (laa1 != null)
            {
                results.push(laa1);
            }
        }

        // Starts a new round: locked count and the type-2 bonus are reset before entering state 3.
        moveCount = 0;
        ready = true;
        transitionTo(3);
        return results;
    }

    final ItemStack collectAll()
    {
        results.clear();
        for (int i = 0; i < slotCount; i++)
        {
            Unit unit = getSlot(i);
            // Gathers the markers of Units still waiting for an assignment.
            if (unit.hasNoTarget() && unit.current != null)
            {
                results.push(unit.current);
            }
        }

        return results;
    }

    final boolean hasActiveSlot()
    {
        // Scans from the last slot down and stops at the first Unit carrying mark 5.
        for (int i = slotCount; --i >= 0;)
        {
            Unit unit = (Unit) slots.get(i);
            if (unit.hasMark(5))
            {
                return true;
            }
        }

        return false;
    }

    final boolean tryAssign(Marker laa)
    {
        // The first type-2 marker after collectTargets grants one health.
        if (laa.hasType(2) && ready)
        {
            changeHealth(1);
            ready = false;
        }
        boolean doubleHit = false;
        int j = -1;
        int k = -1;
        // prefer a free slot whose mark matches; otherwise take any free passable slot
        for (int i = 0; i < slotCount; i++)
        {
            Unit unit = getSlot(i);
            if (unit.hasNoTarget())
            {
                if (laa.isPassable() && unit.hasMark(laa.mark))
                {
                    j = i;
                } else
                {
                    Marker laa2 = unit.current;
                    boolean flag;
                    if (laa.isPassable() && laa2.isPassable())
                    {
                        flag = true;
                    } else
                    {
                        flag = false;
                    }
                    if (flag)
                    {
                        k = i;
                    }
                }
            }
        }

        // A matching slot wins over a merely passable one; -1 in both means no assignment.
        int slot = j == -1 ? k : j;
        Unit unit2 = slot >= 0 ? getSlot(slot) : null;
        if (unit2 != null)
        {
            // targetId -1 marks a fresh marker from collectTargets; the first assignment stamps
            // the time.
            if (unit2.targetId == -1)
            {
                unit2.targetId = AppTHQDash.now();
            }
            Marker laa3 = unit2.current;
            boolean flag1;
            // Locked only when both markers are passable and the Unit's marker carries the
            // incoming mark; anything else marks the Unit wounded.
            if (laa3.isPassable() && laa.isPassable())
            {
                if (laa3.hasMark(laa.mark))
                {
                    flag1 = true;
                } else
                {
                    flag1 = false;
                }
            } else
            {
                flag1 = false;
            }
            unit2.locked = flag1;
            unit2.wounded = !flag1;
            unit2.spawnTarget = laa;
            if (doubleHit = unit2.locked)
            {
                moveCount++;
                lastMoveTime = AppTHQDash.now();
            }
            hitCount++;
            int i1;
            if (laa == null)
            {
                i1 = 0;
            } else
            {
                // E.g. health 5 gives 300, a type-2 marker doubles it to 600, and a lock
                // multiplies by 1.5 to 900.
                i1 = computeBonus();
                if (laa.hasType(2))
                {
                    i1 = (i1 * 200) / 100;
                }
            }
            if (doubleHit)
            {
                i1 = (i1 * 150) / 100;
            }
            score += i1;
            boolean flag2 = false;
            // Checks whether any Unit is still free; once none is, a round where every slot locked
            // grants health and the group moves to state 4.
            for (int i2 = slotCount; --i2 >= 0;)
            {
                if (getSlot(i2).hasNoTarget())
                {
                    flag2 = true;
                    break;
                }
            }

            if (!flag2)
            {
                if (moveCount == slotCount)
                {
                    changeHealth(1);
                }
                transitionTo(4);
            }
            // Returns whether the assignment locked; false also when no slot qualified.
            return doubleHit;
        }
        return doubleHit;
    }

    private int computeBonus()
    {
        // 100 at health 2 or less, 200 at 3 or 4, 300 at 5 or more.
        return 100 + (health <= 2 ? 0 : health >= 5 ? 200 : 100);
    }

    final void onSlotHit(Unit lt, Slot laj)
    {
        // On a type 2 slot the Unit leaves the node and the target takes this group's serial if it
        // has no index yet; on a type 10 slot the Unit goes to state 0.
        if (laj.isType(2))
        {
            lt.state = 2;
            laj.detach(lt);
            if (!target.hasIndex())
            {
                target.setIndex(serial);
            }
        } else
        if (laj.isType(10))
        {
            lt.state = 0;
        }
    }

    final int getType()
    {
        return type;
    }

    private void tickCooldown()
    {
        boolean flag;
        // In the tutorial the cooldown stays frozen unless bonusScore is 28; otherwise it drains
        // only while health is above the range minimum.
        if (AppTHQDash.isTutorial() && AppTHQDash.bonusScore != 28)
        {
            flag = false;
        } else
        {
            flag = health > AppTHQDash.rangeMin(currentTime());
        }
        if (!flag)
        {
            return;
        }
        cooldown--;
        // The tutorial case with bonusScore 28 drains 10 per tick, so a 114 window lasts 12 ticks.
        if (AppTHQDash.isTutorial() && AppTHQDash.bonusScore == 28)
        {
            cooldown--;
            cooldown--;
            cooldown--;
            cooldown--;
            cooldown--;
            cooldown--;
            cooldown--;
            cooldown--;
            cooldown--;
        }
        if (cooldown <= 0)
        {
            changeHealth(-1);
            resetCooldown();
        }
    }

    private void resetCooldown()
    {
        cooldown = cooldownMax;
    }

    private long currentTime()
    {
        // Key passed to rangeMin and rangeMax for this group's health bounds.
        return AppTHQDash.packLong(0, type != -1 ? 5 : 4);
    }

    final void changeHealth(int i)
    {
        // A zero step changes nothing, not even lastHitTime.
        if (i == 0)
        {
            return;
        }
        int j = AppTHQDash.rangeMin(currentTime());
        int k = AppTHQDash.rangeMax(currentTime());
        // Pushing past the maximum refills the cooldown; the clamp then caps health.
        if (health + i > k)
        {
            resetCooldown();
        }
        health = AppTHQDash.clamp(health + i, j, k);
        lastHitTime = AppTHQDash.now();
        lastStep = i;
        // At zero health a group in states 2 to 5 drops its target, and a waiting group leaves its
        // nodes and the HUD's squad list; either way it is removed from the engine.
        if (health == 0)
        {
            if (canAct())
            {
                detachTarget();
            } else
            if (isState(0))
            {
                for (int l = 0; l < slotCount; l++)
                {
                    Unit lz = getSlot(l);
                    Slot laj = lz.currentNode;
                    if (laj != null)
                    {
                        laj.detach(lz);
                    }
                }

                Manager manager = AppTHQDash.engine.getHud();
                manager.removeAt(manager.squads.indexOf(this));
            }
            AppTHQDash.engine.removeEntity(this);
        }
    }

    final int getCooldownRatio()
    {
        // Scales the remaining cooldown to 0..256, e.g. 57 of 114 gives 128.
        return (cooldown << 8) / cooldownMax;
    }

    final int getHealth()
    {
        return health;
    }

    final int getLastHitElapsed()
    {
        return AppTHQDash.elapsed(lastHitTime);
    }

    final int getLastStep()
    {
        return lastStep;
    }

    final void forceState(int i)
    {
        // Unlike transitionTo, this does not copy the state into the Units or touch any timer.
        state = i;
    }

    final int getState()
    {
        return state;
    }

    private boolean isState(int i)
    {
        return state == i;
    }

    final int getStartElapsed()
    {
        // startTime is stamped by attachTarget.
        return AppTHQDash.elapsed(startTime);
    }

    // What the table's badge and places show (AppTHQDash.drawTableBadge, drawTable and
    // drawQueueBadge).

    /**
     * Ticks since the meal started (transitionTo(4) sets nextTime).
     */
    final int recoveryTime()
    {
        // nextTime stays at the largest int from init until state 4 or 6 is entered.
        return AppTHQDash.elapsed(nextTime);
    }

    /**
     * Calling the hand to order the first time (state 2 before any meal) or to pay (state 5);
     * isAttacking is the call for a second order.
     */
    final boolean isDefending()
    {
        return isIdleNoAttacks() || isDead();
    }

    /**
     * First in the queue and standing at its head, so the hand seats it next.
     */
    final boolean isSelected()
    {
        // Compares by identity with the HUD's first entry.
        return isWaiting() && AppTHQDash.engine.getHud().getFirst() == this;
    }


}
