import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

/** A grid of tiles: the board, the preview columns, the menu frame and the help diagrams. */
public class Panel extends TiledLayer {
	public Panel(int columns, int rows, Image image, int tileWidth, int tileHeight) {
		super(columns, rows, image, tileWidth, tileHeight);
	}

	/** Room for n animated tiles; TiledLayer grows its table by itself. */
	public void allocateAnimatedTiles(int n) {
	}

	/** Draws the panel moved by dx, dy from its own position. */
	public void paint(Graphics g, int dx, int dy) {
		// The position is saved and put back so the offset applies only to this paint, and the
		// layer's own position stays the same for later calls.
		int x = getX(), y = getY();
		setPosition(x + dx, y + dy);
		paint(g);
		setPosition(x, y);
	}
}
