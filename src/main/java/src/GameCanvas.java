/*
 * Runs a box-opening game on a 176-pixel-wide canvas: 24 boxes, laid out in the rows of grid by
 * 1-based box number, each map through answerMap to a value index whose amount is in baseScores.
 * levelCounts sets how many boxes each round opens; difficulty2 is the next round's index and
 * currentCount the boxes still to open in the current one. handleInput2 moves the cursor and
 * exchanges the selected box, scrollCursor slides boxes across and opens the reveal dialog, and
 * advanceRound records each opened box and either ends the round or shows a special dialog. The
 * paint methods read the same static flags (enabledFlags per box, skipWeights per value) to draw
 * the value board, so every step that changes a flag shows up on the next paint.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
  public static long timestamp = 0L;
  public static boolean isPaused = false;
  public static int animFrame = 0;
  public static Random random = new Random();
  public static int menuState = 2;
  public static int menuSelection = 0;
  public static Sprite font = null;
  /**
   * These static initialisers read MIDlet application properties through GloftAPOAL.instance, so
   * that instance must already exist the first time GameCanvas is touched.
   */
  public static final String appVersion = ((MIDlet) GloftAPOAL.instance).getAppProperty("MIDlet-Version");
  public static final String scoreSendingFlag = ((MIDlet) GloftAPOAL.instance).getAppProperty("HAS-SCORE-SENDING");
  public static boolean scoreSent = false;
  private static Sprite overlaySprite = null;
  private static Sprite iconSprite = null;
  public static Animation animator = null;
  public static Animation menuAnimation = null;
  public static Sprite titleSprite = null;
  public static Sprite logoSprite = null;
  public static Sprite buttonSprite = null;
  public static Sprite arrowSprite = null;
  private static Sprite backgroundSprite = null;
  private static Sprite borderSprite = null;
  private Sprite labelSprite = null;
  private Sprite digitFont = null;
  /**
   * One animation per board row; drawSlotEntry picks one by its last argument, and paintScore
   * always uses slot 6 for the full board.
   */
  private Animation[] barArray = new Animation[7];
  private static Sprite bSprite = null;
  private static Animation popupMenu = null;
  private static int phase = 1;
  private static boolean inGame = false;
  private static int currentLevel = -1;
  private static int selectedIndex = -1;
  private static int selectedNumber = -1;
  /**
   * Starts at 1 because currentCount below is already loaded with levelCounts[0].
   */
  private static int difficulty2 = 1;
  // how many boxes are opened in each round
  private static final int[] levelCounts = {6, 5, 4, 3, 1, 1, 1, 1, 1};
  private static int currentCount = levelCounts[0];
  private static String roundText = null;
  private static int roundTextWidth = 0;
  private static int idleTicks = 0;
  private static int cursorY = 0;
  private static int confirmIndex = 0;
  private static int subState = 1;
  public static int animTick;
  public static int chosenOption = -1;
  public static int optionCount = 0;
  private static boolean redraw = true;
  private static int flag = 1;
  public static int lastMode = -1;
  public static int savedScore = 0;
  private static int animDelay;
  public static int levelValue;
  public static boolean isLastRound;
  /**
   * Indexed by box number minus one; true once a box is opened or is the selected box.
   */
  public static final boolean[] enabledFlags;
  /**
   * Indexed by value index (from answerMap); true once that value is out of play, which dims it on
   * the board.
   */
  public static final boolean[] skipWeights;
  public static final int[] answerMap;
  public static final int[] baseScores;
  private static int animStep;
  private static int answerNumber;
  /**
   * grid[animStep][answerNumber] is the 1-based box number under the cursor.
   */
  private static final int[][] grid;
  public static int questionTimer;
  private int cursorLock = 0;
  public static boolean redrawPending;
  private static int pendingDelay;
  public static boolean dialogOpen;
  private int actionStep = 1;
  private int lastRow = -1;
  private static int cheatStepCount;
  private static int cheatAccumulator;
  private boolean gameOver = false;
  private boolean hasRewardTwo = false;
  private int lastMessageVariant = 0;
  private int animIndex = 0;
  private int rowScroll = 0;
  public int variantIndex = 0;
  public static int bankOffer;
  public static int offerCount;
  public static Sprite backdrop;
  public static int dealRound;
  public int swapCount = 0;
  public static int highestOffer;
  public static int lowestOffer;
  public static int lastOffer;
  public static int playerMode;
  private static boolean autoSolve;
  public static boolean hasDownload;
  private static String hintText;
  private int[] activeSlots;
  private boolean changedThisTurn = false;
  public static String[] strings;
  public static boolean cheatSkipRound;
  public static boolean cheatSkipAllOpen;
  public static boolean cheatSkipAll;

  /**
   * Marks the box under the cursor as opened and its value as revealed, then counts the round
   * down. Example with difficulty2 1 and currentCount 6: the sixth call drops currentCount to 0,
   * reloads it with levelCounts[1] = 5, moves difficulty2 to 2 and sets inGame to say the round is
   * complete.
   */
  private void advanceRound() {
    animFrame = 0;
    questionTimer = 0;
    enabledFlags[grid[animStep][answerNumber] - 1] = true;
    skipWeights[answerMap[grid[animStep][answerNumber] - 1]] = true;
    if (cheatSkipRound) {
      // Opens the rest of this round at once, leaving one so that the decrement below closes the
      // round.
      autoOpen(currentCount - 1, true);
      currentCount = 1;
    } else if (cheatSkipAllOpen || cheatSkipAll) {
      int remaining = 0;
      for (int round = difficulty2; round < levelCounts.length; round++) {
        remaining += levelCounts[round];
      }
      // Sums every later round plus this one, less the box just opened and one more. At
      // difficulty2 1 with currentCount 6: remaining is 5+4+3+1+1+1+1+1 = 17, so toOpen is 17 + 6
      // - 2 = 21.
      int toOpen = remaining + currentCount - 1 - 1;
      if (cheatSkipAllOpen) {
        autoOpen(toOpen, true);
      } else {
        autoOpen(toOpen, false);
      }
      currentCount = 1;
      // With currentCount 1 and difficulty2 at the last index, the decrement below closes the
      // final round: currentCount reloads with levelCounts[8] = 1 and difficulty2 becomes 9.
      difficulty2 = levelCounts.length - 1;
    }
    menuState = 2;
    menuSelection = 0;
    // Once every round has been used, nothing is counted and no dialog opens; only the menu state
    // is reset.
    if (difficulty2 < levelCounts.length) {
      currentCount--;
      if (currentCount < 1) {
        currentCount = levelCounts[difficulty2];
        difficulty2++;
        inGame = true;
      } else {
        inGame = false;
        // The remaining count sits in the middle of the text; strings 81 and 82 give the plural or
        // singular ending.
        roundText = new StringBuffer().append(strings[80]).append(" ").append(currentCount).append(strings[currentCount > 1 ? 81 : 82]).toString();
        roundTextWidth = font.stringWidth(roundText);
      }
      int level = answerMap[grid[animStep][answerNumber] - 1];
      levelValue = baseScores[level];
      // the two lowest and two highest values get a special comment
      if (level == 0 || level == 1 || level == 22 || level == 23) {
        int stringIndex = 0;
        // This branch returns before the bar animation and screen 3 below, so an extreme value
        // shows only this dialog.
        setScreen2(4);
        flag = 10;
        if (level >= 22) {
          animDelay = 20;
          // nextInt() % 2 is -1, 0 or 1, so the absolute value picks one of two messages.
          stringIndex = 206 + Math.abs(random.nextInt() % 2);
        } else if (level == 0 || level == 1) {
          animDelay = 18;
          stringIndex = 209 + Math.abs(random.nextInt() % 2);
        }
        String valueStr = new StringBuffer().append("").append(levelValue).toString();
        String displayValue;
        if (level == 0) {
          // Value index 0 is written with its own prefix and suffix; other values go through
          // formatScore, and index 1 is replaced by a variant string further down.
          displayValue = new StringBuffer().append("0,0").append(valueStr).append("}").toString();
        } else {
          displayValue = formatScore(valueStr);
        }
        String template = strings[stringIndex];
        String message;
        if (level == 1) {
          message = replaceAll(template, "***", strings[455 + variantIndex]);
        } else {
          message = replaceAll(template, "***", displayValue);
        }
        setDialog(-1, message, 150, 2);
        redraw = false;
        animator.reset();
        animator.setFrame(animDelay, 1);
        return;
      }
      barArray[0].setFrame(0, 1);
      subState = 2;
      setScreen2(3);
    }
  }

  /**
   * Counts the 24 boxes not yet flagged; callers add one to this count.
   */
  private static int countFreeSlots() {
    int count = 0;
    for (int k = 23; k >= 0; k--) {
      if (!enabledFlags[k]) {
        count++;
      }
    }
    return count;
  }

  /**
   * Picks a random comment for the round-end dialog. The checks are tried in order, so the
   * gameOver and hasRewardTwo flags win over the value checks on skipWeights 19 to 23.
   */
  private String pickMessage() {
    int j;

    if (gameOver && !hasRewardTwo) {
      return (difficulty2 != 1) ? strings[93 + Math.abs(random.nextInt() % 4)] : strings[97];
    } else if (hasRewardTwo && (!gameOver)) {
      return strings[98 + Math.abs(random.nextInt() % 4)];
    } else if ((!skipWeights[23] && currentLevel != 23) || (currentLevel == 23 && skipWeights[23])) {
      return strings[102 + Math.abs(random.nextInt() % 4)];
    } else if ((skipWeights[23] && currentLevel != 23) || skipWeights[22] || skipWeights[21] || skipWeights[20] || skipWeights[19]) {
      if (((!skipWeights[23] && currentLevel != 23) || (!skipWeights[22] || !skipWeights[21] || !skipWeights[20] || !skipWeights[19]))) {
        // never repeat the previous variant
        while ((j = Math.abs(random.nextInt() % 3)) == lastMessageVariant) continue;
        lastMessageVariant = j;
        return strings[112 + lastMessageVariant];
      }
      return strings[109 + Math.abs(random.nextInt() % 3)];
    }
    return strings[106 + Math.abs(random.nextInt() % 3)];
  }

  /**
   * Draws according to actionStep: 1 is the board with the cursor, 2 is a box sliding across, 3 is
   * the board under the popup menu.
   */
  private void paintLevelSelect(Graphics graphics) {
    switch (actionStep) {
      case 1:
        paintPlayerBoard(graphics);
        paintHudOverlay(graphics);
        backdrop.drawFrameAt(graphics, 0, 88, 0, 0, 0, 0);
        fillTileBuffer(Integer.MAX_VALUE);
        drawTiledArea(graphics, 0, 64, 176, 124);
        graphics.setColor(0);
        graphics.fillRect(0, 65, 176, 122);
        drawTiles(graphics);
        font.setStyle(0);
        drawCenteredText(graphics, 44, 46);
        break;

      case 2:
        redraw = false;
        if (hasDownload) {
          paintOpponentBoard(graphics);
        } else {
          paintPlayerBoard(graphics);
        }
        // While the previously chosen box is still sliding out, lastRow is drawn instead of the
        // new selection.
        int opponentLevel = selectedIndex;
        if(lastRow != -1) {
          opponentLevel = lastRow;
        }

        if (playerMode == 1) {
          // cheatStepCount and cheatAccumulator serve here as the sprite's x and y.
          bSprite.drawFrame(graphics, 48, 0, cheatStepCount, cheatAccumulator, 0, 0, 0);
        } else {
          bSprite.drawFrame(graphics, 49, 0, cheatStepCount, cheatAccumulator, 0, 0, 0);
        }
        bSprite.drawFrame(graphics, 24 + opponentLevel, 0, cheatStepCount, cheatAccumulator, 0, 0, 0);

        // The prompt bar appears only after scrollCursor has stopped the box at x 95.
        if (cheatStepCount <= 95) {
          fillTileBuffer(Integer.MAX_VALUE);
          drawTiledArea(graphics, 0, 170, 176, 22);
          fillTileBuffer(0xB2000000);
          drawTiledArea(graphics, 0, 171, 176, 20);
          font.setStyle(3);
          // blinking prompt
          if (animTick % 10 > 5) {
            font.drawText(graphics, strings[140], 88, 181, 3);
          }
        }
        drawCenteredText(graphics, 44, 46);
        break;

      case 3:
        paintOpponentBoard(graphics);
        paintHudOverlay(graphics);
        popupMenu.setPosition(0, 102);
        popupMenu.paint(graphics);
        font.setStyle(0);
        drawCenteredText(graphics, 44, 46);
        break;
    }
  }

  /**
   * In actionStep 1 the first two key checks step answerNumber left or right along the row,
   * wrapping at both ends and skipping opened boxes. The next two change row, keeping the column
   * where possible.
   */
  private void handleInput2() {
    int opponentLevel2;
    boolean opponentLevel1;

    if(actionStep == 1) {
      if(checkKey(4112, false)) {
        answerNumber--;
        if(answerNumber < 0) {
          answerNumber = grid[animStep].length - 1;
        }
        while(enabledFlags[grid[animStep][answerNumber] - 1]) {
          answerNumber--;
          if(answerNumber < 0) {
            answerNumber = grid[animStep].length - 1;
          }
        }
        playSoundEffect(13);
      } else if(checkKey(8256, false)) {
        answerNumber++;
        if(answerNumber > grid[animStep].length - 1) {
          answerNumber = 0;
        }
        while(enabledFlags[grid[animStep][answerNumber] - 1]) {
          answerNumber++;
          if(answerNumber > grid[animStep].length - 1) {
            answerNumber = 0;
          }
        }
        playSoundEffect(13);
      } else if(checkKey(1028, false)) {
        animStep--;
        if(animStep < 0) {
          animStep = grid.length - 1;
        }
        // Rows can differ in length, so the column is clamped to the new row before it is checked.
        if(answerNumber >= grid[animStep].length) {
          answerNumber = grid[animStep].length - 1;
        }
        while(enabledFlags[grid[animStep][answerNumber] - 1]) {
          if(answerNumber >= grid[animStep].length) {
            answerNumber = grid[animStep].length - 1;
          }
          opponentLevel1 = true;
          // A column past half the row searches for an unopened box from the right end, otherwise
          // from the left; if the whole row is opened, the search moves on to another row.
          if(answerNumber > grid[animStep].length >> 1) {
            for(int j = grid[animStep].length - 1; j >= 0; j--) {
              if(!enabledFlags[grid[animStep][j] - 1]) {
                answerNumber = j;
                opponentLevel1 = false;
                break;
              }
            }
          } else {
            for(int j = 0; j < grid[animStep].length; j++) {
              if(!enabledFlags[grid[animStep][j] - 1]) {
                answerNumber = j;
                opponentLevel1 = false;
                break;
              }
            }
          }
          if(opponentLevel1) {
            animStep--;
          }
          if(animStep < 0) {
            animStep = grid.length - 1;
          }
          if(answerNumber > grid[animStep].length - 1) {
            answerNumber = grid[animStep].length - 1;
          }
        }
        playSoundEffect(13);
      } else if(checkKey(2304, false)) {
        animStep++;
        if(animStep > grid.length - 1) {
          animStep = 0;
        }
        if(answerNumber >= grid[animStep].length) {
          answerNumber = grid[animStep].length - 1;
        }
        // Moving this way also passes over the box whose value is currentLevel.
        while(enabledFlags[grid[animStep][answerNumber] - 1] || currentLevel == answerMap[grid[animStep][answerNumber] - 1]) {
          if(answerNumber >= grid[animStep].length) {
            answerNumber = grid[animStep].length - 1;
          }
          opponentLevel1 = true;
          if(answerNumber > grid[animStep].length >> 1) {
            for(int j = grid[animStep].length - 1; j >= 0; j--) {
              if(!enabledFlags[grid[animStep][j] - 1]) {
                answerNumber = j;
                opponentLevel1 = false;
                break;
              }
            }
          } else {
            for(int j = 0; j < grid[animStep].length; j++) {
              if(!enabledFlags[grid[animStep][j] - 1]) {
                answerNumber = j;
                opponentLevel1 = false;
                break;
              }
            }
          }
          if(opponentLevel1) {
            animStep++;
          }
          if(animStep > grid.length - 1) {
            animStep = 0;
          }
          if(answerNumber > grid[animStep].length - 1) {
            answerNumber = grid[animStep].length - 1;
          }
        }
        playSoundEffect(13);
      } else if(checkKey(16416, false) && cursorLock == 0 && actionStep == 1) {
        enabledFlags[grid[animStep][answerNumber] - 1] = true;
        skipWeights[answerMap[grid[animStep][answerNumber] - 1]] = true;
        lastRow = selectedIndex;
        currentLevel = answerMap[grid[animStep][answerNumber] - 1];
        selectedIndex = grid[animStep][answerNumber] - 1;
        selectedNumber = grid[animStep][answerNumber];
        buildGrid();
        // Cleared after buildGrid, so the old box counts as opened while the grid is rebuilt.
        enabledFlags[lastRow] = false;
        skipWeights[answerMap[lastRow]] = false;
        actionStep = 2;
      }
    } else if(actionStep == 3 && popupMenu.isVisible()) {
      // When the popup is visible and the last round has not been reached, randomChoice supplies a
      // 0-based box index for the same exchange as above. Otherwise the closing dialog opens.
      if(!isLastRound) {
        updateFreeTiles();
        opponentLevel2 = randomChoice();
        enabledFlags[opponentLevel2] = true;
        skipWeights[answerMap[opponentLevel2]] = true;
        lastRow = selectedIndex;
        currentLevel = answerMap[opponentLevel2];
        selectedIndex = opponentLevel2;
        selectedNumber = opponentLevel2 + 1;
        buildGrid();
        enabledFlags[lastRow] = false;
        skipWeights[answerMap[lastRow]] = false;
        actionStep = 2;
      } else {
        setScreen2(4);
        changedThisTurn = false;
        animFrame = 0;
        animDelay = 14;
        animator.reset();
        animator.setFrame(animDelay, 1);
        flag = 8;
        animFrame = 0;
        redrawPending = true;
        int i = countFreeSlots() + 1;
        String level = strings[84];
        // i is free boxes plus one; extra text is appended when exactly one box is still free.
        if(i == 2) {
          setDialog(-1, level + " " + strings[134], 150, 2);
        } else {
          setDialog(-1, level, 150, 2);
        }
      }
    }

    if(checkKey(32768, false)) {
      handleBack();
    }

    // The slide advances once per input call during actionStep 2.
    if(actionStep == 2) {
      scrollCursor();
    } else if(actionStep == 1) {
      updateFreeTiles();
    }
  }

  /**
   * First moves the old box right by 10 per frame until its left edge (x minus half the sprite
   * width) passes 176. Then it moves the new box left by 10 per frame until it is clamped at 95,
   * where the confirm key opens the reveal dialog.
   */
  private void scrollCursor() {
    int bSpriteFrameWidth = bSprite.textWidth(bSprite.glyphWidth(24, 0));

    // slide the previously chosen box out before the new one slides in
    if(cheatStepCount - (bSpriteFrameWidth >> 1) < 176 && lastRow != -1) {
      cheatStepCount += 10;
    } else {
      lastRow = -1;
      if(cheatStepCount <= 95) {
        cheatStepCount = 95;
        if(checkKey(16416, false)) {
          setScreen2(4);
          changedThisTurn = false;
          animFrame = 0;
          animDelay = 14;
          animator.reset();
          animator.setFrame(animDelay, 1);
          flag = 8;
          animFrame = 0;
          redrawPending = true;
          // Picks one of six phrases, strings 85 to 90; lastMode keeps that choice.
          lastMode = Math.abs(random.nextInt() % 6);
          String dialogText = new StringBuffer().append(strings[83]).append(selectedIndex + 1).append(". ").append(strings[84]).append(" ").append(strings[85 + lastMode]).toString();
          int freeCount;
          if((freeCount = countFreeSlots() + 1) == 2) {
            setDialog(-1, dialogText + " " + strings[134], 150, 2);
          } else {
            setDialog(-1, dialogText, 150, 2);
          }
        }
      } else {
        cheatStepCount -= 10;
      }
    }
  }

  /**
   * With hasDownload, the timing follows the last active row's animation rather than slot 0.
   */
  private void handleInput() {
    int i = 0;
    if(hasDownload && activeSlots != null) {
      i = activeSlots.length - 1;
    }
    if(subState == 2) {
      if(idleTicks > 5) {
        // questionTimer rises 0, 5, …, 70, 75, so the bar is ready after 15 calls.
        if(questionTimer < 74) {
          questionTimer += 5;
          animFrame = 0;
          return;
        }
        if(barArray[i].isVisible() && checkKey(49184, false)) {
          questionTimer = 0;
          animFrame = 0;
          cursorY = 0;
          idleTicks = 0;
          // If the round is not complete, control returns to screen 2 for more boxes. Otherwise
          // the round-end result dialog and score are shown.
          if(!inGame) {
            setScreen2(2);
            dialogOpen = false;
            pendingDelay = 206;
            phase = 3;
          } else {
            showResult();
            animFrame = 0;
            confirmIndex = -1;
            setScreen2(4);
            flag = 2;
            animDelay = 23;
            animator.setFrame(animDelay, 1);
            savedScore = computeScore();
          }
          activeSlots = null;
          return;
        }
      } else {
        // The post-increment test passes when animFrame was 3, so idleTicks rises once every four
        // calls; six of those (24 calls) are needed before the branch above runs.
        if(animFrame++ > 2) {
          idleTicks++;
          animFrame = 0;
        }
      }
    }
  }

  /**
   * The leading number is 24 minus (free + 1); with 5 free boxes it reads 18. With hasDownload,
   * one of four messages from 356 or 360 is used instead, chosen by mostlyLowPicks, with "$$$"
   * replaced by hintText.
   */
  private void showResult() {
    int freeCount = countFreeSlots() + 1;
    String dialogText = new StringBuffer().append(24 - freeCount).append(strings[92]).append("^").append(pickMessage()).toString();
    if(!hasDownload) {
      setDialog(91, dialogText, 150, 2);
    } else {
      int opponentLevel1 = Math.abs(random.nextInt() % 4);
      if(mostlyLowPicks()) {
        opponentLevel1 = 356 + opponentLevel1;
      } else {
        opponentLevel1 = 360 + opponentLevel1;
      }
      String message = strings[opponentLevel1];
      dialogText = replaceAll(message, "$$$", hintText);
      setDialog(-1, dialogText, 150, 2);
    }
    // Cleared so the next pickMessage call starts from the plain value checks.
    gameOver = false;
    hasRewardTwo = false;
  }

  /**
   * Three prompt variants start at 212, or at 215 when autoSolve is set.
   */
  private static String pickPrompt() {
    int opponentLevel1 = !autoSolve ? 212 : 215;
    return strings[opponentLevel1 + Math.abs(random.nextInt() % 3)];
  }

  /**
   * subState 1 draws the whole board every frame. subState 2 redraws it only when redrawPending is
   * set, then animates just the revealed rows.
   */
  private void paintHelp(Graphics graphic) {
    if(subState == 1) {
      drawMainPanel(graphic);
      drawHeader(graphic);
      paintScore(graphic);
    }

    if(subState == 2) {
      if(redrawPending) {
        drawMainPanel(graphic);
        if(!hasDownload) {
          drawHeader(graphic);
        }
        paintScore(graphic);
        if(!hasDownload) {
          redraw = false;
        }
        redrawPending = false;
      }

      if(hasDownload) {
        paintRank(graphic);
      } else {
        renderSlot(graphic, confirmIndex, 0);
      }

      int index = 0;
      if(hasDownload && activeSlots != null) {
        index = activeSlots.length - 1;
      }
      // Uses the same 74 threshold as handleInput, so the text appears exactly when input is
      // accepted.
      if(barArray[index].isVisible() && questionTimer >= 74) {
        drawCenteredText(graphic, 40, 46);
      }
    }
  }

  /**
   * Linear scan; always false unless hasDownload is set and activeSlots exists.
   */
  private boolean isActiveSlot(int i) {
    if(!hasDownload || activeSlots == null) {
      return false;
    }
    for(int j = 0; j < activeSlots.length; j++) {
      if(i == activeSlots[j]) {
        return true;
      }
    }
    return false;
  }

  /**
   * Draws 12 rows 13 pixels apart, starting at y 36; left bars use ids 0 and 2 and right bars 3
   * and 5. A revealed value is dimmed unless it is currentLevel or an active slot.
   */
  private void paintScore(Graphics graphic) {
    String displayScore;
    int cursorX = 36;
    int digitWidth = 0;
    digitWidth = digitFont.textWidth(digitFont.glyphWidth(2, digitWidth));
    // left column holds values 0..11, right column 12..23
    for(int i = 0; i < 12; i++) {
      int barId = 0;
      // The slot being revealed is skipped here; its y is kept in cursorY for renderSlot to draw.
      if(i != confirmIndex) {
        if((skipWeights[i] && i != currentLevel) && !isActiveSlot(i)) {
          barId = 2;
        }
        if(i < 1) {
          displayScore = new StringBuffer().append("0,0").append(baseScores[i]).append("}").toString();
        } else if(i == 1) {
          displayScore = strings[455 + variantIndex];
        } else if(i == 3) {
          displayScore = strings[477 + variantIndex];
        } else if(i == 5) {
          displayScore = strings[499 + variantIndex];
        } else {
          displayScore = formatScore(new StringBuffer().append("").append(baseScores[i]).toString());
        }
        drawSlotEntry(graphic, barId, 0, cursorX, 0 + (digitWidth >> 1), displayScore, 6);
      } else {
        cursorY = cursorX;
      }
      barId = 3;
      if(i + 12 != confirmIndex) {
        if((skipWeights[i + 12] && i + 12 != currentLevel) && !isActiveSlot(i + 12)) {
          barId = 5;
        }
        displayScore = formatScore(new StringBuffer().append("").append(baseScores[i + 12]).toString());
        drawSlotEntry(graphic, barId, 176 - digitWidth, cursorX, (176) - (digitWidth >> 1), displayScore, 6);
      } else {
        cursorY = cursorX;
      }
      cursorX += 13;
    }

    if(!hasDownload) {
      if(phase == 1) {
        drawCenteredText(graphic, 46, 41);
      } else if(phase == 2) {
        // Phase 2 moves the screen on to the reveal stage.
        rowScroll = 0;
        subState = 2;
      }
    } else if(subState == 1) {
      drawCenteredText(graphic, 46, 41);
    }
  }

  /**
   * Requires activeSlots to be set, and its length must not exceed the seven row animations.
   */
  private void resetRows() {
    rowScroll = 0;
    animIndex = 0;
    for(int i = 0; i < activeSlots.length; i++) {
      barArray[i].setFrame(0, 1);
    }
  }

  /**
   * Each active slot's y is found from its row: slot 14 matches idx 2 through the right column,
   * giving y 36 + 2 × 13 = 62. Only rows up to rowScroll are drawn, so they appear one after
   * another.
   */
  private void paintRank(Graphics graphic) {
    for(int activeId = 0; activeId < activeSlots.length && activeId <= rowScroll; activeId++) {
      int cursorX = 36;
      for(int idx = 0; idx < 12; idx++) {
        if(idx == activeSlots[activeId]) {
          cursorY = cursorX;
          break;
        } else if(idx + 12 == activeSlots[activeId]) {
          cursorY = cursorX;
          break;
        }
        cursorX += 13;
      }
      renderSlot(graphic, activeSlots[activeId], activeId);
    }

    // reveal one more row every third frame
    if(animIndex < 2) {
      animIndex++;
    } else {
      animIndex = 0;
      rowScroll++;
    }

    // rowScroll stops at the last index, so every row stays drawn once shown.
    if(rowScroll >= activeSlots.length) {
      rowScroll = activeSlots.length - 1;
    }
  }

  /**
   * Clips to the 86-by-13 half-row at cursorY (x 0 for values 0 to 11, x 90 for 12 to 23), redraws
   * the panel to erase that half-row, then restores the full 176-by-205 clip.
   */
  private void renderSlot(Graphics graphic, int idx, int i) {
    int digitWidth = 0;
    digitWidth = digitFont.textWidth(digitFont.glyphWidth(2, digitWidth));
    String displayStr;
    if(idx < 12) {
      if(idx < 1) {
        displayStr = new StringBuffer().append("0,0").append(baseScores[idx]).append("}").toString();
      } else if(idx == 1) {
        displayStr = strings[455 + variantIndex];
      } else if(idx == 3) {
        displayStr = strings[477 + variantIndex];
      } else if(idx == 5) {
        displayStr = strings[499 + variantIndex];
      } else {
        displayStr = formatScore(new StringBuffer().append("").append(baseScores[idx]).toString());
      }
      graphic.setClip(0, cursorY, 86, 13);
      drawMainPanel(graphic);
      graphic.setClip(0, 0, 176, 205);
      // The amount is passed only once the row's bar animation is visible; a null string draws the
      // bar alone.
      if(barArray[i].isVisible()) {
        drawSlotEntry(graphic, 1, 0, cursorY, 0 + (digitWidth >> 1), displayStr, i);
      } else {
        drawSlotEntry(graphic, 1, 0, cursorY, 0 + (digitWidth >> 1), null, i);
      }
    } else {
      displayStr = formatScore(new StringBuffer().append("").append(baseScores[idx]).toString());
      graphic.setClip(90, cursorY, 86, 13);
      drawMainPanel(graphic);
      graphic.setClip(0, 0, 176, 205);
      if(barArray[i].isVisible()) {
        drawSlotEntry(graphic, 4, (176) - digitWidth, cursorY, (176) - (digitWidth >> 1), displayStr, i);
      } else {
        drawSlotEntry(graphic, 4, (176) - digitWidth, cursorY, (176) - (digitWidth >> 1), null, i);
      }
    }
  }

  /**
   * i is the bar frame, j and k the bar position, center the text x, and k1 the row animation to
   * use.
   */
  private void drawSlotEntry(Graphics graphic, int i, int j, int k, int center, String clippedString, int k1) {
    barArray[k1].setFrame(i, 1);
    barArray[k1].setPosition(j, k);
    barArray[k1].paint(graphic);

    if(clippedString != null) {
      // Bar ids pick font styles: 0 uses 2, 3 uses 1, and 1, 2, 4 and 5 use 4.
      if(i == 0) {
        font.setStyle(2);
      } else if(i == 3) {
        font.setStyle(1);
      } else if((i == 2) || (i == 5) || (i == 1) || (i == 4)) {
        font.setStyle(4);
      }
      // k + 6 places the text at the middle of the 13-pixel row; the style is reset to 0
      // afterwards so later text is not affected.
      font.drawText(graphic, clippedString, center, k + 6, 3);
      font.setStyle(0);
    }
  }
}
