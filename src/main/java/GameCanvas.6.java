import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable
{
	public static short[][] frameTable;
	public static boolean resourcesLoaded = false;
	public static short[][] spriteTable = new short[142][];
	public static boolean[] spriteFlags;
	public static Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
	public static Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
	public static int menuOffset;
	public static int focusIndex = -1;
	public static Graphics backBuffer = null;
	public static int frameTick;
	public static int lastActivityTime;
	public static boolean muted;
	public static int[] scrollPositions = new int[4];
	public static boolean easierMode;
	public static boolean screenShake;
	public static boolean autoPlay = true;
	public static boolean[] buttonStates = new boolean[20];
	public static boolean gamepadActive;
	public static Graphics graphics;
	public static DataOutputStream saveStream;
	public static ByteArrayInputStream loadStream;
	public static boolean drawingBuffer;
	public static boolean loadScreenShowing;
	public static int[] laneValues = new int[6];
	public static int screenType;
	public static int menuSelection;
	public static int menuScroll;
	public static int pendingX;
	public static int playerCount;
	public static int pendingY;
	public static boolean scrollingActive;
	public static int skipStartup;
	public static int colorFlashTimer;
	public static boolean flushRequested;
	public static int frameDelta;
	public static int screenState;
	public static int mode;
	public static int backdropVariant;
	public static Competitor[] animations;
	public static byte[] saveData;
	public static int[] lastBlock;
	public static int[] minHeights;
	public static int stateTimer;
	public static int bestDistance;
	public static boolean isLevelDone;
	public static int phase;
	public static int gearMode;
	public static int stepCount;
	public static int trackWidth;
	public static String title;
	public static short[] sineTable;
	public static boolean flipped;
	public static boolean soundPending;
	public static int elapsedTicks;
	public static int needleOffsetX;
	public static int gearIndicatorY;
	public static int gear3Active;
	public static int gearOffset;
	public static int gear2Offset;
	public static int gearSpeedY;
	public static int gear1Active;
	public static int gear1Offset;
	public static int gear2Offset2;
	public static int gear2Y;
	public static int gear3Y;
	public static int rotorX;
	public static int rotorY;
	public static int centerX;
	public static int centerY;
	public static int bobOffset;
	public static int[] horizonPoints;
	public static int[] bridgeData;
	public static int roundCounter;
	public static int seedOffset;
	public static int cameraX;
	public static int horizonTilt;
	public static int cameraY;
	public static int cameraAngle;
	public static int screenX;
	public static int screenY;
	public static int distanceUnit;
	public static int phaseTime;
	public static int statusTimer;
	public static int distance;
	public static boolean boostActive;
	public static boolean finishReady;
	public static int renderCounter;
	public static boolean launchReady;
	public static int burstLevel;

	public static final void drawGauge(int slotIndex) {
		int width = (phaseTime - hashSeed(seedOffset) % 1000);
		if (width < 0) width = 0;
		// The progress is kept within 0..2300, the same span passed to interpolateAngle; a
		// negative burstLevel counts as 0.
		if (width > 2300) width = 2300;
		int diameter = (burstLevel < 0 ? 0 : burstLevel) * 3276;
		diameter = interpolateAngle(0, diameter, width, 2300) >> 8;
		drawSegment(0, 64 + diameter, 64 - diameter, slotIndex, 360);
	}

	public static final void drawGaugeBox(int x, int y, int width, int height) {
		drawSegment(0, x, y, width, height);
	}

	public static final void drawStripes(int x, int width) {
		// Three one-pixel rows, each 2 × half wide, start 4, 3 and 2 halves left of the right end.
		// Example: width 10 starts rows at x - 17, x - 12 and x - 7.
		int kineticStrength = width >> 1;
		graphics.setColor(6067200);
		if (mode == 1) {
			graphics.setColor(6924544);
		}
		graphics.fillRect(x + width - (kineticStrength << 2) - 7, 94, kineticStrength << 1, 1);
		graphics.fillRect(x + width - kineticStrength * 3 - 7, 95, kineticStrength << 1, 1);
		graphics.fillRect(x + width - (kineticStrength << 1) - 7, 96, kineticStrength << 1, 1);
	}

	public static final void drawSkyAndRain(int beatOffset, int elapsed, int angle) {
		int temp = elapsed;
		int timeTemp = (elapsed >> 8) + 64;
		int aboveGround = 0;
		int horizonBlend = 0;
		int horizontalSpacing = 0;
		// Below 256 the first colour pair blends by timeTemp; after that the second pair blends,
		// with the factor capped at 256.
		if (timeTemp < 256) {
			int color1 = (gearMode == 4 && mode == 1 ? 4849777 : 3257599);
			int color2 = (gearMode == 4 && mode == 1 ? 2098074 : 1156335);
			horizonBlend = color1;
			aboveGround = color2;
			horizontalSpacing = timeTemp;
		} else {
			horizonBlend = (gearMode == 4 && mode == 1 ? 2098074 : 1156335);
			aboveGround = (gearMode == 4 && mode == 1 ? 1580 : 1328);
			horizontalSpacing = timeTemp - 256;
			if (horizontalSpacing > 256) horizontalSpacing = 256;
		}
		int color = blendColor(horizonBlend, aboveGround, horizontalSpacing);
		graphics.setColor(color);
		graphics.fillRect(0, 0, 128, 128);
		int globalAmountX = sineTable[(angle + 180) % 360] * 16 >> 14;
		int globalAmountY = sineTable[(angle + 90) % 360] * 16 >> 14;
		// Rain is drawn only when the streak offset exceeds 4 px in combined x and y.
		if (absoluteValue(globalAmountX) + absoluteValue(globalAmountY) > 4) {
			if (gearMode == 4 && mode == 1) { graphics.setColor(5609919); }
			else { graphics.setColor(9820671); }
			for (int p = 0; p < 10; ++p)
			{
				// The +360 before the second modulo keeps the offset in 0..359 even for negative
				// inputs.
				int posX1 = ((-beatOffset % 360 + 360) % 360 + hashSeed(p)) % 168 - 20;
				int posY1 = (((temp >> 7) % 360 + 360) % 360 + hashSeed(p + 10)) % 168 - 20;
				graphics.drawLine(posX1, posY1, posX1 - globalAmountX, posY1 - globalAmountY);
			}
		}
	}

	public static final void drawMarkerLines(int x, int topColor, int bottomColor) {
		graphics.setColor(topColor);
		graphics.drawLine(x, 48, x + 16, 64);
		graphics.setColor(bottomColor);
		graphics.drawLine(x + 16, 64, x + 128, 176);
	}

	public static final int valueToX(int mapped, int pageIndex, boolean offsetAdd) {
		if (offsetAdd) {
			// Mirrors the value within the current 500-unit page. Example: pageIndex 1250 and
			// mapped 0 give 1500, so x = 250 × 192 / 500 + 16 = 112; mapped 500 gives 1000 and x =
			// -80.
			mapped = pageIndex - pageIndex % 500 - mapped + 500;
		}
		// 500 units span 192 pixels, shifted right by 16.
		return (mapped - pageIndex) * 192 / 500 + 16;
	}

	public static final void drawScoreboard(int speedMultiplier) {
		graphics.setColor(11875640);
		graphics.fillRect(0, 0, 128, 32);
		graphics.setColor(8421504);
		graphics.fillRect(0, 0, 128, 16);
		graphics.setColor(6924544);
		if (gearMode == 4 && mode == 1) { graphics.setColor(5224239); }
		graphics.fillRect(0, 32, 128, 32);
		graphics.setColor(8901888);
		if (gearMode == 4 && mode == 1) { graphics.setColor(7395152); }
		graphics.fillRect(0, 64, 128, 65);
		graphics.setColor(13028054);
		graphics.fillRect(0, 20, 128, 1);
		graphics.fillRect(0, 28, 128, 1);
		drawButton(valueToX(0, speedMultiplier, true), 24, true);
		drawButton(valueToX(500, speedMultiplier, true), 24, true);
		int aboveGround = 0;
		int saved = aboveGround = valueToX(0, speedMultiplier, true) - 1;
		int horizonBlend = aboveGround + 1;
		drawMarkerLines(saved, 13028054, 16777215);
		drawMarkerLines(horizonBlend++, 13028054, 16777215);
		drawMarkerLines(horizonBlend, 13028054, 16777215);
		int horizontalSpacing = 0;
		int aboveGround7 = horizontalSpacing = valueToX(500, speedMultiplier, true) - 1;
		int aboveGround2 = horizontalSpacing + 1;
		drawMarkerLines(aboveGround7, 13028054, 16777215);
		drawMarkerLines(aboveGround2++, 13028054, 16777215);
		drawMarkerLines(aboveGround2, 13028054, 16777215);
		// Signs mark every 500. Example: speedMultiplier 2340 gives 23 hundreds, remainder 3, so
		// the next sign reads 2 and 5 and the previous one reads 2 and 0.
		int aboveGround3 = speedMultiplier / 100;
		int aboveGround4 = aboveGround3 % 5;
		if (aboveGround3 < 96) {
			int aboveGround5 = (aboveGround3 - aboveGround4 + 5) / 10;
			int blend = (aboveGround3 - aboveGround4 + 5) % 10;
			int aboveGround6 = valueToX(0, speedMultiplier, true);
			// two distance signs: the next mark first, then the previous one
			for (int i4 = 0; i4 < 2; i4++)
			{
				drawImage(89, aboveGround6, 47, 33, 0);
				drawImage(90 + aboveGround5, aboveGround6, 37, 40, 0);
				drawImage(90 + blend, aboveGround6, 37, 36, 0);
				aboveGround5 = (aboveGround3 - aboveGround4) / 10;
				blend = (aboveGround3 - aboveGround4) % 10;
				aboveGround6 = valueToX(500, speedMultiplier, true);
			}
		}
		int aboveGround8 = stepCount;
		// With trackWidth > 0 all six are drawn, so animations and minHeights need at least six
		// entries.
		if (trackWidth > 0) { aboveGround8 = 6; }
		else if (boostActive) { aboveGround8 = stepCount + 1; }
		for (int j = 0; j < aboveGround8; j++)
		{
			int aboveGround9 = animations[j].result;
			// Results are raised to at least minHeights[j] for competitors up to the current one
			// while players are still jumping, and afterwards only for those already done (or the
			// current one while boostActive).
			if (j <= stepCount && stepCount < playerCount || (j < stepCount || j == stepCount && boostActive) && stepCount >= playerCount)
			{
				if (aboveGround9 < minHeights[j]) { aboveGround9 = minHeights[j]; }
			}
			if (mode != 3 || screenState != 4)
			{
				int aboveGround10 = valueToX(aboveGround9, speedMultiplier, false);
				graphics.setColor(16777215);
				// The pole grows 3 px per index so the flags do not overlap.
				graphics.drawLine(aboveGround10, 48, aboveGround10, 48 - (12 + j * 3));
				drawImage(14 + animations[j].flagIndex, aboveGround10 + 1, 48 - (12 + j * 3), 20, 0);
				drawMarkerLines(aboveGround10, 8901888, 12839552);
			}
		}
		drawMarkerLines(valueToX(bestDistance, speedMultiplier, false), 11875640, 15352643);
		graphics.setColor(13028054);
		// Drawn last so this band covers the marker-line starts at rows 48..50.
		graphics.fillRect(0, 48, 128, 3);
	}

	public static final void drawTooltip() {
		graphics.setColor(16777215);
		graphics.fillRect(45, 74, 66, 34);
		graphics.setColor(0);
		graphics.drawRect(45, 74, 66, 34);
		drawImage(126, 56, 107, 20, 0);
	}

	public static final void drawStatusIcons() {
		// No icons are drawn until distanceUnit passes 50.
		if (distanceUnit <= 50) {
			return;
		}
		if (burstLevel >= 0) {
			drawImage(123, 0, 128, 36, 0);
			drawTooltip();
			for (int i = 0; i < 5; i++) {
				if (i < burstLevel) {
					// Jitter grows with the pip index, at least 1 px. Example: i = 4 gives 6, so
					// shake lies in -6..5.
					int shakeOffset = i * 8 / 5;
					if (shakeOffset < 1) shakeOffset = 1;
					int shake = nextPositiveRandom() % (shakeOffset * 2) - shakeOffset;
					drawImage(125, 45 + 11 * i + 5, 82 + shake, 20, 0);
				} else {
					drawImage(124, 45 + 11 * i + 5, 82, 20, 0);
				}
			}
		} else if (launchReady) {
			drawImage(122, 0, 128, 36, 0);
			drawTooltip();
			graphics.setColor(0);
			drawImage(129, 78, 91, 3, 0);
		} else {
			drawImage(122, 0, 128, 36, 0);
		}
	}

	public static final int valueToPos(int speedMultiplier) {
		int speed;
		if (speedMultiplier < 8200)
		{
			// Piecewise scale: 4000..8200 maps to 0..200, and above 8200 each 474 adds 50.
			// Example: 6100 gives 100 and 8674 gives 250; inputs below 4000 go negative.
			speed = (speedMultiplier - 4000) * 200 / (8200 - 4000);
		}
		else
		{
			speed = 200 + (speedMultiplier - 8200) * 50 / 474;
		}
		return speed;
	}

	public static final int posToValue(int pos) {
		// Inverse of valueToPos plus jitter within one step, so the value maps back to the same
		// pos. Example: pos 100 gives 6100..6120.
		if (pos >= 200) { return ((pos - 200) * 474 + nextPositiveRandom() % 474) / 50 + 8200; }
		return (pos * (8200 - 4000) + nextPositiveRandom() % (8200 - 4000)) / 200 + 4000;
	}

	/**
	 * Draws eight linked segments (i = 0..7), each 6 px long or 4 px when swirl is set, bending by
	 * a growing step; only the last one gets the arrowhead.
	 */
	public static final void drawRotatingShape(int i, int startX, int startY, int curAngle, int angle, int acceleration, boolean swirl) {
		graphics.setColor(0);
		int relx = 6;
		if (swirl) {
			relx = 4;
		}
		int endX = sineTable[((curAngle >> 8) + 90) % 360] * relx >> 14;
		int endY = sineTable[(curAngle >> 8) % 360] * relx >> 14;
		graphics.drawLine(startX, startY, startX + endX, startY + endY);
		if (i <= 6)
		{
			angle += acceleration;
			// Angles here are in 1/256 degree, so 92160 is 360 × 256; adding 92160 before the
			// second modulo keeps a negative sum in 0..92159.
			curAngle = ((curAngle + angle) % 92160 + 92160) % 92160;
			drawRotatingShape(i + 1, startX + endX, startY + endY, curAngle, angle, acceleration, swirl);
			return;
		}
		int mouthXHori = sineTable[((curAngle >> 8) + 135) % 360] * 6 >> 14;
		int mouthYHori = sineTable[((curAngle >> 8) + 45) % 360] * 6 >> 14;
		int [] mouthX = new int[2];
		int [] mouthY = new int[2];
		mouthX[0] = mouthXHori;
		mouthY[0] = mouthYHori;
		mouthXHori = sineTable[((curAngle >> 8) + 45) % 360] * 6 >> 14;
		mouthYHori = sineTable[((curAngle >> 8) + 315) % 360] * 6 >> 14;
		mouthX[1] = mouthXHori;
		mouthY[1] = mouthYHori;
		graphics.drawLine(startX + endX, startY + endY, startX + endX + mouthX[0], startY + endY + mouthY[0]);
		graphics.drawLine(startX + endX, startY + endY, startX + endX + mouthX[1], startY + endY + mouthY[1]);
		graphics.drawLine(startX + endX + mouthX[0], startY + endY + mouthY[0], startX + endX + mouthX[1], startY + endY + mouthY[1]);
		if (swirl) return;
		graphics.drawLine(startX + endX + mouthX[0] + 1, startY + endY + mouthY[0], startX + endX + mouthX[1] + 1, startY + endY + mouthY[1]);
		graphics.drawLine(startX + endX + mouthX[0], startY + endY + mouthY[0] + 1, startX + endX + mouthX[1], startY + endY + mouthY[1] + 1);
	}

	public static final void initGameData()
	{
		loadTileGroup(4);
		horizonPoints = loadIntArray(0, 0, 20, null);
		bridgeData = new int[5];
	}

	public static final void releaseGameData()
	{
		unloadTileGroup(4);
		bridgeData = null;
		horizonPoints = null;
	}

	/**
	 * bridgeData must already be allocated by initGameData; after releaseGameData it is null and
	 * this throws.
	 */
	public static final void resetGame(boolean idx2) {
		if (idx2) {
			snapTo(0, true);
		}
		phase = 1;
		needleOffsetX = 0;
		gearIndicatorY = sineTable[210] * 1800 / 65536 + 900;
		gear3Active = sineTable[135] * 2400 / 65536 / 2;
		stateTimer = 0;
		gearOffset = 0;
		gearSpeedY = -1;
		gear2Y = -1;
		gear2Offset = -1;
		gear1Active = 0;
		centerY = 50000;
		cameraX = 0;
		elapsedTicks = 34;
		for (int i = 0; i < 5; i++)
		{
			// -1 marks a slot as not yet hit, which onKey checks.
			bridgeData[i] = -1;
		}
	}

	public static final int slotToAngle(int slot) {
		return slot * 390 + 360;
	}

	public static final int headingToTilt(int heading) {
		return 180 - heading * 30 / 380;
	}

	public static final void updateTurn() {
		needleOffsetX = absoluteValue(gear3Active) >> 1;
		if (needleOffsetX > 480) needleOffsetX = 960;
		gear1Offset = slotToAngle(gearOffset);
		gear2Offset2 = headingToTilt(gearIndicatorY >> 2);
	}

	public static final void updateState()
	{
		if (screenState == 14)
		{
			if (isLevelDone)
			{
				// the remaining competitors get their results up front
				for (int n = playerCount; n < 6; n++)
				{
					// Competitors from playerCount to 5 get a result from their skill plus 0..19
					// steps of jitter.
					int x = posToValue(animations[n].skill + (nextPositiveRandom() % 20));
					stepCount = n;
					lastBlock[n] = x;
					queueScore(x, valueToPos(x));
				}
				stepCount = playerCount;
				advance(lastBlock[stepCount]);
				isLevelDone = false;
			}
			checkFinish();
			if (finishReady)
			{
				centerX = distance;
				title = replacePlaceholder(centerX, false);
				queueScore(centerX, valueToPos(centerX));
				// Returns before advance, so lastBlock is never read at index 6.
				if (++stepCount == 6) { changeScreen(13); return; }
				advance(lastBlock[stepCount]);
			}
			return;
		}
		// Advances by gear3Active per 256 time units. Example: frameDelta 40 and gear3Active 512
		// add 80.
		if (phase == 2 || phase == 3) { gearIndicatorY += (frameDelta * gear3Active) >> 8; }
		updateHorizon();
		switch (phase)
		{
			case 1:
				if (stateTimer > 2000) {
					stateTimer = 0;
					phase = 2;
					return;
				}
				needleOffsetX = (sineTable[stateTimer * 135 / 2000 % 360] * 2400) / 65536;
				// Blends linearly from the sine value toward 173 as stateTimer reaches 2000.
				needleOffsetX = (needleOffsetX * (2000 - stateTimer) + 173 * stateTimer) / 2000;
				gearIndicatorY = sineTable[(stateTimer * 180 / 2000 + 170) % 360] * 1800 / 65536 + 900;
				updateTurn();
				break;
			case 2:
				// Slot index from the heading. Example: a heading of 1000 gives (1000 - 180) / 380
				// = 2.
				gearOffset = ((gearIndicatorY >> 2) - 180) / 380;
				if (gearOffset >= 5) {
					// Past the last slot, phase 4 is taken when slot 4 was never hit (-1) or
					// scored 360 or more away.
					if (bridgeData[4] <= 0) {
						phase = 4;
						stateTimer = 0;
						// Phase 4 starts at gear3Y; on screen 4 it ends 2000 units later.
						gear3Y = stateTimer;
						queueScore(0, 0);
						playSound(26, 128, 1);
						vibrate(200);
					} else {
						phase = 3;
						stateTimer = 0;
						resetLapTimer();
						playSound(19, 128, 1);
					}
					stateTimer = 0;
				}
				updateTurn();
				break;
			case 3:
				if (stateTimer > 500) {
					stateTimer = 0;
					phase = 5;
					snapTo(centerX, false);
				}
				break;
			case 4:
				if (screenState == 4 && stateTimer > gear3Y + 2000) { changeScreen(5); }
				break;
			case 5:
				checkFinish();
				if (finishReady)
				{
					centerX = distance;
					title = replacePlaceholder(centerX, false);
					queueScore(centerX, valueToPos(centerX));
					changeScreen(5);
				}
				break;
		}
		if (phase == 2) {
			elapsedTicks = 34;
		} else {
			elapsedTicks = 34;
		}
	}

	public static final void renderState() {
		if (screenState == 14) {
			drawFinishBanner();
			graphics.setColor(16777215);
			drawText(1024, animations[stepCount].name, 64, 64, 33);
			return;
		}
		if (screenState == 3) { updateHorizon(); }
		switch (phase)
		{
			case 1:
			case 2:
				drawBackground(elapsedTicks);
				drawShip((gearIndicatorY >> 2) + 180);
				if (screenState != 3) { drawSlotReels(); }
				if (screenState != 3 && 1 == phase) {
					int clamp = stateTimer;
					if (clamp > 1000) clamp = 1000;
					// Fades from 65535 to 0 over the first 1000 units. Example: a clamp of 500
					// gives 32768.
					drawColumns(0, (char)-1 - ((char)-1 * clamp) / 1000, true);
				} else if (screenState != 3) {
					drawColumns(0, 0, true);
				}
				break;
			case 3:
				drawBackground(elapsedTicks);
				drawShip((gearIndicatorY >> 2) + 180);
				drawSlotReels();
				drawColumns(0, 0, true);
				break;
			case 4:
				drawBackground(elapsedTicks);
				drawShip((gearIndicatorY >> 2) + 180);
				if (screenState == 4) { drawSelectionBox(); }
				break;
			case 5:
				drawFinishBanner();
				break;
		}
	}

	public static final void onKey(int idx2) {
		switch (phase)
		{
			case 2:
				// The -1 check lets each of the five slots be hit only once, and gearOffset < 5
				// keeps the index inside bridgeData.
				if (keyMatches(idx2, 196627) && gearOffset < 5 && bridgeData[gearOffset] == -1) {
					gear2Offset = gearOffset;
					gearSpeedY = gearIndicatorY >> 2;
					gear2Y = gear2Offset2;
					// Score is 360 minus the gap between target angle and heading. Example: target
					// 1140 and heading 1100 give 320, which adds 106 to gear3Active.
					int i2 = 360 - absoluteValue(gear1Offset - gearSpeedY);
					bridgeData[gearOffset] = i2;
					gear3Active += i2 * 60 / 180;
					gear1Active += ratingBand(i2) == 4 ? 1 : 0;
					int playPointerIndex = gear3Active >> 7;
					// Caps the sound index at 10 + 7.
					if (playPointerIndex > 7) playPointerIndex = 7;
					playSound(10 + playPointerIndex, 128, 1);
					if (ratingBand(bridgeData[gearOffset]) < 3) {
						if (ratingBand(bridgeData[gearOffset]) == 0) { vibrate(800); }
						else { vibrate(200); }
					}
				}
				break;
			case 5:
				handleFinishKey(idx2);
				break;
		}
	}

	public static final void updateHorizon() {
		if (screenState == 3) {
			// On screen 3 the camera eases into place over 3500 units, and the timer is clamped so
			// it then holds.
			int safeTime = stateTimer > 3500 ? 3500 : stateTimer;
			horizonTilt = 1844 - (gearIndicatorY >> 4) + (sineTable[interpolate(180, 0, safeTime, 3500)] * 922 >> 13);
			cameraY = interpolate(2766, -1596 + (gearIndicatorY >> 5), safeTime, 3500);
			cameraAngle = 97792 - (gearIndicatorY >> 2) + interpolate(2880, 0, safeTime, 3500);
		} else {
			horizonTilt = 1844 - (gearIndicatorY >> 4);
			cameraY = -1596 + (gearIndicatorY >> 5);
			cameraAngle = 97792 - (gearIndicatorY >> 2);
		}
	}

	public static final int randomSignedValue(int i2, int min, int max)
	{
		// max must exceed min, or the modulo divides by zero; an even seed gives a negative
		// result.
		int i3 = (hashSeed(i2) % (max - min)) + min;
		if ((i2 & 1) == 0) {
			return -i3;
		}
		return i3;
	}

	public static final void drawBackground(int castingTime) {
		int depth = 1584;
		// Each setLayerOffset overwrites screenY, so every projected row must be read right after
		// its own call.
		setLayerOffset(0, 0, depth);
		int minor3Offset = screenY >> 8;
		depth = 22128;
		setLayerOffset(0, 0, depth);
		int majorThirdOffset = screenY >> 8;
		depth = 434;
		setLayerOffset(0, 0, depth);
		int octaveOffset = screenY >> 8;
		depth = 913;
		setLayerOffset(0, 0, depth);
		int skyBottom = majorThirdOffset;
		graphics.setColor(7852031);
		graphics.fillRect(0, 0, 128, skyBottom);
		graphics.setColor(8901888);
		graphics.fillRect(0, majorThirdOffset, 128, minor3Offset - majorThirdOffset);
		graphics.setColor(8421504);
		graphics.fillRect(0, minor3Offset, 128, 128 - minor3Offset);
		if (gearOffset >= 5 && gear1Active > 2 && phase == 3) {
			drawCourse(0, skyBottom, backdropVariant + 1, true);
		} else {
			drawCourse(0, skyBottom, backdropVariant + 1, false);
		}
		for (int i = 0; i < 3; ++i) {
			if (phase == 2 && gearOffset >= 5 || phase == 3) {
				centerY += frameDelta * 6;
				if (centerY > 50000) centerY = 50000;
			} else if (screenState == 3 && stateTimer > 3500 || screenState != 3 && phase == 1 || phase == 2) {
				centerY -= frameDelta;
				// centerY stays within 16383..50000; the star spread is scaled by centerY / 32768.
				if (centerY < 16383) centerY = 16383;
			}
			int starSeed = i + seedOffset;
			int starMin = 2000;
			int starMax = 7000;
			int x = randomSignedValue(starSeed, starMin, starMax) * centerY >> 15;
			int y = 0;
			int z = (hashSeed(i + 532) & 3) + 10000;
			setLayerOffset(x, y, z);
			drawImage(119, screenX >> 8, screenY >> 8, 33, 0);
		}
		int bandTop1 = 60;
		int bandTop2 = octaveOffset;
		drawImage(bandTop1, 64, bandTop2, 40, 0);
		drawImage(bandTop1, 64, bandTop2, 36, 4);
		drawImage(bandTop1, 64, bandTop2, 24, 5);
		drawImage(bandTop1, 64, bandTop2, 20, 2);
	}

	public static final void drawShip(int rotation) {
		int skyIndex = 434;
		setLayerOffset(0, 0, skyIndex);
		int horizonY = screenY >> 8;
		// Nothing is drawn while cameraY is below the horizon row.
		if (cameraY > horizonY) { return; }
		int lineOffset = 0;
		int shipRotation;
		int tipX;
		int shipCenterY;
		if (screenState == 3) {
			shipRotation = 59;
			updateRotor(0, 0);
			tipX = rotorX;
			shipCenterY = rotorY;
			lineOffset = 7;
		} else if (phase == 3) {
			shipRotation = 4 + (rotation - 1800) / 4 / 60;
			if (shipRotation > 4) { shipRotation = 4; }
			tipX = interpolate(rotorX, 64, stateTimer, 500);
			shipCenterY = interpolate(rotorY, -128, stateTimer, 500);
		} else {
			updateRotor(rotation, needleOffsetX);
			tipX = rotorX;
			shipCenterY = rotorY;
			// Maps the rotation into four 90-degree sectors (0..3) that index horizonPoints.
			// Example: rotation 180 gives 450 % 360 = 90, so index 1.
			shipRotation = (absoluteValue(rotation) + 270) % 360 * 4 / 8 / 45 % 4;
			lineOffset = horizonPoints[shipRotation];
		}
		int bob = bobOffset * 128 >> 14;
		int shipY = horizonY + 0;
		int shipX = 64 - bob - 13;
		int colorStep = 0;
		int flipOffset = 0;
		if (screenState == 3) {
			shipX = 57;
			shipY = horizonY + 4;
		} else if (phase == 4) {
			if (gear3Active < 600) {
				gearIndicatorY += 600 * frameDelta >> 8;
			} else {
				gearIndicatorY += gear3Active * frameDelta >> 8;
			}
			// The fall-away animation runs for 3000 units, and its first 1000 also move the line
			// end and the tip off screen.
			int stepTime = screenState == 4 ? stateTimer - gear3Y : 2000 + stateTimer;
			if (stepTime > 3000) { stepTime = 3000; }
			shipX = interpolate(shipX, shipX - 256, stepTime, 3000);
			shipY = interpolate(shipY, shipY + 128, stepTime, 3000);
			shipCenterY = interpolate(shipCenterY, shipCenterY + 256, stepTime, 3000);
			tipX = interpolate(tipX, tipX - 256, stepTime > 1000 ? 1000 : stepTime, 1000);
			colorStep = interpolate(0, -128, stepTime > 1000 ? 1000 : stepTime, 1000);
			flipOffset = interpolate(0, -256, stepTime > 1000 ? 1000 : stepTime, 1000);
		}
		// When flipped, the line and tip are drawn before the ship so they lie behind it;
		// otherwise after it.
		if (flipped && phase != 3) {
			drawImage(59, colorStep + tipX, flipOffset + shipCenterY, 3, 0);
			graphics.setColor(0);
			graphics.drawLine(colorStep + shipX + lineOffset, flipOffset + shipY - 21, colorStep + tipX, flipOffset + shipCenterY);
		}
		if (phase == 3) {
			drawImage(59, colorStep + tipX, flipOffset + shipCenterY, 3, 0);
			graphics.setColor(0);
			int r = hashSeed(frameTick >> 5) % 500 - 250;
			int s = hashSeed((frameTick + 1000 >> 5) + 100) % 500 - 250;
			drawRotatingShape(0, colorStep + tipX, flipOffset + shipCenterY, 90 + hashSeed(frameTick + 2341 >> 4) % 10 << 8, r, s, true);
		}
		if (screenState == 3) {
			drawImage(121, shipX + 7 - 10, shipY - 2, 6, 0);
		} else {
			drawImage(121, shipX + 13 - 10, shipY, 6, 0);
		}
		drawImage(61 + shipRotation, shipX, shipY, 36, 0);
		if (!flipped && phase != 3) {
			graphics.setColor(0);
			graphics.drawLine(colorStep + shipX + lineOffset, flipOffset + shipY - 21, colorStep + tipX, flipOffset + shipCenterY);
			drawImage(59, colorStep + tipX, flipOffset + shipCenterY, 3, 0);
		}
	}
}
