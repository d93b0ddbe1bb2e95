/*
 * Acts as the game's full-screen canvas and frame loop, and keeps nearly all game, menu, audio,
 * save and resource state in static fields shared across the class. The constructor makes the
 * canvas current and queues run, which then re-queues itself through the display's serial-callback
 * queue, giving a repaint roughly every 50 ms until exiting is set. showNotify and hideNotify work
 * as a pair around visibility changes: hiding stops audio, remembers music to replay and may
 * redirect or pause the active screen, and showing restores input, unpauses and replays that
 * music. drawSoftKeys paints the two soft-key labels along the bottom of a 240 by 320 layout.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * A single instance is created and then reached through static state, and Runnable lets the same
 * object be handed to callSerially as its own per-frame callback.
 */
public final class DisplayState extends Canvas implements Runnable {
	/**
	 * Assigned only by the constructor, so getInstance returns null before the canvas is built.
	 */
	private static DisplayState instance;
	private static Display display;
	private static long startTime = 0L;
	/**
	 * showNotify replays a remembered music track only while this is true.
	 */
	private static boolean paused = false;
	private static String[] messages;
	private static int idleCounter = 0;
	/**
	 * hideNotify sets this to 0 or 1 on screen 27, and to 0 when it moves screen 8 to screen 19.
	 */
	private static int cursor = 0;
	private static int scrollOffset2 = 0;
	private static Random random = new Random();
	private static int cachedActionWidth = 2;
	private static int pageStep = 0;
	private static SpriteSheet textRenderer = null;
	/**
	 * Read during class initialisation, so the MIDlet instance must already exist when this class
	 * is first loaded; getAppProperty yields null if the attribute is absent.
	 */
	private static String appVersion = ((MIDlet) GloftAPOAL.instance).getAppProperty("MIDlet-Version");
	private static int difficultyLevel = 0;
	private static boolean hasImageSupport = false;
	private static boolean soundEnabled = false;
	private static boolean flagD = false;
	private static SpriteSheet activePanel = null;
	private SpriteSheet bigFont = null;
	private SpriteSheet introSprite = null;
	private static SpriteSheet hud = null;
	private static SpriteSheet hudLayer = null;
	private static SpriteSheet hbSprite = null;
	private static SpriteSheet backgroundImage = null;
	private static SpriteSheet panelSprite = null;
	private static SpriteAnimator activeSprite = null;
	private static SpriteAnimator bannerImage = null;
	private static SpriteAnimator overlayAnim = null;
	private static SpriteAnimator hintAnim = null;
	private static SpriteAnimator titleAnim = null;
	private static SpriteSheet backgroundSprite3 = null;
	private static SpriteSheet boardImageAlt = null;
	private static SpriteAnimator boardTiles = null;
	private static SpriteAnimator boardTilesAlt = null;
	private static SpriteSheet extraSprite1 = null;
	private static SpriteSheet barSprite = null;
	private static SpriteSheet femaleSecondSprite = null;
	private static SpriteSheet boardImage = null;
	private static SpriteSheet bodyListB = null;
	private static SpriteSheet titleBar = null;
	private static SpriteAnimator multiplayerAnim = null;
	private static SpriteSheet cursorSprite = null;
	private static SpriteSheet cursorImage = null;
	private static SpriteSheet iconSprite = null;
	private static SpriteAnimator scoreLeftAnim = null;
	private static SpriteAnimator scoreRightAnim = null;
	private static SpriteAnimator leftArrow = null;
	private static SpriteAnimator rightArrow = null;
	private static SpriteAnimator carTitle = null;
	private static SpriteAnimator bottomArrow = null;
	private static SpriteSheet mmSprite = null;
	private static SpriteSheet backSprite = null;
	private static SpriteSheet audienceSprite = null;
	private SpriteAnimator focusAnim = null;
	private static SpriteSheet arrowSprites = null;
	private SpriteAnimator selectionAnim = null;
	private static SpriteSheet buttonSprites = null;
	private static SpriteSheet cursorSprites = null;
	private SpriteSheet panelLeft = null;
	private SpriteSheet panelRight = null;
	/**
	 * Seven slots, all null until filled.
	 */
	private SpriteAnimator[] slotAnims = new SpriteAnimator[7];
	private static SpriteSheet cardSprite2 = null;
	private static SpriteSheet cardSprite3 = null;
	private static SpriteAnimator counterAnim = null;
	private static SpriteSheet cardSprite4 = null;
	private static SpriteSheet bannerPanel = null;
	private static SpriteAnimator congratsAnim = null;
	private static SpriteSheet resultSprite = null;
	private static SpriteAnimator confirmButton = null;
	private static int levelIndex = 1;
	private static boolean hasPendingRedraw = false;
	private static boolean isGameOver = false;
	private static int currentLevel3 = -1;
	private static int lastIndex = -1;
	private static int lastEnd = -1;
	private static int levelStep = 1;
	private static final int[] levelSizes;
	/**
	 * The final array levelSizes is created inside this initializer, so remaining starts at its
	 * first entry, 6.
	 */
	private static int remaining = (levelSizes = new int[] {6, 5, 4, 3, 1, 1, 1, 1, 1})[0];
	private static String loadedSection = null;
	private static String statusText = null;
	private static int stageLabelWidth = 0;
	private static int textWidth = 0;
	private static int idleTicks = 0;
	private static int rowY = 0;
	private static int selectedRow = 0;
	private static int menuState = 1;
	/**
	 * Starts true so the first showNotify passes its guard; hideNotify sets it back, making show
	 * and hide strictly alternate in effect.
	 */
	private boolean hidden = true;
	/**
	 * Set on each show and cleared by the next hide, so the pause and redirect logic in hideNotify
	 * runs at most once per shown period.
	 */
	private boolean hasShown = false;
	private static boolean exiting = false;
	/**
	 * Time at which the current frame started; run measures its 50 ms minimum against it.
	 */
	private long lastFrameTime = 0L;
	private static int frameCounter;
	public static int score;
	public static int screenHeight;
	private static int pendingAction = -1;
	private static int pendingSubAction = -1;
	private static int pendingTarget = -1;
	private static int menuY = -1;
	private static int menuChoice = -1;
	private static boolean gameStarted = false;
	private static long lastInputTime = 0L;
	/**
	 * 0 at construction; hideNotify and showNotify give special handling to 8, 9, 14, 19 and 27.
	 */
	private static int screenState = 0;
	private static int hoverIndex = -1;
	private static boolean cheatsEnabled = false;
	private static int counterA;
	private static int counterB;
	private static int counterC;
	private static int counterD;
	private static SpriteSheet menuSheet = null;
	private static SpriteAnimator gameMode = null;
	private static int[] sortOrder = {0, 1, 2, 3};
	private static int[] menuTextIds = {453, 450, 451, 452};
	private static int pendingTarget2 = -1;
	private static int[] levelSpriteIds;
	private static int[] costTable;
	private static int[] bonusSlots;
	private static int[] hintIds;
	private static byte[] binaryData;
	private static long totalScore;
	private static SpriteSheet[] bodySprites;
	private static int levelCount;
	private static int flashTimer;
	private static int pulseTimer;
	/**
	 * hideNotify skips all pause and redirect handling while this is 5 or 6.
	 */
	private static int gamePhase;
	private static int lastInput;
	private boolean pausedFlag = false;
	private static int modeLevel;
	private static boolean needsRedraw;
	private static int fadeAlpha;
	private static int cursorRow;
	private static int currentLevel;
	private static int turnCount;
	private static int rowCursor;
	private static int currentScore;
	private static int maxScore;
	private static boolean bonusRound;
	private boolean inputLocked = false;
	private static int bonusCount;
	private static int menuDepth;
	private static boolean animsDone;
	private static boolean slidingIn;
	private static int screenIndex;
	private static int menuIndex;
	private static int currentValue;
	private static boolean onLeftSide;
	private static boolean[] cardRevealed;
	private static boolean[] cellHidden;
	private static int[] cardValues;
	private static int[] cellLabelIndex;
	private static int[] tileLabels;
	private static int moveCounter;
	private static int deckSize;
	private static int rowIndex;
	private static int colIndex;
	/**
	 * Five rows alternating five and four columns, 23 cells in all.
	 */
	private static final int[][] tileLayout;
	private static int collisionCount;
	private int cellCount = 24;
	/**
	 * Sized to match cellCount and the other 24-entry cell arrays.
	 */
	private int[] cellOrder = new int[24];
	private int cellCursor = 0;
	private static boolean isFinal;
	private static int idleTimer;
	private static boolean musicOn;
	private int direction = 1;
	private int lastCell = -1;
	private static int scrollOffset;
	private static int bonusY;
	private boolean opening = false;
	private boolean closing = false;
	private int openStep = 0;
	private int openX = 0;
	private int openY = 0;
	private static int dialogType;
	private boolean dialogVisible = false;
	private static int cheatSlot;
	private static int cheatMask;
	private static int flashAlpha;
	private int flashStep = 0;
	private static long extraTimer;
	private static int coinsExtra;
	private static long bestTime;
	private static int bestCoinsExtra;
	private static int inventorySlot;
	private int stepCounter = 0;
	private static int stepSize;
	private static Player musicPlayer;
	private static Player soundPlayer;
	private static byte[][] soundBytes;
	/**
	 * Starts at -1; hideNotify only uses it as an index into soundDelays when it equals 0.
	 */
	private static int lastSubState;
	private static int soundId;
	private static long[] soundDelays;
	private static long musicStartMillis;
	private static long soundStartMillis;
	private static int musicLoops;
	/**
	 * Set by hideNotify when interrupted music should come back, consumed and reset to -1 by
	 * showNotify.
	 */
	private static int pendingMusicId;
	private static int bonusTimer;
	private static int screenBackup;
	private static int[] menuItems2;
	private static int clipX;
	private static int clipY;
	private static int clipW;
	private static int clipH;
	private static int alertCount;
	private static int alertsLeft;
	private static boolean fxEnabled;
	private static SpriteSheet bgSprite2;
	private static SpriteAnimator carouselWidget;
	private static SpriteSheet partnerLogoSprite;
	private static Image logoImage;
	private static boolean helpOpen;
	private static boolean confirmPending;
	private static int frameColor;
	private static int fillColor;
	private static int actionTimer;
	private static SpriteSheet sideSprite;
	private static SpriteSheet footerSprite;
	private static SpriteAnimator counterWidget;
	private static int bounceOffset;
	private static boolean bounceDown;
	private int bounceStep = 0;
	private static int[] fullMenuOrder;
	private int[] visibleMenu;
	private static int cursorMode;
	private static int cursorX;
	private static int scrollX;
	private static int scrollDirection;
	private int slideOffset = -160;
	private static int[] optionLabels;
	private static int[] soundLabels;
	private String[] wrappedLines;
	private int lineOffset = 0;
	private int lineCount = 0;
	private static int[] choiceTypes;
	private static boolean confirmed;
	private static boolean confirmed2;
	private static int[] hiScoresA;
	private static int[] hiScoresB;
	private static boolean cursorHidden;
	private static char cursorChar;
	private static String playerName;
	private static char[][] digitChars;
	private static int soundMode;
	private static int charSetIndex;
	private static int[] itemSlots;
	private static int caretTick;
	private static int caretSlot;
	private static int animTick;
	private static int insertPos;
	private static int[] menuIds;
	private static int itemWidth;
	private static int itemHeight;
	private static int smallWidth;
	private static int smallHeight;
	private static int marqueeX;
	private static RecordStore recordStore;
	private static int lastScore;
	private static boolean gameOver;
	private static boolean flagF;
	private static boolean flagG;
	private static int[] activeValues;
	private static int bestSeconds;
	private static int minRecentA;
	private static int bestHits;
	private static int comboBest;
	private static int bestRecord2;
	private static int minRecentC;
	private static int bestRecord3;
	private static int bossBest;
	private static String fullName;
	private static int nameLength;
	private static int saveSize;
	private static String sName;
	private static int[] backBuffer;
	private static int[] thresholds;
	private static int nextMenuState;
	private static int subState;
	private static int completedRows;
	private static int cursorRow2;
	private static int cursorCol;
	private static int cursorIndex;
	private static boolean isMultiplayer;
	private static boolean flagK;
	private static boolean flagI;
	private int repeatCount = 0;
	private static boolean isTutorial;
	private static int bestLevel;
	private static int currentLevel2;
	private static String player2Name;
	private static int altLocale;
	private static int colorA;
	private static int colorB;
	private static int colorC;
	private static int boardFrame;
	private static final int[] boardPattern;
	private int[] boardSlots;
	private static int boardScale;
	private int stepX = 1;
	private int stepY = 1;
	private int[] history = new int[6];
	private int historyCount = 0;
	private boolean choiceMade = false;
	private boolean choiceConfirmed = false;
	private boolean choicePending = false;
	private static int menuTarget;
	private boolean waitingInput = false;
	private int waitTicks = 0;
	private static int[] pathPoints;
	private boolean summaryShown = false;
	private int summaryTicks = 0;
	/**
	 * Twelve values in descending order, from 320000 down to 160000.
	 */
	private int[] prizeSteps = {320000, 280000, 250000, 220000, 210000, 200000, 190000, 180000, 175000, 170000, 165000, 160000};
	private boolean prizeDone = false;
	private static PlayerProfile profile;
	private static int resultPhase;
	private static int networkResult;
	private static int profileIndex;
	private static int profileCount;
	private static String[] profileNames;
	private static String[] profileValues;
	private static int messageIndex;
	private static int prevRow;
	private static int[] messageIds;
	private static int backScreen;
	private static int confirmScreen;
	private static int markerX;
	private static int markerY;
	private static String pendingName;
	private static int delayC;
	private static int delayD;
	private static int previousScreen;
	private static int saveNextScreen;
	private static boolean fromFirstLaunch;
	private static int delayE;
	private static String resourceName;
	private static String[] texts;
	private static String packName;
	private static InputStream dataStream;
	private static int bytesRead;
	private static int dataLength;
	private static int[] chunkOffsets;
	private static int chunkCount;
	private static short[] chunkStarts;
	private static int chunkIndex;
	private static int flagByte;
	private static boolean compressedFlag;
	private static int readCount;
	private static byte[] inputBuffer;
	private static int inputLength;
	private static long timeA;
	private static long timeB;
	private static byte[] outputBuffer;
	private static int inputPos;
	private static short[] probs;
	private static int outputPos;
	private static String encoding;
	private static byte[] stringData;
	private static int[] stringOffsets;
	private static String[] strings2;
	private static int[] fillPattern;
	private static CameraCapture camera;
	private static boolean dialogClosing;
	private static Image maskImage;
	private static int dialogMode;
	/**
	 * Reset to 10 on every effective showNotify.
	 */
	private int dialogTimeout = 10;
	private static int scrollOffsetX;
	private static int scrollOffsetY;
	private static int cursorX2;
	private static int cursorY;
	private static int[] bufferPixels;
	private static int colorIndex;
	private static int bodyIndex;
	private static int colorIndex2;
	private static int paintIndex;
	private static int wheelIndex;
	private int[] labelCounts = new int[6];
	private static final int[] itemIcons;
	private static final int[] itemLabelIds;
	private static byte[] configBytes;
	private static final int[] itemHintIds;
	private static final int[] bodyColorsA;
	private static final int[] bodyColorsB;
	private static final int[] paintColors;
	private static final int[] wheelColorsA;
	private static final int[] wheelColorsB;
	private static int cheatBuffer;
	private static int cheatModulus;
	private static boolean toggleA;
	private static boolean toggleB;
	private static boolean toggleC;
	private static boolean toggleD;
	private static boolean autoWin;

	static {
		int[] digits = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
		levelSpriteIds = new int[] {0, 2, 0, 3, 2, 1, 0, 4, 1, 0, 2, 0, 0, 1, 1, 2, 0, 5, 1, 1, 0, 0};
		// Ten ascending amounts, from 10000 to 6000000.
		costTable = new int[] {10000, 15000, 20000, 20000, 50000, 100000, 500000, 2000000, 5000000, 6000000};
		bonusSlots = new int[] {163, 165, 170, 169, 162, 164, 161, 166, 168, 167};
		hintIds = new int[] {441, 440, 449, 448, 446, 442, 444, 443, 447, 445, 439};
		// One byte per bonus slot, so its length always follows bonusSlots, which is ten here.
		binaryData = new byte[bonusSlots.length];
		totalScore = 0L;
		bodySprites = null;
		levelCount = 3;
		flashTimer = 0;
		pulseTimer = 2;
		gamePhase = 0;
		lastInput = 0;
		modeLevel = 0;
		needsRedraw = true;
		fadeAlpha = 0;
		cursorRow = 0;
		currentLevel = 0;
		turnCount = 1;
		rowCursor = -1;
		currentScore = 0;
		maxScore = 0;
		bonusRound = false;
		int[] paletteTable = {-16368765, -16233562, -16099394, -15767585, -16356105, -7269119, -6023424, -3924992,
				-2351360, -1367806, -3399168};
		bonusCount = 0;
		menuDepth = 0;
		animsDone = false;
		slidingIn = false;
		screenIndex = 0;
		menuIndex = 0;
		currentValue = 250000;
		onLeftSide = true;
		cardRevealed = new boolean[24];
		cellHidden = new boolean[24];
		cardValues = new int[24];
		cellLabelIndex = new int[24];
		// Twenty-four labels, one for each entry of the 24-cell arrays created just above.
		tileLabels = new int[] {1, 1, 5, 10, 15, 20, 50, 100, 250, 500, 1000, 5000, 10000, 15000, 20000, 25000, 30000,
				35000, 75000, 100000, 150000, 200000, 250000, 500000};
		moveCounter = 0;
		deckSize = 0;
		rowIndex = 0;
		colIndex = 0;
		tileLayout = new int[][] {{0, 0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0, 0}};
		collisionCount = 0;
		isFinal = true;
		idleTimer = 120;
		musicOn = true;
		scrollOffset = 129;
		bonusY = 227;
		int[] paletteTable2 = {-10717571, -2854831, -8031636, -14281714, -14143548, -11316112, -12860700, -278355,
				-10003331, -12051547, -658439, -12535944, -3813796, -2408174, -15142007, -15141919, -845764, -845584,
				-8496514, -3543932};
		dialogType = 0;
		cheatSlot = 40;
		cheatMask = -40;
		flashAlpha = 60;
		extraTimer = 0L;
		coinsExtra = 0;
		bestTime = 0L;
		bestCoinsExtra = 0;
		inventorySlot = 0;
		stepSize = 1;
		soundBytes = new byte[26][];
		lastSubState = -1;
		soundId = -1;
		// Durations in milliseconds; hideNotify compares the time since musicStartMillis against
		// the first entry, 32000.
		soundDelays = new long[] {32000L, 7000L, 8000L};
		musicStartMillis = 0L;
		soundStartMillis = 0L;
		musicLoops = -1;
		pendingMusicId = -1;
		bonusTimer = 0;
		screenBackup = 10;
		menuItems2 = new int[] {20, 21, 22, 23, 24};
		clipX = 0;
		clipY = 0;
		clipW = 0;
		clipH = 0;
		alertCount = -1;
		alertsLeft = 0;
		fxEnabled = true;
		bgSprite2 = null;
		carouselWidget = null;
		partnerLogoSprite = null;
		logoImage = null;
		helpOpen = false;
		confirmPending = true;
		frameColor = -1;
		fillColor = -30929;
		actionTimer = 0;
		sideSprite = null;
		footerSprite = null;
		counterWidget = null;
		bounceOffset = 0;
		bounceDown = false;
		fullMenuOrder = new int[] {1, 2, 3, 4, 8, 9, 10, 11, 12};
		cursorMode = 0;
		cursorX = 0;
		scrollX = 0;
		scrollDirection = 0;
		optionLabels = new int[] {13, 14};
		soundLabels = new int[] {18, 19};
		choiceTypes = new int[] {1, 3};
		confirmed = true;
		confirmed2 = true;
		hiScoresA = new int[20];
		hiScoresB = new int[20];
		cursorHidden = false;
		cursorChar = ' ';
		playerName = "";
		// Row k holds the characters tied to digit key k and ends with the digit itself, for
		// example row 7 is P, Q, R, S, 7 and row 1 is an underscore then 1.
		digitChars = new char[][] {{'0'}, {'_', '1'}, {'A', 'B', 'C', '2'}, {'D', 'E', 'F', '3'}, {'G', 'H', 'I', '4'},
				{'J', 'K', 'L', '5'}, {'M', 'N', 'O', '6'}, {'P', 'Q', 'R', 'S', '7'}, {'T', 'U', 'V', '8'},
				{'W', 'X', 'Y', 'Z', '9'}};
		soundMode = 1;
		charSetIndex = 0;
		itemSlots = new int[] {238, 239, 240, 241, 242, 243, 244, 245, 246, 247, 248, 249, 250, 251, 252, 253, 254, 255,
				256, 257, 258, 259, 260, 261};
		caretTick = 0;
		caretSlot = 0;
		animTick = 0;
		insertPos = -1;
		menuIds = new int[] {54, 55, 56, 47};
		itemWidth = -1;
		itemHeight = -1;
		smallWidth = -1;
		smallHeight = -1;
		marqueeX = 240;
		recordStore = null;
		lastScore = 0;
		gameOver = false;
		flagF = false;
		flagG = false;
		activeValues = new int[20];
		bestSeconds = 0;
		minRecentA = 0;
		bestHits = 0;
		comboBest = 0;
		bestRecord2 = 0;
		minRecentC = 0;
		bestRecord3 = 0;
		bossBest = 0;
		fullName = "";
		nameLength = 0;
		// Must run after binaryData exists because its length is part of the sum; with ten bonus
		// slots it gives 148 + 10 + 2 + 12 + 1 + 5 + 160 + 4 + 240 = 582 bytes.
		saveSize = 148 + 1 * binaryData.length + 2 + 12 + 1 + 5 + 160 + 4 + 240;
		sName = "APOAL_camera";
		int[][] groupSizes = {{1, 1}, {2, 1}, {2, 1}, {2, 2}, {3, 1}, {2, 1, 1}, {2, 2, 2}, {2, 2, 2}, {3, 2, 1},
				{3, 3, 1}, {3, 3, 1}, {2, 2, 1, 1}, {2, 2, 2, 2}, {3, 2, 2, 1}, {3, 2, 2, 1}, {3, 2, 2, 1},
				{3, 3, 2, 1}, {3, 3, 2, 1}, {3, 3, 3, 1}, {3, 3, 3, 2}};
		// Twenty values rising by 10000, from 15000 to 205000, the same count as hiScoresA and
		// hiScoresB.
		thresholds = new int[] {15000, 25000, 35000, 45000, 55000, 65000, 75000, 85000, 95000, 105000, 115000, 125000,
				135000, 145000, 155000, 165000, 175000, 185000, 195000, 205000};
		int[] barColors = {-14547914, -13433773, -12647833, -11795077, -11006837};
		int[] barShadows = {-15515765, -15184471, -15379523, -15180330, -14849812};
		int[] boxX = {0, 129, 0, 129};
		int[] boxY = {174, 174, 240, 240};
		int[] innerX = {5, 129, 5, 129};
		int[] textX = {10, 134, 10, 134};
		int[] textY = {179, 179, 245, 245};
		nextMenuState = 2;
		subState = 0;
		completedRows = 0;
		cursorRow2 = 0;
		cursorCol = 0;
		cursorIndex = 0;
		isMultiplayer = false;
		flagK = false;
		flagI = false;
		isTutorial = false;
		bestLevel = 0;
		currentLevel2 = 0;
		player2Name = "";
		altLocale = 0;
		colorA = 0;
		colorB = 0;
		colorC = 0;
		boardFrame = 0;
		// Thirty-two entries, each in the range 0 to 3.
		boardPattern = new int[] {0, 0, 0, 0, 2, 2, 1, 1, 2, 1, 0, 1, 1, 3, 0, 3, 0, 0, 0, 0, 2, 2, 1, 2, 1, 0, 0, 3, 2,
				3, 0, 1};
		boardScale = 1;
		menuTarget = 0;
		pathPoints = new int[60];
		profile = null;
		resultPhase = 0;
		networkResult = 0;
		profileIndex = 0;
		profileCount = 0;
		messageIndex = 0;
		prevRow = -1;
		messageIds = new int[] {312, 313};
		backScreen = 29;
		confirmScreen = 29;
		markerX = -666666;
		markerY = -666666;
		pendingName = "";
		delayC = 0;
		delayD = 0;
		previousScreen = 0;
		saveNextScreen = 0;
		fromFirstLaunch = false;
		delayE = 0;
		readCount = 0;
		encoding = "UTF-8";
		camera = null;
		dialogClosing = false;
		dialogMode = 0;
		scrollOffsetX = 0;
		scrollOffsetY = 0;
		cursorX2 = 0;
		cursorY = 0;
		bufferPixels = new int[3600];
		colorIndex = 0;
		bodyIndex = 0;
		colorIndex2 = 0;
		paintIndex = 0;
		wheelIndex = 0;
		// itemIcons, itemLabelIds and itemHintIds each hold six entries and are read in parallel
		// by item index.
		itemIcons = new int[] {21, 22, 23, 20, 24, 25};
		itemLabelIds = new int[] {326, 327, 328, 325, 329, 330};
		configBytes = new byte[5];
		itemHintIds = new int[] {321, 322, 323, 320, 324, 330};
		// The body, paint and wheel tables hold four, four and three entries, with each A table
		// paired with its B table at the same index.
		bodyColorsA = new int[] {6636987, 10688680, 9540661, 15111420};
		bodyColorsB = new int[] {12166855, 13533403, 11850115, 10397409};
		paintColors = new int[] {13067322, 11042944, 2432799, 9645349};
		wheelColorsA = new int[] {15967348, 7292735, 16244153};
		wheelColorsB = new int[] {16039036, 11366481, 16113593};
		toggleA = false;
		toggleB = false;
		toggleC = false;
		toggleD = false;
		autoWin = false;
		new StringBuffer(20);
	}

	/**
	 * The order matters: instance is stored before run can be called, setCurrent makes this canvas
	 * visible, and callSerially queues the first run, which starts the frame loop.
	 */
	public DisplayState() {
		((Canvas) this).setFullScreenMode(true);
		instance = this;
		screenState = 0;
		startTime = System.currentTimeMillis();
		(display = Display.getDisplay(GloftAPOAL.instance)).setCurrent(this);
		display.callSerially(this);
	}

	/**
	 * Returns the instance stored by the constructor.
	 */
	private static DisplayState getInstance() {
		return instance;
	}

	// Label 40 (left) and 41 (right) are drawn as icons, 46 leaves the key empty.
	private static void drawSoftKeys(Graphics graphics, int leftLabel, int rightLabel) {
		int keyY = 320 - textRenderer.getLineHeight(0) - 2;
		if (leftLabel == 40) {
			iconSprite.paintFrame(graphics, 8, 0, 2, keyY, 0, 0, 0);
		} else if (leftLabel != 46) {
			textRenderer.drawString(graphics, texts[leftLabel], 2, keyY, 0);
		}
		// Frame 7's width is only needed to right-align the right-hand icon so that it ends at x
		// 238, which is the same x used for right-hand text.
		int iconWidth = iconSprite.getFrameWidth(iconSprite.getFrame(7, 0));
		if (rightLabel == 41) {
			iconSprite.paintFrame(graphics, 7, 0, 238 - iconWidth, keyY, 0, 0, 0);
			// The icon replaces any text, so the method stops here.
			return;
		}
		if (rightLabel != 46) {
			textRenderer.drawString(graphics, texts[rightLabel], 238, keyY, 8);
		}
	}

	/**
	 * Without the hidden guard, a repeated show with no hide in between would clear keys and
	 * replay music a second time.
	 */
	public final void showNotify() {
		if (!hidden) {
			return;
		}

		dialogTimeout = 10;
		isFinal = true;
		hidden = false;
		hasShown = true;

		isFinal = true;
		// Clearing keys drops any press held across the hide, so it does not act on the new
		// screen.
		clearKeys();
		dialogClosing = true;
		// Undoes the pause that hideNotify applies to screen 14.
		if (screenState == 14) {
			ButtonHelper.setPaused(false);
		}
		
		try {
			// Music comes back only if hideNotify recorded a track and paused is true. The id is
			// reset afterwards so the track plays only once.
			if (pendingMusicId >= 0 && paused) {
				playMusic(pendingMusicId, musicLoops);
				pendingMusicId = -1;
			}
		} catch (Exception ex) {
			// A playback failure is swallowed, and pendingMusicId is left unchanged because the
			// reset is skipped.
			ex.toString();
			return;
		} 
	}

	/**
	 * Runs on every hide, even when hasShown is false: it records music to replay, stops and
	 * releases audio and sets hidden. The screen-specific pause or redirect only happens once per
	 * shown period, and never while gamePhase is 5 or 6.
	 */
	public final void hideNotify() {
		if (screenState == 27) {
			// On screen 27 the cursor is placed on 1 for this fixed set of menuChoice values and
			// on 0 for any other.
			if ((menuChoice == 27) || (menuChoice == 25) || (menuChoice == 28) || (menuChoice == 334)
					|| (menuChoice == 172) || (menuChoice == 533)) {
				cursor = 1;
			} else {
				cursor = 0;
			}
		}
		try {
			if (lastSubState == 0) {
				// For example, if track 0 started 10000 ms ago, 10000 < 32000, so it is marked for
				// replay; a track that ran past 32 s is not.
				if (lastSubState == 0 && (System.currentTimeMillis() - musicStartMillis) < soundDelays[lastSubState]) {
					pendingMusicId = lastSubState;
				}
			}
		} catch (Exception ex) {
			ex.toString();
		}
		// Audio is stopped and released before the canvas counts as hidden, so nothing keeps
		// playing while hidden.
		stopAllAudio();
		releaseAudio();
		hidden = true;

		if ((hasShown) && (gamePhase != 5) && (gamePhase != 6)) {
			hasShown = false;

			boolean gamePlayingBranch = false;
			if (screenState == 9) {
				// Screen 9 counts as live play when gamePhase is nonzero or modeLevel is neither 0
				// nor 1.
				if ((gamePhase != 0) || ((modeLevel != 1) && (modeLevel != 0))) {
					gamePlayingBranch = true;
					// Phases 3 and 9, phase 11 below level 3, and phase 2 with levelIndex other
					// than 1 are excluded, so resumeGame is not called for them.
					if ((gamePhase == 3) || (gamePhase == 9) || ((gamePhase == 11) && (currentLevel < 3))) {
						gamePlayingBranch = false;
					}
					else if ((gamePhase == 2) && (levelIndex != 1))
						gamePlayingBranch = false;
				}
				if (gamePlayingBranch) {
					resumeGame();
					return;
				}
			} else if ((screenState == 8) && ((
				nextMenuState > 4)
				|| ((nextMenuState == 2) && (subState > 3) &&
				(subState < 6)))) {
				cursor = 0;
				screenState = 19;
				return;
			}
			// Screen 14 is paused here and unpaused in showNotify.
			if (screenState == 14) {
				ButtonHelper.setPaused(true);
			}
			return;
		}
	}

	/**
	 * Each call repaints, then queues itself again before waiting, so the display runs the next
	 * frame after this one returns. Once exiting is true, nothing is re-queued and the app is
	 * destroyed.
	 */
	public final void run() {
	    if (!exiting) {
	      lastFrameTime = System.currentTimeMillis();

	      try {
	        ((Canvas)this).repaint();
	        display.callSerially(this);

	        // hold each frame for at least 50 ms
	        long elapsed;
	        do
	        {
	          elapsed = System.currentTimeMillis() - lastFrameTime;
	          Thread.yield();
	        }
	        while ((elapsed >= 0L) && (elapsed < 50L));
	        return;
	      } catch (Exception ex) {
				// Exceptions end this frame quietly.
				ex.toString();
				return;
		  }
	    }
	    // Reached only when exiting is set, and passes true so the app is destroyed
	    // unconditionally.
	    GloftAPOAL.instance.destroyApp(true);
	}


}
