/**
 * Base class for entities that travel along a graph path.
 * Provides fixed-point interpolation between actors, direction
 * calculation, path navigation, and position queries.
 */
abstract class Mover extends Entity {
    /** Actor the mover is currently attached to */
    Actor current;

    /** Path being followed (null when idle) */
    private Path path;

    /** Current position in fixed-point */
    private int currentX;
    private int currentY;

    /** Movement speed in fixed-point */
    private int speed;

    /** Tick at which the movement starts */
    protected int startTime;

    /** Per-update X delta in fixed-point */
    int stepX;

    /** Per-update Y delta in fixed-point */
    private int stepY;

    /** Heading angle of the current step */
    int heading;

    /** Destination position in fixed-point */
    private int targetX;
    private int targetY;

    /** Packed movement vector of the current step */
    long distance;

    /**
     * Resets movement state for a fresh scene.
     */
    void reset() {
        current = null;
        path = null;
    }

    /**
     * Called before resources are released; does nothing by default.
     */
    void onRelease() {
    }

    /**
     * Releases owned references before entity resources are freed.
     */
    final void releaseRefs() {
        if (current != null) {
            current = null;
        }

        if (path != null) {
            path = null;
        }

        super.releaseRefs();
    }

    /**
     * Updates interpolation, arrival handling, and path progression.
     */
    void advance() {
        if (path != null) {
            boolean advance;

            if (AppTHQDash.getTicks() < startTime) {
                advance = false;
            } else {
                // Check if target is reached (signs flipped)
                boolean dx = targetX > this.currentX;
                boolean dy = targetY > this.currentY;

                this.currentX += stepX;
                this.currentY += stepY;

                // or at once when the mover already sat on the target, with no step
                advance = (dx != (targetX > this.currentX))
                    || (dy != (targetY > this.currentY)) || (stepX == 0 && stepY == 0);
            }

            if (advance) {
                setCurrent(currentNode(), false);

                if ((path != null) && (path.index < path.length - 1)) {
                    if (path != null) {
                        path.index++;
                        computeStep();
                    }
                } else {
                    finishPath();
                }
            }
        }
    }

    /**
     * Moves this mover to the given actor.
     * Links/unlinks from actor's children list.
     */
    final void setCurrent(Actor end, boolean endActor) {
        if (current != null) {
            current.removeChild(this);
        }

        if (end != null) {
            end.addChild(this);
        }

        current = end;

        if (endActor) {
            setPosition(end);
        }
    }

    /**
     * Places this mover at the given actor's world position.
     */
    final void setPosition(Actor actor) {
        if (actor == null) {
            return;
        }

        currentX = AppTHQDash.intToFixed(actor.worldX);
        currentY = AppTHQDash.intToFixed(actor.worldY);
    }

    /**
     * Returns the mover's screen X position (world - camera).
     */
    final int getScreenX() {
        return AppTHQDash.fixedToInt(currentX) - Actor.cameraX;
    }

    /**
     * Returns the mover's screen Y position (world - camera).
     */
    final int getScreenY() {
        return AppTHQDash.fixedToInt(currentY) - Actor.cameraY;
    }

    /**
     * Starts movement along an actor path.
     */
    final void start(Path path, int t,
        int inc) {
        this.path = path;
        this.speed = t;
        this.startTime = AppTHQDash.getTicks() + inc;

        computeStep();
    }

    /**
     * Computes direction, step deltas, and heading for current path step.
     */
    private final void computeStep() {
        Actor end = currentNode();
        targetX = AppTHQDash.intToFixed(end.worldX);
        targetY = AppTHQDash.intToFixed(end.worldY);

        int dx = targetX - currentX;
        int dy = targetY - currentY;

        // Number of ticks — determines speed
        int ticks = AppTHQDash.maxInt(AppTHQDash.absInt(dx),
                AppTHQDash.absInt(dy));

        if (ticks == 0) {
            ticks = 1;
        }

        // Calculate and set the motion deltas
        stepX = AppTHQDash.fixedDiv(AppTHQDash.fixedMul(speed, dx),
                ticks);
        stepY = AppTHQDash.fixedDiv(AppTHQDash.fixedMul(speed, dy),
                ticks);

        // Setup the move direction
        heading = AppTHQDash.angleFromVector(AppTHQDash.packPair(dx, -dy));

        // Store the packed movement vector
        distance = AppTHQDash.packPair(dx, dy);
    }

    /**
     * Returns the elapsed time since the mover's timer started.
     */
    final int getElapsed() {
        return AppTHQDash.clampNonNegative(
                AppTHQDash.getTicks() - startTime);
    }

    final int getStartTime() {
        return startTime;
    }

    /**
     * Completes the current path and calls {@link #onArrive(Actor)}.
     */
    final void finishPath() {
        Actor dest = currentNode();
        this.path = null;
        onArrive(dest);
    }

    /**
     * Returns the current path destination.
     */
    final Actor currentNode() {
        return (path == null) ? null
                                  : path.nodes[path.index];
    }

    /**
     * Called when the mover arrives at the destination actor.
     */
    abstract void onArrive(Actor current);
}
