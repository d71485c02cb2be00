/**
 * Drives one game unit through a frame-by-frame state machine. It owns up to three slots, and each
 * slot holds a token, a tile link and its own sub-state. runState dispatches on the unit state,
 * and enterState copies each new state onto every slot. A phase value, raised by matches and
 * lowered by a tick countdown, picks score table columns. When the phase falls to zero,
 * advancePhase applies a per-type penalty or removes the unit. Callers attach or bind a target,
 * feed tokens through tryMatch, and collect tokens through collectResults or collectActive; these
 * share resultList, slot fields and the score.
 */
final class BattleUnit extends Actor {
    /**
     * Indexed by the number of enabled items naming this type, so counts 0 to 2 give scales 14, 21
     * and 24 in init.
     */
    private static int[] stepScales = { 14, 21, 24 };

    // Immutable type identifier
    private int type;

    // Slot management
    private SlotList slots = new SlotList(3);
    /**
     * Kept equal to slots.size, and resynced after a slot is removed in STATE_BLOCKED; every slot
     * loop runs to this bound.
     */
    private int slotCount;

    // Combat tracking
    private int retryCount;
    /**
     * Counts tryMatch calls that found a target slot; detachTarget reads it on the target's unit
     * to decide whether to issue a Token.
     */
    private int attemptCount;
    private int matchCount;
    private int matchTime;

    // Target assignment
    private Target currentTarget;

    // Timing and phase system
    private int phase;
    private int tickCounter;
    private int tickPeriod;
    private int phaseTime;
    private int lastDelta;
    /**
     * Frame stamped on entering STATE_RETRYING or STATE_COOLDOWN; STATE_RETRYING waits threshold
     * frames past it before rolling marks.
     */
    private int deadline;
    private int threshold;

    // Scoring
    private int score;
    /**
     * True after init and collectResults; the first flag-2 token seen in tryMatch then raises the
     * phase once and clears it.
     */
    private boolean primed;

    // State machine
    private int state;
    private int stateTime;
    private int prevState;
    /**
     * Stamped only by attach, not by bind.
     */
    private int assignTime;

    // Reusable result list
    private ResultList resultList = new ResultList(3);

    /**
     * Reset every slot.
     */
    final void resetSlots() {
        // Resets only slots below slotCount, which matches slots.size after any removal.
        for (int i = 0; i < slotCount; i++) {
            getSlot(i).reset();
        }
    }

    // --- Simple accessors ---
    public final int getSlotCount() {
        return slotCount;
    }

    protected final Slot getSlot(int i) {
        return (Slot) slots.get(i);
    }

    // --- State checks ---
    final boolean isReady() {
        // True in STATE_IDLE (0), the state init enters; the method names and state names do not
        // line up, so check the constant.
        return isInState(STATE_IDLE);
    }

    final boolean isRunning() {
        return isInState(STATE_READY);
    }

    final boolean canRetry() {
        // Type UNIT_SPECIAL may retry any number of times; other types only before the first
        // STATE_RETRYING entry, since that entry increments retryCount.
        return isInState(STATE_RUNNING) && (retryCount == 0 || type == UNIT_SPECIAL);
    }

    final boolean isRetrying() {
        return isInState(STATE_RUNNING) && retryCount > 0;
    }

    final boolean isWaiting() {
        return isInState(STATE_WAITING);
    }

    final boolean isActive() {
        return isInState(STATE_RETRYING);
    }

    final boolean isFinished() {
        return isInState(STATE_FINISHING);
    }

    final boolean isPaused() {
        return isInState(STATE_COOLDOWN);
    }

    final boolean isBlocked() {
        return isInState(STATE_BLOCKED);
    }

    final boolean isDone() {
        return isInState(STATE_DONE);
    }

    final boolean isIdle() {
        return isInState(STATE_INIT);
    }

    protected final boolean isFree() {
        // False only in STATE_IDLE, STATE_READY and STATE_COOLDOWN; advancePhase, loseMoney,
        // expandSlots and freezeTarget use it to decide whether the unit holds a target to act on.
        return !isInState(STATE_IDLE) && !isInState(STATE_READY) && !isInState(STATE_COOLDOWN);
    }

    final boolean isFull() {
        return slotCount == 3;
    }

    // --- Constructor ---
    BattleUnit(int type, int slotCount) {
        super();
        // Registers with the game before any slot exists, so actorId is read only after super()
        // and this call.
        AppTHQDash.game.addActor(this);
        this.type = type;
        this.slotCount = slotCount;
        this.slots.clear();

        for (int i = 0; i < slotCount; i++) {
            // Each slot gets the owning actor id and its index; init then runs with slotCount
            // already set.
            slots.add(new Slot(actorId, i));
        }
        init();
    }

    /**
     * Initializes or resets the unit's state, timing and scoring.
     */
    final void init() {
        enterState(STATE_IDLE);
        retryCount = 0;
        attemptCount = 0;
        matchCount = 0;
        currentTarget = null;
        // Phase starts at 4, inside both phase ranges pickTiming can return.
        phase = 4;

        // base duration for this unit type
        int baseDuration = lookup(0);
        if (AppTHQDash.useDirectorModifiers()) {
            Director dir = AppTHQDash.game.getDirector();
            // Example: durationBonus 9 takes 3 off lookup(0); the result is floored at -4.
            baseDuration -= dir.durationBonus / 3;
            if (baseDuration < -4)
                baseDuration = -4;
        }
        // count enabled items whose table entries name this unit type
        int noteCount = 0;
        for (int i = 0; i < MAX_INSTRUMENTS; i++) {
            if (AppTHQDash.isItemEnabled(i)) {
                int rangeId = AppTHQDash.tableValue(15, i, 1);
                int focusId = AppTHQDash.tableValue(15, i, 2);
                if (type == rangeId || type == focusId) {
                    noteCount++;
                }
            }
        }

        // Example: one matching item and baseDuration 4 give 112 + 21 * 4 = 196 ticks per phase
        // step.
        tickPeriod = PERIOD_BASE + stepScales[noteCount] * baseDuration;
        resetTick();

        deadline = Integer.MAX_VALUE;
        // Integer division: lookup(3) of 2 gives (5 + 2) * 14 = 98 frames; with delayBonus 20 the
        // director step gives 900 * 98 / 1000 = 88, and it is never below FRAME_DELAY.
        threshold = (5 + 5 / lookup(3)) * 14;
        if (AppTHQDash.useDirectorModifiers()) {
            threshold = (1000 - AppTHQDash.game.getDirector().delayBonus * 5) * threshold / 1000;

            if (threshold < FRAME_DELAY)
                threshold = FRAME_DELAY;
        }
        score = 0;
        primed = true;
    }

    final void dispose() {
        // After this, slots is null, so no slot method may run on the unit.
        if (slots != null) {
            slots.clear();
            slots = null;
        }
        super.dispose();
    }

    final void requestStop() {
        // Writes state directly, skipping switchState: prevState, stateTime and the slot states
        // are left unchanged, and runState then returns before ticking slots.
        state = STATE_EXIT;
    }

    // --- onHit ---
    final void onHit(Tile tile) {
    }

    /**
     * Main per-frame unit update dispatcher, handles all state machine cases.
     */
    final void runState() {
        switch (this.state) {
            case STATE_IDLE: {
                boolean atStart = false;
                // In this branch the check is always true; atStart holds only while the first slot
                // sits on registry tile 0.
                if (isInState(STATE_IDLE)) {
                    Occupant first = this.getSlot(0);
                    Tile tile = first != null ? first.tile : null;
                    atStart = tile == AppTHQDash.game.getRegistry().tileAt(0);
                }
                if (atStart) {
                    tickDown();
                }
                // markReady is skipped if the state has been set to STATE_EXIT in the meantime.
                if (state != STATE_EXIT) {
                    markReady();
                }
                break;
            }
            case STATE_READY: {
                Tile tile = null;
                boolean busy = false;
                for (int i = 0; i < this.slotCount; ++i) {
                    Slot slot = this.getSlot(i);
                    if (tile == null) {
                        // Remembers the first non-null tile among the slots; its type decides the
                        // transition below.
                        tile = slot.getTile();
                    }
                    slot.runState();
                    // Any slot still in sub-state 1 keeps the unit waiting in this state.
                    if (slot.isInState(1)) {
                        busy = true;
                    }
                }
                if (!busy) {
                    int tileType = tile.type;
                    // Tile type 2 starts the run with sound 5; type 10 drops back to STATE_IDLE
                    // with sound 1; any other type leaves the state unchanged.
                    if (tileType == 2) {
                        this.enterState(STATE_RUNNING);
                        AppTHQDash.playSound(5);
                        break;
                    }
                    if (tileType == 10) {
                        this.enterState(STATE_IDLE);
                        AppTHQDash.playSound(1);
                    }
                }
                break;
            }
            case STATE_RUNNING:
                tickDown();
                break;
            case STATE_WAITING:
                tickDown();
                if (state != STATE_EXIT) {
                    markReady();
                }
                break;
            case STATE_RETRYING:
                // Waits threshold frames after the deadline stamped by enterState(STATE_RETRYING).
                if (AppTHQDash.hasElapsed(this.deadline, this.threshold)) {
                    boolean allMarked = false;
                    // retryCount is 1 on the first entry and 2 on the second, so non-type-6 units
                    // roll marks only once; after that no slot is marked and the unit finishes.
                    if (this.type == 6 || this.retryCount < 2) {
                        for (int i = 0; i < slotCount; i++) {
                            Slot slot = this.getSlot(i);
                            boolean mark = false;
                            // The owner's type 6 always marks; scripted play leaves every other
                            // slot unmarked.
                            if (slot.owner().type == 6) {
                                mark = true;
                            } else if (!AppTHQDash.isScripted()) {
                                int chance = slot.owner().lookup(2);
                                // Multiplication binds before the shift: chance 5 and phase 3 give
                                // (5 * 3) << 2 = 60 as the bound for randomInt().
                                mark = AppTHQDash.randomInt() < chance * slot.owner().phase << 2;
                            }
                            slot.marked = mark;
                            if (!slot.marked) continue;
                            allMarked = true;
                        }
                    }
                    // A single marked slot is enough to run again.
                    if (allMarked) {
                        this.enterState(STATE_RUNNING);
                    } else {
                        this.enterState(STATE_FINISHING);
                    }
                    AppTHQDash.playSound(10);
                }
                markReady();
                break;
            case STATE_FINISHING:
                tickDown();
                break;
            case STATE_BLOCKED:
                // A full unit (3 slots) waits 63 frames before dropping a slot; a smaller one
                // waits 21.
                if (this.isStateOlderThan(this.isFull() ? 63 : 21)) {
                    int removeIdx = -1;
                    for (int i = 0; i < this.slotCount; ++i) {
                        if (!this.getSlot(i).isAvailable()) continue;
                        removeIdx = i;
                        break;
                    }
                    // The first available slot is dropped, and the score of its pending token is
                    // taken back before removal; scoreFor returns 0 when no token is pending.
                    Token removed = this.getSlot(removeIdx).pending;
                    this.score = AppTHQDash.clampScore(this.score - this.scoreFor(removed));
                    this.slots.remove(removeIdx);
                    this.slotCount = this.slots.size;
                    if (AppTHQDash.isTrackingStats()) {
                        AppTHQDash.statSlotsLost++;
                    }
                    AppTHQDash.addStat(0, 1);
                    // Losing a slot raises the phase by 2, clamped by advancePhase, and restarts
                    // the countdown.
                    this.advancePhase(2);
                    this.resetTick();
                    // prevState is the state left when STATE_BLOCKED was entered: from
                    // STATE_WAITING with no occupied slot the unit retries; from STATE_RUNNING
                    // after a retry the marks decide; otherwise it returns to that state.
                    if (this.prevState == 3 && this.allInactive()) {
                        this.enterState(STATE_RETRYING);
                    } else if (this.prevState == 2 && this.retryCount > 0) {
                        // Every iteration calls enterState, so the state left after the loop is
                        // set by the last slot: RUNNING again when it is marked.
                        for (int i = 0; i < this.slotCount; ++i) {
                            Slot slot = this.getSlot(i);
                            if (slot.marked) {
                                this.enterState(STATE_RUNNING);
                                continue;
                            }
                            this.enterState(STATE_FINISHING);
                        }
                    } else {
                        this.resumePrevState();
                    }
                    if (AppTHQDash.isTrackingStats()) {
                        AppTHQDash.addStat(5, 1);
                        AppTHQDash.addStat(3, 1);
                    }
                }
                break;
            case STATE_DONE:
                if (this.isStateOlderThan(8)) {
                    // The target is held locally because detachTarget clears currentTarget before
                    // release is called.
                    Target target = this.currentTarget;
                    target.setMode(3);
                    if (AppTHQDash.isTrackingStats()) {
                        AppTHQDash.addStat(4, 1);
                    }
                    this.detachTarget();
                    target.release();
                    AppTHQDash.game.removeUnit(this);
                }
                break;
            default:
                break;
        }

        // Also true after requestStop, since the switch has no case for STATE_EXIT.
        if (isInState(STATE_EXIT)) {
            return;
        }

        // slot updates (only if not in terminal state)
        if (this.type != 6) {
            for (int i = 0; i < this.slotCount; ++i) {
                this.getSlot(i).tick();
            }
        } else {
            this.getSlot(0).tick();
        }
    }

    /**
     * Switch state, apply its entry effects and mirror it onto every slot.
     */
    final void enterState(int newState) {
        // switchState records the old state in prevState and stamps stateTime before the entry
        // effects below.
        switchState(newState);
        if (newState == STATE_RETRYING) {
            retryCount++;
            deadline = AppTHQDash.getFrame();
        } else if (newState == STATE_COOLDOWN) {
            deadline = AppTHQDash.getFrame();
        } else if (newState == STATE_READY) {
            for (int i = 0; i < slotCount; i++) {
                getSlot(i).reset();
            }
        }
        for (int i = 0; i < slotCount; i++) {
            // Each slot's state copies the unit state, so slot checks such as hasState see the new
            // value at once.
            getSlot(i).state = this.state;
        }
    }

    final int getMatchAge() {
        return AppTHQDash.elapsedSince(this.matchTime);
    }

    /**
     * Accumulate and return the unit's current cumulative score.
     */
    final int accumulateScore() {
        // Example: 3 slots and a computeBase(true) value of 20 add 60 to the running score.
        this.score += this.slotCount * this.computeBase(true);
        return this.score;
    }

    /**
     * Give slots new tokens and collect them into resultList. If endOfRun is true,
     * only marked slots get a new token; the others are cleared.
     * Returns the resulting ResultList.
     */
    final ResultList collectResults(boolean endOfRun) {
        resultList.clear();
        Slot slot;
        Token token;
        for (int i = 0; i < this.slotCount; ++i) {
            slot = this.getSlot(i);
            if (!endOfRun || slot.marked) {
                slot.token = Token.create();
                // A matchStart of -1 tells tryMatch to stamp the frame of the first match;
                // Integer.MAX_VALUE marks a cleared slot.
                slot.matchStart = -1;
                slot.matched = false;
                slot.pending = null;
                token = slot.token;
            } else {
                slot.token = null;
                slot.matchStart = Integer.MAX_VALUE;
                slot.matched = false;
                token = null;
            }
            if (token == null) continue;
            this.resultList.add(token);
        }
        // Match count and priming restart for the new round, which begins in STATE_WAITING.
        this.matchCount = 0;
        this.primed = true;

        enterState(STATE_WAITING);

        return this.resultList;
    }

    /**
     * Collect only occupied slots' tokens into resultList. Returns the resulting ResultList.
     */
    final ResultList collectActive() {
        this.resultList.clear();
        for (int i = 0; i < this.slotCount; ++i) {
            Token token;
            Slot slot = this.getSlot(i);
            // Skips slots that are unoccupied or have no token.
            if (!slot.isOccupied() || (token = slot.token) == null) continue;
            this.resultList.add(token);
        }
        return this.resultList;
    }

    /**
     * Checks if all slots are inactive.
     */
    private boolean allInactive() {
        int i = this.slotCount;
        while (--i >= 0) {
            // Returns false at the first occupied slot; with zero slots the result is true.
            if (!this.getSlot(i).isOccupied()) continue;
            return false;
        }
        return true;
    }

    /**
     * Determines if any slot has a pending token attached.
     */
    final boolean hasAttached() {
        int i = this.slotCount;
        while (--i >= 0) {
            Slot slot = this.getSlot(i);
            if (slot.pending == null) continue;
            return true;
        }
        return false;
    }

    /**
     * Checks if any slot is currently in the "stopping" state.
     */
    final boolean hasStopping() {
        int i;
        for (i = this.slotCount - 1; i >= 0; i--) {
            // Reads the list directly rather than through getSlot; both give the slot at index i.
            Slot slot = (Slot) this.slots.get(i);
            if (slot.hasState(STATE_FINISHING)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Attempt to match a token against active slots. Handles priming, prioritization of special tokens, and scoring. Returns true if a match occurred.
     */
    final boolean tryMatch(Token token) {
        // Only the first flag-2 token after priming raises the phase.
        if (token.hasFlag(2) && this.primed) {
            this.advancePhase(1);
            this.primed = false;
        }
        boolean matched = false;
        int bestIdx = -1;
        int fallbackIdx = -1;

        for (int i = 0; i < this.slotCount; ++i) {
            Slot slot = this.getSlot(i);
            if (!slot.isOccupied()) continue;
            // A special token prefers a slot whose state equals its kind; the last such slot wins.
            // Otherwise the last slot where both tokens are special is used. A non-special token
            // finds no slot and returns false with no other effect.
            if (token.isSpecial() && slot.hasState(token.kind)) {
                bestIdx = i;
                continue;
            }
            Token existing = slot.token;
            if (!token.isSpecial() || !existing.isSpecial()) continue;
            fallbackIdx = i;
        }
        int idx = bestIdx != -1 ? bestIdx : fallbackIdx;
        Slot target = idx < 0 ? null : (Slot) this.slots.get(idx);
        if (target != null) {
            if (target.matchStart == -1) {
                target.matchStart = AppTHQDash.getFrame();
            }
            Token existing = target.token;
            // A match needs both tokens special and the slot's token to accept the new token's
            // kind; the token is stored as pending either way.
            target.matched = existing.isSpecial() && token.isSpecial() && existing.matches(token.kind);
            target.pending = token;
            if (target.matched) {
                matched = true;
                this.matchCount++;
                this.matchTime = AppTHQDash.getFrame();
            }
            if (AppTHQDash.isTrackingStats()) {
                ++AppTHQDash.statMatchAttempts;
            }
            ++this.attemptCount;
            int scoreVal = this.scoreFor(token);
            if (matched) {
                // Example: base 40 doubled by flag 2 is 80, and a match adds half, giving 120.
                scoreVal = scoreVal * 150 / 100;
            }
            this.score += scoreVal;
            // Once no slot is occupied the round ends; if every slot matched, the phase rises by 1
            // before retrying.
            if (this.allInactive()) {
                if (this.matchCount == this.slotCount) {
                    this.advancePhase(1);
                }
                this.enterState(STATE_RETRYING);
            }
        }
        return matched;
    }

    /**
     * Compute base score for a token, doubled when it carries flag 2.
     */
    private int scoreFor(Token token) {
        if (token == null) {
            return 0;
        }
        int base = this.computeBase(false);
        if (token.hasFlag(2)) {
            // Flag 2 doubles the value: 40 becomes 80.
            base = base * 200 / 100;
        }
        return base;
    }

    /**
     * Compute the base scoring value for the unit given its type and phase.
     */
    private int computeBase(boolean extended) {
        int p = phase;
        int scale = lookup(1);
        int typeBonus = 0;
        // Phases 0 to 2 map to column 0, phases 3 and 4 to column 1, and 5 or more to column 2;
        // extended adds 3, so phase 4 extended reads column 4 of row lookup(1) - 1.
        int phaseBonus = p <= 2 ? 0 : (p < 5 ? 1 : 2);
        if (extended) {
            typeBonus += 3;
        }
        int lookupVal = AppTHQDash.tableValue(14, scale - 1, phaseBonus + typeBonus);
        return lookupVal;
    }

    /**
     * Handle tile collision logic for this unit.
     */
    final void applyLink(Slot sl, Tile tile) {
        // Acceptance is checked for 2 before 10, so a tile accepting both links the slot.
        if (tile.accepts(2)) {
            sl.state = 2;
            tile.link(sl);
            // The actor id is added to the target only when the target is not empty.
            if (!this.currentTarget.isEmpty()) {
                this.currentTarget.add(actorId);
            }
        } else if (tile.accepts(10)) {
            sl.state = 0;
        }
    }

    // --- Type accessors ---
    final int getType() {
        return type;
    }

    final boolean isType3(int unused) {
        return type == 3;
    }

    /**
     * Lookup a stat value from the constant table for this unit's type.
     */
    final int lookup(int index) {
        // Reads column index of this type's row in table 11.
        return AppTHQDash.tableValue(11, type, index);
    }

    /**
     * Decrement tick counter and lower the phase when it reaches zero.
     */
    private void tickDown() {
        boolean shouldLoop = false;

        // Outside scripted play, and on level 28, the countdown runs only while the phase is above
        // the range minimum, or always for type 3.
        if (!AppTHQDash.isScripted() || AppTHQDash.currentLevel == 28) {
            int t = AppTHQDash.rangeMin(this.pickTiming());
            shouldLoop = this.phase > t || this.isType3(3);
        }
        if (!shouldLoop) {
            return;
        }
        // In slow mode the countdown skips the frames where frameCount is a multiple of 10.
        if (AppTHQDash.game.isSlowMode() && AppTHQDash.frameCount % 10 == 0) {
            return;
        }
        --this.tickCounter;
        // Scripted level 28 counts down 10 per call, one from above and nine here.
        if (AppTHQDash.isScripted() && AppTHQDash.currentLevel == 28) {
            this.tickCounter -= 9;
        }
        // Reaching zero lowers the phase by one and restarts the period; a drop to phase 0 can
        // remove the unit.
        if (this.tickCounter <= 0) {
            this.advancePhase(-1);
            this.resetTick();
        }
    }

    /**
     * Mark eligible slots as ready based on timing.
     */
    private void markReady() {
        for (int i = 0; i < slotCount; ++i) {
            Slot sl = getSlot(i);
            // Null or empty slots are skipped; the others switch to mode 2 once the frame reaches
            // readyAt.
            if (sl == null || sl.isEmpty()) {
                continue;
            }
            if (AppTHQDash.getFrame() >= sl.readyAt) {
                sl.mode = 2;
                sl.modeTime = AppTHQDash.getFrame();
            }
        }
    }

    /**
     * Reset the tick counter to the full tickPeriod.
     */
    private void resetTick() {
        this.tickCounter = this.tickPeriod;
    }

    /**
     * Returns the packed range of allowed phases.
     */
    private long pickTiming() {
        int start = 0;
        int end = 5;
        // Limited phases give 1 to 4 unless type 3; type 3 always gets 0 to 4; otherwise 0 to 5.
        if (AppTHQDash.game.hasLimitedPhases() && !isType3(3)) {
            start = 1;
            end = 4;
        } else if (isType3(3)) {
            end = 4;
        }
        long timing = AppTHQDash.packRange(start, end);
        return timing;
    }

    /**
     * Advance or retract the current phase by delta, within allowed bounds.
     */
    final void advancePhase(int delta) {
        if (delta == 0) {
            return;
        }
        long timing = pickTiming();
        int min = AppTHQDash.rangeMin(timing);
        int max = AppTHQDash.rangeMax(timing);
        // Pushing past the maximum restarts the countdown even though the phase stays clamped;
        // example: phase 5, delta 1, max 5 stays 5 with a full tick period.
        if (phase + delta > max) {
            resetTick();
        }
        phase = AppTHQDash.clamp(phase + delta, min, max);
        phaseTime = AppTHQDash.getFrame();
        lastDelta = delta;
        if (phase != 0) {
            return;
        }
        boolean retarget = true;
        switch (type) {
            // Type 0 pays the penalty and still falls through to removal; types 1 and 2 stay when
            // their step starts, and any other type is removed at once.
            case 0: { // lose money
                loseMoney();
                break;
            }
            case 2: { // leave target
                if (freezeTarget()) {
                    retarget = false;
                }
                break;
            }
            case 1: { // drop a slot
                if (expandSlots()) {
                    retarget = false;
                }
                break;
            }
        }
        if (!retarget) {
            return;
        }
        // detach from the target, or unlink from tiles while idle
        if (isFree()) {
            detachTarget();
        } else if (isInState(STATE_IDLE)) {
            for (int k = 0; k < slotCount; ++k) {
                Slot s = getSlot(k);
                Tile linked = s.tile;
                if (linked != null) {
                    linked.link(s);
                }
            }
            Director director = AppTHQDash.game.getDirector();
            director.freeSpot(director.layout.findSpot(this));
        }
        AppTHQDash.game.removeUnit(this);
    }

    /**
     * Compute integer ratio of remaining ticks to total (8-bit).
     */
    final int getTickRatio() {
        // Scaled to 256: 98 remaining of 196 gives 128.
        return (this.tickCounter << 8) / this.tickPeriod;
    }

    final int getPhase() {
        return this.phase;
    }

    final int getPhaseAge() {
        return AppTHQDash.elapsedSince(this.phaseTime);
    }

    final int getLastDelta() {
        return this.lastDelta;
    }

    /**
     * Set unit state and record timestamp.
     */
    final void switchState(int state) {
        this.prevState = this.state;
        this.state = state;
        this.stateTime = AppTHQDash.getFrame();
    }

    /**
     * Return to previous state.
     */
    private void resumePrevState() {
        this.enterState(this.prevState);
    }

    final int getState() {
        return this.state;
    }

    private boolean isInState(int expected) {
        return this.state == expected;
    }

    final int getStateAge() {
        // Raw frame difference, unlike the ages computed through elapsedSince.
        return AppTHQDash.getFrame() - this.stateTime;
    }

    private boolean isStateOlderThan(int threshold) {
        return AppTHQDash.getFrame() - this.stateTime >= threshold;
    }

    final int getAssignAge() {
        return AppTHQDash.elapsedSince(this.assignTime);
    }

    /**
     * Charge money per slot and show a notice when the result is negative.
     */
    private void loseMoney() {
        // Charges 200 per slot, so 3 slots cost 600; a notice appears only when addMoney returns a
        // negative value.
        int amount = AppTHQDash.game.addMoney(-200 * this.slotCount);

        if (amount < 0) {
            // formatAmount is called before textBuffer is read for the floating text.
            AppTHQDash.formatAmount(amount);
            Tile spawnTile;
            // A unit holding a target shows the text at the target's tile; otherwise at the first
            // slot's tile.
            if (this.isFree()) {
                spawnTile = AppTHQDash.game.getRegistry().tileFor(this.currentTarget);
            } else {
                Occupant first = this.getSlot(0);
                spawnTile = first.tile;
            }
            AppTHQDash.spawnFloatingText(spawnTile.x, spawnTile.y - 24, AppTHQDash.textBuffer.toString());
            AppTHQDash.showMessage(AppTHQDash.getString(142), 0, 35);
        }
    }

    /**
     * Start dropping a slot while more than one remains. Returns true if started.
     */
    private boolean expandSlots() {
        // Only a unit holding a target with at least two slots drops one; STATE_BLOCKED performs
        // the drop later.
        if (this.isFree() && this.slotCount > 1) {
            this.enterState(STATE_BLOCKED);
            return true;
        }
        return false;
    }

    /**
     * Start leaving the current target. Returns true if started.
     */
    private boolean freezeTarget() {
        if (this.isFree()) {
            // STATE_DONE releases the target after 8 frames; here the target's token is cleared
            // and its mode set to 2.
            this.enterState(STATE_DONE);
            Target target = this.currentTarget;
            target.token = null;
            target.setMode(2);
            return true;
        }
        return false;
    }

    /**
     * Assign a target to the unit, align slots, link tiles.
     */
    final void attach(Target target) {
        assignTime = AppTHQDash.getFrame();
        this.currentTarget = target;
        this.currentTarget.setMode(1);
        Tile startTile = AppTHQDash.game.getRegistry().tileFor(this.currentTarget);
        int kind = target.kindId;
        for (int i = 0; i < this.slotCount; ++i) {
            Occupant occ = this.getSlot(i);
            Drawing dr = AppTHQDash.game.getRegistry().createDrawing(kind);
            dr.setOrigin(startTile);
            // Slot i starts i * 5 later than slot 0, so slots set off one after another from the
            // target's tile.
            occ.place(dr, 16384, i * 5);
        }
        // refill half a tick period, raising the phase on overflow
        this.tickCounter += this.tickPeriod << 7 >> 8;
        if (this.tickCounter > this.tickPeriod) {
            this.tickCounter %= this.tickPeriod;
            this.advancePhase(1);
        }
        this.enterState(STATE_READY);
    }

    /**
     * Without moving slots, simply bind an existing target.
     */
    final void bind(Target target) {
        // Unlike attach, it leaves assignTime, slot placement, tick counter and state untouched.
        this.currentTarget = target;
        this.currentTarget.setMode(1);
    }

    /**
     * Send each slot to the tile at rowOffset plus its index, delayed by colOffset.
     */
    final void refreshSlots(int rowOffset, int colOffset) {
        for (int i = 0; i < this.slotCount; ++i) {
            Occupant occ = this.getSlot(i);
            // Example: rowOffset 4 and colOffset 10 send slot 2 to tile 6 with delay 20.
            Tile targetTile = AppTHQDash.game.getRegistry().tileAt(rowOffset + i);
            Registry registry = AppTHQDash.game.getRegistry();
            Drawing newDr = registry.createPath(4, occ.tile, targetTile);
            occ.place(newDr, 16384, colOffset + i * 5);
        }
        enterState(STATE_READY);
    }

    final Target getTarget() {
        return this.currentTarget;
    }

    /**
     * Remove association to current target and handle mode reset.
     */
    final void detachTarget() {
        if (AppTHQDash.isScripted()) {
            AppTHQDash.playSound(17);
        }
        // currentTarget must be set; the unit released and checked is the one the target reports,
        // not necessarily this one.
        Target target = this.currentTarget;
        AppTHQDash.game.releaseUnit(target.getUnit());
        if (target.getUnit().attemptCount > 0) {
            // A fresh token sized to that unit's slot count is issued only if it made a match
            // attempt.
            target.token = Token.forCount(target.getUnit().slotCount);
        }
        target.tag = -1;
        this.currentTarget = null;
    }

    // --- Constants ---
    private static final int STATE_READY   = 1;
    private static final int STATE_RUNNING = 2;
    private static final int STATE_WAITING = 3;
    private static final int STATE_RETRYING= 4;
    private static final int STATE_FINISHING = 5;
    private static final int STATE_COOLDOWN = 6;
    private static final int STATE_BLOCKED = 7;
    private static final int STATE_DONE    = 8;
    private static final int STATE_INIT    = 9;
    private static final int STATE_EXIT    = 50;
    private static final int STATE_IDLE    = 0;

    private static final int UNIT_SPECIAL  = 6;

    private static final int PERIOD_BASE    = 112;

    private static final int FRAME_DELAY    = 14;

    private static final int MAX_INSTRUMENTS= 15;
}
