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
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import java.io.ByteArrayInputStream;
import javax.microedition.media.Manager;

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
	public static SpriteAnimator waitingAnim = null;
	public static SpriteAnimator leftButtonAnim = null;
	public static SpriteAnimator rightButtonAnim = null;
	public static SpriteSheet backgroundSprites = null;
	public static SpriteSheet boardSprite = null;
	public static SpriteAnimator easyList = null;
	public static SpriteAnimator hardList = null;
	public static SpriteSheet borderSprites = null;
	public static SpriteSheet boardSprites = null;
	public static SpriteSheet flagSprite = null;
	public static SpriteSheet bannerPanel = null;
	public static SpriteSheet bannerSprite = null;
	public static SpriteSheet bottomSprite2 = null;
	public static SpriteAnimator cursorSprite = null;
	public static SpriteSheet backPanel = null;
	public static SpriteSheet arrowSprites = null;
	public static SpriteSheet frameSprite = null;
	public static SpriteAnimator animator = null;
	public static SpriteAnimator medalAnimB = null;
	public static SpriteAnimator leftArrow = null;
	public static SpriteAnimator medalAnimD = null;
	public static SpriteAnimator mainMenuList = null;
	public static SpriteAnimator downArrow = null;
	public static SpriteSheet bannerPainter = null;
	public static SpriteSheet dialogPanel = null;
	public static SpriteSheet audienceSprite = null;
	private SpriteAnimator audienceAnim = null;
	private static SpriteSheet digitSprite = null;
	private static SpriteSheet bottomSprite = null;
	private SpriteSheet digitFont = null;
	private SpriteSheet infoSprite2 = null;
	/**
	 * Seven slots, the same length as the seven-entry position and step arrays below.
	 */
	private SpriteAnimator[] cells = new SpriteAnimator[7];
	private static SpriteSheet hudSprite = null;
	private static SpriteSheet bgSprite = null;
	private static SpriteAnimator coachBoardAnim = null;
	private static SpriteSheet spritePainter = null;
	private static SpriteSheet hudPainter = null;
	private static SpriteAnimator congratsAnim = null;
	private static SpriteSheet infoSprite = null;
	private static SpriteAnimator cheerAnim = null;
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
	public static int savedCursorRow = -1;
	public static int savedFirstVisibleRow = -1;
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
	public static SpriteAnimator[] effects = new SpriteAnimator[64];
	public static int eventCounter = 0;
	private static SpriteSheet barFont = null;
	private static SpriteAnimator cursorSprite2 = null;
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
	public static int bestOffer = 0;
	public static boolean replayFlag = false;
	public boolean overlayShown = false;
	public static int panelHeight;
	public static int difficulty;
	public static boolean roundOver;
	public static boolean paused2;
	public static int slideSpeed;
	private static int hostAnimId;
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
	private static int gridCol;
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
	private static int offerCount;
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
	public static SpriteAnimator bgRenderer;
	public static SpriteSheet logoSprite;
	public static Image iconImage;
	public static boolean keyReady;
	private static int progressColor;
	private static int progressFill;
	private static int bestRun;
	public static SpriteSheet mainTitleSprite;
	public static SpriteSheet backdrop;
	public static SpriteAnimator loadingAnim;
	public static int chartOffset;
	public static boolean shakeDirection;
	public int animOffset = 0;
	public static final int[] menuEntries;
	public static boolean menuChanged;
	public int[] activeEntries;
	public static int firstVisibleRow;
	public static int cursorRow;
	public static int scrollX;
	public static int scrollDirection;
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
	public static int smallWidth;
	public static int smallHeight;
	public static int marqueeX;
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
	public static int completedCount;
	public static int careerRow;
	public static int careerCol;
	public static int cursorIndex;
	public static boolean cheatEnabled;
	public static boolean careerMode;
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
	public static SessionState playerLink;
	public static int networkResult;
	public static int requestState;
	public static int entryCount;
	public static int scrollTop;
	public static String[] recordLabels;
	public static String[] recordScores;
	public static int levelIndex2;
	public static int optionSaved;
	public static final int[] extraIds;
	public static int backScreen;
	public static int errorReturnScreen;
	public static int playerScore;
	public static int playerRank;
	public static String nameBuffer;
	public static int cancelScreen;
	public static int successScreen;
	public static int saveReturnScreen;
	public static int savedSuccessScreen;
	public static boolean isGuest;
	public static int submitDoneScreen;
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
	public static long range;
	public static long code;
	public static byte[] outputBuffer;
	public static int inputPos;
	private static short[] probs;
	public static int stringCount;
	public static String stringCharset;
	private static byte[] stringData;
	private static int[] stringOffsets;
	private static String[] stringCache;
	private static int[] fillBuffer;
	public static CameraCapture cameraCapture;
	public static boolean loading;
	public static Image maskImage;
	public static int cameraStep;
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
	public static int cheatBuffer;
	public static int cheatModulus;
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
			frameSprite.drawModuleAnchored(graphics, 8, 0, 2, baseY, 0, 0, 0);
		} else if (leftIndex != 46) {
			font.drawString(graphics, strings[leftIndex], 2, baseY, 0);
		}
		// Width of the frame that animation 7 shows first, used to place that icon so its right edge lands at
		// x 238.
		int rightWidth = frameSprite.getAnchorX(frameSprite.getModuleIndex(7, 0));
		if (rightIndex == 41) {
			frameSprite.drawModuleAnchored(graphics, 7, 0, 238 - rightWidth, baseY, 0, 0, 0);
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
                BannerHost.setPaused(false);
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
            BannerHost.setPaused(true);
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
		hostAnimId = 0;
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
		gridCol = 0;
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
		offerCount = 1;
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
		firstVisibleRow = 0;
		cursorRow = 0;
		scrollX = 0;
		scrollDirection = 0;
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
		smallWidth = -1;
		smallHeight = -1;
		marqueeX = 240;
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
		completedCount = 0;
		careerRow = 0;
		careerCol = 0;
		cursorIndex = 0;
		cheatEnabled = false;
		careerMode = false;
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
		networkResult = 0;
		requestState = 0;
		entryCount = 0;
		scrollTop = 0;
		levelIndex2 = 0;
		optionSaved = -1;
		extraIds = new int[] { 312, 313 };
		backScreen = 29;
		errorReturnScreen = 29;
		playerScore = -666666;
		playerRank = -666666;
		nameBuffer = "";
		cancelScreen = 0;
		successScreen = 0;
		saveReturnScreen = 0;
		savedSuccessScreen = 0;
		isGuest = false;
		submitDoneScreen = 0;
		bytesRead = 0;
		stringCharset = "UTF-8";
		cameraCapture = null;
		loading = false;
		cameraStep = 0;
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

    /*
     * Drives the game's screens from one canvas: each paint call first turns the key state gathered by
     * keyPressed and keyReleased into per-frame bitmasks, then runs the logic for the current screen
     * number, then draws that screen, then steps the registered animations. The screen number
     * screenState selects both the input handler in updateState2 and the painter in drawFrame. It
     * changes only through setScreen, through the confirmation dialog entered with pushScreen and left
     * with popScreen, or by direct assignment. Nearly all state is static and shared between these
     * handlers, so a screen's handler and its painter read the same selection, saved-return and score
     * fields.
     */
    /**
     * Runs one complete frame per repaint. Keys are sampled first so that every handler sees the
     * same edge masks, the logic runs before drawing so that the frame shows the state after
     * input, and animations step last. Any exception is printed and swallowed, so one failing
     * frame does not stop later repaints. On screen 43 with cameraStep equal to 1, closeCountdown
     * allows ten more full frames; after that the early return skips updateSprites and also the
     * frameCounter increment, because the return leaves the method before that line.
     */
    public final synchronized void paint(Graphics g)
    {
        try
        {
            updateKeys();

            // Logic must come before checkSplash and drawing, since handlers may change
            // screenState within this frame.
            updateState2();

            if (screenMode != 5)
            {
                checkSplash();
            }

            drawFrame(g);

            // Counts down the frames left on this screen; once closeCountdown reaches 0 every
            // later frame returns here without stepping animations.
            if (screenState == 43 && cameraStep == 1)
            {
                if (closeCountdown == 0)
                {
                    return;
                }

                closeCountdown--;
            }

            updateSprites();
        }
        catch (Exception ex)
        {
            ex.toString();
            ex.printStackTrace();
        }

        // Counts frames that ran to the end; frames ending in the early return above are not
        // counted.
        frameCounter++;
    }

    /**
     * Dispatches painting based on the current screen state.
     *
     * @param g the graphics context
     */
    private void drawFrame(Graphics g)
    {
        // Screen numbers that have no case here, such as 5, 10 and 13, paint nothing in this
        // frame.
        switch (screenState)
        {
            case 0:
                paintOverlay(g);
                break;
            case 1:
                drawCountdown(g);
                break;
            case 2:
                paintInfoPage(g, 62);
                break;
            case 3:
                paintBackdrop(g);
                break;
            case 4:
                paintInfoPage(g, 61);
                break;
            case 6:
                paintPrompt(g);
                break;
            case 7:
                drawOptionList(g);
                break;
            case 8:
                paintByState(g);
                break;
            case 9:
                paintScreen(g);
                break;
            case 11:
                drawCourseSelect(g);
                break;
            case 12:
                // Screen 12 has two views, chosen by the per-instance lastY: 0 shows drawResults,
                // any other value shows drawChart.
                if (lastY == 0)
                {
                    drawResults(g);
                }
                else
                {
                    drawChart(g);
                }

                break;
            case 14:
                // This screen reads its game keys inside the draw step, because updateState2 has
                // no case for 14.
                handleGameKeys();
                BannerHost.draw(g);
                break;
            case 15:
                drawVersionText(g);
                break;
            case 16:
                drawStage(g);
                break;
            case 17:
                drawNameEntryMenu(g);
                break;
            case 18:
                paintStartup(g);
                break;
            case 19:
                drawResult(g);
                break;
            case 21:
                drawChoiceMenu(g);
                break;
            case 22:
                drawPagedText(g);
                break;
            case 23:
                drawHelpPage(g);
                break;
            case 24:
                drawNextLevel(g);
                break;
            case 25:
                drawTimedReset(g);
                break;
            case 27:
                drawMenu2(g);
                break;
            case 28:
            case 36:
                drawLevelSelect(g);
                break;
            case 29:
                drawScore(g);
                break;
            case 30:
                paintSelection(g);
                break;
            case 31:
                drawWaiting(g);
                break;
            case 32:
                drawListLoading(g);
                break;
            case 34:
                drawSaving(g);
                break;
            case 37:
                drawNameEntry(g);
                break;
            case 39:
                drawWaiting(g);
                break;
            case 43:
                paintState(g);
                break;
            case 44:
                paintCharacterSelect(g);
                break;
            case 45:
                paintLevelSelect(g);
                break;

            default:
                break;
        }

        // Runs after every screen's painter, including screens that paint nothing.
        handleSoundKey();
    }

    /**
     * Every screen change goes through this method unless a caller assigns screenState directly. It
     * clears the per-screen tick count and the selection and sets dirty. Screen 7 starts with
     * cursorRow 0 and firstVisibleRow 1. Screen 45 restores the last score-list position: a value
     * below 7 goes into cursorRow, and anything larger goes into firstVisibleRow with cursorRow at
     * 0. For example, a slotCountX of 9 gives selectedIndex 9, cursorRow 0 and firstVisibleRow 9.
     */
    private static void setScreen(int next)
    {
        bestRun = 0;
        selectedIndex = 0;
        screenState = next;
        dirty = true;

        if (next == 7)
        {
            cursorRow = 0;
            firstVisibleRow = 1;
        }
        else if (next == 45)
        {
            selectedIndex = slotCountX;

            if (selectedIndex < 7)
            {
                cursorRow = selectedIndex;
                firstVisibleRow = 0;

                return;
            }
            else
            {
                cursorRow = 0;
                firstVisibleRow = selectedIndex;

                return;
            }
        }
    }

    /**
     * Clears the whole 240 by 320 screen to white; every layout in this class assumes that size
     * and its centre at 120, 160.
     */
    private static void drawHud(Graphics g)
    {
        g.setColor(0xffffff);
        g.fillRect(0, 0, 240, 320);
    }

    /**
     * Clears the whole screen to black; each sprite painter below falls back to it when its sprite
     * has not been loaded.
     */
    private static void drawMenu(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
    }

    private static void drawBackground(Graphics g)
    {
        if (bannerPainter != null)
        {
            bannerPainter.drawModuleAnchored(g, 0, 0, 120 , 160, 0, 0, 0);
        }
        else
        {
            drawMenu(g);
        }
    }

    private static void drawBackdrop(Graphics g)
    {
        drawBackground(g);
    }

    /**
     * Draws text horizontally centred at x 120 using anchor value 1.
     */
    private static void drawCenteredText(Graphics g, String s, int y)
    {
        font.drawString(g, s, 120, y, 1);
    }

    private static void drawOverlay(Graphics g)
    {
        if (audienceSprite != null)
        {
            audienceSprite.drawModuleAnchored(g, 3, 0, 0, 0, 0, 0, 0);
        }
        else
        {
            drawMenu(g);
        }
    }

    private static void drawLoading(Graphics g)
    {
        if (audienceSprite != null)
        {
            audienceSprite.drawModuleAnchored(g, 4, 0, 0, 0, 0, 0, 0);
        }
        else
        {
            drawMenu(g);
        }
    }

    private static void drawOverlayAlt(Graphics g)
    {
        drawOverlay(g);
    }

    private static void drawFrame2(Graphics g)
    {
        if (menuSprite != null)
        {
            menuSprite.drawModuleAnchored(g, 0, 0, 120 , 160, 0, 0, 0);
        }
        else
        {
            drawMenu(g);
        }
    }

    /**
     * Unlike the painters around it, this has no null check, so hudSprite2 must be loaded before
     * it is called.
     */
    private static void drawBoard(Graphics g)
    {
        hudSprite2.drawFrame(g, 0, 120 , 160, 0, 0, 0);
    }

    private static void drawPanel(Graphics g)
    {
        if (dialogPanel != null)
        {
            dialogPanel.drawModuleAnchored(g, 0, 0, 120, 160, 0, 0, 0);
        }
        else
        {
            drawMenu(g);
        }
    }

    private static void drawFrameBg(Graphics g)
    {
        if (menuSprite != null)
        {
            menuSprite.drawModuleAnchored(g, 0, 0, 120 , 160, 0, 0, 0);
        }
        else
        {
            drawMenu(g);
        }
    }

    /**
     * Opens the two-button confirmation dialog (screen 27) that asks the question in
     * strings[option]. Before switching, it saves everything that popScreen and advance need to
     * return: the target screen, screenMode, selection, cursorRow and firstVisibleRow. It does
     * nothing if either argument is negative. Options 27, 25, 28, 334, 172 and 533 start with the
     * second button highlighted, and every other option starts on the first.
     */
    private static void pushScreen(int next, int option)
    {
        if (next >= 0 && option >= 0)
        {
            screenState = 27;
            pendingScreen = next;
            savedSubState = screenMode;
            pendingOption = option;
            savedIndex = selectedIndex;
            savedCursorRow = cursorRow;
            savedFirstVisibleRow = firstVisibleRow;

            if (pendingOption == 27 || pendingOption == 25 || pendingOption == 28 || pendingOption == 334 || pendingOption == 172 || pendingOption == 533)
            {
                selectedIndex = 1;
            }
            else
            {
                selectedIndex = 0;
            }
        }
    }

    /**
     * Restores the selection and the two bonus values that pushScreen saved, then marks the saved
     * bonus slots as empty (-1). It must run after setScreen, because setScreen zeroes
     * selectedIndex.
     */
    private static void popScreen()
    {
        selectedIndex = savedIndex;
        cursorRow = savedCursorRow;
        firstVisibleRow = savedFirstVisibleRow;
        savedIndex = 0;

        savedCursorRow = -1;
        savedFirstVisibleRow = -1;
    }

    /**
     * Input handler for the confirmation dialog. Up or down toggles between the two buttons.
     * Confirming then runs the action for pendingOption that belongs to the chosen button, so
     * selectedIndex 0 and 1 mean different things for each option. After either branch,
     * pendingScreen and savedSubState are reset to -1. Those fields are read inside the switch
     * first, so the reset must stay after it.
     */
    private void advance()
    {
        // up or key 2, down or key 8
        if (isKeyHeld(1028, false) || isKeyHeld(2304, false))
        {
            // With only two buttons, any vertical press swaps the selection.
            selectedIndex = (selectedIndex == 0) ? 1 : 0;
            playSfx(23);
        }

        // soft key, fire or key 5
        if (isKeyHeld(49184, false))
        {
            playSfx(24);

            if (selectedIndex == 0)
            {
                switch (pendingOption)
                {
                    case 230:
                    {
                        resetState();
                        setScreen(9);
                        setPlayer(0);

                        break;
                    }

                    case 27:
                    {
                        soundOn = true;
                        setScreen(6);

                        break;
                    }

                    case 25:
                    {

                        quitting = true;

                        releaseChannelA();

                        break;
                    }

                    case 28:
                    {
                        setScreen(18);

                        cheatEnabled = false;
                        careerMode = false;

                        introStep = 1;

                        findEmptySlot();


                        needsRefresh = true;

                        playSfx(24);

                        break;
                    }

                    case 172:
                    {
                        // Moves itemLevels[3] out of bestScore3 and adds the value of the slot at
                        // offsetIndex to totalScore, capping the total at 2,000,000,000. For
                        // example, with rotation 8 the flag entry changed is (8 + 3) % 10 = 1.
                        bestScore3 -= itemLevels[3];

                        totalScore += itemLevels[offsetIndex];

                        if (totalScore > 2000000000L)
                        {
                            totalScore = 2000000000L;
                        }

                        bitFlags[(rotation + 3) % digitIndices.length]++;

                        transferRecords(true);

                        setScreen(pendingScreen);

                        stopAllAudio();

                        playSfx(22);

                        break;
                    }

                    case 331:
                    {
                        transferRecords(true);

                        maskImage = null;

                        System.gc();

                        setScreen(29);

                        playSoundWithLoop(8, -1);

                        break;
                    }

                    case 533:
                    {
                        cameraStep = 0;

                        setScreen(43);

                        playSfx(24);

                        break;
                    }

                    case 309:
                    {
                        // The full typed name is kept in savedName and passed to playerLink, but
                        // the displayed playerName is cut to its first 7 characters.
                        savedName = nameBuffer;

                        transferRecords(true);

                        playerName = nameBuffer;

                        if (playerName.length() > 7)
                        {
                            playerName = playerName.substring(0, 7);
                        }

                        if (hasPendingKey)
                        {
                            playerLink.setMessage(nameBuffer);
                        }

                        if (isGuest)
                        {
                            changeScreen(39);
                        }
                        else
                        {
                            changeScreen(31);
                            messageText = strings[297];
                        }

                        playSfx(24);

                        break;
                    }

                    case 316:
                    {
                        changeScreen(pendingScreen);

                        playSfx(24);

                        break;
                    }

                    case 438:
                    {
                        // The action runs only when cheatUsed is already set; otherwise confirming
                        // does nothing except clear the pending fields below.
                        if (cheatUsed)
                        {
                            resetState();

                            cheatUsed = true;

                            setScreen(9);

                            playSound(1);

                            setPlayer(13);

                            pickTheme();
                        }

                        break;

                    }

                    case 334:
                    {
                        setScreen(25);

                        playSfx(24);

                        break;
                    }
                }
            }
            else if (selectedIndex == 1)
            {
                switch (pendingOption)
                {
                    case 230:
                    {
                        setScreen(18);

                        playSfx(24);

                        break;
                    }

                    case 27:
                    {
                        soundOn = false;
                        setScreen(6);

                        break;
                    }

                    case 25:
                    {
                        // Returns to the screen that opened the dialog. For screen 7, the saved
                        // values are overwritten before popScreen, so the return restores selection
                        // 0, cursorRow 0 and firstVisibleRow 1, which is the same state
                        // setScreen(7) sets.
                        setScreen(pendingScreen);

                        if (pendingScreen == 9)
                        {
                            screenMode = savedSubState;
                        }

                        if (pendingScreen == 7)
                        {
                            savedIndex = 0;
                            savedCursorRow = 0;
                            savedFirstVisibleRow = 1;
                        }

                        playSfx(24);

                        popScreen();

                        break;
                    }

                    case 28:
                    {
                        // Assigns the screen directly, so unlike setScreen this keeps bestRun
                        // and the dirty flag as they were. When not coming from help, screenMode 5
                        // also makes paint skip checkSplash.
                        screenState = pendingScreen;

                        if (!cheatEnabled)
                        {
                            screenMode = 5;
                        }

                        popScreen();

                        playSfx(24);

                        break;
                    }

                    case 172:
                    {
                        setScreen(pendingScreen);

                        playSfx(24);

                        break;
                    }

                    case 331:
                    {
                        setScreen(44);

                        playSfx(24);

                        break;
                    }

                    case 533:
                    {
                        setScreen(44);

                        // Each refusal moves menuIndex2 to the next of six values, 0 through 5,
                        // wrapping from 5 back to 0, before the selection indices are reloaded.
                        menuIndex2++;

                        if (menuIndex2 >= 6)
                        {
                            menuIndex2 = 0;
                        }

                        loadSelectionIndices();

                        playSfx(24);

                        break;
                    }

                    case 309:
                    {
                        changeScreen(37);

                        playSfx(24);

                        break;
                    }

                    case 316:
                    {
                        // errorReturnScreen holds the screen to return to. Screen 36 also gets
                        // levelIndex2 restored from optionSaved and is entered through
                        // changeScreen rather than setScreen.
                        if (errorReturnScreen == 36)
                        {
                            levelIndex2 = optionSaved;

                            changeScreen(errorReturnScreen);
                        }
                        else
                        {
                            setScreen(errorReturnScreen);
                        }

                        playSfx(24);

                        break;
                    }

                    case 438:
                    {
                        setScreen(18);

                        playSfx(24);

                        break;
                    }

                    case 334:
                    {
                        setScreen(pendingScreen);

                        popScreen();

                        playSfx(24);

                        break;
                    }
                }
            }

            savedSubState = -1;
            pendingScreen = -1;
        }
    }

    /**
     * Paints the confirmation dialog: a bordered box from x 16 to 224 and y 80 to 180 holding the
     * wrapped question text, then two stacked buttons below it. Each drawTiledImage call is
     * preceded by a fillRecord call. The first four calls draw 1-pixel strips along the top,
     * bottom, left and right edges. The fifth, with a different fillRecord value, fills the 208 by
     * 98 interior.
     */
    private static void drawMenu2(Graphics graphics)
    {
        drawBackground(graphics);

        drawTopBar(graphics);

        fillRecord(0x7fffffff);
        drawTiledImage(graphics, 16, 80, 208, 1);

        fillRecord(0x7fffffff);
        drawTiledImage(graphics, 16, 179, 208, 1);

        fillRecord(0x7fffffff);
        drawTiledImage(graphics, 15, 80, 1, 100);

        fillRecord(0x7fffffff);
        drawTiledImage(graphics, 224, 80, 1, 100);

        fillRecord(2130706432);
        drawTiledImage(graphics, 16, 81, 208, 98);

        if (pendingOption >= 0)
        {
            String text = strings[pendingOption];

            // Option 309 shows two names: every "$$$" in the question is replaced by playerName,
            // strings[310] is then appended, and the "$$$" brought in by that text is replaced by
            // nameBuffer.
            if (pendingOption == 309)
            {
                text = replaceAll(text, "$$$", playerName);
                text = new StringBuffer().append(text).append(strings[310]).toString();
                text = replaceAll(text, "$$$", nameBuffer);
            }

            // Wrapped to a 210-pixel width so the text fits inside the 208-pixel interior.
            text = font.wrapString(text, 210);

            font.setFrame(3);
            font.drawMultilineString(graphics, text, 122, 130, 3, 0, text.length());
            font.setFrame(0);
        }

        int モジュール幅 = frameSprite.getAnchorX(frameSprite.getModuleIndex(3, 0));
        int モジュール高さ = frameSprite.getAnchorY(frameSprite.getModuleIndex(3, 0));

        for (int i = 0; i < 2; i++)
        {
            // Buttons are spaced by their own height plus 15; for a module height of 20, the two
            // rows sit at y 200 and 235.
            int y = 200 + i * (15 + モジュール高さ);

            if (i == selectedIndex)
            {
                drawButtons(graphics, y, モジュール幅, モジュール高さ);
                frameSprite.drawModuleAnchored(graphics, 4, 0, 120, y, 0, 0, 0);
            }
            else
            {
                frameSprite.drawModuleAnchored(graphics, 3, 0, 120, y, 0, 0, 0);
            }

            if (i == 0)
            {
                // Labels are drawn at half the button height, so they appear vertically centred on
                // each button.
                font.drawString(graphics, strings[47], 120, y + (モジュール高さ >> 1), 3);
            }
            else
            {
                font.drawString(graphics, strings[48], 120, y + (モジュール高さ >> 1), 3);
            }
        }

        drawSoftKeys(graphics, 40, 46);
    }

    /**
     * Per-frame logic for the current screen. Screens 3, 2 and 4 form a timed sequence that runs
     * in that order, each lasting 32 frames, because the post-increment tests the old value and
     * only the value 31 passes. The sequence ends at screen 5, which at once opens the dialog for
     * option 27 and returns to 5; that choice sets soundOn and goes to screen 6. prevScreenState
     * is updated only after the switch, so handlers can still compare against the previous frame's
     * screen.
     */
    private void updateState2()
    {
        switch (screenState)
        {
            case 2:
            {
                if (elapsedMillis++ > 30L)
                {
                    elapsedMillis = 0L;

                    textLines = null;

                    setScreen(4);
                }

                break;
            }

            case 3:
            {
                if (elapsedMillis++ > 30L)
                {
                    elapsedMillis = 0L;

                    logoSprite = null;
                    textLines = null;

                    font.setFrame(3);
                    setScreen(2);
                }

                break;
            }

            case 4:
            {
                if (elapsedMillis++ > 30L)
                {
                    elapsedMillis = 0L;

                    font.setFrame(0);
                    setScreen(5);
                }

                break;
            }

            case 5:
            {
                pushScreen(5, 27);

                break;
            }

            case 6:
            {
                // A mask of -1 matches any newly pressed key, so any key leaves screen 6.
                if (isKeyHeld(-1, false))
                {
                    borderSprite = null;
                    setScreen(7);

                    selectedIndex = 0;
                }

                break;
            }

            case 7:
            {
                // True only on the first frame after arriving on screen 7, which asks the list to
                // restart its scrolling.
                if (prevScreenState != screenState)
                {
                    resetScroll = true;
                }

                moveSelection();

                break;
            }

            case 8:
            {
                updateState();

                break;
            }

            case 9:
            {
                handleOther();

                break;
            }

            case 11:
            {
                handleMainMenuInput();

                break;
            }

            case 12:
            {
                handleResultInput();

                break;
            }

            case 15:
            {
                scrollText();

                break;
            }

            case 17:
            {
                handleNameEntry();

                break;
            }

            case 19:
            {
                handleMenuInput3();

                break;
            }

            case 21:
            {
                handleConfirmInput();

                break;
            }

            case 22:
            {
                handlePagedInput();

                break;
            }

            case 23:
            {
                handleBackInput();

                break;
            }

            case 24:
            {
                handleOptionsInput();

                break;
            }

            case 27:
            {
                advance();

                break;
            }

            case 28:
            case 36:
            {
                updateLevelSelect();

                break;
            }

            case 29:
            {
                updateMenu3();

                break;
            }

            case 30:
            {
                handleSlotInput();

                break;
            }

            case 31:
            {
                updateSaveRequest();

                break;
            }

            case 32:
            {
                updateSubmitScore();

                break;
            }

            case 34:
            {
                updateRecordList();

                break;
            }

            case 37:
            {
                updateNameEntry();

                break;
            }

            case 39:
            {
                updateLoadRequest();

                break;
            }

            case 43:
            {
                updateMenu2();

                break;
            }

            case 44:
            {
                updateCharacterSelect();

                break;
            }

            case 45:
            {
                handleLevelSelect();

                break;
            }
        }

        prevScreenState = screenState;

        pollCheatKeys();
    }

    /**
     * Only records the key; the per-frame masks are rebuilt from keyMaskHeld in updateKeys at the
     * start of the next paint.
     */
    public final void keyPressed(int keyCode)
    {
        keyMaskHeld |= keyToMask(keyCode);
    }

    public final void keyRepeated(int keyCode)
    {
    }

    /**
     * If a frame has already seen the key as down, its bit is cleared from keyMaskHeld. If the key
     * was pressed and released between two frames, the bit stays in keyMaskHeld, so the next
     * updateKeys still reports one press, and the release is noted in keyMaskReleased, which that
     * updateKeys then clears from keyMaskHeld.
     */
    public final void keyReleased(int keyCode)
    {
        int mask = keyToMask(keyCode);

        if ((keysDown & mask) != 0)
        {
            keyMaskHeld &= (~mask);
        }
        else
        {
            keyMaskReleased |= mask;
        }
    }

    /**
     * Converts a key code into one bit of the shared key mask, and returns 0 for any key it does
     * not handle. Negative codes are negated first, so -5 is handled by case 5 and gives 16384.
     * Digit keys 0 to 9 use bits 1 to 512, and the direction, fire and side keys use 1024 and
     * above. This lets a single mask such as 49184 (32768 + 16384 + 32) test several keys at once.
     */
    private static int keyToMask(int keyCode)
    {
        if (keyCode < 0)
        {
            keyCode = -keyCode;
        }

        switch (keyCode)
        {
            case -1:
            case 1:
            {
                return 1024; // UP
            }

            case -2:
            case 2:
            {
                return 2048; // DOWN
            }

            case -3:
            case 3:
            {
                return 4096; // LEFT
            }

            case -4:
            case 4:
            {
                return 8192; // RIGHT
            }

            case -5:
            case 5:
            {
                return 16384; // FIRE
            }

            case -6:
            case 6:
            {
                return 32768;
            }

            case -7:
            case 7:
            {
                return 65536;
            }

            case 42:
            {
                return 262144; // ASTERISK
            }

            case 35:
            {
                return 524288; // HASH
            }

            case 48:
            {
                return 1; // 0
            }

            case 49:
            {
                return 2; // 1
            }

            case 50:
            {
                return 4; // 2
            }

            case 51:
            {
                return 8; // 3
            }

            case 52:
            {
                return 16; // 4
            }

            case 53:
            {
                return 32; // 5
            }

            case 54:
            {
                return 64; // 6
            }

            case 55:
            {
                return 128; // 7
            }

            case 56:
            {
                return 256; // 8
            }

            case 57:
            {
                return 512; // 9
            }
        }

        return 0;
    }

    /**
     * The second argument chooses between keys held during this frame (true) and keys newly
     * pressed this frame (false). Every call shown here uses false, so each press triggers its
     * handler only once.
     */
    private static boolean isKeyHeld(int keyMask, boolean isRepeat)
    {
        if (isRepeat)
        {
            return (keyMask & keysDown) != 0;
        }

        return (keyMask & keysPressedNow) != 0;
    }

    /**
     * Removes the given keys from all three masks, so a press already handled is not seen again
     * until the key is pressed anew.
     */
    private static void clearKeys(int keyMask)
    {
        keysDown &= ~keyMask;
        keysPressedNow &= ~keyMask;
        keyMaskHeld &= ~keyMask;
    }

    private static void clearAllKeys()
    {
        clearKeys(-1);
    }

    /**
     * Builds the edge mask before keysDown is overwritten. For example, if UP was down last frame
     * and UP plus FIRE are down now, keysPressedNow is 16384 (FIRE only).
     */
    private static void updateKeys()
    {
        keysPressedNow = ~keysDown & keyMaskHeld;
        keysDown = keyMaskHeld;
        keyMaskHeld &= ~keyMaskReleased;
        keyMaskReleased = 0;
    }

    /**
     * Screen 9 never leaves by timeout. Screen 0 moves to screen 1 once more than 3000 ms have
     * passed since startTime.
     */
    private static void checkSplash()
    {
        if (screenState == 9)
        {
            return;
        }

        if (screenState == 0 && System.currentTimeMillis() - startTime > 3000L)
        {
            setScreen(1);
        }
    }

    /**
     * Registers an animation in the first free slot and stores that slot in its handle. Animations
     * without a sheet, or with a positive handle, are ignored. When all 64 slots are in use, the
     * call does nothing.
     */
    public static void addSprite(SpriteAnimator sprite)
    {
        if (sprite.sheet != null && sprite.handle <= 0)
        {
            for (int i = 0; i < 64; i++)
            {
                if (effects[i] == null)
                {
                    effects[i] = sprite;
                    sprite.handle = i;
                    eventCounter++;

                    return;
                }
            }
        }
    }

    /**
     * Frees a slot and shifts every later entry down by one until the first empty slot,
     * renumbering their handles to match. This keeps the pool packed from index 0, which
     * updateSprites relies on. Indices outside 0 to 63 are ignored.
     */
    public static void removeSprite(int index)
    {
        if (index >= 0 && index < 64)
        {
            if (effects != null)
            {
                effects[index] = null;
                eventCounter--;
            }

            for (int i = index + 1; i < 64; i++)
            {
                if (effects[i] == null)
                {
                    break;
                }

                effects[i - 1] = effects[i];
                effects[i - 1].handle = (i - 1);
                effects[i] = null;
            }
        }
    }

    /**
     * Steps only the first eventCounter entries, which covers every entry as long as the pool
     * stays packed.
     */
    private static void updateSprites()
    {
        for (int i = 0; i < eventCounter; i++)
        {
            if (effects[i] != null)
            {
                effects[i].advance();
            }
        }
    }

    /**
     * Paints the four buttons of the score menu from y 80, each one module height plus 3 pixels
     * below the previous. For a module height of 30, the buttons sit at y 80, 113, 146 and 179,
     * and the arrow below them at 212. The title sequence 11 is drawn 5 pixels above the first
     * button, offset by its own anchor height.
     */
    private static void drawMainList(Graphics g)
    {
        int titleHeight = frameSprite.getAnchorY(frameSprite.getModuleIndex(11, 0));

        int moduleHeight = frameSprite.getAnchorY(frameSprite.getModuleIndex(4, 0));
        int btnWidth = frameSprite.getAnchorX(frameSprite.getModuleIndex(4, 0));

        for (int i = 0; i < menuOptionIds.length; i++)
        {
            int y = 80 + i * (moduleHeight + 3);

            if (i == selectedIndex)
            {
                drawButtons(g, y, btnWidth, moduleHeight);
                frameSprite.drawModuleAnchored(g, 4, 0, 120, y, 0, 0, 0);
            }
            else
            {
                frameSprite.drawModuleAnchored(g, 3, 0, 120, y, 0, 0, 0);
            }

            font.drawString(g, strings[menuOptionIds[i]], 120, y + (moduleHeight >> 1), 3);
        }

        mainMenuList.setAnimation(11, 0);
        mainMenuList.setPosition(120, 80 - titleHeight - 5);
        mainMenuList.paint(g);

        downArrow.setAnimation(12, 0);
        downArrow.setPosition(120, 80 + (moduleHeight + 3) * menuOptionIds.length + 0);
        downArrow.paint(g);
    }

    /**
     * Shows the menu together with the best score. The score's digits are passed through
     * groupAllDigits and a suffix character is appended; when both scores are zero, the fixed text
     * "0}" is used instead.
     */
    private void drawScore(Graphics g)
    {
        drawBackdrop(g);
        drawTopBar(g);
        drawMainList(g);

        String str;

        if (bestScore3 == 0L && bestScore == 0)
        {
            str = "0}";
        }
        else
        {
            str = new StringBuffer().append("").append(bestScore3).toString();
            str = new StringBuffer().append(groupAllDigits(str)).append("}").toString();
        }

        font.setFrame(3);
        font.drawString(g, strings[336], 120, 280 - font.getModuleHeight(0) - 2, 3);
        font.drawString(g, str, 120, 280, 3);
        font.setFrame(0);

        drawSoftKeys(g, 40, 41);
    }

    /**
     * Moves the selection up or down with wrap-around, then confirms through menuOrder. Row 2 goes
     * to screen 31 when hasPendingKey is set, picking its follow-up screen from the scores: 34
     * when both are zero or less, otherwise 32 then 34. Without hasPendingKey it goes through
     * screen 11 and returns to 29. The side key with code 7 (mask 65536) goes back to screen 7.
     */
    private void updateMenu3()
    {
        // up or key 2, left or key 4
        if (isKeyHeld(1028, false) || isKeyHeld(4112, false))
        {
            selectedIndex = selectedIndex - 1;

            if (selectedIndex < 0)
            {
                selectedIndex = menuOrder.length - 1;
            }

            playSfx(23);
        }
        // down or key 8, right or key 6
        else if (isKeyHeld(2304, false) || isKeyHeld(8256, false))
        {
            selectedIndex = selectedIndex + 1;

            if (selectedIndex >= menuOrder.length)
            {
                selectedIndex = 0;
            }

            playSfx(23);
        }

        if (isKeyHeld(49184, false))
        {
            playSfx(24);

            switch (menuOrder[selectedIndex])
            {
                case 0:
                {
                    startRound();

                    break;
                }

                case 1:
                {
                    resetCharacterSelect();

                    setScreen(44);

                    break;
                }

                case 2:
                {
                    if (hasPendingKey)
                    {
                        changeScreen(31);

                        messageText = strings[296];

                        if (bestScore3 <= 0L && totalScore <= 0L)
                        {
                            successScreen = 34;
                        }
                        else
                        {
                            successScreen = 32;
                            submitDoneScreen = 34;
                        }

                        backScreen = 29;
                        cancelScreen = 29;
                        errorReturnScreen = 29;
                    }
                    else
                    {
                        nextScreen = 29;

                        setScreen(11);
                    }

                    break;
                }

                case 3:
                {
                    // Needs to be set before initLayout and the switch to screen 30.
                    scrollOffset2 = 240;

                    initLayout();

                    setScreen(30);

                    break;
                }

            }
        }
        else if (isKeyHeld(65536, false))
        {
            setScreen(7);

            playSound(0);
        }
    }

    /**
     * Places the seven slots in an arch. Slots 0 to 2 sit at the left edge, 3 pixels apart; slot 3
     * is centred; slots 4 to 6 mirror the left ones at the right edge. Because subtraction binds
     * tighter than a shift, the centre x is (240 - width) >> 1, so a width of 40 gives 100, and
     * the right slots get x 193, 196 and 199. Heights rise 65, 80, 95, 110 up to the centre and
     * then fall 95, 80, 65. Each slot's current position starts equal to its rest position.
     */
    private void initLayout()
    {
        rotation = 0;
        offsetIndex = 3;
        scrollOffset = 0;

        int width = 0;
        int x = 0;
        int y = 0;

        if (bnSprites != null)
        {
            width = bnSprites[0].getModuleWidth(0);
        }

        clearBoard();

        for (int i = 0; i < 7; i++)
        {
            if (i < 3)
            {
                x = 1 + i * 3 + 0;
            }
            else if (i == 3)
            {
                x = 240 - width >> 1;
            }
            else if (i > 3)
            {
                x = 239 - 3 * (6 - i) - width - 0;
            }

            if (i <= 3)
            {
                y = 65 + i * 15;
            }

            // Slots after the centre take the previous slot's y minus 15, so this relies on the
            // loop running in index order.
            if (i > 3)
            {
                y -= 15;
            }

            rowX2[i] = x;
            currentX[i] = x;

            colY[i] = y;
            currentY[i] = y;
        }
    }

    /*
     * Runs one screen of a Canvas game as a per-tick state machine on subState, with a painter for
     * each state. Tick reads held keys through isKeyHeld, pages through textLines by pageStep,
     * steps the waitingAnim sequence through hostAnimId and moves between states 1 to 12.
     * paintState2 draws either the text panel with waitingAnim or the game board, then the soft-key
     * labels for the current state. Both methods read and write the same static fields, so a change
     * made in Tick shows on the next paint. syncAnim runs at the end of every tick to chain
     * animation sequences that have finished. Helpers such as startPlay, finishGame and enterState3
     * set subState together with the animation and dialog fields that state expects.
     */
	/**
	 * Applies one tick of input and animation handling for the current subState. Each case either
	 * pages textLines, changes waitingAnim to a new sequence, or calls a transition helper that
	 * sets the next subState.
	 */
	private void Tick()
	{
		switch (Game.subState)
		{
			case 1:
				this.overlayShown = false;
				// Almost every state answers key 32768 with handleInput2, so that key works from any
				// dialog.
				if (Game.isKeyHeld(32768, false))
				{
					this.handleInput2();
					break;
				}
				else if (Game.isKeyHeld(16416, false))
				{
					Game.playSfx(11);
					Game.advanceLevel();
					break;
				}
				else if (Game.isKeyHeld(65536, false))
				{
					Game.finishGame();
					break;
				}
				break;
			case 2:
				this.overlayShown = false;
				if (Game.isKeyHeld(32768, false))
				{
					this.handleInput2();
					break;
				}
				else if (Game.isKeyHeld(16416, false))
				{
					Game.playSfx(11);
					this.moveNext();
					break;
				}
				else if (Game.isKeyHeld(65536, false))
				{
					// At the end of the state 2 text, the next state depends on mode: replayFlag
					// goes to 9, hard mode to 12, otherwise enterState3 gives state 3. moveNext
					// makes the same choice.
					Game.dirty = true;
					if (Game.replayFlag)
					{
						Game.subState = 9;
						Game.idleTicks = 0;
						Game.replayFlag = false;
						Game.firstFrame = false;
						break;
					}
					else if (Game.cheatUsed)
					{
						Game.subState = 12;
						Game.idleTicks = 0;
						Game.firstFrame = false;
						break;
					}
					Game.enterState3();
					break;
				}
				break;
			case 3:
				Game.firstFrame = false;
				// State 3 has two phases keyed on hostAnimId. Before 24, it waits for key 32 or a
				// timeout, then plays sequence 24. Once 24 has finished or key 32 is pressed,
				// showIntro runs and sequence 28 starts.
				if (Game.hostAnimId != 24)
				{
					// idleTicks is compared before it is incremented. From 0, the test is first
					// true when idleTicks is 21, which is the 22nd tick without the key. While key
					// 32 is held, the short-circuit skips the increment.
					if (Game.isKeyHeld(32, false) || Game.idleTicks++ > 20)
					{
						Game.hostAnimId = 24;
						Game.waitingAnim.reset();
						Game.waitingAnim.setAnimation(Game.hostAnimId, 1);
						Game.playSfx(18);
					}
				}
				else if (Game.hostAnimId == 24 && (Game.isKeyHeld(32, false) || Game.waitingAnim.isFinished()))
				{
					Game.showIntro();
					Game.hostAnimId = 28;
					Game.waitingAnim.reset();
					Game.waitingAnim.setAnimation(Game.hostAnimId, 1);
					Game.dirty = true;
				}
				if (Game.isKeyHeld(32768, false))
				{
					this.handleInput2();
				}
				break;
			case 4:
				// By precedence this reads as: key 32, or hostAnimId 29 with its animation finished.
				if (Game.isKeyHeld(32, false) || Game.hostAnimId == 29 && Game.waitingAnim.isFinished())
				{
					Game.playSfx(19);
					// The template's "***" is replaced with the amount: betTotal in hard mode,
					// moves otherwise.
					String stringBuffer2 = Game.strings[131];
					String string2;
					if (Game.cheatUsed)
					{
						// Amounts under 100 are shown as they are. Larger ones are divided by 100
						// before groupDigits, so 250 becomes "2".
						if (this.betTotal < 100)
						{
							string2 = "" + this.betTotal;
						}
						else
						{
							String stringBuffer3 = "";
							string2 = Game.groupDigits(stringBuffer3 + this.betTotal / 100);
						}
					}
					else if (Game.moves < 100)
					{
						string2 = "" + Game.moves;
					}
					else
					{
						String stringBuffer3 = "";
						string2 = Game.groupDigits(stringBuffer3 + Game.moves / 100);
					}
					String string3 = (Game.replaceAll(stringBuffer2, "***", string2));
					Game.showTextDialog(-1, string3, 220, 2);
					// Precedence groups this as (levelIndex 4 and not hard mode) or (hard mode and
					// betLocked). That case starts the replay round through startRound2; any other
					// case goes to state 6.
					if (Game.levelIndex == 4 && !Game.cheatUsed || Game.cheatUsed && this.betLocked)
					{
						this.startRound2();
						this.betLocked = false;
					}
					else
					{
						Game.subState = 6;
						// Sequence 15 starts the 15, 16, 17 chain that state 6 steps through.
						Game.hostAnimId = 15;
						Game.waitingAnim.setAnimation(Game.hostAnimId, 1);
					}
					Game.idleTicks = 0;
					Game.dirty = true;
				}
				if (Game.isKeyHeld(32768, false))
				{
					this.handleInput2();
				}
				break;
			case 5:
				if (this.overlayShown)
				{
					if (Game.isKeyHeld(32768, false))
					{
						this.handleInput2();
						break;
					}
					else if (Game.isKeyHeld(16416, false))
					{
						Game.playSfx(11);
						// idleTicks is set to 21, one past the threshold of 20 used in state 3,
						// before checkTimeout is called.
						Game.idleTicks = 21;
						this.checkTimeout();
						break;
					}
				}
				break;
			case 6:
				if (Game.isKeyHeld(32768, false))
				{
					this.handleInput2();
				}
				// Sequence 15 moves to 16 once it has finished. Sequence 17 ends the state on a
				// key press or when it finishes, leading into play state 7.
				if (Game.hostAnimId == 15 && Game.waitingAnim.isFinished())
				{
					Game.hostAnimId = 16;
					Game.waitingAnim.setAnimation(Game.hostAnimId, 1);
					Game.firstFrame = true;
					break;
				}
				else if (Game.hostAnimId == 17 && (Game.isKeyHeld(16416, false) || Game.waitingAnim.isFinished()))
				{
					Game.idleTicks = 0;
					if (Game.cheatUsed)
					{
						this.finished2 = false;
					}
					Game.firstFrame = false;
					Game.subState = 7;
					// Difficulty becomes 1 when moves / 100 reaches a threshold, otherwise 2. In
					// career mode the threshold is defaultSequence[cursorIndex - 1]; outside it,
					// levelScores2[11]. Example: moves 1250 gives 12, which against a threshold of
					// 10 yields difficulty 1. Hard mode resets loopCount and leaves difficulty as
					// it was.
					if (Game.careerMode)
					{
						if (Game.moves / 100 >= Game.defaultSequence[Game.cursorIndex - 1])
						{
							Game.difficulty = 1;
						}
						else
						{
							Game.difficulty = 2;
						}
					}
					else
					{
						if (Game.cheatUsed)
						{
							Game.loopCount = 0;
						}
						else
						{
							if (Game.moves / 100 >= Game.levelScores2[11])
							{
								Game.difficulty = 1;
							}
							else
							{
								Game.difficulty = 2;
							}
						}
					}
					// Restarts the title and both button animations so paintState2 can play them
					// from the first frame in state 7.
					Game.playSfx(20);
					Game.loadingAnim.setPosition(120, 10);
					Game.loadingAnim.reset();
					Game.loadingAnim.setAnimation(1, 1);
					Game.leftButtonAnim.reset();
					Game.leftButtonAnim.setAnimation(0, 1);
					Game.rightButtonAnim.reset();
					Game.rightButtonAnim.setAnimation(2, 1);
					// Same x as the right-hand bar in paintState2, so the cursor starts where the
					// bar sits.
					Game.cursorSprite2.setPosition(194 - Game.barFont.getAnchorX(Game.barFont.getModuleIndex(0, 0)), 205);
					Game.roundOver = false;
					Game.attractPlayerSide = true;
					Game.dirty = true;
					break;
				}
				else if (Game.hostAnimId != 15 && (Game.isKeyHeld(16416, false)))
				{
					// Paging is blocked while sequence 15 plays. On the last page in sequence 16
					// the state switches to 17, which then waits for a key or for the animation to
					// end.
					Game.playSfx(11);
					if (Game.pageIndex + Game.pageStep < Game.textLines.length)
					{
						Game.pageIndex += Game.pageStep;
						Game.waitingAnim.reset();
						Game.waitingAnim.setAnimation(Game.hostAnimId, 1);
						Game.firstFrame = true;
						Game.idleTicks = 0;
						break;
					}
					else if (Game.hostAnimId == 16)
					{
						Game.hostAnimId = 17;
						Game.waitingAnim.setAnimation(Game.hostAnimId, 1);
						Game.firstFrame = false;
						break;
					}
				}
				break;
			case 7:
				// Hard mode hands the round to syncBoard. Otherwise the slider is checked
				// for completion before slide input is handled.
				if (Game.cheatUsed)
				{
					this.syncBoard();
				}
				else
				{
					Game.firstFrame = false;
					this.checkSliderDone();
					this.handleSlideInput();
				}
				break;
			case 8:
				if ((Game.isKeyHeld(32768, false)))
				{
					this.handleInput2();
					break;
				}
				else if ((Game.isKeyHeld(16416, false)))
				{
					// Pages forward and restarts sequence 14. After the last page, resetPlay
					// decides between a bonus and the next turn.
					if (Game.pageIndex + Game.pageStep < Game.textLines.length)
					{
						Game.pageIndex += Game.pageStep;
						Game.idleTicks = 0;
						Game.hostAnimId = 14;
						Game.waitingAnim.reset();
						Game.waitingAnim.setAnimation(Game.hostAnimId, 1);
						Game.firstFrame = true;
					}
					else
					{
						this.resetPlay();
					}
					Game.playSfx(11);
					break;
				}
				break;
			case 9:
				// Hard mode runs updateAttract; otherwise the menu takes input.
				if (Game.cheatUsed)
				{
					this.updateAttract();
					break;
				}
				this.handleMenuInput();
				break;
			case 10:
				// Sequences 18 and 20 run to their end and then move on to 19 and 21. Paging waits
				// until neither is playing.
				if (Game.waitingAnim.isFinished() && (Game.hostAnimId == 18 || Game.hostAnimId == 20))
				{
					if (Game.hostAnimId == 18)
					{
						Game.hostAnimId = 19;
						Game.waitingAnim.setAnimation(Game.hostAnimId, 1);
						Game.firstFrame = true;
					}
					else if (Game.hostAnimId == 20)
					{
						Game.hostAnimId = 21;
						Game.waitingAnim.setAnimation(Game.hostAnimId, 1);
						Game.firstFrame = true;
					}
				}
				// After the last page, startOrResume takes over from paging.
				if (Game.isKeyHeld(16416, false) && Game.hostAnimId != 18 && Game.hostAnimId != 20)
				{
					if (Game.pageIndex + Game.pageStep < Game.textLines.length)
					{
						Game.waitingAnim.reset();
						Game.waitingAnim.setAnimation(Game.hostAnimId, 1);
						Game.pageIndex += Game.pageStep;
						Game.idleTicks = 0;
					}
					else
					{
						this.startOrResume();
					}
				}
				if (Game.isKeyHeld(32768, false))
				{
					this.handleInput2();
				}
				break;
			case 11:
				// A two-phase state. While textLines is set, keys page through it. After the last
				// page, textLines is cleared, fadeAlpha is set to 8 and the fade begins.
				if (Game.textLines != null)
				{
					if ((Game.isKeyHeld(16416, false)))
					{
						if (Game.pageIndex + Game.pageStep < Game.textLines.length)
						{
							Game.waitingAnim.reset();
							Game.hostAnimId = 14;
							Game.waitingAnim.setAnimation(Game.hostAnimId, 1);
							Game.pageIndex += Game.pageStep;
							Game.idleTicks = 0;
						}
						else
						{
							Game.hostAnimId = 12;
							Game.waitingAnim.reset();
							Game.waitingAnim.setAnimation(Game.hostAnimId, 1);
							Game.fadeAlpha = 8;
							Game.textLines = null;
						}
					}
				}
				else if ((Game.fadeAlpha += 30) > 240)
				{
					// Reached when fadeAlpha passes 240. Starting from 8 with steps of 30, that is
					// the eighth step, at 248. The screen then hands off to screenMode 11.
					Game.screenMode = 11;
					Game.phase = 0;
					Game.hostAnimId = 12;
					Game.waitingAnim.reset();
					Game.waitingAnim.setAnimation(Game.hostAnimId, 1);
				}
				if (Game.isKeyHeld(32768, false))
				{
					this.handleInput2();
				}
				break;
			case 12:
				if (Game.isKeyHeld(16416, false))
				{
					Game.enterState3();
				}
				if (Game.isKeyHeld(32768, false))
				{
					this.handleInput2();
				}
				break;
			default:
				break;
		}
		// Runs after every case, including default, so finished sequences are chained even in
		// states that never look at waitingAnim.
		syncAnim();
	}

	/**
	 * Draws the board for caseMode 1 with the easy sprite set and otherwise with the hard set.
	 * difficulty picks background module 2 for 1, 3 for 2 and 1 for any other value.
	 */
	private static void drawGameScreen(Graphics graphics)
	{
		drawPanel(graphics);
		if (Game.caseMode == 1)
		{
			Game.backgroundSprites.setFrame(Game.flagBytes[3]);
			Game.easyList.setPosition(0, 0);
			Game.easyList.paint(graphics);
			if (Game.difficulty == 1)
			{
				Game.backgroundSprites.drawModuleAnchored(graphics, 2, 0, 0, 0, 0, 0, 0);
			}
			else
			{
				if (Game.difficulty == 2)
				{
					Game.backgroundSprites.drawModuleAnchored(graphics, 3, 0, 0, 0, 0, 0, 0);
				}
				else
				{
					Game.backgroundSprites.drawModuleAnchored(graphics, 1, 0, 0, 0, 0, 0, 0);
				}
			}

			// While screenState is 43, cropBuffer is drawn. Otherwise slotLevels is drawn, but
			// only when flagBytes[4] is 1. The easy layout puts the 60 by 60 block at 87,90.
			if (Game.screenState == 43)
			{ // screen state 43
				if (Game.cropBuffer != null)
				{
					graphics.drawRGB(Game.cropBuffer, 0, 60, 87, 90, 60, 60, true);
				}
			}
			else
			{
				if (Game.flagBytes[4] == 1 && Game.slotLevels != null)
				{
					graphics.drawRGB(Game.slotLevels, 0, 60, 87, 90, 60, 60, true);
				}
			}

			Game.bannerPanel.setFrame(Game.flagBytes[0]);
			Game.bannerPanel.drawModuleAnchored(graphics, 0, 0, 0, 0, 0, 0, 0);
			Game.boardSprites.setFrame(Game.flagBytes[2]);
			// When a picture was drawn and flagBytes[1] is 0, the board module is 9 + difficulty;
			// otherwise it is flagBytes[1] * 3 + difficulty. Example: difficulty 2 gives module 11
			// with a picture, or 2 without one when flagBytes[1] is 0.
			if ((Game.screenState == 43 && Game.cropBuffer != null && Game.flagBytes[1] == 0)
					|| (Game.flagBytes[4] == 1 && Game.slotLevels != null && Game.flagBytes[1] == 0))
			{
				Game.boardSprites.drawModuleAnchored(graphics, 9 + (Game.flagBytes[1] * 3 + Game.difficulty), 0, 0, 0, 0, 0, 0);
			}
			else
			{
				Game.boardSprites.drawModuleAnchored(graphics, 0 + (Game.flagBytes[1] * 3 + Game.difficulty), 0, 0, 0, 0, 0, 0);
			}

			if (Game.borderSprites != null)
			{
				Game.borderSprites.drawModuleAnchored(graphics, 0, 0, 0, 0, 0, 0, 0);
			}
		}
		else
		{
			// The hard layout puts the picture at 84,105. Its flag module is flagBytes[1] alone,
			// with no difficulty offset.
			Game.boardSprite.setFrame(Game.flagBytes[3]);
			Game.hardList.setPosition(0, 0);
			Game.hardList.paint(graphics);
			if (Game.difficulty == 1)
			{
				Game.boardSprite.drawModuleAnchored(graphics, 2, 0, 0, 0, 0, 0, 0);
			}
			else
			{
				if (Game.difficulty == 2)
				{
					Game.boardSprite.drawModuleAnchored(graphics, 3, 0, 0, 0, 0, 0, 0);
				}
				else
				{
					Game.boardSprite.drawModuleAnchored(graphics, 1, 0, 0, 0, 0, 0, 0);
				}
			}

			if (Game.screenState == 43)
			{
				if (Game.cropBuffer != null)
				{
					graphics.drawRGB(Game.cropBuffer, 0, 60, 84, 105, 60, 60, true);
				}
			}
			else
			{
				if (Game.flagBytes[4] == 1 && Game.slotLevels != null)
				{
					graphics.drawRGB(Game.slotLevels, 0, 60, 84, 105, 60, 60, true);
				}
			}

			Game.bannerSprite.setFrame(Game.flagBytes[0]);
			Game.bannerSprite.drawModuleAnchored(graphics, 0, 0, 0, 0, 0, 0, 0);
			Game.flagSprite.setFrame(Game.flagBytes[2]);
			Game.flagSprite.drawModuleAnchored(graphics, 0 + Game.flagBytes[1], 0, 0, 0, 0, 0, 0);
			if (Game.borderSprites != null)
			{
				Game.borderSprites.drawModuleAnchored(graphics, 1, 0, 0, 0, 0, 0, 0);
			}
		}
	}

	/**
	 * Same layering as drawGameScreen, but frames and modules come from activePlayer, leftImageId,
	 * themeColorD, leftSpriteId and leftScoreValue rather than flagBytes, and no picture block is
	 * drawn. activePlayer 1 selects the easy set.
	 */
	private static void drawGameScreenAlt(Graphics graphics) {
		drawPanel(graphics);
		if (Game.activePlayer == 1) {
			Game.backgroundSprites.setFrame(Game.leftImageId);
			Game.easyList.setPosition(0, 0);
			Game.easyList.paint(graphics);
			if (Game.difficulty == 1) {
				Game.backgroundSprites.drawModuleAnchored(graphics, 2, 0, 0, 0, 0, 0, 0);
			} else if (Game.difficulty == 2) {
				Game.backgroundSprites.drawModuleAnchored(graphics, 3, 0, 0, 0, 0, 0, 0);
			} else {
				Game.backgroundSprites.drawModuleAnchored(graphics, 1, 0, 0, 0, 0, 0, 0);
			}

			Game.bannerPanel.setFrame(Game.themeColorD);
			Game.bannerPanel.drawModuleAnchored(graphics, 0, 0, 0, 0, 0, 0, 0);
			Game.boardSprites.setFrame(Game.leftSpriteId);
			// Example: leftScoreValue 2 with difficulty 1 draws module 2 * 3 + 1 = 7.
			Game.boardSprites.drawModuleAnchored(graphics, 0 + (Game.leftScoreValue * 3 + Game.difficulty), 0, 0, 0, 0, 0, 0);
			Game.borderSprites.drawModuleAnchored(graphics, 0, 0, 0, 0, 0, 0, 0);
		} else {
			Game.boardSprite.setFrame(Game.leftImageId);
			Game.hardList.setPosition(0, 0);
			Game.hardList.paint(graphics);
			if (Game.difficulty == 1) {
				Game.boardSprite.drawModuleAnchored(graphics, 2, 0, 0, 0, 0, 0, 0);
			} else if (Game.difficulty == 2) {
				Game.boardSprite.drawModuleAnchored(graphics, 3, 0, 0, 0, 0, 0, 0);
			} else {
				Game.boardSprite.drawModuleAnchored(graphics, 1, 0, 0, 0, 0, 0, 0);
			}

			Game.bannerSprite.setFrame(Game.themeColorD);
			Game.bannerSprite.drawModuleAnchored(graphics, 0, 0, 0, 0, 0, 0, 0);
			Game.flagSprite.setFrame(Game.leftSpriteId);
			Game.flagSprite.drawModuleAnchored(graphics, 0 + Game.leftScoreValue, 0, 0, 0, 0, 0, 0);
			Game.borderSprites.drawModuleAnchored(graphics, 1, 0, 0, 0, 0, 0, 0);
		}
	}

	/**
	 * Draws hud module 48 for caseMode 1 and 49 otherwise, then the cursor module 24 +
	 * cursorOffset, both anchored at 129,227.
	 */
	private static void drawBoardOverlay(Graphics graphics) {
		if (Game.caseMode == 1) {
			Game.hudSprite.drawModuleAnchored(graphics, 48, 0, 129, 227, 0, 0, 0);
		} else {
			Game.hudSprite.drawModuleAnchored(graphics, 49, 0, 129, 227, 0, 0, 0);
		}

		Game.hudSprite.drawModuleAnchored(graphics, 24 + Game.cursorOffset, 0, 129, 227, 0, 0, 0);
	}

	/**
	 * Paints the current subState. States 7 and 9 draw the game board and overlay; every other
	 * state draws the board panel with waitingAnim on top. Soft-key labels always come after, as
	 * 44 with 43, 45 or 46 depending on the state.
	 */
	private void paintState2(Graphics graphics) {
		if (Game.subState != 7 && Game.subState != 9) {
			Game.drawBoard(graphics);
			// Sequences above 11 get the background frame behind them. syncAnim treats the same
			// range as one group.
			if (Game.waitingAnim.animation > 11) {
				Game.backgroundSprite.drawFrame(graphics, 0, 0, 0, 0, 0, 0);
			}

			Game.waitingAnim.setPosition(0, 0);
			Game.waitingAnim.paint(graphics);
		} else if (Game.subState == 7 || Game.subState == 9) {
			if (Game.cheatUsed) {
				drawGameScreenAlt(graphics);
			} else {
				drawGameScreen(graphics);
			}

			drawBoardOverlay(graphics);
		}

		switch (Game.subState) {
		case 1:
			Game.drawSoftKeys(graphics, 44, 43);
			break;
		case 2:
			Game.drawSoftKeys(graphics, 44, 43);
			break;
		case 3:
			Game.drawSoftKeys(graphics, 44, 46);
			break;
		case 4:
			Game.drawSoftKeys(graphics, 44, 46);
			break;
		case 5:
			// Set here during painting because Tick in state 5 ignores keys until this overlay has
			// been drawn.
			this.overlayShown = true;
			Game.drawSoftKeys(graphics, 44, 46);
			break;
		case 6:
			Game.drawSoftKeys(graphics, 44, 46);
			break;
		case 7:
			if (Game.cheatUsed) {
				if (this.finished2) {
					Game.cheerAnim.setPosition(0, 160);
					Game.cheerAnim.paint(graphics);
					// frameCounter % 10 > 5 shows the text on 4 frames out of every 10 (remainders
					// 6 to 9), which makes it blink.
					if (Game.cheerAnim.isFinished() && Game.frameCounter % 10 > 5) {
						Game.font.drawString(graphics, Game.strings[140], 120, 292, 3);
					}
				}
			} else if (Game.loadingAnim.isFinished()) {
				Game.mainTitleSprite.drawModuleAnchored(graphics, 1, Game.loadingAnim.frame, 120, 10, 0, 0, 0);
				String string15;
				// Moves under 100 are shown as they are; larger values show the hundreds only,
				// before formatScore.
				if (Game.moves < 100) {
					string15 = "" + Game.moves;
				} else {
					String stringBuffer1 = "";
					string15 = stringBuffer1 + Game.moves / 100;
				}

				String string14 = Game.formatScore(string15);
				Game.font.drawString(graphics, string14, 120, 10 + (Game.mainTitleSprite.getAnchorY(Game.mainTitleSprite.getModuleIndex(1, Game.loadingAnim.frame)) >> 1) + 0, 3);
				if (Game.careerMode) {
					int anchorX = Game.mainTitleSprite.getAnchorX(Game.mainTitleSprite.getModuleIndex(1, Game.loadingAnim.frame));
					int anchorY = Game.mainTitleSprite.getAnchorY(Game.mainTitleSprite.getModuleIndex(1, Game.loadingAnim.frame));
					// Subtraction binds tighter than the shift, so left = (240 - anchorX) / 2,
					// which centres a strip of width 240 - 2 * left. For anchorX 200, left is 20
					// and the strip is 200 wide.
					int left = 240 - anchorX - 0 >> 1;
					Game.fillRecord(-872415232);
					Game.drawTiledImage(graphics, left, 10 + anchorY, 240 - (left << 1), Game.bannerSprite2.getAnchorY(0) + 1);
					// Frame 1 when the moves target is reached, frame 2 when not. The frame is
					// reset to 1 after the text is drawn.
					if (Game.moves / 100 >= Game.defaultSequence[Game.cursorIndex - 1]) {
						Game.bannerSprite2.setFrame(1);
					} else {
						Game.bannerSprite2.setFrame(2);
					}

					String infoText = Game.strings[158] + " " + Game.groupDigitsWithSuffix("" + Game.defaultSequence[Game.cursorIndex - 1]);
					Game.bannerSprite2.drawString(graphics, infoText, 120, 10 + anchorY + 1, 1);
					Game.bannerSprite2.setFrame(1);
				}
			} else {
				Game.loadingAnim.paint(graphics);
			}

			if (Game.cheatUsed) {
				Game.drawSoftKeys(graphics, 44, 46);
			} else {
				this.digitFont.drawModuleAnchored(graphics, 8, 0, 120, 208, 0, 0, 0);
				Game.leftButtonAnim.paint(graphics);
				Game.rightButtonAnim.paint(graphics);
				// The cursor shows only once both button animations have finished and play is not
				// paused. Until then the bar is drawn on the side given by attractPlayerSide.
				if (Game.leftButtonAnim.isFinished() && Game.rightButtonAnim.isFinished() && !Game.paused2) {
					Game.cursorSprite2.paint(graphics);
				} else if (Game.attractPlayerSide) {
					Game.barFont.drawModuleAnchored(graphics, 0, 0, 194 - Game.barFont.getAnchorX(Game.barFont
					.getModuleIndex(0, 0)), 205, 0, 0, 0);
				} else {
					Game.barFont.drawModuleAnchored(graphics, 0, 0, 46, 205, 0, 0, 0);
				}

				if (Game.paused2) {
					Game.drawSoftKeys(graphics, 44, 46);
				} else {
					Game.drawSoftKeys(graphics, 44, 45);
				}
			}
			break;
		case 8:
			Game.drawSoftKeys(graphics, 44, 46);
			break;
		case 9:
			if (!Game.cheatUsed) {
				this.digitFont.drawModuleAnchored(graphics, 8, 0, 120, 208, 0, 0, 0);
				Game.leftButtonAnim.paint(graphics);
				Game.rightButtonAnim.paint(graphics);
				if (Game.leftButtonAnim.isFinished() && Game.rightButtonAnim.isFinished() && !Game.paused2) {
					Game.cursorSprite2.paint(graphics);
				} else if (Game.attractPlayerSide) {
					Game.barFont.drawModuleAnchored(graphics, 0, 0, 194 - Game.barFont.getAnchorX(Game.barFont
					.getModuleIndex(0, 0)), 205, 0, 0, 0);
				} else {
					Game.barFont.drawModuleAnchored(graphics, 0, 0, 46, 205, 0, 0, 0);
				}

				if (Game.paused2) {
					Game.drawSoftKeys(graphics, 44, 46);
				} else {
					Game.drawSoftKeys(graphics, 44, 45);
				}
			} else {
				Game.drawSoftKeys(graphics, 44, 46);
			}
			break;
		case 10:
			Game.drawSoftKeys(graphics, 44, 46);
			break;
		case 11:
			// The overlay starts once fadeAlpha is at least 8. Shifting by 24 puts the value in
			// the alpha byte, so 38 becomes 0x26000000.
			if (Game.fadeAlpha >= 8) {
				Game.fillRecord(Game.fadeAlpha << 24);
				Game.drawTiledImage(graphics, 0, 0, 240, 320);
			}

			Game.drawSoftKeys(graphics, 44, 46);
			break;
		case 12:
			Game.fillRecord(-1728053248);
			Game.drawTiledImage(graphics, 0, 240, 240, 35);
			Game.font.drawString(graphics, Game.strings[364], 120, 257, 3);
			int textWidth = Game.font.measureWidth(Game.strings[364]);
			int anchorY = Game.frameSprite.getAnchorY(Game.frameSprite.getModuleIndex(26, 0));
			// The icon sits at the right edge of the centred text, x = 120 + width / 2, and is
			// centred in the 35-pixel strip, y = 240 + (35 - anchorY) / 2. For anchorY 15 that
			// gives y 250.
			Game.frameSprite.drawModuleAnchored(graphics, 26, 0, 120 + (textWidth >> 1), 240 + (35 - anchorY >> 1), 0, 0, 0);
			Game.drawSoftKeys(graphics, 44, 46);
			break;
		default:
			break;
		}
	}

	// Moves the waiting animation on to its follow-up sequence once the current one has finished.
	private static void syncAnim()
	{
		if (Game.waitingAnim == null)
		{
			return;
		}
		// A negative sequence means nothing is playing, so there is nothing to chain.
		if (Game.waitingAnim.animation < 0)
		{
			return;
		}
		int nextTier = Game.hostAnimId;
		// Sequence 17 is never restarted here, which lets state 6 wait on its end.
		if (Game.waitingAnim.isFinished() && Game.waitingAnim.animation != 17)
		{
			// Sequences 12 to 23 fall back to 13. Sequence 24 and above replay hostAnimId; after
			// showIntro, for example, 28 repeats.
			if (Game.waitingAnim.animation > 11)
			{
				if (Game.waitingAnim.animation < 24)
				{
					nextTier = 13;
				}
				Game.waitingAnim.reset();
				Game.waitingAnim.setAnimation(nextTier, 1);
				return;
			}
			int nextSequence;
			// Sequences 5 to 11 go on to 6, and 0 to 4 go to 1.
			if (Game.waitingAnim.animation > 4)
			{
				nextSequence = 6;
			}
			else
			{
				nextSequence = 1;
			}
			Game.waitingAnim.reset();
			Game.waitingAnim.setAnimation(nextSequence, 1);
		}
	}

	/**
	 * choice is countFreeTiles() + 1. Unless that equals 2, or levelIndex equals the length of
	 * stepTable, the game enters state 11 with sequence 14. Otherwise startNextLevel runs.
	 */
	private void nextTurn() {
		Game.lastDelay = 0;
		int choice;
		if ((choice = countFreeTiles() + 1 )!= 2 && Game.levelIndex != stepTable.length) {
			Game.subState = 11;
			Game.waitingAnim.reset();
			Game.hostAnimId = 14;
			Game.waitingAnim.setAnimation(Game.hostAnimId, 1);
			Game.idleTicks = 0;
			Game.dirty = true;
			// Picks one of three dialogs, 0x87 plus 0, 1 or 2. When flagTable[23] is set, no text
			// is shown and state 11 goes straight to its fade.
			int randomIndex = Math.abs(Game.random.nextInt() % 3);
			if (!flagTable[23]) {
				Game.showTextDialog(0x87 + randomIndex, "", 220, 2);
				return;
			}
			textLines = null;
			return;
		}
		startNextLevel();
	}

	/**
	 * Setting replayFlag makes the end of the state 2 text lead to state 9 instead of state 3.
	 */
	private void startRound2() {
		dirty = true;
		replayFlag = true;
		startPlay();
	}

	private static void enterState3() {
		Game.subState = 3;
		Game.playSfx(17);
		Game.idleTicks = 0;
	}

	/**
	 * Resets the button and cursor animations and opens state 2 with dialog 0x173 in hard mode or
	 * 0x8a otherwise.
	 */
	private static void startPlay() {
		Game.idleTicks = 0;
		Game.subState = 2;
		Game.leftButtonAnim.setAnimation(0, 1);
		Game.rightButtonAnim.setAnimation(2, 1);
		Game.cursorSprite2.setPosition(194 - Game.barFont.getAnchorX(Game.barFont.getModuleIndex(0, 0)), 205);
		Game.waitingAnim.reset();
		Game.hostAnimId = 14;
		Game.waitingAnim.setAnimation(Game.hostAnimId, 1);
		Game.roundOver = false;
		Game.dirty = true;
		if (Game.cheatUsed) {
			Game.showTextDialog(0x173, "", 220, 2);
		} else {
			Game.showTextDialog(0x8a, "", 220, 2);
		}
		Game.firstFrame = true;
	}

	private static void advanceLevel() {
		Game.idleTicks = 0;
		if (Game.pageIndex + Game.pageStep < Game.textLines.length) {
			Game.waitingAnim.reset();
			Game.waitingAnim.setAnimation(Game.hostAnimId, 1);
			Game.pageIndex += Game.pageStep;
			// When hintIndex is 1 and the next page would be the last, that page shrinks to one
			// line and the box is resized: height 1 * 15 + 9 = 24, y = 47 - 24 - 1 - 3 = 19.
			if (Game.hintIndex == 1 && Game.pageIndex + Game.pageStep >= Game.textLines.length) {
				Game.pageStep = 1;
				Game.dialogHeight2 = Game.pageStep * 15 + 9;
				Game.dialogY2 = 47 - Game.dialogHeight2 - 1 - 3;
			}

			Game.firstFrame = true;
		} else {
			Game.finishGame();
		}
	}

	/**
	 * Pages through the state 2 text. At the end it makes the same replay, hard-mode or state 3
	 * choice as the key handler in state 2.
	 */
	private void moveNext() {
		Game.idleTicks = 0;
		if (Game.pageIndex + Game.pageStep < Game.textLines.length) {
			Game.pageIndex += Game.pageStep;
			Game.firstFrame = true;
		} else {
			Game.dirty = true;
			if (Game.replayFlag) {
				Game.subState = 9;
				Game.idleTicks = 0;
				Game.replayFlag = false;
				Game.firstFrame = false;
			} else if (Game.cheatUsed) {
				Game.subState = 12;
				Game.idleTicks = 0;
				Game.firstFrame = false;
			} else {
				Game.enterState3();
			}
		}
	}

	private static void showIntro() {
		Game.idleTicks = 1;
		if (Game.cheatUsed) {
			Game.showTextDialog(0x16e, "", 220, 2);
		} else {
			// Math.abs of a remainder mod 5 lies between 0 and 4, so the dialog is one of 116,
			// 119, 122, 125 or 128.
			Game.showTextDialog(116 + Math.abs(Game.random.nextInt() % 5) * 3, "", 220, 2);
		}
		// State 5 follows with counterValue set to 3.
		Game.counterValue = 3;
		Game.subState = 5;
	}

	/**
	 * Ends the current run. Hard mode calls setPlayer(9) with penalty 1; otherwise setPlayer(2)
	 * runs with the bonus turned off, bannerX 321 and mode 3. Both paths build the pieces message
	 * and the stage label, store their pixel widths in hintTimer2 and chainCount, clear textLines
	 * and return to state 2.
	 */
	private static void finishGame() {
		Game.hostAnimId = 22;
		if (Game.cheatUsed) {
			Game.penalty = 1;
			Game.setPlayer(9);
		} else {
			Game.bonusEnabled = false;
			Game.bannerX = 321;
			Game.mode = 3;
			Game.setPlayer(2);
		}

		Game.firstFrame = false;
		Game.message = Game.strings[80] + " " + Game.piecesLeft + Game.strings[81];
		Game.hintTimer2 = Game.font.measureWidth(Game.message);
		Game.stageLabel = Game.strings[79] + " " + Game.levelIndex;
		Game.chainCount = Game.font.measureWidth(Game.stageLabel);
		Game.textLines = null;
		Game.attractPlayerSide = true;
		Game.subState = 2;
	}

	private void startNextLevel() {
		// Only an index above 0 is scaled by 100 when it becomes currentScore.
		if (Game.selectedSlot > 0) {
			Game.currentScore = Game.levelScores2[Game.selectedSlot] * 100;
		} else {
			Game.currentScore = Game.levelScores2[Game.selectedSlot];
		}
		// Clears the replay and flagN state, marks the level as finished and returns to state 1
		// with pendingAction set.
		Game.replayFlag = false;
		Game.flagN = false;
		Game.finished = true;
		Game.idleTicks = 0;
		Game.dialogStep = 0;
		Game.setPlayer(7);
		this.pendingAction = true;
		Game.subState = 1;
		Game.idleTicks = 0;
	}

	private void resetPlay() {
		Game.idleTicks = 0;
		// With a bonus available, setPlayer(7) runs and pendingAction is set; otherwise nextTurn
		// decides between state 11 and the next level.
		if (Game.hasBonus) {
			Game.idleTicks = 0;
			Game.setPlayer(7);
			this.pendingAction = true;
		} else {
			this.nextTurn();
		}
	}

    /*
     * Runs one Canvas screen of a board game whose state lives almost entirely in static fields, with
     * separate tick and draw methods keyed on phase counters. On the board screen (lineStep) the
     * cursor moves over grid, a table of 1-based tile ids, and skips ids already marked in flags.
     * Confirming swaps the held tile for the one under the cursor, and updateSlide then animates the
     * item panel before opening a dialog. In a second phase (cursorStep), drawButtons and drawIcons
     * render 24 value labels in two columns, revealed one by one, and updateIdle times that reveal.
     * The end-of-round sequence (dialogStep) pages through dialog text, then shows filled-in
     * best-score messages and a congratulation animation.
     */
    /**
     * Moves the board cursor for a held direction key, skipping opened cases, and plays the
     * move sound. Returns false when no direction key is held.
     */
    private boolean moveGridCursor() {
        // Horizontal step with wrap-around: if the column falls below 0 it jumps to the row's
        // last index, and then it keeps stepping while the tile under it is already flagged.
        if (isKeyHeld(4112, false)) {
            gridCol--;
            if (gridCol < 0) {
                gridCol = grid[gridRow].length - 1;
            }
            while (flags[grid[gridRow][gridCol] - 1]) {
                gridCol--;
                if (gridCol < 0) {
                    gridCol = grid[gridRow].length - 1;
                }
            }
            playSfx(13);
        } else if (isKeyHeld(8256, false)) {
            gridCol++;
            if (gridCol > grid[gridRow].length - 1) {
                gridCol = 0;
            }
            while (flags[grid[gridRow][gridCol] - 1]) {
                gridCol++;
                if (gridCol > grid[gridRow].length - 1) {
                    gridCol = 0;
                }
            }
            playSfx(13);
        } else if (isKeyHeld(1028, false)) {
            // Vertical step: the row wraps, and the column is clamped to the new row's length.
            // If that tile is taken, the row is searched from the nearer end for a free tile;
            // with no free tile, it moves on to the next row in the same direction.
            gridRow--;
            if (gridRow < 0) {
                gridRow = grid.length - 1;
            }
            if (gridCol >= grid[gridRow].length) {
                gridCol = grid[gridRow].length - 1;
            }
            while (flags[grid[gridRow][gridCol] - 1]) {
                if (gridCol >= grid[gridRow].length) {
                    gridCol = grid[gridRow].length - 1;
                }
                int stillSearching = 1;
                // Picks the scan direction: in a 5-wide row a column of 3 is above 5 >> 1 = 2,
                // so the scan runs from index 4 down; a column of 2 scans from index 0 up.
                if (gridCol > grid[gridRow].length >> 1) {
                    for (int scan = grid[gridRow].length - 1; scan >= 0; scan--) {
                        if (!flags[grid[gridRow][scan] - 1]) {
                            gridCol = scan;
                            stillSearching = 0;
                            break;
                        }
                    }
                } else {
                    for (int scan = 0; scan < grid[gridRow].length; scan++) {
                        if (!flags[grid[gridRow][scan] - 1]) {
                            gridCol = scan;
                            stillSearching = 0;
                            break;
                        }
                    }
                }
                if (stillSearching != 0) {
                    gridRow--;
                }
                if (gridRow < 0) {
                    gridRow = grid.length - 1;
                }
                if (gridCol > grid[gridRow].length - 1) {
                    gridCol = grid[gridRow].length - 1;
                }
            }
            playSfx(13);
        } else if (isKeyHeld(2304, false)) {
            gridRow++;
            if (gridRow > grid.length - 1) {
                gridRow = 0;
            }
            if (gridCol >= grid[gridRow].length) {
                gridCol = grid[gridRow].length - 1;
            }
            // Going in this direction also refuses to land on the tile whose slot is the one
            // already held.
            while (flags[grid[gridRow][gridCol] - 1] || selectedSlot == answerOrder[grid[gridRow][gridCol] - 1]) {
                if (gridCol >= grid[gridRow].length) {
                    gridCol = grid[gridRow].length - 1;
                }
                int stillSearching = 1;
                if (gridCol > grid[gridRow].length >> 1) {
                    for (int scan = grid[gridRow].length - 1; scan >= 0; scan--) {
                        if (!flags[grid[gridRow][scan] - 1]) {
                            gridCol = scan;
                            stillSearching = 0;
                            break;
                        }
                    }
                } else {
                    for (int scan = 0; scan < grid[gridRow].length; scan++) {
                        if (!flags[grid[gridRow][scan] - 1]) {
                            gridCol = scan;
                            stillSearching = 0;
                            break;
                        }
                    }
                }
                if (stillSearching != 0) {
                    gridRow++;
                }
                if (gridRow > grid.length - 1) {
                    gridRow = 0;
                }
                if (gridCol > grid[gridRow].length - 1) {
                    gridCol = grid[gridRow].length - 1;
                }
            }
            playSfx(13);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Advances the board screen by one tick. Only one direction or confirm key is handled per tick,
     * as confirm is checked only when moveGridCursor took no direction, and after it the slide or
     * state refresh runs depending on lineStep.
     */
    private void handleInput() {
        if (lineStep == 1) {
            if (!moveGridCursor() && isKeyHeld(16416, false) && cellX == 0 && lineStep == 1) {
                flags[grid[gridRow][gridCol] - 1] = true;
                flagTable[answerOrder[grid[gridRow][gridCol] - 1]] = true;
                // The previous tile index is kept so the slide can still draw the outgoing item
                // and so its flags can be cleared below.
                lastInputId = cursorOffset;
                selectedSlot = answerOrder[grid[gridRow][gridCol] - 1];
                cursorOffset = grid[gridRow][gridCol] - 1;
                cursorEnd = grid[gridRow][gridCol];
                buildGrid();
                flags[lastInputId] = false;
                flagTable[answerOrder[lastInputId]] = false;
                lineStep = 2;
            }
        } else if (lineStep == 3 && cheerAnim.isFinished()) {
            if (!attractPlayerSide) {
                refreshState();
                // Automatic pick: it performs the same swap as a manual confirm, but with a tile
                // index chosen by randomPoolEntry.
                int emptyIndex = randomPoolEntry();

                flags[emptyIndex] = true;
                flagTable[answerOrder[emptyIndex]] = true;
                lastInputId = cursorOffset;
                selectedSlot = answerOrder[emptyIndex];
                cursorOffset = emptyIndex;
                cursorEnd = emptyIndex + 1;
                buildGrid();
                flags[lastInputId] = false;
                flagTable[answerOrder[lastInputId]] = false;
                lineStep = 2;
            } else {
                setPlayer(4);
                keyLocked = false;
                idleTicks = 0;
                hostAnimId = 14;
                waitingAnim.reset();
                waitingAnim.setAnimation(hostAnimId, 1);
                subState = 8;
                idleTicks = 0;
                dirty = true;
                // The number of remaining tiles is countFreeTiles() + 1; when that is exactly 2,
                // an extra sentence from strings[134] is appended to the dialog.
                int remaining = countFreeTiles() + 1;
                String message = strings[84];
                if (remaining == 2) {
                    showTextDialog(-1, new StringBuffer().append(message).append(" ").append(strings[134]).toString(), 220, 2);
                } else {
                    showTextDialog(-1, message, 220, 2);
                }
            }
        }
        // This key is checked in every phase, after the phase-specific handling above.
        if (isKeyHeld(32768, false)) {
            handleInput2();
        }

        // During the slide, the state refresh is skipped; it runs only while the cursor is being
        // moved.
        if (lineStep == 2) {
            updateSlide();
            return;
        }
        if (lineStep == 1) {
            refreshState();
        }
    }

    /**
     * Draws the board screen for the current lineStep; any other value draws nothing.
     */
    private void drawLabels(Graphics graphics) {
        switch (lineStep) {
            default:
                return;
            case 1:
                drawGameScreen(graphics);
                drawBoardOverlay(graphics);
                backdrop.drawFrame(graphics, 0, 120, 0, 0, 0, 0);
                // Draws a frame over the lower area from y 120 to 300, then fills it with black
                // inset by one pixel to leave a border.
                fillRecord(Integer.MAX_VALUE);
                drawTiledImage(graphics, 0, 120, 240, 180);
                graphics.setColor(0);
                graphics.fillRect(0, 121, 240, 178);
                drawMessage2(graphics);
                font.setFrame(0);
                drawSoftKeys(graphics, 44, 46);
                break;
            case 2:
                firstFrame = false;
                if (cheatUsed) {
                    drawGameScreenAlt(graphics);
                } else {
                    drawGameScreen(graphics);
                }
                // While the outgoing item is still sliding, lastInputId is set, so the previous
                // tile's image is drawn instead of the new one.
                int shownCursor = cursorOffset;
                if (lastInputId != -1) {
                    shownCursor = lastInputId;
                }
                if (caseMode == 1) {
                    hudSprite.drawModuleAnchored(graphics, 48, 0, menuCount, menuIndex, 0, 0, 0);
                } else {
                    hudSprite.drawModuleAnchored(graphics, 49, 0, menuCount, menuIndex, 0, 0, 0);
                }
                // Item images are sprite modules starting at 24, one per tile index, drawn at the
                // sliding x in menuCount.
                hudSprite.drawModuleAnchored(graphics, 24 + shownCursor, 0, menuCount, menuIndex, 0, 0, 0);
                // The prompt banner appears only once the panel has settled at x 129.
                if (menuCount <= 129) {
                    fillRecord(Integer.MAX_VALUE);
                    drawTiledImage(graphics, 0, 270, 240, 28);
                    // 0xB2000000: translucent black
                    fillRecord(-1308622848);
                    drawTiledImage(graphics, 0, 271, 240, 26);
                    font.setFrame(3);
                    // Blinks the prompt: it is drawn on frames 6-9 of every 10.
                    if (frameCounter % 10 > 5) {
                        font.drawString(graphics, strings[140], 120, 284, 3);
                    }
                }
                drawSoftKeys(graphics, 44, 46);
                break;
            case 3:
                drawGameScreenAlt(graphics);
                drawBoardOverlay(graphics);
                cheerAnim.setPosition(0, 160);
                cheerAnim.paint(graphics);
                font.setFrame(0);
                drawSoftKeys(graphics, 44, 46);
                break;
        }
    }

    /**
     * Animates the item panel: first it moves the old item right by 10 px per tick until it is off
     * the 240-px screen, then it moves the new one left by 10 px per tick to x 129 and waits for
     * confirm.
     */
    private void updateSlide() {
        int slotWidth = hudSprite.getAnchorX(hudSprite.getModuleIndex(24, 0));
        // Half the module width is subtracted so that the slide-out continues until the item's
        // left half has cleared x 240.
        if (menuCount - (slotWidth >> 1) < 240 && lastInputId != -1) {
            menuCount += 10;
            return;
        }
        lastInputId = -1;
        // Overshooting past 129 is clamped, so the panel always rests at exactly 129.
        if (menuCount <= 129) {
            menuCount = 129;
            if (!isKeyHeld(16416, false)) {
                return;
            }
            setPlayer(4);
            keyLocked = false;
            idleTicks = 0;
            hostAnimId = 14;
            waitingAnim.reset();
            waitingAnim.setAnimation(hostAnimId, 1);
            subState = 8;
            idleTicks = 0;
            dirty = true;
            // The remainder lies between -5 and 5, so after Math.abs the value is 0-5, selecting
            // one of strings[85] to strings[90].
            hintIndex = Math.abs(random.nextInt() % 6);
            // The tile number in the message is 1-based: cursorOffset + 1.
            String message = new StringBuffer().append(strings[83]).append(cursorOffset + 1).append(". ").append(strings[84]).append(" ").append(strings[85 + hintIndex]).toString();
            int remaining;
            if ((remaining = countFreeTiles() + 1) == 2) {
                showTextDialog(-1, new StringBuffer().append(message).append(" ").append(strings[134]).toString(), 220, 2);
                return;
            }
            showTextDialog(-1, message, 220, 2);
            return;
        }
        menuCount -= 10;
    }

    /**
     * Picks a random remark. The first two branches follow the wasPressed and keyReleasedFlag flags
     * (cleared by showResultMessage); the rest depend on which of the top slots 19-23 are taken or
     * held.
     */
    private String randomHintText() {
        if (wasPressed && !keyReleasedFlag) {
            if (levelIndex != 1) {
                return strings[93 + Math.abs(random.nextInt() % 4)];
            }
            // With levelIndex 1, the remark is always strings[97]; other levels draw from 93-96.
            return strings[97];
        }
        if (keyReleasedFlag && !wasPressed) {
            return strings[98 + Math.abs(random.nextInt() % 4)];
        }
        if (!flagTable[23] && selectedSlot != 23 || selectedSlot == 23 && flagTable[23]) {
            return strings[102 + Math.abs(random.nextInt() % 4)];
        }
        if (flagTable[23] && selectedSlot != 23 || flagTable[22] || flagTable[21] || flagTable[20] || flagTable[19]) {
            if (!flagTable[23] && selectedSlot != 23 || !flagTable[22] || !flagTable[21] || !flagTable[20] || !flagTable[19]) {
                int pick;
                // pick a line different from the previous one
                while ((pick = Math.abs(random.nextInt() % 3)) == cursorX) ;
                // Stored so that the next call cannot repeat the same line.
                cursorX = pick;
                return strings[112 + cursorX];
            }
            return strings[109 + Math.abs(random.nextInt() % 3)];
        }
        return strings[106 + Math.abs(random.nextInt() % 3)];
    }

    /**
     * Returns one of three random strings: 212-214 without a bonus, or 215-217 with one.
     */
    private static String randomTitle() {
        int base;
        if (!hasBonus) {
            base = 212;
        } else {
            base = 215;
        }
        return strings[base + Math.abs(random.nextInt() % 3)];
    }

    /**
     * Draws the label screen. When drawButtons switches cursorStep from 1 to 2 (mode 2, not
     * hard mode), the second block also runs in the same call, so the highlight appears without a
     * one-frame gap.
     */
    private void drawPlayers(Graphics graphics) {
        if (cursorStep == 1) {
            drawBackground(graphics);
            drawTopBar(graphics);
            drawButtons(graphics);
        }
        if (cursorStep != 2) {
            return;
        }
        drawBackground(graphics);
        if (!cheatUsed) {
            drawTopBar(graphics);
        }
        drawButtons(graphics);
        if (!cheatUsed) {
            firstFrame = false;
        }
        if (cheatUsed) {
            drawIcons(graphics);
        } else {
            drawAt(graphics, focusIndex, 0);
        }
        int slot = 0;
        if (cheatUsed && pendingIndices != null) {
            slot = pendingIndices.length - 1;
        }
        // Soft keys appear only after the last used cell animation has finished and dropCounter
        // has reached 105.
        if (cells[slot].isFinished() && dropCounter >= 105) {
            drawSoftKeys(graphics, 40, 46);
        }
    }

    /**
     * True only in hard mode (cheatUsed) while a reveal is pending and value is one of its slots; such slots
     * are not drawn greyed.
     */
    private boolean isInLayout(int value) {
        if (cheatUsed && pendingIndices != null) {
            for (int j = 0; j < pendingIndices.length; j++) {
                if (value == pendingIndices[j]) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Draws 12 rows, starting at y 45 and spaced 21 px apart (the last row is at y 276), with slot
     * i on the left and i + 12 on the right. It skips the focused slot and leaves its row y in
     * fadeTimer for drawAt.
     */
    private void drawButtons(Graphics graphics) {
        int y = 45;
        int anchor = infoSprite2.getAnchorX(infoSprite2.getModuleIndex(2, 0));
        for (int index = 0; index < 12; index++) {
            int state = 0;
            if (index != focusIndex) {
                if (flagTable[index] && index != selectedSlot && !isInLayout(index)) {
                    state = 2;
                }
                String label;
                if (index < 1) {
                    // Slot 0 has its own text format; slots 1, 3 and 5 take their text from string
                    // tables offset by bonusIndex, and every other slot shows its value through
                    // formatScore.
                    label = new StringBuffer().append("0,0").append(levelScores2[index]).append("}").toString();
                } else if (index == 1) {
                    label = strings[455 + bonusIndex];
                } else if (index == 3) {
                    label = strings[477 + bonusIndex];
                } else if (index == 5) {
                    label = strings[499 + bonusIndex];
                } else {
                    label = formatScore(new StringBuffer().append("").append(levelScores2[index]).toString());
                }
                // Every static label reuses cell slot 6.
                drawItemLabel(graphics, state, 0, y, 0 + (anchor >> 1), label, 6);
            } else {
                fadeTimer = y;
            }
            int stateRight = 3;
            if (index + 12 != focusIndex) {
                if (flagTable[index + 12] && index + 12 != selectedSlot && !isInLayout(index + 12)) {
                    stateRight = 5;
                }
                drawItemLabel(graphics, stateRight, 240 - anchor, y, 240 - (anchor >> 1), formatScore(new StringBuffer().append("").append(levelScores2[index + 12]).toString()), 6);
            } else {
                fadeTimer = y;
            }
            y += 21;
        }
        if (!cheatUsed) {
            // In mode 2 the call only moves the screen to the reveal phase and draws no soft keys.
            if (mode == 1) {
                drawSoftKeys(graphics, 46, 41);
                return;
            }
            if (mode == 2) {
                blinkIndex = 0;
                cursorStep = 2;
                return;
            }
            return;
        }
        if (cursorStep == 1) {
            drawSoftKeys(graphics, 46, 41);
        }
    }

    /**
     * Restarts the reveal from its first entry; pendingIndices must be non-null here.
     */
    private void resetPending() {
        blinkPhase = 0;
        blinkIndex = 0;
        for (int i = 0; i < pendingIndices.length; i++) {
            cells[i].setAnimation(0, 1);
        }
    }

    /**
     * Reveals the pending slots one by one: each call draws entries 0 through blinkIndex, and
     * blinkIndex grows every third call. With three entries, calls 1-3 show one, calls 4-6 show
     * two, and later calls show all three.
     */
    private void drawIcons(Graphics graphics) {
        for (int i = 0; i < pendingIndices.length && i <= blinkIndex; i++) {
            int y = 45;
            // Finds the row y of the slot by walking the 12 rows, matching either column.
            for (int j = 0; j < 12; j++) {
                if (j == pendingIndices[i]) {
                    fadeTimer = y;
                    break;
                }
                if (j + 12 == pendingIndices[i]) {
                    fadeTimer = y;
                    break;
                }
                y += 21;
            }
            drawAt(graphics, pendingIndices[i], i);
        }
        if (blinkPhase < 2) {
            blinkPhase++;
        } else {
            blinkPhase = 0;
            blinkIndex++;
        }
        // Clamps so the last entry stays shown and the index never runs past the array.
        if (blinkIndex >= pendingIndices.length) {
            blinkIndex = pendingIndices.length - 1;
        }
    }

    /**
     * Redraws one slot in highlight style at row fadeTimer. It first restores the background under
     * that half-row (120 x 18) through a clip, then resets the clip to the full 240 x 320 screen.
     */
    private void drawAt(Graphics graphics, int slot, int index) {
        Object placeholder = null;
        int anchor = infoSprite2.getAnchorX(infoSprite2.getModuleIndex(2, 0));
        if (slot < 12) {
            String label;
            if (slot < 1) {
                label = new StringBuffer().append("0,0").append(levelScores2[slot]).append("}").toString();
            } else if (slot == 1) {
                label = strings[455 + bonusIndex];
            } else if (slot == 3) {
                label = strings[477 + bonusIndex];
            } else if (slot == 5) {
                label = strings[499 + bonusIndex];
            } else {
                label = formatScore(new StringBuffer().append("").append(levelScores2[slot]).toString());
            }
            graphics.setClip(0, fadeTimer, 120, 18);
            drawBackground(graphics);
            graphics.setClip(0, 0, 240, 320);
            // The text is added only once the cell's animation has finished, so the value appears
            // after the highlight settles.
            if (cells[index].isFinished()) {
                drawItemLabel(graphics, 1, 0, fadeTimer, 0 + (anchor >> 1), label, index);
                return;
            }
            drawItemLabel(graphics, 1, 0, fadeTimer, 0 + (anchor >> 1), null, index);
            return;
        }
        String label = formatScore(new StringBuffer().append("").append(levelScores2[slot]).toString());
        graphics.setClip(120, fadeTimer, 120, 18);
        drawBackground(graphics);
        graphics.setClip(0, 0, 240, 320);
        if (cells[index].isFinished()) {
            drawItemLabel(graphics, 4, 240 - anchor, fadeTimer, 240 - (anchor >> 1), label, index);
            return;
        }
        drawItemLabel(graphics, 4, 240 - anchor, fadeTimer, 240 - (anchor >> 1), null, index);
    }

    /**
     * Sets the cell's sequence to state and draws it. Label text is centred at rightX, 9 px below
     * y. The font frame follows the state: 0 uses frame 2, 3 uses frame 1, and 1, 2, 4 and 5 use
     * frame 4; any other state keeps the current frame.
     */
    private void drawItemLabel(Graphics graphics, int state, int x, int y, int rightX, String label, int slot) {
        cells[slot].setAnimation(state, 1);
        cells[slot].setPosition(x, y);
        cells[slot].paint(graphics);
        if (label != null) {
            if (state == 0) {
                font.setFrame(2);
            } else if (state == 3) {
                font.setFrame(1);
            } else if (state == 2 || state == 5 || state == 1 || state == 4) {
                font.setFrame(4);
            }
            font.drawString(graphics, label, rightX, y + 9, 3);
            // Restores the default frame so that later text is not drawn in this style.
            font.setFrame(0);
        }
    }

    private void showResultMessage() {
        int attempts = countFreeTiles() + 1;
        // The count shown is 24 minus the remaining tiles, and the random remark follows the "^"
        // separator.
        String message = new StringBuffer().append(24 - attempts).append(strings[92]).append("^").append(randomHintText()).toString();
        if (cheatUsed) {
            int roll = Math.abs(random.nextInt() % 4);
            int textIndex;
            // Hard mode (cheatUsed) uses one of four lines: 356-359 when the outcome is good, 360-363
            // otherwise, with "$$$" replaced by lastText.
            if (hasMoreLowCards()) {
                textIndex = 356 + roll;
            } else {
                textIndex = 360 + roll;
            }
            showTextDialog(-1, replaceAll(strings[textIndex], "$$$", lastText), 220, 2);
        } else {
            showTextDialog(91, message, 220, 2);
        }
        wasPressed = false;
        keyReleasedFlag = false;
    }

    /**
     * Times the reveal phase. lastDelay rises every fourth tick until it exceeds 5, which takes
     * about 24 ticks; dropCounter then climbs by 5 per tick to 105, which takes 21 ticks; after
     * that the code waits for the last cell animation and the confirm mask.
     */
    private void updateIdle() {
        int last = 0;
        if (cheatUsed && pendingIndices != null) {
            last = pendingIndices.length - 1;
        }
        if (cursorStep != 2) {
            return;
        }
        if (lastDelay <= 5) {
            // Post-increment: idleTicks values 0-2 fail the test and 3 passes, so lastDelay steps
            // once every four calls.
            if (idleTicks++ > 2) {
                lastDelay++;
                idleTicks = 0;
            }
            return;
        }
        if (dropCounter < 105) {
            dropCounter += 5;
            idleTicks = 0;
            return;
        }
        if (!cells[last].isFinished() || !isKeyHeld(49184, false)) {
            return;
        }
        dropCounter = 0;
        idleTicks = 0;
        fadeTimer = 0;
        lastDelay = 0;
        // Without flagN, the code returns to the banner in mode 3; with it, the result dialog
        // opens and the reward is stored in moves.
        if (!flagN) {
            setPlayer(2);
            bonusEnabled = false;
            bannerX = 321;
            mode = 3;
        } else {
            showResultMessage();
            idleTicks = 0;
            focusIndex = -1;
            setPlayer(4);
            subState = 2;
            hostAnimId = 23;
            waitingAnim.setAnimation(hostAnimId, 1);
            moves = computeReward();
        }
        pendingIndices = null;
    }

    /**
     * Runs the reveal timer first; in phase 2, a held confirm mask has already been handled there,
     * so nothing more happens this tick.
     */
    private void processTick() {
        updateIdle();
        if (cursorStep == 2) {
            if (isKeyHeld(49184, false)) {
                return;
            }
        } else if (cursorStep == 1 && isKeyHeld(65536, false)) {
            idleTicks = 0;
            fadeTimer = 0;
            if (cheatUsed) {
                setPlayer(10);
                menuCursor = 1;
                return;
            }
            if (subState == 7 || subState == 9) {
                setPlayer(4);
                return;
            }
            if (mode == 1 && !cheatUsed) {
                setPlayer(2);
                bonusEnabled = false;
                bannerX = 321;
                mode = 3;
            }
        }
    }

    /**
     * Draws the end-of-round screen for dialogStep: step 1 shows strings[160] wrapped to 220 px
     * and centred at x 120, steps 2 and 3 show the panel with waitingAnim, and step 4 shows
     * congratsAnim. The overlay is drawn in every step except 2.
     */
    private void drawHints(Graphics graphics) {
        if (dialogStep != 2) {
            drawOverlay(graphics);
        }
        int moveCount = moves;
        if (cheatUsed) {
            moveCount = betTotal;
        }
        int counter = 0;
        int tierValue;
        // Slots above 2 hold values that are scaled by 100 here. With selectedSlot at its initial
        // -1, Math.abs makes this read levelScores2[1].
        if (selectedSlot > 2) {
            tierValue = levelScores2[Math.abs(selectedSlot)] * 100;
        } else {
            tierValue = levelScores2[Math.abs(selectedSlot)];
        }
        int[] stats = {tierValue, moveCount};
        if (dialogStep != 0) {
            if (dialogStep != 1) {
                if (dialogStep == 2 || dialogStep == 3) {
                    drawPanel(graphics);
                    waitingAnim.setPosition(0, 0);
                    waitingAnim.paint(graphics);
                } else if (dialogStep == 4) {
                    congratsAnim.paint(graphics);
                }
            } else {
                font.setFrame(3);
                String text = font.wrapString(strings[160], 220);
                font.drawMultilineString(graphics, text, 120, 40, 3, 0, text.length());
                drawTimers(graphics);
            }
        }
        drawSoftKeys(graphics, 44, 46);
        font.setFrame(0);
    }

    /**
     * Steps the end-of-round sequence; each step waits for its own key or animation before setting
     * the next dialogStep.
     */
    private void updateSubMode() {
        if (dialogStep == 0) {
            dialogStep = 1;
            resetSlide();
            firstFrame = false;
        } else if (dialogStep == 1) {
            // Step 1 does nothing once finished is set; otherwise it opens the hard-mode entry
            // screen (state 12) or the score screen, then saves the result.
            if (!finished) {
                if (cheatUsed) {
                    entryPhase = 0;
                    setPlayer(12);
                    fadeAlpha = 0;
                } else {
                    showScoreScreen();
                }
                saveResult();
            }
        } else if (dialogStep == 2) {
            // pendingAction is consumed here, so the score history is pushed only once per set.
            if (pendingAction) {
                pendingAction = false;
                pushScoreHistory();
            }
            if (isKeyHeld(16416, false)) {
                playSfx(11);
                // Pages through textLines pageStep lines at a time; only after the last page do
                // the best-score messages start.
                if (pageIndex + pageStep < textLines.length) {
                    pageIndex += pageStep;
                    waitingAnim.reset();
                    waitingAnim.setAnimation(hostAnimId, 1);
                } else if (counterValue > 1) {
                    dialogText++;
                    String key = strings[dialogText];
                    long bestScore;
                    if (careerMode) {
                        bestScore = bestScore3;
                    } else {
                        bestScore = bestScoreLow;
                    }
                    String template = replaceAll(key, "***", formatScore(new StringBuffer().append("").append(bestScore).toString()));
                    String filled = replaceAll(template, "$$$", playerName);
                    // showTextDialog changes dialogText, so keep the current index
                    int savedDialogIndex = dialogText;
                    showTextDialog(-1, filled, 220, 2);
                    dialogText = savedDialogIndex;
                    waitingAnim.reset();
                    waitingAnim.setAnimation(hostAnimId, 1);
                    counterValue--;
                } else if (counterValue == 1) {
                    // At 1, the messages end: waitingAnim switches to sequence 11 and the next
                    // press is handled by step 3.
                    dialogStep = 3;
                    waitingAnim.reset();
                    hostAnimId = 11;
                    waitingAnim.setAnimation(hostAnimId, 1);
                    playSfx(16);
                }
            }
        } else if (dialogStep == 3) {
            // Either the animation ending or a confirm press skips ahead to the congratulation
            // animation, which is centred at 120, 160.
            if (waitingAnim.isFinished() || isKeyHeld(16416, false)) {
                dialogStep = 4;
                firstFrame = false;
                idleTicks = 0;
                congratsAnim.reset();
                congratsAnim.setAnimation(0, 1);
                congratsAnim.setPosition(120, 160);
            }
        } else if (dialogStep == 4 && congratsAnim.isFinished()) {
            showStartDialog();
        }
        if (isKeyHeld(32768, false)) {
            handleInput2();
        }
    }

    /*
     * Runs the game's canvas screens: the result slide and its outcome, score dialogs, level-cursor
     * progression, reward computation, the options menu and text dialogs, plus audio playback. Almost
     * all state is static and shared, so one method's writes are read by later frames of another. For
     * example, showScoreScreen fills textLines through showTextDialog, and paintDialog draws them.
     * Audio runs on two channels: MIDI clips go through player and WAV clips through musicPlayer. Both
     * pick from a 26-slot table that loadSound fills lazily. Score totals are kept as a whole part
     * plus a remainder under 100.
     */
  /**
   * Builds the end-of-round message, shows it as a two-line dialog, then starts waiting animation
   * sequence 3 and sets dialogStep to 2.
   */
  private void showScoreScreen() {
		System.out.println(""+cursorIndex);

		// Bonus mode needs score/100 to reach the slot's target. Otherwise it must reach half of
		// the selected level's value and also levelScores2[12]; >= binds looser than >>, so the
		// halving applies to the array value.
		boolean qualifyA = careerMode
				? currentScore/100 >= defaultSequence[cursorIndex-1]
				: (currentScore/100 >= levelScores2[Math.abs(selectedSlot)] >> 1 && currentScore/100 >= levelScores2[12]);

	if(qualifyA)
	{
		dialogText = 224;
	}
	else
	{
		dialogText = 227;
	}
	String p = strings[dialogText];
	int scoreUS=0;
	long bestScoreTemp =0;
	 // Chooses the total pair for the mode. When a remainder exists, the "}" suffix is cut off the
	 // grouped total and the formatted "0,0"+remainder is appended. For example, total 12345 and
	 // remainder 7 give "12 345" followed by "0,07}".
	 if(careerMode){
		 bestScoreTemp = bestScore3;
		 scoreUS=bestScore;
	 }
	 else{
		 bestScoreTemp = bestScoreLow;
		 scoreUS=bestScoreRemainder;
	 }
	 // The remainder is appended after the last character of the formatted total
	 p = replaceAll(p, "***", (scoreUS > 0) ? (formatScore(bestScoreTemp+"").substring(0,formatScore(bestScoreTemp+"").length()-1) + (formatScore("0,0"+scoreUS))) :formatScore(bestScoreTemp+""));

	 p = replaceAll(p, "$$$", playerName);

	 // showTextDialog overwrites dialogText with -1, so the chosen message ID is restored
	 // afterwards.
	 int oldPhase = dialogText;

	 showTextDialog(-1, p , 220, 2);

	 dialogText = oldPhase;

		        counterValue=3;
		        hostAnimId=3;
		        waitingAnim.reset();
		        waitingAnim.setAnimation(hostAnimId,1);
		        playSound(2);
		        dialogStep=2;
}

/**
 * Plays clip 5 if the current tile's level value exceeds moves/100, else clip 4, then switches
 * to screen 12. Keys are cleared so the press that led here does not act on the new screen.
 */
private void showStartDialog()
	{
		if(levelScores2[answerOrder[grid[gridRow][gridCol] - 1]] > (moves/100))
		{
			playSound(5);
		}
		else
		{
			playSound(4);
		}
		previousMode = -1;
		selectedIndex = animOffset;
		isSaveMode = careerMode;
		isGameMode = false;
		setScreen(12);
		clearAllKeys();
}
  /**
   * Puts the slide back at its start: sprite offset fully below, pause counter cleared, band at
   * 60% opacity.
   */
  private static void resetSlide()
	{
        coachBoardAnim.reset();
        coachBoardAnim.setAnimation(0,1);
        idleTicks = 0;
        drawTick = -animTick;
        scrollDirY = 60;
	}
    /**
     * Draws one frame of the result slide. After the board animation ends, drawTick grows by 2 per
     * frame, so the sprite rises to y 165 and then pauses for 45 frames. Next it keeps rising
     * while the band fades. With animTick 40, the sprite starts at y 205. Once drawTick passes
     * animTick/2, the outcome is applied once.
     */
    private void drawTimers(Graphics graphics)
	{
			if(coachBoardAnim.isFinished())
			{
				drawTick+= 2;
			}

		// While fewer than 45 pause frames have passed, any positive offset is reset to 0, which
		// holds the sprite still.
		if(drawTick>0)
			if(idleTicks<45)
			{
				drawTick = 0;
			    idleTicks++;
			}

		// Fade out once the slide has run long enough
		if(idleTicks>=45)
		{
			// From 60 this goes 50, 40 … 0, then -10 is clamped to 1, so a faint band remains.
			scrollDirY-=10;
			if(scrollDirY<0)
				scrollDirY = 1;
		}
		int spriteIndex;
		if(screenMode == 7)
		{
			spriteIndex = selectedSlot;
		}else
		{
			spriteIndex = answerOrder[grid[gridRow][gridCol] - 1];
		}

		// Source values 1, 3 and 5 are redirected to the frame blocks starting at 24, 46 and 68,
		// shifted by bonusIndex.
		if(spriteIndex == 1)
			spriteIndex = 24 + bonusIndex;
		else if(spriteIndex == 3)
			spriteIndex = 46 + bonusIndex;
		else if(spriteIndex == 5)
			spriteIndex = 68  + bonusIndex;
		// Half of what 240 leaves after the value getAnchorX returns, which centres the sprite on
		// the 240-pixel screen when that value is its width.
		int spriteX = (240-spritePainter.getAnchorX(spriteIndex))>>1;

		if(coachBoardAnim.frame == coachBoardAnim.getFrameCount() - 2 && screenMode == 2)
	         if (answerOrder[grid[gridRow][gridCol] - 1] < 12)
	         {
				 playSfx(9);
	         }
	         else
	         {
		         playSfx(10);
	        }

		// Mode 7 judges selectedSlot against moves/100, while mode 2 judges the tile value
		// against 12. Each sets wasPressed or keyReleasedFlag, and mode 2 also moves on through
		// selectTile.
		if(drawTick>animTick>>1)
		{
			if (screenMode == 7)
			{
				finished = false;
				if (levelScores2[selectedSlot] > (moves/100))
					wasPressed = true;
				else
					keyReleasedFlag = true;
			}
			else if (screenMode == 2)
			{
	         if (answerOrder[grid[gridRow][gridCol] - 1] < 12)
	         {
	        	 playSfx(15);
	        	 wasPressed = true;
	         }
	         else
	         {
	             playSfx(14);
	        	 keyReleasedFlag = true;
	          }
	         finished = false;
	         selectTile();
    }
}
		coachBoardAnim.setPosition(120,320);
		coachBoardAnim.paint(graphics);

		if (coachBoardAnim.isFinished())
		{
			// Translucent band: white edges, black body, alpha from scrollDirY
			fillRecord(0xffffff | 255*(scrollDirY)/100<<24);
			// With scrollDirY 60, the alpha byte is 255*60/100 = 153, shifted into the top 8 bits
			// above the colour.
			drawTiledImage(graphics,0, 160,240,1);

			fillRecord(0xffffff | 255*(scrollDirY)/100<<24);
			drawTiledImage(graphics,0, 160+animTick-1,240,1);

			fillRecord(0 | 255*(scrollDirY)/100<<24);
			drawTiledImage(graphics,0, 161,240, animTick-2);

            if (answerOrder[grid[gridRow][gridCol] - 1] < 12)
               spritePainter.setFrame(1);
            else
               spritePainter.setFrame(0);
			if(screenMode == 2)
			{
	            if (answerOrder[grid[gridRow][gridCol] - 1] < 12)
	               spritePainter.setFrame(1);
	            else
	               spritePainter.setFrame(0);
			}else if(screenMode == 7)
			{
	            if (selectedSlot < 12)
	               spritePainter.setFrame(1);
	            else
	               spritePainter.setFrame(0);
			}
			// Limits drawing to the band's height, so the rising sprite is cut off at its edges;
			// the full 240x320 clip is restored afterwards.
			graphics.setClip(0, 160-animTick  ,240, animTick*2-1);

			spritePainter.drawFrame(graphics, spriteIndex,spriteX, 165 - drawTick,0,0,0);

			graphics.setClip(0, 0, 240, 320);
		    spritePainter.setFrame(0);
		}
	}

	/**
	 * Treats the mode's record array as a fixed-length history, shifting out index 0 and writing
	 * the new score last, then persists it.
	 */
	private static void pushScoreHistory()
	{
		int[] scoreArray;

		if(careerMode){
        	scoreArray = recordsA;
        }
        else{
        	scoreArray = recordsB;
        }
		  // Drop the oldest entry and append the current score
		  int[] tempArray = new int[scoreArray.length];
	        // For example, [5, 8, 3] with currentScore 250 becomes [8, 3, 2]; a score of 80 would
	        // be stored as 80, not 0.
	        System.arraycopy(scoreArray, 1, tempArray, 0, tempArray.length-1);
	        if(currentScore>=100){
	        tempArray[tempArray.length-1] = currentScore/100;
	        }
	        else{
	        	tempArray[tempArray.length-1] = currentScore;
	        }
	        System.arraycopy(tempArray, 0, scoreArray, 0, scoreArray.length);
	        transferRecords(true);
	}
	/**
	 * Moves the level cursor to the next uncleared slot, wrapping columns within the row. When it
	 * comes back to the stored position, it jumps to the next row's first slot, or to slot 20 on
	 * row 3. It recurses until one of these cases stops it.
	 */
	private void advanceCursor(int row, int col)
	 {
		 int nextCol;
	     // This reduces to col + 1 > 4, so column 4 wraps to 0.
	     if (((5 * row) + col + 1) > ((row * 5) + 4))
	     {
	        nextCol = 0;
	     }
	     else
	     {
	        nextCol = col + 1;
	     }
	     System.out.println("NO  :  "+(nextCol + (row * 5)));
	     // For example, row 0, col 2: nextCol 3 and slot 3. If that slot is uncleared, cursorIndex
	     // becomes 0*5+3+1 = 4.
	     if (clearedLevels[nextCol + (row * 5)]==0)
	     {
	         cursorIndex = (row * 5) + nextCol + 1;
	         careerCol = nextCol;
	         careerRow = row;
	     }
	     else
	     {
	         if ((careerRow == row) && (careerCol == nextCol))
	         {
	            if (row == 3)
	            {
	               cursorIndex = 20;
	               careerCol = 4;
	               careerRow = 3;
	            }
	            else
	            {
	               cursorIndex = ((row + 1)*5) + 1;
	               careerCol = 0;
	               careerRow = row + 1;
	            }
	         }
	         else advanceCursor(row, nextCol);
	     }
	 }
	/**
	 * Records a finished round unless in hard mode. It updates the mode's total, its highest and
	 * lowest scores, and in career mode the cleared slot and cursor. Records are persisted in every
	 * case.
	 */
	private void saveResult()
	{
		if(!cheatUsed){
		if(careerMode)
		{
			// Only a score meeting the slot's target marks the slot cleared, with the score/100
			// stored as its value.
			if(currentScore/100 >= defaultSequence[cursorIndex - 1])
            {
			clearedLevels[cursorIndex - 1] = currentScore/100;
            }
		lastSlot = cursorIndex;
        // Once all 20 slots are filled, the cursor is no longer advanced.
        if(clearedLevels[cursorIndex - 1] != 0 && stepCounter != 20)
            advanceCursor(careerRow, careerCol);

        // Whole points go to the total, smaller scores collect as hundredths
        if(currentScore>=100){
        	bestScore3 = bestScore3 + currentScore/100;
			if(bestScore3>2000000000L)
				bestScore3=2000000000L;
        }
        else{
        	// Carry example: bestScore 70 plus a score of 45 gives 115, so bestScore becomes 15
        	// and bestScore3 rises by 1. Both parts are under 100, so one subtraction is always
        	// enough. At the 2,000,000,000 cap the remainder is pinned at 99.
        	bestScore += currentScore;
        	if(bestScore >= 100){
        		bestScore -= 100;
        		bestScore3 += 1;
        		if(bestScore3>2000000000L){
        			bestScore3=2000000000L;
        			bestScore = 99;
        		}
        	}
        }
        // A zero low value means nothing is recorded yet, so the first score seeds both ends.
        // Afterwards, highB only rises and lowB only falls; on the non-bonus side, comboCount
        // keeps the highest score and comboMax the lowest.
        if (hasBonus)
        {
            if(lowB== 0 && lowB == 0)
            {
            	highB = currentScore;
            	lowB = currentScore;
            }
            else if(currentScore > highB)
            	highB = currentScore;
            else if(currentScore < lowB)
            	lowB=currentScore;
        }
        else
        {
            	if(comboCount==0 && comboCount ==0)
            	{
            		comboCount = currentScore;
            		comboMax = currentScore;
            	}
            	else if(currentScore > comboCount)
            	{
            		comboCount=currentScore;
            	}
            	else if(currentScore < comboMax)
        	{
            	comboMax = currentScore;
        	}
        }
    }
	else
    {
        // Non-career mode follows the same whole-plus-remainder scheme on bestScoreLow and
        // bestScoreRemainder, and tracks its extremes in highD/lowD or bonusA/bonusB.
        if(currentScore>=100){
        	bestScoreLow = bestScoreLow + currentScore/100;
        	if(bestScoreLow>2000000000L)
				bestScoreLow=2000000000L;
        }
        else{
        	bestScoreRemainder += currentScore;
        	if(bestScoreRemainder >= 100){
        		bestScoreRemainder -= 100;
        		bestScoreLow += 1;
        		if(bestScoreLow>2000000000L){
        			bestScoreLow=2000000000L;
        			bestScoreRemainder = 99;
        		}
        	}
        }
        if (hasBonus)
        {
            if(lowD== 0 && lowD == 0)
            {
            	highD = currentScore;
            	lowD = currentScore;
            }
            else if(currentScore > highD)
            	highD = currentScore;
            else if(currentScore < lowD)
            	lowD=currentScore;
        }
        else
        {
            	if(bonusA==0 && bonusA ==0)
            	{
            		bonusA = currentScore;
            		bonusB = currentScore;
            	}
            	else if(currentScore > bonusA)
            	{
            		bonusA=currentScore;
            	}
            	else if(currentScore < bonusB)
            	{
            		bonusB = currentScore;
            	}
        }
    }
		}
	transferRecords(true);
}
	/**
	 * Shows help page helpPage2 (0 or 1) with text wrapped to 220 pixels, and advances on key mask
	 * 32768. Font frame 3 is used only while drawing and is then reset to 0.
	 */
	private void drawScoreBar(Graphics graphics)
	{
		drawBackground(graphics);
		font.setFrame(3);

		String scoreBarText = null;
		if(helpPage2 == 0)
		{
			scoreBarText = font.wrapString(strings[525],220);
		}
		else
			if(helpPage2 == 1){
				scoreBarText = font.wrapString(strings[527],220);
			}

		font.drawText(graphics, scoreBarText, 120, 160, 3);
		// Page 0 goes to page 1 only when BannerHost is enabled, otherwise it jumps to screen 7;
		// page 1 starts the game.
		if(isKeyHeld(32768,false))
		{
			if(helpPage2 == 0)
			{
				if(BannerHost.isEnabled())
				{
					helpPage2++;
				}
				else
					setScreen(7);
			}
			else
				if(helpPage2 == 1)
				{
						initGame();
				}
		}
		drawSoftKeys(graphics, 42, 46);
		font.setFrame(0);
	}
	/**
	 * Computes a tile reward. It sums the selected level's value and every unflagged level's value
	 * (level 0 raw, others times 100), each divided by free tiles + 1, then applies penalties and
	 * rounding. bestOffer keeps the largest reward returned so far.
	 */
	private int computeReward(){
		    int divisor,finalvalue;
		    int sum,pointval;
		    divisor = countFreeTiles() + 1;
		    pointval = selectedSlot > 0 ? levelScores2[Math.abs(selectedSlot)] * 100 : levelScores2[Math.abs(selectedSlot)];
		    pointval = pointval / divisor;
			 sum = pointval;
		    // Add the value of every level whose flag is not set
		    for(int row = 23; row >= 0; row--)
		    {
		       sum += ((row<1 ? levelScores2[row] : levelScores2[row]*100)*(!flagTable[row]?1:0))/divisor;
		    }
			finalvalue=sum;

		    // Each call takes offerCount percent off and then raises offerCount, so successive
		    // rewards lose 0%, 1%, 2% and so on.
		    finalvalue = finalvalue - (finalvalue * offerCount / 100);
		    offerCount++;
		    // The level keeps 60% at level 1, 5 points more per level, and is capped at 100% from
		    // level 9 on.
		    long percent = 60+((levelIndex-1)*5)>100?100:60+((levelIndex-1)*5);

			finalvalue = (int)(finalvalue * percent / 100);
			// Round down to whole hundreds, and to whole hundred-thousands above that
			if(finalvalue>100)
			{
				// For example, a sum of 5000 with offerCount 10 gives 4500. At level 3, 70% of
				// that is 3150, which rounds to 3100. 123456 would become 123400 and then 100000.
				finalvalue=finalvalue-(finalvalue%100);
			}

			if(finalvalue>100000)
			{
				finalvalue=finalvalue-(finalvalue%100000);
			}

			// A zero result is raised to 1, so a reward is never 0.
			if(finalvalue==0){finalvalue=1;}

			if(bestOffer < finalvalue)
			{
			bestOffer = finalvalue;
			}
			return finalvalue;
		}

	private static String formatScore(String text)
	{
		return groupDigitsWithSuffix(text);
	}

	// Inserts a space before every group of three digits, counted from the right
	private static String groupDigits(String text)
	{
		StringBuffer buffer = new StringBuffer(text);
		int groups = 0;
		if(text.length() >= 5)
		{
			for(int pos = 3; text.length() > pos; pos += 3)
				groups++;
			// Inserting from the rightmost position first leaves the lower indices valid.
			// "1234567" becomes "1234 567" and then "1 234 567". "123456" makes only one group
			// ("123 456"), and strings under 5 characters are left alone.
			for(int i = 1; i <= groups; i++)
				buffer.insert(text.length() - i*3, ' ');
		}
		return new String(buffer);
	}

	/**
	 * Same grouping as groupDigits, with a "}" always appended; showScoreScreen cuts it off again
	 * when it joins a remainder on.
	 */
	private static String groupDigitsWithSuffix(String text)
	{
		StringBuffer buffer = new StringBuffer(text);
		int groups = 0;
		if(text.length() >= 5)
		{
			for(int pos = 3; text.length() > pos; pos += 3)
				groups++;
			for(int i = 1; i <= groups; i++)
				buffer.insert(text.length() - i*3, ' ');
		}
		return new String(buffer) + "}";
	}

	/**
	 * Groups without the five-character threshold, so "1234" becomes "1 234".
	 */
	private static String groupAllDigits(String text)
	{
		StringBuffer buffer = new StringBuffer(text);
		int groups = 0;
		for(int pos = 3; text.length() > pos; pos += 3)
			groups++;
		for(int i = 1; i <= groups; i++)
			buffer.insert(text.length() - i*3, ' ');
		return new String(buffer);
	}

	/**
	 * Builds and realizes the Player for one clip ID if it is not built yet; IDs outside 0..25 are
	 * ignored.
	 */
	private static void loadSound(int soundID)
	{
		if(soundID < 0 || soundID >= 26)
			return;
		if(musicPlayers[soundID] == null)
		{
			try {
				byte[] tempBuffer = readEntry(soundID);
                ByteArrayInputStream tmpStream = new ByteArrayInputStream(tempBuffer);
                // A leading 'M' byte selects MIDI and kind 0, which plays on the player channel;
                // anything else is treated as WAV and gets kind 1.
                if(tempBuffer[0] == (byte)'M')
                {
                	soundKinds[soundID] = 0;
                   	musicPlayers[soundID] = Manager.createPlayer(tmpStream, "audio/midi");
                }
                else
                {
                    soundKinds[soundID] = 1;
                    musicPlayers[soundID] = Manager.createPlayer(tmpStream, "audio/x-wav");
                }
                musicPlayers[soundID].realize();
                tmpStream.close();
			}
			catch(Exception exception) {
				// A clip that cannot be loaded stays unavailable
			}
		}
	}

	private static void loadAllSounds()
	{
		for(int i = 0; i < 26; i++)
			loadSound(i);
	}

	private static void playSound(int clipID)
	{
		playClip(clipID, 1);
	}

    private static void playSoundWithLoop(int clipID, int count)
    {
        playClip(clipID, count);
    }

	/**
	 * Starts a clip on its kind's channel. If the same clip is already playing there, it returns
	 * without restarting. Otherwise it stops that channel, moves the clip's Player through
	 * realize, prefetch, rewind and start, and records the slot. Nothing plays while soundOn is
	 * false or the clip's Player is null.
	 */
	private static void playClip(int clipID, int count)
	{
		if(clipID < 0 || clipID >= 26)
			return;

		if(!soundOn) return;
		if (soundKinds[clipID] == 0)
		{
			if(musicPlayers[clipID] == null || (lastSfxSlot == clipID && player != null && player.getState() == Player.STARTED))
				return;
			try {
				if(lastSfxSlot>=0 && player.getState() == Player.STARTED)
				    stopChannelA();
				if(lastSfxSlot != clipID || player == null )
				    player = musicPlayers[clipID];
				if(player.getState() == Player.UNREALIZED)
					player.realize();
				if(player.getState() == Player.REALIZED)
					player.prefetch();
				// The loop count is applied only on the MIDI channel; -1 makes it repeat without
				// end.
				player.setLoopCount(count);
				if (player.getState() != Player.UNREALIZED && player.getState() != Player.CLOSED)
					player.setMediaTime(0);
				if (player.getState() == Player.PREFETCHED   )
				    player.start();
				lastSfxSlot = clipID;
				lastMusicSlot = clipID;
			} catch(Exception exc)
			{
                // Any failure stops this channel and calls playClip again for the same clip.
                stopChannelA();
				playClip(clipID, count);
			}
		}
		else if(soundKinds[clipID] == 1)
		{
			if(musicPlayers[clipID] == null || (lastMusicChannel == clipID && musicPlayer != null && musicPlayer.getState() == Player.STARTED))
				return;
			try {
	            if(lastMusicChannel>=0 && musicPlayer.getState() == Player.STARTED) {
		            stopChannelB();
	            }
				if(lastMusicChannel != clipID || musicPlayer == null )
				    musicPlayer = musicPlayers[clipID];
				if(musicPlayer.getState() == Player.UNREALIZED)
					musicPlayer.realize();
				if(musicPlayer.getState() == Player.REALIZED)
					musicPlayer.prefetch();
				if (musicPlayer.getState() != Player.UNREALIZED && musicPlayer.getState() != Player.CLOSED)
					musicPlayer.setMediaTime(0);
				if (musicPlayer.getState() == Player.PREFETCHED )
	                musicPlayer.start();
                lastMusicChannel = clipID;
			} catch(Exception exc)
			{
				stopChannelB();
				playClip(clipID, count);
			}
		}
	}

	private static void stopAllAudio()
	{
		stopChannelA();
		stopChannelB();
	}

	private static void releaseChannelA()
	{
        stopChannelA();
	}

    /**
     * Stops and deallocates the MIDI channel, and also stops the table entry for lastSfxSlot if it
     * is still running. The slot markers return to -1 even if this throws.
     */
    private static void stopChannelA()
    {
		try {
			if(player != null) {
				if(player.getState() == Player.STARTED)
					player.stop();
				if(player.getState() == Player.PREFETCHED)
					player.deallocate();
				player = null;
                if(lastSfxSlot >= 0 && lastSfxSlot < 26)
                    if(musicPlayers[lastSfxSlot] != null && musicPlayers[lastSfxSlot].getState() == Player.STARTED)
                        musicPlayers[lastSfxSlot].stop();
			}
			lastSfxSlot = -1;
            lastMusicSlot = -1;
		} catch(Exception exc) {
            		lastSfxSlot = -1;
            		lastMusicSlot = -1;
		}
		}

	private static void playSfx(int clipID)
	{
		playClip(clipID, 1);
	}
	/**
	 * Counterpart of stopChannelA for the WAV channel and lastMusicChannel.
	 */
	private static void stopChannelB()
	{
		try {
			if(musicPlayer != null) {
				if(musicPlayer.getState() == Player.STARTED)
					musicPlayer.stop();
				if(musicPlayer.getState() == Player.PREFETCHED)
					musicPlayer.deallocate();
				musicPlayer = null;
                if(lastMusicChannel >= 0 && lastMusicChannel < 26)
                    if(musicPlayers[lastMusicChannel] != null && musicPlayers[lastMusicChannel].getState() == Player.STARTED)
                        musicPlayers[lastMusicChannel].stop();
			}
			lastMusicChannel = -1;
		} catch(Exception exc) {
            		lastMusicChannel = -1;
		}
	}

	private static void resetAudio()
	{
		stopAllAudio();
	}

	// Remembers the clip that is playing and stops all audio
	private static void resumeSound() throws Exception
	{
		if(!soundOn) return;
		if(lastSfxSlot < 0 || lastSfxSlot >= 26) return;
		if(player == null || player.getState() != Player.STARTED) return;
		pendingLoop = false;
		// Clip 8 is flagged so that restoreSound starts it looping again.
		if(lastSfxSlot == 8)
		    pendingLoop = true;
		menuIndexTop = lastSfxSlot;
		resetAudio();
	}

    // Plays the clip remembered by resumeSound again
    private static void restoreSound() throws Exception
    {
        // Does nothing unless resumeSound left a clip pending; the marker is cleared afterwards so
        // the clip is replayed only once.
        if(menuIndexTop < 0) return;
        if(!soundOn) return;
        if(pendingLoop)
            playSoundWithLoop(menuIndexTop,-1);
        else
            playSound(menuIndexTop);
        pendingLoop = false;
        menuIndexTop = -1;
    }

    /**
     * On screens 6, 7 and 14, while the game runs and clip 0 is not the last MIDI clip, each call
     * toggles menuChanged. Every second call plays clip 0.
     */
    private static void handleSoundKey()
    {
          if((screenState == 7 || screenState == 6 ||
              screenState == 14) && lastMusicSlot != 0 && running)
          {
                      if(menuChanged)
                      {
                          menuChanged = false;
                          playSound(0);
                          return;
                      }
                      menuChanged = true;
          }
    }
	/**
	 * Draws the options list with the selected row in module 4 over buttons. The sound option
	 * shows its current state.
	 */
	private static void drawResult(Graphics graphics)
	    {
		drawBackground(graphics);
    	drawTopBar(graphics);
    	int itemWidth = frameSprite.getAnchorX(frameSprite.getModuleIndex(3, 0 ));
    	int itemHeight = frameSprite.getAnchorY(frameSprite.getModuleIndex(3, 0 ));

    	for(int i = 0; i < optionIds.length; i++)
		{
			// Rows are spaced by the module's height plus 10: with height 30, they fall at y 80,
			// 120, 160.
			int itemY = 80 + i*(10+itemHeight);
			int itemIndex = 3;
			if(i == selectedIndex)
			{
				drawButtons(graphics,itemY,itemWidth,itemHeight);
				itemIndex = 4;
			}
			frameSprite.drawModuleAnchored(graphics, itemIndex, 0, 120, itemY, 0, 0,0);
			String str;
			str = strings[optionIds[i]];
			if(optionIds[i] == 21)
			{
				if(soundOn)
					str += " :  "+strings[15];
				else
					str += " :  "+strings[16];
			}
			font.setFrame(0);
			font.drawString(graphics, str, 120, itemY+(itemHeight>>1), 3);
		}
		drawSoftKeys(graphics, 40, 41);
	    }

/**
 * Up and down key masks move the selection with wraparound and a click sound. The select mask runs
 * selectOption, and the back mask leaves the options screen.
 */
private void handleMenuInput3()
	{
		if(isKeyHeld(1028,false))
		{
			selectedIndex--;
			if(selectedIndex < 0)
				selectedIndex = optionIds.length-1;
			playSfx(23);
		}
		else
		if(isKeyHeld(2304,false))
		{
			selectedIndex++;
			if(selectedIndex >= optionIds.length)
				selectedIndex = 0;
			playSfx(23);
		}
		else
		if(isKeyHeld(49184,false))
		{
			selectOption();
			playSfx(24);
		}
		// Back returns to screen state 8 when opened from help, otherwise to previousMode.
		if(isKeyHeld(65536,false))
		{
			dirty = true;
			if(cheatEnabled)
			{
				screenState = 8;
				playSfx(25);
			}
			else
			setPlayer(previousMode);
			if(animating)
			{
				animating = false;
				firstFrame = true;
			}
		}
	}

/**
 * Acts on the highlighted option ID: 20 leaves, 21 toggles sound and stops all audio when
 * switching off, 22 opens state 21, and 23 and 24 push their pages.
 */
private void selectOption()
	{
				if(optionIds[selectedIndex] == 20)
				{
					dirty = true;
					if(cheatEnabled)
					{
							screenState = 8;
					}
					else
					setPlayer(previousMode);
					if(animating)
					{
						animating = false;
						firstFrame = true;
					}
				}
				else if(optionIds[selectedIndex] == 21)
				{
					soundOn = !soundOn;
					if(!soundOn)
						stopAllAudio();
				}
				else if(optionIds[selectedIndex] == 22)
				{
					dirty = true;
					selectedIndex = 0;
					screenState = 21;
				}
				else if(optionIds[selectedIndex] == 23)
				{
					// The pushed page returns to screen 19 when reached from help, otherwise to
					// screen 9.
					if(cheatEnabled)
						pushScreen(19,28);
					else
					pushScreen(9,28);
				}
			else if(optionIds[selectedIndex] == 24)
			{
				if(cheatEnabled)
					pushScreen(19,25);
				else
				pushScreen(9,25);
			}
	}
/**
 * Wraps the text to the given width and sizes a dialog for it. A height of -1 shows every line;
 * otherwise height is the number of lines per page. The dialog is centred on x 120 and placed so
 * its bottom ends at y 43.
 */
private static void showTextDialog(int phase, String text, int width, int height)
	{
		textLines = null;

		if(phase != -1)
		textLines = bannerSprite2.wrapLines(resolveTokens(strings[phase] + text), width);
		else
			textLines = bannerSprite2.wrapLines(resolveTokens(text), width);
		if(height == -1) height = pageStep = textLines.length;
		else
            pageStep = height;
		dialogText = phase;
		pageIndex = 0;
		width += 12;
		// For example, width 220 with 2 lines gives a 232 by 39 box at x 4 and y 47-39-4 = 4.
		height = pageStep*15 + 9;
		dialogX2 = 120-(width>>1);
		dialogY2 = 47-height-1-3;
		dialogWidth2 = width;
		dialogHeight2 = height;
		firstFrame = true;
	}

	/**
	 * Draws the dialog frame and then the lines prepared by showTextDialog, starting at y.
	 */
	private void paintDialog(Graphics g, int x, int y, int width, int height)
	{
			drawPanel(g, x, y, width, height, false, 0);
			drawTextLines(g,textLines,y);
	}

    /*
     * A full-screen 240x320 canvas for the game that keeps nearly all of its state in static fields
     * shared by the drawing and loading code. Two loaders build the screens in stages: drawCountdown
     * runs at startup and drawStage runs before play. Each call of a loader draws a waiting screen,
     * runs one numbered step chosen by bestRun and then advances bestRun. The last step of each loader
     * calls setScreen to move on. releaseResources drops the play-screen assets and calls resetState
     * to restore the round counters. drawPanel and drawButtons draw boxes and button bands from sheets
     * that the startup loader loads.
     */
    /**
     * Draws a framed box from the modules of digitSprite and needs the "/D" step of drawCountdown
     * to have loaded that sheet. The box is drawn as top edge, sides with a filled interior, four
     * corners and bottom edge. Each stage sets its own clip and then restores the full 240x320
     * screen. When tint is true the sheet is tinted with alpha fill, and the interior is tiled
     * with an ARGB word made from the low byte of fill over white. For example, fill 0x80 gives
     * 0x80FFFFFF. When tint is false the interior is filled with opaque white.
     */
    private static void drawPanel(Graphics g, int x, int y, int w, int h, boolean tint, int fill) {
        if (tint) {
            digitSprite.enableTint();
            digitSprite.setTintAlpha(fill);
        }
        g.setClip(x, y, w, h);
        int cellW = digitSprite.getModuleWidth(0);
        int cellH = digitSprite.getModuleHeight(1);
        int top = y + digitSprite.getModuleHeight(0);
        int left = x;
        int lineW = digitSprite.getModuleWidth(1);
        g.setClip(0, 0, 240, 320);
        // The clip is inset by 6 px on each side, so the tiled top edge cannot overdraw the corner
        // pieces drawn later.
        g.setClip(x + 6, y, w - 12, h);
        final int endX = left + w;
        for (int cx = left; cx < endX; cx += cellW) {
            digitSprite.drawFrameElement(g, 0, 0, cx, y, 0, 0, 0);
        }
        g.setClip(0, 0, 240, 320);
        final int endY = top + h;
        // The last 6 px are left out of the clip so the side tiles stop short of the bottom
        // corners.
        g.setClip(x, y, w, h - 6);
        for (int cy = top; cy < endY; cy += cellH) {
            digitSprite.drawFrameElement(g, 0, 1, x, cy, 0, 0, 0);
            if (tint) {
                fillRecord((fill & 0xFF) << 24 | 0xFFFFFF);
                // The interior starts lineW px right of x so the left side module is not covered.
                drawTiledImage(g, x + lineW, cy, w - lineW, cellH);
            } else {
                g.setColor(0xFFFFFF);
                g.fillRect(x + lineW, cy, w - lineW, cellH);
            }
            digitSprite.drawFrameElement(g, 0, 1, x + w, cy, 1, 0, 0);
        }
        g.setClip(0, 0, 240, 320);
        g.setClip(x, y, w, h);
        // The same corner module is drawn four times with transform arguments 0 to 3, at top-left,
        // top-right, bottom-left and bottom-right.
        digitSprite.drawFrameElement(g, 0, 2, x, y, 0, 0, 0);
        digitSprite.drawFrameElement(g, 0, 2, x + w, y, 1, 0, 0);
        digitSprite.drawFrameElement(g, 0, 2, x, y + h, 2, 0, 0);
        digitSprite.drawFrameElement(g, 0, 2, x + w, y + h, 3, 0, 0);
        g.setClip(0, 0, 240, 320);
        g.setClip(x + 6, y, w - 12, h);
        int rightEnd = x + w;
        for (int cx = x; cx < rightEnd; cx += cellW) {
            digitSprite.drawFrameElement(g, 0, 0, cx, y + h, 2, 0, 0);
        }
        g.setClip(0, 0, 240, 320);
        // The bottom decoration goes at x 94 for screen modes 0, 4 and 11, and at x 84 for mode 7.
        // Any other mode falls back to x 94, but only when screenState is 8.
        if (drawShadow) {
            if (screenMode == 0 || screenMode == 4 || screenMode == 11) {
                bottomSprite.drawFrameElement(g, 0, 0, 94, y + h - 2, 0, 0, 0);
            } else if (screenMode == 7) {
                bottomSprite.drawFrameElement(g, 0, 0, 84, y + h - 2, 0, 0, 0);
            } else if (screenState == 8) {
                bottomSprite.drawFrameElement(g, 0, 0, 94, y + h - 2, 0, 0, 0);
            }
        }
        int shadowAnchorX = frameSprite.getAnchorX(frameSprite.getModuleIndex(19, 0));
        int shadowAnchorY = frameSprite.getAnchorY(frameSprite.getModuleIndex(19, 0));
        // The shadow module 19 is drawn only for an untinted box. It is offset from the
        // bottom-right corner by twice its anchor, so it sits inside the box's lower-right area.
        if (!tint && drawShadow) {
            frameSprite.drawModuleAnchored(g, 19, 0, x + 0 + w - (shadowAnchorX << 1), y + 2 + h - (shadowAnchorY << 1), 0, 0, 0);
        }
        if (tint) {
            digitSprite.disableTint();
        }
    }

    /**
     * Draws the same box as drawPanel but without the bottom decoration and the corner shadow.
     * Afterwards drawShadow is always true.
     */
    private static void drawImageRegion(Graphics g, int x, int y, int w, int h, boolean tint, int fill) {
        drawShadow = false;
        drawPanel(g, x, y, w, h, tint, fill);
        drawShadow = true;
    }

    private static void drawTextLines(Graphics g, String[] lines, int y) {
        y += 6;
        for (int i = pageIndex; i < pageIndex + pageStep; ++i) {
            if (i < lines.length) {
                bannerSprite2.setFrame(0);
                bannerSprite2.drawString(g, lines[i], 120, y, 1);
                y += 15;
            }
        }
    }

    // Loads one resource group per call, advancing bestRun each time.
    private void drawCountdown(Graphics g) {
        // The waiting image of screen 0, loaded only on the first call.
        paintOverlay(g);
        try {
            // The post-increment advances bestRun before the step runs. A step that throws is
            // swallowed by the empty catch below and is never retried. bestRun must be 0 when
            // loading begins, or the early steps are skipped.
            switch (bestRun++) {
                case 0:
                    openArchive("/BIN");
                    // The character map and the string table load first, because later screens
                    // draw entries of strings, such as strings[17] in drawStage.
                    SpriteSheet.charMap = readEntry(0);
                    closeStream();
                    resetStringTable();
                    openEntry("/TEXT", 0);
                    strings = getAllStrings();
                    break;

                case 1:
                    transferRecords(false);
                    openArchive("/ENDEMOL");
                    logoSprite = loadImage(0, 0);
                    logoSprite.prepareFrame(0, 0, -1, -1);
                    logoSprite.releaseRawData();
                    closeStream();
                    // setPaused(false) is called only when the byte at index 4 of flagBytes equals
                    // 1, which it checks after transferRecords(false).
                    if (flagBytes[4] == 1) {
                        setPaused(false);
                    }
                    openArchive("/SP");
                    borderSprite = loadImage(0, 0);
                    borderSprite.prepareFrame(0, 0, -1, -1);
                    borderSprite.releaseRawData();
                    closeStream();
                    break;

                case 2:
                    openArchive("/MMG");
                    menuSprite = loadImage(0, 0);
                    menuSprite.prepareFrame(1, 0, -1, -1);
                    menuSprite.releaseRawData();
                    menuSprite.setFrame(1);
                    closeStream();
                    BannerHost.attach(GloftAPOAL.instance, this, 240, 320);
                    menuCursor3 = BannerHost.getState();
                    hasSave = BannerHost.isReady();
                    if (!initialized && hasSave) {
                        iconImage = Image.createImage("/new.png");
                    }
                    String playerUrl = ((MIDlet) GloftAPOAL.instance).getAppProperty("XPlayerURL");
                    String ggi = ((MIDlet) GloftAPOAL.instance).getAppProperty("GGI");
                    hasPendingKey = false;
                    if (playerUrl != null && playerUrl.length() > 0 && ggi != null && ggi.length() > 0
                            && playerUrl.indexOf("http://") != -1 && scoreSent) {
                        hasPendingKey = true;
                    }
                    if (hasPendingKey && scoreSent) {
                        playerLink = new SessionState(GloftAPOAL.instance);
                    } else {
                        // Nothing follows the switch, so this return ends the call exactly as
                        // break would. The only difference is that no SessionState is created.
                        return;
                    }
                    break;

                case 3:
                    openArchive("/F");
                    bannerSprite2 = loadImage(1, 0);
                    font = loadImage(0, 0);
                    closeStream();
                    break;

                case 4:
                    openArchive("/MT");
                    mainTitleSprite = loadImage(0, 0);
                    backdrop = loadImage(1, 0);
                    backdrop.prepareFrame(0, 0, -1, -1);
                    backdrop.releaseRawData();
                    closeStream();
                    loadingAnim = new SpriteAnimator(mainTitleSprite);
                    break;

                case 5:
                    openArchive("/SOUND");
                    loadAllSounds();
                    closeStream();
                    openArchive("/EP");
                    backgroundImage = loadImage(0, 0);
                    backgroundImage.prepareFrame(0, 0, -1, -1);
                    backgroundImage.releaseRawData();
                    bgRenderer = new SpriteAnimator(backgroundImage);
                    closeStream();
                    break;

                case 6:
                    bnSprites = new SpriteSheet[3];
                    openArchive("/BN");
                    for (int i = 0; i < 3; ++i) {
                        bnSprites[i] = loadImage(0 + i, 0);
                    }
                    closeStream();
                    openArchive("/PHE");
                    barFont = loadImage(0, 0);
                    barFont.prepareFrame(0, 0, -1, -1);
                    barFont.releaseRawData();
                    // The animation player starts at sequence 0 with mode argument 0 over the
                    // sheet just prepared.
                    cursorSprite2 = new SpriteAnimator(barFont);
                    cursorSprite2.setAnimation(0, 0);
                    closeStream();
                    break;

                case 7:
                    openArchive("/MM");
                    frameSprite = loadImage(0, 0);
                    frameSprite.prepareFrame(0, 0, -1, -1);
                    frameSprite.releaseRawData();
                    bannerPainter = loadImage(1, 0);
                    bannerPainter.prepareFrame(0, 0, -1, -1);
                    bannerPainter.releaseRawData();
                    backPanel = loadImage(2, 0);
                    backPanel.prepareFrame(0, 0, -1, -1);
                    backPanel.releaseRawData();
                    arrowSprites = loadImage(3, 0);
                    arrowSprites.prepareFrame(0, 0, -1, -1);
                    arrowSprites.releaseRawData();
                    closeStream();
                    // Six players share frameSprite, each keeping its own sequence and position.
                    // drawButtons relies on animator and medalAnimB from this step.
                    animator = new SpriteAnimator(frameSprite);
                    medalAnimB = new SpriteAnimator(frameSprite);
                    leftArrow = new SpriteAnimator(frameSprite);
                    medalAnimD = new SpriteAnimator(frameSprite);
                    mainMenuList = new SpriteAnimator(frameSprite);
                    downArrow = new SpriteAnimator(frameSprite);
                    openArchive("/LI");
                    bottomSprite2 = loadImage(0, 0);
                    bottomSprite2.prepareFrame(0, 0, -1, -1);
                    bottomSprite2.releaseRawData();
                    cursorSprite = new SpriteAnimator(bottomSprite2);
                    closeStream();
                    break;

                case 8:
                    openArchive("/D");
                    // This step loads digitSprite and bottomSprite, which drawPanel and
                    // drawImageRegion depend on. Neither may be called before this step has run.
                    digitSprite = loadImage(0, 0);
                    bottomSprite = loadImage(1, 0);
                    closeStream();
                    break;

                case 9:
                    openArchive("/PRS");
                    backgroundSprites = loadImage(0, 0);
                    boardSprite = loadImage(1, 0);
                    borderSprites = loadImage(4, 0);
                    borderSprites.prepareFrame(0, 0, -1, -1);
                    borderSprites.releaseRawData();
                    boardSprites = loadImage(2, 0);
                    flagSprite = loadImage(3, 0);
                    bannerPanel = loadImage(5, 0);
                    bannerSprite = loadImage(6, 0);
                    // The two list players start at the origin on sequence 0 with mode argument 1.
                    easyList = new SpriteAnimator(backgroundSprites);
                    hardList = new SpriteAnimator(boardSprite);
                    easyList.setPosition(0, 0);
                    hardList.setPosition(0, 0);
                    easyList.setAnimation(0, 1);
                    hardList.setAnimation(0, 1);
                    closeStream();
                    break;

                case 10:
                    // Dropping the waiting image before the switch means the next drawCountdown
                    // call would load it again from "/GL".
                    cursorSprite3 = null;
                    setScreen(3);
                    elapsedMillis = 0L;
                    initCheatCodes();
                    break;

                default:
                    break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Releases every animation player used during play, clears the play-screen sheets so they can
     * be collected, and then resets the round state. menuSprite, font and the other startup sheets
     * are kept.
     */
    private void releaseResources() {
        if (leftButtonAnim != null) {
            leftButtonAnim.release();
            leftButtonAnim = null;
        }
        if (rightButtonAnim != null) {
            rightButtonAnim.release();
            rightButtonAnim = null;
        }
        if (coachBoardAnim != null) {
            coachBoardAnim.release();
            coachBoardAnim = null;
        }
        if (audienceAnim != null) {
            audienceAnim.release();
            audienceAnim = null;
        }
        audienceSprite = null;
        hudSprite = null;
        bgSprite = null;
        spritePainter = null;
        for (int i = 0; i < 7; ++i) {
            if (cells[i] != null) {
                cells[i].release();
                cells[i] = null;
            }
        }
        infoSprite2 = null;
        if (waitingAnim != null) {
            waitingAnim.release();
            waitingAnim = null;
        }
        labelFont = null;
        backgroundSprite = null;
        hudSprite2 = null;
        digitFont = null;
        dialogPanel = null;
        if (congratsAnim != null) {
            congratsAnim.release();
            congratsAnim = null;
        }
        hudPainter = null;
        if (cheerAnim != null) {
            cheerAnim.release();
            cheerAnim = null;
        }
        infoSprite = null;
        resetState();
    }

    /**
     * Restores the counters for a new round. piecesLeft becomes 6 and levelIndex becomes 1, and
     * screenMode becomes -1, which matches no drawPanel branch.
     */
    private void resetState() {
        dialogStep = 0;
        idleTicks = 0;
        flagN = false;
        replayFlag = false;
        finished = false;
        betTotal = 0;
        hasBonus = false;
        piecesLeft = stepTable[0];
        shuffleTiles();
        levelIndex = 1;
        currentScore = 0;
        screenMode = -1;
        phaseFlag = 0;
        // nextInt() % 2 is -1, 0 or 1, so its absolute value is 0 or 1 and levelOffset is either 0
        // or 7.
        levelOffset = Math.abs(random.nextInt() % 2) * 7;
        if (levelOffset < 0) {
            levelOffset = 0;
        }
    }

    /**
     * Releases the title background renderer and drops the background image, the banner sheets and
     * the three CameraCapture arrays. drawStage calls it first to free memory before the play
     * assets load.
     */
    private static void releaseMusic() {
        if (bgRenderer != null) {
            bgRenderer.release();
            bgRenderer = null;
        }
        backgroundImage = null;
        bnSprites = null;
        if (CameraCapture.pixels != null) {
            CameraCapture.pixels = null;
        }
        if (CameraCapture.rgbBuffer != null) {
            CameraCapture.rgbBuffer = null;
        }
        if (CameraCapture.snapshotData != null) {
            CameraCapture.snapshotData = null;
        }
    }

    // Loads one game resource group per call, advancing bestRun each time.
    private void drawStage(Graphics g) {
        drawBackground(g);
        // Once the loading-indicator sheet and its player exist, the caption and the animated
        // cursor are drawn. Before that, the progress bar is shown with 12 as its total.
        if (bottomSprite2 != null && cursorSprite != null) {
            // The font's frame is saved and restored so drawing the caption in frame 3 does not
            // change the frame that other screens use.
            int savedMode = font.currentFrame;
            font.setFrame(3);
            font.drawString(g, strings[17], 120, 117, 3);
            font.setFrame(savedMode);
            cursorSprite.setAnimation(0, 0);
            cursorSprite.setPosition(120, 160);
            cursorSprite.paint(g);
        } else {
            drawProgressBar(g, 12);
        }
        try {
            switch (bestRun++) {
                case 0:
                    releaseMusic();
                    releaseChannelA();
                    // The menu sheet is dropped here and reloaded in step 6 with frame 0, where
                    // the startup loader had prepared frame 1.
                    menuSprite = null;
                    break;

                case 1:
                    // Both sheets load only if labelFont is null, so a second trip through this
                    // loader reuses the sheets kept from the first.
                    running = true;
                    if (labelFont == null) {
                        openArchive("/W");
                        labelFont = loadImage(0, 0);
                        labelFont.prepareFrame(0, 0, -1, -1);
                        labelFont.releaseRawData();
                        waitingAnim = new SpriteAnimator(labelFont);
                        waitingAnim.setPosition(0, 0);
                        closeStream();
                        openArchive("/HB");
                        hudSprite2 = loadImage(0, 0);
                        hudSprite2.prepareFrame(0, 0, -1, -1);
                        hudSprite2.releaseRawData();
                        closeStream();
                    }
                    break;

                case 2:
                    openArchive("/B");
                    hudSprite = loadImage(0, 0);
                    closeStream();
                    break;

                case 3:
                    openArchive("/CB");
                    bgSprite = loadImage(0, 0);
                    bgSprite.prepareFrame(0, 0, -1, -1);
                    bgSprite.releaseRawData();
                    coachBoardAnim = new SpriteAnimator(bgSprite);
                    spritePainter = loadImage(1, 0);
                    closeStream();
                    break;

                case 4:
                    openArchive("/PT");
                    infoSprite2 = loadImage(0, 0);
                    infoSprite2.prepareFrame(0, 0, -1, -1);
                    infoSprite2.releaseRawData();
                    for (int i = 0; i < 7; ++i) {
                        cells[i] = new SpriteAnimator(infoSprite2);
                    }
                    closeStream();
                    // The "/DL" sheet and cheerAnim load only in hard mode. In other modes this
                    // step breaks after the cell players are created.
                    if (!cheatUsed) {
                        break;
                    }
                    openArchive("/DL");
                    infoSprite = loadImage(0, 0);
                    infoSprite.prepareFrame(0, 0, -1, -1);
                    infoSprite.releaseRawData();
                    cheerAnim = new SpriteAnimator(infoSprite);
                    closeStream();
                    break;

                case 5:
                    openArchive("/DK");
                    backgroundSprite = loadImage(0, 0);
                    backgroundSprite.prepareFrame(0, 0, -1, -1);
                    backgroundSprite.releaseRawData();
                    closeStream();
                    break;

                case 6:
                    openArchive("/MMG");
                    menuSprite = loadImage(0, 0);
                    menuSprite.prepareFrame(0, 0, -1, -1);
                    menuSprite.releaseRawData();
                    menuSprite.setFrame(0);
                    closeStream();
                    break;

                case 7:
                    shuffleTiles();
                    break;

                case 8:
                    screenMode = -1;
                    // When coming from help, the game starts in phase 1 with hostAnimId 12.
                    // waitingAnim is restarted on sequence 12, so it must already exist from step
                    // 1.
                    if (cheatEnabled) {
                        phaseFlag = 1;
                        hostAnimId = 12;
                        waitingAnim.reset();
                        waitingAnim.setAnimation(hostAnimId, 1);
                    } else {
                        phaseFlag = 0;
                    }
                    levelOffset = Math.abs(random.nextInt() % 2) * 7;
                    if (levelOffset < 0) {
                        levelOffset = 0;
                    }
                    idleTicks = 0;
                    break;

                case 9:
                    // The audience sheet loads only once. Its player is reset on every pass.
                    if (audienceSprite == null) {
                        openArchive("/AUDIENCE");
                        audienceSprite = loadImage(0, 0);
                        audienceSprite.prepareFrame(0, 0, -1, -1);
                        audienceSprite.releaseRawData();
                        audienceAnim = new SpriteAnimator(audienceSprite);
                        closeStream();
                    }
                    audienceAnim.reset();
                    break;

                case 10:
                    openArchive("/DSG");
                    dialogPanel = loadImage(0, 0);
                    dialogPanel.prepareFrame(0, 0, -1, -1);
                    dialogPanel.releaseRawData();
                    closeStream();
                    openArchive("/BO");
                    digitFont = loadImage(0, 0);
                    digitFont.prepareFrame(0, 0, -1, -1);
                    digitFont.releaseRawData();
                    leftButtonAnim = new SpriteAnimator(digitFont);
                    rightButtonAnim = new SpriteAnimator(digitFont);
                    leftButtonAnim.setPosition(0, 200);
                    // The right button's x is 240 minus the anchor of module 4, which puts it
                    // against the right edge. The left button sits at x 0, and both are at y 200.
                    rightButtonAnim.setPosition(240 - digitFont.getAnchorX(digitFont.getModuleIndex(4, 0)), 200);
                    closeStream();
                    break;

                case 11:
                    openArchive("/CONG");
                    hudPainter = loadImage(0, 0);
                    hudPainter.prepareFrame(0, 0, -1, -1);
                    hudPainter.releaseRawData();
                    closeStream();
                    congratsAnim = new SpriteAnimator(hudPainter);
                    break;

                case 12:
                    transferRecords(false);
                    if (cheatUsed) {
                        // In hard mode, the five score slots for currentLevel are zeroed when the
                        // level is below slotCountX or all levels are cleared. For example, level
                        // 2 clears indices 10 to 14.
                        if (currentLevel < slotCountX || allCleared) {
                            for (int i = 0; i < 5; ++i) {
                                levelScores[currentLevel * 5 + i] = 0;
                            }
                        }
                        entryIndex = 0;
                        // entryIndex counts how many of the level's five slots are non-zero. It is
                        // therefore 0 right after the slots are cleared.
                        for (int i = 0; i < 5; ++i) {
                            if (levelScores[currentLevel * 5 + i] != 0) {
                                ++entryIndex;
                            }
                        }
                        playSound(1);
                        setPlayer(13);
                        pickTheme();
                    } else {
                        setPlayer(0);
                    }
                    // The absolute value of nextInt() % 22 gives bonusIndex a value from 0 to 21.
                    bonusIndex = Math.abs(random.nextInt() % 22);
                    firstFrame = false;
                    cheatEnabled = false;
                    setScreen(9);
                    break;

                case -2:
                case -1:
                default:
                    break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * The bar's width is bestRun*100/total px inside a 101 px frame. drawStage calls it before
     * advancing bestRun, so bestRun 0 draws nothing and bestRun 6 of 12 draws 50 px. bestRun 12
     * fills the full 100 px, from x 70 to 169.
     */
    private static void drawProgressBar(Graphics g, int total) {
        g.setClip(0, 0, 240, 320);
        g.setColor(progressColor);
        g.drawRoundRect(69, 304, 101, 3, 2, 2);
        g.setColor(progressFill);
        g.fillRect(70, 305, bestRun * 100 / total, 2);
    }

    private static void drawTopBar(Graphics g) {
        if (mainTitleSprite != null) {
            mainTitleSprite.drawModuleAnchored(g, 0, 0, 120, 6, 0, 0, 0);
        }
    }

    private static void drawButtons(Graphics g, int y, int w, int h) {
        // The ARGB word has alpha 0x7F over white. The translucent band is 2 px taller than the
        // black band at both top and bottom, which leaves a 1 px light edge above and below it.
        fillRecord(0x7FFFFFFF);
        drawTiledImage(g, 0, y - 2, 240, h + 4);
        g.setColor(0);
        g.fillRect(0, y - 1, 240, h + 2);
        animator.setAnimation(0, 0);
        // (240 - w) >> 1 is the left edge of a w-wide centred area, so the two players sit 15 px
        // outside it, vertically centred. For example, w = 100 places them at x 55 and x 185.
        animator.setPosition((240 - w >> 1) - 15, y + (h >> 1));
        animator.paint(g);
        medalAnimB.setAnimation(1, 0);
        medalAnimB.setPosition((240 + w >> 1) + 15, y + (h >> 1));
        medalAnimB.paint(g);
    }

    /*
     * Draws the front-end menus of a MIDP canvas game and handles their input. These cover the main
     * option list with its scrolling banner entry, the sound/options screen, a two-way choice
     * screen, paged help text, a controls page, scrolling version text and a timed wipe of saved
     * progress. Almost all state lives in static fields shared by the draw methods and the input
     * handlers. A handler changes selectedIndex, firstVisibleRow or the screen through setScreen,
     * and the next draw call renders from those values. Drawing assumes a 240x320 area centred on x
     * 120, and every method that narrows the clip restores it to the full screen before returning.
     */
    /**
     * Draws the main list. The header button sits at y 66 and is selected when selectedIndex is 0;
     * up to four entry buttons follow, starting at firstVisibleRow. Entry id 4 is the banner entry:
     * it is hidden when BannerHost is disabled, and otherwise its label scrolls to and fro inside a
     * clipped button.
     */
    private void drawOptionList(Graphics graphics) {
        this.activeEntries = menuEntries;
        int textWidth = 0;
        // Clearing dirty also clears menuChanged, so a single redraw consumes both flags.
        if (dirty) {
            dirty = false;
            menuChanged = false;
        }
        drawFrameBg(graphics);
        Game.drawTopBar(graphics);
        if (selectedIndex == 0) {
            Game.drawButtons(graphics, 66, frameSprite.getAnchorX(frameSprite.getModuleIndex(2, 0)), frameSprite.getAnchorY(frameSprite.getModuleIndex(2, 0)));
            frameSprite.drawModuleAnchored(graphics, 2, 0, 120, 66, 0, 0, 0);
        } else {
            frameSprite.drawModuleAnchored(graphics, 16, 0, 120, 66, 0, 0, 0);
        }
        // Indicator module 5 above the list shows once the selection has moved below the header.
        // Module 6 shows under the header while the header is selected, and at y 288 while a later
        // entry remains below the selection.
        if (selectedIndex > 0) {
            frameSprite.drawModuleAnchored(graphics, 5, 0, 120, 118, 0, 0, 0);
        }
        if (selectedIndex == 0) {
            frameSprite.drawModuleAnchored(graphics, 6, 0, 120, 118, 0, 0, 0);
        } else if (selectedIndex < this.activeEntries.length - 1) {
            frameSprite.drawModuleAnchored(graphics, 6, 0, 120, 288, 0, 0, 0);
        }
        int progress;
        // A positive progress value is appended to the header as "label|text N%". The '|' is a
        // line separator here, and scrollText also counts it as one, so the text block is shifted
        // half a font height lower.
        if ((progress = Game.computeProgress()) > 0) {
            font.drawText(graphics, new StringBuffer().append(strings[this.activeEntries[0]]).append("|").append(strings[531]).append(" ").append(progress).append("%").toString(), 120, 66 + (font.getAnchorY(0) >> 1) + (frameSprite.getAnchorY(frameSprite.getModuleIndex(2, 0)) >> 1), 3);
        } else {
            font.drawString(graphics, strings[this.activeEntries[0]], 120, 66 + (frameSprite.getAnchorY(frameSprite.getModuleIndex(2, 0)) >> 1), 3);
        }
        int drawn = 0;
        int height = frameSprite.getAnchorY(frameSprite.getModuleIndex(4, 0));
        int width = frameSprite.getAnchorX(frameSprite.getModuleIndex(4, 0));
        // A disabled banner entry is skipped with continue before drawn is incremented, so it
        // takes up no row and the next entry moves up.
        for (int index = firstVisibleRow; index < this.activeEntries.length && drawn < 4; ++index) {
            String label;
            if (this.activeEntries[index] != 4) {
                label = Game.getEntryLabel(this.activeEntries[index]);
            } else {
                if (!BannerHost.isEnabled()) continue;
                String bannerText = "";
                if (menuCursor3 == 0) {
                    bannerText = Game.getString(5);
                } else if (menuCursor3 == 2) {
                    bannerText = Game.getString(6);
                } else if (menuCursor3 == 1) {
                    bannerText = Game.getString(7);
                }
                label = bannerText;
                textWidth = font.measureWidth(bannerText);
            }
            // Rows are 35 pixels apart, so the four slots sit at y 146, 181, 216 and 251.
            int y = 146 + drawn * 35;
            if (selectedIndex == index) {
                Game.drawButtons(graphics, y, width, height);
                frameSprite.drawModuleAnchored(graphics, 4, 0, 120, y, 0, 0, 0);
            } else {
                frameSprite.drawModuleAnchored(graphics, 3, 0, 120, y, 0, 0, 0);
            }
            int centerY = y + (height >> 1);
            if (this.activeEntries[index] != 4) {
                font.drawString(graphics, label, 120, centerY, 3);
            } else {
                // banner entry: text scrolls back and forth inside the button
                if (resetScroll) {
                    // Restarts the scroll just past the right edge of the button; with a button
                    // width of 200, scrollX becomes 120 + 100 + 3 = 223.
                    scrollX = 120 + (width >> 1) + 3;
                    resetScroll = false;
                }
                // When the icon is drawn, the right turning point moves 45 pixels left so the text
                // reverses before it reaches the icon.
                int scrollLimit = 120 + (width >> 1);
                if (!initialized && BannerHost.isEnabled()) {
                    BannerHost.drawImage(graphics, iconImage, 120 + (width >> 1) - 45 + 7, centerY, 6);
                    scrollLimit = 120 + (width >> 1) - 45;
                }
                // The text bounces: once its right end passes the left edge of the button it
                // starts moving right, and once it passes scrollLimit it starts moving left.
                if (scrollX < 120 - (width >> 1) - textWidth) {
                    scrollDirection = 1;
                } else if (scrollX > scrollLimit) {
                    scrollDirection = 0;
                }
                if (scrollDirection == 1) {
                    scrollX += 2;
                } else if (scrollDirection == 0) {
                    scrollX -= 2;
                }
                // The clip keeps the moving label inside the button; it is 45 pixels narrower when
                // the icon occupies the right end.
                if (!initialized) {
                    graphics.setClip(120 - (width >> 1) + 5, centerY - (height >> 1), width - 45, height);
                } else {
                    graphics.setClip(120 - (width >> 1) + 5, centerY - (height >> 1), width - 10, height);
                }
                // Text that fits in the visible width is centred instead of scrolled, which
                // overrides the position computed above. A width of 100 gives (240 - 100) >> 1 =
                // 70, because the shift binds more loosely than the subtraction.
                if (!initialized) {
                    if (textWidth < width - 45) {
                        scrollX = 240 - textWidth >> 1;
                    }
                } else if (textWidth < width) {
                    scrollX = 240 - textWidth >> 1;
                }
                // The banner label is drawn with font frame 5, and frame 0 is restored afterwards
                // so later text is unaffected.
                font.setFrame(5);
                font.drawString(graphics, label, scrollX, centerY, 6);
                font.setFrame(0);
                graphics.setClip(0, 0, 240, 320);
            }
            ++drawn;
        }
        graphics.setClip(0, 0, 240, 320);
        Game.drawSoftKeys(graphics, 40, 46);
    }

    /**
     * Returns the strings label for an entry id; entry 13 also gets " ON" or " OFF" appended,
     * following soundOn.
     */
    private static String getEntryLabel(int entry) {
        String label = strings[entry];
        if (entry == 13) {
            if (soundOn) {
                label = new StringBuffer().append(label).append(" ON").toString();
            } else {
                label = new StringBuffer().append(label).append(" OFF").toString();
            }
        }
        return label;
    }

    /**
     * Handles main list keys. Mask 49184 activates the selected entry. Mask 1028 moves the
     * selection towards the header and mask 2304 moves it away, keeping cursorRow within 0 to 3
     * and scrolling firstVisibleRow when the selection crosses the edge of the window.
     */
    private void moveSelection() {
        if (Game.isKeyHeld(49184, false)) {
            this.activateEntry();
            Game.playSfx(24);
            return;
        }
        if (Game.isKeyHeld(1028, false)) {
            if (selectedIndex != 0) {
                Game.playSfx(23);
            }
            // Moving between the header (0) and the first entry (1) changes only selectedIndex;
            // the window position and cursorRow stay as they are.
            if (selectedIndex == 1) {
                selectedIndex = 0;
                return;
            }
            if (selectedIndex > 1) {
                --cursorRow;
                selectedIndex--;
                // A hidden banner entry is passed over by one extra step, so the selection never
                // rests on it while BannerHost is disabled.
                if (this.activeEntries[selectedIndex] == 4 && !BannerHost.isEnabled()) {
                    selectedIndex--;
                }
                // Selecting above the top row scrolls the window up by one entry, and it skips a
                // hidden banner entry in the same way.
                if (cursorRow < 0) {
                    cursorRow = 0;
                    firstVisibleRow--;
                    if (this.activeEntries[firstVisibleRow] == 4 && !BannerHost.isEnabled()) {
                        firstVisibleRow--;
                    }
                }
            }
        } else if (Game.isKeyHeld(2304, false)) {
            if (selectedIndex < this.activeEntries.length - 1) {
                Game.playSfx(23);
            }
            if (selectedIndex == 0) {
                selectedIndex = 1;
                return;
            }
            if (selectedIndex < this.activeEntries.length - 1) {
                ++cursorRow;
                selectedIndex++;
                if (this.activeEntries[selectedIndex] == 4 && !BannerHost.isEnabled()) {
                    selectedIndex++;
                }
                // With the selection on the last visible row (cursorRow 3), one more step down
                // pushes cursorRow to 4. It is clamped back to 3 and the window scrolls down by
                // one entry.
                if (cursorRow > 3) {
                    ++firstVisibleRow;
                    cursorRow = 3;
                }
                if (this.activeEntries[firstVisibleRow] == 4 && !BannerHost.isEnabled()) {
                    ++firstVisibleRow;
                }
            }
        }
    }

    /**
     * Opens the name entry screen (17) and resets the entry cursors. An existing name is kept,
     * with buyMode set to its length; otherwise the name starts empty with marqueeX 240.
     */
    private void resetInput() {
        Game.setScreen(17);
        idleTicks = -1;
        charCount = 0;
        charPos = 0;
        buyMode = 0;
        if (playerName != null && playerName.length() > 0) {
            buyMode = playerName.length();
        } else {
            playerName = "";
            marqueeX = 240;
        }
        bestScore2 = -1;
        hasText = false;
    }

    /**
     * Runs the action for the selected entry id, sets running to false first, and records the
     * selection in animOffset. Most cases switch screens and play sound 24; ids without a case do
     * nothing.
     */
    private void activateEntry() {
        running = false;
        this.animOffset = selectedIndex;
        switch (this.activeEntries[selectedIndex]) {
            case 1: {
                careerMode = true;
                cheatUsed = false;
                cursorIndex = 1;
                careerRow = 0;
                careerCol = 0;
                // find the first level not yet cleared (4 rows of 5)
                for (int row = 0; row < 4; ++row) {
                    int complete = 1;
                    for (int column = 0; column < 5; ++column) {
                        if (clearedLevels[column + row * 5] != 0) continue;
                        cursorIndex = column + row * 5 + 1;
                        careerRow = row;
                        careerCol = column;
                        complete = 0;
                        break;
                    }
                    if (complete == 0) break;
                }
                if (BannerHost.isEnabled()) {
                    this.stepCounter = 0;
                    for (int level = 0; level < 20; ++level) {
                        if (clearedLevels[level] == 0) continue;
                        ++this.stepCounter;
                    }
                }
                Game.countCompletedRows();
                // With a name already entered the game goes straight to screen 29 after preparing
                // a slot; otherwise the name entry screen comes first.
                if (nameEntered) {
                    textLines = null;
                    introStep = 1;
                    this.findEmptySlot();
                    Game.playSoundWithLoop(8, -1);
                    Game.setScreen(29);
                } else {
                    this.resetInput();
                }
                Game.playSfx(24);
                return;
            }
            case 2: {
                careerMode = false;
                Game.setScreen(45);
                return;
            }
            case 3: {
                if (nameEntered) {
                    Game.setScreen(16);
                } else {
                    this.resetInput();
                }
                careerMode = false;
                cheatUsed = false;
                Game.playSfx(24);
                return;
            }
            case 4: {
                Game.initGame();
                return;
            }
            case 8: {
                Game.setScreen(11);
                Game.playSfx(24);
                return;
            }
            case 9: {
                Game.setScreen(24);
                // The options screen uses the fixed indices 13 and 14 for its two items, so the
                // selection is placed on the first of them.
                selectedIndex = 13;
                Game.playSfx(24);
                return;
            }
            case 10: {
                selectedIndex = 0;
                // Setting screenMode to -1 means handleConfirmInput's back key will not take the
                // branch for screenMode 5.
                screenMode = -1;
                Game.setScreen(21);
                Game.playSfx(24);
                return;
            }
            case 11: {
                // Starting the version text at 0 rather than -160 shows its top at once instead of
                // scrolling it in from below.
                this.textScroll = 0;
                Game.setScreen(15);
                Game.playSfx(24);
                return;
            }
            case 12: {
                Game.pushScreen(7, 25);
                Game.playSfx(24);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Counts how many rows of clearedLevels are complete from the top, stopping at the first
     * incomplete row. With rows 0 and 1 complete, row 2 incomplete and row 3 complete, the result
     * is 2. When cheatFlag is set the count is fixed at 3 and no animation is started.
     */
    private static void countCompletedRows() {
        if (cheatFlag) {
            completedCount = 3;
            return;
        }
        int completedRows = 0;
        for (int row = 0; row < 4; ++row) {
            int complete = 1;
            for (int column = 0; column < 5; ++column) {
                if (clearedLevels[column + row * 5] != 0) continue;
                complete = 0;
                break;
            }
            if (complete == 0) break;
            ++completedRows;
        }
        // A change in the count restarts bgRenderer on sequence 42, but not when the previous
        // value was 0, so the first count after a reset or at startup plays nothing.
        if (completedRows != completedCount && completedCount != 0) {
            bgRenderer.reset();
            bgRenderer.setAnimation(42, 1);
        }
        completedCount = completedRows;
    }

    /**
     * Draws strings[115] with each "^" replaced by a space and the application version. The text
     * starts at y 160 - textScroll and is clipped to y 50 and below, so raising textScroll makes
     * the text rise.
     */
    private void drawVersionText(Graphics graphics) {
        Game.drawBackground(graphics);
        backdrop.drawFrame(graphics, 5, 120, 0, 0, 0, 0);
        graphics.setClip(0, 50, 240, 270);
        String text = replaceAll(strings[115], "^", new StringBuffer().append(" ").append(appVersion).toString());
        font.setFrame(3);
        font.drawMultilineString(graphics, text, 120, 160 - this.textScroll, 1, 0, strings[115].length());
        font.setFrame(0);
        graphics.setClip(0, 0, 240, 320);
        Game.drawSoftKeys(graphics, 46, 41);
    }

    /**
     * Advances the version text by 2 pixels per frame, by 4 while mask 2304 is held, and backs it
     * up by 2 while mask 1028 is held. The back mask 65536 returns to screen 7.
     */
    private void scrollText() {
        int[] indices = new int[100];
        // The counts of '\n' and '|' separators are added together to estimate the number of
        // lines; both calls write their positions into the same 100-entry buffer.
        int lineCount = SpriteSheet.splitIndices(strings[115], 0, strings[115].length(), '\n', indices);
        lineCount += SpriteSheet.splitIndices(strings[115], 0, strings[115].length(), '|', indices);
        int step = 2;
        if (Game.isKeyHeld(2304, true)) {
            step = 4;
        } else if (Game.isKeyHeld(1028, true)) {
            step = -2;
        }
        this.textScroll += step;
        // Scrolling backwards stops at -160, the position where the text begins just below the
        // view.
        if (step < 0 && this.textScroll <= -160) {
            this.textScroll = -160;
        }
        // After the last line has passed, scrolling wraps to the start. For example, 20 lines with
        // a lineGap of 2 and a base height of 14 give a limit of 20 * 16 + 30 = 350.
        if (this.textScroll > lineCount * (font.lineGap + font.getBaseHeight()) + 30) {
            this.textScroll = -160;
        }
        if (Game.isKeyHeld(65536, false)) {
            Game.setScreen(7);
            Game.playSfx(25);
        }
    }

    /**
     * Draws the options screen as two buttons at y 85 and 120, one for items 13 and 14. The first
     * shows the sound label followed by strings[15] or [16] according to soundOn; the second
     * shows labelIdsA[1].
     */
    private static void drawNextLevel(Graphics graphics) {
        Game.drawBackground(graphics);
        backdrop.drawFrame(graphics, 4, 120, 0, 0, 0, 0);
        int height = frameSprite.getAnchorY(frameSprite.getModuleIndex(4, 0));
        int width = frameSprite.getAnchorX(frameSprite.getModuleIndex(4, 0));
        int y = 85;
        String label = null;
        for (int item = 13; item < 15; ++item) {
            if (selectedIndex == item) {
                Game.drawButtons(graphics, y, width, height);
                frameSprite.drawModuleAnchored(graphics, 4, 0, 120, y, 0, 0, 0);
            } else {
                frameSprite.drawModuleAnchored(graphics, 3, 0, 120, y, 0, 0, 0);
            }
            label = item != 13 ? strings[labelIdsA[1]] : new StringBuffer().append(strings[labelIdsA[0]]).append(" :  ").append(soundOn ? strings[15] : strings[16]).toString();
            font.drawString(graphics, label, 120, y + (height >> 1), 3);
            y += 35;
        }
        Game.drawSoftKeys(graphics, 40, 41);
    }

    /**
     * Handles the options screen. Confirm on item 13 toggles sound, and confirm on item 14 resets
     * idleTicks and pushes screen 24. Either direction key flips between the two items, and back
     * returns to screen 7.
     */
    private static void handleOptionsInput() {
        if (Game.isKeyHeld(49184, false)) {
            if (selectedIndex == 13) {
                soundOn = !soundOn;
                // Turning sound on plays the confirm sound and sleeps the calling thread for 100
                // ms; an interruption is ignored. Turning it off stops all audio.
                if (soundOn) {
                    try {
                        Game.playSfx(24);
                        Thread.sleep(100L);
                    }
                    catch (Exception exception) {}
                } else {
                    Game.stopAllAudio();
                }
            } else if (selectedIndex == 14) {
                Game.playSfx(24);
                // drawTimedReset counts frames in idleTicks, so the counter must start at 0 here.
                idleTicks = 0;
                Game.pushScreen(24, 334);
            }
        } else {
            if (Game.isKeyHeld(65536, false)) {
                Game.setScreen(7);
                Game.playSfx(25);
                return;
            }
            if (Game.isKeyHeld(1028, false) || Game.isKeyHeld(2304, false)) {
                Game.playSfx(23);
                if (selectedIndex == 13) {
                    selectedIndex = 14;
                    return;
                }
                if (selectedIndex == 14) {
                    selectedIndex = 13;
                }
            }
        }
    }

    /**
     * Shows the menu with the strings[60] notice and counts frames in idleTicks. Frames 1 and 2
     * only draw. Frames 3 and 4 each wipe all saved progress, then persist it through
     * transferRecords(true). Frame 5 returns to screen 24 with item 14 selected.
     */
    private static void drawTimedReset(Graphics graphics) {
        Game.drawMenu(graphics);
        font.setFrame(3);
        Game.drawSoftKeys(graphics, 46, 46);
        font.drawString(graphics, strings[60], 120, 289, 3);
        font.setFrame(0);
        idleTicks++;
        if (idleTicks <= 2) {
            return;
        }
        if (idleTicks > 4) {
            Game.setScreen(24);
            selectedIndex = 14;
            return;
        }
        if (idleTicks > 2) {
            // wipe all saved progress
            if (hasPendingKey) {
                // The record store is reset only when hasPendingKey is set; all in-memory state
                // below is cleared either way.
                playerLink.reset();
            }
            savedName = "";
            playerName = "";
            answerSlot = 0;
            nameEntered = false;
            allCleared = false;
            // After the wipe the name case mode is left at 1, not 0.
            caseMode = 1;
            buyMode = 0;
            for (int k = 0; k < 5; ++k) {
                flagBytes[k] = 0;
            }
            bestScore3 = 0L;
            bestScore = 0;
            comboCount = 0;
            comboMax = 0;
            highB = 0;
            lowB = 0;
            bestScoreLow = 0L;
            bestScoreRemainder = 0;
            bonusA = 0;
            bonusB = 0;
            highD = 0;
            lowD = 0;
            totalScore = 0L;
            for (int k = 0; k < bitFlags.length; ++k) {
                bitFlags[k] = 0;
            }
            for (int k = 0; k < 20; ++k) {
                recordsA[k] = 0;
            }
            for (int k = 0; k < 20; ++k) {
                recordsB[k] = 0;
            }
            for (int k = 0; k < 20; ++k) {
                clearedLevels[k] = 0;
            }
            slotCountX = 0;
            for (int k = 0; k < 60; ++k) {
                levelScores[k] = 0;
            }
            Game.transferRecords(true);
        }
    }

    /**
     * Draws two buttons at y 85 and 120, labelled from labelIdsB, for the choice that
     * handleConfirmInput toggles with selectedIndex 0 and 1.
     */
    private static void drawChoiceMenu(Graphics graphics) {
        Game.drawBackground(graphics);
        backdrop.drawFrame(graphics, 6, 120, 0, 0, 0, 0);
        int height = frameSprite.getAnchorY(frameSprite.getModuleIndex(4, 0));
        int width = frameSprite.getAnchorX(frameSprite.getModuleIndex(4, 0));
        int y = 85;
        for (int item = 0; item < 2; ++item) {
            if (selectedIndex == item) {
                Game.drawButtons(graphics, y, width, height);
                frameSprite.drawModuleAnchored(graphics, 4, 0, 120, y, 0, 0, 0);
            } else {
                frameSprite.drawModuleAnchored(graphics, 3, 0, 120, y, 0, 0, 0);
            }
            font.setFrame(0);
            font.drawString(graphics, strings[labelIdsB[item]], 120, y + (height >> 1), 3);
            y += 35;
        }
        Game.drawSoftKeys(graphics, 40, 41);
    }

    /**
     * Draws the left and right arrow modules, pushed outward by chartOffset so they pulse as
     * advanceShake changes it.
     */
    private static void drawArrows(Graphics graphics, int leftX, int y, int rightX) {
        frameSprite.drawModuleAnchored(graphics, 9, 0, leftX - chartOffset, y, 0, 0, 0);
        frameSprite.drawModuleAnchored(graphics, 10, 0, rightX + chartOffset, y, 0, 0, 0);
    }

    /**
     * Changes chartOffset only after more than delay calls, using the shared idleTicks as a counter.
     * With delay 5, the calls that see 0 through 5 do nothing, and the seventh call moves chartOffset
     * by 2 and resets the counter. chartOffset therefore runs 0, 2, 4, 2, 0 every seven frames.
     */
    private static void advanceShake(int delay) {
        int ticks = idleTicks;
        idleTicks = ticks + 1;
        if (ticks > delay) {
            idleTicks = 0;
            if (shakeDirection) {
                chartOffset -= 2;
                if (chartOffset <= 0) {
                    shakeDirection = false;
                }
            } else {
                chartOffset += 2;
                if (chartOffset >= 4) {
                    shakeDirection = true;
                }
            }
        }
    }

    /**
     * Either direction key flips the choice between 0 and 1. Confirm sets screenState to 22 or 23;
     * choosing 22 also drops the cached wrapped text so the next page is wrapped again.
     */
    private void handleConfirmInput() {
        if (Game.isKeyHeld(1028, false) || Game.isKeyHeld(2304, false)) {
            if (selectedIndex == 0) {
                selectedIndex = 1;
            } else if (selectedIndex == 1) {
                selectedIndex = 0;
            }
            Game.playSfx(23);
            return;
        }
        if (Game.isKeyHeld(49184, false)) {
            if (selectedIndex == 0) {
                screenState = 22;
                this.wrappedLines = null;
            } else {
                screenState = 23;
            }
            Game.playSfx(24);
            return;
        }
        if (Game.isKeyHeld(65536, false)) {
            Game.playSfx(25);
            // Back goes to screen 9 when screenMode is 5, to screen 19 when cheatEnabled is set, and
            // otherwise to screen 7; the first two place the selection on 2.
            if (screenMode == 5) {
                Game.setScreen(9);
                selectedIndex = 2;
                screenMode = 5;
                return;
            }
            if (cheatEnabled) {
                selectedIndex = 2;
                Game.setScreen(19);
                return;
            }
            Game.setScreen(7);
        }
    }

    /**
     * Draws help page selectedIndex (0 to 4) from strings[145 + page], with a "n/5" counter
     * between pulsing arrows. The page is wrapped to 240 pixels once and cached in wrappedLines
     * until a page change clears it.
     */
    private void drawPagedText(Graphics graphics) {
        Game.drawBackground(graphics);
        font.setFrame(3);
        Game.drawCenteredText(graphics, strings[18], 2);
        String pageLabel = new StringBuffer().append(selectedIndex + 1).append("/").append(5).toString();
        font.drawString(graphics, pageLabel, 120, 26, 3);
        Game.drawArrows(graphics, 69, 23, 171);
        Game.advanceShake(5);
        if (this.wrappedLines == null) {
            this.wrappedLines = font.wrapLines(strings[145 + selectedIndex], 240);
        }
        // Area is centre x 120, top 36, width 240 and height 264, showing at most 12 lines of
        // height 14 with 3 pixels of spacing.
        int[] area = new int[]{120, 36, 240, 264};
        this.drawWrappedLines(graphics, this.wrappedLines, area, 14, 3, 12, font, true);
        Game.drawSoftKeys(graphics, 42, 41);
        font.setFrame(0);
    }

    /**
     * Next page (mask 49184 or 8256) and previous page (mask 4112) wrap around through
     * wrapSelection. Back returns to screen 21 with the cache and the scroll cleared. Masks 2304
     * and 1028 scroll one line at a time. This relies on drawPagedText having filled wrappedLines
     * first.
     */
    private void handlePagedInput() {
        if (Game.isKeyHeld(49184, false) || Game.isKeyHeld(8256, false)) {
            this.wrapSelection(1);
            Game.playSfx(23);
            return;
        }
        if (Game.isKeyHeld(4112, false)) {
            this.wrapSelection(-1);
            Game.playSfx(23);
            return;
        }
        if (Game.isKeyHeld(65536, false)) {
            Game.setScreen(21);
            this.wrappedLines = null;
            selectedIndex = 0;
            this.hitCount = 0;
            Game.playSfx(25);
            return;
        }
        if (Game.isKeyHeld(2304, false)) {
            // Scrolling down stops once the 12-line window reaches the end; 15 wrapped lines allow
            // hitCount values 0 to 3.
            if (this.hitCount + 12 < this.wrappedLines.length) {
                ++this.hitCount;
                Game.playSfx(23);
            }
        } else if (Game.isKeyHeld(1028, false) && this.hitCount > 0) {
            --this.hitCount;
            Game.playSfx(23);
        }
    }

    /**
     * Steps the page and wraps it to the 0 to 4 range, so 4 + 1 gives 0 and 0 - 1 gives 4. It also
     * clears the cache and the line scroll so the new page starts at its top.
     */
    private void wrapSelection(int step) {
        this.wrappedLines = null;
        selectedIndex += step;
        if (selectedIndex > 4) {
            selectedIndex = 0;
        } else if (selectedIndex < 0) {
            selectedIndex = 4;
        }
        this.hitCount = 0;
    }

    /**
     * Draws up to maxLines lines starting at hitCount, centred vertically in the area. Anchor 17
     * is HCENTER|TOP and anchor 20 is LEFT|TOP in the MIDP Graphics constants. Indicator modules
     * appear at y 272 while more lines remain below and at y 40 once the text is scrolled down.
     */
    private void drawWrappedLines(Graphics graphics, String[] lines, int[] area, int lineHeight, int spacing, int maxLines, SpriteSheet spriteSheet, boolean centered) {
        int x = area[0];
        int top = area[1];
        int y;
        int visible = lines.length;
        // An odd count centres the middle line. For 5 lines with height 14, spacing 3 and area
        // height 264, y = 36 + (132 - 34 - 7) = 127. An even count centres the gap, so 12 lines
        // give 36 + (132 - 102 + 1) = 67.
        if ((visible = visible > maxLines ? maxLines : visible) % 2 == 1) {
            y = top + ((area[3] >> 1) - ((visible - 1) * (lineHeight + spacing) >> 1) - (lineHeight >> 1));
        } else {
            y = top + ((area[3] >> 1) - (visible * (lineHeight + spacing) >> 1) + (spacing >> 1));
        }
        for (int line = this.hitCount, end = this.hitCount + visible; line < end; ++line) {
            if (centered) {
                spriteSheet.drawText(graphics, lines[line].trim(), x, y, 17);
            } else {
                spriteSheet.drawText(graphics, lines[line].trim(), x, y, 20);
            }
            if (line + 1 > lines.length) break;
            y += lineHeight + spacing;
        }
        if (this.hitCount + maxLines < lines.length) {
            frameSprite.drawModuleAnchored(graphics, 6, 0, 120, 272, 0, 0, 0);
        }
        if (this.hitCount > 0) {
            frameSprite.drawModuleAnchored(graphics, 5, 0, 120, 40, 0, 0, 0);
        }
    }

    /**
     * Lays out the controls page. Keys 2, 4, 6 and 8 form a diamond, with each next row placed
     * from the y that drawKeyButton returns. Key 2 at y 62 returns 87, so keys 4 and 6 go at 109;
     * key 6 returns 134, so key 8 goes at 156. After it come the subtitle at 217 and key 5 at 248.
     */
    private void drawHelpPage(Graphics graphics) {
        Game.drawBackground(graphics);
        graphics.setColor(204, 204, 204);
        font.setFrame(3);
        Game.drawCenteredText(graphics, strings[19], 2);
        String title = strings[74];
        int titleWidth = font.measureWidth(title);
        int titleX = 240 - titleWidth >> 1;
        font.drawString(graphics, title, titleX, 34, 0);
        graphics.drawLine(titleX, 49, titleX + titleWidth, 49);
        int rowY = Game.drawKeyButton(graphics, "2", 109, 62, strings[65]);
        rowY += 22;
        Game.drawKeyButton(graphics, "4", 65, rowY, strings[66]);
        int bottomY = Game.drawKeyButton(graphics, "6", 153, rowY, strings[67]);
        bottomY += 22;
        int y = Game.drawKeyButton(graphics, "8", 109, bottomY, strings[68]);
        y += 36;
        String subtitle = strings[75];
        int subtitleWidth = font.measureWidth(subtitle);
        int subtitleX = 240 - subtitleWidth >> 1;
        font.drawString(graphics, subtitle, subtitleX, y, 0);
        y += 14;
        graphics.drawLine(subtitleX, y + 1, subtitleX + subtitleWidth, y + 1);
        y += 17;
        int widthA = font.measureWidth(strings[76]);
        int widthB = font.measureWidth(strings[77]);
        // Key 5 and its two text lines are centred as a block on the wider of the two strings. A
        // widest line of 150 gives x = ((218 - 150) >> 1) - 3 = 31, with the text starting 25
        // pixels further right.
        int x = (218 - (widthA > widthB ? widthA : widthB) >> 1) - 3;
        Game.drawKeyButton(graphics, "5", x, y, null);
        x += 25;
        int textY = y + 11 - 14 - 1;
        font.drawString(graphics, strings[76], x, textY, 0);
        textY += 17;
        font.drawString(graphics, strings[77], x, textY, 0);
        Game.drawSoftKeys(graphics, 46, 41);
        font.setFrame(0);
    }

    /**
     * Draws a 24-pixel dark grey outer frame and a 22-pixel light grey inner frame with the key
     * centred inside. It returns y + 25 when a caption is drawn below, otherwise the unchanged y,
     * so callers can chain rows.
     */
    private static int drawKeyButton(Graphics graphics, String key, int x, int y, String caption) {
        graphics.setColor(136, 136, 136);
        graphics.drawRect(x - 1, y - 1, 24, 24);
        graphics.setColor(204, 204, 204);
        graphics.drawRect(x, y, 22, 22);
        font.drawString(graphics, key, x + 11, y + 11, 3);
        if (caption != null) {
            font.drawString(graphics, caption, x + 11, y += 25, 1);
        }
        return y;
    }

    /**
     * The back key (mask 65536) returns to screen 21 with item 1 selected.
     */
    private static void handleBackInput() {
        if (Game.isKeyHeld(65536, false)) {
            Game.setScreen(21);
            selectedIndex = 1;
            Game.playSfx(25);
        }
    }

    /*
     * Draws and drives several menu screens on a MIDP canvas: a course list, a three-panel results
     * screen, a 20-bar score chart and a name entry form with phone-keypad multi-tap typing, plus
     * one-time loading of shared images. Each screen has a drawing method and an input method that
     * share static state, such as selectedIndex for the highlighted row, the isSaveMode and isGameMode
     * flags for which record set is shown, and the pending-character fields of the name editor. Input
     * methods test keys with isKeyHeld and change screens with setScreen, pushScreen or changeScreen.
     * For the name form, handleNameEntry runs autoCommitChar first, then dispatches by row, and the
     * text row goes through handleTextInput, readKeyIndex and pressDigit before drawNameEntryMenu and
     * drawMenuItem render the result.
     */
    /**
     * Stacks items vertically around y = 160. For 3 items with spacing 14 and no delay, y starts
     * at 160 - 14 - 7 = 139 and rows fall at 139, 153 and 167; for 4 items it starts at 160 - 28 =
     * 132.
     */
    private static void drawTextList(Graphics g, String[] items, int spacing, int enterDelay, SpriteSheet font, boolean centerAlign) {
        int y;
        int offset = 0;
        y = items.length % 2 == 1 ? 160 - ((items.length - 1) * (spacing + enterDelay) >> 1) - (spacing >> 1) : 160 - (items.length * (spacing + enterDelay) >> 1);
        if (screenState == 14) {
            y = y + offset;
        }
        for (int i = 0; i < items.length; ++i) {
            // With centerAlign set, text is drawn at x 4 with anchor 20; otherwise at x 120 with
            // anchor 17.
            font.drawString(g, items[i], centerAlign ? 4 : 120, y, centerAlign ? 20 : 17);
            y += 14 + enterDelay;
        }
    }

    /**
     * Rows begin at y 85 and are 35 pixels apart; the selected row uses module 4 with drawButtons
     * behind it, and other rows use module 3.
     */
    private static void drawCourseSelect(Graphics g) {
        int j = 0;
        Game.drawBackground(g);
        Game.backdrop.drawFrame(g, 7, 120, 0, 0, 0, j);
        // Height and width come from module 4 only and serve all rows, so labels sit at startY
        // plus half that height on both kinds of row.
        int moduleHeight = frameSprite.getAnchorY(frameSprite.getModuleIndex(4, 0));
        int moduleWidth = frameSprite.getAnchorX(frameSprite.getModuleIndex(4, 0));
        int startY = 85;
        for (int i = 0; i < Game.menuOptionIds2.length; ++i) {
            if (Game.selectedIndex == i) {
                Game.drawButtons(g, startY, moduleWidth, moduleHeight);
                frameSprite.drawModuleAnchored(g, 4, 0, 120, startY, 0, 0, 0);
            } else {
                frameSprite.drawModuleAnchored(g, 3, 0, 120, startY, 0, 0, 0);
            }
            Game.font.drawString(g, Game.strings[Game.menuOptionIds2[i]], 120, startY + (moduleHeight >> 1), 3);
            startY += 35;
        }
        Game.drawSoftKeys(g, 40, 41);
    }

    /**
     * Moving the selection clamps at both ends instead of wrapping; the back key returns to
     * nextScreen once when one is queued, then clears it.
     */
    private static void handleMainMenuInput() {
        if (Game.isKeyHeld(49184, false)) {
            Game.playSfx(24);
            // Options 1 and 3 both open screen 12 in game mode and differ only in isSaveMode,
            // which later chooses between the two record sets.
            if (Game.menuOptionIds2[Game.selectedIndex] == 1) {
                Game.setScreen(12);
                Game.isSaveMode = true;
                Game.isGameMode = true;
                return;
            }
            if (Game.menuOptionIds2[Game.selectedIndex] == 3) {
                Game.setScreen(12);
                Game.isSaveMode = false;
                Game.isGameMode = true;
                return;
            }
        } else {
            if (Game.isKeyHeld(65536, false)) {
                // A pending key forces screen 7 even when nextScreen is queued, and that queued
                // value is then kept for a later back press.
                if (Game.hasPendingKey) {
                    Game.setScreen(7);
                } else if (Game.nextScreen == -1) {
                    Game.setScreen(7);
                } else {
                    Game.setScreen(Game.nextScreen);
                    Game.nextScreen = -1;
                }
                Game.playSfx(25);
                return;
            }
            if (Game.isKeyHeld(1028, false)) {
                --Game.selectedIndex;
                if (Game.selectedIndex < 0) {
                    Game.selectedIndex = 0;
                }
                Game.playSfx(23);
                return;
            }
            if (Game.isKeyHeld(2304, false)) {
                ++Game.selectedIndex;
                if (Game.selectedIndex > Game.menuOptionIds2.length - 1) {
                    Game.selectedIndex = Game.menuOptionIds2.length - 1;
                }
                Game.playSfx(23);
            }
        }
    }

    /**
     * Picks one of two stored record sets by isSaveMode and shows each value under a header built
     * from three strings, in three panels centred at y 72, 139 and 206, with the values 29 pixels
     * below each header.
     */
    private void drawResults(Graphics g) {
        Game.drawBackground(g);
        long num3 = 0L;
        int num5 = 0;
        int num4 = 0;
        int num6 = 0;
        int highA;
        int highB;
        if (Game.isSaveMode) {
            num3 = Game.bestScore3;
            num5 = Game.bestScore;
            highA = Game.comboCount;
            highB = Game.highB;
        } else {
            num3 = Game.bestScoreLow;
            num5 = Game.bestScoreRemainder;
            highA = Game.bonusA;
            highB = Game.highD;
        }
        Game.font.setFrame(3);
        String result = Game.strings[8];
        Game.drawArrows(g, 64, 20, 176);
        Game.advanceShake(5);
        Game.drawCenteredText(g, result, 12);
        int num7 = frameSprite.getAnchorY(frameSprite.getModuleIndex(15, 0));
        // Module 15 is positioned so its vertical centre lines up with the header text at y 72;
        // the same half-height offset is used for the other two panels.
        int modY1 = 72 - (num7 >> 1);
        frameSprite.drawModuleAnchored(g, 15, 0, 120, modY1, 0, 0, 0);
        String titleA = Game.strings[31] + " " + Game.strings[30] + " " + Game.strings[38];
        Game.font.setFrame(1);
        Game.font.drawString(g, titleA, 120, 72, 3);
        Game.font.setFrame(3);
        // The combined score is formatted only when either stored part is non-zero; otherwise a
        // literal zero is shown with the same suffix.
        if (num3 == 0L && num5 == 0) {
            result = "0}";
        } else {
            String scoreStr = "" + num3;
            result = groupAllDigits(scoreStr) + "}";
        }
        Game.font.drawString(g, result, 120, 101, 3);
        int modY2 = 139 - (num7 >> 1);
        frameSprite.drawModuleAnchored(g, 15, 0, 120, modY2, 0, 0, 0);
        String titleB = Game.strings[31] + " " + Game.strings[32] + " " + Game.strings[35];
        Game.font.setFrame(1);
        Game.font.drawString(g, titleB, 120, 139, 3);
        Game.font.setFrame(3);
        // The second and third values are shown divided by 100, so a stored 12345 appears as 123
        // before the suffix is added.
        if (highA < 100) {
            result = "" + highA / 100 + "}";
        } else {
            String highStr = "" + highA / 100;
            result = groupAllDigits(highStr) + "}";
        }
        Game.font.drawString(g, result, 120, 168, 3);
        int modY3 = 206 - (num7 >> 1);
        frameSprite.drawModuleAnchored(g, 15, 0, 120, modY3, 0, 0, 0);
        String titleC = Game.strings[31] + " " + Game.strings[32] + " " + Game.strings[34];
        Game.font.setFrame(1);
        Game.font.drawString(g, titleC, 120, 206, 3);
        Game.font.setFrame(3);
        if (highB < 100) {
            result = "" + highB / 100 + "}";
        } else {
            String otherStr = "" + highB / 100;
            result = groupAllDigits(otherStr) + "}";
        }
        Game.font.drawString(g, result, 120, 235, 3);
        // The footer appears outside game mode, or in save mode while a key is pending; two bands
        // are drawn, 28 pixels tall at y 270 and then 26 pixels at y 271, each after a different
        // fillRecord value.
        if (!Game.isGameMode || Game.isSaveMode && Game.hasPendingKey) {
            Game.fillRecord(Integer.MAX_VALUE);
            Game.drawTiledImage(g, 0, 270, 240, 28);
            Game.fillRecord(-1308622848);
            Game.drawTiledImage(g, 0, 271, 240, 26);
            // frameCounter % 10 > 5 holds for remainders 6 to 9, so the footer text is visible 4
            // frames out of every 10.
            if (Game.frameCounter % 10 > 5) {
                if (Game.isGameMode) {
                    result = Game.strings[319];
                } else {
                    result = Game.strings[140];
                }
                Game.font.drawString(g, result, 120, 284, 3);
            }
        }
        Game.font.setFrame(0);
        if (Game.isGameMode) {
            Game.drawSoftKeys(g, 46, 41);
        }
    }

    /**
     * lastY is a 0/1 toggle flipped by the horizontal keys and cleared whenever this screen is
     * left.
     */
    private void handleResultInput() {
        if (Game.isGameMode) {
            if (Game.isKeyHeld(65536, false)) {
                Game.setScreen(11);
                Game.playSfx(25);
                this.lastY = 0;
            } else if (Game.isKeyHeld(4112, false) || Game.isKeyHeld(8256, false)) {
                if (this.lastY == 0) {
                    this.lastY = 1;
                } else {
                    this.lastY = 0;
                }
            }
            // Checked after the back key, so one call can both queue screen 11 and switch to
            // screen 31 if both masks are reported held.
            if (Game.hasPendingKey && Game.isSaveMode && Game.isKeyHeld(16416, false)) {
                Game.changeScreen(31);
                Game.messageText = Game.strings[296];
                // With no stored best and no total score, only target 34 is set; otherwise 32 is
                // the primary target and 34 the alternate.
                if (bestScore3 <= 0L && totalScore <= 0L) {
                    Game.successScreen = 34;
                } else {
                    Game.successScreen = 32;
                    Game.submitDoneScreen = 34;
                }
                Game.backScreen = 12;
                Game.cancelScreen = 12;
                Game.errorReturnScreen = 12;
            }
            return;
        }
        if (!Game.isKeyHeld(4112, false) && !Game.isKeyHeld(8256, false)) {
            if (Game.isKeyHeld(16416, false)) {
                Game.idleTicks = 0;
                Game.screenMode = 0;
                // clearedLevels is indexed with lastSlot - 1, so lastSlot must be at least 1 when
                // career mode is on; an uncleared slot goes to screen 12 via pushScreen, anything
                // else to screen 18.
                if (Game.careerMode && clearedLevels[Game.lastSlot - 1] == 0) {
                    Game.pushScreen(12, 230);
                } else {
                    Game.setScreen(18);
                }
                this.lastY = 0;
                Game.playSfx(24);
            }
            return;
        }
        if (this.lastY != 0) {
            this.lastY = 0;
            return;
        }
        this.lastY = 1;
    }

    /**
     * The set of 20 records is chosen by isSaveMode in game mode and by careerMode otherwise.
     * Each value is scaled by 1/2857 pixels, so 100000 is 35 pixels tall, matching the axis
     * labels, which step 100k every 35 pixels up from the baseline at y 235.
     */
    private void drawChart(Graphics g) {
        Game.font.setFrame(3);
        int[] arrn;
        if (Game.isGameMode) {
            if (Game.isSaveMode) {
                arrn = recordsA;
            } else {
                arrn = recordsB;
            }
        } else if (Game.careerMode) {
            arrn = recordsA;
        } else {
            arrn = recordsB;
        }
        Game.drawBackground(g);
        g.setColor(15589055);
        g.drawRect(58, 51, 169, 186);
        g.setColor(9402185);
        g.drawRect(59, 52, 167, 184);
        int n6 = 0;
        // Counts the unbroken run of non-zero values ending at index 19. If entries 15 to 19 are
        // non-zero and 14 is zero, lastEmptyIndex ends at 15; if entry 19 is zero it stays at 20
        // and no bars are drawn.
        int lastEmptyIndex = 20;
        for (int k = 19;
             k >= 0 && arrn[k] != 0; --k) {
            --lastEmptyIndex;
        }
        int init = 0;
        // Bars are packed from the left, 8 pixels apart, each 3 pixels wide; the newest value at
        // index 19 gets different colours.
        for (int m2 = lastEmptyIndex; m2 < 20; ++m2) {
            if (arrn[m2] == 0) {
                ++init;
                continue;
            }
            g.setColor(m2 != 19 ? 13400576 : 13374464);
            g.drawLine(65 + init * 8 + 1, 235 - arrn[m2] / 2857, 65 + init * 8 + 1, 235);
            g.drawLine(65 + init * 8 + 2, 235 - arrn[m2] / 2857, 65 + init * 8 + 2, 235);
            g.setColor(m2 != 19 ? 16759895 : 16738135);
            g.drawLine(65 + init * 8 + 3, 235 - arrn[m2] / 2857, 65 + init * 8 + 3, 235);
            ++init;
        }
        if (arrn[19] != 0) {
            // The marker sits over the newest bar, shifted down by half of chartOffset.
            Game.drawBarTop(g, 235 - arrn[19] / 2857 + Game.chartOffset / 2, lastEmptyIndex);
        }
        for (int m2 = 0; m2 <= 6; ++m2) {
            if (m2 != 6) {
                Game.font.drawString(g, m2 * 100 + "k", 55, 235 - m2 * 35 - 7, 24);
                continue;
            }
            Game.font.drawString(g, " ", 55, 32, 24);
        }
        String title = Game.strings[142];
        Game.drawArrows(g, 21, 12, 219);
        Game.advanceShake(5);
        Game.font.drawString(g, title, 120, 2, 1);
        title = Game.strings[141];
        Game.font.drawString(g, title, 120, 2 + Game.font.getBaseHeight() + 3, 1);
        title = "20 " + Game.strings[143] + " " + Game.strings[144];
        Game.font.drawString(g, title, 142, 241, 1);
        if (!Game.isGameMode || Game.isSaveMode && Game.hasPendingKey) {
            Game.fillRecord(Integer.MAX_VALUE);
            Game.drawTiledImage(g, 0, 270, 240, 28);
            Game.fillRecord(-1308622848);
            Game.drawTiledImage(g, 0, 271, 240, 26);
            if (Game.frameCounter % 10 > 5) {
                if (Game.isGameMode) {
                    title = Game.strings[319];
                } else {
                    title = Game.strings[140];
                }
                Game.font.drawString(g, title, 120, 284, 3);
            }
        }
        Game.font.setFrame(0);
        if (Game.isGameMode) {
            Game.drawSoftKeys(g, 46, 41);
        }
    }

    // Draws a small downward triangle marking the newest bar of the chart
    private static void drawBarTop(Graphics g, int n, int lastEmptyIndex) {
        // Converts the run start into the column of the newest bar: with lastEmptyIndex 15 the
        // column is 4, giving x 97 to 101, centred on that bar's pixels 98 to 100.
        lastEmptyIndex = 19 - lastEmptyIndex;
        // Starts 6 pixels above the bar top and narrows over three rows, 5, 3 and then 1 pixel
        // wide.
        n -= 6;
        g.drawLine(65 + lastEmptyIndex * 8, n, 65 + lastEmptyIndex * 8 + 4, n);
        g.drawLine(65 + lastEmptyIndex * 8 + 1, n + 1, 65 + lastEmptyIndex * 8 + 3, n + 1);
        g.drawLine(65 + lastEmptyIndex * 8 + 2, n + 2, 65 + lastEmptyIndex * 8 + 2, n + 2);
    }

    /**
     * Back restores savedName cut to 7 characters and clears every pending-input field before
     * returning to screen 7. Left wraps to row 3 only if the name has at least 3 characters, and
     * right skips row 3 for shorter names, so confirming needs a name of 3 or more characters.
     */
    private void handleNameEntry() {
        if (Game.isKeyHeld(65536, false)) {
            Game.playerName = Game.savedName;
            if (Game.playerName.length() > 7) {
                Game.playerName = Game.playerName.substring(0, 7);
            }
            Game.charPos = 0;
            Game.charCount = 0;
            Game.currentChar = ' ';
            Game.buyMode = 0;
            Game.bestScore2 = -1;
            Game.hasText = false;
            nameEntered = false;
            Game.setScreen(7);
            Game.playSfx(25);
        } else if (Game.isKeyHeld(1024, false)) {
            --Game.selectedIndex;
            if (Game.selectedIndex < 0) {
                if (Game.playerName.length() > 2) {
                    Game.selectedIndex = 3;
                } else {
                    Game.selectedIndex = 2;
                }
            }
            Game.playSfx(23);
        } else if (Game.isKeyHeld(2048, false)) {
            ++Game.selectedIndex;
            if (Game.selectedIndex >= 4 || Game.selectedIndex == 3 && Game.playerName.length() < 3) {
                Game.selectedIndex = 0;
            }
            Game.playSfx(23);
        }
        // Runs before the row dispatch so that moving off the text row, or a 1-second pause,
        // commits any pending character first.
        Game.autoCommitChar();
        switch (Game.selectedIndex) {
            default: {
                return;
            }
            case 3: {
                if (!Game.isKeyHeld(49184, false)) break;
                // A still-cycling character is appended before the name is saved, so the last tap
                // is not lost on confirm.
                if (Game.bestScore2 != -1) {
                    Game.charPos = 0;
                    Game.charCount = 0;
                    Game.playerName = Game.playerName + Game.currentChar;
                }
                if (Game.savedName != null) {
                    String temp;
                    // A stored name longer than 7 characters is kept when the new name equals its
                    // first 7 characters; any other edit replaces it.
                    if (Game.savedName.length() <= 7) {
                        Game.savedName = Game.playerName;
                    } else if (!(temp = Game.savedName.substring(0, 7)).equals(Game.playerName)) {
                        Game.savedName = Game.playerName;
                    }
                } else {
                    Game.savedName = Game.playerName;
                }
                nameEntered = true;
                Game.currentChar = ' ';
                transferRecords(true);
                if (Game.careerMode) {
                    Game.stopAllAudio();
                    resetCharacterSelect();
                    Game.setScreen(44);
                } else {
                    Game.setScreen(16);
                }
                Game.playSfx(24);
                return;
            }
            case 2: {
                if (Game.isKeyHeld(4112, false)) {
                    // The answer choice wraps in both directions over answerTable.
                    --Game.answerSlot;
                    if (Game.answerSlot < 0) {
                        Game.answerSlot = Game.answerTable.length - 1;
                    }
                    return;
                }
                if (!Game.isKeyHeld(8256, false)) return;
                ++Game.answerSlot;
                if (Game.answerSlot < Game.answerTable.length) return;
                Game.answerSlot = 0;
                return;
            }
            case 1: {
                if (!Game.isKeyHeld(4112, false) && !Game.isKeyHeld(8256, false)) return;
                Game.caseMode = Game.caseMode == 0 ? 1 : 0;
                return;
            }
            case 0: {
                Game.handleTextInput();
            }
        }
    }

    // Commits the pending multi-tap character after a pause or when leaving the name field
    private static void autoCommitChar() {
        // Commits only when a key is pending, the name is shorter than 7 characters, and either
        // more than 1000 ms have passed since the last tap or the selection has left row 0.
        if (bestScore2 > -1 && (System.currentTimeMillis() - Game.startTime > 1000L || Game.selectedIndex != 0) && Game.playerName.length() != 7) {
            Game.charPos = 0;
            Game.charCount = 0;
            Game.playerName = Game.playerName + Game.currentChar;
            Game.currentChar = ' ';
            ++Game.buyMode;
            Game.bestScore2 = -1;
            if (Game.buyMode > 6) {
                hasText = true;
            }
            // Setting startTime to -1 marks that no tap is being timed.
            Game.startTime = -1L;
        }
    }

    /**
     * Delete first drops a pending character if there is one; only when nothing is pending does it
     * remove the last committed character and lower the count.
     */
    private static void handleTextInput() {
        if (Game.isKeyHeld(32768, false)) {
            if (Game.playerName.length() > 0) {
                Game.hasText = false;
                if (Game.bestScore2 == -1) {
                    Game.playerName = Game.playerName.substring(0, Game.playerName.length() - 1);
                    --Game.buyMode;
                    if (Game.buyMode == 2) {
                        Game.marqueeX = 240;
                    }
                }
                Game.bestScore2 = -1;
                Game.currentChar = ' ';
                Game.charPos = 0;
                Game.charCount = 0;
            }
        } else {
            Game.pressDigit(Game.readKeyIndex());
        }
    }

    /**
     * Maps single-bit masks 1, 2, 4 up to 512 to digits 0 to 9, checking in ascending order so the
     * lowest held digit wins; -1 means none.
     */
    private static int readKeyIndex() {
        if (Game.isKeyHeld(1, false)) {
            return 0;
        }
        if (Game.isKeyHeld(2, false)) {
            return 1;
        }
        if (Game.isKeyHeld(4, false)) {
            return 2;
        }
        if (Game.isKeyHeld(8, false)) {
            return 3;
        }
        if (Game.isKeyHeld(16, false)) {
            return 4;
        }
        if (Game.isKeyHeld(32, false)) {
            return 5;
        }
        if (Game.isKeyHeld(64, false)) {
            return 6;
        }
        if (Game.isKeyHeld(128, false)) {
            return 7;
        }
        if (Game.isKeyHeld(256, false)) {
            return 8;
        }
        if (Game.isKeyHeld(512, false)) {
            return 9;
        }
        return -1;
    }

    // Multi-tap entry: repeated presses of one key cycle through its characters
    private static void pressDigit(int n) {
        // A full name ignores further digits until a delete clears hasText.
        if (hasText || n < 0) {
            return;
        }
        // Pressing a different digit while one is pending commits the pending character first and
        // restarts the cycle.
        if (Game.bestScore2 != n && Game.bestScore2 > -1 && (n < 0 || n > 9) == false) {
            Game.charCount = 0;
            Game.playerName = Game.playerName + Game.currentChar;
            ++Game.buyMode;
            Game.charPos = 0;
            Game.startTime = -1L;
        }
        // Checked after a commit, so the character that fills the seventh position is kept and the
        // name is then marked full.
        if (Game.playerName.length() >= 7) {
            Game.bestScore2 = -1;
            hasText = true;
            return;
        }
        if (n < 0 || n > 9) {
            return;
        }
        Game.bestScore2 = n;
        Game.startTime = System.currentTimeMillis();
        // The cycle length is taken from the pressed key's row on the first tap; pressing key 2
        // three times gives charTable[2][0], [1] and [2], then wraps back to [0].
        if (Game.charCount == 0) {
            Game.charCount = charTable[n].length;
            Game.idleTicks = 0;
        }
        try {
            Game.currentChar = charTable[n][Game.charPos];
        } catch (Exception exception) {
            exception.toString();
            // Falls back to the row's first character when charPos is past the end of the row.
            Game.currentChar = charTable[n][0];
        }
        ++Game.charPos;
        if (Game.charPos >= Game.charCount) {
            Game.charPos = 0;
        }
    }

    private static void drawNameEntryMenu(Graphics g) {
        Game.drawBackground(g);
        Game.drawTopBar(g);
        // Module sizes are measured once and cached in the static fields, which keeps later frames
        // from repeating the lookups.
        if (Game.bigWidth == -1) {
            Game.bigWidth = frameSprite.getAnchorX(frameSprite.getModuleIndex(13, 0));
            Game.bigHeight = frameSprite.getAnchorY(frameSprite.getModuleIndex(13, 0));
            Game.smallWidth = frameSprite.getAnchorX(frameSprite.getModuleIndex(2, 0));
            Game.smallHeight = frameSprite.getAnchorY(frameSprite.getModuleIndex(2, 0));
        }
        int bigWidth = Game.bigWidth;
        int bigHeight = Game.bigHeight;
        int startY = 85;
        // Labels start 4 pixels inside the left edge of the large module, which is centred on the
        // 240-pixel width.
        int left = (240 - bigWidth >> 1) + 4;
        for (int i = 0; i < 4; ++i) {
            int y = startY + i * (10 + bigHeight);
            // The entry with id 47 is drawn as a separate sprite at y 240, using frame 0 only when
            // the name has at least 3 characters, the same rule that lets the selection reach row
            // 3.
            if (Game.mainMenuIds[i] == 47) {
                if (Game.playerName.length() > 2) {
                    Game.mainTitleSprite.setFrame(0);
                } else {
                    Game.mainTitleSprite.setFrame(1);
                }
                Game.mainTitleSprite.drawModuleAnchored(g, 2, 0, 0, 240, 0, 0, 0);
                Game.mainTitleSprite.setFrame(0);
                if (i == Game.selectedIndex) {
                    g.setColor(16777215);
                    g.drawLine(0, 240, 240, 240);
                    g.drawLine(0, 292, 240, 292);
                }
                continue;
            }
            if (Game.mainMenuIds[i] == 56) {
                if (i == Game.selectedIndex) {
                    Game.drawButtons(g, y, smallWidth, smallHeight);
                }
                frameSprite.drawModuleAnchored(g, 2, 0, 120, y, 0, 0, 0);
                Game.font.drawString(g, Game.strings[Game.mainMenuIds[i]], left, y + 13, 2);
                Game.drawMenuItem(g, i, y, smallWidth, smallHeight);
                continue;
            }
            if (i == Game.selectedIndex) {
                Game.drawButtons(g, y, bigWidth, bigHeight);
            }
            frameSprite.drawModuleAnchored(g, 13, 0, 120, y, 0, 0, 0);
            Game.font.drawString(g, Game.strings[Game.mainMenuIds[i]], left, y + (bigHeight >> 1), 2);
            Game.drawMenuItem(g, i, y, bigWidth, bigHeight);
        }
        Game.font.setFrame(3);
        // The soft-key labels follow the state of the form: 40 when confirming is possible, 528
        // while the text row holds some text, and 46 otherwise.
        if (Game.selectedIndex == 3 && Game.playerName.length() > 2) {
            Game.drawSoftKeys(g, 40, 41);
        } else if (Game.selectedIndex == 0 && Game.playerName.length() > 0) {
            Game.drawSoftKeys(g, 528, 41);
        } else {
            Game.drawSoftKeys(g, 46, 41);
        }
        Game.font.setFrame(0);
    }

    private static void drawMenuItem(Graphics g, int index, int y, int width, int height) {
        // Values are placed a quarter of the module width right of centre, less 20, so they sit to
        // the right of the row labels.
        int centerX = 120 + (width >> 2) - 20;
        int centerY = y + (height >> 1);
        String text;
        int textWidth;
        switch (index) {
            case 0: {
                if (Game.playerName.length() > 0) {
                    Game.font.drawString(g, Game.playerName, centerX, centerY, 3);
                }
                if (!Game.hasText && index == Game.selectedIndex) {
                    g.setColor(0);
                    textWidth = Game.font.measureWidth(Game.playerName);
                    // The pending character is drawn right after the name's measured width,
                    // because the name itself is centred at centerX, and it is underlined only
                    // while there is room for more characters.
                    Game.font.drawString(g, "" + Game.currentChar, centerX + (textWidth >> 1), centerY, 2);

                    if (Game.playerName.length() < 7) {
                        g.drawLine(centerX + (textWidth >> 1), centerY + (Game.font.getModuleHeight(0) >> 1) + 2, centerX + (textWidth >> 1) + Game.font.measureWidth("" + Game.currentChar), centerY + (Game.font.getModuleHeight(0) >> 1) + 2);
                    }
                }
                Game.font.setFrame(3);
                if (Game.playerName.length() < 3) {
                    Game.font.drawString(g, Game.strings[529], Game.marqueeX, 240 - Game.font.getBaseHeight(), 2);
                }
                Game.font.setFrame(0);
                // The hint scrolls every frame even when it is not drawn; with hint text 100
                // pixels wide, it wraps to 240 once marqueeX is below -100.
                Game.marqueeX -= 2;
                if (Game.marqueeX < -Game.font.measureWidth(Game.strings[529])) {
                    Game.marqueeX = 240;
                }
                return;
            }
            case 1: {
                text = Game.caseMode == 0 ? Game.strings[58] : Game.strings[57];
                textWidth = Game.font.measureWidth(text);
                Game.font.drawString(g, text, centerX, centerY, 3);
                if (index == Game.selectedIndex) {
                    int n3 = frameSprite.getAnchorX(frameSprite.getModuleIndex(9, 0));
                    // The arrow modules are placed one character width outside the text, with the
                    // left arrow moved further left by its own width.
                    int leftX = centerX - (textWidth >> 1) - Game.font.getModuleWidth(0) - n3;
                    int rightX = centerX + (textWidth >> 1) + Game.font.getModuleWidth(0);
                    frameSprite.drawModuleAnchored(g, 9, 0, leftX, centerY, 0, 0, 0);
                    frameSprite.drawModuleAnchored(g, 10, 0, rightX, centerY, 0, 0, 0);
                }
                return;
            }
            case 2: {
                text = Game.strings[Game.answerTable[Game.answerSlot]];
                textWidth = Game.font.measureWidth(text);
                centerX = 120;
                // The answer row is always centred at x 120 and 30 pixels below the row top,
                // ignoring the values computed above, and its arrows are pulled 5 pixels inward.
                centerY = y + 30;
                Game.font.drawString(g, text, centerX, centerY, 3);
                if (index == Game.selectedIndex) {
                    int n4 = frameSprite.getAnchorX(frameSprite.getModuleIndex(9, 0));
                    int leftX = centerX - (textWidth >> 1) - Game.font.getModuleWidth(0) - n4 + 5;
                    int rightX = centerX + (textWidth >> 1) + Game.font.getModuleWidth(0) - 5;
                    frameSprite.drawModuleAnchored(g, 9, 0, leftX, centerY, 0, 0, 0);
                    frameSprite.drawModuleAnchored(g, 10, 0, rightX, centerY, 0, 0, 0);
                }
            }
        }
    }

    // =========================================================================
    // Resource Management
    // =========================================================================

    private void loadResources() {
        int i;
        // Each group loads only while its field is null, so repeated calls reuse the loaded
        // images; the archive is opened before its images are read and closed after.
        if (Game.backgroundImage == null) {
            Game.openArchive("/EP");
            Game.backgroundImage = Game.loadImage(0, 0);
            // The frame is prepared before releaseRawData, since the raw data is no longer kept
            // afterwards, and the prepared sheet is then wrapped in an SpriteAnimator.
            Game.backgroundImage.prepareFrame(0, 0, -1, -1);
            Game.backgroundImage.releaseRawData();
            Game.bgRenderer = new SpriteAnimator(Game.backgroundImage);
            closeStream();
        }
        if (Game.bnSprites == null) {
            Game.bnSprites = new SpriteSheet[3];
            Game.openArchive("/BN");
            for (i = 0; i < 3; ++i) {
                // The three images are taken from consecutive indices 0 to 2 of the same archive.
                Game.bnSprites[i] = Game.loadImage(0 + i, 0);
            }
            closeStream();
        }
    }

    /*
     * Runs several screens of a 240-wide canvas game: a grid and a scrolling list for picking a level,
     * a six-digit bet entry, a random win-or-lose roll on that bet, and a five-round score table per
     * level. Each screen has an update method that polls keys through isKeyHeld and changes static
     * fields, and a paint method that draws from those same fields. The bet total from handleBetInput
     * feeds rollSuccess inside syncBoard. A win becomes currentScore, which updateScoreEntry stores in
     * levelScores and which can unlock the next level by raising slotCountX. handleLevelSelect and
     * paintLevelSelect then read slotCountX.
     */
    // Maps a row (wrapping within 0..3) and a column to a 1-based slot number.
    private static int slotIndex(int row, int col) {
        int slot;
        if (row > 3) {
            row = 0;
        } else if (row < 0) {
            row = 3;
        }

        // Works out to row * 5 + col + 1, so a 4x5 grid maps to slots 1..20. Example: row 2, col 3
        // gives 20 - 10 + 3 + 1 = 14; row 4 wraps to row 0 and row -1 wraps to row 3.
        slot = 20 - (4 - row) * 5;
        slot += col;
        return slot + 1;
    }

    /**
     * Percentage, rounded down, of entries whose clearedLevels value has reached the matching
     * defaultSequence value. Example: 3 of 8 entries met gives 300 / 8 = 37.
     */
    private static int computeProgress() {
        int done = 0;

        for (int i = 0; i < defaultSequence.length; ++i) {
            if (clearedLevels[i] >= defaultSequence[i]) {
                ++done;
            }
        }

        return done * 100 / defaultSequence.length;
    }

    /**
     * Scans the grid row by row, left to right, for the first slot whose clearedLevels entry is 0
     * and puts the cursor there. If every slot is nonzero, careerRow and careerCol keep their old
     * values.
     */
    private void findEmptySlot() {
        for (int row = 0; row < 4; ++row) {
            for (int col = 0; col < 5; ++col) {
                int slot = slotIndex(row, col) - 1;
                if (clearedLevels[slot] == 0) {
                    careerCol = col;
                    careerRow = row;
                    return;
                }
            }
        }
    }

    private void handleMenuInput2() {
        // Every move and action needs keyReady, so all keys except the arming key at the bottom
        // are ignored until that key has set it.
        if (isKeyHeld(8256, false) && keyReady) {
            // Left and right wrap freely across the five columns, with no unlock check.
            ++careerCol;
            if (careerCol > 4) {
                careerCol = 0;
            }
            playSfx(23);
        } else if (isKeyHeld(4112, false) && keyReady) {
            --careerCol;
            if (careerCol < 0) {
                careerCol = 4;
            }
            playSfx(23);
        } else if (isKeyHeld(1028, false) && keyReady) {
            cursorIndex = slotIndex(careerRow - 1, careerCol);
            // Vertical moves are allowed only onto slots numbered up to (completedCount + 1) * 5.
            // Example: completedCount 1 allows slots 1..10, which are rows 0 and 1, so the cursor
            // cannot wrap into a locked row.
            if (cursorIndex > (completedCount + 1) * 5) {
                return;
            }

            --careerRow;
            if (careerRow < 0) {
                careerRow = 3;
            }
            playSfx(23);
        } else if (isKeyHeld(2304, false) && keyReady) {
            cursorIndex = slotIndex(careerRow + 1, careerCol);
            if (cursorIndex > (completedCount + 1) * 5) {
                return;
            }

            ++careerRow;
            if (careerRow > 3) {
                careerRow = 0;
            }
            playSfx(23);
        } else if (isKeyHeld(49184, false) && keyReady) {
            cursorIndex = slotIndex(careerRow, careerCol);
            // A locked slot is not started, but the confirm sound still plays.
            if (cursorIndex <= (completedCount + 1) * 5) {
                idleTicks = 0;
                bestRun = 0;
                textLines = null;
                introStep = 4;
            }
            playSfx(24);
        } else if (isKeyHeld(256 * 256, false) && keyReady) {
            careerRow = 0;
            careerCol = 0;
            setScreen(29);
            playSoundWithLoop(8, -1);
            playSfx(25);
        }

        // On the first press of this key, arms input and calls transferRecords(true); later
        // presses do nothing here.
        if (isKeyHeld(16416, false) && !keyReady) {
            keyReady = true;
            transferRecords(true);
        }

    }

    /**
     * Sets introStep before moving the grid cursor to the first empty slot and switching screens.
     */
    private void startRound() {
        introStep = 1;
        findEmptySlot();
        setScreen(8);
    }

    /**
     * selectedIndex is the absolute level, firstVisibleRow is the first level in the seven-row
     * window, and cursorRow is the row within that window (0..6).
     */
    private static void handleLevelSelect() {
        if (isKeyHeld(1028, false)) {
            playSfx(23);
            cursorRow--;
            selectedIndex--;
            // Moving up past the top row scrolls the window instead. If selectedIndex is clamped
            // at 0, the window is pinned back to the start.
            if (cursorRow < 0) {
                cursorRow = 0;
                if (firstVisibleRow > 0) {
                    firstVisibleRow--;
                }
            }
            if (selectedIndex < 0) {
                selectedIndex = 0;
                firstVisibleRow = 0;
            }
        } else if (isKeyHeld(2304, false)) {
            playSfx(23);
            // The cursor cannot go past slotCountX, the highest unlocked level. Example:
            // firstVisibleRow 0, cursorRow 6, selectedIndex 6, then down gives cursorRow 7, clamped
            // to 6, and firstVisibleRow 1.
            if (selectedIndex < slotCountX) {
                cursorRow++;
                selectedIndex++;
                if (cursorRow > 6) {
                    firstVisibleRow++;
                    cursorRow = 6;
                }
            }
        }

        if (isKeyHeld(49184, false)) {
            cheatUsed = true;
            currentLevel = selectedIndex;
            // Replaying an already unlocked level clears its stored scores.
            if (currentLevel < slotCountX) {
                for (int i = 0; i < 5; i++) {
                    levelScores[currentLevel * 5 + i] = 0;
                }
            }
            setScreen(16);
        }

        if (isKeyHeld(65536, false)) {
            setScreen(7);
            playSfx(25);
        }
    }

    private static void paintLevelSelect(Graphics g) {
        firstFrame = false;
        drawBackground(g);
        drawTopBar(g);
        int rowWidth = backgroundImage.getAnchorX(backgroundImage.getModuleIndex(43, 0));
        int rowHeight = backgroundImage.getAnchorY(backgroundImage.getModuleIndex(43, 0));
        // Subtraction binds tighter than the shift, so this is (240 - rowWidth) / 2, which centres
        // the locked row image.
        int lockedX = 240 - rowWidth >> 1;
        int level = firstVisibleRow;

        // Draws at most seven rows, starting at firstVisibleRow and stopping after level 11. Each
        // row is rowHeight plus 9 pixels below the previous one, starting at y 55.
        for (int row = 0; level < 12 && row < 7; row++, level++) {
            int rowY = 55 + row * (9 + rowHeight);
            font.setFrame(0);
            if (level == selectedIndex) {
                drawButtons(g, rowY, rowWidth, rowHeight);
                frameSprite.drawModuleAnchored(g, 4, 0, 120, rowY, 0, 0, 0);
                font.drawString(g, strings[389 + level], 120, rowY + (rowHeight >> 1), 3);
            } else if (level <= slotCountX) {
                frameSprite.drawModuleAnchored(g, 3, 0, 120, rowY, 0, 0, 0);
                font.drawString(g, strings[389 + level], 120, rowY + (rowHeight >> 1), 3);
            } else {
                backgroundImage.drawModuleAnchored(g, 43, 0, lockedX, rowY, 0, 0, 0);
            }
        }

        // The up arrow is hidden on the first level. The down arrow is hidden on the last level
        // (11) and on the highest unlocked level, matching where handleLevelSelect stops moving.
        if (selectedIndex != 0) {
            mainMenuList.setAnimation(11, 0);
            mainMenuList.setPosition(120, 40);
            mainMenuList.paint(g);
        }

        if (selectedIndex != 11 && selectedIndex != slotCountX) {
            downArrow.setAnimation(12, 0);
            downArrow.setPosition(120, 55 + 7 * (9 + rowHeight) - 5);
            downArrow.paint(g);
        }

        drawSoftKeys(g, 40, 41);
    }

    private static void pickTheme() {

        // Math.abs of a remainder gives 0 or 1 here and 0..15 below. The player value picks which
        // of two 16-string ranges the theme comes from.
        activePlayer = Math.abs(random.nextInt() % 2);
        int abs = Math.abs(random.nextInt() % 16);
        lastText = activePlayer == 1 ? strings[278 + abs] : strings[262 + abs];
        int base;

        // base is player * 16 plus one of four groups of 4. Example: player 1 and group 2 give
        // base 24, which reads entries 24..27. If the group would run past themeColors, the
        // previous four values are kept.
        if ((base = activePlayer * 16 + Math.abs(random.nextInt() % 4) * 4) + 4 <= themeColors.length) {
            leftScoreValue = themeColors[base + 0];
            leftSpriteId = themeColors[base + 1];
            leftImageId = themeColors[base + 2];
            themeColorD = themeColors[base + 3];
        }
    }

    private int randomPoolEntry() {
        // Picks a uniform index below cellWidth2 (24, the length of freeTiles) and returns the
        // tile stored there.
        int idx = Math.abs(random.nextInt() % cellWidth2);
        return freeTiles[idx];
    }

    private void dealPieces() {
        idleTicks = 0;
        pendingIndices = null;
        // Sized to the current round's piece count. It is filled from its last index down to 0 as
        // piecesLeft counts down.
        pendingIndices = new int[piecesLeft];

        // The body runs before the test, so at least one piece is dealt. When the loop ends
        // piecesLeft is 0, and focusIndex holds the last piece dealt, which sits at
        // pendingIndices[0].
        do {
            refreshState();
            int poolIndex = randomPoolEntry();
            flags[poolIndex] = true;
            flagTable[answerOrder[poolIndex]] = true;
            pageStep = 2;
            pageIndex = 0;
            focusIndex = pendingIndices[piecesLeft - 1] = answerOrder[poolIndex];
            --piecesLeft;
        } while (piecesLeft >= 1);

        // Once levelIndex reaches stepTable.length (9), no new count is loaded and piecesLeft
        // stays 0. Example: the first call deals 6, then loads stepTable[1] = 5 and moves
        // levelIndex to 2.
        if (levelIndex < stepTable.length) {
            showTextDialog(348 + (levelIndex - 1), "", 206, 2);
            // The loop above always leaves piecesLeft at 0, so the refill runs whenever this
            // branch is taken.
            if (piecesLeft < 1) {
                piecesLeft = stepTable[levelIndex];
                ++levelIndex;
                flagN = true;
            }

            resetPending();
            setPlayer(3);
            cursorStep = 2;
        }
    }

    private void runPhase() {
        switch (penalty) {
            case 1:
                dealPieces();
                break;
            default:
        }
    }

    /**
     * The debug overlay forces success. A bet of zero or less always fails.
     */
    private boolean rollSuccess(int score) {
        if (debugOverlayEnabled) {
            return true;
        } else if (score <= 0) {
            return false;
        } else {
            int minScore = computeReward();
            int maxScore = findNextLimit();
            if (score < minScore) {
                return false;
            } else if (score >= maxScore) {
                return true;
            } else {
                // Success chance grows in 10% steps between the two limits.
                int step = (maxScore - minScore) / 10;
                int k = 0;

                int count;
                for (count = 1; k < 10 && score > minScore + k * step; count++) {
                    ++k;
                }

                int abs;
                return (abs = Math.abs(random.nextInt() % 100)) < count * 10;
            }
        }
    }

    /**
     * Returns the limit for the highest-numbered flagTable entry, 23 down to 1, that is still
     * unset; entry 0 is never checked. When all are set it returns -1, so any score that reached
     * the minimum in rollSuccess also counts as reaching this limit.
     */
    private static int findNextLimit() {
        for (int i = 23; i > 0; i--) {
            if (!flagTable[i]) {
                return levelScores2[i];
            }
        }
        return -1;
    }

    private void updateMenu() {
        switch (menuCursor) {
            case 1:
                handleBetInput();
            default:
        }
    }

    private void paintMenu(Graphics g) {
        switch (menuCursor) {
            case 1:
                paintBets(g);
            default:
        }
    }

    /**
     * -1 marks a digit as not yet entered; paintBets shows it as "-".
     */
    private void resetBets() {
        for (int i = 0; i < 6; ++i) {
            betSlots[i] = -1;
        }

        betTotal = 0;
        betLocked = false;
    }

    /**
     * selectedIndex toggles between 0 (digit entry row) and 1 (the second button). menuCursor2
     * runs from 0 to 6: 0 is the OK cell, and 1..6 address betSlots[menuCursor2 - 1].
     */
    private void handleBetInput() {
        if (selectedIndex > 1) {
            selectedIndex = 1;
        }

        if (isKeyHeld(1024, false) || isKeyHeld(2048, false)) {
            selectedIndex = selectedIndex == 0 ? 1 : 0;
        }

        if (selectedIndex == 0) {
            if (isKeyHeld(4096, false)) {
                // Leaving an empty digit turns it into 0, so digits the cursor has passed over
                // count as zero.
                if (menuCursor2 - 1 >= 0 && menuCursor2 - 1 < betSlots.length && betSlots[menuCursor2 - 1] < 0) {
                    betSlots[menuCursor2 - 1] = 0;
                }

                ++menuCursor2;
                if (menuCursor2 > 6) {
                    menuCursor2 = 6;
                }
            } else if (isKeyHeld(8192, false)) {
                if (menuCursor2 - 1 >= 0 && menuCursor2 - 1 < betSlots.length && betSlots[menuCursor2 - 1] < 0) {
                    betSlots[menuCursor2 - 1] = 0;
                }

                --menuCursor2;
                if (menuCursor2 < 0) {
                    menuCursor2 = 0;
                }
            } else if (isKeyHeld(16416, false) && menuCursor2 == 0) {
                // betSlots[0] is the units digit. The digits are added onto betTotal's current
                // value, so resetBets must have zeroed it first. Example: digits 5 and 2 in slots
                // 0 and 1 give 25, then 2500 after the *100.
                for (int i = 0; i < 6; ++i) {
                    if (betSlots[i] > 0) {
                        betTotal += betSlots[i] * powerOfTen(i);
                    }
                }

                betTotal *= 100;
                idleTicks = 0;
                setPlayer(4);
                subState = 4;
                hostAnimId = 29;
                waitingAnim.setAnimation(hostAnimId, 1);
            } else if (readKeyIndex() >= 0) {
                int pickedSlot = readKeyIndex();
                if (menuCursor2 != 0) {
                    betSlots[menuCursor2 - 1] = pickedSlot;
                }

                --menuCursor2;
                if (menuCursor2 < 0) {
                    menuCursor2 = 0;
                }
            }
        } else if (selectedIndex == 1 && isKeyHeld(16416, false)) {
            idleTicks = 0;
            setPlayer(4);
            subState = 4;
            betLocked = true;
            hostAnimId = 29;
            waitingAnim.setAnimation(hostAnimId, 1);
        }

        if (isKeyHeld(256 * 128, false)) {
            handleInput2();
        } else if (isKeyHeld(256 * 256, false)) {
            idleTicks = 0;
            setPlayer(3);
            mode = 1;
            cursorStep = 1;
            firstFrame = false;
        }
    }

    /**
     * Returns 10 to the power exp by repeated multiplication; exp 0 gives 1. The bet uses
     * exponents up to 5, so the largest total is 999999 * 100, which fits in an int.
     */
    private static int powerOfTen(int exp) {
        int result = 1;

        for (int i = 0; i < exp; ++i) {
            result *= 10;
        }

        return result;
    }

    private void paintBets(Graphics g) {
        drawBoard(g);
        if (waitingAnim.frame > 11) {
            backgroundSprite.drawFrame(g, 0, 0, 0, 0, 0, 0);
        }

        waitingAnim.setPosition(0, 0);
        waitingAnim.paint(g);
        font.drawString(g, strings[381], 120, 150, 3);
        int btnW = frameSprite.getAnchorX(frameSprite.getModuleIndex(13, 0));
        int btnH = frameSprite.getAnchorY(frameSprite.getModuleIndex(13, 0));
        if (selectedIndex == 0) {
            drawButtons(g, 160, btnW, btnH);
        } else {
            drawButtons(g, 200, btnW, btnH);
        }
        frameSprite.drawModuleAnchored(g, 13, 0, 120, 160, 0, 0, 0);
        frameSprite.drawModuleAnchored(g, 13, 0, 120, 200, 0, 0, 0);
        // The shift binds after the addition, so this is (320 + btnH) / 2 + 40. Example: btnH 30
        // gives 215.
        font.drawString(g, strings[530], 120, (320 + btnH >> 1) + 40, 3);
        int rowNum = 0;

        // Positions are drawn from 6 down to 0, 20 pixels apart, starting at x 40. The most
        // significant digit is leftmost and the OK cell is at the right.
        for (int cur = 6; cur >= 0; --cur) {
            int lineX = 40 + rowNum * 20 + 0;
            // The highlight is visible on 4 of every 10 frames (remainders 6..9), and only while
            // the digit row is selected.
            if (cur == menuCursor2 && frameCounter % 10 > 5 && selectedIndex == 0) {
                if (menuCursor2 != 0) {
                    fillRecord(-1308622593);
                    drawTiledImage(g, lineX - 7, 165, 15, 20);
                } else {
                    fillRecord(-1308622593);
                    drawTiledImage(g, lineX - 12 + 20 + 5, 165, 25, 20);
                }
            }

            if (cur != 0) {
                if (betSlots[cur - 1] >= 0) {
                    font.drawString(g, "" + betSlots[cur - 1], lineX, 175, 3);
                } else if (menuCursor2 == 0) {
                    font.drawString(g, "0", lineX, 175, 3);
                } else {
                    font.drawString(g, "-", lineX, 175, 3);
                }

                // Extra glyphs follow the fourth digit (betSlots[3]) and the units digit.
                if (cur - 1 == 3) {
                    font.drawString(g, " ", lineX + 10, 175, 3);
                } else if (cur - 1 == 0) {
                    font.drawString(g, "}", lineX + 15, 175, 3);
                }
            } else {
                font.drawString(g, "OK", lineX + 20 + 5, 175, 3);
            }

            ++rowNum;
        }

        drawSoftKeys(g, 44, 45);
    }

    private void syncBoard() {
        if (isKeyHeld(256 * 128, false)) {
            handleInput2();
        }

        // loopCount works through three stages: 0 rolls the outcome and queues one of four
        // messages for a win or a loss; 1 pages through the message text; 2 waits for the result
        // animation.
        if (loopCount == 0) {
            won = rollSuccess(betTotal);
            firstFrame = true;
            int abs = Math.abs(random.nextInt() % 4);
            if (won) {
                difficulty = 1;
                showTextDialog(372 + abs, "", 206, 2);
            } else {
                difficulty = 2;
                showTextDialog(376 + abs, "", 206, 2);
            }

            ++loopCount;
        } else if (loopCount == 1) {
            if (isKeyHeld(16416, false)) {
                // Advances pageStep lines per press. When no page is left, the result animation
                // starts and the stage moves to 2.
                if (pageIndex + pageStep < textLines.length) {
                    pageIndex += pageStep;
                } else {
                    finished2 = true;
                    cheerAnim.reset();
                    cheerAnim.setAnimation(won ? 0 : 1, 1);
                    playSfx(12);
                    loopCount = 2;
                    firstFrame = false;
                }
            }
        } else if (loopCount == 2 && isKeyHeld(16416, false) && cheerAnim.isFinished()) {
            difficulty = 0;
            if (won) {
                keyLocked = true;
                // Only a win carries the bet into currentScore and sets hasBonus.
                currentScore = betTotal;
                hasBonus = true;
                idleTicks = 0;
                subState = 1;
                finished = true;
                hostAnimId = 14;
                waitingAnim.reset();
                waitingAnim.setAnimation(hostAnimId, 1);
                subState = 8;
                idleTicks = 0;
                dirty = true;
                showTextDialog(-1, randomTitle() + " " + strings[134], 220, 2);
            } else {
                keyLocked = false;
                idleTicks = 0;
                hostAnimId = 14;
                waitingAnim.reset();
                waitingAnim.setAnimation(hostAnimId, 1);
                subState = 8;
                idleTicks = 0;
                dirty = true;
                int choice;
                // The extra text is added only when countFreeTiles() returns 1.
                if ((choice = countFreeTiles() + 1) == 2) {
                    showTextDialog(-1, randomTitle() + " " + strings[134], 220, 2);
                } else {
                    showTextDialog(-1, randomTitle(), 220, 2);
                }
            }
        }

        ++idleTicks;
    }

    /**
     * Any pending index of 22 or more gives false. Otherwise it is true only when indices below 12
     * outnumber those from 12 to 21; a tie, or an empty array, gives false.
     */
    private boolean hasMoreLowCards() {
        int low = 0;
        int high = 0;

        for (int i = 0; i < pendingIndices.length; ++i) {
            if (pendingIndices[i] >= 22) {
                return false;
            }

            if (pendingIndices[i] < 12) {
                ++low;
            } else {
                ++high;
            }
        }

        if (low > high) {
            return true;
        } else {
            return false;
        }
    }

    private void updateScoreEntry() {
        firstFrame = false;
        if (entryPending) {
            // fadeAlpha rises by 10 on each call, so starting from 0 the next round starts on the
            // eleventh call. That round gets a new entryIndex and theme, after records are saved.
            if (fadeAlpha >= 100) {
                resetState();
                cheatUsed = true;
                ++entryIndex;
                transferRecords(true);
                playSound(1);
                setPlayer(13);
                pickTheme();
                entryPending = false;
            } else {
                fadeAlpha += 10;
            }
        } else if (isKeyHeld(16416, false)) {
            switch (entryPhase) {
                case 0:
                    // Equal to the target still qualifies; only a total above levelTargets fails.
                    int points = sumScores_local() / 100;
                    if (points > levelTargets[currentLevel]) {
                        entryQualifies = false;
                    } else {
                        entryQualifies = true;
                    }

                    // After the fifth round (entryIndex 4), or once the running total is over
                    // target, this shows the summary instead of starting another round.
                    if (entryIndex == 4 || !entryQualifies) {
                        entryPhase = 1;
                        break;
                    }

                    levelScores[currentLevel * 5 + entryIndex] = currentScore;
                    entryPending = true;
                    fadeAlpha = 0;
                    break;
                case 1:
                    if (entryQualifies) {
                        levelScores[currentLevel * 5 + entryIndex] = currentScore;
                        entryIndex = 0;
                        // Only clearing the newest unlocked level unlocks the next one. slotCountX
                        // never goes above 11.
                        if (currentLevel == slotCountX) {
                            ++slotCountX;
                            if (slotCountX >= 12) {
                                slotCountX = 11;
                            }

                            entryPhase = 2;
                        } else {
                            setScreen(18);
                        }
                    } else {
                        // A failed run wipes all five of this level's stored scores.
                        entryIndex = 0;

                        for (int j = 0; j < 5; ++j) {
                            levelScores[currentLevel * 5 + j] = 0;
                        }

                        pushScreen(9, 438);
                    }

                    transferRecords(true);
                    break;
                case 2:
                    setScreen(18);
            }
        }

        // The back key is ignored while a fade is in progress.
        if (isKeyHeld(256 * 128, false) && fadeAlpha <= 0) {
            handleInput2();
        }
    }

    /**
     * Adds the five stored scores for currentLevel, putting the unsaved currentScore in place of
     * the entryIndex slot, so the live round counts before it is stored.
     */
    private int sumScores_local() {
        int total = 0;
        for (int i = 0; i < 5; i++) {
            if (i == entryIndex) {
                total += currentScore;
            } else {
                total += levelScores[currentLevel * 5 + i];
            }
        }
        return total;
    }

    private void paintScoreEntry(Graphics g) {
        firstFrame = false;
        int i;
        switch (entryPhase) {
            case 0:
                drawOverlayAlt(g);
                font.setFrame(3);
                bannerSprite2.setFrame(1);
                font.drawString(g, strings[389 + currentLevel], 120, 10, 1);
                bannerSprite2.drawString(g, strings[382 + entryIndex], 120, 35, 1);
                fillRecord(-1291845633);
                drawTiledImage(g, 0, 90, 240, 2);
                drawTiledImage(g, 0, 230, 240, 2);
                fillRecord(-1308622848);
                drawTiledImage(g, 0, 92, 240, 138);
                String text;
                if (keyLocked) {
                    text = bannerSprite2.wrapString(strings[424], 240);
                } else {
                    text = bannerSprite2.wrapString(strings[425], 240);
                }

                bannerSprite2.drawString(g, text, 120, 120, 1);
                font.setFrame(3);
                int hundredsVal = currentScore / 100;
                font.drawString(g, formatScore("" + hundredsVal), 120, 160, 1);
                if (frameCounter % 10 > 5) {
                    bannerSprite2.drawString(g, strings[423], 120, 290, 1);
                }

                if (fadeAlpha > 0) {
                    // The shift binds tighter than the OR, so the scaled fade goes into the top 8
                    // bits. Example: fadeAlpha 50 gives 127 << 24.
                    fillRecord(0 | fadeAlpha * 255 / 100 << 24);
                    drawTiledImage(g, 0, 0, 240, 320);
                }
                break;
            case 1:
                drawBackground(g);
                font.setFrame(3);
                bannerSprite2.setFrame(1);
                // Runs 10, 40, 80; then each score row adds lineH + 5 before it is drawn, so the
                // first row sits at 85 + lineH.
                int y = 10;
                if (entryQualifies) {
                    font.drawString(g, strings[408 + currentLevel], 120, 10, 1);
                } else {
                    font.drawString(g, strings[426 + currentLevel], 120, 10, 1);
                }

                String title;
                if (entryQualifies) {
                    title = bannerSprite2.wrapString(strings[406], 220);
                } else {
                    title = bannerSprite2.wrapString(strings[405], 220);
                }

                y = y + 30;
                bannerSprite2.drawString(g, title, 120, 40, 1);
                y = y + 40;
                int lineH = bannerSprite2.getModuleHeight(0);

                for (i = 0; i < 5; ++i) {
                    y = y + (lineH + 5);
                    bannerSprite2.drawString(g, strings[382 + i], 40, y, 4);
                    // Stored scores are shown divided by 100, the same units as levelTargets and
                    // the sum line.
                    String scoreText = "" + levelScores[currentLevel * 5 + i] / 100;
                    if (i == entryIndex) {
                        scoreText = "" + currentScore / 100;
                    }

                    bannerSprite2.drawString(g, formatScore(scoreText), 140, y, 4);
                }

                y = y + 40;
                String targetLine = strings[404] + " " + formatScore("" + levelTargets[currentLevel]);
                bannerSprite2.drawString(g, targetLine, 20, y, 4);
                y = y + (lineH + 5);
                String sumLine = strings[403] + " " + formatScore("" + sumScores_local() / 100);
                bannerSprite2.drawString(g, sumLine, 20, y, 4);
                y = y + 40;
                fillRecord(-1291845633);
                drawTiledImage(g, 0, y, 240, 1);
                drawTiledImage(g, 0, y + 40, 240, 1);
                fillRecord(-1308622848);
                drawTiledImage(g, 0, y + 1, 240, 39);
                if (frameCounter % 10 > 5) {
                    font.drawString(g, strings[140], 120, y + 20, 3);
                }
                break;
            case 2:
                drawBackground(g);
                font.setFrame(3);
                Object placeholder = null;

                String msg;
                // This branch sets allCleared and calls transferRecords(true) on every repaint
                // while the final level's message is on screen.
                if (slotCountX == 11 && currentLevel == 11) {
                    msg = font.wrapString(strings[526], 220);
                    allCleared = true;
                    transferRecords(true);
                } else {
                    msg = font.wrapString(strings[407], 220);
                }

                font.drawText(g, msg, 120, 160, 3);
                int blink = 0;
                fillRecord(-1291845633);
                drawTiledImage(g, 0, 240, 240, 1);
                drawTiledImage(g, 0, 280, 240, 1);
                fillRecord(-1308622848);
                drawTiledImage(g, 0, 241, 240, 39);
                if (frameCounter % 10 > 5) {
                    font.drawString(g, strings[140], 120, 260, 3);
                }
        }

        font.setFrame(3);
        // Soft keys are hidden during a fade, matching the input lock in updateScoreEntry.
        if (fadeAlpha <= 0) {
            drawSoftKeys(g, 44, 46);
        }

        // Leaves the font on frame 0 for later drawing.
        font.setFrame(0);
    }

    private void updateCountdown() {
        // Counts fadeAlpha down by 10 on each call. Keys are read only once it reaches 0 or below.
        if (fadeAlpha > 0) {
            fadeAlpha -= 10;
        } else {
            if (isKeyHeld(16416, false)) {
                setPlayer(0);
            }

            if (isKeyHeld(256 * 128, false) && fadeAlpha <= 0) {
                handleInput2();
            }
        }
    }

    /*
     * Draws and updates a set of game screens on one Canvas: high scores per level, name entry, an
     * online leaderboard list and the waiting messages shown during network requests. Everything is
     * shared through static fields, so each draw method reads state that its update method changed.
     * Every leaderboard request (save name, load, list, submit) runs as a three-step requestState
     * machine: 0 sends the request, 1 polls playerLink until getResultCode leaves -1 or the back
     * key cancels, and 2 picks the next screen from the result. changeScreen resets requestState to
     * 0, which is what starts the next request. Error results go to screens 41 and 42 through
     * pushScreen, which keeps a return target.
     */
   private void drawHighScores(Graphics g) {
      // Draws translucent bands over the overlay, then the level title, five score rows and the
      // target, total and points-to-go lines.
      firstFrame = false;
      drawOverlayAlt(g);
      int offsetY = 55;
      // Each translucent band is drawn as a fillRecord call followed by drawTiledImage over the
      // band's rectangle.
      fillRecord(-1291845633);
      drawTiledImage(g, 0, offsetY, 240, 2);
      drawTiledImage(g, 0, 280, 240, 2);
      fillRecord(-1308622848);
      drawTiledImage(g, 0, offsetY + 2, 240, 223);
      font.setFrame(3);
      font.drawString(g, strings[389 + currentLevel], 120, 10, 1);
      bannerSprite2.setFrame(1);
      bannerSprite2.drawString(g, strings[382 + entryIndex], 120, 35, 1);
      offsetY += 20;
      bannerSprite2.drawString(g, strings[420], 120, 75, 1);
      offsetY += 40;
      int moduleHeight = bannerSprite2.getModuleHeight(0);
      int firstLine = moduleHeight + 5;

      int i;
      for(i = 0; i < 5; ++i) { // 5 high scores
         // The row at entryIndex uses frame 2, and frame 1 is restored at the end of each pass, so
         // only that row is highlighted.
         if(entryIndex == i) {
            bannerSprite2.setFrame(2);
         }

         offsetY += firstLine;
         bannerSprite2.drawString(g, strings[382 + i], 40, offsetY, 4);
         String scoreStr = strings[422];
         if(entryIndex == i) {
            scoreStr = strings[421];
         }

         // A zero score keeps the placeholder text (strings[421] on the current row, strings[422]
         // elsewhere); for example a stored 1234500 shows as 12345.
         if(levelScores[currentLevel * 5 + i] != 0) {
            scoreStr = formatScore("" + levelScores[currentLevel * 5 + i] / 100);
         }

         bannerSprite2.drawString(g, scoreStr, 140, offsetY, 4);
         bannerSprite2.setFrame(1);
      }

      offsetY += 40;
      i = levelTargets[currentLevel];
      String s2 = strings[404] + " " + formatScore("" + i);
      bannerSprite2.drawString(g, s2, 20, offsetY, 4);
      offsetY += firstLine;
      // Scores are summed in hundredths, so points to go is the target minus sum / 100. For
      // example, target 320000 and a sum of 30000000 give 320000 - 300000 = 20000.
      int score = sumScores_local();
      s2 = strings[403] + " " + formatScore("" + score / 100);
      bannerSprite2.drawString(g, s2, 20, offsetY, 4);
      int pointsToGo = i - score / 100;
      g.setColor(16777215);
      g.fillRect(0, offsetY + (moduleHeight << 1), 240, 1);
      offsetY += firstLine << 1;
      s2 = strings[380] + " " + formatScore("" + pointsToGo);
      bannerSprite2.drawString(g, s2, 20, offsetY, 4);
      // frameCounter % 10 is above 5 on 6, 7, 8 and 9, so the prompt shows on 4 of every 10 frames
      // and blinks.
      if(frameCounter % 10 > 5) {
         bannerSprite2.drawString(g, strings[423], 120, 290, 1);
      }

      if(fadeAlpha > 0) {
         // fadeAlpha is a percentage turned into an alpha byte; for example 50 gives 50 * 255 /
         // 100 = 127 in the top 8 bits, darkening the whole screen.
         fillRecord(0 | fadeAlpha * 255 / 100 << 24);
         drawTiledImage(g, 0, 0, 240, 320);
      }

      // Soft keys appear only once the fade has finished.
      if(fadeAlpha <= 0) {
         drawSoftKeys(g, 44, 46);
      }

      font.setFrame(0);
   }

   private void updateAttract() {
      // Nothing happens on the first 31 calls; after that, every call starts a new cheer animation
      // with a randomly chosen side.
      if(idleTicks++ > 30) {
         int roll50;
         // The remainder lies in -99..99, so its absolute value is 0..99. Values 0..50 (51 of 100)
         // pick the player side and 51..99 pick the other.
         if((roll50 = Math.abs(random.nextInt() % 100)) > 50) {
            attractPlayerSide = false;
         } else {
            attractPlayerSide = true;
         }

         cheerAnim.reset();
         cheerAnim.setAnimation(!attractPlayerSide?0:1, 1);
         playSfx(12);
         bannerX = 120;
         lineStep = 3;
         setPlayer(8);
      }

      if(isKeyHeld(32768, false)) {
         handleInput2();
      }

   }

   private static void handleGameKeys() {
      // The first matching key group wins, and action stays 0 when no group is held; the action is
      // still passed on.
      int action = 0;
      if(isKeyHeld(1028, false)) {
         action = 21;
      } else if(isKeyHeld(2304, false)) {
         action = 32;
      } else if(isKeyHeld(4112, false)) {
         action = 23;
      } else if(isKeyHeld(8256, false)) {
         action = 24;
      } else if(isKeyHeld(49184, false)) {
         action = 25;
      } else if(isKeyHeld(65536, false)) {
         action = 26;
      }

      boolean consumed = BannerHost.handleInput(action);
      if(consumed) {
         setScreen(7);
      }

   }

   private static void initGame() {
      // Drops the CameraCapture buffers, probably so the memory they hold can be reclaimed before
      // the game starts.
      if(CameraCapture.pixels != null) {
         CameraCapture.pixels = null;
      }

      if(CameraCapture.rgbBuffer != null) {
         CameraCapture.rgbBuffer = null;
      }

      if(CameraCapture.snapshotData != null) {
         CameraCapture.snapshotData = null;
      }

      // transferRecords(true) runs only on the first call in the life of the class, because
      // initialized is never cleared here.
      if(!initialized) {
         initialized = true;
         transferRecords(true);
      }

      BannerHost.showBanner(getString(17), 0);
      setScreen(14);
      stopAllAudio();
   }


   private static void drawLevelSelect(Graphics g) {
      drawBackground(g);
      // background
      backdrop.drawFrame(g, 2, 120, 0, 0, 0, 0);

      // level name box
      fillRecord(1358954495);
      // white line, top
      drawTiledImage(g, 0, 45, 240, 1);

      fillRecord(1358954495);
      // white line, bottom
      drawTiledImage(g, 0, 64, 240, 1);
      fillRecord(Integer.MIN_VALUE);
      drawTiledImage(g, 1, 46, 238, 18);
      /* level name */
      font.setFrame(3);
      font.drawString(g, strings[extraIds[levelIndex2]], 120, 55, 3);
      // centerY holds the width of the level name in pixels, not a y value.
      int centerY = font.measureWidth(strings[extraIds[levelIndex2]]);
      int xOff = frameSprite.getAnchorX(frameSprite.getModuleIndex(9, 0));
      // Puts the arrow modules just outside the centered name. For example, a name 100 wide with
      // spacing 2 and an arrow 8 wide puts the left arrow at 120 - 50 - 2 - 8 = 60 and the right
      // arrow at 120 + 50 + 2 = 172.
      int leftExtent = 120 - (centerY >> 1) - font.getModuleWidth(0) - xOff;
      int rightExtent = 120 + (centerY >> 1) + font.getModuleWidth(0);
      frameSprite.drawModuleAnchored(g, 9, 0, leftExtent, 55, 0, 0, 0);
      frameSprite.drawModuleAnchored(g, 10, 0, rightExtent, 55, 0, 0, 0);

      // player status box
      // white line, top
      fillRecord(1358954495);
      drawTiledImage(g, 0, 70, 240, 1);
      // white line, bottom
      fillRecord(1358954495);
      drawTiledImage(g, 0, 129, 240, 1);
      // black mask
      fillRecord(Integer.MIN_VALUE);
      drawTiledImage(g, 1, 71, 238, 58);
      String s2;
      String s3;
      // -666666 marks a player with no ranked score; both the score and the rank then show
      // strings[523].
      if(playerScore == -666666) { // player is not ranked
         s2 = strings[523];
         s3 = strings[523];
      } else {
         s2 = groupDigitsWithSuffix("" + playerScore);
         s3 = "" + playerRank;
      }

      int lineHeight = 0;
      font.drawString(g, savedName, 120, 75, 17);
      font.drawString(g, strings[304] + "  " + s2, 120, 95, 17);
      font.drawString(g, strings[305] + "  " + s3, 120, 115, 17);
      // white lines
      fillRecord(1358954495);
      drawTiledImage(g, 0, 160, 240, 1);

      fillRecord(1358954495);
      drawTiledImage(g, 0, 284, 240, 1);
      fillRecord(Integer.MIN_VALUE); // black mask
      drawTiledImage(g, 0, 160, 240, 125);
      // The arrows appear only when the list can scroll, and use the same test as
      // updateLevelSelect: up while scrollTop > 0, down while scrollTop + 5 < entryCount.
      if (scrollTop > 0) {
         // top arrow
         frameSprite.drawModuleAnchored(g, 5, 0, 120, 132, 0, 0, 0);
      }

      if (scrollTop + 5 < entryCount) {
         // bottom arrow
         frameSprite.drawModuleAnchored(g, 6, 0, 120, 290, 0, 0, 0);
      }

      font.drawString(g, strings[314], 10, 165, 20);
      font.drawString(g, strings[315], 220, 165, 24);
      // Shows at most five entries starting at scrollTop. xStart is the row's y, which starts
      // at 185 and grows by 20 for each row.
      for (int i = scrollTop, xStart = 185; i < entryCount && i < scrollTop + 5; ++i) {
         // The player's own row (rank i + 1) uses frame 1 so it stands out; the others use frame
         // 3.
         if (playerScore == -666666 || i + 1 != playerRank) {
            font.setFrame(3);
         } else {
            font.setFrame(1);
         }

         font.drawString(g, recordLabels[i], 10, xStart, 20);
         s2 = recordScores[i];
         s2 = groupDigitsWithSuffix(s2);
         font.drawString(g, s2, 220, xStart, 24);
         xStart += 20;
      }

      font.setFrame(3);
      int barOffset = 0;
      if (entryCount > 5) {
         byte barBarHeight = 84;
         // Maps the page of scrollTop onto the 84-pixel track. With entryCount 12 there are
         // (12 + 4) / 5 = 3 pages, so the divisor is 2, and scrollTop 5 gives 1 * 100 / 2 = 50,
         // so barOffset is 50 * 84 / 100 = 42. The entryCount > 5 check keeps the divisor at least
         // 1.
         int progress = scrollTop / 5 * 100 / ((entryCount + 5 - 1) / 5 - 1);
         barOffset = progress * barBarHeight / 100;
         // scroll bar
         arrowSprites.drawFrame(g, 3, 230, 173, 0, 0, 0);
         arrowSprites.drawFrame(g, 2, 229, 178 + barOffset, 0, 0, 0);
      }

      drawSoftKeys(g, 318, 41);

      font.setFrame(0);
   }

   private static void updateLevelSelect() {
      // Confirm records the current level in optionSaved and falls through to changeScreen(34),
      // fetching the same list again.
      if(isKeyHeld(49184, false)) {
         optionSaved = levelIndex2;
      } else if(isKeyHeld(65536, false)) {
         setScreen(backScreen);
         return;
      } else {
         if(isKeyHeld(1028, false)) {
            // Scrolling moves a whole page of five rows and returns without any new request.
            if(scrollTop > 0) {
               scrollTop -= 5;
            }

            return;
         }

         if(isKeyHeld(2304, false)) {
            if(scrollTop + 5 < entryCount) {
               scrollTop += 5;
            }

            return;
         }

         // Only two lists exist, so levelIndex2 wraps between 0 and 1. optionSaved keeps the
         // previous index for the error and cancel paths.
         if(isKeyHeld(4112, false)) {
            optionSaved = levelIndex2;
            --levelIndex2;
            if (levelIndex2 < 0) {
               levelIndex2 = 1;
            }

            changeScreen(34);
            return;
         }
         if (!isKeyHeld(8256, false)) {
            return;
         }
         optionSaved = levelIndex2;
         ++levelIndex2;
         if(levelIndex2 > 1) {
            levelIndex2 = 0;
         }
      }
      changeScreen(34);
   }

   private static void drawNameEntry(Graphics g) {
      // Row 0 is the name box with the pending character and row 1 is the OK button, whose frame
      // changes once the name has at least three characters.
      drawBackground(g);
      drawTopBar(g);
      int panelWidth = frameSprite.getAnchorX(frameSprite.getModuleIndex(13, 0));
      int rowHeight = frameSprite.getAnchorY(frameSprite.getModuleIndex(13, 0));
      byte textStartX = 4;
      int textEndX = (240 - panelWidth >> 1) + textStartX;
      for (int i = 0; i < 2; ++i) {
         int yOffset = 85 + i * (10 + rowHeight);
         if (i == 1) { // OK button
            if (playerName.length() > 2) {
               mainTitleSprite.setFrame(0);
            } else {
               mainTitleSprite.setFrame(1);
            }

            mainTitleSprite.drawModuleAnchored(g, 2, 0, 0, 240, 0, 0, 0);
            mainTitleSprite.setFrame(0);
            if (i == selectedIndex) {
               g.setColor(16777215);
               g.drawLine(0, 240, 240, 240);
               g.drawLine(0, 292, 240, 292);
            }
         } else { // top box
            if (i == selectedIndex) {
               drawButtons(g, yOffset, panelWidth, rowHeight);
            }

            frameSprite.drawModuleAnchored(g, 13, 0, 120, yOffset, 0, 0, 0);
            // textEndY is the right-hand x where the text ends, and textX is the y of the row's
            // middle.
            int textEndY = 120 + (panelWidth >> 1) - 10;
            int textX = yOffset + (rowHeight >> 1);
            if (i == 0) {
               font.drawString(g, strings[54], textEndX, yOffset + (rowHeight >> 1), 2);
               if (playerName.length() > 0) {
                  // While a character is pending, the committed name is shifted left by that
                  // character's width so the pending character sits at the right edge with an
                  // underline below it.
                  if (!hasText && i == selectedIndex) {
                     font.drawString(g, playerName, textEndY - font.measureWidth("" + currentChar), textX, 10);
                  } else {
                     font.drawString(g, playerName, textEndY, textX, 10);
                  }
               }

               // pending character with an underline cursor
               if (!hasText && i == selectedIndex) {
                  g.setColor(0);
                  int width = font.measureWidth(playerName);
                  font.drawString(g, "" + currentChar, textEndY, textX, 10);
                  int lineY = 2;
                  g.drawLine(textEndY - font.measureWidth("" + currentChar), textX + (font.getModuleHeight(0) >> 1) + lineY, textEndY, textX + (font.getModuleHeight(0) >> 1) + lineY);
               }
            }
         }
      }

      // With fewer than three characters, a hint scrolls left 2 pixels per frame and restarts at x
      // 240 once it has fully left the screen.
      if (playerName.length() < 3) {
         marqueeX -= 2;
         if(marqueeX < -font.measureWidth(strings[529])) {
            marqueeX = 240;
         }

         font.drawString(g, strings[529], marqueeX, 160, 2);
      }

      // Soft key labels follow the row: OK once the name can be accepted, delete while row 0 has
      // text, and otherwise back only.
      if(selectedIndex == 1 && playerName.length() > 2) {
         drawSoftKeys(g, 40, 41);
      } else if(selectedIndex == 0 && playerName.length() > 0) {
         drawSoftKeys(g, 528, 41);
      } else {
         drawSoftKeys(g, 46, 41);
      }
   }

   private static void updateNameEntry() {
      // Cancel restores the last saved name, drops the pending character and entry state, and
      // returns to backScreen.
      if(isKeyHeld(65536, false)) {
         playerName = savedName;
         if(playerName.length() > 7) {
            playerName = playerName.substring(0, 7);
         }
         charPos = 0;
         charCount = 0;
         currentChar = ' ';
         buyMode = 0;
         bestScore2 = -1;
         hasText = false;
         setScreen(backScreen);
      } else if(isKeyHeld(1024, false)) {
         // Moving up from row 0 lands on the OK row only when the name is long enough; moving down
         // skips it otherwise.
         --selectedIndex;
         if(selectedIndex < 0) {
            if(playerName.length() > 2) {
               selectedIndex = 1;
            } else {
               selectedIndex = 0;
            }
         }
      } else if(isKeyHeld(2048, false)) {
         ++selectedIndex;
         if(selectedIndex >= 2 || selectedIndex == 1 && playerName.length() < 3) {
            selectedIndex = 0;
         }
      }

      // autoCommitChar runs every frame, before the row's own key handling.
      autoCommitChar();
      switch(selectedIndex) {
      case 0:
         handleTextInput();
         break;
      case 1:
         if (isKeyHeld(49184, false)) {

            // When bestScore2 is not -1, the pending character is appended before the name is
            // saved.
            if (bestScore2 != -1) {
               charPos = 0;
               charCount = 0;
               playerName += "" + currentChar;
            }

            currentChar = ' ';
            savedName = playerName;
            playerLink.setMessage(savedName);
            transferRecords(true);
            selectedIndex = 0;
            // Guests go to 39 and the others to 31 with strings[297]. Both record 37 as the screen
            // to return to, which changeScreen's error path checks.
            if (isGuest) {
               changeScreen(39);
            } else {
               changeScreen(31);
               messageText = strings[297];
            }

            saveReturnScreen = 37;
            cancelScreen = 37;
         }
      }
   }

   private static void drawWaiting(Graphics g) {
      drawMessage(g);
   }

   private static void updateSaveRequest() {
      // Shows strings[297] if a name is already stored and strings[296] otherwise, then starts
      // polling. optionSaved is set to -1 so a later error does not return to the list.
      if(requestState == 0) {
         String loadName;
         playerLink.loadName(null);
         if((loadName = playerLink.message) != null && loadName.length() != 0) {
            messageText = strings[297];
         } else {
            messageText = strings[296];
         }

         setRequestState(1);
         optionSaved = -1;
      } else if(requestState == 1) {
         // Back abandons the request, clears the stored name and returns to cancelScreen.
         if(isKeyHeld(65536, false)) {
            changeScreen(cancelScreen);
            playerLink.cancelFetch();
            playerLink.setMessage("");
            return;
         }

         playerLink.onStatusCode(11);
         networkResult = playerLink.getResultCode();
         if(networkResult != -1) {
            playerLink.discardResult();
            setRequestState(2);
         }

      } else if(requestState == 2) {
         switch(networkResult) {
         case 0:
            // If the store now holds a different name, savedName is written back and the name
            // request (39) runs, with cancelScreen and successScreen kept as the screens to return
            // to.
            if(!playerLink.message.equals(savedName)) {
               playerLink.setMessage(savedName);
               changeScreen(39);
               saveReturnScreen = cancelScreen;
               savedSuccessScreen = successScreen;
            } else {
               changeScreen(successScreen);
            }
            break;
         case -2:
            changeScreen(41);
            break;
         case 2:
            if(savedName != null && savedName.length() != 0) {
               playerLink.setMessage(savedName);
               changeScreen(31);
               messageText = strings[297];
            } else {
               changeScreen(37);
            }
            break;
         case 3:
            playerLink.setMessage("");
            changeScreen(37);
            break;
         case 5:
            // The store's name is kept in nameBuffer before it is cleared, for the message pushed
            // next.
            String tmpNameSave = playerLink.message;
            playerLink.setMessage("");
            nameBuffer = tmpNameSave;
            pushScreen(31, 309);
            break;
         default:
            changeScreen(42);
         }

      }
   }

   private static void updateLoadRequest() {
      if(requestState == 0) {
         playerLink.pollScores();
         setRequestState(1);
      } else if(requestState == 1) {
         if(isKeyHeld(65536, false)) {
            playerLink.cancelFetch();
            playerLink.setMessage("");
            changeScreen(saveReturnScreen);
            return;
         }

         playerLink.onStatusCode(14);
         networkResult = playerLink.getResultCode();
         if(networkResult != -1) {
            playerLink.discardResult();
            setRequestState(2);
         }

      } else if(requestState == 2) {
         switch(networkResult) {
         case 0:
            changeScreen(savedSuccessScreen);
            break;
         case -2:
            changeScreen(41);
            break;
         // Results 2 and 3 both clear the name and continue as a guest on screen 37.
         case 2:
         case 3:
            playerLink.setMessage("");
            isGuest = true;
            changeScreen(37);
            break;
         case 5:
            String tmpNameLoad = playerLink.message;
            playerLink.setMessage("");
            isGuest = true;
            nameBuffer = tmpNameLoad;
            pushScreen(31, 309);
            break;
         default:
            changeScreen(42);
         }

      }
   }

   private static void drawSaving(Graphics g) {
      drawMessage(g);
   }

   private static void updateRecordList() {
      if(requestState == 0) {
         // Asks for the list of the selected level (levelIndex2).
         playerLink.saveRecord(levelIndex2, 100, 1, 0);
         setRequestState(1);
      } else if(requestState == 1) {
         if(isKeyHeld(65536, false)) {
            playerLink.cancelFetch();
            // Cancelling returns to the list that was shown before the level change, if
            // optionSaved holds one (not -1); otherwise it returns to cancelScreen.
            if(optionSaved != -1) {
               levelIndex2 = optionSaved;
               changeScreen(36);
            } else {
               changeScreen(cancelScreen);
            }

            return;
         }

         playerLink.endScores();
         networkResult = playerLink.getResultCode();
         if(networkResult != -1) {
            playerLink.discardResult();
            setRequestState(2);
         }

      } else if(requestState == 2) {
         switch(networkResult) {
         case 0:
            entryCount = playerLink.getCount();
            // fillRecords fills four parallel arrays of getCount entries each. Only the name, the
            // first int array and the second int array are shown.
            String[] totalScoreCount = new String [entryCount];
            int[] pirateScoreCount = new int[entryCount];
            int[] scorePlace = new int[entryCount];
            int[][] totalScoreCount2 = new int[entryCount][];
            recordLabels = new String[entryCount];
            recordScores = new String[entryCount];
            playerLink.fillRecords(totalScoreCount, pirateScoreCount, scorePlace, totalScoreCount2);

            // long names are cut to 6 characters
            for(int i = 0; i < entryCount; ++i) {
               // Each label is the first int value, a dot and the name, with names over 6
               // characters cut. For example 3 and "Captain" give "3.Captai...".
               if(totalScoreCount[i].length() > 6) {
                  recordLabels[i] = pirateScoreCount[i] + "." + totalScoreCount[i].substring(0, 6) + "...";
               } else {
                  recordLabels[i] = pirateScoreCount[i] + "." + totalScoreCount[i];
               }

               recordScores[i] = scorePlace[i] + "";
            }

            playerScore = playerLink.playerScore;
            playerRank = playerLink.playerRank;
            // The list reopens at the top.
            scrollTop = 0;
            changeScreen(36);
            break;
         case -2:
            changeScreen(41);
            break;
         default:
            changeScreen(42);
         }

      }
   }

   private static void drawListLoading(Graphics g) {
      drawMessage(g);
   }

   private static void updateSubmitScore() {
      int pirateScore;
      int totalScore2;
      if (requestState == 0) {
         // Both totals are sent as int, and only those above zero are added, under ids 0 and 1.
         pirateScore = (int)bestScore3;
         totalScore2 = (int)totalScore;
         playerLink.beginScores();
         if(pirateScore > 0) {
            playerLink.appendLog(pirateScore, 0, 1);
         }

         if(totalScore2 > 0) {
            playerLink.appendLog(totalScore2, 1, 1);
         }

         playerLink.endScoresSubmit();
         setRequestState(1);
      } else if(requestState == 1) {
         if(isKeyHeld(65536, false)) {
            playerLink.cancelFetch();
            changeScreen(backScreen);
            return;
         }

         playerLink.pollScoresSubmit();
         networkResult = playerLink.getResultCode();
         if(networkResult != -1) {
            playerLink.discardResult();
            setRequestState(2);
         }

      } else if(requestState == 2) {
         switch(networkResult) {
         case 0:
            changeScreen(submitDoneScreen);
            break;
         case -2:
            changeScreen(41);
            break;
         default:
            changeScreen(42);
         }
      }

   }

   private static void changeScreen(int newScreen) {
      // 41 and 42 are error screens. Any other screen sets its loading message where one applies,
      // clears the focus, and sets requestState to 0 so the screen's request starts over.
      if(newScreen != 41 && newScreen != 42) {
         if(newScreen == 39) {
            messageText = strings[298];
         } else if(newScreen == 34) {
            messageText = strings[299];
         } else if(newScreen == 32) {
            messageText = strings[300];
         } else if(newScreen == 37) {
            buyMode = 0;
            hasText = false;
         }

         screenState = newScreen;
         selectedIndex = 0;
         requestState = 0;
      } else {
         // error screens: remember where to go back to
         if(screenState == 34 && optionSaved != -1) {
            errorReturnScreen = 36;
         } else if((screenState != 39 || saveReturnScreen != 37) && (screenState != 31 || cancelScreen != 37)) {
            errorReturnScreen = backScreen;
         } else {
            errorReturnScreen = 37;
         }

         pushScreen(screenState, 316);
      }
   }

   private static void setRequestState(int requestStateNum) {
      requestState = requestStateNum;
   }

   private static void drawMessage(Graphics g) {
      // Draws one translucent band from y 140 to 180, with the text wrapped to 220 pixels and
      // centered at 120, 117.
      drawBackground(g);
      fillRecord(1358954495);
      drawTiledImage(g, 0, 140, 240, 1);
      fillRecord(1358954495);
      drawTiledImage(g, 0, 179, 240, 1);
      fillRecord(Integer.MIN_VALUE);
      drawTiledImage(g, 0, 140, 240, 40);

      font.setFrame(3);
      String wrappedText = font.wrapString(messageText, 220);
      font.drawText(g, wrappedText, 120, 117, 3);
      drawSoftKeys(g, 46, 317);
      font.setFrame(0);
      // The spinner is drawn only when both sprites are loaded, so this can run before sprite
      // loading.
      if(bottomSprite2 != null && cursorSprite != null) {
         cursorSprite.setAnimation(0, 0);
         cursorSprite.setPosition(120, 160);
         cursorSprite.paint(g);
      }

   }

   private static SpriteSheet loadImage(int resourceId, int width) {
      // Any failure while reading or parsing gives null, so callers must check the result.
      try {
         SpriteSheet sheet;
         (sheet = new SpriteSheet()).load(readEntry(resourceId), width);
         return sheet;
      } catch (Exception ex) {
         ex.toString();
         ex.printStackTrace();
         return null;
      }
   }

   private static String replaceAll(String text, String find, String replace) {
      int foundIndex = text.indexOf(find);
      String finalString = text;

      // the tail is always taken from the original text
      while(foundIndex != -1) {
         finalString = text.substring(0, foundIndex) + replace;
         finalString = finalString + text.substring(foundIndex + find.length(), text.length());
         if(foundIndex + find.length() > text.length() - 1) {
            break;
         }

         foundIndex = finalString.indexOf(find);
      }

      return finalString;
   }

   // resolves "[first|second]" tokens: first when the mode is 1, second otherwise
   private static String resolveTokens(String tokenStr) {
      int tokenStartBracket = tokenStr.indexOf("[");
      int tokenEndBracket = tokenStr.indexOf("]");

      while(tokenStartBracket != -1 && tokenEndBracket != -1 && tokenStartBracket + 1 != tokenEndBracket) {
         String value = tokenStr.substring(tokenStartBracket + 1, tokenEndBracket);
         String wildcardGender = value;
         int separator = value.indexOf("|");
         // Without a "|", both choices are the whole bracket content, so the token resolves to the
         // same text in either mode.
         if(value.indexOf("|") != -1 && separator < value.length()) {
            value = tokenStr.substring(tokenStartBracket + 1, tokenStartBracket + 1 + separator);
            wildcardGender = tokenStr.substring(tokenStartBracket + 1 + separator + 1, tokenEndBracket);
         }

         // The mode is caseMode, or activePlayer in hard mode. For example, "[he|she] won" gives
         // "he won" in mode 1 and "she won" in any other mode. The loop stops at the first missing
         // bracket or empty "[]".
         int curgender = caseMode;
         if(cheatUsed) {
            curgender = activePlayer;
         }

         boolean gender = curgender == 1;
         String replaced;
         if(gender) {
            replaced = tokenStr.substring(0, tokenStartBracket) + value;
         } else {
            replaced = tokenStr.substring(0, tokenStartBracket) + wildcardGender;
         }

         tokenStr = replaced + tokenStr.substring(tokenEndBracket + 1, tokenStr.length());
         tokenStartBracket = tokenStr.indexOf("[");
         tokenEndBracket = tokenStr.indexOf("]");
      }

      return tokenStr;
   }

    /*
     * Loads data from a resource archive split into numbered blocks, and drives a short sequence of
     * screens built around CameraCapture. openArchive reads the archive header and the offset table
     * of block 0. locateIndex maps a global entry index to its block, opens that block's stream and
     * moves to the entry, then reads a flag byte that marks LZMA-compressed data. readEntry either
     * copies the raw bytes or runs loadCompressedBlock, whose range decoder and decompressBlock
     * fill outputBuffer. openEntry uses this path to load a string table into stringCache. The
     * screen methods dispatch on cameraStep and share CameraCapture state through cameraCapture,
     * loading and closeCountdown.
     */
  // Opens a resource archive split into numbered blocks ("name", "name.1", ...).
  private static void openArchive(String name) {
    // Nothing is reread when the same name is already open, so repeated calls keep the current
    // stream position and tables.
    if (archiveName == null || name.compareTo(archiveName) != 0) {
      closeStream();
      archiveName = name;
      archiveStream = openResource(archiveName);
      // Header as read, little-endian: a 16-bit total entry count, a 16-bit block count, then one
      // 16-bit first-entry index per block.
      blockEnd = readUnsignedShort();
      blockCount = readUnsignedShort();
      blockStarts = new short[blockCount];
      for (int i = 0; i < blockCount; i++) {
        blockStarts[i] = (short)readUnsignedShort();
      }
      blockIndex = 0;
      // Block 0's offset table follows the header in the same stream, so it must be read straight
      // after the header.
      loadBank();
    }
  }

  private static InputStream openResource(String path) {
    // Game.class, not String.class: on the desktop JVM that runs the emulator the core classes
    // see only their own module, not the MIDlet's resources.
    return Game.class.getResourceAsStream(path);
  }

  // Reads the entry offset table of the current block.
  private static void loadBank() {
    int dataSize;
    // dataSize counts the entries in the block. For example, starts {0, 40} with 70 entries give
    // 40 entries to block 0 and 30 to block 1.
    if (blockIndex == blockCount - 1) {
      dataSize = blockEnd - blockStarts[blockIndex];
    } else {
      dataSize = blockStarts[blockIndex + 1] - blockStarts[blockIndex];
    }
    // One extra offset is read so that the length of entry i is blockOffsets[i+1] -
    // blockOffsets[i]; 40 entries need 41 four-byte ints.
    blockOffsets = new int[dataSize + 1];
    for (int i = 0; i < dataSize + 1; i++) {
      blockOffsets[i] = readInt();
    }
  }

  private static void closeStream() {
    if (archiveStream != null) {
      try {
        archiveStream.close();
      } catch (Exception ex) {
        ex.toString();
      }
      archiveStream = null;
    }
    streamPos = 0;
    System.gc();
  }

  // Positions the stream at the given entry and returns its data length.
  private static int locateIndex(int index) {
    int block;
    // The search takes the highest block whose first index is at or below index. With starts {0,
    // 40}, index 45 lands in block 1 as entry 5, and index 12 lands in block 0.
    for (block = blockCount - 1; block >= 0; block--) {
      if (blockStarts[block] <= index) {
        break;
      }
    }
    if (blockIndex != block) {
      blockIndex = block;
      closeStream();
      // Block 0 is reopened through openArchive with archiveName cleared, which forces the header
      // and table to be reread. Other blocks are separate resources named with a ".n" suffix that
      // start directly with their offset table.
      if (blockIndex == 0) {
        String name = archiveName;
        archiveName = null;
        openArchive(name);
      } else {
        archiveStream = openResource(archiveName + "." + blockIndex);
        loadBank();
      }
    } else if (archiveStream == null) {
      if (blockIndex == 0) {
        String name = archiveName;
        archiveName = null;
        openArchive(name);
      } else {
        archiveStream = openResource(archiveName + "." + blockIndex);
      }
    }
    // Offsets are absolute positions in the block's stream, header bytes included.
    int entry = index - blockStarts[blockIndex];
    int entryOffset = blockOffsets[entry];
    int entryLength = blockOffsets[entry + 1] - blockOffsets[entry];
    seekTo(entryOffset);
    entryCompressedFlag = false;
    if (entryLength > 0) {
      // A value of 127 or more marks compressed data, and 127 is removed so that entryFlag keeps
      // the remainder: 130 becomes 3, compressed. The flag byte is excluded from the returned
      // length.
      entryFlag = readUnsignedByte() & 0xff;
      if (entryFlag >= 127) {
        entryFlag -= 127;
        entryCompressedFlag = true;
      }
      entryLength--;
    }
    // An empty entry returns 0, and entryFlag keeps its earlier value.
    return entryLength;
  }

  private static byte[] readEntry(int index) {
    int dataSize = locateIndex(index);
    byte[] dataBuffer = null;
    if (entryCompressedFlag) {
      try {
        loadCompressedBlock(archiveStream, dataSize);
        // loadCompressedBlock reads straight from archiveStream and counts into bytesRead, so
        // streamPos is advanced here by hand. On failure the method returns null.
        streamPos += dataSize;
        dataBuffer = outputBuffer;
        // The static reference is cleared so that only the caller holds the decoded bytes.
        outputBuffer = null;
      } catch (Exception ex) {
        ex.toString();
        ex.printStackTrace();
      }
    } else {
      dataBuffer = new byte[dataSize];
      readChunk(dataBuffer, 0, dataBuffer.length);
    }
    return dataBuffer;
  }

  private static void seekTo(int chunkSize) {
    // A forward seek skips only the difference. A backward seek reopens the block's resource and
    // skips from 0, because the stream cannot rewind. From 100, a seek to 60 reopens and skips 60;
    // a seek to 160 skips 60.
    if (streamPos != chunkSize) {
      if (streamPos > chunkSize) {
        closeStream();
        if (blockIndex == 0) {
          archiveStream = openResource(archiveName);
        } else {
          archiveStream = openResource(archiveName + "." + blockIndex);
        }
      } else {
        chunkSize -= streamPos;
      }
      skipBytes(chunkSize);
    }
  }

  private static void skipBytes(int count) {
    if (count != 0) {
      streamPos += count;
      try {
        // skip may move fewer bytes than asked, so the loop repeats until the full count is done;
        // streamPos was already advanced by the whole amount.
        for (; count > 0; count = (int)(count - archiveStream.skip(count)));
      } catch (Exception ex) {
        ex.toString();
        ex.printStackTrace();
      }
    }
  }

  private static int readUnsignedByte() {
    int value = 0;
    try {
      value = archiveStream.read();
    } catch (Exception ex) {
      ex.toString();
      ex.printStackTrace();
    }
    streamPos++;
    return value;
  }

  private static int readUnsignedShort() {
    // Little-endian: the first byte read is the low byte, so bytes 0x34, 0x12 give 0x1234. This
    // relies on Java evaluating operands left to right.
    return readUnsignedByte() & 0xFF | (readUnsignedByte() & 0xFF) << 8;
  }

  private static int readInt() {
    return readUnsignedByte() & 0xFF | (readUnsignedByte() & 0xFF) << 8 | ((readUnsignedByte() & 0xFF) << 16 | (readUnsignedByte() & 0xFF) << 24);
  }

  private static int readChunk(byte[] data, int offset, int length) {
    int valueOff = offset;
    int valueLen = length;
    try {
      // read may return fewer bytes than requested, so the loop continues until the full length
      // has arrived.
      while (valueLen > 0) {
        int i = archiveStream.read(data, valueOff, valueLen);
        valueLen -= i;
        valueOff += i;
      }
    } catch (Exception ex) {
      ex.toString();
      ex.printStackTrace();
    }
    streamPos += length;
    return length;
  }

  private static int nextInputByte() {
    // Past the end of the input the decoder is fed 0xFF bytes instead of failing.
    if (inputPos == inputLength) {
      return 255;
    }
    return inputBuffer[inputPos++] & 0xff;
  }

  // LZMA range decoder.
  private static void initRangeDecoder(byte[] data, int length) {
    inputBuffer = data;
    inputLength = length;
    inputPos = 0;
    code = 0L;
    // The range starts at 2^32-1, and the first five input bytes form the code.
    range = 4294967295L;
    for (int i = 0; i < 5; i++) {
      code = code << 8 | nextInputByte();
    }
  }

  private static int decodeBit(int index) {
    // Probabilities are out of 2048 and start at 1024, an even chance. bound splits the range in
    // proportion to the probability, so range 2^32-1 with probability 1024 gives a bound near
    // 2^31.
    long bound = (range >> 11) * probs[index];
    if (code < bound) {
      range = bound;
      // A 0 moves the probability 1/32 of the way toward 2048, and a 1 lowers it by 1/32: from
      // 1024 they give 1056 and 992.
      probs[index] = (short)(probs[index] + (2048 - probs[index] >> 5));
      // When the range falls below 2^24, another input byte is shifted in to keep the precision.
      if (range < 16777216L) {
        code = code << 8 | nextInputByte();
        range <<= 8;
      }
      return 0;
    } else {
      range -= bound;
      code -= bound;
      probs[index] = (short)(probs[index] - (probs[index] >> 5));
      if (range < 16777216L) {
        code = code << 8 | nextInputByte();
        range <<= 8;
      }
      return 1;
    }
  }

  private static int decodeLiteral(int state, byte match) {
    int symbol = 1;
    do {
      // Bits of the byte at distance rep0 pick separate probability sets, 256 or 512 slots on. The
      // first decoded bit that differs switches the rest of the byte to the plain tree.
      int matchBit = match >> 7 & 1;
      match <<= 1;
      int bit = decodeBit(state + ((1 + matchBit) << 8) + symbol);
      symbol = symbol << 1 | bit;
      if (matchBit != bit) {
        while (symbol < 256) {
          symbol = symbol << 1 | decodeBit(state + symbol);
        }
        break;
      }
    } while (symbol < 256);
    // Returns 256 to 511, because the leading 1 is kept; callers mask to 8 bits.
    return symbol;
  }

  private static int decodeTree(int state) {
    int symbol = 1;
    do
      symbol = symbol << 1 | decodeBit(state + symbol);
    while (symbol < 256);
    return symbol;
  }

  private static int decodeBitTree(int state, int numBits) {
    int m = 1;
    for (int bit = numBits; bit > 0; bit--) {
      m = (m << 1) + decodeBit(state + m);
    }
    // m gains one bit per step, so subtracting 2^numBits leaves the value: 3 bits decoded as 1, 0,
    // 1 give m = 13 and a result of 5.
    return m - (1 << numBits);
  }

  private static int decodeLength(int base, int posState) {
    // Returns 0-7 from a low tree per posState, 8-15 from a mid tree, or 16-271 from an 8-bit high
    // tree. Callers add 2 to this value.
    if (decodeBit(base + 0) == 0) {
      return decodeBitTree(base + 2 + (posState << 3), 3);
    }
    if (decodeBit(base + 1) == 0) {
      return 8 + decodeBitTree(base + 130 + (posState << 3), 3);
    }
    return 16 + decodeBitTree(base + 258, 8);
  }

  private static int decodeReverseBits(int state, int numBits) {
    int m = 1;
    int symbol = 0;
    // Bits arrive least significant first, so decoding 1, 1, 0 gives 3.
    for (int i = 0; i < numBits; i++) {
      int bit = decodeBit(state + m);
      m <<= 1;
      m += bit;
      symbol |= bit << i;
    }
    return symbol;
  }

  private static int decodeDirectBits(int numBits) {
    // Direct bits use a fixed even chance. The range, held in localRange, is halved on each step
    // and no probability adapts.
    long localRange = range;
    long localCode = code;
    int result = 0;
    for (int i = numBits; i > 0; i--) {
      localRange >>= 1;
      result <<= 1;
      if (localCode >= localRange) {
        localCode -= localRange;
        result |= 1;
      }
      if (localRange < 16777216L) {
        localRange <<= 8;
        localCode = localCode << 8 | nextInputByte();
      }
    }
    range = localRange;
    code = localCode;
    return result;
  }

  // Decodes an LZMA stream into outputBuffer.
  private static void decompressBlock(int probsSize, int lc, int lp, int pb, byte[] data, int size) {
    int streamLen = data.length;
    // offset is the number of probability slots: 1846 fixed ones plus 768 per literal context.
    // With lc=3 and lp=0 that is 7990.
    int offset = 1846 + (768 << lc + lp);
    int state = 0;
    boolean afterMatch = false;
    int prevByte = 0;
    int rep0 = 1;
    int rep1 = 1;
    int rep2 = 1;
    int rep3 = 1;
    int dstIdx = 0;
    int posMask = (1 << pb) - 1;
    int lpMask = (1 << lp) - 1;
    // probsSize is in bytes, twice the slot count; decoding is skipped if the table is too small.
    if (probsSize < offset << 1) {
      return;
    }
    for (int i = 0; i < offset; i++) {
      probs[i] = 1024;
    }
    initRangeDecoder(data, streamLen);
    while (dstIdx < size) {
      int posState = dstIdx & posMask;
      if (decodeBit(0 + (state << 4) + posState) == 0) {
        // lc high bits of the previous byte and lp low position bits choose a 768-slot table. With
        // lc=3, lp=0 and prevByte 0xE5 the index is 7, giving base 1846+5376=7222.
        int literalBase = 1846 + 768 * (((dstIdx & lpMask) << lc) + ((prevByte & 0xFF) >> 8 - lc));
        // State after a literal: 0-3 becomes 0, 4-9 drops by 3, and 10-11 drops by 6.
        if (state < 4) {
          state = 0;
        } else if (state < 10) {
          state -= 3;
        } else {
          state -= 6;
        }
        if (afterMatch) {
          prevByte = decodeLiteral(literalBase, outputBuffer[dstIdx - rep0]) & 0xFF;
          afterMatch = false;
        } else {
          prevByte = decodeTree(literalBase) & 0xFF;
        }
        outputBuffer[dstIdx++] = (byte) prevByte;
        continue;
      }
      afterMatch = true;
      int length;
      // Probability offsets used here: 0 isMatch, 192 isRep, 204 and 216 and 228 rep choices, 240
      // rep0-long, 432 distance slots, 688 distance bits, 802 align, 818 match lengths and 1332
      // rep lengths.
      if (decodeBit(192 + state) == 1) {
        if (decodeBit(204 + state) == 0) {
          if (decodeBit(240 + (state << 4) + posState) == 0) {
            state = state < 7 ? 9 : 11;
            // A short rep copies one byte from distance rep0 and skips any length decoding.
            prevByte = outputBuffer[dstIdx - rep0] & 0xFF;
            outputBuffer[dstIdx++] = (byte) prevByte;
            continue;
          }
        } else {
          int distance;
          if (decodeBit(216 + state) == 0) {
            distance = rep1;
          } else {
            if (decodeBit(228 + state) == 0) {
              distance = rep2;
            } else {
              distance = rep3;
              rep3 = rep2;
            }
            rep2 = rep1;
          }
          // The chosen rep distance moves to the front, and the ones before it shift down one
          // place.
          rep1 = rep0;
          rep0 = distance;
        }
        length = decodeLength(1332, posState);
        state = state < 7 ? 8 : 11;
      } else {
        rep3 = rep2;
        rep2 = rep1;
        rep1 = rep0;
        state = state < 7 ? 7 : 10;
        length = decodeLength(818, posState);
        // The decoded length, still without its +2, picks one of four 64-slot trees, with 3 or
        // more sharing the last one.
        int posSlot = decodeBitTree(432 + ((length < 4 ? length : 3) << 6), 6);
        if (posSlot >= 4) {
          // posSlot 9 gives 3 extra bits and base (2|1)<<3 = 24, so the distance falls in 24-31
          // before the increment.
          int numDirectBits = (posSlot >> 1) - 1;
          int base = (2 | posSlot & 1) << numDirectBits;
          // Slots below 14 read reverse-coded bits from per-slot trees. Higher slots read
          // numDirectBits-4 direct bits plus 4 reverse-coded align bits.
          if (posSlot < 14) {
            rep0 = base + decodeReverseBits(688 + base - posSlot - 1, numDirectBits);
          } else {
            int high = base + (decodeDirectBits(numDirectBits - 4) << 4);
            rep0 = high + decodeReverseBits(802, 4);
          }
        } else {
          rep0 = posSlot;
        }
        // Distances are stored one less than their real value, so a stored 0 means the previous
        // byte.
        rep0++;
      }
      length += 2;
      // The copy goes byte by byte so that overlapping matches repeat data: distance 1 with length
      // 5 repeats the last byte five times. It stops at size, so writes stay within outSize.
      do {
        prevByte = outputBuffer[dstIdx - rep0] & 0xFF;
        outputBuffer[dstIdx++] = (byte) prevByte;
      } while (--length > 0 && dstIdx < size);
    }
  }

  // Reads a 13-byte LZMA header plus packed data and decodes it into outputBuffer.
  private static void loadCompressedBlock(InputStream in, int inLen) throws Exception {
    // inLen includes a 13-byte header: 1 properties byte, 4 bytes that are skipped here, then an
    // 8-byte size of which only the low 4 bytes are used.
    byte[] inBuffer = new byte[13];
    byte[] inBuffer_ = new byte[inLen - 13];
    readStreamFully(in, inBuffer, 0, 13);
    readStreamFully(in, inBuffer_, 0, inLen - 13);
    int[] properties = new int[5];
    for (int i = 0; i < 5; i++) {
      properties[i] = inBuffer[i] & 0xff;
    }
    int outSize = 0;
    for (int j = 0; j < 4; j++) {
      outSize += (inBuffer[j + 5] & 0xff) << (j << 3);
    }
    int property0 = properties[0];
    // The properties byte equals (pb*5+lp)*9+lc, so 93 decodes as pb=2, lp=0, lc=3.
    int pb = property0 / 45;
    property0 %= 45;
    int lp = property0 / 9;
    int lc = property0 % 9;
    int propsCount = 1846 + (768 << lc + lp);
    outputBuffer = new byte[outSize];
    probs = new short[propsCount];
    decompressBlock(propsCount * 2, lc, lp, pb, inBuffer_, outSize);
    // The tables and input are released, which leaves only outputBuffer holding data.
    probs = null;
    inputBuffer = null;
    System.gc();
  }

  private static int readStreamByte(InputStream stream) throws Exception {
    int v = stream.read();
    if (v >= 0) {
      // Only successful reads are counted. bytesRead is a running total kept apart from streamPos.
      bytesRead++;
    }
    return v;
  }

  private static int readStreamInt(InputStream stream) throws Exception {
    return readStreamByte(stream) & 0xFF | (readStreamByte(stream) & 0xFF) << 8 | ((readStreamByte(stream) & 0xFF) << 16 | (readStreamByte(stream) & 0xFF) << 24);
  }

  private static int readStreamFully(InputStream in, byte[] data, int offset, int length) {
    int valueOff = offset;
    int valueLen = length;
    try {
      while (valueLen > 0) {
        int i = in.read(data, valueOff, valueLen);
        valueLen -= i;
        valueOff += i;
      }
    } catch (Exception ex) {
      ex.toString();
      ex.printStackTrace();
    }
    bytesRead += length;
    return length;
  }

  private static int readStringTable(InputStream inputStream) {
    try {
      // Table layout: a count, then that many end offsets (stringOffsets[0] stays 0), then the
      // joined bytes. A count of 2 with offsets 3 and 7 gives strings at bytes 0-3 and 3-7.
      stringCount = readStreamInt(inputStream);
      stringOffsets = new int[stringCount + 1];
      for (int i = 1; i < stringCount + 1; i++) {
        stringOffsets[i] = readStreamInt(inputStream);
      }
      stringData = new byte[stringOffsets[stringCount]];
      readStreamFully(inputStream, stringData, 0, stringData.length);
    } catch (Exception ex) {
      ex.toString();
    }
    // Returns the bytes consumed: the count int, count offsets, and the data.
    return stringData.length + (stringCount + 1 << 2);
  }

  private static void openEntry(String path, int offset) {
    resetStringTable();
    openArchive(path);
    // This first call only reveals whether the entry is compressed. A raw entry is then read from
    // where this call leaves the stream, while readEntry locates a compressed entry again.
    locateIndex(offset);
    if (entryCompressedFlag) {
      byte[] buf = readEntry(offset);
      ByteArrayInputStream is = new ByteArrayInputStream(buf);
      readStringTable(is);
    } else {
      readStringTable(archiveStream);
    }
    closeStream();
    // Each string is decoded once with stringCharset, which must already be set, and the raw bytes
    // are then dropped.
    buildStringCache();
  }

  private static String getString(int index) {
    if (stringCache != null) {
      return stringCache[index];
    }
    try {
      int strLen = stringOffsets[index + 1] - stringOffsets[index];
      // An empty string, or a decoding error such as an unsupported charset, yields null.
      if (strLen == 0) {
        return null;
      }
      return new String(stringData, stringOffsets[index], strLen, stringCharset);
    } catch (Exception ex) {
      ex.toString();
      return null;
    }
  }

  private static void buildStringCache() {
    String[] cache = new String[stringCount];
    for (int i = 0; i < stringCount; i++) {
      cache[i] = getString(i);
    }
    stringCache = cache;
    stringOffsets = null;
    stringData = null;
  }

  private static String[] getAllStrings() {
    String[] strings = new String[stringCount];
    for (int i = 0; i < stringCount; i++) {
      strings[i] = getString(i);
    }
    return strings;
  }

  private static void resetStringTable() {
    if (stringCache != null) {
      for (int i = 0; i < stringCount; i++) {
        stringCache[i] = null;
      }
      stringCache = null;
    }
    stringOffsets = null;
    stringData = null;
    stringCount = 0;
  }

  private static void fillRecord(int value) {
    if (fillBuffer == null) {
      fillBuffer = new int[256];
    }
    // fillBuffer holds one 16x16 tile of a single ARGB value, so a matching first element means
    // the whole tile already matches.
    if (fillBuffer[0] == value) {
      return;
    }
    for (int i = 0; i < fillBuffer.length; i++) {
      fillBuffer[i] = value;
    }
  }

  // Fills the rectangle with 16x16 tiles of fillBuffer, clipped to the current clip.
  private static void drawTiledImage(Graphics g, int x, int y, int width, int height) {
    int i = g.getClipX();
    int j = g.getClipY();
    int k = g.getClipWidth();
    int m = g.getClipHeight();
    // The clip becomes the intersection of the rectangle and the current clip, so edge tiles are
    // cut. Clip 0,0,240,320 with rect 230,10,20,20 gives 230,10,10,20, and the old clip is
    // restored afterwards.
    g.setClip((x > i) ? x : i, (y > j) ? y : j,
        ((x + width < i + k) ? (x + width) : (i + k)) - ((x > i) ? x : i),
        ((y + height < j + m) ? (y + height) : (j + m)) - ((y > j) ? y : j));
    for (int bx = x; bx < width + x; bx += 16) {
      for (int by = y; by < height + y; by += 16) {
        SpriteSheet.drawRGB(g, fillBuffer, bx, by, 16, 16, true);
      }
    }
    g.setClip(i, j, k, m);
  }

  private void updateMenu2() {
    // Only values 1-3 have an update step, while paintState also draws 0.
    switch (cameraStep) {
      case 1:
        updateSplashInput();
        break;
      case 2:
        updateEnding();
        break;
      case 3:
        updateMapScroll();
        break;
    }
  }

  private void paintState(Graphics g) {
    switch (cameraStep) {
      case 0:
        paintSplash(g);
        break;
      case 1:
        paintLoading(g);
        break;
      case 2:
        paintCredits(g);
        break;
      case 3:
        paintMapScreen(g);
        break;
    }
  }

  // Draws the loading screen and performs one camera setup step per call.
  private void paintSplash(Graphics g) {
    drawMenu(g);
    if (bottomSprite2 != null && cursorSprite != null) {
      // The font frame is saved and restored so that the style change does not reach later text.
      int oldFrame = font.currentFrame;
      font.setFrame(3);
      font.drawString(g, strings[17], 120, 117, 3);
      font.setFrame(oldFrame);
      cursorSprite.setAnimation(0, 0);
      cursorSprite.setPosition(120, 160);
      cursorSprite.paint(g);
    } else {
      drawProgressBar(g, 12);
    }
    try {
      // bestRun advances on every paint, so each frame does one setup step: stop audio, then load
      // the mask and buffers, then create the capture, then check the result. It is not reset
      // here, so later calls do nothing.
      switch (bestRun++) {
        case 0:
          stopAllAudio();
          break;
        case 1:
          if (maskImage == null) {
            try {
              maskImage = Image.createImage("/mask");
            } catch (Exception ex) {}
          }
          CameraCapture.allocateBuffers();
          break;
        case 2:
          if (cameraCapture == null) {
            cameraCapture = new CameraCapture(getInstance());
          }
          break;
        case 3:
          // If the mask or the capture is missing, control leaves to screen 7, the mask is dropped
          // and the capture released. Otherwise the preview is shown and cameraStep moves to 1.
          if (maskImage == null || cameraCapture == null) {
            setScreen(7);
            maskImage = null;
            releaseCamera();
          } else {
            closeCountdown = 10;
            if (CameraCapture.videoControl != null) {
              CameraCapture.videoControl.setVisible(true);
            }
            loading = true;
            cameraStep = 1;
          }
          break;
      }
    } catch (Exception ex) {
      // Any failure during setup takes the same exit to screen 7.
      ex.toString();
      cameraFailed();
    }
  }

  private void updateSplashInput() {
    System.gc();
    // Keys are ignored while closeCountdown is positive; it is set to 10 when the preview starts.
    if (closeCountdown > 0) {
      return;
    }
    if (isKeyHeld(49184, false)) {
      // Only a successful capture leaves the preview. The map state is reset, cameraStep moves to
      // 3, and releaseCamera releases the capture player.
      if (CameraCapture.takeSnapshot()) {
        if (CameraCapture.videoControl != null) {
          CameraCapture.videoControl.setVisible(false);
        }
        mapOffsetX = 0;
        mapOffsetY = 0;
        // Screens smaller than 240x320 place the cursor at the centre, so 176x208 gives 88,104.
        if (screenWidth < 240 || screenHeight < 320) {
          cursorMapX = screenWidth >> 1;
          cursorMapY = screenHeight >> 1;
        } else {
          cursorMapX = 90;
          cursorMapY = 100;
        }
        cameraStep = 3;
        releaseCamera();
      }
    } else if (isKeyHeld(65536, false)) {
      if (CameraCapture.videoControl != null) {
        CameraCapture.videoControl.setVisible(false);
      }
      setScreen(44);
      releaseCamera();
      playSfx(25);
    }
  }

  private void paintLoading(Graphics g) {
    if (cameraCapture != null) {
      if (cameraCapture.isStarted() && !loading) {
        g.setClip(0, 0, 240, 320);
        font.setFrame(3);
        drawSoftKeys(g, 40, 41);
        font.setFrame(0);
        g.setClip(0, 0, 0, 0);
        // While the countdown runs, loading is set so that the next paint takes the other branch,
        // which requests a repaint and clears the flag.
        if (closeCountdown > 0) {
          loading = true;
        }
      } else if (loading) {
        ((Canvas) getInstance()).repaint();
        loading = false;
      }
    }
  }

  private static void updateEnding() {
    System.gc();
    if (isKeyHeld(32768, false)) {
      loading = true;
      setScreen(44);
      // The 3600 ints of cropBuffer are copied into a fresh slotLevels after the old buffer and
      // mask are released.
      if (cropBuffer != null) {
        slotLevels = null;
        maskImage = null;
        System.gc();
        if (slotLevels == null) {
          slotLevels = new int[3600];
        }
        System.arraycopy(cropBuffer, 0, slotLevels, 0, 3600);
        flagBytes[4] = 1;
        setPaused(true);
      }
      playSfx(24);
    } else if (isKeyHeld(65536, false)) {
      // Going back returns to the map screen with the same cursor reset that a capture uses.
      mapOffsetX = 0;
      mapOffsetY = 0;
      if (screenWidth < 240 || screenHeight < 320) {
        cursorMapX = screenWidth >> 1;
        cursorMapY = screenHeight >> 1;
      } else {
        cursorMapX = 90;
        cursorMapY = 100;
      }
      cameraStep = 3;
      playSfx(25);
    }
  }

  private static void paintCredits(Graphics g) {
    drawGameScreen(g);
    drawSoftKeys(g, 40, 333);
  }

  public static void releaseCamera() {
    try {
      // If stop throws, the player is still closed and cameraCapture is dropped.
      if (cameraCapture == null) {
        return;
      }
      CameraCapture.videoControl = null;
      cameraCapture.player.stop();
      cameraCapture.player.close();
      cameraCapture.player = null;
      cameraCapture = null;
    } catch (Exception ex) {
      cameraCapture.player.close();
      cameraCapture.player = null;
      cameraCapture = null;
    }
    System.gc();
  }

    /*
     * Runs three interactive screens on a MIDP canvas: a picture screen where a 60x60 frame is moved
     * over CameraCapture.pixels and cut out, a six-row customization menu, and digit-by-digit cheat
     * entry. Each update method reads keys through isKeyHeld and changes static cursor and selection
     * fields. The matching paint method then draws from those same fields, so an update must run
     * before the paint that shows it. Nearly all state is static and shared: sprite sheets and
     * animation players loaded elsewhere, the strings table, cropBuffer, slotLevels and the five-byte
     * flagBytes record that the menu edits in place.
     */
	/**
	 * Moves the crop frame 2 px per frame while a direction mask is held, and scrolls the picture
	 * instead once the frame gets within 30 px of the visible edge. The visible area is 240x220,
	 * matching the clip set in paintMapScreen. The picture is 240x320 in portrait or 320x240 in
	 * landscape, but the screen size is used whenever the screen is at most 240 wide or 320 tall.
	 */
	private static void updateMapScroll() {
		int viewWidth = 240;
		int viewHeight = 320;
		if(screenWidth > screenHeight) {
			viewWidth = 320;
			viewHeight = 240;
		}

		if(screenWidth <= 240 || screenHeight <= 320) {
			viewWidth = screenWidth;
			viewHeight = screenHeight;
		}

		// Example: cursorMapY 31 becomes 29, which is at most 30, and with mapOffsetY -10 the
		// offset becomes -8 and the cursor is pinned at 30. The picture moves down 2 px per frame
		// while the frame holds still.
		if(isKeyHeld(1028, true)) {
			cursorMapY -= 2;
			if(mapOffsetY < 0 && cursorMapY - 0 <= 30) {
				mapOffsetY += 2;
				cursorMapY = 30;
			}

			if(cursorMapY <= 0) {
				cursorMapY = 0;
			}

			if(mapOffsetY >= 0) {
				mapOffsetY = 0;
			}
		} else if(isKeyHeld(2304, true)) {
			cursorMapY += 2;
			// 220 - cursorMapY - 60 <= 30 means cursorMapY >= 130, so the frame is pinned at 130
			// while the picture scrolls up.
			if(mapOffsetY + viewHeight > 220 && 220 - cursorMapY - 60 <= 30) {
				mapOffsetY -= 2;
				cursorMapY = 130;
			}

			// 160 is the lowest frame top that keeps the 60 px frame inside the 220 px area.
			if(cursorMapY + 60 >= 220) {
				cursorMapY = 160;
			}

			// Lowest offset is 220 - viewHeight; for a 320-tall picture that is -100, where its
			// bottom edge meets the area's bottom.
			if(mapOffsetY + viewHeight <= 220) {
				mapOffsetY = 220 - viewHeight;
			}

			// A picture no taller than the area never scrolls.
			if(viewHeight <= 220) {
				mapOffsetY = 0;
			}

			// Keeps the frame from passing the picture's bottom edge on short screens.
			if(cursorMapY + 60 > mapOffsetY + viewHeight) {
				cursorMapY = mapOffsetY + viewHeight - 60;
			}
		} else if(isKeyHeld(4112, true)) {
			// Mirrors the upward case along x.
			cursorMapX -= 2;
			if(mapOffsetX < 0 && cursorMapX - 0 <= 30) {
				cursorMapX = 30;
				mapOffsetX += 2;
			}

			if(cursorMapX <= 0) {
				cursorMapX = 0;
			}

			if(mapOffsetX >= 0) {
				mapOffsetX = 0;
			}
		} else if(isKeyHeld(8256, true)) {
			cursorMapX += 2;
			// Scrolling starts once cursorMapX >= 150, the horizontal counterpart of 130 above.
			if(mapOffsetX + viewWidth > 240 && 240 - cursorMapX - 60 <= 30) {
				mapOffsetX -= 2;
				cursorMapX = 150;
			}

			// 180 keeps the frame inside the 240 px width.
			if(cursorMapX + 60 >= 240) {
				cursorMapX = 180;
			}

			// Lowest offset is 240 - viewWidth, for example -80 for a 320-wide picture.
			if(mapOffsetX + viewWidth <= 240) {
				mapOffsetX = 240 - viewWidth;
			}

			if(viewWidth <= 240) {
				mapOffsetX = 0;
			}

			if(cursorMapX + 60 > mapOffsetX + viewWidth) {
				cursorMapX = mapOffsetX + viewWidth - 60;
			}
		}

		int row;
		int maskCol;
		int col;
		// Confirm copies the 60x60 pixels under the frame into cropBuffer. The picture coordinate
		// is the frame position minus the offset, and the stride is viewWidth, which equals the
		// scanlength paintMapScreen passes to drawRGB.
		if(isKeyHeld(49184, false)) {
			try {
				for(row = 0; row < 60; ++row) {
					for(col = 0; col < 60; ++col) {
						cropBuffer[col + row * 60] = CameraCapture.pixels[cursorMapX - mapOffsetX + col + viewWidth * (cursorMapY - mapOffsetY + row)];
					}
				}

				// 3600 is 60 * 60; the mask is read fresh on each confirm.
				int[] mask = new int[3600];
				maskImage.getRGB(mask, 0, 60, 0, 0, 60, 60);

				// Pixels under the black part of the mask lose their alpha.
				for(row = 0; row < 60; ++row) {
					for(maskCol = 0; maskCol < 60; ++maskCol) {
						if(mask[maskCol + row * 60] == -16777216) {
							cropBuffer[maskCol + row * 60] = 0xffffff & cropBuffer[maskCol + row * 60];
						}
					}
				}
			} catch (Exception ex) {
				// Any exception during the copy or masking is discarded, leaving cropBuffer
				// however far it got, and the steps below still run.
				ex.toString();
			}

			// Marks that a crop was taken, then asks the VM to collect the temporary mask array.
			cameraStep = 2;
			System.gc();
			playSfx(24);
		}

		// The back mask leaves for screen 43 without taking a crop.
		if(isKeyHeld(65536, false)) {
			cameraStep = 0;
			setScreen(43);
			playSfx(24);
		}

	}

	/**
	 * Text and soft keys are drawn with the full 240x320 clip. The clip is then narrowed to
	 * 240x220 so the picture and frame cannot cover the hint below. Negative map offsets passed as
	 * drawRGB x and y shift the picture left and up.
	 */
	private static void paintMapScreen(Graphics graphics) {
		int clipY = 0;
		int clipX = 0;
		int clipWidth = 240;
		int clipHeight = 320;
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		drawMenu(graphics);
		String hint = font.wrapString(strings[335], 210);
		font.setFrame(3);
		font.drawText(graphics, hint, 120, 270, 3);
		drawSoftKeys(graphics, 40, 333);
		font.setFrame(0);
		graphics.setClip(0, 0, 240, 220);
		if(screenWidth > 240 && screenHeight > 320) {
			if(screenWidth > screenHeight) {
				// Scanlength equals the drawn width here, so each picture row follows the previous
				// one in CameraCapture.pixels.
				SpriteSheet.drawRGB(graphics, CameraCapture.pixels, mapOffsetX, mapOffsetY, 320, 240, false);
			} else {
				SpriteSheet.drawRGB(graphics, CameraCapture.pixels, mapOffsetX, mapOffsetY, 240, 320, false);
			}
		} else {
			SpriteSheet.drawRGB(graphics, CameraCapture.pixels, mapOffsetX, mapOffsetY, screenWidth, screenHeight, false);
		}

		drawFrameAndArrows(graphics, cursorMapX, cursorMapY, 60, 60);
	}

	/**
	 * Draws eight 2x5 and 5x2 red (0xFF0000) bars as corner brackets just outside the box, then an
	 * arrow at the middle of each side. The top and left arrows are moved out by the height of
	 * anim 11 and the width of anim 9 so they sit outside the frame. These players are shared with
	 * the menu paints, so anim and position are set before every draw.
	 */
	private static void drawFrameAndArrows(Graphics graphics, int x, int y, int width, int height) {
		graphics.setColor(16711680);
		graphics.fillRect(x - 2 - 0, y - 2 - 0, 2, 5);
		graphics.fillRect(x - 2 - 0, y - 2 - 0, 5, 2);
		graphics.fillRect(x - 2 - 0, y + height - 5 + 2 + 0, 2, 5);
		graphics.fillRect(x - 2 - 0, y + height + 0, 5, 2);
		graphics.fillRect(x + width + 2 - 5 + 0, y - 2 - 0, 5, 2);
		graphics.fillRect(x + width + 0, y - 2 - 0, 2, 5);
		graphics.fillRect(x + width + 2 - 5 + 0, y + height + 0, 5, 2);
		graphics.fillRect(x + width + 0, y + height + 2 - 5 + 0, 2, 5);
		int arrowHeight = frameSprite.getAnchorY(frameSprite.getModuleIndex(11, 0));
		int arrowWidth = frameSprite.getAnchorX(frameSprite.getModuleIndex(9, 0));
		downArrow.setAnimation(12, 0);
		downArrow.setPosition(x + (width >> 1), y + height);
		downArrow.paint(graphics);
		mainMenuList.setAnimation(11, 0);
		mainMenuList.setPosition(x + (width >> 1), y - arrowHeight);
		mainMenuList.paint(graphics);
		leftArrow.setAnimation(9, 0);
		leftArrow.setPosition(x - arrowWidth, y + (height >> 1));
		leftArrow.paint(graphics);
		medalAnimD.setAnimation(10, 0);
		medalAnimD.setPosition(x + width, y + (height >> 1));
		medalAnimD.paint(graphics);
	}

	/**
	 * Called after every row change so that left and right edits on the new row start from the
	 * stored value.
	 */
	private static void loadSelectionIndices() {
		bodyIndex = flagBytes[0];
		optionIndex = flagBytes[1];
		accessoryIndex = flagBytes[2];
		headIndex = flagBytes[3];
	}

	/**
	 * Vertical masks move the selected row with wrap-around. Confirm on rows 0..3 advances to the
	 * next row, confirm on row 5 pushes screen 44, and back goes to screen 29 with a looping
	 * sound. The second switch then applies left and right to the current row.
	 */
	private void updateCharacterSelect() {
		if(isKeyHeld(1028, false)) {
			--menuIndex2;
			if(menuIndex2 < 0) {
				menuIndex2 = 5;
			}

			loadSelectionIndices();
			playSfx(23);
		} else if(isKeyHeld(2304, false)) {
			++menuIndex2;
			if(menuIndex2 >= 6) {
				menuIndex2 = 0;
			}

			loadSelectionIndices();
			playSfx(23);
		} else if(isKeyHeld(49184, false)) {
			// On rows 0..3 the return skips left/right handling for that frame; row 4 has no
			// confirm action here.
			switch(menuIndex2) {
				case 0:
				case 1:
				case 2:
				case 3:
					++menuIndex2;
					if(menuIndex2 >= 6) {
						menuIndex2 = 0;
					}

					loadSelectionIndices();
					playSfx(24);
					return;
				case 5:
					pushScreen(44, 331);
					playSfx(24);
					break;
				default:
					break;
			}
		} else if(isKeyHeld(65536, false)) {
			setScreen(29);
			playSoundWithLoop(8, -1);
		}

		// Each row writes its working index back into flagBytes every frame, even with no key
		// held, so the record always matches what is shown.
		switch(menuIndex2) {
			case 0:
				if(isKeyHeld(4112, false)) {
					--optionIndex;
					if(optionIndex < 0) {
						if(caseMode == 1) {
							optionIndex = 2;
						} else {
							optionIndex = 2;
						}
					}

					playSfx(23);
				} else if(isKeyHeld(8256, false)) {
					++optionIndex;
					if(caseMode == 1) {
						if(optionIndex >= 3) {
							optionIndex = 0;
						}
					} else if(optionIndex >= 3) {
						optionIndex = 0;
					}

					playSfx(23);
				}

				// Both caseMode branches cycle optionIndex over 0..2.
				flagBytes[1] = (byte)optionIndex;
				return;
			case 1:
				if(isKeyHeld(4112, false)) {
					--accessoryIndex;
					if(accessoryIndex < 0) {
						accessoryIndex = boardSprites.frameCount - 1;
					}

					playSfx(23);
				} else if(isKeyHeld(8256, false)) {
					++accessoryIndex;
					if(accessoryIndex >= boardSprites.frameCount) {
						accessoryIndex = 0;
					}

					playSfx(23);
				}

				flagBytes[2] = (byte)accessoryIndex;
				return;
			case 2:
				// Head and body ranges come from different sheets depending on caseMode, so
				// caseMode must not change while indices from the other mode are stored.
				if(isKeyHeld(4112, false)) {
					--headIndex;
					if(caseMode == 1) {
						if(headIndex < 0) {
							headIndex = backgroundSprites.frameCount - 1;
						}
					} else if(headIndex < 0) {
						headIndex = boardSprite.frameCount - 1;
					}

					playSfx(23);
				} else if(isKeyHeld(8256, false)) {
					++headIndex;
					if(caseMode == 1) {
						if(headIndex >= backgroundSprites.frameCount) {
							headIndex = 0;
						}
					} else if(headIndex >= boardSprite.frameCount) {
						headIndex = 0;
					}

					playSfx(23);
				}

				flagBytes[3] = (byte)headIndex;
				return;
			case 3:
				if(isKeyHeld(4112, false)) {
					--bodyIndex;
					if(caseMode == 1) {
						if(bodyIndex < 0) {
							bodyIndex = bannerPanel.frameCount - 1;
						}
					} else if(bodyIndex < 0) {
						bodyIndex = bannerSprite.frameCount - 1;
					}

					playSfx(23);
				} else if(isKeyHeld(8256, false)) {
					++bodyIndex;
					if(caseMode == 1) {
						if(bodyIndex >= bannerPanel.frameCount) {
							bodyIndex = 0;
						}
					} else if(bodyIndex >= bannerSprite.frameCount) {
						bodyIndex = 0;
					}

					playSfx(23);
				}

				flagBytes[0] = (byte)bodyIndex;
				return;
			case 4:
				// Row 4 has its own confirm mask, which pushes screen 44 with a different string
				// id than row 5.
				if(isKeyHeld(16416, false)) {
					pushScreen(44, 533);
					playSfx(24);
					return;
				}

				// Clearing the flag hides slotLevels in the preview and switches the left soft key
				// in paintCharacterSelect.
				if(isKeyHeld(32768, false) && flagBytes[4] == 1) {
					flagBytes[4] = 0;
					playSfx(24);
				}
			default:
		}
	}

	/**
	 * Draws the character preview, then the sliding menu rows, then a bottom strip for the
	 * selected row, then soft keys. Every preview layer is drawn at the same anchor (-35, -30) so
	 * the frames line up. caseMode 1 uses easyList, backgroundSprites, bannerPanel and
	 * boardSprites; any other value uses hardList, boardSprite, bannerSprite and flagSprite.
	 */
	private void paintCharacterSelect(Graphics graphics) {
		drawBackdrop(graphics);
		fillRecord(-1728053248);
		drawTiledImage(graphics, 0, 0, 240, 320);
		int arrowOffset = frameSprite.getAnchorY(frameSprite.getModuleIndex(9, 0));
		int cellX;
		int count;
		int startX;
		if(caseMode == 1) {
			backgroundSprites.setFrame(flagBytes[3]);
			easyList.setPosition(-35, -30);
			easyList.paint(graphics);
			backgroundSprites.drawModuleAnchored(graphics, 1, 0, -35, -30, 0, 0, 0);
			// Drawn with processAlpha true, so pixels whose alpha was cleared show through; the
			// position differs per caseMode (53,61 versus 49,77).
			if(flagBytes[4] == 1 && slotLevels != null) {
				graphics.drawRGB(slotLevels, 0, 60, 53, 61, 60, 60, true);
			}

			bannerPanel.setFrame(flagBytes[0]);
			bannerPanel.drawModuleAnchored(graphics, 0, 0, -35, -30, 0, 0, 0);
			boardSprites.setFrame(flagBytes[2]);
			// With the picture shown and option 0, anim 9 replaces the usual anim 0.
			if(flagBytes[4] == 1 && slotLevels != null && flagBytes[1] == 0) {
				boardSprites.drawModuleAnchored(graphics, 9, 0, -35, -30, 0, 0, 0);
			} else {
				// Anim is option * 3, giving 0, 3 or 6.
				boardSprites.drawModuleAnchored(graphics, 0 + flagBytes[1] * 3, 0, -35, -30, 0, 0, 0);
			}
		} else {
			boardSprite.setFrame(flagBytes[3]);
			hardList.setPosition(-35, -30);
			hardList.paint(graphics);
			boardSprite.drawModuleAnchored(graphics, 1, 0, -35, -30, 0, 0, 0);
			if(flagBytes[4] == 1 && slotLevels != null) {
				graphics.drawRGB(slotLevels, 0, 60, 49, 77, 60, 60, true);
			}

			bannerSprite.setFrame(flagBytes[0]);
			bannerSprite.drawModuleAnchored(graphics, 0, 0, -35, -30, 0, 0, 0);
			flagSprite.setFrame(flagBytes[2]);
			// Here the option is used directly as the anim, 0..2.
			flagSprite.drawModuleAnchored(graphics, 0 + flagBytes[1], 0, -35, -30, 0, 0, 0);
		}

		paintMenuRows(graphics);
		fillRecord(2147483647);
		drawTiledImage(graphics, 0, 240, 240, 50);
		// Solid black band under the bottom-strip content, 48 px tall starting at y 241.
		graphics.setColor(0);
		graphics.fillRect(0, 241, 240, 48);
		font.setFrame(3);
		switch(menuIndex2) {
			case 0:
				font.drawString(graphics, strings[321], 60, 265, 3);
				font.drawString(graphics, "" + (optionIndex + 1), 180, 265, 3);
				leftArrow.setAnimation(9, 0);
				leftArrow.setPosition(170 - arrowOffset, 265);
				leftArrow.paint(graphics);
				medalAnimD.setAnimation(10, 0);
				medalAnimD.setPosition(195, 265);
				medalAnimD.paint(graphics);
				font.drawString(graphics, strings[rowTitleIds[menuIndex2]], 120, 298, 3);
				break;
			case 1:
				cellX = 0;
				count = boardSprites.frameCount;
				int[] colors = accessoryColors;
				// Shift binds looser than minus, so this is (240 - total) >> 1. Example: 4 cells
				// give 4*40 + 3*16 = 208, so startX = 16 and cells sit at 16, 72, 128 and 184.
				startX = 240 - (count * 40 + (count - 1) * 16) >> 1;

				int index;
				for(index = 0; index < count; ++index) {
					cellX = startX + index * 56;
					// Colors are indexed by frame index, so each color table needs at least
					// frameCount entries.
					graphics.setColor(colors[index]);
					graphics.fillRect(cellX, 245, 40, 40);
					graphics.setColor(16777215);
					graphics.drawRect(cellX, 245, 40, 40);
					if(index == accessoryIndex) {
						drawCursorCentered(graphics, cellX, 245, 40, 40);
					}
				}

				leftArrow.setAnimation(9, 0);
				leftArrow.setPosition(startX - arrowOffset, 265);
				leftArrow.paint(graphics);
				medalAnimD.setAnimation(10, 0);
				// startX + count*56 - 16 is the last cell's right edge; the arrow sits 5 px past
				// it.
				medalAnimD.setPosition(startX + count * 56 - 16 + 5, 265);
				medalAnimD.paint(graphics);
				font.drawString(graphics, strings[rowTitleIds[menuIndex2]], 120, 298, 3);
				break;
			case 2:
				cellX = 0;
				if(caseMode == 1) {
					count = backgroundSprites.frameCount;
					colors = leftHeadColors;
				} else {
					count = boardSprite.frameCount;
					colors = rightHeadColors;
				}

				startX = 240 - (count * 40 + (count - 1) * 16) >> 1;

				for(index = 0; index < count; ++index) {
					cellX = startX + index * 56;
					graphics.setColor(colors[index]);
					graphics.fillRect(cellX, 245, 40, 40);
					graphics.setColor(16777215);
					graphics.drawRect(cellX, 245, 40, 40);
					if(index == headIndex) {
						drawCursorCentered(graphics, cellX, 245, 40, 40);
					}
				}

				leftArrow.setAnimation(9, 0);
				leftArrow.setPosition(startX - arrowOffset, 265);
				leftArrow.paint(graphics);
				medalAnimD.setAnimation(10, 0);
				medalAnimD.setPosition(startX + count * 56 - 16 + 5, 265);
				medalAnimD.paint(graphics);
				font.drawString(graphics, strings[rowTitleIds[menuIndex2]], 120, 298, 3);
				break;
			case 3:
				cellX = 0;
				if(caseMode == 1) {
					count = bannerPanel.frameCount;
					colors = leftBodyColors;
				} else {
					count = bannerSprite.frameCount;
					colors = rightBodyColors;
				}

				startX = 240 - (count * 40 + (count - 1) * 16) >> 1;

				for(index = 0; index < count; ++index) {
					cellX = startX + index * 56;
					graphics.setColor(colors[index]);
					graphics.fillRect(cellX, 245, 40, 40);
					graphics.setColor(16777215);
					graphics.drawRect(cellX, 245, 40, 40);
					if(index == bodyIndex) {
						drawCursorCentered(graphics, cellX, 245, 40, 40);
					}
				}

				leftArrow.setAnimation(9, 0);
				leftArrow.setPosition(startX - arrowOffset, 265);
				leftArrow.paint(graphics);
				medalAnimD.setAnimation(10, 0);
				medalAnimD.setPosition(startX + count * 56 - 16 + 5, 265);
				medalAnimD.paint(graphics);
				font.drawString(graphics, strings[rowTitleIds[menuIndex2]], 120, 298, 3);
				break;
			case 4:
				// Row 4 shows a wrapped hint, moved down by half the font height, instead of
				// swatches.
				String hint = font.wrapString(strings[332], 220);
				font.drawText(graphics, hint, 120, 265 + (font.getBaseHeight() >> 1), 3);
				font.drawString(graphics, strings[rowTitleIds[menuIndex2]], 120, 298, 3);
				break;
			case 5:
				font.drawString(graphics, strings[rowTitleIds[menuIndex2]], 120, 265, 3);
			default:
				break;
		}

		font.setFrame(3);
		// Row 4 picks its left soft key from the picture flag; every other row uses the same pair.
		if(menuIndex2 == 4) {
			if(flagBytes[4] == 1) {
				drawSoftKeys(graphics, 334, 41);
			} else {
				drawSoftKeys(graphics, 46, 41);
			}
		} else {
			drawSoftKeys(graphics, 40, 41);
		}

		font.setFrame(0);
	}

	/**
	 * Selects row 0 and snaps every row to its final slide position, so the menu opens without
	 * animating. transferRecords(false) runs before flagBytes is read into the working indices.
	 */
	private void resetCharacterSelect() {
		menuIndex2 = 0;
		int rowWidth = frameSprite.getAnchorX(frameSprite.getModuleIndex(4, 0));

		for(int row = 0; row < 6; ++row) {
			if(row == menuIndex2) {
				rowX[row] = 220;
			} else {
				// Rest position 240 + rowWidth/2 - 30; for rowWidth 100 that is 260.
				rowX[row] = 240 + (rowWidth >> 1) - 40 + 10;
			}
		}

		transferRecords(false);
		if(flagBytes[4] == 1) {
			setPaused(false);
		}

		loadSelectionIndices();
	}

	/**
	 * Row tops are 25 + (rowHeight + 3) * row; with rowHeight 30 they are 25, 58, 91, 124, 157 and
	 * 190. Painting also advances the slide by 10 px per call, so rows only animate while this
	 * runs.
	 */
	private void paintMenuRows(Graphics graphics) {
		int topArrowHeight = frameSprite.getAnchorY(frameSprite.getModuleIndex(11, 0));
		int rowHeight = frameSprite.getAnchorY(frameSprite.getModuleIndex(4, 0));
		int rowWidth = frameSprite.getAnchorX(frameSprite.getModuleIndex(4, 0));

		for(int row = 0; row < 6; ++row) {
			int rowY = 25 + (rowHeight + 3) * row;
			frameSprite.drawModuleAnchored(graphics, rowImageIds[row], 0, rowX[row], rowY, 0, 0, 0);
			// The label sits 30 px in from the row's left edge, so it moves with the slide.
			font.drawString(graphics, strings[rowLabelIds[row]], rowX[row] - (rowWidth >> 1) + 40 - 10, rowY + (rowHeight >> 1), 6);
			// The selected row slides left, the others slide back right.
			if(row == menuIndex2) {
				graphics.setColor(16777215);
				graphics.drawRect(rowX[row] - (rowWidth >> 1), rowY, rowWidth, rowHeight);
				// The selected row slides from the rest position toward 220; the others slide back
				// to the rest position computed in resetCharacterSelect.
				rowX[row] -= 10;
				if(rowX[row] < 220) {
					rowX[row] = 220;
				}
			} else {
				rowX[row] += 10;
				if(rowX[row] > 240 + (rowWidth >> 1) - 40 + 10) {
					rowX[row] = 240 + (rowWidth >> 1) - 40 + 10;
				}
			}
		}

		mainMenuList.setAnimation(11, 0);
		mainMenuList.setPosition(200, 25 - topArrowHeight - 5);
		mainMenuList.paint(graphics);
		downArrow.setAnimation(12, 0);
		// 25 + (rowHeight + 3) * 5 is the last row's top; the arrow is placed another 30 px below
		// that.
		downArrow.setPosition(200, 25 + (25 + (rowHeight + 3) * 5) + 5);
		downArrow.paint(graphics);
	}

	/**
	 * Centers cursorSprite2 on the cell using the size of barFont's anim 0 frame, then lowers it
	 * by 4 px.
	 */
	private static void drawCursorCentered(Graphics graphics, int x, int y, int width, int height) {
		cursorSprite2.setPosition(x + (width >> 1) - (barFont.getAnchorX(barFont.getModuleIndex(0, 0)) >> 1), y + (height >> 1) - (barFont.getAnchorY(barFont.getModuleIndex(0, 0)) >> 1) + 4);
		cursorSprite2.paint(graphics);
	}

	/**
	 * After four multiplications cheatModulus is 10^4 = 10000.
	 */
	private static void initCheatCodes() {
		cheatBuffer = 0;
		cheatModulus = 1;

		for(int power = 1; power < 5; ++power) {
			cheatModulus *= 10;
		}

	}

	/**
	 * Static ints start at 0, so polling does nothing until initCheatCodes has run.
	 */
	private static void pollCheatKeys() {
		if(cheatModulus == 0) {
			return;
		}

		// Masks 1 through 512 map to digits 0..9 in order; if several are pressed in one frame,
		// they are appended in ascending digit order.
		if(isKeyHeld(1, false)) {
			appendCheatDigit(0);
		}

		if(isKeyHeld(2, false)) {
			appendCheatDigit(1);
		}

		if(isKeyHeld(4, false)) {
			appendCheatDigit(2);
		}

		if(isKeyHeld(8, false)) {
			appendCheatDigit(3);
		}

		if(isKeyHeld(16, false)) {
			appendCheatDigit(4);
		}

		if(isKeyHeld(32, false)) {
			appendCheatDigit(5);
		}

		if(isKeyHeld(64, false)) {
			appendCheatDigit(6);
		}

		if(isKeyHeld(128, false)) {
			appendCheatDigit(7);
		}

		if(isKeyHeld(256, false)) {
			appendCheatDigit(8);
		}

		if(isKeyHeld(512, false)) {
			appendCheatDigit(9);
		}

		// Checking does not clear an unmatched code, so later digits keep rolling into it.
		if(isKeyHeld(262144, false)) {
			checkCheatCode();
		}

	}

	// Keeps only the last digits that fit below cheatModulus, then appends the new one.
	private static void appendCheatDigit(int digit) {
		// Example: cheatBuffer 33777 then digit 9 gives 33777 % 10000 = 3777, then 3777 * 10 + 9 =
		// 37779.
		cheatBuffer %= cheatModulus;
		cheatBuffer = cheatBuffer * 10 + digit;
	}

	/**
	 * A matching code changes its flags and resets cheatBuffer to 0; any other value is left as
	 * entered.
	 */
	private static void checkCheatCode() {
		switch(cheatBuffer) {
			case 33777:
				debugOverlayEnabled = !debugOverlayEnabled;
				cheatBuffer = 0;
				break;
			case 77997:
				autoSolve = !autoSolve;
				// Turning autoSolve or autoSolveAll on turns autoFinish off, and 99779 does the
				// reverse, so autoFinish is never on together with either one after an enable.
				if(autoSolve) {
					autoFinish = false;
				}

				cheatBuffer = 0;
				return;
			case 77999:
				autoSolveAll = !autoSolveAll;
				if(autoSolveAll) {
					autoFinish = false;
				}

				cheatBuffer = 0;
				return;
			case 79797:
				completedCount = 3;
				cheatFlag = true;
				cheatBuffer = 0;
				return;
			case 79799:
				completedCount = 3;
				cheatFlag = true;
				int index;
				// Copies every entry of defaultSequence except the last, so clearedLevels needs at
				// least length - 1 slots.
				for(index = 0; index < defaultSequence.length - 1; ++index) {
					clearedLevels[index] = defaultSequence[index];
				}

				// Runs after the copy so that transferRecords sees the new cleared levels.
				transferRecords(true);
				careerRow = 3;
				careerCol = 4;
				cheatBuffer = 0;
				return;
			case 99779:
				autoFinish = !autoFinish;
				if(autoFinish) {
					autoSolveAll = false;
					autoSolve = false;
				}

				cheatBuffer = 0;
				return;
			case 99999:
				// The break is missing here, but default is empty, so the toggle behaves like the
				// other cases.
				skipLevelEnabled = !skipLevelEnabled;
				cheatBuffer = 0;
			default:
		}
	}

    // Screen 0, and the top of screen 1 (drawCountdown).
    private void paintOverlay(Graphics g) {
        drawHud(g);
        // Loaded once and reused. openArchive and closeStream bracket loadImage, so the
        // stream is open only while the layer is read.
        if (cursorSprite3 == null) {
            openArchive("/GL");
            cursorSprite3 = loadImage(0, 0);
            closeStream();
        }
        cursorSprite3.drawFrame(g, 0, 120, 160, 0, 0, 0);
    }

    // Screens 2 and 4: the page of text textId.
    private static void paintInfoPage(Graphics g, int textId) {
        drawHud(g);
        font.setFrame(0);
        // Wrapped to 240 pixels only on the first paint. Both screens cache in the same
        // field, so textLines must be null on entry for this text to appear.
        if (textLines == null) {
            textLines = font.wrapLines(strings[textId], 240);
        }
        drawTextList(g, textLines, 14, 3, font, false);
    }

    // Screen 3.
    private static void paintBackdrop(Graphics g) {
        drawHud(g);
        logoSprite.drawFrame(g, 0, 120, 160, 0, 0, 0);
    }

    // Screen 6.
    private void paintPrompt(Graphics g) {
        // Soft keys are drawn first, so the optional panel and the blinking strings[59]
        // prompt at y = 284 land on top of them.
        drawSoftKeys(g, 46, 46);
        if (borderSprite != null) {
            borderSprite.drawFrame(g, 0, 0, 0, 0, 0, 0);
        }
        font.setFrame(3);
        // blinking prompt
        if (frameCounter % 10 > 5) {
            font.drawString(g, strings[59], 120, 284, 3);
        }
        font.setFrame(0);
    }

    /**
     * Screen 18. Paints the waiting screen, then does one setup step keyed on bestRun: step 0 frees
     * the play resources, step 2 reloads through loadResources what releaseMusic freed, and step 9
     * leaves for the level grid, the level list or the menu.
     */
    private void paintStartup(Graphics g) {
        drawBackground(g);
        font.drawString(g, strings[60], 120, 117, 3);
        drawSoftKeys(g, 46, 46);
        if (bottomSprite2 != null && cursorSprite != null) {
            cursorSprite.setAnimation(0, 0);
            cursorSprite.setPosition(120, 160);
            cursorSprite.paint(g);
        }

        // Resources are loaded one step per frame
        switch (bestRun++) {
            case 0:
                // Step 0 stops audio and calls releaseResources before the garbage collector, so
                // memory is freed ahead of the loads in later steps.
                stopAllAudio();
                releaseResources();
                System.gc();
                return;
            case 2:
                loadResources();
                return;
            case 9:
                // Counts the non-zero entries among the 20 clearedLevels; all 20 filled leads to
                // state 8 with stepCounter 20, otherwise state 1 after findEmptySlot.
                if (careerMode) {
                    int trophyCount = 0;

                    for (int i = 0; i < 20; i++) {
                        if ((clearedLevels[i]) != 0) {
                            trophyCount++;
                        }
                    }

                    if (trophyCount == 20) {
                        stepCounter = trophyCount;
                        introStep = 8;
                        helpPage2 = 0;
                        setScreen(8);
                    } else {
                        startRound();
                    }

                    countCompletedRows();
                } else if (cheatUsed &&
                        !needsRefresh &&
                        (slotCountX != 11 ||
                        (currentLevel != 11))) {
                    setScreen(45);
                } else {
                    setScreen(7);
                }

                // needsRefresh is cleared in all three outcomes, and step 9 runs once because
                // bestRun moves past it.
                needsRefresh = false;
                break;
            default:
        }
    }

    // Leaves the camera screen for the main menu: called by CameraStarter on the camera thread when
    // "capture://image" cannot be opened, and by paintSplash when a setup step fails.
    static void cameraFailed() {
        setScreen(7);
        maskImage = null;
        cameraCapture = null;
    }

    /**
     * Play sub-state setter. Entering state 2 or 8 searches for a target cell, except when the
     * previous state was 5, or was 3 in mode 1. The search goes row by row from row 0 and picks the
     * first cell that is not flagged and whose value differs from selectedSlot. It stores the row in
     * gridRow and the position in gridCol. The scan wraps to row 0 and only stops on a match, so
     * at least one such cell must exist.
     */
    private static void setPlayer(int state) {
        if ((state == 2 || state == 8) && screenMode != 5 && (screenMode != 3 || mode != 1)) {
            boolean flag = false;
            int i = 0;
            int j = 0;
            while (!flag) {
                for (; i < grid[j].length; i++) {
                    if (!flags[grid[j][i] - 1] && selectedSlot != answerOrder[grid[j][i] - 1]) {
                        gridRow = j;
                        gridCol = i;
                        flag = true;
                        break;
                    }
                }

                i = 0;
                if (++j >= grid.length) {
                    j = 0;
                }
            }
        }
        if (state == 13) {
            fadeAlpha = 0;
        }
        dirty = true;
        // previousMode keeps the previous state before screenMode takes the new one.
        previousMode = screenMode;
        screenMode = state;
        if (soundOn && screenMode == 5) {
            stopAllAudio();
        }
    }

    /**
     * Screen 8 painter: introStep picks the view: 1 the level grid, 2 the stage intro, 4 the
     * loading sequence, 8 the confirmation. The dialog lines are drawn on top of view 2
     * whenever textLines holds lines.
     */
    private void paintByState(Graphics g) {
        switch (introStep) {
            case 1:
                drawGrid(g);
                break;
            case 2:
                // helpPage 0 and 1 fall through to the level panel below, 6 shows only the
                // audience, and every other value shows the menu background with the stage
                // animation.
                if (helpPage != 0 && helpPage != 1) {
                    if (helpPage == 6) {
                        drawMenu(g);
                        audienceAnim.paint(g);
                        break;
                    }
                    drawFrame2(g);
                    // helpPage 7 skips the stage animation and only fades over the background.
                    if (helpPage != 7) {
                        waitingAnim.setPosition(0, 0);
                        waitingAnim.paint(g);
                    }
                    if (helpPage == 2 || helpPage == 7) {
                        fillRecord(fadeAlpha << 24);
                        drawTiledImage(g, 0, 0, 240, 320);
                    } else if (helpPage > 3) {
                        drawSoftKeys(g, 44, 46);
                    }
                    break;
                }
                drawOverlay(g);
                drawImageRegion(g, 6, 110, 226, 50, true, 90);
                font.setFrame(0);
                // The panel reads strings[155], then " :  ", then the level number, centred at
                // (120, 135).
                font.drawString(g, new StringBuffer().append(
                        strings[155]).append(" :  ")
                        .append(cursorIndex).toString(), 120, 135, 3);
                // helpPage 0 waits with the blinking prompt, while helpPage 1 fades the panel by
                // fadeAlpha.
                if (helpPage == 0) {
                    if (frameCounter % 10 > 5) {
                        font.drawString(g, strings[59], 120, 286, 17);
                    }
                } else {
                    fillRecord(fadeAlpha << 24);
                    drawTiledImage(g, 0, 0, 240, 320);
                }
                break;
            case 4:
                drawMenu(g);
                // The test uses bestRun before this frame's increment. The loading animation is
                // used once loaded, and a progress bar otherwise.
                if (bestRun < 9) {
                    if (bottomSprite2 != null && cursorSprite != null) {
                        int style = font.currentFrame;
                        font.setFrame(3);
                        font.drawString(g, strings[17], 120, 117, 3);
                        font.setFrame(style);
                        cursorSprite.setAnimation(0, 0);
                        cursorSprite.setPosition(120, 160);
                        cursorSprite.paint(g);
                    } else {
                        drawProgressBar(g, 34);
                    }
                }
                // one loading step per frame
                switch (bestRun++) {
                    // Step 0 frees the grid screen's data and the cached text, and drops the menu
                    // sheet that the startup loader prepared with frame 1 only, so step 7 reloads
                    // it with frame 0. Steps 1 to 3 have no work but still take one frame each.
                    case 0:
                        releaseMusic();
                        textLines = null;
                        menuSprite = null;
                        break;
                    case 4:
                        textLines = null;
                        break;
                    case 5:
                        // Each resource is loaded only when its sheet is null, so a later pass
                        // reuses it, while the animation is reset on every pass.
                        if (audienceSprite == null) {
                            openArchive("/AUDIENCE");
                            audienceSprite = loadImage(0, 0);
                            audienceSprite.prepareFrame(0, 0, -1, -1);
                            audienceSprite.releaseRawData();
                            audienceAnim = new SpriteAnimator(audienceSprite);
                            closeStream();
                        }
                        audienceAnim.reset();
                        break;
                    case 6:
                        if (labelFont == null) {
                            openArchive("/W");
                            labelFont = loadImage(0, 0);
                            labelFont.prepareFrame(0, 0, -1, -1);
                            labelFont.releaseRawData();
                            waitingAnim = new SpriteAnimator(labelFont);
                            waitingAnim.setPosition(0, 0);
                            closeStream();
                        }
                        if (hudSprite2 == null) {
                            openArchive("/HB");
                            hudSprite2 = loadImage(0, 0);
                            hudSprite2.prepareFrame(0, 0, -1, -1);
                            hudSprite2.releaseRawData();
                            closeStream();
                        }
                        break;
                    case 7:
                        if (menuSprite == null) {
                            openArchive("/MMG");
                            menuSprite = loadImage(0, 0);
                            menuSprite.prepareFrame(0, 0, -1, -1);
                            menuSprite.releaseRawData();
                            closeStream();
                        }
                        menuSprite.setFrame(0);
                        break;
                    case 8:
                        // Last step. Later values hit default and do nothing while bestRun keeps
                        // rising.
                        cheatEnabled = true;
                        break;
                    default:
                        break;
                }
                drawSoftKeys(g, 46, 46);
                break;
            case 8:
                drawScoreBar(g);
                break;
            default:
                break;
        }
        if (introStep == 2 && textLines != null) {
            paintDialog(g, dialogX2, dialogY2, dialogWidth2, dialogHeight2);
        }
    }

    /**
     * Screen 8 logic for the same views; view 4 hands over to view 2 at step 0 once the loader
     * has reached step 9. syncAnim runs every tick in every view.
     */
    private void updateState() {
        switch (introStep) {
            case 1:
                handleMenuInput2();
                break;
            case 2:
                // Step 0 waits for a key; step 1 fades up by 30 from 8 and passes 240 after eight
                // frames; step 2 fades down and drops below 0 after nine more; step 3 waits seven
                // frames before advanceSubState.
                if (helpPage == 0) {
                    if (isKeyHeld(-1, false)) {
                        ++helpPage;
                        fadeAlpha = 8;
                    }
                    idleTicks = 0;
                } else if (helpPage == 1) {
                    fadeAlpha += 30;
                    if (fadeAlpha > 240) {
                        helpPage = 2;
                        hostAnimId = 6;
                        waitingAnim.reset();
                        waitingAnim.setAnimation(hostAnimId, 1);
                    }
                    idleTicks = 0;
                } else if (helpPage == 2) {
                    fadeAlpha -= 30;
                    if (fadeAlpha < 0) {
                        helpPage = 3;
                        hostAnimId = 6;
                        waitingAnim.reset();
                        waitingAnim.setAnimation(hostAnimId, 1);
                    }
                    idleTicks = 0;
                } else if (helpPage == 3) {
                    if (idleTicks++ > 5) {
                        advanceSubState();
                        idleTicks = 0;
                    }
                } else if (helpPage == 6) {
                    // Step 6 waits for the audience animation to end, then enters step 7,
                    // restarts the fade at 8 and switches to screen 16.
                    if (audienceAnim.isFinished()) {
                        helpPage = 7;
                        fadeAlpha = 8;
                        idleTicks = 0;
                        setScreen(16);
                    }
                } else if (helpPage == 7) {
                    fadeAlpha += 30;
                    if (fadeAlpha > 240) {
                    }
                } else if (isKeyHeld(32768, false)) {
                    // Steps 4 and 5 reach these key checks: this key stops the audio and opens
                    // screen 19, the next one pages the message.
                    selectedIndex = 0;
                    screenState = 19;
                    stopAllAudio();
                    playSfx(24);
                } else if (isKeyHeld(16416, false)) {
                    playSfx(11);
                    if (pageIndex + pageStep < textLines.length) {
                        waitingAnim.reset();
                        if (hostAnimId == 4) {
                            hostAnimId = 3;
                        }
                        waitingAnim.setAnimation(hostAnimId, 1);
                        pageIndex += pageStep;
                    } else {
                        advanceSubState();
                    }
                    idleTicks = 0;
                }
                break;
            case 4:
                // View 4 waits until bestRun, zeroed at selection, reaches 9; the loader in
                // paintByState advances it once per frame.
                if (bestRun >= 9) {
                    helpPage = 0;
                    introStep = 2;
                    playSfx(16);
                }
                break;
            default:
                break;
        }
        syncAnim();
    }

    /**
     * Moves the stage intro to its next step and restarts waitingAnim on hostAnimId; calls at step
     * 7 do nothing. Steps 3 and 4 set new dialog text, step 5 starts the audience animation.
     */
    private void advanceSubState() {
        if (helpPage < 7) {
            textLines = null;
            if (helpPage == 3) {
                playSound(1);
                hostAnimId = 8;
                showTextDialog(-1, strings[454], 206, 2);
            } else if (helpPage == 4) {
                hostAnimId = 8;
                String template = strings[156];
                // The target comes from defaultSequence at cursorIndex - 1, so cursorIndex must be
                // at least 1 here; it replaces the "***" marker in the template.
                String price = new StringBuffer().append("").append(defaultSequence[cursorIndex - 1]).toString();
                showTextDialog(-1, replaceAll(template, "***", groupDigitsWithSuffix(price)), 206, 2);
            } else if (helpPage == 5) {
                playSfx(16);
                audienceAnim.setAnimation(1, 1);
            }
            ++helpPage;
            waitingAnim.reset();
            waitingAnim.setAnimation(hostAnimId, 1);
        }
    }

    /**
     * Draws the 4-row by 5-column level grid: cells 45 pixels apart across and 48 down from (10,
     * 57). Rows up to completedCount show their cells, the row equal to completedCount shows
     * bgRenderer instead while it plays, and higher rows show the single locked frame 41.
     */
    private void drawGrid(Graphics g) {
        int x = 0;
        int y = 0;
        drawBackground(g);
        backdrop.drawFrame(g, 1, 120, 0, 0, 0, 0);
        dirty = false;
        for (int row = 0; row < 4; row++) {
            if (completedCount >= row) {
                if (completedCount == row && bgRenderer.frame > 0 && !bgRenderer.isFinished()) {
                    // the row being unlocked plays its animation instead of its slots
                    bgRenderer.setPosition(10, y + 57);
                    bgRenderer.paint(g);
                } else {
                    for (int col = 0; col < 5; col++) {
                        int slot = slotIndex(row, col) - 1;
                        // The selected cell draws blank frame 0 with its highlighted frame slot +
                        // 21 on top; other cells use frame slot + 1.
                        if (row == careerRow && col == careerCol) {
                            backgroundImage.drawModuleAnchored(g, 0, 0, x + 10, y + 57, 0, 0, 0);
                            backgroundImage.drawModuleAnchored(g, slot + 21, 0, x + 10, y + 57, 0, 0, 0);
                        } else {
                            backgroundImage.drawModuleAnchored(g, slot + 1, 0, x + 10, y + 57, 0, 0, 0);
                        }
                        // A nonzero value marks the slot as cleared; the marker is aligned to the
                        // bottom-right corner of the 39-pixel cell and pushed 5 pixels lower.
                        if (clearedLevels[slot] != 0) {
                            backPanel.drawFrame(g, 0, x + 10 + 39 - backPanel.getAnchorX(0), y + 57 + 39 - backPanel.getAnchorY(0) + 5, 0, 0, 0);
                        }
                        x += 45;
                    }
                }
            } else {
                backgroundImage.drawModuleAnchored(g, 41, 0, 10, y + 57, 0, 0, 0);
            }
            x = 0;
            y += 48;
        }

        drawImageRegion(g, 6, 254, 228, 50, true, 70);
        // The panel always reads the cursor's slot; a positive value shows both value and target,
        // otherwise only the target on a single centred line.
        int value = clearedLevels[slotIndex(careerRow, careerCol) - 1];
        font.setFrame(3);
        if (value > 0) {
            font.drawString(g, strings[157], 20, 262, 0);
            String v1 = groupDigitsWithSuffix(new StringBuffer().append("").append(value).toString());
            font.drawString(g, v1, 220, 262, 8);
            font.drawString(g, strings[158], 20, 282, 0);
            v1 = groupDigitsWithSuffix(new StringBuffer().append("").append(defaultSequence[slotIndex(careerRow, careerCol) - 1]).toString());
            font.drawString(g, v1, 220, 282, 8);
        } else {
            font.drawString(g, strings[158], 20, 279, 2);
            String v2 = groupDigitsWithSuffix(new StringBuffer().append("").append(defaultSequence[slotIndex(careerRow, careerCol) - 1]).toString());
            font.drawString(g, v2, 220, 279, 10);
        }

        if (keyReady) {
            drawSoftKeys(g, 40, 41);
        }

        font.setFrame(1);
        // With keyReady set, only the soft keys are added; otherwise the panel, wrapped text and
        // prompt strip below cover the grid.
        if (keyReady) {
            return;
        }

        drawImageRegion(g, 6, 85, 228, 150, false, 90);
        String text = font.wrapString(strings[532], 216);
        font.setFrame(0);
        // The shift binds after the addition, so the text starts at (320 + font height) / 2.
        font.drawMultilineString(g, text, 120, 320 + font.getBaseHeight() >> 1, 3, 0, text.length());
        fillRecord(2147483647);
        drawTiledImage(g, 0, 291, 240, 28);
        fillRecord(-872415232);
        drawTiledImage(g, 0, 292, 240, 26);
        font.setFrame(3);
        if (frameCounter % 10 > 5) {
            font.drawString(g, strings[140], 120, 305, 3);
        }

        font.setFrame(0);
    }

    /**
     * Screen 9 painter: screenMode picks the phase. The dialog lines are drawn only while
     * firstFrame is set, in phases 0, 4, 7 and 11 (or 3 in cursorStep 2 with cheatUsed), and
     * when textLines holds lines.
     */
    private void paintScreen(Graphics g) {
        switch (screenMode) {
            case 0:
                // phaseFlag 0 shows the audience, 1 the stage under a fade, 7 the board with the
                // counters, and every other value the stage with soft keys.
                if (phaseFlag == 0) {
                    drawMenu(g);
                    audienceAnim.paint(g);
                } else if (phaseFlag == 1) {
                    drawBoard(g);
                    if (waitingAnim.animation > 11) {
                        backgroundSprite.drawFrame(g, 0, 0, 0, 0, 0, 0);
                    }
                    waitingAnim.setPosition(0, 0);
                    waitingAnim.paint(g);
                    fillRecord(fadeAlpha << 24);
                    drawTiledImage(g, 0, 0, 240, 320);
                } else if (phaseFlag == 7) {
                    if (cheatUsed) {
                        drawGameScreenAlt(g);
                    } else {
                        drawGameScreen(g);
                    }
                    drawBoardOverlay(g);
                    drawSoftKeys(g, 44, 46);
                } else {
                    drawBoard(g);
                    if (waitingAnim.animation > 11) {
                        backgroundSprite.drawFrame(g, 0, 0, 0, 0, 0, 0);
                    }
                    waitingAnim.setPosition(0, 0);
                    waitingAnim.paint(g);
                    drawSoftKeys(g, 44, 46);
                }
                break;
            case 2:
                // mode chooses between the board with its text (1) and the slide panel (2).
                switch (mode) {
                    case 1: {
                        drawLoading(g);
                        // Number of cases already opened in this round: levelIndex 1 (size 6)
                        // with piecesLeft 6 gives 0, which shows strings[181].
                        int idx = stepTable[levelIndex - 1] - piecesLeft;
                        String msg = font.wrapString(strings[idx + 181], 220);
                        font.setFrame(0);
                        font.drawMultilineString(g, msg, 120, bannerX - 40 + 20, 3, 0, msg.length());
                        backdrop.drawFrame(g, 0, 120, 0, 0, 0, 0);
                        // A white area 180 high from y 120 is covered in black from y 121, 178
                        // high, which leaves one-pixel lines framing the board.
                        g.setColor(16777215);
                        g.fillRect(0, 120, 240, 180);
                        g.setColor(0);
                        g.fillRect(0, 121, 240, 178);
                        drawMessage2(g);
                        font.setFrame(3);
                        drawSoftKeys(g, 44, 45);
                        font.setFrame(0);
                        break;
                    }
                    case 2:
                        drawOverlay(g);
                        drawTimers(g);
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                drawPlayers(g);
                break;
            case 4:
                paintState2(g);
                break;
            case 5:
                drawResult(g);
                break;
            case 7:
                drawHints(g);
                break;
            case 8:
                drawLabels(g);
                break;
            case 10:
                paintMenu(g);
                break;
            case 11:
                // Step 4 shows the board; all other steps show the stage with its animation.
                if (phase == 4) {
                    if (cheatUsed) {
                        drawGameScreenAlt(g);
                    } else {
                        drawGameScreen(g);
                    }
                } else {
                    drawBoard(g);
                    if (waitingAnim.animation > 11) {
                        backgroundSprite.drawFrame(g, 0, 0, 0, 0, 0, 0);
                    }
                    waitingAnim.setPosition(0, 0);
                    waitingAnim.paint(g);
                }
                // Step 0 fades by fadeAlpha, steps 1 and 2 reveal the round title, and step 4
                // adds the counters.
                if (phase == 0) {
                    fillRecord(fadeAlpha << 24);
                    drawTiledImage(g, 0, 0, 240, 320);
                } else if (phase == 1 || phase == 2) {
                    fillRecord(-1879048192);
                    // The band grows from its centre at y 168; the clip keeps the title inside
                    // the band and is reset to the full 240 by 320 afterwards.
                    drawTiledImage(g, 0, 168 - (panelHeight >> 1), 240, panelHeight);
                    g.setClip(0, 168 - (panelHeight >> 1), 240, panelHeight);
                    font.drawString(g, strings[173 + (levelIndex - 1)], 120, 168, 3);
                    g.setClip(0, 0, 240, 320);
                } else if (phase == 4) {
                    drawBoardOverlay(g);
                }
                // From step 3 on, soft keys replace the blinking strings[59] prompt.
                if (phase >= 3) {
                    drawSoftKeys(g, 44, 46);
                } else if (frameCounter % 10 > 5) {
                    font.drawString(g, strings[59], 120, 284, 3);
                }
                syncAnim();
                break;
            case 12:
                paintScoreEntry(g);
                break;
            case 13:
                drawHighScores(g);
                break;
            default:
                break;
        }
        if (firstFrame && (screenMode == 0 || screenMode == 4 || screenMode == 7 || screenMode == 11
                || screenMode == 3 && cursorStep == 2 && cheatUsed) && textLines != null) {
            paintDialog(g, dialogX2, dialogY2, dialogWidth2, dialogHeight2);
        }
    }

    /**
     * Screen 9 logic: screenMode picks the handler of the phase.
     */
    private void handleOther() {
        switch (screenMode) {
            case 0:
                updateMessagePhase();
                break;
            case 2:
                updateInput();
                break;
            case 3:
                processTick();
                break;
            case 4:
                Tick();
                break;
            case 5:
                handleMenuInput3();
                break;
            case 7:
                updateSubMode();
                break;
            case 8:
                handleInput();
                break;
            case 9:
                runPhase();
                break;
            case 10:
                updateMenu();
                break;
            case 11:
                updateEndPhase();
                break;
            case 12:
                updateScoreEntry();
                break;
            case 13:
                updateCountdown();
                break;
            default:
                break;
        }
    }

    /**
     * Opens the in-game pause menu (phase 5) with the cursor on its first row. The first opening
     * while the dialog is shown hides the dialog and remembers it in animating, which the menu
     * hands back when it closes.
     */
    private void handleInput2() {
        selectedIndex = 0;
        if (firstFrame) {
            animating = true;
            firstFrame = false;
        }
        setPlayer(5);
    }

    /**
     * Ends the opening dialog of a round. Without flagN the board opens (phase 9 with penalty 1
     * when cheatUsed, otherwise phase 2 with the slide off, bannerX 321 and mode 3); with flagN
     * the result dialog opens in phase 4 and the offer is stored in moves.
     */
    private void startOrResume() {
        if (!flagN) {
            firstFrame = false;
            if (cheatUsed) {
                penalty = 1;
                setPlayer(9);
            } else {
                setPlayer(2);
                bonusEnabled = false;
                bannerX = 321;
                mode = 3;
            }
        } else {
            showResultMessage();
            idleTicks = 0;
            focusIndex = -1;
            setPlayer(4);
            moves = computeReward();
            subState = 2;
            hostAnimId = 23;
            waitingAnim.setAnimation(hostAnimId, 1);
            pageStep = 2;
            pageIndex = 0;
        }
    }

    /**
     * Phase 0 of screen 9. phaseFlag 0 waits until audienceAnim finishes, then moves to 2 with the
     * first message: strings[337] with lastText when cheatUsed, otherwise strings[187 +
     * levelOffset] with playerName. Later presses page the messages and step phaseFlag up to 9,
     * after which the round starts.
     */
    private void updateMessagePhase() {
        if (phaseFlag == 0) {
            if (lastMusicSlot != 1) {
                playSound(1);
            }
            audienceAnim.setAnimation(1, 1);
            if (audienceAnim.isFinished()) {
                phaseFlag = 2;
                hostAnimId = 14;
                waitingAnim.reset();
                waitingAnim.setAnimation(hostAnimId, 1);

                String s, s1;
                if (cheatUsed) {
                    s = strings[337];
                } else {
                    s = strings[187 + levelOffset];
                }

                if (cheatUsed) {
                    s1 = replaceAll(s, "$$$", lastText);
                } else {
                    s1 = replaceAll(s, "$$$", playerName);
                }

                showTextDialog(-1, s1, 220, 2);
            }
        } else if (phaseFlag == 1) {
            // fadeAlpha is reduced by 30 a call; once it is below 0 this phase moves to phase 2.
            if ((fadeAlpha -= 30) < 0) {
                phaseFlag = 2;
                hostAnimId = 14;
                waitingAnim.reset();
                waitingAnim.setAnimation(hostAnimId, 1);

                String s1 = strings[187 + levelOffset];

                if (cheatUsed) {
                    s1 = replaceAll(s1, "$$$", lastText);
                } else {
                    s1 = replaceAll(s1, "$$$", playerName);
                }

                showTextDialog(-1, s1, 220, 2);
            }
        }
        else if (isKeyHeld(32768, false)) {
            handleInput2();
        } else if (isKeyHeld(16416, false)) {
            playSfx(11);
            if (pageIndex + pageStep < textLines.length) {
                waitingAnim.reset();
                waitingAnim.setAnimation(hostAnimId, 1);
                pageIndex += pageStep;
            }
            else {
                idleTicks = 0;

                if (cheatUsed) {
                    // With cheatUsed the phases go 2, then 3, then a shuffle that sets 7, then 8,
                    // then 9, and any later phase starts the round.
                    if (phaseFlag == 2) {
                        showTextDialog(338, "", 206, 2);
                        phaseFlag = 3;
                    } else if (phaseFlag == 3) {
                        shuffleBoard();
                        phaseFlag = 7;
                    } else if (phaseFlag == 7) {
                        showTextDialog(339, "", 206, 2);
                        phaseFlag = 8;
                    } else if (phaseFlag == 8) {
                        showTextDialog(340, "", 206, 2);
                        phaseFlag = 9;
                    } else {
                        startNewGame2();
                    }
                    // The animation restarts except just after the shuffle, when phaseFlag is 7,
                    // so the board animation started by shuffleBoard keeps playing.
                    if (phaseFlag != 7 && phaseFlag <= 9) {
                        hostAnimId = 14;
                        waitingAnim.reset();
                        waitingAnim.setAnimation(hostAnimId, 1);
                    }
                } else {
                    if (phaseFlag < 9) {
                        if (phaseFlag == 2) {
                            String s, s1;
                            s = strings[188 + levelOffset];
                            s1 = replaceAll(s, "$$$", playerName);
                            showTextDialog(-1, s1, 220, 2);
                        }
                        else if (phaseFlag == 3) {
                            showTextDialog(189 + levelOffset, "", 206, 2);
                        }
                        else if (phaseFlag == 4) {
                            showTextDialog(190 + levelOffset, "", 206, 2);
                        }
                        else if (phaseFlag == 5) {
                            showTextDialog(191 + levelOffset, "", 206, 2);
                        }
                        else if (phaseFlag == 6) {
                            shuffleBoard();
                        }
                        else if (phaseFlag == 7) {
                            showTextDialog(192 + levelOffset, "", 206, 2);
                        }
                        else if (phaseFlag == 8) {
                            if (cheatUsed) {
                                showTextDialog(340, "", 206, 2);
                            } else {
                                showTextDialog(193 + levelOffset, "", 206, 2);
                            }
                        }

                        // Each press shows the message for the current phase and then increments
                        // it; the shuffle at 6 becomes 7, so the restart is skipped. From phase 9
                        // on, the round starts.
                        if (++phaseFlag != 7) {
                            hostAnimId = 14;
                            waitingAnim.reset();
                            waitingAnim.setAnimation(hostAnimId, 1);
                        }
                    } else {
                        startNewGame2();
                    }
                }
            }
            idleTicks = 0;
        }
        syncAnim();
    }

    /**
     * Resets the round counters, then opens one random case from 0 to 23 (Math.abs of nextInt %
     * 24 lies in that range), shuffles the labels and starts the board animation.
     */
    private static void shuffleBoard() {
        bestOffer = 0;
        hasBonus = false;
        levelIndex = 1;
        piecesLeft = stepTable[0];
        itemCount = 0;
        gridCols = 0;
        idleTicks = 0;
        offerCount = 5;
        int i = Math.abs(random.nextInt() % 24);
        flags[i] = true;
        // The opened case's value is marked in flagTable, which is indexed by value rather than
        // by case.
        flagTable[answerOrder[i]] = true;
        selectedSlot = answerOrder[i];
        cursorOffset = i;
        cursorEnd = i + 1;
        buildGrid();
        // Labels are copied from answerTable, and the opened case's label is swapped with the one
        // at answerSlot.
        System.arraycopy(answerTable, 0, shuffledOrder, 0, shuffledOrder.length);
        int j = shuffledOrder[cursorOffset];
        shuffledOrder[cursorOffset] = shuffledOrder[answerSlot];
        shuffledOrder[answerSlot] = j;
        int k = 0;
        for (int l = 0; l < shuffledOrder.length; l++) {
            if (l == cursorOffset) {
                continue;
            }
            // Random swaps skip cursorOffset on both sides, so the opened case keeps its label; a
            // draw that hits cursorOffset just skips that swap.
            if ((k = Math.abs(random.nextInt() % 24)) == cursorOffset) {
                continue;
            }
            j = shuffledOrder[l];
            shuffledOrder[l] = shuffledOrder[k];
            shuffledOrder[k] = j;
        }

        textLines = null;
        hintIndex = Math.abs(random.nextInt() % 6);
        String s;
        // Inserts the 1-based case number: cursorOffset 5 gives "6".
        s = replaceAll(strings[201], "###", cursorEnd + "");
        showTextDialog(-1, s, 220, 2);
        idleTicks = 0;
        // With cheatUsed the board animation is picked by activePlayer, otherwise by caseMode;
        // the value 1 selects easyList.
        if ((cheatUsed ? activePlayer : caseMode) == 1) {
            easyList.reset();
            easyList.setAnimation(0, 1);
        } else {
            hardList.reset();
            hardList.setAnimation(0, 1);
        }
    }

    /**
     * Phase 9 when cheatUsed, otherwise phase 2, which runs the free-case search in setPlayer.
     * It then loads strings[78] split to width 214, paged two lines at a time from the top.
     */
    private static void startNewGame2() {
        firstFrame = false;
        subState = 1;
        if (cheatUsed) {
            setPlayer(9);
        } else {
            setPlayer(2);
        }
        pageStep = 2;
        pageIndex = 0;
        textLines = bannerSprite2.wrapLines(strings[78], 214);
        bonusEnabled = false;
        bannerX = 321;
        mode = 3;
    }

    /**
     * Phase 11 of screen 9, the end of a round: the fade, the band with the round title, then the
     * closing messages and finishGame.
     */
    private static void updateEndPhase() {
        // Step 0 lowers fadeAlpha by 30 per call until it goes below zero, then starts music 5.
        if (phase == 0) {
            if ((fadeAlpha -= 30) < 0) {
                panelHeight = 0;
                phase = 1;
                playSound(5);
            }
        } else if (phase == 1) {
            // panelHeight grows by 8 per call up to 78. Any key moves on to step 2.
            if ((panelHeight += 8) >= 78) {
                panelHeight = 78;
            }
            if (isKeyHeld(-1, false)) {
                phase = 2;
            }
        } else if (phase == 2) {
            // Once panelHeight falls below zero, strings[218] is shown with ### replaced by
            // strings[231 + levelIndex - 2]; for example, levelIndex 2 uses strings[231].
            if ((panelHeight -= 8) < 0) {
                phase = 3;
                String s, s1;
                idleTicks = 0;
                hostAnimId = 14;
                waitingAnim.reset();
                waitingAnim.setAnimation(hostAnimId, 1);
                s = strings[218];
                s1 = replaceAll(s, "###", strings[231 + (levelIndex - 2)]);
                showTextDialog(-1, s1, 206, 2);
            }
        } else if (phase == 3) {
            if (isKeyHeld(16416, false)) {
                playSfx(11);
                idleTicks = 0;
                if (pageIndex + pageStep < textLines.length) {
                    waitingAnim.reset();
                    waitingAnim.setAnimation(hostAnimId, 1);
                    pageIndex += pageStep;
                } else if (levelIndex > 1) {
                    phase = 5;
                    hostAnimId = 14;
                    waitingAnim.reset();
                    waitingAnim.setAnimation(hostAnimId, 1);
                    if (cheatUsed) {
                        showTextDialog(340 + (levelIndex - 1), "", 206, 2);
                    } else {
                        showTextDialog(220, "", 206, 2);
                    }
                } else {
                    phase = 4;
                    if (caseMode == 1) {
                        easyList.reset();
                        easyList.setAnimation(0, 1);
                    } else {
                        hardList.reset();
                        hardList.setAnimation(0, 1);
                    }
                    hintIndex = Math.abs(random.nextInt() % 4);
                    showTextDialog(-1, replaceAll(strings[201 + hintIndex], "###", "" + cursorEnd), 206, 2);
                }
            }
        } else if (phase == 4) {
            if (isKeyHeld(16416, false)) {
                playSfx(11);
                idleTicks = 0;
                if (pageIndex + pageStep < textLines.length) {
                    // In step 4, each new page also restarts the board animation.
                    if (caseMode == 1) {
                        easyList.reset();
                        easyList.setAnimation(0, 1);
                    } else {
                        hardList.reset();
                        hardList.setAnimation(0, 1);
                    }
                    pageIndex += pageStep;
                } else {
                    phase = 5;
                    hostAnimId = 14;
                    waitingAnim.reset();
                    waitingAnim.setAnimation(hostAnimId, 1);
                    if (cheatUsed) {
                        showTextDialog(340 + (levelIndex - 1), "", 206, 2);
                    } else {
                        showTextDialog(220, "", 206, 2);
                    }
                }
            }
        } else if (phase == 5 && isKeyHeld(16416, false)) {
            playSfx(11);
            idleTicks = 0;
            if (pageIndex + pageStep < textLines.length) {
                waitingAnim.reset();
                waitingAnim.setAnimation(hostAnimId, 1);
                pageIndex += pageStep;
            } else {
                // After the closing pages, the dialog lines are dropped and the next round is
                // set up.
                textLines = null;
                finishGame();
            }
        }
        // From step 3 on, key 32768 pauses into phase 5 with the cursor reset.
        if (phase >= 3 && isKeyHeld(32768, false)) {
            selectedIndex = 0;
            setPlayer(5);
        }
    }

    /**
     * Phase 2 of screen 9, the case grid. In mode 1 the arrows move the cursor with wrap-around,
     * skipping opened cases, and the soft keys pick a case, pause or go back to phase 3. Mode 3
     * moves on to mode 2 (the slide) when bonusEnabled is set, or back to mode 1 otherwise. The
     * free list is rebuilt at the end of every call.
     */
    private void updateInput() {
        switch (mode) {
            case 1:
                if (moveGridCursor()) {
                    break;
                }

                // With the player's case set, the case under the cursor is stored in focusIndex
                // and mode 3 runs on the next call with bonusEnabled on. Without one, the case is
                // opened at once and the audio stops instead.
                if (isKeyHeld(16416, false)) {
                    if (selectedSlot != -1) {
                        finished = true;
                        idleTicks = 0;
                        bonusEnabled = true;
                        mode = 3;
                        cursorStep = 1;
                        focusIndex = answerOrder[grid[gridRow][gridCol] - 1];
                        break;
                    }

                    selectTile();
                    dirty = true;
                    firstFrame = true;
                    stopAllAudio();
                    break;
                }

                if (isKeyHeld(32768, false)) {
                    handleInput2();
                    break;
                }

                if (isKeyHeld(65536, false)) {
                    focusIndex = -1;
                    idleTicks = 0;
                    setPlayer(3);
                    cursorStep = 1;
                    focusIndex = -1;
                }
                break;
            // bonusEnabled leads to resetSlide and mode 2; without it, control returns to the
            // cursor with bannerX 120.
            case 3:
                if (bonusEnabled) {
                    resetSlide();
                    mode = 2;
                    break;
                }

                bannerX = 120;
                mode = 1;
                break;
            default:
                break;
        }

        refreshState();
    }

    /**
     * Screen 30 painter: the title and the two totals, then the seven-slot carousel laid out by
     * initLayout, then the centre slot's price and count, the caption panel, the arrows, the
     * marquee and the soft keys. Slots are painted from both ends toward offsetIndex, so slots
     * nearer the centre cover farther ones and the centre covers all of them.
     */
    private static void paintSelection(Graphics graphics) {
        drawBackground(graphics);
        font.setFrame(1);
        font.drawString(graphics, strings[535], 120, 10, 3);
        font.setFrame(0);
        font.setFrame(3);
        String scoreLabel = new StringBuffer().append(strings[312]).append(" : ").toString();
        font.drawString(graphics, scoreLabel, 20, 20, 20);
        font.setFrame(0);
        String scoreText = groupDigitsWithSuffix(new StringBuffer().append("").append(bestScore3).toString());
        font.setFrame(3);
        font.drawString(graphics, scoreText, 220, 20, 24);
        font.setFrame(0);
        font.setFrame(3);
        String timeLabel = new StringBuffer().append(strings[313]).append(" : ").toString();
        font.drawString(graphics, timeLabel, 20, 35, 20);
        font.setFrame(0);
        String timeText = groupDigitsWithSuffix(new StringBuffer().append("").append(totalScore).toString());
        font.setFrame(3);
        font.drawString(graphics, timeText, 220, 35, 24);
        font.setFrame(0);

        for (int slot = 0; slot < offsetIndex; slot++) {
            int spriteIndex, frame;
            // A slot is drawn locked when bestScore3 is below its threshold and nothing of it is
            // bought; it then uses the last pair of spriteMap.
            if (bestScore3 < scoreThresholds[slotIds[slot]]
                    && bitFlags[slotIds[slot]] <= 0) {
                spriteIndex = spriteMap[20];
                frame = spriteMap[21];
            } else {
                spriteIndex = spriteMap[(slotIds[slot] << 1) + 0];
                frame = spriteMap[(slotIds[slot] << 1) + 1];
            }
            bnSprites[spriteIndex].drawModuleAnchored(graphics, frame, 0, currentX[slot], currentY[slot], 0, 0, 0);
        }

        // Right-hand slots are painted from slot 6 inward, and offsetIndex itself is left for the
        // end.
        for (int slot = 6; slot > offsetIndex; slot--) {
            int spriteIndex, frame;
            if (bestScore3 < scoreThresholds[slotIds[slot]]
                    && bitFlags[slotIds[slot]] <= 0) {
                spriteIndex = spriteMap[20];
                frame = spriteMap[21];
            } else {
                spriteIndex = spriteMap[(slotIds[slot] << 1) + 0];
                frame = spriteMap[(slotIds[slot] << 1) + 1];
            }
            bnSprites[spriteIndex].drawModuleAnchored(graphics, frame, 0, currentX[slot], currentY[slot], 0, 0, 0);
        }

        int spriteIndex, frame;
        if (bestScore3 < scoreThresholds[slotIds[offsetIndex]]
                && bitFlags[slotIds[offsetIndex]] <= 0) {
            spriteIndex = spriteMap[20];
            frame = spriteMap[21];
        } else {
            spriteIndex = spriteMap[(slotIds[offsetIndex] << 1) + 0];
            frame = spriteMap[(slotIds[offsetIndex] << 1) + 1];
        }
        bnSprites[spriteIndex].drawModuleAnchored(graphics, frame, 0, currentX[offsetIndex], currentY[offsetIndex], 0, 0, 0);

        font.setFrame(3);
        font.drawString(graphics, groupDigitsWithSuffix(new StringBuffer().append("").append(itemLevels[offsetIndex]).toString()), 120, 248, 3);
        // The count is looked up through (rotation + 3) % 10, not through slotIds; with rotation 8
        // it reads bitFlags[1].
        if (bitFlags[(rotation + 3) % digitIndices.length] > 0) {
            font.drawString(graphics,
                    new StringBuffer().append("X").append(bitFlags[(rotation + 3) % digitIndices.length])
                            .toString(),
                    190, 248, 3);
        }
        font.setFrame(0);

        // The caption panel is sized from entry 13 of frameSprite, and the caption text is
        // centred vertically at 260 plus half its height.
        int barWidth = frameSprite.getAnchorX(frameSprite.getModuleIndex(13, 0));
        int barHeight = frameSprite.getAnchorY(frameSprite.getModuleIndex(13, 0));
        drawButtons(graphics, 260, barWidth, barHeight);
        frameSprite.drawModuleAnchored(graphics, 13, 0, 120, 260, 0, 0, 0);
        font.drawString(graphics, strings[slotTexts[offsetIndex]], 120, 260 + (barHeight >> 1), 3);

        int rightWidth = frameSprite.getAnchorX(frameSprite.getModuleIndex(10, 0));
        frameSprite.drawModuleAnchored(graphics, 9, 0, 20, 170, 0, 0, 0);
        // Entry 10 is placed its own width to the left of x 220, matching entry 9, which starts
        // at x 20.
        frameSprite.drawModuleAnchored(graphics, 10, 0, 220 - rightWidth, 170, 0, 0, 0);
        bannerSprite2.setFrame(1);

        String marquee;
        // Uses the same lock test as the carousel: a locked centre slot shows text key 10, and an
        // unlocked one shows the key picked by rotation.
        if (bestScore3 < scoreThresholds[slotIds[offsetIndex]]
                && bitFlags[slotIds[offsetIndex]] <= 0) {
            marquee = strings[textKeys[10]];
        } else {
            marquee = strings[textKeys[(rotation + 3) % digitIndices.length]];
        }
        int marqueeWidth = bannerSprite2.measureWidth(marquee);
        scrollOffset2 -= scrollSpeed;
        // The text restarts at the right edge only once it is fully past the left edge.
        if (scrollOffset2 < -marqueeWidth) {
            scrollOffset2 = 240;
        }
        bannerSprite2.drawString(graphics, marquee, scrollOffset2, 297, 6);
        bannerSprite2.setFrame(0);

        font.setFrame(3);
        // Soft key 171 is offered only when the slots are in place and bestScore3 covers the
        // centre slot's price; otherwise 46 is drawn.
        if (scrollOffset == 0 && bestScore3 >= itemLevels[3]) {
            drawSoftKeys(graphics, 171, 41);
        } else {
            drawSoftKeys(graphics, 46, 41);
        }
        font.setFrame(0);
    }

    /**
     * Screen 30 input: left and right turn the carousel opposite ways, changing rotation and
     * offsetIndex together and starting a four-frame shift. Confirm opens dialog 172, returning
     * to this screen, only when no shift is running and bestScore3 covers the centre slot's
     * price; back goes to screen 29.
     */
    private void handleSlotInput() {
        if (isKeyHeld(4112, false)) {
            // scrollOffset is set to 4 and decremented at the end of this same frame, so the next
            // three frames ignore shifts and the fourth accepts one.
            if (scrollOffset == 0) {
                scrollOffset = 4;
                // offsetIndex wraps to 3 on either side, not to the opposite end.
                ++offsetIndex;
                if (offsetIndex >= 7) {
                    offsetIndex = 3;
                }
                --rotation;
                clearBoard();
                shiftSlots(false);
            }
            playSfx(23);
        }
        else if (isKeyHeld(8256, false)) {
            if (scrollOffset == 0) {
                scrollOffset = 4;
                --offsetIndex;
                if (offsetIndex < 0) {
                    offsetIndex = 3;
                }
                ++rotation;
                clearBoard();
                shiftSlots(true);
            }
            playSfx(23);
        }
        else if (isKeyHeld(49184, false)) {
            if (scrollOffset == 0 && bestScore3 >= itemLevels[3]) {
                pushScreen(screenState, 172);
                playSfx(24);
            }
        }
        else if (isKeyHeld(65536, false)) {
            setScreen(29);
            playSfx(25);
        }
        // interpolateSlots runs every frame, including frames with no input.
        interpolateSlots();
        // Counts the shift down and keeps it from going below 0.
        --scrollOffset;
        if (scrollOffset <= 0) {
            scrollOffset = 0;
        }
    }

    /**
     * Wraps rotation by one step at either end (-1 becomes 9, 10 becomes 0), then fills the seven
     * slots from consecutive table entries starting at rotation, wrapping past the end.
     */
    private static void clearBoard() {
        if (rotation < 0) {
            rotation = digitIndices.length - 1;
        }
        if (rotation >= digitIndices.length) {
            rotation = 0;
        }
        int n = rotation;
        for (int i = 0; i < 7; ++i) {
            if (n >= digitIndices.length) {
                n = 0;
            }
            slotIds[i] = digitIndices[n];
            itemLevels[i] = scoreThresholds[n];
            slotTexts[i] = colorTable[n];
            ++n;
        }
    }

    // Moves the slots toward their rest positions: scrollOffset 4 computes the step, 0 snaps them
    // into place.
    private static void interpolateSlots() {
        // Only slot 3's x position is checked. Once the centre reaches its rest x, no slot is
        // moved further.
        if (currentX[3] == rowX2[3])
            return;
        if (scrollOffset == 4) {
            for (int i = 0; i < 7; i++) {
                stepX[i] = (rowX2[i] - currentX[i]) / 4;
                stepY[i] = (colY[i] - currentY[i]) / 4;
            }
        } else if (scrollOffset == 0) {
            for (int i = 0; i < 7; i++) {
                currentX[i] = rowX2[i];
                currentY[i] = colY[i];
            }
            offsetIndex = 3;
            return;
        } else {
            // In every other scrollOffset the stored step is added once per call, with no
            // clamping at the rest position.
            for (int i = 0; i < 7; i++) {
                currentX[i] += stepX[i];
                currentY[i] += stepY[i];
            }
        }
    }

    /**
     * Copies drawn positions one slot along without touching the rest positions. Forward runs
     * upward, so each slot reads its right neighbour before that neighbour is overwritten, and
     * slot 6 keeps its own position. Backward runs downward, and slot 0 keeps its own.
     */
    private static void shiftSlots(boolean forward) {
        if (forward) {
            for (int i = 0; i < 7; i++) {
                if (i != 6) {
                    currentX[i] = currentX[i + 1];
                    currentY[i] = currentY[i + 1];
                }
            }
        } else {
            for (int i = 6; i >= 0; i--) {
                if (i != 0) {
                    currentX[i] = currentX[i - 1];
                    currentY[i] = currentY[i - 1];
                }
            }
        }
    }

    // Counts cells whose flag is clear; the held case is flagged, so it is not counted.
    private static int countFreeTiles() {
        int k = 0;
        for (int i = 23; i >= 0; i--) {
            if (!flags[i]) {
                k++;
            }
        }
        return k;
    }

    // Numbers the grid cells in order, skipping the slot holding the current card.
    private static void buildGrid() {
        int value = 1;

        for (int row = 0; row < grid.length; ++row) {
            for (int col = 0; col < grid[row].length; ++col) {
                if (selectedSlot == answerOrder[value - 1]) {
                    ++value;
                }

                grid[row][col] = value;
                if (selectedSlot != answerOrder[value - 1]) {
                    ++value;
                }
            }
        }
    }

    /**
     * Gathers every slot that is not revealed and does not hold selectedSlot, in ascending slot
     * order, and stores their count in cellWidth2.
     */
    private void refreshState() {
        int count = 0;

        for (int i = 0; i < 24; ++i) {
            if (!flags[i] && answerOrder[i] != selectedSlot) {
                freeTiles[count] = i;
                ++count;
            }
        }

        cellWidth2 = count;
    }

    /**
     * Fills answerOrder with a random order of 0..23 (repeats are drawn again) and clears flags and
     * flagTable.
     */
    private void shuffleTiles() {
        cursorEnd = -1;
        int count = 0;
        int first = Math.abs(random.nextInt() % 24);
        answerOrder[0] = first;
        flags[0] = false;
        flagTable[0] = false;
        ++count;
        boolean done = false;

        while (!done) {
            boolean unique = true;
            int candidate = Math.abs(random.nextInt() % 24);

            for (int k = 0; k < count; ++k) {
                if (answerOrder[k] == candidate) {
                    unique = false;
                    break;
                }
            }

            if (unique) {
                answerOrder[count] = candidate;
                flags[count] = false;
                flagTable[count] = false;
                if (++count > 23) {
                    done = true;
                }
            }
        }

        refreshState();
    }

    // Marks up to n cells (other than the held one) as revealed, scanning values from either end.
    // Used by the autoSolve/autoSolveAll/autoFinish cheats.
    private static void hideCells(int n, boolean ascending) {
        if (ascending) {
            for (int i = 0; i < 24 && n > 0; ++i) {
                if (i != selectedSlot && !flagTable[i]) {
                    int slot;
                    for (slot = 0; slot < 24 && answerOrder[slot] != i; ++slot) {
                    }

                    flags[slot] = true;
                    flagTable[i] = true;
                    --n;
                }
            }
        } else {
            for (int i = 23; i >= 0 && n > 0; --i) {
                if (i != selectedSlot && !flagTable[i]) {
                    int slot;
                    for (slot = 0; slot < 24 && answerOrder[slot] != i; ++slot) {
                    }

                    flags[slot] = true;
                    flagTable[i] = true;
                    --n;
                }
            }
        }
    }

    /**
     * Marks the cursor cell as revealed and counts down piecesLeft. Values 0, 1, 22 and 23 open
     * state 4 with subState 10 and a message; any other value starts the reveal in state 3 with
     * cursorStep 2.
     */
    private void selectTile() {
        idleTicks = 0;
        dropCounter = 0;
        flags[grid[gridRow][gridCol] - 1] = true;
        flagTable[answerOrder[grid[gridRow][gridCol] - 1]] = true;

        if (autoSolve) {
            hideCells(piecesLeft - 1, true);
            piecesLeft = 1;
        } else if (autoSolveAll || autoFinish) {
            int fd = 0;
            for (int g = levelIndex; g < stepTable.length; g++) {
                fd += stepTable[g];
            }
            // fd counts every card still due from the current round onward; levelIndex then
            // jumps to the last index, so the decrement below loads stepTable[8] = 1.
            final int skip = fd + piecesLeft - 1 - 1;
            if (autoSolveAll) {
                hideCells(skip, true);
            } else {
                hideCells(skip, false);
            }
            piecesLeft = 1;
            levelIndex = stepTable.length - 1;
        }

        pageStep = 2;
        pageIndex = 0;

        if (levelIndex < stepTable.length) {
            if (--piecesLeft < 1) {
                piecesLeft = stepTable[levelIndex];
                levelIndex += 1;
                flagN = true;
            } else {
                flagN = false;
                message = strings[80] + " " + piecesLeft + strings[(piecesLeft > 1 ? 81 : 82)];
                hintTimer2 = font.measureWidth(message);
            }

            final int cardValue = answerOrder[grid[gridRow][gridCol] - 1];
            tileValue = levelScores2[cardValue];

            if (cardValue == 0 || cardValue == 1 || cardValue == 22 || cardValue == 23) {
                int textId = 0;
                setPlayer(4);
                subState = 10;
                if (cardValue >= 22) {
                    hostAnimId = 20;
                    textId = 206 + Math.abs(random.nextInt() % 2);
                } else if (cardValue == 0 || cardValue == 1) {
                    hostAnimId = 18;
                    textId = 209 + Math.abs(random.nextInt() % 2);
                }

                final String menuText = "" + tileValue;
                String shown;
                // "***" is replaced by the amount; value 0 is wrapped as "0,0...}" and value 1
                // uses its prize name, as the board shows it, instead of a number.
                if (cardValue == 0) {
                    shown = "0,0" + menuText + "}";
                } else {
                    shown = groupDigitsWithSuffix(menuText);
                }

                final String baseText = strings[textId];
                String messageText;
                if (cardValue == 1) {
                    messageText = replaceAll(baseText, "***", strings[455 + bonusIndex]);
                } else {
                    messageText = replaceAll(baseText, "***", shown);
                }
                showTextDialog(-1, messageText, 216, 2);
                firstFrame = false;
                waitingAnim.reset();
                waitingAnim.setAnimation(hostAnimId, 1);
            } else {
                cells[0].setAnimation(0, 1);
                cursorStep = 2;
                setPlayer(3);
            }
        }
    }

    // Draws the 24-card grid with the cursor, the card name and the "free / 24" line.
    private void drawMessage2(Graphics graphics) {
        // Module 0 sets the cell size and module 50 the size of the cursor frame.
        int tileW = hudSprite.getAnchorX(hudSprite.getModuleIndex(0, 0));
        int tileH = hudSprite.getAnchorY(hudSprite.getModuleIndex(0, 0));
        int selW = hudSprite.getAnchorX(hudSprite.getModuleIndex(50, 0));
        int selH = hudSprite.getAnchorY(hudSprite.getModuleIndex(50, 0));

        for (int row = 0; row < grid.length; ++row) {
            int rowY = 150 + row * (tileH + 8);
            // The shift binds after the subtraction, which centres the row.
            int startX = 240 - ((tileW + 10) * grid[row].length - 10) >> 1;

            for (int col = 0; col < grid[row].length; ++col) {
                int cellX = startX + col * (tileW + 10);
                // Revealed cells and the held card's cell get the backing plus a face module
                // from 74; other cells a module from 0, except the cursor cell, drawn afterwards.
                if (flags[grid[row][col] - 1] || selectedSlot == answerOrder[grid[row][col] - 1]) {
                    hudSprite.drawModuleAnchored(graphics, 98, 0, cellX, rowY, 0, 0, 0);
                    hudSprite.drawModuleAnchored(graphics, 74 + (grid[row][col] - 1), 0, cellX, rowY, 0, 0, 0);
                } else if (row != gridRow || col != gridCol) {
                    hudSprite.drawModuleAnchored(graphics, 98, 0, cellX, rowY, 0, 0, 0);
                    hudSprite.drawModuleAnchored(graphics, 0 + (grid[row][col] - 1), 0, cellX, rowY, 0, 0, 0);
                }
            }
        }

        // The cursor frame (from 50) is shifted 4 left and 6 up, and cursorSprite2 is centred on it.
        int selX = (240 - ((tileW + 10) * grid[gridRow].length - 10) >> 1) + gridCol * (tileW + 10) - 4;
        int selY = 150 + gridRow * (tileH + 8) - 6;
        hudSprite.drawModuleAnchored(graphics, 50 + (grid[gridRow][gridCol] - 1), 0, selX, selY, 0, 0, 0);
        cursorSprite2.setPosition(selX + (selW >> 1), selY + (selH >> 1));
        cursorSprite2.paint(graphics);
        font.setFrame(3);
        if (mode == 1) {
            font.drawString(graphics, strings[shuffledOrder[grid[gridRow][gridCol] - 1]], 120, 135, 3);
        }

        String scoreLine = new StringBuffer().append(cellWidth2).append(" / ").append(24).toString();
        // The count line's y is bannerX + 185, so bannerX 120 puts it at 305.
        font.drawString(graphics, scoreLine, 120, bannerX + 180 + 5, 1);
        font.setFrame(0);
    }

    /**
     * State 5 after a confirm (idleTicks is 21 on entry): pages on, or shows the next of the
     * counterValue extra messages, or ends: hard mode goes to state 10 with a fresh bet entry,
     * otherwise subState 4 with sequence 29.
     */
    private void checkTimeout() {
        if (pageIndex + pageStep < textLines.length) {
            if (idleTicks > 20) {
                pageIndex += pageStep;
                idleTicks = 0;
                hostAnimId = 28;
                waitingAnim.reset();
                waitingAnim.setAnimation(hostAnimId, 1);
                pageStep = 1;
                firstFrame = true;
            }
        } else if (--counterValue > 0 && !cheatUsed) {
            showTextDialog(++dialogText, "", 220, 2);
            hostAnimId = 28;
            waitingAnim.reset();
            waitingAnim.setAnimation(hostAnimId, 1);
        } else if (idleTicks > 20) {
            if (cheatUsed) {
                setPlayer(10);
                selectedIndex = 0;
                menuCursor2 = 6;
                menuCursor = 1;
                firstFrame = false;
                resetBets();
            } else {
                idleTicks = 0;
                subState = 4;
                hostAnimId = 29;
                waitingAnim.setAnimation(hostAnimId, 1);
            }
        }
    }

    // Starts cursorSprite2 only on the first tick at which both button animations have ended.
    private static void checkSliderDone() {
        if (leftButtonAnim.isFinished() && rightButtonAnim.isFinished() && !roundOver) {
            roundOver = true;
            cursorSprite2.setAnimation(0, 0);
        }
    }

    /**
     * Left/right toggles the chosen side, 65536 goes back to state 3, 32768 opens the pause menu,
     * 16416 starts a slide; later calls move the chosen board 6 pixels until it is off screen.
     * Left then shows a remark (subState 8), right takes the offer (currentScore = moves, hasBonus).
     * Keys other than pause are ignored while paused2 (sliding).
     */
    private void handleSlideInput() {
        if ((isKeyHeld(4112, false) || isKeyHeld(8256, false)) && !paused2) {
            if (attractPlayerSide = !attractPlayerSide) {
                leftButtonAnim.setAnimation(0, 1);
                rightButtonAnim.setAnimation(2, 1);
                cursorSprite2.setPosition(194 - barFont.getAnchorX(barFont.getModuleIndex(0, 0)), 205);
            } else {
                leftButtonAnim.setAnimation(3, 1);
                rightButtonAnim.setAnimation(1, 1);
                cursorSprite2.setPosition(46, 205);
            }

            roundOver = false;
            playSfx(23);
            return;
        }

        if (isKeyHeld(65536, false) && !paused2) {
            idleTicks = 0;
            setPlayer(3);
            mode = 1;
            cursorStep = 1;
            return;
        }

        if (isKeyHeld(32768, false)) {
            handleInput2();
            return;
        }

        if (isKeyHeld(16416, false) && !paused2) {
            playSfx(12);
            slideSpeed = 0;
            paused2 = true;
            return;
        }

        // The left board slides off to the left until slideSpeed exceeds the width of module 4;
        // the right board slides right from 240 minus the width of module 6 until it passes 240.
        if (paused2) {
            int moved;
            if (attractPlayerSide) {
                moved = (slideSpeed += 6) > digitFont.getAnchorX(digitFont.getModuleIndex(4, 0)) ? 1 : 0;
                leftButtonAnim.setPosition(0 - slideSpeed, 200);
            } else {
                slideSpeed += 6;
                int target;
                moved = (target = 240 - digitFont.getAnchorX(digitFont.getModuleIndex(6, 0)) + slideSpeed) > 240 ? 1 : 0;
                rightButtonAnim.setPosition(target, 200);
            }

            if (moved != 0) {
                paused2 = false;
                leftButtonAnim.setPosition(0, 200);
                rightButtonAnim.setPosition(240 - digitFont.getAnchorX(digitFont.getModuleIndex(6, 0)), 200);
                difficulty = 0;
                if (attractPlayerSide) {
                    idleTicks = 0;
                    subState = 8;
                    hostAnimId = 14;
                    waitingAnim.reset();
                    waitingAnim.setAnimation(hostAnimId, 1);
                    idleTicks = 0;
                    dirty = true;
                    showTextDialog(-1, randomTitle(), 220, 2);
                } else {
                    currentScore = moves;
                    hasBonus = true;
                    idleTicks = 0;
                    subState = 1;
                    finished = true;
                    hostAnimId = 14;
                    waitingAnim.reset();
                    waitingAnim.setAnimation(hostAnimId, 1);
                    subState = 8;
                    idleTicks = 0;
                    dirty = true;
                    showTextDialog(-1, randomTitle() + " " + strings[134], 220, 2);
                }
            }
        }
    }

    /**
     * Same keys and slide as handleSlideInput (65536 also sets dirty and clears firstFrame). A
     * finished slide acts only at levelIndex 4: right goes to state 8 (lineStep 3 in hard mode),
     * left to state 4 with strings[84].
     */
    private void handleMenuInput() {
        if ((isKeyHeld(4112, false) || isKeyHeld(8256, false)) && !paused2) {
            if (attractPlayerSide = !attractPlayerSide) {
                leftButtonAnim.setAnimation(0, 1);
                rightButtonAnim.setAnimation(2, 1);
                cursorSprite2.setPosition(194 - barFont.getAnchorX(barFont.getModuleIndex(0, 0)), 205);
            } else {
                leftButtonAnim.setAnimation(3, 1);
                rightButtonAnim.setAnimation(1, 1);
                cursorSprite2.setPosition(46, 205);
            }

            roundOver = false;
            playSfx(23);
            return;
        }

        if (isKeyHeld(65536, false) && !paused2) {
            idleTicks = 0;
            mode = 1;
            setPlayer(3);
            cursorStep = 1;
            dirty = true;
            firstFrame = false;
            return;
        }

        if (isKeyHeld(32768, false)) {
            handleInput2();
            return;
        }

        if (isKeyHeld(16416, false) && !paused2) {
            paused2 = true;
            slideSpeed = 0;
            playSfx(12);
            return;
        }

        if (paused2) {
            int moved;
            if (attractPlayerSide) {
                moved = (slideSpeed += 6) > digitFont.getAnchorX(digitFont.getModuleIndex(4, 0)) ? 1 : 0;
                leftButtonAnim.setPosition(0 - slideSpeed, 200);
            } else {
                slideSpeed += 6;
                int target;
                moved = (target = 240 - digitFont.getAnchorX(digitFont.getModuleIndex(6, 0)) + slideSpeed) > 240 ? 1 : 0;
                rightButtonAnim.setPosition(target, 200);
            }

            if (moved != 0) {
                paused2 = false;
                leftButtonAnim.setPosition(0, 200);
                rightButtonAnim.setPosition(240 - digitFont.getAnchorX(digitFont.getModuleIndex(6, 0)), 200);
                switch (levelIndex) {
                    case 4:
                        if (!attractPlayerSide) {
                            bannerX = 120;
                            if (cheatUsed) {
                                lineStep = 3;
                            } else {
                                lineStep = 1;
                            }

                            setPlayer(8);
                        } else {
                            setPlayer(4);
                            subState = 11;
                            waitingAnim.reset();
                            hostAnimId = 14;
                            waitingAnim.setAnimation(hostAnimId, 1);
                            showTextDialog(-1, strings[84], 220, 2);
                        }
                }
            }
        }
    }

    /**
     * Stores the int low byte first at offset and returns the offset just past it; 0x12345678
     * becomes bytes 78 56 34 12. No bounds check is made, so the caller sizes the array.
     */
    private static int writeInt(byte[] data, int offset, int value) {
        data[offset++] = (byte) value;
        data[offset++] = (byte) (value >>> 8);
        data[offset++] = (byte) (value >>> 16);
        data[offset++] = (byte) (value >>> 24);
        return offset;
    }

    /**
     * Same layout over eight bytes, lowest first, returning offset + 8.
     */
    private static int writeLong(byte[] data, int offset, long value) {
        data[offset++] = (byte) (value & 0xFF);
        data[offset++] = (byte) ((value >>> 8) & 0xFF);
        data[offset++] = (byte) ((value >>> 16) & 0xFF);
        data[offset++] = (byte) ((value >>> 24) & 0xFF);
        data[offset++] = (byte) ((value >>> 32) & 0xFF);
        data[offset++] = (byte) ((value >>> 40) & 0xFF);
        data[offset++] = (byte) ((value >>> 48) & 0xFF);
        data[offset++] = (byte) ((value >>> 56) & 0xFF);
        return offset;
    }

    /**
     * Reverses writeInt without moving the caller's offset, which is why callers add 4 themselves;
     * masking with 0xFF stops a byte such as 0x80 from sign-extending into the higher bits.
     */
    private static int readInt(byte[] data, int offset) {
        return (data[offset++] & 0xFF) | ((data[offset++] & 0xFF) << 8)
                | ((data[offset++] & 0xFF) << 16)
                | ((data[offset] & 0xFF) << 24);
    }

    /**
     * Reverses writeLong; each byte is widened to long before shifting, since an int shift by 32
     * or more would wrap the shift distance and land in the wrong bits.
     */
    private static long readLong(byte[] data, int offset) {
        return (long) (data[offset++] & 0xFF)
                | ((long) (data[offset++] & 0xFF) << 8)
                | ((long) (data[offset++] & 0xFF) << 16)
                | ((long) (data[offset++] & 0xFF) << 24)
                | ((long) (data[offset++] & 0xFF) << 32)
                | ((long) (data[offset++] & 0xFF) << 40)
                | ((long) (data[offset++] & 0xFF) << 48)
                | ((long) (data[offset] & 0xFF) << 56);
    }

    // Saves or loads the main save record; the layout is the same in both directions
    private static void transferRecords(boolean isSaving) {
        byte[] recordData;

        // Order: four flag bytes, 20 ints, bestScore3 and twelve more counters, bitFlags, caseMode,
        // five config bytes, 20 + 20 + 60 ints, slotCountX, a two-byte name length and the name.
        // The fixed part is 560 bytes plus bitFlags.length plus the name, and totalSize must be
        // at least that. Only the store's first record is used.
        try {
            recordStore = RecordStore.openRecordStore("APOAL", true);
            RecordEnumeration records = recordStore.enumerateRecords(null, null, false);

            if (isSaving) {
                int offset = 0;
                // pendingCount is refreshed from savedName before writing, so the stored length
                // matches the name copied below.
                pendingCount = savedName.length();
                byte[] buffer = new byte[totalSize];
                // Each flag is stored as one byte, 1 or 0; loading treats any non-zero byte as
                // true.
                offset++;
                buffer[offset - 1] = (byte) (nameEntered ? 1 : 0);
                offset++;
                buffer[offset - 1] = (byte) (initialized ? 1 : 0);
                offset++;
                buffer[offset - 1] = (byte) (keyReady ? 1 : 0);
                offset++;
                buffer[offset - 1] = (byte) (allCleared ? 1 : 0);

                for (int i = 0; i < 20; i++) {
                    offset = writeInt(buffer, offset, clearedLevels[i]);
                }

                offset = writeLong(buffer, offset, bestScore3);
                offset = writeInt(buffer, offset, bestScore);
                offset = writeInt(buffer, offset, comboCount);
                offset = writeInt(buffer, offset, comboMax);
                offset = writeInt(buffer, offset, highB);
                offset = writeInt(buffer, offset, lowB);
                offset = writeLong(buffer, offset, bestScoreLow);
                offset = writeInt(buffer, offset, bestScoreRemainder);
                offset = writeInt(buffer, offset, bonusA);
                offset = writeInt(buffer, offset, bonusB);
                offset = writeInt(buffer, offset, highD);
                offset = writeInt(buffer, offset, lowD);
                offset = writeLong(buffer, offset, totalScore);

                for (int i = 0; i < bitFlags.length; i++) {
                    buffer[offset++] = bitFlags[i];
                }

                buffer[offset++] = (byte) caseMode;

                for (int i = 0; i < 5; i++) {
                    buffer[offset++] = flagBytes[i];
                }

                for (int i = 0; i < 20; i++) {
                    offset = writeInt(buffer, offset, recordsA[i]);
                }

                for (int i = 0; i < 20; i++) {
                    offset = writeInt(buffer, offset, recordsB[i]);
                }

                for (int i = 0; i < 60; i++) {
                    offset = writeInt(buffer, offset, levelScores[i]);
                }

                offset = writeInt(buffer, offset, slotCountX);
                // Name length as two little-endian bytes, then the name bytes
                buffer[offset++] = (byte) pendingCount;
                buffer[offset++] = (byte) (pendingCount >>> 8);
                byte[] nameBytes = savedName.getBytes();

                for (int i = 0; i < savedName.length(); i++) {
                    buffer[offset++] = nameBytes[i];
                }

                // The first existing record is overwritten in place; a new one is added only when
                // the store is empty.
                if (records.hasNextElement()) {
                    int id = records.nextRecordId();
                    recordStore.setRecord(id, buffer, 0, buffer.length);
                } else {
                    recordStore.addRecord(buffer, 0, buffer.length);
                }
            } else {
                // With no record nothing is read, so every field keeps its current value.
                if (records.hasNextElement()) {
                    int offset = 0;
                    recordData = recordStore.getRecord(records.nextRecordId());
                    offset++;
                    nameEntered = recordData[offset - 1] != 0;
                    offset++;
                    initialized = recordData[offset - 1] != 0;
                    offset++;
                    keyReady = recordData[offset - 1] != 0;
                    offset++;
                    allCleared = recordData[offset - 1] != 0;

                    for (int i = 0; i < 20; i++) {
                        clearedLevels[i] = readInt(recordData, offset);
                        offset += 4;
                    }

                    bestScore3 = readLong(recordData, offset);
                    offset += 8;
                    bestScore = readInt(recordData, offset);
                    offset += 4;
                    comboCount = readInt(recordData, offset);
                    offset += 4;
                    comboMax = readInt(recordData, offset);
                    offset += 4;
                    highB = readInt(recordData, offset);
                    offset += 4;
                    lowB = readInt(recordData, offset);
                    offset += 4;
                    bestScoreLow = readLong(recordData, offset);
                    offset += 8;
                    bestScoreRemainder = readInt(recordData, offset);
                    offset += 4;
                    bonusA = readInt(recordData, offset);
                    offset += 4;
                    bonusB = readInt(recordData, offset);
                    offset += 4;
                    highD = readInt(recordData, offset);
                    offset += 4;
                    lowD = readInt(recordData, offset);
                    offset += 4;
                    totalScore = readLong(recordData, offset);
                    offset += 8;

                    for (int i = 0; i < bitFlags.length; i++) {
                        bitFlags[i] = recordData[offset++];
                    }

                    // caseMode is read back as a signed byte, so stored values above 127 return
                    // negative.
                    caseMode = recordData[offset++];

                    for (int i = 0; i < 5; i++) {
                        flagBytes[i] = recordData[offset++];
                    }

                    for (int i = 0; i < 20; i++) {
                        recordsA[i] = readInt(recordData, offset);
                        offset += 4;
                    }

                    for (int i = 0; i < 20; i++) {
                        recordsB[i] = readInt(recordData, offset);
                        offset += 4;
                    }

                    for (int i = 0; i < 60; i++) {
                        levelScores[i] = readInt(recordData, offset);
                        offset += 4;
                    }

                    slotCountX = readInt(recordData, offset);
                    offset += 4;
                    // The two length bytes are combined low byte first, so stored bytes 0x2C and
                    // 0x01 give 300.
                    offset++;
                    pendingCount = recordData[offset - 1] & 255;
                    offset++;
                    pendingCount |= (recordData[offset - 1] & 255) << 8;
                    savedName = new String(recordData, offset, pendingCount);
                    // playerName is the loaded name cut to its first 7 characters; savedName keeps
                    // the whole text.
                    playerName = savedName;

                    if (savedName.length() > 7) {
                        playerName = playerName.substring(0, 7);
                    }
                }
            }

            records.destroy();
        } catch (Exception ex) {
            // Any failure is caught and ignored; fields read before it keep their new values and
            // the rest stay as they were.
            ex.toString();
        }

        // The close runs in its own try so it is still reached after a read or write failure, and
        // the field is then cleared.
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
                recordStore = null;
            }
        } catch (Exception ex) {
            ex.toString();
        }
    }

    /**
     * Persists slotLevels as one record of 3600 little-endian ints, 14400 bytes, in the store
     * named by cameraName; only the first record is used.
     */
    private static void setPaused(boolean isSaving) {
        RecordStore store = null;

        try {
            RecordEnumeration records = (store = RecordStore.openRecordStore(cameraName, true)).enumerateRecords(null, null, false);
            if (isSaving) {
                byte[] buffer = new byte[14400];
                int offset = 0;

                for (int i = 0; i < 3600; ++i) {
                    offset = writeInt(buffer, offset, slotLevels[i]);
                }

                if (records.hasNextElement()) {
                    store.setRecord(records.nextRecordId(), buffer, 0, buffer.length);
                } else {
                    store.addRecord(buffer, 0, buffer.length);
                }
            } else if (records.hasNextElement()) {
                byte[] recordData = store.getRecord(records.nextRecordId());
                int offset = 0;
                // Loading always replaces slotLevels with a fresh 3600-element array, filled in
                // order from the record.
                slotLevels = null;
                slotLevels = new int[3600];

                for (int i = 0; i < 3600; ++i) {
                    slotLevels[i] = readInt(recordData, offset);
                    offset += 4;
                }
            }

            records.destroy();
        } catch (Exception ex) {
            ex.toString();
        }

        try {
            if (store != null) {
                store.closeRecordStore();
                return;
            }
        } catch (Exception ex) {
            ex.toString();
        }

    }
}
