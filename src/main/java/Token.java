/**
 * Small tagged value in which type 0 and type 2 count as valid. The factories build type 0 tokens,
 * with createDefault choosing a random value bounded by setting 1, or type 1 tokens from
 * createWithValue. Every construction increments the static count.
 */
final class Token {
	int type;
	int value;
	private static int count;

	private Token(int t, int value) {
		count++;
		this.type = t;
		this.value = value;
	}

	final boolean isValid() {
		if (isType(0) || isType(2))
			return true;
		return false;
	}

	final boolean isType(int kind) {
		if (type == kind)
			return true;
		return false;
	}

	final boolean hasValue(int value) {
		if (this.value == value)
			return true;
		return false;
	}

	static final Token createDefault() {
		int type = AppTHQDash.randomInt(GameEngine.getSetting(1));
		return createOfType(type);
	}

	static final Token createOfType(int type) {
		return new Token(0, type);
	}

	static final Token createWithValue(int val) {
		return new Token(1, val);
	}
}
