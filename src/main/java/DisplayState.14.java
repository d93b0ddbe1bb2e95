/*
 * Runs a canvas screen with two linked flows over shared static state: a camera flow and a six-row
 * selection menu, plus a digit-entry matcher. paintLoading moves through setup stages, one per
 * frame, and enters dialogMode 1 (live preview). updateMenuState then goes to mode 3, where a
 * 60x60 window is moved over the frame, and to mode 2, which confirms the cut. The confirmed
 * pixels go into backBuffer, and configBytes[4] is set. handleSelectInput writes the palette
 * choices into configBytes[0..3], which paintSelectScreen reads back every frame. releaseCamera
 * must run whenever the camera flow is left.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class DisplayState extends Canvas implements Runnable {
	private static DisplayState instance;

	private static Display display;

	private static int cursor = 0;

	private static int hintCount = 0;

	private static SpriteSheet textRenderer = null;

	/**
	 * Read once, when the class is initialised, from the running MIDlet's descriptor.
	 */
	private static String appVersion = ((MIDlet) GloftAPOAL.midlet)
			.getAppProperty("MIDlet-Version");

	private static boolean paused = false;

	private static boolean hidden = false;

	private SpriteSheet backgroundSprite2 = null;

	private static SpriteAnimator bannerImage = null;

	private static SpriteSheet backgroundSprite3 = null;

	private static SpriteSheet boardImageAlt = null;

	private static SpriteAnimator boardTiles = null;

	private static SpriteAnimator boardTilesAlt = null;

	private static SpriteSheet barSprite = null;

	private static SpriteSheet femaleSecondSprite = null;

	private static SpriteSheet boardImage = null;

	private static SpriteSheet bodyListB = null;

	private static SpriteSheet titleBar = null;

	private static SpriteAnimator liAnimation = null;

	private static SpriteSheet cardSprite = null;

	private static SpriteAnimator leftArrow = null;

	private static SpriteAnimator rightArrow = null;

	private static SpriteAnimator topArrow = null;

	private static SpriteAnimator bottomArrow = null;

	private static SpriteSheet bannerPanel = null;

	public static int screenWidth;

	public static int screenHeight;

	private static SpriteSheet borderSprite = null;

	private static SpriteAnimator barAnim = null;

	private static int lastInput;

	private static int fadeAlpha;

	private static int cursorRow;

	/**
	 * Not assigned in the shown code; being final, it must be filled by a static initialiser.
	 */
	private static final int[][] cellRows;

	/**
	 * The three per-instance counters here are not read by the shown methods.
	 */
	private int menuIndex = 0;

	private int pendingRow = 0;

	private int pendingCol = 0;

	/**
	 * checkCheatCodes accesses thresholds and activeValues by the same index, so activeValues
	 * needs at least thresholds.length - 1 entries.
	 */
	private static int dialogType;

	private static int cheatSlot;

	private static int cheatMask;

	private static int actionTimer;

	private static int soundMode;

	private static int[] activeValues;

	/**
	 * A 60x60 ARGB image with scanlength 60, so 3600 entries; it is drawn only while
	 * configBytes[4] is 1.
	 */
	private static int[] backBuffer;

	private static int[] thresholds;

	/**
	 * checkCheatCodes sets this to 3 together with unlocked.
	 */
	private static int completedRows;

	private static int cursorRow2;

	private static int cursorCol;

	private static boolean unlocked;

	private static String[] strings;

	private static CameraCapture camera;

	private static boolean dialogClosing;

	private static Image maskImage;

	/**
	 * 0 means no camera dialog, 1 is live preview, 3 positions the crop window and 2 confirms the
	 * crop; updateMenuState switches on it.
	 */
	private static int dialogMode;

	/**
	 * Mode 1 accepts keys only once this is zero or below; paintLoading sets it back to 10 on
	 * entry.
	 */
	private int dialogTimeout = 10;

	/**
	 * Both offsets are zero or negative: the captured frame is drawn shifted by them, and they are
	 * subtracted to turn cursor coordinates into frame coordinates.
	 */
	private static int scrollOffsetX;

	private static int scrollOffsetY;

	private static int cursorX2;

	private static int cursorY;

	/**
	 * The 60x60 crop in progress; it is filled in mode 3 and copied into backBuffer only when mode
	 * 2 is confirmed.
	 */
	private static int[] bufferPixels;

	/**
	 * The highlighted menu row, 0 to 5. It wraps in both directions, and paintSelectScreen slides
	 * that row in.
	 */
	private static int colorIndex;

	private static int bodyIndex;

	private static int colorIndex2;

	private static int paintIndex;

	private static int wheelIndex;

	/**
	 * The current x of each of the six menu rows, animated by 10 pixels per paint.
	 */
	private int[] itemX = new int[6];
	private static final int[] itemIcons;
	private static final int[] itemLabelIds;
	/**
	 * Index 0 is bodyIndex, 1 is colorIndex2, 2 is paintIndex, 3 is wheelIndex, and 4 is 1 when a
	 * captured image is stored.
	 */
	private static byte[] configBytes;

	private static final int[] itemHintIds;

	private static final int[] bodyColorsA;

	private static final int[] bodyColorsB;

	private static final int[] paintColors;

	private static final int[] wheelColorsA;

	private static final int[] wheelColorsB;

	private static int cheatBuffer;

	/**
	 * After resetCheatBuffer this is 10000, so cheatBuffer keeps the last five digits; 0 turns
	 * digit entry off.
	 */
	private static int cheatModulus;

	private static boolean toggleA;

	private static boolean toggleB;

	private static boolean toggleC;

	private static boolean toggleD;

	private static boolean autoWin;

	/**
	 * Called once per update; each mode reads its own keys and may switch mode, screen or sound.
	 */
	private void updateMenuState() {
		switch (dialogMode) {
		case 1: {
			DisplayState ld = this;
			System.gc();
			if (ld.dialogTimeout <= 0) {
				if (isKeyHeld(49184, false)) {
					if (CameraCapture.captureSnapshot()) {
						if (CameraCapture.videoControl != null)
							CameraCapture.videoControl.setVisible(false);
						scrollOffsetX = 0;
						scrollOffsetY = 0;
						// The cursor starts at (90,100) on screens of at least 240x320. Otherwise
						// each axis that is too small is centred on its own, e.g. 176x208 gives
						// (88,104).
						if (screenWidth >= 240 && screenHeight >= 320) {
							cursorX2 = 90;
							cursorY = 100;
						} else {
							if (screenWidth < 240)
								cursorX2 = screenWidth >> 1;
							else
								cursorX2 = 90;
							if (screenHeight < 320)
								cursorY = screenHeight >> 1;
							else
								cursorY = 100;
						}
						dialogMode = 3;
						// The snapshot is held in CameraCapture.pixels, so the player can be freed
						// before mode 3.
						releaseCamera();
						break;
					}
				} else if (isKeyHeld(65536, false)) {
					if (CameraCapture.videoControl != null)
						CameraCapture.videoControl.setVisible(false);
					setScreen(44);
					releaseCamera();
					playSound(21);
				}
			}
			return;
		}
		case 2:
			System.gc();
			if (isKeyHeld(32768, false)) {
				releaseCamera();
				dialogClosing = true;
				setScreen(44);
				// The old buffers are dropped and memory is collected before the 3600-int
				// allocation, to keep peak heap low.
				if (bufferPixels != null) {
					backBuffer = null;
					CameraCapture.pixels = null;
					maskImage = null;
					System.gc();
					if (backBuffer == null)
						backBuffer = new int[3600];
					System.arraycopy(bufferPixels, 0, backBuffer, 0, 3600);
					// Marks the image as present, so the selection screen draws it and soft keys
					// offer removal.
					configBytes[4] = (byte) 1;
					syncScoreRecord(true);
				}
				playSound(20);
			} else if (isKeyHeld(65536, false)) {
				// Back from confirm returns to positioning with the window reset, the same as on
				// entering mode 3.
				scrollOffsetX = 0;
				scrollOffsetY = 0;
				if (screenWidth >= 240 && screenHeight >= 320) {
					cursorX2 = 90;
					cursorY = 100;
				} else {
					if (screenWidth < 240)
						cursorX2 = screenWidth >> 1;
					else
						cursorX2 = 90;
					if (screenHeight < 320)
						cursorY = screenHeight >> 1;
					else
						cursorY = 100;
				}
				dialogMode = 3;
				playSound(21);
			}
			return;
		case 3: {
			// The view is the frame size the crop index assumes: 240x320 portrait or 320x240
			// landscape, but the real screen size when either side is at most the portrait bound.
			int viewWidth = 240;
			int viewHeight = 320;
			if (screenWidth > screenHeight) {
				viewWidth = 320;
				viewHeight = 240;
			}
			if (screenWidth <= 240 || screenHeight <= 320) {
				viewWidth = screenWidth;
				viewHeight = screenHeight;
			}
			// Moving up steps the cursor by 2. Within 30 pixels of the top edge while scrolled,
			// the scroll is eased by 2 and the cursor held at 30.
			if (isKeyHeld(1028, true)) {
				cursorY -= 2;
				if (scrollOffsetY < 0) {
					if (cursorY <= 0 + 30) {
						scrollOffsetY += 2;
						cursorY = 0 + 30;
					}
				}
				if (cursorY <= 0)
					cursorY = 0;
				if (scrollOffsetY >= 0)
					scrollOffsetY = 0;
			} else if (isKeyHeld(2304, true)) {
				cursorY += 2;
				// With viewHeight 320, moving down past cursorY 130 (220-60-30) scrolls by 2, down
				// to the limit 220-320 = -100. A view of 220 or less never scrolls.
				if (scrollOffsetY + viewHeight > 220) {
					if (220 - cursorY - 60 <= 30) {
						scrollOffsetY -= 2;
						cursorY = 220 - 30 - 60;
					}
				}
				if (cursorY + 60 >= 220)
					cursorY = 220 - 60;
				if (scrollOffsetY + viewHeight <= 220)
					scrollOffsetY = 220 - viewHeight;
				if (viewHeight <= 220)
					scrollOffsetY = 0;
				// Keeps the 60-pixel window inside the visible part of the frame, whatever the
				// clamps above did.
				if (cursorY + 60 > scrollOffsetY + viewHeight)
					cursorY = scrollOffsetY + viewHeight - 60;
			} else if (isKeyHeld(4112, true)) {
				// The horizontal moves mirror the vertical ones against a 240-pixel width.
				cursorX2 -= 2;
				if (scrollOffsetX < 0) {
					if (cursorX2 <= 0 + 30) {
						scrollOffsetX += 2;
						cursorX2 = 0 + 30;
					}
				}
				if (cursorX2 <= 0)
					cursorX2 = 0;
				if (scrollOffsetX >= 0)
					scrollOffsetX = 0;
			} else if (isKeyHeld(8256, true)) {
				cursorX2 += 2;
				if (scrollOffsetX + viewWidth > 240) {
					if (240 - cursorX2 - 60 <= 30) {
						scrollOffsetX -= 2;
						cursorX2 = 240 - 30 - 60;
					}
				}
				if (cursorX2 + 60 >= 240)
					cursorX2 = 240 - 60;
				if (scrollOffsetX + viewWidth <= 240)
					scrollOffsetX = 240 - viewWidth;
				if (viewWidth <= 240)
					scrollOffsetX = 0;
				if (cursorX2 + 60 > scrollOffsetX + viewWidth)
					cursorX2 = scrollOffsetX + viewWidth - 60;
			}
			// Any exception, such as a null buffer or an index outside the frame, is swallowed,
			// and mode 2 is still entered with whatever was copied.
			if (isKeyHeld(49184, false)) {
				try {
					// Copy the 60x60 area under the cursor from the captured frame
					for (int row = 0; row < 60; row++) {
						for (int col = 0; col < 60; col++)
							bufferPixels[col + 60 * row] = CameraCapture.pixels[(cursorX2 - scrollOffsetX
									+ col + viewWidth
									* (cursorY - scrollOffsetY + row))];
					}
					int[] mask = new int[3600];
					maskImage.getRGB(mask, 0, 60, 0, 0, 60, 60);
					// Pixels under black mask pixels become fully transparent
					for (int row = 0; row < 60; row++) {
						for (int col = 0; col < 60; col++) {
							if (mask[60 * row + col] == -16777216)
								bufferPixels[60 * row + col] = 0xffffff & bufferPixels[60
										* row + col];
						}
					}
				} catch (Exception exception) {
					exception.toString();
				}
				dialogMode = 2;
				System.gc();
				playSound(20);
			}
			// Cancel from positioning leaves the camera flow completely, without saving.
			if (isKeyHeld(65536, false)) {
				dialogMode = 0;
				setScreen(43);
				playSound(20);
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Draws a waiting screen and runs one setup stage per call, with actionTimer as the stage
	 * counter; values above 3 do nothing.
	 */
	private void paintLoading(Graphics graphics) {
		fillBlack(graphics);
		// The animated wait message needs both sprites loaded; otherwise a progress bar is drawn.
		if (titleBar != null && liAnimation != null) {
			int palette = textRenderer.getPalette();
			textRenderer.setPalette(3);
			textRenderer.drawString(graphics, strings[17], 120, 117, 3);
			textRenderer.setPalette(palette);
			liAnimation.setAnim(0, 0);
			liAnimation.setPosition(120, 160);
			liAnimation.paint(graphics);
		} else
			drawProgressBar(graphics, 34);
		try {
			switch (actionTimer++) {
			default:
				break;
			case 0:
				// Audio is stopped and released before the camera is created, in a separate stage.
				stopMusic();
				releaseAudio();
				break;
			case 1:
				if (maskImage == null) {
					try {
						maskImage = Image.createImage("/mask");
					} catch (Exception exception) {
						// On failure actionTimer has already moved on, so the next frame runs
						// stage 2, and stage 3 then sees the null mask and gives up.
						return;
					}
				}
				break;
			case 2:
				if (camera == null)
					camera = new CameraCapture(instance);
				break;
			case 3:
				// Both resources are needed; either missing sends the player to screen 7 and drops
				// the partial state.
				if (maskImage != null && camera != null) {
					dialogTimeout = 10;
					if (CameraCapture.videoControl != null)
						CameraCapture.videoControl.setVisible(true);
					dialogClosing = true;
					dialogMode = 1;
				} else {
					setScreen(7);
					maskImage = null;
					releaseCamera();
				}
				break;
			}
		} catch (Exception exception) {
			exception.toString();
			setScreen(7);
			maskImage = null;
			releaseCamera();
		}
	}

	/**
	 * Clears the shared videoControl first, so no later code makes the preview visible on a player
	 * being torn down.
	 */
	public static void releaseCamera() {
		try {
			if (camera == null)
				return;
			CameraCapture.videoControl = null;
			camera.player.stop();
			camera.player.close();
			camera.player = null;
			camera = null;
		} catch (Exception exception) {
			// If stop fails, the player is still closed and the references are dropped.
			if (camera.player != null)
				camera.player.close();
			camera.player = null;
			camera = null;
		}
		System.gc();
	}

	/**
	 * Reloads the four edit indices from configBytes, so switching rows always starts from the
	 * stored values.
	 */
	private static void loadSelection() {
		bodyIndex = configBytes[0];
		colorIndex2 = configBytes[1];
		paintIndex = configBytes[2];
		wheelIndex = configBytes[3];
	}

	/**
	 * Up and down change rows; confirm on rows 0 to 3 jumps to the next row and returns at once,
	 * so the row's own edit does not run that frame.
	 */
	private void handleSelectInput() {
		if (isKeyHeld(1028, false)) {
			colorIndex--;
			if (colorIndex < 0)
				colorIndex = 5;
			loadSelection();
			playSound(19);
		} else if (isKeyHeld(2304, false)) {
			colorIndex++;
			if (colorIndex >= 6)
				colorIndex = 0;
			loadSelection();
			playSound(19);
		} else if (isKeyHeld(49184, false)) {
			switch (colorIndex) {
			case 0:
			case 1:
			case 2:
			case 3:
				colorIndex++;
				if (colorIndex >= 6)
					colorIndex = 0;
				loadSelection();
				playSound(20);
				return;
			case 5:
				pushState(44, 331);
				playSound(20);
				break;
			}
		} else if (isKeyHeld(65536, false))
			setScreen(29);
		// The highlighted row's value is written back to configBytes on every call, even when no
		// key moved it.
		switch (colorIndex) {
		case 0:
			if (isKeyHeld(4112, false)) {
				colorIndex2--;
				// Both branches wrap to the same range, 0 to 2.
				if (colorIndex2 < 0) {
					if (soundMode == 1)
						colorIndex2 = 2;
					else
						colorIndex2 = 2;
				}
				playSound(19);
			} else if (isKeyHeld(8256, false)) {
				colorIndex2++;
				if (soundMode == 1) {
					if (colorIndex2 >= 3)
						colorIndex2 = 0;
				} else if (colorIndex2 >= 3)
					colorIndex2 = 0;
				playSound(19);
			}
			configBytes[1] = (byte) colorIndex2;
			break;
		case 1:
			if (isKeyHeld(4112, false)) {
				paintIndex--;
				// paintIndex wraps within barSprite's palette count, e.g. a count of 4 cycles
				// 0,1,2,3,0.
				if (paintIndex < 0)
					paintIndex = barSprite.getPaletteCount() - 1;
				playSound(19);
			} else if (isKeyHeld(8256, false)) {
				paintIndex++;
				if (paintIndex >= barSprite.getPaletteCount())
					paintIndex = 0;
				playSound(19);
			}
			configBytes[2] = (byte) paintIndex;
			break;
		case 2:
			if (isKeyHeld(4112, false)) {
				wheelIndex--;
				// soundMode picks which sprite set bounds the index, so the range depends on it.
				if (soundMode == 1) {
					if (wheelIndex < 0)
						wheelIndex = backgroundSprite3.getPaletteCount() - 1;
				} else if (wheelIndex < 0)
					wheelIndex = boardImageAlt.getPaletteCount() - 1;
				playSound(19);
			} else if (isKeyHeld(8256, false)) {
				wheelIndex++;
				if (soundMode == 1) {
					if (wheelIndex >= backgroundSprite3.getPaletteCount())
						wheelIndex = 0;
				} else if (wheelIndex >= boardImageAlt.getPaletteCount())
					wheelIndex = 0;
				playSound(19);
			}
			configBytes[3] = (byte) wheelIndex;
			break;
		case 3:
			if (isKeyHeld(4112, false)) {
				bodyIndex--;
				if (soundMode == 1) {
					if (bodyIndex < 0)
						bodyIndex = boardImage.getPaletteCount() - 1;
				} else if (bodyIndex < 0)
					bodyIndex = bodyListB.getPaletteCount() - 1;
				playSound(19);
			} else if (isKeyHeld(8256, false)) {
				bodyIndex++;
				if (soundMode == 1) {
					if (bodyIndex >= boardImage.getPaletteCount())
						bodyIndex = 0;
				} else if (bodyIndex >= bodyListB.getPaletteCount())
					bodyIndex = 0;
				playSound(19);
			}
			configBytes[0] = (byte) bodyIndex;
			break;
		case 4:
			if (isKeyHeld(16416, false)) {
				pushState(44, 533);
				playSound(20);
			} else if (isKeyHeld(32768, false)) {
				// Removes the stored image only by clearing its flag; backBuffer itself is kept.
				if (configBytes[4] == 1) {
					configBytes[4] = (byte) 0;
					playSound(20);
				}
			}
			break;
		}
	}

	/**
	 * Draws the preview, the sliding menu, a bottom panel for the highlighted row and the soft
	 * keys, all from configBytes and the row state.
	 */
	private void paintSelectScreen(Graphics graphics) {
		Graphics screen = graphics;
		drawBackground(graphics);
		int arrowSize = cardSprite
				.getModuleHeight(cardSprite.getFrameModule(9, 0));
		if (soundMode == 1) {
			backgroundSprite3.setPalette(configBytes[3]);
			boardTiles.setPosition(-35, -30);
			boardTiles.paint(graphics);
			backgroundSprite3.paintFrame(graphics, 1, 0, -35, -30, 0, 0, 0);
			// Drawn between the base frame and the body layer, so the body draws over it.
			if (configBytes[4] == 1 && backBuffer != null)
				graphics.drawRGB(backBuffer, 0, 60, 53, 61, 60, 60, true);
			boardImage.setPalette(configBytes[0]);
			boardImage.paintFrame(graphics, 0, 0, -35, -30, 0, 0, 0);
			barSprite.setPalette(configBytes[2]);
			// With an image shown and colorIndex2 0, frame 9 is drawn; otherwise frame
			// colorIndex2*3.
			if (configBytes[4] == 1 && backBuffer != null
					&& configBytes[1] == 0)
				barSprite.paintFrame(graphics, 9, 0, -35, -30, 0, 0, 0);
			else
				barSprite.paintFrame(graphics, 0 + configBytes[1] * 3, 0, -35,
						-30, 0, 0, 0);
		} else {
			boardImageAlt.setPalette(configBytes[3]);
			boardTilesAlt.setPosition(-35, -30);
			boardTilesAlt.paint(graphics);
			boardImageAlt.paintFrame(graphics, 1, 0, -35, -30, 0, 0, 0);
			if (configBytes[4] == 1 && backBuffer != null)
				graphics.drawRGB(backBuffer, 0, 60, 49, 77, 60, 60, true);
			bodyListB.setPalette(configBytes[0]);
			bodyListB.paintFrame(graphics, 0, 0, -35, -30, 0, 0, 0);
			femaleSecondSprite.setPalette(configBytes[2]);
			femaleSecondSprite.paintFrame(graphics, 0 + configBytes[1], 0, -35,
					-30, 0, 0, 0);
		}
		Graphics menuGraphics = graphics;
		DisplayState ld = this;
		int topArrowHeight = cardSprite
				.getModuleHeight(cardSprite.getFrameModule(11, 0));
		int itemHeight = cardSprite
				.getModuleHeight(cardSprite.getFrameModule(4, 0));
		int itemWidth = cardSprite
				.getModuleWidth(cardSprite.getFrameModule(4, 0));
		// Menu items slide in when selected and back out otherwise
		for (int item = 0; item < 6; item++) {
			// Rows are spaced itemHeight+3 apart, starting at y 25.
			int itemY = 25 + (itemHeight + 3) * item;
			cardSprite
					.paintFrame(menuGraphics, itemIcons[item], 0,
							ld.itemX[item], itemY, 0, 0, 0);
			textRenderer.drawString(menuGraphics, strings[itemLabelIds[item]],
					-(itemWidth >> 1) + ld.itemX[item] + 40 - 10, itemY
							+ (itemHeight >> 1), 6);
			if (item == colorIndex) {
				menuGraphics.setColor(16777215);
				menuGraphics.drawRect(-(itemWidth >> 1) + ld.itemX[item], itemY,
						itemWidth, itemHeight);
				// The highlighted row moves left 10 pixels per frame until it reaches x 220. The
				// others move right to the rest x, 240+itemWidth/2-30, e.g. 260 for itemWidth 100.
				ld.itemX[item] -= 10;
				if (ld.itemX[item] < 220)
					ld.itemX[item] = 220;
			} else {
				ld.itemX[item] += 10;
				if (ld.itemX[item] > 240 + (itemWidth >> 1) - 40 + 10)
					ld.itemX[item] = 240 + (itemWidth >> 1) - 40 + 10;
			}
		}
		topArrow.setAnim(11, 0);
		topArrow.setPosition(200, 25 - topArrowHeight - 5);
		topArrow.paint(menuGraphics);
		bottomArrow.setAnim(12, 0);
		bottomArrow.setPosition(200, 25 + (25 + (itemHeight + 3) * 5) + 5);
		bottomArrow.paint(menuGraphics);
		fillPattern(Integer.MAX_VALUE);
		// The 50-pixel panel below y 240 is filled, then covered in black leaving a 1-pixel edge.
		fillClipped(graphics, 0, 240, 240, 50);
		graphics.setColor(0);
		graphics.fillRect(0, 241, 240, 48);
		textRenderer.setPalette(3);
		switch (colorIndex) {
		case 0:
			textRenderer.drawString(graphics, strings[321], 60, 265, 3);
			textRenderer.drawString(graphics, new StringBuffer().append("").append(
					colorIndex2 + 1).toString(), 180, 265, 3);
			leftArrow.setAnim(9, 0);
			leftArrow.setPosition(170 - arrowSize, 265);
			leftArrow.paint(graphics);
			rightArrow.setAnim(10, 0);
			rightArrow.setPosition(195, 265);
			rightArrow.paint(graphics);
			textRenderer.drawString(graphics, strings[itemHintIds[colorIndex]], 120, 298,
					3);
			break;
		case 1: {
			int count = barSprite.getPaletteCount();
			int[] colors = paintColors;
			// The shift binds after the subtraction, so slots of width 40 with 16-pixel gaps are
			// centred. For count 4: (240-208)>>1 = 16, giving x 16, 72, 128 and 184.
			int startX = 240
					- (count * 40 + (count - 1 << 4)) >> 1;
			for (int slot = 0; slot < count; slot++) {
				int slotX = startX + slot * 56;
				graphics.setColor(colors[slot]);
				graphics.fillRect(slotX, 245, 40, 40);
				graphics.setColor(16777215);
				graphics.drawRect(slotX, 245, 40, 40);
				if (slot == paintIndex)
					drawHighlight(graphics, slotX, 245, 40, 40);
			}
			leftArrow.setAnim(9, 0);
			leftArrow.setPosition(startX - arrowSize, 265);
			leftArrow.paint(graphics);
			rightArrow.setAnim(10, 0);
			// With count 4 and startX 16 the right arrow sits at 16+224-11 = 229.
			rightArrow.setPosition(startX + count * 56 - 16 + 5, 265);
			rightArrow.paint(graphics);
			textRenderer.drawString(graphics, strings[itemHintIds[colorIndex]], 120, 298,
					3);
			break;
		}
		case 2: {
			int first = 0;
			int count;
			int[] colors;
			if (soundMode == 1) {
				count = backgroundSprite3.getPaletteCount();
				colors = wheelColorsA;
			} else {
				count = boardImageAlt.getPaletteCount();
				colors = wheelColorsB;
			}
			int startX = 240
					- (count * 40 + (count - 1 << 4)) >> 1;
			for (int slot = 0; slot < count; slot++) {
				int slotX = startX + slot * 56;
				graphics.setColor(colors[slot]);
				graphics.fillRect(slotX, 245, 40, 40);
				graphics.setColor(16777215);
				graphics.drawRect(slotX, 245, 40, 40);
				if (slot == wheelIndex)
					drawHighlight(graphics, slotX, 245, 40, 40);
			}
			leftArrow.setAnim(9, 0);
			leftArrow.setPosition(startX - arrowSize, 265);
			leftArrow.paint(graphics);
			rightArrow.setAnim(10, 0);
			rightArrow.setPosition(startX + count * 56 - 16 + 5, 265);
			rightArrow.paint(graphics);
			textRenderer.drawString(graphics, strings[itemHintIds[colorIndex]], 120, 298,
					3);
			break;
		}
		case 3: {
			int first = 0;
			int count;
			int[] colors;
			if (soundMode == 1) {
				count = boardImage.getPaletteCount();
				colors = bodyColorsA;
			} else {
				count = bodyListB.getPaletteCount();
				colors = bodyColorsB;
			}
			int startX = 240
					- (count * 40 + (count - 1 << 4)) >> 1;
			for (int slot = 0; slot < count; slot++) {
				int slotX = startX + slot * 56;
				graphics.setColor(colors[slot]);
				graphics.fillRect(slotX, 245, 40, 40);
				graphics.setColor(16777215);
				graphics.drawRect(slotX, 245, 40, 40);
				if (slot == bodyIndex)
					drawHighlight(graphics, slotX, 245, 40, 40);
			}
			leftArrow.setAnim(9, 0);
			leftArrow.setPosition(startX - arrowSize, 265);
			leftArrow.paint(graphics);
			rightArrow.setAnim(10, 0);
			rightArrow.setPosition(startX + count * 56 - 16 + 5, 265);
			rightArrow.paint(graphics);
			textRenderer.drawString(graphics, strings[itemHintIds[colorIndex]], 120, 298,
					3);
			break;
		}
		case 4: {
			String string = textRenderer.wrapText(strings[332], 220);
			textRenderer.drawWrapped(graphics, string, 120,
					265 + (textRenderer.getLineHeight() >> 1), 3);
			textRenderer.drawString(graphics, strings[itemHintIds[colorIndex]], 120, 298,
					3);
			break;
		}
		case 5:
			textRenderer.drawString(graphics, strings[itemHintIds[colorIndex]], 120, 265,
					3);
			break;
		}
		textRenderer.setPalette(3);
		// The left soft key depends on the row and, on row 4, on whether an image is stored.
		if (colorIndex == 4) {
			if (configBytes[4] == 1)
				drawSoftKeys(graphics, 334, 41);
			else
				drawSoftKeys(graphics, 46, 41);
		} else
			drawSoftKeys(graphics, 40, 41);
		textRenderer.setPalette(0);
	}

	/**
	 * Starts the menu with row 0 already slid in and the others at rest, then reloads the records.
	 * The score record is reloaded only when an image is flagged.
	 */
	private void resetSelection() {
		colorIndex = 0;
		int itemWidth = cardSprite
				.getModuleWidth(cardSprite.getFrameModule(4, 0));
		for (int item = 0; item < 6; item++) {
			if (item == colorIndex)
				itemX[item] = 220;
			else
				itemX[item] = 240 + (itemWidth >> 1) - 40 + 10;
		}
		syncSaveRecord(false);
		if (configBytes[4] == 1)
			syncScoreRecord(false);
		loadSelection();
	}

	// Centres the highlight on the slot; its row is always at y 265.
	private static void drawHighlight(Graphics graphics, int x, int y, int w,
			int h) {
		int borderWidth = borderSprite
				.getModuleWidth(borderSprite.getFrameModule(0, 0));
		int borderHeight = borderSprite
				.getModuleHeight(borderSprite.getFrameModule(0, 0));
		// Horizontally the animation is centred on x+20, the middle of a 40-wide slot.
		barAnim.setPosition(20 + x - (borderWidth >> 1), 265 - (borderHeight >> 1) + 4);
		barAnim.paint(graphics);
	}

	private static void resetCheatBuffer() {
		cheatBuffer = 0;
		cheatModulus = 1;
		// Four passes give 10^4.
		for (int i = 1; i < 5; i++)
			cheatModulus *= 10;
	}

	// Typed digits build a number that is matched against the cheat codes on confirm.
	private static void checkCheatCodes() {
		if (cheatModulus == 0)
			return;
		// Each digit key is tested on its own, so keys held together push digits in order from 0
		// to 9.
		if (isKeyHeld(1, false))
			pushCheatDigit(0);
		if (isKeyHeld(2, false))
			pushCheatDigit(1);
		if (isKeyHeld(4, false))
			pushCheatDigit(2);
		if (isKeyHeld(8, false))
			pushCheatDigit(3);
		if (isKeyHeld(16, false))
			pushCheatDigit(4);
		if (isKeyHeld(32, false))
			pushCheatDigit(5);
		if (isKeyHeld(64, false))
			pushCheatDigit(6);
		if (isKeyHeld(128, false))
			pushCheatDigit(7);
		if (isKeyHeld(256, false))
			pushCheatDigit(8);
		if (isKeyHeld(512, false))
			pushCheatDigit(9);
		if (isKeyHeld(262144, false)) {
			// A value with no match leaves the buffer unchanged, so later digits keep shifting
			// into it.
			switch (cheatBuffer) {
			default:
				break;
			case 77997:
				toggleA = !toggleA;
				if (toggleA)
					toggleC = false;
				cheatBuffer = 0;
				break;
			case 77999:
				toggleB = !toggleB;
				if (toggleB)
					toggleC = false;
				cheatBuffer = 0;
				break;
			case 99779:
				// toggleC excludes toggleA and toggleB, and turning either of them on clears
				// toggleC.
				toggleC = !toggleC;
				if (toggleC) {
					toggleB = false;
					toggleA = false;
				}
				cheatBuffer = 0;
				break;
			case 33777:
				autoWin = !autoWin;
				cheatBuffer = 0;
				break;
			case 99999:
				toggleD = !toggleD;
				cheatBuffer = 0;
				break;
			case 79797:
				completedRows = 3;
				unlocked = true;
				cheatBuffer = 0;
				break;
			case 79799:
				completedRows = 3;
				unlocked = true;
				// Copies every threshold except the last into activeValues, then saves the record.
				for (int i = 0; i < thresholds.length - 1; i++)
					activeValues[i] = thresholds[i];
				syncSaveRecord(true);
				cursorRow2 = 3;
				cursorCol = 4;
				cheatBuffer = 0;
				break;
			}
		}
	}

	private static void pushCheatDigit(int i) {
		// Keeps the last four digits and appends the new one. For example, 12345 followed by 6
		// gives 2345*10+6 = 23456.
		cheatBuffer %= cheatModulus;
		cheatBuffer = cheatBuffer * 10 + i;
	}
}
