import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

//
// The gameplay canvas: track rendering, gauges, camera and level setup.
//
public final class GameCanvas extends FullCanvas implements Runnable {

    public static short[][] spriteGrid;
    public static boolean paused = false;
    public static short[][] mapPal = new short[142][];

    // -------- Fonts --------
    public static Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);

    public static Graphics backBuffer = null;
    public static boolean fastMode;
    public static boolean active;
    public static int[] rectBuffer = new int[4];
    public static boolean firstFrame = true;
    public static boolean dirty;
    public static Graphics graphics;
    public static DataOutputStream dataOut;
    public static Thread gameThread;
    public static GameCanvas instance;
    public static boolean exitRequested;
    public static boolean hasFocus;
    public static int bank;
    public static int[] heights;
    public static String[] names;
    public static int[] history = new int[100];
    public static int elapsedSec;
    public static int maxCombo;
    public static String formattedText;
    public static int frameDelta;
    public static int screenState;
    public static int difficulty2;
    public static int angleOffset;
    public static Animation[] animations;
    public static int[] lastBlock;
    public static int[] minHeights;
    public static int timeLeft;
    public static int bestScore2;
    public static int killCount;
    public static int currentIndex;
    public static int bonusTimer;
    public static boolean soundEnabled;
    public static short[] sinTable;
    public static int[] activeTable;
    public static int activeCount;
    public static boolean aimed;
    public static boolean finishedLevel;
    public static boolean bonusTaken;
    public static boolean introDone;
    public static boolean fogOn;
    public static boolean advance;
    public static boolean inDemo;
    public static boolean mainPhaseEnd;
    public static boolean bonusActive;
    public static boolean facingLeft;
    public static int alpha;
    public static int elapsed;
    public static int goldBonus;
    public static int activeLane;
    /**
     * This is the track position in thousandths of a unit; readers divide by 1000.
     */
    public static int gearOffset;
    public static int fontSize;
    public static int acceleration;
    public static int accel;
    public static int accumulator;
    public static int gear2Offset;
    public static int bulletSpeed;
    public static int gear3Y;
    public static int flashTimer;
    public static int cursorRow;
    public static int stage;
    public static int centerY;
    public static int stageIndex3;
    public static int stageIndex2;
    public static int fogLevel;
    public static int[] frameOffsets;
    public static int[] bridgeData;
    public static int[] hitBoxes;
    public static int[] obstacleLanes;
    /**
     * Indices 2 and 6 bound track sections in computeGain, and drawSkyline also reads 3 and 7.
     */
    public static int[] ammoTable;
    public static int activeSlot;
    public static int scrollRow;

    // -------- Camera --------
    public static int cameraX;
    public static int cameraZ;
    public static int bgOffset;
    public static int bgSpeed;
    public static int animationStep;

    // -------- Projection results of projectPoint --------
    public static int screenXInt;
    public static int screenYInt;

    public static int burstCount;
    public static int highScore;
    public static boolean foulDone;
    public static int moveCount;
    public static int trackPos;
    public static int ditchCount;
    public static int dirX;
    public static int dirY;
    public static int negRate;
    public static int gear4Int;
    public static int defenseBonus;

    /**
     * With r = nextRandom() % 100 in 0..99, index 236 gives 1790..1792 and index 0 gives 1350 or
     * 1351. Indices from 200 use the steeper scale.
     */
    public static final int timelineYear(int index) {
        if (index >= 200) {
            return ((index - 200) * 100 + nextRandom() % 100) / 36 + 1690;
        }
        return (index * 100 + nextRandom() % 100) / 58 + 1350;
    }

    // Fixed-point sine-table interpolation between a and b; value runs from 0 to 1<<14.
    public static final int sinLerp(int a, int b, int value) {
        // The table index runs from 270 at value 0, wraps through 0, and reaches 90 at 1<<14, so
        // the blend follows the rising half of the sine table. Value 8192 lands on index 0, which
        // is the midpoint.
        int off = ((value * 180 >> 14) + 270) % 360;
        // This is the fraction of a degree in 1/256 steps, used to weight the two neighbouring
        // table entries.
        int coef = value * 180 >> 6 & 0xff;
        // Half the interpolated table value is added to 8192; with entries scaled to ±16384 this
        // spans 0..16384.
        int blended = 8192 + (sinTable[off] * (256 - coef) + sinTable[(off + 1) % 360] * coef >> 9);
        // Both products must fit in an int; with blended up to 16384, a and b have to stay within
        // about ±131071.
        return (b * blended >> 14) + (a * (16383 - blended) >> 14);
    }

    // Fills the band between two depths, from the projected near edge to the far edge.
    public static final void fillSpan(int baseY, int y, int z, int angleLeft, int angleRight, int color) {
        projectPoint(baseY, z, angleLeft);
        // projectPoint overwrites the shared screenXInt and screenYInt, so each result is copied
        // before the next call.
        int sxLeft = screenXInt;
        int syLeft = screenYInt;
        projectPoint(baseY, z, angleRight);
        int sxRight = screenXInt;
        int syRight = screenYInt;
        // Nothing is drawn when both near corners lie right of the 128-pixel screen.
        if ((sxLeft < sxRight ? sxLeft : sxRight) > 128)
            return;
        int horiStart = edgeX(y, angleLeft);
        int horiEnd = edgeX(y, angleRight);
        // Nothing is drawn when both far edges lie left of the screen.
        if ((horiStart < horiEnd ? horiEnd : horiStart) < 0)
            return;

        graphics.setColor(color);
        int innerLeft;
        if (sxLeft > sxRight) {
            DirectUtils.getDirectGraphics(graphics)
                    .fillTriangle(sxLeft, syRight, sxRight, syRight, sxLeft, syLeft, graphics.getColor() & 0xffffff | 0xff000000);
            innerLeft = sxLeft;
        } else {
            DirectUtils.getDirectGraphics(graphics)
                    .fillTriangle(sxRight, syLeft, sxLeft, syLeft, sxRight, syRight, graphics.getColor() & 0xffffff | 0xff000000);
            innerLeft = sxRight;
        }

        int innerRight;
        if (horiStart < horiEnd) {
            DirectUtils.getDirectGraphics(graphics)
                    .fillTriangle(horiStart, syRight, horiEnd, syRight, horiStart, syLeft, graphics.getColor() & 0xffffff | 0xff000000);
            innerRight = horiStart;
        } else {
            DirectUtils.getDirectGraphics(graphics)
                    .fillTriangle(horiEnd, syLeft, horiStart, syLeft, horiEnd, syRight, graphics.getColor() & 0xffffff | 0xff000000);
            innerRight = horiEnd;
        }

        // The triangles cover the slanted ends; this rectangle fills the gap between their inner
        // edges.
        graphics.fillRect(innerLeft, syLeft, innerRight - innerLeft, syRight - syLeft);
    }

    // Picks a random offset and direction for the wobbling marker.
    public static final void resetWobble() {
        dirX = 2 + nextRandom() % 18;
        if ((nextRandom() & 1) == 0) {
            dirY = 8;
            dirX += 4;
        } else {
            dirY = -8;
        }
    }

    // Value for the current section of the track; also updates the animation frame.
    public static final int computeGain() {
        int j = ammoTable[2] * 1000;
        int k = ammoTable[6] * 1000;
        int hazard;
        if (gearOffset >= gear2Offset * 1000 && gearOffset < j) {
            // Hazard falls linearly from 256 at the section start to 0 at its end. For example,
            // gear2Offset 100, ammoTable[2] 200 and gearOffset 150000 give 128. An empty or
            // reversed section never enters this branch, so the divisor is not zero here.
            hazard = (j - gearOffset) / (ammoTable[2] - gear2Offset) * 256 / 1000;
            // The frame steps once every 256 track units and cycles 9, 0, 1, ... 8.
            flashTimer = ((gearOffset - gear2Offset * 1000) / 256000 + 9) % 10;
        } else if (gearOffset >= j && gearOffset < k) {
            hazard = ((k - gearOffset) / (ammoTable[6] - ammoTable[2]) << 8) / 1000;
            flashTimer = ((gearOffset - j) / 256000 + 9) % 10;
        } else {
            if (gearOffset < k || gearOffset >= centerY * 1000) {
                return 0;
            }
            hazard = ((centerY * 1000 - gearOffset) / (centerY - ammoTable[6]) << 8) / 1000;
            if (hazard < 128) {
                // This counts frames past the midpoint of the last section; updateFrame treats a
                // count of 1 as the first such frame.
                ditchCount++;
            }

            stageIndex2 = hazard << 1;
            // The frame goes from 0 at hazard 256 to 9 at hazard 0 and is clamped to 0..8 below.
            flashTimer = (256 - hazard) * 9 >> 8;
            int frame = 0;
            if ((flashTimer < 8 ? flashTimer : 8) >= 0) {
                frame = flashTimer < 8 ? flashTimer : 8;
            }
            flashTimer = frame;
        }
        // The shift applies to the whole sum: (negRate * h² / 256 + gear4Int * h) >> 6. At hazard
        // 256 this is (negRate + gear4Int) * 4, and at hazard 0 it is 0.
        return negRate * (hazard * hazard >> 8) + gear4Int * hazard >> 6;
    }

    public static final void drawSprite(int baseY, int y, int angle, int z) {
        projectPoint(baseY, y, angle);
        drawTile(z, screenXInt, screenYInt, 40, 0);
    }

    public static final void drawSun() {
        projectPoint(28672, 256, 7184);
        if (difficulty2 != 1) {
            if (screenXInt <= 128) {
                fillSpan(28672, 33792, 0, 6896, 5648, 14659429);
                fillSpan(28672, 33792, 0, 7152, 6896, 11304243);
            }
            return;
        }
        if (screenXInt <= 128) {
            fillSpan(28672, 33792, 0, 6896, 5648, 14656069);
            fillSpan(28672, 33792, 0, 7152, 6896, 11301667);
        }
    }

    //
    // Height of the given lane; lanes before the current one never drop below their minimum.
    //
    public static final int getLaneHeight(int lane) {
        int height = animations[lane].height;
        if (lane < currentIndex && height < minHeights[lane]) {
            height = minHeights[lane];
        }
        return height;
    }

    public static final void drawSpeedGauge(int arg1, int arg2, int alphaVal) {
        int count = currentIndex;
        // The inputs are scaled up by 32 for precision and scaled back afterwards. The maximum
        // alphaVal of 255 gives 16320, just short of 1<<14.
        int i = sinLerp(arg1 << 5, arg2 << 5, alphaVal << 6) >> 5;

        // This uses the same scale as the bottom gauge in updateFrame: units past 20513, times
        // 2/5, times 100/256. The reset centerY of 64256 gives 6834.
        int increment = (centerY - 20513 << 1) / 5 * 100 >> 8;
        int scaleOffset = (increment - 1300) * 78 / 100;
        // A value v maps to x = (v - i) * 78 / 100 + 38, so 100 units span 78 pixels.
        int baseX = (increment - i) * 78 / 100 + 38;

        if (bonusTimer > 0) {
            // This draws six lanes regardless of currentIndex, so animations needs at least six
            // entries while bonusTimer is positive.
            count = 6;
        }

        if (fogLevel > 128) {
            // fogLevel decays by 7/8 per call until it reaches 128 or less, for example 1500,
            // 1312, 1148. During the intro, updateFrame subtracts fogLevel / 128 from the shown
            // gauge.
            fogLevel = fogLevel * 7 >> 3;
        }
        drawGradient();

        int hasCurrent = 0;
        if (getLaneHeight(currentIndex) <= arg2)
            hasCurrent = 1;

        int showCurrent = hasCurrent;

        // Scale labels 13..20 with their tick marks
        for (int tick = 0; tick < 8; tick++) {
            // Tick t sits at value (t + 13) * 100, which matches its label.
            int j0 = baseX - scaleOffset + tick * 78;
            int label = tick + 13;
            drawTile(90 + label / 10 % 10, j0 - 3 - 7, 38, 36, 0);
            drawTile(90 + label % 10, j0 - 3, 38, 36, 0);
            drawTile(5, j0, 46, 33, 0);
            drawTile(5, j0 + 39, 46, 33, 0);
        }

        int markerX = baseX + 19;
        // Whichever marker is lower on screen is drawn last, so it lies on top.
        if (dirY < 0) {
            drawTile(4, markerX + dirX, 82 + dirY, 6, 0);
            drawTile(4, markerX, 82, 6, 0);
        } else {
            drawTile(4, markerX, 82, 6, 0);
            drawTile(4, markerX + dirX, 82 + dirY, 6, 0);
        }

        graphics.drawLine((bestScore2 - i) * 78 / 100 + 38, 50, (bestScore2 - i) * 78 / 100 + 38 + 38, 113);
        graphics.setColor(16777215);
        // Once alphaVal passes 192, the current lane's line blinks with bit 4 of alphaVal.
        if (alphaVal > 192 && (alphaVal >> 4 & 1) == 1 && showCurrent != 0) {
            graphics.drawLine(baseX, 50, baseX + 38, 113);
        }

        for (int tick = 0; tick < count; tick++) {
            if (tick != currentIndex || showCurrent == 0) {
                graphics.drawLine(baseX + (getLaneHeight(tick) - increment) * 78 / 100, 50, baseX + (getLaneHeight(tick) - increment) * 78 / 100 + 38, 113);
            }
        }

        // Flag poles with lane icons
        graphics.setColor(8092027);
        int subCount;
        for (subCount = 0; subCount < count; subCount++) {
            if (subCount != currentIndex || showCurrent == 0) {
                // Pole heights are staggered by index, from 8 pixels for lane 0 to 18 for lane 5.
                int h = (12 + subCount * 3 << 1) / 3;
                int k1 = (getLaneHeight(subCount) - increment) * 78 / 100 + baseX + 38;
                graphics.drawLine(k1, 113, k1, 113 - h);
                drawTile(14 + animations[subCount].icon, k1, 113 - h, 36, 0);
            }
        }

        // The current lane's flag blinks with bit 6, which is slower than its line.
        if (showCurrent != 0 && alphaVal > 192 && (alphaVal >> 6 & 1) == 1) {
            int h = (12 + subCount * 3 << 1) / 3;
            graphics.setColor(8092027);
            int k1 = baseX + 38;
            graphics.drawLine(k1, 113, k1, 113 - h);
            drawTile(14 + animations[currentIndex].icon, k1, 113 - h, 36, 0);
        }
    }

    public static final void drawSkyline() {
        int currentI = gearOffset / 1000;
        projectPoint(currentI, 0, 6272);
        drawTile(121, screenXInt, screenYInt, 10, 0);

        if (alpha <= 4) {
            if (alpha != 1 && alpha != 0) {
                // The frame advances every 320 track units and cycles through four tiles starting
                // at 81.
                drawTile(81 + gearOffset / 160000 * 5 / 10 % 4, screenXInt, screenYInt, 40, 0);
            } else {
                drawTile(120, screenXInt - 7, screenYInt + 2, 40, 0);
            }
            if (screenState == 4 && (alpha == 2 || alpha == 1)) {
                if (currentI < 17920 && (activeSlot >= 0 || timeLeft <= 5000 || !fastMode)) {
                    drawFeedbackMarks(elapsed, 64);
                }
            }
            return;
        }

        if (currentI >= ammoTable[6] && currentI < centerY) {
            // flashTimer stays within 0..9 and indexes the 36 entries loaded in initLevel.
            drawSprite(currentI, stageIndex3 / 4, 6272, obstacleLanes[flashTimer]);
        } else if (currentI >= centerY) {
            if (elapsed > 350) {
                int fr = gearOffset / 160000 * 5 / 10 % 4;
                drawSprite(currentI, stageIndex3 / 4, 6272, 81 + fr);
            } else {
                drawSprite(currentI, stageIndex3 / 4, 6272, 7);
            }
        } else {
            int fr = gearOffset / 160000 * 5 / 10 % 4;
            drawSprite(currentI, stageIndex3 / 4, 6272, 81 + fr);
        }

        for (int side = 0; side < 2; side++) {
            // This reads the ammoTable pairs at indices 2,3 and 6,7.
            int i1 = (side << 2) + 2;
            drawSprite(ammoTable[i1], 0, 5728, 80 + 26 + ammoTable[i1 + 1]);
            drawTile(128, screenXInt, screenYInt + 14, 40, 0);
        }

        if (stage < 2 || currentI < ammoTable[6] + 384) {
            drawSprite(currentI, 0, 5576, 105);
        }
    }

    //
    // Draws two markers that follow the track position; facingLeft is set once they pass x=103.
    //
    public static final void drawCompass() {
        // Each 512 track units past 19968 moves the markers 96 pixels.
        int offsetX = (gearOffset / 1000 - 19968) * 96 >> 9;
        if (fontSize > 65536) {
            fontSize = 65536;
        }
        int baseY = bridgeData[16] + bridgeData[14] >> 17;
        // At fontSize 32768 this gives baseY / 3; at the clamped maximum of 65536 it gives baseY.
        int tiltY = ((fontSize - 32768 >> 7) * baseY >> 7) / 3 + baseY / 3;
        drawTile(2, -4 + offsetX + 7, baseY, 24, 0);
        boolean pastEdge = false;
        if (-4 + offsetX + 7 > 103) {
            pastEdge = true;
        }
        facingLeft = pastEdge;
        drawTile(1, -4 + offsetX - -6, tiltY - 8, 24, 0);
    }

    //
    // drawRoadScene — sky, ground bands, track lines and the finish area.
    //
    public static final void drawRoadScene() {
        int skylineHorizon = 23552;
        int skylineHeight = toScreenY(0, skylineHorizon);
        int seaY = 7200;
        int seaEndY = toScreenY(0, seaY);

        int middleY = 5648;

        int middleScreenY = toScreenY(0, middleY);
        int nearGroundY = toScreenY(0, 6848);
        int groundY = toScreenY(0, 6016);

        // 1. Sky
        if (difficulty2 != 1) {
            graphics.setColor(127);
            graphics.fillRect(0, skylineHeight - 128, 128, 128);
        } else {
            graphics.setColor(16751616);
            graphics.fillRect(0, skylineHeight - 128, 128, 128);
        }

        if (skylineHeight > 0) {
            projectPoint(0, 0, skylineHorizon);
            int skylineX = edgeX(0, skylineHorizon);
            int skylineWidth = skylineHeight + 1;

            int col0 = angleOffset + 1;
            boolean otherSideView = false;
            // The alternate column view applies only when difficulty2 is not 3, alpha is 5, stage
            // is 2 and centerY exceeds 31488.
            if (difficulty2 != 3) {
                if (alpha == 5) {
                    if (stage == 2 && centerY > 31488) {
                        otherSideView = true;
                    }
                }
            }

            drawColumns(skylineX, skylineWidth, col0, otherSideView);
        }

        // 2. Ground bands and horizontal lines
        if (difficulty2 != 1) {
            graphics.setColor(8901888);
            graphics.fillRect(0, skylineHeight, 128, seaEndY - skylineHeight);
            graphics.setColor(15352643);
            graphics.fillRect(0, seaEndY, 128, 128 - seaEndY);

            graphics.setColor(9211020);
            drawHorizontalLine(0, seaEndY, 128);
            drawHorizontalLine(0, middleScreenY, 128);

            graphics.setColor(16777215);
            drawHorizontalLine(0, nearGroundY, 128);
            drawHorizontalLine(0, groundY, 128);
        } else {
            graphics.setColor(8897792);
            graphics.fillRect(0, skylineHeight, 128, seaEndY - skylineHeight);
            graphics.setColor(15351342);
            graphics.fillRect(0, seaEndY, 128, 128 - seaEndY);

            graphics.setColor(9211020);
            drawHorizontalLine(0, seaEndY, 128);
            drawHorizontalLine(0, middleScreenY, 128);

            graphics.setColor(16777215);
            drawHorizontalLine(0, nearGroundY, 128);
            drawHorizontalLine(0, groundY, 128);
        }

        // 3. Track edge lines, drawn only when the section is on screen

        int m2x = 17920;
        int m2y = 6784;
        projectPoint(m2x, 0, m2y);
        int m2sx = screenXInt;
        int m2sy = screenYInt;

        int m3x = 20481;
        int m3y = m2y;
        projectPoint(m3x, 0, m3y);
        int m3sx = screenXInt;
        int m3sy = screenYInt;

        // Edge lines are drawn only when the stretch from x 17920 to 20481 overlaps the 128-pixel
        // screen.
        if (m2sx <= 128 && m3sx >= 0) {
            int m4x = 20481;
            int m4y = 6016;
            projectPoint(m4x, 0, m4y);
            int m4sx = screenXInt;
            int m4sy = screenYInt;

            graphics.setColor(16777215);
            graphics.drawLine(m4sx, m4sy, m3sx, m3sy);
            graphics.drawLine(m4sx + 1, m4sy, m3sx + 1, m3sy);
            graphics.drawLine(m4sx + 2, m4sy, m3sx + 2, m3sy);
            graphics.drawLine(m4sx + 3, m4sy, m3sx + 3, m3sy);
            graphics.drawLine(m4sx + 4, m4sy, m3sx + 4, m3sy);
            graphics.setColor(7540752);
            graphics.drawLine(m4sx + 5, m4sy, m3sx + 5, m3sy);
            graphics.drawLine(m4sx + 6, m4sy, m3sx + 6, m3sy);
            graphics.drawLine(m4sx + 7, m4sy, m3sx + 7, m3sy);
            graphics.drawLine(m4sx + 8, m4sy, m3sx + 8, m3sy);
            graphics.drawLine(m4sx + 8, m4sy, m3sx + 8, m3sy);

            m4x = 19968;
            m4y = 6016;
            projectPoint(m4x, 0, m4y);
            m4sx = screenXInt;
            m4sy = screenYInt;

            m4x = 19968;
            m4y = m2y;
            projectPoint(m4x, 0, m4y);
            int m5sx = screenXInt;
            int m5sy = screenYInt;

            graphics.setColor(16777215);
            graphics.drawLine(m4sx, m4sy, m5sx, m5sy);

            m4x = 17920;
            m4y = 6016;
            projectPoint(m4x, 0, m4y);
            final int m6sx = screenXInt;
            final int m6sy = screenYInt;

            graphics.setColor(16777215);
            graphics.drawLine(m6sx, m6sy, m2sx, m2sy);
        }

        drawSun();

        for (int tick = 0; tick < 4; tick++) {
            // The buttons sit at x -768, 6912, 14592 and 22272.
            int a1 = tick * 7680;
            a1 -= 768;
            projectPoint(a1, 0, 8448);
            drawButton(screenXInt, screenYInt, false);
        }

        if (alpha == 4 && bonusActive) {
            drawSprite(20481, 0, 7680, 133);
            return;
        }

        drawSprite(20481, 0, 7680, 132);
    }

    // Per-frame camera update and drawing for the current phase.
    public static final void updateFrame() {
        if (screenState == 14) {
            if (!introDone) {
                introDone = true;
            }

            drawSpeedGauge(moveCount, trackPos, (elapsed << 8) / 2000 < 255 ? (elapsed << 8) / 2000 : 255);

            graphics.setColor(16777215);
            drawText(1024, animations[currentIndex].xPos, 64, 81, 33);

            if (elapsed > 2000) {
                drawGauge(lastBlock[currentIndex], 0, true);
            } else {
                drawGauge(lastBlock[currentIndex] - fogLevel / 128, 0, true);
            }
            if (elapsed > 3000) {
                advance = true;
                introDone = false;
            }
            return;
        }

        if (screenState < 4) {
            updatePhase();
        }

        switch (alpha) {
            case 0: {
                // t reaches 1<<14 when elapsed reaches 10000.
                int t = (elapsed << 14) / 10000;
                cameraX = sinLerp(31232, gearOffset / 1000, t);
                cameraZ = sinLerp(1280, 2560, t);
                bgOffset = 3200;
                bgSpeed = sinLerp(3840, 7680, t);
                elapsed += frameDelta;
                break;
            }
            case 1:
                cameraX = gearOffset / 1000;
                cameraZ = 2560;
                bgOffset = 3200;
                bgSpeed = 7680;
                break;
            case 2: {
                int t = 0;
                if (gearOffset >= 17920000) {
                    t = (gearOffset - 17920000) / 3;
                }
                // The lead is largest at gearOffset 19968000, where it adds 199680, and it shrinks
                // linearly on both sides.
                int j = gearOffset + t + (19968000 - absoluteValue(gearOffset - 19968000)) / 100;
                t = gearOffset / 1000;
                cameraX = j / 1000;
                // At track position 19968 the camera drops to 2560 - 1248 = 1312.
                cameraZ = 2560 - (19968 - absoluteValue(t - 19968) >> 4);
                bgOffset = 3200;
                bgSpeed = 7680 - (19968 - absoluteValue((gearOffset / 1000) - 19968)) / 5;
                break;
            }
            case 4: {
                // This check runs before elapsed is zeroed below, so on the first frame an elapsed
                // carried over from the previous phase can set bonusActive.
                if (!bonusActive && elapsed > 2000) {
                    bonusActive = true;
                }
                if (!fogOn) {
                    elapsed = 0;
                    fogOn = true;
                }
                int t;
                // The blend completes at elapsed 4000 and is clamped so sinLerp stays in range.
                t = elapsed * 16384 / 4000;
                if (t > 16384) {
                    t = 16384;
                }
                int j = sinLerp(2560, 1280, 6048);
                int k = sinLerp(256, 512, 6048);
                cameraX = sinLerp(20864, 21537, t);
                cameraZ = sinLerp(1280, j, t);
                bgOffset = sinLerp(3200, 3072, t);
                bgSpeed = sinLerp(3712, k, t);

                if (elapsed < 50000) {
                    elapsed += frameDelta;
                    gearOffset += drainEnergy(elapsed);
                }
                break;
            }
            case 5:
                if (ditchCount == 1) {
                    // On the first frame after the hazard drops below 128, this records the
                    // camera's lag behind gearOffset per unit of frameDelta. frameDelta must be
                    // non-zero at this point.
                    goldBonus = (gearOffset - cameraX * 1000) / frameDelta;
                }
                if (ditchCount > 0 && goldBonus > 0) {
                    // stageIndex2 is twice the hazard and below 256 here, so the catch-up slows as
                    // the hazard falls. This break leaves cameraZ, bgOffset and bgSpeed at their
                    // earlier values.
                    cameraX += goldBonus * frameDelta / 1000 * stageIndex2 >> 8;
                    break;
                }
                cameraX = gearOffset / 1000;
                cameraZ = 1280;
                bgOffset = 3200;
                bgSpeed = 3840;
                break;
            default:
                break;
        }

        if (alpha == 6) {
            if (!introDone) {
                activeTable = hitBoxes;
                // Entries are read in pairs. activeTable is set only once until introDone is
                // cleared.
                activeCount = activeTable.length / 2;
                introDone = true;
            }

            if (screenState != 4) {
                elapsed += frameDelta;
            }

            drawSpeedGauge(moveCount, trackPos, (elapsed << 8) / 2000 < 255 ? (elapsed << 8) / 2000 : 255);

            if (aimed) {
                drawSelectionBox();
            }

        } else if (alpha == 3) {
            if (!inDemo) {
                activeTable = bridgeData;
                activeCount = activeTable.length / 2;
                inDemo = true;
            }

            drawGradient();

            int d = bridgeData[16] + bridgeData[14] >> 17;
            drawTile(2 + 1, 64 + 32, d, 3, 0);

            if ((elapsed / 150 & 1) == 0) {
                drawTile(128, 64, 32 + 64, 33, 0);
            }

            drawCompass();

        } else {
            // Clearing inDemo makes a later return to alpha 3 reload activeTable.
            if ((alpha == 5 || alpha == 4) && inDemo) {
                inDemo = false;
            }

            drawRoadScene();

            drawSkyline();

            if (bonusActive) {
                drawSelectionBox();
            }
        }

        // Bottom gauge
        if (screenState != 3 && alpha != 6 && alpha != 4) {
            if (alpha == 1) {
                int hazard = elapsed > 1000 ? 1000 : elapsed;
                int j = 65535;

                // The gauge counts down from 65535 to 0 over the first 1000 of elapsed.
                j = j - hazard * j / 1000;
                drawGauge(0, j, true);
                return;
            }
            int j = 0;
            if (gearOffset / 1000 < centerY) {
                j = gearOffset / 1000;
                j -= 20513;
            } else {
                j = centerY - 20513;
            }
            if (j < 0) {
                j = 0;
            }

            if (alpha == 3) {
                j = 0;
            }

            // This matches drawSpeedGauge's increment. For example, position 23073 gives 2560 * 2
            // / 5 * 100 / 256 = 400.
            j = j * 2 / 5;
            j *= 100;
            j /= 256;

            drawGauge(j, 0, true);
        }
    }

    public static final void initLevel() {
        loadTileGroup(1);
        loadTileGroup(6);

        obstacleLanes = loadIntArray(0, 188 + 240, 36, null);

        // ammoTable is allocated only here; resetGame2 clears it in place and releaseAssets sets
        // it to null. resetGame2 therefore needs initLevel to have run since the last release.
        ammoTable = new int[8];

        bridgeData = loadIntArray(0, 188, 128, null);
        hitBoxes = loadIntArray(0, 188 + 128, 112, null);

        burstCount = activeCount;
        bulletSpeed = 1000000000;
        moveCount = 1829;
        trackPos = 1829;
        bonusActive = false;

        allocPressHistory();

        if (difficulty2 == 1) {
            // Alternate color pairs for this variant
            int[] pal = loadIntArray(0, 188 + 620, 72, null);
            // This must follow the loads of bridgeData and hitBoxes above.
            replacePairs(bridgeData, pal, 3, 2);
            replacePairs(hitBoxes, pal, 5, 4);
        }
    }

    public static final void releaseAssets() {
        frameOffsets = null;
        bridgeData = null;
        hitBoxes = null;
        obstacleLanes = null;
        ammoTable = null;

        unloadTileGroup(1);
        unloadTileGroup(6);

        clearPressHistory();
    }

    public static final void resetGame2(boolean arg) {
        alpha = 0;
        inDemo = false;
        finishedLevel = false;
        bonusTaken = false;
        aimed = false;
        foulDone = false;
        mainPhaseEnd = false;
        fogOn = false;
        bonusActive = false;
        introDone = false;
        bulletSpeed = 1000000000;
        cursorRow = 256;
        advance = true;
        fogLevel = 1500;
        centerY = 64256;

        elapsed = 0;
        ditchCount = 0;
        goldBonus = 0;
        flashTimer = 0;
        activeLane = 0;
        gear3Y = 0;
        gearOffset = 0;
        stage = 0;

        for (int i = 0; i < 8; i++) {
            ammoTable[i] = 0;
        }

        resetWobble();

        resetTapState();
    }

    // Integrates position and speed over dt milliseconds.
    public static final void advancePhysics(int dt) {
        // Rates are per 1000 of dt and truncated at each step; for example, accumulator 5000 with
        // dt 40 adds 200.
        gearOffset += accumulator * dt / 1000;
        acceleration += accel * dt / 1000;
        // acceleration is updated first, so fontSize moves by the new value.
        fontSize += acceleration * dt / 1000;
    }
}
