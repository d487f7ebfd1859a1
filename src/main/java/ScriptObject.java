/*
 * Runs the compact bytecode scripts that drive the game objects, and loads the level resources
 * those scripts name. A level load reads one script block out of a packed resource. It swaps the
 * object set, tileset and base image only when their name hashes differ from the cached ones, then
 * rebuilds the object table. Each update runs runScript for every live object listed in
 * objectOrder and skips any that are culled off camera, then bubble-sorts the draw order and swaps
 * the renderer slots. Scripts share global variables, per-object locals, GameState flags and
 * counters, TextStore entries and a save buffer mirrored to a record store.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class ScriptObject extends GameBase {

	/**
	 * Allocated, filled, cleared and drawn by extended opcodes 148 to 154; spriteIndex picks the
	 * slot that each of them acts on.
	 */
	public static Image []sprites=null;
	public static int spriteIndex;
	/**
	 * Decode state for the instruction runScript is executing. It is shared by all objects, so it
	 * is meaningful only inside a runScript call, where readByte, readShort and readInt consult
	 * varFlag.
	 */
	private static short opcode, opcodeFlags;
	private static boolean varFlag;
	/**
	 * One script image shared by every object, each walking it with its own scriptPos. Extended
	 * opcodes 16 and 196 also write into it, so it doubles as mutable data storage.
	 */
	public static byte[] script;
	public static int objectCount;
	/**
	 * objects is indexed by slot id. objectOrder holds slot ids in draw order, of which the first
	 * activeCount entries are used. objectCount is how many slots spawnObject has handed out.
	 */
	public static ScriptObject[] objects;
	public static int activeCount;
	public static short[] objectOrder;
	/**
	 * Caps the bubble-sort passes per update. It is reset to 0 at the start of every update and
	 * raised by extended opcode 79, so nothing is sorted unless some script asks for it during
	 * that update.
	 */
	public static short sortLimit;
	public static ObjectSet objectSet;
	/**
	 * Grid unit that toPixelX/toPixelY and the position opcodes scale by; it starts as the tile
	 * size and anchor mode opcode 19 changes it.
	 */
	public short cellWidth, cellHeight;
	public static Renderer[] renderers;
	/**
	 * updateObjects fills nextRenderer and then swaps it with activeRenderer. renderAll then swaps
	 * activeRenderer with pendingRenderer and paints pendingRenderer, so the list just built is
	 * drawn while another one is refilled.
	 */
	public static int activeRenderer, nextRenderer, pendingRenderer;
	public static byte headerA, headerB;
	public static String tilesetName, baseName, objsetName, overrideTileset;
	private static String tilesetKey;
	/**
	 * Cache of what is loaded: slot 0 script id, 1 tileset name hash, 2 base name hash, 3
	 * object-set name hash, 4 tileset key hash. initGame sets every slot to -1.
	 */
	public static int[] loadedHashes;
	public static int hashTemp = 0;
	private static int baseHash = 0, keyHash = 0;
	public static TextStore textStore;
	/**
	 * Variable indices 0-59 map straight onto entries 0-59 and indices 120-127 onto entries 59-66,
	 * so entry 59 is reachable both ways.
	 */
	public static int[] globalVars = new int[67];
	/**
	 * Written whole as record 1 of the record store. Extended opcodes 40 and 41 address it as
	 * 16-bit little-endian values at even byte offsets.
	 */
	public static byte[]recordBuffer = new byte[2100 * 4];
	public static Random random = new Random();
	/**
	 * Set by the camera-jump path of extended opcode 82; updateObjects repaints the backdrop only
	 * when it is set.
	 */
	private static boolean needsRefresh;
	public static short tempY;
	public boolean removed;
	/**
	 * Instruction pointer into script. spawnObject passes its value in as the start offset of the
	 * new object's code.
	 */
	public short scriptPos;
	/**
	 * One-level return address for calls; -1 means no call is pending, and then opcode 21 ends the
	 * object.
	 */
	private short returnPos;
	private short labelPos;
	/**
	 * Result register that the condition prefixes test; arithmetic, comparison and several query
	 * opcodes set it.
	 */
	private int condition;
	private short loopCounter;
	private short animTime;
	/**
	 * holdCount counts the updates left on an animation step. onScreen is 1 when the last
	 * visibility test passed. anchorMode 0 places in world space; other values place relative to
	 * the screen using offsetX/offsetY.
	 */
	private byte holdCount, onScreen, anchorMode;
	/**
	 * A value of -1 exempts the object from culling in updateObjects, and any non-zero anchor mode
	 * forces it. A positive value widens the culling margin by that many tiles.
	 */
	public byte scale;
	/**
	 * cachedFrame is -1 when the bounds are stale; setFrame recomputes the bounds only when the
	 * frame changes.
	 */
	private short lastBaseFrame, jumpTarget, cachedFrame;
	public short worldX, worldY, sortKey, left, right, top, bottom;
	private short screenX, screenY;
	/**
	 * Position in fixed point with 7 fractional bits; worldX and worldY are these values shifted
	 * right by 7.
	 */
	public int fixedX, fixedY;
	private short cellX, cellY;
	/**
	 * Reached through variable indices from 60 for this object's own locals and from 128 for the
	 * locals of targetObject.
	 */
	private int[] localVars = new int[33];
	/**
	 * targetObject is the slot last spawned or selected by opcode 33, and variable indices 128 and
	 * up address its locals. ownerId records the spawner's slot.
	 */
	private short targetObject, ownerId;
	public short slot;
	/**
	 * Pixel offset that centres screen-anchored grids; updateVisibility adds it and setPosition
	 * subtracts it.
	 */
	private short offsetX, offsetY;
	
	/**
	 * Operand byte count for each opcode 0-30, used to skip an instruction whose condition prefix
	 * fails. For example, opcode 5 (two shorts) skips 4 bytes and opcode 10 skips 2.
	 */
	public static final byte[] opcodeLengths = {
			0, 1, 0, 1, 1, 4, 2, 4, 1, 3, 2, 2, 2, 0, 0, 3,
			3, 3, 2, 5, 2, 0, 1, 1, 2, 2, 2, 2, 2, 2, 3
	};

	/**
	 * Loads script 0, sets up the object table, the text store and three renderers, then runs one
	 * update so a draw list exists before the first paint. startScript is not read.
	 */
	public static boolean initGame(String startScript) {

		// Placeholder table that lives only until resetObjects replaces it.
		objects = new ScriptObject[1];
		objects[0] = new ScriptObject((short) 0, (short) 0);


		loadScript(0, 0);

		cameraX = 0;
		cameraY = 0;

		resetObjects();
		textStore = new TextStore();
		int i = 0;
		// -1 marks every cache slot empty, so the first loadLevel reloads everything whose hash
		// differs.
		loadedHashes = new int[5];
		for (i = 0; i < loadedHashes.length; i++)
			loadedHashes[i] = -1;
		renderers = new Renderer[3];
		for (i = 0; i < renderers.length; i++)
			renderers[i] = new Renderer();
		activeRenderer = 0;
		nextRenderer = 1;
		pendingRenderer = renderers.length - 1;

		updateObjects();
		GameState.needsRefresh = true;

		return true;
	}

	/**
	 * Copies script number scriptId out of the packed file into script. entryIndex is not read,
	 * and the method returns true whenever no exception occurs.
	 */
	public static boolean loadScript(int scriptId, int entryIndex) {
		System.gc();
		System.gc();
		System.gc();
		int fileIndex = findScript("/allscripts1.bin");
		int pos = 0;
		System.gc();
		System.err.println("script file open. Heap:" + Runtime.getRuntime().freeMemory());
		headerA = scripts[fileIndex][pos++];
		headerB = scripts[fileIndex][pos++];
		// two header bytes, then a table of 3-byte offsets, one per script
		int tableOffset = pos + scriptId * 3;
		// 24-bit little-endian offset from this script's table entry.
		int storedOffset = (scripts[fileIndex][tableOffset++] & 0xFF) | ((scripts[fileIndex][tableOffset++] & 0xFF) << 8) | ((scripts[fileIndex][tableOffset++] & 0xFF) << 16);
		// The arithmetic makes the stored offset relative to the end of the two header bytes. For
		// example, id 1 with stored 100 leaves tableOffset 8 and scriptStart 94, so the data
		// starts at byte 102.
		int scriptStart = (storedOffset - 3) - (scriptId * 3);
		int scriptDataOffset = tableOffset + scriptStart;
		byte b = scripts[fileIndex][scriptDataOffset++];
		// 16-bit little-endian size, each byte masked to unsigned.
		int size = (b & 0xFF) | ((scripts[fileIndex][scriptDataOffset++] & 0xFF) << 8) ;
		System.gc();
		System.err.println("create script: " + size + ". Heap:" + Runtime.getRuntime().freeMemory());
		// One byte after the size is consumed and not used; the script bytes follow it.
		b = scripts[fileIndex][scriptDataOffset++];
		script = new byte[size];
		System.gc();
		System.err.println("end create script: " + size + ". Heap:" + Runtime.getRuntime().freeMemory());

		for (int i = 0; i < size; i++)
			script[i] = scripts[fileIndex][scriptDataOffset++];

		System.gc();
		System.gc();
		System.gc();

		return true;
	}

	/**
	 * Fresh 40-slot table. Slot 0 is a new object starting at script position 0 and is the only
	 * entry in the draw order; spawnObject stops handing out slots at 39.
	 */
	public static void resetObjects() {

		objectOrder = new short[40];
		activeCount = 1;
		objectCount = activeCount;
		objects = new ScriptObject[40];
		objects[0] = new ScriptObject((short) 0, (short) 0);
		objectOrder[0] = 0;
	}

	/**
	 * Updates the progress value and forces a synchronous repaint so the loading screen moves
	 * during a long load. It does nothing unless progressVisible is set, and an interrupted sleep
	 * is ignored.
	 */
	public static void refreshDisplay(int bar) {
		if (!progressVisible)
			return;
		progress = (byte) bar;
		CGame.instance.repaint();
		CGame.instance.serviceRepaints();
		try {
			Thread.sleep(10);
		} catch (InterruptedException err) {
		}
	}

	/**
	 * Loads in this order: object set, tileset and base image, script, backdrop, and finally a
	 * fresh object table. Each resource is reloaded only when its hash differs from loadedHashes.
	 * entryIndex is not read.
	 */
	public void loadLevel(int scriptId, int entryIndex) {
		noTileset = false;
		loading = true;
		refreshDisplay(0);
		System.gc();
		System.err.println("start loading. Heap:" + Runtime.getRuntime().freeMemory());
		GameState.loadStage = 2;
		// The old objects and objectOrder are dropped before loading so the collector can reclaim
		// them. updateObjects must not run before resetObjects rebuilds the table further down.
		objectCount = 0;
		objects = new ScriptObject[1];
		objects[0] = new ScriptObject((short) 0, (short) 0);

		objectOrder = null;
		System.gc();
		System.gc();
		refreshDisplay(5);
		System.gc();
		System.err.println("load objset. Heap:" + Runtime.getRuntime().freeMemory());
		if (objsetName != null) {
			hashTemp = objsetName.hashCode();
			// Besides a name change, a loadTag that differs from currentTag (set through extended
			// opcode 195) also forces a reload. The second argument tells ObjectSet whether the
			// name is unchanged.
			if (hashTemp != loadedHashes[3] || currentTag != loadTag) {
				currentTag = loadTag;
				objectSet = null;
				System.gc();

				objectSet = new ObjectSet(objsetName, hashTemp == loadedHashes[3]);

				refreshDisplay(40);
				// Text is rebound only when the name really changed and text has already been
				// loaded.
				if (TextStore.loadCount > 0 && hashTemp != loadedHashes[3])
					textStore.bindObjects(objectSet);

				loadedHashes[3] = hashTemp;
			}
		}
		System.gc();
		System.err.println("end load objset. Heap:" + Runtime.getRuntime().freeMemory());

		refreshDisplay(80);
		refreshDisplay(85);
		System.gc();
		System.err.println("load tileset. Heap:" + Runtime.getRuntime().freeMemory());
		// A null or "*" override means the tileset name itself is the key passed to loadTiles.
		if (overrideTileset == null || overrideTileset.equals("*"))
			tilesetKey = tilesetName;
		else
			tilesetKey = overrideTileset;


		if (tilesetName != null) {
			hashTemp = tilesetName.hashCode();
		} else
			hashTemp = 0;
		// baseName must be non-null at this point.
		baseHash = baseName.hashCode();
		if (tilesetKey != null)
			keyHash = tilesetKey.hashCode();
		else
			keyHash = 0;

		// A change in any one of tileset name, base name or tileset key reloads both images.
		if (hashTemp != loadedHashes[1] || (baseHash) != (loadedHashes[2]) || keyHash != loadedHashes[4]) {
			tileImage = null;
			baseImage = null;
			System.gc();

			if (tilesetName != null) {
				try {
					tileImage = loadImage("/" + tilesetName + ".png");
				} catch (Exception e) {
				}
			} else
				noTileset = true;
			System.gc();
			System.err.println("end load tileset. Heap:" + Runtime.getRuntime().freeMemory());

			refreshDisplay(90);

			// Centre of the screen in pixels and in fixed point, used by camera opcode 82. For
			// example, a 176-pixel width gives centerX 88 and fixedCenterX 11264.
			centerX = screenWidth >> 1;
			centerY = screenHeight >> 1;
			fixedCenterX = centerX << 7;
			fixedCenterY = centerY << 7;

			loadedHashes[1] = hashTemp;
			loadedHashes[4] = keyHash;

			if (noTileset == false) {

				if (loadTiles(tilesetKey, 0, 0)) {

					updateTileMetrics();

					tilesPerRow = tileImage.getWidth() / tileWidth;
				}
			} else {
				// Without a tileset, the metrics default to 16x16-pixel tiles and a 100x100 map.
				tileWidth = 16;
				tileHeight = 16;
				mapWidth = 100;
				mapHeight = 100;
				updateTileMetrics();
			}

			System.gc();
			System.err.println("load baseset. Heap:" + Runtime.getRuntime().freeMemory());

			// "*" means no base image, with zero rows and columns.
			if (baseName.equals("*")) {
				baseRows = baseCols = 0;
				loadedHashes[2] = baseHash;
			} else {
				try {
					baseImage = Image.createImage("/" + baseName + ".png");
				} catch (Exception e) {
				}
				// baseRows ends up holding the total tile count. A 64x32 image with 16-pixel tiles
				// gives baseCols 4 and baseRows 4*32/16 = 8.
				baseCols = baseImage.getWidth() / tileWidth;
				baseRows = baseCols * baseImage.getHeight() / tileHeight;

				loadedHashes[2] = baseHash;
			}
			// A tileset image one pixel wide is treated as having no tileset image.
			if (tileImage != null && tileImage.getWidth() == 1)
				tileImage = null;
		}
		refreshDisplay(95);
		System.gc();
		System.err.println("load scripts. Heap:" + Runtime.getRuntime().freeMemory());

		hashTemp = scriptId;
		// The script is reloaded only when its id differs. If loadScript reports failure, the rest
		// of the load is skipped and loading stays true.
		if (hashTemp != loadedHashes[0]) {
			if (loadScript(scriptId, 0) == false)
				return;
			loadedHashes[0] = hashTemp;
		}
		System.gc();
		System.err.println("end load scripts. Heap:" + Runtime.getRuntime().freeMemory());
		System.gc();
		System.err.println("create backgroundbuffer. Heap:" + Runtime.getRuntime().freeMemory());

		if (Backdrop.buffer == null)
			Backdrop.create();
		else
			Backdrop.refresh();
		System.gc();
		System.err.println("end create backgroundbuffer. Heap:" + Runtime.getRuntime().freeMemory());

		refreshDisplay(97);
		System.gc();
		System.err.println("create objects. Heap:" + Runtime.getRuntime().freeMemory());

		resetObjects();

		// Slot 0 is exempt from culling.
		objects[0].scale = -1;

		active = false;
		drawn = false;
		System.gc();
		System.err.println("end create objects. Heap:" + Runtime.getRuntime().freeMemory());

		loadTag = 0xffff;
		refreshDisplay(100);

		// Cleared so the next load sees hash 0. That load runs without a tileset unless a script
		// names one again through extended opcode 4, or the previous load also had none.
		tilesetName = null;

		loading = false;
		progressVisible = false;
		System.gc();
		System.err.println("loading finished. Heap:" + Runtime.getRuntime().freeMemory());
	}

	/**
	 * Copies the current tile size as the cell size; -1 marks no target object and no pending
	 * call.
	 */
	public ScriptObject(short scriptPos, short slot) {
		this.scriptPos = scriptPos;

		cellWidth = (short) tileWidth;
		cellHeight = (short) tileHeight;
		targetObject = -1;
		returnPos = -1;
		this.slot = slot;
	}
	/**
	 * Runs one game update. It executes each listed object's script, sorts the draw order,
	 * repaints the backdrop when the camera jumped, and publishes the new draw list.
	 */
	public static void updateObjects() {
		short idA = 0, idB = 0;

		TextStore.color = TextStore.defaultColor;
		renderers[nextRenderer].reset();
		sortLimit = 0;
		needsRefresh = false;
		// tick advances before scripts run, so opcode 17 compares counters against the current
		// update.
		GameState.tick++;

		for (int i = 0; i < activeCount; i++) {
			short id = objectOrder[i];
			// Negative markers and empty slots are passed over; objectOrder keeps their entries
			// for enqueueObject to reuse.
			if (id == -9999 || objects[id] == null)
				continue;
			// Objects flagged removed are freed here, lazily.
			if (objects[id].removed) {
				objects[id] = null;
				continue;
			}
			byte scale = objects[id].scale;
			// Culling applies only when the object has a position (spawnObject marks unplaced
			// objects with worldX -1) and a computed frame. A culled object's script does not run
			// at all that update. For example, scale 2 with 16-pixel tiles allows a 32-pixel
			// margin.
			if (scale != -1 && objects[id].worldX != -1 && objects[id].cachedFrame != -1) {
				int marginX = 0, marginY = 0;
				if (objects[id].scale > 0) {
					marginX = scale * tileWidth;
					marginY = scale * tileHeight;
				}
				if (!(objects[id].right < cameraX - marginX
						|| objects[id].left > cameraX + screenWidth + marginX
						|| objects[id].top > cameraY + screenHeight + marginY || objects[id].bottom < cameraY
							- marginY)) {}
				else continue;
			}
			// A true result frees the slot, but its objectOrder entry stays in place.
			if (objects[id].runScript(id) == true)
				objects[id] = null;
		}

		// More than 99 requested passes means sorting until a pass makes no swap.
		if (sortLimit > 99) 
			sortLimit = 9999;

		// bubble sort of the draw order by sortKey + worldY, at most sortLimit passes
		int sorted = 0;

		for (int run = 0; run < sortLimit && sorted == 0; run++) {
			sorted = 1;

			int last = activeCount - 1;

			// Both inner loops skip empty slots and advance i past them as well, then compare the
			// next two live entries.
			for (int i = 0; i < last; i++) {
				int idxA = i;
				int skipped;
				while (true) {
					skipped = 0;

					if (idxA > last)
						break;
					idA = objectOrder[idxA];
					if (objects[idA] == null) {
						skipped = 1;
						idxA++;
						i++;
					}

					if (skipped != 0)
						continue;
					break;
				}

				if (idxA > last)
					break;

				int idxB = idxA + 1;

				while (true) {
					skipped = 0;
					if (idxB > last)
						break;
					idB = objectOrder[idxB];

					if (objects[idB] == null) {
						skipped = 1;
						idxB++;
						i++;
					}
					if (skipped != 0)
						continue;
					break;
				}

				if (idxB > last)
					break;

				// A lower sortKey + worldY draws earlier. For example, with equal keys, worldY 60
				// against 40 swaps the pair so the object at 40 is drawn first; ties keep their
				// order.
				int aScore = objects[idA].sortKey + objects[idA].worldY;
				int bScore = objects[idB].sortKey + objects[idB].worldY;

				if (aScore > bScore) {
					objectOrder[idxA] = idB;
					objectOrder[idxB] = idA;
					sorted = 0;
				}
			}

		}
		if (noTileset == false) if (needsRefresh)
			Backdrop.paint();

		// The list just built becomes the active one, and the previous active list becomes the
		// next one to fill.
		int t = activeRenderer;
		activeRenderer = nextRenderer;
		nextRenderer = t;
	}

	/**
	 * Collects bytes up to a zero byte, taking each byte as one char, and leaves scriptPos just
	 * past the zero. The text is returned lower-cased.
	 */
	public String readString() {
		StringBuffer scriptText = new StringBuffer();
		while (script[scriptPos] != 0)
			scriptText.append((char) script[scriptPos++]);
		scriptPos++;
		return scriptText.toString().toLowerCase();
	}

	/**
	 * Signed byte; when varFlag is set, the byte is instead a variable index whose value is
	 * returned.
	 */
	private int readByte() {
		byte b = script[scriptPos++];
		if (varFlag) return readVar(b);
		return b;
	}

	/**
	 * Little-endian with a signed high byte, so bytes 0x34, 0x12 give 0x1234. When varFlag is set,
	 * readVar keeps only the low 8 bits as the index.
	 */
	private int readShort() {
		int a = (script[scriptPos + 0] & 0xFF) | ((script[scriptPos + 1]) << 8);
		scriptPos += 2;
		if (varFlag) return readVar(a);
		return a;
	}
	/**
	 * Same decoding but always literal; used for jump targets and data addresses.
	 */
	private short readRawShort() {
		int a = (script[scriptPos + 0] & 0xFF) | ((script[scriptPos + 1]) << 8);
		scriptPos += 2;
		return (short) a;
	}
	/**
	 * 32-bit little-endian; varFlag applies the same way as in readShort.
	 */
	private int readInt() {
		int a = (script[scriptPos + 3] << 8) | (script[scriptPos + 2] & 0xFF);
		a = (a << 8) | (script[scriptPos + 1] & 0xFF);
		a = (a << 8) | (script[scriptPos + 0] & 0xFF);
		scriptPos += 4;
		if (varFlag) return readVar(a);
		return a;
	}

	// 0-59: globals, 60-119: own locals, 120-127: globals 59-66, 128+: locals of targetObject
	private int readVar(int idx) {
		// Masking maps negative index bytes onto 128-255.
		idx = idx & 0xFF;
		if (idx < 60) return globalVars[idx];
		if (idx < 120) return localVars[idx - 60];

		if (idx < 128) return globalVars[idx - 120 + 59];

		// If targetObject is -1, its slot is empty, or the index is out of range, the lookup
		// throws and 0 is returned.
		try {
			return objects[targetObject].localVars[idx - 128];
		} catch (Exception e) {
		}

		return 0;
	}

	/**
	 * Uses the same index map as readVar; a write to a missing target object is dropped.
	 */
	private void writeVar(int idx, int value) {
		idx = idx & 0xFF;
		if (idx < 60) {
			globalVars[idx] = value;
			return;
		}
		if (idx < 120) {
			localVars[idx - 60] = value;
			return;
		}

		if (idx < 128) {
			globalVars[idx - 120 + 59] = value;
			return;
		}

		try {
			objects[targetObject].localVars[idx - 128] = value;
		} catch (Exception e) {
		};
	}

	/**
	 * Converts script units of 1/64 cell into the 7-bit fixed point. For example, with cellWidth
	 * 16, 64 becomes 2048, which is 16 pixels or one cell.
	 */
	public int toPixelX(int pos) {
		return (pos * cellWidth) << 1;
	}

	public int toPixelY(int pos) {
		return (pos * cellHeight) << 1;
	}

	/**
	 * Bounds come from the object set's frame box placed at worldX/worldY. Callers that move the
	 * object without moving the bounds set cachedFrame to -1 so the next call recomputes them.
	 */
	private void setFrame(short frame) {

		if (cachedFrame == frame)
			return;
		cachedFrame = frame;

		left = (short) (worldX + objectSet.frameLeft(cachedFrame));
		top = (short) (worldY + objectSet.frameTop(cachedFrame));
		right = (short) (left + objectSet.frameWidth(cachedFrame));
		bottom = (short) (top + objectSet.frameHeight(cachedFrame));
	}

	/**
	 * Nothing draws until opcode 82 sets active. In anchor mode 0 the screen position is world
	 * minus camera and the bounds are culled against the view; in other modes the position is
	 * world plus offset and is never culled.
	 */
	private boolean updateVisibility() {
		onScreen = 0;
		if (active == false)
			return false;
		if (anchorMode == 0) {
			screenX = (short) (worldX - cameraX);
			screenY = (short) (worldY - cameraY);

			if (left > (cameraX + screenWidth))
				return false;
			if (top > (cameraY + screenHeight))
				return false;
			if (right < (cameraX))
				return false;
			if (bottom < (cameraY))
				return false;
		} else {
			screenX = (short) (worldX + offsetX);
			screenY = (short) (worldY + offsetY);
		}

		onScreen = 1;
		return true;
	}

	private void drawFrame() {
		if (!updateVisibility())
			return;
		renderers[nextRenderer].addFrame(cachedFrame, screenX, screenY);
		drawn = true;
	}

	/**
	 * A height of -9999 means a text entry: the bounds come from its stored size, and
	 * anchorX/anchorY choose the anchor.
	 */
	private void drawAnimated(int anchorX, int anchorY, int index, int width, int height) {
		// When height is not -9999, the bounds collapse to the position point. With anchorX 0 the
		// case falls through into case 1: for width 20 at worldX 100, right becomes 120, then left
		// becomes 90 and right 130.
		left = right = worldX;
		top = bottom = worldY;
		if (height == -9999) {

			short w = TextStore.widths[index];
			switch (anchorX) {
			case 0:
				right += w;
			case 1:
				left -= w >> 1;
				right += w >> 1;
				break;
			case 2:
				left -= w;
				break;
			}
			short h = TextStore.heights[index];
			switch (anchorY) {
			case 2:
				top -= h;
				break;
			case 1:
				top -= h >> 1;
				bottom += h >> 1;
				break;
			case 0:
				bottom += h;
				top -= h >> 1;
				bottom += h >> 1;
				break;
			}
		}
		if (!updateVisibility())
			return;
		renderers[nextRenderer].addAnimated(screenX, screenY, (short) anchorX, (short) anchorY, (short) index, (short) width, (short) height);
		drawn = true;
	}

	/**
	 * Bounds are anchored by anchorX/anchorY (0 start, 1 centre, 2 end). worldX/Y are only moved
	 * while visibility is tested, so the object keeps its own position.
	 */
	private void drawShape(short color, short width, short height, short anchorX, short anchorY) {

		short ox = worldX, oy = worldY;

		left = right = worldX;
		top = bottom = worldY;

		if (anchorX == 1)
			left -= width >> 1;
		else if (anchorX == 2)
			left -= width;

		right = (short) (left + width);

		if (anchorY == 1)
			top -= height >> 1;
		else if (anchorY == 2)
			top -= height;

		bottom = (short) (top + height);

		// Visibility is tested at the top-left corner, so screenX/screenY give the rectangle's
		// corner. For example, width 20 with centre anchor at worldX 100 gives left 90 and right
		// 110.
		worldX = left;
		worldY = top;
		boolean visible = updateVisibility();
		worldX = ox;
		worldY = oy;
		if (!visible)
			return;
		renderers[nextRenderer].addShape(color, screenX, screenY, width, height);
		drawn = true;
	}

	/**
	 * Anchors the sprite by its image size the same way drawShape does; worldX/worldY move only
	 * for the visibility test and are then restored.
	 */
	private void drawImage(int img, int anchorX, int anchorY) {
		short ox = worldX, oy = worldY;
		int width = sprites[img].getWidth();
		int height = sprites[img].getHeight();

		if (anchorX == 1)
			worldX -= width >> 1;
		else if (anchorX == 2)
			worldX -= width;

		if (anchorY == 1)
			worldY -= height >> 1;
		else if (anchorY == 2)
			worldY -= height;

		left = worldX;
		top = worldY;
		right = (short) (left + width);
		bottom = (short) (top + height);

		boolean visible = updateVisibility();
		worldX = ox;
		worldY = oy;
		if (!visible)
			return;
		renderers[nextRenderer].addImage(screenX, screenY, (short) img);
		drawn = true;
	}

	/**
	 * Paints the list updateObjects last completed, and gives the slot painted before back for
	 * refilling.
	 */
	public static void renderAll(Graphics graphics) {
		int t = pendingRenderer;
		pendingRenderer = activeRenderer;
		activeRenderer = t;

		renderers[pendingRenderer].render(graphics, objectSet);
	}

	/**
	 * Moves in 1/64-cell units and shifts the bounds by the whole-pixel change, so no frame lookup
	 * is needed. For example, cellWidth 16 and dx 32 add 1024 to fixedX, which is 8 pixels.
	 */
	public void moveBy(int dx, int dy) {
		if (dx != 0)
			fixedX += toPixelX(dx);
		if (dy != 0)
			fixedY += toPixelY(dy);

		short old = worldX;
		worldX = (short) (fixedX >> 7);

		short delta = (short) (old - worldX);
		left -= delta;
		right -= delta;

		old = worldY;
		worldY = (short) (fixedY >> 7);
		delta = (short) (old - worldY);

		top -= delta;
		bottom -= delta;
	}

	/**
	 * Opens the store without creating it, so a missing store returns false. Record 1 is read into
	 * recordBuffer when any record exists, and read errors are ignored; a failure while closing
	 * also returns false.
	 */
	public static boolean loadFromRecordStore() {
		loading = true;
		refreshDisplay(0);
		refreshDisplay(5);
		refreshDisplay(10);
		refreshDisplay(15);
		RecordStore recordStore = null;
		 
		int i = 0;
		try {
			recordStore = RecordStore.openRecordStore("Elocom", false);
			 i = recordStore.getNumRecords();
		} catch (Exception err) {

			loading = false;
			return false;
		}

		if (i != 0) {
			try {
				recordStore.getRecord(1, recordBuffer, 0);
				refreshDisplay(80);
			} catch (Exception err) {
			}
		}

		try {
			if (recordStore != null)
				recordStore.closeRecordStore();
		} catch (Exception err2) {
			loading = false;
			return false;
		}

		refreshDisplay(85);

		refreshDisplay(90);

		refreshDisplay(95);
		loading = false;
		progressVisible = false;
		return true;
	}

	/**
	 * Deletes the store first, so the new store is usually empty and addRecord runs; setRecord
	 * covers a store that survived deletion. Write errors are ignored and the result is always
	 * true.
	 */
	public static boolean saveToRecordStore() {
		RecordStore recordStore = null;

		loading = true;
		refreshDisplay(0);
		refreshDisplay(5);
		refreshDisplay(10);
		refreshDisplay(15);

		try {
			RecordStore.deleteRecordStore("Elocom");
		} catch (Exception err) {
		}

		try {
			recordStore = RecordStore.openRecordStore("Elocom", true);
			int i = recordStore.getNumRecords();
			if (i > 0) {
				recordStore.setRecord(1, recordBuffer, 0, recordBuffer.length);
			} else
				recordStore.addRecord(recordBuffer, 0, recordBuffer.length);
			refreshDisplay(80);
		} catch (Exception err) {
		} finally {
			try {
				if (recordStore != null)
					recordStore.closeRecordStore();
			} catch (Exception err2) {
			}
		}

		refreshDisplay(85);

		refreshDisplay(90);

		refreshDisplay(95);
		loading = false;
		progressVisible = false;
		return true;
	}

	/**
	 * Centres the object horizontally in its cell: cellX 3 with cellWidth 16 gives 56. A
	 * cachedFrame of -1 makes the next setFrame rebuild the bounds.
	 */
	private void resetPosition() {
		cachedFrame = -1;
		worldX = (short) ((cellX * cellWidth) + (cellWidth >> 1));
		fixedX = worldX << 7;
	}

	/**
	 * Reuses the highest-numbered empty slot below objectCount, otherwise appends until 39 slots
	 * are used; when the table is full it returns with targetObject -1. The new object stays
	 * selected as targetObject, so the spawner can set its locals through indices 128 and up.
	 */
	public void spawnObject(int scriptId, short sortKey) {
		targetObject = -1;
		for (int i = 0; i < objectCount; i++)
			if (objects[i] == null)
				targetObject = (short) i;

		if (targetObject == -1) {
			if (objectCount >= 39)
				return;
			targetObject = (short) objectCount;
			objectOrder[targetObject] = targetObject;
			objectCount++;
		}

		objects[targetObject] = new ScriptObject((short) scriptId, targetObject);
		// worldX -1 keeps the new object out of culling until a position opcode places it.
		objects[targetObject].worldX = -1;
		objects[targetObject].ownerId = slot;
		objects[targetObject].sortKey = sortKey;
		enqueueObject(targetObject);

	}

	/**
	 * Adds a slot id to the draw order once. It reuses an entry whose object is gone before
	 * growing activeCount.
	 */
	public void enqueueObject(int id) {
		for (int i = 0; i < activeCount; i++)
			if (objectOrder[i] == id) return;

		for (int i = 0; i < activeCount; i++) {
			short oid = objectOrder[i];
			if (oid < 0)
				continue;
			if (objects[oid] == null) {
				objectOrder[i] = (short) id;
				return;
			}
		}

		objectOrder[activeCount++] = (short) id;
	}

	/**
	 * Bits 0-1 of align choose the horizontal edge (0 left, 1 centre, 2 or 3 right) and bits 2-3
	 * the vertical one. In mode 0 the camera is added to turn screen coordinates into world ones,
	 * and the offset is subtracted because updateVisibility adds it back. For example, align 5 on
	 * a 176-pixel screen adds 88 to x and half the height to y.
	 */
	private void setPosition(int x, int y, int align) {
		switch (align & 3) {
		case 1:
			x += screenWidth >> 1;
			break;
		case 2:
		case 3:
			x += screenWidth;
			break;
		}

		switch (align & 12) {
		case 4:
			y += screenHeight >> 1;
			break;
		case 8:
		case 12:
			y += screenHeight;
			break;
		}

		if (anchorMode == 0) {
			x += cameraX;
			y += cameraY;
		}
		x -= offsetX;
		y -= offsetY;
		worldX = (short) x;
		worldY = (short) y;
		fixedX = worldX << 7;
		fixedY = worldY << 7;
		if (cellWidth > 0 && cellHeight > 0) {
			cellX = (short) (worldX / cellWidth);
			cellY = (short) (worldY / cellHeight);
		}
	}

	/**
	 * Reads base frame, frame count, step, hold time and a bit mask. It draws up to step frames
	 * from baseFrame + animTime, each one enabled by its mask bit, and sets the bounds to their
	 * union (zero when no bit is set). With base 10, 3 frames, step 2, hold 4 and mask 3, frames
	 * 10 and 11 show for 4 updates, then 12 and 13, then 14 and 15, then it wraps to 10.
	 */
	public void advanceAnimation() {

		short frame, baseFrame;
		short left, top, right, bottom;

		left = top = right = bottom = 0;
		baseFrame = (short) readByte();
		short frames = (short) readByte();
		short step = (short) readByte();
		int first = 0, count = readByte();
		if (baseFrame != lastBaseFrame || holdCount <= 0) {
			holdCount = (byte) count;
			if (baseFrame != lastBaseFrame)
				animTime = 0;
		}
		count = readByte();
		lastBaseFrame = baseFrame;
		frame = (short) (animTime + baseFrame);
		holdCount--;
		if (holdCount == 0)
			animTime += step;
		if (animTime >= frames * step)
			animTime = 0;
		for (short i = 0; i < step; i++) {
			if ((count & 1) == 1) {
				setFrame(frame);
				drawFrame();

				if (first == 0) {
					left = this.left;
					top = this.top;
					right = this.right;
					bottom = this.bottom;
					first = 1;
				} else {
					if (left > this.left) left = this.left;
					if (right < this.right) right = this.right;
					if (top > this.top) top = this.top;
					if (bottom < this.bottom) bottom = this.bottom;
				}
			}
			frame++;
			count = count >>> 1;
		}
		this.left = left;
		this.right = right;
		this.top = top;
		this.bottom = bottom;
	}

	/**
	 * Runs this object's bytecode until an opcode yields. A true result asks the caller to free
	 * the object. Any exception stops the whole game. id is not read.
	 */
	public boolean runScript(int id) {
		try {
			short cw = cellWidth, ch = cellHeight;
			int b = 0;
			while (true) {
				// low 5 bits: opcode, bit 5: operands are variable indices, top 2 bits: condition prefix
				opcodeFlags = (short) script[scriptPos++];
				opcode = (short) (opcodeFlags & 31);

				varFlag = (opcodeFlags & 32) != 0;
				opcodeFlags = (short) (opcodeFlags & 192);

				// Prefix 128 runs the instruction only when condition is non-zero, and 192 only
				// when it is zero. Prefix 64 reads a 16-bit gate first: bit 15 makes the low 14
				// bits a variable index, otherwise they are a sign-extended constant (0x3FFF gives
				// -1), and bit 14 inverts the test to skip on equality.
				if (opcodeFlags != 0) {
					if (opcodeFlags == 128) {
						if (condition == 0) {
							scriptPos += opcodeLengths[opcode];
							continue;
						}
					} else if (opcodeFlags == 192) {
						if (condition != 0) {
							scriptPos += opcodeLengths[opcode];
							continue;
						}
					} else if (opcodeFlags == 64) {
						short sub = readRawShort();
						int ref = sub & 0x4000;
						short gate;
						if ((sub & 0x8000) != 0)
							gate = (short) readVar(sub & 0x3fff);
						else gate = (short) ((short) (sub << 2) >> 2);

						if ((ref == 0 && condition != gate) || (ref != 0 && condition == gate)) {
							scriptPos += opcodeLengths[opcode];
							continue;
						}
					}
				}
				switch (opcode) {
				// Ends the object; the true result makes updateObjects free its slot.
				case 0:
					System.gc();
					System.gc();
					return true;
				// Yields; the next update resumes at the following instruction.
				case 2:
					return false;
				case 3:
					setFrame((short) readByte());
					drawFrame();
					break;
				// Increments the variable and leaves the new value in condition.
				case 4: {
					byte varIdx = script[scriptPos++];
					condition = readVar(varIdx) + 1;
					writeVar(varIdx, condition);
					break;
				}
				// Places the object at the centre of the given cell; resetPosition does the X
				// axis.
				case 5:
					cellX = (short) readShort();
					cellY = (short) readShort();
					worldY = (short) (cellY * ch + (ch >> 1));
					fixedY = worldY << 7;
					resetPosition();
					break;
				case 10:
					jumpTarget = readRawShort();
					scriptPos = jumpTarget;
					break;
				case 13:
					labelPos = scriptPos;
					break;
				case 14:
					scriptPos = labelPos;
					break;
				// A negative index calls the target while that flag is clear. A positive index
				// calls it when the flag is set and clears the flag, so it fires once. A call
				// saves returnPos.
				case 16:
					int flagIdx = readByte();

					jumpTarget = readRawShort();

					if (flagIdx < 0) {
						if (GameState.flags[-flagIdx] == 0) {
							returnPos = scriptPos;
							scriptPos = jumpTarget;
						}
					} else {
						if (GameState.flags[flagIdx] != 0) {
							returnPos = scriptPos;
							scriptPos = jumpTarget;
							GameState.flags[flagIdx] = 0;
						}
					}
					break;

				// A negative index calls the target while the counter is zero or still above tick.
				// A positive index calls it when the counter is non-zero and clears the counter.
				case 17:

					flagIdx = readByte();
					jumpTarget = readRawShort();

					if (flagIdx < 0) {
						if (GameState.counters[-flagIdx] == 0 || GameState.counters[-flagIdx] > GameState.tick) {
							returnPos = scriptPos;
							scriptPos = jumpTarget;
						}
					} else {
						if (GameState.counters[flagIdx] != 0) {
							returnPos = scriptPos;
							scriptPos = jumpTarget;
							GameState.counters[flagIdx] = 0;
						}
					}
					break;
				// loopCounter is incremented before the wrap test, so with speed 3 the offsets run
				// 1, 2, 0, 1 and so on.
				case 18:
					int anim = readByte();
					int speed = readByte();
					loopCounter++;
					if (loopCounter >= speed)
						loopCounter = 0;
					setFrame((short) (loopCounter + anim));
					drawFrame();
					break;
				case 6:
					int dx = readByte();
					int dy = readByte();

					moveBy(dx, dy);
					break;
				case 19:
					advanceAnimation();
					return false;
				// Only one return address is kept, so a nested call overwrites it.
				case 20:
					jumpTarget = readRawShort();
					returnPos = scriptPos;
					scriptPos = jumpTarget;
					break;
				// With no call pending, returning ends the object.
				case 21:
					if (returnPos == -1)
						return true;
					scriptPos = returnPos;
					returnPos = -1;
					break;
				case 22:
					condition = readByte();
					break;
				case 23: {
					byte varIdx = script[scriptPos++];
					condition = readVar(varIdx) - 1;
					writeVar(varIdx, condition);
					break;
				}
				// The destination is always a raw index byte; varFlag only turns the value operand
				// into a variable read.
				case 24:
					writeVar(script[scriptPos++], readByte());
					break;
				case 25: {
					byte varIdx = script[scriptPos++];
					condition = readVar(varIdx) + readByte();
					writeVar(varIdx, condition);
					break;
				}
				case 26: {
					byte varIdx = script[scriptPos++];
					condition = readVar(varIdx) - readByte();
					writeVar(varIdx, condition);
					break;
				}
				case 27:
					condition = (readVar(script[scriptPos++]) < readByte()) ? 1 : 0;
					break;
				case 28:
					condition = (readVar(script[scriptPos++]) > readByte()) ? 1 : 0;
					break;
				case 29:
					condition = (readVar(script[scriptPos++]) == readByte()) ? 1 : 0;
					break;
				case 30:
					writeVar(script[scriptPos++], readShort());
					break;
				// Extended opcodes take an unsigned second byte.
				case 31:
					opcode = (short) (script[scriptPos++] & 0xFF);
					switch (opcode) {

					// Ignored unless menus are enabled; the menu is created the first time it is
					// needed.
					case 0:
						int from = readByte();
						if (!CGame.menuEnabled) break;
						if (CGame.menu == null) CGame.menu = new ScriptMenu();
						CGame.menu.show(from);
						break;
					case 1:
						spawnObject(readShort(), (short) 0);
						break;
					// Returns at once because loadLevel has replaced the object table.
					case 2:
						loadLevel(readByte(), slot);
						return false;
					// Names set here take effect at the next loadLevel.
					case 3:
						baseName = readString();
						reloadPending = true;
						break;
					case 4:
						tilesetName = readString();
						reloadPending = true;
						break;
					case 5:
						CGame.running = false;
						return true;
					case 8:
						objsetName = readString();
						break;
					case 13:
						followMode = script[scriptPos++];
						break;
					// Reads one signed byte of script data at address plus index; case 16 stores
					// the low byte back there.
					case 15:
						int varIdx = script[scriptPos++];

						int srcIdx = readRawShort();
						int read = readByte();
						writeVar(varIdx, script[srcIdx + read]);
						break;
					case 16:
						varIdx = script[scriptPos++];
						srcIdx = readRawShort();
						int index = readByte();
						script[srcIdx + index] = (byte) readVar(varIdx);
						break;
					case 17:
						writeVar(script[scriptPos++], condition);
						break;
					case 18:
						scale = script[scriptPos++];
						break;
					// Mode 1 makes an 8x8 grid of the screen, mode 2 a 16x16 grid and mode 3 a
					// 15x15 grid, each centred with offsets. For example, a 180-pixel width in
					// mode 1 gives 22-pixel cells and offsetX 2. Modes 4-6 keep tile-sized cells
					// centred horizontally. cw/ch are refreshed so later opcodes in this run use
					// the new size.
					case 19:
						anchorMode = (byte) readByte();
						if (anchorMode != 0)
							scale = -1;
						switch (anchorMode) {
						case 0:
							cellWidth = (short) tileWidth;
							cellHeight = (short) tileHeight;
							offsetX = offsetY = 0;
							break;
						case 1:
							cellWidth = (short) (screenWidth >> 3);
							cellHeight = (short) (screenHeight >> 3);
							offsetX = (short) ((screenWidth - (cellWidth << 3)) >> 1);
							offsetY = (short) ((screenHeight - (cellHeight << 3)) >> 1);
							break;
						case 2:
							cellWidth = (short) (screenWidth >> 4);
							cellHeight = (short) (screenHeight >> 4);
							offsetX = (short) ((screenWidth - (cellWidth << 4)) >> 1);
							offsetY = (short) ((screenHeight - (cellHeight << 4)) >> 1);
							break;
						case 3:
							cellWidth = (short) (screenWidth / 15);
							cellHeight = (short) (screenHeight / 15);
							offsetX = (short) ((screenWidth - (cellWidth * 15)) >> 1);
							offsetY = (short) ((screenHeight - (cellHeight * 15)) >> 1);
							break;
						case 4:
							cellWidth = (short) tileWidth;
							cellHeight = (short) tileHeight;
							offsetX = (short) ((screenWidth - tileWidth) >> 1);
							offsetY = (short) (-tileHeight >> 1);
							break;
						case 5:
							cellWidth = (short) tileWidth;
							cellHeight = (short) tileHeight;
							offsetX = (short) ((screenWidth - tileWidth) >> 1);
							offsetY = (short) ((screenHeight - tileHeight) >> 1);
							break;
						case 6:
							cellWidth = (short) tileWidth;
							cellHeight = (short) tileHeight;
							offsetX = (short) ((screenWidth - tileWidth) >> 1);
							offsetY = (short) ((screenHeight - (tileHeight >> 1)));
							break;
						}
						cw = cellWidth;
						ch = cellHeight;
						break;
					// Text entry numbers in operands are stored with 2 added.
					case 20: {
						int idx = readByte() - 2;
						drawAnimated(readByte(), readByte(), idx, -32768, -9999);
						break;
					}
					case 21: {
						int idx = readByte() - 2;
						int extra = readByte();
						drawAnimated(readByte(), readByte(), idx, extra, -9999);
						break;
					}
					case 22: {
						int idx = readByte();
						int high = idx >> 16;
						int align = readByte() | (readByte() << 4);
						drawAnimated(readByte(), readByte(), idx, high, align);
						break;
					}
					// A non-negative random value modulo the operand; a zero operand throws, and
					// the outer catch stops the game.
					case 23:
						writeVar(script[scriptPos++], (random.nextInt() & 0x7FFFFFFF) % readByte());
						break;

					case 28:
						textLeft = (short) (readByte() & 0xFF);
						textTop = (short) (readByte() & 0xFF);
						textRight = (short) (readByte() & 0xFF);
						break;
					// Width and height arrive in 1/64-cell units; with cellWidth 16, 128 becomes
					// 4096 >> 7 = 32 pixels.
					case 29:
							drawShape((short) readShort(), (short) (toPixelX(readShort()) >> 7), (short) (toPixelY(readShort()) >> 7), (short) readShort(), (short) readShort());

						break;

					case 31:
						GameState.setSpeed((byte) readByte());
						break;

					// Cases 32 and 33 save the selected target into a variable and restore it from
					// one.
					case 32:
						writeVar(script[scriptPos++], targetObject);
						break;
					case 33:

						targetObject = (short) readVar(script[scriptPos++]);
						break;

					case 35:
						GameState.advance();
						break;

					case 38:

						saveToRecordStore();
						break;
					case 39:
						loadFromRecordStore();
						break;
					// Value number n lives at recordBuffer bytes 2n and 2n+1 (n 5 uses bytes 10
					// and 11); the high byte is sign-extended on read.
					case 40:
						varIdx = script[scriptPos++];
						int recordPos = readByte() * 2;
						writeVar(varIdx, (recordBuffer[recordPos] & 0xFF) + (recordBuffer[recordPos + 1] << 8));
						break;
					case 41:
						int stored = readVar(script[scriptPos++]);
						recordPos = readByte() * 2;
						recordBuffer[recordPos++] = (byte) stored;
						recordBuffer[recordPos] = (byte) (stored >> 8);
						break;
					case 42:
						varIdx = script[scriptPos++];
						writeVar(varIdx, readVar(varIdx) * readByte());
						break;
							
					// A zero divisor leaves the variable unchanged.
					case 43:
						varIdx = script[scriptPos++];
						int divisor = readByte();
						if (divisor == 0)
							break;
						writeVar(varIdx, readVar(varIdx) / divisor);
						break;
											
					// Reads a 16-bit little-endian value from script data at address plus twice
					// the index; case 196 writes one.
					case 69:
						varIdx = script[scriptPos++];
						srcIdx = readRawShort();
						int offset = readByte() << 1;
						writeVar(varIdx, (script[srcIdx + offset + 0] & 0xFF) + (script[srcIdx + offset + 1] << 8));
						break;

 					case 72:
						varIdx = script[scriptPos++];
						condition = readVar(varIdx) & readByte();
						writeVar(varIdx, condition);
						break;
					case 74:
						varIdx = script[scriptPos++];
						writeVar(varIdx, readVar(varIdx) << readByte());
						break;


					case 78:
						overrideTileset = readString();
						break;
					// Requests extra sort passes for this update only.
					case 79:
						sortLimit += readByte() & 0xFF;
						break;

					case 81:
						condition = onScreen;
						break;
					// Aims the camera at this object. In follow mode 1, a target outside the range
					// box, or a pending reload, makes the camera jump, repaints the backdrop and
					// marks a reload; otherwise only the fixed camera values change. Setting
					// active enables drawing, and loadLevel clears it.
					case 82:
						targetFixedX = worldX << 7;
						targetFixedY = worldY << 7;

						clampCamera();

						if (followMode == 1) {
							if (!(Math.abs(cameraFixedX - targetFixedX) <= (rangeX << 7) && Math.abs(cameraFixedY - targetFixedY) <= (rangeY << 7) && !reloadPending)) {
								cameraFixedX = targetFixedX;
								cameraFixedY = targetFixedY;
								cameraX = (cameraFixedX - fixedCenterX) >> 7;
								cameraY = (cameraFixedY - fixedCenterY) >> 7;
								needsRefresh = true;
								reloadPending = true;
							} else {
								cameraFixedX = targetFixedX;
								cameraFixedY = targetFixedY;
							}
						}

						active = true;
						break;

					// Empties an entry by writing '|' and, when there is room, a terminator; its
					// width becomes 0.
					case 86:
						int strIdx = readByte() - 2;

						srcIdx = TextStore.offsets[strIdx];

						TextStore.chars[srcIdx] = '|';
						if (++srcIdx < TextStore.offsets[strIdx + 1]) TextStore.chars[srcIdx] = '\0';
						TextStore.widths[strIdx] = 0;
						break;

					// Copies characters until a terminator or the end of the source entry,
					// terminates the copy when room remains, and copies the size.
					case 87:
						strIdx = readByte() - 2;
						int srcStrIdx = readByte() - 2;
						int dstIdx = TextStore.offsets[strIdx];
						srcIdx = TextStore.offsets[srcStrIdx];
						int maxSize = TextStore.offsets[srcStrIdx + 1];

						for (; srcIdx < maxSize && TextStore.chars[srcIdx] != 0; srcIdx++) {
							TextStore.chars[dstIdx] = TextStore.chars[srcIdx];
							dstIdx++;
						}
						if (dstIdx < TextStore.offsets[strIdx + 1]) TextStore.chars[dstIdx] = '\0';
						TextStore.widths[strIdx] = TextStore.widths[srcStrIdx];
						TextStore.heights[strIdx] = TextStore.heights[srcStrIdx];

						break;

					// Places the object by 1/64-cell coordinates. With cellWidth 16, 96 becomes
					// 3072 fixed, which is 24 pixels and cellX 1; cachedFrame -1 forces new
					// bounds.
					case 89:
						cachedFrame = -1;

						fixedX = toPixelX(readShort());
						fixedY = toPixelY(readShort());
						worldX = (short) (fixedX >> 7);
						worldY = (short) (fixedY >> 7);

						cellX = (short) (worldX / cw);
						cellY = (short) (worldY / ch);
						break;

					case 91:
						condition = GameState.input;
						writeVar(script[scriptPos++], condition);
						break;
					case 93:
						int varA = script[scriptPos++];
						int varB = script[scriptPos++];
						writeVar(varA, mapWidth);
						writeVar(varB, mapHeight);
						break;
					case 102:

							varA = script[scriptPos++];
							varB = script[scriptPos++];
							writeVar(varA, screenWidth);
							writeVar(varB, screenHeight);
							break;

					case 104:

						setPosition(readByte(), readByte(), readByte() & 0xFF);
					
						break;
					case 130:
						b = script[scriptPos++] & 0xFF;
						break;
					// Inserts a number into a text entry; a negative position appends it. A zero
					// flag formats the value as unsigned 32-bit, so -1 becomes 4294967295.
					case 131:
						varA = readByte() - 2;
						varB = readByte();
						srcIdx = readByte();
						b = readByte();
						StringBuffer value = new StringBuffer(TextStore.getText(varA));
						if (varB < 0)
							varB = value.length();
						if (b != 0)
							value.insert(varB, String.valueOf(srcIdx));
						else
							value.insert(varB, String.valueOf(srcIdx & 0xFFFFFFFFL));

						TextStore.setText(varA, value.toString());
						break;

					// Cases 148-154 manage the sprite array: allocate, drop, load into the
					// selected slot only when it is empty, clear that slot, draw it, and select a
					// slot.
					case 148:
						int count = readByte();
						sprites = null; 
						System.gc();
						sprites = new Image[count];
						break;

					case 149:

						sprites = null;
						System.gc();
						break;
					case 150:

						String key = "/" + readString();

						int setIndex = spriteIndex;
						if (sprites[setIndex] == null) sprites[setIndex] = loadImage(key);
						break;
					case 152:
						setIndex = spriteIndex;
						sprites[setIndex] = null;
						System.gc();
						break;

					case 153:
						drawImage(spriteIndex, readByte(), readByte());
						break;

					case 154:
						
						spriteIndex = readByte();
						break;
						
					// Appends one entry to another and adds their widths.
					case 158:
						strIdx = readByte() - 2;
						srcStrIdx = readByte() - 2;
						value = new StringBuffer(TextStore.getText(strIdx));
						value.append(TextStore.getText(srcStrIdx));
						TextStore.setText(strIdx, value.toString());
						TextStore.widths[strIdx] += TextStore.widths[srcStrIdx];
						break;

					case 163:
						TextStore.color = TextStore.defaultColor = (byte) readByte();
						break;
					case 164:
						strIdx = readShort() - 2;
						TextStore.clearEntry(strIdx);
						break;
					// Bit 0 of flags joins all lines into one '|'-separated entry and sums their
					// widths; otherwise line k goes to entry dstIdx + k. Bit 1 makes '|' force a
					// break, otherwise it counts as a space. condition ends as the line count. If
					// each character measured 6 pixels, "ab cdef" at width 30 gives lines "ab" and
					// "cdef".
					case 165:
						// word-wraps a text entry to the given width, into consecutive entries or one '|'-separated entry
						byte flags = (byte) readByte();
						dstIdx = readByte() - 2;
						srcIdx = readByte() - 2;
						int width = (short) (readByte() * cellWidth);

						final String content = new StringBuffer().append(TextStore.getText(srcIdx)).append('|').toString();
						String buffer = "", text = "";
						int wordIndex = -1;
						int lineWidth = 0;
						int lineStart = 0;
						int charIndex = 0;
						int textLen = content.length();
						int maxWidth = 0;
						condition = 0;
						TextStore.color = TextStore.defaultColor;

						while (charIndex < textLen) {
							switch (content.charAt(charIndex)) {
							case '|':
								if ((flags & 2) != 0) {
									wordIndex = -1;
									lineWidth = 9999;
								} else {
									wordIndex = charIndex;
									TextStore.appendChar((short) ' ');
									lineWidth += TextStore.lastCharWidth;
								}
								break;
							case ' ':
								wordIndex = charIndex;
							default:
								TextStore.appendChar((short) content.charAt(charIndex));
								lineWidth += TextStore.lastCharWidth;
								break;
							case '\u00AC':
								charIndex++;
								TextStore.lineBreak();
								break;
							case '\u00AA':
								charIndex++;
								TextStore.color = (byte) (content.charAt(charIndex) - '0');
								break;
							case '\u00A4':
								charIndex++;
								break;
							}
							charIndex++;
							if (lineWidth > width || charIndex >= textLen) {

								int w = wordIndex;
								if (wordIndex == -1) {
									w = charIndex;
									if (content.charAt(charIndex - 1) == '|') w--;
									wordIndex = charIndex - 1;
								}

								if (flags < 2) {
									text = "";
									for (int i = lineStart; i < w; i++) {
										char c = content.charAt(i);
										if (c == '|') c = ' ';
										text = text + c;
									}

								} else
									text = content.substring(lineStart, w);

								if ((flags & 1) != 0) {
									if (maxWidth < lineWidth) maxWidth = lineWidth;
									TextStore.widths[dstIdx] += lineWidth;
									buffer = buffer + text + '|';
								} else {
									TextStore.widths[dstIdx] = (short) lineWidth;
									TextStore.setText(dstIdx, text);
									dstIdx++;
								}
								// Scanning resumes just past the space or '|' that ended the line,
								// or past its last character, which is where the next line starts.
								charIndex = (lineStart = wordIndex + 1);
								wordIndex = -1;
								lineWidth = 0;
								condition++;
							}
						}

						// Drops the separator left after the last line.
						if (buffer.endsWith("|")) buffer = buffer.substring(0, buffer.length() - 1);
						if ((flags & 1) != 0) TextStore.setText(dstIdx, buffer);
						break;

					case 172:
						b = script[scriptPos++] & 0xFF;
						break;

					case 177:
						varIdx = script[scriptPos++];
						writeVar(varIdx, readVar(varIdx) >> readByte());
						break;

					case 186:
						b = script[scriptPos++] & 0xFF;
						break;

					case 188:
						b = script[scriptPos++] & 0xFF;
						break;


					case 192:
						condition = GameState.status;
						break;

					// Sub-code 0 sets loadTag, which makes the next loadLevel reload the object
					// set.
					case 195:
						int fl = script[scriptPos++];
						switch (fl) {
						case 0: 

							loadTag = readInt();
							
							break;
						default:
							break;

						}
						break;

					case 196:
						 varIdx = script[scriptPos++];
						 srcIdx = readRawShort();
						 int offset2 = readByte() << 1;
						 int val = readVar(varIdx);
						 script[srcIdx + offset2 + 0] = (byte) (val & 0xFF);
						 script[srcIdx + offset2 + 1] = (byte) (val >> 8);
						break;
					// Converts pixels into 1/64-cell units, the inverse of toPixelX: 16 pixels
					// with cellWidth 16 gives 64.
					case 199: 
						writeVar(script[scriptPos++], (readByte() << 6) / cellWidth);
						break;

					case 200:
						writeVar(script[scriptPos++], (readByte() << 6) / cellHeight);
						break;

					// Lets refreshDisplay show progress during the next load.
					case 230:
						progressVisible = true;
						break;

					default:
						break;
					}
					break;

				default:
					break;
					
				}
			}
		} catch (Exception err) {
			CGame.running = false;
			return true;
		}
	}
}
