/**
 * Keeps four colour values as ints in one shared static table.
 */
final class Palette
{
	static final int[] colors = { 11982079, 16751001, 13959051, 16752885 };
}
