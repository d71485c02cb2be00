/**
 * Pair of a type and a mark; createRandom makes a type 0 marker whose mark comes from
 * AppTHQDash.randomInt bounded by settings column 1.
 */
final class Marker {
    int type;
    int mark;
    private static int instanceCount;

    private Marker(int type, int mark) {
        // Counts every construction; nothing in this class lowers it.
        Marker.instanceCount++;
        this.type = type;
        this.mark = mark;
    }

    /**
     * Types 0 and 2 count as passable; the type 1 markers from newOfType1 do not.
     */
    final boolean isPassable() {
        if(this.hasType(0) || this.hasType(2)) {
            return true;
        }

        return false;
    }

    final boolean hasType(int type) {
        if(this.type == type) {
            return true;
        }

        return false;
    }

    final boolean hasMark(int mark) {
        if(this.mark == mark) {
            return true;
        }

        return false;
    }

    static final Marker createRandom() {
        return Marker.newOfType0(AppTHQDash.randomInt(GameEngine.getSetting(1)));
    }

    static final Marker newOfType0(int mark) {
        return new Marker(0, mark);
    }

    static final Marker newOfType1(int mark) {
        return new Marker(1, mark);
    }
}
