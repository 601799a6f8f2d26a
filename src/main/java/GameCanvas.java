/*
 * Runs a tile-based platform game on one canvas. keyPressed and keyReleased turn key codes into
 * the bit mask keyState. handleInput maps that mask to moveDirection, actionCode and fireRequest,
 * and updateGame reads these each frame to move the player, resolve collisions against tileData,
 * handle pickups and advance creatures. The first startThreads call starts a splash thread that
 * shows the splash and runs loadAssets; later calls start the game thread, whose runLoop
 * alternates updateGame with a synchronous repaint. paint hands off to renderFrame, which draws
 * the loading screen, a message page, the end screen, or the sky, tile map, sprites and HUD.
 */
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {


	/**
	 * The layer created most recently by createLayer.
	 */
	Vector currentLayer; // active layer
	public Image backBuffer = null; // back buffer
	public ScoreMidlet gameData; // game data reference
	/**
	 * Each element is itself a Vector of drawable items, addressed by the index createLayer
	 * returns.
	 */
	Vector layers = new Vector(); // Vector of layers (Vector of Vectors)
	Vector overlays = new Vector();
	/**
	 * soundIds and soundSlots are parallel: the slot at an index belongs to the sound id at the
	 * same index.
	 */
	Vector soundIds = new Vector(); // Vector of sound IDs
	Vector soundSlots = new Vector(); // Vector of sound slots
	private int frameCap = 100;
	public Thread gameThread = null;// game thread instance
	/**
	 * Target milliseconds per frame, set by setFrameRate; runLoop sleeps for whatever part of it
	 * the frame did not use.
	 */
	int frameDelay = 0;
	/**
	 * When true, game-action keys set the ALT_ bits instead of the keypad bits that handleInput
	 * reads.
	 */
	boolean useAltKeys = false;
	/**
	 * Bytes of packed resource 5, or null when that resource is missing.
	 */
	public byte[] sineTable; // sine lookup table


	/**
	 * Each key constant is a separate bit, so several held keys can sit in keyState at once;
	 * KEY_NUM0 to KEY_HASH are bits 0 to 11.
	 */
	public static final int KEY_NUM0 = 1;
	public static final int KEY_NUM1 = 2;
	public static final int KEY_NUM2 = 4;
	public static final int KEY_NUM3 = 8;
	public static final int KEY_NUM4 = 16;
	public static final int KEY_NUM5 = 32;
	public static final int KEY_NUM6 = 64;
	public static final int KEY_NUM7 = 128;
	public static final int KEY_NUM8 = 256;
	public static final int KEY_NUM9 = 512;
	public static final int KEY_STAR = 1024;
	public static final int KEY_HASH = 2048;
	/**
	 * The shifted constants continue the bit sequence: KEY_HASH << 1 is 4096 and KEY_HASH << 10 is
	 * 2097152.
	 */
	public static final int KEY_MASK_4096 = KEY_HASH << 1;
	public static final int KEY_MASK_8192 = KEY_HASH << 2;
	/**
	 * KEY_SOFT_1 is 16384 and KEY_SOFT_2 is 32768, set when a key code matches softKeyCodes.
	 */
	public static final int KEY_SOFT_1 = KEY_HASH << 3;
	public static final int KEY_SOFT_2 = KEY_HASH << 4;
	public static final int KEY_MASK_65536 = KEY_HASH << 5;
	public static final int KEY_MASK_131072 = KEY_HASH << 6;
	public static final int KEY_MASK_262144 = KEY_HASH << 7;
	public static final int KEY_MASK_524288 = KEY_HASH << 8;
	public static final int KEY_MASK_1048576 = KEY_HASH << 9;
	public static final int KEY_MASK_2097152 = KEY_HASH << 10;
	/**
	 * KEY_HASH << 10 << 1 is 4194304, up to 67108864 for ALT_FIRE, so every ALT_ bit still fits in
	 * an int.
	 */
	public static final int ALT_LEFT = KEY_HASH << 10 << 1;
	public static final int ALT_RIGHT = KEY_HASH << 10 << 2;
	public static final int ALT_UP = KEY_HASH << 10 << 3;
	public static final int ALT_DOWN = KEY_HASH << 10 << 4;
	public static final int ALT_FIRE = KEY_HASH << 10 << 5;
	public static final int KEY_MASK_2 = 2;

	/**
	 * Key codes for the two soft keys, read from params 5000 and 5001 by setupFromGame.
	 */
	int[] softKeyCodes = new int[2];
	protected long keyState; // input key mask (current bits)
	Thread splashThread = null; // splash thread instance
	/**
	 * setLoadProgress steps this up to 100 while loadAssets runs and sets it to 0 when loading has
	 * finished; handleKeyAction waits for 0.
	 */
	int loadProgress = 1; // 0..100 progress value
	Image splashImage = null; // splash screen image
	/**
	 * Lets startThreads start the splash thread on the first call only.
	 */
	public boolean firstStart = true;  // first-start flag
	boolean paused = false; 		// pause flag
	Image progressBar;				 // progress bar image
	/**
	 * 20 is Graphics.TOP | Graphics.LEFT, the anchor passed to most drawImage calls here.
	 */
	static final int ANCHOR_TOP_LEFT = 20;
	boolean roundOver = false;
	boolean levelEnded = false;
	int pendingDelay;
	/**
	 * Index of the layer holding the player and the shot; stays -1 until loadAssets creates it.
	 */
	public int mainLayer = -1;
	int score;
	/**
	 * Level that startLevel loads on the next frame while startLevelPending is set.
	 */
	int nextLevel;
	Image spareImage;
	long startTime;
	long lastTime;
	/**
	 * moveDirection holds Canvas LEFT or RIGHT, actionCode UP or DOWN, fireRequest FIRE_CODE, each
	 * 0 when idle; handleInput sets them and resetInput clears them.
	 */
	int moveDirection;
	int actionCode;
	int fireRequest;
	/**
	 * The mask last passed to handleInput; 0 means no key has been pressed since the last release.
	 */
	long lastKeyState;
	/**
	 * Y coordinate where the HUD image starts, which is also the bottom of the play area.
	 */
	int hudTop;
	int lives;
	int health;
	boolean startLevelPending;
	/**
	 * While true, applyDamage ignores any amount below 100.
	 */
	boolean slowMode;
	static final int STATE_MENU = 0;
	static final int STATE_PLAY = 1;
	/**
	 * Frames left before playSoundIfIdle may play again; updateGame counts it down.
	 */
	int pauseTimer;
	/**
	 * Ping-pong offset 0 to 3 added to TILE_SPIKE to animate spike tiles.
	 */
	byte animPhase;
	/**
	 * 0 faces left and 1 faces right; it indexes facingFrames and is added to the duck and air
	 * state numbers.
	 */
	int facing;
	/**
	 * Velocities in pixels per frame; positive velocityY moves down.
	 */
	int velocityX;
	int velocityY;
	/**
	 * playerX is the sprite's left edge; playerY sits one pixel below the sprite's bottom row, at
	 * the feet.
	 */
	int playerX;
	int playerY;
	int frameIndex;

	// Player animation state constants
	static final int ANIM_WALK_LEFT = 0;
	/**
	 * States 3 and 4 are ducking left and right (ANIM_DUCK + facing); states 6 to 9 are in the
	 * air.
	 */
	static final int ANIM_WALK_RIGHT = 1;
	static final int ANIM_START = 2;
	static final int ANIM_DUCK = 3;
	static final int ANIM_DEAD = 5;
	static final int ANIM_AIR = 6;
	static final int FIRE_CODE = 1001;
	int playerState;
	int spriteHeight;
	int spriteWidth;
	int frameCounter;
	/**
	 * stateFrames gives the first frame of each state and maxFrames the last before it wraps;
	 * walking right runs frames 4 to 7.
	 */
	byte[] stateFrames = { 0, 4, 0, 8, 9, 10, 1, 2, 5, 6 };
	byte[] maxFrames = { 3, 7, 0, 8, 9, 12, 1, 2, 5, 6 };
	byte[] facingFrames = { 0, 4 };

	// Scrolling and projectile state
	int cameraX;
	/**
	 * Offsets from level to screen; they are zero or negative and clamped to the level edges.
	 */
	int cameraY;
	/**
	 * Percentage of cameraY applied to the sky bands, chosen in parseLevel.
	 */
	int scrollScale;
	int scrollOffset;
	/**
	 * Camera values the cached background was last drawn with; updateGame holds the camera at them
	 * for small moves.
	 */
	int lastCameraX;
	int lastCameraY;
	/**
	 * Screen point where the player is kept; loadAssets recomputes both from the screen and sprite
	 * size.
	 */
	int screenOriginX;
	int screenOriginY;

	// Level map tile type constants
	static final byte TILE_BLOCK = 1;
	/**
	 * Codes are those left after parseLevel subtracts 2: 1 to 30 can be stood on, 16 to 30 also
	 * block sides and head, 28 to 30 crumble, 31 to 42 are pickups removed on touch, and 43 to 46
	 * are animated spikes.
	 */
	static final byte TILE_CODE_29 = 29;
	static final byte TILE_WALL = 16;
	static final byte TILE_SOLID_LAST = 30;
	static final byte TILE_HIT_ALL = 31;
	static final byte TILE_LOW_GRAVITY = 97;
	static final byte TILE_HEALTH = 33;
	static final byte TILE_WEAPON = 34;
	static final byte TILE_POWER = 37;
	static final byte TILE_SPEED = 32;
	static final byte TILE_CODE_47 = 47;
	static final byte TILE_COIN = 39;
	static final byte TILE_COIN_LAST = 42;
	static final byte TILE_SPIKE = 43;
	static final byte TILE_SPIKE_LAST = 46;
	static final byte TILE_EXIT = 64;
	static final byte TILE_SWITCH = 65;
	static final byte TILE_SWITCH_PRESSED = 66;
	static final byte TILE_CRUMBLE = 28;
	Image playerImage;
	Image tilesImage;
	Vector creatures;
	/**
	 * Maps the tile index of a filler cell, as an Integer, to its TileRegionFiller.
	 */
	Hashtable fillerMap;
	int spriteCount;
	int shotSpeedX;
	int shotSpeedY;
	int shotX;
	int shotY;
	/**
	 * -1 means no weapon; 0 to 2 index weaponModes, spriteWidths, spriteHeights, weaponDamages and
	 * sprites.
	 */
	int selectedWeapon;
	/**
	 * From 0 to 3; each level adds 2 to the shot speed before it is doubled.
	 */
	int powerLevel;
	int weaponDamage;
	FrameSprite sprites[];
	byte[] weaponModes = { 1, 1, 1 };
	/**
	 * Defaults only; loadAssets replaces spriteWidths and spriteHeights with params 190 to 195.
	 */
	byte[] spriteWidths = { 4, 5, 6 };
	byte[] spriteHeights = { 3, 4, 5 };
	byte[] weaponDamages = { 4, 8, 12 };
	byte[][] tileLayer;
	byte[][] collisionLayer;
	/**
	 * The sprite of the shot in flight, or null; only one shot can be in flight at a time.
	 */
	FrameSprite shotSprite;
	boolean shotActive;
	boolean restartPending;
	/**
	 * Set when the game ends, either won or out of lives; updateGame then idles and renderFrame
	 * draws the end screen.
	 */
	boolean levelDone;
	int speedTimer;
	int lowGravityTimer;
	public int tileWidth;
	public int tileHeight;
	public int scale;
	public int tileCount;
	int coinsCollected;
	int currentLevel;
	int startX;
	int startY;
	int areaIndex;
	/**
	 * Pickups still needed before the exit opens, counted down from coinsNeededPerLevel.
	 */
	int coinsNeeded;
	byte[] coinsNeededPerLevel = { 12, 12, 16, 19, 15, 8, 1 };
	Image gameOverImage;
	String message;
	boolean onGround;
	/**
	 * Set when the stored area is above 3; it lets keys 1 and 2 on the message page choose level 1
	 * or level 4.
	 */
	boolean showHints;
	/**
	 * Param 185: when 1, paint draws straight to the screen and drawTile keeps backBuffer current.
	 */
	boolean useFullRender;
	/**
	 * Param 186: when 1, renderFrame redraws sky and tiles every frame instead of reusing
	 * backBuffer.
	 */
	boolean fastMode;
	/**
	 * Tile counts while parseLevel reads the map, then pixel sizes once it finishes; levelColumns
	 * stays the row stride of tileData.
	 */
	int levelHeight;
	int levelWidth;
	int levelColumns;
	FrameSprite player;
	public TileLayer tileMap;
	/**
	 * Level cells in row order; width times height of a level must not exceed its 2300 bytes.
	 */
	byte[] tileData;
	/**
	 * At most 40 spike cells are animated; further spikes keep their tile unchanged.
	 */
	int animatedTileCount;
	int[] animatedTileIndices;
	Image hudBackground;
	/**
	 * Mutable copy of the HUD background that drawHud paints the bar and numbers onto.
	 */
	Image hudImage;
	Image endImage;
	/**
	 * 0 is play, 1 a message page, 2 the level intro page that key 5 leaves.
	 */
	int gameStage;
	int spareTimer;
	int spareSlot;
	/**
	 * Frames spent ducking with no horizontal input; above 5 the camera pans down.
	 */
	int fallCounter;
	boolean jumpHeld;
	/**
	 * Codes of the two cells isSolidAt looked at last.
	 */
	int tileTop;
	int tileBelow;
	/**
	 * Indices of tiles counting up to TILE_SOLID_LAST before they vanish; crumbleEvents keeps code
	 * and index so a replay can restore them.
	 */
	Vector crumblingTiles;
	Vector crumbleEvents;
	/**
	 * Both images are vertical strips: ten digit rows in digitsImage and one glyph row per
	 * character in fontImage.
	 */
	Image digitsImage;
	Image fontImage;

	// Character set: .,:- then digits 0-9, then A-Z (accessed via indexOf)
	static final String FONT_CHARS = ".,:-0123456789";
	/**
	 * While true, updateGame treats the player's cell as a usable exit.
	 */
	boolean ledgeHold;
	boolean animReverse;
	boolean spareFlag;
	int spareCounter;
	/**
	 * tileCode, stepCounter, tileIndex and loopIndex are scratch values reused across updateGame;
	 * stepCounter holds a sub-tile offset, a speed cap or a shot's tile code depending on the
	 * step.
	 */
	int tileCode;
	int stepCounter;
	int tileIndex;
	int loopIndex;
	int prevPlayerState;
	long lastActions;
	long prevKeyState;
	byte tileValue;
	boolean wasOnGround;
	/**
	 * Glyph height and width in font pixels before scale, from params 199 and 198.
	 */
	int fontRows;
	int fontCols;
	int hudMargin;
	int hudX;
	/**
	 * Text drawn at the screen centre for popupTimer more frames; renderFrame counts the timer
	 * down.
	 */
	String popupText;
	int popupTimer;
	/**
	 * Forces renderFrame to rebuild the cached background on its next play frame.
	 */
	boolean redrawAll;
	/**
	 * Number of tile columns in tilesImage, used by drawTile to find a frame.
	 */
	int tilesAcross;

	/**
	 * Also allocates a full-screen backBuffer; loadAssets may later replace it with one that stops
	 * above the HUD.
	 */
	public void setGameData(ScoreMidlet gameData) {
		this.gameData = gameData;
		backBuffer = Image.createImage(getWidth(), getHeight());
	}

	/**
	 * The new layer becomes currentLayer, and its index is the layer count minus one.
	 */
	public int createLayer() {
		currentLayer = new Vector();
		layers.addElement(currentLayer);
		return layers.size() - 1;
	}

	public void playSound(int soundId) {
		loadSound(soundId, false);
	}

	/**
	 * Returns at once while gameData.ready is false, so no id is recorded then. The first call for
	 * an id reads its packed bytes and takes a new slot; later calls find the slot through the
	 * parallel vectors.
	 */
	public void loadSound(int soundId, boolean forceLoad) {
		if (!gameData.ready) return;
		onLayersChanged();
		int slotIndex = 0;
		// Each sound id gets one slot, allocated the first time the id is seen.
		if (soundIds.indexOf(new Integer(soundId)) > -1) {
			// Searches soundIds a second time to find the index of the slot.
			slotIndex = ((Integer) soundSlots.elementAt(soundIds.indexOf(new Integer(soundId)))).intValue();
		} else {
			ScoreMidlet.readPackedBytes(soundId);
			slotIndex = gameData.nextSlot();
			soundIds.addElement(new Integer(soundId));
			soundSlots.addElement(new Integer(slotIndex));
		}
	}

	/**
	 * Does nothing in this class; loadSound and loadAssets call it.
	 */
	public void onLayersChanged() {
	}

	public void addToLayer(int layer, Object item) {
		((Vector) layers.elementAt(layer)).addElement(item);
	}

	public void removeFromLayer(int layer, Object item) {
		((Vector) layers.elementAt(layer)).removeElement(item);
	}

	/**
	 * An index past the end is ignored instead of throwing.
	 */
	public void removeLayerItemAt(int layer, int index) {
		Vector vector = (Vector) layers.elementAt(layer);
		if (index < vector.size()) {
			vector.removeElementAt(index);
		}
	}

	/**
	 * Draws in insertion order, so later items appear on top; offsetX and offsetY are the camera.
	 * Items that are neither FrameSprite nor TileLayer are skipped.
	 */
	public void drawLayer(int layer, Graphics graphics, int offsetX, int offsetY) {
		Vector vector = (Vector) layers.elementAt(layer);
		for (int index = 0; index < vector.size(); index++) {
			Object item = vector.elementAt(index);
			if (item instanceof FrameSprite) {
				((FrameSprite) item).paintAt(graphics, offsetX, offsetY);
			} else if (item instanceof TileLayer) {
				((TileLayer) item).paintRegion(graphics, offsetX, offsetY);
			}
		}
	}

	/**
	 * onInputUpdate, setPaused and onInputFrame have empty bodies here.
	 */
	public void onInputUpdate(long keys) {
	}

	public void setPaused(boolean paused) {
	}

	/**
	 * Soft-key params above 32767 are taken as negative 16-bit values, so 65530 becomes -6, which
	 * can match the negative codes MIDP devices report for keys outside the ITU keypad.
	 */
	public void setupFromGame(ScoreMidlet gameData) {
		setGameData(gameData);
		sineTable = ScoreMidlet.readPackedBytes(5);
		if (sineTable == null) {
			System.out.println("Sine table (ID 5) is missing!");
		}
		for (int index = 0; index < 2; index++) {
			softKeyCodes[index] = gameData.getParam(5000 + index);
			if (softKeyCodes[index] > 32767) {
				softKeyCodes[index] -= 65536;
			}
		}
	}

	/**
	 * Integer division: 8 fps gives 125 ms. An fps of 0 throws ArithmeticException.
	 */
	public void setFrameRate(int fps) {
		frameDelay = 1000 / fps;
	}

	/**
	 * Ends once stopThreads or startThreads replaces gameThread. serviceRepaints waits for the
	 * paint, so updateGame and paint do not overlap. The sleep fills the rest of the frame but is
	 * at least 5 ms: with frameDelay 125 and 40 ms of work it sleeps 85.
	 */
	public void runLoop() {
		long lastMillis = System.currentTimeMillis();
		long minSleepMillis = 5;
		while (Thread.currentThread() == gameThread && gameThread != null) {
			long nowMillis = System.currentTimeMillis();
			int elapsed = (int) (nowMillis - lastMillis);
			lastMillis = nowMillis;
			updateGame(elapsed);
			repaint();
			serviceRepaints();
			try {
				Thread.currentThread();
				Thread.sleep(Math.max(minSleepMillis, (frameDelay - (System.currentTimeMillis() - nowMillis))));
			} catch (Exception e) {
			}
		}
	}

	public void onInputFrame(long keys) {
	}

	/**
	 * getGameAction throws for key codes it does not know; action then stays 0. A key can set both
	 * a game-action bit and a keypad bit.
	 */
	public final void keyPressed(int keyCode) {
		int action = 0;
		try {
			action = getGameAction(keyCode);
		} catch (Exception e) {
		}
		// Normally the game actions set the same bits as keypad 2, 4, 6, 8 and 5, so handleInput
		// treats them alike. In alt mode they set the ALT_ bits.
		if (action == LEFT) {
			if (useAltKeys) {
				keyState |= ALT_LEFT;
			} else {
				keyState |= KEY_NUM4;
			}
		} else if (action == RIGHT) {
			if (useAltKeys) {
				keyState |= ALT_RIGHT;
			} else {
				keyState |= KEY_NUM6;
			}
		} else if (action == UP) {
			if (useAltKeys) {
				keyState |= ALT_UP;
			} else {
				keyState |= KEY_NUM2;
			}
		} else if (action == DOWN) {
			if (useAltKeys) {
				keyState |= ALT_DOWN;
			} else {
				keyState |= KEY_NUM8;
			}
		} else if (action == FIRE) {
			if (useAltKeys) {
				keyState |= ALT_FIRE;
			} else {
				keyState |= KEY_NUM5;
			}
		}
		// 48 to 57 are Canvas.KEY_NUM0 to KEY_NUM9, 35 is KEY_POUND and 42 is KEY_STAR.
		if (keyCode == 48) {
			keyState |= 1L; // KEY_NUM0
		} else if (keyCode == 49) {
			keyState |= 2L; // KEY_NUM1
		} else if (keyCode == 50) {
			keyState |= 4L; // KEY_NUM2
		} else if (keyCode == 51) {
			keyState |= 8L; // KEY_NUM3
		} else if (keyCode == 52) {
			keyState |= 0x10L; // KEY_NUM4
		} else if (keyCode == 53) {
			keyState |= 0x20L; // KEY_NUM5
		} else if (keyCode == 54) {
			keyState |= 0x40L; // KEY_NUM6
		} else if (keyCode == 55) {
			keyState |= KEY_NUM7;
		} else if (keyCode == 56) {
			keyState |= KEY_NUM8;
		} else if (keyCode == 57) {
			keyState |= KEY_NUM9;
		} else if (keyCode == 35) {
			keyState |= 0x800L; // KEY_HASH
		} else if (keyCode == 42) {
			keyState |= 0x400L; // KEY_STAR
		} else if (keyCode == softKeyCodes[0]) {
			keyState |= KEY_SOFT_1;
		} else if (keyCode == softKeyCodes[1]) {
			keyState |= KEY_SOFT_2;
		}
		// handleInput receives the whole mask, so keys held together are seen together.
		handleInput(this.keyState);
	}

	public final void keyReleased(int keyCode) {
		// Emptying the mask first means any release drops every held bit, and resetInput receives
		// 0.
		keyState = 0L;
		int action = 0;
		try {
			action = getGameAction(keyCode);
		} catch (Exception e) {
		}

		if (action == LEFT) {
			if (useAltKeys) {
				keyState &= ~ALT_LEFT;
			} else {
				keyState &= ~KEY_NUM4;
			}
		} else if (action == RIGHT) {
			if (useAltKeys) {
				keyState &= ~ALT_RIGHT;
			} else {
				keyState &= ~KEY_NUM6;
			}
		} else if (action == UP) {
			if (useAltKeys) {
				keyState &= ~ALT_UP;
			} else {
				keyState &= ~KEY_NUM2;
			}
		} else if (action == DOWN) {
			if (useAltKeys) {
				keyState &= ~ALT_DOWN;
			} else {
				keyState &= ~KEY_NUM8;
			}
		} else if (action == FIRE) {
			if (useAltKeys) {
				keyState &= ~ALT_FIRE;
			} else {
				keyState &= ~KEY_NUM5;
			}
		}
		if (keyCode == 48) {
			keyState &= ~1L; // KEY_NUM0
		} else if (keyCode == 49) {
			keyState &= ~2L; // KEY_NUM1
		} else if (keyCode == 50) {
			keyState &= ~4L; // KEY_NUM2
		} else if (keyCode == 51) {
			keyState &= ~8L; // KEY_NUM3
		} else if (keyCode == 52) {
			keyState &= ~0x10L; // KEY_NUM4
		} else if (keyCode == 53) {
			keyState &= ~0x20L; // KEY_NUM5
		} else if (keyCode == 54) {
			keyState &= ~0x40L; // KEY_NUM6
		} else if (keyCode == 55) {
			keyState &= ~KEY_NUM7;
		} else if (keyCode == 56) {
			keyState &= ~KEY_NUM8;
		} else if (keyCode == 57) {
			keyState &= ~KEY_NUM9;
		} else if (keyCode == 35) {
			keyState &= ~0x800L; // KEY_HASH
		} else if (keyCode == 42) {
			keyState &= ~0x400L; // KEY_STAR
		} else if (keyCode == softKeyCodes[0]){
			keyState &= ~KEY_SOFT_1;
		} else if (keyCode == softKeyCodes[1]){
			keyState &= ~KEY_SOFT_2;
		}
		resetInput(keyState);
	}

	public void loadConfig(ScoreMidlet gameData) {
		setupFromGame(gameData);
	}

	/**
	 * On the new-game screen any key, and elsewhere soft key 1 only, moves to SCREEN_GAME once
	 * loading is done. Passing the mask to keyReleased empties keyState and runs resetInput.
	 */
	public void handleKeyAction(long keys) {
		if (this.gameData.previousState == ScoreMidlet.SCREEN_NEW_GAME) {
			if (loadProgress == 0) {
				this.gameData.goToScreen(ScoreMidlet.SCREEN_GAME);
			}
			keyReleased((int) keys);
		} else if ((keys & KEY_SOFT_1) > 0L) {
			if (loadProgress == 0) {
				this.gameData.goToScreen(ScoreMidlet.SCREEN_GAME);
			}
			keyReleased((int) keys);
		}
	}

	/**
	 * Both threads run this object's run method, which tells them apart by comparing the current
	 * thread with these fields.
	 */
	public void startThreads() {
		if (this.firstStart) {
			this.firstStart = false;
			this.splashThread = new Thread(this);
			this.splashThread.start();
		} else {
			this.splashThread = null;
			this.gameThread = new Thread(this);
			this.gameThread.start();
		}
	}

	/**
	 * runLoop sees the null after its current frame and returns; the splash thread is not
	 * interrupted.
	 */
	public void stopThreads() {
		this.gameThread = null;
		this.splashThread = null;
	}

	public void run() {
		Thread thread = Thread.currentThread();
		if (thread == this.splashThread) {
			showSplash();
		} else if (thread == this.gameThread) {
			// The loading-screen images are dropped before play because only drawLoadingScreen
			// uses them.
			this.splashImage = null;
			this.progressBar = null;
			System.gc();
			runLoop();
		}
	}

	/**
	 * Shows image 0 for 2 seconds if it loads, swallowing any exception, then shows image 2 and
	 * runs loadAssets on this thread unless gameData.dirty is already set.
	 */
	public void showSplash() {
		try {
			this.splashImage = this.gameData.loadImage(0);
			if (this.splashImage != null) {
				repaint();
				Thread.currentThread();
				Thread.sleep(2000L); // 2 seconds
			}
		} catch (Exception e) {
		}
		// A local copy: a paint in between draws the splash once and drops the field.
		Image loadingImage = this.splashImage = this.gameData.loadImage(2);
		// Drawing the image at y = 4 - screen height copies its rows from screen height - 4 to
		// screen height - 1 into this 4-pixel strip.
		this.progressBar = Image.createImage(getWidth(), 4);
		this.progressBar.getGraphics().drawImage(loadingImage, 0, -getHeight() + 4, 20);
		repaint();
		if (!this.gameData.dirty) {
			loadAssets();
			this.gameData.dirty = true;
		}
	}

	/**
	 * The 10 ms sleep gives the paint thread a chance to show each progress step during loading.
	 */
	public void setLoadProgress(int progress) {
		this.loadProgress = progress;
		repaint();
		try {
			Thread.currentThread();
			Thread.sleep(10L);
		} catch (Exception e) {
		}
	}

	/**
	 * Draws only while the current screen is SCREEN_NEW_GAME. The bar is (progress - 1) percent of
	 * the width: 51 on a 176-pixel screen fills 88. At 100 the saved strip is drawn over the bar,
	 * and at 0 nothing is drawn.
	 */
	public void drawLoadingScreen(Graphics g) {
		g.setClip(0, 0, getWidth(), getHeight());
		if (this.gameData.currentState == ScoreMidlet.SCREEN_NEW_GAME) {
			if (this.splashImage != null) {
				g.setColor(0);
				g.fillRect(0, 0, getWidth(), getHeight());
				g.drawImage(this.splashImage, (getWidth() - this.splashImage.getWidth()) / 2, (getHeight() - this.splashImage.getHeight()) / 2, 20);
				this.splashImage = null;
			}
			if (this.loadProgress > 0) {
				g.setColor(0);
				g.fillRect(0, getHeight() - 4, (this.loadProgress - 1) * getWidth() / 100, 4);
			}
			if (this.loadProgress == 100 && this.progressBar != null) {
				g.drawImage(this.progressBar, 0, getHeight() - 4, 20);
			}
		}
	}

	/**
	 * loadConfig runs setGameData, so gameData and backBuffer exist before the frame rate and
	 * param flags are read.
	 */
	public GameCanvas(ScoreMidlet gameData) {
		this.backBuffer = null;
		this.layers = new Vector();
		this.overlays = new Vector();
		this.soundIds = new Vector();
		this.soundSlots = new Vector();
		this.frameDelay = 0;
		this.useAltKeys = false;
		this.softKeyCodes = new int[2];
		this.loadProgress = 1;
		this.splashImage = null;
		this.firstStart = true;
		this.paused = false;
		this.roundOver = false;
		this.levelEnded = false;
		this.mainLayer = -1;
		this.facing = 1;
		this.playerState = ANIM_START;
		this.screenOriginX = 64;
		this.screenOriginY = 40;
		this.creatures = new Vector();
		this.fillerMap = new Hashtable();
		this.spriteCount = 3;
		this.selectedWeapon = -1;
		this.shotActive = false;
		this.restartPending = false;
		this.levelDone = false;
		this.lowGravityTimer = 1;
		this.currentLevel = -1;
		this.tileData = new byte[2300];
		this.animatedTileIndices = new int[40];
		this.jumpHeld = false;
		this.crumblingTiles = new Vector();
		this.crumbleEvents = new Vector();
		this.wasOnGround = true;
		redrawAll = true;
		this.loadConfig(gameData);
		System.gc();
		setFrameRate(8);
		this.useFullRender = gameData.getParam(185) == 1;
		this.fastMode = gameData.getParam(186) == 1;
	}

	/**
	 * Plays only when pauseTimer has run out, so several sounds in quick succession do not
	 * overlap.
	 */
	void playSoundIfIdle(int soundId) {
		if (pauseTimer < 1) {
			playSound(soundId);
		}
	}

	/**
	 * Runs on the splash thread. Params are read first because the images, clips and screen
	 * origins are sized from them. An exception prints and skips the remaining assets, and level
	 * state is still reset.
	 */
	public void loadAssets() {
		System.gc();
		hudX = this.gameData.getParam(196);
		hudMargin = this.gameData.getParam(197);
		fontCols = this.gameData.getParam(198);
		fontRows = this.gameData.getParam(199);
		this.setLoadProgress(2);
		for (int index = 0; index < 6; index++) {//160-165
			playSound(160 + index);
		}
		this.onLayersChanged();
		System.gc();
		spriteWidth = this.gameData.getParam(162); // f162
		spriteHeight = this.gameData.getParam(163); // f163
		tileWidth = this.gameData.getParam(160); // f160
		tileHeight = this.gameData.getParam(161); // f161
		scale = this.gameData.getParam(168); // f168
		tileCount = this.gameData.getParam(169); // f169
		spriteWidths = new byte[]{(byte) this.gameData.getParam(190), (byte) this.gameData.getParam(192), (byte)  this.gameData.getParam(194)};
		spriteHeights = new byte[]{(byte)  this.gameData.getParam(191), (byte)  this.gameData.getParam(193), (byte)  this.gameData.getParam(195)};
		try {
			this.setLoadProgress(5);
			this.mainLayer = this.createLayer();
			System.gc();
			this.setLoadProgress(10);
			this.digitsImage = this.gameData.loadImage(16);
			this.setLoadProgress(15);
			this.hudBackground = this.gameData.loadImage(48);
			// createImage(width, height) gives a mutable image, so drawHud can draw on it later.
			this.hudImage = Image.createImage(hudBackground.getWidth(), hudBackground.getHeight());
			this.hudImage.getGraphics().drawImage(this.hudBackground, 0, 0, 20);
			this.hudTop = getHeight() - this.hudImage.getHeight();
			this.hudBackground = null;
			// Clearing and collecting before the new allocation lets the old full-screen buffer be
			// freed first.
			if (useFullRender) {
				this.backBuffer = null;
			}
			System.gc();
			if (useFullRender) {
				this.backBuffer = Image.createImage(getWidth(), getHeight() - this.hudImage.getHeight());
			}
			this.setLoadProgress(20);
			// Puts the player's sprite midway between the top and the HUD: hudTop 180 and sprite
			// height 24 give 102, so the sprite spans 78 to 101.
			this.screenOriginY = (this.hudTop + this.spriteHeight)/2;
			this.screenOriginX = (getWidth() - this.spriteWidth)/2;
			this.setLoadProgress(30);
			this.playerImage = this.gameData.loadImage(208);
			this.setLoadProgress(35);
			this.player = new FrameSprite(this.playerImage, this.spriteWidth, this.spriteHeight);
			this.setLoadProgress(45);
			this.sprites = new FrameSprite[this.spriteCount];
			for (int index = 0; index < this.spriteCount; index++) {
				// Shot sprites use images 37 to 39, one per weapon, each clipped to its whole
				// frame.
				this.sprites[index] = new FrameSprite(this.gameData.loadImage(37 + index), this.spriteWidths[index], this.spriteHeights[index]);
				this.sprites[index].setClipRect(0, 0, this.spriteWidths[index], this.spriteHeights[index]);
			}
			ScoreMidlet.releaseResources();
			ScoreMidlet.setCacheEnabled(false);

			ScoreMidlet.loadResourceFile(this.gameData, "/res.raw");
			this.setLoadProgress(60);
			System.gc();
			tilesImage = this.gameData.loadImage(52);
			// tilesAcross depends on tileWidth, so the params must already be loaded.
			tilesAcross = tilesImage.getWidth()/tileWidth;
			this.setLoadProgress(65);
			System.gc();
			Creature.loadTables(this.gameData);
			System.gc();
			Creature.loadBossImage(this.gameData);
			System.gc();
			this.setLoadProgress(85);
			// The player goes into the layer first, so a shot added later is drawn above it.
			this.addToLayer(this.mainLayer, this.player);
			this.player.setVisible(true);
			this.fontImage = this.gameData.loadImage(19);
			this.setLoadProgress(100);
		} catch (Exception e) {
			System.out.println("Laden ging nich:"+e);
		}
		System.gc();
		// Starting at level 1 with 3 lives on the first frame; progress 0 marks loading as
		// finished.
		resetLevelState();
		playSound(160);
		setLoadProgress(0);

	}

	/**
	 * Clears stale input before the threads start; with hints on, play opens on the message page.
	 */
	public void refreshScreen() {
		moveDirection = 0;
		actionCode = 0;
		fireRequest = 0;
		startThreads();
		if (showHints) {
			gameStage = 1;
		}
	}


	public void pauseGame() {
		stopThreads();
		gameStage = 0;
	}

	/**
	 * A stored area above 3 shows text 230 and cancels the pending start, so the player chooses
	 * level 1 or 4 with keys 1 or 2.
	 */
	public void loadAreaInfo() {
		this.resetLevelState();
		String areaText = this.gameData.getPref("area");
		this.areaIndex = 0;
		if (areaText != null) {
			this.areaIndex = Integer.parseInt(areaText);
			if (this.areaIndex > 3) {
				String s = this.gameData.text(230);
				this.showHints = true;
				setMessage(s);
				startLevelPending = false;
			}
		}
	}

	/**
	 * Health 30 hit by 100 drops to -70, is clamped to 0 and starts the death state. The state
	 * check keeps a second hit from restarting the death animation.
	 */
	public void applyDamage(int amount) {
		if (this.slowMode && amount < 100) {
			return;
		}
		this.health -= amount;
		drawHud();
		if (this.health <= 0 && this.playerState != ANIM_DEAD) {
			this.health = 0;
			this.velocityX = 0;
			this.velocityY = 0;
			this.playerState = ANIM_DEAD;
			this.frameIndex = stateFrames[ANIM_DEAD];
			this.levelEnded = true;
		}
	}

	/**
	 * currentLevel -1 makes the next startLevel parse the level file instead of replaying.
	 */
	public void resetLevelState() {
		currentLevel = -1;
		nextLevel = 1;
		lives = 3;
		coinsCollected = 0;
		score = 0;
		startLevelPending = true;
	}

	/**
	 * The clip is inset from both sides and from the top only: a 16-pixel sprite with inset 3 gets
	 * a clip 10 pixels wide. Ducking uses params 164 and 165, other states 166 and 167.
	 */
	void layoutSprite(int mode) {
		if (player == null) {
			return;
		}
		if (mode == ANIM_DUCK) {
			player.setClipRect(this.gameData.getParam(164), this.gameData.getParam(165), spriteWidth - (2 * this.gameData.getParam(164)), spriteHeight - this.gameData.getParam(165));
		} else {
			player.setClipRect(this.gameData.getParam(166), this.gameData.getParam(167), spriteWidth - (2 * this.gameData.getParam(166)), spriteHeight - this.gameData.getParam(167));
		}
	}
	/**
	 * level setup -- reads map from resources
	 */
	public void startLevel(int level) {
		// A shot still in flight is removed from the layer before the level changes.
		if (shotSprite != null) {
			releaseShot();
		}
		moveDirection = 0;
		actionCode = 0;
		fireRequest = 0;
		layoutSprite(0);
		this.startLevelPending = false;
		this.showHints = false;
		// currentLevel is still the level being left, so finishing 3 and starting 4 stores "4".
		// The stored area only ever rises.
		if (level > 3 && this.currentLevel %3 == 0) {
			String areaValue = this.gameData.getPref("area");
			if (areaValue == null || level > Integer.parseInt(areaValue)) {
				this.gameData.putPref("area", "" + level, true);
			}
		}
		this.roundOver = false;
		this.levelEnded = false;
		this.facing = 1;
		this.health = 100;
		this.velocityY = 0;
		this.velocityX = 0;
		this.playerState = ANIM_START;
		this.lastKeyState = 0L;
		this.powerLevel = 0;
		// Keeps the weapon's damage on a replay; parseLevel clears selectedWeapon for a new level.
		if (this.selectedWeapon > -1) {
			this.weaponDamage = this.weaponDamages[this.selectedWeapon];
		}
		this.player.setVisible(true);
		this.player.setFrame(0);
		this.crumblingTiles.removeAllElements();
		// Replaying the same level restores the crumbled tiles from crumbleEvents instead of
		// reading the file again.
		if (level == this.currentLevel) {
			for (int index = 0; index < this.crumbleEvents.size(); index++) {
				// A crumble event packs the tile code into bits 16-23 and the tile index into the
				// low 16 bits. For example, code 29 at index 1234 is stored as 1901778.
				int posValue = ((Integer) this.crumbleEvents.elementAt(index)).intValue();
				// 16711680 is 0xFF0000, the mask for bits 16 to 23.
				byte tileByte = (byte) ((posValue & 16711680) >> 16);
				this.tileData[posValue & 65535] = tileByte;
				posValue &= 65535;
				this.tileMap.setTile(posValue % this.levelColumns, posValue / this.levelColumns, tileByte);
			}
		} else {
			parseLevel(level);
		}
		// Both the replay and the parse path place the player at the start cell read from the
		// level file.
		this.playerX = this.startX;
		this.playerY = this.startY;
		this.currentLevel = level;
		this.player.setVisible(true);
		drawHud();
	}

	/**
	 * Draws the whole fontImage shifted up so that only the clipped glyph row shows. 'A' is not in
	 * FONT_CHARS and maps to 65 - 65 + 14 = 14, so with fontRows 5 and scale 2 the image shifts up
	 * 140. Returns the y just below the last line, or 0 for null text.
	 */
	public int drawText(Graphics graphics, String text, int x, int y, int width) {
		int cursorX = x;
		int cursorY = y;
		int lastSpaceX = 0;
		int lastSpaceChar = 0;
		if (text == null) {
			return 0;
		}
		int index = 0;
		String upper = text.toUpperCase();
		graphics.setClip(x, y, width, fontRows * this.scale);
		while (index < upper.length()) {
			char c = upper.charAt(index);
			int imageY;
			if (c == '\n') {
				cursorY += (fontRows + 1) * this.scale;
				cursorX = x;
				lastSpaceX = x;
				graphics.setClip(x, cursorY, width, fontRows * this.scale);
				index++;
				continue;
			}
			if (c == ' ') {
				lastSpaceX = cursorX;
				lastSpaceChar = index + 1;
				// A space at the start of a line is skipped instead of drawn.
				if (cursorX == x) {
					index++;
					continue;
				}
			}
			int charIndex = FONT_CHARS.indexOf(c);
			if (charIndex == -1) {
				charIndex = c - 65 + 14;
			}
			imageY = charIndex * (fontRows * this.scale);
			graphics.drawImage(fontImage, cursorX, cursorY - imageY, 0);
			int glyphX = cursorX;
			index++;
			cursorX += fontCols * this.scale;
			if (c == 'N' || c == 'Q') {
				cursorX += 1 * this.scale;
			}
			if (c == 'W' || c == 'M') {
				cursorX += 2 * this.scale;
			}
			// On overflow the text rewinds to just after the last space on the line, or to the
			// overflowing glyph when the word began the line. It paints the partial word over with
			// the background colour used in renderFrame and continues on the next line.
			if (cursorX > width + x) {
				if (c != ' ') {
					if (lastSpaceX <= x) {
						lastSpaceX = glyphX;
						lastSpaceChar = index - 1;
					}
					// Rewinding index redraws the moved word at the start of the next line.
					index = lastSpaceChar;
					graphics.setColor(13421772);
					graphics.fillRect(lastSpaceX, cursorY, (x + width) - lastSpaceX, fontRows * this.scale);
					graphics.setColor(0);
				}
				cursorY += (fontRows + 1) * this.scale;
				cursorX = x;
				lastSpaceX = x;
				graphics.setClip(x, cursorY, width, fontRows * this.scale);
			}
		}
		return cursorY + (fontRows * this.scale);
	}

	/**
	 * Any gameStage above 0 stops updateGame and makes renderFrame draw the message page.
	 */
	public void setMessage(String message) {
		this.message = message;
		this.gameStage = 1;
		repaint();
	}

	public void parseLevel(int level) {

		// Levels above 1 need feature 1. Without it the round ends with the name entry and the
		// level is not loaded.
		if (level > 1 && !this.gameData.isFeatureSet(1) && !this.gameData.enableFeature(1)) {
			// Runs the name entry and returns.
			this.gameData.runNameEntry();
			return;
		}
		// Text 210 + level is the intro shown on the page parseLevel leaves at gameStage 2.
		this.setMessage(this.gameData.text(210 + level));
		this.selectedWeapon = -1;
		this.crumbleEvents.removeAllElements();
		for (int index=0; index < this.creatures.size(); index++) {
			((Creature) this.creatures.elementAt(index)).deactivate();
		}
		this.creatures.removeAllElements();
		this.fillerMap.clear();
		// coinsNeededPerLevel covers levels 1 to 7 only.
		this.coinsNeeded = this.coinsNeededPerLevel[level - 1];
		// The file holds an int width, an int height and width times height cell bytes. Each
		// filler cell's five values follow the whole cell block, in row order of the filler cells.
		try {
			DataInputStream stream = new DataInputStream(this.gameData.getClass().getResourceAsStream("/l"+ level + ".lvl"));
			this.levelWidth = stream.readInt();
			this.levelColumns = levelWidth;
			this.levelHeight = stream.readInt();
			this.animatedTileCount = 0;
			int tileOffset = 0;
			TileRegionFiller.fillerCount = 0;
			stream.readFully(this.tileData, 0, this.levelWidth * this.levelHeight);
			for (int row = 0; row < this.levelHeight; row++) {
				for (int col = 0; col < this.levelWidth; col++) {
					byte tileByte = this.tileData[tileOffset];
					TileRegionFiller filler;
					byte shifted;
					// Cell 120 marks the start, 119 a filler and 122 and up a creature of type
					// tileByte - 122. These cells, like other values of 119 or more, end up empty
					// on the map.
					if (tileByte >= 119) {
						this.tileData[tileOffset] = 0;
						if (tileByte == 120) {
							// player start position
							this.startX = col * this.tileWidth;
							this.startY = (row + 1) * this.tileHeight;
						} else if (tileByte == 119) {
							// region filler with its parameters following in the stream
							fillerMap.put(new Integer(tileOffset), filler = new TileRegionFiller(this, TileRegionFiller.fillerCount++, col, row));
							filler.startX = stream.readInt();
							filler.startY = stream.readInt();
							filler.endX = stream.readInt();
							filler.endY = stream.readInt();
							filler.fillValue = stream.readByte();
							// A filler cell is stored as 67. The shift below turns it into 65
							// (TILE_SWITCH), the code that makes updateGame run this filler.
							this.tileData[tileOffset] = 67;
						} else if (tileByte >= 122 && tileByte < 129) {
							Creature creature = new Creature(this, tileByte - 122, col, row);
							this.creatures.addElement(creature);
						}
					} else {
						// Ordinary cells lose 2 below, so file codes 45 to 48 become the animated
						// spikes 43 to 46.
						shifted = (byte) (tileByte - 2);
						if (shifted >= TILE_SPIKE && shifted <= TILE_SPIKE_LAST && this.animatedTileCount < 40) {
							this.animatedTileIndices[this.animatedTileCount++] = tileOffset;
						}
					}
					if (this.tileData[tileOffset] > 0) {
						this.tileData[tileOffset] -= 2; // correction for tiles index
					}
					tileOffset++;
				}
			}
			stream.close();
		} catch (Exception e) {
			return;
		}
		// Creatures are initialised only after every cell is in tileData.
		for (int creatureIndex = 0; creatureIndex < creatures.size(); creatureIndex++) {
			((Creature) this.creatures.elementAt(creatureIndex)).init();
		}
		// The tile map's view covers the screen width and the area above the HUD.
		this.tileMap = new TileLayer(this.levelWidth, this.levelHeight, tilesImage, tileWidth, tileHeight, this.tileData, getWidth(), getHeight() - hudImage.getHeight());
		this.tileMap.setOffset(0, 0);
		this.tileMap.setVisible(true);
		// From here on levelWidth and levelHeight are in pixels.
		this.levelWidth *= this.tileWidth;
		this.levelHeight *= this.tileHeight;
		this.scrollOffset = 0;
		// Makes the 150-pixel sky end at hudTop when the camera is at its lowest: hudTop 100 and
		// level height 300 give 25, and cameraY -200 then moves the sky up 50.
		this.scrollScale = (150 - this.hudTop) * 100 / (this.levelHeight - this.hudTop);
		this.gameStage = 2;
		System.gc();
	}

	/**
	 * Checks the cell at index and the cell below it, a body two tiles tall, against the wall
	 * range 16 to 30. The codes are kept in tileTop and tileBelow.
	 */
	boolean isSolidAt(int index) {
		this.tileTop = this.tileData[index];
		this.tileBelow = this.tileData[index + levelColumns];
		return (this.tileTop >= TILE_WALL && this.tileTop <= TILE_SOLID_LAST) || (this.tileBelow >= TILE_WALL && this.tileBelow <= TILE_SOLID_LAST);
	}

	/**
	 * Works in order: pending restart or level, crumbling, gravity and motion, the player's tile,
	 * ground, head and side collisions, input, the shot, timers, camera, animation, creatures and
	 * spikes. Any exception, such as a tile index out of range, ends the frame silently.
	 */
	public void updateGame(long elapsed) {
		try {
			if (this.restartPending) {
				this.restartPending = false;
				this.gameData.runNameEntry();
				return;
			}
			if (this.startLevelPending) {
				this.startLevel(nextLevel);
			}
			if (this.gameStage != 0 || this.levelDone) {
				return;
			}
			// A tile counts up one code per frame and clears after reaching 30: 28 becomes 29,
			// then 30, then 0 on the third frame.
			this.loopIndex = 0;
			while (this.loopIndex < this.crumblingTiles.size()) {
				this.tileIndex = ((Integer) this.crumblingTiles.elementAt(this.loopIndex)).intValue();
				this.tileValue = this.tileData[this.tileIndex];
				if (this.tileValue < TILE_SOLID_LAST) {
					this.tileData[this.tileIndex]++;
				} else {
					this.tileData[this.tileIndex] = 0;
					this.crumblingTiles.removeElementAt(this.loopIndex--);
				}
				this.tileMap.setTile(this.tileIndex % levelColumns, this.tileIndex / levelColumns, this.tileData[this.tileIndex]);
				this.loopIndex++;
			}
			// Gravity adds 3 * scale per frame, or 2 * scale while lowGravityTimer runs. The fall
			// speed is capped at 7 * scale.
			if (!this.onGround && this.velocityY < 7 * this.scale) {
				if (this.lowGravityTimer > 0) {
					this.velocityY += 2 * this.scale;
				} else {
					this.velocityY += 3 * this.scale;
				}
				if (this.velocityY > 7 * this.scale) {
					this.velocityY = 7 * this.scale;
				}
			}
			// A dead player stays where it is.
			if (this.playerState != ANIM_DEAD) {
				this.playerX += this.velocityX;
				this.playerY += this.velocityY;
				// Ground friction works only while velocityY is 0: at scale 1, 5 becomes 3, then
				// 1, then 0.
				if (this.velocityX > 0 && this.velocityY == 0) {
					this.velocityX = Math.max(0, this.velocityX - 2 * this.scale);
				}
				if (this.velocityX < 0 && this.velocityY == 0) {
					this.velocityX = Math.min(0, this.velocityX + 2 * this.scale);
				}
			}
			// Tile lookups run only inside the level and below its top two tile rows; outside it
			// onGround is false, so the player falls.
			if (this.playerX < this.levelWidth - this.spriteWidth && this.playerY < this.levelHeight && this.playerX > 0 && this.playerY > 2 * this.tileHeight) {
				this.stepCounter = (this.playerY - 1) % this.tileWidth;
				this.wasOnGround = this.onGround;
				this.onGround = false;
				// The cell under the horizontal centre in the row holding the feet: tileHeight 16
				// and playerY 64 give row 3, pixels 48 to 63.
				this.tileIndex = ((this.playerX + (this.spriteWidth / 2)) / this.tileWidth) + (((this.playerY / this.tileHeight) - 1) * this.levelColumns);
				this.tileCode = this.tileData[this.tileIndex];
				// Tile 64 is the exit, and ledgeHold also counts as reaching it. The exit works
				// only once coinsNeeded is down to 0. Otherwise it shows text 205 as a popup.
				if (!(this.tileCode == TILE_EXIT || this.ledgeHold)) {
					// A switch is used once: it becomes TILE_SWITCH_PRESSED, and the filler stored
					// under the same index in parseLevel runs.
					if (this.tileCode == TILE_SWITCH) {
						this.tileMap.setTile(this.tileIndex % this.levelColumns, this.tileIndex / this.levelColumns, TILE_SWITCH_PRESSED);
						this.drawTile(this.tileIndex % this.levelColumns, this.tileIndex / this.levelColumns, TILE_SWITCH_PRESSED);
						this.tileData[this.tileIndex] = TILE_SWITCH_PRESSED;
						TileRegionFiller filler = (TileRegionFiller) this.fillerMap.get(new Integer(this.tileIndex));
						if (filler != null) {
							filler.fill();
						}
						onInputUpdate(80L);
					}
				} else if (!(this.tileCode == TILE_EXIT && this.coinsNeeded > 0)) {
					ledgeHold = false;
					// Each exit adds nextLevel * 500. Every exit from a level that is a multiple
					// of 3 gives a life. startLevelPending passes nextLevel to startLevel on the
					// next frame.
					this.score += this.nextLevel * 500;
					if (this.nextLevel % 3 == 0) {
						this.lives++;
					}
					this.nextLevel++;
					// Leaving level 7 ends the game with a 10000 bonus. startLevel is never asked
					// for level 8, which coinsNeededPerLevel has no entry for.
					if (this.nextLevel == 8) {
						this.gameOverImage = null;
						System.gc();
						this.score += 10000;
						if (!this.useFullRender) {
							this.endImage = this.gameData.loadImage(18);
						}
						this.levelDone = true;
						this.levelEnded = true;
						repaint();
					} else {
						this.startLevelPending = true;
					}
					// The sound and a one-second sleep on the game thread hold the screen; the
					// return skips the rest of this frame.
					this.playSound(161);
					this.pauseTimer = 20;
					Thread.currentThread();
					Thread.sleep(1000L);
					return;
				} else {
					// The locked exit shows text 205 for 10 painted frames.
					popupText = this.gameData.text(205);
					popupTimer = 10;
				}
				// Spikes deal 100, enough to kill from full health.
				if (this.tileCode >= TILE_SPIKE && this.tileCode <= TILE_SPIKE_LAST) {
					this.applyDamage(100);
				} else if (this.tileCode > TILE_SOLID_LAST && this.tileCode < TILE_SPIKE) {
					this.tileMap.setTile(this.tileIndex % this.levelColumns, this.tileIndex / this.levelColumns, 0);
					this.drawTile(this.tileIndex % this.levelColumns, this.tileIndex / this.levelColumns, 0);
					this.tileData[this.tileIndex] = 0;
					if (this.tileCode >= TILE_COIN && this.tileCode <= TILE_COIN_LAST) {
						this.coinsCollected++;
						this.coinsNeeded--;
						// coinsNeeded counts the pickups still needed before the exit opens. Each
						// extra pickup after that scores 50.
						if (this.coinsNeeded < 0) {
							this.coinsNeeded = 0;
							this.score += 50;
						}
						// Every 50th pickup in this range also gives a life.
						if (this.coinsCollected % 50 == 0) {
							this.lives++;
							this.playSoundIfIdle(165);
							this.pauseTimer = 10;
						}
						// Coin codes 39 to 42 score 10 to 40.
						this.score += 10 * ((this.tileCode - TILE_COIN) + 1);
						drawHud();
					} else {
						this.playSoundIfIdle(165);
						this.pauseTimer = 10;
						if (this.tileCode == TILE_HIT_ALL) {
							this.loopIndex = 0;
							while (this.loopIndex < this.creatures.size()) {
								Creature creature = (Creature) this.creatures.elementAt(this.loopIndex);
								if (creature.active) {
									creature.setState(Creature.ANIM_DIE);
								}
								this.loopIndex++;
							}
						} else if (this.tileCode == TILE_LOW_GRAVITY) {
							this.lowGravityTimer = 80;
						} else if (this.tileCode == TILE_HEALTH) {
							this.health += 20;
							if (this.health > 100) {
								this.health = 100;
							}
							drawHud();
						} else if (this.tileCode >= TILE_WEAPON && this.tileCode <= 36) {
							this.selectedWeapon = this.tileCode - TILE_WEAPON;
							this.weaponDamage = this.weaponDamages[this.selectedWeapon];
						} else if (this.tileCode == TILE_POWER) {
							if (this.powerLevel < 3) {
								this.powerLevel++;
							}
						} else if (this.tileCode == TILE_SPEED) {
							// While speedTimer runs, the ground speed cap rises from 6 * scale to
							// 8 * scale.
							this.speedTimer = 120;
						}
					}
				}
				// When not rising, ground is checked only when the feet sit on a tile boundary or
				// would cross it this frame. With tileWidth 16 and playerY 70 the offset is 5; a
				// fall speed of 7 triggers the check, and solid ground lifts playerY to 65.
				if (this.velocityY > -1) {
					if (this.stepCounter == 0 || this.stepCounter < this.velocityY) {
						this.tileIndex = ((this.playerX + (this.spriteWidth / 2)) / this.tileWidth) + ((this.playerY / this.tileHeight) * this.levelColumns);
						this.tileCode = this.tileData[this.tileIndex];
						this.onGround = this.tileCode >= TILE_BLOCK && this.tileCode <= TILE_SOLID_LAST;
						if (this.onGround && this.stepCounter > 0) {
							this.playerY -= this.stepCounter;
							onInputUpdate(80L);
						}
						if (this.onGround) {
							this.velocityY = 0;
							// A crumble tile joins the list only once, and its event packs the
							// code and index as startLevel unpacks them.
							if (this.tileCode >= TILE_CRUMBLE && this.tileCode <= TILE_SOLID_LAST && this.crumblingTiles.indexOf(new Integer(this.tileIndex)) == -1) {
								this.crumblingTiles.addElement(new Integer(this.tileIndex));
								this.crumbleEvents.addElement(new Integer(this.tileIndex + (this.tileCode << 16)));
							}
						}
					}
				} else if (this.playerY - this.spriteHeight - (2 * this.scale) > 0) {
					this.tileCode = this.tileData[((this.playerX + (this.spriteWidth / 2)) / this.tileWidth) + (((this.playerY - this.spriteHeight) - (2 * this.scale)) / this.tileHeight) * this.levelColumns];
					if (this.tileCode >= TILE_WALL && this.tileCode <= TILE_SOLID_LAST) {
						this.velocityY = 0;
						this.playerY += (this.tileWidth - (((this.playerY - this.spriteHeight) - (2 * this.scale)) % this.tileHeight));
					}
				}
				// Moving right, a wall at the right edge pushes the player back: tileWidth 16,
				// spriteWidth 16, scale 1 and playerX 37 give a right edge of 53, so playerX
				// becomes 37 - 6 = 31.
				if (this.velocityX >= 0) {
					this.tileIndex = ((this.playerX + this.spriteWidth) / this.tileWidth) + (((this.playerY - (2 * this.scale)) / this.tileHeight) - this.scale) * this.levelColumns;
					if (isSolidAt(this.tileIndex)) {
						this.velocityX = 0;
						this.playerX -= (((this.playerX + this.spriteWidth) % this.tileWidth) + this.scale);
					}
				}
				// Moving left, a wall moves playerX to the next tile boundary: 33 becomes 48.
				if (this.velocityX <= 0) {
					this.tileIndex = (this.playerX / this.tileWidth) + (((this.playerY - (2 * this.scale)) / this.tileHeight) - this.scale) * this.levelColumns;
					if (isSolidAt(this.tileIndex)) {
						this.velocityX = 0;
						this.playerX -= ((this.playerX % this.tileWidth) - this.tileWidth);
					}
				}
			} else {
				this.onGround = false;
			}
			// Input and the shot are handled only while health is above 0.
			if (this.health > 0) {
				if (this.onGround) {
					// actionCode UP jumps at -11 * scale. jumpHeld blocks another jump until
					// resetInput clears it on key release.
					if (UP == this.actionCode) {
						if (!this.jumpHeld) {
							// The jump speed is -11 * scale.
							this.velocityY = -11 * this.scale;
						}
						this.jumpHeld = true;
					} else if (this.playerState >= ANIM_DUCK && this.playerState <= ANIM_DUCK + 1) {
						if (this.actionCode == 0) {
							this.playerState = this.facing;
							layoutSprite(0);
							this.fallCounter = 0;
						} else if (this.moveDirection == 0) {
							this.fallCounter++;
						}
					} else if (DOWN == this.actionCode) {
						if (this.moveDirection == LEFT)  {
							this.facing = 0;
						} else if (this.moveDirection == RIGHT) {
							this.facing = 1;
						}
						this.playerState = ANIM_DUCK + this.facing;
						this.frameIndex = stateFrames[this.playerState];
						layoutSprite(ANIM_DUCK);
					}
					// Walking accelerates 3 * scale per frame when the next column is free, capped
					// at 6 * scale: at scale 1, 0 becomes 3, then 6.
					if (this.playerState < ANIM_DUCK || this.playerState > ANIM_DUCK + 1) {
						if (LEFT == this.moveDirection) {
							this.tileIndex = ((this.playerX - this.scale) / this.tileWidth) + (((this.playerY - (2 * this.scale)) / this.tileHeight) - this.scale) * this.levelColumns;
							if (!isSolidAt(this.tileIndex)) {
								this.velocityX -= 3 * this.scale;
								this.stepCounter = -6 * this.scale;
								if (this.speedTimer > 0) {
									this.stepCounter = -8 * this.scale;
								}
								if (this.velocityX < this.stepCounter) {
									this.velocityX = this.stepCounter;
								}
							}
							this.facing = 0;
						} else if (RIGHT == this.moveDirection) {
							this.tileIndex = ((this.playerX + this.spriteWidth + this.scale) / this.tileWidth) + (((this.playerY - (2 * this.scale)) / this.tileHeight) - this.scale) * this.levelColumns;
							if (!isSolidAt(this.tileIndex)) {
								this.velocityX += 3 * this.scale;
								this.stepCounter = 6 * this.scale;
								if (this.speedTimer > 0) {
									this.stepCounter = 8 * this.scale;
								}
								if (this.velocityX > this.stepCounter) {
									this.velocityX = this.stepCounter;
								}
							}
							this.facing = 1;
						}
					}
				} else {
					// In the air, steering changes speed by scale per frame, capped at 5 * scale
					// either way.
					if (LEFT == this.moveDirection) {
						this.velocityX -= this.scale;
						if (this.velocityX < -5 * this.scale) {
							this.velocityX = -5 * this.scale;
						}
						this.facing = 0;
					} else if (RIGHT == this.moveDirection) {
						this.velocityX += this.scale;
						if (this.velocityX > 5 * this.scale) {
							this.velocityX = 5 * this.scale;
						}
						this.facing = 1;
					}
				}
				// Weapon 2 arcs: its vertical speed starts at -5 and rises by 1 each frame. A shot
				// is released when it leaves the screen sideways or when its bottom-right corner
				// reaches a wall tile.
				if (this.shotActive) {
					this.shotX += this.shotSpeedX;
					this.shotY += this.shotSpeedY;
					if (this.selectedWeapon == 2) {
						this.shotSpeedY++;
					}
					this.shotSprite.setPosition(this.shotX, this.shotY);
					if (this.shotX + this.cameraX > getWidth() || this.shotX + this.cameraX < (-this.spriteWidths[this.selectedWeapon])) {
						this.releaseShot();
					}
					this.stepCounter = this.tileData[(this.shotX + this.spriteWidths[this.selectedWeapon]) / this.tileWidth + ((this.shotY + this.spriteHeights[this.selectedWeapon]) / this.tileHeight) * this.levelColumns];
					if (this.stepCounter >= TILE_WALL && this.stepCounter <= TILE_SOLID_LAST) {
						this.releaseShot();
					}
				}
				// Fire starts a shot only when a weapon is held and no shot is in flight. Facing
				// right with power 1 and weapon 0 gives (6 + 2 - 0) * 2 = 16 pixels per frame.
				if (FIRE_CODE == this.fireRequest && !this.shotActive && this.selectedWeapon > -1) {
					this.playSoundIfIdle(164);
					this.pauseTimer = 2;
					this.shotActive = true;
					this.shotSprite = this.sprites[this.selectedWeapon];
					// Mode 2 uses frame 1 when facing left and frame 0 when facing right;
					// weaponModes holds only 1, so frame 0 is used.
					if (this.weaponModes[this.selectedWeapon] == 2) {
						this.shotSprite.setFrame(this.facing ^ 1);
					} else {
						this.shotSprite.setFrame(0);
					}
					this.shotY = (this.playerY - (this.spriteHeight/3) - (this.spriteHeights[this.selectedWeapon]/2) + 2);
					if (this.facing == 0)  {
						this.shotX = this.playerX - this.spriteWidths[this.selectedWeapon] + 5;
						this.shotSpeedX = (-6 - (this.powerLevel * 2) + this.selectedWeapon) * 2;
					} else {
						this.shotSpeedX = (6 + (this.powerLevel * 2) - this.selectedWeapon) * 2;
						this.shotX = this.playerX + this.spriteWidth - 5;
					}
					if (this.selectedWeapon == 2) {
						this.shotSpeedY = -5;
					} else {
						this.shotSpeedY = 0;
					}
					this.shotSprite.setPosition(this.shotX, this.shotY);
					this.shotSprite.setVisible(true);
					addToLayer(this.mainLayer, this.shotSprite);
				}
			}
			if (this.speedTimer > 0) {
				this.speedTimer--;
			}
			if (this.lowGravityTimer > 0) {
				this.lowGravityTimer--;
			}
			// Falling below the level deals 100 damage.
			if (this.playerY > this.levelHeight) {
				this.applyDamage(100);
			}
			// Keeps the player at screenOrigin. After 5 ducking frames the view pans down 5 pixels
			// per further frame, up to hudTop - spriteHeight - 12. A 640-pixel level on a
			// 176-pixel screen clamps cameraX to -464 through 0.
			this.cameraX = this.screenOriginX - this.playerX;
			if (this.fallCounter > 5) {
				this.cameraY = this.screenOriginY - this.playerY - Math.min((this.fallCounter  - 5) * 5, this.hudTop - this.spriteHeight - 12);
			} else {
				this.cameraY = this.screenOriginY - this.playerY ;
			}
			if (this.cameraX > 0) {
				this.cameraX = 0;
			} else if (this.cameraX < -(this.levelWidth - getWidth())) {
				this.cameraX = -this.levelWidth + getWidth();
			}
			if (this.cameraY > 0) {
				this.cameraY = 0;
			} else if (this.cameraY < -(this.levelHeight - this.hudTop)) {
				this.cameraY = -this.levelHeight + this.hudTop;
			}
			// Camera moves under 30 pixels on both axes are held at the values last drawn, so the
			// cached background is reused. It catches up on a larger move or on reaching a level
			// edge, and redrawAll then rebuilds the cache.
			if (!this.fastMode) {
				if (Math.abs(this.cameraY - this.lastCameraY) < 30 && Math.abs(this.cameraX - this.lastCameraX) < 30) {
					if (this.cameraY != this.lastCameraY && (this.cameraY == 0 || this.cameraY == -this.levelHeight + this.hudTop)) {
						this.redrawAll = true;
					} else if (this.cameraX != this.lastCameraX && (this.cameraX == 0 || this.cameraX == -this.levelWidth + getWidth())){
						this.redrawAll = true;
					} else {
						this.cameraY = this.lastCameraY;
						this.cameraX = this.lastCameraX;
					}
				} else {
					this.redrawAll = true;
				}
				if (this.redrawAll) {
					this.lastCameraX = this.cameraX;
					this.lastCameraY = this.cameraY;
				}
			}
			this.prevPlayerState = this.playerState;
			// Standing still uses the facing frame. In the air the state is 6..9: ANIM_AIR + 2 *
			// facing, plus 1 when falling.
			if (this.velocityX == 0 && (this.playerState < ANIM_DUCK || this.playerState >= ANIM_AIR) && this.velocityY == 0) {
				this.frameIndex = this.facingFrames[this.facing];
			} else {
				if (this.playerState != ANIM_DEAD) {
					if (this.onGround) {
						if (this.velocityX > 0) {
							this.playerState = ANIM_WALK_RIGHT;
						} else if (this.velocityX < 0) {
							this.playerState = ANIM_WALK_LEFT;
						}
					} else {
						this.playerState = ANIM_AIR + (this.facing * 2) + (this.velocityY <= 0 ? 0 : 1);
						this.frameIndex = this.stateFrames[this.playerState];
					}
				}
				// A state change or passing maxFrames restarts the state's frames. Ducking right
				// starts and ends at frame 9, so the later increment to 10 is undone and the frame
				// holds.
				if (this.prevPlayerState != this.playerState || this.frameIndex > this.maxFrames[this.playerState]) {
					if (this.playerState != ANIM_DUCK && this.playerState != ANIM_DUCK + 1) {
						this.frameIndex = this.stateFrames[this.playerState];
					} else {
						this.frameIndex--;
					}
					// applyDamage starts the death frames at 10; this branch runs when the frame
					// passes 12. It takes a life and either ends the game with image 17 or replays
					// the same level, since nextLevel is unchanged.
					if (this.playerState == ANIM_DEAD) {
						this.lives--;
						this.player.setVisible(false);
						if (this.lives <= 0) {
							this.levelDone = true;
							this.gameOverImage = null;
							System.gc();
							if (!this.useFullRender) {
								this.endImage = this.gameData.loadImage(17);
							}
							this.playSound(162);
							this.pauseTimer = 20;
						} else {
							this.startLevelPending = true;
							this.playSound(166);
							this.pauseTimer = 15;
						}
						this.pauseTimer = 40;
						Thread.currentThread();
						Thread.sleep(1000L);
					}
				}
			}
			// The sprite's top is spriteHeight + 1 above playerY.
			this.player.setPosition(this.playerX, (this.playerY - this.spriteHeight) - 1);
			this.player.setFrame(this.frameIndex);
			// Frames advance only on the ground or when dead, so air frames stay fixed.
			if (this.onGround || this.playerState == ANIM_DEAD) {
				this.frameIndex++;
			}
			this.loopIndex = 0;
			while (this.loopIndex < this.creatures.size()) {
				// A creature whose update returns false is removed; the decrement keeps the loop
				// on the next element.
				if (!((Creature) this.creatures.elementAt(this.loopIndex)).update()) {
					this.creatures.removeElementAt(this.loopIndex--);
				}
				this.loopIndex++;
			}
			if (this.pauseTimer > 0) {
				this.pauseTimer--;
			}
			// Every animated spike shows TILE_SPIKE + animPhase, so all of them move in step.
			this.loopIndex = 0;
			while (this.loopIndex < this.animatedTileCount) {
				this.tileValue = this.tileData[this.animatedTileIndices[this.loopIndex]];
				if (this.tileValue <= TILE_SPIKE_LAST) {
					this.tileMap.setTile(this.animatedTileIndices[this.loopIndex] % this.tileMap.getMapWidth(), this.animatedTileIndices[this.loopIndex] / this.tileMap.getMapWidth(), this.animPhase + TILE_SPIKE);
					this.drawTile(this.animatedTileIndices[this.loopIndex] % this.tileMap.getMapWidth(), this.animatedTileIndices[this.loopIndex] / this.tileMap.getMapWidth(), this.animPhase + TILE_SPIKE);
				} else {
					this.tileMap.setTile(this.animatedTileIndices[this.loopIndex] % this.tileMap.getMapWidth(), this.animatedTileIndices[this.loopIndex] / this.tileMap.getMapWidth(), this.animPhase + TILE_SPIKE);
					this.drawTile(this.animatedTileIndices[this.loopIndex] % this.tileMap.getMapWidth(), this.animatedTileIndices[this.loopIndex] / this.tileMap.getMapWidth(), this.animPhase + TILE_SPIKE);
				}
				this.loopIndex++;
			}
			// The phase goes 0, 1, 2, 3, 2, 1, 0 and repeats.
			if (this.animPhase == 0) {
				this.animReverse = false;
			}
			if (this.animPhase == 3) {
				this.animReverse = true;
			}
			if (this.animReverse) {
				this.animPhase--;
			} else {
				this.animPhase++;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Repaints the HUD image in place, with positions from params 170 to 179. Health 60 on a
	 * 50-pixel bar fills 30 pixels, in red 102 and green 153.
	 */
	void drawHud() {
		Graphics graphics = hudImage.getGraphics();
		graphics.setClip(0, 0, hudImage.getWidth(), hudImage.getHeight());
		int barX = this.gameData.getParam(170); // F_BAR_X
		int barY = this.gameData.getParam(171); // F_BAR_Y
		int barWidth = this.gameData.getParam(172); // F_BAR_W
		int barHeight = this.gameData.getParam(173); // F_BAR_H
		int fillWidth = Math.max(0, this.health * barWidth) / 100;
		graphics.setColor(14352213);
		graphics.fillRect(barX, barY, barWidth, barHeight);
		// health bar colour fades from red to green
		graphics.setColor(((100 - health) * 255 / 100 << 16) + (this.health * 255 / 100 << 8));
		graphics.fillRect(barX, barY, fillWidth, barHeight);
		drawDigits(graphics, this.gameData.getParam(174), this.gameData.getParam(175), this.coinsNeeded, 4);
		drawDigits(graphics, this.gameData.getParam(176), this.gameData.getParam(177), this.score, 5); // F_SCORE_X,Y
		drawDigits(graphics, this.gameData.getParam(178), this.gameData.getParam(179), this.lives, 1); // F_LIVES_X,Y
	}

	/**
	 * Digits are drawn from right to left, each cell cleared before its digit is drawn. A value
	 * wider than the field loses its leading digits: 123456 in 5 digits shows 23456.
	 */
	void drawDigits(Graphics graphics, int x, int y, int value, int digits) {
		int digitHeight = digitsImage.getHeight()/10;
		int digitWidth = digitsImage.getWidth()+1;
		graphics.setColor(14352213);
		for (int digit = digits - 1; digit >= 0; digit--) {
			graphics.setClip(x + (digit * digitWidth), y, digitWidth, digitHeight);
			graphics.fillRect(x + (digit * digitWidth), y, digitWidth, digitHeight);
			graphics.drawImage(digitsImage, x + (digit * digitWidth), y - ((value % 10) * digitHeight), 20);
			value /= 10;
		}
	}

	/**
	 * Once the shot leaves the layer, drawLayer stops drawing it.
	 */
	public void releaseShot() {
		removeFromLayer(this.mainLayer, this.shotSprite);
		this.shotSprite= null;
		this.shotActive = false;
	}

	/**
	 * With no game thread, only the loading screen is drawn. The message page uses the grey that
	 * drawText clears overflow with. The sky and tile map are clipped above hudTop, so they never
	 * cover the HUD; sprites and the HUD are drawn every frame over the background.
	 */
	public void renderFrame(Graphics graphics) {
		if (this.gameThread == null) {
			this.drawLoadingScreen(graphics);
			return;
		}
		try {
			if (this.levelDone) {
				if (useFullRender) {
					graphics.setColor(8947967);
					graphics.fillRect((getWidth() - 100) / 2, (getHeight() - 20) / 2, 100, 20);
					graphics.setColor(0);
					graphics.drawRect((getWidth() - 100) / 2, (getHeight() - 20) / 2, 100, 20);
					if (lives <= 0) {
						graphics.drawString("GAME OVER", getWidth() / 2, getHeight() / 2 + 4, 65);
					} else {
						graphics.drawString("YOU MADE IT", getWidth() / 2, getHeight() / 2 + 4, 65);
					}					
				} else {
					graphics.drawImage(this.endImage, 0, 0, 0);
				}
				return;
			}
			if (this.gameStage > 0) {
				graphics.setColor(13421772);
				graphics.fillRect(0, 0, getWidth(), getHeight());
				if (useFullRender) {
					drawText(graphics, this.message, 5, 10, getWidth() - 10);
				} else {
					drawText(graphics, this.message, 0, 0, getWidth());
				}
			} else {
				if (!this.redrawAll && !this.fastMode) {
					graphics.drawImage(this.backBuffer, 0, 0, 20);
				} else {
					Graphics buffer;
					if (!this.fastMode) {
						this.redrawAll = false;
						buffer = this.backBuffer.getGraphics();
					} else {
						buffer = graphics;
					}
					buffer.setClip(0, 0, getWidth(), this.hudTop);
					buffer.fillRect(0, 0, getWidth(), getHeight());
					int offset = cameraY*this.scrollScale/100;
					int step = 15;
					for (int index = 0; index < 10; index++) {
						// Each of the ten 15-pixel bands has less red than the one above, with
						// blue always 255; bands wholly above the screen are skipped.
						buffer.setColor(((15597568 * (10 - index) / 15) & 0xff0000) + 3145728 + 255);
						if (offset + step > 0) {
							buffer.fillRect(0, offset, getWidth(), step);
						}
						offset += step;
					}
					tileMap.setOffset(cameraX, cameraY);
					tileMap.paint(buffer);
					if (!this.fastMode) {
						graphics.drawImage(this.backBuffer, 0, 0, 20);
					}
				}
				drawLayer(this.mainLayer, graphics, cameraX, cameraY);
				graphics.setClip(0, 0, getWidth(), getHeight());
				graphics.drawImage(hudImage, 0, hudTop, 20);
				if (this.popupTimer > 0) {
					popupTimer--;
					graphics.setColor(0);
					graphics.drawString(this.popupText, getWidth() / 2, getHeight() / 2, 65);
				}
			}
		} catch (Exception e) {
			System.out.println("draw() : " +e);
		}
	}

	/**
	 * The first press after a release on the end screen sets restartPending, so the next
	 * updateGame runs the name entry. On message pages, key 5 leaves the intro page, and keys 1
	 * and 2 pick a level when hints are on.
	 */
	public void handleInput(long keys) {
		this.handleKeyAction(keys);
		try {
			if (this.lastKeyState == 0L) {
				this.roundOver = false;
				if (this.levelDone) {
					this.restartPending = true;
					this.levelDone = false;
				}
			}
			this.lastKeyState = keys;
			if (this.gameStage > 0) {
				if (this.showHints) {
					if ((this.lastKeyState & KEY_NUM1) > 0L) {
						this.nextLevel = 1;
						this.startLevelPending = true;
					}
					if ((this.lastKeyState & KEY_NUM2) > 0L) {
						this.nextLevel = 4;
						this.startLevelPending = true;
					}
				}
				if (this.gameStage == 2 && (keys & KEY_NUM5) > 0L) {
					this.gameStage = 0;
				}
				return;
			}
			// Only the first matching key counts, in this order. Keys 7 and 9 also fire, and with
			// 4 and 2 both held, 4 wins and actionCode stays unchanged.
			if ((this.lastKeyState & KEY_NUM1) > 0L) {
				this.actionCode = UP;
				this.moveDirection = LEFT;
			} else if ((this.lastKeyState & KEY_NUM3) > 0L) {
				this.actionCode = UP;
				this.moveDirection = RIGHT;
			} else if ((this.lastKeyState & KEY_NUM7) > 0L) {
				this.actionCode = DOWN;
				this.moveDirection = LEFT;
				this.fireRequest = FIRE_CODE;
			} else if ((this.lastKeyState & KEY_NUM9) > 0L) {
				this.fireRequest = FIRE_CODE;
				this.actionCode = DOWN;
				this.moveDirection = RIGHT;
			} else if ((this.lastKeyState & KEY_NUM4) > 0L) {
				this.moveDirection = LEFT;
			} else if ((this.lastKeyState & KEY_NUM5) > 0L) {
				this.fireRequest = FIRE_CODE;
			} else if ((this.lastKeyState & KEY_NUM6) > 0L) {
				this.moveDirection = RIGHT;
			} else if ( (this.lastKeyState & KEY_NUM2) > 0L) {
				this.actionCode = UP;
			} else if ((this.lastKeyState & KEY_NUM8) > 0L) {
				this.actionCode = DOWN;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Clearing jumpHeld here is what allows the next jump.
	 */
	public void resetInput(long keys) {
		onInputFrame(keys);
		this.actionCode = 0;
		this.moveDirection = 0;
		this.lastKeyState = 0L;
		this.fireRequest = 0;
		this.jumpHeld = false;
	}

	public int getScore() {
		return this.score;
	}

	/**
	 * With useFullRender the frame goes straight to the screen; otherwise it is drawn into
	 * backBuffer and copied.
	 */
	public void paint(Graphics graphics) {
		if (this.useFullRender) {
			renderFrame(graphics);
		} else {
			renderFrame(this.backBuffer.getGraphics());
			graphics.drawImage(this.backBuffer, 0, 0, 20);
		}
	}

	/**
	 * Redraws one changed tile into the cached background so it shows without a full rebuild; only
	 * useFullRender needs this. Tiles off screen are skipped.
	 */
	public void drawTile( int column, int row, int tileFrame) {
		if(!this.useFullRender) {
			return;
		}
		int pixelX = column * this.tileWidth;
		int pixelY = row * this.tileHeight;
		if (pixelX + cameraX < -this.tileWidth || pixelY + cameraY < -this.tileWidth || pixelX + cameraX > this.backBuffer.getWidth() || pixelY + cameraY > this.backBuffer.getHeight()) {
			return;
		}
		Graphics buffer = this.backBuffer.getGraphics();
		// Picks the sky band under the tile's screen row to match renderFrame: screen y 47 with
		// the sky shifted up 10 gives 57 / 15, band 3.
		int offset = (pixelY + cameraY)-(cameraY*this.scrollScale/100);
		buffer.setColor(((15597568*(10 - offset / 15) /15) & 0xff0000) + 3145728 + 255);
		buffer.fillRect(pixelX + cameraX, pixelY + cameraY, this.tileWidth, this.tileHeight);
		// Code 0 is empty, so only the sky is drawn.
		if (--tileFrame < 0) {
			return;
		}
		buffer.setClip(pixelX + cameraX, pixelY + cameraY, this.tileWidth, this.tileHeight);
		// Frame f is at column f % tilesAcross and row f / tilesAcross: code 43 with 10 columns is
		// frame 42, column 2, row 4.
		buffer.drawImage(tilesImage, pixelX + cameraX- (tileFrame % this.tilesAcross) * tileWidth, pixelY + cameraY- (tileFrame / this.tilesAcross) * tileHeight, 20);
		buffer.setClip(0, 0, this.backBuffer.getWidth(), this.backBuffer.getHeight());
	}
}
