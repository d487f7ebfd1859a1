import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A list of texts to pick from (extended opcode 0), one a line in the text box of extended opcode
 * 28. show blocks the game thread until the player picks a line with fire.
 */
public class ScriptMenu {

	public boolean open;
	private int first, count, chosen;

	/**
	 * Lists the entries from script text index from (offset by 2) up to the first empty one.
	 * GameState.status is then the picked line, 0 for the first.
	 */
	public synchronized void show(int from) {
		// Example: from 2 lists from text 0.
		first = from - 2;
		count = 0;
		// Stops at the first empty entry or at the end of the store; with none, count is 0.
		while (first + count < TextStore.loadCount && TextStore.getText(first + count).length() > 0)
			count++;
		chosen = 0;
		open = true;
		CGame.instance.repaint();
		// Looped because wait can return without a notify; show and keyPressed share the lock,
		// which wait gives up.
		while (open) {
			try {
				wait();
			} catch (InterruptedException err) {
			}
		}
		GameState.status = chosen;
	}

	public synchronized void keyPressed(int action) {
		if (action == Canvas.UP && chosen > 0)
			chosen--;
		else if (action == Canvas.DOWN && chosen < count - 1)
			chosen++;
		else if (action == Canvas.FIRE) {
			open = false;
			notify();
		}
		CGame.instance.repaint();
	}

	public void paint(Graphics g) {
		int lineHeight = Font.getDefaultFont().getHeight();
		for (int i = 0; i < count; i++) {
			int y = GameBase.textTop + i * lineHeight;
			if (i == chosen) {
				g.setColor(0x404080);
				g.fillRect(GameBase.textLeft, y, GameBase.textRight - GameBase.textLeft, lineHeight);
			}
			g.setColor(0xFFFFFF);
			g.drawString(TextStore.getText(first + i), GameBase.textLeft, y, Graphics.TOP | Graphics.LEFT);
		}
	}
}
