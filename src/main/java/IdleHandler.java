/**
 * Handler with no state or tick work that only draws through AppTHQDash.drawBin.
 */
final class IdleHandler
extends GameState {
    final void init() {
    }

    final void update() {
    }

    final void tick() {
    }

    final void draw(Slot slot) {
        AppTHQDash.drawBin(slot);
    }
}
