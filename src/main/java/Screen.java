final class Screen
{
	/**
	 * Default screen size in pixels, 240 wide and 300 high.
	 */
	static int width = 240;
	static int height = 300;

	/**
	 * The size Painter reports while no canvas exists yet; width and height start at it.
	 */
	static final int defaultWidth = 240;
	static final int defaultHeight = 300;

	/**
	 * Height of the bar that narrow layouts take off the usable height (the board code lifts
	 * badges by two thirds of it, 20 px for this 30 px bar).
	 */
	static final int barHeight = 30;

	/**
	 * Row height of the font preview overlay, which scrolls by half a row per cursor step.
	 */
	static final int rowHeight = 20;

	/**
	 * Records the canvas size; GameScreen calls it on creation and on every size change.
	 */
	static void setSize(int w, int h)
	{
		width = w;
		height = h;
	}
}
