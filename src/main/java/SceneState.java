/**
 * Game state tracking a selected index (-1 for none), a numbered state stamped with the time it
 * was entered, and an optional target. setIndex returns the state to 0; isBusy holds in states 1
 * or 3, or while an index or target is set. Drawing goes to AppTHQDash.drawTable.
 */
final class SceneState extends GameState {
    int index;
    private int state;
    private int stateTime;
    Marker target;
    int posX;
    int posY;
    int flags;

    final void init() {
        this.index = -1;
        this.state = 0;
        this.target = null;
    }

    final void update() {
    }

    final void tick() {
    }

    final void draw(Slot event) {
        AppTHQDash.drawTable(this, event);
    }

    final void setState(int newState) {
        this.state = newState;
        this.stateTime = AppTHQDash.currentTime();
    }

    final GameUnit getCurrentItem() {
        return (GameUnit) AppTHQDash.engine.findHandler(this.index);
    }

    final void setIndex(int newIndex) {
        this.index = newIndex;
        setState(0);
    }

    final boolean isBusy() {
        return this.state == 1 || this.state == 3 || hasIndex() || hasTarget();
    }

    final boolean hasIndex() {
        return this.index != -1;
    }

    final boolean hasTarget() {
        return this.target != null;
    }
}
