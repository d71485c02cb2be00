/**
 * Keeps entries in a singly linked list sorted by kind. Each node holds a size, an attribute byte,
 * a value and an enabled flag, and the first enabled node is the selection. clear moves every node
 * to a free list, and addEntry reuses nodes from it. Entries of size 3 are skipped for height,
 * painting and key steps. paint lays entries out from top to bottom, scrolls to keep the selection
 * visible and caches the total height, while autoScrollStep moves the selection on a direction
 * key.
 */
final class ItemList extends Scrollable {
    int count;
    Node head;
    private Node tail;
    private Node freeHead;
    int topValue;
    private int totalHeight;
    private boolean clippedTop;
    private boolean clippedBottom;
    private boolean autoScroll;
    private boolean wrapped;
    private int pendingIndex;

    /**
     * -1 marks the cached total height as stale, so getTotalHeight recomputes it on first use, and
     * holds back no selection, so addEntry selects the first entry that is not size 3.
     */
    public ItemList() { this.totalHeight = -1; this.pendingIndex = -1; }

    // ======== Scroll helpers ========
    public final int getVisibleHeight() {
        // Scrolled above the first entry, so the negative offset is empty space; for example,
        // height 100 with offset -30 leaves 70 visible.
        if (getScrollOffset() < 0) return getHeight() + getScrollOffset();
        // Scrolled past the last entry, so the overshoot beyond totalHeight minus height is cut
        // off; for example, total 300, height 100 and offset 230 give 100 - 30 = 70.
        if (getScrollOffset() > getTotalHeight() - getHeight()) return getHeight() - (getScrollOffset() - (getTotalHeight() - getHeight()));
        return getHeight();
    }

    public final int getTotalHeight() {
        if (totalHeight < 0) {
            int sum = 0;
            for (Node n = head; n != null; n = n.next) {
                byte sz = n.size;
                if (sz != 3) sum += AppTHQDash.instance.dispatchEventValue(n.kind, sz, n.flags, n.value, n.enabled);
            }
            totalHeight = sum;
        }
        return totalHeight;
    }

    public final int getClampedScroll() {
        return AppTHQDash.max(0, getScrollOffset());
    }

    // ======== List ops ========
    public final void addEntry(int index, int size, int attr, Object value) {
        Node n;
        if (freeHead == null) n = new Node();
        else { n = freeHead; freeHead = n.next; n.next = null; }
        n.kind = (byte) index; n.size = (byte) size; n.value = value; n.flags = (byte) attr;

        // Kind order is kept: an empty list takes n as both head and tail, and a kind above the
        // tail's is appended without walking the list.
        if (tail == null) { head = tail = n; }
        else if (index > tail.kind) { tail.next = n; tail = n; }
        else {
            Node cur = head, prev = null;
            // The walk always stops, because the tail's kind is at least index here. A duplicate
            // kind goes before the existing one; for example, adding 3 to kinds 1, 3, 5 places it
            // right after 1.
            while (cur.kind < index) { prev = cur; cur = cur.next; }
            if (prev != null) prev.next = n; else head = n;
            n.next = cur;
        }
        count++;

        // While clear has held back a selected kind, new entries arrive disabled until that kind
        // is added; that entry is then selected and the wait ends.
        if (pendingIndex >= 0) {
            if (index != pendingIndex) n.enabled = false;
            else { n.enabled = true; pendingIndex = -1; }
            return;
        }
        if (getSelectedIndex() < 0) {
            for (Node c = head; c != null; c = c.next) {
                if (c.size != 3) { c.enabled = true; break; }
            }
        }
    }

    public final int getSelectedIndex() { Node s = findSelected(); return s != null ? s.kind : -1; }

    public final void setSelectedIndex(int index) {
        for (Node c = head; c != null; c = c.next) {
            // Only the node of the given kind stays enabled, so -1 or an unknown kind clears the
            // selection.
            if (c.size != 3) c.enabled = (c.kind == index);
        }
        pendingIndex = -1;
    }

    protected final int getStatus() {
        Node s = findSelected();
        // Gives topValue only when the selected entry has size 0; otherwise, or with no selection,
        // it gives -128.
        return (s != null && s.size == 0) ? this.topValue : -128;
    }

    public final int getItemAttribute(int index) {
        for (Node c = head; c != null; c = c.next) {
            // Masking gives 0 to 255, so the -128 returned for a missing kind cannot be mistaken
            // for an attribute.
            if (c.kind == index) return 0xFF & c.flags;
        }
        return -128;
    }

    public final void clear() {
        int sel = getSelectedIndex();
        if (sel >= 0) pendingIndex = sel;
        if (tail != null) {
            // The whole chain joins the free list in one step by linking the tail to the old free
            // head.
            tail.next = freeHead;
            freeHead = head;
            head = tail = null;
            count = 0;
            autoScroll = true;
        }
        invalidate();
    }

    /**
     * Empties the list with no selection kept: neither a pending one nor the flags of the nodes
     * that addEntry takes again from the free list.
     */
    public final void reset() {
        clear();
        pendingIndex = -1;
        for (Node n = freeHead; n != null; n = n.next) n.enabled = false;
    }

    // ======== Paint ========
    public final void paint(Painter gc, int dx, int dy) {
        updateScroll();
        boolean hitTop = false, hitBottom = false;

        int left = AppTHQDash.rectX(bounds);
        int top = AppTHQDash.rectY(bounds);
        int start = top - getScrollOffset();
        int y = start;

        int clipW = AppTHQDash.rectWidth(bounds);
        gc.pushRegion(AppTHQDash.packRect(left + dx, top + dy, clipW, AppTHQDash.unpackFourth(bounds)));

        for (Node n = head; n != null; n = n.next) {
            byte sz = n.size;
            if (sz == 3) continue;

            byte kind = n.kind, flags = n.flags;
            Object value = n.value;
            boolean enabled = n.enabled;
            int hitH = AppTHQDash.instance.dispatchEventValue(kind, sz, flags, value, enabled);
            gc.pushRegion(AppTHQDash.packRect(left + dx, y + dy, clipW, hitH), 2);
            AppTHQDash.instance.dispatchEvent(gc, kind, sz, flags, value, enabled);
            gc.popRegion();

            y += hitH;
            // When the selected entry ends below the view, a drag with direction -1 clears the
            // selection. Otherwise, if not already scrolling, an autoscroll moves by the
            // overshoot, passing 400 instead of 200 after a wrapped key step. The top branch
            // mirrors this.
            if (y - top > viewHeight) {
                hitBottom = true;
                if (enabled) {
                    if (dragDirection == -1) setSelectedIndex(-1);
                    else if (autoScroll && !isScrolling()) scrollBy(y - top - viewHeight, wrapped ? 400 : 200);
                }
            } else if (y - hitH - top < 0) {
                hitTop = true;
                if (enabled) {
                    if (dragDirection == 1) setSelectedIndex(-1);
                    else if (autoScroll && !isScrolling()) scrollBy(y - hitH - top, wrapped ? 400 : 200);
                }
            } else if (enabled && autoScroll) {
                autoScroll = false;
            }
        }

        gc.popRegion();
        clippedTop = hitTop;
        clippedBottom = hitBottom;
        totalHeight = y - start;
    }

    public final boolean isClippedTop() { return clippedTop; }
    public final boolean isClippedBottom() { return clippedBottom; }

    final void autoScrollStep() {
        int repeat = AppTHQDash.checkRepeat(repeatTime, 800);
        if (repeat < 0) return;

        int dir = AppTHQDash.dirY(AppTHQDash.buildKeyMask(0));
        if (dir == 0) return;

        int cur = getSelectedIndex();
        int total = this.count;

        // Step in the key direction, wrapping around and skipping entries of size 3, at most once
        // round the list.
        for (int step = 0; step < total; step++) {
            wrapped = false;
            int next = cur + dir;
            // Wraps at the ends; for example, with 5 entries, stepping back from 0 goes to 4 and
            // stepping forward from 4 goes to 0.
            if (next < 0) { wrapped = true; next = total - 1; }
            else if (next >= total) { wrapped = true; next = 0; }
            if (next == cur) return;

            byte sz = -1;
            // sz stays -1 when no node has that kind, so a missing kind is accepted as the next
            // selection.
            for (Node n = head; n != null; n = n.next) if (n.kind == next) { sz = n.size; break; }
            if (sz != 3) {
                repeatTime = repeat;
                // wrapped is set again from the actual jump: it is true when stepping forward
                // lands on a lower kind or stepping back on a higher one, such as 4 to 0 going
                // forward.
                wrapped = (dir > 0 && getSelectedIndex() > next) || (dir < 0 && getSelectedIndex() < next);
                setSelectedIndex(next);
                autoScroll = true;
                return;
            }
            // Skipping a size 3 entry continues from it. If every other entry is size 3, the loop
            // ends once next returns to the start, or, with nothing selected, after one round.
            cur = next;
        }
    }

    final void restoreState(long first, long second, long third) { loadState(first, second, third); pendingIndex = -1; }

    // ======== Helpers ========
    protected final void onScrolled(int i) {}

    private Node findSelected() {
        for (Node n = head; n != null; n = n.next) if (n.enabled) return n;
        return null;
    }
}
