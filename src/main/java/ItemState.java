/** State of a single item. */
final class ItemState extends Task {

	int itemIndex;

	private int mode;

	private int modeStamp;

	Token target;

	int cost;

	int rank;

	int level;

	final void reset() {
		// -1 marks no item; hasItem tests for it.
		itemIndex = -1;
		mode = 0;
		target = null;
	}

	final void onEnter() {
	}

	final void onExit() {
	}

	final void handleEvent(GameEvent event) {
		AppTHQDash.handleItemEvent(this, event);
	}

	final void setMode(int newMode) {
		mode = newMode;
		// Stamps the current time so modeStamp shows when this mode began.
		modeStamp = AppTHQDash.currentTime();
	}

	final Item getItem() {
		return (Item) AppTHQDash.itemTable.lookup(itemIndex);
	}

	final void setItemIndex(int itemIndex) {
		this.itemIndex = itemIndex;
		// A new item always restarts at mode 0.
		setMode(0);
	}

	final boolean isActive() {
		// True in mode 1 or 3, or while an item or target is held.
		return mode == 1 || mode == 3 || hasItem() || hasTarget();
	}

	final boolean hasItem() {
		return itemIndex != -1;
	}

	final boolean hasTarget() {
		return target != null;
	}
}
