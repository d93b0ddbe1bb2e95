/*
 * Runs a 24-card picking game on a 240-pixel-wide canvas, keeping all of its state in static
 * fields that the methods share. shuffleTiles fills cardIds with a random order of the ids 0–23,
 * and buildGridMap then lays positions into the rows of cardGroups, leaving out the card whose id
 * equals currentSlot. handleCardSelection moves the cursor (foundRow, colIndex) over cards not yet
 * used and hands a confirmed pick to confirmSelection. confirmSelection marks the card, counts
 * down the picks left in the current level and starts a message for the special ids. drawGrid
 * paints the same grid, and handleSideToggle and handleRoundEnd run a two-way choice that slides
 * one board half off screen before changing state.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas 
implements Runnable 
{
    private static boolean musicOn = false;
    private static String[] lines;
    private static int idleTicks = 0;
    private static Random random = new Random();
    private static int step = 2;
    private static int offset = 0;
    private static ModularSprite textFont = null;
    private static int pendingAction = 0;
    private static boolean adsReady = false;
    private static ModularSprite titleLayer = null;
    private static AnimationPlayer cursor = null;
    private static AnimationPlayer boardLeftAnim = null;
    private static AnimationPlayer boardRightAnim = null;
    private static ModularSprite femaleSpriteA = null;
    private static ModularSprite iconLayer = null;
    private static ModularSprite bodySprite = null;
    private static ModularSprite arrowSprite = null;
    private static ModularSprite frameSprite = null;
    private static ModularSprite bannerSprite = null;
    private static ModularSprite ballSprite = null;
    private static ModularSprite checkSprite = null;
    private static ModularSprite eyeSprite = null;
    private static ModularSprite buttonSprite = null;
    private static ModularSprite backdrop2 = null;
    private static ModularSprite buttonSprite2 = null;
    private static ModularSprite buttonSprites = null;
    private ModularSprite boardLayer = null;
    private ModularSprite gridSprite = null;
    private static ModularSprite cardSprite = null;
    private static ModularSprite badgeSprite = null;
    private static int phase = 1;
    private static boolean betPlaced = false;
    private static boolean flagF = false;
    private static int currentSlot = -1;
    private static int currentSlot2 = -1;
    private static int difficulty = 1;
    /**
     * Picks allowed per level, read in order as difficulty advances; the entries sum to 23, which
     * is 24 cards minus the one held in currentSlot.
     */
    private static final int[] levelCounts = new int[]{6, 5, 4, 3, 1, 1, 1, 1, 1};
    /**
     * Picks still left in the current level, starting with the first level's count of 6.
     */
    private static int baseLevel = levelCounts[0];
    private static String movesText = null;
    private static String movesTextAlt = null;
    private static int movesWidth = 0;
    private static int movesTextWidth = 0;
    private static int lastCard = 0;
    private static int inputMode = 1;
    private static int cursorMode = 0;
    private static ModularSprite backSprite = null;
    private static AnimationPlayer confirmButton = null;
    private static boolean animDone;
    private static int gameState;
    private static int savedBet;
    private static boolean isPaused;
    private static int slideCount;
    private static boolean purchaseDone;
    private static boolean allMeterFull;
    private static int lastSlot;
    private static int animFrame;
    private static int prize;
    private static boolean noValidMoves;
    /**
     * Indexed by position in cardIds (0–23): true once the card at that position has been picked
     * or revealed.
     */
    private static boolean[] cardUsed;
    /**
     * Indexed by card id rather than by position: true once that id has been taken, so
     * markTilesForReveal can skip it.
     */
    private static boolean[] numberUsed;
    /**
     * Maps a position to a card id; after shuffleTiles it holds each id 0–23 exactly once, which
     * the linear searches in markTilesForReveal depend on.
     */
    private static int[] cardIds;
    private static int[] shuffledCards;
    /**
     * Indexed by card id; confirmSelection reads the prize from it and beginGame reads the bet.
     */
    private static int[] slotValues;
    private static int foundRow;
    private static int colIndex;
    /**
     * cardIndex and actionCounter keep the row and column the cursor had before its last move, so
     * drawGrid can repaint only the old and new cells.
     */
    private static int cardIndex;
    private static int actionCounter;
    /**
     * Each entry is a 1-based position into cardIds, so every read subtracts 1 before indexing
     * cardIds or cardUsed.
     */
    private static final int[][] cardGroups;
    private int freeCount = 24;
    /**
     * Positions that are neither used nor held, rebuilt by rebuildFreeList; freeCount is how many
     * are valid.
     */
    private int[] freeIndices = new int[24];
    private static boolean cellDrawn;
    private static int loadedRecords;
    private static boolean hasMore;
    private int animSpeed = 1;
    private static int elapsedTicks;
    private boolean exitReady = false;
    private static int currentBet;
    private static boolean hardMode;
    private static boolean altLanguage;
    private static int bonusLevel;
    private static String[] labels;
    private static boolean godMode;
    private static boolean infiniteAmmo;
    private static boolean noClip;
    
   
    /**
     * Chains cursor animations: once a sequence finishes it is reset and a follow-up sequence
     * starts, so a one-shot animation falls back to an idle loop.
     */
    private static void adjustCursor() {
        if (cursor == null || cursor.sequence < 0) {
            return;
        }
        int seq = animFrame;  
        // Sequence 17 is never restarted here, so it stays on its last frame.
        if (cursor.isFinished() && cursor.sequence != 17) {
            // A finished sequence from 12 to 23 moves to 13, for example 20 becomes 13; sequence
            // 24 or higher restarts with animFrame instead.
            if (cursor.sequence > 11) {
                if (cursor.sequence < 24) {
                    seq = 13;
                }
                cursor.reset();
                cursor.setSequence(seq, 1);
                return;
            }
            int nextSequence;
            // A lower sequence maps to 6 if it is above 4 and to 1 otherwise, so 8 becomes 6 and 3
            // becomes 1.
            if (cursor.sequence > 4) {
                nextSequence = 6;
            }
            else {
                nextSequence = 1;
            }
            cursor.reset();
            cursor.setSequence(nextSequence, 1);
        }
    }
    
    private static void startIntro() {
        gameState = 3;
        playEffect(14);
        idleTicks = 0;
    }
    
    /**
     * Resets the round and the labels that show progress; altLanguage picks state 9 with
     * bonusLevel 1 in place of state 2.
     */
    private static void startRound() {
        animFrame = 22;
        if (altLanguage) {
        	bonusLevel = 1;
            setState(9);
        } 
        else {
            hasMore = false;
            loadedRecords = 321;
            phase = 3;
            setState(2);
        }
        animDone = false;
        // The text and its pixel width are built together so the width always matches the text
        // drawn; confirmSelection rebuilds both whenever baseLevel changes.
        movesTextAlt = new StringBuffer().append(labels[80]).append(" ").append(baseLevel).append(labels[81]).toString();
        movesTextWidth = textFont.measureText(movesTextAlt);
        movesText = new StringBuffer().append(labels[79]).append(" ").append(difficulty).toString();
        movesWidth = textFont.measureText(movesText);
        lines = null;
        // Selects the first of the two choices, so boardLeftAnim gets sequence 0 when the choice
        // is next toggled.
        noValidMoves = true;
        gameState = 2;
    }
    
    /**
     * Sets the bet from the held card; currentSlot must be 0 or more here, because it indexes
     * slotValues.
     */
    private void beginGame() {
        // Any held id above 0 scales its value by 100, so a value of 25 gives a bet of 2500, while
        // id 0 uses its value as it is.
        if (currentSlot > 0) {
            currentBet = slotValues[currentSlot] * 100;
        }
        else {
            currentBet = slotValues[currentSlot];
        }
        isPaused = false;
        flagF = false;
        betPlaced = true;
        idleTicks = 0;
        elapsedTicks = 0;
        setState(7);
        exitReady = true;
        gameState = 1;
        idleTicks = 0;
    }
    
    /**
     * Handles input for the two-way choice; the allMeterFull guard ignores every key except the
     * pause key while a board half is sliding.
     */
    private void handleSideToggle() {
        // These are the same key masks that move the cursor left and right in handleCardSelection;
        // each press flips which half is chosen.
        if ((testKey(4112, false) || testKey(8256, false)) && !allMeterFull) {
            noValidMoves = !noValidMoves;
            if (noValidMoves) {
                boardLeftAnim.setSequence(0, 1);
                boardRightAnim.setSequence(2, 1);
                // With the first choice selected, the button sits at 194 minus the anchor width of
                // the backSprite element; with the second it sits at x 46.
                confirmButton.setOrigin(194 - backSprite.getAnchorX(backSprite.getElementSpriteId(0, 0)), 200);
            }
            else {
                boardLeftAnim.setSequence(3, 1);
                boardRightAnim.setSequence(1, 1);
                confirmButton.setOrigin(46, 200);
            }
            purchaseDone = false;
            playEffect(19);
        }
        else if (testKey(65536, false) && !allMeterFull) {
            idleTicks = 0;
            setState(3);
            phase = 1;
            inputMode = 1;
        }
        else if (testKey(32768, false)) {
            resumeFromPause();
        }
        else if (testKey(16416, false) && !allMeterFull) {
            boolean flag4 = noValidMoves;
            playEffect(9);
            lastSlot = 0;
            allMeterFull = true;
        }
        else if (allMeterFull) {
            boolean flag5 = false;
            boolean flag6 = false;
            // slide the chosen board half off the screen
            if (noValidMoves) {
                // The left half moves left until the distance passes the width of board element 4;
                // a width of 100 ends the slide after 17 ticks, at 102 pixels.
                lastSlot += 6;
                flag6 = lastSlot > boardLayer.getAnchorX(boardLayer.getElementSpriteId(4, 0));
                boardLeftAnim.setOrigin(0 - lastSlot, 195);
            }
            else {
                lastSlot += 6;
                // The right half starts flush with the right edge at 240 minus its width and ends
                // once its x passes 240, i.e. after the distance exceeds its width.
                int rightX = (240 - boardLayer.getAnchorX(boardLayer.getElementSpriteId(6, 0))) + lastSlot;
                flag6 = rightX > 240;
                boardRightAnim.setOrigin(rightX, 195);
            }
            // When the slide ends, both halves go back to their resting origins so the next use of
            // the screen starts from a clean layout.
            if (flag6) {
                allMeterFull = false;
                boardLeftAnim.setOrigin(0, 195);
                boardRightAnim.setOrigin(240 - boardLayer.getAnchorX(boardLayer.getElementSpriteId(6, 0)), 195);
                slideCount = 0;
                // Only the second choice restores the bet saved by startNewSession and turns on
                // hardMode; both choices then set gameState 8 and cursor sequence 14.
                if (!noValidMoves) {
                    currentBet = savedBet;
                    hardMode = true;
                    idleTicks = 0;
                    gameState = 1;
                    betPlaced = true;
                    animFrame = 14;
                    cursor.reset();
                    cursor.setSequence(animFrame, 1);
                    gameState = 8;
                    idleTicks = 0;
                    cellDrawn = true;
                    showMessage(-1, new StringBuffer().append(randomGreeting()).append(" ").append(labels[134]).toString(), 220, 2);
                }
                else {
                    idleTicks = 0;
                    gameState = 8;
                    animFrame = 14;
                    cursor.reset();
                    cursor.setSequence(animFrame, 1);
                    idleTicks = 0;
                    cellDrawn = true;
                    showMessage(-1, randomGreeting(), 220, 2);
                }
            }
        }
    }
    
    /**
     * Runs the same toggle and slide as handleSideToggle; the cancel key also sets cellDrawn and
     * clears animDone.
     */
    private void handleRoundEnd() {
        if ((testKey(4112, false) || testKey(8256, false)) && !allMeterFull) {
            noValidMoves = !noValidMoves;
            if (noValidMoves) {
                boardLeftAnim.setSequence(0, 1);
                boardRightAnim.setSequence(2, 1);
                confirmButton.setOrigin(194 - backSprite.getAnchorX(backSprite.getElementSpriteId(0, 0)), 200);
            }
            else {
                boardLeftAnim.setSequence(3, 1);
                boardRightAnim.setSequence(1, 1);
                confirmButton.setOrigin(46, 200);
            }
            purchaseDone = false;
            playEffect(19);
        }
        else if (testKey(65536, false) && !allMeterFull) {
            idleTicks = 0;
            phase = 1;
            setState(3);
            inputMode = 1;
            cellDrawn = true;
            animDone = false;
        }
        else if (testKey(32768, false)) {
            resumeFromPause();
        }
        else if (testKey(16416, false) && !allMeterFull) {
            allMeterFull = true;
            lastSlot = 0;
            playEffect(9);
        }
        else if (allMeterFull) {
            boolean flag6 = false;
            boolean flag7 = false;
            if (noValidMoves) {
                lastSlot += 6;
                flag6 = lastSlot > boardLayer.getAnchorX(boardLayer.getElementSpriteId(4, 0));
                boardLeftAnim.setOrigin(0 - lastSlot, 195);
            }
            else {
                lastSlot += 6;
                int rightX = (240 - boardLayer.getAnchorX(boardLayer.getElementSpriteId(6, 0))) + lastSlot;
                flag6 = rightX > 240;
                boardRightAnim.setOrigin(rightX, 195);
            }
            if (flag6) {
                allMeterFull = false;
                boardLeftAnim.setOrigin(0, 195);
                boardRightAnim.setOrigin(240 - boardLayer.getAnchorX(boardLayer.getElementSpriteId(6, 0)), 195);
                // When the slide ends, only difficulty 4 leads anywhere; for any other value the
                // halves are reset and nothing else changes.
                switch (difficulty) {
                    case 4: {
                        // The second choice moves loadedRecords to 120, which is also the offset
                        // drawGrid uses for the counter, and sets an animation speed of 3 under
                        // altLanguage.
                        if (!noValidMoves) {
                        	loadedRecords = 120;
                            if (altLanguage) {
                                animSpeed = 3;
                            }
                            else {
                                animSpeed = 1;
                            }
                            setState(8);
                            return;
                        }
                        setState(4);
                        gameState = 11;
                        cursor.reset();
                        animFrame = 14;
                        cursor.setSequence(animFrame, 1);
                        showMessage(-1, labels[84], 220, 2);
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
        }
    }
    
    /**
     * Called between levels: flagF, set by confirmSelection when a level runs out of picks,
     * decides whether a new offer is prepared or the round just returns to its start state.
     */
    private void startNewSession() {
        // Without a completed level this does the same state reset as startRound but leaves the
        // progress labels alone.
        if (!flagF) {
            animDone = false;
            if (altLanguage) {
                bonusLevel = 1;
                setState(9);
            }
            else {
                setState(2);
            	hasMore = false;
                loadedRecords = 321;
                phase = 3;
            }
            return;
        }
        // The score from computeScore is kept in savedBet, and handleSideToggle later copies it
        // back into currentBet.
        resetBoard();
        idleTicks = 0;
        lastCard = -1;
        setState(4);
        savedBet = computeScore();
        
        flagF = true;
        gameState = 2;
        animFrame = 23;
        cursor.setSequence(animFrame, 1);
        step = 2;
        offset = 0;
    }
    
    /**
     * Marks up to count more cards as used, walking ids upward when forward is true and downward
     * otherwise, and skipping the held id and ids already taken.
     */
    private static void markTilesForReveal(int count, boolean forward) {
        boolean markedAfterPivot = false;
        boolean markedBeforePivot = false;
        if (forward) {
            // The scan ends when count reaches zero or the ids run out, so a count of zero or less
            // marks nothing.
            for (int n2 = 0; n2 < 24 && count > 0; ++n2) {
                if (n2 != currentSlot && !numberUsed[n2]) {
                    int n3 = 0;
                    // Finds the position that holds id n2 so cardUsed, which is indexed by
                    // position, can be set along with numberUsed; for example, with forward, count
                    // 2, currentSlot 0 and id 1 already taken, ids 2 and 3 are marked.
                    while (n3 < 24) {
                        if (cardIds[n3] == n2) {
                            break;
                        }
                        ++n3;
                    }
                    cardUsed[n3] = true;
                    numberUsed[n2] = true;
                    --count;
                }
            }
        }
        else {
            for (int n2 = 23; n2 >= 0 && count > 0; --n2) {
                if (n2 != currentSlot && !numberUsed[n2]) {
                    int n3 = 0;
                    while (n3 < 24) {
                        if (cardIds[n3] == n2) {
                            break;
                        }
                        ++n3;
                    }
                    cardUsed[n3] = true;
                    numberUsed[n2] = true;
                    --count;
                }
            }
        }
    }
    
    /**
     * Numbers the grid cells with consecutive 1-based positions and jumps over the position
     * holding the card whose id equals currentSlot.
     */
    private static void buildGridMap() {
        int n2 = 1;
        for (int i = 0; i < cardGroups.length; ++i) {
            for (int j = 0; j < cardGroups[i].length; ++j) {
                // If cardIds[2] holds the held id, the cells get 1, 2, 4, 5 and so on; with
                // currentSlot at -1 nothing is skipped.
                if (currentSlot == cardIds[n2 - 1]) {
                    ++n2;
                }
                cardGroups[i][j] = n2;
                // Just after the skip this test is always true, since cardIds never repeats an id,
                // so the counter still advances after every cell.
                if (currentSlot != cardIds[n2 - 1]) {
                    ++n2;
                }
            }
        }
    }

    /**
     * Runs phase 3 as a one-step transition and phase 1 as cursor input; every call ends by
     * rebuilding the free list so the on-screen count stays current.
     */
    private void handleCardSelection() {
        
        switch (phase) {
            // Phase 3 goes to phase 2 through resetIntro when a pick is still waiting (hasMore);
            // otherwise it returns to phase 1 with the counter offset at 120.
            case 3: {
                if (hasMore) {
                    resetIntro();
                    phase = 2;
                    break;
                }
                loadedRecords = 120;
                phase = 1;
                break;
            }
            case 1: {
                // Before moving, the current cell is saved into cardIndex and actionCounter so
                // drawGrid can clear it.
                if (testKey(4112, false)) {
                    cardIndex = foundRow;
                    actionCounter = colIndex;
                    if (--colIndex < 0) {
                        colIndex = cardGroups[foundRow].length - 1;
                    }
                    // Keeps wrapping left past used cards; this relies on the row still holding at
                    // least one unused card.
                    while (cardUsed[cardGroups[foundRow][colIndex] - 1]) {
                        if (--colIndex < 0) {
                            colIndex = cardGroups[foundRow].length - 1;
                        }
                    }
                    playEffect(10);
                    break;
                }
                if (testKey(8256, false)) {
                    cardIndex = foundRow;
                    actionCounter = colIndex;
                    if (++colIndex > cardGroups[foundRow].length - 1) {
                        colIndex = 0;
                    }
                    while (cardUsed[cardGroups[foundRow][colIndex] - 1]) {
                        if (++colIndex > cardGroups[foundRow].length - 1) {
                            colIndex = 0;
                        }
                    }
                    playEffect(10);
                    break;
                }
                // Moving up keeps the column if the new row is long enough and clamps it to that
                // row's last cell if not.
                if (testKey(1028, false)) {
                    cardIndex = foundRow;
                    actionCounter = colIndex;
                    if (--foundRow < 0) {
                        foundRow = cardGroups.length - 1;
                    }
                    if (colIndex >= cardGroups[foundRow].length) {
                        colIndex = cardGroups[foundRow].length - 1;
                    }
                    while (cardUsed[cardGroups[foundRow][colIndex] - 1]) {
                        if (colIndex >= cardGroups[foundRow].length) {
                            colIndex = cardGroups[foundRow].length - 1;
                        }
                        boolean b = true;
                        // When the cell reached is used, the search for an unused card starts from
                        // the end of the row nearer the column; in a row of 5, column 3 is past 5
                        // >> 1 = 2, so the search runs from index 4 down.
                        if (colIndex > cardGroups[foundRow].length >> 1) {
                            for (int k = cardGroups[foundRow].length - 1; k >= 0; --k) {
                                if (!cardUsed[cardGroups[foundRow][k] - 1]) {
                                    b = false;
                                    colIndex = k;
                                    break;
                                }
                            }
                        }
                        else {
                            for (int k = 0; k < cardGroups[foundRow].length; ++k) {
                                if (!cardUsed[cardGroups[foundRow][k] - 1]) {
                                    b = false;
                                    colIndex = k;
                                    break;
                                }
                            }
                        }
                        // A row with no unused card is skipped by moving up again, wrapping from
                        // the top row to the bottom one.
                        if (b) {
                            --foundRow;
                        }
                        if (foundRow < 0) {
                            foundRow = cardGroups.length - 1;
                        }
                        if (colIndex > cardGroups[foundRow].length - 1) {
                            colIndex = cardGroups[foundRow].length - 1;
                        }
                    }
                    playEffect(10);
                    break;
                }
                if (testKey(2304, false)) {
                    cardIndex = foundRow;
                    actionCounter = colIndex;
                    if (++foundRow > cardGroups.length - 1) {
                        foundRow = 0;
                    }
                    if (colIndex >= cardGroups[foundRow].length) {
                        colIndex = cardGroups[foundRow].length - 1;
                    }
                    // Moving down also steps off the cell whose card id equals currentSlot, as
                    // well as off used cards.
                    while (cardUsed[cardGroups[foundRow][colIndex] - 1] || currentSlot == cardIds[cardGroups[foundRow][colIndex] - 1]) {
                        if (colIndex >= cardGroups[foundRow].length) {
                            colIndex = cardGroups[foundRow].length - 1;
                        }
                        boolean b = true;
                        if (colIndex > cardGroups[foundRow].length >> 1) {
                            for (int k = cardGroups[foundRow].length - 1; k >= 0; --k) {
                                if (!cardUsed[cardGroups[foundRow][k] - 1]) {
                                    b = false;
                                    colIndex = k;
                                    break;
                                }
                            }
                        }
                        else {
                            for (int k = 0; k < cardGroups[foundRow].length; ++k) {
                                if (!cardUsed[cardGroups[foundRow][k] - 1]) {
                                    b = false;
                                    colIndex = k;
                                    break;
                                }
                            }
                        }
                        if (b) {
                            ++foundRow;
                        }
                        if (foundRow > cardGroups.length - 1) {
                            foundRow = 0;
                        }
                        if (colIndex > cardGroups[foundRow].length - 1) {
                            colIndex = cardGroups[foundRow].length - 1;
                        }
                    }
                    playEffect(10);
                    break;
                }
                // The confirm key acts in one of two ways: while a card is held it records the
                // card under the cursor in lastCard and moves to phase 3, and with none held the
                // cursor's card is picked through confirmSelection.
                if (testKey(16416, false)) {
                    if (currentSlot != -1) {
                        betPlaced = true;
                        idleTicks = 0;
                        hasMore = true;
                        phase = 3;
                        inputMode = 1;
                        lastCard = cardIds[cardGroups[foundRow][colIndex] - 1];
                    }
                    else {
                        confirmSelection();
                        cellDrawn = true;
                        animDone = true;
                        stopMusicSafely();
                    }
                    cursorMode = 3;
                    break;
                }
                if (testKey(32768, false)) {
                    resumeFromPause();
                    break;
                }
                if (testKey(65536, false)) {
                    lastCard = -1;
                    idleTicks = 0;
                    setState(3);
                    inputMode = 1;
                    lastCard = -1;
                    break;
                }
                break;
            }
            default: {
                break;
            }
        }
        // rebuildFreeList runs after every branch, including keys that changed nothing.
        rebuildFreeList();
    }
    
    /**
     * Collects positions that are neither used nor hold the card with the currentSlot id, so the
     * held card is not counted as free.
     */
    private void rebuildFreeList() {
        int cnt = 0;
        for (int i = 0; i < 24; i++) {
            if (!cardUsed[i] && cardIds[i] != currentSlot) {
                freeIndices[cnt] = i;
                cnt++;
            }
        }
        freeCount = cnt;
    }

    
    /**
     * Fills cardIds with a random order of the ids 0–23 by drawing ids and throwing away repeats,
     * and clears both used flags as it goes.
     */
    private void shuffleTiles() {
        currentSlot2 = -1;
        int n3 = 0;
        // A remainder of nextInt by 24 lies between -23 and 23, so its absolute value is always a
        // valid id from 0 to 23.
        int n2 = Math.abs(random.nextInt() % 24);
        cardIds[0] = n2;
        cardUsed[0] = false;
        numberUsed[0] = false;
        ++n3;
        boolean b3 = false;
        while (!b3) {
            boolean b = true;
            int nextInt = Math.abs(random.nextInt() % 24);
            int i = 0;
            // A drawn id already stored is thrown away; late in the fill most draws repeat, so the
            // last few slots can take many draws.
            while (i < n3) {
                if (cardIds[i] == nextInt) {
                    b = false;
                    break;
                }
                ++i;
            }
            if (b) {
                cardIds[n3] = nextInt;
                cardUsed[n3] = false;
                numberUsed[n3] = false;
                ++n3;
                // All 24 indices have been cleared by the time the loop stops, so numberUsed,
                // though indexed by id, also ends fully false.
                if (n3 > 23) {
                    b3 = true;
                }
            }
        }
        // The counter is refreshed so drawGrid shows a correct free total straight after a
        // shuffle.
        rebuildFreeList();
    }
    
    /**
     * Paints the card grid with element 0's anchors as the cell size and element 50's as the
     * highlight size, then the highlight, the confirm button, the name of the card under the
     * cursor and a free-card counter.
     */
    private void drawGrid(Graphics graphics) {
        final int anchorX = cardSprite.getAnchorX(cardSprite.getElementSpriteId(0, 0));
        final int anchorY = cardSprite.getAnchorY(cardSprite.getElementSpriteId(0, 0));
        final int anchorX2 = cardSprite.getAnchorX(cardSprite.getElementSpriteId(50, 0));
        final int anchorY2 = cardSprite.getAnchorY(cardSprite.getElementSpriteId(50, 0));
        int y = 0;
        int x = 0;
        int n4 = 0;
        for (int i = 0; i < cardGroups.length; ++i) {
            // A negative cursorMode redraws only the current and previous cursor rows; otherwise
            // every row is painted.
            if (cursorMode >= 0 || i == foundRow || i == cardIndex) {
                y = 150 + i * (anchorY + 8);
                // The subtraction comes before the shift, so the row is centred on 240 pixels;
                // with a cell width of 36 and 5 cards, (240 - 220) >> 1 gives x 10 and the cells
                // sit 46 apart.
                x = 240 - ((anchorX + 10) * cardGroups[i].length - 10) >> 1;
                for (int j = 0; j < cardGroups[i].length; ++j) {
                    n4 = x + j * (anchorX + 10);
                    // In a partial redraw only the current and previous columns are painted, each
                    // over a black box first so the old highlight is wiped.
                    if (cursorMode < 0) {
                        if (j != colIndex && j != actionCounter) {
                            continue;
                        }
                        graphics.setColor(0);
                        graphics.fillRect(n4 - 4, y - 6, 46, 34);
                    }
                    // Used cards and the held card show their revealed face, elements 74 onward,
                    // on background element 98.
                    if (cardUsed[cardGroups[i][j] - 1] || currentSlot == cardIds[cardGroups[i][j] - 1]) {
                        cardSprite.paintElement(graphics, 98, 0, n4, y, 0, 0, 0);
                        cardSprite.paintElement(graphics, 74 + (cardGroups[i][j] - 1), 0, n4, y, 0, 0, 0);
                    }
                    else if (i != foundRow || j != colIndex) {
                        cardSprite.paintElement(graphics, 98, 0, n4, y, 0, 0, 0);
                        cardSprite.paintElement(graphics, 0 + (cardGroups[i][j] - 1), 0, n4, y, 0, 0, 0);
                    }
                }
            }
        }

        // The highlight is 4 pixels left and 6 pixels up from the cell, using the same centring
        // sum as the loop.
        x = 240 - ((anchorX + 10) * cardGroups[foundRow].length - 10) >> 1;
        n4 = x + colIndex * (anchorX + 10) - 4;
        y = 150 + foundRow * (anchorY + 8) - 6;
        cardSprite.paintElement(graphics, 50 + (cardGroups[foundRow][colIndex] - 1), 0, n4, y, 0, 0, 0);

        // The confirm button is centred on the highlight and raised 3 pixels.
        confirmButton.setOrigin(n4 + (anchorX2 >> 1), y + (anchorY2 >> 1) - 3);
        confirmButton.render(graphics);
        
        textFont.setPalette(3);
        if (phase == 1) {
            if (cursorMode < 0) {
                graphics.setColor(0);
                graphics.fillRect(0, 127, 240, 16);
            }
            // The card's name is read through shuffledCards by position, not by card id.
            textFont.paintText(graphics, labels[shuffledCards[cardGroups[foundRow][colIndex] - 1]], 120, 135, 3);
        }

        // The counter's height depends on loadedRecords: 120 puts the text at y 305.
        final String string = (freeCount) + " / " + 24;
        textFont.paintText(graphics, string, 120, loadedRecords + 180 + 5, 1);
        textFont.setPalette(0);
    }

    /**
     * Marks the card under the cursor as picked, applies the reveal flags, counts down the picks
     * left in the level, and either starts a message for the special ids or returns to input.
     */
    private void confirmSelection() {
        idleTicks = 0;
        cardUsed[cardGroups[foundRow][colIndex] - 1] = true;
        numberUsed[cardIds[cardGroups[foundRow][colIndex] - 1]] = true;

        // godMode reveals the rest of the level and sets baseLevel to 1, so the decrement below
        // completes the level.
        if (godMode) {
            markTilesForReveal(baseLevel - 1, true);
            baseLevel = 1;
        } else if (infiniteAmmo || noClip) {
            int n2 = 0;
            for (int i = difficulty; i < levelCounts.length; ++i) {
                n2 += levelCounts[i];
            }
            // Picks left equals the later levels' counts plus baseLevel, minus the pick just made
            // and minus one card kept back; from difficulty 1 and baseLevel 6 that is 17 + 6 - 2 =
            // 21 reveals.
            n2 = n2 + baseLevel - 1 - 1;
            if (infiniteAmmo) {
                markTilesForReveal(n2, true);
            }
            else {
                markTilesForReveal(n2, false);
            }
            baseLevel = 1;
            difficulty = levelCounts.length - 1;
        }
        
        step = 2;
        offset = 0;
        int value;
        String string;
        // After the last level has advanced, difficulty equals the array length and picks are no
        // longer counted.
        if (difficulty < levelCounts.length) {
            --baseLevel;
            // When a level runs out, baseLevel reloads from levelCounts[difficulty] before
            // difficulty advances, and flagF tells startNewSession the level is complete; with
            // difficulty 1, 6 picks are followed by 5.
            if (baseLevel < 1) {
                baseLevel = levelCounts[difficulty];
                ++difficulty;
                flagF = true;
            }
            else {
                flagF = false;
                // labels[81] is used when more than one pick remains and labels[82] when exactly
                // one does.
                movesTextAlt = new StringBuffer().append(labels[80]).append(" ").append(baseLevel).append(labels[(baseLevel > 1) ? 81 : 82]).toString();
                movesTextWidth = textFont.measureText(movesTextAlt);
            }
            value = cardIds[cardGroups[foundRow][colIndex] - 1];
            prize = slotValues[value];
            // The two lowest and two highest ids start a message with a random choice of label:
            // ids 22 and 23 use 206 or 207 with sequence 20, ids 0 and 1 use 209 or 210 with
            // sequence 18.
            if (value == 0 || value == 1 || value == 22 || value == 23) {
                int n2 = 0;
                setState(4);
                gameState = 10;
                if (value >= 22) {
                    animFrame = 20;
                    n2 = 206 + Math.abs(random.nextInt() % 2);
                }
                else if (value == 0 || value == 1) {
                    animFrame = 18;
                    n2 = 209 + Math.abs(random.nextInt() % 2);
                }
                string = "" + prize;
                // Id 0 places the raw prize inside the literal shown, other ids format it with
                // formatNumberSuffix, and id 1 replaces the marker with labels[455] instead of any
                // number.
                if (value == 0) {
                    string = "0,0" + string + "}";
                }
                else {
                    string = formatNumberSuffix(string);
                }
                String string2 = labels[n2];
                if (value == 1) {
                    string2 = replaceAll(string2, "***", labels[455]);
                }
                else {
                    string2 = replaceAll(string2, "***", string);
                }
                showMessage(-1, string2, 216, 2);
                animDone = false;
                cursor.reset();
                cursor.setSequence(animFrame, 1);
            }
            else {
                // Any other id goes straight back to input with inputMode 2 and shows no message.
                inputMode = 2;
                setState(3);
            }
        }
    }

    /**
     * Counts positions not yet used, including the held card, unlike freeCount, which leaves it
     * out.
     */
    private static int countFreeTiles() {
        int n2 = 0;
        for (int i = 23; i >= 0; --i) {
            if (!cardUsed[i]) {
                ++n2;
            }
        }
        return n2;
    }
     
}
