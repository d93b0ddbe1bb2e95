/*
 * Runs a number-entry and scoring game on a canvas, with every shared value kept in fields that
 * the update and draw methods read and write between frames. resetRound fills choiceList with
 * randomly picked unused entries and steps the difficulty forward. handleMenuInput and
 * drawNumberEntry build a six-digit amount that becomes bonusScore. updateGuessStage decides a win
 * by odds that depend on where that amount falls among the unused slotValues. updateScoreEntry,
 * drawScoreScreen and drawBetScreen keep five row scores per level in cellScores and check the
 * total against levelTargets, while drawHighScores pages through a ranked table.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends Canvas implements Runnable {
    private static long lastTime = 0L;
    private static String[] lines;
    private static int idleTicks = 0;
    private static int selectedIndex = 0;
    private static Random random = new Random();
    /**
     * step and offset page through lines: offset is the first line shown and advances by step on
     * each confirm in updateGuessStage.
     */
    private static int step = 2;
    private static int offset = 0;
    private static GameSprite textFont = null;
    private static int counter = 0;
    private static boolean soundOn = false;
    private static boolean adsDisabled = false;
    private static boolean vibrationOn = false;
    private static GameSprite titleLayer = null;
    private static GameSprite buttonLayer = null;
    private static GameSprite iconSprite = null;
    private static AnimationPlayer cursor = null;
    private static GameSprite tileSprite = null;
    private static GameSprite eyeSprite = null;
    private static GameSprite buttonSprite = null;
    private GameSprite boardLayer = null;
    /**
     * Only the first choiceList.length slots are cleared, and choiceList never holds more than
     * levelCounts[0] = 6 entries, so seven slots are enough.
     */
    private int[] flags = new int[7];
    private static GameSprite dlLayer = null;
    private static GameSprite overlaySprite = null;
    private static AnimationPlayer dlAnim = null;
    private static int phase = 1;
    private static boolean betPlaced = false;
    private static boolean flagF = false;
    private static int difficulty = 1;
    /**
     * The number of entries picked per round, indexed by difficulty: the first round picks 6, the
     * next 5, then 4, then 3, and every later round picks 1.
     */
    private static final int[] levelCounts = {6, 5, 4, 3, 1, 1, 1, 1, 1};
    private static int baseLevel = levelCounts[0];
    private static int lastCard = 0;
    private static int inputMode = 1;
    private static int animTick;
    private static GameSprite backSprite = null;
    private static int selectionIndex;
    private static boolean animDone;
    private static int animOffset;
    private static int startOffset;
    private static int pendingAction;
    private static int avatar;
    private static int animFrame;
    private static int scrollPos;
    private static boolean[] cardUsed;
    /**
     * Indexed by the picked number (cardIds[idx]), not by entry, and updateGuessStage reads
     * indexes 23 down to 1, so the array must hold at least 24 slots.
     */
    private static boolean[] numberUsed;
    private static int[] cardIds;
    private static int[] slotValues;
    private static int areaLeft;
    private static int areaTop;
    private static int areaRight;
    private static int areaBottom;
    private static int areaWidth;
    private static int areaHeight;
    private static final int[][] gridData;
    private static boolean cellDrawn;
    private int animFrame2 = 0;
    private int animIndex = 0;
    private static boolean roundInProgress;
    private static int currentBet;
    private static boolean confirmed;
    private static boolean forceClear;
    private static String playerName;
    private static boolean stageCleared;
    private static int levelCount;
    private static int currentLevel;
    private int[] choiceList;
    private int cursorIndex2 = 1;
    private int entryCursor = 1;
    private int[] entryDigits = new int[6];
    private int bonusScore = 0;
    private boolean entryCommitted = false;
    private boolean playerWon = false;
    private boolean isMultiplayer = false;
    private static int guessStage;
    private boolean hasNewBest = false;
    private int rowIndex = 0;
    /**
     * Flat table with five rows per level: the row for level L and row r is at L * 5 + r. Values
     * are stored in the units of bonusScore, which is 100 times the shown number.
     */
    private static int[] cellScores;
    private boolean rowQualifies = false;
    private int pulseTimer = 0;
    /**
     * Twelve per-level targets in displayed units, one per currentLevel from 0 to 11. They are
     * compared with totalScore() / 100.
     */
    private int[] levelTargets = {320000, 280000, 250000, 220000, 210000, 200000, 190000, 180000, 175000, 170000, 165000, 160000};
    private boolean scoreFading = false;
    private static int entryCount;
    private static int highScoreOffset;
    private static String[] entryLabels;
    private static String[] entryScores;
    private static int menuIndex;
    private static int[] titleIds;
    private static int pendingScore;
    private static int pendingRank;
    private static String[] labels;
    private static boolean allUnlocked;

    /**
     * Consumes baseLevel as a countdown. Each pass picks one free entry and writes its number into
     * choiceList, filling from the last index down to index 0. With baseLevel 6, indexes 5, 4, 3,
     * 2, 1, 0 are filled in that order, and lastCard ends as the number written to index 0.
     */
    private void resetRound() {
        idleTicks = 0;
        choiceList = null;

        // The array is sized before the loop, because the loop counts baseLevel down to zero.
        choiceList = new int[baseLevel];

        do {
            rebuildFreeList();

            int idx = pickRandomEntry();
            // Marking both the entry and its number as used keeps later picks in this round, and
            // the guess check, off them.
            cardUsed[idx] = true;
            numberUsed[cardIds[idx]] = true;

            // Paging of message lines restarts on every pick.
            step = 2;
            offset = 0;

            lastCard = cardIds[idx];
            choiceList[baseLevel - 1] = cardIds[idx];
        } while (--baseLevel >= 1);

        // The do-while leaves baseLevel at 0, so the inner test always holds and reloads the count
        // for the next round. With difficulty 1, message 348 is shown, baseLevel becomes
        // levelCounts[1] = 5 and difficulty becomes 2.
        if (difficulty < levelCounts.length) {
            showMessage(348 + difficulty - 1, "", 206, 2);
            if (baseLevel < 1) {
                baseLevel = levelCounts[difficulty];
                difficulty++;
                flagF = true;
            }

            animFrame2 = animIndex = 0;
            for (int i = 0; i < choiceList.length; i++) {
                flags[i] = 0;
            }
            setState(3);
            inputMode = 2;
        }
    }

    /**
     * Only cursorIndex2 == 1 is handled. selectedIndex 0 is the digit row and 1 is the option
     * below it. entryCursor runs from 6 (leftmost digit) down to 0 (the OK slot), and digit slot n
     * maps to entryDigits[n - 1].
     */
    private void handleMenuInput() {
        switch (cursorIndex2) {
            case 1:
                if (selectedIndex > 1) {
                    selectedIndex = 1;
                }
                // Key codes 1024 and 2048 both swap between the two rows.
                if (testKey(1024, false) || testKey(2048, false)) {
                    selectedIndex = selectedIndex == 0 ? 1 : 0;
                }
                if (selectedIndex == 0) {
                    if (testKey(4096, false)) {
                        // Moving off a slot that is still unset (-1) turns it into 0, so a
                        // passed-over place counts as zero.
                        if (entryCursor - 1 >= 0 && entryCursor - 1 < entryDigits.length && entryDigits[entryCursor - 1] < 0) {
                            entryDigits[entryCursor - 1] = 0;
                        }
                        entryCursor++;
                        if (entryCursor > 6) {
                            entryCursor = 6;
                        }
                    } else if (testKey(8192, false)) {
                        if (entryCursor - 1 >= 0 && entryCursor - 1 < entryDigits.length && entryDigits[entryCursor - 1] < 0) {
                            entryDigits[entryCursor - 1] = 0;
                        }
                        entryCursor--;
                        if (entryCursor < 0) {
                            entryCursor = 0;
                        }
                    } else if (testKey(16416, false) && entryCursor == 0) {
                        // digits are stored lowest place first
                        for (int i = 0; i < 6; i++) {
                            if (entryDigits[i] > 0) {
                                int factor = 1;
                                for (int p = 0; p < i; p++) {
                                    factor *= 10;
                                }
                                bonusScore += entryDigits[i] * factor;
                            }
                        }
                        bonusScore *= 100;
                        idleTicks = 0;
                        setState(4);
                        pendingAction = 4;
                        animFrame = 29;
                        cursor.setSequence(animFrame, 1);
                    } else if (getPressedDigit() >= 0) {
                        int selectedNum = getPressedDigit();
                        if (entryCursor != 0) {
                            entryDigits[entryCursor - 1] = selectedNum;
                        }
                        entryCursor--;
                        if (entryCursor < 0) {
                            entryCursor = 0;
                        }
                    }
                } else if (selectedIndex == 1 && testKey(16416, false)) {
                    idleTicks = 0;
                    setState(4);
                    pendingAction = 4;
                    entryCommitted = true;
                    animFrame = 29;
                    cursor.setSequence(animFrame, 1);
                }
                if (testKey(32768, false)) {
                    resumeFromPause();
                    break;
                }
                // Key 65536 leaves entry and returns to state 3 with phase and inputMode back at
                // 1.
                if (testKey(65536, false)) {
                    idleTicks = 0;
                    setState(3);
                    phase = 1;
                    inputMode = 1;
                    animDone = false;
                    break;
                }
                break;
        }
    }

    /**
     * -1 marks an unset slot. drawNumberEntry shows it as "-", or as "0" once the cursor is on OK,
     * and the scoring loop skips it.
     */
    private void clearEntries() {
        for (int idx = 0; idx < 6; idx++) {
            entryDigits[idx] = -1;
        }
        bonusScore = 0;
        entryCommitted = false;
    }

    /**
     * Draws seven slots left to right from slot 6 down to slot 0, at x = 40 + 20 * k for the k-th
     * slot drawn. Slot 6 sits at 40, slot 1 at 140, and slot 0 (OK) at 160, with its label placed
     * at 160 + 25 = 185.
     */
    private void drawNumberEntry(Graphics g) {
        drawHelpScreen(g);
        if (cursor.sequence > 11) {
            iconSprite.paintFrame(g, 0, 0, 0, 0, 0, 0);
        }
        cursor.setOrigin(0, 0);
        cursor.render(g);
        textFont.paintText(g, labels[381], 120, 150, 3);

        int boxW = buttonSprite.getAnchorX(buttonSprite.getElementSpriteId(13, 0));
        int boxH = buttonSprite.getAnchorY(buttonSprite.getElementSpriteId(13, 0));

        // The banner behind the selected row is placed at y 160 for the digit row or y 200 for the
        // other row, sized from the anchor of button element 13.
        if (selectedIndex == 0) {
            drawBanner(g, 160, boxW, boxH);
        } else {
            drawBanner(g, 200, boxW, boxH);
        }

        buttonSprite.paintElement(g, 13, 0, 120, 160, 0, 0, 0);
        buttonSprite.paintElement(g, 13, 0, 120, 200, 0, 0, 0);
        textFont.paintText(g, labels[530], 120, ((boxH + 320) >> 1) + 40, 3);

        int digitSpacing = 20;
        int drawX = 40;
        int timer = 0;

        for (int number = 6; number >= 0; number--) {
            drawX = 40 + timer * 20;

            // The cursor box blinks: it is drawn only when animTick % 10 is 6 to 9, and only while
            // the digit row is selected. For a digit slot the box starts at drawX - 7 and is 15
            // wide.
            if (number == entryCursor && animTick % 10 > 5 && selectedIndex == 0) {
                if (entryCursor != 0) {
                    fillArray(-1308622593);
                    drawFrame(g, drawX - (digitSpacing >> 1 >> 1) - 2, 165, 15, 20);
                } else {
                    int okW = 25;
                    fillArray(-1308622593);
                    drawFrame(g, drawX - okW / 2 + digitSpacing + 5, 165, okW, 20);
                }
            }

            if (number != 0) {
                if (entryDigits[number - 1] >= 0) {
                    textFont.paintText(g, entryDigits[number - 1] + "", drawX, 175, 3);
                } else if (entryCursor == 0) {
                    textFont.paintText(g, "0", drawX, 175, 3);
                } else {
                    textFont.paintText(g, "-", drawX, 175, 3);
                }

                // Extra glyphs are drawn after place index 3 and after place index 0.
                if (number - 1 == 3) {
                    textFont.paintText(g, " ", drawX + (digitSpacing >> 1), 175, 3);
                } else if (number - 1 == 0) {
                    textFont.paintText(g, "}", drawX + digitSpacing - 5, 175, 3);
                }
            } else {
                textFont.paintText(g, "OK", drawX + digitSpacing + 5, 175, 3);
            }

            timer++;
        }

        drawSoftKeys(g, 44, 45);
    }

    /**
     * Runs in three stages. Stage 0 decides the outcome once and shows a message. Stage 1 pages
     * that message on each confirm, then starts dlAnim. Stage 2 waits for a confirm after dlAnim
     * finishes, then applies the result. idleTicks goes up on every call whatever the stage.
     */
    private void updateGuessStage() {
        int value;
        boolean guessed;
        int count;

        if (testKey(32768, false)) {
            resumeFromPause();
        }

        if (guessStage == 0) {
            value = bonusScore;
            if (allUnlocked) {
                guessed = true;
            } else if (value <= 0) {
                guessed = false;
            } else {
                // maxVal is the slotValues entry of the highest number from 23 down to 1 that is
                // not used yet. It stays -1 when every such number is used.
                int minVal = pickRandomEntry2();
                int maxVal = -1;

                for (int i = 23; i > 0; i--) {
                    if (!numberUsed[i]) {
                        maxVal = slotValues[i];
                        break;
                    }
                }

                if (value >= minVal) {
                    if (value >= maxVal) {
                        guessed = true;
                    } else {
                        // Counts how many of ten equal steps above minVal the value is past,
                        // giving a level from 1 to 11 and a win chance of level × 10 percent. With
                        // minVal 1000, maxVal 2000 and value 1350, the step is 100 and the value
                        // is past 1000, 1100, 1200 and 1300, so level is 5 and the chance is 50%.
                        // At level 11 the win is certain.
                        int range = maxVal - minVal;
                        int step1 = range / 10;
                        int level = 1;
                        for (int i = 0; i < 10 && value > minVal + i * step1; i++) {
                            level++;
                        }
                        // Math.abs of the remainder gives 0 to 99.
                        int prob = Math.abs(random.nextInt() % 100);
                        guessed = prob < level * 10;
                    }
                } else {
                    guessed = false;
                }
            }

            playerWon = guessed;
            animDone = true;

            // Picks one of four win messages (372 to 375) or four loss messages (376 to 379).
            count = Math.abs(random.nextInt() % 4);

            if (playerWon) {
                avatar = 1;
                showMessage(372 + count, "", 206, 2);
            } else {
                avatar = 2;
                showMessage(376 + count, "", 206, 2);
            }

            guessStage = 1;
        } else if (guessStage == 1) {
            if (testKey(16416, false)) {
                // Confirm turns the page while more lines remain. On the last page it plays dlAnim
                // sequence 0 for a win or 1 for a loss.
                if (offset + step < lines.length) {
                    offset += step;
                } else {
                    isMultiplayer = true;
                    dlAnim.reset();
                    dlAnim.setSequence(playerWon ? 0 : 1, 1);
                    playEffect(9);
                    guessStage = 2;

                    animDone = false;
                }
            }
        } else if (guessStage == 2) {
            // Input is ignored until dlAnim finishes, so the result animation always plays out in
            // full.
            if (testKey(16416, false) && dlAnim.isFinished()) {
                avatar = 0;
                if (playerWon) {
                    hasNewBest = true;
                    // Only a win carries the entered amount into currentBet, the row score that
                    // the score screens use. pendingAction ends at 8 in both branches.
                    currentBet = bonusScore;
                    confirmed = true;
                    idleTicks = 0;
                    pendingAction = 1;
                    betPlaced = true;
                    animFrame = 14;
                    cursor.reset();
                    cursor.setSequence(animFrame, 1);
                    pendingAction = 8;
                    idleTicks = 0;
                    cellDrawn = true;
                    showMessage(-1, randomGreeting() + " " + labels[134], 220, 2);
                } else {
                    hasNewBest = false;
                    idleTicks = 0;
                    animFrame = 14;
                    cursor.reset();
                    cursor.setSequence(animFrame, 1);
                    pendingAction = 8;
                    idleTicks = 0;
                    cellDrawn = true;
                    // Adds labels[134] to the greeting only when countFreeTiles() returns 1.
                    count = countFreeTiles() + 1;
                    if (count == 2) {
                        showMessage(-1, randomGreeting() + " " + labels[134], 220, 2);
                    } else {
                        showMessage(-1, randomGreeting(), 220, 2);
                    }
                }
            }
        }
        idleTicks++;
    }

    /**
     * Returns false at once if any choice is 22 or more. Otherwise it is true only when more
     * choices are below 12 than from 12 to 21. For [3, 5, 14], the count is 2 low against 1 high,
     * so it returns true. An empty list gives 0 > 0, which is false.
     */
    private boolean hasMostlyLow() {
        int lowCount = 0;
        int highCount = 0;
        for (int i = 0; i < choiceList.length; i++) {
            if (choiceList[i] >= 22) {
                return false;
            }
            if (choiceList[i] < 12) {
                lowCount++;
            } else {
                highCount++;
            }
        }
        return lowCount > highCount;
    }

    /**
     * pulseTimer selects the page: 0 is the row result, 1 is the level table and 2 is the
     * level-complete page. While scoreFading is set, all input is skipped and animOffset climbs by
     * 10 per call. At 100, after ten calls, the row is counted as done, rowIndex moves on, the
     * record is saved and screen 16 opens.
     */
    private void updateScoreEntry() {
        animDone = false;
        if (scoreFading) {
            if (animOffset >= 100) {
                drawBackdropFade();
                stageCleared = true;
                rowIndex++;
                syncRecord(true);
                roundInProgress = false;
                changeScreen(16);
                scoreFading = false;
                return;
            } else {
                animOffset += 10;
                return;
            }
        }

        if (testKey(16416, false)) {
            switch (pulseTimer) {
                case 0:
                    // A level stays alive while the running total, in displayed units, does not
                    // exceed that level's target. Going over the target ends it.
                    int levelTarget2 = totalScore() / 100;
                    if (levelTarget2 > levelTargets[currentLevel]) {
                        rowQualifies = false;
                    } else {
                        rowQualifies = true;
                    }

                    // The last row (index 4), or going over the target, moves to the table page.
                    // Otherwise the bet is stored in its row and the fade starts.
                    if (rowIndex == 4 || !rowQualifies) {
                        pulseTimer = 1;
                        break;
                    }

                    cellScores[(currentLevel * 5) + rowIndex] = currentBet;
                    scoreFading = true;
                    animOffset = 0;
                    break;

                case 1:
                    // A qualifying level keeps the final row. If this level is the highest one
                    // reached (currentLevel == levelCount), the next level opens, capped at 11,
                    // and the level-complete page follows. A level that fails has all five of its
                    // rows wiped.
                    if (rowQualifies) {
                        cellScores[(currentLevel * 5) + rowIndex] = currentBet;
                        rowIndex = 0;
                        if (currentLevel == levelCount) {
                            levelCount++;
                            if (levelCount >= 12) {
                                levelCount = 11;
                            }
                            pulseTimer = 2;
                        } else {
                            changeScreen(18);
                        }
                    } else {
                        rowIndex = 0;
                        for (int i = 0; i < 5; i++) {
                            cellScores[(currentLevel * 5) + i] = 0;
                        }
                        pushScreen(9, 438);
                    }
                    syncRecord(true);
                    break;

                case 2:
                    changeScreen(18);
                    break;
            }
        }

        // Pause is allowed only when no fade overlay is on screen.
        if (testKey(32768, false) && animOffset <= 0) {
            resumeFromPause();
        }
    }

    /**
     * Sums the five rows of currentLevel but uses currentBet for the row at rowIndex, so a bet not
     * yet stored is counted. With rows [10000, 20000, 0, 0, 0], rowIndex 2 and currentBet 5000,
     * the result is 35000, which is 350 in displayed units.
     */
    private int totalScore() {
        int total = 0;
        for (int i = 0; i < 5; i++) {
            if (i == rowIndex) {
                total += currentBet;
            } else {
                total += cellScores[(currentLevel * 5) + i];
            }
        }
        return total;
    }

    private void drawScoreScreen(Graphics g) {
        animDone = false;

        switch (pulseTimer) {
            case 0:
                int yOffset = 0;
                drawLogo(g);
                textFont.setPalette(3);
                buttonLayer.setPalette(1);
                textFont.paintText(g, labels[389 + currentLevel], 120, 10, 1);
                buttonLayer.paintText(g, labels[382 + rowIndex], 120, 35, 1);

                fillArray(-1291845633);
                drawFrame(g, 0, 90, 240, 2);
                drawFrame(g, 0, 230, 240, 2);

                fillArray(-1308622848);
                drawFrame(g, 0, 91 + 1, 240, 138);

                String resultText = "";
                if (hasNewBest) {
                    resultText = buttonLayer.wrapText(labels[424], 240);
                } else {
                    resultText = buttonLayer.wrapText(labels[425], 240);
                }
                buttonLayer.paintText(g, resultText, 120, 120, 1);

                textFont.setPalette(3);
                // The cast does nothing here, because integer division already truncates. 20500 is
                // shown as 205.
                String betAmount = ((int) (currentBet / 100)) + "";

                betAmount = formatNumberSuffix(betAmount);
                textFont.paintText(g, betAmount, 120, yOffset + 70 + 90, 1);

                if (animTick % 10 > 5) {
                    buttonLayer.paintText(g, labels[423], 120, 290, 1);
                }

                if (animOffset > 0) {
                    // The top byte is the alpha of a black overlay. animOffset 50 gives 50 * 255 /
                    // 100 = 127, about half opaque.
                    int r = (animOffset * 255) / 100;
                    fillArray(0 | (r << 24));
                    drawFrame(g, 0, 0, 240, 320);
                }
                break;

            case 1:
                drawBackdrop(g);
                textFont.setPalette(3);
                buttonLayer.setPalette(1);
                int y = 10;
                String levelCompleteText = "";

                if (rowQualifies) {
                    textFont.paintText(g, labels[408 + currentLevel], 120, 10, 1);
                } else {
                    textFont.paintText(g, labels[426 + currentLevel], 120, 10, 1);
                }

                if (rowQualifies) {
                    levelCompleteText = buttonLayer.wrapText(labels[406], 220);
                } else {
                    levelCompleteText = buttonLayer.wrapText(labels[405], 220);
                }

                y += 30;
                buttonLayer.paintText(g, levelCompleteText, 120, 40, 1);
                y += 40;
                int scoreDropNextLevel = buttonLayer.getModuleHeight(0);
                for (int i = 0; i < 5; i++) {
                    y += scoreDropNextLevel + 5;
                    buttonLayer.paintText(g, labels[i + 382], 40, y, 4);
                    int score = cellScores[(currentLevel * 5) + i] / 100;
                    String scoreText = score + "";
                    if (i == rowIndex) {
                        score = currentBet / 100;
                        scoreText = score + "";
                    }

                    scoreText = formatNumberSuffix(scoreText);
                    buttonLayer.paintText(g, scoreText, 140, y, 4);
                }

                y += 40;
                levelCompleteText = labels[404] + " " + formatNumberSuffix(levelTargets[currentLevel] + "");
                buttonLayer.paintText(g, levelCompleteText, 20, y, 4);
                y += scoreDropNextLevel + 5;
                levelCompleteText = labels[403] + " " + formatNumberSuffix(totalScore() / 100 + "");
                buttonLayer.paintText(g, levelCompleteText, 20, y, 4);
                y += 40;
                fillArray(-1308622848);
                drawFrame(g, 0, y + 1, 240, 39);
                if (animTick % 10 > 5) {
                    textFont.paintText(g, labels[140], 120, y + 20, 3);
                }
                break;

            case 2:
                drawBackdrop(g);
                textFont.setPalette(3);
                levelCompleteText = null;
                // After the last level (11) is cleared, the final text is shown and forceClear is
                // saved. Because this sits in the draw code, syncRecord runs on every repaint of
                // this page.
                if (levelCount == 11 && currentLevel == 11) {
                    levelCompleteText = textFont.wrapText(labels[526], 220);
                    forceClear = true;
                    syncRecord(true);
                } else {
                    levelCompleteText = textFont.wrapText(labels[407], 220);
                }
                textFont.paintCenteredText(g, levelCompleteText, 120, 160, 3);
                fillArray(-1291845633);
                drawFrame(g, 0, 240, 240, 1);
                drawFrame(g, 0, 240 + 40, 240, 1);
                fillArray(-1308622848);
                drawFrame(g, 0, 240 + 1, 240, 39);
                if (animTick % 10 > 5) {
                    textFont.paintText(g, labels[140], 120, 240 + 20, 3);
                }
                break;
        }

        textFont.setPalette(3);
        // Soft keys stay hidden while the fade overlay is on, matching the pause check that waits
        // for animOffset to reach 0.
        if (animOffset <= 0) {
            drawSoftKeys(g, 44, 46);
        }
        // Resets the font palette so other screens start from palette 0.
        textFont.setPalette(0);
    }

    /**
     * Fades the overlay out by 10 per call and ignores input until animOffset reaches 0. After
     * that early return, the animOffset <= 0 test below always holds.
     */
    private void updateScoreFade() {
        if (animOffset > 0) {
            animOffset -= 10;
            return;
        }

        if (testKey(16416, false)) {
            setState(0);
        }

        if (testKey(32768, false) && animOffset <= 0) {
            resumeFromPause();
        }
    }

    /**
     * Lists the five rows of the current level with the active row in palette 2. An empty active
     * row shows labels[421], other empty rows show labels[422], and stored rows show their value
     * divided by 100.
     */
    private void drawBetScreen(Graphics g) {
        animDone = false;
        drawLogo(g);

        int yOffset = 0 + 55;
        fillArray(-1308622848);
        drawFrame(g, 0, yOffset + 1 + 1, 240, 223);
        textFont.setPalette(3);
        int level = 0 + currentLevel;
        textFont.paintText(g, labels[389 + level], 120, 10, 1);
        buttonLayer.setPalette(1);
        buttonLayer.paintText(g, labels[382 + rowIndex], 120, 35, 1);
        yOffset += 20;
        buttonLayer.paintText(g, labels[420], 120, yOffset, 1);
        yOffset += 40;

        int y = yOffset;
        int drawHeight = buttonLayer.getModuleHeight(0);

        for (int row = 0; row < 5; row++) {
            if (rowIndex == row) {
                buttonLayer.setPalette(2);
            }
            int lineHeight = drawHeight + 5;
            y += lineHeight;
            buttonLayer.paintText(g, labels[row + 382], 40, y, 4);
            String scoreText = labels[422];
            if (rowIndex == row) {
                scoreText = labels[421];
            }
            if (cellScores[(level * 5) + row] != 0) {
                scoreText = formatNumberSuffix(cellScores[(level * 5) + row] / 100 + "");
            }
            buttonLayer.paintText(g, scoreText, 140, y, 4);
            buttonLayer.setPalette(1);
        }

        y += 40;
        String levelTargetText = labels[404] + " " + formatNumberSuffix(levelTargets[level] + "");
        buttonLayer.paintText(g, levelTargetText, 20, y, 4);
        int lineH2 = y + (drawHeight + 5);

        int currentTotal = totalScore();
        String currentTotalText = labels[403] + " " + formatNumberSuffix(currentTotal / 100 + "");
        buttonLayer.paintText(g, currentTotalText, 20, lineH2, 4);

        // Can go negative once the total passes the target. With target 320000 and a total of
        // 30000000, the total is 300000 in displayed units, so 20000 remains.
        int remaining = levelTargets[level] - currentTotal / 100;
        g.setColor(16777215);
        g.fillRect(0, lineH2 + (drawHeight << 1), 240, 1);
        // Addition binds tighter than shift, so this adds (drawHeight + 5) * 2 and skips two line
        // heights.
        lineH2 += drawHeight + 5 << 1;

        String remainingText = labels[380] + " " + formatNumberSuffix(remaining + "");
        buttonLayer.paintText(g, remainingText, 20, lineH2, 4);

        if (animTick % 10 > 5) {
            buttonLayer.paintText(g, labels[423], 120, 290, 1);
        }

        if (animOffset > 0) {
            int r = (animOffset * 255) / 100;
            fillArray(0 | (r << 24));
            drawFrame(g, 0, 0, 240, 320);
        }

        if (animOffset <= 0) {
            drawSoftKeys(g, 44, 46);
        }
        textFont.setPalette(0);
    }

    /**
     * Sets adsDisabled and saves it only the first time. Each call then shows text string 17,
     * switches to screen 14 and stops the music.
     */
    private static void startGame() {
        if (!adsDisabled) {
            adsDisabled = true;
            syncRecord(true);
        }

        String adClickUrl = getString(17);
        MenuScreen.showText(adClickUrl, 0);

        changeScreen(14);
        stopMusicSafely();
    }

    /**
     * Draws the header, then the selected table title between two arrows. Below that come the
     * player's score and rank, then up to five ranked rows starting at highScoreOffset, with a
     * scroll bar when there are more than five entries.
     */
    private static void drawHighScores(Graphics g) {
        drawBackdrop(g);
        String scoreTableHeader2 = labels[534];
        textFont.setPalette(1);
        textFont.paintText(g, scoreTableHeader2, 120, 10, 3);
        textFont.setPalette(0);
        fillArray(-2147483648);
        drawFrame(g, 1, 46, 240 - 2, 20 - 2);
        textFont.setPalette(3);
        textFont.paintText(g, labels[titleIds[menuIndex]], 120, 55, 3);

        int textWidth = textFont.measureText(labels[titleIds[menuIndex]]);
        int indicatorIndex = buttonSprite.getElementSpriteId(9, 0);

        int indicatorWidth = buttonSprite.getAnchorX(indicatorIndex);
        // The left arrow ends one module width before the centred title. The right arrow starts
        // the same gap after it, so the arrows sit around the measured text width.
        int leftIndicatorXPosition = 120 - (textWidth >> 1) - textFont.getModuleWidth(0) - indicatorWidth;

        int rightIconSpriteIndex = 120 + (textWidth >> 1) + textFont.getModuleWidth(0);

        buttonSprite.paintElement(g, 9, 0, leftIndicatorXPosition, 55, 0, 0, 0);
        buttonSprite.paintElement(g, 10, 0, rightIconSpriteIndex, 55, 0, 0, 0);

        fillArray(-2147483648);
        drawFrame(g, 1, 70 + 1, 240 - 2, 60 - 2);

        String playerNameText;
        String scoreText;

        // When pendingScore is -666666, both the score and the rank lines show labels[523], and no
        // row in the table is highlighted.
        if (pendingScore == -666666) {
            String retiredText = labels[523];
            playerNameText = retiredText;
            scoreText = retiredText;
        } else {
            scoreText = pendingScore + "";
            scoreText = formatNumberSuffix(scoreText);
            playerNameText = pendingRank + "";
        }

        int lastItemY = 75;

        textFont.paintText(g, playerName, 120, lastItemY, 17);

        lastItemY += 20;
        textFont.paintText(g, labels[304] + "  " + scoreText, 120, lastItemY, 17);

        lastItemY += 20;
        textFont.paintText(g, labels[305] + "  " + playerNameText, 120, lastItemY, 17);

        fillArray(1358954495);
        drawFrame(g, 0, 160, 240, 1);

        fillArray(1358954495);
        drawFrame(g, 0, 284, 240, 1);

        fillArray(-2147483648);
        drawFrame(g, 0, 160, 240, 120 + 5);

        if (highScoreOffset > 0) {
            buttonSprite.paintElement(g, 5, 0, 120, 132, 0, 0, 0);
        }
        // The down arrow appears only while more rows lie below the window. With 10 entries it
        // shows at offset 0 (5 < 10) but not at offset 5 (10 < 10 is false).
        if (highScoreOffset + 5 < entryCount) {
            buttonSprite.paintElement(g, 6, 0, 120, 290, 0, 0, 0);
        }

        int columnRank = 10;
        int columnTotal = 220;
        int i = 185;

        textFont.paintText(g, labels[314], columnRank, 165, 20);
        textFont.paintText(g, labels[315], columnTotal, 165, 24);

        for (int idx = highScoreOffset; idx < entryCount && idx < highScoreOffset + 5; idx++) {
            // Ranks are 1-based, so table index idx is highlighted when idx + 1 equals
            // pendingRank.
            if (pendingScore != -666666 && idx + 1 == pendingRank) {
                textFont.setPalette(1);
            } else {
                textFont.setPalette(3);
            }

            textFont.paintText(g, entryLabels[idx], columnRank, i, 20);

            scoreText = entryScores[idx];

            scoreText = formatNumberSuffix(scoreText);

            textFont.paintText(g, scoreText, columnTotal, i, 24);
            i += 20;
        }

        textFont.setPalette(3);
        int scrollBarLeft = 0;
        // The thumb moves over 84 pixels in proportion to the current page out of the last page
        // index. With 12 entries there are 3 pages, so the divisor is 2, and at offset 5 the thumb
        // sits at (1 * 100 / 2) * 84 / 100 = 42. Because the bar is drawn only for more than five
        // entries, the divisor is at least 1.
        if (entryCount > 5) {
            int scrollBarRight = highScoreOffset / 5;
            int scrollBarWidth2 = (((entryCount + 5) - 1) / 5) - 1;
            int xOffset = ((scrollBarRight * 100) / scrollBarWidth2) * 84 / 100;

            eyeSprite.paintFrame(g, 3, 230, 173 + scrollBarLeft, 0, 0, 0);
            eyeSprite.paintFrame(g, 2, 229, 178 + xOffset + scrollBarLeft, 0, 0, 0);
        }

        drawSoftKeys(g, 318, 41);
        textFont.setPalette(0);
    }
}
