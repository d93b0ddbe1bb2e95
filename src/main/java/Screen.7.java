/*
 * Runs one canvas screen of a game: it works out scores and rewards, animates a reveal banner,
 * draws and drives a main menu, lays out message boxes and plays sounds, all through static fields
 * that the methods share. Sounds sit in a 22-slot Player array that is filled lazily. Two channels
 * are tracked by index: bonusCount holds the sound started by startSound, and secondSfx holds the
 * effect started by playSfx, and each new start stops the sound that held its channel. Every
 * playback call checks the global dirty flag, which the menu toggles. A round result in
 * roundCounter goes through recordScore and shiftScoreHistory, and both save through persistState.
 * showMessage splits text into entries and sets the banner geometry, which the painting code reads
 * later.
 */
import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class Screen extends Canvas implements Runnable {
    public static Screen instance;
    public static boolean dirty = false;
    public static String[] entries;
    public static int stateTimer = 0;
    public static int menuIndex = 0;
    public static Random random = new Random();
    // number of text lines shown in the message box
    public static int mode = 2;
    public static int offset = 0;
    public static Sprite font = null;
    /**
     * Read once when the class is initialised, so the MIDlet instance must already be assigned
     * before Screen is first used, or the cast call throws.
     */
    public static final String appVersion = ((MIDlet) GloftAPOAL.instance).getAppProperty("MIDlet-Version");
    public static int frameCounter = 0;
    private static boolean paused = false;
    private static Sprite baseFont = null;
    public static Sprite backdrop = null;
    public static Sprite2 mainMenu = null;
    public static Sprite2 centerReel = null;
    public static Sprite2 femaleSprite = null;
    public static Sprite bigFont = null;
    public static Sprite backdrop3 = null;
    private int[] scrollAmounts = new int[7];
    private static Sprite cardSprite = null;
    private static Sprite2 cardView = null;
    private static Sprite cardBackSprite = null;
    private static boolean confirmed = false;
    private static int currentLevel = -1;
    private static int difficultyLevel = 1;
    private static int chosenValue = 0;
    public static int nextScreen = 0;
    public static int currentStep = 0;
    public static int prevScreen = 0;
    private boolean confirmPending = false;
    private static boolean firstRun = true;
    public static int roundCount = 0;
    public static int maxScore = 0;
    private static int animTimer;
    public static final boolean[] enabledFlags;
    public static final int[] cellValues2;
    public static final int[] levelValues;
    private static int cursorRow2;
    private static int chunkCount;
    private static final int[][] levelMap;
    public static boolean needsRedraw;
    private boolean positiveOutcome = false;
    private boolean negativeOutcome = false;
    private static int cheatBufferA;
    private static int cheatBufferB;
    private static int cheatBufferC;
    private static int fadeAlpha;
    public int levelIndex2 = 0;
    public static long elapsedTime2;
    public static int cashLow;
    public static long bankHigh;
    public static int bankLow;
    public static int lastLevel;
    private int gameStage = 0;
    private static int bonusTimer2;
    /**
     * Indexed by sound id 0 to 21; a slot stays null until loadSound creates its player.
     */
    private static Player[] players;
    /**
     * Index of the sound on the main channel, or -1 when stopSound has cleared it.
     */
    private static int bonusCount;
    /**
     * Index of the sound on the effect channel, or -1 when stopSfx has cleared it.
     */
    private static int secondSfx;
    // minimum play time of each sound (ms)
    public static final long[] frequencies;
    /**
     * Time at which startSound last started a sound; the minimum-time checks measure against it.
     */
    public static long lastSfxTime;
    /**
     * Time at which playSfx last started an effect; it blocks the same effect from repeating
     * within 500 ms.
     */
    public static long lastSfxTimeAlt;
    /**
     * Sound that resumeSound should restart; -1 means none.
     */
    public static int pendingSound;
    public static boolean pendingLoop;
    /**
     * Frames left before sound 0 starts; tickCountdown lowers it.
     */
    public static int countdown;
    public static final int[] mainMenuItems;
    private static int bannerX;
    private static int bannerY;
    private static int bannerW;
    private static int bannerH;
    private static int promptIndex;
    private static int countdown2;
    public int returnIndex = 0;
    public static int cursorRow;
    public static boolean hardMode;
    public static boolean fastMode;
    public static int[] levelTimes;
    public static int[] levelScores;
    public static String playerName;
    public static int charPos;
    public static int cursorY2;
    public static int animFrame;
    public static int menuWidth;
    public static int menuHeight;
    public static int gridX;
    public static int gridY;
    public static int gridCols;
    private static int roundCounter;
    private static boolean guessed;
    private static int[] filledRows;
    private static int hitCount;
    private static int missCount;
    private static int comboCount;
    private static int bestCombo;
    private static int coinCount;
    private static int gemCount;
    private static int keyCount;
    private static int shieldCount;
    public static final int levelCount;
    public static final int[] defaultAppearance;
    public static int buttonSpacing;
    public static int cheatLevel;
    public static int cheatX;
    public static int cheatY;
    public static int currentLevel2;
    public static boolean canContinue;
    public static boolean cleared;
    public static boolean bonusAwarded;
    public int bonusSlots = 0;
    public static String[] strings;


    /**
     * Picks the result prompt, fills in the total and the player name, and shows it as a two-line
     * message. Prompt 224 is used when the round passes its bar. In cleared mode the bar is the
     * level's defaultAppearance entry. Otherwise the whole part of the result must reach both half
     * of levelValues[|currentLevel|] and levelValues[12]; because >> binds tighter than >=, a
     * level value of 40 needs at least 20.
     */
    private void showScoreScreen() {
        boolean rankOne = false;
        System.out.println("" + currentLevel2);
        if (cleared) {
            if (roundCounter / 100 >= defaultAppearance[currentLevel2 - 1]) {
                rankOne = true;
            }
        } else if (roundCounter / 100 >= levelValues[Math.abs(currentLevel)] >> 1 && roundCounter / 100 >= levelValues[12]) {
            rankOne = true;
        }

        if (rankOne) {
            promptIndex = 224;
        } else {
            promptIndex = 227;
        }
        String scoreStr = strings[promptIndex];

        long scoreVal = 0L;
        int scoreSub = 0;
        // Cleared mode shows the elapsedTime2/cashLow totals; otherwise it shows bankHigh/bankLow.
        if (cleared) {
            scoreVal = elapsedTime2;
            scoreSub = cashLow;
        } else {
            scoreVal = bankHigh;
            scoreSub = bankLow;
        }

        String numericPart = formatScore("" + scoreVal);
        // When there is a sub-part, the closing '}' added by formatScore is cut off, and the
        // sub-part text is appended with its own '}'.
        if (scoreSub > 0) {
            String shortStr = numericPart.substring(0, numericPart.length() - 1);
            numericPart = shortStr + formatScore("0,0" + scoreSub);
        }

        // "***" in the prompt becomes the number and "$$$" becomes the player name.
        String formattedScore = replaceAll(scoreStr, "***", numericPart);
        formattedScore = replaceAll(formattedScore, "$$$", playerName);

        // showMessage overwrites promptIndex with its first argument (-1 here), so the chosen
        // prompt is saved and restored around the call.
        int saved = promptIndex;

        showMessage(-1, formattedScore, 220, 2);

        promptIndex = saved;
        countdown2 = 3;
        animTimer = 3;

        mainMenu.reset();
        mainMenu.setAnim(animTimer, 1);


        playSound(2);

        cheatBufferA = 3;
    }

    /**
     * Plays sound 4 when the selected cell's level value is greater than the whole part of
     * roundCount, and sound 3 otherwise, then hands control to game state 12 in the mode given by
     * cleared.
     */
    private void showLevelIntro() {


        // levelMap entries are 1-based indexes into cellValues2, so an entry of 0 would index -1
        // and throw.
        if (levelValues[cellValues2[levelMap[cursorRow2][chunkCount] - 1]] > roundCount / 100) {
            playSound(4);
        } else {
            playSound(3);
        }
        prevScreen = -1;
        menuIndex = returnIndex;
        hardMode = cleared;
        fastMode = false;
        setGameState(12);
        clearAllKeys();

    }


    /**
     * Sets up the banner scroll used by paintRoundBanner. The text offset starts at -cheatBufferB,
     * which puts the text below the visible band, and the fade starts at 60 percent.
     */
    private static void resetSprite() {

        cardView.reset();
        cardView.setAnim(0, 1);
        stateTimer = 0;

        cheatBufferC = -cheatBufferB;
        fadeAlpha = 60;

    }

    /**
     * Animates the reveal banner once the card animation has finished. The text offset grows by 2
     * each frame. When it first becomes positive it is held at 0 for 25 frames, counted by
     * stateTimer, and after that it keeps rising while the fade drops 10 points a frame. From 60
     * the fade goes 50, 40, … 0, then is clamped to 1. When the offset passes half the band
     * height, the outcome is decided: in step 7 it compares the level value with roundCount, and
     * in step 2 it depends on whether the cell value is below 12.
     */
    private void paintRoundBanner(Graphics g) {
        int assetId;
        if (cardView.isAnimDone()) {
            cheatBufferC += 2;
        }
        if (cheatBufferC > 0 && stateTimer < 25) {
            cheatBufferC = 0;
            stateTimer++;
        }

        if (stateTimer >= 25) {
            fadeAlpha -= 10;
            if (fadeAlpha < 0) {
                fadeAlpha = 1;
            }
        }

        if (currentStep == 7) {
            assetId = currentLevel;
        } else {

            assetId = cellValues2[levelMap[cursorRow2][chunkCount] - 1];

        }

        // Values 1, 3 and 5 map to blocks of frames that start at 24, 46 and 68 and are offset by
        // levelIndex2.
        if (assetId == 1) {
            assetId = 24 + levelIndex2;
        } else if (assetId == 3) {
            assetId = 46 + levelIndex2;
        } else if (assetId == 5) {
            assetId = 68 + levelIndex2;
        }

        // The subtraction happens before the shift, so this centres the frame: a width of 100
        // gives x = 110.
        int textX = 320 - cardBackSprite.getFrameWidth(assetId) >> 1;

        // The card sound plays on the animation's second-to-last frame, and only in step 2.
        if (cardView.currentFrame == cardView.getFrameCount() - 2) {
            if (currentStep == 2) {
                if (cellValues2[levelMap[cursorRow2][chunkCount] - 1] < 12) {
                    playSfx(6);
                } else {
                    playSfx(7);
                }
            }
        }

        // This check runs every frame once the offset is past half the band, so the outcome flags
        // are set again each frame after that.
        if (cheatBufferC > cheatBufferB >> 1) {
            if (currentStep == 7) {
                confirmed = false;
                if (levelValues[currentLevel] > roundCount / 100) {
                    positiveOutcome = true;
                } else {
                    negativeOutcome = true;
                }
            } else if (currentStep == 2) {
                if (cellValues2[levelMap[cursorRow2][chunkCount] - 1] < 12) {
                    playSfx(12);
                    positiveOutcome = true;
                } else {
                    playSfx(11);
                    negativeOutcome = true;
                }
                confirmed = false;
                revealSelectedCell();
            }
        }




        cardView.setPosition(0xa0, 0xf0);
        cardView.paint(g);
        if (cardView.isAnimDone()) {
            // fadeAlpha is a percentage scaled into the alpha byte: 60 gives 153 in the top 8
            // bits.
            fillArray(0xffffff | fadeAlpha * 255 / 100 << 24);
            drawTiled(g, 0, 120, 320, 1);
            fillArray(0xffffff | fadeAlpha * 255 / 100 << 24);
            drawTiled(g, 0, 120 + cheatBufferB - 1, 320, 1);

            fillArray(0 | fadeAlpha * 255 / 100 << 24);
            // A dark band fills the rows between the two white edge lines at 120 and 120 +
            // cheatBufferB - 1.
            drawTiled(g, 0, 121, 320, cheatBufferB - 2);
            if (cellValues2[levelMap[cursorRow2][chunkCount] - 1] < 12) {
                cardBackSprite.setPalette(1);
            } else {
                cardBackSprite.setPalette(0);
            }

            if (currentStep == 2) {
                if (cellValues2[levelMap[cursorRow2][chunkCount] - 1] < 12) {
                    cardBackSprite.setPalette(1);
                } else {
                    cardBackSprite.setPalette(0);
                }

            } else if (currentStep == 7) {
                // Palette 1 marks values under 12; it is reset to 0 after drawing so other users
                // of the sprite are not affected.
                if (currentLevel < 12) {
                    cardBackSprite.setPalette(1);
                } else {
                    cardBackSprite.setPalette(0);
                }
            }
            // The clip limits the scrolling frame to the band, so it appears to rise out of it.
            g.setClip(0, 120 - cheatBufferB, 320, 2 * cheatBufferB - 1);

            cardBackSprite.paintFrame(g, assetId, textX, 125 - cheatBufferC, 0, 0, 0);
            g.setClip(0, 0, 320, 240);
            cardBackSprite.setPalette(0);
        }


    }

    /**
     * Drops the oldest history entry, shifts the rest one place left and stores the new result at
     * the end. Results of 100 or more are stored divided by 100, smaller ones unchanged: [5,6,7]
     * with roundCounter 250 becomes [6,7,2]. The array must not be empty, because a copy length of
     * -1 throws.
     */
    private static void shiftScoreHistory() {


        int[] scores;

        if (cleared) {
            scores = levelTimes;



        } else {
            scores = levelScores;

        }

        int[] dst = new int[scores.length];
        System.arraycopy(scores, 1, dst, 0, dst.length - 1);

        if (roundCounter >= 100) {


            dst[(dst.length - 1)] = roundCounter / 100;


        } else {
            dst[(dst.length - 1)] = roundCounter;

        }

        System.arraycopy(dst, 0, scores, 0, scores.length);
        persistState(true);
    }

    /**
     * Looks for the next free slot after column j in row i, in a grid of rows that are five slots
     * wide. The column wraps from 4 back to 0, and filledRows is indexed as row * 5 + column. A
     * free slot becomes the selection. Coming back to the current cheatX/cheatY position means the
     * whole row is full, so the selection moves to column 0 of the next row, or stays at slot 20
     * when it is already on row 3. Otherwise it recurses to the next column.
     */
    private void advanceCursor(int i, int j) {
        int k;
        int l;
        if ((k = j + i * 5) + 1 > i * 5 + 4) {
            l = 0;
        } else {
            l = j + 1;
        }
        int i1 = l + i * 5;
        System.out.println("NO  :  " + i1);
        if (filledRows[i1] == 0) {
            currentLevel2 = i * 5 + l + 1;
            cheatY = l;
            cheatX = i;
            return;
        }
        if (cheatX == i && cheatY == l) {
            if (i == 3) {
                currentLevel2 = 20;
                cheatY = 4;
                cheatX = 3;
                return;
            }
            // This is the 1-based number of the next row's first slot: row 1 gives 11.
            currentLevel2 = (i + 1) * 5 + 1;
            cheatY = 0;
            cheatX = i + 1;
            return;
        }
        advanceCursor(i, l);

    }

    /**
     * Adds a round result to the saved totals unless bonusAwarded is set; the state is saved in
     * either case. A result of 100 or more adds its whole part and drops the remainder. A smaller
     * result goes into the sub-100 part, which carries into the whole part at 100: a sub-part of
     * 80 plus 35 becomes 15 and adds 1 to the whole part. Whole parts are capped at 2,000,000,000,
     * and the sub-part is then pinned to 99.
     */
    private void recordScore() {

        if (!bonusAwarded) {
            if (cleared) {
                // A level slot is marked only when the result reaches that level's
                // defaultAppearance bar, and the cursor moves on only once the slot holds a value.
                if (roundCounter / 100 >= defaultAppearance[currentLevel2 - 1]) {
                    filledRows[currentLevel2 - 1] = roundCounter / 100;
                }
                lastLevel = currentLevel2;
                if (filledRows[currentLevel2 - 1] != 0 && bonusSlots != 20) {
                    advanceCursor(cheatX, cheatY);
                }

                if (roundCounter >= 100) {
                    elapsedTime2 += roundCounter / 100;
                    if (elapsedTime2 > 2000000000L) {
                        elapsedTime2 = 2000000000L;
                    }
                } else {
                    cashLow += roundCounter;
                    if (cashLow >= 100) {
                        cashLow -= 100;
                        elapsedTime2 += 1;
                        if (elapsedTime2 > 2000000000L) {
                            elapsedTime2 = 2000000000L;
                            cashLow = 99;
                        }
                    }
                }
                // Each pair keeps the highest and lowest raw results, split by guessed; a stored 0
                // means no record yet, so the first result sets both values.
                if (guessed) {
                    if (bestCombo == 0 && bestCombo == 0) {
                        bestCombo = comboCount = roundCounter;
                    } else if (roundCounter > comboCount) {
                        comboCount = roundCounter;
                    } else if (roundCounter < bestCombo) {
                        bestCombo = roundCounter;
                    }
                } else {
                    if (hitCount == 0 && hitCount == 0) {
                        hitCount = missCount = roundCounter;
                    } else if (roundCounter > hitCount) {
                        hitCount = roundCounter;
                    } else if (roundCounter < missCount) {
                        missCount = roundCounter;
                    }
                }
            } else {
                if (roundCounter >= 100) {
                    bankHigh += roundCounter / 100;
                    if (bankHigh > 2000000000L) {
                        bankHigh = 2000000000L;
                    }
                } else {
                    bankLow += roundCounter;
                    if (bankLow >= 100) {
                        bankLow -= 100;
                        bankHigh += 1;
                        if (bankHigh > 2000000000L) {
                            bankHigh = 2000000000L;
                            bankLow = 99;
                        }
                    }

                }
                if (guessed) {
                    if (shieldCount == 0 && shieldCount == 0) {
                        shieldCount = keyCount = roundCounter;
                    } else if (roundCounter > keyCount) {
                        keyCount = roundCounter;
                    } else if (roundCounter < shieldCount) {
                        shieldCount = roundCounter;
                    }

                } else {
                    if (coinCount == 0 && coinCount == 0) {
                        gemCount = coinCount = roundCounter;
                    } else if (roundCounter > coinCount) {
                        coinCount = roundCounter;
                    } else if (roundCounter < gemCount) {
                        gemCount = roundCounter;
                    }

                }
            }
        }
        persistState(true);
    }


    /**
     * Shows two help pages in turn, with text wrapped to 300 and centred on the screen. Confirming
     * page 0 moves to page 1 only when DeviceInfo reports availability; otherwise it goes to state
     * 7. Confirming page 1 starts a new game. The font palette is put back to 0 at the end.
     */
    private void paintHelpScreen(Graphics g) {
        drawBackground(g);
        font.setPalette(3);
        String s = null;
        if (gameStage == 0) {
            s = font.wrapText(strings[525], 300);
        } else if (gameStage == 1) {
            s = font.wrapText(strings[527], 300);
        }
        font.drawMultilineString(g, s, 160, 120, 3);
        if (isKeyHeld(0x1_0000_0000L, false)) {
            if (gameStage == 0) {
                if (DeviceInfo.isAvailable()) {
                    gameStage++;
                } else {
                    setGameState(7);
                }
            } else if (gameStage == 1) {
                startNewGame();
            }
        }
        drawFrame(g, 0x2a, 0x2e);
        font.setPalette(0);
    }

    /**
     * The divisor is the number of free cells plus one, so it is never zero. The base is the
     * current level's value, multiplied by 100 for levels above 0. Then the value of every entry
     * whose flag is off is added, each term divided and truncated on its own. The sum is cut by
     * bonusTimer2 percent, and bonusTimer2 rises on every call. It is then scaled by 60% plus 5%
     * for each difficulty step above 1, capped at 100%.
     */
    private int calculateReward() {
        int i = countFreeCells() + 1;
        int j = (currentLevel > 0 ? levelValues[Math.abs(currentLevel)] * 100 / i : levelValues[Math.abs(currentLevel)] / i);
        for (int l = 23; l >= 0; l--) {
            int i1 = (l < 1 ? levelValues[l] : 100 * levelValues[l]);
            j += i1 * (enabledFlags[l] ? 0 : 1) / i;
        }

        int k = j - j * bonusTimer2 / 100;
        bonusTimer2++;
        long j1 = k;
        int k1 = 60 + (difficultyLevel - 1) * 5;
        if (k1 > 100) {
            k1 = 100;
        }
        // Example: 4500 at difficulty 3 is scaled by 70% to 3150, then rounded down to 3100.
        long l1 = j1 * k1 / 100L;
        int i2;
        // Values above 100 are rounded down to hundreds and values above 100000 to
        // hundred-thousands; a zero becomes 1 so a reward is never empty.
        if ((i2 = (int) l1) > 100) {
            i2 -= i2 % 100;
        }
        if (i2 > 100000) {
            i2 -= i2 % 100000;
        }
        if (i2 == 0) {
            i2 = 1;
        }
        if (maxScore < i2) {
            maxScore = i2;
        }
        return i2;
    }

    private static String formatScore(String s) {
        return formatScore2(s);
    }

    // groups the digits in threes when the number has at least five of them
    private static String spaceDigits(String s) {
        StringBuffer stringBuffer = new StringBuffer(s);
        int i = 0;
        if (s.length() >= 5) {
            for (int j = 3; s.length() > j; i++) {
                j += 3;
            }

            for (int k = 1; k <= i; k++) {
                stringBuffer.insert(s.length() - 3 * k, ' ');
            }

        }
        return new String(stringBuffer);
    }

    // groups the digits like spaceDigits and appends '}'
    private static String formatScore2(String s) {
        StringBuffer stringBuffer = new StringBuffer(s);
        int i = 0;
        // Groups are counted first and spaces are inserted from the right, so earlier insert
        // positions stay valid: "1234567" becomes "1 234 567}", while "1234" stays "1234}".
        if (s.length() >= 5) {
            for (int j = 3; s.length() > j; i++) {
                j += 3;
            }

            for (int k = 1; k <= i; k++) {
                stringBuffer.insert(s.length() - 3 * k, ' ');
            }

        }
        return new StringBuffer().append(new String(stringBuffer)).append("}").toString();
    }

    /**
     * Groups like spaceDigits but without the five-digit minimum, so "1234" becomes "1 234".
     */
    private static String formatTime(String s) {
        StringBuffer stringBuffer = new StringBuffer(s);
        int i = 0;
        for (int j = 3; s.length() > j; i++) {
            j += 3;
        }

        for (int k = 1; k <= i; k++) {
            stringBuffer.insert(s.length() - 3 * k, ' ');
        }

        return new String(stringBuffer);
    }

    /**
     * Creates a player only for an empty slot, choosing the content type from the data's first
     * byte, and realizes it so that later starts have less to do. Exceptions are swallowed; if
     * creation fails the slot stays null, playback skips it, and a later call tries again.
     */
    private static void loadSound(int i) {
        if (i < 0 || i >= 22) {
            return;
        }
        if (players[i] == null) {
            try {
                byte[] arr = readChunk(i);
                ByteArrayInputStream bais = new ByteArrayInputStream(arr);
                if (arr[0] == 0x4d) {
                    players[i] = Manager.createPlayer(bais, "audio/midi");
                } else if (arr[0] == 0x23) {
                    players[i] = Manager.createPlayer(bais, "audio/amr");
                } else {
                    players[i] = Manager.createPlayer(bais, "audio/x-wav");
                }
                players[i].realize();
                bais.close();
            } catch (Exception _ex) {
            }
        }
    }

    private static void loadAllSounds() {
        for (int i = 0; i < 22; i++) {
            loadSound(i);
        }
    }

    private static void playSound(int i) {
        startSound(i, 1);
    }

    /**
     * A loop count of -1 makes the player repeat indefinitely.
     */
    private static void playSoundLooped(int i, int loopCount) {
        startSound(i, loopCount);
    }

    /**
     * Does nothing when sound is off, when the slot is empty, or when this same sound is already
     * playing on the main channel, so a repeated call does not restart it. Both channels are
     * stopped before the new sound starts. setLoopCount is rejected by a player that is started,
     * so the stop must come first. If the channel was empty, its index is first set to id, so the
     * stop lands on a valid slot.
     */
    private static void startSound(int id, int loopCount) {
        if (id < 0 || id >= 22) {
            return;
        }
        if (!dirty) {
            return;
        }
        if (players[id] == null) {
            return;
        }
        if (bonusCount == id && players[id] != null) {
            if (players[id].getState() == Player.STARTED) {
                return;
            }
        }
        try {
            if (secondSfx != -1) {
                stopSfx(secondSfx);
            }
            if (bonusCount < 0 || bonusCount >= 22) {
                bonusCount = id;
            }
            players[bonusCount].stop();
            players[id].setLoopCount(loopCount);
            players[id].start();
            bonusCount = id;
            lastSfxTime = System.currentTimeMillis();
        } catch (Exception ex) {
        }
    }

    private static void stopCurrentSound() {
        try {
            stopSound(bonusCount);
        } catch (Exception ex) {
        }
    }

    private static void stopCurrentSoundUnsafe() {
        stopSound(bonusCount);
    }

    private static void stopSound(int id) {
        if (id < 0 || id >= 22) {
            return;
        }
        try {
            if (players[id] != null) {
                players[id].stop();
            }
            if (id == bonusCount) {
                bonusCount = -1;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Starts a short effect on the second channel and stops the main-channel sound, unless one of
     * the guards returns first. The caller's thread is held for 50 ms after every effect that
     * starts.
     */
    private static void playSfx(int id) {
        if (id < 0 || id >= 22) {
            return;
        }
        if (!dirty) {
            return;
        }
        // the current sound must have played its minimum time before it can be interrupted
        if ((bonusCount == 0 || ((bonusCount == 1 || bonusCount == 2) && id == 8))) {
            if (System.currentTimeMillis() - lastSfxTime < frequencies[bonusCount]) {
                return;
            }
        }
        // avoid the same effect again within 500 ms
        if (secondSfx == id && System.currentTimeMillis() - lastSfxTimeAlt < 500L) {
            return;
        }
        // do not interrupt that sound while it is still playing
        if (bonusCount == 0 || ((bonusCount == 1 || bonusCount == 2) && id == 8)) {
            if (players[bonusCount] != null && players[bonusCount].getState() == Player.STARTED) {
                return;
            }
        }
        try {
            if (bonusCount != -1) {
                stopSound(bonusCount);
            }
            // An empty effect channel is pointed at id so that the stop call has a valid slot.
            if (secondSfx < 0 || secondSfx >= 22) {
                secondSfx = id;
            }
            players[secondSfx].stop();
            players[id].start();
            secondSfx = id;
            lastSfxTimeAlt = System.currentTimeMillis();
            Thread.sleep(50L);
        } catch (Exception ex) {
        }
    }

    private static void stopSfx(int id) {
        if (id < 0 || id >= 22) {
            return;
        }
        try {
            if (players[id] != null) {
                players[id].stop();
            }
            if (id == secondSfx) {
                secondSfx = -1;
            }
        } catch (Exception ex) {
        }
    }

    private static void stopAllSounds() {
        try {
            stopSound(bonusCount);
            stopSfx(secondSfx);
        } catch (Exception ex) {
        }
    }

    // remembers sound 0 if it has not yet played its minimum time, so it can be resumed
    private static void checkSoundCooldown() throws Exception {
        // When the minimum time has already passed, nothing is recorded, and the sound is not
        // restarted later.
        if (bonusCount == 0) {
            if (bonusCount == 0) {
                if (System.currentTimeMillis() - lastSfxTime < frequencies[bonusCount]) {
                    pendingSound = bonusCount;
                    pendingLoop = false;
                    return;
                }
            } else {
                pendingSound = bonusCount;
                pendingLoop = true;

            }
        }
    }

    /**
     * Does nothing when sound is off or nothing is pending, and it clears the pending entry so the
     * sound restarts only once.
     */
    private static void resumeSound() throws Exception {
        if (pendingSound < 0 || !dirty) {
            return;
        }
        if (pendingLoop) {
            playSoundLooped(pendingSound, -1);
        } else {
            playSound(pendingSound);
        }
        pendingLoop = false;
        pendingSound = -1;
    }

    /**
     * Counts down only on screens 7, 6 and 14. Sound 0 starts on the tick that reaches zero, and
     * since the count then stays at zero it starts only once per countdown.
     */
    private static void tickCountdown() {
        if (nextScreen == 7 || nextScreen == 6 || nextScreen == 14) {
            if (countdown > 0) {
                countdown--;
                if (countdown == 0) {
                    playSound(0);
                }
            }
        }
    }


    /**
     * Stacks one button per item, starting at y = 26 with the button height plus 10 between them:
     * a height of 30 gives 26, 66, 106. The selected item gets the score bar and button image 4
     * instead of 3. Labels are centred on the button.
     */
    private static void paintMenu(Graphics g) {
        drawBackground(g);
        drawTitleLogo(g);
        int bigButtonWidth = bigFont.getFrameWidth(bigFont.getAnimFrame(3, 0));
        int bigButtonHeight = bigFont.getFrameHeight(bigFont.getAnimFrame(3, 0));
        for (int i = 0; i < mainMenuItems.length; i++) {
            int y = 0x1a + i * (0xa + bigButtonHeight);
            int imgId = 3;
            if (i == menuIndex) {
                drawScoreBar(g, y, bigButtonWidth, bigButtonHeight);
                imgId = 4;
            }

            bigFont.paintAnimFrame(g, imgId, 0, 0xa0, y, 0, 0, 0);
            String menuLabel = strings[mainMenuItems[i]];

            // the sound entry shows its on/off state
            if (mainMenuItems[i] == 21) {
                if (dirty) {
                    menuLabel = menuLabel + " :  " + strings[15];
                } else {
                    menuLabel = menuLabel + " :  " + strings[16];
                }
            }
            font.setPalette(0);
            font.drawString(g, menuLabel, 0xa0, y + (bigButtonHeight >> 1), 3);
        }

        drawFrame(g, 0x28, 0x29);

    }

    /**
     * Two key sets move to the previous or next item, wrapping at either end, and play effect 19.
     * A third runs the selected action and then plays effect 20. The back key is checked on its
     * own and leaves the menu the same way item 20 does.
     */
    private void handleMenuInput() {
        if (isKeyHeld(0x800_0008L, false)) {
            menuIndex--;
            if (menuIndex < 0) {
                menuIndex = mainMenuItems.length - 1;
            }
            playSfx(19);
        } else if (isKeyHeld(0x1000_0200L, false)) {
            menuIndex++;
            if (menuIndex >= mainMenuItems.length) {
                menuIndex = 0;
            }
            playSfx(19);
        } else if (isKeyHeld(0x1_8000_0040L, false)) {
            handleSelectedAction();
            playSfx(20);
        }

        if (isKeyHeld(0x2_0000_0000L, false)) {

            needsRedraw = true;
            if (canContinue) {
                nextScreen = 8;
                playSfx(21);
            } else {
                setScreen(prevScreen);
            }
            if (confirmPending) {
                confirmPending = false;
                firstRun = true;
            }

        }
    }

    /**
     * Switches on the string id of the selected item, not on its position, so the order of
     * mainMenuItems can change without breaking the actions.
     */
    private void handleSelectedAction() {
        switch (mainMenuItems[menuIndex]) {
            case 20:
                needsRedraw = true;
                if (canContinue) {
                    nextScreen = 8;
                } else {
                    setScreen(prevScreen);
                }
                if (confirmPending) {
                    confirmPending = false;
                    firstRun = true;
                }
                break;

            case 21:
                // Turning sound off stops only the main channel; an effect already playing is not
                // stopped here.
                dirty = !dirty;
                if (!dirty) {
                    stopCurrentSound();
                }
                break;

            case 22:
                needsRedraw = true;
                menuIndex = 0;
                nextScreen = 21;
                break;

            case 23:
                if (canContinue) {
                    showInfoPage(19, 28);
                } else {
                    showInfoPage(9, 28);
                }
                break;

            case 24:
                if (canContinue) {
                    showInfoPage(19, 25);
                } else {
                    showInfoPage(9, 25);
                }
                break;

            default:
                break;
        }
    }

    // wraps the text to the given width and lays out a centered message box for it
    private static void showMessage(int infoIndex, String msgString, int textId, int mode) {
        entries = null;
        if (infoIndex != -1) {
            entries = baseFont.splitLines(expandTags(new StringBuffer().append(strings[infoIndex]).append(msgString).toString()), textId);
        } else {
            entries = baseFont.splitLines(expandTags(msgString), textId);
        }
        if (mode == -1) {
            // The parameter hides the field, so the field is written through the class name.
            Screen.mode = entries.length;
        } else {
            Screen.mode = mode;
        }
        promptIndex = infoIndex;
        offset = 0;
        int width = textId + 0xc;
        int height = Screen.mode * 14 + 6;
        bannerX = 0xa0 - (width >> 1);
        bannerY = 0x27 - height - 1 - 1 - 1;
        bannerW = width;


        bannerH = height;


        firstRun = true;
    }

    /**
     * Draws the panel at the given rectangle and then the wrapped entries from showMessage, placed
     * by the panel's y.
     */
    private void paintMessage(Graphics g, int i, int j, int k, int l) {
        drawPanel(g, i, j, k, l, false, 0);
        drawTextLines(g, entries, j);

    }
}
