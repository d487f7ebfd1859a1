import java.io.DataInputStream;

import javax.microedition.lcdui.Font;

/**
 * Every text of the game in one char array, read from "/texts.bin": a short entry count, then
 * per entry a short space (the characters it may hold) and its text (readUTF). Entry i owns
 * chars[offsets[i]] to chars[offsets[i + 1] - 1] and ends at a '\0' when its text is shorter.
 */
public class TextStore {

	public static char[] chars;
	public static int[] offsets;
	public static short[] widths, heights;
	public static int loadCount;
	public static byte color, defaultColor;
	public static short lastCharWidth;
	public static final int[] palette = { 0xFFFFFF, 0x000000, 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0x00FFFF, 0xFF00FF, 0x808080, 0xFF8000 };

	/**
	 * loadCount stays 0 when there is no text file.
	 */
	public TextStore() {
		loadCount = 0;
		try {
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/texts.bin"));
			int count = in.readShort();
			String[] texts = new String[count];
			offsets = new int[count + 1];
			for (int i = 0; i < count; i++) {
				// Offsets add up the spaces: spaces 32 and 32 give 0, 32, 64.
				offsets[i + 1] = offsets[i] + in.readShort();
				texts[i] = in.readUTF();
			}
			in.close();
			chars = new char[offsets[count]];
			widths = new short[count];
			heights = new short[count];
			for (int i = 0; i < count; i++)
				setText(i, texts[i]);
			// Set only after every text is placed, so a failed read leaves loadCount 0.
			loadCount = count;
			bindObjects(null);
		} catch (Exception e) {
		}
	}

	public static String getText(int i) {
		int end = offsets[i];
		// A text that fills its space has no '\0', so the space's end also stops the scan.
		while (end < offsets[i + 1] && chars[end] != '\0')
			end++;
		return new String(chars, offsets[i], end - offsets[i]);
	}

	/**
	 * Cuts s to the entry's space. The width is the caller's to set.
	 */
	public static void setText(int i, String s) {
		int space = offsets[i + 1] - offsets[i];
		if (s.length() > space)
			s = s.substring(0, space);
		s.getChars(0, s.length(), chars, offsets[i]);
		if (s.length() < space)
			chars[offsets[i] + s.length()] = '\0';
	}

	public static void clearEntry(int i) {
		setText(i, "");
		widths[i] = 0;
	}

	public static void appendChar(short c) {
		// Only the width is recorded; no character is stored.
		lastCharWidth = (short) Font.getDefaultFont().charWidth((char) c);
	}

	/**
	 * A colour change lasts to the end of its line.
	 */
	public static void lineBreak() {
		color = defaultColor;
	}

	/**
	 * Measures every entry again, as texts may have changed without being measured: its width, and
	 * a font line for each '|'-separated line.
	 */
	public void bindObjects(ObjectSet set) {
		Font font = Font.getDefaultFont();
		for (int i = 0; i < widths.length; i++) {
			String text = getText(i);
			int lines = 1;
			for (int j = text.indexOf('|'); j >= 0; j = text.indexOf('|', j + 1))
				lines++;
			widths[i] = (short) font.stringWidth(text);
			heights[i] = (short) (lines * font.getHeight());
		}
	}
}
