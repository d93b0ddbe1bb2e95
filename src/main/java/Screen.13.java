/*
 * Drives a set of menu and online-ranking screens on a fixed 320 by 240 canvas, with almost all
 * state kept in static fields that the static update and paint methods share. Update methods read
 * held keys through bitmask checks and either move to another screen or advance a small phase
 * machine. The online steps (login, register, ranking fetch, score submit) each run three phases
 * in loadScreen: start an operation on recordStore2, poll until its result is no longer -1, then
 * route on the result code. setScreen2 picks the next screen, resets the phase to 0 and sends
 * error results back to a remembered screen. String helpers expand text tags and placeholders, and
 * the archive loader reads a chunk index header before sprites are built from chunks.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

/**
 * A Canvas that is also a Runnable; the static fields below are shared by every screen's paint and
 * update method, so a change made on one screen persists into the next.
 */
public final class Screen extends Canvas implements Runnable {

    public static Screen instance;
    /**
     * Counted up by tickRandomTurn on each call, and compared before it is incremented.
     */
    public static int stateTimer = 0;
    public static int menuIndex = 0;
    public static Random random = new Random();
    public static int mode = 2;
    public static int offset = 0;
    public static Sprite font = null;
    public static int frameCounter = 0;
    private static boolean confirmed = false;
    private static Sprite textFont = null;
    public static Sprite backdrop = null;
    public static Sprite backdrop2 = null;
    public static Sprite banner = null;
    public static Animation backdropLayer = null;
    public static Sprite backdrop3 = null;
    public static Sprite arrowImage = null;
    public static Sprite bigFont = null;
    public static Animation cursorSprite = null;
    public static Sprite bgSpriteD = null;
    private static Animation backSprite = null;
    private static boolean initialized = false;
    private static int lastState = 0;
    private static int chosenValue = 0;
    private static int lastInput = 0;
    private static int difficulty = 1;
    public static int animTick;
    public static int nextScreen = 0;
    public static long bestTimeMs = 0L;
    public static Sprite[] buttons = null;
    private static boolean allReady = true;
    public static int curtainY = 0;
    private static int difficultyMultiplier = 1;
    private static int levelIndex3;
    public static boolean randomTurn;
    public static final boolean[] cellRevealed;
    private static int keyDelay;
    private static int hintDelay;
    private static int cursorRow2;
    private static int animFrame4;
    private static final int[][] levelMap;
    private int freeCount = 24;
    private static int bonusTimer;
    private int animFrame2 = 1;
    public static long elapsedTime2;
    private static Player[] players;
    public static Sprite confirmBar;
    public String[] labels;
    public static boolean nameEdited;
    public static char currentChar;
    public static String playerName;
    public static int bonusLevel;
    public static int charPos;
    public static int charCount;
    public static int cursorY2;
    public static int lastKey;
    public static int animFrame;
    public static int scrollX;
    private static String savedName;
    public static int menuX;
    public static int menuY;
    public static int buttonSpacing;
    public static int gridCols;
    public static int gridY;
    public static boolean bonusAwarded;
    public int bonusSlots = 0;
    private static int currentLevel3;
    private static int variant;
    public static int cellHeight;
    private int completedCount = 0;
    /**
     * Holds five entries per level, indexed as level * 5 + row; a zero entry counts as no score,
     * and other values are stored in hundredths and divided by 100 before display.
     */
    private static int[] scoreTable;
    /**
     * One limit per level, indexed by currentLevel3, shown as is and compared with the total score
     * after it is divided by 100.
     */
    private int[] levelLimits = {320000, 280000, 250000, 220000, 210000, 200000, 190000, 180000, 175000, 170000, 165000, 160000};
    /**
     * Each online phase machine calls a start method on this client, then polls an update method
     * and getResult, and calls finish once a result other than -1 arrives.
     */
    public static RankingClient recordStore2;
    /**
     * Holds the last result code from recordStore2: -1 means still running, -2 and other unknown
     * codes lead to error screens 41 and 42, and 0 means success.
     */
    public static int cellWidth;
    /**
     * Phase of the current online step: 0 starts the operation, 1 polls it, 2 acts on the result.
     * setScreen2 sets it back to 0.
     */
    public static int loadScreen;
    public static int itemCount;
    /**
     * Index of the first visible ranking row. It moves in steps of three and starts at 0 after
     * each fetch.
     */
    public static int colCount;
    public static String[] itemLabels;
    public static String[] itemValues;
    /**
     * Selected ranking table; the left and right keys wrap it between 0 and 1.
     */
    public static int lastLevel2;
    /**
     * Table shown before the last switch, or -1 after a login starts; setScreen2 and
     * updateLevelList use it to pick where a failure or cancel returns.
     */
    public static int lastMenuState;
    public static final int[] rowOrder;
    public static int bodyY;
    public static int gapY;
    /**
     * Player's own ranking score; the value -666666 means there is none, and both score fields
     * then show a placeholder string.
     */
    public static int optionC;
    /**
     * Player's 1-based rank; the ranking row whose position plus one equals it is drawn
     * highlighted.
     */
    public static int optionD;
    public static String enteredName;
    public static int fadeStep;
    public static int armY;
    public static int handY;
    /**
     * Screen reached after a successful register; it is set by the login step when the server name
     * differs from savedName.
     */
    public static int returnScreen;
    public static boolean registered;
    public static int faceY;
    /**
     * Message text drawn by paintMessage. setScreen2 sets it for screens 39, 34 and 32, and the
     * login steps set it directly.
     */
    public static String hintText;
    public static String[] strings;
    private static String archiveName;
    private static InputStream archiveStream;
    private static int archiveEntryCount;
    private static int chunkTotal;
    /**
     * Start of each chunk in the open archive, as read from its header by loadSpriteFile.
     */
    private static short[] chunkStarts;
    private static int currentChunk;

    /**
     * Paints a result panel for the current level: title, five score rows with the row for
     * completedCount highlighted, the level limit, the total and their difference, then a blinking
     * prompt and an optional black fade over everything.
     */
    private void paintOptions(Graphics g) {
        allReady = false;
        paintScreen(g);

        int logoH = 32;
        int curY = logoH;

        // fillArray sets the ARGB value that the next drawTiled call fills with, so each color
        // call must come before its rectangle.
        fillArray(-1291845633);
        drawTiled(g, 0, 32, 320, 2);

        drawTiled(g, 0, 240 - 43, 320, 2);

        fillArray(-1308622848);
        // Body panel between the two separators: it starts at y 34 and is 240 - 43 - 32 - 2 = 163
        // pixels tall, ending at the lower separator at y 197.
        drawTiled(g, 0, logoH + 2, 320, 240 - 43 - logoH - 2);

        font.setStyle(3);
        font.drawString(g, strings[389 + currentLevel3], 160, 2, 1);

        textFont.setStyle(1);
        textFont.drawString(g, strings[382 + completedCount], 160, 22, 1);

        curY += 10;
        textFont.drawString(g, strings[420], 160, 42, 1);

        curY += 20;
        int lineH = textFont.getLineHeight(0);
        int spacing = lineH + 0;

        // The highlighted row switches to style 2 and each pass ends by going back to style 1, so
        // only the row equal to completedCount stands out.
        for (int i = 0; i < 5; i++) {
            if (completedCount == i) {
                textFont.setStyle(2);
            }
            // Rows start below curY 62; with a line height of 12 each row advances 17 pixels, so
            // the rows fall at 79, 96, 113, 125 and 147.
            curY += spacing + 5;

            textFont.drawString(g, strings[382 + i], 60, curY, 4);
            // Rows default to strings[422], the current row shows strings[421], and any nonzero
            // stored score replaces either one.
            String scoreStr = strings[422];

            if (completedCount == i) {
                scoreStr = strings[421];
            }

            // For level 2, row 3 reads scoreTable[13].
            if (scoreTable[(currentLevel3 * 5) + i] != 0) {
                scoreStr = formatScore("" + (scoreTable[(currentLevel3 * 5) + i] / 100));
            }

            textFont.drawString(g, scoreStr, 180, curY, 4);
            textFont.setStyle(1);
        }
        curY += 20;

        String limitStr = strings[404] + " " + formatScore("" + levelLimits[currentLevel3]);
        textFont.drawString(g, limitStr, 60, curY, 4);

        curY += spacing + 5;

        // computeTotal is treated as hundredths; for example 23000000 is shown as 230000.
        int totalScore = computeTotal();
        String totalStr = strings[403] + " " + formatScore("" + (totalScore / 100));
        textFont.drawString(g, totalStr, 60, curY, 4);

        // With a limit of 250000 and a shown total of 230000 the difference is 20000. It turns
        // negative once the total passes the limit.
        int levelDiff = levelLimits[currentLevel3] - (totalScore / 100);

        g.setColor(0xffffff);
        // The rule lies at curY plus two line spacings, between the total line and the difference
        // line, which is drawn 10 pixels lower.
        g.fillRect(0, curY + spacing - 5 + spacing + 5, 320, 1);

        curY += spacing + 5;
        curY += spacing + 5;
        String diffStr = strings[380] + " " + formatScore("" + levelDiff);
        textFont.drawString(g, diffStr, 60, curY, 4);

        // animTick % 10 is 6 to 9 on four ticks out of ten, so the prompt blinks.
        if (animTick % 10 > 5) {
            textFont.drawString(g, strings[423], 160, 220, 1);
        }

        if (curtainY > 0) {
            // curtainY is a percentage turned into an alpha for a black overlay: 100 gives 255 and
            // 50 gives 127.
            int alpha = (curtainY * 255) / 100;
            fillArray((alpha << 24) | 0);
            drawTiled(g, 0, 0, 320, 240);
        }

        // Softkey labels appear only after the curtain has fully lifted.
        if (curtainY <= 0) {
            drawFrame(g, 44, 46);
        }

        font.setStyle(0);
    }

    /**
     * Waits until stateTimer has passed 30, which happens on the 32nd call from zero, then picks a
     * random direction, starts the matching backSprite animation and switches to screen 8. The
     * held-key check runs on every call, timer or not.
     */
    private void tickRandomTurn() {
        if (stateTimer++ > 30) {
            // randomly pick one of two directions
            int val = random.nextInt();
            // Math.abs of the remainder gives 0 to 99. Values 51 to 99 give false and 0 to 50 give
            // true, so true is slightly more likely.
            val = Math.abs(val % 100);
            if (val > 50) {
                randomTurn = false;
            } else {
                randomTurn = true;
            }

            backSprite.reset();
            // Animation 1 is used for true and 0 for false, after the reset.
            backSprite.setAnimation(randomTurn ? 1 : 0, 1);
            playSfx(9);
            bonusTimer = 65;

            animFrame2 = 3;
            setScreen(8);
        }

        // This can run in the same call as the timed switch above, and startGame then runs after
        // setScreen(8).
        if (isKeyHeld(4294967296L, false)) {
            startGame();
        }
    }

    /**
     * Maps the first held key mask, checked in this priority order, to a move code, or to 0 when
     * none is held. GameLogic.handleInput is called every frame even with 0, and screen 7 follows
     * when it returns true.
     */
    private static void updatePlayInput() {
        int code = 0;
        if (isKeyHeld(134217736L, false)) {
            code = 21;
        } else if (isKeyHeld(268435968L, false)) {
            code = 32;
        } else if (isKeyHeld(536870944L, false)) {
            code = 23;
        } else if (isKeyHeld(1073741952L, false)) {
            code = 24;
        } else if (isKeyHeld(6442451008L, false)) {
            // Same mask that confirms in the name-entry and ranking screens.
            code = 25;
        } else if (isKeyHeld(8589934592L, false)) {
            // Same mask that cancels the online steps below.
            code = 26;
        }
        boolean handled = GameLogic.handleInput(code);
        if (handled) {
            gotoScreen(7);
        }
    }

    /**
     * The confirmed flag limits saveData(true) to the first call while it is false. The level is
     * loaded before switching to screen 14, and onLevelStart runs after the switch.
     */
    private static void beginLevel() {
        if (!confirmed) {
            confirmed = true;
            saveData(true);
        }
        GameLogic.loadLevel(getFileName(17), 0);
        gotoScreen(14);
        onLevelStart();
    }

    /**
     * Paints the online ranking: a table title with left and right arrows, the player's name,
     * score and rank, then a three-row window of entries with scroll arrows and a scroll bar.
     */
    private static void paintLevelSelect2(Graphics g) {
        drawBackground(g);
        font.setStyle(1);

        font.drawString(g, strings[534], 160, 10, 3);

        font.setStyle(0);

        fillArray(0x50ffffff);
        drawTiled(g, 0, 38, 320, 1);

        fillArray(0x50ffffff);
        drawTiled(g, 0, 38 + 19, 320, 1);

        fillArray(0x80000000);
        drawTiled(g, 1, 39, 318, 18);

        font.setStyle(3);

        font.drawString(g, strings[rowOrder[lastLevel2]], 160, 48, 3);
        int levelTextW = font.stringWidth(strings[rowOrder[lastLevel2]]);

        int leftArrowW = bigFont.getFrameWidth(bigFont.getFrame(9, 0));
        // The left arrow sits left of the centered title, separated by the font spacing. With a
        // title 80 wide, spacing 2 and an arrow 8 wide, x = 160 - 40 - 2 - 8 = 110.
        int x = 160 - (levelTextW / 2) - font.getSpacing(0) - leftArrowW;
        int y = 48;
        bigFont.paintFrame(g, 9, 0, x, y, 0, 0, 0);

        // The right arrow starts just past the title: 160 + 40 + 2 = 202 with the same numbers.
        int x2 = 160 + (levelTextW / 2) + font.getSpacing(0);
        int y2 = 48;
        bigFont.paintFrame(g, 10, 0, x2, y2, 0, 0, 0);

        fillArray(0x50ffffff);
        drawTiled(g, 0, 38 + 19 + 6, 320, 1);

        fillArray(0x50ffffff);
        drawTiled(g, 0, 38 + 19 + 6 + 59, 320, 1);

        fillArray(0x80000000);
        drawTiled(g, 1, 38 + 19 + 7, 318, 58);

        String scoreStr, timeStr;
        if (optionC == -666666) {
            scoreStr = strings[523];
            timeStr = strings[523];
        } else {
            scoreStr = formatScore2("" + optionC);
            timeStr = "" + optionD;
        }

        font.drawString(g, savedName, 160, 58 + 10, 17);
        font.drawString(g, strings[304] + "  " + scoreStr, 160, 76 + 10, 17);
        font.drawString(g, strings[305] + "  " + timeStr, 160, 93 + 11, 17);

        fillArray(0x50ffffff);
        drawTiled(g, 0, 130, 320, 1);

        fillArray(0x50ffffff);
        drawTiled(g, 0, 194, 320, 1);

        fillArray(0x80000000);
        drawTiled(g, 0, 130, 320, 65);

        // draw up arrow
        if (colCount > 0) {
            bigFont.paintFrame(g, 5, 0, 160, 131 + 1, 0, 0, 0);
        }

        // draw down arrow
        if (colCount + 3 < itemCount) {
            bigFont.paintFrame(g, 6, 0, 160, 194 + 1, 0, 0, 0);
        }

        font.drawString(g, strings[314], 10, 135, 20);
        font.drawString(g, strings[315], 300, 135, 24);

        int curY = 150;
        // At most three entries are drawn from colCount, 15 pixels apart from y 150.
        for (int i = colCount; i < itemCount && i < colCount + 3; i++) {
            if (optionC != -666666) {
                if (i + 1 == optionD) {
                    font.setStyle(1);
                } else {
                    font.setStyle(3);
                }
            } else {
                font.setStyle(3);
            }
            font.drawString(g, itemLabels[i], 10, curY, 20);
            font.drawString(g, formatScore2(itemValues[i]), 300, curY, 24);
            curY += 13 + 2;
        }

        font.setStyle(3);

        int maxPages = 0;
        // maxPages is the page count minus one. The itemCount > 3 guard keeps it at least 1, so
        // the division below cannot divide by zero. With 10 entries maxPages = 3, and colCount 6
        // gives page 2, 66 percent, and barY = 38.
        if (itemCount > 3) {
            maxPages = ((itemCount + 3 - 1) / 3) - 1;
            int page = colCount / 3;
            int offsetVal = (page * 100 / maxPages);
            int barY = (offsetVal * 59) / 100;

            arrowImage.drawPart(g, 3, 310, 126, 0, 0, 0);
            arrowImage.drawPart(g, 2, 309, 126 + 5 + barY, 0, 0, 0);
        }

        drawFrame(g, 318, 41);

        font.setStyle(0);
    }

    /**
     * Confirm stores the current table and reloads it, cancel returns to bodyY, up and down scroll
     * by three rows, and left and right switch tables with wraparound. Every path that changes
     * table ends in setScreen2(34), which restarts the fetch at phase 0.
     */
    private static void updateRankingInput() {
        if (isKeyHeld(6442451008L, false)) {
            lastMenuState = lastLevel2;
        } else {
            if (isKeyHeld(8589934592L, false)) {
                gotoScreen(bodyY);
                return;
            }
            if (isKeyHeld(134217736L, false)) {
                if (colCount > 0) {
                    // colCount only moves in steps of three from 0, so this check keeps it from
                    // going negative.
                    colCount -= 3;
                }
                return;
            }
            if (isKeyHeld(268435968L, false)) {
                if (colCount + 3 < itemCount) {
                    colCount += 3;
                }
                return;
            }
            if (isKeyHeld(536870944L, false)) {
                lastMenuState = lastLevel2;
                lastLevel2--;
                if (lastLevel2 < 0) {
                    lastLevel2 = 1;
                }
                setScreen2(34);
                return;
            }
            if (!isKeyHeld(1073741952L, false)) {
                return;
            }
            lastMenuState = lastLevel2;
            lastLevel2++;
            if (lastLevel2 > 1) {
                lastLevel2 = 0;
            }
        }
        setScreen2(34);
    }

    /**
     * Paints name entry with two rows: row 0 is the name box with its label and a pending
     * character, and row 1 is the confirm bar, dimmed until the name has at least three
     * characters. A scrolling hint runs while the name is shorter than three, and the softkey
     * frame depends on the selected row and the name length.
     */
    private static void paintNameEntry(Graphics g) {
        drawBackground(g);
        drawTitleBar(g);
        int boxW = bigFont.getFrameWidth(bigFont.getFrame(13, 0));
        int boxH = bigFont.getFrameHeight(bigFont.getFrame(13, 0));
        // Shift binds looser than minus, so this is (320 - boxW) / 2 + 4; a 200-wide box puts the
        // label at 64.
        int labelX = (320 - boxW >> 1) + 4;
        for (int i = 0; i < 2; i++) {
            int rowY = 40 + i * (4 + boxH);
            if (i == 1) {
                // confirm bar is dimmed until the name has at least three characters
                if (playerName.length() > 2) {
                    confirmBar.setStyle(0);
                } else {
                    confirmBar.setStyle(1);
                }
                confirmBar.paintFrame(g, 2, 0, 0, 178, 0, 0, 0);
                confirmBar.setStyle(0);
                if (i == menuIndex) {
                    g.setColor(16777215);
                    g.drawLine(0, 179, 320, 179);
                    g.drawLine(0, 217, 320, 217);
                }
            } else {
                if (i == menuIndex) {
                    drawHighlight(g, rowY, boxW, boxH);
                }
                bigFont.paintFrame(g, 13, 0, 160, rowY, 0, 0, 0);
                int textX = 160 + (boxW >> 1) - 10;
                int textY = rowY + (boxH >> 1);
                if (i == 0) {
                    font.drawString(g, strings[54], labelX, rowY + (boxH >> 1), 2);
                    if (playerName.length() > 0) {
                        if (!nameEdited && i == menuIndex) {
                            // While a pending character shows, the name is moved left by that
                            // character's width so the character itself can sit at textX.
                            font.drawString(g, playerName, textX - font.stringWidth("" + currentChar), textY, 10);
                        } else {
                            font.drawString(g, playerName, textX, textY, 10);
                        }
                    }
                    // pending character with an underline cursor
                    if (!nameEdited && i == menuIndex) {
                        g.setColor(0);
                        font.stringWidth(playerName);
                        font.drawString(g, "" + currentChar, textX, textY, 10);
                        g.drawLine(textX - font.stringWidth("" + currentChar),
                                textY + (font.getLineHeight(0) >> 1) + 2, textX,
                                textY + (font.getLineHeight(0) >> 1) + 2);
                    }
                }
            }
        }
        if (playerName.length() < 3) {
            // Moves 2 pixels left per paint and jumps back to the right edge once the text has
            // fully left the screen.
            scrollX -= 2;
            if (scrollX < -font.stringWidth(strings[529])) {
                scrollX = 320;
            }
            font.drawString(g, strings[529], scrollX, 120, 2);
        }
        if (menuIndex == 1 && playerName.length() > 2) {
            drawFrame(g, 40, 41);
            return;
        }
        if (menuIndex == 0 && playerName.length() > 0) {
            drawFrame(g, 528, 41);
            return;
        }
        drawFrame(g, 46, 41);
    }

    /**
     * Cancel restores savedName, clears the edit fields and leaves. Up and down move between the
     * rows, but row 1 can be reached only when the name has three or more characters. With "AB",
     * pressing down from row 0 gives 1, which is then reset to 0.
     */
    private static void updateNameEntry() {
        if (isKeyHeld(8589934592L, false)) {
            playerName = savedName == null ? "" : savedName;
            if (playerName.length() > 7) {
                playerName = playerName.substring(0, 7);
            }
            charCount = 0;
            charPos = 0;
            currentChar = ' ';
            cursorY2 = 0;
            lastKey = -1;
            nameEdited = false;
            gotoScreen(bodyY);
        } else if (isKeyHeld(134217728L, false)) {
            menuIndex--;
            if (menuIndex < 0) {
                if (playerName.length() > 2) {
                    menuIndex = 1;
                } else {
                    menuIndex = 0;
                }
            }
        } else if (isKeyHeld(268435456L, false)) {
            menuIndex++;
            if (menuIndex >= 2 || menuIndex == 1 && playerName.length() < 3) {
                menuIndex = 0;
            }
        }
        // Runs every frame before the row's keys are handled, so the pending character state is
        // current when row 0 reads keys.
        tickNameCursor();
        switch (menuIndex) {
            case 0:
                handleNameKeys();
                return;
            case 1:
                if (isKeyHeld(6442451008L, false)) {
                    // lastKey -1 means no pending character, so only a real pending character is
                    // appended before the name is committed.
                    if (lastKey != -1) {
                        charCount = 0;
                        charPos = 0;
                        playerName = new StringBuffer().append(playerName).append(currentChar).toString();
                    }
                    currentChar = ' ';
                    savedName = playerName;
                    // The committed name goes to the ranking client and is saved before moving to
                    // register (39) or login (31).
                    recordStore2.setUserName(savedName);
                    saveData(true);
                    menuIndex = 0;
                    if (registered) {
                        setScreen2(39);
                    } else {
                        setScreen2(31);
                        hintText = strings[297];
                    }
                    // Both set to 37 so that a cancel or an error reported by setScreen2 returns
                    // to name entry.
                    handY = 37;
                    fadeStep = 37;
                }
                break;
            default:
                break;
        }
    }

    private static void paintLogin(Graphics g) {
        paintMessage(g);
    }

    /**
     * Login phase machine. Phase 0 starts it and picks the hint by whether the client already has
     * a user name. Phase 1 polls and lets cancel abort with the name cleared. Phase 2 routes on
     * the result: 0 goes to armY, or to register first when the server name differs from
     * savedName; 2 retries with the saved name or asks for one; 3 clears the name and asks; 5
     * keeps the entered name and opens screen 31 with string 309.
     */
    private static void updateRecordSave() {
        if (loadScreen == 0) {

            recordStore2.startLogin((String) null);

            String name = recordStore2.userName;
            if (name == null || name.length() == 0) {
                hintText = strings[296];
            } else {
                hintText = strings[297];
            }
            setState(1);
            // -1 keeps setScreen2 from sending a later error back to the ranking view.
            lastMenuState = -1;
        } else {
            if (loadScreen == 1) {
                if (isKeyHeld(8589934592L, false)) {
                    setScreen2(fadeStep);

                    recordStore2.cancel();
                    recordStore2.setUserName("");
                } else {
                    recordStore2.updateLogin();
                    // cellWidth doubles as the result code here, and -1 keeps polling on later
                    // frames.
                    cellWidth = recordStore2.getResult();

                    if (cellWidth != -1) {
                        recordStore2.finish();
                        setState(2);
                    }
                }
            } else if (loadScreen == 2) {
                if (cellWidth == -2) {
                    setScreen2(41);
                } else if (cellWidth == 0) {
                    if (!recordStore2.userName.equals(savedName)) {
                        recordStore2.setUserName(savedName);
                        setScreen2(39);
                        handY = fadeStep;
                        // After registering, updateRecordRegister moves on to returnScreen, so the
                        // login's target screen is carried through the register step.
                        returnScreen = armY;
                    } else {
                        setScreen2(armY);
                    }
                } else if (cellWidth == 2) {

                    if (savedName != null && savedName.length() != 0) {
                        recordStore2.setUserName(savedName);
                        setScreen2(31);
                        hintText = strings[297];
                    } else {
                        setScreen2(37);
                    }
                } else if (cellWidth == 3) {
                    recordStore2.setUserName("");
                    setScreen2(37);
                } else if (cellWidth == 5) {
                    enteredName = recordStore2.userName;
                    recordStore2.setUserName("");
                    openScreen(31, 309);
                } else {
                    setScreen2(42);
                }
            }
        }
    }

    /**
     * Register phase machine, following the login pattern. Cancel returns to handY. On the result,
     * 0 continues to returnScreen, 2 or 3 clear the name and ask for a new one, 5 keeps the
     * entered name, and registered is set for 2, 3 and 5 so that the next name commit goes to
     * screen 39.
     */
    private static void updateRecordRegister() {
        if (loadScreen == 0) {
            recordStore2.startRegister();
            setState(1);
        } else {
            if (loadScreen == 1) {
                if (isKeyHeld(8589934592L, false)) {
                    recordStore2.cancel();
                    recordStore2.setUserName("");
                    setScreen2(handY);
                } else {
                    recordStore2.updateRegister();
                    cellWidth = recordStore2.getResult();

                    if (cellWidth != -1) {
                        recordStore2.finish();
                        setState(2);
                    }
                }
            } else if (loadScreen == 2) {
                if (cellWidth == -2) {
                    setScreen2(41);
                } else if (cellWidth == 0) {
                    setScreen2(returnScreen);
                } else if (cellWidth == 2 || cellWidth == 3) {
                    recordStore2.setUserName("");
                    registered = true;
                    setScreen2(37);
                } else if (cellWidth == 5) {
                    enteredName = recordStore2.userName;
                    recordStore2.setUserName("");
                    registered = true;
                    openScreen(31, 309);
                } else {
                    setScreen2(42);
                }
            }
        }
    }

    private static void paintError(Graphics g) {
        paintMessage(g);
    }

    /**
     * Ranking fetch for table lastLevel2 with arguments 100, 1, 0. On success it builds display
     * labels and values for each entry, copies the player's score and rank, and resets scrolling
     * before showing screen 36.
     */
    private static void updateLevelList() {
        if (loadScreen == 0) {
            recordStore2.requestRanking(lastLevel2, 100, 1, 0);
            setState(1);
        } else {
            if (loadScreen == 1) {
                if (isKeyHeld(8589934592L, false)) {
                    recordStore2.cancel();
                    // Only a stored table counts as one to return to, so a cancel while
                    // lastMenuState is -1 goes to fadeStep instead.
                    if (lastMenuState >= 0) {
                        lastLevel2 = lastMenuState;
                        setScreen2(36);
                    } else {
                        setScreen2(fadeStep);
                    }
                } else {
                    recordStore2.updateRanking();
                    cellWidth = recordStore2.getResult();

                    if (cellWidth != -1) {
                        recordStore2.finish();
                        setState(2);
                    }
                }
            } else if (loadScreen == 2) {
                if (cellWidth == -2) {
                    setScreen2(41);
                } else if (cellWidth == 0) {
                    itemCount = recordStore2.getEntryCount();
                    int scores[] = new int[itemCount];
                    int times[] = new int[itemCount];
                    int unk[][] = new int[itemCount][];
                    String names[] = new String[itemCount];
                    String name;
                    itemLabels = new String[itemCount];
                    itemValues = new String[itemCount];
                    recordStore2.getEntries(names, scores, times, unk);
                    for (int i = 0; i < itemCount; i++) {
                        // Labels join the score field and the name, and names longer than six
                        // characters are cut: score 3 with name "ABCDEFGH" becomes "3.ABCDEF...".
                        if (names[i].length() > 6) {
                            name =
                                    (new StringBuffer(String.valueOf(scores[i])))
                                            .append(".").append(names[i].substring(0, 6)).append("...")
                                            .toString();
                        } else {
                            name =
                                    (new StringBuffer(String.valueOf(scores[i])))
                                            .append(".").append(names[i]).toString();
                        }
                        itemLabels[i] = name;
                        itemValues[i] = (new StringBuffer(String.valueOf(times[i])))
                                .append("").toString();
                    }
                    optionC = recordStore2.playerScore;
                    optionD = recordStore2.playerRank;
                    colCount = 0;
                    setScreen2(36);
                } else {
                    setScreen2(42);
                }
            }
        }
    }

    private static void paintBusy(Graphics g) {
        paintMessage(g);
    }

    /**
     * Submit phase machine: it queues elapsedTime2 for board 0 and bestTimeMs for board 1,
     * skipping any value that is not positive, before starting the submit. On success it goes to
     * faceY, and cancel returns to bodyY.
     */
    private static void updateRecordSync() {
        if (loadScreen == 0) {
            // The longs are narrowed to int, so only their low 32 bits are sent.
            int _elapsedTime = (int) elapsedTime2;
            int _bestTime = (int) bestTimeMs;
            recordStore2.beginSubmit();

            if (_elapsedTime > 0) {
                recordStore2.addScore(_elapsedTime, 0, 1);
            }
            if (_bestTime > 0) {
                recordStore2.addScore(_bestTime, 1, 1);
            }
            recordStore2.startSubmit();
            setState(1);
        } else {
            if (loadScreen == 1) {
                if (isKeyHeld(8589934592L, false)) {
                    recordStore2.cancel();
                    setScreen2(bodyY);
                } else {
                    recordStore2.updateSubmit();
                    cellWidth = recordStore2.getResult();

                    if (cellWidth != -1) {
                        recordStore2.finish();
                        setState(2);
                    }
                }
            } else if (loadScreen == 2) {
                if (cellWidth == -2) {
                    setScreen2(41);
                } else if (cellWidth == 0) {
                    setScreen2(faceY);
                } else {
                    setScreen2(42);
                }
            }
        }
    }

    /**
     * Error screens 41 and 42 leave nextScreen unchanged. gapY is set to the screen to return to
     * (36 for a ranking error after a table switch, 37 when name entry led here, otherwise bodyY),
     * and openScreen is called with the current screen and string 316. Any other screen sets its
     * hint text or resets name entry, then becomes nextScreen with the menu row and the phase
     * reset to 0.
     */
    private static void setScreen2(int screen) {
        if (screen == 41 || screen == 42) {
            if (nextScreen == 34 && lastMenuState != -1) {
                gapY = 36;
            } else if ((nextScreen == 39 && handY == 37)
                    || (nextScreen == 31 && fadeStep == 37)) {
                gapY = 37;
            } else {
                gapY = bodyY;
            }
            openScreen(nextScreen, 316);
            return;
        }
        if (screen == 39) {
            hintText = strings[298];
        } else if (screen == 34) {
            hintText = strings[299];
        } else if (screen == 32) {
            hintText = strings[300];
        } else if (screen == 37) {
            cursorY2 = 0;
            nameEdited = false;
        }
        nextScreen = screen;
        menuIndex = 0;
        loadScreen = 0;
    }

    private static void setState(int state) {
        loadScreen = state;
    }

    /**
     * Paints a translucent band from y 100 to 140 with hintText wrapped to 300 pixels. The
     * backdrop animation is drawn only when both banner and backdropLayer have loaded.
     */
    private static void paintMessage(Graphics g) {
        drawBackground(g);
        fillArray(0x50ffffff);
        drawTiled(g, 0, 100, 320, 1);
        fillArray(0x50ffffff);
        drawTiled(g, 0, 139, 320, 1);
        fillArray(0x80000000);
        drawTiled(g, 0, 100, 320, 40);
        font.setStyle(3);
        String hintText_ = font.wrapText(hintText, 300);

        font.drawText(g, hintText_, 160, 67, 3);
        drawFrame(g, 46, 317);
        font.setStyle(0);

        if (banner == null || backdropLayer == null) {
            return;
        }

        backdropLayer.setAnimation(0, 0);
        backdropLayer.setPosition(160, 120);
        backdropLayer.paint(g);
    }

    /**
     * Returns null on any load failure after printing the stack trace, so callers must handle a
     * null sprite.
     */
    private static Sprite loadSprite(int chunkIndex, int color) {
        Sprite img = null;
        try {
            img = new Sprite();
            img.load(readChunk(chunkIndex), color);
        } catch (Exception exception) {
            exception.toString();
            exception.printStackTrace();
            return null;
        }
        return img;
    }

    private static String replaceAll(String text, String target, String replacement) {
        int index = text.indexOf(target);
        String modified = text;
        // Each search restarts just after the inserted replacement, so a replacement that contains
        // the target is not replaced again. "aXbX" with X turned into YY gives "aYYbX", then
        // "aYYbYY".
        for (; index != -1; index = modified.indexOf(target, index + replacement.length())) {
            modified =
                    new StringBuffer(String.valueOf(modified.substring(0, index))).append(replacement).append(
                            modified.substring(
                                    index + target.length(),
                                    modified.length())).toString();
        }

        return modified;
    }

    // replaces each "[first|second]" tag with one of its two alternatives
    private static String expandTags(String text) {
        // Each "[first|second]" tag takes its first part when the chosen value is 1, and its
        // second part otherwise. Without a "|", both parts are the whole tag. The loop stops when
        // no bracket is left or when "[" is directly followed by "]". With bonusLevel 1, "Hi
        // [day|night]" gives "Hi day".
        int beginIndex = text.indexOf("[");
        int endIndex = text.indexOf("]");
        String modified = text;
        String modified2;
        for (; beginIndex != -1 && endIndex != -1 && beginIndex + 1 != endIndex; endIndex = modified.indexOf("]")) {
            String full = modified.substring(beginIndex + 1, endIndex);
            String norm = full;
            String alt = full;
            int alt_idx = full.indexOf("|");
            if (alt_idx != -1 && alt_idx < full.length()) {
                norm = full.substring(0, alt_idx);
                alt = full.substring(alt_idx + 1, full.length());
            }
            // variant replaces bonusLevel as the selector once bonusAwarded is set.
            int holiday = bonusLevel;
            if (bonusAwarded) {
                holiday = variant;
            }
            if (holiday == 1) {
                modified2 = new StringBuffer(String.valueOf(modified.substring(0, beginIndex))).append(norm).toString();
            } else {
                modified2 = new StringBuffer(String.valueOf(modified.substring(0, beginIndex))).append(alt).toString();
            }
            modified = new StringBuffer(String.valueOf(modified2)).append(
                    modified.substring(endIndex + 1, modified.length())).toString();
            beginIndex = modified.indexOf("[");
        }

        return modified;
    }

    /**
     * Opening the archive that is already open does nothing. Otherwise the old stream is closed,
     * the new one is opened, and its header is read: an entry count, a chunk count, then one short
     * per chunk start. readShort reads from archiveStream, so the stream must be assigned before
     * these reads.
     */
    private static void loadSpriteFile(String fileName) {
        if (archiveName != null && fileName.compareTo(archiveName) == 0) {
            return;
        }

        closeStream();

        archiveName = fileName;
        archiveStream = getArchiveStream(archiveName);
        archiveEntryCount = readShort();
        chunkTotal = readShort();
        chunkStarts = new short[chunkTotal];

        for (int i = 0; i < chunkTotal; i++) {
            chunkStarts[i] = (short) readShort();
        }
        currentChunk = 0;

        // Runs after the chunk starts are filled and currentChunk is reset.
        chunkIndexTable();
    }

    private static InputStream getArchiveStream(String fileName) {
        // getResourceAsStream returns null when no resource by that name is found.
        InputStream resource = fileName.getClass().getResourceAsStream(fileName);

        return resource;
    }

}
