// Keeps the queue of squads on the field and times the
// spawning of new ones.
final class WaveSpawner
        extends Entity {

    EntityList squads = new EntityList(4);
    private int nextSpawnTime;
    private boolean waveActive;
    int spawnCount;
    int totalCost;

    WaveSpawner() { }

    final void reset() {
        squads.clear();
        waveActive = false;
        nextSpawnTime = -1;
        spawnCount = 0;
        totalCost = 0;
    }

    final void deactivate() {
        squads.clear();
    }

    // Spawns a new squad once there is room and the delay is over
    final void update() {
        boolean canSpawn = false;
        if (squads.size >= 4) {
            // full, no spawn
        } else if (AppTHQDash.isSpeedBonus()) {
            canSpawn = (spawnCount == 0);
        } else if (AppTHQDash.hasBitsA())
            canSpawn = true;
        else if (AppTHQDash.engine.getPending() > 0)
            canSpawn = true;

        if (canSpawn) {
            if (waveActive) {
                scheduleNextSpawn();
                waveActive = false;
            }
            if (AppTHQDash.getDemoMenuItem() < nextSpawnTime)
                return;
            Squad s = spawnSquad();
            waveActive = true;
            spawnCount++;
            totalCost += s.getSlotCount();
        }
    }

    // Set the delay to the next spawn — shrinks with each wave
    private void scheduleNextSpawn() {
        int minDelay = 2000;
        int maxDelay = 6000;
        if (AppTHQDash.hasBitsA()) {
            minDelay = AppTHQDash.lowestSetBit(2000 - spawnCount * 50);
            maxDelay = AppTHQDash.lowestSetBit(6000 - spawnCount * 20) + 1;
        } else if (AppTHQDash.isSpeedBonus()) {
            minDelay = 0;
            maxDelay = 1;
        }
        nextSpawnTime = AppTHQDash.getDemoMenuItem() + minDelay + AppTHQDash.randomBelow(maxDelay - minDelay);
    }

    // Selects the first squad unless it is busy
    final void onInput(Actor actor) {
        Squad s;
        if ((s = (Squad) squads.get(0)) != null
                && !s.isBusy())
            AppTHQDash.drawSelection(s);
    }

    // Create a squad and lay its slots out behind the
    // squads already queued
    public final Squad spawnSquad() {
        int slotA = AppTHQDash.engine.getDefaultSlotA();
        int slotB = AppTHQDash.engine.getDefaultSlotB();
        if (AppTHQDash.isSpeedBonus()) {
            if (AppTHQDash.flowState == 0)
                slotA = 1;
            else
                slotA = 0;
            slotB = 2;
        }
        if (AppTHQDash.hasHint() && AppTHQDash.cheatIndex != -1) {
            slotA = AppTHQDash.cheatIndex;
            AppTHQDash.cheatIndex = -1;
        }
        Squad squad = new Squad(slotA, slotB);
        int i = 0;
        while (i < squad.getSlotCount())
        {
            squad.getSlot(i)
                    .setSlot(
                        AppTHQDash.engine.getGraphics().slot47());
            i++;
        }
        int slot = 0;
        for (int i2 = 0; i2 < squads.size; i2++)
            slot += ((Squad) squads.get(i2)).getSlotCount();

        squad.layoutSlots(slot, 0);
        squads.add(squad);
        AppTHQDash.engine.refreshActive();
        return squad;
    }

    final int getSquadCount() {
        return squads.size;
    }

    final Squad getFirstSquad() {
        return (Squad)squads.get(0);
    }

    final Squad getSquad(int squadIdx) {
        int count = getSquadCount();
        int cumulativeSlots = 0;
        for (int i = 0; i < count; i++) {
            Squad s = (Squad) squads.get(i);
            if (i > squadIdx) {
                int offset = cumulativeSlots;
                int prevCount = 0;
                if (squadIdx == 0) {
                    prevCount = ((Squad) squads.get(0)).getSlotCount();
                    prevCount = (offset + prevCount) * 5;
                }
                s.layoutSlots(cumulativeSlots, prevCount);
                cumulativeSlots += s.getSlotCount();
            } else if (i < squadIdx) {
                cumulativeSlots += s.getSlotCount();
            }
        }

        if (count == 4)
            scheduleNextSpawn();
        return (Squad) squads.removeAt(squadIdx);
    }
}
