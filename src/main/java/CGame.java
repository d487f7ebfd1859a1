import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The game screen and its thread: each tick moves the camera, runs every script object and
 * repaints, until a script stops the game.
 */
public class CGame extends Canvas implements Runnable {

	public static CGame instance;
	public static boolean running, menuEnabled;
	public static ScriptMenu menu;
	private MIDlet midlet;

	public CGame(MIDlet midlet) {
		this.midlet = midlet;
		instance = this;
		setFullScreenMode(true);
		GameBase.screenWidth = getWidth();
		GameBase.screenHeight = getHeight();
	}

	public void run() {
		running = true;
		ScriptObject.initGame(null);
		while (running) {
			long start = System.currentTimeMillis();
			tick();
			repaint();
			serviceRepaints();
			// Sleeps for what is left of the tick; a tick that overruns starts the next one at
			// once. Example: tickTime 100 and a 30 ms tick sleep 70 ms.
			long wait = GameState.tickTime - (System.currentTimeMillis() - start);
			if (wait > 0) {
				try {
					Thread.sleep(wait);
				} catch (InterruptedException err) {
				}
			}
		}
		midlet.notifyDestroyed();
	}

	/**
	 * Extended opcode 82 in follow mode 1 only moves the camera's fixed position unless it snaps,
	 * so the camera's pixel position follows here, before the objects run.
	 */
	public static void tick() {
		if (GameBase.followMode == 1) {
			// Fixed positions carry 7 fraction bits, and taking off the centre turns the centre
			// point into the top-left. Example: (25600 - 15360) >> 7 = 80.
			int x = (GameBase.cameraFixedX - GameBase.fixedCenterX) >> 7;
			int y = (GameBase.cameraFixedY - GameBase.fixedCenterY) >> 7;
			if (x != GameBase.cameraX || y != GameBase.cameraY) {
				GameBase.cameraX = x;
				GameBase.cameraY = y;
				if (!GameBase.noTileset)
					Backdrop.paint();
			}
		}
		ScriptObject.updateObjects();
	}

	protected void paint(Graphics g) {
		g.setColor(0);
		if (GameBase.loading) {
			if (GameBase.progressVisible) {
				g.fillRect(0, 0, getWidth(), getHeight());
				g.setColor(0xFFFFFF);
				// The bar is progress percent of the width: 50 on a 240-pixel screen fills 120
				// pixels.
				g.fillRect(0, getHeight() >> 1, getWidth() * GameBase.progress / 100, 4);
			}
			return;
		}
		if (Backdrop.buffer == null || GameBase.noTileset)
			g.fillRect(0, 0, getWidth(), getHeight());
		else
			g.drawImage(Backdrop.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		// The first paint can come before initGame has made the renderers.
		if (ScriptObject.renderers != null)
			ScriptObject.renderAll(g);
		if (menu != null && menu.open)
			menu.paint(g);
	}

	/**
	 * Sets the game action's bit in GameState.input, a press for opcode 16 and the tick it is held
	 * since for opcode 17. While a menu is open, the key goes to it instead.
	 */
	protected void keyPressed(int keyCode) {
		int action = getGameAction(keyCode);
		if (menu != null && menu.open) {
			menu.keyPressed(action);
			return;
		}
		GameState.input |= 1 << action;
		GameState.flags[action] = 1;
		GameState.counters[action] = GameState.tick;
	}

	protected void keyReleased(int keyCode) {
		int action = getGameAction(keyCode);
		// The press in flags stays until opcode 16 consumes it; only the held state ends here.
		GameState.input &= ~(1 << action);
		GameState.counters[action] = 0;
	}

	protected void showNotify() {
		menuEnabled = true;
	}

	protected void hideNotify() {
		menuEnabled = false;
	}
}
