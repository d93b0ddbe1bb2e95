/*
 * A full-screen MIDP canvas that becomes the current Displayable as soon as it is constructed and
 * queues its own run() on the UI thread through Display.callSerially. Nearly all game, menu,
 * sound, input and storage state lives in static fields, so every screen reads and writes one
 * shared set of values keyed by currentScreen. drawSoftKeys paints the two soft-key captions along
 * the bottom edge of a 240 by 320 layout. showNotify and hideNotify pair up through the hidden and
 * wasShown flags: hiding stops all audio, may defer the opening music track, and pauses or
 * redirects the active screen; showing again clears input, unpauses the menu and replays any
 * deferred track.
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
 * Implementing Runnable is what lets the constructor pass this instance to Display.callSerially,
 * which runs its run() method serially with the event thread.
 */
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Assigned once in the constructor and shared statically; it must be set before callSerially
     * is invoked on it.
     */
    private static Display display;

    /**
     * Set from System.currentTimeMillis() when the canvas is constructed.
     */
    private static long startTime = 0L;
    /**
     * showNotify replays a deferred track only while this is true, so turning music off also drops
     * any pending resume.
     */
    private static boolean musicOn = false;

    private static String[] lines;

    private static int idleTicks = 0;
    private static int selectedIndex = 0;
    private static int menuCounter = 0;

    private static Random random = new Random();
    private static int step = 2;

    private static int offset = 0;

    private static ModularSprite textFont = null;

    /**
     * Read during static initialization, so GloftAPOAL.instance must already hold the running
     * MIDlet when this class is first loaded; the cast to MIDlet is what exposes getAppProperty
     * for the "MIDlet-Version" attribute.
     */
    private static String appVersion = ((MIDlet) GloftAPOAL.instance)
            .getAppProperty("MIDlet-Version");

    private static int pendingAction = 0;

    private static boolean adsReady = false;
    private static boolean adsDisabled = false;

    private static boolean continuePlaying = false;

    private static ModularSprite titleLayer = null;
    private ModularSprite backgroundLayer = null;
    private ModularSprite dialogLayer = null;
    private static ModularSprite buttonLayer = null;

    private static ModularSprite bgLayer = null;
    private static ModularSprite backdrop = null;
    private static ModularSprite backgroundLayer2 = null;

    private static ModularSprite iconSprite = null;

    private static AnimationPlayer cursor = null;
    private static AnimationPlayer boardCursor = null;
    private static AnimationPlayer cursorButton = null;

    private static AnimationPlayer boardLeftAnim = null;
    private static AnimationPlayer boardRightAnim = null;

    private static ModularSprite tileSprite = null;

    private static ModularSprite femaleSpriteA = null;
    private static AnimationPlayer leftList = null;
    private static AnimationPlayer femaleAnim = null;

    private static ModularSprite iconLayer = null;
    private static ModularSprite bodySprite = null;
    private static ModularSprite arrowSprite = null;

    private static ModularSprite frameSprite = null;
    private static ModularSprite bannerSprite = null;

    private static ModularSprite ballSprite = null;
    private static AnimationPlayer colorCursor = null;
    private static ModularSprite checkSprite = null;
    private static ModularSprite eyeSprite = null;
    private static ModularSprite buttonSprite = null;
    private static AnimationPlayer leftTextAnim = null;
    private static AnimationPlayer rightTextAnim = null;
    private static AnimationPlayer leftArrow = null;
    private static AnimationPlayer m0AnimL = null;
    private static AnimationPlayer m0AnimM = null;
    private static AnimationPlayer bottomMenu = null;
    private static ModularSprite backdrop2 = null;
    private static ModularSprite buttonSprite2 = null;

    private static ModularSprite aboutLayer = null;
    private AnimationPlayer audienceAnim = null;

    private static ModularSprite buttonSprites = null;
    private static ModularSprite cursorSprites = null;

    private ModularSprite boardLayer = null;
    private ModularSprite gridSprite = null;

    private int[] flags = new int[7];

    private static ModularSprite bLayer = null;
    private static ModularSprite cbLayer = null;
    private static AnimationPlayer overlayAnim = null;
    private static ModularSprite cbLayer2 = null;
    private static ModularSprite dlLayer = null;

    private static AnimationPlayer bottomAnim = null;

    private static ModularSprite badgeSprite = null;
    private static AnimationPlayer dlAnim = null;

    private static int phase = 1;
    private static boolean betPlaced = false;
    private static boolean firstUse = false;

    private static int currentSlot = -1;
    private static int currentTile = -1;
    private static int currentSlot2 = -1;
    private static int difficulty = 1;

    private static final int[] levelCounts = { 6, 5, 4, 3, 1, 1, 1, 1, 1 };

    /**
     * Initialized from the first element of levelCounts, so it starts at 6; levelCounts must be
     * declared above this line for that to hold.
     */
    private static int baseLevel = levelCounts[0];

    private static String movesText = null;
    private static String movesTextAlt = null;

    private static int movesWidth = 0;
    private static int movesTextWidth = 0;

    private static int idleCount = 0;
    private static int cursorY = 0;

    private static int lastCard = 0;
    private static int inputMode = 1;

    private static int cursorMode = 0;

    /**
     * Starts true so the very first showNotify is not rejected by its early return; hideNotify
     * sets it back to true.
     */
    private boolean hidden = true;
    /**
     * Set by showNotify and cleared by hideNotify; while false, hideNotify skips its pause and
     * leave-to-menu logic, so each show leads to at most one pause.
     */
    private boolean wasShown = false;

    private static boolean musicReady = false;

    private long frameStartMillis = 0L;

    private static int syncCode;

    private static int pendingAction2 = -1;
    private static int pendingArg = -1;

    private static int savedAnchorA = -1;
    private static int savedAnchorB = -1;

    private static int menuAction = -1;

    private static boolean skipReset = false;

    private static long lastTimeMillis = 0L;

    /**
     * The constructor resets it to 0; showNotify and hideNotify branch on 8, 9, 14 and 27, and
     * hideNotify may move it to 19.
     */
    private static int currentScreen = 0;

    private static int previousState = -1;

    private static boolean resetScroll = false;

    private static int heldKeys;
    private static int pressedKeys;
    private static int currentKeys;
    private static int releasedKeys;

    private static ModularSprite backSprite = null;
    private static AnimationPlayer confirmButton = null;
    /**
     * Parallel to menuLabels: both hold four entries and are read by the same index.
     */
    private static int[] menuOptions = { 0x00, 0x01, 0x02, 0x03 };
    private static int[] menuLabels = { 0x01c5, 0x01c2, 0x01c3, 0x01c4 };

    private static int pendingScreen = -1;

    /**
     * Twenty-two small values, each between 0 and 5.
     */
    private static int[] sceneData = { 0x00, 0x02, 0x00, 0x03, 0x02, 0x01, 0x00, 0x04, 0x01, 0x00, 0x02, 0x00, 0x00,
            0x01, 0x01, 0x02, 0x00, 0x05, 0x01, 0x01, 0x00, 0x00 };

    private static int[] costTable = {
            10000, 15000, 20000, 20000, 50000, 100000, 500000, 2000000, 5000000, 6000000 };

    private static int[] entries = { 0x00a3, 0x00a5, 0x00aa, 0x00a9, 0x00a2, 0x00a4, 0x00a1, 0x00a6,
            0x00a8, 0x00a7 };

    private static int[] hintIndices = {
            0x01b9, 0x01b8, 0x01c1, 0x01c0, 0x01be,
            0x01ba, 0x01bc, 0x01bb, 0x01bf, 0x01bd,
            0x01b7 };

    /**
     * Sized from entries, giving 10 bytes; entries must appear above this line, because static
     * fields initialize in textual order.
     */
    private static byte[] dataBuffer = new byte[entries.length];

    private static long bestScore2 = 0L;

    private static ModularSprite[] bnLayers = null;

    private static int cursorIndex = 3;

    private static int scrollX = 0;
    private static int frameCounter = 2;

    /**
     * hideNotify returns early when this is 5 or 6, and on screen 9 it decides whether the screen
     * may pause.
     */
    private static int buttonCount = 0;
    private static int frameDelay = 0;
    private boolean onHold = false;
    /**
     * On screen 9 with buttonCount 0, hideNotify pauses only when this is neither 0 nor 1.
     */
    private static int dialogStep = 0;
    private static boolean animDone = true;
    private static int animOffset = 0;

    private static int startOffset = 0;
    /**
     * On screen 9 with buttonCount 11, hideNotify pauses only once this has reached 3 or more.
     */
    private static int endingPhase = 0;
    private static int chosenCount = 1;

    private static int lastLevelFlag = -1;
    private static int onlineLogged = 0;

    private static int statusCode = 0;
    private static boolean bestScoreSet = false;
    private boolean inputLocked = false;

    private static int bannerHeight = 0;
    private static int avatar = 0;

    private static boolean purchaseDone = false;

    private static boolean allMeterFull = false;

    private static int lastSlot = 0;

    private static int animFrame = 0;
    private static int nextSound = 250000;
    private static boolean noValidMoves = true;

    /**
     * Sized 24 to match slotValues, cardIds and shuffledCards, so one index addresses the same
     * slot in all four arrays.
     */
    private static boolean[] cardUsed = new boolean[24];
    private static boolean[] numberUsed = new boolean[24];

    private static int[] cardIds = new int[24];
    private static int[] shuffledCards = new int[24];

    /**
     * Twenty-four ascending amounts, from 1 up to 500000, with 1 listed twice at the start.
     */
    private static int[] slotValues = {
            1, 1, 5, 10, 15, 20, 50, 100, 250, 500, 1000, 5000,
            10000, 15000, 20000, 25000, 30000, 35000, 75000, 100000, 150000,
            200000, 250000, 500000
    };

    private static int bonusLow = 0;
    private static int bonusHigh = 0;
    private static int foundRow = 0;
    private static int colIndex = 0;
    /**
     * Both of these copy fields that are still 0 at this point in initialization, so cardIndex and
     * actionCounter start at 0.
     */
    private static int cardIndex = foundRow;
    private static int actionCounter = colIndex;

    /**
     * A jagged table whose rows alternate between five and four entries, all zero at start.
     */
    private static final int[][] cardGroups = {
        { 0, 0, 0, 0, 0 },
        { 0, 0, 0, 0 },
        { 0, 0, 0, 0, 0 },
        { 0, 0, 0, 0 },
        { 0, 0, 0, 0, 0 }
    };

    /**
     * Starts equal to the 24 capacity of freeIndices.
     */
    private int freeCount = 24;
    private int[] freeIndices = new int[24];

    private int scrollOffset = 0;

    private static boolean cellDrawn = true;

    private static int loadedRecords = 120;
    private static boolean hasMore = true;
    private int animSpeed = 1;
    private int cursorOverride = -1;

    private static int levelCode = 0x81;
    private static int modeCode = 0xe3;

    private boolean leftPressed = false;
    private boolean loseFlag = false;
    private int lastChoice = 0;

    private int animFrame2 = 0;
    private int animIndex = 0;

    private static int elapsedTicks = 0;
    private boolean exitReady = false;

    private static int bounceOffset2 = 40;
    private static int dropCounter = -40;
    private static int bounceHeight = 60;
    private int pendingCount = 0;

    private static long balance = 0L;
    private static int bestFraction = 0;
    private static long bestCoins = 0L;
    private static int lastBoard = 0;
    private static int coinCount = 0;
    private int tickCount = 0;

    private static int decayCount = 1;

    private static Player musicPlayer;
    private static Player effectPlayer;
    /**
     * Twenty-two byte buffers, one per sound index, all null until filled.
     */
    private static byte[][] soundData = new byte[22][];
    /**
     * A value of -1 means no track is playing; hideNotify only treats track 0 as resumable.
     */
    private static int musicTrack = -1;
    private static int effectTrack = -1;
    /**
     * Indexed by track number; hideNotify compares the time since musicStartTime with
     * trackDelays[0] (32000 ms). For example, if track 0 started at time t and the canvas is
     * hidden at t + 10000, then 10000 < 32000 and the track is queued in pendingMusic.
     */
    private static long[] trackDelays = { 32000L, 7000L, 8000L };
    private static long musicStartTime = 0L;
    private static long effectStartTime = 0L;
    /**
     * Passed unchanged to playMusic when showNotify replays a deferred track.
     */
    private static int musicLoops = -1;
    /**
     * Holds -1 when nothing is deferred; hideNotify stores a track here and showNotify plays it
     * once and resets it to -1.
     */
    private static int pendingMusic = -1;

    private static int menuTimer = 0;
    private static int returnScreen = 10;
    private static int[] menuItems = { 0x14, 0x15, 0x16, 0x17, 0x18 };

    private static int clipX = 0;
    private static int clipY = 0;
    private static int clipW = 0;
    private static int clipH = 0;

    private static int dialogType = -1;
    private static int livesLeft = 0;

    private static boolean inMenu = true;
    private static ModularSprite epLayer = null;
    private static AnimationPlayer gridCursor = null;

    private static ModularSprite confirmLayer = null;

    private static Image newImage = null;

    private static boolean inGame = false;
    private static boolean confirmed = true;
    private static int barColorA = -1;
    private static int barColorB = -30929;
    private static int dialogTimer = 0;
    private static ModularSprite mtLayer = null;
    private static AnimationPlayer bannerAnimator = null;
    private static int bounceOffset = 0;
    private static boolean bounceUp = false;

    private int levelIndex = 0;

    private static int[] menuItems2 = { 0x01, 0x02, 0x03, 0x04, 0x08, 0x09, 0x0a, 0x0b, 0x0c };

    private int[] menuOrder;
    private static int menuStart = 0;
    private static int itemOffset = 0;
    private static int scrollX2 = 0;
    private static int scrollDir = 0;
    private int scrollY = -160;
    private static int[] mainMenuIds = { 0x0d, 0x0e };
    private static int[] optionMenuIds = { 0x12, 0x13 };

    private String[] currentLines;
    private int firstVisibleLine = 0;
    private int subAction = 0;

    private static int[] optionRoutes = { 0x01, 0x03 };

    private static boolean advanced = true;
    private static boolean canContinue = true;

    private static int[] scoreBuf = new int[20];
    private static int[] allScores = new int[20];

    private static boolean cursorHidden = false;
    private static char caretChar = ' ';
    private static String inputText = "";

    /**
     * Multi-tap table indexed by digit key: each row lists that key's letters followed by the
     * digit itself, so key 2 cycles A, B, C, 2, key 1 offers '_' then '1', and key 0 gives only
     * '0'.
     */
    private static char[][] keyLetters = {
            { '0' },
            { '_', '1' },
            { 'A', 'B', 'C', '2' },
            { 'D', 'E', 'F', '3' },
            { 'G', 'H', 'I', '4' },
            { 'J', 'K', 'L', '5' },
            { 'M', 'N', 'O', '6' },
            { 'P', 'Q', 'R', 'S', '7' },
            { 'T', 'U', 'V', '8' },
            { 'W', 'X', 'Y', 'Z', '9' }
    };

    private static int caseMode = 1;
    private static int charSetIndex = 0;
    private static int[] alphabetTable = {
            0x00EE, 0x00EF, 0x00F0, 0x00F1, 0x00F2, 0x00F3, 0x00F4, 0x00F5,
            0x00F6, 0x00F7, 0x00F8, 0x00F9, 0x00FA, 0x00FB, 0x00FC, 0x00FD,
            0x00FE, 0x00FF, 0x0100, 0x0101, 0x0102, 0x0103, 0x0104, 0x0105 };

    private static int cursorX = 0;
    private static int blinkTimer = 0;
    private static int animTimer = 0;

    private static int deleteIndex = -1;

    private static int[] menuItemIds = { 0x36, 0x37, 0x38, 0x2f };

    private static int bigIconWidth = -1;
    private static int bigIconHeight = -1;
    private static int smallIconWidth = -1;
    private static int smallIconHeight = -1;

    /**
     * Starts at 240, which matches the screen width implied by drawSoftKeys, where 238 sits 2
     * pixels in from the right edge.
     */
    private static int marqueeX = 240;
    private static RecordStore recordStore = null;
    private static int currentBet = 0;

    private static boolean hardMode = false;
    private static boolean hiScoreSaved = false;
    private static boolean forceClear = false;

    private static int[] boardScores = new int[20];

    private static int maxSeriesA = 0;
    private static int minSeriesA = 0;
    private static int dragX = 0;
    private static int dragY = 0;

    private static int bestRankA = 0;
    private static int minSeriesC = 0;
    private static int bestRankB = 0;
    private static int minSeriesD = 0;

    private static String playerName = "";
    private static int nameLength = 0;

    /**
     * With dataBuffer holding 10 bytes, this evaluates to 148 + 10 + 2 + 12 + 1 + 5 + 160 + 4 +
     * 240 = 582. It depends on dataBuffer having been initialized above it.
     */
    private static int recordSize = 148 + (1 * dataBuffer.length) + 2 + 12 + 1 + 5 + 160 + 4 + 240;

    /**
     * Twenty ascending values, starting at 15000 and rising by 10000 each time to 205000.
     */
    private static int[] thresholds = {
            15000, 25000, 35000, 45000, 55000, 65000, 75000, 85000, 95000, 105000,
            115000, 125000, 135000, 145000, 155000, 165000, 175000, 185000, 195000, 205000
    };

    /**
     * On screen 8, hideNotify leaves to the menu whenever this exceeds 4, or when it equals 2 and
     * actionType is 4 or 5.
     */
    private static int gameStarted = 2;
    private static int actionType = 0;
    private static int completedCount = 0;
    private static int cursorRow = 0;
    private static int cursorCol = 0;
    private static int chosenReward = 0;
    private static boolean endingShown = false;

    private static boolean timedMode = false;
    private static boolean altLanguage = false;
    private int choiceIndex = 0;
    private static boolean finished = false;
    private static int levelCount = 0;
    private static int currentLevel = 0;

    private static String characterName = "";

    private static int characterIndex = 0;
    private static int hairIndex = 0;
    private static int hairSpriteId = 0;
    private static int bodySpriteId = 0;
    private static int frameSpriteId = 0;

    /**
     * Thirty-two entries, each between 0 and 3.
     */
    private static final int[] spawnTable = { 0, 0, 0, 0, 2, 2, 1, 1,
            2, 1, 0, 1, 1, 3, 0, 3, 0, 0, 0, 0, 2, 2, 1, 2,
            1, 0, 0, 3, 2, 3, 0, 1 };

    private int[] choiceList;
    private static int bonusLevel = 1;

    private int cursorIndex2 = 1;
    private int entryCursor = 1;
    private int[] entryDigits = new int[6];
    private int bonusScore = 0;
    private boolean entryCommitted = false;
    private boolean playerWon = false;
    private boolean isMultiplayer = false;

    private static int guessStage = 0;
    private boolean hasNewBest = false;
    private int rowIndex = 0;
    private static int[] cellScores = new int[60];
    private boolean rowQualifies = false;
    private int pulseTimer = 0;

    /**
     * Twelve descending values, from 320000 down to 160000.
     */
    private int[] levelTargets = {
            320000, 280000, 250000, 220000, 210000, 200000,
            190000, 180000, 175000, 170000, 165000, 160000 };

    private boolean scoreFading = false;

    private static SessionState session = null;

    private static int connectionStatus = 0;
    private static int netPhase = 0;
    private static int entryCount = 0;

    private static int highScoreOffset = 0;
    private static String[] entryLabels;
    private static String[] entryScores;
    private static int menuIndex = 0;
    private static int prevMenuIndex = -1;
    private static int[] pairIds = { 0x138, 0x139 };

    private static int backState = 29;
    private static int cancelState = 29;

    private static int pendingScore = -666666;
    private static int pendingRank = -666666;

    private static String pendingName = "";
    private static int fallbackScreen = 0;
    private static int goalD = 0;
    private static int lastScreen = 0;
    private static int goalE = 0;
    private static boolean isStored = false;
    private static int failState = 0;

    private static String statusText;

    private static String[] labels;
    private static String resourceName;
    private static InputStream dataStream;
    private static int bytesConsumed;
    private static int dataLength;
    private static int[] offsetTable;
    private static int blockCount;
    private static short[] blockStarts;
    private static int currentBlock;
    private static int lastByte;
    private static boolean streamOpen;
    private static int bytesRead = 0;
    private static byte[] inputBuffer;
    private static int inputLength;
    private static long rangeSize;
    private static long codeValue;
    private static byte[] outputBuffer;
    private static int inputPos;
    private static short[] bitProbs;
    private static int stringCount;
    /**
     * The charset name used for stored string bytes.
     */
    private static String charsetName = "UTF-8";
    private static byte[] stringBytes;
    private static int[] stringOffsets;
    private static String[] cachedStrings;
    private static int[] fillBuffer;

    private static int menuSelection = 0;
    private static int bodyChoice = 0;
    private static int shirtChoice = 0;
    private static int hatChoice = 0;
    private static int weaponChoice = 0;
    private int[] slotX = new int[5];

    private static final int[] panelIcons = {
            21, 22, 23, 20, 25 };

    private static final int[] labelIndices = {
            326, 327, 328, 325, 330 };

    private static byte[] choiceBytes = new byte[5];
    private static final int[] titleIndices = {
            321, 322, 323, 320, 330 };

    private static final int[] bodyColors = {
            6636987, 10688680, 9540661, 15111420 };
    private static final int[] bodyColorsAlt = {
            12166855, 13533403, 11850115, 10397409 };

    private static final int[] shirtColors = {
            13067322, 11042944, 2432799, 9645349 };

    private static final int[] weaponColors = {
            15967348, 7292735, 16244153 };
    private static final int[] weaponColorsAlt = {
            16039036, 11366481, 16113593 };

    private static int cheatCode;
    private static int cheatBase;
    private static boolean godMode = false;
    private static boolean infiniteAmmo = false;
    private static boolean noClip = false;
    private static boolean debugMode = false;
    private static boolean allUnlocked = false;

    static {
        int[] digits = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
        int[] paletteA = { -16368765, -16233562, -16099394, -15767585, -16356105, -7269119, -6023424, -3924992,
                -2351360, -1367806, -3399168 };
        int[] paletteB = { -10717571, -2854831, -8031636, -14281714, -14143548, -11316112, -12860700, -278355,
                -10003331, -12051547, -658439, -12535944, -3813796, -2408174, -15142007, -15141919, -845764,
                -845584, -8496514, -3543932 };
        int[][] groupSizes = {
                { 1, 1 },
                { 2, 1 },
                { 2, 1 },
                { 2, 2 },
                { 3, 1 },
                { 2, 1, 1 },
                { 2, 2, 2 },
                { 2, 2, 2 },
                { 3, 2, 1 },
                { 3, 3, 1 },
                { 3, 3, 1 },
                { 2, 2, 1, 1 },
                { 2, 2, 2, 2 },
                { 3, 2, 2, 1 },
                { 3, 2, 2, 1 },
                { 3, 2, 2, 1 },
                { 3, 3, 2, 1 },
                { 3, 3, 2, 1 },
                { 3, 3, 3, 1 },
                { 3, 3, 3, 2 } };
        int[] gradientTop = { -14547914, -13433773, -12647833, -11795077, -11006837 };
        int[] gradientBottom = { -15515765, -15184471, -15379523, -15180330, -14849812 };
        int[] regionX = { 0, 129, 0, 129 };
        int[] regionY = { 174, 174, 240, 240 };
        int[] regionX2 = { 5, 129, 5, 129 };
        int[] regionX3 = { 10, 134, 10, 134 };
        int[] regionY2 = { 179, 179, 245, 245 };
        new StringBuffer(20);
    }

    public GameCanvas() {
        super();
        // Full-screen mode removes the system title and command area, so soft-key captions must be
        // drawn by drawSoftKeys and the full 240 by 320 area is available.
        setFullScreenMode(true);
        currentScreen = 0;
        startTime = System.currentTimeMillis();
        // The display has to be fetched and this canvas made current before callSerially queues
        // run(), since that call goes through the same Display.
        display = Display.getDisplay(GloftAPOAL.instance);
        display.setCurrent(this);
        display.callSerially(this);
    }

    // Draw the soft keys
    private static void drawSoftKeys(Graphics graphics, int leftKey, int rightKey) {
        // The baseline sits 2 pixels above the bottom of a 320-pixel-high screen, measured with
        // the height of font module 0; a module 14 pixels high, for example, gives 320 - 14 - 2 =
        // 304.
        int yKey = 320 - textFont.getModuleHeight(0) - 2;
        // Key 40 draws frame 8 of buttonSprite as an icon and key 46 draws nothing; any other
        // value is used directly as an index into labels, which must be loaded and large enough
        // for it.
        if (leftKey == 40) {
            buttonSprite.paintFrame(graphics, 8, 0, 2, yKey, 0, 0, 0);
        } else if (leftKey != 46) {
            textFont.paintText(graphics, labels[leftKey], 2, yKey, 0);
        }
        // The icon width comes from the first module of frame 7, the same frame drawn for key 41,
        // so the icon ends exactly 2 pixels from the right edge at x = 238 - keyWidth.
        int keyWidth = buttonSprite.getModuleWidth(buttonSprite.getFrameModule(7, 0));
        if (rightKey == 41) {
            buttonSprite.paintFrame(graphics, 7, 0, 238 - keyWidth, yKey, 0, 0, 0);
            // Returning here keeps a text caption from being drawn on top of the icon.
            return;
        }
        if (rightKey != 46) {
            // Placed at x 238, 2 pixels in from the right edge just as the left caption sits 2
            // pixels in from the left, and it passes anchor value 8 where the left caption passes
            // 0.
            textFont.paintText(graphics, labels[rightKey], 238, yKey, 8);
        }
    }

    @Override
    public final void showNotify() {
        // Repeated show notifications without a hide in between do nothing; only a prior
        // hideNotify, or the initial true value, lets the rest run.
        if (!hidden) {
            return;
        }
        cursorMode = 3;
        cellDrawn = true;
        hidden = false;
        // This re-arms hideNotify so that the next hide can pause or redirect the current screen.
        wasShown = true;
        cellDrawn = true;
        // Input state is cleared before any screen resumes, so logic runs from a reset key state
        // after the canvas returns.
        clearKeys();
        switch (currentScreen) {
            // Reverses the MenuScreen.setPaused(true) that hideNotify applies to screen 14.
            case 14: {
                MenuScreen.setPaused(false);
                break;
            }
        }
        try {
            // Only a track deferred by hideNotify is replayed, and only while music is enabled;
            // resetting pendingMusic makes the replay happen once. Any exception is caught so the
            // rest of showNotify's effects still stand.
            if (pendingMusic >= 0 && musicOn) {
                playMusic(pendingMusic, musicLoops);
                pendingMusic = -1;
            }
        } catch (Exception e) {
            e.toString();
        }
    }

    @Override
    public final void hideNotify() {
        switch (currentScreen) {
            // On screen 27, menuAction values 27, 25, 28, 334, 172 and 537 set selectedIndex to 1
            // and every other value sets it to 0, before the pause logic runs.
            case 27: {
                switch (menuAction) {
                    case 27:
                    case 25:
                    case 28:
                    case 334:
                    case 172:
                    case 537: {
                        selectedIndex = 1;
                        break;
                    }
                    default: {
                        selectedIndex = 0;
                        break;
                    }
                }
            }
        }
        // Only track 0 can be deferred: if the canvas is hidden before trackDelays[0] milliseconds
        // have passed since it started, it is remembered in pendingMusic so showNotify can restart
        // it.
        if (musicTrack == 0) {
            try {
                if (musicTrack == 0 && System.currentTimeMillis() - musicStartTime < trackDelays[musicTrack]) {
                    pendingMusic = musicTrack;
                }
            } catch (Exception e) {
                e.toString();
            }
        }
        // All sound is stopped and both players are closed on every hide, with failures caught, so
        // the hidden flag below is always reached.
        stopAllSound();
        try {
            closeMusic();
            closeEffect();
        } catch (Exception e) {
            e.toString();
        }
        // Setting this lets the next showNotify pass its early return.
        hidden = true;
        // With no show since the last hide, or with buttonCount at 5 or 6, the pause and
        // menu-redirect steps are skipped; wasShown stays unchanged on that path.
        if (!wasShown || buttonCount == 5 || buttonCount == 6) {
            return;
        }
        // Cleared before acting, so a second hideNotify without a showNotify in between cannot
        // pause the screen twice.
        wasShown = false;
        boolean leaveToMenu = false;
        switch (currentScreen) {
            // buttonCount 0 pauses only when dialogStep is neither 0 nor 1, 11 only when
            // endingPhase is at least 3, 3 and 9 never, 2 only when phase is 1, and any other
            // value always pauses. For example, buttonCount 0 with dialogStep 1 gives false, so
            // the screen keeps running hidden.
            case 9: {
                // Pause the running screen unless it is in a state that must not be interrupted
                boolean canPause = true;
                switch (buttonCount) {
                    case 0: {
                        canPause = dialogStep != 1 && dialogStep != 0;
                        break;
                    }
                    case 11: {
                        canPause = endingPhase >= 3;
                        break;
                    }
                    case 3:
                    case 9: {
                        canPause = false;
                        break;
                    }
                    case 2: {
                        canPause = phase == 1;
                    }
                }
                if (canPause) {
                    // Returning right after entering the pause menu skips the leave-to-menu and
                    // MenuScreen steps below.
                    enterPauseMenu();
                    return;
                }
                break;
            }
            case 8: {
                // For example, gameStarted 2 with actionType 4 satisfies 3 < 4 < 6 and leaves to
                // the menu, while actionType 6 or gameStarted 3 does not.
                if (gameStarted > 4) {
                    leaveToMenu = true;
                    break;
                }
                leaveToMenu = gameStarted == 2 && actionType > 3 && actionType < 6;
                break;
            }
        }
        // The game is abandoned in favor of screen 19 with the selection reset to its first entry,
        // and the method returns.
        if (leaveToMenu) {
            selectedIndex = 0;
            currentScreen = 19;
            return;
        }
        switch (currentScreen) {
            // Screen 14 gets paused here and is unpaused by showNotify when the canvas becomes
            // visible again.
            case 14: {
                MenuScreen.setPaused(true);
                break;
            }
        }
    }

}
