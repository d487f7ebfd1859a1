import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * The state every script object shares: screen, tile map, camera, loading flags and the bundled
 * script files.
 */
public class GameBase {

	public static int screenWidth, screenHeight;
	public static int tileWidth, tileHeight, mapWidth, mapHeight, tilesPerRow, baseRows, baseCols;
	public static byte[] tileMap;
	public static int mapPixelWidth, mapPixelHeight;
	public static int cameraX, cameraY, centerX, centerY, fixedCenterX, fixedCenterY;
	public static int cameraFixedX, cameraFixedY, targetFixedX, targetFixedY, rangeX, rangeY;
	public static int loadTag, currentTag;
	public static Image tileImage, baseImage;
	public static boolean noTileset, loading, progressVisible, drawn, active, reloadPending;
	public static byte progress, followMode;
	public static short textLeft, textTop, textRight;
	public static byte[][] scripts = new byte[0][];
	public static String[] scriptNames = new String[0];

	/**
	 * The index in scripts of a resource's bytes. It is read from the jar the first time it is
	 * asked for.
	 */
	public static int findScript(String name) {
		int i;
		for (i = 0; i < scriptNames.length; i++)
			if (scriptNames[i].equals(name))
				return i;
		// Not found: i is now the array length, so the arrays grow by one. A missing resource is
		// kept as null under its name and is not read again.
		byte[][] newScripts = new byte[i + 1][];
		String[] newNames = new String[i + 1];
		System.arraycopy(scripts, 0, newScripts, 0, i);
		System.arraycopy(scriptNames, 0, newNames, 0, i);
		newScripts[i] = readResource(name);
		newNames[i] = name;
		scripts = newScripts;
		scriptNames = newNames;
		return i;
	}

	/**
	 * The whole resource, or null when there is none.
	 */
	public static byte[] readResource(String name) {
		InputStream in = GameBase.class.getResourceAsStream(name);
		if (in == null)
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		try {
			// Stops when read returns -1 at the end of the stream.
			for (int n = in.read(buffer); n > 0; n = in.read(buffer))
				out.write(buffer, 0, n);
			in.close();
		} catch (IOException e) {
			// A read error gives null, as a missing resource does.
			return null;
		}
		return out.toByteArray();
	}

	public static Image loadImage(String name) throws IOException {
		return Image.createImage(name);
	}

	/**
	 * Reads "/key.map": unsigned bytes tileWidth, tileHeight, mapWidth and mapHeight, then one
	 * byte a cell, row by row. The two ints are not read.
	 */
	public static boolean loadTiles(String key, int x, int y) {
		byte[] data = readResource("/" + key + ".map");
		if (data == null)
			return false;
		tileWidth = data[0] & 0xFF;
		tileHeight = data[1] & 0xFF;
		mapWidth = data[2] & 0xFF;
		mapHeight = data[3] & 0xFF;
		tileMap = new byte[mapWidth * mapHeight];
		// The file needs at least 4 + mapWidth * mapHeight bytes or arraycopy throws; extra bytes
		// are ignored.
		System.arraycopy(data, 4, tileMap, 0, tileMap.length);
		return true;
	}

	/**
	 * The map's size in pixels for clampCamera; the camera follows within half a screen.
	 */
	public static void updateTileMetrics() {
		mapPixelWidth = mapWidth * tileWidth;
		mapPixelHeight = mapHeight * tileHeight;
		rangeX = centerX;
		rangeY = centerY;
	}

	/**
	 * Keeps the target where the screen stays inside the map. Along an axis where the map is
	 * smaller than the screen, the map's left or top edge stays at the screen's.
	 */
	public static void clampCamera() {
		// Fixed-point with 7 fraction bits. Example: a 320-pixel map with fixedCenterX 15360 (120
		// px) keeps the target between 120 and 200 px.
		targetFixedX = clamp(targetFixedX, fixedCenterX, (mapPixelWidth << 7) - fixedCenterX);
		targetFixedY = clamp(targetFixedY, fixedCenterY, (mapPixelHeight << 7) - fixedCenterY);
	}

	private static int clamp(int value, int low, int high) {
		if (value > high)
			value = high;
		// The low bound is applied last, so it wins when the map is narrower than the screen.
		if (value < low)
			value = low;
		return value;
	}
}
