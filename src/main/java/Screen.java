/*
 * Drives the game's full-screen canvas through a loop thread started by the constructor, with game
 * state held almost entirely in static fields read by number through nextScreen, currentStep and
 * pendingState. Each loop pass calls repaint then serviceRepaints, so paint runs to completion
 * before the loop waits out the rest of the frame. Paint calls commitKeyState, updateScreen,
 * checkIdleTimeout and paintScreen in that order on every frame. showNotify and hideNotify flip
 * the shared running, gameStarted and paused2 flags, and the loop skips painting while gameStarted
 * is true. Setting inRecordEntry ends the loop, which then calls destroyApp(true).
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class Screen extends Canvas implements Runnable {
	/**
	 * Assigned by the constructor before the loop thread starts, so code running on that thread
	 * can reach the canvas through this field; create returns it.
	 */
	public static Screen instance;
	public static long pressedKeys = 0L;
	public static boolean dirty = false;
	public static String[] entries;
	public static int stateTimer = 0;
	public static int menuIndex = 0;
	public static int savedMenuSelection = 0;
	public static Random random = new Random();
	public static int mode = 2;
	public static int offset = 0;
	public static Sprite font = null;
	/**
	 * Evaluated during class initialization by casting GloftAPOAL.instance and calling
	 * getAppProperty on it, so that instance must be assigned before Screen is first touched or
	 * initialization fails with a NullPointerException.
	 */
	public static final String appVersion = ((MIDlet) GloftAPOAL.instance).getAppProperty("MIDlet-Version");
	public static int frameCounter = 0;
	private static boolean paused = false;
	private static boolean allReady = false;
	private static boolean actionHeld = false;
	private static Sprite fontBody = null;
	private Sprite fontTitle = null;
	private Sprite activeScreen = null;
	private static Sprite baseFont = null;
	private static Sprite panelB = null;
	private static Sprite menuBackdrop = null;
	public static Sprite backdrop = null;
	public static Sprite doorSprite = null;
	public static Sprite2 mainMenu = null;
	public static Sprite2 centerReel = null;
	public static Sprite2 menuSprite = null;
	public static Sprite2 boardLeftView = null;
	public static Sprite2 boardRightView = null;
	public static Sprite femaleTopSprite = null;
	public static Sprite femaleImage = null;
	public static Sprite2 femaleCharacter = null;
	public static Sprite2 femaleSprite = null;
	public static Sprite overlay = null;
	public static Sprite bodyFont = null;
	public static Sprite femaleBodyImage = null;
	public static Sprite bezelA = null;
	public static Sprite bezelB = null;
	public static Sprite backdrop2 = null;
	public static Sprite2 backdropLayer = null;
	public static Sprite bgSpriteD = null;
	public static Sprite arrowImage = null;
	public static Sprite bigFont = null;
	public static Sprite2 cursorSprite = null;
	public static Sprite2 bonusSprite = null;
	public static Sprite2 iconSprite = null;
	public static Sprite2 rightArrow = null;
	public static Sprite2 leftMenu = null;
	public static Sprite2 bottomMenu = null;
	public static Sprite backdrop3 = null;
	public static Sprite backdropB = null;
	public static Sprite audienceLayer = null;
	private Sprite2 audienceActor = null;
	private static Sprite dialogSprite = null;
	private static Sprite dialogFrameSprite = null;
	private Sprite boardSprite = null;
	private Sprite progressFrame = null;
	private int[] scrollAmounts = new int[7];
	private static Sprite barSprite = null;
	private static Sprite cardSprite = null;
	private static Sprite2 cardView = null;
	private static Sprite cardBackSprite = null;
	private static Sprite medalSprite = null;
	private static Sprite2 optionMenu = null;
	private static Sprite dealerSprite = null;
	private static Sprite2 backSprite = null;
	private static int stage = 1;
	private static boolean confirmed = false;
	private static boolean finishedFlag = false;
	private static int currentLevel = -1;
	private static int cursorOffset = -1;
	private static int lastCol = -1;
	private static int difficultyLevel = 1;
	private static final int[] difficultyCounts = new int[] { 6, 5, 4, 3, 1, 1, 1, 1, 1 };
	/**
	 * Static initializers run in declaration order, so this reads difficultyCounts[0] and starts
	 * at 6; moving difficultyCounts below this line would make this read a null array.
	 */
	private static int defaultDelay = difficultyCounts[0];
	private static String levelText = null;
	private static String pageText = null;
	private static int attempts = 0;
	private static int hintCount = 0;
	private static int lastState = 0;
	private static int lastInput = 0;
	private static int chosenValue = 0;
	private static int difficulty = 1;
	public static boolean gameStarted = false;
	/**
	 * Cleared by showNotify and set again by hideNotify; showNotify does nothing while this is
	 * false, so two show events in a row only act once.
	 */
	public boolean running = true;
	public boolean paused2 = false;
	public static boolean inRecordEntry = false;
	public long lastInput2 = 0L;
	public static int animTick;
	public static int screenWidth;
	public static int screenHeight;
	public static int pendingAction = -1;
	public static int pendingReturn = -1;
	public static int savedX = -1;
	public static int savedY = -1;
	public static int pendingState = -1;
	public static boolean gameStarted2 = false;
	public static long elapsedTime = 0L;
	public static int nextScreen = 0;
	public static int previousState = -1;
	public static boolean refreshFlag = false;
	public static long keysDown;
	public static long keysPressedNow;
	public static long keysHeld;
	public static long keysReleasedNow;
	private static Sprite bannerTiles = null;
	private static Sprite2 cursor = null;
	private static int[] menuOrder = new int[] { 0, 1, 2, 3 };
	public static final int[] labelIds = new int[] { 453, 450, 451, 452 };
	public static int pendingLevel = -1;
	public static final int[] digitIndices = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
	public static final int[] spriteTable = new int[] { 0, 2, 0, 3, 2, 1, 0, 4, 1, 0, 2, 0, 0, 1, 1, 2, 0, 5, 1, 1, 0, 0 };
	public static final int[] thresholds = new int[] { 10000, 15000, 20000, 20000, 50000, 100000, 500000, 2000000, 5000000,
			6000000 };
	public static final int[] tileCodes = new int[] { 163, 165, 170, 169, 162, 164, 161, 166, 168, 167 };
	public static final int[] textKeys = new int[] { 441, 440, 449, 448, 446, 442, 444, 443, 447, 445, 439 };
	/**
	 * Sized from tileCodes.length, which gives one byte per tile code (10 entries); tileCodes must
	 * stay declared above this line.
	 */
	public static byte[] collected = new byte[tileCodes.length];
	public static long bestTimeMs = 0L;
	public static int animMode = 0;
	public static int rotation = 0;
	public static int[] slotIndices = new int[7];
	public static int[] slotScores = new int[7];
	public static int[] slotCodes = new int[7];
	public static int[] slotX = new int[7];
	public static int[] slotY = new int[7];
	public static int[] curX = new int[7];
	public static int[] curY = new int[7];
	public static int[] stepX = new int[7];
	public static int[] stepY = new int[7];
	public static Sprite[] buttons = null;
	public static int activeSlot = 3;
	public static int scrollX2 = 0;
	public static int scrollSpeed = 2;
	public static int currentStep = 0;
	public static int prevScreen = 0;
	private boolean confirmPending = false;
	public static int animationState = 0;
	private static boolean firstRun = true;
	public static int curtainY = 0;
	public static int levelIndex = 0;
	public static int curtainFrame = 0;
	private static int pageNumber = 1;
	public static int secretIndex = -1;
	public static int roundCount = 0;
	public static int maxScore = 0;
	public static boolean pendingReset = false;
	public boolean actionConsumed = false;
	public static int panelHeight = 0;
	public static int medal = 0;
	public static boolean reelsAligned = false;
	public static boolean lockedControls = false;
	public static int slideDistance = 0;
	private static int animTimer = 0;
	public static int rankValue = 250000;
	public static boolean randomTurn = true;
	/**
	 * cellRevealed, enabledFlags, cellValues2, cellLabelIds, levelValues and menuTexts all have 24
	 * entries, and freeCount and freeIndexes below also start at 24; resizing one without the
	 * others breaks any index that walks them together.
	 */
	public static final boolean[] cellRevealed = new boolean[24];
	public static final boolean[] enabledFlags = new boolean[24];
	public static final int[] cellValues2 = new int[24];
	public static int[] cellLabelIds = new int[24];
	public static final int[] levelValues = new int[] { 1, 1, 5, 10, 15, 20, 50, 100, 250, 500, 1000, 5000, 10000, 15000, 20000,
			25000, 30000, 35000, 75000, 100000, 150000, 200000, 250000, 500000 };
	private static int levelIndex3 = 0;
	private static int hintDelay = 0;
	private static int cursorRow2 = 0;
	private static int chunkCount = 0;
	/**
	 * Row 1 holds five entries while the other rows hold six, so loops over this table must use
	 * each row's own length.
	 */
	private static final int[][] levelMap = new int[][] { { 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0 },
			{ 0, 0, 0, 0, 0, 0 } };
	private int freeCount = 24;
	private int[] freeIndexes = new int[24];
	private int inputLock = 0;
	public static boolean needsRedraw = true;
	private static int bonusTimer = 65;
	public static boolean dialogPending = true;
	private int animFrame2 = 1;
	private int selectedIndex = -1;
	private static int slideOffset = 174;
	private static int keyState = 172;
	private boolean flagO = false;
	private boolean downHeld = false;
	private int countA = 0;
	private int countB = 0;
	private int countC = 0;
	private static int cheatBufferA = 0;
	public boolean waitingRelease = false;
	private static int cheatBufferB = 40;
	/**
	 * Initialized from cheatBufferB, which is declared just above, so it starts at -40; reordering
	 * these two declarations would leave it at 0.
	 */
	private static int cheatBufferC = -cheatBufferB;
	private static int timeLimit = 60;
	public int levelIndex2 = 0;
	public static long elapsedTime2 = 0L;
	public static int cashLow = 0;
	public static long bankHigh = 0L;
	public static int bankLow = 0;
	public static int lastLevel = 0;
	private int gameStage = 0;
	private static int bonusTimer2 = 1;
	private static Player[] players = new Player[22];
	private static int bonusCount = -1;
	private static int lastMenuIndex = -1;
	public static final long[] frequencies = new long[] { 32000L, 7000L, 9000L };
	public static long lastSfxTime = 0L;
	public static long lastSfxTimeAlt = 0L;
	public static int pendingSound = -1;
	public static boolean pendingLoop = false;
	public static int countdown = 0;
	public static int returnRow = 10;
	public static final int[] menuItems = new int[] { 20, 21, 22, 23, 24 };
	private static int bannerX = 0;
	private static int bannerY = 0;
	private static int bannerW = 0;
	private static int bannerH = 0;
	private static int promptIndex = -1;
	private static int countdown2 = 0;
	private static boolean drawingSprites = true;
	public static Sprite cellSprite = null;
	public static Sprite2 introSprite = null;
	public static Sprite overlayScene = null;
	public static Image adImage = null;
	public static boolean menuActive = false;
	public static boolean markPending = true;
	private static int progressColor = -1;
	private static int progressFillColor = -30929;
	private static int loadStage = 0;
	public static Sprite banner = null;
	public static Sprite2 bannerAnimator = null;
	public static int chartHeight = 0;
	public static boolean wobbleDirUp = false;
	public int rowCount = 0;
	public static final int[] menuItems2 = new int[] { 1, 2, 3, 4, 8, 9, 10, 11, 12 };
	public int[] rowValues;
	public static int firstVisibleRow = 0;
	public static int cursorRow = 0;
	public static int pageSize = 0;
	public static int pageCount = 0;
	private int scrollOffset = -120;
	public static final int[] menuLabelIdsA = new int[] { 13, 14 };
	public static final int[] menuLabelIdsB = new int[] { 18, 19 };
	public String[] labels;
	public int cursorY = 0;
	public int cursorMode = 0;
	public static final int[] mainMenuLabelIds = new int[] { 1, 3 };
	public static boolean hardMode = true;
	public static boolean fastMode = true;
	public static int[] levelTimes = new int[20];
	public static int[] levelScores = new int[20];
	public static boolean nameEdited = false;
	public static char currentChar = ' ';
	public static String playerName = "";
	/**
	 * Each row holds one or two characters, so any code indexing the second column must check the
	 * row length first.
	 */
	public static final char[][] letterTable = new char[][] { { 'M', '0' }, { 'R', '1' }, { 'T', '2' }, { 'Z', '3' },
			{ 'F', '4' }, { 'G', '5' }, { 'H', '6' }, { 'V', '7' }, { 'B', '8' }, { 'N', '9' }, { 'A' }, { 'C' }, { 'D' },
			{ 'E' }, { 'I' }, { 'J', '#' }, { 'K' }, { 'L' }, { 'O' }, { 'P' }, { 'Q' }, { 'S' }, { 'U', '*' }, { 'W' },
			{ 'X' }, { 'Y' } };
	public static int bonusLevel = 1;
	public static int answerSlot = 0;
	public static int[] menuTexts = new int[] { 238, 239, 240, 241, 242, 243, 244, 245, 246, 247, 248, 249, 250, 251, 252, 253,
			254, 255, 256, 257, 258, 259, 260, 261 };
	public static int charCount = 0;
	public static int charPos = 0;
	public static int cursorY2 = 0;
	public static int animFrame = -1;
	public static final int[] menuLabels = new int[] { 54, 55, 56, 47 };
	public static int menuWidth = -1;
	public static int menuHeight = -1;
	public static int gridX = -1;
	public static int gridY = -1;
	public static int gridCols = 320;
	private static RecordStore recordStore = null;
	private static int roundCounter = 0;
	private static boolean guessed = false;
	private static boolean hasSavedData = false;
	private static boolean allCleared = false;
	private static int[] filledRows = new int[20];
	private static int hitCount = 0;
	private static int missCount = 0;
	private static int comboCount = 0;
	private static int bestCombo = 0;
	private static int coinCount = 0;
	private static int gemCount = 0;
	private static int keyCount = 0;
	private static int shieldCount = 0;
	private static String savedName = "";
	private static int streakCount = 0;
	/**
	 * Adds the fixed counts to collected.length: 148 + 10 + 2 + 12 + 1 + 5 + 160 + 4 + 240 gives
	 * 582, and it changes whenever tileCodes changes length.
	 */
	public static final int levelCount = 148 + 1 * collected.length + 2 + 12 + 1 + 5 + 160 + 4 + 240;
	private static String scoreStoreName = "APOAL_camera";
	public static int[] frameBuffer;
	public static final int[] defaultAppearance = new int[] { 15000, 25000, 35000, 45000, 55000, 65000, 75000, 85000, 95000,
			105000, 115000, 125000, 135000, 145000, 155000, 165000, 175000, 185000, 195000, 205000 };
	private static int menuAnimState = 2;
	public static int buttonSpacing = 0;
	public static int cheatLevel = 0;
	public static int cheatX = 0;
	public static int cheatY = 0;
	public static int currentLevel2 = 0;
	public static boolean canContinue = false;
	public static boolean cleared = false;
	public static boolean bonusAwarded = false;
	public int selectionIndex = 0;
	public static boolean cheatActive = false;
	private static int menuDefault = 0;
	private static int currentLevel3 = 0;
	private static String playerNameFull = "";
	private static int variant = 0;
	private static int paletteA = 0;
	private static int paletteB = 0;
	private static int paletteC = 0;
	private static int bezelFrame = 0;
	private static final int[] palettes = new int[] { 0, 0, 0, 0, 2, 2, 1, 1, 2, 1, 0, 1, 1, 3, 0, 3, 0, 0, 0, 0, 2, 2, 1, 2,
			1, 0, 0, 3, 2, 3, 0, 1 };
	private static int pendingPrompt = 1;
	private int[] picks;
	private int menuCursor = 1;
	private int cursorCol = 1;
	private int[] cellValues = new int[6];
	private int bonusScore = 0;
	private boolean bonusDone = false;
	private boolean isCorrect = false;
	private boolean choiceMade = false;
	public static int bonusIndex = 0;
	private boolean isHighest = false;
	private int completedCount = 0;
	private static int[] scoreTable = new int[60];
	private boolean lastPassed = false;
	private int uiState = 0;
	private int[] levelLimits = { 320000, 280000, 250000, 220000, 210000, 200000, 190000, 180000, 175000, 170000, 165000,
			160000 };
	private boolean waitingFade = false;
	public static Clock recordStore2 = null;
	public static int cellWidth = 0;
	public static int cellHeight = 0;
	public static int itemCount = 0;
	public static int colCount = 0;
	public static String[] itemLabels;
	public static String[] itemValues;
	public static int lastLevel2 = 0;
	public static int lastMenuState = -1;
	public static final int[] rowOrder = new int[] { 312, 313 };
	public static int bodyY = 29;
	public static int gapY = 29;
	public static int optionC = -666666;
	public static int optionD = -666666;
	public static String enteredName = "";
	public static int fadeStep = 0;
	public static int armY = 0;
	public static int handY = 0;
	public static int loadScreen = 0;
	public static boolean isNewRecord = false;
	public static int faceY = 0;
	public static String hintText;
	public static String[] strings;
	private static String archiveName;
	private static InputStream archiveStream;
	private static int streamPos;
	private static int archiveEntryCount;
	private static int[] chunkOffsets;
	private static int chunkTotal;
	private static short[] chunkStarts;
	private static int currentChunk;
	public static int lastByte;
	private static boolean isCompressed;
	private static int bytesRead = 0;
	public static byte[] inputBuffer2;
	public static int inputLength;
	public static long range;
	public static long code;
	public static byte[] outputBuffer;
	public static int inputPos;
	private static short[] probs;
	public static int prevKeyB;
	public static String encoding = "UTF-8";
	private static byte[] stringBytes;
	private static int[] stringOffsets;
	private static String[] stringCache;
	private static int[] fillBuffer;
	public static VideoCapture mediaScreen = null;
	public static boolean hasBeenShown = false;
	public static Image maskImage;
	public static int gameState = 0;
	private int introTimer = 10;
	private static int scrollX = 0;
	private static int scrollY = 0;
	private static int cursorX = 0;
	private static int cursorY3 = 0;
	private static int[] backupData = new int[2025];
	private static int roundCount2 = 0;
	private static int shoeIndex = 0;
	private static int hairIndex = 0;
	private static int bodyIndex = 0;
	private static int topIndex = 0;
	public int[] roundOrder = { 0, 1, 2, 3 };
	private int[] rowX = new int[6];
	private static final int[] rowIconIds = new int[] { 21, 22, 23, 20, 24, 25 };
	private static final int[] rowLabelIds = new int[] { 326, 327, 328, 325, 329, 330 };
	private static byte[] appearanceState = new byte[5];
	private static final int[] actionLabelIds = new int[] { 321, 322, 323, 320, 324, 330 };
	private static final int[] shoeColorsA = new int[] { 6636987, 10688680, 9540661, 15111420 };
	private static final int[] shoeColorsB = new int[] { 12166855, 13533403, 11850115, 10397409 };
	private static final int[] bodyColors = new int[] { 13067322, 11042944, 2432799, 9645349 };
	private static final int[] topColorsA = new int[] { 15967348, 7292735, 16244153 };
	private static final int[] topColorsB = new int[] { 16039036, 11366481, 16113593 };
	public static int inputBuffer;
	public static int inputModulus;
	public static boolean effectActive = false;
	public static boolean effectQueued = false;
	public static boolean effectFinished = false;
	public static boolean transitionActive = false;
	public static boolean transitionFinished = false;

	static {
		int[] skyColors = { -16368765, -16233562, -16099394, -15767585, -16356105, -7269119, -6023424, -3924992, -2351360,
				-1367806, -3399168 };
		int[] tintColors = { -10717571, -2854831, -8031636, -14281714, -14143548, -11316112, -12860700, -278355, -10003331,
				-12051547, -658439, -12535944, -3813796, -2408174, -15142007, -15141919, -845764, -845584, -8496514,
				-3543932 };
		int[][] groupSizes = { { 1, 1 }, { 2, 1 }, { 2, 1 }, { 2, 2 }, { 3, 1 }, { 2, 1, 1 }, { 2, 2, 2 }, { 2, 2, 2 },
				{ 3, 2, 1 }, { 3, 3, 1 }, { 3, 3, 1 }, { 2, 2, 1, 1 }, { 2, 2, 2, 2 }, { 3, 2, 2, 1 }, { 3, 2, 2, 1 },
				{ 3, 2, 2, 1 }, { 3, 3, 2, 1 }, { 3, 3, 2, 1 }, { 3, 3, 3, 1 }, { 3, 3, 3, 2 } };
		int[] darkShades = { -14547914, -13433773, -12647833, -11795077, -11006837 };
		int[] blueShades = { -15515765, -15184471, -15379523, -15180330, -14849812 };
		int[] panelX = { 0, 209, 0, 209 };
		int[] panelY = { 94, 94, 160, 160 };
		int[] iconX = { 5, 209, 5, 209 };
		int[] labelX = { 10, 214, 10, 214 };
		int[] labelY = { 99, 99, 165, 165 };
		new StringBuffer(20);
	}

	public Screen() {
		// Turns on full-screen mode before the thread starts, so the first paint already sees the
		// full-screen size.
		super();
		setFullScreenMode(true);
		instance = this;
		nextScreen = 0;
		// pressedKeys is seeded with the current millisecond clock here rather than left at zero.
		pressedKeys = System.currentTimeMillis();
		// The thread runs this object's run loop; instance and nextScreen are set before it starts
		// so the first frame sees them.
		new Thread(this).start();
	}

	/**
	 * Returns the existing instance and never constructs one, so it yields null until the
	 * constructor has run.
	 */
	private static Screen create() {
		return instance;
	}

	// Draws the left and right soft key labels along the bottom edge.
	private static void drawFrame(Graphics graphics, int topLabelIndex, int bottomLabelIndex) {
		int textY = 240 - font.getLineHeight(0) - 2;
		// Label index 40 paints frame 8 from bigFont at the left margin instead of text, index 46
		// leaves the left side empty, and any other value is looked up in strings and drawn at x =
		// 2.
		if (topLabelIndex == 40) {
			bigFont.paintFrame(graphics, 8, 0, 2, textY, 0, 0, 0);
		} else if (topLabelIndex != 46) {
			font.drawString(graphics, strings[topLabelIndex], 2, textY, 0);
		}
		// Width of the module behind frame 7 of bigFont, used to right-align that frame so its
		// right edge sits at x = 318; it is measured even when a text label is drawn instead.
		int keyWidth = bigFont.getModuleWidth(bigFont.getModuleIndex(7, 0));
		// The second argument mirrors the first on the right side: 41 paints frame 7, 46 draws
		// nothing, and any other value draws strings[index] anchored at x = 318.
		if (bottomLabelIndex == 41) {
			bigFont.paintFrame(graphics, 7, 0, 318 - keyWidth, textY, 0, 0, 0);
		} else if (bottomLabelIndex != 46) {
			font.drawString(graphics, strings[bottomLabelIndex], 318, textY, 8);
		}
	}

	public final void showNotify() {
		if (!running) {
			return;
		}
		// Restarts the ten-frame countdown that paint consumes on screen 43.
		introTimer = 10;
		needsRedraw = true;
		// Clearing running and gameStarted lets the loop thread resume painting on its next pass;
		// paused2 records that a show happened so hideNotify can react to it.
		running = false;
		paused2 = true;
		gameStarted = false;
		needsRedraw = true;
		// Drops any key state gathered before the canvas came back so stale presses do not reach
		// the first frame.
		clearAllKeys();
		hasBeenShown = true;
		// Screen 14 is the only one that touches DeviceInfo's pause flag here; hideNotify sets it
		// back to true on the same screen.
		if (nextScreen == 14) {
			DeviceInfo.setPaused(false);
		}
		// A failure while resuming sound is caught and discarded so the rest of the resume path is
		// already done and the canvas keeps running.
		try {
			resumeSound();
		} catch (Exception ex) {
			Exception caught = ex;
			ex.toString();
		}
	}

	/**
	 * Returns false during step 0 while animationState is 0 or 1, during steps 3 and 9, during
	 * step 11 until curtainFrame reaches 3, and during step 2 unless stage is 1; every other step
	 * returns true, so step 11 with curtainFrame 3 gives true.
	 */
	private static boolean canInterrupt() {
		if (currentStep == 0 && (animationState == 1 || animationState == 0)) {
			return false;
		}
		if (currentStep != 3 && currentStep != 9 && (currentStep != 11 || curtainFrame >= 3)) {
			if (currentStep == 2 && stage != 1) {
				return false;
			}
			return true;
		}
		return false;
	}

	public final void hideNotify() {
		// On screen 27, menuIndex becomes 1 when pendingState is one of 27, 25, 28, 334, 172 or
		// 537, and 0 for any other pending state.
		if (nextScreen == 27) {
			if (pendingState != 27 && pendingState != 25 && pendingState != 28 && pendingState != 334 && pendingState != 172
					&& pendingState != 537) {
				menuIndex = 0;
			} else {
				menuIndex = 1;
			}
		}
		// checkSoundCooldown is only attempted while bonusCount is exactly 0, and any exception
		// from it is discarded so stopAllSounds still runs.
		if (bonusCount == 0) {
			try {
				checkSoundCooldown();
			} catch (Exception ex) {
				Exception caught = ex;
				ex.toString();
			}
		}
		stopAllSounds();
		// Setting gameStarted makes the loop thread skip repaint until showNotify clears it again;
		// running is set so the next showNotify will act.
		gameStarted = true;
		running = true;
		// Only reacts if a show happened since the last hide, and never during steps 5 and 6;
		// clearing paused2 first means a repeated hide does not run these branches twice.
		if (paused2 && currentStep != 5 && currentStep != 6) {
			paused2 = false;
			// On screen 9, startGame is called and the method returns at once, but only when
			// canInterrupt allows it for the current step.
			if (nextScreen == 9 && canInterrupt()) {
				startGame();
				return;
			}
			// On screen 8 the menu resets to screen 19 with menuIndex 0 when menuAnimState is
			// above 4, or when it is 2 and buttonSpacing is 4 or 5; for example menuAnimState 2
			// with buttonSpacing 3 does nothing here.
			if (nextScreen == 8 && (menuAnimState > 4 || menuAnimState == 2 && buttonSpacing > 3 && buttonSpacing < 6)) {
				menuIndex = 0;
				nextScreen = 19;
				return;
			}
			if (nextScreen == 14) {
				DeviceInfo.setPaused(true);
			}
		}
	}

	public final void run() {
		// The loop only ends once inRecordEntry is set, so that flag is the one way to stop this
		// thread.
		while (!inRecordEntry) {
			Thread.yield();
			// While gameStarted is true the thread just yields without painting or waiting, so it
			// spins until showNotify clears the flag.
			if (gameStarted) {
				continue;
			}
			// Records the start of this frame; the wait below measures from here, so time spent in
			// paint counts against the 66 ms.
			lastInput2 = System.currentTimeMillis();
			try {
				// serviceRepaints blocks until the requested paint has finished, so game logic in
				// paint and this pacing never overlap.
				repaint();
				serviceRepaints();
				// wait out the rest of the 66 ms frame
				long elapsed;
				do {
					elapsed = System.currentTimeMillis() - lastInput2;
					Thread.yield();
				} while (elapsed >= 0L && elapsed < 66);
			} catch (Exception ex) {
				Exception caught = ex;
				ex.toString();
			}
		}
		// Runs only after the loop exits, and destroys the MIDlet unconditionally.
		GloftAPOAL.instance.destroyApp(true);
	}

	/**
	 * Synchronized on this canvas, so paint never overlaps other synchronized methods on the same
	 * instance.
	 */
	public final synchronized void paint(Graphics graphics) {
		try {
			// Key state is committed before updateScreen so every step of the frame sees the same
			// input snapshot.
			commitKeyState();
			updateScreen();
			// The idle check is skipped only while currentStep is 5; every other step runs it
			// before drawing.
			if (currentStep != 5) {
				checkIdleTimeout();
			}
			paintScreen(graphics);
			// On screen 43 with gameState 1, each paint lowers introTimer by one; once it reaches
			// 0, paint returns early and animTick stops advancing, so ten frames after showNotify
			// resets it to 10 the tick freezes on that screen.
			if (nextScreen == 43 && gameState == 1) {
				if (introTimer == 0) {
					return;
				}
				introTimer--;
			}
		} catch (Exception ex) {
			Throwable caught = ex;
			ex.toString();
			caught.printStackTrace();
		}
		// Skipped by the early return above, so the animation tick counts only frames that were
		// not stopped by the screen-43 countdown.
		animTick++;
	}

}
