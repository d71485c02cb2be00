/**
 * Controls the player's hand: moves it along the graph, keeps its item
 * stack and runs the interaction of the node it moves to.
 */
final class ActionController extends Mover {
    /** Item stack carried by the hand */
    EntityGroup stack;

    /** Maximum stack size */
    int stackLimit;

    /** Tick at which the current idle period ends */
    int deadline;

    /** Pre-computed path directions */
    int[] pending;

    /** Actor slots */
    Actor[] slots;

    /** Number of entries in slots */
    int count;

    /** Current action state */
    int state;

    /** Direction cursor for computePath */
    private int cursor;

    /** Idle timeout range: IDLE_BASE + random(IDLE_RANGE) */
    private static final int IDLE_BASE = 30;
    private static final int IDLE_RANGE = 56;

    /**
     * Creates a hand controller with an empty stack.
     */
    ActionController() {
        super();
        // The capacity of 5 is passed to EntityGroup, but stackLimit is not set here, so
        // isStackFull reports full (size 0 >= 0) until stackLimit is given a positive value.
        stack = new EntityGroup(5);
        // A deadline of -1 stays in place until resetDeadline first runs, which happens through
        // deactivate in reset.
        deadline = -1;

        // The four slots match the fixed bound of 4 used by clearPending, nextPending and the path
        // steps that computePath writes.
        pending = new int[4];
        slots = new Actor[3];
    }

    /**
     * Restores the hand's initial runtime state for a fresh gameplay session.
     * The stack is cleared, transient actor references are dropped, and
     * pending directions are reset.
     */
    final void reset() {
        // Mover.reset nulls current and path, so the hand is detached from any node and has no
        // path until it is placed again.
        super.reset();
        stack.clear();

        deadline = -1;
        // Heading is set here and not afterwards, because deactivate only touches startTime and
        // deadline.
        heading = 256;
        // This sets startTime to -666, so isActive is false and the idle check at the end of
        // advance stays off until start runs again.
        deactivate();
        clearPending();

        for (int i = 0; i < 3; ++i) {
            slots[i] = null;
        }

        count = 0;
        state = 0;
    }

    /**
     * Clears the pending path directions and rewinds the direction cursor.
     */
    private void clearPending() {
        for (int i = 0; i < 4; ++i) {
            // A value of -1 is what nextPending returns for an empty queue, so cleared slots past
            // a short path read as empty.
            pending[i] = -1;
        }

        cursor = 0;
    }

    /**
     * Returns the next queued path direction or {@code -1} when empty.
     */
    final int nextPending() {
        // The cursor is post-incremented, so the queue is read front to back once; after four
        // reads the cursor stays at 4 and every later call returns -1 until clearPending runs.
        return cursor < 4 ? pending[cursor++] : -1;
    }

    /**
     * Releases owned references before controller resources are released.
     */
    final void onRelease() {
        stack.clear();
        super.onRelease();
    }

    /**
     * Handles the input direction, the interaction of the reached node,
     * and the idle timing of the hand.
     */
    final void advance() {
        // While flag 1 is off, nothing runs, and that includes the idle timer check at the bottom.
        if (!AppTHQDash.game.hasFlag(1)) {
            return;
        }

        // A value of 0 means no input; any other value is used as a link direction of the current
        // node.
        int dir = AppTHQDash.getDemoUrlValue();

        if (dir != 0
            && (!AppTHQDash.hasSpeedBonus() || AppTHQDash.isDirectionAllowed(dir))) {
            // This needs the hand to be attached to a node, because current is dereferenced here.
            Actor actor = super.current.getLinked(dir);

            if (actor != null) {
                // The kind of the linked node selects the interaction; kinds other than 1 to 5 do
                // nothing.
                switch (actor.kind) {
                    case 1:
                        // The move finishes in this same call: start installs the path and sets
                        // startTime to now, setCurrent snaps the hand onto the path node at its
                        // current index, and finishPath drops the path so Mover.advance never
                        // interpolates it. Because startTime is now set, isActive turns true and
                        // the idle check counts 9 ticks from this move.
                        start(AppTHQDash.game.getGraph().findPath(current, actor),
                            163840, 0);
                        setCurrent(currentNode(), true);
                        finishPath();
                        AppTHQDash.flagActor(actor, 64);

                        // Only the first matching special node advances the state; reaching any
                        // other kind-1 node only moves the hand and flags it.
                        if ((actor == AppTHQDash.game.getGraph().getPickupNode())) {
                            AppTHQDash.advanceState(4);
                        } else if ((actor == AppTHQDash.game.getGraph().getBiomeNode())) {
                            AppTHQDash.advanceState(3);
                        } else if (actor == AppTHQDash.game.getGraph().getPortalNode()) {
                            AppTHQDash.advanceState(15);
                        }
                        break;

                    case 2: {
                            // Child 0 of a kind-2 node must be a Cursor, or the cast fails.
                            Cursor cursor = (Cursor) actor.getChild(0);

                            // The squad checks run in a fixed order (drops, waiting, all drops,
                            // done), and at most one of them acts per input.
                            if (cursor.hasSquad()) {
                                Squad squad = cursor.getSquad();

                                if (squad.hasDrops()) {
                                    applyAction(squad, false);
                                } else if (squad.isWaiting()) {
                                    if (!stack.isEmpty()) {
                                        // Hand the top stack item to the squad
                                        if (!stack.peek().hasFlag(1)
                                            && hasMoves() && squad.canTake()) {
                                            // The top item is handed over only when it lacks flag
                                            // 1, is usable and the squad can take it. It is
                                            // removed from the stack whichever result take
                                            // returns.
                                            Layout item = popItem();
                                            AppTHQDash.game.setMoveResult(squad.take(item)
                                                ? 1
                                                : 0);
                                            AppTHQDash.advanceState(9);

                                            if (AppTHQDash.isImageUsed()) {
                                                AppTHQDash.playSound(1, 1);
                                            }
                                        }
                                    }
                                } else if (squad.hasAllDrops()) {
                                    applyAction(squad, true);
                                } else if (squad.isDone()) {
                                    // This local shadows the state field and holds the reward
                                    // value, which is both added to the game and printed.
                                    int state = squad.getReward();
                                    AppTHQDash.game.addReward(state);

                                    if (squad.showsReward()) {
                                        // The reward text is placed 96 world units above the node
                                        // of the squad's cursor.
                                        Actor mark = AppTHQDash.game.getGraph()
                                                         .nodeOf(squad.getCursor());
                                        // intToBuffer fills AppTHQDash.buffer, and the next
                                        // statement reads that buffer.
                                        AppTHQDash.intToBuffer(state);
                                        AppTHQDash.addMessage(mark.worldX,
                                            mark.worldY - 96,
                                            AppTHQDash.buffer.toString());
                                    }

                                    squad.clear();
                                    AppTHQDash.game.removeSquad(squad);
                                    AppTHQDash.advanceState(11);
                                }
                            } else if (cursor.hasItem()) {
                                // With the stack full, the cursor's item is left alone and the
                                // state does not change.
                                if (!isStackFull()) {
                                    pushItem(cursor.getItem());
                                    AppTHQDash.advanceState(12);
                                }
                            } else

                            if (cursor.isReady()) {
                                // The cursor's state is set only when the cursor has neither a
                                // squad nor an item.
                                cursor.setState(4);
                            }

                            break;
                        }

                    case 3: {
                            if (!isStackFull()) {
                                Timers biome = AppTHQDash.game.getTimers();

                                if (biome.count > 0) {
                                    Layout layout = biome.items[0];

                                    // This shifts the timer queue down by one. With count 2, for
                                    // example: items[0]=items[1], then items[2] and items[3] are
                                    // nulled, and count becomes 1. The items array therefore needs
                                    // at least 4 slots.
                                    for (int i = 1; i < 4;
                                            i++) {
                                        if (i < biome.count) {
                                            biome.items[i - 1] = biome.items[i];
                                        } else {
                                            biome.items[i] = null;
                                        }
                                    }

                                    biome.count--;

                                    // When count was 1, the loop never writes slot 0, so the taken
                                    // layout would otherwise stay in items[0].
                                    if (biome.count == 0) {
                                        biome.items[0] = null;
                                    }

                                    // pushItem cannot fail here, because fullness was checked
                                    // above.
                                    AppTHQDash.advanceState(8);
                                    pushItem(layout);
                                }
                            }

                            break;
                        }

                    case 4: {
                            WaveSpawner pickup = AppTHQDash.game.getSpawner();

                            if (pickup.squads.size > 0) {
                                Squad squad = pickup.getFirstSquad();

                                if (!squad.isBusy()) {
                                    if (AppTHQDash.game.canSpawn()) {
                                        // The squad is fetched again by index 0 before it is
                                        // assigned.
                                        squad = pickup.getSquad(0);

                                        // In speed-bonus mode with flowState 2, the squad always
                                        // goes to cursor 0 and that cursor's node is flagged 64;
                                        // otherwise it goes to any free cursor.
                                        if (AppTHQDash.hasSpeedBonus()
                                            && AppTHQDash.flowState == 2) {
                                            Cursor left = AppTHQDash.game.getCursor(0);
                                            squad.assign(left);
                                            AppTHQDash.flagActor(AppTHQDash.game.getGraph()
                                                                    .nodeOf(left), 64);
                                        } else {
                                            squad.assign(AppTHQDash.game.getFreeCursor());
                                        }

                                        AppTHQDash.advanceState(2);
                                    }
                                }
                            }

                            break;
                        }

                    case 5: {
                            if (!stack.isEmpty()) {
                                // With a speed bonus, a usable top item is discarded only if
                                // allowsAnyDrop is true; an unusable one is always discarded.
                                if (!AppTHQDash.hasSpeedBonus()
                                    || AppTHQDash.allowsAnyDrop()
                                    || !stack.peek().isUsable()) {
                                    Layout shard = popItem();

                                    if ((shard != null) && shard.isUsable()) {
                                        Timers timers = AppTHQDash.game.getTimers();
                                        // Supply is compared with demand. For example, 1 queued
                                        // plus 2 held gives 3, and two squads needing 2 each give
                                        // 4. Since 3 < 4, exactly one usable next layout is
                                        // queued.
                                        int capacity = timers.queued
                                            + AppTHQDash.game.getTimers().count;
                                        int target = 0;
                                        int cursors = AppTHQDash.game.getCursorCount();

                                        for (int i = 0; i < cursors;
                                                ++i) {
                                            Cursor other = AppTHQDash.game.getCursor(i);

                                            if (other.hasSquad()) {
                                                target += other.getSquad().getNeeds().size;
                                            }
                                        }

                                        if (capacity < target) {
                                            Timers refill = AppTHQDash.game.getTimers();
                                            Layout next = Layout.nextLayout();

                                            if ((next != null) && next.isUsable()) {
                                                refill.add(next.id);
                                            }
                                        }

                                        AppTHQDash.advanceState(14);
                                    } else {
                                        AppTHQDash.advanceState(13);
                                    }

                                    // This runs after every discard, whether the item was usable
                                    // or not.
                                    AppTHQDash.markTouch(8);
                                }
                            }

                            break;
                        }
                }
            }
        }

        // This runs on every enabled call, even with no input. Nine ticks after start, the timer
        // stops and the heading is chosen: 256 on a tag-27 node or when the last step moved left,
        // otherwise 0.
        if (isActive() && (getElapsed() >= 9)) {
            deactivate();

            heading = (current != null) && (current.tag == 27) ? 256
                : (stepX < 0) ? 256 : 0;
        }
    }

    /**
     * Queues the squad's drops into the timers and advances the state.
     */
    private final void applyAction(Squad squad, boolean actor) {
        // The flag selects which drop set the squad returns; the hasAllDrops branch passes true.
        EntityGroup set = squad.getDrops(actor);

        // Drops are queued from the last to the first, so they enter the timers in reverse order.
        for (int i = set.size; --i >= 0;) {
            Timers biome = AppTHQDash.game.getTimers();
            biome.add(set.items[i].id);
        }

        AppTHQDash.advanceState(6);
    }

    /**
     * Renders the hand at the current screen position.
     */
    final void placeAt(Actor actor) {
        // The actor argument is ignored; the hand is drawn at its own camera-relative position.
        AppTHQDash.drawHand(this, getScreenX(), getScreenY());
    }

    /**
     * Returns {@code true} when the hand stack has reached its limit.
     */
    private boolean isStackFull() {
        return stack.size >= stackLimit;
    }


    /**
     * Returns whether the tag belongs to group A (27 or 28).
     */
    private static boolean isGroupA(int tag) {
        // Tag 28 belongs to groups A and B, and tag 27 to groups A and C. computePath depends on
        // this overlap to pick directions.
        return (tag == 28) || (tag == 27);
    }


    /**
     * Returns whether the tag belongs to group B (28 or 34).
     */
    private static boolean isGroupB(int tag) {
        return (tag == 28) || (tag == 34);
    }


    /**
     * Returns whether the tag belongs to group C (27 or 31).
     */
    private static boolean isGroupC(int tag) {
        return (tag == 27) || (tag == 31);
    }

    /**
     * Computes a path from the current location to the target location.
     */
    final int computePath(int target) {
        // Rewinding the cursor here means nextPending replays this new path from its first step.
        clearPending();
        Actor prev = this.current;
        int pos = prev.tag;
        int idx = 0;

        // The walk follows links by tag until the tag equals target. Each step needs a non-null
        // link, and a route longer than four steps would index past pending.
        while (pos != target) {
            int dir = -1;

            // When only one of the two tags is in group A, the step crosses groups. For example,
            // from tag 27 toward 34, A membership differs and 27 is in A, so direction 4 is taken.
            if (isGroupA(target) != isGroupA(pos)) {
                if (isGroupA(pos)) {
                    dir = 4;
                } else if (isGroupC(pos)) {
                    dir = 1;
                } else if (isGroupB(pos)) {
                    dir = 2;
                } else {
                    dir = 8;
                }
            } else if (isGroupA(pos)) {
                if (isGroupB(pos)) {
                    dir = 2;
                } else {
                    dir = 8;
                }
            } else if (isGroupB(target)) {
                dir = 8;
            } else if (isGroupC(target)) {
                if (isGroupB(pos)) {
                    dir = 2;
                } else {
                    dir = 8;
                }
            } else {
                dir = 2;
            }

            // Every branch above assigns a direction, so this test always passes.
            if (dir != -1) {
                pending[idx++] = dir;
                prev = prev.getLinked(dir);
                pos = prev.tag;
            }
        }

        // This returns the number of queued steps, which is 0 when the hand already stands on the
        // target tag.
        return idx;
    }

    /**
     * Adds an item to the hand stack.
     */
    private boolean pushItem(Layout item) {
        if (isStackFull()) {
            return false;
        }

        stack.add(item);

        // Each stack change calls AppTHQDash.advance while the game is tracking; popItem does the
        // same.
        if (AppTHQDash.game.isTracking()) {
            AppTHQDash.advance();
        }

        return true;
    }

    /**
     * Removes the topmost item from the stack.
     */
    private Layout popItem() {
        // Callers must make sure the stack is non-empty, since size 0 gives index -1. The copy
        // loop below starts at the top index, so it never runs and removal is just the decrement.
        int outer = stack.size - 1;
        Layout item = stack.items[outer];

        for (int i = outer; i < stack.size - 1; ++i) {
            stack.items[i] = stack.items[i + 1];
        }

        stack.size--;

        // This keeps size from going below zero if it was already zero.
        if (stack.size < 0) {
            stack.size = 0;
        }

        if (AppTHQDash.game.isTracking()) {
            AppTHQDash.advance();
        }

        return item;
    }

    /**
     * Returns whether the stack is not empty and its top item is usable.
     */
    final boolean hasMoves() {
        return stack.isEmpty()
        ? false : stack.peek().isUsable();
    }

    /**
     * Called when the hand arrives at an actor; does nothing.
     */
    final void onArrive(Actor actor) {
    }

    /**
     * Returns {@code true} when the hand's timer is running.
     */
    final boolean isActive() {
        // The value -666 marks a stopped timer; deactivate writes it, and Mover.start replaces it
        // with a real tick.
        return startTime != -666;
    }

    /**
     * Stops the hand's timer and schedules the next idle deadline.
     */
    final void deactivate() {
        startTime = -666;
        resetDeadline();
    }

    /**
     * Advances the next idle deadline.
     */
    final void resetDeadline() {
        // For example, at tick 100 with randomBelow returning 10, the deadline is 100 + 30 + 10 =
        // 140.
        deadline = AppTHQDash.getTicks() + IDLE_BASE
            + AppTHQDash.randomBelow(IDLE_RANGE);
    }
}
