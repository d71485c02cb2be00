/**
 * Immutable grid description with column and row counts, tile size, flip flags and padding; the
 * constructor takes columns before tile width and stores padY in offset.
 */
final class TileGrid {

    final int columns;
    final int rows;
    final int tileWidth;
    final int tileHeight;
    final boolean flipX;
    final boolean flipY;
    final int padX;
    final int offset;

    TileGrid(int columns, int tileWidth, int rows, int tileHeight, boolean flipX, boolean flipY, int padX, int padY) {
        this.columns = columns;
        this.tileWidth = tileWidth;
        this.rows = rows;
        this.flipX = flipX;
        this.tileHeight = tileHeight;
        this.flipY = flipY;
        this.padX = padX;
        this.offset = padY;
    }
}
