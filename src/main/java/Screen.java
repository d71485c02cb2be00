final class Screen
{
	/**
	 * Default screen size in pixels, 240 wide and 300 high.
	 */
	static int width = 240;
	static int height = 300;
}
