/*
 * Draws and drives a set of game screens on a MIDP Canvas: a three-stage level result, a level
 * summary table, a scrolling leaderboard, a two-item name-entry form and an info page. It also
 * runs a network leaderboard fetch. Almost all state is static and shared between draw and update
 * methods: currentState and selectedIndex pick what is shown, tickCounter drives the blinking
 * prompts, and fadeLevel darkens a screen until it has faded in. The fetch is a state machine in
 * requestStep: each call to updateLeaderboardRequest advances at most one step (send, poll and
 * parse, then dispatch). switchScreen resets requestStep to 0 so every new state starts a fresh
 * request.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class DisplayState extends Canvas implements Runnable {
    private static int selectedIndex = 0;
    private static int scrollIndex = 0;
    private static int viewMode = 2;
    private static int subState = 0;
    private static SpriteSheet textRenderer = null;
    private static boolean linkOpened = false;
    private static SpriteSheet bigFont = null;
    private static SpriteSheet menuSprite = null;
    private static SpriteSheet scrollbarSprite = null;
    private static SpriteSheet iconSprite = null;
    private static SpriteSheet panelSprite = null;
    private static SpriteSheet borderSprite = null;
    /**
     * Read only modulo 10 here; blinking prompts are drawn when tickCounter % 10 is 6, 7, 8 or 9,
     * which is four ticks out of every ten.
     */
    private static int tickCounter;
    private static int currentState = 0;
    private static SpriteSheet backSprite = null;
    private static SpriteSheet[] extraSprites;
    private static int stateTimer;
    private static int stateArg;
    private static int stateFlags;
    private static int stateMark;
    private static int stateLimit;
    private static boolean dirtyFlag;
    /**
     * Treated as a percentage: the overlay alpha is fadeLevel * 255 / 100, and updateLevelResult
     * lowers it by 10 per call. While it is above zero, soft keys are hidden and keys are ignored.
     */
    private static int fadeLevel;
    private int spacing = 24;
    private int animationStep = 0;
    private static int loadStep;
    private static SpriteSheet inputSprite;
    private static SpriteSheet headerSprite;
    private static boolean charConfirmed;
    private static char pendingChar;
    private static String playerName;
    private static int inputTimer;
    private static int marqueeX;
    private static int levelScore;
    private static boolean gameCompleted;
    private static String userName;
    private static int unlockedLevel;
    private static int currentLevel2;
    private boolean levelPassed = false;
    private int activeCount = 0;
    /**
     * Stored scores, five rows per level, indexed by currentLevel2 * 5 + row; for example, level 2
     * row 3 is index 13. Values are divided by 100 before display, and 0 means the row has no
     * score yet.
     */
    private static int[] activeFlags;
    private boolean newBest = false;
    private int editStage = 0;
    /**
     * One entry per level for levels 0 to 11, indexed by currentLevel2. The summary subtracts the
     * row total / 100 from this to get the remaining amount.
     */
    private int[] levelCosts = {320000, 280000, 250000, 220000, 210000, 200000, 190000, 180000, 175000, 170000, 165000, 160000};
    private static NetClient leaderboard;
    private static int requestResult;
    /**
     * 0 sends the query, 1 polls and parses the reply, 2 acts on requestResult. Any other value
     * makes updateLeaderboardRequest do nothing.
     */
    private static int requestStep;
    private static int entryCount;
    /**
     * Index of the first leaderboard entry drawn; five entries are visible starting from it.
     */
    private static int scrollTop;
    private static String[] entryNames;
    private static String[] entryScores;
    private static int boardIndex;
    private static int pendingBoard;
    /**
     * Maps boardIndex to the stringCache index of that board's title.
     */
    private static int[] boardTitleIds;
    private static int defaultReturnState;
    private static int returnState;
    /**
     * Holds -666666 when the server reported a negative rank for the player; both the player box
     * and the row highlight test for that value.
     */
    private static int playerScore;
    private static int playerRank;
    private static int fallbackState;
    private static int previousState;
    private static String statusMessage;
    private static String[] stringCache;

    /**
     * Draws the screen chosen by editStage and clears dirtyFlag on every call. Font styles are set
     * to 3 on entry and reset to 0 at the end, so callers get textRenderer back in style 0.
     */
    private void drawLevelResult(Graphics graphics) {
        dirtyFlag = false;
        // Stage 0 shows the pass or fail outcome with the fresh score. Stage 1 lists all five rows
        // with the just-played row replaced by levelScore. Stage 2 shows a closing message. Any
        // other value draws only the soft keys.
        switch (editStage) {
            case 0:
                {
                    Graphics target = graphics;
                    drawShadowPanel(graphics);
                    textRenderer.setFontStyle(3);
                    bigFont.setFontStyle(1);
                    // Both title tables are offset by index: the level title is at 389 +
                    // currentLevel2, and the row label is at 382 + activeCount.
                    textRenderer.drawText(graphics, stringCache[389 + currentLevel2], 120, 10, 1);
                    bigFont.drawText(graphics, stringCache[382 + activeCount], 120, 35, 1);
                    setFillColor(-1291845633);
                    fillAlphaRect(graphics, 0, 90, 240, 2);
                    fillAlphaRect(graphics, 0, 230, 240, 2);
                    setFillColor(-1308622848);
                    fillAlphaRect(graphics, 0, 92, 240, 138);
                    int y = 0;
                    String message;
                    if (levelPassed) {
                        message = bigFont.wrapText(stringCache[424], 240);
                    } else {
                        message = bigFont.wrapText(stringCache[425], 240);
                    }
                    bigFont.drawText(graphics, message, 120, 120, 1);
                    textRenderer.setFontStyle(3);
                    // levelScore is kept in hundredths and truncated for display; for example,
                    // 123456 shows as 1234 after formatPrice.
                    int score = levelScore / 100;
                    String scoreText;
                    textRenderer.drawText(graphics, formatPrice(scoreText = new StringBuffer().append("").append(score).toString()), 120, 160, 1);
                    if (tickCounter % 10 > 5) {
                        bigFont.drawText(graphics, stringCache[423], 120, 290, 1);
                    }
                    if (fadeLevel > 0) {
                        // The scaled value is shifted into the top byte and the lower 24 bits stay
                        // zero. With fadeLevel 60 this gives 60 * 255 / 100 = 153 << 24.
                        setFillColor(0 | fadeLevel * 255 / 100 << 24);
                        fillAlphaRect(graphics, 0, 0, 240, 320);
                    }
                    break;
                }
            case 1:
                {
                    drawBackground(graphics);
                    textRenderer.setFontStyle(3);
                    bigFont.setFontStyle(1);
                    int y = 10;
                    // newBest selects both the title (408 + level versus 426 + level) and the
                    // message (406 versus 405), so the two tables must have matching level counts.
                    if (newBest) {
                        textRenderer.drawText(graphics, stringCache[408 + currentLevel2], 120, 10, 1);
                    } else {
                        textRenderer.drawText(graphics, stringCache[426 + currentLevel2], 120, 10, 1);
                    }
                    String message;
                    if (newBest) {
                        message = bigFont.wrapText(stringCache[406], 220);
                    } else {
                        message = bigFont.wrapText(stringCache[405], 220);
                    }
                    y += 30;
                    bigFont.drawText(graphics, message, 120, 40, 1);
                    y += 40;
                    int lineHeight = bigFont.lineHeight(0);
                    for (int row = 0; row < 5; row++) {
                        // Rows advance by lineHeight + 5 before drawing, so the first row already
                        // sits one step below the message block.
                        y += lineHeight + 5;
                        bigFont.drawText(graphics, stringCache[row + 382], 40, y, 4);
                        String rowScore = new StringBuffer().append("").append(activeFlags[currentLevel2 * 5 + row] / 100).toString();
                        // the row just played shows the fresh score
                        if (row == activeCount) {
                            rowScore = new StringBuffer().append("").append(levelScore / 100).toString();
                        }
                        SpriteSheet font = bigFont;
                        String shown = rowScore;
                        font.drawText(graphics, formatPrice(rowScore), 140, y, 4);
                    }
                    y += 40;
                    String costText;
                    String costLine = new StringBuffer().append(stringCache[404]).append(" ")
                            .append(formatPrice(costText = new StringBuffer().append("").append(levelCosts[currentLevel2]).toString())).toString();
                    bigFont.drawText(graphics, costLine, 20, y, 4);
                    int lineY = y + (lineHeight + 5);
                    String totalText;
                    String totalLine = new StringBuffer().append(stringCache[403]).append(" ")
                            .append(formatPrice(totalText = new StringBuffer().append("").append(sumRowScore() / 100).toString())).toString();
                    bigFont.drawText(graphics, totalLine, 20, lineY, 4);
                    lineY += 40;
                    setFillColor(-1291845633);
                    fillAlphaRect(graphics, 0, lineY, 240, 1);
                    fillAlphaRect(graphics, 0, lineY + 40, 240, 1);
                    setFillColor(-1308622848);
                    fillAlphaRect(graphics, 0, lineY + 1, 240, 39);
                    if (tickCounter % 10 > 5) {
                        textRenderer.drawText(graphics, stringCache[140], 120, lineY + 20, 3);
                    }
                    break;
                }
            case 2:
                {
                    drawBackground(graphics);
                    textRenderer.setFontStyle(3);
                    Object placeholder = null;
                    String message;
                    // Only the last level (11) played while level 11 is the highest unlocked
                    // counts as finishing the game. This branch sets gameCompleted and saves on
                    // every repaint while stage 2 is shown.
                    if (unlockedLevel == 11 && currentLevel2 == 11) {
                        message = textRenderer.wrapText(stringCache[526], 220);
                        gameCompleted = true;
                        saveSettings(true);
                    } else {
                        message = textRenderer.wrapText(stringCache[407], 220);
                    }
                    textRenderer.drawWrappedText(graphics, message, 120, 160, 3);
                    setFillColor(-1291845633);
                    fillAlphaRect(graphics, 0, 240, 240, 1);
                    fillAlphaRect(graphics, 0, 280, 240, 1);
                    setFillColor(-1308622848);
                    fillAlphaRect(graphics, 0, 241, 240, 39);
                    if (tickCounter % 10 > 5) {
                        textRenderer.drawText(graphics, stringCache[140], 120, 260, 3);
                    }
                    break;
                }
            default:
                break;
        }
        textRenderer.setFontStyle(3);
        // Soft keys appear only once the fade has finished, which matches updateLevelResult
        // ignoring keys until fadeLevel reaches zero.
        if (fadeLevel <= 0) {
            drawSoftKeys(graphics, 44, 46);
        }
        textRenderer.setFontStyle(0);
    }

    /**
     * While fading, each call only lowers fadeLevel and returns, so from 100 it takes ten calls
     * before keys are read. After that, either key mask can act within the same call, with the
     * return-to-menu check first.
     */
    private void updateLevelResult() {
        if (fadeLevel > 0) {
            fadeLevel -= 10;
            return;
        }
        if (isKeyPressed(16416, false)) {
            returnToMenu(0);
        }
        if (isKeyPressed(32768, false) && fadeLevel <= 0) {
            nextLevel();
        }
    }

    /**
     * Draws the pre-play table for the current level: five rows, with the row about to be played
     * (activeCount) in font style 2. It also shows the level cost, the total so far and the
     * remaining amount, and fades in like drawLevelResult.
     */
    private void drawLevelSummary(Graphics graphics) {
        dirtyFlag = false;
        Graphics target = graphics;
        drawShadowPanel(graphics);
        int y = 55;
        setFillColor(-1291845633);
        fillAlphaRect(graphics, 0, 55, 240, 2);
        fillAlphaRect(graphics, 0, 280, 240, 2);
        setFillColor(-1308622848);
        fillAlphaRect(graphics, 0, 57, 240, 223);
        textRenderer.setFontStyle(3);
        textRenderer.drawText(graphics, stringCache[389 + currentLevel2], 120, 10, 1);
        bigFont.setFontStyle(1);
        bigFont.drawText(graphics, stringCache[382 + activeCount], 120, 35, 1);
        y += 20;
        bigFont.drawText(graphics, stringCache[420], 120, 75, 1);
        y += 40;
        int lineHeight = bigFont.lineHeight(0);
        for (int row = 0; row < 5; row++) {
            if (activeCount == row) {
                bigFont.setFontStyle(2);
            }
            y += lineHeight + 5;
            bigFont.drawText(graphics, stringCache[row + 382], 40, y, 4);
            // Rows without a stored score show a placeholder: 421 for the active row and 422 for
            // the others. A non-zero score replaces either placeholder.
            String rowText = stringCache[422];
            if (activeCount == row) {
                rowText = stringCache[421];
            }
            if (activeFlags[currentLevel2 * 5 + row] != 0) {
                String rowScore;
                rowText = formatPrice(rowScore = new StringBuffer().append("").append(activeFlags[currentLevel2 * 5 + row] / 100).toString());
            }
            bigFont.drawText(graphics, rowText, 140, y, 4);
            // Resets the style after every row so only the active row keeps style 2.
            bigFont.setFontStyle(1);
        }
        y += 40;
        String costText;
        String costLine = new StringBuffer().append(stringCache[404]).append(" ")
                .append(formatPrice(costText = new StringBuffer().append("").append(levelCosts[currentLevel2]).toString())).toString();
        bigFont.drawText(graphics, costLine, 20, y, 4);
        int lineY = y + (lineHeight + 5);
        int total = sumRowScore();
        String totalText;
        String totalLine = new StringBuffer().append(stringCache[403]).append(" ")
                .append(formatPrice(totalText = new StringBuffer().append("").append(total / 100).toString())).toString();
        bigFont.drawText(graphics, totalLine, 20, lineY, 4);
        // Remaining is cost minus the scaled total; for example, cost 320000 with a total of
        // 25000000 gives 320000 - 250000 = 70000. It goes negative once the total passes the cost.
        int remaining = levelCosts[currentLevel2] - total / 100;
        graphics.setColor(16777215);
        graphics.fillRect(0, lineY + (lineHeight << 1), 240, 1);
        int remainingY = lineY + (lineHeight + 5 << 1);
        String remainingText;
        String remainingLine = new StringBuffer().append(stringCache[380]).append(" ")
                .append(formatPrice(remainingText = new StringBuffer().append("").append(remaining).toString())).toString();
        bigFont.drawText(graphics, remainingLine, 20, remainingY, 4);
        if (tickCounter % 10 > 5) {
            bigFont.drawText(graphics, stringCache[423], 120, 290, 1);
        }
        if (fadeLevel > 0) {
            setFillColor(0 | fadeLevel * 255 / 100 << 24);
            fillAlphaRect(graphics, 0, 0, 240, 320);
        }
        if (fadeLevel <= 0) {
            drawSoftKeys(graphics, 44, 46);
        }
        textRenderer.setFontStyle(0);
    }

    /**
     * Only the first call sets linkOpened and saves settings; later calls skip the save. Every
     * call opens the resource from lookupString(17), moves to state 14 and requests a repaint.
     */
    private static void openLink() {
        if (!linkOpened) {
            linkOpened = true;
            saveSettings(true);
        }
        GameMidlet.openResource(lookupString(17), 0);
        setState(14);
        refreshScreen();
    }

    /**
     * Lays out a header, a board title flanked by arrow icons, a box with the user's name, score
     * and rank, and a list of up to five entries starting at scrollTop, plus up and down arrows
     * and a scrollbar when needed.
     */
    private static void drawLeaderboard(Graphics graphics) {
        drawBackground(graphics);
        headerSprite.drawSprite(graphics, 2, 120, 0, 0, 0, 0);
        setFillColor(1358954495);
        fillAlphaRect(graphics, 0, 45, 240, 1);
        setFillColor(1358954495);
        fillAlphaRect(graphics, 0, 64, 240, 1);
        setFillColor(Integer.MIN_VALUE);
        fillAlphaRect(graphics, 1, 46, 238, 18);
        textRenderer.setFontStyle(3);
        textRenderer.drawText(graphics, stringCache[boardTitleIds[boardIndex]], 120, 55, 3);
        int titleWidth = textRenderer.textWidth(stringCache[boardTitleIds[boardIndex]]);
        int arrowWidth = iconSprite.frameWidth(iconSprite.frameIndex(9, 0));
        // Places the arrows outside the centred title with one spacing gap each side. For example,
        // title width 80, spacing 2 and arrow width 8 give leftX = 120 - 40 - 2 - 8 = 70 and
        // rightX = 162.
        int leftX = 120 - (titleWidth >> 1) - textRenderer.getSpacing(0) - arrowWidth;
        int rightX = 120 + (titleWidth >> 1) + textRenderer.getSpacing(0);
        iconSprite.drawFrame(graphics, 9, 0, leftX, 55, 0, 0, 0);
        iconSprite.drawFrame(graphics, 10, 0, rightX, 55, 0, 0, 0);
        setFillColor(1358954495);
        fillAlphaRect(graphics, 0, 70, 240, 1);
        setFillColor(1358954495);
        fillAlphaRect(graphics, 0, 129, 240, 1);
        setFillColor(Integer.MIN_VALUE);
        fillAlphaRect(graphics, 1, 71, 238, 58);
        String scoreText;
        String rankText;
        // -666666 marks a player without a ranking
        if (playerScore == -666666) {
            scoreText = stringCache[523];
            rankText = stringCache[523];
        } else {
            scoreText = formatPrice(new StringBuffer().append("").append(playerScore).toString());
            rankText = new StringBuffer().append("").append(playerRank).toString();
        }
        int offset = 0;
        textRenderer.drawText(graphics, userName, 120, 75, 17);
        textRenderer.drawText(graphics, new StringBuffer().append(stringCache[304]).append("  ").append(scoreText).toString(), 120, 95, 17);
        textRenderer.drawText(graphics, new StringBuffer().append(stringCache[305]).append("  ").append(rankText).toString(), 120, 115, 17);
        setFillColor(1358954495);
        fillAlphaRect(graphics, 0, 160, 240, 1);
        setFillColor(1358954495);
        fillAlphaRect(graphics, 0, 284, 240, 1);
        setFillColor(Integer.MIN_VALUE);
        fillAlphaRect(graphics, 0, 160, 240, 125);
        if (scrollTop > 0) {
            iconSprite.drawFrame(graphics, 5, 0, 120, 132, 0, 0, 0);
        }
        // Worked case: with 7 entries the down arrow shows at scrollTop 0 (5 < 7) and 1 (6 < 7),
        // and not at scrollTop 2 (7 < 7 is false).
        if (scrollTop + 5 < entryCount) {
            iconSprite.drawFrame(graphics, 6, 0, 120, 290, 0, 0, 0);
        }
        textRenderer.drawText(graphics, stringCache[314], 10, 165, 20);
        textRenderer.drawText(graphics, stringCache[315], 220, 165, 24);
        int y = 185;
        int drawn = 0;
        for (int index = scrollTop; index < entryCount && index < scrollTop + 5; index++) {
            // Highlights the row whose position index + 1 equals playerRank, so it relies on the
            // list being in rank order from the first entry.
            if (playerScore != -666666 && index + 1 == playerRank) {
                textRenderer.setFontStyle(1);
            } else {
                textRenderer.setFontStyle(3);
            }
            textRenderer.drawText(graphics, entryNames[index], 10, y, 20);
            textRenderer.drawText(graphics, formatPrice(entryScores[index]), 220, y, 24);
            y += 20;
        }
        textRenderer.setFontStyle(3);
        int barOffset = 0;
        if (entryCount > 5) {
            int percent;
            // Converts the page number into a 0 to 84 pixel offset. The page count is (entryCount
            // + 4) / 5; for example, 12 entries give 3 pages, and scrollTop 5 gives page 1, so 1 *
            // 100 / 2 = 50% and thumbY 42. The entryCount > 5 guard keeps the divisor at least 1.
            int thumbY = (percent = scrollTop / 5 * 100 / ((entryCount + 5 - 1) / 5 - 1)) * 84 / 100;
            scrollbarSprite.drawSprite(graphics, 3, 230, 173, 0, 0, 0);
            scrollbarSprite.drawSprite(graphics, 2, 229, thumbY + 178, 0, 0, 0);
        }
        drawSoftKeys(graphics, 318, 41);
        textRenderer.setFontStyle(0);
    }

    /**
     * Item 0 is the name field and item 1 is a confirm bar drawn from inputSprite. The bar uses
     * style 1 until the name has at least three characters. selectedIndex picks which item gets
     * the highlight, and the pending character with its underline shows only while it is
     * unconfirmed in the selected field.
     */
    private static void drawNameEntry(Graphics graphics) {
        drawBackground(graphics);
        drawTitle(graphics);
        int boxWidth = iconSprite.frameWidth(iconSprite.frameIndex(13, 0));
        int boxHeight = iconSprite.frameHeight(iconSprite.frameIndex(13, 0));
        // Left edge of the centred box plus 4 pixels, where the field label starts.
        int labelX = (240 - boxWidth >> 1) + 4;
        for (int item = 0; item < 2; item++) {
            int itemY = 85 + item * (10 + boxHeight);
            if (item == 1) {
                if (playerName.length() > 2) {
                    inputSprite.setFontStyle(0);
                } else {
                    inputSprite.setFontStyle(1);
                }
                inputSprite.drawFrame(graphics, 2, 0, 0, 240, 0, 0, 0);
                inputSprite.setFontStyle(0);
                if (item == selectedIndex) {
                    graphics.setColor(16777215);
                    graphics.drawLine(0, 240, 240, 240);
                    graphics.drawLine(0, 292, 240, 292);
                }
            } else {
                if (item == selectedIndex) {
                    drawHighlight(graphics, itemY, boxWidth, boxHeight);
                }
                iconSprite.drawFrame(graphics, 13, 0, 120, itemY, 0, 0, 0);
                int textRight = 120 + (boxWidth >> 1) - 10;
                int textY = itemY + (boxHeight >> 1);
                if (item == 0) {
                    textRenderer.drawText(graphics, stringCache[54], labelX, itemY + (boxHeight >> 1), 2);
                    if (playerName.length() > 0) {
                        // leave room for the character still being chosen
                        if (!charConfirmed && item == selectedIndex) {
                            // Shifts the name left by the width of the pending character so the
                            // pending character can sit flush against the same right edge after
                            // it.
                            textRenderer.drawText(graphics, playerName, textRight - textRenderer.textWidth(new StringBuffer().append("").append(pendingChar).toString()), textY,
                                    10);
                        } else {
                            textRenderer.drawText(graphics, playerName, textRight, textY, 10);
                        }
                    }
                    if (!charConfirmed && item == selectedIndex) {
                        graphics.setColor(0);
                        textRenderer.textWidth(playerName);
                        textRenderer.drawText(graphics, new StringBuffer().append("").append(pendingChar).toString(), textRight, textY, 10);
                        // Underlines only the pending character, from its left edge to textRight,
                        // just below the text's vertical centre.
                        graphics.drawLine(textRight - textRenderer.textWidth(new StringBuffer().append("").append(pendingChar).toString()),
                                textY + (textRenderer.lineHeight(0) >> 1) + 2, textRight, textY + (textRenderer.lineHeight(0) >> 1) + 2);
                    }
                }
            }
        }
        if (playerName.length() < 3) {
            // Moves the hint left 2 pixels per draw and wraps it back to the right edge once its
            // whole width has scrolled past x = 0. It runs only while the name is shorter than
            // three characters.
            if ((marqueeX -= 2) < -textRenderer.textWidth(stringCache[529])) {
                marqueeX = 240;
            }
            textRenderer.drawText(graphics, stringCache[529], marqueeX, 160, 2);
        }
        // Soft-key labels follow the form state: 40 when the confirm bar is selected and the name
        // is long enough, 528 while the field holds text, and 46 otherwise.
        if (selectedIndex == 1 && playerName.length() > 2) {
            drawSoftKeys(graphics, 40, 41);
            return;
        }
        if (selectedIndex == 0 && playerName.length() > 0) {
            drawSoftKeys(graphics, 528, 41);
            return;
        }
        drawSoftKeys(graphics, 46, 41);
    }

    private static void drawInfo(Graphics graphics) {
        drawInfoPage(graphics);
    }

    /**
     * Called repeatedly; each call does one step. Step 0 sends the query and returns. Step 1
     * handles cancel, timeout and reply parsing, then moves to step 2 once getStatus stops
     * returning -1. Step 2 either copies results and switches to state 36 or routes to an error
     * state.
     */
    private static void updateLeaderboardRequest() {
        if (requestStep == 0) {
            // build and send the leaderboard query
            NetClient client = leaderboard;
            int board = boardIndex;
            int offset = 0;
            int type = 1;
            int pageSize = 100;
            int level = board;
            NetClient request = client;
            client.connection.reset();
            // Pipe-separated query: command f, version 12, game id, user id, page size 100 and
            // type 1. A level field is added only when boardIndex is not negative.
            String query = new StringBuffer().append("f|12|i|").append(NetClient.gameId).append("|u|").append(request.userId).append("|p|")
                    .append(100).append("|").append("t|").append(1).append("|").toString();
            if (level >= 0) {
                query = new StringBuffer().append(query).append("l|").append(level).append("|").toString();
            }
            String signed;
            String payload = signed = request.sign(query);
            request.clearResults();
            // Sets the status to -100 and stamps requestTime before sending; step 1 measures its
            // 30 second timeout from that stamp.
            request.status = -100;
            NetClient.requestTime = System.currentTimeMillis();
            request.extraColumns = 0;
            request.connection.send(request.serverUrl, payload);
            int nextStep = 1;
            requestStep = 1;
            return;
        }
        if (requestStep == 1) {
            // Cancelling returns to the leaderboard (state 36) when a pending board is waiting,
            // adopting that board. Otherwise it goes to fallbackState.
            if (isKeyPressed(65536, false)) {
                leaderboard.cancel();
                if (pendingBoard != -1) {
                    boardIndex = pendingBoard;
                    switchScreen(36);
                    return;
                }
                switchScreen(fallbackState);
                return;
            }
            parse: {
                NetClient client;
                if ((client = leaderboard).connection.isBusy()) {
                    // While the connection is busy, the only action is the timeout check. After
                    // 30000 ms the request is cancelled and status -2 is set, which step 2 sends
                    // to state 41.
                    if (System.currentTimeMillis() - NetClient.requestTime > 30000L) {
                        client.cancel();
                        client.status = -2;
                    }
                } else {
                    String command;
                    String version;
                    // A reply is parsed only if the connection did not fail, the body exists,
                    // field 0 is "f" and field 1 parses to 12. Field 3 then selects "e", an error
                    // code read from field 4, or "s", success.
                    if (!client.connection.failed && client.connection.response != null && (command = NetClient.field(client.connection.response, 0)).compareTo("f") == 0
                            && Integer.parseInt(version = NetClient.field(client.connection.response, 1)) == 12) {
                        String result;
                        if ((result = NetClient.field(client.connection.response, 3)).compareTo("e") == 0) {
                            client.status = Integer.parseInt(NetClient.field(client.connection.response, 4));
                        } else if (result.compareTo("s") == 0) {
                            client.status = 0;
                            client.clearResults();
                            try {
                                String response = client.connection.response;
                                NetClient parsed = client;
                                int fieldIndex = 4;
                                fieldIndex++;
                                // Field 4 says whether a player block follows ("y") or not ("n").
                                // Any other value leaves parsing via break parse, with status 0
                                // and cleared results.
                                String hasPlayer = NetClient.field(response, 4);
                                int separators = 0;
                                if (hasPlayer.compareTo("y") == 0) {
                                    fieldIndex++;
                                    parsed.playerRank = Integer.parseInt(NetClient.field(response, 5));
                                    if (parsed.playerRank < 0) {
                                        parsed.playerRank = -666666;
                                        parsed.playerRank = -666666;
                                        parsed.playerScore = -666666;
                                        parsed.playerExtras = null;
                                        // An unranked player still occupies 3 + extraColumns
                                        // fields, so entries start at 8 + extraColumns, the same
                                        // as for a ranked player. The negative starting count
                                        // stands in for the subtraction that the later playerRank
                                        // test skips.
                                        fieldIndex = 6 + (2 + parsed.extraColumns);
                                        separators = 0 - (3 + parsed.extraColumns);
                                    } else {
                                        fieldIndex++;
                                        fieldIndex++;
                                        parsed.playerScore = Integer.parseInt(NetClient.field(response, 7));
                                        if (parsed.extraColumns > 0) {
                                            parsed.playerExtras = new int[parsed.extraColumns];
                                        }
                                        for (int column = 0; column < parsed.extraColumns; column++) {
                                            String value = NetClient.field(response, fieldIndex++);
                                            parsed.playerExtras[column] = Integer.parseInt(value);
                                        }
                                    }
                                } else if (hasPlayer.compareTo("n") != 0) {
                                    break parse;
                                }
                                int start = 0;
                                // count the '|' separators to find the number of entries
                                for (int pos = response.indexOf(124, 1); pos != -1; pos = response.indexOf(124,
                                        pos + 1)) {
                                    separators++;
                                }
                                // Removes the four header separators, then the player block when
                                // ranked, and divides by the width of one entry. For example, with
                                // no extra columns and "n", 10 separators give (10 - 4) / 3 = 2
                                // entries.
                                separators -= 4;
                                if (parsed.playerRank >= 0) {
                                    separators -= 3 + parsed.extraColumns;
                                }
                                parsed.entryCount = separators / (3 + parsed.extraColumns);
                                if (parsed.entryCount > 0) {
                                    parsed.names = new String[parsed.entryCount];
                                    parsed.ranks = new int[parsed.entryCount];
                                    parsed.scores = new int[parsed.entryCount];
                                    if (parsed.extraColumns > 0) {
                                        parsed.extras = new int[parsed.entryCount][parsed.extraColumns];
                                    }
                                    for (int entry = 0; entry < parsed.entryCount; entry++) {
                                        String rank = NetClient.field(response, fieldIndex++);
                                        parsed.ranks[entry] = Integer.parseInt(rank);
                                        String name = NetClient.field(response, fieldIndex++);
                                        parsed.names[entry] = new String(name);
                                        String score = NetClient.field(response, fieldIndex++);
                                        parsed.scores[entry] = Integer.parseInt(score);
                                        for (int column = 0; column < parsed.extraColumns; column++) {
                                            String value = NetClient.field(response, fieldIndex++);
                                            parsed.extras[entry][column] = Integer.parseInt(value);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // Any bad number or missing field during parsing sets status 40,
                                // which step 2 sends to the generic error state 42.
                                client.status = 40;
                            }
                        }
                    }
                }
            }
            // Any status other than -1 ends polling, including 0, error codes, -2 and 40; the
            // value is kept in requestResult for step 2.
            if ((requestResult = leaderboard.getStatus()) != -1) {
                leaderboard.finishRequest();
                int nextStep = 2;
                requestStep = 2;
                return;
            }
        } else if (requestStep == 2) {
            // -2 (timeout) goes to state 41, 0 fills the list and opens state 36, and every other
            // code goes to state 42.
            switch (requestResult) {
                case -2:
                    switchScreen(41);
                    return;
                case 0:
                    {
                        NetClient client;
                        int count;
                        entryCount = count = (client = leaderboard).names == null ? 0 : client.entryCount;
                        String[] names = new String[count];
                        int[] ranks = new int[count];
                        int[] scores = new int[count];
                        int[][] extras = new int[count][];
                        entryNames = new String[count];
                        entryScores = new String[count];
                        NetClient source = leaderboard;
                        int[][] extrasCopy = extras;
                        int[] scoresCopy = scores;
                        int[] ranksCopy = ranks;
                        String[] namesCopy = names;
                        NetClient results = source;
                        if (source.entryCount > 0 && results.names != null) {
                            System.arraycopy(results.names, 0, namesCopy, 0, results.entryCount);
                            System.arraycopy(results.ranks, 0, ranksCopy, 0, results.entryCount);
                            System.arraycopy(results.scores, 0, scoresCopy, 0, results.entryCount);
                            if (results.extras != null) {
                                System.arraycopy(results.extras, 0, extrasCopy, 0, results.entryCount);
                            }
                        }
                        for (int index = 0; index < count; index++) {
                            // Names longer than six characters are cut and given an ellipsis, with
                            // the rank as a prefix; for example, rank 3 with "abcdefgh" becomes
                            // "3.abcdef...".
                            if (names[index].length() > 6) {
                                entryNames[index] = new StringBuffer().append(ranks[index]).append(".").append(names[index].substring(0, 6))
                                        .append("...").toString();
                            } else {
                                entryNames[index] = new StringBuffer().append(ranks[index]).append(".").append(names[index]).toString();
                            }
                            // Scores are kept as strings because drawLeaderboard passes them
                            // straight to formatPrice.
                            entryScores[index] = new StringBuffer().append(scores[index]).append("").toString();
                        }
                        NetClient scoreSource;
                        playerScore = (scoreSource = leaderboard).playerScore;
                        NetClient rankSource;
                        playerRank = (rankSource = leaderboard).playerRank;
                        // A fresh result always opens at the top of the list.
                        scrollTop = 0;
                        switchScreen(36);
                        return;
                    }
                default:
                    switchScreen(42);
                    break;
            }
        }
    }

    /**
     * For normal states, sets the status text for 39, 34 and 32 or resets the character input for
     * 37. It then makes the state current with selection 0 and requestStep 0. States 41 and 42
     * instead keep currentState and show a message.
     */
    private static void switchScreen(int state) {
        if (state != 41 && state != 42) {
            if (state == 39) {
                statusMessage = stringCache[298];
            } else if (state == 34) {
                statusMessage = stringCache[299];
            } else if (state == 32) {
                statusMessage = stringCache[300];
            } else if (state == 37) {
                inputTimer = 0;
                charConfirmed = false;
            }
            currentState = state;
            selectedIndex = 0;
            requestStep = 0;
            return;
        }
        // error states: pick where to go back to, then show the message
        if (currentState == 34 && pendingBoard != -1) {
            returnState = 36;
        } else if (currentState == 39 && previousState == 37 || currentState == 31 && fallbackState == 37) {
            returnState = 37;
        } else {
            returnState = defaultReturnState;
        }
        showMessage(currentState, 316);
    }

    /**
     * Setting 0 makes the next updateLeaderboardRequest call send a new query, and 2 makes it act
     * on the stored requestResult without polling.
     */
    private static void setRequestStep(int step) {
        requestStep = step;
    }
}
