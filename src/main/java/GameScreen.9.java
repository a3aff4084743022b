import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.control.ToneControl;

/**
 * Game canvas holding the shared state and the drawing and update code of the play screens.
 * All values are scaled integers; "sinTable" supplies the trigonometry.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    public static final byte[] trnsType = "tRNS".getBytes();

    /** PNG chunk type. */
    public static final byte[] idatType = "IDAT".getBytes();
    public static short[][] tileMap;
    public static boolean paused2 = false;
    public static byte[] chunkBuf = new byte[4096];
    public static byte[] imageBuffer = new byte[16294];
    public static byte[] backBuffer = new byte[16294];
    public static int scrollOffset = 0;
    public static int hitCount = 0;
    public static ToneControl[] toneControls;
    public static Font largeFont = Font.getFont(64, 1, 0);
    public static int randomSeed = 0;

    /** Canvas width in pixels. */
    public static int screenWidth = 240;

    /** Canvas height in pixels. */
    public static int screenHeight = 320;
    public static int angleOffset;
    public static int[] colorSlots = new int[4];
    public static int[] dataInts;
    public static byte currentMode;
    public static boolean dirty;
    public static DataInputStream dataInput;
    public static int[] values = new int[20];

    /** Graphics context that everything is drawn to. */
    public static Graphics graphics;
    public static boolean drawnOnce = false;
    public static boolean levelLoaded;
    public static boolean gameOver2;
    public static boolean dirty2;
    public static int[] actionCodes = new int[6];
    public static int labelIndex;
    public static String statusText2;
    public static int playerCount;
    public static int comboCount;
    public static int maxScroll;
    public static int bonusTimer2;
    public static int month;
    public static boolean flagY;
    public static int frameDelta2;
    public static int gameMode2;
    public static int gameMode;
    public static MenuItem[] frames;
    public static int[] levelTargets;
    public static int[] bestTimes;
    public static int elapsedMs;
    public static int bonusTimer;
    public static int cursorY;
    public static int bestScore;
    public static boolean flagF;
    public static int cycleIndex;
    public static int stage;
    public static int currentLevel;
    public static int attemptCount;
    public static String statusText;
    public static short[] sinTable;
    public static int[] colorPalette;
    public static int pointCount;
    public static boolean aiEnabled;
    public static boolean flagL2;
    public static boolean bonusStage;
    public static int elapsedTime;
    public static int actionPending;
    public static int angle;
    public static int activeCount;
    public static int clock;
    public static int angle2;
    public static int velocity;
    public static int acceleration;
    public static int finalValue;
    public static int anchor;
    public static int bottomY;
    public static int cooldown;
    public static int activeIndex;
    public static int baseY;
    public static int distance;
    public static int fadeLevel;
    public static int[] xPositions;
    public static int[] delays;
    public static int[] defaultOrder;
    public static int baseSpeed;
    public static int ammo;
    public static int cacheCameraZ;
    public static int shotCount;
    public static int camX;
    public static int camDistance;
    public static int camZ;
    public static int camAngle;
    public static int laneTotal;
    public static int animOffset;
    public static int mode;
    public static int elapsed2;
    public static int phaseBonus;
    public static int displayScore;
    public static int currentScore;
    public static int baseAngle;
    public static boolean flagM2;
    public static boolean animationDone;
    public static int cursor;
    public static boolean bonusReady;
    public static int dataLength;
    public static int linearCoeff;

    /**
     * Draws the result sequence: the score board animating towards the result,
     * the flight or swing of the current stage and the bonus overlays.
     */
    public static final void drawFrame() {
        // Multiplication binds tighter than the shift, so this is (207 * sin) >> 15. Java's %
        // keeps the sign of its left operand, so the index stays in the table only while
        // acceleration >> 8 is at least -90. onSpinRelease repeats this formula, and the two must
        // stay equal.
        int swingX = 207 * sinTable[((acceleration >> 8) + 90) % 360] >> 15;
        int swingY = 207 * -sinTable[((acceleration >> 8) + 180) % 360] >> 15;
        switch (animOffset) {
            case 0:
                switch (stage) {
                    case 2:
                        drawSkyBackground(elapsed2 / 3,
                                sinTable[(elapsed2 * 90 / scaledByMode(mode) + 45) % 360] * 320 >> 6,
                                elapsed2 * 90 / scaledByMode(mode) + 45);
                        drawOverlay();
                        drawResultBanner();
                        break;
                    case 4:
                        {
                            // swingAngle moves linearly from velocity to 184320 - velocity, its
                            // mirror about 92160 (360 << 8), as elapsed2 reaches
                            // scaledByMode(mode). For example, velocity 69120 ends at 115200.
                            // scaledByMode(mode) must not be 0, or the division throws
                            // ArithmeticException.
                            int swingAngle = velocity + elapsed2 * (92160 + (92160 - velocity) - velocity) / scaledByMode(mode);
                            // The shift binds looser than the minus, so this is (velocity - 69120)
                            // >> 2.
                            drawSkyBackground(elapsed2 * 3 * (velocity - 69120 >> 2) >> 14,
                                    -((sinTable[(swingAngle >> 8) - 90] - sinTable[(velocity >> 8) - 90]) * 320) >> 5,
                                    (swingAngle >> 8) + 90);
                            if (elapsed2 < scaledByMode(mode)) {
                                drawCountdown(swingAngle >> 8);
                            }
                            drawResultBanner();
                            break;
                        }
                    default:
                        break;
                }
                // Here the bar rises only to currentScore - 2000; phase 1 continues it from there.
                drawHealthBar(lerp(0, currentScore - 2000, elapsed2, scaledByMode(mode)), 0, true);
                break;
            case 1:
                {
                    int clamp = elapsed2;
                    // Phase 1 lasts 1500 ms in mode 14 and 3000 ms otherwise. elapsed2 is capped
                    // at that length for the board scroll.
                    if (clamp > (gameMode2 == 14 ? 1500 : 3000))
                        clamp = (gameMode2 == 14 ? 1500 : 3000);
                    phaseBonus = sinScaled(baseAngle, currentScore, clamp, (gameMode2 == 14 ? 1500 : 3000));
                    // Milliseconds past that length, or 0 before it.
                    int afterTime = elapsed2 - (gameMode2 == 14 ? 1500 : 3000);
                    if (afterTime < 0)
                        afterTime = 0;
                    if (stage == 4)
                        phaseBonus -= (60 - (swingX >> 3)) * 500 / 360;
                    drawScoreBoard(phaseBonus);
                    switch (stage) {
                        case 2:
                            {
                                int flyX;
                                int flyY;
                                // In the stage 2 flight the object first falls for 500 ms from y
                                // -400 to the ground line at 240 while x goes from -18 to 120. For
                                // the next 1000 ms it crosses to x 258 on a sine arc whose index
                                // reaches 180 at the end.
                                if (afterTime < 500) {
                                    flyX = lerp(-18, 120, afterTime, 500);
                                    flyY = lerp(640, 0, afterTime, 500);
                                } else {
                                    flyX = lerp(120, 120 + 138, afterTime - 500, 1000);
                                    flyY = (sinTable[(afterTime - 500) * 180 / 1000 % 360] * 80) >> 14;
                                }
                                drawLaunchedObject(flyX, 240 - flyY);
                                if (afterTime > 500) {
                                    drawSpriteWithAnchor(87, 120, 240, 6, 0);
                                }
                                break;
                            }
                        case 4:
                            if (elapsed2 >= (gameMode2 == 14 ? 1500 : 3000)) {
                                int arcX = 180 - swingX;
                                int arcY = 240 - swingY;
                                if (elapsed2 - (gameMode2 == 14 ? 1500 : 3000) < 750) {
                                    // The object closes in from 320 units to 0 over 750 ms. The
                                    // sweep then shrinks from 680 to 0 over the next 600 ms.
                                    int approach = 320 - (elapsed2 - (gameMode2 == 14 ? 1500 : 3000)) * 320 / 750;
                                    arcX = -(approach * sinTable[((acceleration >> 8) + 90) % 360] >> 12) + 180 - swingX;
                                    arcY = -(approach * -sinTable[((acceleration >> 8) + 180) % 360] >> 12) + 240 - swingY;
                                }
                                drawShadow(arcX, swingX);
                                if (elapsed2 - (gameMode2 == 14 ? 1500 : 3000) < 750) {
                                    drawArc(arcX, arcY, acceleration >> 8, 0);
                                    break;
                                }
                                int sweep = 680 - ((elapsed2 - (gameMode2 == 14 ? 1500 : 3000) - 750) * 680) / 600;
                                if (sweep < 0) {
                                    sweep = 0;
                                }
                                drawArc(arcX, arcY, acceleration >> 8, sweep);
                                drawSpriteWithAnchor(60 + (gameMode == 1 ? 1 : 0), 180, 240, 3, 0);
                            }
                            break;
                        default:
                            break;
                    }
                    // The bar finishes together with the flight: outside mode 14 that is 3500 ms
                    // for stage 2 and 3750 ms for stage 4.
                    int endTime = gameMode2 == 14 ? 1500 : 3000;
                    if (stage == 2) {
                        endTime += 500;
                    }
                    if (stage == 4) {
                        endTime += 750;
                    }
                    clamp = elapsed2;
                    if (clamp > endTime)
                        clamp = endTime;
                    drawHealthBar(lerp(currentScore - 2000, currentScore, clamp, endTime), 0, true);
                    break;
                }
            case 2:
                drawScoreBoard(phaseBonus);
                switch (stage) {
                    case 2:
                        drawSpriteWithAnchor(87, 120, 240, 6, 0);
                        break;
                    case 4:
                        drawShadow(180 - swingX, swingX);
                        drawArc(180 - swingX, 240 - swingY, acceleration >> 8, 0);
                        drawSpriteWithAnchor(60 + (gameMode == 1 ? 1 : 0), 180, 240, 3, 0);
                        break;
                    default:
                        break;
                }
                // Without AI the sequence ends at once. With AI it holds the final frame until
                // elapsed2 passes 2000.
                if ((aiEnabled && elapsed2 > 2000) || !aiEnabled) {
                    animationDone = true;
                }
                break;
            default:
                break;
        }
        drawLobbyHud();
        if (aiEnabled)
            drawPanel();
    }

    /**
     * Handles a key press while the result is shown: scores the timed bonus,
     * or skips the running animation to its end.
     */
    public static final void onSpinRelease(int keyCode) {
        // A negative dataLength means the timing bonus is still open. A press before bonusReady
        // closes it at zero stars, so nothing is scored and the banner shows five empty stars.
        if (animOffset == 0 && dataLength < 0 && !bonusReady) {
            dataLength = 0;
            return;
        }
        if (animOffset == 0 && dataLength < 0 && bonusReady) {
            // With the next line this is 1200 minus the time since the randomised start, which
            // lies hashInt(baseSpeed) % 1000 ms into the phase. Pressing later shrinks the gap.
            int timingGap = 900 - (elapsed2 - (hashInt(baseSpeed) % 1000));
            timingGap += 300;
            if (timingGap < 0) {
                timingGap = 0;
            }
            // The stars are 5 * gap² / 900², so a gap of 900 or more gives all 5 and the count
            // falls off quadratically. With sinceStart 300 the gap is 900 (5 stars); with
            // sinceStart 700 it is 500 (250000 * 5 / 810000 = 1 star).
            dataLength = ((timingGap * timingGap) * 5) / 810000;
            if (dataLength < 0) {
                dataLength = 0;
            }
            if (dataLength > 5) {
                dataLength = 5;
            }
            if (dataLength > 0) {
                playSoundEffect(23, 128, 1);
                if (dataLength == 5)
                    addScore(700);
                else
                    addScore(300);
            }
            // Each star adds 50 to currentScore. Stage 4 adds the same amount to cooldown; other
            // stages refresh mode (currentScore / 100) and displayScore from it.
            if (stage == 4) {
                cooldown += 50 * dataLength;
                currentScore += 50 * dataLength;
            } else {
                currentScore += 50 * dataLength;
                mode = currentScore / 100;
                displayScore = currentScore;
            }
            return;
        }
        if (animOffset == 0) {
            elapsed2 = scaledByMode(mode);
        }
        if (animOffset == 1) {
            // This is twice the phase-1 length, so every timed part of phase 1 reads as finished.
            elapsed2 = gameMode2 == 14 ? 3000 : 6000;
            phaseBonus = currentScore;
            cursor = 1;
            if (stage == 4) {
                int swingX = (207 * sinTable[((acceleration >> 8) + 90) % 360]) >> 15;
                flagM2 = true;
                phaseBonus = currentScore - (60 - (swingX >> 3)) * 500 / 360;
            }
        }
    }

    public static final void drawCountdown(int stripeAngle) {
        // Time since the randomised start, held between 0 and 2300 ms.
        int sinceStart = elapsed2 - (hashInt(baseSpeed) % 1000);
        if (sinceStart < 0) {
            sinceStart = 0;
        }
        if (sinceStart > 2300) {
            sinceStart = 2300;
        }
        // Each star lifts the stripe by 6144 >> 8 = 24 pixels at the target, 120 for five. A bonus
        // that is still open (negative dataLength) counts as no stars.
        int lift = sinScaled(0, (dataLength < 0 ? 0 : dataLength) * 6144, sinceStart, 2300) >> 8;
        drawStripe(58, 120 + lift, 160 - lift, stripeAngle, 360);
    }

    public static final void drawArc(int ax, int ay, int arcAngle, int sweep) {
        drawStripe(58, ax, ay, arcAngle, sweep);
    }

    public static final void drawShadow(int sx, int sw) {
        int half;
        half = sw >> 1;
        graphics.setColor(6067200);
        if (gameMode == 1) {
            graphics.setColor(6924544);
        }
        // Three one-pixel rows, each 2 * half wide and shifted right by half per row. sw 20 gives
        // rows starting at sx - 34, sx - 24 and sx - 14.
        graphics.fillRect((sx + sw) - (half * 4) - 14, 235, half << 1, 1);
        graphics.fillRect((sx + sw) - (half * 3) - 14, 236, half << 1, 1);
        graphics.fillRect((sx + sw) - (half * 2) - 14, 237, half << 1, 1);
    }

    /**
     * Draws the sky gradient and, when the angle gives them enough length, ten streak lines.
     */
    public static final void drawSkyBackground(int scrollX, int height, int streakAngle) {
        int streakDx;
        int streakDy;
        int bottomColor;
        int topColor;
        int fromColor;
        int toColor;
        int mix;
        int scrollY = height;
        int band;
        // band is scrollY / 256. Below 256 it blends the first colour pair; from 256 it blends the
        // second, with the mix capped at 256. The top colour repeats this 64 steps further on, so
        // top and bottom differ by a quarter step.
        if ((band = scrollY >> 8) < 256) {
            fromColor = stage == 4 && gameMode == 1 ? 4849777 : 3257599;
            toColor = stage == 4 && gameMode == 1 ? 2098074 : 1156335;
            mix = band;
        } else {
            fromColor = stage == 4 && gameMode == 1 ? 2098074 : 1156335;
            toColor = stage == 4 && gameMode == 1 ? 1580 : 1328;
            mix = band - 256;
            if (mix > 256) {
                mix = 256;
            }
        }
        bottomColor = blendColor(fromColor, toColor, mix);
        band += 64;
        if (band < 256) {
            fromColor = stage == 4 && gameMode == 1 ? 4849777 : 3257599;
            toColor = stage == 4 && gameMode == 1 ? 2098074 : 1156335;
            mix = band;
        } else {
            fromColor = stage == 4 && gameMode == 1 ? 2098074 : 1156335;
            toColor = stage == 4 && gameMode == 1 ? 1580 : 1328;
            mix = band - 256;
            if (mix > 256) {
                mix = 256;
            }
        }
        topColor = blendColor(fromColor, toColor, mix);
        fillGradient(0, 0, 240, 320, topColor, bottomColor, 10);
        streakDx = (30 * sinTable[(streakAngle + 180) % 360]) >> 14;
        streakDy = (30 * sinTable[(streakAngle + 90) % 360]) >> 14;
        // Streaks are drawn only when |dx| + |dy| of their 30-unit direction exceeds 7.
        if (absValue(streakDx) + absValue(streakDy) > 7) {
            if (stage == 4 && gameMode == 1) {
                graphics.setColor(5609919);
            } else {
                graphics.setColor(9820671);
            }

            for (int i = 0; i < 10; i++) {
                // ((n % 360) + 360) % 360 folds a negative remainder back into 0 to 359 before the
                // hashed offset is added. y wraps modulo 280.
                int lineX = ((hashInt(i) + (((-scrollX % 360) + 360) % 360)) % 360) - 20;
                int lineY = ((hashInt(i + 10) + (((scrollY >> 7) % 360 + 360) % 360)) % 280) - 20;
                graphics.drawLine(lineX, lineY, lineX - streakDx, lineY - streakDy);
            }
        }
    }

    public static final void drawTick(int tx, int nearColor, int farColor) {
        graphics.setColor(nearColor);
        graphics.drawLine(tx, 120, tx + 40, 160);
        graphics.setColor(farColor);
        graphics.drawLine(tx + 40, 160, tx + 320, 440);
    }

    /** Maps a distance onto a screen x relative to the given origin. */
    public static final int valueToX(int value, int origin, boolean snapToBoard) {
        int offset = 0;
        if (snapToBoard) {
            // With snapToBoard the value is mirrored about the 500-unit grid around origin: 0 maps
            // to the next multiple of 500 above origin, and 500 to the multiple at or below it.
            // With origin 1200, 0 becomes 1500 (x 216) and 500 becomes 1000 (x -144).
            value = origin - (origin % 500) - value + 500;
        }
        // 500 units of distance span 360 pixels.
        return ((value - origin) * 360) / 500 + offset;
    }

    /**
     * Draws the background bands, the distance boards and the mark of each entry.
     */
    public static final void drawScoreBoard(int origin) {
        int boardX;
        int tens;
        int units;
        int meters;
        int remainder;
        int tickX;
        int markCount;
        graphics.setColor(11875640);
        graphics.fillRect(0, 0, 240, 80);
        graphics.setColor(8421504);
        graphics.fillRect(0, 0, 240, 40);
        graphics.setColor(6924544);
        if (stage == 4 && gameMode == 1) {
            graphics.setColor(5224239);
        }

        graphics.fillRect(0, 80, 240, 80);
        graphics.setColor(8901888);
        if (stage == 4 && gameMode == 1) {
            graphics.setColor(7395152);
        }

        graphics.fillRect(0, 120 + 40, 240, 161);
        graphics.setColor(13028054);
        graphics.fillRect(0, 50, 240, 1);
        graphics.fillRect(0, 70, 240, 1);
        drawCounterBox(valueToX(0, origin, true), 60, true);
        drawCounterBox(valueToX(0 + 500, origin, true), 60, true);
        tickX = valueToX(0, origin, true) - 1;
        drawTick(tickX, 13028054, 16777215);
        drawTick(tickX + 1, 13028054, 16777215);
        drawTick(tickX + 2, 13028054, 16777215);
        tickX = valueToX(0 + 500, origin, true) - 1;
        drawTick(tickX, 13028054, 16777215);
        drawTick(tickX + 1, 13028054, 16777215);
        drawTick(tickX + 2, 13028054, 16777215);
        // Boards stand every 5 meters (500 units / 100). The board on the upper grid line is
        // labelled one step higher: origin 1200 gives meters 12 and remainder 2, so 15 is drawn at
        // x 216 and 10 at x -144.
        meters = origin / 100;
        remainder = meters % 5;
        if (meters < 96) {
            tens = (meters - remainder + 5) / 10;
            units = (meters - remainder + 5) % 10;
            boardX = valueToX(0, origin, true);
            for (int board = 0; board < 2; board++) {
                drawSpriteWithAnchor(152, boardX, 119, 33, 0);
                drawSpriteWithAnchor(152 + 1 + tens, boardX, 98, 40, 0);
                drawSpriteWithAnchor(152 + 1 + units, boardX, 98, 36, 0);
                // The second pass labels the lower board, without the +5.
                tens = (meters - remainder) / 10;
                units = (meters - remainder) % 10;
                boardX = valueToX((0 + 500), origin, true);
            }
        }
        markCount = currentLevel;
        // Once attemptCount is positive all six marks are drawn, and flagM2 adds the mark of the
        // current entry.
        if (attemptCount > 0) {
            markCount = 6;
        } else if (flagM2) {
            markCount = currentLevel + 1;
        }

        for (int entry = 0; entry < markCount; entry++) {
            int markValue = frames[entry].score;
            // A mark shows bestTimes[entry] when that beats the entry's score. While currentLevel
            // < playerCount this covers entries up to and including the current one. Afterwards it
            // covers earlier entries, plus the current one once flagM2 is set.
            if (((entry <= currentLevel && currentLevel < playerCount) ||
                    ((entry < currentLevel || (entry == currentLevel && flagM2)) && currentLevel >= playerCount)) &&
                    markValue < bestTimes[entry]) {
                markValue = bestTimes[entry];
            }
            if (gameMode != 3 || gameMode2 != 4) {
                boardX = valueToX(markValue, origin, false);
                graphics.setColor(16777215);
                // Each pin is 3 pixels taller than the one before, so the icons do not sit on top
                // of each other.
                graphics.drawLine(boardX, 120, boardX, 120 - (22 + entry * 3));
                drawSpriteWithAnchor(frames[entry].iconIndex + 16, boardX + 1, 120 - (22 + entry * 3), 20, 0);
                drawTick(boardX, 8901888, 12839552);
            }
        }
        drawTick(valueToX(bestScore, origin, false), 11875640, 15352643);
        graphics.setColor(13028054);
        graphics.fillRect(0, 120, 240, 3);
    }

    public static final void drawMessageBox() {
        graphics.setColor(16777215);
        graphics.fillRect(82, 234, 132, 53);
        graphics.setColor(0);
        graphics.drawRect(82, 234, 132, 53);
        drawSpriteWithAnchor(190, 120 - 16, 286, 20, 0);
    }

    public static final void drawResultBanner() {
        if (mode <= 50) {
            return;
        }
        if (dataLength >= 0) {
            drawSpriteWithAnchor(187, 0, 320, 36, 0);
            drawMessageBox();

            for (int star = 0; star < 5; star++) {
                if (star < dataLength) {
                    int shake;
                    // Later stars shake harder: stars 0 to 4 get shake 1, 1, 3, 4 and 6.
                    if ((shake = (star * 8) / 5) < 1) {
                        shake = 1;
                    }
                    drawSpriteWithAnchor(189, 82 + star * 22 + 11, 242 + ((nextRandom() % (shake * 2)) - shake), 20, 0);
                } else {
                    drawSpriteWithAnchor(188, 82 + star * 22 + 11, 242, 20, 0);
                }
            }
            return;
        }
        if (bonusReady) {
            drawSpriteWithAnchor(186, 0, 320, 36, 0);
            drawMessageBox();
            graphics.setColor(0);
            drawSpriteWithAnchor(195, 80 + 68, 260, 3, 0);
            return;
        }
        drawSpriteWithAnchor(186, 0, 320, 36, 0);
    }

    /** Loads the resources of this mode. */
    public static final void loadAssets() {
        loadSpriteSheet(4);
        xPositions = buildTable(0, 384, 44, null);
        delays = new int[5];
        colorPalette = buildTable(0, 0, 384, null);
        pointCount = 48;
        laneTotal = 48;
        defaultOrder = new int[pointCount];

        // defaultOrder takes every second entry of colorPalette, so colorPalette must hold at
        // least 2 * pointCount - 1 = 95 entries.
        for (int i = 0; i < pointCount; i++) {
            defaultOrder[i] = colorPalette[i * 2];
        }
        initParticles();
    }

    /** Frees the resources of this mode. */
    public static final void unloadAssets() {
        // After this, reset, updateCamera and onKeyPress dereference null arrays until loadAssets
        // runs again.
        unloadSprites(4);
        delays = null;
        xPositions = null;
        defaultOrder = null;
        colorPalette = null;
        releaseParticles();
    }

    public static final void reset(boolean resetFirst) {
        if (resetFirst) {
            resetRound(0, true);
        }
        cycleIndex = 1;
        actionPending = 0;
        angle = (sinTable[210] * 1800) / 65536 + 900;
        activeCount = ((sinTable[(3 * 45)] * 2400) / 65536) / 2;
        elapsedMs = 0;
        clock = 0;
        velocity = -1;
        bottomY = -1;
        angle2 = -1;
        acceleration = 0;
        baseY = 50000;
        camX = 0;
        elapsedTime = 68;

        // -1 marks a segment not yet pressed, and onKeyPress accepts a press only on such a slot.
        for (int i = 0; i < 5; i++) {
            delays[i] = -1;
        }

        fadeLevel = -1;
        clearParticles();
    }

    public static final int angleForSegment(int segment) {
        return segment * 390 + 360;
    }

    public static final int spinToAngle(int position) {
        return 180 - position * 30 / 380;
    }

    /** Updates the values derived from the speed and the position. */
    public static final void updateSpinAngles() {
        actionPending = absValue(activeCount) >> 1;
        if (actionPending > 480)
            actionPending = 960;

        finalValue = angleForSegment(clock);
        anchor = spinToAngle(angle >> 2);
    }

    /** Advances this mode's state by one frame. */
    public static final void updateState() {
        // Mode 14 has no press phase. On the first frame (flagF) the scores of entries playerCount
        // to 5 are queued. Each round then runs only the result sequence, and setState(13) follows
        // the sixth entry.
        if (gameMode2 == 14) {
            if (flagF) {
                for (int entry = playerCount; entry < 6; entry++) {
                    int target = levelToValue(frames[entry].baseLevel + nextRandom() % 20);
                    currentLevel = entry;
                    levelTargets[entry] = target;
                    queueScore(target, valueToLevel(target));
                }
                currentLevel = playerCount;
                startRound(levelTargets[currentLevel]);
                flagF = false;
            }
            updateRoundTimer();
            if (animationDone) {
                activeIndex = currentScore;
                statusText = formatNumber(activeIndex, false);
                queueScore(activeIndex, valueToLevel(activeIndex));

                // The loop above fills only entries up to 5, so startRound is never reached with
                // currentLevel 6.
                if (++currentLevel == 6) {
                    setState(13);
                    return;
                }
                startRound(levelTargets[currentLevel]);
            }
            return;
        }

        if (cycleIndex == 2 || cycleIndex == 3) {
            // The angle advances only while pressing (2) and during the short pause after it (3),
            // by activeCount * frameDelta2 / 256.
            angle += (activeCount * frameDelta2) >> 8;
        }
        updateCamera();
        switch (cycleIndex) {
            case 1:
                if (elapsedMs > 2 * 1000) {
                    elapsedMs = 0;
                    cycleIndex = 2;
                    return;
                }

                actionPending = (sinTable[(elapsedMs * 45 * 3 / 2000) % 360] * 2400) / 65536;
                // Blends linearly from the sine-driven value at 0 ms to 346 at 2000 ms.
                actionPending = (actionPending * ((2 * 1000) - elapsedMs) + (360 - 14) * elapsedMs) / (2 * 1000);
                angle = (sinTable[(170 + (elapsedMs * 45 * 4 / 2000)) % 360] * 1800) / 65536 + 90 * 10;
                updateSpinAngles();
                break;
            case 2:
                // Segments are 380 wide in angle >> 2, starting at 180. Integer division truncates
                // toward zero.
                clock = ((angle >> 2) - 180) / 380;
                if (clock >= 5) {
                    // delays[4] <= 0 covers both an unpressed last segment (-1) and a press with
                    // accuracy of 0 or below. Either way play goes to cycle 4 instead of the
                    // result sequence.
                    if (delays[4] <= 0) {
                        cycleIndex = 4;
                        elapsedMs = 0;
                        cooldown = elapsedMs;
                        queueScore(0, 0);
                        playSoundEffect(26, 128, 1);
                        addScore(300);
                    } else {
                        cycleIndex = 3;
                        elapsedMs = 0;
                        computeScore();
                        playSoundEffect(19, 128, 1);
                    }
                    elapsedMs = 0;
                }
                updateSpinAngles();
                break;
            case 3:
                if (elapsedMs > 500) {
                    elapsedMs = 0;
                    cycleIndex = 5;
                    resetRound(activeIndex, false);
                    clearParticles();
                }
                break;
            case 4:
                // cooldown is set to 0 on entering cycle 4, so mode 4 leaves 2000 ms later.
                if (gameMode2 == 4 && elapsedMs > (cooldown + 2000)) {
                    setState(5);
                }
                break;
            case 5:
                updateRoundTimer();
                if (animationDone) {
                    activeIndex = currentScore;
                    statusText = formatNumber(activeIndex, false);
                    queueScore(activeIndex, valueToLevel(activeIndex));
                    setState(5);
                }
                break;
            default:
                break;
        }

        if (cycleIndex == 2) {
            elapsedTime = 68;
            return;
        }
        elapsedTime = 68;
    }

    /** Draws the current frame of this mode. */
    public static final void render() {
        if (gameMode2 == 14) {
            drawFrame();
            graphics.setColor(16777215);
            drawText(1024, frames[currentLevel].name, 120, 160, 33);
            return;
        }

        if (gameMode2 == 3) {
            updateCamera();
        }

        switch (cycleIndex) {
            case 1:
            case 2:
                drawScenery(elapsedTime);
                drawVehicle((angle >> 2) + 180);
                if (gameMode2 != 3) {
                    drawSlots();
                }
                if (gameMode2 != 3 && 1 == cycleIndex) {
                    // (char) -1 is 65535, so the second argument falls from 65535 to 0 over the
                    // first second of the intro and then stays 0. The product peaks at 65535000,
                    // which fits in an int.
                    drawHealthBar(0, (char) -1 - (elapsedMs > 1000 ? 1000 : elapsedMs) * (char) -1 / 1000, true);
                } else if (gameMode2 != 3) {
                    drawHealthBar(0, 0, true);
                }
                return;

            case 3:
                drawScenery(elapsedTime);
                drawVehicle((angle >> 2) + 180);
                drawSlots();
                drawHealthBar(0, 0, true);
                return;
            case 4:
                drawScenery(elapsedTime);
                drawVehicle((angle >> 2) + 180);
                if (gameMode2 == 4) {
                    drawPanel();
                }
                return;
            case 5:
                drawFrame();
                break;
            default:
                break;
        }
    }

    /** Handles a key press. */
    public static final void onKeyPress(int keyCode) {
        int accuracy;
        switch (cycleIndex) {
            case 2:
                // Only one press per segment counts, and only before the fifth segment ends.
                if (isKeyDown(keyCode, 196625) && clock < 5 && delays[clock] == -1) {
                    angle2 = clock;
                    velocity = angle >> 2;
                    bottomY = anchor;
                    // accuracy is 360 on the exact target, angleForSegment(clock), and drops by
                    // one per unit off it. It goes negative beyond 360 units away. Each press adds
                    // accuracy / 3 to activeCount, so a perfect press adds 120.
                    accuracy = 360 - absValue(finalValue - velocity);
                    delays[clock] = accuracy;
                    activeCount += accuracy * 60 / 180;
                    acceleration += rankOf(accuracy) == 4 ? 1 : 0;
                    // activeCount / 128 picks one of eight sounds, 10 to 17.
                    int pitch = activeCount >> 7;
                    if (pitch > 7)
                        pitch = 7;

                    playSoundEffect(10 + pitch, 128, 1);

                    if (rankOf(delays[clock]) < 3) {
                        if (rankOf(delays[clock]) == 0)
                            addScore(700);
                        else
                            addScore(300);
                    }
                }
                return;
            case 5:
                onSpinRelease(keyCode);
                break;
            default:
                break;
        }
    }

    /** Updates the camera values and projects the points. */
    public static final void updateCamera() {
        if (gameMode2 == 3) {
            int clampedTime;
            clampedTime = elapsedMs;
            if (clampedTime > 3500) {
                clampedTime = 3500;
            }
            // In mode 3 the camera blends over the first 3500 ms from a start pose into the pose
            // used in the else branch. The 11520 angle offset fades out, and camZ moves from
            // defaultOrder[0] / 2 to the follow value.
            camDistance = 1844 - (angle >> 4) + (sinTable[lerp(180, 0, clampedTime, 3500)] * 922 >> 13);
            camZ = lerp(defaultOrder[0] >> 1, -1596 + (angle >> 5), clampedTime, 3500);
            camAngle = 97792 - (angle >> 2) + lerp(11520, 0, clampedTime, 3500);
        } else {
            camDistance = 1844 - (angle >> 4);
            camZ = -1596 + (angle >> 5);
            camAngle = 97792 - (angle >> 2);
        }

        projectPoints(defaultOrder, colorPalette);
    }

    /** Returns a value from min up to max derived from the seed, negated for even seeds. */
    public static final int randomSigned(int seed, int min, int max) {
        // max must differ from min, or the % throws ArithmeticException. The sign of the result
        // comes from the seed's lowest bit.
        int value = hashInt(seed) % (max - min) + min;
        return ((seed & 1) == 0) ? -value : value;
    }

}
