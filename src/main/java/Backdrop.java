import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The tile map in view, painted into a screen-sized image that the canvas draws under the
 * objects.
 */
public class Backdrop {

	public static Image buffer;

	public static void create() {
		buffer = Image.createImage(GameBase.screenWidth, GameBase.screenHeight);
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
		g.fillRect(0, 0, GameBase.screenWidth, GameBase.screenHeight);
		int tw = GameBase.tileWidth, th = GameBase.tileHeight;
		if (!GameBase.noTileset)
		for (int row = Math.max(0, GameBase.cameraY / th); row < GameBase.mapHeight && row * th < GameBase.cameraY + GameBase.screenHeight; row++) {
			for (int col = Math.max(0, GameBase.cameraX / tw); col < GameBase.mapWidth && col * tw < GameBase.cameraX + GameBase.screenWidth; col++) {
				int v = GameBase.tileMap[row * GameBase.mapWidth + col] & 0xFF;
				Image image = GameBase.baseImage;
				int perRow = GameBase.baseCols;
				if (v >= GameBase.baseRows) {
					image = GameBase.tileImage;
					perRow = GameBase.tilesPerRow;
					v -= GameBase.baseRows;
				}
				if (image != null)
					g.drawRegion(image, (v % perRow) * tw, (v / perRow) * th, tw, th, Sprite.TRANS_NONE, col * tw - GameBase.cameraX, row * th - GameBase.cameraY, Graphics.TOP | Graphics.LEFT);
			}
		}
		GameBase.reloadPending = false;
	}
}
