import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

/**
 * Runs scripts through ScriptObject as CGame's loop does, on a MicroEmulator device without a
 * window. Scripts are written as bytes: opcode 31 (0x1F) is followed by an extended opcode.
 */
public class ScriptObjectTest {

	/**
	 * Resources go where the test classpath reads them, so getResourceAsStream finds them.
	 */
	static final File RESOURCES = new File("target/test-classes");
	static CGame game;

	@BeforeClass
	public static void device() throws IOException {
		if (game != null)
			return;
		Headless.main(new String[] { "--appclasspath", RESOURCES.getPath(), "GameMidlet" });
		// The canvas has no MIDlet; the tests drive tick and paint and never call run, which ends
		// with midlet.notifyDestroyed.
		game = new CGame(null);
		png("objs", 8, 0xFF0000);
		// One 8x8 frame drawn 4 pixels up and left of the position, so it is centred on it.
		write("objs.obj", 1, 0, 0, 8, 8, -4, -4);
		png("tiles", 16, 0x00FF00, 0x0000FF);
		png("base", 16, 0xFFFF00);
		// 16x16 tiles, 20x20 cells: the base tile at the top left, tile 1 in the last column
		byte[] map = new byte[4 + 400];
		map[0] = map[1] = 16;
		map[2] = map[3] = 20;
		for (int i = 0; i < 400; i++)
			map[4 + i] = (byte) (i % 20 == 19 ? 2 : 1);
		// Value 0, below baseRows, is the yellow base tile.
		map[4] = 0;
		write("tiles.map", map);
		png("spr", 4, 0xFF00FF);
	}

	static byte[] b(int... values) {
		byte[] bytes = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			bytes[i] = (byte) values[i];
		return bytes;
	}

	/** Installs these scripts as /allscripts1.bin and starts the game; initGame runs the first tick. */
	static void start(byte[]... code) {
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		file.write(0);
		file.write(0);
		// Layout: two zero bytes, then one 3-byte little-endian offset a script counted from the
		// table's start, then per script a 3-byte length and the code. Example: scripts of 5 and 7
		// bytes give offsets 6 and 14.
		int offset = code.length * 3;
		for (byte[] c : code) {
			file.write(b(offset, offset >> 8, offset >> 16), 0, 3);
			offset += 3 + c.length;
		}
		for (byte[] c : code) {
			// The length's third byte is always 0, so a script here holds at most 65535 bytes.
			file.write(b(c.length, c.length >> 8, 0), 0, 3);
			file.write(c, 0, c.length);
		}
		GameBase.scripts = new byte[][] { file.toByteArray() };
		GameBase.scriptNames = new String[] { "/allscripts1.bin" };
		// Fresh globals, so no test sees another's values.
		ScriptObject.globalVars = new int[67];
		GameBase.followMode = 0;
		// No buffer: paint fills black until a level loads.
		Backdrop.buffer = null;
		CGame.running = true;
		ScriptObject.initGame(null);
	}

	static int var(int i) {
		return ScriptObject.globalVars[i];
	}

	static Image paint() {
		Image image = Image.createImage(GameBase.screenWidth, GameBase.screenHeight);
		game.paint(image.getGraphics());
		return image;
	}

	static int[] pixels(Image image, int x, int y, int w, int h) {
		int[] rgb = new int[w * h];
		image.getRGB(rgb, 0, w, x, y, w, h);
		for (int i = 0; i < rgb.length; i++)
			rgb[i] &= 0xFFFFFF;
		return rgb;
	}

	static int pixel(Image image, int x, int y) {
		return pixels(image, x, y, 1, 1)[0];
	}

	/** The same text drawn white on black with drawString, to compare with what the engine drew. */
	static Image expected(String text, int x, int y, int anchor) {
		Image image = Image.createImage(GameBase.screenWidth, GameBase.screenHeight);
		Graphics g = image.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, GameBase.screenWidth, GameBase.screenHeight);
		g.setColor(0xFFFFFF);
		g.drawString(text, x, y, anchor);
		return image;
	}

	static void write(String name, byte[] data) throws IOException {
		FileOutputStream out = new FileOutputStream(new File(RESOURCES, name));
		out.write(data);
		out.close();
	}

	static void write(String name, int... shorts) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int s : shorts)
			out.writeShort(s);
		write(name, bytes.toByteArray());
	}

	/** A row of square tiles of these colours. */
	static void png(String name, int size, int... colors) throws IOException {
		BufferedImage image = new BufferedImage(size * colors.length, size, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < image.getWidth(); x++)
			for (int y = 0; y < size; y++)
				image.setRGB(x, y, colors[x / size]);
		ImageIO.write(image, "png", new File(RESOURCES, name + ".png"));
	}

	/** texts.bin with 32 characters of space an entry. */
	static void texts(String... texts) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(texts.length);
		for (String text : texts) {
			out.writeShort(32);
			out.writeUTF(text);
		}
		write("texts.bin", bytes.toByteArray());
	}

	/** Script 0 loads the level "tiles" with base "base" and object set "objs", then runs script 1. */
	static final byte[] LOAD_LEVEL = b(0x1F, 3, 'b', 'a', 's', 'e', 0, 0x1F, 4, 't', 'i', 'l', 'e', 's', 0, 0x1F, 8, 'o', 'b', 'j', 's', 0, 0x1F, 2, 1);

	@Test
	public void startRunsScriptZeroEachTick() {
		GameBase.scripts = new byte[0][];
		GameBase.scriptNames = new String[0];
		CGame.running = true;
		ScriptObject.initGame(null);
		for (int i = 0; i < 3; i++) {
			CGame.tick();
			// 0x00FC00 is what the SHAPE conversion makes of RGB565 green 0x07E0.
			assertEquals(0x00FC00, pixel(paint(), GameBase.screenWidth / 2, GameBase.screenHeight / 2));
		}
		assertTrue(CGame.running);
	}

	@Test
	public void variablesArithmeticAndConditionPrefixes() {
		start(b(0x1E, 0, 5, 0, // var0 = 5
				0x19, 0, 3, // var0 += 3
				0x1D, 0, 8, // condition = var0 == 8
				0x98, 1, 1, // if condition: var1 = 1
				0xD8, 2, 1, // if not condition: var2 = 1
				0x58, 1, 0, 3, 1, // if condition == 1: var3 = 1
				0x58, 1, 0x40, 4, 1, // if condition != 1: var4 = 1
				0x38, 5, 0, // var5 = var0
				0x1A, 5, 2, // var5 -= 2
				0x17, 5, // var5--
				0x18, 60, 7, // own local 0 = 7
				0x38, 6, 60, // var6 = own local 0
				0x02));
		// var3 is set and var4 is not, since the condition is 1; var5 is 8 - 2 - 1.
		assertArrayEquals(new int[] { 8, 1, 0, 1, 0, 5, 7 }, new int[] { var(0), var(1), var(2), var(3), var(4), var(5), var(6) });
	}

	@Test
	public void jumpsCallsAndReturns() {
		start(b(0x14, 9, 0, // 0: call 9
				0x0A, 13, 0, // 3: jump 13
				0x18, 2, 1, // 6: var2 = 1 (jumped over)
				0x18, 0, 1, // 9: var0 = 1
				0x15, // 12: return
				0x18, 1, 1, // 13: var1 = 1
				0x15)); // 16: return with no call ends the object
		assertEquals(1, var(0));
		assertEquals(1, var(1));
		assertEquals(0, var(2));
		// The final return, with no call pending, frees object 0's slot.
		assertNull(ScriptObject.objects[0]);
	}

	@Test
	public void spawnsEndsAndSortsObjects() {
		start(b(0x1F, 1, 23, 0, 0x1F, 1, 31, 0, 0x1F, 1, 39, 0, // 0: spawn A, B and D
				0x1F, 79, 1, 0x02, // 12: one sorting pass, yield
				0x1F, 1, 40, 0, // 16: spawn C
				0x0D, 0x02, 0x0E, // 20: wait
				0x1F, 104, 0, 50, 0, 0x0D, 0x02, 0x0E, // 23: A at y 50
				0x1F, 104, 0, 10, 0, 0x0D, 0x02, 0x0E, // 31: B at y 10
				0x00, // 39: D ends at once
				0x0D, 0x02, 0x0E)); // 40: C
		// After one pass B (y 10) comes before A (y 50), and D's freed slot is last.
		assertArrayEquals(new short[] { 0, 2, 1, 3 }, new short[] { ScriptObject.objectOrder[0], ScriptObject.objectOrder[1], ScriptObject.objectOrder[2], ScriptObject.objectOrder[3] });
		assertNull(ScriptObject.objects[3]);
		CGame.tick();
		// C takes D's old slot and runs up to its yield, so it waits at 42.
		assertEquals(42, ScriptObject.objects[3].scriptPos);
		assertEquals(4, ScriptObject.objectCount);
	}

	@Test
	public void keysThroughGameState() {
		start(b(0x1F, 91, 0, // 0: var0 = input
				0x10, 8, 15, 0, // 3: on a fire press, call 15
				0x11, 8, 19, 0, // 7: while fire is held, call 19
				0x02, 0x0A, 0, 0, // 11: yield, jump 0
				0x19, 1, 1, 0x15, // 15: var1 += 1
				0x19, 2, 1, 0x15)); // 19: var2 += 1
		int fire = game.getKeyCode(Canvas.FIRE);
		game.keyPressed(fire);
		CGame.tick();
		assertEquals(1 << Canvas.FIRE, var(0));
		// The press is consumed once, so var1 stays 1 on the next tick.
		CGame.tick();
		assertEquals(1, var(1));
		assertEquals(1, var(2));
		game.keyReleased(fire);
		CGame.tick();
		assertEquals(0, var(0));
	}

	@Test
	public void savesChangesAndLoads() {
		start(b(0x1E, 0, 0xD2, 0x04, // var0 = 1234
				0x1F, 41, 0, 5, // record slot 5 = var0
				0x1F, 38, // save
				0x1F, 41, 1, 5, // record slot 5 = var1 (0)
				0x1F, 39, // load
				0x1F, 40, 2, 5, // var2 = record slot 5
				0x02));
		// The load brings back 1234 over the 0 written after the save.
		assertEquals(1234, var(2));
	}

	@Test
	public void ext5StopsTheGame() {
		start(b(0x1F, 5));
		assertFalse(CGame.running);
		assertNull(ScriptObject.objects[0]);
	}

	@Test
	public void loadsLevelAndDrawsFrame() {
		start(LOAD_LEVEL, b(0x1F, 82, 0x1F, 104, 40, 40, 0, 0x03, 0, 0x02));
		assertArrayEquals(new int[] { 16, 16, 20, 20, 1, 1, 2 }, new int[] { GameBase.tileWidth, GameBase.tileHeight, GameBase.mapWidth, GameBase.mapHeight, GameBase.baseRows, GameBase.baseCols, GameBase.tilesPerRow });
		CGame.tick();
		Image image = paint();
		assertEquals(0xFFFF00, pixel(image, 0, 0));
		assertEquals(0x00FF00, pixel(image, 20, 0));
		// The frame covers 36 to 43 around position 40; 44 is the green tile.
		assertEquals(0xFF0000, pixel(image, 36, 36));
		assertEquals(0xFF0000, pixel(image, 43, 43));
		assertEquals(0x00FF00, pixel(image, 44, 44));
	}

	@Test
	public void cameraFollowsObjectClampedAtMapEdge() {
		start(LOAD_LEVEL, b(0x1F, 13, 1, // follow mode 1
				0x1F, 89, 0x20, 0x03, 0x90, 0x01, 0x1F, 82, 0x02, // at x 200, camera to it
				0x1F, 89, 0xD8, 0x04, 0x90, 0x01, 0x1F, 82, 0x02, // at x 310, camera to it
				0x0D, 0x02, 0x0E));
		CGame.tick();
		assertEquals(200 - GameBase.screenWidth / 2, GameBase.cameraX);
		CGame.tick();
		CGame.tick();
		// x 310 would take the screen past the 320-pixel map, so the camera stops at the map's
		// right edge.
		assertEquals(320 - GameBase.screenWidth, GameBase.cameraX);
		assertEquals(0, GameBase.cameraY);
		Image image = paint();
		// The last column is blue, the one before it green.
		assertEquals(0x0000FF, pixel(image, GameBase.screenWidth - 1, 0));
		assertEquals(0x00FF00, pixel(image, GameBase.screenWidth - 17, 0));
	}

	@Test
	public void drawsShapeSpriteAndNumber() {
		start(b(0x1F, 19, 1, 0x1F, 82, // screen grid, drawing on
				0x1F, 148, 1, 0x1F, 154, 0, 0x1F, 150, 's', 'p', 'r', '.', 'p', 'n', 'g', 0, // sprite 0
				0x1E, 0, 0x58, 0x1B, 0x1F, 42, 0, 10, // var0 = 70000
				0x1F, 104, 10, 10, 0, 0x1F, 29, 0x1F, 0, 64, 0, 64, 0, 0, 0, 0, 0, // a blue cell at 10, 10
				0x1F, 104, 60, 10, 0, 0x1F, 153, 0, 0, // the sprite at 60, 10
				0x1F, 104, 100, 10, 0, 0x3F, 22, 0, 1, 1, 1, 1, 0x02, // var0 at 100, 10
				0x1F, 104, 60, 10, 0, 0x1F, 153, 0, 0, 0x1F, 152, 0x02)); // the sprite drawn, then freed
		Image image = paint();
		// RGB565 blue 0x001F comes out as 0x0000F8.
		assertEquals(0x0000F8, pixel(image, 10, 10));
		// The cell is screenWidth / 8 pixels wide: the last covered column is blue, the next
		// black.
		assertEquals(0x0000F8, pixel(image, 10 + GameBase.screenWidth / 8 - 1, 10));
		assertEquals(0, pixel(image, 10 + GameBase.screenWidth / 8, 10));
		assertEquals(0xFF00FF, pixel(image, 63, 13));
		int w = Font.getDefaultFont().stringWidth("70000"), h = Font.getDefaultFont().getHeight();
		// 70000 needs more than a short, so it travels split into two halves and must still draw
		// as drawString does.
		assertArrayEquals(pixels(expected("70000", 100, 10, Graphics.TOP | Graphics.LEFT), 100, 10, w, h), pixels(image, 100, 10, w, h));
		CGame.tick();
		assertEquals(0, pixel(paint(), 63, 13));
		assertTrue(CGame.running);
	}

	@Test
	public void drawsTextFromTextsBinAnchoredRight() throws IOException {
		texts("Hello");
		start(b(0x1F, 82, 0x1F, 104, 100, 20, 0, 0x1F, 20, 2, 2, 0, 0x02));
		Image image = paint();
		int h = Font.getDefaultFont().getHeight();
		// Anchor 2 ends the text at x 100, as Graphics.RIGHT does.
		assertArrayEquals(pixels(expected("Hello", 100, 20, Graphics.TOP | Graphics.RIGHT), 0, 20, 120, h), pixels(image, 0, 20, 120, h));
	}

	@Test
	public void wrapsTextIntoLines() throws IOException {
		texts("aaaa bbbb cccc", "", "", "", "");
		start(b(0x1F, 19, 1, // 22-pixel cells
				0x1F, 165, 0, 3, 2, 2, // entry 0 wrapped at two cells into entries 1 to 3
				0x1F, 17, 0, // var0 = lines
				0x1F, 165, 1, 6, 2, 2, // the same into entry 4, lines split by '|'
				0x02));
		// Two cells hold one word a line, so there are three lines.
		assertEquals(3, var(0));
		assertEquals("aaaa", TextStore.getText(1));
		assertEquals("bbbb", TextStore.getText(2));
		assertEquals("cccc", TextStore.getText(3));
		assertEquals("aaaa|bbbb|cccc", TextStore.getText(4));
	}

	@Test
	public void buildsTextFromValuesAndTexts() throws IOException {
		texts("Score: ", " pts", "n=");
		start(b(0x1F, 131, 2, -1, 42, 1, // entry 0 += signed 42
				0x1F, 158, 2, 3, // entry 0 += entry 1
				0x1F, 131, 4, -1, -1, 0, // entry 2 += unsigned -1
				0x02));
		Font font = Font.getDefaultFont();
		assertEquals("Score: 42 pts", TextStore.getText(0));
		assertEquals(font.stringWidth("Score: ") + font.stringWidth(" pts"), TextStore.widths[0]);
		assertEquals("n=4294967295", TextStore.getText(2));
	}

	@Test
	public void copiesEmptiesAndClearsTexts() throws IOException {
		texts("hello", "world", "xyz");
		start(b(0x1F, 87, 2, 3, // entry 0 = entry 1
				0x1F, 86, 3, // entry 1 emptied
				0x1F, 164, 4, 0, // entry 2 cleared
				0x02));
		assertEquals("world", TextStore.getText(0));
		assertEquals(Font.getDefaultFont().stringWidth("world"), TextStore.widths[0]);
		// An emptied entry reads "|", a cleared one "".
		assertEquals("|", TextStore.getText(1));
		assertEquals("", TextStore.getText(2));
		assertEquals(0, TextStore.widths[1] + TextStore.widths[2]);
	}

	@Test
	public void menuPicksLineForExt192() throws Exception {
		texts("New", "Load", "Quit", "");
		final byte[] code = b(0x1F, 0, 2, 0x1F, 192, 0x1F, 17, 0, 0x02);
		CGame.menu = null;
		CGame.menuEnabled = false;
		// With menuEnabled false the script runs on and no menu is made.
		start(code);
		assertNull(CGame.menu);
		CGame.menuEnabled = true;
		// show blocks its thread until fire, so the script runs on a thread of its own while the
		// test presses keys.
		Thread thread = new Thread(() -> start(code));
		thread.start();
		for (int i = 0; i < 100 && (CGame.menu == null || !CGame.menu.open); i++)
			Thread.sleep(20);
		game.keyPressed(game.getKeyCode(Canvas.DOWN));
		game.keyPressed(game.getKeyCode(Canvas.FIRE));
		thread.join(2000);
		assertFalse(CGame.menu.open);
		// DOWN then FIRE picks the second line, status 1.
		assertEquals(1, var(0));
	}

	@Test
	public void loadsScriptOf32768BytesOrMore() {
		byte[] code = new byte[40000];
		code[0] = 0x18; // var0 = 9
		code[2] = 9;
		code[3] = 0x02;
		code[39999] = 0x7F;
		start(code);
		// 40000 is past a signed short's range, yet the whole script and its last byte load.
		assertEquals(40000, ScriptObject.script.length);
		assertEquals(0x7F, ScriptObject.script[39999]);
		assertEquals(9, var(0));
	}
}
