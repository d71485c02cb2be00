/**
 * The supply queue: orders added with addMark wait as reserved marks until one of the four
 * counter places is free, then sit in slots[] (front at index 0) until the hand takes them at the
 * dispenser node. Grid also puts it on the four type 9 nodes, where it draws the marker of the
 * place given by the node's first param.
 */
final class Effects extends GameState {
    int count;
    Marker[] slots = new Marker[4];
    int reserved;
    // Marks of the reserved orders, oldest first: four tables of three guests, plus the places.
    private int[] queued = new int[16];

    final void init() {
        for (int i = 0; i < slots.length; i++) {
            slots[i] = null;
        }
        count = 0;
        reserved = 0;
    }

    final void update() {
    }

    /**
     * Moves reserved orders onto free counter places, oldest first.
     */
    final void tick() {
        while (reserved > 0 && count < slots.length) {
            slots[count++] = Marker.newOfType0(queued[0]);
            reserved--;
            for (int i = 0; i < reserved; i++) {
                queued[i] = queued[i + 1];
            }
        }
    }

    final void addMark(int mark) {
        queued[reserved++] = mark;
    }

    final void draw(Slot slot) {
        // Only the first count places hold markers; the places after them keep stale ones.
        if (slot.params[0] < count) {
            AppTHQDash.drawSprite(slots[slot.params[0]], slot.screenX(), slot.screenY(), 0);
        }
    }
}
