/*
 * GameCanvas is a game screen that keeps nearly all of its state in static fields: a board of 24
 * slots drawn as two columns of 12, cards grouped in rows, and dialog and cursor animations.
 * updateTileSelection moves a selection through cardGroups and swaps the chosen card into
 * currentSlot. randomMessage and showCheckMessage build commentary from the labels table.
 * paintTiles, paintChoices and paintChoiceSlide draw the board and slide chosen labels out of it,
 * and handleRewardInput waits for those slides before moving on. updateIntro is a per-frame stage
 * machine that loads resources one step per frame, shows a paged result dialog and then hands over
 * to screen 12.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Because almost every field is static, all instances share one board, cursor and dialog state.
 * Only the selection, reveal and menu fields declared without static belong to a single instance.
 */
public final class GameCanvas extends Canvas implements Runnable {
   private static long startTime = 0L;
   private static boolean continuePlaying = false;
   private static String[] lines;
   private static int tickCounter = 0;
   private static int selectedIndex = 0;
   private static Random random = new Random();
   private static int step = 2;
   private static int offset = 0;
   private static ModularSprite textFont = null;
   private static int pendingAction = 0;
   private static boolean betPlaced = false;
   private static boolean noValidMoves = false;
   private static ModularSprite titleLayer = null;
   private static ModularSprite bgLayer = null;
   private static ModularSprite backdrop = null;
   private static AnimationPlayer cursor = null;
   private static AnimationPlayer boardCursor = null;
   private static AnimationPlayer cursorButton = null;
   private static ModularSprite arrowSprite = null;
   private static ModularSprite frameSprite = null;
   private static ModularSprite checkSprite = null;
   private static ModularSprite buttonSprite = null;
   private static ModularSprite backdrop2 = null;
   private static ModularSprite aboutLayer = null;
   private static ModularSprite buttonSprites = null;
   private static ModularSprite cursorSprites = null;
   private ModularSprite boardLayer = null;
   private ModularSprite gridSprite = null;
   /**
    * Per-choice slide offsets used by paintChoiceSlide. Each grows by 10 per painted frame up to
    * 120, and handleRewardInput clears the first six.
    */
   private int[] flags = new int[7];
   private static ModularSprite bLayer = null;
   private static ModularSprite cbLayer = null;
   private static AnimationPlayer cbAnim = null;
   private static ModularSprite dlLayer = null;
   private static AnimationPlayer bottomAnim = null;
   private static AnimationPlayer dlAnim = null;
   private static int phase = 1;
   private static boolean loadPending = false;
   private static boolean rewardContinues = false;
   private static int currentSlot = -1;
   private static int currentTile = -1;
   private static int currentTileNumber = -1;
   private static int difficulty = 1;
   private static int revealTicks = 0;
   private static int cursorY = 0;
   private static int hiddenTile = 0;
   private static int displayMode = 1;
   private static byte[] dataBuffer;
   private static int idleCount;
   private static int frameDelay;
   private static boolean transitionDone;
   private static int menuIndex;
   private static int dialogMode;
   private static int commentIndex;
   private static int roundScore;
   private static int cursorSequence;
   private static boolean roundFinished;
   /**
    * Indexed by card number minus one, since cardGroups holds 1-based card numbers.
    */
   private static boolean[] cardUsed;
   /**
    * Indexed by slot, which is the value cardIds gives for a card. paintTiles reads it for slots 0
    * to 23.
    */
   private static boolean[] numberUsed;
   /**
    * Maps a zero-based card index to the slot that card occupies.
    */
   private static int[] cardIds;
   /**
    * Value of each slot. Rows read index row on the left and row + 12 on the right, so 24 entries
    * are used.
    */
   private static int[] slotValues;
   private static int groupIndex;
   private static int cardIndex;
   private static int previousGroupIndex;
   private static int previousCardIndex;
   /**
    * Rows of 1-based card numbers. updateTileSelection treats groupIndex as the row and cardIndex
    * as the position within it, wrapping at both ends.
    */
   private static final int[][] cardGroups;
   private static boolean resultShown;
   private static int slideY;
   private static boolean slideDone;
   /**
    * 1 means the player is browsing, 2 means a chosen card is sliding into place, and 3 means the
    * code waits for dlAnim and then picks a card at random.
    */
   private int selectionState = 1;
   private int previousTile = -1;
   private static int slideX;
   private boolean firstNotice = false;
   private boolean secondNotice = false;
   private int lastChoice = 0;
   private int revealTick = 0;
   private int revealCount = 0;
   private static int introStage;
   private boolean exitReady = false;
   private static int halfHeight;
   private static int introOffset;
   private static int introTimer;
   private static long balance;
   private static int bestTimeNormalCs;
   private static long bestCoins;
   private static int bestFraction;
   private static int dialogType;
   private static int livesLeft;
   private static int loadStep;
   private int levelIndex = 0;
   private static boolean advanced;
   private static boolean canContinue;
   private static String inputText;
   private static int currentBet;
   private static boolean altGreetings;
   private static int[] thresholds;
   private static int chosenReward;
   private static boolean timedMode;
   private static boolean challengeMode;
   private static String characterName;
   private int[] choiceList;
   private int menuCursor = 1;
   private boolean offerPending = false;
   private int scoreStep = 0;
   private static String[] labels;

   /**
    * Runs once per frame. It moves the selection, commits a chosen card, or makes an automatic
    * pick in state 3. It then drives the slide animation of state 2 and checks the pause key every
    * frame.
    */
   private void updateTileSelection() {
      if(this.selectionState == 1) {
         if(testKey(4112, false)) {
            // Every kind of move records the old position first, so previousGroupIndex and
            // previousCardIndex always hold the position just left.
            previousGroupIndex = groupIndex;
            previousCardIndex = cardIndex;
            --cardIndex;
            if(cardIndex < 0) {
               cardIndex = cardGroups[groupIndex].length - 1;
            }

            // Skips used cards and wraps to the row's end. This requires at least one unused card
            // in the current row.
            while(cardUsed[cardGroups[groupIndex][cardIndex] - 1]) {
               --cardIndex;
               if(cardIndex < 0) {
                  cardIndex = cardGroups[groupIndex].length - 1;
               }
            }

            playEffect(10);
         } else if(testKey(8256, false)) {
            previousGroupIndex = groupIndex;
            previousCardIndex = cardIndex;
            ++cardIndex;
            if(cardIndex > cardGroups[groupIndex].length - 1) {
               cardIndex = 0;
            }

            while(cardUsed[cardGroups[groupIndex][cardIndex] - 1]) {
               ++cardIndex;
               if(cardIndex > cardGroups[groupIndex].length - 1) {
                  cardIndex = 0;
               }
            }

            playEffect(10);
         } else {
            if(testKey(1028, false)) {
               previousGroupIndex = groupIndex;
               previousCardIndex = cardIndex;
               --groupIndex;
               if(groupIndex < 0) {
                  groupIndex = cardGroups.length - 1;
               }

               // Clamps when the new row is shorter. For example, cardIndex 4 entering a row of
               // length 3 becomes 2.
               if(cardIndex >= cardGroups[groupIndex].length) {
                  cardIndex = cardGroups[groupIndex].length - 1;
               }

               // If the landing card is used, the row is searched for any free card. When the row
               // has none, the search moves on one more row in the same direction, wrapping, and
               // the check repeats.
               while(cardUsed[cardGroups[groupIndex][cardIndex] - 1]) {
                  if(cardIndex >= cardGroups[groupIndex].length) {
                     cardIndex = cardGroups[groupIndex].length - 1;
                  }

                  // search the row from the nearer end for a free card
                  int notFound = 1;
                  int index;
                  // Compares against half the row length to choose the nearer end. With a row of 5
                  // and cardIndex 3, 3 > 2, so the scan runs from index 4 downward and keeps the
                  // selection near where it was.
                  if(cardIndex > cardGroups[groupIndex].length >> 1) {
                     for(index = cardGroups[groupIndex].length - 1; index >= 0; --index) {
                        if(!cardUsed[cardGroups[groupIndex][index] - 1]) {
                           cardIndex = index;
                           notFound = 0;
                           break;
                        }
                     }
                  } else {
                     for(index = 0; index < cardGroups[groupIndex].length; ++index) {
                        if(!cardUsed[cardGroups[groupIndex][index] - 1]) {
                           cardIndex = index;
                           notFound = 0;
                           break;
                        }
                     }
                  }

                  if(notFound != 0) {
                     --groupIndex;
                  }

                  if(groupIndex < 0) {
                     groupIndex = cardGroups.length - 1;
                  }

                  if(cardIndex > cardGroups[groupIndex].length - 1) {
                     cardIndex = cardGroups[groupIndex].length - 1;
                  }
               }

               playEffect(10);
            } else if(testKey(2304, false)) {
               previousGroupIndex = groupIndex;
               previousCardIndex = cardIndex;
               ++groupIndex;
               if(groupIndex > cardGroups.length - 1) {
                  groupIndex = 0;
               }

               if(cardIndex >= cardGroups[groupIndex].length) {
                  cardIndex = cardGroups[groupIndex].length - 1;
               }

               // In this direction, the card whose slot equals currentSlot is also not accepted as
               // a stopping place, alongside used cards.
               while(cardUsed[cardGroups[groupIndex][cardIndex] - 1] || currentSlot == cardIds[cardGroups[groupIndex][cardIndex] - 1]) {
                  if(cardIndex >= cardGroups[groupIndex].length) {
                     cardIndex = cardGroups[groupIndex].length - 1;
                  }

                  int notFound = 1;
                  if(cardIndex > cardGroups[groupIndex].length >> 1) {
                     for(int index = cardGroups[groupIndex].length - 1; index >= 0; --index) {
                        if(!cardUsed[cardGroups[groupIndex][index] - 1]) {
                           cardIndex = index;
                           notFound = 0;
                           break;
                        }
                     }
                  } else {
                     for(int index = 0; index < cardGroups[groupIndex].length; ++index) {
                        if(!cardUsed[cardGroups[groupIndex][index] - 1]) {
                           cardIndex = index;
                           notFound = 0;
                           break;
                        }
                     }
                  }

                  if(notFound != 0) {
                     ++groupIndex;
                  }

                  if(groupIndex > cardGroups.length - 1) {
                     groupIndex = 0;
                  }

                  if(cardIndex > cardGroups[groupIndex].length - 1) {
                     cardIndex = cardGroups[groupIndex].length - 1;
                  }
               }

               playEffect(10);
            } else if(testKey(16416, false) && this.selectionState == 1) {
               // Commits the selection. The new card and its slot are marked used, and the old
               // currentTile is saved before being overwritten. buildGridMap runs while both cards
               // are still marked. Only afterwards is the previous tile's card and slot freed,
               // which makes that tile selectable again.
               cardUsed[cardGroups[groupIndex][cardIndex] - 1] = true;
               numberUsed[cardIds[cardGroups[groupIndex][cardIndex] - 1]] = true;
               this.previousTile = currentTile;
               currentSlot = cardIds[cardGroups[groupIndex][cardIndex] - 1];
               currentTile = cardGroups[groupIndex][cardIndex] - 1;
               currentTileNumber = cardGroups[groupIndex][cardIndex];
               buildGridMap();
               cardUsed[this.previousTile] = false;
               numberUsed[cardIds[this.previousTile]] = false;
               this.selectionState = 2;
            }
         }
      } else if(this.selectionState == 3 && dlAnim.isFinished()) {
         if(!roundFinished) {
            this.rebuildFreeList();
            // pickRandomEntry returns a zero-based card index, so currentTileNumber is entry + 1
            // to match the 1-based numbers in cardGroups.
            int entry = this.pickRandomEntry();
            cardUsed[entry] = true;
            numberUsed[cardIds[entry]] = true;
            this.previousTile = currentTile;
            currentSlot = cardIds[entry];
            currentTile = entry;
            currentTileNumber = entry + 1;
            buildGridMap();
            cardUsed[this.previousTile] = false;
            numberUsed[cardIds[this.previousTile]] = false;
            this.selectionState = 2;
         } else {
            // When the round has finished, the automatic pick is replaced by dialog state 4 with
            // cursor sequence 14 and dialogMode 8.
            setState(4);
            this.offerPending = false;
            tickCounter = 0;
            cursorSequence = 14;
            cursor.reset();
            cursor.setSequence(cursorSequence, 1);
            dialogMode = 8;
            tickCounter = 0;
            resultShown = true;
            // countFreeTiles() + 1 equal to 2 means exactly one tile reported free. Only in that
            // case is labels[134] appended to the message.
            int freeTiles = countFreeTiles() + 1;
            String message = labels[84];
            if(freeTiles == 2) {
               showMessage(-1, String.valueOf((new StringBuffer()).append(message).append(" ").append(labels[134])), 220, 2);
            } else {
               showMessage(-1, message, 220, 2);
            }
         }
      }

      // Checked in every selection state, after the state-specific handling.
      if(testKey(32768, false)) {
         this.resumeFromPause();
      }

      // First the card slides right 10 pixels per frame, for as long as previousTile is set and
      // its left edge is under 240. Then previousTile is cleared and the card slides back left to
      // x = 129. With a module width of 60 and slideX 200, the card moves right until slideX is
      // 270, because 270 - 30 = 240.
      if(this.selectionState == 2) {
         GameCanvas canvas = this;
         int width = bLayer.getModuleWidth(bLayer.getFrameModule(24, 0));
         if(slideX - (width >> 1) < 240 && canvas.previousTile != -1) {
            slideX += 10;
         } else {
            canvas.previousTile = -1;
            // Steps of 10 can overshoot the rest position, so the value is clamped. For example,
            // 135 steps to 125, and the next frame sets 129.
            if(slideX > 129) {
               slideX -= 10;
            } else {
               slideX = 129;
               // Confirmation is only accepted once the card rests at 129. This opens the same
               // dialog as a finished round, but with a tile-specific message.
               if(testKey(16416, false)) {
                  setState(4);
                  canvas.offerPending = false;
                  tickCounter = 0;
                  cursorSequence = 14;
                  cursor.reset();
                  cursor.setSequence(cursorSequence, 1);
                  dialogMode = 8;
                  tickCounter = 0;
                  resultShown = true;
                  // nextInt() % 6 lies in -5..5, so the absolute value gives 0..5 and selects one
                  // of labels[85] to labels[90].
                  commentIndex = Math.abs(random.nextInt() % 6);
                  String message = String.valueOf((new StringBuffer()).append(labels[83]).append(currentTile + 1).append(". ").append(labels[84]).append(" ").append(labels[85 + commentIndex]));
                  int freeTiles;
                  if((freeTiles = countFreeTiles() + 1) == 2) {
                     showMessage(-1, String.valueOf((new StringBuffer()).append(message).append(" ").append(labels[134])), 220, 2);
                  } else {
                     showMessage(-1, message, 220, 2);
                  }
               }
            }
         }
      } else if(this.selectionState == 1) {
         // While browsing, the free list is rebuilt every frame, so it always reflects the latest
         // cardUsed state.
         this.rebuildFreeList();
      }

   }

   /**
    * Chooses commentary from the two notice flags and from which of slots 19 to 23 are taken.
    * Exactly one notice flag being set takes priority. Otherwise the choice depends on slot 23 and
    * then slots 19 to 22.
    */
   private String randomMessage() {
      if(this.firstNotice && !this.secondNotice) {
         return difficulty != 1?labels[93 + Math.abs(random.nextInt() % 4)]:labels[97];
      } else if(this.secondNotice && !this.firstNotice) {
         return labels[98 + Math.abs(random.nextInt() % 4)];
      } else if(!numberUsed[23] && currentSlot != 23 || currentSlot == 23 && numberUsed[23]) {
         return labels[102 + Math.abs(random.nextInt() % 4)];
      } else if(numberUsed[23] && currentSlot != 23 || numberUsed[22] || numberUsed[21] || numberUsed[20] || numberUsed[19]) {
         // All of slots 19 to 22 are used, and slot 23 is used or current.
         if((numberUsed[23] || currentSlot == 23) && numberUsed[22] && numberUsed[21] && numberUsed[20] && numberUsed[19]) {
            return labels[109 + Math.abs(random.nextInt() % 3)];
         } else {
            // never repeat the previous pick
            int pick;
            // Redraws until the pick differs from the previous one. Because lastChoice starts at
            // 0, the first call returns labels[113] or labels[114].
            while((pick = Math.abs(random.nextInt() % 3)) == this.lastChoice) {
            }

            this.lastChoice = pick;
            return labels[112 + this.lastChoice];
         }
      } else {
         return labels[106 + Math.abs(random.nextInt() % 3)];
      }
   }

   /**
    * Returns one of three consecutive labels, starting at 212 or 215 depending on altGreetings.
    */
   private static String randomGreeting() {
      int base = 0;
      if(!altGreetings) {
         base = 212;
      } else {
         base = 215;
      }

      return labels[base + Math.abs(random.nextInt() % 3)];
   }

   /**
    * Linear search of choiceList. It is always false outside challenge mode or once choiceList has
    * been set to null.
    */
   private boolean isInChoices(int tile) {
      if(challengeMode && this.choiceList != null) {
         for(int index = 0; index < this.choiceList.length; ++index) {
            if(tile == this.choiceList[index]) {
               return true;
            }
         }

         return false;
      } else {
         return false;
      }
   }

   /**
    * Draws 12 rows, with tile row on the left and tile row + 12 on the right. Rows start at y = 45
    * and step 21, so the last row is at 276. The hidden tile is not drawn; its row's y is stored
    * in cursorY instead.
    */
   private void paintTiles(Graphics graphics) {
      int y = 45;
      int width = this.gridSprite.getModuleWidth(this.gridSprite.getFrameModule(1, 0));

      for(int row = 0; row < 12; ++row) {
         int leftStyle = 0;
         Object placeholder = null;
         if(row != hiddenTile) {
            // Tiles whose slot is taken by another card and that are not among the current choices
            // get style 1 (style 3 on the right). The check below then skips drawing them, so used
            // tiles disappear from the board.
            if(numberUsed[row] && row != currentSlot && !this.isInChoices(row)) {
               leftStyle = 1;
            }

            String leftText;
            // Row 0 wraps slotValues[0] in fixed literal text, rows 1, 3 and 5 use fixed labels,
            // and all other rows use the formatted slot value. paintChoiceSlide repeats the same
            // rules so a sliding label matches its board text.
            if(row < 1) {
               leftText = String.valueOf((new StringBuffer()).append("0,0").append(slotValues[row]).append("}"));
            } else if(row == 1) {
               leftText = labels[455];
            } else if(row == 3) {
               leftText = labels[477];
            } else if(row == 5) {
               leftText = labels[499];
            } else {
               leftText = formatNumberSuffix(String.valueOf((new StringBuffer()).append("").append(slotValues[row])));
            }

            if(leftStyle != 1 && leftStyle != 3) {
               // The left frame sits at x = 0 and its text is centred at half the module width.
               this.paintLabel(graphics, leftStyle, 0, y, 0 + (width >> 1), leftText);
            }
         } else {
            cursorY = y;
         }

         int rightStyle = 2;
         String rightText;
         if(row + 12 != hiddenTile) {
            if(numberUsed[row + 12] && row + 12 != currentSlot && !this.isInChoices(row + 12)) {
               rightStyle = 3;
            }

            rightText = formatNumberSuffix(String.valueOf((new StringBuffer()).append("").append(slotValues[row + 12])));
            if(rightStyle != 1 && rightStyle != 3) {
               // The right frame is placed flush against x = 240, the width of the layout used by
               // the clips elsewhere, and its text is centred within that frame.
               this.paintLabel(graphics, rightStyle, 240 - width, y, 240 - (width >> 1), rightText);
            }
         } else {
            cursorY = y;
         }

         y += 21;
      }

      // The code also updates state during painting. Outside challenge mode, phase 2 resets
      // revealCount and switches displayMode to 2, which handleRewardInput then acts on.
      if(!challengeMode) {
         if(phase == 1) {
            drawSoftKeys(graphics, 46, 41);
         } else if(phase == 2) {
            this.revealCount = 0;
            displayMode = 2;
         }
      } else if(displayMode == 1) {
         drawSoftKeys(graphics, 46, 41);
      }

   }

   /**
    * Reveals choiceList entries one at a time. revealCount grows by one every third call, and
    * every revealed entry slides further out on each call. Each entry's row y is found again on
    * every call, and cursorY is overwritten before its label is drawn.
    */
   private void paintChoices(Graphics graphics) {
      for(int choice = 0; choice < this.choiceList.length && choice <= this.revealCount; ++choice) {
         int y = 45;

         for(int row = 0; row < 12; ++row) {
            // A tile matches a row through either column, so y = 45 + 21 * row. For example, tile
            // 14 is the right column of row 2, giving y = 87.
            if(row == this.choiceList[choice]) {
               cursorY = y;
               break;
            }

            if(row + 12 == this.choiceList[choice]) {
               cursorY = y;
               break;
            }

            y += 21;
         }

         this.paintChoiceSlide(graphics, this.choiceList[choice], choice);
      }

      // revealTick counts 0, 1, 2, so one more choice is revealed every three frames.
      if(this.revealTick < 2) {
         ++this.revealTick;
      } else {
         this.revealTick = 0;
         ++this.revealCount;
      }

      // Clamped to the last index so that every revealed choice keeps being drawn on later frames.
      if(this.revealCount >= this.choiceList.length) {
         this.revealCount = this.choiceList.length - 1;
      }

   }

   // Slides the label of the given tile out of its column, one step per call.
   private void paintChoiceSlide(Graphics graphics, int tile, int slot) {
      Object placeholder = null;
      int width = this.gridSprite.getModuleWidth(this.gridSprite.getFrameModule(1, 0));
      String text;
      if(tile < 12) {
         if(tile < 1) {
            text = String.valueOf((new StringBuffer()).append("0,0").append(slotValues[tile]).append("}"));
         } else if(tile == 1) {
            text = labels[455];
         } else if(tile == 3) {
            text = labels[477];
         } else if(tile == 5) {
            text = labels[499];
         } else {
            text = formatNumberSuffix(String.valueOf((new StringBuffer()).append("").append(slotValues[tile])));
         }

         // Repaints the backdrop only over the 120 by 18 strip of the left half at this row, which
         // erases last frame's label. The clip is then restored to the full 240 by 320 area before
         // drawing.
         graphics.setClip(0, cursorY, 120, 18);
         drawBackdrop(graphics);
         graphics.setClip(0, 0, 240, 320);
         this.paintLabel(graphics, 0, 0 - this.flags[slot], cursorY, 0 + (width >> 1) - this.flags[slot], text);
      } else {
         text = formatNumberSuffix(String.valueOf((new StringBuffer()).append("").append(slotValues[tile])));
         graphics.setClip(120, cursorY, 120, 18);
         drawBackdrop(graphics);
         graphics.setClip(0, 0, 240, 320);
         // Right-column labels move right by the offset while left-column labels move left, so
         // each leaves through its own edge.
         this.paintLabel(graphics, 2, 240 - width + this.flags[slot], cursorY, 240 - (width >> 1) + this.flags[slot], text);
      }

      // The offset grows by 10 per call and is capped at 120, half the layout width. The cap is
      // reached after 12 calls, and handleRewardInput waits for that value.
      this.flags[slot] += 10;
      if(this.flags[slot] > 120) {
         this.flags[slot] = 120;
      }

   }

   /**
    * Draws frame number style of gridSprite as the background. The text is then drawn centred on y
    * + 9, the middle of the 18-pixel strip, using a palette chosen by style. Afterwards the
    * palette is reset to 0 so later text is unaffected.
    */
   private void paintLabel(Graphics graphics, int style, int frameX, int y, int textX, String text) {
      this.gridSprite.drawFrame(graphics, style, 0, frameX, y, 0, 0, 0);
      if(text != null) {
         if(style == 0) {
            textFont.setPalette(2);
         } else if(style == 2) {
            textFont.setPalette(1);
         } else if(style == 1 || style == 3) {
            textFont.setPalette(4);
         }

         textFont.drawString(graphics, text, textX, y + 9, 3);
         textFont.setPalette(0);
      }

   }

   /**
    * Reports how many of the 24 tiles are taken. If countFreeTiles() returns 9, freeTiles is 10
    * and the text starts with 14. In challenge mode a character-specific label is shown instead of
    * this count.
    */
   private void showCheckMessage() {
      int freeTiles = countFreeTiles() + 1;
      String message = String.valueOf((new StringBuffer()).append(24 - freeTiles).append(labels[92]).append("^").append(this.randomMessage()));
      if(challengeMode) {
         // variant is 0 to 3, so a favourable result uses labels[356] to labels[359] and any other
         // result uses labels[360] to labels[363]. The token $$$ is replaced by characterName.
         int variant = Math.abs(random.nextInt() % 4);
         int labelIndex;
         if(this.isFavourable()) {
            labelIndex = variant + 356;
         } else {
            labelIndex = variant + 360;
         }

         String challengeMessage = replaceAll(labels[labelIndex], "$$$", characterName);
         showMessage(-1, challengeMessage, 220, 2);
      } else {
         showMessage(91, message, 220, 2);
      }

      // Both notice flags are cleared after each message, so the first branches of randomMessage
      // only apply until the next check.
      this.firstNotice = false;
      this.secondNotice = false;
   }

   /**
    * Handles input while choices are being revealed (displayMode 2) or while the board is simply
    * shown (displayMode 1).
    */
   private void handleRewardInput() {
      GameCanvas canvas = this;
      // Index of the last choice, whose slide must finish before input counts. It is 0 when no
      // challenge choice list exists.
      int last = 0;
      if(challengeMode && this.choiceList != null) {
         last = this.choiceList.length - 1;
      }

      if(displayMode == 2) {
         // The old tickCounter is tested before incrementing, so revealTicks rises on every fourth
         // call. Input is therefore ignored for about 24 frames, until revealTicks exceeds 5.
         if(revealTicks <= 5) {
            if(tickCounter++ > 2) {
               ++revealTicks;
               tickCounter = 0;
            }
         } else if(canvas.flags[last] >= 120 && testKey(49184, false)) {
            for(int index = 0; index < 6; ++index) {
               this.flags[index] = 0;
            }

            tickCounter = 0;
            cursorY = 0;
            revealTicks = 0;
            // Without a continuing reward, the code returns to state 2 with the slide starting at
            // y = 321, just below the 320-pixel height. Otherwise it shows the check message,
            // clears the hidden tile, opens dialog mode 2 and computes roundScore.
            if(!rewardContinues) {
               setState(2);
               slideDone = false;
               slideY = 321;
               phase = 3;
            } else {
               canvas.showCheckMessage();
               tickCounter = 0;
               hiddenTile = -1;
               setState(4);
               dialogMode = 2;
               cursorSequence = 23;
               cursor.setSequence(cursorSequence, 1);
               roundScore = canvas.computeScore();
            }

            // Clearing the list makes isInChoices false from now on, so used tiles are hidden
            // again on the board.
            canvas.choiceList = null;
         }
      }

      if(displayMode == 2) {
         if(testKey(49184, false)) {
            return;
         }
      } else if(displayMode == 1 && testKey(65536, false)) {
         tickCounter = 0;
         cursorY = 0;
         if(challengeMode) {
            setState(10);
            this.menuCursor = 1;
            return;
         }

         if(dialogMode == 7 || dialogMode == 9) {
            setState(4);
            return;
         }

         if(phase == 1 && !challengeMode) {
            setState(2);
            slideDone = false;
            slideY = 321;
            phase = 3;
            return;
         }
      }

   }

   /**
    * Called once per frame. introStage advances 0 to 5: reset, wait for loading, load resources,
    * page through the result dialog, play the closing animation, and hand over to screen 12. The
    * pause key is checked at every stage.
    */
   private void updateIntro() {
      if(introStage == 0) {
         introStage = 1;
         resetIntro();
         transitionDone = false;
         tickCounter = 0;
      } else if(introStage == 1) {
         // Waits until loadPending is cleared. Challenge mode skips resource loading and goes
         // directly to state 12.
         if(!loadPending) {
            if(challengeMode) {
               this.scoreStep = 0;
               setState(12);
               menuIndex = 0;
               this.recordScore();
            } else {
               introStage = 2;
               loadStep = 0;
            }
         }
      } else if(introStage == 2) {
         // one resource step per frame
         switch(loadStep++) {
         // switch uses the value before the increment, so the first frame hits default with no
         // work. Steps 1 to 6 then run on successive frames, and the seventh call both runs step 6
         // and finishes the sequence below.
         case 1:
            // References to the cursor and backdrop are dropped before ensureLargeBuffer runs in
            // the next step.
            stopAllSound();
            if(cursorButton != null) {
               cursorButton = null;
            }

            backdrop = null;
            cursor = null;
            break;
         case 2:
            ModularSprite.ensureLargeBuffer();
            break;
         case 3:
            // Each resource is only loaded while its field is null, so repeating the sequence
            // reuses sprites that are already loaded. Every openResource is paired with
            // closeStream.
            if(titleLayer == null) {
               openResource("/MMG");
               titleLayer = loadImage(0, 0);
               titleLayer.attachToPage(2);
               closeStream();
            }

            titleLayer.setPalette(0);
            break;
         case 4:
            if(bgLayer == null) {
               openResource("/W");
               bgLayer = loadImage(0, 0);
               bgLayer.renderPalette(0, 0, -1, -1);
               bgLayer.releaseSourceData();
               boardCursor = new AnimationPlayer(bgLayer);
               boardCursor.setOrigin(0, 0);
               closeStream();
            }

            // Reassigned on every pass, even when bgLayer was already loaded, because step 1 set
            // cursor to null and the code below calls cursor.reset().
            cursor = boardCursor;
            break;
         case 5:
            if(dlLayer == null) {
               openResource("/CONG");
               dlLayer = loadImage(0, 0);
               dlLayer.renderPalette(0, 0, -1, -1);
               dlLayer.releaseSourceData();
               bottomAnim = new AnimationPlayer(dlLayer);
               closeStream();
            }
            break;
         case 6:
            if(backdrop2 == null) {
               openResource("/MM");
               backdrop2 = loadImage(0, 0);
               backdrop2.attachToPage(2);
               closeStream();
            }
            break;
         default:
            break;
         }

         if(loadStep >= 7) {
            loadStep = 0;
            GameCanvas canvas = this;
            boolean passed = false;
            System.out.println(String.valueOf((new StringBuffer()).append("").append(chosenReward)));
            if(timedMode) {
               // Integer division by 100 is applied to currentBet. In timed mode the reward
               // threshold is indexed by the 1-based chosenReward. Otherwise both half the current
               // slot's value and slotValues[12] must be reached. For example, a bet of 5000 gives
               // 50, which passes a slot value of 80 (half is 40) if slotValues[12] is at most 50.
               if(currentBet / 100 >= thresholds[chosenReward - 1]) {
                  passed = true;
               }
            } else if(currentBet / 100 >= slotValues[Math.abs(currentSlot)] >> 1 && currentBet / 100 >= slotValues[12]) {
               passed = true;
            }

            if(passed) {
               // Base label of a three-page dialog. Stage 3 advances dialogType to the next two
               // labels.
               dialogType = 224;
            } else {
               dialogType = 227;
            }

            String message = labels[dialogType];
            long unusedAmount = 0L;
            int unusedFraction = 0;
            long amount;
            int fraction;
            if(timedMode) {
               amount = balance;
               fraction = bestTimeNormalCs;
            } else {
               amount = bestCoins;
               fraction = bestFraction;
            }

            String amountText = formatNumberSuffix(String.valueOf((new StringBuffer()).append("").append(amount)));
            // A positive fraction replaces the last character of the formatted amount with the
            // formatted fraction text.
            if(fraction > 0) {
               String whole = amountText.substring(0, amountText.length() - 1);
               String fractionText = formatNumberSuffix(String.valueOf((new StringBuffer()).append("0,0").append(fraction)));
               amountText = String.valueOf((new StringBuffer()).append(whole).append(fractionText));
            }

            // *** is replaced with the amount, then $$$ with inputText.
            message = replaceAll(message, "***", amountText);
            message = replaceAll(message, "$$$", inputText);
            // keep dialogType across showMessage
            int savedDialogType = dialogType;
            showMessage(-1, message, 220, 2);
            dialogType = savedDialogType;
            // Counts the dialog pages left, including this one. With 3, two further labels are
            // shown, and then livesLeft reaches 1, which ends the dialog.
            livesLeft = 3;
            cursorSequence = 3;
            cursor.reset();
            cursor.setSequence(cursorSequence, 1);
            playMusic(2, 1);
            introStage = 3;
            this.recordScore();
            pushScore();
            this.exitReady = false;
         }
      } else if(introStage == 3) {
         if(this.exitReady) {
            this.exitReady = false;
            pushScore();
         }

         if(testKey(16416, false)) {
            // Pages through the wrapped lines of the current message, step lines at a time. Only
            // after the last page does the next label appear.
            if(offset + step < lines.length) {
               offset += step;
               cursor.reset();
               cursor.setSequence(cursorSequence, 1);
               playEffect(8);
            } else if(livesLeft > 1) {
               ++dialogType;
               String message = labels[dialogType];
               long unusedAmount = 0L;
               long amount;
               if(timedMode) {
                  amount = balance;
               } else {
                  amount = bestCoins;
               }

               message = replaceAll(message, "***", formatNumberSuffix(String.valueOf((new StringBuffer()).append("").append(amount))));
               message = replaceAll(message, "$$$", inputText);
               int savedDialogType = dialogType;
               showMessage(-1, message, 220, 2);
               dialogType = savedDialogType;
               cursor.reset();
               cursor.setSequence(cursorSequence, 1);
               --livesLeft;
               playEffect(8);
            } else if(livesLeft == 1) {
               introStage = 4;
               cursor.reset();
               cursorSequence = 11;
               cursor.setSequence(cursorSequence, 1);
               playEffect(13);
            }
         }
      } else if(introStage == 4) {
         // The closing animation starts either when the cursor sequence ends or when the key is
         // pressed. It is centred at 120, 160, the middle of the 240 by 320 area.
         if(cursor.isFinished() || testKey(16416, false)) {
            introStage = 5;
            transitionDone = false;
            tickCounter = 0;
            bottomAnim.reset();
            bottomAnim.setSequence(0, 1);
            bottomAnim.setOrigin(120, 160);
         }
      } else if(introStage == 5 && bottomAnim.isFinished()) {
         GameCanvas canvas = this;
         // The music choice compares the value of the slot holding the currently selected card
         // with roundScore / 100.
         if(slotValues[cardIds[cardGroups[groupIndex][cardIndex] - 1]] > roundScore / 100) {
            playMusic(4, 1);
         } else {
            playMusic(3, 1);
         }

         // Hands the selected level and the timed flag over to screen 12. Clearing keys keeps the
         // press that ended this sequence from reaching the next screen.
         frameDelay = -1;
         selectedIndex = canvas.levelIndex;
         advanced = timedMode;
         canContinue = false;
         changeScreen(12);
         clearKeys();
      }

      if(testKey(32768, false)) {
         this.resumeFromPause();
      }

   }

   /**
    * Restarts cbAnim and sets the intro offset to minus halfHeight, with a timer of 60.
    */
   private static void resetIntro() {
      cbAnim.reset();
      cbAnim.setSequence(0, 1);
      tickCounter = 0;
      introOffset = -halfHeight;
      introTimer = 60;
   }
}
