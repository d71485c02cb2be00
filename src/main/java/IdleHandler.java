final class IdleHandler
extends GameState {
    final void init() {
    }

    final void update() {
    }

    final void render() {
    }

    /**
     * This does no game-side work and passes every slot straight to the application.
     */
    final void handleInput(Slot slot) {
        AppTHQDash.handleSlot(slot);
    }
}
