/*
 * Runs a box-picking game screen on an MIDP Canvas. The player moves a cursor over a grid of
 * numbered boxes and swaps one in as their own, revealed amounts slide off a two-column board of
 * 24 values, and the game then moves through a staged ending. Nearly all state is static and
 * shared: boxOpened and amountRevealed mark boxes and amount indices as out of play, boxAmounts
 * maps a box to its amount index, and playerBox and playerAmount hold the player's own box. Each
 * screen pairs an update method with a draw method. The update method reads keys and advances a
 * stage counter (selectStage, boardPhase or endStage), and the draw method paints by that same
 * counter, so the update must set the stage first. Screens are switched by number through
 * setState.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Screen extends Canvas implements Runnable {
    public static Screen instance;
    public static long startTime = 0L;
    public static boolean paused = false;
    public static String[] textLines;
    public static int tickCounter = 0;
    public static Random random = new Random();
    public static int linesPerPage = 2;
    public static int firstLine = 0;
    public static Sprite font = null;
    public static int scene = 0;
    private static Sprite mmgSprite = null;
    private Sprite backgroundSprite = null;
    private static Sprite windowSprite = null;
    private static Sprite overlaySprite = null;
    public static Sprite iconSprite = null;
    public static Sprite2 dialogAnim = null;
    public static Sprite2 windowAnim = null;
    public static Sprite2 hostAnim = null;
    public static Sprite2 loadingAnim = null;
    public static Sprite titleSprite = null;
    public static Sprite menuSprite = null;
    public static Sprite mmSprite = null;
    private static Sprite boxSprite = null;
    private static Sprite caseSprite = null;
    private Sprite bankerSprite = null;
    private Sprite plateSprite = null;
    /**
     * Horizontal offset of each sliding amount plate, one slot per reveal-list entry (slot 0 for a
     * single reveal). It rises by 10 per draw and is capped at 118, so a reveal list may hold at
     * most seven entries.
     */
    private int[] slideOffsets = new int[7];
    private static Sprite portraitSprite = null;
    private static Sprite hudSprite = null;
    private static Sprite congratsSprite = null;
    private static Sprite2 congratsAnim = null;
    private static Sprite2 autoPickAnim = null;
    private static int boardStage = 1;
    private static boolean waiting = false;
    private static boolean roundOver = false;
    /**
     * Amount index (0 to 23) in the player's box, or -1 before a box is chosen; the grid skips
     * boxes and the board keeps plates by comparing against it.
     */
    private static int playerAmount = -1;
    /**
     * Zero-based box index, used to index boxOpened and the portrait frames; playerBoxNumber below
     * is the same box counted from one.
     */
    private static int playerBox = -1;
    private static int playerBoxNumber = -1;
    private static int roundNumber = 1;
    private static int revealDelay = 0;
    /**
     * Y of the board row holding the amount being slid off. drawAmountColumns or drawRevealList
     * must set it before drawAmountSlide reads it.
     */
    private static int rowY = 0;
    /**
     * Amount index whose plate is currently sliding; drawAmountColumns leaves that row's plate out
     * and records its y instead. -1 means none.
     */
    private static int revealedAmount = 0;
    private static int boardPhase = 1;
    public long lastUpdate = 0L;
    public static int frameCount;
    public static Sprite[] sprites = null;
    private static boolean redrawBackground = true;
    public static int stepCounter = 0;
    private static int dialogMode = 1;
    public static int commentIndex = -1;
    public static int bankOffer = 0;
    private static int dialogAnimId;
    public static boolean selectionClosed;
    /**
     * boxOpened is indexed by box index (box number minus one), amountRevealed by amount index;
     * boxAmounts turns the first into the second and amountValues turns an amount index into the
     * number shown.
     */
    public static final boolean[] boxOpened;
    public static final boolean[] amountRevealed;
    public static final int[] boxAmounts;
    public static final int[] amountValues;
    private static int gridRow;
    private static int gridColumn;
    /**
     * Rows of one-based box numbers. Rows may differ in length, so every vertical move clamps
     * gridColumn to the new row.
     */
    private static final int[][] boxGrid;
    private int boxesLeft = 24;
    private int inputDelay = 0;
    public static boolean boardDirty;
    private static int panelY;
    public static boolean panelVisible;
    private int selectStage = 1;
    private int previousBox = -1;
    private static int portraitX;
    private static int portraitY;
    private boolean goodPick = false;
    private boolean badPick = false;
    private int lastComment = 0;
    private int slideTick = 0;
    private int slideCount = 0;
    private static int endStage;
    public boolean refreshText = false;
    public int textVariant = 0;
    public static long dealAmount;
    public static long boxAmount;
    private static int messageIndex;
    private static int messagesLeft;
    private static boolean ready;
    private static int loadStep;
    public static int score;
    public static int level;
    public int cursorX = 0;
    public int cursorY = 0;
    public static String playerName;
    public static int hostVariant;
    public static int language;
    public static int difficulty;
    public static int vibration;
    public static int soundLevel;
    public static int musicLevel;
    public static int highScore;
    public static int gamesPlayed;
    private static boolean altOfferText;
    public static final int boardSize;
    public static boolean dealTaken;
    public static boolean challengeMode;
    private static String opponentName;
    /**
     * Amount indices revealed together in challenge mode; null when a single amount
     * (revealedAmount) is revealed.
     */
    private int[] revealList;
    private int menuItem = 1;
    private int challengeOffer = 0;
    private boolean dealShown = false;
    private int resultStep = 0;
    public static String[] strings;

    /**
     * Stage 1 is a manual choice with the cursor. Stage 3 waits for autoPickAnim and then either
     * swaps in a random box or, once selectionClosed is set, opens the dialog directly. Stage 2
     * runs the portrait slide until the confirm key leads to state 4.
     */
    private void handleBoxSelection() {
        if (selectStage == 1) {
            if (isKeyPressed(536870944L, false)) {
                gridColumn--;
                if (gridColumn < 0) {
                    gridColumn = boxGrid[gridRow].length - 1;
                }
                // Keeps stepping back with wrap-around until it lands on an unopened box. In a
                // six-box row at column 0, the first step wraps to 5 and then tries 4 if 5 is
                // opened. The loop needs the row to hold at least one unopened box.
                while (boxOpened[boxGrid[gridRow][gridColumn] - 1]) {
                    gridColumn--;
                    if (gridColumn < 0) {
                        gridColumn = boxGrid[gridRow].length - 1;
                    }
                }
                playSound(10);
            } else if (isKeyPressed(1073741952L, false)) {
                gridColumn++;
                if (gridColumn > boxGrid[gridRow].length - 1) {
                    gridColumn = 0;
                }
                while (boxOpened[boxGrid[gridRow][gridColumn] - 1]) {
                    gridColumn++;
                    if (gridColumn > boxGrid[gridRow].length - 1) {
                        gridColumn = 0;
                    }
                }
                playSound(10);
            } else if (isKeyPressed(134217736L, false)) {
                gridRow--;
                if (gridRow < 0) {
                    gridRow = boxGrid.length - 1;
                }
                // Clamp needed when the new row is shorter than the column the cursor was on.
                if (gridColumn >= boxGrid[gridRow].length) {
                    gridColumn = boxGrid[gridRow].length - 1;
                }
                // When the landing cell is opened, the row is scanned for a closed box from
                // whichever end is nearer the cursor. If the whole row is opened, the search moves
                // up another row, wrapping to the bottom, and repeats.
                while (boxOpened[boxGrid[gridRow][gridColumn] - 1]) {
                    if (gridColumn >= boxGrid[gridRow].length) {
                        gridColumn = boxGrid[gridRow].length - 1;
                    }
                    int notFound = 1;
                    // search the row for a closed box, starting from the nearer end
                    if (gridColumn > boxGrid[gridRow].length >> 1) {
                        for (int column = boxGrid[gridRow].length - 1; column >= 0; column--) {
                            if (!boxOpened[boxGrid[gridRow][column] - 1]) {
                                gridColumn = column;
                                notFound = 0;
                                break;
                            }
                        }
                    } else {
                        for (int column = 0; column < boxGrid[gridRow].length; column++) {
                            if (!boxOpened[boxGrid[gridRow][column] - 1]) {
                                gridColumn = column;
                                notFound = 0;
                                break;
                            }
                        }
                    }
                    // notFound stays 1 only when every box in this row is opened.
                    if (notFound != 0) {
                        gridRow--;
                    }
                    if (gridRow < 0) {
                        gridRow = boxGrid.length - 1;
                    }
                    if (gridColumn > boxGrid[gridRow].length - 1) {
                        gridColumn = boxGrid[gridRow].length - 1;
                    }
                }
                playSound(10);
            } else if (isKeyPressed(268435968L, false)) {
                // Mirrors the upward move, wrapping from the last row to row 0 and continuing
                // downward when a row has no closed box.
                gridRow++;
                if (gridRow > boxGrid.length - 1) {
                    gridRow = 0;
                }
                if (gridColumn >= boxGrid[gridRow].length) {
                    gridColumn = boxGrid[gridRow].length - 1;
                }
                while (boxOpened[boxGrid[gridRow][gridColumn] - 1] || playerAmount == boxAmounts[boxGrid[gridRow][gridColumn] - 1]) {
                    if (gridColumn >= boxGrid[gridRow].length) {
                        gridColumn = boxGrid[gridRow].length - 1;
                    }
                    int notFound = 1;
                    // search the row for a closed box, starting from the nearer end
                    if (gridColumn > boxGrid[gridRow].length >> 1) {
                        for (int column = boxGrid[gridRow].length - 1; column >= 0; column--) {
                            if (!boxOpened[boxGrid[gridRow][column] - 1]) {
                                gridColumn = column;
                                notFound = 0;
                                break;
                            }
                        }
                    } else {
                        for (int column = 0; column < boxGrid[gridRow].length; column++) {
                            if (!boxOpened[boxGrid[gridRow][column] - 1]) {
                                gridColumn = column;
                                notFound = 0;
                                break;
                            }
                        }
                    }
                    if (notFound != 0) {
                        gridRow++;
                    }
                    if (gridRow > boxGrid.length - 1) {
                        gridRow = 0;
                    }
                    if (gridColumn > boxGrid[gridRow].length - 1) {
                        gridColumn = boxGrid[gridRow].length - 1;
                    }
                }
                playSound(10);
            } else if (isKeyPressed(2147483712L, false) && inputDelay == 0 && selectStage == 1) {
                // take the selected box and give the previous one back
                boxOpened[boxGrid[gridRow][gridColumn] - 1] = true;
                // The chosen box and its amount are marked taken so the grid and board skip them.
                // updateBoxes runs while the old box is still marked, and only after that is
                // previousBox released back into play. The old box must be a real index here,
                // because previousBox indexes both arrays.
                amountRevealed[boxAmounts[boxGrid[gridRow][gridColumn] - 1]] = true;
                previousBox = playerBox;
                playerAmount = boxAmounts[boxGrid[gridRow][gridColumn] - 1];
                playerBox = boxGrid[gridRow][gridColumn] - 1;
                playerBoxNumber = boxGrid[gridRow][gridColumn];
                updateBoxes();
                boxOpened[previousBox] = false;
                amountRevealed[boxAmounts[previousBox]] = false;
                // Stage 2 first slides the old box's portrait out, since previousBox is now set.
                selectStage = 2;
            }
        } else if (selectStage == 3 && autoPickAnim.isFinished()) {
            // Same swap as the manual path, except pickRandomBox chooses the box and the number
            // shown is derived as box + 1.
            if (!selectionClosed) {
                updateTimer();
                int box = pickRandomBox();
                boxOpened[box] = true;
                amountRevealed[boxAmounts[box]] = true;
                previousBox = playerBox;
                playerAmount = boxAmounts[box];
                playerBox = box;
                playerBoxNumber = box + 1;
                updateBoxes();
                boxOpened[previousBox] = false;
                amountRevealed[boxAmounts[previousBox]] = false;
                selectStage = 2;
            } else {
                setState(4);
                dealShown = false;
                tickCounter = 0;
                dialogAnimId = 14;
                dialogAnim.reset();
                dialogAnim.play(dialogAnimId, 1);
                dialogMode = 8;
                tickCounter = 0;
                boardDirty = true;
                // When countOpenedBoxes returns 1, opened is 2 and the message gets strings[134]
                // appended; any other count shows strings[84] alone.
                int opened = countOpenedBoxes() + 1;
                String message = strings[84];
                if (opened == 2) {
                    showMessage(-1, new StringBuffer().append(message).append(" ").append(strings[134]).toString(), 220, 2);
                } else {
                    showMessage(-1, message, 220, 2);
                }
            }
        }
        // Checked in every stage, so the menu can be opened at any point of the selection.
        if (isKeyPressed(4294967296L, false)) {
            openMenu();
        }
        // The timer only advances while the player is choosing manually or when a random pick is
        // made, never during the portrait slide.
        if (selectStage == 2) {
            updatePortraitSlide();
            return;
        }
        if (selectStage == 1) {
            updateTimer();
        }
    }

    /**
     * Paints whichever screen selectStage names, so it must agree with the stages
     * handleBoxSelection sets.
     */
    private void drawBoxSelection(Graphics graphics) {
        switch (selectStage) {
            case 1:
                drawBackdrop(graphics);
                drawHeader(graphics);
                font.setPalette(1);
                font.drawString(graphics, strings[533], 160, 10, 3);
                font.setPalette(0);
                // The light band spans y 65 to 219 and the black fill y 66 to 218, leaving a
                // one-pixel outline above and below the grid area.
                setAlphaColor(Integer.MAX_VALUE);
                fillAlphaRect(graphics, 0, 65, 320, 155);
                graphics.setColor(0);
                graphics.fillRect(0, 66, 320, 153);
                drawBoxGrid(graphics);
                font.setPalette(0);
                drawSoftKeys(graphics, 44, 46);
                return;
            case 2:
                {
                    redrawBackground = false;
                    if (challengeMode) {
                        drawChallengeBackdrop(graphics);
                    } else {
                        drawBackdrop(graphics);
                    }
                    // During the slide-out previousBox is shown; after updatePortraitSlide clears
                    // it to -1, the player's new box is shown.
                    int shownBox = playerBox;
                    if (previousBox != -1) {
                        shownBox = previousBox;
                    }
                    // The host frame (48 or 49, by hostVariant) is drawn first and the box frame
                    // 24 + box index on top, at the same position.
                    if (hostVariant == 1) {
                        portraitSprite.drawFrame(graphics, 48, 0, portraitX, portraitY, 0, 0, 0);
                    } else {
                        portraitSprite.drawFrame(graphics, 49, 0, portraitX, portraitY, 0, 0, 0);
                    }
                    portraitSprite.drawFrame(graphics, 24 + shownBox, 0, portraitX, portraitY, 0, 0, 0);
                    // The prompt appears only once the portrait has reached its resting x of 174.
                    if (portraitX <= 174) {
                        setAlphaColor(Integer.MAX_VALUE);
                        fillAlphaRect(graphics, 0, 194, 320, 15);
                        setAlphaColor(-1308622848);
                        fillAlphaRect(graphics, 0, 195, 320, 13);
                        font.setPalette(3);
                        // blinking prompt
                        if (frameCount % 10 > 5) {
                            // Visible when frameCount % 10 is 6 to 9, four frames in every ten.
                            font.drawString(graphics, strings[140], 160, 201, 3);
                        }
                    }
                    drawSoftKeys(graphics, 44, 46);
                    return;
                }
            case 3:
                drawChallengeBackdrop(graphics);
                drawHeader(graphics);
                autoPickAnim.setPosition(0, 120);
                autoPickAnim.paint(graphics);
                font.setPalette(0);
                drawSoftKeys(graphics, 44, 46);
                break;
            default:
                break;
        }
    }

    /**
     * Each call moves the portrait 10 px. While previousBox is set, it pushes right until x minus
     * half the frame width reaches 320. For a 100-px-wide frame starting at 174, that takes 20
     * calls and ends at 374, after which 20 more calls bring the new box back to 174.
     */
    private void updatePortraitSlide() {
        int width = portraitSprite.getFrameWidth(portraitSprite.getFrame(24, 0));
        // slide the previous box out to the right before bringing the new one in
        if (portraitX - (width >> 1) < 320 && previousBox != -1) {
            portraitX += 10;
            return;
        }
        previousBox = -1;
        if (portraitX <= 174) {
            // Snaps to 174 because steps of 10 can overshoot when the start is not 174 plus a
            // multiple of 10.
            portraitX = 174;
            if (isKeyPressed(2147483712L, false)) {
                setState(4);
                dealShown = false;
                tickCounter = 0;
                dialogAnimId = 14;
                dialogAnim.reset();
                dialogAnim.play(dialogAnimId, 1);
                dialogMode = 8;
                tickCounter = 0;
                boardDirty = true;
                // Math.abs of nextInt() % 6 gives 0 to 5, selecting one of strings[85] to
                // strings[90] for the remark after the box number.
                commentIndex = Math.abs(random.nextInt() % 6);
                String message = new StringBuffer().append(strings[83]).append(playerBox + 1).append(". ").append(strings[84]).append(" ")
                        .append(strings[85 + commentIndex]).toString();
                int opened;
                if ((opened = countOpenedBoxes() + 1) == 2) {
                    showMessage(-1, new StringBuffer().append(message).append(" ").append(strings[134]).toString(), 220, 2);
                    return;
                }
                showMessage(-1, message, 220, 2);
                return;
            }
        } else {
            portraitX -= 10;
        }
    }

    /**
     * Returns a remark for the round. A round flagged only goodPick or only badPick gets its own
     * set, and otherwise the choice depends on which of the top amount indices 19 to 23 are
     * revealed and whether the player holds 23.
     */
    private String pickComment() {
        if (goodPick && !badPick) {
            if (roundNumber != 1) {
                return strings[93 + Math.abs(random.nextInt() % 4)];
            }
            // On round 1 a good pick always gets the single strings[97] instead of a random one.
            return strings[97];
        }
        if (badPick && !goodPick) {
            return strings[98 + Math.abs(random.nextInt() % 4)];
        }
        // Amount 23 counts as still in play when it is unrevealed and not the player's, or when it
        // is the player's own (marked revealed on selection), giving strings[102] to strings[105].
        if (!amountRevealed[23] && playerAmount != 23 || playerAmount == 23 && amountRevealed[23]) {
            return strings[102 + Math.abs(random.nextInt() % 4)];
        }
        if (amountRevealed[23] && playerAmount != 23 || amountRevealed[22] || amountRevealed[21] || amountRevealed[20] || amountRevealed[19]) {
            // Falls to strings[109] to strings[111] only when 19 to 22 are all revealed and the
            // first test on 23 fails. Otherwise it draws from strings[112] to strings[114].
            if (!amountRevealed[23] && playerAmount != 23 || !amountRevealed[22] || !amountRevealed[21] || !amountRevealed[20] || !amountRevealed[19]) {
                // avoid repeating the last comment
                int comment;
                // Rerolls until the index differs from lastComment. Since lastComment starts at 0,
                // the first result is 1 or 2, and consecutive calls never repeat.
                while ((comment = Math.abs(random.nextInt() % 3)) == lastComment) {}
                lastComment = comment;
                return strings[112 + lastComment];
            }
            return strings[109 + Math.abs(random.nextInt() % 3)];
        }
        // Reached when none of 19 to 22 is revealed and amount 23 is revealed and not the
        // player's.
        return strings[106 + Math.abs(random.nextInt() % 3)];
    }

    private static String pickOfferComment() {
        int index = 0;
        int base;
        // altOfferText picks between two groups of three consecutive strings, 212 to 214 or 215 to
        // 217.
        if (!altOfferText) {
            base = 212;
        } else {
            base = 215;
        }
        return strings[base + Math.abs(random.nextInt() % 3)];
    }

    /**
     * Phase 1 redraws the full board every frame. Phase 2 redraws it only when boardDirty is set
     * and otherwise just animates the sliding plates over the last image, adding the soft keys
     * once the last slide reaches 118.
     */
    private void drawBoard(Graphics graphics) {
        if (boardPhase == 1) {
            drawBoardBackground(graphics);
            drawAmountColumns(graphics);
        }
        if (boardPhase == 2) {
            if (boardDirty) {
                drawBoardBackground(graphics);
                drawAmountColumns(graphics);
                if (!challengeMode) {
                    redrawBackground = false;
                }
                boardDirty = false;
            }
            if (challengeMode) {
                drawRevealList(graphics);
            } else {
                drawAmountSlide(graphics, revealedAmount, 0);
            }
            // Slides start staggered, so in challenge mode the last reveal-list slot is the one to
            // finish last.
            int last = 0;
            if (challengeMode && revealList != null) {
                last = revealList.length - 1;
            }
            if (slideOffsets[last] >= 118) {
                drawSoftKeys(graphics, 40, 46);
            }
        }
    }

    /**
     * Amounts in the current reveal list keep their normal plate, because their slide animation
     * needs the plate present.
     */
    private boolean isInRevealList(int amount) {
        if (challengeMode && revealList != null) {
            for (int i = 0; i < revealList.length; i++) {
                if (amount == revealList[i]) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Left column holds amount indices 0 to 11 and right column 12 to 23, sharing rows 18 px apart
     * from y 2, so the last row sits at y 200. Revealed amounts get style 1 or 3, which are never
     * drawn, so they drop out. The player's own amount and reveal-list amounts stay visible.
     */
    private void drawAmountColumns(Graphics graphics) {
        int y = 2;
        int plateWidth = plateSprite.getFrameWidth(plateSprite.getFrame(1, 0));
        for (int row = 0; row < 12; row++) {
            int leftStyle = 0;
            if (row != revealedAmount) {
                if (amountRevealed[row] && row != playerAmount && !isInRevealList(row)) {
                    leftStyle = 1;
                }
                String label;
                // Index 0 has its own number format, and indices 1, 3 and 5 use text from a table
                // chosen by textVariant; every other index uses formatAmount.
                if (row < 1) {
                    label = new StringBuffer().append("0,0").append(amountValues[row]).append("}").toString();
                } else if (row == 1) {
                    label = strings[455 + textVariant];
                } else if (row == 3) {
                    label = strings[477 + textVariant];
                } else if (row == 5) {
                    label = strings[499 + textVariant];
                } else {
                    label = formatAmount(new StringBuffer().append("").append(amountValues[row]).toString());
                }
                if (leftStyle != 1 && leftStyle != 3) {
                    drawAmountPlate(graphics, leftStyle, 30, y, 30 + (plateWidth >> 1), label);
                }
            } else {
                rowY = y;
            }
            int rightStyle = 2;
            if (row + 12 != revealedAmount) {
                if (amountRevealed[row + 12] && row + 12 != playerAmount && !isInRevealList(row + 12)) {
                    rightStyle = 3;
                }
                String label = formatAmount(new StringBuffer().append("").append(amountValues[row + 12]).toString());
                if (rightStyle != 1 && rightStyle != 3) {
                    drawAmountPlate(graphics, rightStyle, 290 - plateWidth, y, 290 - (plateWidth >> 1), label);
                }
            } else {
                rowY = y;
            }
            y += 18;
        }
        // In normal mode, boardStage 2 starts the reveal by switching to phase 2 with slideCount
        // reset.
        if (!challengeMode) {
            if (boardStage == 1) {
                drawSoftKeys(graphics, 46, 41);
                return;
            }
            if (boardStage == 2) {
                slideCount = 0;
                boardPhase = 2;
                return;
            }
        } else if (boardPhase == 1) {
            drawSoftKeys(graphics, 46, 41);
        }
    }

    /**
     * Must be called with a non-null revealList; it clears only as many slots as the list has
     * entries.
     */
    private void resetReveal() {
        slideTick = 0;
        slideCount = 0;
        for (int i = 0; i < revealList.length; i++) {
            slideOffsets[i] = 0;
        }
    }

    private void drawRevealList(Graphics graphics) {
        // Only slots already started (up to slideCount) are drawn. Each one first looks up the y
        // of its amount's row.
        for (int index = 0; index < revealList.length && index <= slideCount; index++) {
            int y = 2;
            for (int row = 0; row < 12; row++) {
                if (row == revealList[index]) {
                    rowY = y;
                    break;
                }
                if (row + 12 == revealList[index]) {
                    rowY = y;
                    break;
                }
                y += 18;
            }
            drawAmountSlide(graphics, revealList[index], index);
        }
        // start the next slide every third frame
        if (slideTick < 2) {
            slideTick++;
        } else {
            slideTick = 0;
            slideCount++;
        }
        // slideCount is capped at the last index so the loop above never reads past the list.
        if (slideCount >= revealList.length) {
            slideCount = revealList.length - 1;
        }
    }

    /**
     * Erases the plate's half-row by redrawing the background under a clip (x 0 to 148 on the
     * left, 172 to 320 on the right), then draws the plate pushed outward by the slot's offset.
     * The offset reaches 110 after 11 calls and is capped at 118 on the twelfth, which is the
     * value drawBoard and updateReveal wait for.
     */
    private void drawAmountSlide(Graphics graphics, int amount, int slot) {
        Object previous = null;
        int plateWidth = plateSprite.getFrameWidth(plateSprite.getFrame(1, 0));
        if (amount < 12) {
            String label;
            if (amount < 1) {
                label = new StringBuffer().append("0,0").append(amountValues[amount]).append("}").toString();
            } else if (amount == 1) {
                label = strings[455 + textVariant];
            } else if (amount == 3) {
                label = strings[477 + textVariant];
            } else if (amount == 5) {
                label = strings[499 + textVariant];
            } else {
                label = formatAmount(new StringBuffer().append("").append(amountValues[amount]).toString());
            }
            graphics.setClip(0, rowY, 148, 18);
            drawBoardBackground(graphics);
            // Clip restored to the full 320x240 screen so the plate and later drawing are not cut
            // to the cleared strip.
            graphics.setClip(0, 0, 320, 240);
            drawAmountPlate(graphics, 0, 0 - slideOffsets[slot], rowY, 0 + (plateWidth >> 1) - slideOffsets[slot], label);
        } else {
            String label = formatAmount(new StringBuffer().append("").append(amountValues[amount]).toString());
            graphics.setClip(172, rowY, 148, 18);
            drawBoardBackground(graphics);
            graphics.setClip(0, 0, 320, 240);
            drawAmountPlate(graphics, 2, 320 - plateWidth + slideOffsets[slot], rowY, 320 - (plateWidth >> 1) + slideOffsets[slot], label);
        }
        slideOffsets[slot] = slideOffsets[slot] + 10;
        if (slideOffsets[slot] > 118) {
            slideOffsets[slot] = 118;
        }
    }

    private void drawAmountPlate(Graphics graphics, int style, int x, int y, int textX, String label) {
        plateSprite.drawFrame(graphics, style, 0, x, y, 0, 0, 0);
        if (label != null) {
            // Palette follows the plate style and is reset to 0 afterwards, so later text is drawn
            // in the default palette.
            if (style == 0) {
                font.setPalette(2);
            } else if (style == 2) {
                font.setPalette(1);
            } else if (style == 1 || style == 3) {
                font.setPalette(4);
            }
            font.drawString(graphics, label, textX, y + 9, 3);
            font.setPalette(0);
        }
    }

    /**
     * Remaining-box count is 24 minus opened: if countOpenedBoxes returns 5, the text starts with
     * 18. In challenge mode that text is not shown. Instead, strings[356] to strings[359] appear
     * if challengeWon and strings[360] to strings[363] otherwise, with "$$$" replaced by
     * opponentName.
     */
    private void showRoundMessage() {
        int opened = countOpenedBoxes() + 1;
        String message = new StringBuffer().append(24 - opened).append(strings[92]).append("^").append(pickComment()).toString();
        if (challengeMode) {
            int variant = Math.abs(random.nextInt() % 4);
            int textIndex = challengeWon() ? 356 + variant : 360 + variant;
            String template;
            showMessage(-1, replaceAll(template = strings[textIndex], "$$$", opponentName), 220, 2);
        } else {
            showMessage(91, message, 220, 2);
        }
        // Flags are cleared so the next round's remark starts from the neutral cases.
        goodPick = false;
        badPick = false;
    }

    /**
     * tickCounter is compared before it is incremented, so revealDelay rises once every four
     * calls. It must exceed 5, about 24 calls, before the player may continue, and then only after
     * the last slide has reached 118.
     */
    private void updateReveal() {
        int last = 0;
        if (challengeMode && revealList != null) {
            last = revealList.length - 1;
        }
        if (boardPhase == 2) {
            if (revealDelay > 5) {
                if (slideOffsets[last] >= 118 && isKeyPressed(6442451008L, false)) {
                    for (int i = 0; i < 6; i++) {
                        slideOffsets[i] = 0;
                    }
                    tickCounter = 0;
                    rowY = 0;
                    revealDelay = 0;
                    // Without roundOver the game returns to state 2 with the panel hidden just
                    // below the 240-pixel screen. With roundOver, the round message, bank offer
                    // and dialog animation 23 are set up in state 4.
                    if (!roundOver) {
                        setState(2);
                        panelVisible = false;
                        panelY = 241;
                        boardStage = 3;
                    } else {
                        showRoundMessage();
                        tickCounter = 0;
                        revealedAmount = -1;
                        setState(4);
                        dialogMode = 2;
                        dialogAnimId = 23;
                        dialogAnim.play(dialogAnimId, 1);
                        bankOffer = calculateOffer();
                    }
                    // Cleared so the next reveal uses the single-amount path unless a new list is
                    // set.
                    revealList = null;
                    return;
                }
            } else if (tickCounter++ > 2) {
                revealDelay++;
                tickCounter = 0;
            }
        }
    }

    /**
     * In phase 2 the key handling lives in updateReveal, which runs first; a key press then
     * returns at once so no other handling follows in the same call.
     */
    private void handleBoardInput() {
        updateReveal();
        if (boardPhase == 2) {
            if (isKeyPressed(6442451008L, false)) {
                return;
            }
        } else if (boardPhase == 1 && isKeyPressed(8589934592L, false)) {
            tickCounter = 0;
            rowY = 0;
            if (challengeMode) {
                setState(10);
                menuItem = 1;
                return;
            }
            // dialogMode 7 or 9 sends the player back to the dialog state instead of to the panel
            // screen.
            if (dialogMode == 7 || dialogMode == 9) {
                setState(4);
                return;
            }
            if (boardStage == 1 && !challengeMode) {
                setState(2);
                panelVisible = false;
                panelY = 241;
                boardStage = 3;
            }
        }
    }

    private void drawEnding(Graphics graphics) {
        // The studio backdrop is skipped in stages 2, 3 and 4, which paint their own full screens.
        if (endStage != 3 && endStage != 2 && endStage != 4) {
            drawStudio(graphics);
        }
        int offer = bankOffer;
        if (challengeMode) {
            offer = challengeOffer;
        }
        int line = 0;
        int amount;
        // For amount indices above 2 the table value is multiplied by 100; indices 0 to 2 use it
        // as is.
        if (playerAmount > 2) {
            amount = amountValues[Math.abs(playerAmount)] * 100;
        } else {
            amount = amountValues[Math.abs(playerAmount)];
        }
        int[] values = {amount, offer};
        if (endStage != 0) {
            if (endStage == 1) {
                font.setPalette(3);
                String text = font.wrapText(strings[160], 300);
                font.drawSubstring(graphics, text, 160, 40, 3, 0, text.length());
                drawResult(graphics);
            } else if (endStage == 2) {
                drawLoadingScreen(graphics);
                // The font palette is saved and restored around the loading caption so drawing in
                // other stages is unaffected.
                int previousPalette = font.palette;
                font.setPalette(3);
                font.drawString(graphics, strings[17], 160, 67, 3);
                font.setPalette(previousPalette);
                loadingAnim.play(0, 0);
                loadingAnim.setPosition(160, 120);
                loadingAnim.paint(graphics);
            } else if (endStage != 3 && endStage != 4) {
                if (endStage == 5) {
                    congratsAnim.paint(graphics);
                }
            } else {
                drawDialogFrame(graphics);
                dialogAnim.setPosition(0, 0);
                dialogAnim.paint(graphics);
            }
        }
        // Soft keys are hidden only while resources load in stage 2.
        if (endStage != 2) {
            drawSoftKeys(graphics, 44, 46);
        }
        font.setPalette(0);
    }

    /**
     * Advances endStage in order: 0 prepares the ending, and 1 waits for waiting to clear. Stage 2
     * loads resources (challenge mode leaves for state 12 instead), 3 pages through the ending
     * messages, 4 plays a closing animation, and 5 calls finishGame once the congratulations
     * animation ends.
     */
    private void updateEnding() {
        if (endStage == 0) {
            endStage = 1;
            prepareEnding();
            redrawBackground = false;
            tickCounter = 0;
        } else if (endStage == 1) {
            if (!waiting) {
                if (challengeMode) {
                    resultStep = 0;
                    setState(12);
                    stepCounter = 0;
                    resetSelection();
                } else {
                    endStage = 2;
                    loadStep = 0;
                }
            }
        } else if (endStage == 2) {
            // load the ending resources one step per frame
            switch (loadStep++) {
                // Steps 0 and 2 do nothing. Step 1 frees resources, and steps 3 to 6 each load one
                // sprite only if it is still null, so a repeated ending reuses what is already
                // loaded. Each load is bracketed by openResource and closeResource.
                case 1:
                    freeResources();
                    break;
                case 3:
                    if (mmgSprite == null) {
                        openResource("/MMG");
                        mmgSprite = loadSprite(0, 0);
                        mmgSprite.setDrawMode(2);
                        closeResource();
                    }
                    mmgSprite.setPalette(0);
                    break;
                case 4:
                    if (windowSprite == null) {
                        openResource("/W");
                        windowSprite = loadSprite(0, 0);
                        windowSprite.setRegion(0, 0, -1, -1);
                        windowSprite.init();
                        windowAnim = new Sprite2(windowSprite);
                        windowAnim.setPosition(0, 0);
                        closeResource();
                    }
                    // From here on the ending dialog animates through the window sprite.
                    dialogAnim = windowAnim;
                    break;
                case 5:
                    if (congratsSprite == null) {
                        openResource("/CONG");
                        congratsSprite = loadSprite(0, 0);
                        congratsSprite.setRegion(0, 0, -1, -1);
                        congratsSprite.init();
                        congratsAnim = new Sprite2(congratsSprite);
                        closeResource();
                    }
                    break;
                case 6:
                    if (mmSprite == null) {
                        openResource("/MM");
                        mmSprite = loadSprite(0, 0);
                        mmSprite.setDrawMode(2);
                        closeResource();
                    }
                    break;
                default:
                    break;
            }
            // After step 6 the ending is set up and its first message shown. refreshText is
            // cleared so stage 3 does not show the same message again.
            if (loadStep >= 7) {
                loadStep = 0;
                initEnding();
                resetSelection();
                showEndingText();
                refreshText = false;
            }
        } else if (endStage == 3) {
            if (refreshText) {
                refreshText = false;
                showEndingText();
            }
            // The confirm key first pages through the current message, then moves to the next
            // message, and after the last one starts the closing animation.
            if (isKeyPressed(2147483712L, false)) {
                playSound(8);
                // With five lines and two per page, firstLine goes 0, 2, 4. At 4, 4 + 2 = 6 is not
                // below 5, so the next press moves on.
                if (firstLine + linesPerPage < textLines.length) {
                    firstLine += linesPerPage;
                    dialogAnim.reset();
                    dialogAnim.play(dialogAnimId, 1);
                } else if (messagesLeft > 1) {
                    messageIndex++;
                    String template = strings[messageIndex];
                    long total = 0L;
                    long winnings;
                    // Winnings are dealAmount when the deal was taken and boxAmount otherwise.
                    // "***" becomes the formatted winnings and "$$$" the player's name.
                    if (dealTaken) {
                        winnings = dealAmount;
                    } else {
                        winnings = boxAmount;
                    }
                    String withAmount;
                    String message = replaceAll(withAmount = replaceAll(template, "***", formatAmount(new StringBuffer().append("").append(winnings).toString())), "$$$",
                            playerName);
                    // showing the message resets the message index
                    int savedIndex = messageIndex;
                    showMessage(-1, message, 220, 2);
                    messageIndex = savedIndex;
                    dialogAnim.reset();
                    dialogAnim.play(dialogAnimId, 1);
                    messagesLeft--;
                } else if (messagesLeft == 1) {
                    endStage = 4;
                    dialogAnim.reset();
                    dialogAnimId = 11;
                    dialogAnim.play(dialogAnimId, 1);
                    playSound(13);
                }
            }
        } else if (endStage == 4) {
            // The closing animation can be cut short by the confirm key.
            if (dialogAnim.isFinished() || isKeyPressed(2147483712L, false)) {
                endStage = 5;
                redrawBackground = false;
                tickCounter = 0;
                congratsAnim.reset();
                congratsAnim.play(0, 1);
                congratsAnim.setPosition(160, 120);
            }
        } else if (endStage == 5 && congratsAnim.isFinished()) {
            finishGame();
        }
        // Checked in every ending stage, so the menu stays reachable throughout.
        if (isKeyPressed(4294967296L, false)) {
            openMenu();
        }
    }
}
