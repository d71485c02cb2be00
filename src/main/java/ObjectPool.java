/**
 * Keeps two stacks of DisplayNode linked through each node's parent field: a free list of spare
 * nodes and the active stack whose top is activeHead. Nodes pass from free to active through
 * obtainFree and activate, and back through recycleActive.
 */
public final class ObjectPool {
    static DisplayNode activeHead;
    private static DisplayNode freeHead;

    static DisplayNode obtainFree() {
        if(freeHead == null) {
            return new DisplayNode();
        }

        // A reused node has every field zeroed here, so it matches a freshly built one.
        DisplayNode node = freeHead;
        freeHead = freeHead.parent;
        node.left = 0;
        node.top = 0;
        node.right = 0;
        node.bottom = 0;
        node.originX = 0;
        node.originY = 0;
        node.clipWidth = 0;
        node.clipHeight = 0;
        node.offsetX = 0;
        node.offsetY = 0;
        node.padLeft = 0;
        node.padTop = 0;
        node.flags = 0;
        node.parent = null;
        return node;
    }

    static void activate(DisplayNode node) {
        node.parent = activeHead;
        activeHead = node;
    }

    static void recycleActive() {
        DisplayNode node;
        node = activeHead;
        // activeHead must not be null when this is called.
        activeHead = activeHead.parent;
        node.parent = freeHead;
        freeHead = node;
    }

    /**
     * Pushes a copy of the top node's geometry with flags left at 0, so a later recycleActive
     * brings back the previous top.
     */
    static DisplayNode duplicateHead() {
        DisplayNode node;
        DisplayNode node2 = activeHead;
        (node = obtainFree()).left = node2.left;
        node.top = node2.top;
        node.right = node2.right;
        node.bottom = node2.bottom;
        node.originX = node2.originX;
        node.originY = node2.originY;
        node.clipWidth = node2.clipWidth;
        node.clipHeight = node2.clipHeight;
        node.offsetX = node2.offsetX;
        node.offsetY = node2.offsetY;
        node.padLeft = node2.padLeft;
        node.padTop = node2.padTop;
        DisplayNode node3 = node;
        activate(node);
        return node3;
    }
}
