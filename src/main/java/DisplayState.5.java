/*
 * Runs a card-grid game screen on a Canvas, keeping nearly all of its state in static fields that
 * the input, layout and drawing methods share. shuffleOrder fills cardValues with a random order
 * of the 24 card values, and buildGridLayout turns that into 1-based slot numbers in cellRows.
 * updateInput moves the (gridRow, digitIndex) cursor over cells that are not yet revealed, and
 * drawBoard paints the rows and the cursor from the same arrays. The two slide handlers are called
 * repeatedly: one call starts a slide, and later calls advance it by 6 pixels until it finishes
 * and switches state. shuffleOrder must run before anything that indexes cardValues, and
 * updateAvailableCells refreshes the free-cell count after each change.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class DisplayState extends Canvas implements Runnable {
	private static long lastTickTime = 0L;
	private static boolean paused = false;
	private static String[] messages;
	private static int stateTimer = 0;
	private static int cursor = 0;
	private static int hintCount = 0;
	private static Random random = new Random();
	private static int pageStep = 2;
	private static int scrollOffset2 = 0;
	private static SpriteSheet textRenderer = null;
	private static SpriteSheet mmgSprite = null;
	private static SpriteAnimator activeSprite = null;
	private static SpriteAnimator bannerImage = null;
	private static SpriteAnimator boardLeftAnimation = null;
	private static SpriteAnimator boardRightAnimation = null;
	private static SpriteSheet backgroundSprite3 = null;
	private static SpriteSheet boardImageAlt = null;
	private static SpriteAnimator boardTiles = null;
	private static SpriteAnimator boardTilesAlt = null;
	private static SpriteSheet extraSprite1 = null;
	private static SpriteSheet barSprite = null;
	private static SpriteSheet femaleSecondSprite = null;
	private static SpriteSheet boardImage = null;
	private static SpriteSheet bodyListB = null;
	private static SpriteSheet titleBar = null;
	private static SpriteSheet cursorSprite = null;
	private static SpriteSheet cursorImage = null;
	private static SpriteSheet cardSprite = null;
	private static SpriteSheet mmSprite = null;
	private static SpriteSheet backSprite = null;
	private static SpriteSheet audienceSprite = null;
	private static SpriteSheet buttonSprites = null;
	private SpriteSheet boSprite = null;
	private SpriteSheet bannerSprite = null;
	private static SpriteSheet bSprite = null;
	private static SpriteSheet bannerPanel = null;
	private static int nextScreen = 1;
	private static boolean hasPendingRedraw = false;
	private static boolean isGameOver = false;
	private static int currentLevel3 = -1;
	private static int chosenIndex = -1;
	private static int chosenNumber = -1;
	private static int difficulty = 1;
	/**
	 * Sizes per difficulty step; its length (9) is also the difficulty at which startLevel ends
	 * the round unconditionally.
	 */
	private static final int[] levelSizes = new int[]{6, 5, 4, 3, 1, 1, 1, 1, 1};
	/**
	 * Starts at the first level size, 6, and is shown in sizeLabel by setupLevel.
	 */
	private static int cardsLeft = levelSizes[0];
	private static String loadedSection = null;
	private static String sizeLabel = null;
	private static int stageLabelWidth = 0;
	private static int sizeLabelWidth = 0;
	private static int moveTicks = 0;
	private static int lastCard = 0;
	private static int gameMode = 1;
	private static int screenState = 0;
	private static SpriteSheet borderSprite = null;
	private static SpriteAnimator barAnim = null;
	private static boolean needsRedraw;
	private static int modeLevel;
	private static int currentScore;
	private static boolean bonusRound;
	private static int menuDepth;
	private static boolean animsDone;
	private static boolean slidingIn;
	private static int screenIndex;
	private static int animFrames;
	private static boolean onLeftSide;
	/**
	 * Indexed by slot (0..23), the same index as cardValues.
	 */
	private static boolean[] cardRevealed;
	/**
	 * hideCells indexes this by card value, while shuffleOrder clears it by slot; the two agree
	 * only because shuffleOrder clears all 24 entries.
	 */
	private static boolean[] cellHidden;
	/**
	 * Maps slot to card value; after shuffleOrder it holds each of 0..23 exactly once.
	 */
	private static int[] cardValues;
	private static int[] cellLabelIndex;
	private static int[] cardThresholds;
	private static int gridRow;
	private static int digitIndex;
	/**
	 * Rows of 1-based slot numbers written by buildGridLayout; every entry minus one indexes
	 * cardRevealed, cardValues and cellLabelIndex.
	 */
	private static final int[][] cellRows;
	/**
	 * Holds the number of free cells counted by updateAvailableCells, drawn as "count / 24"; it
	 * starts at 24 for a full board.
	 */
	private int anchorY = 24;
	/**
	 * Only the first anchorY entries are valid; each is a slot that is neither revealed nor
	 * holding currentLevel3.
	 */
	private int[] availableCells = new int[24];
	private static boolean dirty2;
	private static int idleTimer;
	private static boolean autoScroll;
	private int advanceStep = 1;
	private static int dialogType;
	private boolean activated = false;
	private static int soundMode;
	private static int lastScore;
	private static boolean gameOver;
	private static int[] backBuffer;
	private static boolean isTutorial;
	private static int altLocale;
	private static int colorA;
	private static int colorB;
	private static int colorC;
	private static int boardFrame;
	private static int menuTarget;
	private static String[] strings;
	private static int[] bufferPixels;
	private static byte[] configBytes;

	/**
	 * Draws one of two layouts, chosen by soundMode, with frames taken from configBytes[0..3];
	 * menuDepth 1 and 2 pick background frames 2 and 3, and any other depth picks frame 1.
	 */
	private static void drawVariantA(Graphics graphics) {
		drawOverlay(graphics);
		if (soundMode == 1) {
			backgroundSprite3.setFrame(configBytes[3]);
			boardTiles.setPosition(0, 0);
			boardTiles.paint(graphics);
			if (menuDepth == 1) {
				backgroundSprite3.draw(graphics, 2, 0, 0, 0, 0, 0, 0);
			} else if (menuDepth == 2) {
				backgroundSprite3.draw(graphics, 3, 0, 0, 0, 0, 0, 0);
			} else {
				backgroundSprite3.draw(graphics, 1, 0, 0, 0, 0, 0, 0);
			}

			// In screenState 43 only bufferPixels can be drawn; otherwise backBuffer is drawn when
			// configBytes[4] is 1. Either one is drawn as a 60x60 block at (87, 90).
			if (screenState == 43) {
				if (bufferPixels != null) {
					graphics.drawRGB(bufferPixels, 0, 60, 87, 90, 60, 60, true);
				}
			} else if (configBytes[4] == 1 && backBuffer != null) {
				graphics.drawRGB(backBuffer, 0, 60, 87, 90, 60, 60, true);
			}

			boardImage.setFrame(configBytes[0]);
			boardImage.draw(graphics, 0, 0, 0, 0, 0, 0, 0);
			barSprite.setFrame(configBytes[2]);
			// The bar frame is configBytes[1]*3 + menuDepth, plus 9 when configBytes[1] is 0 and a
			// pixel buffer condition holds; e.g. configBytes[1]=2, menuDepth=1 gives 7, while
			// configBytes[1]=0 with a buffer gives 10.
			if ((screenState != 43 || bufferPixels == null || configBytes[1] != 0)
					&& (configBytes[4] != 1 || backBuffer == null || configBytes[1] != 0)) {
				barSprite.draw(graphics, 0 + (configBytes[1] * 3 + menuDepth), 0, 0, 0, 0, 0, 0);
			} else {
				barSprite.draw(graphics, 9 + (configBytes[1] * 3 + menuDepth), 0, 0, 0, 0, 0, 0);
			}

			if (extraSprite1 != null) {
				extraSprite1.draw(graphics, 0, 0, 0, 0, 0, 0, 0);
			}
		} else {
			// The alternate layout places the pixel block at (84, 105) and uses configBytes[1] as
			// the frame without adding menuDepth.
			boardImageAlt.setFrame(configBytes[3]);
			boardTilesAlt.setPosition(0, 0);
			boardTilesAlt.paint(graphics);
			if (menuDepth == 1) {
				boardImageAlt.draw(graphics, 2, 0, 0, 0, 0, 0, 0);
			} else if (menuDepth == 2) {
				boardImageAlt.draw(graphics, 3, 0, 0, 0, 0, 0, 0);
			} else {
				boardImageAlt.draw(graphics, 1, 0, 0, 0, 0, 0, 0);
			}

			if (screenState == 43) {
				if (bufferPixels != null) {
					graphics.drawRGB(bufferPixels, 0, 60, 84, 105, 60, 60, true);
				}
			} else if (configBytes[4] == 1 && backBuffer != null) {
				graphics.drawRGB(backBuffer, 0, 60, 84, 105, 60, 60, true);
			}

			bodyListB.setFrame(configBytes[0]);
			bodyListB.draw(graphics, 0, 0, 0, 0, 0, 0, 0);
			femaleSecondSprite.setFrame(configBytes[2]);
			femaleSecondSprite.draw(graphics, 0 + configBytes[1], 0, 0, 0, 0, 0, 0);
			if (extraSprite1 != null) {
				extraSprite1.draw(graphics, 0, 0, 0, 0, 0, 0, 0);
			}
		}

	}

	/**
	 * Same two-layout structure, chosen by altLocale, with frames from colorC, boardFrame, colorB
	 * and colorA and no pixel block. extraSprite1 is drawn without a null check, so it must be
	 * loaded before this runs.
	 */
	private static void drawVariantB(Graphics graphics) {
		drawOverlay(graphics);
		if (altLocale == 1) {
			backgroundSprite3.setFrame(colorC);
			boardTiles.setPosition(0, 0);
			boardTiles.paint(graphics);
			if (menuDepth == 1) {
				backgroundSprite3.draw(graphics, 2, 0, 0, 0, 0, 0, 0);
			} else if (menuDepth == 2) {
				backgroundSprite3.draw(graphics, 3, 0, 0, 0, 0, 0, 0);
			} else {
				backgroundSprite3.draw(graphics, 1, 0, 0, 0, 0, 0, 0);
			}

			boardImage.setFrame(boardFrame);
			boardImage.draw(graphics, 0, 0, 0, 0, 0, 0, 0);
			barSprite.setFrame(colorB);
			barSprite.draw(graphics, 0 + (colorA * 3 + menuDepth), 0, 0, 0, 0, 0, 0);
			extraSprite1.draw(graphics, 0, 0, 0, 0, 0, 0, 0);
		} else {
			boardImageAlt.setFrame(colorC);
			boardTilesAlt.setPosition(0, 0);
			boardTilesAlt.paint(graphics);
			if (menuDepth == 1) {
				boardImageAlt.draw(graphics, 2, 0, 0, 0, 0, 0, 0);
			} else if (menuDepth == 2) {
				boardImageAlt.draw(graphics, 3, 0, 0, 0, 0, 0, 0);
			} else {
				boardImageAlt.draw(graphics, 1, 0, 0, 0, 0, 0, 0);
			}

			bodyListB.setFrame(boardFrame);
			bodyListB.draw(graphics, 0, 0, 0, 0, 0, 0, 0);
			femaleSecondSprite.setFrame(colorB);
			femaleSecondSprite.draw(graphics, 0 + colorA, 0, 0, 0, 0, 0, 0);
			extraSprite1.draw(graphics, 0, 0, 0, 0, 0, 0, 0);
		}

	}

	/**
	 * Both frames are drawn at (129, 227). If chosenIndex is still at its initial -1, the second
	 * draw uses frame 23.
	 */
	private static void drawCounters(Graphics graphics) {
		if (soundMode == 1) {
			bSprite.draw(graphics, 48, 0, 129, 227, 0, 0, 0);
		} else {
			bSprite.draw(graphics, 49, 0, 129, 227, 0, 0, 0);
		}

		bSprite.draw(graphics, 24 + chosenIndex, 0, 129, 227, 0, 0, 0);
	}

	/**
	 * When activeSprite finishes a sequence other than 17, the next one is queued: 12..23 go to
	 * 13, 24 and above go to animFrames, 5..11 go to 6, and 0..4 go to 1. For example, sequence 3
	 * ending restarts sequence 1.
	 */
	private static void advanceCursor() {
		if (activeSprite != null) {
			SpriteAnimator local1;
			if ((local1 = activeSprite).sequenceIndex >= 0) {
				int target = animFrames;
				SpriteAnimator local2;
				if (activeSprite.isAtLastFrame() && (local2 = activeSprite).sequenceIndex != 17) {
					SpriteAnimator local3;
					if ((local3 = activeSprite).sequenceIndex > 11) {
						SpriteAnimator local4;
						if ((local4 = activeSprite).sequenceIndex < 24) {
							target = 13;
						}

						activeSprite.reset();
						activeSprite.setSequence(target, 1);
					} else {
						SpriteAnimator local5;
						int speed;
						if ((local5 = activeSprite).sequenceIndex > 4) {
							speed = 6;
						} else {
							speed = 1;
						}

						activeSprite.reset();
						activeSprite.setSequence(speed, 1);
					}
				}
			}
		}
	}

	/**
	 * The round ends when countFreeTiles() returns 1 or difficulty has reached levelSizes.length.
	 * In that case currentLevel3 must be a valid index into cardThresholds.
	 */
	private void startLevel() {
		moveTicks = 0;
		int choice;
		if ((choice = countFreeTiles() + 1) == 2 || difficulty == levelSizes.length) {
			DisplayState self = this;
			// Index 0 keeps its raw threshold; any later index is scaled by 100, e.g. a threshold
			// of 5 gives lastScore 500.
			if (currentLevel3 > 0) {
				lastScore = cardThresholds[currentLevel3] * 100;
			} else {
				lastScore = cardThresholds[currentLevel3];
			}

			bonusRound = false;
			isGameOver = false;
			hasPendingRedraw = true;
			stateTimer = 0;
			dialogType = 0;
			setState(7);
			self.activated = true;
			modeLevel = 1;
			stateTimer = 0;
			return;
		}

		// If the round continues, the sprite restarts sequence 14 and a random message is picked
		// from the group at offset 135, unless cellHidden[23] is set.
		modeLevel = 11;
		activeSprite.reset();
		animFrames = 14;
		activeSprite.setSequence(animFrames, 1);
		stateTimer = 0;
		dirty2 = true;
		int roll = Math.abs(random.nextInt() % 3);
		if (!cellHidden[23]) {
			showMessage(roll + 135, "", 220, 2);
		} else {
			messages = null;
		}
	}

	private static void enterMenu() {
		modeLevel = 3;
		playSound(14);
		stateTimer = 0;
	}

	/**
	 * Tutorial mode goes to state 9; otherwise it goes to state 2 with nextScreen 3 and idleTimer
	 * 321, which drawBoard also uses as the vertical offset of its count line.
	 */
	private static void setupLevel() {
		animFrames = 22;
		if (isTutorial) {
			menuTarget = 1;
			setState(9);
		} else {
			autoScroll = false;
			idleTimer = 321;
			nextScreen = 3;
			setState(2);
		}

		needsRedraw = false;
		// With cardsLeft 6 this builds strings[80] + " 6" + strings[81]. Both labels are measured
		// once here and the widths are cached in the static fields.
		sizeLabel = (new StringBuffer()).append(strings[80]).append(" ").append(cardsLeft).append(strings[81]).toString();
		sizeLabelWidth = textRenderer.measureText(sizeLabel);
		loadedSection = (new StringBuffer()).append(strings[79]).append(" ").append(difficulty).toString();
		stageLabelWidth = textRenderer.measureText(loadedSection);
		messages = null;
		onLeftSide = true;
		modeLevel = 2;
	}

	/**
	 * Checks run in priority order: toggle side, state 3, resume, start slide, then advance a
	 * slide already running. Every branch except resume and the slide step is ignored while
	 * slidingIn is true.
	 */
	private void handleSlideInput() {
		// Left/right toggles the highlighted side unless a slide is running
		if ((isKeyHeld(4112, false) || isKeyHeld(8256, false)) && !slidingIn) {
			// The assignment flips onLeftSide, and its new value picks the sequences; the bar
			// moves to 194 minus the border width for left, or to 46 for right.
			if (onLeftSide = !onLeftSide) {
				boardLeftAnimation.setSequence(0, 1);
				boardRightAnimation.setSequence(2, 1);
				barAnim.setPosition(194 - borderSprite.regionWidth(borderSprite.regionAt(0, 0)), 200);
			} else {
				boardLeftAnimation.setSequence(3, 1);
				boardRightAnimation.setSequence(1, 1);
				barAnim.setPosition(46, 200);
			}

			animsDone = false;
			playSound(19);
			return;
		}

		if (isKeyHeld(65536, false) && !slidingIn) {
			stateTimer = 0;
			setState(3);
			nextScreen = 1;
			gameMode = 1;
			return;
		}

		if (isKeyHeld(32768, false)) {
			resumeGame();
			return;
		}

		if (isKeyHeld(16416, false) && !slidingIn) {
			boolean wasOnLeft = onLeftSide;
			playSound(9);
			screenIndex = 0;
			slidingIn = true;
			return;
		}

		// Each call adds 6 to screenIndex. The left board slides off to the left until screenIndex
		// exceeds the width of region 4 (width 60 ends after 11 calls, at 66). The right board
		// slides right from 240 minus the width of region 6 until it passes x=240.
		if (slidingIn) {
			int padA = 0;
			int padB = 0;
			int moved;
			if (onLeftSide) {
				moved = (screenIndex += 6) > boSprite.regionWidth(boSprite.regionAt(4, 0)) ? 1 : 0;
				boardLeftAnimation.setPosition(0 - screenIndex, 195);
			} else {
				screenIndex += 6;
				int base;
				int target;
				moved = (target = (base = 240 - boSprite.regionWidth(boSprite.regionAt(6, 0))) + screenIndex) > 240 ? 1 : 0;
				boardRightAnimation.setPosition(target, 195);
			}

			// When the slide finishes, both boards return to their resting positions and menuDepth
			// is cleared. Left shows the score message; right also stores currentScore in
			// lastScore, sets gameOver and appends strings[134] to the message.
			if (moved != 0) {
				slidingIn = false;
				boardLeftAnimation.setPosition(0, 195);
				boardRightAnimation.setPosition(240 - boSprite.regionWidth(boSprite.regionAt(6, 0)), 195);
				menuDepth = 0;
				if (onLeftSide) {
					stateTimer = 0;
					modeLevel = 8;
					animFrames = 14;
					activeSprite.reset();
					activeSprite.setSequence(animFrames, 1);
					stateTimer = 0;
					dirty2 = true;
					showMessage(-1, scoreText(), 220, 2);
				} else {
					lastScore = currentScore;
					gameOver = true;
					stateTimer = 0;
					modeLevel = 1;
					hasPendingRedraw = true;
					animFrames = 14;
					activeSprite.reset();
					activeSprite.setSequence(animFrames, 1);
					modeLevel = 8;
					stateTimer = 0;
					dirty2 = true;
					showMessage(-1, (new StringBuffer()).append(scoreText()).append(" ").append(strings[134]).toString(), 220, 2);
				}
			}
		}

	}

	/**
	 * Same key handling and slide step as handleSlideInput, but pressing 65536 here also sets
	 * dirty2 and clears needsRedraw.
	 */
	private void handleMenuInput2() {
		if ((isKeyHeld(4112, false) || isKeyHeld(8256, false)) && !slidingIn) {
			if (onLeftSide = !onLeftSide) {
				boardLeftAnimation.setSequence(0, 1);
				boardRightAnimation.setSequence(2, 1);
				barAnim.setPosition(194 - borderSprite.regionWidth(borderSprite.regionAt(0, 0)), 200);
			} else {
				boardLeftAnimation.setSequence(3, 1);
				boardRightAnimation.setSequence(1, 1);
				barAnim.setPosition(46, 200);
			}

			animsDone = false;
			playSound(19);
			return;
		}

		if (isKeyHeld(65536, false) && !slidingIn) {
			stateTimer = 0;
			nextScreen = 1;
			setState(3);
			gameMode = 1;
			dirty2 = true;
			needsRedraw = false;
			return;
		}

		if (isKeyHeld(32768, false)) {
			resumeGame();
			return;
		}

		if (isKeyHeld(16416, false) && !slidingIn) {
			slidingIn = true;
			screenIndex = 0;
			playSound(9);
			return;
		}

		if (slidingIn) {
			int padA = 0;
			int padB = 0;
			int moved;
			if (onLeftSide) {
				moved = (screenIndex += 6) > boSprite.regionWidth(boSprite.regionAt(4, 0)) ? 1 : 0;
				boardLeftAnimation.setPosition(0 - screenIndex, 195);
			} else {
				screenIndex += 6;
				int base;
				int target;
				moved = (target = (base = 240 - boSprite.regionWidth(boSprite.regionAt(6, 0))) + screenIndex) > 240 ? 1 : 0;
				boardRightAnimation.setPosition(target, 195);
			}

			if (moved != 0) {
				slidingIn = false;
				boardLeftAnimation.setPosition(0, 195);
				boardRightAnimation.setPosition(240 - boSprite.regionWidth(boSprite.regionAt(6, 0)), 195);
				DisplayState self = this;
				// A finished slide only acts when difficulty is 4; for any other difficulty the
				// boards just reset. In tutorial mode the right side sets advanceStep 3 before
				// state 8; the left side enters state 4 with message strings[84].
				switch (difficulty) {
					case 4:
						if (!onLeftSide) {
							idleTimer = 120;
							if (isTutorial) {
								self.advanceStep = 3;
							} else {
								self.advanceStep = 1;
							}

							setState(8);
						} else {
							setState(4);
							modeLevel = 11;
							activeSprite.reset();
							animFrames = 14;
							activeSprite.setSequence(animFrames, 1);
							showMessage(-1, strings[84], 220, 2);
						}
					default:
				}
			}
		}

	}

	/**
	 * When isGameOver is false, this navigates exactly like setupLevel. Otherwise it prepares a
	 * new round in state 4, takes currentScore from computeReward, restarts sequence 23 and resets
	 * pageStep and scrollOffset2.
	 */
	private void startOrResume() {
		if (!isGameOver) {
			needsRedraw = false;
			if (isTutorial) {
				menuTarget = 1;
				setState(9);
			} else {
				setState(2);
				autoScroll = false;
				idleTimer = 321;
				nextScreen = 3;
			}
		} else {
			prepareRound();
			stateTimer = 0;
			lastCard = -1;
			setState(4);
			currentScore = computeReward();
			isGameOver = true;
			modeLevel = 2;
			animFrames = 23;
			activeSprite.setSequence(animFrames, 1);
			pageStep = 2;
			scrollOffset2 = 0;
		}

	}

	// Marks up to n cells (other than the current one) as revealed, scanning from either end
	private static void hideCells(int n, boolean ascending) {
		int skipA = 0;
		int skipB = 0;
		if (ascending) {
			for (int i = 0; i < 24 && n > 0; ++i) {
				if (i != currentLevel3 && !cellHidden[i]) {
					int slot;
					for (slot = 0; slot < 24 && cardValues[slot] != i; ++slot) {
					}

					cardRevealed[slot] = true;
					cellHidden[i] = true;
					--n;
				}
			}
		} else {
			for (int i = 23; i >= 0 && n > 0; --i) {
				if (i != currentLevel3 && !cellHidden[i]) {
					int slot;
					for (slot = 0; slot < 24 && cardValues[slot] != i; ++slot) {
					}

					cardRevealed[slot] = true;
					cellHidden[i] = true;
					--n;
				}
			}
		}

	}

	// Numbers the grid cells in order, skipping the slot holding the current card
	private static void buildGridLayout() {
		int value = 1;

		for (int row = 0; row < cellRows.length; ++row) {
			for (int col = 0; col < cellRows[row].length; ++col) {
				if (currentLevel3 == cardValues[value - 1]) {
					++value;
				}

				cellRows[row][col] = value;
				if (currentLevel3 != cardValues[value - 1]) {
					++value;
				}
			}
		}

	}

	/**
	 * nextScreen 1 handles cursor keys and selection, and nextScreen 3 is a one-call transition.
	 * The free-cell count is refreshed after every call, whichever branch ran.
	 */
	private void updateInput() {
		switch (nextScreen) {
			case 1:
				// Horizontal moves wrap within the row and keep stepping past revealed cells.
				if (isKeyHeld(4112, false)) {
					if (--digitIndex < 0) {
						digitIndex = cellRows[gridRow].length - 1;
					}

					while (cardRevealed[cellRows[gridRow][digitIndex] - 1]) {
						if (--digitIndex < 0) {
							digitIndex = cellRows[gridRow].length - 1;
						}
					}

					playSound(10);
					break;
				}

				if (isKeyHeld(8256, false)) {
					if (++digitIndex > cellRows[gridRow].length - 1) {
						digitIndex = 0;
					}

					while (cardRevealed[cellRows[gridRow][digitIndex] - 1]) {
						if (++digitIndex > cellRows[gridRow].length - 1) {
							digitIndex = 0;
						}
					}

					playSound(10);
					break;
				}

				// Moving up wraps to the last row and clamps the column to the new row's length.
				// If the cell under the cursor is revealed, the row is searched for a free column
				// starting from the nearer end; if the row has none, the cursor moves up another
				// row.
				if (isKeyHeld(1028, false)) {
					if (--gridRow < 0) {
						gridRow = cellRows.length - 1;
					}

					if (digitIndex >= cellRows[gridRow].length) {
						digitIndex = cellRows[gridRow].length - 1;
					}

					while (cardRevealed[cellRows[gridRow][digitIndex] - 1]) {
						if (digitIndex >= cellRows[gridRow].length) {
							digitIndex = cellRows[gridRow].length - 1;
						}

						boolean rowFull = true;
						// With a row of 5, 5>>1 is 2, so columns 3 and 4 search from the right and
						// columns 0..2 search from the left.
						if (digitIndex > cellRows[gridRow].length >> 1) {
							for (int col = cellRows[gridRow].length - 1; col >= 0; --col) {
								if (!cardRevealed[cellRows[gridRow][col] - 1]) {
									digitIndex = col;
									rowFull = false;
									break;
								}
							}
						} else {
							for (int col = 0; col < cellRows[gridRow].length; ++col) {
								if (!cardRevealed[cellRows[gridRow][col] - 1]) {
									digitIndex = col;
									rowFull = false;
									break;
								}
							}
						}

						if (rowFull) {
							--gridRow;
						}

						if (gridRow < 0) {
							gridRow = cellRows.length - 1;
						}

						if (digitIndex > cellRows[gridRow].length - 1) {
							digitIndex = cellRows[gridRow].length - 1;
						}
					}

					playSound(10);
					break;
				}

				// Mirrors the up move but goes downward, and it also rejects a landing cell that
				// holds the current card.
				if (isKeyHeld(2304, false)) {
					if (++gridRow > cellRows.length - 1) {
						gridRow = 0;
					}

					if (digitIndex >= cellRows[gridRow].length) {
						digitIndex = cellRows[gridRow].length - 1;
					}

					while (cardRevealed[cellRows[gridRow][digitIndex] - 1] || currentLevel3 == cardValues[cellRows[gridRow][digitIndex] - 1]) {
						if (digitIndex >= cellRows[gridRow].length) {
							digitIndex = cellRows[gridRow].length - 1;
						}

						boolean rowFull = true;
						if (digitIndex > cellRows[gridRow].length >> 1) {
							for (int col = cellRows[gridRow].length - 1; col >= 0; --col) {
								if (!cardRevealed[cellRows[gridRow][col] - 1]) {
									digitIndex = col;
									rowFull = false;
									break;
								}
							}
						} else {
							for (int col = 0; col < cellRows[gridRow].length; ++col) {
								if (!cardRevealed[cellRows[gridRow][col] - 1]) {
									digitIndex = col;
									rowFull = false;
									break;
								}
							}
						}

						if (rowFull) {
							++gridRow;
						}

						if (gridRow > cellRows.length - 1) {
							gridRow = 0;
						}

						if (digitIndex > cellRows[gridRow].length - 1) {
							digitIndex = cellRows[gridRow].length - 1;
						}
					}

					playSound(10);
					break;
				}

				// With a current card set, the card under the cursor is stored in lastCard and
				// case 3 runs on the next call with autoScroll on. Without one, the board is reset
				// and the music stops instead.
				if (isKeyHeld(16416, false)) {
					if (currentLevel3 != -1) {
						hasPendingRedraw = true;
						stateTimer = 0;
						autoScroll = true;
						nextScreen = 3;
						gameMode = 1;
						lastCard = cardValues[cellRows[gridRow][digitIndex] - 1];
						break;
					}

					resetBoard();
					dirty2 = true;
					needsRedraw = true;
					stopMusic();
					break;
				}

				if (isKeyHeld(32768, false)) {
					resumeGame();
					break;
				}

				if (isKeyHeld(65536, false)) {
					lastCard = -1;
					stateTimer = 0;
					setState(3);
					gameMode = 1;
					lastCard = -1;
				}
				break;
			// autoScroll leads to resetFlash and nextScreen 2; without it, control returns to the
			// cursor screen with idleTimer 120.
			case 3:
				if (autoScroll) {
					resetFlash();
					nextScreen = 2;
					break;
				}

				idleTimer = 120;
				nextScreen = 1;
				break;
			default:
				break;
		}

		updateAvailableCells();
	}

	/**
	 * Gathers every slot that is not revealed and does not hold currentLevel3, in ascending slot
	 * order, and stores their count in anchorY.
	 */
	private void updateAvailableCells() {
		int count = 0;

		for (int i = 0; i < 24; ++i) {
			if (!cardRevealed[i] && cardValues[i] != currentLevel3) {
				availableCells[count] = i;
				++count;
			}
		}

		anchorY = count;
	}

	/**
	 * Rejection sampling: each candidate is in 0..23 because the remainder's magnitude is under
	 * 24, and repeats are dropped. The loop ends after all 24 slots are filled, and the last value
	 * may take many draws to find.
	 */
	private void shuffleOrder() {
		chosenNumber = -1;
		int count = 0;
		int first = Math.abs(random.nextInt() % 24);
		cardValues[0] = first;
		cardRevealed[0] = false;
		cellHidden[0] = false;
		++count;
		boolean done = false;

		while (!done) {
			boolean unique = true;
			int candidate = Math.abs(random.nextInt() % 24);

			for (int k = 0; k < count; ++k) {
				if (cardValues[k] == candidate) {
					unique = false;
					break;
				}
			}

			if (unique) {
				cardValues[count] = candidate;
				cardRevealed[count] = false;
				cellHidden[count] = false;
				if (++count > 23) {
					done = true;
				}
			}
		}

		updateAvailableCells();
	}

	private void drawBoard(Graphics graphics) {
		// Region 0 sets the cell size and region 50 the size of the cursor frame.
		int tileW = bSprite.regionWidth(bSprite.regionAt(0, 0));
		int tileH = bSprite.regionHeight(bSprite.regionAt(0, 0));
		int selW = bSprite.regionWidth(bSprite.regionAt(50, 0));
		int selH = bSprite.regionHeight(bSprite.regionAt(50, 0));
		boolean spare1 = false;
		boolean spare2 = false;
		boolean spare3 = false;

		for (int row = 0; row < cellRows.length; ++row) {
			int rowY = 150 + row * (tileH + 8);
			// The shift binds after the subtraction, which centres the row; with tileW 30 and 5
			// cells the row is 190 wide, so startX is 25.
			int startX = 240 - ((tileW + 10) * cellRows[row].length - 10) >> 1;

			for (int col = 0; col < cellRows[row].length; ++col) {
				int cellX = startX + col * (tileW + 10);
				// Revealed cells and the current card's cell get the backing plus a face frame
				// from 74. Other cells get the backing plus a frame from 0, except the cursor
				// cell, which is drawn afterwards.
				if (cardRevealed[cellRows[row][col] - 1] || currentLevel3 == cardValues[cellRows[row][col] - 1]) {
					bSprite.draw(graphics, 98, 0, cellX, rowY, 0, 0, 0);
					bSprite.draw(graphics, 74 + (cellRows[row][col] - 1), 0, cellX, rowY, 0, 0, 0);
				} else if (row != gridRow || col != digitIndex) {
					bSprite.draw(graphics, 98, 0, cellX, rowY, 0, 0, 0);
					bSprite.draw(graphics, 0 + (cellRows[row][col] - 1), 0, cellX, rowY, 0, 0, 0);
				}
			}
		}

		int baseX;
		// The cursor frame (from 50) is shifted 4 left and 6 up, and barAnim is centred on it.
		int selX = (baseX = 240 - ((tileW + 10) * cellRows[gridRow].length - 10) >> 1) + digitIndex * (tileW + 10) - 4;
		int selY = 150 + gridRow * (tileH + 8) - 6;
		bSprite.draw(graphics, 50 + (cellRows[gridRow][digitIndex] - 1), 0, selX, selY, 0, 0, 0);
		barAnim.setPosition(selX + (selW >> 1), selY + (selH >> 1));
		barAnim.paint(graphics);
		textRenderer.setFrame(3);
		if (nextScreen == 1) {
			textRenderer.drawText(graphics, strings[cellLabelIndex[cellRows[gridRow][digitIndex] - 1]], 120, 135, 3);
		}

		String scoreLine = new StringBuffer().append(anchorY).append(" / ").append(24).toString();
		// The count line's y is idleTimer + 185, so idleTimer 120 puts it at 305.
		textRenderer.drawText(graphics, scoreLine, 120, idleTimer + 180 + 5, 1);
		textRenderer.setFrame(0);
	}
}
