abstract class PathMover extends GameState {
    Slot currentNode;
    private Path path;
    private int posX, posY;
    private int speed;
    protected int arriveTime;
    int stepX;
    private int stepY;
    int angle;
    private int targetX, targetY;
    long moveDelta;

    void init() {
        this.currentNode = null;
        this.path = null;
    }

    void update() {}

    final void dispose() {
        if (this.currentNode != null) this.currentNode = null;
        if (this.path != null) this.path = null;
        super.dispose();
    }

    void tick() {
        // The mover only moves while a path is set.
        if (!(this.path != null)) return;
        boolean arrivedNow;
        if (AppTHQDash.currentTime() < this.arriveTime) {
            arrivedNow = false;
        } else {
            // Arrived once the target is passed on either axis.
            boolean wasBeforeX = targetX > posX;
            boolean wasBeforeY = targetY > posY;
            // Each step moves the position by one stepX and one stepY.
            posX += stepX;
            posY += stepY;
            boolean nowBeforeX = targetX > posX;
            boolean nowBeforeY = targetY > posY;
            // Arrival happens when either axis crosses the target, meaning which side it is on
            // flips, or at once when the mover already sat on the target, so it has no step.
            // Landing exactly on an axis where the mover was already at or past the target
            // does not count as a crossing.
            arrivedNow = !(wasBeforeX == nowBeforeX && wasBeforeY == nowBeforeY) || (stepX == 0 && stepY == 0);
        }
        if (arrivedNow) {
            // The mover is registered on the reached node without snapping, so it keeps any
            // overshoot.
            setNode(this.getCurrentNode(), false);
            boolean hasNext = path != null && path.index < path.length - 1;
            if (hasNext) {
                if (path != null) {
                    Path activePath = path;
                    // Advancing index retargets computeStep at the next node.
                    activePath.index++;
                    computeStep();
                }
            } else {
                stop();
            }
        }
    }

    final void setNode(Slot slot, boolean snap) {
        // The mover is taken off its old slot before being added to the new one, so it belongs to
        // only one slot at a time.
        if (currentNode != null) currentNode.detach(this);
        if (slot != null) slot.addMover(this);
        currentNode = slot;
        if (snap) snapToNode(slot);
    }

    final void snapToNode(Slot slot) {
        if (slot == null) return;
        posX = AppTHQDash.toFixed(slot.x);
        posY = AppTHQDash.toFixed(slot.y);
    }

    final int getScreenX() { return AppTHQDash.fixedToInt(posX) - Slot.originX; }

    final int getScreenY() { return AppTHQDash.fixedToInt(posY) - Slot.originY; }

    final void startPath(Path path, int speed, int delay) {
        this.path = path;
        this.speed = speed;
        // Movement is held back until the delay has passed. tick does nothing before arriveTime.
        this.arriveTime = AppTHQDash.currentTime() + delay;
        computeStep();
    }

    private void computeStep() {
        Slot target = this.getCurrentNode();
        targetX = AppTHQDash.toFixed(target.x);
        targetY = AppTHQDash.toFixed(target.y);
        int dx = targetX - posX;
        int dy = targetY - posY;
        // Dividing by the larger axis makes the longer axis move at speed per step. For example,
        // dx=30 and dy=10 give stepX=speed and stepY=speed/3.
        int maxd = AppTHQDash.max(AppTHQDash.abs(dx), AppTHQDash.abs(dy));
        // This prevents division by zero when the mover already sits on the target.
        if (maxd == 0) maxd = 1;
        stepX = AppTHQDash.fixedDiv(AppTHQDash.fixedMul(speed, dx), maxd);
        stepY = AppTHQDash.fixedDiv(AppTHQDash.fixedMul(speed, dy), maxd);
        // dy is negated because screen y grows downward.
        angle = AppTHQDash.angleOf(AppTHQDash.packLong(dx, -dy));
        moveDelta = AppTHQDash.packLong(dx, dy);
    }

    final int getElapsed() { return AppTHQDash.clampNonNegative(AppTHQDash.currentTime() - this.arriveTime); }

    final int getArriveTime() { return arriveTime; }

    final void stop() {
        Slot slot = this.getCurrentNode();
        // The path is cleared before the callback, so onNodeReached can start a new path.
        this.path = null;
        this.onNodeReached(slot);
    }

    final Slot getCurrentNode() {
        if (path == null) return null;
        return path.nodes[path.index];
    }

    abstract void onNodeReached(Slot slot);
}
