/**
 * One node of the map graph that Grid builds from slotData: id, type, position and four params
 * (direction links for walk nodes, or the index of a type 9, 10 or 11 node). It also holds what
 * stands on it: the handler Grid attaches and the movers that arrive, which Grid's draw pass sorts
 * through order[] and draws.
 */
final class Slot {
    // Camera offset shared by all nodes: world position minus origin gives the screen position.
    static int originX, originY;

    int id;
    int type;
    int x, y;
    int[] params = new int[4];
    // Room for the node's handler, the hand and the units of four seated and four waiting groups.
    ObjectList entries = new ObjectList(26);
    int[] order = new int[26];

    final void setHandler(GameState handler) {
        entries.add(handler);
    }

    final void addMover(PathMover mover) {
        entries.add(mover);
    }

    final void detach(PathMover mover) {
        entries.remove(mover);
    }

    /**
     * Draw-order key of the entry at order[k]: its screen y, so entries further down the screen
     * are drawn later, over the ones behind them. A handler stands at the node's own y.
     */
    final int orderAt(int k) {
        GameState entry = entries.get(order[k]);
        return entry instanceof PathMover ? ((PathMover) entry).getScreenY() : screenY();
    }

    final GameState getData(int i) {
        return entries.get(i);
    }

    final boolean isType(int t) {
        return type == t;
    }

    final int screenX() {
        return x - originX;
    }

    final int screenY() {
        return y - originY;
    }
}
