import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The tile map in view, painted into a screen-sized image that the canvas draws under the
 * objects.
 */
public class Backdrop extends GameBase {

	public static Image buffer;

	public static void create() {
		buffer = Image.createImage(screenWidth, screenHeight);
		paint();
	}

	/**
	 * Paints the buffer again for a newly loaded level.
	 */
	public static void refresh() {
		paint();
	}

	/**
	 * Draws every map cell in view at the camera. A cell value below baseRows is a tile of the
	 * base image, any other a tile of the tile image, counted from baseRows.
	 */
	public static void paint() {
		Graphics g = buffer.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		// A paint meets any pending reload, even when noTileset stops it drawing.
		reloadPending = false;
		if (noTileset)
			return;
		// Starts at the first row under the camera, never below 0, and stops at the map's end or
		// the screen's bottom. Example: cameraY 40 with 16-pixel tiles starts at row 2, drawn at y
		// -8.
		for (int row = Math.max(0, cameraY / tileHeight); row < mapHeight && row * tileHeight < cameraY + screenHeight; row++) {
			for (int col = Math.max(0, cameraX / tileWidth); col < mapWidth && col * tileWidth < cameraX + screenWidth; col++) {
				int v = tileMap[row * mapWidth + col] & 0xFF;
				Image image = baseImage;
				int perRow = baseCols;
				if (v >= baseRows) {
					image = tileImage;
					perRow = tilesPerRow;
					v -= baseRows;
				}
				if (image != null)
					g.drawRegion(image, (v % perRow) * tileWidth, (v / perRow) * tileHeight, tileWidth, tileHeight, Sprite.TRANS_NONE, col * tileWidth - cameraX, row * tileHeight - cameraY, Graphics.TOP | Graphics.LEFT);
			}
		}
	}
}
