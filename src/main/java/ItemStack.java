/**
 * Fixed-capacity array stack of Marker values; push and peek do no bounds checks, so pushing past
 * capacity or peeking when empty throws ArrayIndexOutOfBoundsException.
 */
final class ItemStack {
    Marker[] items;
    int size;

    ItemStack(int capacity) {
        this.items = new Marker[capacity];
        this.size = 0;
    }

    final void push(Marker descriptor) {
        this.items[this.size] = descriptor;
        this.size++;
    }

    final Marker peek() {
        return this.items[this.size - 1];
    }

    final void clear() {
        for (int i = 0; i < this.items.length; i++) {
            this.items[i] = null;
        }
        this.size = 0;
    }

    final boolean isEmpty() {
        return this.size == 0;
    }
}
