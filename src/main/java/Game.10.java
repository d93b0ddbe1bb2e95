/*
 * Draws and updates a set of game screens on one Canvas: high scores per level, name entry, an
 * online leaderboard list and the waiting messages shown during network requests. Everything is
 * shared through static fields, so each draw method reads state that its update method changed.
 * Every leaderboard request (save name, load, list, submit) runs as a three-step requestState
 * machine: 0 sends the request, 1 polls recordStore2 until getResult leaves -1 or the back key
 * cancels, and 2 picks the next screen from the result. changeScreen resets requestState to 0,
 * which is what starts the next request. Error results go to screens 41 and 42 through pushScreen,
 * which keeps a return target.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class Game extends Canvas implements Runnable {
   public static Game instance;
   public static int idleTicks = 0;
   public static int selectedIndex = 0;
   public static Random random = new Random();
   public static int mode = 2;
   public static int lastKey = 0;
   public static SpriteSheet font = null;
   /**
    * Read once, when the class loads, from the MIDlet's application properties; getAppProperty
    * gives null when the property is not set.
    */
   public static final String hasScoreSending = ((MIDlet)GloftAPOAL.midlet).getAppProperty("HAS-SCORE-SENDING");
   private static boolean initialized = false;
   private static SpriteSheet bannerSprite2 = null;
   public static SpriteSheet boardSprites = null;
   public static SpriteSheet bottomSprite2 = null;
   public static AnimationPlayer cursorSprite = null;
   public static SpriteSheet backPanel = null;
   public static SpriteSheet arrowSprites = null;
   public static SpriteSheet frameSprite = null;
   public static AnimationPlayer animator = null;
   public static SpriteSheet bannerPainter = null;
   private static AnimationPlayer cheerAnim = null;
   private static int fadeTimer = 0;
   private static int focusIndex = 0;
   private static int cursorStep = 1;
   public static int frameCounter;
   public static int screenState = 0;
   public static final int[] digitIndices = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
   public static byte[] bitFlags = new byte[((Game) null).colorTable.length];
   public static long totalScore = 0L;
   private static boolean firstFrame = true;
   public static int fadeAlpha = 0;
   private static int subState = 1;
   private static int itemTier;
   public static boolean attractPlayerSide;
   private static int itemCount;
   private static int gridCols;
   private static int gridRow;
   private static int blinkTimer;
   private static final int[][] grid;
   private static int bannerX;
   private int lineStep = 1;
   public static long bestScore3;
   public static SpriteSheet mainTitleSprite;
   public static SpriteSheet backdrop;
   public static boolean hasText;
   public static char currentChar;
   public static String playerName;
   public static int caseMode;
   public static int charCount;
   public static int charPos;
   public static int buyMode;
   public static int bestScore2;
   public static int bigWidth;
   public static int maxStreak;
   public static int levelStep;
   public static int maxWidth;
   private static String savedName;
   public static final int bottomBarY;
   public static int helpPage;
   public static int cheatLevel;
   public static int cheatMaxLevel;
   public static boolean hardMode;
   private static int currentLevel;
   private static int activePlayer;
   private int entryIndex = 0;
   /**
    * Five scores per level, read at index currentLevel * 5 + row and shown divided by 100.
    */
   private static int[] levelScores;
   /**
    * One target per level, indexed by currentLevel and compared against the level's summed score
    * divided by 100.
    */
   private int[] levelTargets = {320000, 280000, 250000, 220000, 210000, 200000, 190000, 180000, 175000, 170000, 165000, 160000};
   public static PlayerLink recordStore2;
   public static int requestResult;
   public static int requestState;
   public static int dialogWidth;
   public static int dialogY;
   public static String[] recordLabels;
   public static String[] recordScores;
   public static int levelIndex2;
   public static int optionSaved;
   public static final int[] levelOrder;
   public static int bannerStep;
   public static int flashCount;
   public static int playerScore;
   public static int playerRank;
   public static String nameBuffer;
   public static int hintTimer;
   public static int colTarget;
   public static int saveReturnScreen;
   public static int ctrlFlag;
   public static boolean isGuest;
   public static int altTarget;
   public static String messageText;
   public static String[] strings;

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
      int score = sumScores();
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
         cheerAnim.setSequence(!attractPlayerSide?0:1, 1);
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
      // Drops the GG buffers, probably so the memory they hold can be reclaimed before the game
      // starts.
      if(GG.pixels != null) {
         GG.pixels = null;
      }

      if(GG.rgbBuffer != null) {
         GG.rgbBuffer = null;
      }

      if(GG.snapshotData != null) {
         GG.snapshotData = null;
      }

      // transferRecords(true) runs only on the first call in the life of the class, because
      // initialized is never cleared here.
      if(!initialized) {
         initialized = true;
         transferRecords(true);
      }

      BannerHost.showBanner(getText(17), 0);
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
      font.drawString(g, strings[levelOrder[levelIndex2]], 120, 55, 3);
      // centerY holds the width of the level name in pixels, not a y value.
      int centerY = font.measureWidth(strings[levelOrder[levelIndex2]]);
      int xOff = frameSprite.getModuleWidth(frameSprite.getModuleIndex(9, 0));
      // Puts the arrow modules just outside the centered name. For example, a name 100 wide with
      // spacing 2 and an arrow 8 wide puts the left arrow at 120 - 50 - 2 - 8 = 60 and the right
      // arrow at 120 + 50 + 2 = 172.
      int leftExtent = 120 - (centerY >> 1) - font.getCharSpacing(0) - xOff;
      int rightExtent = 120 + (centerY >> 1) + font.getCharSpacing(0);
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
         s2 = formatCurrency("" + playerScore);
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
      // updateLevelSelect: up while dialogY > 0, down while dialogY + 5 < dialogWidth - 1.
      if (dialogY > 0) {
         // top arrow
         frameSprite.drawModuleAnchored(g, 5, 0, 120, 132, 0, 0, 0);
      }

      if (dialogY + 5 < dialogWidth - 1) {
         // bottom arrow
         frameSprite.drawModuleAnchored(g, 6, 0, 120, 290, 0, 0, 0);
      }

      font.drawString(g, strings[314], 10, 165, 20);
      font.drawString(g, strings[315], 220, 165, 24);
      // Shows at most five entries starting at dialogY. xStart is the row's y, which starts at 185
      // and grows by 20 for each row.
      for (int i = dialogY, xStart = 185; i < dialogWidth && i < dialogY + 5; ++i) {
         // The player's own row (rank i + 1) uses frame 1 so it stands out; the others use frame
         // 3.
         if (playerScore == -666666 || i + 1 != playerRank) {
            font.setFrame(3);
         } else {
            font.setFrame(1);
         }

         font.drawString(g, recordLabels[i], 10, xStart, 20);
         s2 = recordScores[i];
         s2 = formatCurrency(s2);
         font.drawString(g, s2, 220, xStart, 24);
         xStart += 20;
      }

      font.setFrame(3);
      int barOffset = 0;
      if (dialogWidth > 5) {
         byte barBarHeight = 84;
         // Maps the page of dialogY onto the 84-pixel track. With dialogWidth 12 there are (12 +
         // 4) / 5 = 3 pages, so the divisor is 2, and dialogY 5 gives 1 * 100 / 2 = 50, so
         // barOffset is 50 * 84 / 100 = 42. The dialogWidth > 5 check keeps the divisor at least
         // 1.
         int progress = dialogY / 5 * 100 / ((dialogWidth + 5 - 1) / 5 - 1);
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
         setScreen(bannerStep);
         return;
      } else {
         if(isKeyHeld(1028, false)) {
            // Scrolling moves a whole page of five rows and returns without any new request.
            if(dialogY > 0) {
               dialogY -= 5;
            }

            return;
         }

         if(isKeyHeld(2304, false)) {
            if(dialogY + 5 < dialogWidth - 1) {
               dialogY += 5;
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
      int panelWidth = frameSprite.getModuleWidth(frameSprite.getModuleIndex(13, 0));
      int rowHeight = frameSprite.getFrameHeight(frameSprite.getModuleIndex(13, 0));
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
               g.drawLine(0, 240, 240, 261);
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
         maxWidth -= 2;
         if(maxWidth < -font.measureWidth(strings[529])) {
            maxWidth = 240;
         }

         font.drawString(g, strings[529], maxWidth, 160, 2);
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
      // returns to bannerStep.
      if(isKeyHeld(65536, false)) {
         playerName = savedName;
         charPos = 0;
         charCount = 0;
         currentChar = ' ';
         buyMode = 0;
         bestScore2 = -1;
         hasText = false;
         setScreen(bannerStep);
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
         handleDelete();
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
            recordStore2.setName(savedName);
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
            hintTimer = 37;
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
         recordStore2.loadName(null);
         if((loadName = recordStore2.name) != null && loadName.length() != 0) {
            messageText = strings[297];
         } else {
            messageText = strings[296];
         }

         setRequestState(1);
         optionSaved = -1;
      } else if(requestState == 1) {
         // Back abandons the request, clears the stored name and returns to hintTimer.
         if(isKeyHeld(65536, false)) {
            changeScreen(hintTimer);
            recordStore2.discard();
            recordStore2.setName("");
            return;
         }

         recordStore2.poll();
         requestResult = recordStore2.getResult();
         if(requestResult != -1) {
            recordStore2.close();
            setRequestState(2);
         }

      } else if(requestState == 2) {
         switch(requestResult) {
         case 0:
            // If the store now holds a different name, savedName is written back and the name
            // request (39) runs, with hintTimer and colTarget kept as the screens to return to.
            if(!recordStore2.name.equals(savedName)) {
               recordStore2.setName(savedName);
               changeScreen(39);
               saveReturnScreen = hintTimer;
               ctrlFlag = colTarget;
            } else {
               changeScreen(colTarget);
            }
            break;
         case -2:
            changeScreen(41);
            break;
         case 2:
            if(savedName != null && savedName.length() != 0) {
               recordStore2.setName(savedName);
               changeScreen(31);
               messageText = strings[297];
            } else {
               changeScreen(37);
            }
            break;
         case 3:
            recordStore2.setName("");
            changeScreen(37);
            break;
         case 5:
            // The store's name is kept in nameBuffer before it is cleared, for the message pushed
            // next.
            String tmpNameSave = recordStore2.name;
            recordStore2.setName("");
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
         recordStore2.pollScores();
         setRequestState(1);
      } else if(requestState == 1) {
         if(isKeyHeld(65536, false)) {
            recordStore2.discard();
            recordStore2.setName("");
            changeScreen(saveReturnScreen);
            return;
         }

         recordStore2.pollInput();
         requestResult = recordStore2.getResult();
         if(requestResult != -1) {
            recordStore2.close();
            setRequestState(2);
         }

      } else if(requestState == 2) {
         switch(requestResult) {
         case 0:
            changeScreen(ctrlFlag);
            break;
         case -2:
            changeScreen(41);
            break;
         // Results 2 and 3 both clear the name and continue as a guest on screen 37.
         case 2:
         case 3:
            recordStore2.setName("");
            isGuest = true;
            changeScreen(37);
            break;
         case 5:
            String tmpNameLoad = recordStore2.name;
            recordStore2.setName("");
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
         recordStore2.saveRecord(levelIndex2, 100, 1, 0);
         setRequestState(1);
      } else if(requestState == 1) {
         if(isKeyHeld(65536, false)) {
            recordStore2.discard();
            // Cancelling returns to the list that was shown before the level change, if
            // optionSaved holds one above 0; otherwise it returns to hintTimer.
            if(optionSaved > 0) {
               levelIndex2 = optionSaved;
               changeScreen(36);
            } else {
               changeScreen(hintTimer);
            }

            return;
         }

         recordStore2.endScores();
         requestResult = recordStore2.getResult();
         if(requestResult != -1) {
            recordStore2.close();
            setRequestState(2);
         }

      } else if(requestState == 2) {
         switch(requestResult) {
         case 0:
            dialogWidth = recordStore2.getCount();
            // fillRecords fills four parallel arrays of getCount entries each. Only the name, the
            // first int array and the second int array are shown.
            String[] totalScoreCount = new String [dialogWidth];
            int[] pirateScoreCount = new int[dialogWidth];
            int[] scorePlace = new int[dialogWidth];
            int[][] totalScoreCount2 = new int[dialogWidth][];
            recordLabels = new String[dialogWidth];
            recordScores = new String[dialogWidth];
            recordStore2.fillRecords(totalScoreCount, pirateScoreCount, scorePlace, totalScoreCount2);

            // long names are cut to 6 characters
            for(int i = 0; i < dialogWidth; ++i) {
               // Each label is the first int value, a dot and the name, with names over 6
               // characters cut. For example 3 and "Captain" give "3.Captai...".
               if(totalScoreCount[i].length() > 6) {
                  recordLabels[i] = pirateScoreCount[i] + "." + totalScoreCount[i].substring(0, 6) + "...";
               } else {
                  recordLabels[i] = pirateScoreCount[i] + "." + totalScoreCount[i];
               }

               recordScores[i] = scorePlace[i] + "";
            }

            playerScore = recordStore2.score;
            playerRank = recordStore2.rank;
            // The list reopens at the top.
            dialogY = 0;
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
         recordStore2.beginScores();
         if(pirateScore > 0) {
            recordStore2.addScore(pirateScore, 0, 1);
         }

         if(totalScore2 > 0) {
            recordStore2.addScore(totalScore2, 1, 1);
         }

         recordStore2.endScoresSubmit();
         setRequestState(1);
      } else if(requestState == 1) {
         if(isKeyHeld(65536, false)) {
            recordStore2.discard();
            changeScreen(bannerStep);
            return;
         }

         recordStore2.pollScoresSubmit();
         requestResult = recordStore2.getResult();
         if(requestResult != -1) {
            recordStore2.close();
            setRequestState(2);
         }

      } else if(requestState == 2) {
         switch(requestResult) {
         case 0:
            changeScreen(altTarget);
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
            flashCount = 36;
         } else if((screenState != 39 || saveReturnScreen != 37) && (screenState != 31 || hintTimer != 37)) {
            flashCount = bannerStep;
         } else {
            flashCount = 37;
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
         cursorSprite.setSequence(0, 0);
         cursorSprite.setPosition(120, 160);
         cursorSprite.draw(g);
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
         if(hardMode) {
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
}
