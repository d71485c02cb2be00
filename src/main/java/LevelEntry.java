import java.io.DataInputStream;

public final class LevelEntry {
	// Model associated with this level entry.
	final GlyphInfo model;
	final int x, y, width, height;

	private LevelEntry(GlyphInfo model, int x, int y, int width, int height) {
		this.model = model;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	/**
	 * Read a level entry from the given stream, using the given models array.
	 * Returns null if reading fails.
	 */
	static LevelEntry read(DataInputStream in, GlyphInfo[] models) {
		try {
			// Five signed 16-bit values in order: model index, x, y, width, height. An index
			// outside models also yields null.
			short modelIdx = in.readShort();
			short x = in.readShort();
			short y = in.readShort();
			short width = in.readShort();
			short height = in.readShort();
			return new LevelEntry(models[modelIdx], x,
					y, width, height);
		} catch (Exception e) {
			return null;
		}
	}
}
