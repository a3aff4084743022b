import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Graphics3D;

/**
 * All state is static. projectPoint writes its result into cameraY, projY, screenX and screenY, so
 * each call replaces the previous result.
 */
public final class GameScreen extends GameCanvas implements Runnable {

    public static int[] workInts;
    /**
     * PNG chunk type names as ASCII bytes.
     */
    public static final byte[] CHUNK_IHDR = "IHDR".getBytes();
    public static final byte[] CHUNK_PLTE = "PLTE".getBytes();
    public static final byte[] CHUNK_TRNS = "tRNS".getBytes();
    public static short[][] shortTables;
    public static boolean readyFlag = false;
    public static byte[] readBuffer = new byte[16294];
    public static byte[] copyBuffer = new byte[16294];
    public static boolean optionFlag = false;
    /**
     * MIDP constants FACE_PROPORTIONAL, STYLE_BOLD, SIZE_MEDIUM.
     */
    public static Font boldFont = Font.getFont(64, 1, 0);
    /**
     * MIDP constants FACE_SYSTEM, STYLE_PLAIN, SIZE_SMALL.
     */
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static int auxCounter;
    /**
     * Many drawing literals (120, 240) assume this width instead of reading it.
     */
    public static int screenWidth = 240;
    public static Graphics3D graphics3D;
    public static int currentTime;
    public static int cameraAngle;
    public static int[] colorSlots = new int[4];
    public static byte[] byteData;
    public static short[] shortData;
    public static int[] intData;
    public static String[] labels = new String[96];
    public static int[] slotValues = new int[20];
    public static Graphics graphics;
    public static boolean busyFlag = false;
    public static boolean enabled;
    public static boolean dirty;
    public static boolean latched;
    public static boolean queued;
    public static boolean visible;
    public static int tickCount;
    public static int frameCount;
    public static int playerCount;
    public static int viewOffset;
    public static int stepCount;
    public static int totalTime;
    public static int waitTime;
    public static int activeState;
    public static int frameDelta2;
    public static int gameMode2;
    public static int gameMode;
    public static int cameraDepth;
    public static Contestant[] frames;
    public static byte[] byteBuf;
    public static int[] offsets;
    public static int levelIndex;
    public static int lastIndex;
    public static int worldWidth;
    public static int bestScore;
    public static boolean roundsFinished;
    public static int stage;
    public static int currentLevel;
    public static int attemptCount;
    public static int bonusCount;
    public static short[] sinTable;
    public static int[] colorPalette;
    public static int pointCount;
    public static boolean aiEnabled;
    public static boolean debrisSpawned;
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
    public static int cameraHeight;
    public static int cameraTilt;
    public static int activeIndex;
    public static int baseY;
    public static int distance;
    public static int alphaLevel;
    public static int fadeLevel;
    public static int[] xPositions;
    public static int[] skyGradient;
    public static int scrollPos;
    public static int viewTop;
    public static int baseSpeed;
    public static boolean volumeApplied;
    public static int menuStyle;
    public static int ammo;
    public static int cosCache;
    public static int sinCache;
    public static int cacheCameraX;
    public static int cacheCameraDist;
    public static int cacheCameraZ;
    public static int cacheCameraAngle;
    public static int camX;
    public static int camDistance;
    public static int camZ;
    public static int camAngle;
    public static int cameraY;
    public static int projY;
    public static int screenX;
    public static int screenY;
    public static int laneTotal;
    public static int animOffset;
    public static int mode;
    public static int elapsed2;
    public static int phaseBonus;
    public static int displayScore;
    public static int currentScore;
    public static int baseAngle;
    public static boolean launchTriggered;
    public static boolean animationDone;
    public static int cursor;
    public static boolean bonusReady;
    public static int dataLength;
    public static int pendingCount;
    public static int holdTime;

    public static final void dispatchCommand(int i2) {
        switch (i2) {
            case 1:
                startGame();
                break;
            case 2:
                showOptions();
                break;
            case 3:
                showHelp();
                break;
            case 4:
                exitGame();
                break;
        }
        // refreshMenu runs after any code, including unknown ones, whenever gameMode2 is 6.
        if (gameMode2 == 6) {
            refreshMenu();
        }
    }

    public static final void drawScene(int i2) {
        // volumeApplied latches, so this block runs once.
        if (gameMode2 == 4 && !volumeApplied) {
            prepareFrame();
            setVolume((byte) menuStyle);
            volumeApplied = true;
        }
        switch (stage) {
            case 1:
                handleInput(i2);
                break;
            case 2:
                onKeyPress(i2);
                break;
            case 3:
                onKeyInput(i2);
                break;
            case 4:
                handleInput3(i2);
                break;
        }
    }

    public static final void advancePhase() {
        int n = 3;
        int n2 = currentLevel + 1;
        currentLevel = n2;
        // Compares with ==, so currentLevel must stay below playerCount or it never wraps.
        if (n2 == playerCount) {
            if (stage == 1) {
                currentLevel = 0;
                n = 7;
            } else if (playerCount == 6) {
                currentLevel = 0;
                n = 13;
            } else {
                roundsFinished = true;
                n = 14;
            }
        }
        // Only states 3 and 13 get a start screen; the flag is true on the first attempt.
        if (n == 3 || n == 13) {
            startScreen(stage, attemptCount == 0);
        }
        setState(n);
    }

    // ========== Sky ==========

    public static final void initSkyPalette() {
        // Forces updateTrigCache to recompute on the next projection, whatever the camera values
        // are.
        cacheCameraX = Integer.MIN_VALUE;
        ammo = cameraAngle;
        skyGradient = new int[38];
        camX = 0;
        camDistance = 3000;
        camZ = -2600;
        camAngle = 6400;
        for (int i1 = 0; i1 < 9; ++i1) {
            int i2 = 6656 - (i1 * 3 << 8) - (i1 << 7);
            projectPoint(0, 0, i2);
            skyGradient[i1 << 2] = projY << 8;
            skyGradient[(i1 << 2) + 1] = blendColor(0xACACAC, 0xFFFFFF, (i2 << 8) / 6656);
            projectPoint(0, 0, i2 - 128);
            skyGradient[(i1 << 2) + 2] = projY << 8;
            skyGradient[(i1 << 2) + 3] = 0xFFFFFF;
        }
        skyGradient[32] = 0x1400000;
        skyGradient[33] = 0xACACAC;
    }

    // ========== Status levels ==========

    public static final void loadLevel() {
        initParticles();
        aiEnabled = false;
        debrisSpawned = false;
        loadSpriteSheet(9);
        colorPalette = buildPath(0, 1696, 344, null);
        // laneTotal sets the length of the projectPoints loop, so it must equal the pair count
        // here.
        laneTotal = pointCount = colorPalette.length / 2;
        xPositions = new int[pointCount];
        for (int idx = 0; idx < pointCount; idx++) {
            // projectPoints overwrites the even slots of colorPalette with screen y, so the
            // original values are copied out first and fed back in as its input.
            xPositions[idx] = colorPalette[2 * idx];
        }
        elapsedTime = 0;
        // byteBuf[0], [1] and [2] index frames for places 1, 2 and 3. drawStatusBanner labels them
        // "1", "2" and "3", and drawLabels gives their columns heights 27, 18 and 9.
        distance = byteBuf[0];
        alphaLevel = byteBuf[1];
        fadeLevel = byteBuf[2];
    }

    /**
     * After this, drawBackground2 and drawStatusBanner would dereference null arrays, so neither
     * may run until loadLevel is called again.
     */
    public static final void unloadLevel2() {
        unloadSprites(9);
        colorPalette = null;
        xPositions = null;
        releaseParticles();
    }

    /**
     * Times are in milliseconds since loadLevel. Every call first resets camera and marker values
     * to defaults, so each phase below only sets what differs.
     */
    public static final void updateTimeline() {
        elapsedTime += frameDelta2;
        camX = 0;
        camDistance = 2304;
        camZ = 2304;
        camAngle = 3328;
        anchor = 0;
        angle2 = 0;
        actionPending = 0;
        bottomY = 0;
        velocity = 0;
        angle = 0;
        cooldown = 1;
        acceleration = 1;
        activeCount = 1;
        cameraHeight = 204;
        finalValue = 204;
        clock = 204;
        cameraTilt = -1;

        int i = 0;
        int r = 0;
        int i2 = 0;
        if (elapsedTime < 1000) {
            camX = 0;
            camDistance = 1536;
            camZ = 2304;
            camAngle = 3328;
            cameraTilt = 36;
            return;
        }
        if (elapsedTime < 3000) {
            // e runs 0..1023 over the 2000 ms and e2 sweeps 90..270 degrees, easing s from 0 to
            // 1024. At 2000 ms: e 512, e2 180, s 512, camDistance 1920, cameraTilt 0.
            int e = (elapsedTime - 1000 << 10) / 2000;
            int e2 = ((e * 180) >> 10) + 90;
            // Shift binds looser than minus, so this is (16384 - sin) >> 5: 0 at sin 1.0 and 1024
            // at sin -1.0.
            int s = 32768 - (sinTable[e2 % 360] + 16384) >> 5;
            camX = 0;
            camDistance = 1536 + (s * 768 >> 10);
            camZ = 2304;
            camAngle = 3328;
            int glowOff = 0;
            // Tilt ends near -36; drawBackground2 stops drawing the tilted row once it is
            // negative.
            cameraTilt = 36 - (s * 36 >> 9);
            return;
        }
        if (elapsedTime < 5000) {
            // Spawns once per load, since loadLevel clears debrisSpawned. The x formula matches
            // the debris sprites in drawBackground2.
            if (!debrisSpawned) {
                projectPoint(0, 0, 6864);
                int tx = screenX;
                int fishos = 50;
                int handle = 25;
                int fyl = tx - fishos - handle >> 1;
                spawnDebris(fyl, screenY - 28, 0, 0);
                spawnDebris(240 - fyl, screenY - 28, 0, 0);
                debrisSpawned = true;
            }
            return;
        }

        if (elapsedTime < 8000) {
            int edu;
            if ((edu = elapsedTime - 5000) >= 200) {
                if (edu < 1200) {
                    // p runs 0..999 across the window 200..1199 ms into the phase, the range
                    // easeQuadratic expects.
                    int p = (edu - 200) * 1000 / 1000;
                    bottomY = easeQuadratic(p, 0, 42, 2);
                    // 205 is the hop frame; the 204 default returns on the next phase.
                    cameraHeight = 205;
                    if (edu > 700) {
                        // A layer flag of 0 moves this marker from the pass behind drawLabels to
                        // the pass in front, 700 ms into the hop.
                        cooldown = 0;
                    }
                } else {
                    bottomY = 2;
                    cooldown = 0;
                }
            }
            return;
        }
        if (elapsedTime < 11000) {
            bottomY = 2;
            cooldown = 0;
            int v24;
            if ((v24 = elapsedTime - 8000) >= 200) {
                if (v24 < 1200) {
                    int p = (v24 - 200) * 1000 / 1000;
                    velocity = easeQuadratic(p, 0, 51, 11);
                    finalValue = 205;
                    if (v24 > 700) {
                        acceleration = 0;
                    }
                } else {
                    velocity = 11;
                    acceleration = 0;
                }
            }
            return;
        }
        if (elapsedTime < 14000) {
            bottomY = 2;
            cooldown = 0;
            velocity = 11;
            acceleration = 0;
            int v26;
            if ((v26 = elapsedTime - 11000) >= 200) {
                if (v26 < 1200) {
                    int p = (v26 - 200) * 1000 / 1000;
                    angle = easeQuadratic(p, 0, 60, 20);
                    clock = 205;
                    if (v26 > 700) {
                        activeCount = 0;
                    }
                } else {
                    angle = 20;
                    activeCount = 0;
                }
            }
            return;
        }

        bottomY = 2;
        cooldown = 0;
        velocity = 11;
        acceleration = 0;
        angle = 20;
        activeCount = 0;
        if (elapsedTime < 17000) {
            // Within each second the three flashes are staggered: 0-299, 250-549 and 500-799 ms.
            int mod = (elapsedTime - 14000) % 1000;
            if (mod < 300) {
                finalValue = 205;
            }
            if (mod >= 250 && mod < 550) {
                clock = 205;
            }
            if (mod >= 500 && mod < 800) {
                cameraHeight = 205;
            }
        } else if (elapsedTime >= 17400) {
            // aiEnabled serves as a once-only latch for spawnColorDots; loadLevel clears it.
            if (!aiEnabled) {
                spawnColorDots();
                aiEnabled = true;
            }
            // The periods 1700 and 1930 ms differ, so the two pulses drift against each other.
            if ((elapsedTime - 17400 + 333) % 1700 > 1200) {
                finalValue = 205;
            }
            if ((elapsedTime - 17400) % 1930 > 930) {
                clock = 205;
                int mm = (elapsedTime - 17400) % 1930 - 930;
                // mm runs 0..999, and with d = 0 the curve starts and ends at the rest height 20.
                angle = 20 + easeQuadratic(mm, 0, 40, 0);
            }
            if (elapsedTime > 32000) {
                setState(11);
            }
        }
    }

    public static final void drawStatusBanner() {
        // Order matters. updateTimeline sets the camera, and projectPoint here sets activeIndex
        // and baseY, which the markers and labels in drawBackground2 read.
        updateTimeline();
        projectPoint(0, 0, 6400);
        activeIndex = cameraY >> 8;
        baseY = projY >> 8;
        drawBackground2();
        updateParticles();

        // For the first 5000 ms the scene is drawn with no banner.
        if (elapsedTime < 1000) {
            return;
        }
        if (elapsedTime < 3000) {
            return;
        }
        if (elapsedTime < 5000) {
            return;
        }

        if (elapsedTime < 8000) {
            int i31;
            // Each banner shows for the first 2600 ms of its 3000 ms phase.
            if ((i31 = elapsedTime - 5000) < 2600) {
                String[] counterPair = {"3", frames[fadeLevel].name};
                String counterCombo = formatText(labels[56], counterPair);
                drawListRow(counterCombo, 0x7F7F7F, 16 + frames[fadeLevel].iconIndex, frames[fadeLevel].detail, null, 0);
                int textWidth = getTextWidth(0);
                // A text width w gives ((3w >> 1) * 2) + 3, e.g. 10 gives 33 and 11 gives 35.
                int halfMore = textWidth * 3 >> 1;
                int doubled = halfMore * 2;
                int dividerPos = doubled + 3;
                drawDivider(dividerPos, false);
            }
            return;
        }

        if (elapsedTime < 11000) {
            int i33;
            if ((i33 = elapsedTime - 8000) < 2600) {
                String[] counterPair = {"2", frames[alphaLevel].name};
                String counterCombo = formatText(labels[56], counterPair);
                drawListRow(counterCombo, 0x7F7F7F, 16 + frames[alphaLevel].iconIndex, frames[alphaLevel].detail, null, 0);
                int textWidth = getTextWidth(0);
                int halfMore = textWidth * 3 >> 1;
                int doubled = halfMore * 2;
                int dividerPos = doubled + 3;
                drawDivider(dividerPos, false);
            }
            return;
        }

        if (elapsedTime < 14000) {
            int i34;
            if ((i34 = elapsedTime - 11000) < 2600) {
                String[] counterPair = {"1", frames[distance].name};
                String counterCombo = formatText(labels[56], counterPair);
                drawListRow(counterCombo, 0x7F7F7F, 16 + frames[distance].iconIndex, frames[distance].detail, null, 0);
                int textWidth = getTextWidth(0);
                int halfMore = textWidth * 3 >> 1;
                int doubled = halfMore * 2;
                int dividerPos = doubled + 3;
                drawDivider(dividerPos, false);
            }
        }
    }

    public static final void drawBackground2() {

        // Must run first, because colorPalette[0] >> 16 below is the freshly projected y of the
        // first point.
        projectPoints(xPositions, colorPalette);

        fillGradientRect(0, (colorPalette[0] >> 16) - 320, 240, 320, 0, 0x371E60, 20);

        drawBackdrop();

        projectPoint(0, 0, 23552);
        if ((colorPalette[0] >> 16) > 0) {
            int yTop = cameraY >> 8;
            int yBottom = (colorPalette[0] >> 16) + 1;
            int ramp = cameraDepth + 1;
            drawLanes(yTop, yBottom, ramp, true);
        }

        for (int i2 = 0; i2 < 4; i2++) {
            int v9 = (i2 << 2) + 40;
            // Each of the four sprites drifts at its own rate (v9 from 40 to 52). i3 moves left
            // and jumps back to 300 every 360 px.
            int pis = (v9 * currentTime) >> 12;
            int bulls2 = hashInt(100 + i2);
            int v2xlisi = bulls2 + pis;
            int i3 = 300 - v2xlisi % 360;
            int i4 = 22528;
            projectPoint(0, 0, i4);
            // The frame alternates between 178 and 179 every 256 ms, offset per sprite by i2 * 69
            // ms.
            int i5 = ((i2 * 69 + currentTime) >> 8);
            i5 = i5 & 1;
            boolean pipakas = i5 == 0;
            int i6 = 0;
            if (pipakas) {
                i6 = 1;
            }
            int i7 = 179 - i6;
            int i8 = projY >> 8;
            int i9 = 33;
            drawSpriteWithAnchor(i7, i3, i8, i9, 0);
        }

        int i10 = 17920;
        projectPoint(0, 0, i10);

        // From here on projY holds whole pixels, not 8.8, until the next projectPoint.
        projY >>= 8;
        for (int i11 = 35; i11 < 120; i11 += 10) {
            int i12 = -i11;
            int wools = hashInt(i12);
            // Nine sprites each side, at 120 ± 35..115 px, with hashInt % 3 jitter.
            int i13 = 120 - i11 - wools % 3;
            int i14 = projY;
            int i15 = 40;
            int i16 = 183;
            drawSpriteWithAnchor(i16, i13, i14, i15, 0);
            int woo = hashInt(i11);
            int i17 = 120 + i11 + woo % 3;
            int i18 = projY;
            int i19 = 36;
            int i20 = 183;
            drawSpriteWithAnchor(i20, i17, i18, i19, 0);
        }

        int i21 = 6864;
        projectPoint(0, 0, i21);
        // Same x as the debris spawned in updateTimeline: three sprites 7 px apart on each side,
        // mirrored about x 120.
        int tx = screenX - 50 - 25;
        int fyl = tx >> 1;
        int i23 = -1;
        while (i23 < 2) {
            int i = 206;
            int idx = fyl - i23 * 7;
            int g = screenY;
            int m = 33;
            drawSpriteWithAnchor(i, idx, g, m, 0);
            i23++;
        }
        int i24 = -1;
        int x = 240 - fyl;
        while (i24 < 2) {
            int i = 206;
            int idx = x + i24 * 7;
            int g = screenY;
            int m = 33;
            drawSpriteWithAnchor(i, idx, g, m, 0);
            i24++;
        }

        drawPlayerMarkers(1);
        drawLabels();
        drawPlayerMarkers(0);

        int i25 = 5248;
        projectPoint(0, 0, i25);
        int y = projY >> 8;
        // x -26 and 266 lie beyond both edges of the 240-wide screen.
        int a0 = -26;
        drawCounterBox(a0, y, false);

        y = projY >> 8;
        a0 = 266;
        drawCounterBox(a0, y, false);

        if (cameraTilt >= 0) {

            // x is -23, 48, 119 and 190: four sprites 71 px apart, at y 320 - cameraTilt.
            for (int i31 = -23; i31 < 240; i31 += 71) {
                int i2255 = 182;
                int i32 = cameraTilt;
                int i32b = 320 - i32;
                int i33 = 20;
                drawSpriteWithAnchor(i2255, i31, i32b, i33, 0);
            }
            return;
        }
    }

    /**
     * The argument selects the pass. drawBackground2 passes 1 before drawLabels and 0 after, and
     * each marker is drawn in the pass equal to its flag (acceleration, activeCount, cooldown).
     * Pass 0 also draws sprite 210 above the column.
     */
    public static final void drawPlayerMarkers(int i2016120162) {

        if (acceleration == i2016120162) {
            if (i2016120162 == 0) {
                drawSpriteWithAnchor(210, activeIndex - 50, baseY - 6 - 18 - 6, 3, 0);
            }
            int v12h = activeIndex - 50;
            int h2 = angle2;
            int x = v12h + h2;
            int i6 = baseY - 6 - 9;
            int i7 = velocity;
            int y = i6 - i7;
            drawSpriteWithAnchor(finalValue, x, y, 33, 0);
        }
        if (activeCount == i2016120162) {
            if (i2016120162 == 0) {
                drawSpriteWithAnchor(210, activeIndex, baseY - 6 - 27 - 6, 3, 0);
            }
            int i = activeIndex;
            int actionAlangra = actionPending;
            int xm = i + actionAlangra;
            int yt = baseY - 6 - 9;
            int angguelos = angle;
            int ym = yt - angguelos;
            drawSpriteWithAnchor(clock, xm, ym, 33, 0);
        }
        if (cooldown == i2016120162) {
            if (i2016120162 == 0) {
                drawSpriteWithAnchor(210, activeIndex + 50, baseY - 6 - 9 - 6, 3, 0);
            }
            int i = activeIndex + 50;
            int idos = anchor;
            int x = i + idos;
            int i5 = baseY - 6 - 9;
            int ios = bottomY;
            int y = i5 - ios;
            drawSpriteWithAnchor(cameraHeight, x, y, 33, 0);
        }
    }

    public static final void drawLabels() {
        // Columns are built bottom-up: 207 at the base, one 208 per 9 px step, and a 209 cap 12 px
        // above the last step. Heights are 18 on the left, 27 in the centre and 9 on the right.
        drawSpriteWithAnchor(207, activeIndex - 50 - 25, baseY - 6, 20, 0);
        drawSpriteWithAnchor(208, activeIndex - 50 - 25, baseY - 6 - 9, 20, 0);
        drawSpriteWithAnchor(208, activeIndex - 50 - 25, baseY - 6 - 18, 20, 0);
        drawSpriteWithAnchor(209, activeIndex - 50 - 25, baseY - 6 - 18 - 12, 20, 0);
        int i = 16 + frames[alphaLevel].iconIndex;
        int idx = activeIndex;
        int mn = 50;
        int idx50 = idx - mn;
        int g = baseY;
        int g6 = g - 6;
        int g18 = 18;
        int i6 = g6 - g18;
        int i7 = 1;
        int i8 = i6 + i7;
        int i9 = 17;
        drawSpriteWithAnchor(i, idx50, i8, i9, 0);

        drawSpriteWithAnchor(207, activeIndex - 25, baseY - 6, 20, 0);
        drawSpriteWithAnchor(208, activeIndex - 25, baseY - 6 - 9, 20, 0);
        drawSpriteWithAnchor(208, activeIndex - 25, baseY - 6 - 18, 20, 0);
        drawSpriteWithAnchor(208, activeIndex - 25, baseY - 6 - 27, 20, 0);
        drawSpriteWithAnchor(209, activeIndex - 25, baseY - 6 - 27 - 12, 20, 0);
        int i28 = 16 + frames[distance].iconIndex;
        int idx28 = activeIndex;
        int g27 = baseY;
        int g627 = g27 - 6;
        int mn2 = 27;
        int i34 = g627 - mn2;
        int i38 = 1;
        int i39 = i34 + i38;
        int i41 = 17;
        drawSpriteWithAnchor(i28, idx28, i39, i41, 0);

        drawSpriteWithAnchor(207, activeIndex - 25 + 50, baseY - 6, 20, 0);
        drawSpriteWithAnchor(208, activeIndex - 25 + 50, baseY - 6 - 9, 20, 0);
        drawSpriteWithAnchor(209, activeIndex - 25 + 50, baseY - 6 - 9 - 12, 20, 0);
        int i56 = 16 + frames[fadeLevel].iconIndex;
        int idx56 = activeIndex;
        int mn56 = 50;
        int idx56b = idx56 + mn56;
        int g56 = baseY;
        int g656 = g56 - 6;
        int g1856 = 9;
        int i62 = g656 - g1856;
        int i63 = 1;
        int i6364 = i62 + i63;
        int i65 = 17;
        drawSpriteWithAnchor(i56, idx56b, i6364, i65, 0);
    }

    /**
     * Returns 0 at t = 0 and exactly d at t = 1000, because the square-root terms cancel there; c
     * shapes the curve in between. t is expected in 0..999.
     */
    public static final int easeQuadratic(int t, int b, int c, int d) {
        int k = c * c - c * d;
        int sqrt = fixedSqrt(k << 8);
        int l = (d - 2 * c << 8) - 2 * sqrt;
        int m = 2 * ((c << 8) + sqrt) * t;
        int numerator = l * (t * t / 1000) + m;
        int result = numerator / 1000;
        return result >> 8;
    }

    // ========== Perspective projection ==========

    public static final void projectPoints(int zValues[], int out[]) {
        updateTrigCache();
        int i = 0;
        int camX16 = camDistance << 4;
        int camZ16 = camZ << 4;
        int r = 0;
        int neg = -camDistance;
        // Runs over laneTotal entries, not zValues.length, so zValues needs at least laneTotal
        // entries and out twice that.
        for (; i < laneTotal; i++) {
            int zRel = zValues[i] - camZ;
            int h = (neg * cosCache + zRel * sinCache >> 8) + camX16;
            int height = (-neg * sinCache + zRel * cosCache >> 8) + camZ16;
            // Points at or behind the camera are parked at y 640 (0x2800000 is 640 << 16) instead
            // of being divided.
            if (height - camZ16 >> 6 > 0) {
                int division = (h - camX16 << 10) / (height - camZ16 >> 6);
                // 10485760 is 160 << 16, so results are y in 16.16, read back with >> 16 in
                // drawBackground2. Only even slots are written; odd slots keep what buildPath
                // returned.
                out[i << 1] = 10485760 - division * 320;
            } else {
                out[i << 1] = 0x2800000;
            }
        }
    }

    public static final void projectPoint(int q, int x, int y) {
        updateTrigCache();
        int camX16 = camX << 4;
        int camDz16 = camDistance << 4;
        int camZ16 = camZ << 4;
        int xRel = x - camDistance;
        int zRel = y - camZ;
        int qq = q << 4;
        int sdfs = (xRel * cosCache + zRel * sinCache >> 8) + camDz16;
        int sdfs2 = (-xRel * sinCache + zRel * cosCache >> 8) + camZ16;
        int difference = sdfs2 - camZ16;
        if (difference > 0) {
            // cameraY is the horizontal screen position and projY the vertical one, both in 8.8:
            // 30720 is 120, the middle of 240, and 40960 is 160.
            cameraY = 30720 + (qq - camX16 << 8) / difference * 320;
            projY = 40960 - (sdfs - camDz16 << 8) / difference * 320;
        } else {
            // At or behind the camera both coordinates go to 480 and 640 px, off screen.
            cameraY = 122880;
            projY = 163840;
        }
        screenX = cameraY >> 8;
        screenY = projY >> 8;
    }

    public static final void updateTrigCache() {
        if (cacheCameraX != camX || cacheCameraDist != camDistance || cacheCameraZ != camZ || cacheCameraAngle != camAngle) {
            // camAngle is degrees in 8.8 fixed point, e.g. 6400 is 25.0 and 3328 is 13.0. The +360
            // keeps the index in range only for angles down to -360 degrees.
            int deg = ((camAngle >> 8) + 360) % 360;
            int frac = camAngle & 0xFF;
            // interpolate between neighbouring table entries by the fractional degree
            cosCache = sinTable[(deg + 90) % 360] * (256 - frac) + sinTable[(deg + 91) % 360] * frac >> 10;
            sinCache = sinTable[deg] * (256 - frac) + sinTable[(deg + 1) % 360] * frac >> 10;
            cacheCameraX = camX;
            cacheCameraDist = camDistance;
            cacheCameraZ = camZ;
            cacheCameraAngle = camAngle;
        }
    }

    public static final int perspectiveScale(int x, int zPlus) {
        int depth = camDistance * sinCache + (zPlus - camZ) * cosCache >> 8;
        if (depth > 0) {
            int division = (x - camX << 12) / depth;
            int i6 = division * 320;
            int result = 30720 + i6;
            return result >> 8;
        }
        return 480;
    }

    // ========== Tile striping ==========

    public static final void drawStripe(int idx, int i1, int i2, int i3, int i4) {
        int h = getImageWidth(idx);
        short sC = sinTable[(i3 + 90) % 360];
        int i5 = -sinTable[(i3 + 180) % 360];
        int i7 = h * (sC < 0 ? -sC : (int) sC) >> 14;
        // i7 = h * |cos i3| >> 14. For example h 64 and i3 60 give sC 8192, i7 32, and a span from
        // i1-16 to i1+15. Spans narrower than 2 px return.
        int rightStart = i1 + (1 - i7 >> 1);
        int leftEnd = i1 + (i7 - 1 >> 1);
        if (rightStart >= leftEnd) {
            return;
        }

        // sC is zero only when the width i7 is zero, and that case has already returned, so these
        // divisions cannot divide by zero.
        int fpMulSizeX = (i5 << 14) / sC;
        int gnG = 268435456 / sC;

        int prevX;
        // Both steps are 18.14 fixed point. fpMulSizeX is the y change per screen column (tan of
        // i3), and gnG is the source column step (1/cos). The 8192 terms round to the nearest
        // pixel, and h << 13 starts sampling from the image middle.
        int fX = prevX = (rightStart - i1) * fpMulSizeX + 8192 + (i2 << 14);
        int prevH;
        int fH = prevH = (rightStart - i1) * gnG + 8192 + (h << 13);

        int sX = rightStart;
        int dx = rightStart;
        // draw one column run each time the projected row changes
        while (true) {
            fX += fpMulSizeX;
            dx++;
            fH += gnG;
            if (fX >> 14 == prevX >> 14 && gnG >= 0 && dx <= leftEnd) {
                continue;
            }
            int depth = 0;
            if (i4 != 0) {
                int window = leftEnd - dx - (leftEnd >> 1);
                if (window < 0) {
                    window = 0;
                }
                int txDx = hashInt(cameraAngle) + (dx << 2);
                int tSin = sinTable[txDx % 360];
                int bbb = window * tSin >> 11;
                // A nonzero i4 adds a per-column wave offset scaled by i4; 0 draws the strip flat.
                depth = bbb * i4 >> 16;
            }
            drawSpriteAt(idx, sX, (prevX >> 14) - depth, 20, dx - sX, getImageHeight(idx), prevH >> 14, 0);
            if (dx > leftEnd) {
                return;
            }
            prevX = fX;
            sX = dx;
            prevH = fH;
        }
    }

    public static final int sinScaled(int s, int t, int elapsed, int total) {
        // Maps elapsed 0..total onto 0..90 degrees and back to 0..total along a sine. Total 2300
        // and elapsed 1150 give 45 degrees and 1626. total must be nonzero.
        int e2 = elapsed * 90 / total;
        return lerp(s, t, sinTable[e2 % 360] * total >> 14, total);
    }

    public static final void resetRound(int value, boolean flag) {
        // baseAngle carries the previous displayScore when positive; otherwise it starts 1000
        // below the new value.
        if (displayScore > 0) {
            baseAngle = displayScore;
        } else {
            baseAngle = value - 1000;
        }
        // For example, 5234 gives 52. drawDial and updateRoundTimer derive their timings from
        // this.
        mode = value / 100;
        currentScore = value;
        displayScore = value;
        animOffset = 0;
        elapsed2 = 0;
        phaseBonus = 0;
        animationDone = false;
        launchTriggered = false;
        // -1 makes drawDial clamp its pointer to 0.
        dataLength = -1;
        aiEnabled = false;
        bonusReady = false;
    }

    public static final void startRound(int value) {
        resetRound(value, false);
        // Starting at 1 skips the waiting phase of updateRoundTimer.
        animOffset = 1;
        clearParticles();
    }

    public static final int scaledByMode(int base) {
        if (stage == 4) {
            // The multiplier is (10 - ((velocity - 92160) >> 8)) >> 1. 92160 is 360 << 8, so
            // velocity 92160 gives 5. Other stages use 30.
            int cloneSpe = velocity;
            int bx = 92160;
            cloneSpe -= bx;
            cloneSpe >>= 8;
            int dx = 10;
            cloneSpe = dx - cloneSpe;
            cloneSpe >>= 1;
            return base * cloneSpe;
        }
        else {
            int ax = base;
            int bx = 30;
            return ax * bx;
        }
    }

    public static final void drawShadow2(int cx, int cy) {
        int startX = 0;
        int startY = 0;
        int i5 = 256;
        // Works out to 16 + cy * 256 / 320, clamped to 256, e.g. cy 100 gives 96. cy only picks
        // the shade; the 18 x 9 ellipse always sits at y 240.
        int shade = i5 - (240 - (cy * i5 / 320));
        if (shade < 0) {
            shade = 0;
        }
        if (shade > i5) {
            shade = i5;
        }
        int nearColor = 0x87D500;
        int farColor = 0x69A900;
        int colorShadow = blendColor(nearColor, farColor, shade);
        graphics.setColor(colorShadow);
        int x = cx - 9;
        int y = 240;
        int w = 18;
        int h = 9;
        int startAngle = 0;
        int arcAngle = 360;
        graphics.fillArc(x, y, w, h, startAngle, arcAngle);
    }

    public static final void drawDial() {
        graphics.setColor(0);
        int cur2c = 6;
        int currentTime100 = currentTime >> cur2c;
        int cBob = hashInt(currentTime100) % 200;
        cBob -= 50;
        int cur_time2 = currentTime + 1000;
        int shr = cur_time2 >> 6;
        int o3 = 1000;
        int shr2 = shr + o3;
        int cBob2 = hashInt(shr2);
        int finalZ = cBob2 % 200;
        finalZ -= 50;
        // A per-round delay of hashInt(baseSpeed) % 1000 ms comes first, then a 2300 ms ease.
        int min_time = elapsed2 - hashInt(baseSpeed) % 1000;
        int full = 2300;
        if (min_time < 0) {
            min_time = 0;
        }
        if (min_time > full) {
            min_time = full;
        }
        int pointerAngle = dataLength;
        if (pointerAngle < 0) {
            pointerAngle = 0;
        }
        int spare = 0;
        pointerAngle *= 6144;
        int sinScale = sinScaled(0, pointerAngle, min_time, full);
        // dw moves the dial centre diagonally: x 120 + dw, y 160 - dw.
        int dw = sinScale >> 8;
        int a5 = 160 - dw;
        int a6 = 120 + dw;
        int el2 = elapsed2 * 90;
        int dur = scaledByMode(mode);
        // scaledByMode(mode) is a divisor and must be nonzero. The angle runs from 135 degrees at
        // elapsed2 0 to 225 at elapsed2 = dur, then becomes 8.8 after the shift.
        int pointer = el2 / dur;
        pointer += 45;
        int dx = pointer + 90;
        int dy = dx % 360;
        dy <<= 8;
        drawBranch(0, a6, a5, dy, cBob, finalZ, false);
        int center = 72;
        drawSpriteWithAnchor(center, a6, a5, 3, 0);
    }

    public static final void drawVehicle(int a5, int a6) {
        graphics.setColor(0);
        drawShadow2(a5, a6);
        if (launchTriggered) {
            int dw;
            int bod = gameMode2;
            dw = (bod == 14) ? 1500 : 3000;
            int x = 500;
            dw = dw + x;
            // dw is ms since launch. launchTriggered is set only once elapsed2 reaches dat + 500
            // (stage 2) or num + 750 (stage 4), so dw starts at 0 or 250.
            dw = elapsed2 - dw;
            int digit2;
            digit2 = dw * 135 / 1000;
            // Continues from the dial's 225 degrees at 135 degrees per second; dw 1000 gives 360,
            // which wraps to 0.
            int finalAngle = 225 + digit2;
            int rotation = finalAngle % 360 << 8;
            int cur6t = currentTime >> 6;
            int digit_r1;
            digit_r1 = hashInt(cur6t) % 4000;
            int digit2_r1 = 2000;
            digit_r1 = digit_r1 - digit2_r1;
            int shiny = 1000;
            // lerp towards 0 over 1000 ms fades the jitter out after launch.
            digit_r1 = lerp(digit_r1, 0, dw, shiny);
            int xse2 = currentTime + shiny;
            int digit_r2 = xse2 >> 7;
            digit_r2 += shiny;
            digit_r2 = hashInt(digit_r2);
            int range2 = 4000;
            digit_r2 = digit_r2 % range2;
            digit_r2 -= digit2_r1;
            digit_r2 = lerp(digit_r2, 0, dw, shiny);
            int digit2_final = digit_r2;
            drawBranch(0, a5, a6, rotation, digit_r1, digit2_final, false);
        }
        else {
            int ax = currentTime;
            int bx = 5;
            int digit_r1 = ax >> bx;
            digit_r1 = hashInt(digit_r1);
            int dxw = 400;
            digit_r1 = digit_r1 % dxw;
            int r1 = 200;
            digit_r1 = digit_r1 - r1;
            int shifted = currentTime + 1000;
            int dig_r2 = 6;
            int right2 = shifted >> dig_r2;
            right2 += 1000;
            right2 = hashInt(right2);
            right2 = right2 % dxw;
            right2 = right2 - r1;
            int digit2_final = right2;
            // 57600 is 225 << 8, the angle at which the dial finishes.
            drawBranch(0, a5, a6, 57600, digit_r1, digit2_final, false);
        }
        int spriteVal = 72;
        int value = 3;
        drawSpriteWithAnchor(spriteVal, a5, a6, value, 0);
    }

    /**
     * animOffset 0 waits scaledByMode(mode) ms. Phase 1 runs the launch window of 6000 ms (3000
     * when gameMode2 is 14), and 2 stops further updates here.
     */
    public static final void updateRoundTimer() {
        elapsed2 += frameDelta2;
        if (animOffset == 0) {
            if (elapsed2 > hashInt(baseSpeed) % 1000 && mode > 50) {
                bonusReady = true;
            }
            if (elapsed2 > scaledByMode(mode)) {
                animOffset = 1;
                elapsed2 = 0;
            }
            return;
        }
        if (animOffset == 1) {
            int elapsed2H = 6000;
            int bod = gameMode2;
            elapsed2H = (bod == 14) ? 3000 : elapsed2H;
            if (elapsed2 > elapsed2H) {
                animOffset = 2;
                // Mode 3 never records a best score. A new best restarts elapsed2 at 0.
                if (currentScore > bestScore && gameMode != 3) {
                    bestScore = currentScore;
                    drawTitle(labels[89]);
                    playSoundEffect(5, 160, 1);
                    aiEnabled = true;
                    elapsed2 = 0;
                }
            }
            switch (stage) {
                case 2: {
                    int dat = (gameMode2 == 14) ? 1500 : 3000;
                    int deg = elapsed2;
                    if (deg - dat < 500) {
                        cursor = 0;
                        break;
                    }
                    // cursor counts frames past the threshold, so sparks and sound fire only on
                    // the first one.
                    int i42 = cursor + 1;
                    cursor = i42;
                    if (i42 == 1) {
                        spawnSparks(120, 240, 256, 4);
                        playSoundEffect(22, 64, 1);
                        delayAction(300);
                    }
                    launchTriggered = true;
                    break;
                }
                case 4: {
                    int num = 3000;
                    int finger = gameMode2;
                    num = (finger == 14) ? 1500 : num;
                    int reff = num + 500;
                    reff = elapsed2 - reff;
                    int noval = 250;
                    // Works out to elapsed2 >= num + 750: 3750 ms, or 2250 when gameMode2 is 14.
                    reff = reff + noval;
                    if (reff < 500) {
                        cursor = 0;
                        break;
                    }
                    int i42 = cursor + 1;
                    cursor = i42;
                    if (i42 == 1) {
                        spawnSparks(180, 240, 128, 2);
                        playSoundEffect(22, 64, 1);
                        delayAction(100);
                        launchTriggered = true;
                    }
                    break;
                }
            }
        }
    }

}
