/**
 * Ordered slots, at most 16, with length counting filled slots and index marking the current one.
 */
final class Path {
    Slot[] nodes;
    int length;
    int index;

    Path() { this.nodes = new Slot[16]; this.index = 0; }

    Path(Slot node) { this(); nodes[0] = node; length = 1; }

    final void add(Slot node) { nodes[length] = node; length++; }
}
