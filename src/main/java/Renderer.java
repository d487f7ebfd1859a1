import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One tick's display list: the entries are drawn in the order they were added, at the screen
 * positions given.
 */
public class Renderer {

	private static final short FRAME = 0, SHAPE = 1, IMAGE = 2, ANIMATED = 3;
	private Vector entries = new Vector();

	public void reset() {
		entries.removeAllElements();
	}

	public void addFrame(short frame, short x, short y) {
		// Each entry starts with its kind, then x and y.
		entries.addElement(new short[] { FRAME, x, y, frame });
	}

	public void addShape(short color, short x, short y, short width, short height) {
		entries.addElement(new short[] { SHAPE, x, y, width, height, color });
	}

	public void addImage(short x, short y, short img) {
		entries.addElement(new short[] { IMAGE, x, y, img });
	}

	/**
	 * A height of -9999 is a text entry, drawn in the colour TextStore has now; any other height
	 * is a number whose high half is width and low half index.
	 */
	public void addAnimated(short x, short y, short anchorX, short anchorY, short index, short width, short height) {
		// The colour is taken when the entry is added, so later changes to TextStore.color don't
		// reach it.
		entries.addElement(new short[] { ANIMATED, x, y, anchorX, anchorY, index, width, height, TextStore.color });
	}

	public void render(Graphics g, ObjectSet set) {
		for (int i = 0; i < entries.size(); i++) {
			short[] e = (short[]) entries.elementAt(i);
			switch (e[0]) {
			case FRAME:
				g.drawRegion(set.image, set.frames[e[3] * 6], set.frames[e[3] * 6 + 1], set.frameWidth(e[3]), set.frameHeight(e[3]), Sprite.TRANS_NONE, e[1] + set.frameLeft(e[3]), e[2] + set.frameTop(e[3]), Graphics.TOP | Graphics.LEFT);
				break;
			case SHAPE:
				// RGB565 to 24-bit RGB
				g.setColor(((e[5] & 0xF800) << 8) | ((e[5] & 0x07E0) << 5) | ((e[5] & 0x1F) << 3));
				g.fillRect(e[1], e[2], e[3], e[4]);
				break;
			case IMAGE:
				Image[] sprites = ScriptObject.sprites;
				if (sprites != null && sprites[e[3]] != null)
					g.drawImage(sprites[e[3]], e[1], e[2], Graphics.TOP | Graphics.LEFT);
				break;
			case ANIMATED:
				String text;
				if (e[7] != -9999)
					text = String.valueOf((e[6] << 16) | (e[5] & 0xFFFF));
				else {
					text = TextStore.getText(e[5]);
					// A width of -32768 shows the whole text; any other width cuts it to that many
					// characters.
					if (e[6] != -32768 && e[6] < text.length())
						text = text.substring(0, e[6]);
				}
				drawText(g, text, e[1], e[2], e[3], e[4], e[8]);
				break;
			}
		}
	}

	/**
	 * '|' and '\u00AC' start a new line, '\u00AA' and a digit change the colour to the end of the
	 * line, '\u00A4' hides itself and the next character. anchorX anchors each line at x (0 left, 1
	 * centre, 2 right), anchorY the whole text at y (0 top, 1 centre, 2 bottom).
	 */
	private static void drawText(Graphics g, String text, int x, int y, int anchorX, int anchorY, int color) {
		Font font = g.getFont();
		int lines = 1;
		for (int i = 0; i < text.length(); i++)
			if (text.charAt(i) == '|' || text.charAt(i) == '\u00AC')
				lines++;
		// Example: anchorY 1 with three lines of a 12-pixel font moves y up 18.
		y -= (anchorY * lines * font.getHeight()) >> 1;
		// start may equal the length, so a trailing separator, or an empty text, still draws one
		// empty line.
		for (int start = 0; start <= text.length(); y += font.getHeight()) {
			int end = start, width = 0;
			for (; end < text.length() && text.charAt(end) != '|' && text.charAt(end) != '\u00AC'; end++) {
				if (text.charAt(end) == '\u00AA' || text.charAt(end) == '\u00A4')
					end++;
				else
					width += font.charWidth(text.charAt(end));
			}
			int left = x - ((anchorX * width) >> 1);
			g.setColor(TextStore.palette[color]);
			for (int i = start; i < end; i++) {
				char c = text.charAt(i);
				if (c == '\u00AA')
					g.setColor(TextStore.palette[text.charAt(++i) - '0']);
				else if (c == '\u00A4')
					i++;
				else {
					g.drawChar(c, left, y, Graphics.TOP | Graphics.LEFT);
					left += font.charWidth(c);
				}
			}
			start = end + 1;
		}
	}
}
