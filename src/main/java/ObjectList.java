/**
 * Holds GameState objects in a fixed-capacity array, packed into positions 0 to size-1 in
 * insertion order, and matches them by serial rather than by identity. Removal shifts later items
 * down so their order is kept.
 */
final class ObjectList {
    int size;
    GameState[] items;

    ObjectList(int capacity) {
        this.items = new GameState[capacity];
        this.size = 0;
    }

    final void add(GameState state) {
        if (state != null) {
            // Null states are skipped. The array never grows, so size must stay below the
            // capacity.
            this.items[this.size] = state;
            this.size++;
        }
    }

    final GameState get(int index) {
        if (index >= 0 && index < this.size) {
            return this.items[index];
        }
        return null;
    }

    final public int indexOf(GameState key) {
        if (key == null) {
            return -1;
        }
        for (int i = 0; i < this.size; i++) {
            // A different object with the same serial counts as a match.
            if (key.serial == this.items[i].serial) {
                return i;
            }
        }
        return -1;
    }

    final GameState remove(GameState state) {
        if (state == null) {
            return null;
        }
        return this.removeAt(this.indexOf(state));
    }

    final GameState removeAt(int pos) {
        if (pos >= 0 && pos < this.size) {
            GameState res = this.items[pos];
            // Each pass moves the next item down and nulls its old slot; for example, removing
            // index 1 from [a, b, c] leaves [a, c, null].
            for (int k = pos; k < this.size - 1; k++) {
                this.items[k] = this.items[k + 1];
                this.items[k + 1] = null;
            }
            this.size--;
            if (this.size < 0) {
                this.size = 0;
            }
            return res;
        }
        return null;
    }

    final void clear() {
        for (int i = 0; i < this.items.length; i++) {
            if (this.items[i] != null) {
                this.items[i] = null;
            }
        }
        this.size = 0;
    }
}
