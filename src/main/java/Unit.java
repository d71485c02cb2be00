final class Unit extends PathMover {
    boolean locked;
    int targetId;
    Marker spawnTarget;
    Marker current;
    int nextTime;
    int state;
    int typeId;
    int level;
    boolean flipped;
    public int counter;

    Unit(int typeId, int level) {
        this.current = null;
        this.spawnTarget = null;
        this.targetId = -1;
        this.locked = false;
        this.nextTime = -1;
        this.typeId = typeId;
        this.level = level;
        // The starting state comes from the type, so typeId must already be present in typeTable.
        this.state = getType().getState();
        this.flipped = false;
        this.counter = 0;
    }

    final GameUnit getType() {
        return (GameUnit) AppTHQDash.engine.findHandler(this.typeId);
    }

    final boolean hasMark(int i) {
        if (current == null || !current.isPassable()) return false;
        // Mark 5 is accepted on any passable current marker without checking the marker.
        return i == 5 || current.hasMark(i);
    }

    final boolean hasNoTarget() { return targetId == -1; }

    final int getRecovery() { return targetId == -1 ? -1 : AppTHQDash.elapsed(targetId); }

    // Set when the hand serves this guest something other than its order (GameUnit.tryAssign); the
    // table badge then blinks the guest's order for a moment (AppTHQDash.drawTableBadge).
    boolean wounded;

    /**
     * The guest's order is open: it has ordered and has not been served yet. The table badge shows
     * the open orders, the table itself the served ones (AppTHQDash.drawTableBadge, drawTable).
     */
    final boolean isDisabled() { return current != null && hasNoTarget(); }

    final void reset() { counter = 0; scheduleNext(); }

    /**
     * The next event comes at a random delay in [0,140) on top of the current time, assuming
     * randomInt is exclusive.
     */
    private void scheduleNext() { nextTime = AppTHQDash.currentTime() + AppTHQDash.randomInt(140); }

    final void update() {}

    final void onNodeReached(Slot slot) {
        scheduleNext();
        getType().onSlotHit(this, slot);
    }

    final void draw(Slot slot) {
        AppTHQDash.drawGuest(this, getScreenX(), getScreenY());
    }

    /**
     * The argument is ignored, and only state 1 counts as active.
     */
    final boolean isActive(int i) { return state == 1; }
}
