import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: it shows the game canvas and runs the game's thread.
 */
public class GameMidlet extends MIDlet {

	private CGame game;

	protected void startApp() {
		// startApp runs again after each pause; the canvas and its thread are made only once.
		if (game != null)
			return;
		game = new CGame(this);
		Display.getDisplay(this).setCurrent(game);
		new Thread(game).start();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		CGame.running = false;
	}
}
