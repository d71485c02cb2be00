// Keeps the queue of squads on the field and times the
// spawning of new ones.
final class Manager
        extends GameState {

    /**
     * The squads on the field, oldest first; tick spawns only while fewer than four are held, and
     * each squad's slots are laid out after those of the squads before it.
     */
    ObjectList squads = new ObjectList(4);
    /**
     * Time from which the next spawn may happen; -1 after init, so the first spawn is not held
     * back by a delay.
     */
    private int nextSpawnTime;
    /**
     * Set by a spawn; the next tick that could spawn turns it into a fresh delay, so each wait
     * counts from the first tick after a spawn that finds room.
     */
    private boolean waveActive;
    int spawnCount;
    int totalCost;

    Manager() { }

    final void init() {
        squads.clear();
        waveActive = false;
        nextSpawnTime = -1;
        spawnCount = 0;
        totalCost = 0;
    }

    final void update() {
        squads.clear();
    }

    // Spawns a new squad once there is room and the delay is over
    final void tick() {
        boolean canSpawn = false;
        if (squads.size >= 4) {
            // full, no spawn
        } else if (AppTHQDash.isTutorial()) {
            // In the tutorial only one squad is ever spawned.
            canSpawn = (spawnCount == 0);
        } else if (AppTHQDash.isSurvivalMode())
            canSpawn = true;
        else if (AppTHQDash.engine.getRemainingTime() > 0)
            canSpawn = true;

        if (canSpawn) {
            if (waveActive) {
                scheduleNextSpawn();
                waveActive = false;
            }
            if (AppTHQDash.currentTime() < nextSpawnTime)
                return;
            GameUnit s = spawnSquad();
            waveActive = true;
            spawnCount++;
            totalCost += s.getSlotCount();
        }
    }

    // Set the delay to the next spawn — shrinks with each wave
    private void scheduleNextSpawn() {
        int minDelay = 2000;
        int maxDelay = 6000;
        if (AppTHQDash.isSurvivalMode()) {
            minDelay = AppTHQDash.clampNonNegative(2000 - spawnCount * 50);
            // With spawnCount 10 the bounds are 1500 and 5801, so the wait is 1500 plus
            // randomInt(4301); the +1 keeps the spread at least 1 once both clamped values are 0.
            maxDelay = AppTHQDash.clampNonNegative(6000 - spawnCount * 20) + 1;
        } else if (AppTHQDash.isTutorial()) {
            minDelay = 0;
            maxDelay = 1;
        }
        nextSpawnTime = AppTHQDash.currentTime() + minDelay + AppTHQDash.randomInt(maxDelay - minDelay);
    }

    // Selects the first squad unless it is busy
    final void draw(Slot slot) {
        GameUnit s;
        if ((s = (GameUnit) squads.get(0)) != null
                && !s.isActive())
            AppTHQDash.drawSelection(s);
    }

    // Create a squad and lay its slots out behind the
    // squads already queued
    public final GameUnit spawnSquad() {
        int slotA = AppTHQDash.engine.rollTier();
        int slotB = AppTHQDash.engine.rollLevel();
        if (AppTHQDash.isTutorial()) {
            if (AppTHQDash.bonusScore == 0)
                slotA = 1;
            else
                slotA = 0;
            slotB = 2;
        }
        // A pending cheatIndex overrides the tier once and is then cleared, so only the next squad
        // gets it.
        if (AppTHQDash.hasHint() && AppTHQDash.cheatIndex != -1) {
            slotA = AppTHQDash.cheatIndex;
            AppTHQDash.cheatIndex = -1;
        }
        GameUnit squad = new GameUnit(slotA, slotB);
        int i = 0;
        while (i < squad.getSlotCount())
        {
            squad.getSlot(i)
                    .setNode(
                        AppTHQDash.engine.getMenu().slot47(), true);
            i++;
        }
        // Offset of the new squad's first slot: the slots already used by queued squads, e.g.
        // squads of 3 and 2 slots place it at 5.
        int slot = 0;
        for (int i2 = 0; i2 < squads.size; i2++)
            slot += ((GameUnit) squads.get(i2)).getSlotCount();

        squad.assignSlots(slot, 0);
        squads.add(squad);
        AppTHQDash.engine.recordHit();
        return squad;
    }

    final int getSquadCount() {
        return squads.size;
    }

    final GameUnit getFirst() {
        return (GameUnit)squads.get(0);
    }

    /**
     * Lays out again every squad after squadIdx without the removed squad's slots, leaving those
     * before it unchanged, and then takes it out of the list.
     */
    final GameUnit removeAt(int squadIdx) {
        int count = getSquadCount();
        int cumulativeSlots = 0;
        for (int i = 0; i < count; i++) {
            GameUnit s = (GameUnit) squads.get(i);
            if (i > squadIdx) {
                int offset = cumulativeSlots;
                int prevCount = 0;
                if (squadIdx == 0) {
                    prevCount = ((GameUnit) squads.get(0)).getSlotCount();
                    // With sizes 3, 2, 2 and squadIdx 0, squad 1 gets assignSlots(0, 15) and squad
                    // 2 gets assignSlots(2, 25); for any other squadIdx the second value is 0.
                    prevCount = (offset + prevCount) * 5;
                }
                s.assignSlots(cumulativeSlots, prevCount);
                cumulativeSlots += s.getSlotCount();
            } else if (i < squadIdx) {
                cumulativeSlots += s.getSlotCount();
            }
        }

        // Removing from a full queue sets a new spawn time, since tick schedules nothing while
        // four squads are held.
        if (count == 4)
            scheduleNextSpawn();
        return (GameUnit) squads.removeAt(squadIdx);
    }
}
