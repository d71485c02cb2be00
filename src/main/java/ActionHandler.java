/**
 * Moves along the map's slot graph and keeps a small stack of markers taken from workers and the
 * hand. Each tick applies at most one input to the slot in the pressed direction.
 */
final class ActionHandler extends PathMover {

    /**
     * Time of the next scheduled action, set by scheduleNext; the -1 written in init is replaced
     * right away when init calls deactivate.
     */
    int nextTick = -1;
    /**
     * Markers the handler carries, kept as a stack: the newest is items[size-1], which removeTop
     * takes.
     */
    ItemStack queue = new ItemStack(5);
    /**
     * Limit checked by isFull; it is not set in this class, and while it is 0 every addItem call
     * is refused.
     */
    int maxSize;

    
    /**
     * Resets to an idle state facing angle 256: the queue is emptied, and deactivate marks the
     * mover as not travelling and schedules nextTick.
     */
    final void init()
    {
        super.init();
        nextTick = -1;
        queue.clear();
        angle = 256;
        deactivate();
    }

   
    /**
     * The carried markers are dropped on every update, before the base class update runs.
     */
    final void update()
    {
        queue.clear();
        super.update();
    }

    
    /**
     * Runs only in engine phase 1. A pressed direction picks the linked slot from
     * currentNode.params, and that slot's type, 1 to 5, decides the action; afterwards a finished
     * move is ended.
     */
    final void tick() {
        boolean render = AppTHQDash.engine.isPhase(1);
        if (!render) {
            return;
        }
        int feedback = AppTHQDash.buildKeyMask(2);
        // In the tutorial only keys passing hasFlag count; accepted keys are released before the
        // slot is handled.
        if (feedback != 0 && (!AppTHQDash.isTutorial() || AppTHQDash.hasFlag(feedback))) {
            AppTHQDash.releaseKeys(2);
            int link;
            // conv stays null, and nothing happens, when the mask is not a direction bit or the
            // current slot's param for that direction is negative.
            Slot conv = AppTHQDash.isDirectionBit(feedback) && (link = currentNode.params[AppTHQDash.bitToIndex(feedback)]) > -1 ? AppTHQDash.engine.getMenu().slotAt(link) : null;
            if (conv != null) {
                switch (conv.type) {
                    // Type 1 is a place to walk to: a route from the current slot to it is
                    // started, the camera pans there with 1 << 6 = 64, and three fixed destination
                    // slots each play their own sound.
                    case 1:
                        Slot dest = conv;
                        Slot start = currentNode;
                        startPath(AppTHQDash.engine.getMenu().findRoute(start, dest), 160 * 1024, 0);
                        setNode(getCurrentNode(), true);
                        stop();
                        AppTHQDash.panCameraTo(dest, 1 << 6);
                        if (dest == AppTHQDash.engine.getMenu().slot27()) {
                            AppTHQDash.playSound(4);
                        } else if (dest == AppTHQDash.engine.getMenu().slot28()) {
                            AppTHQDash.playSound(3);
                        } else if (dest == AppTHQDash.engine.getMenu().slot31()) {
                            AppTHQDash.playSound(15);
                        }
                        break;

                    case 2:
                        // Type 2 holds a worker; getData(0) must be a SceneState or the cast
                        // throws.
                        SceneState worker = (SceneState) conv.getData(0);

                        // A worker with a current unit is handled by that unit's state, tested in
                        // order: idle, finished, attacking, dead.
                        if (worker.hasIndex()) {
                            GameUnit driver = worker.getCurrentItem();

                            if (driver.isIdleNoAttacks()) {
                                // Idle: the unit's targets are moved into the hand without the
                                // damage flag.
                                pushItems(driver, false);
                            }
                            // if the driver is done, give him more
                            else if (driver.isFinished()) {


                                // The top marker is handed over only when the queue is not empty,
                                // the top is not type 1 and is passable, and the unit has an
                                // active slot.
                                if (!queue.isEmpty() && !(!queue.isEmpty() && queue.peek().hasType(1)) && hasReadyItem() && driver.hasActiveSlot()) {
                                    boolean given = driver.tryAssign(removeTop());
                                    // Input is set to 1 if tryAssign accepted the marker and 0 if
                                    // not; the marker has left the queue and sound 9 plays either
                                    // way.
                                    AppTHQDash.engine.setInput(given ? 1 : 0);
                                    AppTHQDash.playSound(9);
                                }
                            } else if (driver.isAttacking()) {
                                pushItems(driver, true);
                            } else if (driver.isDead()) {
                                // A dead unit adds its score to the engine, shows it as text 72
                                // pixels above its target's entry slot when canAct is true, then
                                // is detached and removed.
                                int score = driver.addScore();
                                AppTHQDash.engine.addScore(score);
                                if (driver.canAct())
                                {
                                    Slot target = AppTHQDash.engine.getMenu().entrySlot(driver.getTarget());
                                    AppTHQDash.intText(score);
                                    AppTHQDash.addMessage(target.x, target.y - 72, AppTHQDash.textBuffer.toString());
                                }

                                driver.detachTarget();

                                AppTHQDash.engine.removeEntity(driver);

                                AppTHQDash.playSound(11);
                            }
                        } else if (worker.hasTarget()) {
                            // A worker with no unit but a target marker gives it up only when
                            // there is room; the target is cleared so it cannot be taken twice.
                            if (!isFull()) {
                                Marker item = worker.target;
                                worker.target = null;

                                addItem(item);

                                AppTHQDash.playSound(12);
                            }
                        }
                        break;



                    case 3:
                        // Type 3 moves the front marker of the hand into the queue, when the queue
                        // has room and the hand is not empty.
                        if (!isFull()) {
                            Effects hand = AppTHQDash.engine.getEffects();

                            boolean push = hand.count > 0;
                            Marker front = null;

                            if (push) {
                                // PUSH THE FRONT ITEM OF THE HAND
                                front = hand.slots[0];

                                // Shifts the hand down one place: with A, B, C and count 3, slots
                                // 0 and 1 become B and C and slots[3] is cleared, then count drops
                                // to 2.
                                for (int i = 1; i < 4; i++) {
                                    if (i < hand.count) {
                                        hand.slots[i - 1] = hand.slots[i];
                                    } else {
                                        hand.slots[i] = null;
                                    }
                                }

                                hand.count--;

                                // The loop writes slot 0 only when count was above 1, so a hand of
                                // one still holds the old front there until this line clears it.
                                if (hand.count == 0) {
                                    hand.slots[0] = null;
                                }

                                AppTHQDash.playSound(8);
                                addItem(front);
                            }
                        }

                        break;




         
                    case 4:

                        // Type 4 releases the first squad unit from the HUD manager when it is not
                        // active and the engine has a free unit, then attaches it to a target.
                        Manager m = AppTHQDash.engine.getHud();

                        if (m.squads.size > 0) {
                            GameUnit head = m.getFirst();

                            if (!head.isActive() && AppTHQDash.engine.hasFreeUnit()) {
                                GameUnit released = m.removeAt(0);

                                // In the tutorial with bonusScore 2 the target is always unit 0
                                // and the camera pans to it; otherwise acquireUnit supplies one.
                                if (AppTHQDash.isTutorial() && AppTHQDash.bonusScore == 2) {
                                    SceneState target = AppTHQDash.engine.getUnit(0);
                                    released.attachTarget(target);

                                    AppTHQDash.panCameraTo(AppTHQDash.engine.getMenu().entrySlot(target), 1 << 6);
                                } else {
                                    released.attachTarget(AppTHQDash.engine.acquireUnit());
                                }
                              
                                AppTHQDash.playSound(2);
                            }
                        }

                        break;

                    case 5:


                        // Type 5 discards the top marker; in the tutorial before the ending state
                        // a passable top is kept instead.
                        if (!queue.isEmpty() && !(AppTHQDash.isTutorial() && !AppTHQDash.isEndingState() && queue.peek().isPassable())) {
                            Marker top = removeTop();
                            if (top != null && top.isPassable()) {
                                // Hand slots in use are reserved plus count; initial sums the
                                // sizes collectAll returns for every worker's current unit.
                                int slots = AppTHQDash.engine.getEffects().reserved + AppTHQDash.engine.getEffects().count;

                                int initial = 0;
                                int drivers = AppTHQDash.engine.getUnitCount();

                                for (int i = 0; i < drivers; i++) {
                                    SceneState sc = AppTHQDash.engine.getUnit(i);
                                    if (sc.hasIndex()) {
                                        GameUnit driver = sc.getCurrentItem();

                                        initial += driver.collectAll().size;
                                    }
                                }

                                // A random passable marker joins the hand only when slots is below
                                // that total: with reserved 1 and count 2 against a total of 5, 3
                                // < 5 adds one.
                                if (slots < initial) {
                                    Marker newItem = Marker.createRandom();
                                    if (newItem != null && newItem.isPassable()) {
                                        AppTHQDash.engine.getEffects().addMark(newItem.mark);
                                    }
                                }
                                AppTHQDash.playSound(14);
                            } else {
                                // A top that is null or not passable plays sound 13 and leaves the
                                // hand as it is.
                                AppTHQDash.playSound(13);
                            }
                        }

                        break;
                }







            }
        }

        // A move with at least 1 elapsed is ended; facing becomes 256 at slot id 27 or when stepX
        // is negative, otherwise 0.
        if ((isActive() && getElapsed() >= 1)) {
            deactivate();

            angle = (currentNode != null && currentNode.id == 27 ? 256 : (stepX < 0 ? 256 : 0));
        }
    }

   
    /**
     * Moves each marker from the unit's collectTargets result into the hand, last to first, and
     * plays sound 6 even if there were none.
     */
    private final void pushItems(GameUnit driver, boolean damage) {
        ItemStack items = driver.collectTargets(damage);

        for (int i = items.size; --i >= 0;) {
            Effects hand = AppTHQDash.engine.getEffects();
            hand.addMark(items.items[i].mark);
        }

        AppTHQDash.playSound(6);
    }

    
    /**
     * The node argument is ignored; the handler is drawn at its own screen position.
     */
    final void draw(Slot node) {
        AppTHQDash.showHandlerAt(this, getScreenX(), getScreenY());
    }

    
    private boolean isFull() {
        return queue.size >= maxSize;
    }

    
    /**
     * Returns false and pushes nothing when full; the queue display is refreshed only while the
     * engine reports its input full.
     */
    private boolean addItem(Marker item) {
        if (isFull()) {
            return false;
        }

        queue.push(item);

        if (AppTHQDash.engine.isInputFull()) {
            AppTHQDash.refreshQueueDisplay();
        }

        return true;
    }

    
    /**
     * The queue must not be empty, since with size 0 the read of items[-1] throws; both callers
     * check first. Returns the newest marker and shrinks size by one.
     */
    private Marker removeTop() {
        int top = queue.size - 1;
        Marker item = queue.items[top];

        for (int i = top; i < queue.size - 1; i++) {
            queue.items[i] = queue.items[i + 1];
        }

        queue.size--;

        if (queue.size < 0) {
            queue.size = 0;
        }

        Marker ret = item;

        if (AppTHQDash.engine.isInputFull()) {
            AppTHQDash.refreshQueueDisplay();
        }

        return ret;
    }

    
    /**
     * False on an empty queue; otherwise whether the top marker from peek is passable.
     */
    final boolean hasReadyItem() {
        if (queue.isEmpty()) {
            return false;
        } else {
            return queue.peek().isPassable();
        }
    }

   
    /**
     * Arrival at a node triggers nothing for this mover.
     */
    final void onNodeReached(Slot node) {

    }

    
    // -666 marks a mover that is not on its way
    final boolean isActive() {
        return arriveTime != -666;
    }

    
    /**
     * Called from init and tick; besides setting the idle marker it schedules the next action
     * time.
     */
    final void deactivate() {
        arriveTime = -666;
        scheduleNext();
    }

    
    /**
     * nextTick is now plus 30 plus randomInt(56); at time 1000 with a roll of 10 it becomes 1040.
     */
    final void scheduleNext() {
        nextTick = AppTHQDash.currentTime() + 30 + AppTHQDash.randomInt(56);
    }
}
