/**
 * Runs one level: startLevel resets counters and rebuilds the handler list (board, effects, idle
 * handler, HUD, active units), and each updateState call advances a three-phase machine. Phase 0
 * does nothing; phase 1 counts elapsed ticks, raises the timed-mode stage hints, expires a stale
 * input streak and ticks every handler; phase 2, entered through endGame, waits for the hint to go
 * idle before posting the next action. The score lives in AppTHQDash.score, while hits, lost
 * lives, the time limit and the input streak are kept here, and a fifth lost life ends a survival
 * game. The draw methods hand the map passes to the Grid made in the constructor.
 */
final class GameEngine {
    /**
     * Remaining-time thresholds, in ticks, that updateState passes one by one in timed mode;
     * filled in by the static block at the end of the class.
     */
    private static int[] STAGE_LIMITS;
    private ActionHandler board;
    private Effects effects;
    private IdleHandler idleHandler;
    private Manager hud;
    /**
     * Fixed pool of four units built once in the constructor; only the first unitCount of them (4,
     * or 2 in practice mode) are listed as handlers in a level.
     */
    private SceneState[] units;
    private int phase;
    private int unitCount;
    private int elapsed;
    private int timeLimit;
    private int hitCount;
    private int lostCount;
    private boolean finished;
    /**
     * Value returned by insertRank when a survival game ends, or -1 while there is none, which is
     * what hasPendingResult tests.
     */
    private int pendingResult;
    private ObjectList handlers;
    private Grid menu;
    /**
     * Input streak: inputState is the last state accepted by setInput (-1 after a reset),
     * inputTime when it came, and inputCount how many state-1 inputs arrived in a row, capped at
     * 9.
     */
    private int inputState;
    private int inputTime;
    private int inputCount;
    private int stageIndex;
    /**
     * Time of the last lost life, read by getElapsedSince and getLifeState; startLevel sets it to
     * Integer.MAX_VALUE until a life is lost.
     */
    private int nextTime;
    private boolean justStarted;

    public GameEngine() {
        this.board = new ActionHandler();
        this.effects = new Effects();
        this.idleHandler = new IdleHandler();
        this.hud = new Manager();
        this.units = new SceneState[4];
        for(int index = 0; index < 4; ++index) {
            this.units[index] = new SceneState();
        }

        // The handler list, made with capacity 40, is reused by every startLevel and cleared
        // rather than replaced.
        this.handlers = new ObjectList(40);
        this.menu = new Grid(this);
    }

    final void startLevel(int level) {
        // Handlers left from the previous level get update and then dispose before the list is
        // cleared below; the null check covers a call after release.
        if(this.handlers != null) {
            int size = this.handlers.size;
            for(int index = 0; index < size; ++index) {
                this.handlers.get(index).update();
                this.handlers.get(index).dispose();
            }
        }

        this.setPhase(0);
        AppTHQDash.interrupted = false;
        this.unitCount = 4;
        if(AppTHQDash.isPracticeMode()) {
            this.unitCount = 2;
        }

        this.elapsed = 0;
        // Timed survival gets a fixed limit of 4200 ticks, plain survival gets 0, and every other
        // mode takes settings column 13 times 14, so a setting of 30 gives 420 ticks.
        if(AppTHQDash.isTimedMode() && AppTHQDash.isSurvivalMode()) {
            this.timeLimit = 4200;
        } else if(AppTHQDash.isSurvivalMode()) {
            this.timeLimit = 0;
        } else {
            this.timeLimit = AppTHQDash.readPackedValue(11, 0, 13) * 14;
        }

        this.hitCount = 0;
        this.lostCount = 0;
        AppTHQDash.score = 0;
        this.finished = false;
        this.pendingResult = -1;
        this.justStarted = false;
        this.board.maxSize = 5;
        this.handlers.clear();
        this.addHandler(this.board);
        this.addHandler(this.effects);
        this.addHandler(this.idleHandler);
        this.addHandler(this.hud);
        // Units are added from last to first, so unit 0 ends up last in the list and is ticked
        // after the others.
        for(int index = this.unitCount - 1; index >= 0; --index) {
            this.addHandler(this.units[index]);
        }

        // firstRun is consumed here, so only the first level after it is flagged justStarted;
        // every other level leaves the flag false.
        if(AppTHQDash.firstRun) {
            AppTHQDash.firstRun = false;
            this.justStarted = true;
        }

        this.resetInput();
        this.stageIndex = 0;
        this.nextTime = Integer.MAX_VALUE;
        this.menu.rebuild();
    }

    public final void release() {
        if(this.handlers != null) {
            this.handlers.clear();
            this.handlers = null;
        }

        if(this.menu != null) {
            this.menu.release();
            this.menu = null;
        }

        if(this.board != null) {
            this.board.dispose();
            this.board = null;
        }

        if(this.effects != null) {
            this.effects.dispose();
            this.effects = null;
        }

        if(this.idleHandler != null) {
            this.idleHandler.dispose();
            this.idleHandler = null;
        }

        if(this.hud != null) {
            this.hud.dispose();
            this.hud = null;
        }
    }

    static int getSetting(int column) {
        return AppTHQDash.readPackedValue(11, 0, column);
    }

    /**
     * init runs before the handler is listed, so reused handlers are initialised again on every
     * startLevel.
     */
    final void addHandler(GameState handler) {
        handler.init();
        this.handlers.add(handler);
    }

    /**
     * Linear search by serial; returns the first match, or null when no listed handler has that
     * serial.
     */
    public final GameState findHandler(int id) {
        ObjectList list = this.handlers;
        for(int index = 0; index < list.size; ++index) {
            if(id != list.items[index].serial) continue;
            return list.items[index];
        }

        return null;
    }

    final boolean isPhase(int phase) {
        if(this.phase == phase) {
            return true;
        }

        return false;
    }

    final void setPhase(int phase) {
        this.phase = phase;
        AppTHQDash.markDirty();
    }

    /**
     * Survival saves results, stores the rank from insertRank in pendingResult and sets lostCount
     * to 5 so getLives reads 0; practice saves results and shows its hint in style 1; other modes
     * show the hint with a null message. In each case every handler is deactivated and the game
     * moves to phase 2.
     */
    final void endGame() {
        String message = null;
        int style = 0;
        this.finished = true;
        if(AppTHQDash.isSurvivalMode()) {
            message = AppTHQDash.getString(106);
            AppTHQDash.saveResults();
            this.pendingResult = AppTHQDash.insertRank(AppTHQDash.getCurrentMode(), AppTHQDash.score);
            this.lostCount = 5;
        } else if(AppTHQDash.isPracticeMode()) {
            message = AppTHQDash.getString(107);
            style = 1;
            AppTHQDash.saveResults();
        }

        this.setPhase(2);
        AppTHQDash.markDirty();
        int size = this.handlers.size;
        for(int index = 0; index < size; ++index) {
            GameState handler;
            if((handler = this.handlers.get(index)) == null) continue;
            handler.onDeactivate();
        }

        AppTHQDash.showHint(message, style, 28);
    }

    final boolean isGameOver() {
        return this.isPhase(2);
    }

    final int getPendingResult() {
        return this.pendingResult;
    }

    final boolean hasPendingResult() {
        if(this.pendingResult != -1) {
            return true;
        }

        return false;
    }

    final ActionHandler getBoard() {
        return this.board;
    }

    final Effects getEffects() {
        return this.effects;
    }

    final IdleHandler getIdleHandler() {
        return this.idleHandler;
    }

    final Manager getHud() {
        return this.hud;
    }

    final SceneState getUnit(int index) {
        return this.units[index];
    }

    final int getUnitCount() {
        return this.unitCount;
    }

    /**
     * This returns true when any unit is not busy.
     */
    final boolean hasFreeUnit() {
        for(int index = this.unitCount - 1; index >= 0; --index) {
            if(this.units[index].isBusy()) continue;
            return true;
        }

        return false;
    }

    /**
     * Starts at a random unit and walks round the pool, so with 4 units and a start of 2 it checks
     * 2, 3, 0 and 1; returns null only when every active unit is busy.
     */
    final SceneState acquireUnit() {
        int index = AppTHQDash.randomInt(this.unitCount);
        for(int tries = 0; tries < this.unitCount; ++tries) {
            SceneState unit;
            if(!(unit = this.units[index]).isBusy()) {
                return unit;
            }

            index = (index + 1) % this.unitCount;
        }

        return null;
    }

    final void recordHit() {
        ++this.hitCount;
    }

    /**
     * With timeLimit 0, as in plain survival, this is minus the elapsed ticks.
     */
    final int getRemainingTime() {
        return this.timeLimit - this.elapsed;
    }

    /**
     * In survival, a unit removed with no health left costs a life and stamps nextTime for the
     * lost-life icon; the fifth loss ends the game. The unit is then updated, disposed and taken
     * off the list.
     */
    final void removeEntity(GameUnit unit) {
        if(AppTHQDash.isSurvivalMode() && unit.getHealth() <= 0) {
            ++this.lostCount;
            this.nextTime = AppTHQDash.now();
            if(5 - this.lostCount <= 0) {
                this.endGame();
            }
        }

        unit.update();
        unit.dispose();
        this.handlers.remove(unit);
    }

    final int getLives() {
        return 5 - this.lostCount;
    }

    /**
     * State of the life icon after the last one in drawScene's lives row: 0 (shown broken) for 28
     * ticks after a life is lost, 1 (not shown) otherwise.
     */
    final int getLifeState() {
        return this.lostCount > 0 && this.getElapsedSince() < 28 ? 0 : 1;
    }

    /**
     * Options of the map drawing: 0 hides the lives row (drawScene), 1 shows the table badges
     * (drawTableBadge), 2 stops the guests' walking animation (drawGuest). Only option 1 is on in this
     * version.
     */
    final boolean hasOption(int option) {
        return option == 1;
    }

    /**
     * Busy while the level is not in play (phase 0 before it starts, 2 once it has ended): the
     * next group's badge is not drawn and conditions 13 and 14 fail.
     */
    final boolean isBusy() {
        return !this.isPhase(1);
    }

    /**
     * The score as text, for hint 109 (command 23).
     */
    static String getStatusText() {
        return String.valueOf(AppTHQDash.score);
    }

    final int getElapsedSince() {
        return AppTHQDash.elapsed(this.nextTime);
    }

    /**
     * Settings columns 7 to 10 are the chances of tiers 0 to 3, summed as they are read: with 50,
     * 30, 15 and 5 a roll of 60 passes 50 but not 80 and gives tier 1. A roll at or beyond the
     * total falls back to tier 0.
     */
    final int rollTier() {
        int roll = AppTHQDash.randomPercent();
        int threshold = 0;
        for(int tier = 0; tier < 4; ++tier) {
            threshold += AppTHQDash.readPackedValue(11, 0, 7 + tier);
            if(roll < threshold) {
                return tier;
            }
        }

        return 0;
    }

    /**
     * Practice always gives level 2; otherwise columns 4 to 6 are summed the same way for levels 1
     * to 3, with 3 as the fallback.
     */
    final int rollLevel() {
        if(AppTHQDash.isPracticeMode()) {
            return 2;
        }

        int roll = AppTHQDash.randomPercent();
        int threshold = 0;
        for(int level = 0; level < 3; ++level) {
            threshold += AppTHQDash.readPackedValue(11, 0, 4 + level);
            if(roll < threshold) {
                return level + 1;
            }
        }

        return 3;
    }

    /**
     * Keeps the score from going below zero and returns the change actually made: a score of 30
     * plus -50 gives -20, so the score is set to 0 and -30 is returned.
     */
    final int addScore(int amount) {
        int added = amount;
        if((AppTHQDash.score += amount) < 0) {
            added = amount - AppTHQDash.score;
            AppTHQDash.score = 0;
        }

        return added;
    }

    static int getScore() {
        return AppTHQDash.score;
    }

    final Grid getMenu() {
        return this.menu;
    }

    final void updateState() {
        switch(this.phase) {
            case 0: {
                return;
            }

            case 1: {
                this.elapsed++;
                // At most one stage passes per call: with a limit of 4200, remaining time reaches
                // 420 at tick 3780 (hint 117), 140 at tick 4060 (hint 118) and 0 at tick 4200,
                // which posts action 67; stageIndex 3 ends the checks.
                if(AppTHQDash.isTimedMode() && this.stageIndex < 3) {
                    int remaining = this.timeLimit - this.elapsed;
                    if(remaining <= STAGE_LIMITS[this.stageIndex]) {
                        if(remaining <= 0) {
                            AppTHQDash.setPendingAction(67);
                        } else {
                            AppTHQDash.showHint(AppTHQDash.getString(117 + this.stageIndex), 0, 21);
                        }
                        ++this.stageIndex;
                    }
                }

                // An unfinished streak expires once 15000 units of currentTime pass with no new
                // input; a full streak is kept.
                if(this.inputState >= 0 && !this.isInputFull() && AppTHQDash.currentTime() - this.inputTime >= 15000) {
                    this.resetInput();
                }

                // The size is read once before the loop, and null entries are skipped.
                int size = this.handlers.size;
                for(int index = 0; index < size; ++index) {
                    GameState handler;
                    if((handler = this.handlers.get(index)) == null) continue;
                    handler.tick();
                }

                return;
            }

            case 2: {
                // Phase 2 waits until the end-of-game hint is idle; timed survival then calls
                // endGame again, and other modes post action 71.
                if(!AppTHQDash.isHintIdle()) {
                    return;
                }

                if(AppTHQDash.isTimedMode() && AppTHQDash.isSurvivalMode()) {
                    AppTHQDash.engine.endGame();
                    return;
                }

                AppTHQDash.setPendingAction(71);
            }
        }
    }

    private void resetInput() {
        this.inputState = -1;
        this.inputCount = 0;
        AppTHQDash.markDirty();
    }

    /**
     * States above 1 are ignored. A change of state restarts the streak, each state-1 input adds
     * one up to 9, and every accepted input refreshes inputTime for the timeout in updateState.
     */
    final void setInput(int state) {
        if(state > 1) {
            return;
        }

        if(this.inputState != state) {
            this.resetInput();
        }

        this.inputState = state;
        this.inputTime = AppTHQDash.currentTime();
        if(state == 1) {
            this.inputCount = AppTHQDash.min(this.inputCount + 1, 9);
        }

        if(this.isInputFull()) {
            AppTHQDash.markDirty();
        }
    }

    final void forceInputFull() {
        this.inputCount = 9;
        AppTHQDash.markDirty();
    }

    final boolean isInputFull() {
        if(this.inputCount >= 9) {
            return true;
        }

        return false;
    }

    /**
     * Clears the input streak and turns every passable marker in the board's queue into type 2;
     * sound 18 plays once per queue entry.
     */
    final void markAllSecondary() {
        this.resetInput();
        ItemStack stack = this.board.queue;
        for(int index = 0; index < stack.size; ++index) {
            Marker marker;
            if((marker = stack.items[index]).isPassable() && marker.isPassable()) {
                marker.type = 2;
            }

            AppTHQDash.playSound(18);
        }
    }

    static void setSlotPair(int first, int second) {
        Slot.originX = first;
        Slot.originY = second;
    }

    // The three passes drawScene makes over the map, in this order: every node with what stands on
    // it (tables, counter, queue, the guests and the hand, sorted by screen y on each node), then
    // the mark on the next group to seat, then the table badges and the next group's badge on top.
    final void drawBackground() {
        this.menu.runSlots();
    }

    final void drawObjects() {
        Grid.refreshHost();
    }

    final void drawOverlay() {
        this.menu.runChain();
    }

    final void onPause() {
    }

    final void onResume() {
    }

    final void releaseMenu() {
    }

    /**
     * Only handlers that are GameUnit instances receive the health change; the others are skipped.
     */
    final void broadcastValue(int value) {
        int size = this.handlers.size;
        for(int index = 0; index < size; ++index) {
            GameState handler;
            if(!((handler = this.handlers.get(index)) instanceof GameUnit)) continue;
            ((GameUnit)handler).changeHealth(value);
        }
    }

    static {

        // Ordered from largest to smallest, since stageIndex only grows during a level.
        GameEngine.STAGE_LIMITS = new int[]{420, 140, 0};
    }
}
