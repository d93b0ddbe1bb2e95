/*
 * Full-screen MIDP canvas that drives the game with its own frame thread and keeps nearly all
 * game, menu, audio and save state in static fields shared with the rest of the program. The
 * constructor reads the score-sending property, publishes the singleton in instance and starts the
 * thread. run() repaints about every 50 ms until quitting is set. hideNotify and showNotify form a
 * pause/resume pair: hide stops audio and sets paused, show clears it and restores sound. The
 * running2 and resumePending flags make sure each resume follows a hide and that each hide's
 * redirect logic runs only once per resume.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class Game extends Canvas implements Runnable {
	/**
	 * Singleton set by the constructor before the frame thread starts, so the loop and static
	 * helpers can reach the canvas.
	 */
	public static Game instance;
	/**
	 * Milliseconds at construction, taken just before the frame thread starts.
	 */
	public static long startTime = 0L;
	private static boolean running = true;
	public static boolean soundOn = false;
	public static String[] textLines;
	public static int idleTicks = 0;
	public static int selectedIndex = 0;
	public static int savedIndex = 0;
	public static Random random = new Random();
	public static int pageStep = 2;
	public static int pageIndex = 0;
	public static SpriteSheet font = null;
	/**
	 * Read while the class initializes, so GloftAPOAL.instance must already be set when Game is
	 * first touched. MIDP returns null for an attribute missing from the descriptor or manifest.
	 */
	public static final String appVersion = ((MIDlet) GloftAPOAL.instance)
			.getAppProperty("MIDlet-Version");
	/**
	 * Null when the attribute is absent; only the exact string "1" turns score sending on.
	 */
	public static final String hasScoreSending = ((MIDlet) GloftAPOAL.instance)
			.getAppProperty("HAS-SCORE-SENDING");
	/**
	 * Left at false when hasScoreSending is null or anything other than "1".
	 */
	public static boolean scoreSent = false;
	public static int menuCursor3 = 0;
	private static boolean hasSave = false;
	private static boolean initialized = false;
	private static boolean hasPendingKey = false;
	private static SpriteSheet menuSprite = null;
	private SpriteSheet cursorSprite3 = null;
	private SpriteSheet borderSprite = null;
	private static SpriteSheet bannerSprite2 = null;
	private static SpriteSheet labelFont = null;
	public static SpriteSheet hudSprite2 = null;
	public static SpriteSheet backgroundSprite = null;
	public static AnimationPlayer waitingAnim = null;
	public static AnimationPlayer leftButtonAnim = null;
	public static AnimationPlayer rightButtonAnim = null;
	public static SpriteSheet backgroundSprites = null;
	public static SpriteSheet boardSprite = null;
	public static AnimationPlayer easyList = null;
	public static AnimationPlayer hardList = null;
	public static SpriteSheet borderSprites = null;
	public static SpriteSheet boardSprites = null;
	public static SpriteSheet flagSprite = null;
	public static SpriteSheet bannerPanel = null;
	public static SpriteSheet bannerSprite = null;
	public static SpriteSheet bottomSprite2 = null;
	public static AnimationPlayer cursorSprite = null;
	public static SpriteSheet backPanel = null;
	public static SpriteSheet arrowSprites = null;
	public static SpriteSheet frameSprite = null;
	public static AnimationPlayer animator = null;
	public static AnimationPlayer medalAnimB = null;
	public static AnimationPlayer leftArrow = null;
	public static AnimationPlayer medalAnimD = null;
	public static AnimationPlayer mainMenuList = null;
	public static AnimationPlayer downArrow = null;
	public static SpriteSheet bannerPainter = null;
	public static SpriteSheet dialogPanel = null;
	public static SpriteSheet audienceSprite = null;
	private AnimationPlayer audienceAnim = null;
	private static SpriteSheet digitSprite = null;
	private static SpriteSheet bottomSprite = null;
	private SpriteSheet digitFont = null;
	private SpriteSheet infoSprite2 = null;
	/**
	 * Seven slots, the same length as the seven-entry position and step arrays below.
	 */
	private AnimationPlayer[] cells = new AnimationPlayer[7];
	private static SpriteSheet hudSprite = null;
	private static SpriteSheet bgSprite = null;
	private static AnimationPlayer coachBoardAnim = null;
	private static SpriteSheet spritePainter = null;
	private static SpriteSheet hudPainter = null;
	private static AnimationPlayer congratsAnim = null;
	private static SpriteSheet infoSprite = null;
	private static AnimationPlayer cheerAnim = null;
	private static int mode = 1;
	private static boolean finished = false;
	private static boolean flagN = false;
	private static int selectedSlot = -1;
	private static int cursorOffset = -1;
	private static int cursorEnd = -1;
	private static int levelIndex = 1;
	/**
	 * Static initializers run in source order, so this table exists before piecesLeft reads it and
	 * piecesLeft starts at 6.
	 */
	private static final int[] stepTable = { 6, 5, 4, 3, 1, 1, 1, 1, 1 };
	private static int piecesLeft = stepTable[0];
	private static String stageLabel = null;
	private static String message = null;
	private static int chainCount = 0;
	private static int hintTimer2 = 0;
	private static int lastDelay = 0;
	private static int fadeTimer = 0;
	private static int focusIndex = 0;
	private static int cursorStep = 1;
	/**
	 * While true, run() spins on Thread.yield without painting. hideNotify sets it and showNotify
	 * clears it.
	 */
	public static boolean paused = false;
	/**
	 * Gate for showNotify: it starts true and is set true again by every hideNotify, so a repeated
	 * showNotify with no hide in between does nothing.
	 */
	public boolean running2 = true;
	/**
	 * Set by showNotify and consumed by the next hideNotify, which runs its screen redirect only
	 * when this is set.
	 */
	public boolean resumePending = false;
	/**
	 * Ends the run() loop; the MIDlet is then destroyed from the frame thread.
	 */
	public static boolean quitting = false;
	/**
	 * Start of the current frame in milliseconds, used by run() to pace frames.
	 */
	public long frameStart = 0L;
	public static int frameCounter;
	public static int screenWidth;
	public static int screenHeight;
	public static int pendingScreen = -1;
	public static int savedSubState = -1;
	public static int savedMenuX = -1;
	public static int currentMode = -1;
	public static int pendingOption = -1;
	public static boolean needsRefresh = false;
	public static long elapsedMillis = 0L;
	public static int screenState = 0;
	public static int prevScreenState = -1;
	public static boolean resetScroll = false;
	public static int keysDown;
	public static int keysPressedNow;
	public static int keyMaskHeld;
	public static int keyMaskReleased;
	/**
	 * Fixed pool of 64 effect players.
	 */
	public static AnimationPlayer[] effects = new AnimationPlayer[64];
	public static int eventCounter = 0;
	private static SpriteSheet barFont = null;
	private static AnimationPlayer cursorSprite2 = null;
	private static int[] menuOrder = { 0, 1, 2, 3 };
	public static final int[] menuOptionIds = { 453, 450, 451, 452 };
	public static int nextScreen = -1;
	/**
	 * Identity map: entry i holds i for the digits 0 to 9.
	 */
	public static final int[] digitIndices = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
	public static final int[] spriteMap = { 0, 2, 0, 3, 2, 1, 0, 4, 1, 0, 2, 0, 0, 1, 1, 2, 0, 5, 1, 1, 0, 0};
	public static final int[] scoreThresholds = {10000, 15000, 20000, 20000, 50000, 100000, 500000, 2000000, 5000000, 6000000};
	public static final int[] colorTable = {163, 165, 170, 169, 162, 164, 161, 166, 168, 167};
	public static final int[] textKeys = {441, 440, 449, 448, 446, 442, 444, 443, 447, 445, 439};
	/**
	 * Sized from colorTable, which is declared earlier and is already set here, so it holds 10
	 * entries.
	 */
	public static byte[] bitFlags = new byte[colorTable.length];
	public static long totalScore = 0L;
	public static int scrollOffset = 0;
	public static int rotation = 0;
	/**
	 * slotIds through stepY are all sized 7, so an index valid in cells is valid in each of them.
	 */
	public static int[] slotIds = new int[7];
	public static int[] itemLevels = new int[7];
	public static int[] slotTexts = new int[7];
	public static int[] rowX2 = new int[7];
	public static int[] colY = new int[7];
	public static int[] currentX = new int[7];
	public static int[] currentY = new int[7];
	public static int[] stepX = new int[7];
	public static int[] stepY = new int[7];
	public static SpriteSheet[] bnSprites = null;
	public static int offsetIndex = 3;
	public static int scrollOffset2 = 0;
	public static int scrollSpeed = 2;
	public static int screenMode = 0;
	public static int previousMode = 0;
	private boolean animating = false;
	public static int phaseFlag = 0;
	private static boolean firstFrame = true;
	public static int fadeAlpha = 0;
	public static int levelOffset = 0;
	public static int phase = 0;
	private static int subState = 1;
	public static int hintIndex = -1;
	public static int moves = 0;
	public static int errorCount = 0;
	public static boolean replayFlag = false;
	public boolean overlayShown = false;
	public static int panelHeight;
	public static int difficulty;
	public static boolean roundOver;
	public static boolean paused2;
	public static int slideSpeed;
	private static int itemTier;
	public static int tileValue;
	public static boolean attractPlayerSide;
	/**
	 * Blank finals like this one must be assigned exactly once, which the static block does.
	 */
	public static final boolean[] flags;
	public static final boolean[] flagTable;
	public static final int[] answerOrder;
	public static int[] shuffledOrder;
	public static final int[] levelScores2;
	private static int itemCount;
	private static int gridCols;
	private static int gridRow;
	private static int blinkTimer;
	/**
	 * Rows alternate between 5 and 4 entries, so code must use each row's own length, not a fixed
	 * width.
	 */
	private static final int[][] grid;
	public static int dropCounter;
	private int cellWidth2 = 24;
	/**
	 * 24 entries, the same as cellWidth2's starting value and the 24-entry flag and answer arrays.
	 */
	private int[] freeTiles = new int[24];
	private int cellX = 0;
	public static boolean dirty;
	private static int bannerX;
	public static boolean bonusEnabled;
	private int lineStep = 1;
	private int lastInputId = -1;
	private static int menuCount;
	private static int menuIndex;
	private boolean wasPressed = false;
	private boolean keyReleasedFlag = false;
	private int cursorX = 0;
	private int blinkPhase = 0;
	private int blinkIndex = 0;
	private static int dialogStep;
	public boolean pendingAction = false;
	private static int animTick;
	private static int drawTick;
	private static int scrollDirY;
	public int bonusIndex = 0;
	public static long bestScore3;
	public static int bestScore;
	public static long bestScoreLow;
	public static int bestScoreRemainder;
	public static int lastSlot;
	private int helpPage2 = 0;
	private static int countdown;
	private static Player player;
	private static Player musicPlayer;
	private static Player[] musicPlayers;
	private static int lastMusicSlot;
	private static int lastSfxSlot;
	private static int lastMusicChannel;
	public static int menuIndexTop;
	public static boolean pendingLoop;
	public static final int[] soundKinds;
	public static final int[] optionIds;
	private static int dialogX2;
	private static int dialogY2;
	private static int dialogWidth2;
	private static int dialogHeight2;
	private static int dialogText;
	private static int counterValue;
	private static boolean drawShadow;
	public static SpriteSheet backgroundImage;
	public static AnimationPlayer bgRenderer;
	public static SpriteSheet logoSprite;
	public static Image iconImage;
	public static boolean keyReady;
	private static int progressColor;
	private static int progressFill;
	private static int bestRun;
	public static SpriteSheet mainTitleSprite;
	public static SpriteSheet backdrop;
	public static AnimationPlayer loadingAnim;
	public static int chartOffset;
	public static boolean shakeDirection;
	public int animOffset = 0;
	public static final int[] menuEntries;
	public static boolean menuChanged;
	public int[] activeEntries;
	public static int bonusW;
	public static int bonusX;
	public static int bonusTotal;
	public static int bonusZ;
	private int textScroll = -160;
	public static final int[] labelIdsA;
	public static final int[] labelIdsB;
	public String[] wrappedLines;
	public int hitCount = 0;
	public int lastY = 0;
	public static final int[] menuOptionIds2;
	public static boolean isSaveMode;
	public static boolean isGameMode;
	public static int[] recordsA;
	public static int[] recordsB;
	public static boolean hasText;
	public static char currentChar;
	public static String playerName;
	/**
	 * Row i lists letters followed by the digit i, as on a phone keypad. Row 0 has only '0', and
	 * row 1 has '_' and '1'.
	 */
	public static final char[][] charTable;
	public static int caseMode;
	public static int answerSlot;
	public static int[] answerTable;
	public static int charCount;
	public static int charPos;
	public static int buyMode;
	public static int bestScore2;
	public static final int[] mainMenuIds;
	public static int bigWidth;
	public static int bigHeight;
	public static int maxStreak;
	public static int levelStep;
	public static int maxWidth;
	private static RecordStore recordStore;
	private static int currentScore;
	private static boolean hasBonus;
	private static boolean nameEntered;
	private static boolean allCleared;
	private static int[] clearedLevels;
	private static int comboCount;
	private static int comboMax;
	private static int highB;
	private static int lowB;
	private static int bonusA;
	private static int bonusB;
	private static int highD;
	private static int lowD;
	private static String savedName;
	private static int pendingCount;
	/**
	 * Fixed at class load from bitFlags.length; with 10 flags it comes to 582.
	 */
	public static final int totalSize;
	private static String cameraName;
	public static int[] slotLevels;
	public static final int[] defaultSequence;
	private static int introStep;
	public static int helpPage;
	public static int cheatLevel;
	public static int cheatMaxLevel;
	public static int cheatNextLevel;
	public static int cursorIndex;
	public static boolean cheatEnabled;
	public static boolean cheatUnlocked;
	public static boolean cheatUsed;
	public int stepCounter = 0;
	public static boolean cheatFlag;
	private static int slotCountX;
	private static int currentLevel;
	private static String lastText;
	private static int activePlayer;
	private static int leftScoreValue;
	private static int leftSpriteId;
	private static int leftImageId;
	private static int themeColorD;
	private static final int[] themeColors;
	private int[] pendingIndices;
	private static int penalty;
	private int menuCursor = 1;
	private int menuCursor2 = 1;
	private int[] betSlots = new int[6];
	private int betTotal = 0;
	private boolean betLocked = false;
	private boolean won = false;
	private boolean finished2 = false;
	public static int loopCount;
	private boolean keyLocked = false;
	private int entryIndex = 0;
	private static int[] levelScores;
	private boolean entryQualifies = false;
	private int entryPhase = 0;
	/**
	 * Twelve thresholds that fall from 320000 to 160000.
	 */
	private int[] levelTargets = { 320000, 280000, 250000, 220000, 210000,
			200000, 190000, 180000, 175000, 170000, 165000, 160000 };
	private boolean entryPending = false;
	public static PlayerLink playerLink;
	public static int dialogX;
	public static int dialogY;
	public static int dialogWidth;
	public static int dialogHeight;
	public static String[] recordLabels;
	public static String[] recordScores;
	public static int levelIndex2;
	public static int optionSaved;
	public static final int[] extraIds;
	public static int bannerStep;
	public static int flashCount;
	public static int bannerHeight;
	public static int menuTop;
	public static String nameBuffer;
	public static int hintTimer;
	public static int colTarget;
	public static int saveReturnScreen;
	public static int ctrlFlag;
	public static boolean isGuest;
	public static int altTarget;
	public static String messageText;
	public static String[] strings;
	private static String archiveName;
	private static InputStream archiveStream;
	private static int streamPos;
	private static int blockEnd;
	private static int[] blockOffsets;
	private static int blockCount;
	private static short[] blockStarts;
	private static int blockIndex;
	public static int entryFlag;
	private static boolean entryCompressedFlag;
	private static int bytesRead;
	public static byte[] inputBuffer;
	public static int inputLength;
	public static long frameCounterLong;
	public static long rangeRange;
	public static byte[] outputBuffer;
	public static int inputPos;
	private static short[] blockLengths;
	public static int boardX;
	public static String stringCharset;
	private static byte[] stringData;
	private static int[] stringOffsets;
	private static String[] stringCache;
	private static int[] fillBuffer;
	public static CameraCapture cameraCapture;
	public static boolean loading;
	public static Image maskImage;
	public static int boardY;
	/**
	 * Reset to 10 on every showNotify.
	 */
	private int closeCountdown = 10;
	private static int mapOffsetX;
	private static int mapOffsetY;
	private static int cursorMapX;
	private static int cursorMapY;
	private static int[] cropBuffer;
	private static int menuIndex2;
	private static int bodyIndex;
	private static int optionIndex;
	private static int accessoryIndex;
	private static int headIndex;
	/**
	 * Six entries, matching the six-entry row image, label and title tables.
	 */
	private int[] rowX = new int[6];
	private static final int[] rowImageIds;
	private static final int[] rowLabelIds;
	private static byte[] flagBytes;
	private static final int[] rowTitleIds;
	private static final int[] leftBodyColors;
	private static final int[] rightBodyColors;
	private static final int[] accessoryColors;
	private static final int[] leftHeadColors;
	private static final int[] rightHeadColors;
	public static int cellWidth;
	public static int cellHeight;
	public static boolean autoSolve;
	public static boolean autoSolveAll;
	public static boolean autoFinish;
	public static boolean skipLevelEnabled;
	public static boolean debugOverlayEnabled;

	
	public Game() {
		// When the property is absent, scoreSent keeps its default of false.
		if (hasScoreSending != null)
			if (hasScoreSending.equals("1"))
				scoreSent = true;
			else
				scoreSent = false;

		// Full-screen mode is requested before the thread starts, so the first frame is drawn at
		// full size.
		this.setFullScreenMode(true);
		// Published before the thread starts, so run() and paint code never see a null instance.
		instance = this;
		screenState = 0;
		startTime = System.currentTimeMillis();
		// Started last so the loop only begins once the fields above are set.
		new Thread(this).start();
	}
	
	private static Game getInstance() {
		return instance;
	}

	// Draws the left and right soft key labels along the bottom edge.
	private static void drawSoftKeys(Graphics graphics, int leftIndex,
			int rightIndex) {
		// Height is fixed at 320, so labels sit 2 pixels above the bottom, less the height of font
		// module 0.
		int baseY = 320 - font.getModuleHeight(0) - 2;
		// Index 40 draws frame 8 as an icon instead of text, and 46 draws nothing; any other index
		// is a key into strings.
		if (leftIndex == 40) {
			frameSprite.paintFrame(graphics, 8, 0, 2, baseY, 0, 0, 0);
		} else if (leftIndex != 46) {
			font.drawString(graphics, strings[leftIndex], 2, baseY, 0);
		}
		// Width of the first module of frame 7, used to place that icon so its right edge lands at
		// x 238.
		int rightWidth = frameSprite.getModuleWidth(frameSprite.getFrameModule(7, 0));
		if (rightIndex == 41) {
			frameSprite.paintFrame(graphics, 7, 0, 238 - rightWidth, baseY, 0, 0, 0);
		} else if (rightIndex != 46) {
			// Placed at x 238 with 8, the value of Graphics.RIGHT, so the text ends 2 pixels from
			// the 240-pixel edge, as the icon does.
			font.drawString(graphics, strings[rightIndex], 238, baseY, 8);
		}
	}

	/**
	 * Resumes after a hide: it re-arms the pause pair, clears held keys, unpauses the scene on
	 * screen 14 and restores sound.
	 */
	public final void showNotify() {
		// running2 is false after a previous showNotify until hideNotify runs, so duplicate show
		// events are ignored.
		if (!running2) {
			return;
		} else {
			// closeCountdown goes back to 10 and a redraw is requested, so the resumed screen
			// starts fresh.
			closeCountdown = 10;
			dirty = true;
			// Clearing running2 and setting resumePending lets the next hideNotify run its
			// redirect logic once.
			running2 = false;
			resumePending = true;
			paused = false;
			dirty = true;
			// Drops any key state left from before the hide, so a key held across it does not fire
			// on resume.
			Game.clearAllKeys();
			loading = true;
			if (screenState == 14) {
                SceneController.setPaused(false);
            }
			// Sound failures are swallowed so that a resume never fails part way.
			try {
				Game.restoreSound();
			} catch (Exception exception) {
				exception.toString();
			}
			return;
		}
	}

	/**
	 * Returns false for these screen and phase pairs and true for all others. For example,
	 * screenMode 11 with phase 2 gives false and with phase 3 gives true. screenMode 2 passes only
	 * when mode is 1.
	 */
	private static boolean isLoaded() {
		if (screenMode == 0 && (phaseFlag == 1 || phaseFlag == 0)) {
			return false;
		}
		if (screenMode == 3 || screenMode == 9
				|| (screenMode == 11 && phase < 3)) {
			return false;
		}
		if (screenMode == 2 && mode != 1) {
			return false;
		}
		return true;
	}

	/**
	 * Pauses the canvas: it adjusts the menu selection, stops audio, sets paused and re-arms
	 * showNotify. After a resume it may also redirect the current screen.
	 */
	public final void hideNotify() {
		// On screen 27 the selection moves to 1 for the listed pending options and to 0 for any
		// other.
		if (screenState == 27) {
			if (pendingOption == 27 || pendingOption == 25 || pendingOption == 28
					|| pendingOption == 334 || pendingOption == 172
					|| pendingOption == 533) {
				selectedIndex = 1;
			} else {
				selectedIndex = 0;
			}
		}
		// Only music slots 0 and 8 get resumeSound before everything is stopped. The initial value
		// of -1 matches neither.
		if (lastMusicSlot == 0
				|| lastMusicSlot == 8) {
			try {
				Game.resumeSound();
			} catch (Exception exception) {
				exception.toString();
			}
		}
		// Stops all audio on every hide, whatever the branches above did.
		Game.stopAllAudio();
		paused = true;
		// Re-arms showNotify so the next show event is handled.
		running2 = true;
		// Nothing more happens if no showNotify ran since the last hide, or on screenMode 5 or 6.
		// The screen 14 pause below is skipped in those cases too.
		if (!resumePending || screenMode == 5 || screenMode == 6) {
			return;
		}
		// Consumed here, so a second hide without a show returns at the check above.
		resumePending = false;
		// On screen 9, input is passed to handleInput2 only when isLoaded allows it.
		if (screenState == 9 && isLoaded()) {
			handleInput2();
			return;
		}
		// Screen 8 switches to screen 19 when introStep is above 4, or when introStep is 2 and
		// helpPage is 4 or 5. For example, introStep 2 with helpPage 5 switches, but with helpPage
		// 6 it stays.
		if (screenState == 8
				&& (introStep > 4 || ((introStep == 2) && helpPage > 3
						&& helpPage < 6))) {
			selectedIndex = 0;
			screenState = 19;
			return;
		}
		if (screenState == 14) {
            SceneController.setPaused(true);
        }
	}

	/**
	 * Frame loop: each pass repaints synchronously and then waits out the frame. When quitting is
	 * set, the loop exits and destroys the MIDlet.
	 */
	public final void run() {
		while (!quitting) {
			// Yields even while paused, so the paused loop spins without starving the UI thread.
			Thread.yield();
			if (paused)
				continue;
			else {
				long waitTime;
				frameStart = System.currentTimeMillis();
				try {
					repaint();
					// serviceRepaints blocks until paint finishes, so the wait below counts
					// drawing time as part of the frame.
					serviceRepaints();
					// wait until at least 50 ms of the frame have passed
					do {
						waitTime = System.currentTimeMillis() - frameStart;
						Thread.yield();
					} while (waitTime >= 0 && waitTime < 50);
				} catch (Exception exception) {
					exception.toString();
				}
			}
		}
		// Runs on the frame thread once quitting ends the loop.
		GloftAPOAL.instance.destroyApp(true);
	}

	static {
		int[] oldTriColors = new int[] { -16368765, -16233562, -16099394,
				-15767585, -16356105, -7269119, -6023424, -3924992, -2351360,
				-1367806, -3399168 };
		panelHeight = 0;
		difficulty = 0;
		roundOver = false;
		paused2 = false;
		slideSpeed = 0;
		itemTier = 0;
		tileValue = 250000;
		attractPlayerSide = true;
		flags = new boolean[24];
		flagTable = new boolean[24];
		answerOrder = new int[24];
		shuffledOrder = new int[24];
		// Twenty-four rising values, one per entry of flags, flagTable and answerOrder.
		levelScores2 = new int[] { 1, 1, 5, 10, 15, 20, 50, 100, 250, 500,
				1000, 5000, 10000, 15000, 20000, 25000, 30000, 35000, 75000,
				100000, 150000, 200000, 250000, 500000 };
		itemCount = 0;
		gridCols = 0;
		gridRow = 0;
		blinkTimer = 0;
		// Five rows with 5, 4, 5, 4 and 5 zero entries.
		grid = new int[][] { { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0 },
				{ 0, 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 } };
		dropCounter = 0;
		dirty = true;
		bannerX = 120;
		bonusEnabled = true;
		menuCount = 129;
		menuIndex = 227;
		int[] highlightColors = new int[] { -10717571, -2854831, -8031636,
				-14281714, -14143548, -11316112, -12860700, -278355, -10003331,
				-12051547, -658439, -12535944, -3813796, -2408174, -15142007,
				-15141919, -845764, -845584, -8496514, -3543932 };
		dialogStep = 0;
		// animTick must be set first because drawTick copies its negation, so drawTick starts at
		// -40.
		animTick = 40;
		drawTick = -animTick;
		scrollDirY = 60;
		bestScore3 = 0L;
		bestScore = 0;
		bestScoreLow = 0L;
		bestScoreRemainder = 0;
		lastSlot = 0;
		countdown = 1;
		// musicPlayers and soundKinds are both sized 26, so they can be indexed by the same sound
		// slot.
		musicPlayers = new Player[ 26];
		// -1 marks that nothing has played yet; it matches neither music slot 0 nor 8 that
		// hideNotify checks.
		lastMusicSlot = -1;
		lastSfxSlot = -1;
		lastMusicChannel = -1;
		menuIndexTop = -1;
		pendingLoop = false;
		soundKinds = new int[ 26];
		optionIds = new int[] { 20, 21, 22, 23, 24 };
		dialogX2 = 0;
		dialogY2 = 0;
		dialogWidth2 = 0;
		dialogHeight2 = 0;
		dialogText = -1;
		counterValue = 0;
		drawShadow = true;
		backgroundImage = null;
		bgRenderer = null;
		logoSprite = null;
		iconImage = null;
		keyReady = false;
		progressColor = -1;
		progressFill = -30929;
		bestRun = 0;
		mainTitleSprite = null;
		backdrop = null;
		loadingAnim = null;
		chartOffset = 0;
		shakeDirection = false;
		menuEntries = new int[] { 1, 2, 3, 4, 8, 9, 10,
				11, 12 };
		menuChanged = true;
		bonusW = 0;
		bonusX = 0;
		bonusTotal = 0;
		bonusZ = 0;
		labelIdsA = new int[] { 13, 14 };
		labelIdsB = new int[] { 18, 19 };
		menuOptionIds2 = new int[] { 1, 3 };
		isSaveMode = true;
		isGameMode = true;
		recordsA = new int[ 20];
		recordsB = new int[ 20];
		hasText = false;
		currentChar = ' ';
		playerName = "";
		// Keypad rows indexed by digit 0 to 9.
		charTable = new char[][] { { '0' }, { '_', '1' },
				{ 'A', 'B', 'C', '2' }, { 'D', 'E', 'F', '3' },
				{ 'G', 'H', 'I', '4' }, { 'J', 'K', 'L', '5' },
				{ 'M', 'N', 'O', '6' }, { 'P', 'Q', 'R', 'S', '7' },
				{ 'T', 'U', 'V', '8' }, { 'W', 'X', 'Y', 'Z', '9' } };
		caseMode = 1;
		answerSlot = 0;
		// Twenty-four consecutive ids from 238 to 261, one for each answer position.
		answerTable = new int[] { 238, 239, 240, 241, 242, 243, 244, 245, 246,
				247, 248, 249, 250, 251, 252, 253, 254, 255, 256, 257, 258,
				259, 260, 261 };
		charCount = 0;
		charPos = 0;
		buyMode = 0;
		bestScore2 = -1;
		mainMenuIds = new int[] { 54, 55, 56, 47 };
		bigWidth = -1;
		bigHeight = -1;
		maxStreak = -1;
		levelStep = -1;
		maxWidth = 240;
		recordStore = null;
		currentScore = 0;
		hasBonus = false;
		nameEntered = false;
		allCleared = false;
		clearedLevels = new int[ 20];
		comboCount = 0;
		comboMax = 0;
		highB = 0;
		lowB = 0;
		bonusA = 0;
		bonusB = 0;
		highD = 0;
		lowD = 0;
		savedName = "";
		pendingCount = 0;
		// 148 + 10 + 2 + 12 + 1 + 5 + 160 + 4 + 240 = 582, with bitFlags.length at 10.
		totalSize = 148 + 1 * bitFlags.length + 2 + 12 + 1 + 5 + 160
				+ 4 + 240;
		cameraName = "APOAL_camera";
		int[][] levelPatterns = new int[][] { { 1, 1 }, { 2, 1 }, { 2, 1 },
				{ 2, 2 }, { 3, 1 }, { 2, 1, 1 }, { 2, 2, 2 },
				{ 2, 2, 2 }, { 3, 2, 1 }, { 3, 3, 1 }, { 3, 3, 1 },
				{ 2, 2, 1, 1 }, { 2, 2, 2, 2 }, { 3, 2, 2, 1 },
				{ 3, 2, 2, 1 }, { 3, 2, 2, 1 }, { 3, 3, 2, 1 },
				{ 3, 3, 2, 1 }, { 3, 3, 3, 1 }, { 3, 3, 3, 2 } };
		// Twenty values that start at 15000 and rise by 10000 each, to 205000.
		defaultSequence = new int[] { 15000, 25000, 35000, 45000, 55000,
				65000, 75000, 85000, 95000, 105000, 115000, 125000, 135000,
				145000, 155000, 165000, 175000, 185000, 195000, 205000 };
		int[] correctAnswers = new int[] { -14547914, -13433773, -12647833,
				-11795077, -11006837 };
		int[] shadeColors = new int[] { -15515765, -15184471, -15379523,
				-15180330, -14849812 };
		int[] extraDialogA = new int[] { 0, 129, 0, 129 };
		int[] extraDialogB = new int[] { 174, 174, 240, 240 };
		int[] extraDialogC = new int[] { 5, 129, 5, 129 };
		int[] extraDialogD = new int[] { 10, 134, 10, 134 };
		int[] extraDialogE = new int[] { 179, 179, 245, 245 };
		introStep = 2;
		helpPage = 0;
		cheatLevel = 0;
		cheatMaxLevel = 0;
		cheatNextLevel = 0;
		cursorIndex = 0;
		cheatEnabled = false;
		cheatUnlocked = false;
		cheatUsed = false;
		cheatFlag = false;
		slotCountX = 0;
		currentLevel = 0;
		lastText = "";
		activePlayer = 0;
		leftScoreValue = 0;
		leftSpriteId = 0;
		leftImageId = 0;
		themeColorD = 0;
		// Thirty-two entries, each between 0 and 3.
		themeColors = new int[] { 0, 0, 0, 0, 2, 2, 1, 1, 2, 1, 0, 1, 1, 3, 0,
				3, 0, 0, 0, 0, 2, 2, 1, 2, 1, 0, 0, 3, 2, 3, 0, 1 };
		penalty = 1;
		loopCount = 0;
		levelScores = new int[ 60];
		playerLink = null;
		dialogX = 0;
		dialogY = 0;
		dialogWidth = 0;
		dialogHeight = 0;
		levelIndex2 = 0;
		optionSaved = -1;
		extraIds = new int[] { 312, 313 };
		bannerStep = 29;
		flashCount = 29;
		bannerHeight = -666666;
		menuTop = -666666;
		nameBuffer = "";
		hintTimer = 0;
		colTarget = 0;
		saveReturnScreen = 0;
		ctrlFlag = 0;
		isGuest = false;
		altTarget = 0;
		bytesRead = 0;
		stringCharset = "UTF-8";
		cameraCapture = null;
		loading = false;
		boardY = 0;
		mapOffsetX = 0;
		mapOffsetY = 0;
		cursorMapX = 0;
		cursorMapY = 0;
		cropBuffer = new int[ 3600];
		menuIndex2 = 0;
		bodyIndex = 0;
		optionIndex = 0;
		accessoryIndex = 0;
		headIndex = 0;
		// rowImageIds, rowLabelIds and rowTitleIds have six entries each, so one row index selects
		// the matching image, label and title.
		rowImageIds = new int[] { 21, 22, 23, 20, 24, 25 };
		rowLabelIds = new int[] { 326, 327, 328, 325, 329, 330 };
		flagBytes = new byte[ 5];
		rowTitleIds = new int[] { 321, 322, 323, 320, 324, 330 };
		leftBodyColors = new int[] { 6636987, 10688680, 9540661, 15111420 };
		rightBodyColors = new int[] { 12166855, 13533403, 11850115, 10397409 };
		accessoryColors = new int[] { 13067322, 11042944, 2432799, 9645349 };
		leftHeadColors = new int[] { 15967348, 7292735, 16244153 };
		rightHeadColors = new int[] { 16039036, 11366481, 16113593 };
		autoSolve = false;
		autoSolveAll = false;
		autoFinish = false;
		skipLevelEnabled = false;
		debugOverlayEnabled = false;
		new StringBuffer( 20);
	}
}
