/*
 * Runs a 240 by 320 MIDP canvas whose static fields hold the shared state of a set of menu and
 * record screens: a selected-item cursor, a per-frame stateTimer, sprite sheets, a numbered string
 * table and saved progress values. Draw methods read that state and paint menus, a score bar
 * chart, a name-entry helper and a reset screen. Input handlers test key masks through isKeyHeld,
 * then move the cursor, toggle options or change screens through setScreen and pushState. Name
 * entry works multi-tap: handleDigitInput keeps a pending character chosen from digitChars, and
 * commitDigit appends it once a second has passed. The reset screen zeroes every saved value and
 * writes the record back through syncSaveRecord.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class DisplayState extends Canvas implements Runnable {
	/**
	 * Time of the last number-key press during name entry; set to -1 once the pending character is
	 * committed.
	 */
	private static long startTime = 0L;
	/**
	 * Shared on/off option: main-menu item 13 shows it as ON or OFF, and handleSoftKeys flips it.
	 */
	private static boolean paused = false;
	/**
	 * Shared frame counter: the reset screen counts frames in it, updateBounce divides calls with
	 * it, and name entry zeroes it when a key cycle starts.
	 */
	private static int stateTimer = 0;
	/**
	 * Selected item; the main menu indexes levelTypes with it, the options screen uses the values
	 * 13 and 14, and the two-item and level menus start at 0.
	 */
	private static int cursor = 0;
	private static int auxCounter = 0;
	private static Random random = new Random();
	private static int pageStep = 2;
	private static SpriteSheet textRenderer = null;
	private static int difficultyLevel = 0;
	private static boolean soundEnabled = false;
	private static boolean profileActive = false;
	private static SpriteSheet backgroundImage = null;
	private static SpriteAnimator bannerImage = null;
	private static SpriteSheet splashSprite = null;
	private static SpriteSheet cardSprite = null;
	private static SpriteSheet backSprite = null;
	private static SpriteSheet audienceSprite = null;
	private static SpriteSheet arrowSprites = null;
	private static SpriteSheet buttonSprites = null;
	private static SpriteSheet cursorSprites = null;
	private SpriteSheet boSprite = null;
	private SpriteSheet bannerSprite = null;
	private SpriteAnimator[] views = new SpriteAnimator[7];
	private static SpriteSheet bannerPanel = null;
	private static int frameCounter;
	private static int screenState = 0;
	/**
	 * When set, the next main-menu draw restarts the difficulty label's scroll just past the right
	 * edge of its card.
	 */
	private static boolean resetScroll = false;
	private static byte[] binaryData;
	private static long totalScore;
	private static SpriteSheet[] bodySprites;
	private static int modeLevel;
	private static int spare;
	private static int currentScore;
	private static int maxScore;
	private static int bonusCount;
	private static boolean dirty2;
	private static long coins;
	private static int coinsExtra;
	private static long bestCoins;
	private static int bestCoinsExtra;
	private static SpriteAnimator carouselWidget;
	private static Image logoImage;
	private static SpriteSheet backgroundSprite;
	/**
	 * Outward shift of the side markers and bob of the score arrow, stepped by 2 between 0 and 4.
	 */
	private static int bounceOffset;
	private static boolean bounceDown;
	private static int[] fullMenuOrder;
	private int[] levelTypes;
	/**
	 * Index of the first levelTypes entry drawn in the four visible main-menu rows.
	 */
	private static int cursorMode;
	private static int scrollX;
	/**
	 * 1 moves the scrolling label right, 0 moves it left.
	 */
	private static int scrollDirection;
	private static int[] optionLabels;
	private static int[] soundLabels;
	private String[] lines;
	private int lineOffset = 0;
	private static int[] choiceTypes;
	private static boolean confirmed;
	private static boolean browsingScores;
	/**
	 * Twenty scores each with the newest at index 19; zero marks an empty slot.
	 */
	private static int[] hiScoresA;
	private static int[] hiScoresB;
	private static boolean cursorHidden;
	private static char cursorChar;
	/**
	 * Name being typed, held to at most seven characters by the input handlers.
	 */
	private static String playerName;
	private static char[][] digitChars;
	private static int soundMode;
	private static int charSetIndex;
	/**
	 * Character count of the current key, or 0 when no key cycle has started.
	 */
	private static int caretTick;
	private static int caretSlot;
	/**
	 * Count of committed name characters; once it passes 6 the cursor hides and further digits are
	 * ignored.
	 */
	private static int animTick;
	/**
	 * Digit of the key whose character is pending, or -1 when nothing is pending.
	 */
	private static int insertPos;
	private static int marqueeX;
	private static boolean nameEntered;
	private static boolean nameSaved;
	/**
	 * Twenty progress values, read as four rows of five by updateCompletedRows and compared one to
	 * one with thresholds for the menu percentage.
	 */
	private static int[] activeValues;
	private static int bestSeconds;
	private static int minRecentA;
	private static int bestHits;
	private static int comboBest;
	private static int bestRecord2;
	private static int minRecentC;
	private static int bestRecord3;
	private static int bossBest;
	private static String fullName;
	private static int[] thresholds;
	private static int completedRows;
	private static boolean showScoresA;
	private static boolean allRowsComplete;
	private static int bestLevel;
	private static int[] activeFlags;
	private static PlayerProfile playerProfile;
	private static String[] strings;
	private static byte[] configBytes;

	/**
	 * Draws the main menu: item 0 as a title card at y 66, then up to four rows 35 pixels apart
	 * from y 146, beginning at cursorMode, with soft keys last.
	 */
	private void drawMenu(final Graphics g) {
		this.levelTypes = DisplayState.fullMenuOrder;
		int n = 0;
		int e17 = 0;
		int b = 0;
		if (DisplayState.dirty2) {
			DisplayState.dirty2 = false;
		}
		drawTitle(g);
		drawHeader(g);
		// The highlight bar goes behind the title card only while item 0 is selected.
		if (DisplayState.cursor == 0) {
			drawTitleBar(g, 66, DisplayState.cardSprite.getFrameWidth(DisplayState.cardSprite.getFrameIndex(2, 0)),
					DisplayState.cardSprite.getFrameHeight(DisplayState.cardSprite.getFrameIndex(2, 0)));
			DisplayState.cardSprite.drawFrame(g, 2, 0, 240 >> 1, 66, 0, 0, 0);
		} else {
			DisplayState.cardSprite.drawFrame(g, 16, 0, 240 >> 1, 66, 0, 0, 0);
		}
		// Frames 5 and 6 mark entries above and below, as in drawScrollableList; with item 0
		// selected only frame 6 at y 118 is drawn, otherwise frame 5 at 118 and frame 6 at 288
		// unless the last item is selected.
		if (DisplayState.cursor > 0) {
			DisplayState.cardSprite.drawFrame(g, 5, 0, 240 >> 1, 118, 0, 0, 0);
		}
		if (DisplayState.cursor == 0) {
			DisplayState.cardSprite.drawFrame(g, 6, 0, 240 >> 1, 118, 0, 0, 0);
		} else if (DisplayState.cursor < this.levelTypes.length - 1) {
			DisplayState.cardSprite.drawFrame(g, 6, 0, 240 >> 1, 288, 0, 0, 0);
		}
		// Counts slots at or above their threshold; integer division floors, so 7 of 20 gives 35
		// and 1 of 3 gives 33, and 0 shows the plain title.
		int n2 = 0;
		for (int i = 0; i < DisplayState.thresholds.length; ++i) {
			if (DisplayState.activeValues[i] >= DisplayState.thresholds[i]) {
				++n2;
			}
		}
		final int percent = n2 * 100 / DisplayState.thresholds.length;
		if (percent > 0) {
			DisplayState.textRenderer.drawLines(g,
					new StringBuffer().append(DisplayState.strings[this.levelTypes[0]]).append("|")
							.append(DisplayState.strings[531]).append(" ").append(percent).append("%").toString(),
					240 >> 1, 66 + (DisplayState.textRenderer.getFrameHeight(0) >> 1)
							+ (DisplayState.cardSprite.getFrameHeight(DisplayState.cardSprite.getFrameIndex(2, 0)) >> 1),
					3);
		} else {
			DisplayState.textRenderer.drawString(g, DisplayState.strings[this.levelTypes[0]], 240 >> 1, 66
					+ (DisplayState.cardSprite.getFrameHeight(DisplayState.cardSprite.getFrameIndex(2, 0)) >> 1), 3);
		}
		int n5 = 0;
		n = DisplayState.cardSprite.getFrameHeight(DisplayState.cardSprite.getFrameIndex(4, 0));
		e17 = DisplayState.cardSprite.getFrameWidth(DisplayState.cardSprite.getFrameIndex(4, 0));
		// A row of id 4 is skipped when ButtonHelper is unavailable; since n5 counts only drawn
		// rows, later items move up to fill the four slots.
		for (int j = DisplayState.cursorMode; j < this.levelTypes.length && n5 < 4; ++j) {
			String s = null;
			if (this.levelTypes[j] != 4) {
				int n6 = this.levelTypes[j];
				String s2 = DisplayState.strings[n6];
				if (n6 == 13) {
					if (DisplayState.paused) {
						s2 = new StringBuffer().append(s2).append(" ON").toString();
					} else {
						s2 = new StringBuffer().append(s2).append(" OFF").toString();
					}
				}
				s = s2;
			} else {
				if (!ButtonHelper.isAvailable()) {
					continue;
				}
				String string = "";
				// difficultyLevel 0, 2 and 1 pick strings 5, 6 and 7; any other value leaves the
				// label empty.
				if (DisplayState.difficultyLevel == 0) {
					string = getString(5);
				} else if (DisplayState.difficultyLevel == 2) {
					string = getString(6);
				} else if (DisplayState.difficultyLevel == 1) {
					string = getString(7);
				}
				s = string;
				// b keeps the label's pixel width for the scroll bounds below.
				b = DisplayState.textRenderer.stringWidth(string);
			}
			// Row tops are 146, 181, 216 and 251; n8 below is the row's vertical center.
			final int n7 = 146 + n5 * 35;
			if (DisplayState.cursor == j) {
				drawTitleBar(g, n7, e17, n);
				DisplayState.cardSprite.drawFrame(g, 4, 0, 240 >> 1, n7, 0, 0, 0);
			} else {
				DisplayState.cardSprite.drawFrame(g, 3, 0, 240 >> 1, n7, 0, 0, 0);
			}
			final int n8 = n7 + (n >> 1);
			if (this.levelTypes[j] != 4) {
				DisplayState.textRenderer.drawString(g, s, 240 >> 1, n8, 3);
			} else {
				if (DisplayState.resetScroll) {
					DisplayState.scrollX = (240 >> 1) + (e17 >> 1) + 3;
					DisplayState.resetScroll = false;
				}
				// n9 is the right limit of the scroll, moved 45 pixels left when the logo takes
				// that space.
				int n9 = (240 >> 1) + (e17 >> 1);
				if (!DisplayState.soundEnabled && ButtonHelper.isAvailable()) {
					ButtonHelper.drawImage(g, DisplayState.logoImage, (240 >> 1) + (e17 >> 1) - 45 + 7, n8, 6);
					n9 = (240 >> 1) + (e17 >> 1) - 45;
				}
				// the label scrolls back and forth between the left edge and n9
				if (DisplayState.scrollX < (240 >> 1) - (e17 >> 1) - b) {
					DisplayState.scrollDirection = 1;
				} else if (DisplayState.scrollX > n9) {
					DisplayState.scrollDirection = 0;
				}
				// Moves 2 pixels per frame; the direction flips once the label's right end passes
				// the card's left edge or its left x passes n9.
				if (DisplayState.scrollDirection == 1) {
					DisplayState.scrollX += 2;
				} else if (DisplayState.scrollDirection == 0) {
					DisplayState.scrollX -= 2;
				}
				// Clips text to the card interior, 45 pixels narrower with the logo shown and 10
				// without.
				if (!DisplayState.soundEnabled) {
					g.setClip((240 >> 1) - (e17 >> 1) + 5, n8 - (n >> 1), e17 - 45, n);
				} else {
					g.setClip((240 >> 1) - (e17 >> 1) + 5, n8 - (n >> 1), e17 - 10, n);
				}
				// A label that fits is centered and held still each frame, overriding the scroll:
				// a 100-pixel label gives scrollX (240 - 100) >> 1 = 70.
				if (!DisplayState.soundEnabled) {
					if (b < e17 - 45) {
						DisplayState.scrollX = 240 - b >> 1;
					}
				} else if (b < e17) {
					DisplayState.scrollX = 240 - b >> 1;
				}
				// Palette 5 is used only for this label and reset to 0 right after.
				DisplayState.textRenderer.setPalette(5);
				DisplayState.textRenderer.drawString(g, s, DisplayState.scrollX, n8, 6);
				DisplayState.textRenderer.setPalette(0);
				// Restoring the full-screen clip keeps later rows and the soft keys from being
				// cut.
				g.setClip(0, 0, 240, 320);
			}
			++n5;
		}
		g.setClip(0, 0, 240, 320);
		drawSoftKeys(g, 40, 46);
	}

	/**
	 * Starts name entry on screen 17; an existing name keeps its length in animTick so new
	 * characters append, an empty one restarts the marquee at x 240, and nothing is left pending.
	 */
	private void resetInputState() {
		setScreen(17);
		DisplayState.stateTimer = -1;
		DisplayState.caretTick = 0;
		DisplayState.caretSlot = 0;
		DisplayState.animTick = 0;
		if (DisplayState.playerName != null && DisplayState.playerName.length() > 0) {
			DisplayState.animTick = DisplayState.playerName.length();
		} else {
			DisplayState.playerName = "";
			DisplayState.marqueeX = 240;
		}
		DisplayState.insertPos = -1;
		DisplayState.cursorHidden = false;
	}

	/**
	 * Counts leading rows of the 4 by 5 grid with no zero entry, stopping at the first row holding
	 * a zero: full rows 0 and 1 with a zero in row 2 give 2 even if row 3 is full; allRowsComplete
	 * pins the count at 3.
	 */
	private static void updateCompletedRows() {
		if (DisplayState.allRowsComplete) {
			DisplayState.completedRows = 3;
			return;
		}
		int completedRows = 0;
		for (int row = 0; row < 4; ++row) {
			boolean rowComplete = true;
			for (int col = 0; col < 5; ++col) {
				if (DisplayState.activeValues[col + (row * 5)] == 0) {
					rowComplete = false;
					break;
				}
			}
			if (!rowComplete) {
				break;
			}
			++completedRows;
		}
		// Sequence 42 restarts only when the count changes from a non-zero value, so the first
		// count after 0 does not play it.
		if (completedRows != DisplayState.completedRows && DisplayState.completedRows != 0) {
			DisplayState.carouselWidget.reset();
			DisplayState.carouselWidget.setSequence(42, 1);
		}
		DisplayState.completedRows = completedRows;
	}

	/**
	 * Draws rows for cursor values 13 and 14 at y 85 and 120; row 13 joins optionLabels[0], a
	 * colon and strings 15 or 16 by the paused flag.
	 */
	private static void drawOptionsMenu(final Graphics g) {
		drawBackground(g);
		DisplayState.backgroundSprite.drawSprite(g, 4, 240 >> 1, 0, 0, 0, 0);
		final int e = DisplayState.cardSprite.getFrameHeight(DisplayState.cardSprite.getFrameIndex(4, 0));
		final int d = DisplayState.cardSprite.getFrameWidth(DisplayState.cardSprite.getFrameIndex(4, 0));
		int n3 = 85;
		String s2;
		for (int i = 13; i < 15; ++i, n3 += 35) {
			if (DisplayState.cursor == i) {
				drawTitleBar(g, n3, d, e);
				DisplayState.cardSprite.drawFrame(g, 4, 0, 240 >> 1, n3, 0, 0, 0);
			} else {
				DisplayState.cardSprite.drawFrame(g, 3, 0, 240 >> 1, n3, 0, 0, 0);
			}
			if (i != 13) {
				s2 = DisplayState.strings[DisplayState.optionLabels[1]];
			} else {
				s2 = new StringBuffer()
						.append(DisplayState.strings[DisplayState.optionLabels[0]]).append(" :  ")
						.append(DisplayState.paused ? DisplayState.strings[15] : DisplayState.strings[16]).toString();
			}
			DisplayState.textRenderer.drawString(g, s2, 240 >> 1, n3 + (e >> 1), 3);
		}
		drawSoftKeys(g, 40, 41);
	}

	/**
	 * Handles options-screen keys; masks are tested in order, so one call takes at most one
	 * action.
	 */
	private static void handleSoftKeys() {
		if (isKeyHeld(49184, false)) {
			if (DisplayState.cursor == 13) {
				// The assignment flips the flag and tests its new value: turning on plays sound
				// 20, waits 100 ms and returns, turning off stops the music.
				if (DisplayState.paused = !DisplayState.paused) {
					try {
						playSound(20);
						Thread.sleep(100L);
						return;
					} catch (Exception ex) {
						return;
					}
				}
				stopMusic();
			} else if (DisplayState.cursor == 14) {
				playSound(20);
				// stateTimer is zeroed before pushState so the next screen counts its frames from
				// zero.
				DisplayState.stateTimer = 0;
				pushState(24, 334);
			}
		} else if (isKeyHeld(65536, false)) {
			setScreen(7);
			playSound(21);
		} else if (isKeyHeld(1028, false) || isKeyHeld(2304, false)) {
			playSound(19);
			if (DisplayState.cursor == 13) {
				DisplayState.cursor = 14;
			} else if (DisplayState.cursor == 14) {
				DisplayState.cursor = 13;
			}
		}
	}

	/**
	 * Paints a black screen with strings[60] while counting frames: counts 1 and 2 only draw,
	 * counts 3 and 4 run the wipe, and from 5 screen 24 is set with cursor 14.
	 */
	private static void drawResetScreen(final Graphics g) {
		int i = 0;
		fillBlack(g);
		DisplayState.textRenderer.setPalette(3);
		drawSoftKeys(g, 46, 46);
		DisplayState.textRenderer.drawString(g, DisplayState.strings[60], 240 >> 1, 289, 3);
		DisplayState.textRenderer.setPalette(0);
		// Returning early on the first two frames lets the message paint before the wipe's
		// record-store work.
		if (++DisplayState.stateTimer <= 2) {
			return;
		}
		if (DisplayState.stateTimer > 4) {
			setScreen(24);
			DisplayState.cursor = 14;
			return;
		}
		if (DisplayState.stateTimer > 2) {
			// With a profile active the nickname is cleared and saved; the UUID store is opened,
			// created if absent, and record 1 gets a new uuid only when the store already holds a
			// record.
			if (DisplayState.profileActive) {
				final PlayerProfile Player = DisplayState.playerProfile;
				Player.nickname = new String("");
				Player.save();
				RecordStore r = null;
				try {
					if ((r = RecordStore.openRecordStore("UUID", true)).getNumRecords() >= 1) {
						Player.uuid = PlayerProfile.createUuid();
						final byte[] bytes = Player.uuid.getBytes();
						r.setRecord(1, bytes, 0, bytes.length);
					}
				} catch (Exception ex) {
					// a failed update leaves the stored record as it was
				} finally {
					// Close runs whether or not the update succeeded, and any error it throws is
					// ignored.
					try {
						r.closeRecordStore();
					} catch (Exception ex2) {
					}
				}
			}
			// Every saved value returns to zero, soundMode to 1, and syncSaveRecord(true) writes
			// the result.
			DisplayState.fullName = "";
			DisplayState.playerName = "";
			DisplayState.charSetIndex = 0;
			DisplayState.nameEntered = false;
			DisplayState.nameSaved = false;
			DisplayState.soundMode = 1;
			DisplayState.animTick = 0;
			for (int j = 0; j < 5; ++j) {
				DisplayState.configBytes[j] = 0;
			}
			DisplayState.coins = 0L;
			DisplayState.coinsExtra = 0;
			DisplayState.bestSeconds = 0;
			DisplayState.minRecentA = 0;
			DisplayState.bestHits = 0;
			DisplayState.comboBest = 0;
			DisplayState.bestCoins = 0L;
			DisplayState.bestCoinsExtra = 0;
			DisplayState.bestRecord2 = 0;
			DisplayState.minRecentC = 0;
			DisplayState.bestRecord3 = 0;
			DisplayState.bossBest = 0;
			DisplayState.totalScore = 0L;
			for (int j = 0; j < DisplayState.binaryData.length; ++j) {
				DisplayState.binaryData[j] = 0;
			}
			for (i = 0; i < 20; ++i) {
				DisplayState.hiScoresA[i] = 0;
			}
			for (i = 0; i < 20; ++i) {
				DisplayState.hiScoresB[i] = 0;
			}
			for (i = 0; i < 20; ++i) {
				DisplayState.activeValues[i] = 0;
			}
			DisplayState.bestLevel = 0;
			for (i = 0; i < 60; ++i) {
				DisplayState.activeFlags[i] = 0;
			}
			syncSaveRecord(true);
		}
	}

	/**
	 * Draws two rows at y 85 and 120 labelled through soundLabels, highlighting cursor 0 or 1.
	 */
	private static void drawTwoItemMenu(final Graphics g) {
		drawBackground(g);
		DisplayState.backgroundSprite.drawSprite(g, 6, 240 >> 1, 0, 0, 0, 0);
		final int e = DisplayState.cardSprite.getFrameHeight(DisplayState.cardSprite.getFrameIndex(4, 0));
		final int d = DisplayState.cardSprite.getFrameWidth(DisplayState.cardSprite.getFrameIndex(4, 0));
		int n3 = 85;
		for (int i = 0; i < 2; ++i, n3 += 35) {
			if (DisplayState.cursor == i) {
				drawTitleBar(g, n3, d, e);
				DisplayState.cardSprite.drawFrame(g, 4, 0, 240 >> 1, n3, 0, 0, 0);
			} else {
				DisplayState.cardSprite.drawFrame(g, 3, 0, 240 >> 1, n3, 0, 0, 0);
			}
			DisplayState.textRenderer.setPalette(0);
			DisplayState.textRenderer.drawString(g, DisplayState.strings[DisplayState.soundLabels[i]], 240 >> 1,
					n3 + (e >> 1), 3);
		}
		drawSoftKeys(g, 40, 41);
	}

	/**
	 * Frames 9 and 10 sit at x n and n3, pushed apart by bounceOffset, so each moves out up to 4
	 * pixels.
	 */
	private static void drawSideMarkers(final Graphics g, final int n, final int n2, final int n3) {
		DisplayState.cardSprite.drawFrame(g, 9, 0, n - DisplayState.bounceOffset, n2, 0, 0, 0);
		DisplayState.cardSprite.drawFrame(g, 10, 0, n3 + DisplayState.bounceOffset, n2, 0, 0, 0);
	}

	/**
	 * Steps only when stateTimer reaches 6, once every seven calls, moving bounceOffset through 0,
	 * 2, 4, 2, 0.
	 */
	private static void updateBounce(final int n) {
		if (DisplayState.stateTimer++ > 5) {
			DisplayState.stateTimer = 0;
			if (DisplayState.bounceDown) {
				if ((DisplayState.bounceOffset -= 2) <= 0) {
					DisplayState.bounceDown = false;
				}
			} else if ((DisplayState.bounceOffset += 2) >= 4) {
				DisplayState.bounceDown = true;
			}
		}
	}

	/**
	 * Wraps the cursor over 0 to 4, so 4 + 1 gives 0 and 0 - 1 gives 4, then drops cached lines
	 * and scroll offset so the next item's text starts at its top.
	 */
	private void moveSelection(final int n) {
		this.lines = null;
		if ((cursor += n) > 4) {
			cursor = 0;
		} else if (cursor < 0) {
			cursor = 4;
		}
		this.lineOffset = 0;
	}

	private void drawScrollableList(final Graphics g, final String[] array, final int[] array2, final int n,
			final int n2, final int n3, final SpriteSheet spriteSheet, final boolean b) {
		final int n4 = array2[0];
		final int n5 = array2[1];
		final int length = array.length;
		int min;
		if (length > 12) {
			min = 12;
		} else {
			min = array.length;
		}
		int n6;
		// Start y for a 240-high box at top 0: 5 lines give 120 - 34 - 7 = 79, 12 lines give 120 -
		// 102 + 1 = 19.
		if (min % 2 == 1) {
			n6 = n5 + ((array2[3] >> 1) - ((min - 1) * 17 >> 1) - 7);
		} else {
			n6 = n5 + ((array2[3] >> 1) - (min * 17 >> 1) + 1);
		}
		for (int i = this.lineOffset; i < this.lineOffset + min; ++i) {
			spriteSheet.drawString(g, array[i].trim(), n4, n6, 17);
			if (i + 1 > array.length) {
				break;
			}
			n6 += 17;
		}
		// Frame 6 at y 272 marks lines below the window, frame 5 at y 40 lines above it.
		if (this.lineOffset + 12 < array.length) {
			DisplayState.cardSprite.drawFrame(g, 6, 0, 240 >> 1, 272, 0, 0, 0);
		}
		if (this.lineOffset > 0) {
			DisplayState.cardSprite.drawFrame(g, 5, 0, 240 >> 1, 40, 0, 0, 0);
		}
	}

	/**
	 * Draws 24- and 22-pixel outlines at (n, n2) with the label centered 11 pixels in and an
	 * optional caption 25 pixels lower; returns the caption's y, or the box top without one.
	 */
	private static int drawIconButton(final Graphics g, final String s, final int n, int n2, final String s2) {
		g.setColor(136, 136, 136);
		g.drawRect(n - 1, n2 - 1, 24, 24);
		g.setColor(204, 204, 204);
		g.drawRect(n, n2, 22, 22);
		DisplayState.textRenderer.drawString(g, s, n + 11, n2 + 11, 3);
		if (s2 != null) {
			n2 += 25;
			DisplayState.textRenderer.drawString(g, s2, n + 11, n2, 1);
		}
		return n2;
	}

	/**
	 * Centers the lines around y 160 at x 120, 17 pixels apart: 3 lines start at 160 - 17 - 7 =
	 * 136, 4 lines at 160 - 34 = 126.
	 */
	private static void drawCenteredLines(final Graphics g, final String[] array, final int n, final int n2,
			final SpriteSheet spriteSheet, final boolean b) {
		int e17 = 0;
		if (array.length % 2 == 1) {
			e17 = 160 - ((array.length - 1) * 17 >> 1) - 7;
		} else {
			e17 = 160 - (array.length * 17 >> 1);
		}
		if (DisplayState.screenState == 14) {}
		for (int i = 0; i < array.length; ++i) {
			spriteSheet.drawString(g, array[i], 240 >> 1, e17, 17);
			e17 += 17;
		}
	}

	/**
	 * Draws one row per choiceTypes entry from y 85 in 35-pixel steps, highlighting the cursor
	 * row.
	 */
	private static void drawLevelMenu(final Graphics g) {
		drawBackground(g);
		DisplayState.backgroundSprite.drawSprite(g, 7, 240 >> 1, 0, 0, 0, 0);
		final int e = DisplayState.cardSprite.getFrameHeight(DisplayState.cardSprite.getFrameIndex(4, 0));
		final int d = DisplayState.cardSprite.getFrameWidth(DisplayState.cardSprite.getFrameIndex(4, 0));
		int n3 = 85;
		for (int i = 0; i < DisplayState.choiceTypes.length; ++i, n3 += 35) {
			if (DisplayState.cursor == i) {
				drawTitleBar(g, n3, d, e);
				DisplayState.cardSprite.drawFrame(g, 4, 0, 240 >> 1, n3, 0, 0, 0);
			} else {
				DisplayState.cardSprite.drawFrame(g, 3, 0, 240 >> 1, n3, 0, 0, 0);
			}
			DisplayState.textRenderer.drawString(g, DisplayState.strings[DisplayState.choiceTypes[i]], 240 >> 1,
					n3 + (e >> 1), 3);
		}
		drawSoftKeys(g, 40, 41);
	}

	/**
	 * Plots a score list as bars, with an arrow over the newest, axis labels, titles and a
	 * blinking prompt band.
	 */
	private void drawScoreGraph(final Graphics g) {
		DisplayState.textRenderer.setPalette(3);
		int[] array;
		// While browsing, confirmed picks list A and otherwise B; outside browsing showScoresA
		// decides.
		if (DisplayState.browsingScores) {
			if (DisplayState.confirmed) {
				array = DisplayState.hiScoresA;
			} else {
				array = DisplayState.hiScoresB;
			}
		} else if (DisplayState.showScoresA) {
			array = DisplayState.hiScoresA;
		} else {
			array = DisplayState.hiScoresB;
		}
		drawBackground(g);
		g.setColor(15589055);
		g.drawRect(58, 51, 169, 186);
		g.setColor(9402185);
		g.drawRect(59, 52, 167, 184);
		int n3 = 0;
		int n4 = 20;
		// n4 becomes the index of the first entry in the run of non-zero scores at the end
		for (int i = 19; i >= 0; --i) {
			if (array[i] == 0) {
				break;
			}
			--n4;
		}
		// Bars are 3 pixels wide, 8 pixels per column, rising from y 235 by score / 2857, so
		// 100000 gives 35 pixels, one axis step; index 19 gets its own colors, and entries 17 to
		// 19 fill columns 0 to 2.
		for (int j = n4; j < 20; ++j) {
			if (array[j] != 0) {
				int n5;
				if (j != 19) {
					n5 = 13400576;
				} else {
					n5 = 13374464;
				}
				g.setColor(n5);
				g.drawLine(65 + ((n3 << 3) + 1), 235 - array[j] / 2857, 65 + ((n3 << 3) + 1), 235);
				g.drawLine(65 + ((n3 << 3) + 2), 235 - array[j] / 2857, 65 + ((n3 << 3) + 2), 235);
				int n6;
				if (j != 19) {
					n6 = 16759895;
				} else {
					n6 = 16738135;
				}
				g.setColor(n6);
				g.drawLine(65 + ((n3 << 3) + 3), 235 - array[j] / 2857, 65 + ((n3 << 3) + 3), 235);
			}
			++n3;
		}
		if (array[19] != 0) {
			// small bouncing arrow above the latest bar
			final int n7 = 235 - array[19] / 2857 + DisplayState.bounceOffset / 2;
			final int n8 = n4;
			final int n9 = n7;
			final Graphics g2 = g;
			// n10 is the newest bar's column, 2 when n4 is 17; three rows of 5, 3 and 1 pixels
			// draw a wedge 6 pixels above the bar top, bobbing by half of bounceOffset.
			final int n10 = 19 - n8;
			final int n11 = n9 - 6;
			g2.drawLine(65 + (n10 << 3), n11, 65 + (n10 << 3) + 4, n11);
			g2.drawLine(65 + (n10 << 3) + 1, n11 + 1, 65 + (n10 << 3) + 3, n11 + 1);
			g2.drawLine(65 + (n10 << 3) + 2, n11 + 2, 65 + (n10 << 3) + 2, n11 + 2);
		}
		// Labels 0k to 500k climb 35 pixels apart from y 235; step 6 draws a blank at the top.
		for (int k = 0; k <= 6; ++k) {
			if (k != 6) {
				DisplayState.textRenderer.drawString(g, new StringBuffer().append(k * 100).append("k").toString(), 55,
						235 - k * 35 - 7, 24);
			} else {
				DisplayState.textRenderer.drawString(g, " ", 55, 32, 24);
			}
		}
		final String s = DisplayState.strings[142];
		drawSideMarkers(g, 21, 12, 219);
		updateBounce(5);
		DisplayState.textRenderer.drawString(g, s, 240 >> 1, 2, 1);
		final String s2 = DisplayState.strings[141];
		DisplayState.textRenderer.drawString(g, s2, 240 >> 1, 2 + DisplayState.textRenderer.getLineHeight() + 3, 1);
		final String s3 = new StringBuffer().append("20 ").append(DisplayState.strings[143]).append(" ")
				.append(DisplayState.strings[144]).toString();
		DisplayState.textRenderer.drawString(g, s3, 142, 241, 1);
		// The band shows unless browsing without a confirmed active profile; its text appears when
		// frameCounter % 10 is 6 to 9.
		if (!DisplayState.browsingScores || (DisplayState.confirmed && DisplayState.profileActive)) {
			fillPattern(2147483647);
			fillClipped(g, 0, 270, 240, 28);
			fillPattern(-1308622848);
			fillClipped(g, 0, 271, 240, 26);
			if (DisplayState.frameCounter % 10 > 5) {
				String s4 = null;
				if (DisplayState.browsingScores) {
					s4 = DisplayState.strings[319];
				} else {
					s4 = DisplayState.strings[140];
				}
				DisplayState.textRenderer.drawString(g, s4, 240 >> 1, 284, 3);
			}
		}
		DisplayState.textRenderer.setPalette(0);
		if (DisplayState.browsingScores) {
			drawSoftKeys(g, 46, 41);
		}
	}

	/**
	 * Commits the pending character when a second has passed since the press or the cursor is
	 * non-zero and the name is under seven characters; the seventh commit hides the cursor.
	 */
	private static void commitDigit() {
		if (DisplayState.insertPos > -1
				&& ((System.currentTimeMillis() - DisplayState.startTime > 1000L) || DisplayState.cursor != 0)
				&& DisplayState.playerName.length() != 7) {
			DisplayState.caretSlot = 0;
			DisplayState.caretTick = 0;
			DisplayState.playerName = new StringBuffer().append(DisplayState.playerName)
					.append(DisplayState.cursorChar).toString();
			DisplayState.cursorChar = ' ';
			++DisplayState.animTick;
			DisplayState.insertPos = -1;
			if (DisplayState.animTick > 6) {
				DisplayState.cursorHidden = true;
			}
			DisplayState.startTime = -1L;
		}
	}

	/**
	 * Reads the delete mask or a number key for name entry; delete on an empty name does nothing.
	 */
	private static void handleDigitInput() {
		if (isKeyHeld(32768, false)) {
			if (DisplayState.playerName.length() > 0) {
				DisplayState.cursorHidden = false;
				// A pending character is dropped instead of deleting; otherwise the last character
				// goes, and falling to two characters restarts the marquee at x 240.
				if (DisplayState.insertPos == -1) {
					DisplayState.playerName = DisplayState.playerName.substring(0, DisplayState.playerName.length() - 1);
					if (--DisplayState.animTick == 2) {
						DisplayState.marqueeX = 240;
					}
				}
				DisplayState.insertPos = -1;
				DisplayState.cursorChar = ' ';
				DisplayState.caretSlot = 0;
				DisplayState.caretTick = 0;
				return;
			}
		} else {
			final int digitKey = readDigitKey();
			if (DisplayState.cursorHidden || digitKey < 0) {
				return;
			}
			// Pressing another number key while one is pending commits the pending character and
			// starts a fresh cycle.
			if (DisplayState.insertPos != digitKey && DisplayState.insertPos > -1 && digitKey >= 0 && digitKey <= 9) {
				DisplayState.caretTick = 0;
				DisplayState.playerName = new StringBuffer().append(DisplayState.playerName)
						.append(DisplayState.cursorChar).toString();
				++DisplayState.animTick;
				DisplayState.caretSlot = 0;
				DisplayState.startTime = -1L;
			}
			if (DisplayState.playerName.length() >= 7) {
				DisplayState.insertPos = -1;
				DisplayState.cursorHidden = true;
				return;
			}
			if (digitKey >= 0 && digitKey <= 9) {
				DisplayState.insertPos = digitKey;
				DisplayState.startTime = System.currentTimeMillis();
				// caretTick 0 marks a new cycle: it takes the key's character count and zeroes
				// stateTimer.
				if (DisplayState.caretTick == 0) {
					DisplayState.caretTick = DisplayState.digitChars[digitKey].length;
					DisplayState.stateTimer = 0;
				}
				// A caretSlot beyond this key's characters falls back to its first character.
				try {
					DisplayState.cursorChar = DisplayState.digitChars[digitKey][DisplayState.caretSlot];
				} catch (Exception ex) {
					ex.toString();
					DisplayState.cursorChar = DisplayState.digitChars[digitKey][0];
				}
				// Wraps the slot, so a three-character key pressed four times shows slots 0, 1, 2,
				// 0.
				if (++DisplayState.caretSlot >= DisplayState.caretTick) {
					DisplayState.caretSlot = 0;
				}
			}
		}
	}

	// Returns the digit of the pressed number key, or -1 when none is pressed.
	private static int readDigitKey() {
		return isKeyHeld(1, false) ? 0
				: (isKeyHeld(2, false) ? 1
						: (isKeyHeld(4, false) ? 2
								: (isKeyHeld(8, false) ? 3
										: (isKeyHeld(16, false) ? 4
												: (isKeyHeld(32, false) ? 5
														: (isKeyHeld(64, false) ? 6
																: (isKeyHeld(128, false) ? 7
																		: (isKeyHeld(256, false) ? 8
																				: (isKeyHeld(512, false) ? 9 : -1)))))))));
	}
}
