/**
 * Fixed-capacity stack of tokens: push writes at size and then increments it, peek reads the top,
 * and clear nulls every slot.
 */
final class ObjectStack {

	Token[] items;

	int size;

	ObjectStack(int capacity) {
		items = new Token[capacity];
		size = 0;
	}

	final void push(Token token) {
		items[size] = token;
		size++;
	}

	final Token peek() {
		// On an empty stack this index is -1 and throws.
		return items[size - 1];
	}

	final void clear() {
		for (int i = 0; i < items.length; i++) {
			items[i] = null;
		}
		size = 0;
	}

	final boolean isEmpty() {
		if (size == 0)
			return true;

		return false;
	}
}
