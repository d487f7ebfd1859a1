/**
 * What the loop, the keys and the scripts share: the tick count, the keys held and pressed, the
 * status a menu or script leaves, and the tick rate.
 */
public class GameState {

	public static int tick, input, status, loadStage;
	public static boolean needsRefresh;
	// Indexed by game action: flags[a] is a press that opcode 16 consumes once, counters[a] the
	// tick since which the key is held (opcode 17).
	public static int[] flags = new int[128];
	public static int[] counters = new int[128];
	public static int tickTime = 100;

	/**
	 * The loop runs s ticks a second.
	 */
	public static void setSpeed(byte s) {
		// Example: s 10 gives 100 ms a tick. s 0 throws ArithmeticException; a negative s gives a
		// negative time, so the loop never sleeps.
		tickTime = 1000 / s;
	}

	public static void advance() {
		status++;
	}
}
