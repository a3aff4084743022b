import java.util.TimeZone;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Graphics3D;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] tableValues;
    public static int tempValue;
    public static int widthValue;
    /**
     * Four-byte PNG chunk type tags, all ASCII.
     */
    public static final byte[] ihdrType = "IHDR".getBytes();
    public static final byte[] plteType = "PLTE".getBytes();
    public static final byte[] trnsType = "tRNS".getBytes();
    public static final byte[] iendType = "IEND".getBytes();
    public static short[][] shortTables;
    public static boolean stateFlag = false;
    public static byte[] imageBuffer = new byte[16294];
    public static byte[] backBuffer = new byte[16294];
    public static int scrollOffset = 0;
    public static boolean[] flags;
    public static Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int drawOffset;
    public static int randomSeed = 0;
    public static int screenWidth = 240;
    public static Graphics3D graphics3D;
    public static int frameCount;
    public static int currentTime;
    public static int frameDelta;
    public static int lastTime;
    public static int[] colorSlots = new int[4];
    public static byte[] byteLookup;
    public static byte[] saveBuffer;
    public static short[] menuData;
    public static String[] labels = new String[96];
    public static boolean[] flags2 = new boolean[110];
    public static boolean[] achieved = new boolean[20];
    public static Graphics graphics;
    public static boolean repaintPending;
    public static boolean fullScreen;
    public static boolean isBusy;
    public static GameScreen instance;
    public static boolean redrawn;
    public static boolean inputLocked;
    public static boolean dirty2;
    public static boolean fadeOut;
    public static boolean optionEnabled;
    public static int pendingAction;
    public static int[] actionCodes = new int[6];
    public static int[] actionParams = new int[6];
    public static int actionIndex;
    public static int stepCount;
    public static int menuType;
    public static int labelIndex;
    public static int highlightY;
    public static String[] playerNames;
    public static int menuSubState;
    public static int entryCount;
    public static int playerCount;
    public static int[] configValues;
    public static String[] infoStrings;
    public static int lineCount;
    public static int dialogLines;
    public static int maxScroll;
    public static int hudState;
    public static int auxState;
    public static int barY;
    public static int barMax;
    public static int barValue;
    public static int barWidth;
    public static int timeSeconds;
    public static int day;
    public static int month;
    public static int year;
    public static int timeZoneOffset;
    public static boolean skipRetry;
    public static int roundTimer;
    public static int gameMode2;
    public static int mode;
    public static int cameraDepth;
    public static MenuItem[] frames;
    public static int[] itemY;
    public static int[] itemValues;
    public static int scrollIndex;
    public static int itemCount;
    public static int animFrame;
    public static int campaign;
    public static int currentLevel;
    public static int attemptCount;
    public static String statusText;
    public static boolean animateTitle;
    public static short[] sinTable;
    public static int[] scoreTable;
    public static int stageIndex;
    public static int levelState;
    public static int bestScore;
    public static int rankValue;
    public static int stackDepth;
    /** Particle ring buffer, 10 ints per particle, wrapping at 2000. */
    public static int[] particles;
    public static int particleCount;
    public static int activeCount2;
    public static int phaseValue;
    public static int introTimer;
    public static int bonusScore;
    public static int fadeStart;
    public static int cursorX;
    public static int ropeLength;
    public static int visibleRows;
    public static int scrollOffsetY;
    public static boolean creditsDone;
    public static int scrollStartTime;
    public static int roundSeed;
    public static boolean volumeRestored;
    public static int menuStyle;
    public static int lastEventTime;
    public static int updateCounter;
    public static int hintState;
    public static int comboCount;
    public static int depthValue;
    public static int bonusValue;

    public static final void spawnParticleBurst(int originX, int originY, int speed, int color) {
        for (int i = 0; i < 24; i++) {
            // Positions and velocities carry 8 fractional bits, so originX 120 is stored as 30720.
            // Each spawn takes the next 10-int slot, and after wrapping the oldest slots are
            // overwritten.
            particles[particleCount] = originX << 8;
            particles[particleCount + 1] = originY << 8;
            particles[particleCount + 2] = (256 + nextRandom() % 768) * speed >> 8;
            particles[particleCount + 3] = (-1024 - nextRandom() % 2048) * speed >> 8;
            particles[particleCount + 4] = 1;
            particles[particleCount + 5] = 768000000;
            particles[particleCount + 6] = 256;
            particles[particleCount + 7] = (originY << 8) + nextRandom() % 6 * 362;
            // s grows with upward speed and, for speed 256 and a non-negative nextRandom, runs
            // 0..255: vy -1024 gives 0 and vy -3071 gives 255. speed must not be zero, because
            // 2048 * speed >> 8 is the divisor and would throw ArithmeticException.
            int s = -(particles[particleCount + 3] + (1024 * speed >> 8) << 8) / (2048 * speed >> 8);
            // Packed RGB with red 50 or s/2, green 66 + s/2 and blue 0. For s = 200 this gives
            // 0x64A600 or 0x32A600.
            particles[particleCount + 8] = ((nextRandom() & 1) == 0 ? 50 : s >> 1) << 16 | 66 + (s >> 1) << 8;
            particles[particleCount + 9] = color;

            particleCount += 10;
            if (particleCount >= 2000) {
                particleCount = 0;
            }
            activeCount2++;
        }
    }

    public static final void explode(int originX, int originY, int size, int maxTTL) {
        for (int i = 0; i < 90; i++) {
            particles[particleCount] = originX << 8;
            particles[particleCount + 1] = originY << 8;
            particles[particleCount + 2] = (500 + nextRandom() % 350) * size >> 8;
            particles[particleCount + 3] = (-1024 - nextRandom() % 2048) * size >> 8;
            particles[particleCount + 4] = 7;
            particles[particleCount + 5] = 768000000;
            particles[particleCount + 6] = 256;
            particles[particleCount + 7] = (originY << 8) + nextRandom() % 6 * 362;
            // This is the 0..255 mixing weight between the two colors.
            int i2 = nextRandom() % 256;
            particles[particleCount + 8] = blendColor(0xDEAE64, 0x87531F, i2);
            // maxTTL must be positive, since modulo by zero throws. With a non-negative nextRandom
            // the value is 1..maxTTL.
            particles[particleCount + 9] = nextRandom() % maxTTL + 1;

            particleCount += 10;
            if (particleCount >= 2000) {
                particleCount = 0;
            }
            activeCount2++;
        }
    }

    /** Places two opposite points per step on a circle around the origin. */
    public static final void testCirc(int originX, int originY, int radius) {
        for (int s = 0; s < 16; s++) {
            for (int sides = 0; sides < 2; sides++) {
                // s * 360 is computed before the division, so steps are 22 or 23 degrees (s = 1
                // gives 22, s = 2 gives 45). Angles reach 787, which the % 360 below brings into
                // 0..359.
                int i2 = 270 + s * 360 / 16;
                // The odd pass adds 180 so each step places the opposite point.
                if ((sides & 1) == 1) {
                    i2 += 180;
                }
                short i3 = sinTable[i2 % 360];
                // The cosine is read as sin(a + 90) and negated because screen y grows downward.
                int i4 = -sinTable[(i2 + 90) % 360];
                particles[particleCount] = (originX << 8) + (i3 * radius >> 7);
                particles[particleCount + 1] = (originY << 8) + (i4 * radius >> 7);
                particles[particleCount + 2] = 0;
                particles[particleCount + 3] = 0;
                particles[particleCount + 4] = 2;
                // Slots 5 and 7 grow by 50 << 8 per step, and both points of a pair share them.
                particles[particleCount + 5] = 150 + s * 50 << 8;
                particles[particleCount + 6] = 0;
                particles[particleCount + 7] = -(s * 50 << 8);

                particleCount += 10;
                if (particleCount >= 2000) {
                    particleCount = 0;
                }
                activeCount2++;
            }
        }
    }

    public static final void testStar(int originX, int originY) {
        for (int i = 0; i < 32; i++) {
            particles[particleCount] = originX << 8;
            particles[particleCount + 1] = originY << 8;
            particles[particleCount + 2] = 400 + nextRandom() % 900;
            particles[particleCount + 3] = -512 - nextRandom() % 4000;
            particles[particleCount + 4] = 3;
            // This is (250 + 0..255) << 8, not 250 + (x << 8).
            particles[particleCount + 5] = 250 + (nextRandom() & 0xff) << 8;
            particles[particleCount + 6] = 0;
            // The & 127 keeps the gray level in 63..190 whatever sign nextRandom has.
            int j2 = 63 + (nextRandom() & 127);
            particles[particleCount + 7] = (j2 << 16) | (j2 << 8) | j2;
            particles[particleCount + 8] = 1 + nextRandom() % 3;
            particles[particleCount + 9] = 1 + nextRandom() % 3;

            particleCount += 10;
            if (particleCount >= 2000) {
                particleCount = 0;
            }
            activeCount2++;
        }
    }

    /** Makes particles at randomized positions */
    public static final void testRgbDots() {
        for (int i = 0; i < 40; i++) {
            // Screen size is in fixed point here, giving 0..239 and 0..319 px for a non-negative
            // nextRandom.
            particles[particleCount] = nextRandom() % (240 << 8);
            particles[particleCount + 1] = nextRandom() % (320 << 8);
            particles[particleCount + 2] = 0;
            particles[particleCount + 3] = 0xd2;
            particles[particleCount + 4] = 5;
            particles[particleCount + 5] = 768000000;
            int i2;
            // i2 picks which channel stays at 255, and the post-increments shift the other two. i2
            // = 0 gives 255,191,191, i2 = 1 gives 191,191,255, and i2 = 2 gives 191,255,191.
            int j2 = ((i2 = nextRandom() % 3) % 3 << 6) + (255 >> i2++ % 3);
            int k2 = (i2 % 3 << 6) + (255 >> i2++ % 3);
            int l2 = (i2 % 3 << 6) + (255 >> i2 % 3);
            particles[particleCount + 7] = (j2 << 16) | (k2 << 8) | l2;

            particleCount += 10;
            if (particleCount >= 2000) {
                particleCount = 0;
            }
            activeCount2++;
        }
    }

    public static final void splat(int originX, int originY, int i2) {
        // A count of zero or less spawns nothing.
        for (int i3 = 0; i3 < i2; i3++) {
            // The & 7 adds 0..7 whole pixels, and masked ranges hold for any sign of nextRandom.
            particles[particleCount] = (originX << 8) + ((nextRandom() & 7) << 8);
            particles[particleCount + 1] = (originY << 8) + ((nextRandom() & 7) << 8);

            // vx is always -200..-711, so every particle moves left, and vy is -100..-163.
            particles[particleCount + 2] = -200 - (nextRandom() & 511);
            particles[particleCount + 3] = -100 - (nextRandom() & 63);

            particles[particleCount + 4] = 6;
            particles[particleCount + 5] = (256 + (nextRandom() & 1023)) << 8;
            particles[particleCount + 6] = 20;

            particleCount += 10;
            if (particleCount >= 2000) {
                particleCount = 0;
            }
            activeCount2++;
        }
    }

    /** A zero direction scatters both ways, a negative one moves left, a positive one right. */
    public static final void spawnGrid3(int originX, int originY, int limitY, int direction) {
        // A zero direction gives vx in -128..127, otherwise magnitude 16..271 with the direction's
        // sign.
        for (int i = 0; i < 40; i++) {
            if (direction == 0) {
                particles[particleCount + 2] = -128 + (nextRandom() & 255);
            } else {
                particles[particleCount + 2] = 16 + (nextRandom() & 255);
                if (direction < 0) {
                    particles[particleCount + 2] = -particles[particleCount + 2];
                }
            }
            particles[particleCount + 3] = -512 - (nextRandom() & 1023);

            // Slots 8 and 9 keep the spawn point. x is originX-1..originX+1 when nextRandom is
            // non-negative.
            particles[particleCount + 8] = -1 + originX + nextRandom() % 3 << 8;
            particles[particleCount + 9] = originY << 8;

            particles[particleCount] = particles[particleCount + 8];
            particles[particleCount + 1] = particles[particleCount + 9];

            particles[particleCount + 4] = 8;
            particles[particleCount + 5] = 40000 + nextRandom() % 5000 << 8;

            particles[particleCount + 6] = 0;
            // h is never positive, because slot 3 is negative and the factor is 0..255. It reaches
            // -1535 * 255 = -391425, about 1529 px upward.
            int h = particles[particleCount + 3] * (nextRandom() & 255);
            particles[particleCount + 1] += h;
            // Since h is never positive, the marker is set for every particle whenever originY
            // exceeds limitY.
            if (h < (originY - limitY) * 16) {
                particles[particleCount + 6] = -1;
            }
            particles[particleCount + 7] = limitY << 8;

            particleCount += 10;
            if (particleCount >= 2000) {
                particleCount = 0;
            }
            activeCount2++;
        }
    }

    public static final void restartIntro() {
        introTimer = 0;
        playSoundEffect(0, 128, 1);
    }

    public static final void drawIntro() {
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, 240, 320);

        // introTimer advances by frameDelta, and the first 1150 ms show two fixed sprites.
        if (introTimer < 1150) {
            drawSpriteWithAnchor(131, 120, 319 - rowHeight(0) - 4 - 20, 33, 0);
            drawSpriteWithAnchor(132, 120, 319 - rowHeight(0) - 4 - 20 >> 1, 3, 0);
        } else {
            int timeMs;
            if ((timeMs = introTimer - 1150) < 0) {
                timeMs = 0;
            }
            int unusedA = 0;
            // The starfield offset grows quadratically, so 1400 ms into this phase gives 1400.
            drawStarfield(timeMs * timeMs / 1400, 0, true);

            // Phases measured on timeMs are enter 1300..2100 from the right, slide 2800..4050,
            // drop 4000..4500 and leave 7300..8100 to the left. Each clamp keeps the step within
            // its lerp duration.
            int slide = timeMs - 2800;
            int unusedB = 0;
            if (slide > 1250) {
                slide = 1250;
            }
            if (slide < 0) {
                slide = 0;
            }

            int enter = timeMs - 1300;
            int unusedC = 0;
            if (timeMs > 7300) {
                enter = timeMs - 7300;
            }
            if (enter > 800) {
                enter = 800;
            }
            if (enter < 0) {
                enter = 0;
            }

            int drop = timeMs - 4000;
            int unusedD = 0;
            if (drop > 500) {
                drop = 500;
            }
            if (drop < 0) {
                drop = 0;
            }

            int logoWidth = lerp(67, 215, slide, 1250);
            int logoHeight = lerp(50, 50, slide, 1250);
            int logoX;
            if (timeMs > 7300) {
                logoX = lerp(120 - (logoWidth >> 1), -logoWidth, enter, 800);
            } else {
                logoX = lerp(240, 120 - (logoWidth >> 1), enter, 800);
            }
            int logoY = 160 - (logoHeight >> 1) - 25;
            int firstX = logoX + lerp(20, 20, drop, 500);
            int firstY = logoY + lerp(18, 0, drop, 500);
            int secondX = logoX + lerp(0, 0, slide, 1250);
            int secondY = logoY + lerp(14, 14, slide, 1250);
            int thirdX = logoX + lerp(17, 102, slide, 1250);
            int thirdY = logoY + lerp(14, 14, slide, 1250);
            int lastX = logoX + lerp(20, 168, slide, 1250);
            int lastY = logoY + lerp(6, 6, slide, 1250);

            fillRegion(0, 0, lastX + 23 - 2, 320);
            drawSpriteWithAnchor(133, firstX, firstY, 20, 0);
            drawSpriteWithAnchor(134, secondX, secondY, 20, 0);
            drawSpriteWithAnchor(135, thirdX, thirdY, 20, 0);

            fillRegion(0, 0, 240, 320);
            drawSpriteWithAnchor(136, lastX, lastY, 20, 0);
        }

        // 9250 ms total is 8100 ms into the logo phase, after the logo has left, so a synthetic
        // key press ends the intro.
        if (introTimer > 9250) {
            instance.keyPressed(menuData[4] - 50);
        }

        introTimer += frameDelta;
    }

    public static final void updateTimeout(int j, int k) {
        // A bonusScore ahead of the clock is pulled 1000 ms back so the next check fires at once.
        if (bonusScore > currentTime) {
            bonusScore = currentTime - 1000;
        }
        // resetBonus runs at most once per 100 ms.
        if (currentTime - bonusScore > 100) {
            resetBonus();
            bonusScore = currentTime;
        }
    }

    public static final void drawMessageScreen() {
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, 240, 320);

        drawStarfield(currentTime, 0, false);

        graphics.setColor(0xFFFFFF);
        drawOffset = 0;
        drawLabel(1024, labels[41], 120, 100, 33);
    }

    public static final void clearFadeStart() {
        fadeStart = -1;
    }

    /**
     * This draws the background of the menu but not the options.
     * This also swings the initial title from the side if `animateTitle`
     */
    public static final void drawMenuFrame() {
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, 240, 320);

        if (actionCodes[actionIndex] == 18) {
            redrawn = false;
        }

        if (!animateTitle && fadeOut) {
            return;
        }

        drawHeader(-1, actionCodes[actionIndex] == 0 ? null : labels[labelIndex], true);

        if (animateTitle && actionCodes[actionIndex] == 0) {
            // clearFadeStart sets -1, which restarts the title slide from the next menu frame.
            if (fadeStart < 0) {
                fadeStart = currentTime;
            }
            int fadeTime = currentTime - fadeStart;
            int fadeOffset = 0;
            // After 700 ms the offset stays 0 and the title rests at x = 120.
            if (fadeTime < 700) {
                fadeOffset = 215 + lerp(13, -215, fadeTime, 700);
            }
            drawSpriteWithAnchor(0, 120 + fadeOffset, 0, 17, 0);
        }

        // The fullScreen part is equivalent to (!fullScreen || !isBusy).
        if ((!fullScreen || !isBusy && fullScreen) && !fadeOut && !dirty2 && (menuType == 0 || menuType == 3)) {
            if (menuType == 3 && menuSubState == 2) {
                graphics.setColor(0xFFA900);
            } else {
                graphics.setColor(0xE20A16); // highlight
            }

            // The height works out to rowHeight + 1, starting one pixel above highlightY.
            graphics.fillRect(0, highlightY - 1, 240, highlightY + rowHeight(0) - highlightY + 1);
        }

        if (!fadeOut || actionCodes[actionIndex] != 0) {
            graphics.setColor(gameMode2 == 9 ? 0xBFBFBF : 0xFFA900);
        }
        // The footer is three 1-px lines from 319 - rh - 4, then a gradient to the bottom. With rh
        // 16 the lines are at 299, 300 and 301, and the gradient starts at 302 with height 18,
        // ending at 319.
        drawHLine(0, 319 - rowHeight(0) - 4, 240);
        graphics.setColor(0xFFFFFF);
        drawHLine(0, 319 - rowHeight(0) - 4 + 1, 240);
        graphics.setColor(0x7F7F7F);
        drawHLine(0, 319 - rowHeight(0) - 4 + 2, 240);

        graphics.setColor(0xBFBFBF);
        fillGradientRect(0, 319 - rowHeight(0) - 4 + 3, 240, 320 - (319 - rowHeight(0) - 4) - 3,
            0xBFBFBF, 0x7F7F7F, 8);
    }

    /**
     * Initializes the menu for display.
     * @see #handleMenuInput for control
     */
    public static final void initMenu() {
        cursorX = 0;
        ropeLength = 0;
        // Rows that fit between the list top at 52 and the footer; rh 16 gives 15.
        visibleRows = (319 - rowHeight(0) - 52) / rowHeight(0);

        for (int i = 0; i < 6; i++) {
            // byteLookup[5] marks that the stored colors are valid
            if (byteLookup[5] == 1) {
                frames[i].colorIndex = byteLookup[6 + i];
            } else {
                frames[i].colorIndex = i % 16;
                byteLookup[6 + i] = (byte) (i % 16);
            }
        }
        // This is set after the loop, so later calls reload the saved colors. frames needs 6
        // entries and byteLookup slots 6..11.
        byteLookup[5] = 1;

        resetSelection();
    }

    public static final void drawMenu() {
        drawMenuFrame();

        int cureMoveX = 0;
        int cureRowH = rowHeight(0) + 0;
        int menuIdx = ropeLength;

        // There are 7 entries: 0 is the start row and 1..6 are player rows. ropeLength is the
        // first visible entry, and the loop stops before the footer.
        for (int i = 52; i <= 319 - rowHeight(0) - (rowHeight(0) + 0) && menuIdx < 7; i += rowHeight(0), menuIdx++) {
            if (menuIdx == cursorX) {
                graphics.setColor(0xE20A16);
                graphics.fillRect(0, i, 240, rowHeight(0));
                graphics.setColor(0xFFFFFF);
            } else {
                graphics.setColor(0x7F7F7F);
            }

            if (menuIdx == 0) {
                drawLabel(0, labels[12], 120, i, 17);
            } else {
                // Rows beyond playerCount are grayed unless the cursor is on them.
                if (menuIdx > playerCount && menuIdx != cursorX) {
                    graphics.setColor(0xBFBFBF);
                }
                drawLabel(0, playerNames[menuIdx - 1], 7, i, 20);

                // colorIndex 0..15 selects sprites 16..31.
                drawSpriteWithAnchor(16 + frames[menuIdx - 1].colorIndex, 219, i + (cureRowH >> 1), 10, 0);
                if (menuIdx == cursorX) {
                    graphics.setColor(0xFFFFFF);
                    drawLabel(0, "<", 192, i, 24);
                    drawLabel(0, ">", 222, i, 20);
                } else {
                    graphics.setColor(0x7F7F7F);
                    drawLabel(0, "<", 192, i, 24);
                    drawLabel(0, ">", 222, i, 20);
                }
            }
        }

        drawItemLabels(cursorX == 0 ? 57 : -1, 68);

        if (visibleRows < 6) {
            boolean flag = false;
            if (cursorX > 0) {
                flag = true;
            }
            boolean flag2 = false;
            if (ropeLength < 7 - visibleRows) {
                flag2 = true;
            }
            drawScrollArrows(flag, flag2);
        }
    }

    /**
     * @see #drawMenu()
     */
    public static final void handleMenuInput(int ks) {
        // Moving down from 6 wraps to 0 and scrolls to the top. Otherwise the scroll keeps the
        // cursor on the last visible row.
        if (isKeyDown(ks, 131098)) {
            cursorX++;
            if (cursorX == 7) {
                cursorX = 0;
                ropeLength = 0;
            } else {
                if (cursorX >= visibleRows) {
                    ropeLength = cursorX - visibleRows + 1;
                }
            }
        }

        // Back returns before the confirm and color handling.
        if (isKeyDown(ks, 43)) {
            popMenu();
            return;
        }

        // Confirm acts only on entry 0 and sees the cursor after any down move.
        if (cursorX == 0 && (isKeyDown(ks, 44) || isKeyDown(ks, 196625))) {
            resetSelection();
            activateMenuItem(27, 1);
            return;
        }

        if (isKeyDown(ks, 131096)) {
            cursorX--;
            if (cursorX < 0) {
                // Moving up from 0 wraps to the last entry and scrolls so it shows.
                cursorX = 6;
                if (cursorX >= visibleRows) {
                    ropeLength = cursorX - visibleRows + 1;
                }
            } else {
                // The cursor has just moved above the first visible row, so the list scrolls up
                // one.
                if (ropeLength == cursorX + 1) {
                    ropeLength--;
                }
            }
        }

        // left and right cycle the player's color through 16 entries
        if (cursorX > 0) {
            int placeholder = frames[cursorX - 1].colorIndex;
            if (isKeyDown(ks, 131092) && --placeholder < 0) {
                placeholder += 16;
            }
            if (isKeyDown(ks, 131094) && ++placeholder == 16) {
                placeholder -= 16;
            }
            frames[cursorX - 1].colorIndex = placeholder;
            // Written to byteLookup[5 + cursorX] so initMenu restores it.
            byteLookup[6 + cursorX - 1] = (byte) placeholder;
        }
    }

    public static final void startCredits() {
        setTitle(0, labels[79], 225, 320 + (rowHeight(0) << 1), true);
        scrollIndex = 0;
        // A -rh offset draws the first line at 320 + rh, one row under the bottom edge.
        scrollOffsetY = -rowHeight(0) << 16;
        creditsDone = false;
    }

    public static final void updateCredits() {
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, 240, 320);

        drawStarfield(currentTime, 0, false);

        graphics.setColor(0x7F7F7F);
        drawLines(0, 7, 320 - (scrollOffsetY >> 16), scrollIndex);

        drawItemLabels(-1, 68);

        // scroll position is 16.16 fixed point
        scrollOffsetY += frameDelta * 1024;
        if (!creditsDone) {
            // The first line is now fully above the top. Advancing the index and pulling the
            // offset back one row keeps the next line where it was drawn, so the text never jumps.
            if (scrollOffsetY >> 16 >= 320 + rowHeight(0)) {
                scrollIndex++;
                if (scrollIndex >= lineCount) {
                    creditsDone = true;
                    scrollStartTime = currentTime;
                }

                scrollOffsetY -= rowHeight(0) << 16;
            }
        }

        // Scrolling continues after the last line, and the menu item fires 1000 ms later.
        if (creditsDone) {
            if (currentTime - scrollStartTime >= 1000) {
                activateMenuItem(13, 1);
            }
        }
    }

    public static final void updateScreenState() {
        // gameMode2 13 runs updateMenu here and then also reaches the retry block at the end.
        if (gameMode2 == 13 || gameMode2 == 7 || gameMode2 == 8
            || gameMode2 == 9 || gameMode2 == 10 || gameMode2 == 11) {
            updateMenu();
        }

        if (gameMode2 == 15) {
            int num;
            if (cameraDepth >= 3) {
                num = 93;
            } else {
                num = 90 + cameraDepth;
            }
            setupTextBox(0, labels[num], 7, 52, 225, 319 - rowHeight(0) - 52, 7, 10, 8, true);
        }

        if (gameMode2 == 1) {
            String levelDisplay = labels[80 + campaign];
            String s2 = infoStrings[0];
            String s3;
            if (campaign == 1) {
                // Campaign 1 shows the negated value with the flag set.
                s3 = formatNumber(-configValues[0], true);
            } else {
                s3 = formatNumber(configValues[0], false);
            }

            int timestamp;
            // The first decode fills the date fields from the raw timestamp so the offset lookup
            // has a date. The second decode applies the offset before formatting.
            decodeTime(timestamp = configValues[30]);
            if (timeZoneOffset == -1) {
                // Era 1, a zero-based month, day of week 1 and milliseconds within the day.
                // getOffset returns milliseconds, stored as seconds and cached; -1 means not yet
                // computed.
                timeZoneOffset = TimeZone.getDefault().getOffset(1, year, month - 1, day, 1,
                    timeSeconds * 1000) / 1000;
            }
            decodeTime(timestamp + timeZoneOffset);
            String s4 = formatTime(labels[24]);

            String[] parts = {levelDisplay, s3, s2, s4};
            setupTextBox(0, formatString(labels[80], parts), 7, 52, 225, 319 - rowHeight(0) - 52, 7, 10, 8, true);
            playSoundEffect(1, 128, 1);
        }

        if (gameMode2 == 2) {
            setupTextBox(0, labels[50 + campaign - 1], 7, 52, 225, 319 - rowHeight(0) - 52, 7, 10, 8, true);
        }

        if (gameMode2 == 3) {
            // byteLookup[2] is kept in menuStyle so mode 5 or the ramp in updateAndDispatch can
            // restore it once.
            menuStyle = byteLookup[2];
            volumeRestored = false;
            resetTimers();

            int r = nextRandom() % 3;
            if (mode != 3) {
                playSoundEffect(6 + r, 128, 1);
            }

            String string;
            if (campaign == 1) {
                string = buildMessage(labels[87], frames[currentLevel].name, 1);
            } else {
                // attemptCount is zero-based, so it is shown one-based.
                string = buildMessage(buildMessage(labels[86], frames[currentLevel].name, 1), new StringBuffer().append(attemptCount + 1).toString(), 2);
            }

            drawTitle(string);
        }

        if (gameMode2 == 6) {
            drawTitle(labels[71]);
        }

        if (gameMode2 == 4) {
            lastEventTime = currentTime;
        }

        if (gameMode2 == 5) {
            if (!volumeRestored) {
                setVolume((byte) menuStyle);
                volumeRestored = true;
            }
            playSoundEffect(2, 128, 1);
        }

        if (gameMode2 == 13 && !skipRetry) {
            // The third attempt ends the run, and the return skips restarting the screen.
            if (++attemptCount == 3) {
                setState(7);
                playSoundEffect(3, 128, 1);
                return;
            }
            sortSlots(1);
            startScreen(campaign, false);
            currentLevel = 0;
        }
    }

    public static final void drawListScreen(int titleStringId, int bodyStringId) {
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, 240, 320);

        drawHeader(titleStringId, labels[bodyStringId], false);

        graphics.setColor(0x7F7F7F);
        drawLines(barValue, barY, barMax, barWidth);

        if (dialogLines > 1) {
            boolean flag = false;
            if (scrollIndex > 0) {
                flag = true;
            }
            boolean flag2 = false;
            if (scrollIndex < maxScroll) {
                flag2 = true;
            }
            drawScrollArrows(flag, flag2);
        }

        graphics.setColor(gameMode2 == 9 ? 0xBFBFBF : 0xFFA900);
        drawHLine(0, 319 - rowHeight(0) - 4, 240);
        graphics.setColor(0xFFFFFF);
        drawHLine(0, 319 - rowHeight(0) - 4 + 1, 240);
        graphics.setColor(0x7F7F7F);
        drawHLine(0, 319 - rowHeight(0) - 4 + 2, 240);

        graphics.setColor(0xBFBFBF);
        fillGradientRect(0, 319 - rowHeight(0) - 4 + 3, 240, 320 - (319 - rowHeight(0) - 4) - 3,
            0xBFBFBF, 0x7F7F7F, 8);
    }

    public static final void drawVariantDetail() {
        drawListScreen(11 + campaign, 45 + campaign);
    }

    public static final void drawVariantList() {
        drawListScreen(11 + campaign, 67);
    }

    public static final void drawVariantSummary() {
        drawListScreen(11 + campaign, 88);
    }

    public static final void showCurrentPanel() {
        paintList();
    }

    public static final void showGamePanel() {
        drawPanel();
    }

    public static final void drawSelectedItem() {
        drawDivider(0, true);
        drawListRow(frames[currentLevel].name, frames[currentLevel].inactive ? 0xBFBFBF : 0x7F7F7F, 16 + frames[currentLevel].colorIndex, itemY[currentLevel], statusText, 2);
        // With rh 16 this is 2 + 24 * 2 + 3 = 53.
        drawDivider(2 + ((rowHeight(0) * 3 >> 1) * 2 + 3), false);
    }

    public static final void dispatchIntroAction(int i) {
        switch (i) {
            case 1:
                initGame();
                return;
            case 2:
                loadAssets();
                return;
            case 3:
                loadResources();
                break;
            case 4:
                loadLevel2();
                return;
            default:
                break;
        }
    }

    public static final void startScreen(int i, boolean flag) {
        roundSeed = nextRandom();

        statusText = null;
        switch (i) {
            case 1:
                startRound(flag);
                return;
            case 2:
                reset(flag);
                return;
            case 3:
                resetGame(flag);
                break;
            case 4:
                resetGame2(flag);
                return;
            default:
                break;
        }
    }

    public static final void dispatchMenuAction(int i) {
        switch (i) {
            case 1:
                freeGame();
                return;
            case 2:
                unloadAssets();
                return;
            case 3:
                releaseResources();
                break;
            case 4:
                unloadLevel();
                return;
            default:
                break;
        }
    }

    public static final void updateAndDispatch(int i) {
        // fade the volume back in over 1600 ms
        if (gameMode2 == 4 && !volumeRestored) {
            if (currentTime - lastEventTime > 1600) {
                resetTimers();
                setVolume((byte) menuStyle);
                volumeRestored = true;
            } else if (byteLookup[2] == 0) {
                volumeRestored = true;
            } else {
                int r;
                // The level passed falls linearly from menuStyle toward 0 over 1600 ms. For
                // menuStyle 100, 400 ms in gives 75. After 1600 ms the stored level is set back in
                // full.
                if ((r = menuStyle - (currentTime - lastEventTime) * menuStyle / 1600) < 0) {
                    r = 0;
                    volumeRestored = true;
                }
                setVolume((byte) r);
            }
        }

        switch (i) {
            case 1:
                updateRound();
                return;
            case 2:
                updateState();
                return;
            case 3:
                update();
                break;
            case 4:
                updateGame();
                return;
            default:
                break;
        }
    }
}
