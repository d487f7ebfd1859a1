import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * An object set: the image "/name.png" and its frame table "/name.obj", a short frame count and
 * then six shorts a frame: x, y, width and height of its region in the image, then left and top,
 * the region's offset from the object's position.
 */
public class ObjectSet {

	public Image image;
	public short[] frames;

	/**
	 * sameName is not read: a changed loadTag reloads the same files.
	 */
	public ObjectSet(String name, boolean sameName) {
		try {
			image = GameBase.loadImage("/" + name + ".png");
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/" + name + ".obj"));
			// Any failure is swallowed: a missing file leaves image or frames null, and a short
			// one leaves later frames 0.
			frames = new short[in.readShort() * 6];
			for (int i = 0; i < frames.length; i++)
				frames[i] = in.readShort();
			in.close();
		} catch (Exception e) {
		}
	}

	public short frameWidth(short frame) {
		// Frame f's shorts start at f * 6, so frame 2's width is frames[14].
		return frames[frame * 6 + 2];
	}

	public short frameHeight(short frame) {
		return frames[frame * 6 + 3];
	}

	public short frameLeft(short frame) {
		return frames[frame * 6 + 4];
	}

	public short frameTop(short frame) {
		return frames[frame * 6 + 5];
	}
}
