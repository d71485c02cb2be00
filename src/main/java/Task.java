/**
 * Base for tasks with lifecycle hooks; each instance takes the next number from one shared static
 * counter.
 */
abstract class Task {

	int instanceNumber = nextNumber++;

	private static int nextNumber;

	void onResume() {
	}

	void onPause() {
	}

	abstract void reset();

	abstract void onEnter();

	abstract void onExit();

	abstract void handleEvent(Slot event);

	public String toString() {
		return null;
	}
}
