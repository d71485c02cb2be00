/**
 * Base for game states: subclasses supply init, update, tick and draw, and each instance takes the
 * next serial number when constructed.
 */
abstract class GameState {
    int serial = nextSerial++;
    private static int nextSerial = 0;

    abstract void init();

    abstract void update();

    abstract void tick();

    abstract void draw(Slot slot);

    void dispose() {}  // default no-op

    void onDeactivate() {}  // default no-op

    public String toString() {return null;}
}
