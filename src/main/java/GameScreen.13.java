import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.TimeZone;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.media.control.ToneControl;

public final class GameScreen extends GameCanvas implements Runnable {

    /**
     * Four-byte PNG chunk type names as ASCII bytes.
     */
    public static final byte[] ihdrType =
            "IHDR".getBytes();

    public static final byte[] plteType =
            "PLTE".getBytes();

    public static final byte[] trnsType =
            "tRNS".getBytes();

    public static final byte[] iendType =
            "IEND".getBytes();

    public static final byte[] idatType =
            "IDAT".getBytes();

    public static short[][] tileMap;

    public static boolean paused2 =
            false;

    public static byte[] chunkBuf = new byte[4096];

    public static byte[] imageBuffer =
            new byte[16294];

    public static byte[] backBuffer =
            new byte[16294];

    public static Image[] images =
            new Image[223];

    public static boolean[] flags;

    public static ToneControl[] toneControls;

    public static Font largeFont =
            Font.getFont(
                    Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    public static Font boldFont =
            Font.getFont(
                    Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);

    public static Font smallFont =
            Font.getFont(
                    Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public static int randomSeed = 0;

    public static int screenWidth =
            240;

    public static Graphics3D graphics3D;

    public static int currentTime;

    public static int frameDelta;

    public static boolean paused;

    public static short[] menuData;

    public static String[] labels =
            new String[96];

    public static Graphics graphics;

    public static ByteArrayOutputStream
            saveBuffer2;

    public static DataOutputStream saveOut;

    public static ByteArrayInputStream
            loadBuffer;

    public static DataInputStream dataIn;

    public static boolean fullScreen;

    public static boolean needsRedraw;

    public static MainMidlet midlet;

    public static Thread gameThread;

    public static GameScreen instance;

    public static boolean drawn;

    public static boolean gameOver2;

    public static int[] cursorStack =
            new int[6];

    public static int cursorIndex;

    public static int visibleRows;

    public static int lastKeyIndex;

    public static int playerCount;

    public static int[] configValues;

    public static String[] bLabels;

    public static int[] history =
            new int[100];

    public static String[] descTable =
            new String[100];

    public static int barValue;

    public static String caption;

    public static int timeSeconds;

    public static int day;

    public static int month;

    public static int year;

    public static int timeZoneOffset;

    public static int frameDelta2;

    public static int gameMode2;

    public static int gameMode;

    public static int cameraDepth;

    public static MenuItem[] frames;

    public static byte[] byteBuf;

    public static int[] levelTargets;

    public static int[] bestTimes;

    public static int[] itemY;

    public static int[] heights;

    public static int bonusTimer;

    public static int cursorY;

    public static boolean flagJ3;

    public static int bestScore;

    public static boolean flagE4;

    public static int gameVersion;

    public static boolean flagF;

    public static int stage;

    public static int currentLevel;

    public static int attemptCount;

    public static String statusText;

    public static int[] colorPalette;

    public static int pointCount;

    public static boolean bestBeaten;

    public static boolean flagP2;

    public static boolean flagS2b;

    public static boolean flagL2;

    public static boolean flagM3;

    public static boolean finalPhase;

    public static boolean bonusStage;

    public static boolean facingRight;

    public static int elapsedTime;

    public static int actionPending;

    public static int activeCount;

    public static int clock;

    public static int angle2;

    public static int velocity;

    public static int acceleration;

    public static int finalValue;

    public static int anchor;

    public static int bottomY;

    public static int cooldown;

    public static int cameraTilt;

    public static int activeIndex;

    public static int baseY;

    public static int distance;

    public static int fadeLevel;

    public static int cameraLimit;

    public static int[] defaultOrder;

    public static int[] checkpoints;

    public static int[] buffer2;

    public static int budget;

    public static int startTime;

    public static int ammo;

    public static int screenX;

    public static int screenY;

    public static boolean done;

    public static int previousValue;

    public static int currentValue;

    public static int finalScore;

    public static int linearCoeff;

    public static int scrollPos;

    public static final void updateEvent() {
        // The clock is kept in thousandths, so i is in whole units. 17920 here matches the
        // 17920000 limit in onKeyInput, and 19968 matches clock = 19968000.
        int i = (clock / 1000);
        actionPending += frameDelta2;

        // Mode 14 fills in results for slots playerCount..5 and then steps currentLevel through
        // them. Reaching 6 ends the round with setState(13).
        if (gameMode2 == 14) {
            if (flagF) {
                for (int player = playerCount; player < 6; player++) {
                    int t = toTime(
                            frames[player].skill
                                    + (nextRandom() % 20));
                    currentLevel = player;
                    levelTargets[player] = t;
                    statusText = formatNumber(t, false);
                    submitResult(t, toPixels(t));
                }
                // Set one below so that the flagM3 step just after moves it to the first generated
                // slot.
                currentLevel = playerCount - 1;
                flagM3 = true;
                flagF = false;
                colorPalette = defaultOrder;
                pointCount =
                        (colorPalette.length >> 1);
            }

            if (flagM3) {
                currentLevel++;
                if (currentLevel == 6) {
                    setState(13);
                } else {
                    flagM3 = false;
                    flagL2 = false;
                    cameraLimit = 10000;
                    actionPending = 0;
                    // Target t becomes a position 20513 + t * 2.5 * 2.56. For t = 2000: 5000 * 256
                    // / 100 = 12800, so baseY is 33313. The formulas in case 5, case 6 and
                    // onKeyInput invert this: 12800 * 2 / 5 * 100 >> 8 = 2000.
                    baseY = 20513 + (((
                            (levelTargets[currentLevel] * 5) / 2)
                            * 256) / 100);
                    randomizeTrend();
                    previousValue =
                            currentValue;
                    currentValue = levelTargets[currentLevel];
                }
            }
            return;
        }

        // advance the running attempt according to its phase
        switch (elapsedTime) {
            case 0:
                if (actionPending > 10000
                        || gameMode2 == 4) {
                    cooldown = 0;
                    actionPending = 0;
                    elapsedTime = 1;
                }
                return;

            case 1:
                return;

            case 2:
                clock += drainEnergy(actionPending);

                // activeCount is seeded from budget only once, at the first frame past 17920 where
                // it is still zero.
                if (i >= 17920 && activeCount == 0) {
                    activeCount = budget;
                }

                if (i >= 19968) {
                    elapsedTime = 3;
                    actionPending = 0;
                    angle2 = 32768;
                    velocity = 9216;
                    acceleration = 9216;
                    anchor = 0;
                    clock = 19968000;
                    // Example: activeCount 3072000 gives 450000 + 2048000 / 15 = 586533.
                    finalValue = 450000 + ((activeCount - 1024000) / 15);
                    clearParticles();
                }
                return;

            case 3:
                if (!flagP2) {
                    if (angle2 >= 65536) {
                        velocity = -velocity;
                        anchor = i;
                        fadeLevel =
                                1792 + (budget / 3000);
                        // Example: activeCount 2048000 and anchor 20513 gives 210 + 1024 / 24 =
                        // 252. The result is then clamped to 220..275.
                        cameraTilt =
                                210
                                        + (((activeCount / 1000) - 1024) / 24)
                                        - ((20513 - anchor) / 4);

                        if (cameraTilt > 275) {
                            cameraTilt = 275;
                        }

                        if (cameraTilt < 220) {
                            cameraTilt = 220;
                        }

                        {
                            // finalScore and linearCoeff must take fadeLevel before it is
                            // rewritten below.
                            int temp = fadeLevel;
                            finalScore = -temp;
                            linearCoeff = temp;
                        }
                        // Two integer halves: an even value is kept, an odd one drops by one (2793
                        // gives 1396 + 1396 = 2792).
                        fadeLevel =
                                ((fadeLevel * 10) / 20)
                                        + (fadeLevel / 2);
                        flagP2 = true;
                        bottomY = actionPending;
                        // Each checkpoint owns four slots at index * 4. Slot +0 holds the clock in
                        // whole units when it was hit, +1 is its done flag, +2 is its target
                        // position and +3 is its grade from 1 to 5. Only indices 0 and 1 are used,
                        // so slots 2 and 6 are the two targets.
                        checkpoints[2] = 24064
                                - (20513 - anchor)
                                - (fadeLevel / 72);
                        checkpoints[6] =
                                checkpoints[2] + 2176;
                        baseY = checkpoints[6] + 3200;
                        angle2 = 65536;
                        setDelay(100);
                        return;
                    } else {
                        updatePhysics(frameDelta2);
                    }
                }

                // flagS2b makes the twentyfold acceleration happen once, whether it comes from the
                // clock here or from the key in onKeyInput.
                if (!flagS2b && clock > 20513000) {
                    acceleration = (acceleration * 20);
                    flagS2b = true;
                }

                if (actionPending > (bottomY + 200)) {
                    actionPending = 0;

                    if (facingRight) {
                        elapsedTime = 4;
                        playSoundEffect(21, 128, 1);
                    } else {
                        elapsedTime = 5;
                        distance = 0;
                        playSoundEffect(20, 128, 1);
                    }
                }
                return;

            case 4:
                if (bonusStage) {
                    if (!done) {
                        done = true;
                        playSoundEffect(26, 120, 1);
                        statusText = "Foul";
                        submitResult(0, 0);
                        setState(5);
                    }
                }
                return;

            case 5:
                // Until the position passes baseY the clock runs at fadeLevel per tick. After that
                // it runs at half rate, and only once 350 has built up in actionPending.
                if (i <= baseY) {
                    clock += fadeLevel * frameDelta2;
                    distance = computePriceShift();
                } else {
                    if (actionPending > 350) {
                        clock += (fadeLevel * frameDelta2) / 2;
                    }
                    distance = 0;
                }

                // A checkpoint not hit by 384 units past its target is marked done with the lowest
                // grade, and the next one becomes active.
                if (activeIndex < 2
                        && checkpoints[(activeIndex << 2) + 1] == 0) {
                    if (clock > (1000
                            * (384 + checkpoints[
                            (activeIndex << 2) + 2]))) {
                        checkpoints[(activeIndex << 2) + 3] =
                                1;
                        checkpoints[(activeIndex << 2) + 1] =
                                1;
                        activeIndex++;
                        playSoundEffect(21, 120, 1);
                    }
                }

                if ((!finalPhase)
                        && (clock > (baseY * 1000))) {
                    projectPoint((clock
                            / 1000) - 256, 0, 6528);
                    spawnExplosion(screenX,
                            screenY, 240, 3);
                    finalPhase = true;
                    actionPending = 0;
                    playSoundEffect(22, 128, 1);
                    setDelay(300);
                }

                if (finalPhase && (actionPending > 700)) {
                    previousValue =
                            currentValue;
                    currentValue =
                            (((((baseY - 20513) * 2) / 5)
                            * 100) >> 8);
                    elapsedTime = 6;
                    actionPending = 0;
                    cameraLimit = 10000;
                }
                return;

            case 6:
                int temp3 =
                        ((((baseY - 20513) * 2) / 5)
                        * 100) / 256;

                if ((!bestBeaten)
                        && gameMode != 3
                        && temp3 > bestScore) {
                    drawTitle(labels[89]);
                    playSoundEffect(5, 160, 1);
                    bestBeaten = true;
                    bestScore = temp3;
                }

                if (actionPending > 2000) {
                    statusText =
                            formatNumber(temp3, false);
                    submitResult(temp3, toPixels(temp3));
                    setState(5);
                    cameraLimit = 10000;
                }
            // Case 6 falls through into default, which only returns.
            default:
                return;
        }
    }

    public static final void onKeyInput(int keyCode) {
        if (elapsedTime == 1) {
            boolean key1 = isKeyPressed(keyCode, 131092);
            boolean key2 = isKeyPressed(keyCode, 131094);

            if (key1 || key2) {
                elapsedTime = 2;
                actionPending = 0;
                registerHit(actionPending, key1, key2);
                statusText = "Foul";
            }
        } else if (elapsedTime == 2) {
            boolean key1 = isKeyPressed(keyCode, 131092);
            boolean key2 = isKeyPressed(keyCode, 131094);

            // Hits count only before the same 17920000 point at which case 2 hands activeCount its
            // seed.
            if ((clock < 17920000)
                    && (key1 || key2)) {
                registerHit(actionPending, key1, key2);

                if ((budget == 3072000)) {
                    projectPoint((clock / 1000), 0, 5888);
                    spawnFlakes(screenX
                            - 26, screenY - 76, 6);
                }
            }
        } else if (elapsedTime == 3) {
            if (!flagS2b) {
                if (!flagP2) {
                    if (isKeyPressed(keyCode, 196625)) {
                        acceleration = (acceleration * 20);
                        updatePhysics(84);
                        flagS2b = true;
                        resetSpin();
                    }
                }
            }
        } else if (elapsedTime == 4) {
            if (isKeyPressed(keyCode, 196625)) {
                statusText = "Foul";
                submitResult(0, 0);
                actionPending = 0;
                setState(5);
            }
        } else if (elapsedTime == 5) {
            if (isKeyPressed(keyCode, 196625)) {
                if (activeIndex > 1) {
                    return;
                }

                // Distance between the press and this checkpoint's target, shifted by fadeLevel /
                // 72 and capped at 256. A capped press on a checkpoint not yet done is ignored.
                int temp2 = absValue(
                        ((clock / 1000)
                        - checkpoints[(activeIndex
                        << 2) + 2])
                                - (fadeLevel / 72));

                if (temp2 > 256) {
                    temp2 = 256;
                }

                if (temp2 == 256
                        && checkpoints[(activeIndex
                        << 2) + 1] == 0) {
                    return;
                }

                if ((checkpoints[(activeIndex
                        << 2) + 1] == 0)
                        && temp2 < 500) {
                    checkpoints[(activeIndex
                            << 2)] = (clock / 1000);

                    if (activeIndex == 0) {
                        // This blends two spacings by accuracy t = temp2; note that 256 - (256 -
                        // t) is just t. With cameraTilt 256, t = 0 gives 3712 and t = 256 gives
                        // 2176, the same gap that case 3 sets by default.
                        int step = (((3712 * cameraTilt >> 8)
                                * (256 - temp2)) >> 8)
                                + ((2176
                                * (256 - (256 - temp2))) >> 8);
                        checkpoints[6] = checkpoints[2] + step;
                        baseY = checkpoints[6] + 3200;
                    } else {
                        // This is the same blend for the second checkpoint. With cameraTilt 256, t
                        // = 256 gives 3200, matching the default baseY offset in case 3.
                        int step = (((4352 * cameraTilt >> 8)
                                * (256 - temp2)) >> 8)
                                + ((3200
                                * (256 - (256 - temp2))) >> 8);
                        baseY = checkpoints[6] + step;
                    }
                    {
                        // Speed falls linearly from 3072 at t = 0 to 1024 at t = 256; t = 128
                        // gives (1536000 + 512000) / 1000 = 2048.
                        int speed = (((3072000
                                * (256 - temp2)) >> 8)
                                + ((1024000
                                * (256 - (256 - temp2))) >> 8))
                                / 1000;
                        finalScore = -speed;
                        linearCoeff = speed;
                    }
                    checkpoints[(activeIndex
                            << 2) + 1] = 1;
                    // Grade is 5 - t / 60 with a floor of 1: t 0..59 gives 5, 60..119 gives 4,
                    // 120..179 gives 3, 180..239 gives 2, and 240..256 gives 1.
                    checkpoints[(activeIndex
                            << 2) + 3] = ((5 - (temp2
                            / 60) < 1)
                            ? 1
                            : 5 - (temp2 / 60));

                    if (checkpoints[(activeIndex
                            << 2) + 3] == 5) {
                        clearParticles();
                        projectPoint((clock
                                / 1000), 0, 5728);
                        spawnRing(screenX - 10,
                                screenY - 10, 21);
                    }

                    if (checkpoints[(activeIndex
                            << 2) + 3] <= 3) {
                        setDelay(100);
                    }
                    activeIndex++;
                    playSoundEffect(20, 128, 1);
                }
            }
        } else if (elapsedTime == 6
                && isKeyPressed(keyCode, 196625)) {
            int tempScore = ((((baseY - 20513) * 100)
                    / 256) * 2) / 5;

            statusText =
                    formatNumber(tempScore, false);
            submitResult(tempScore,
                    toPixels(tempScore));
            setState(5);
            cameraLimit = 128;
        }
    }

    /**
     * Piecewise linear: 1350 maps to 0 and 1690 maps to 200, with a slope of 0.36 above that. For
     * example, 2190 gives 180 + 200 = 380. Times below 1350 give negative pixels.
     */
    public static final int toPixels(int time) {
        return (time >= 1690
                ? (((time - 1690) * 36) / 100)
                + 200
                : (((time - 1350) * 58) / 100));
    }

    /**
     * Rough inverse of toPixels, with nextRandom() % 100 added before dividing as jitter. With a
     * zero remainder, 100 gives 10000 / 58 + 1350 = 1522, and toPixels(1522) gives 99, so round
     * trips need not return the input.
     */
    public static final int toTime(int pixels) {
        return (pixels >= 200
                ? ((((pixels - 200) * 100)
                + (nextRandom() % 100)) / 36)
                + 1690
                : ((((pixels * 100)
                + (nextRandom() % 100)) / 58)
                + 1350));
    }

    public static final void updateMenu() {
        cursorY = 0;

        if (fullScreen) {
            if (gameMode2 == 10) {
                bonusTimer = 0;
            } else {
                bonusTimer = stage;
            }
        }

        if ((!fullScreen)
                || gameMode2 == 8
                || gameMode2 == 10) {
            loadScores(bonusTimer);
        }

        scrollPos = 0;

        if (gameMode2 == 8 || gameMode2 == 10
                || gameMode2 == 13 || gameMode2 == 7
                || gameMode2 == 9 || gameMode2 == 11) {
            int best = 0;

            if (gameMode2 != 8 && gameMode2 != 10) {
                for (int k = 0; k < 6; k++) {
                    if (!frames[byteBuf[k]].computer) {
                        best = k;
                        break;
                    }
                }
            } else {
                best = heights[0];

                for (int k = 1; k < playerCount;
                        k++) {
                    if (heights[k] != -1
                            && (heights[k] < best)) {
                        best = heights[k];
                    }
                }
            }

            // Scroll position is kept in 1/256 pixels, so a row offset is shifted left by 8.
            scrollPos +=
                    best * ((rowHeight(0) * 3 >> 1) * 2 + 3) << 8;
        }
    }

    public static final void paintList() {
        boolean showContemp = (!fullScreen)
                || gameMode2 == 10;
        showContemp = showContemp || gameMode2 == 8;

        int rowCount = showContemp ? 10 : 6;
        // This simplifies to rowCount * pitch - (319 - rowHeight(0) - 42), i.e. list height minus
        // visible height, scaled by 256. With rowHeight 16: pitch 51, visible 261, 10 rows gives
        // (510 - 261) << 8. If the list fits, the value is negative.
        int listRows = ((rowCount
                - (319 - rowHeight(0) - 42)
                / ((rowHeight(0) * 3 >> 1) * 2 + 3))
                * ((rowHeight(0) * 3 >> 1) * 2 + 3)
                - (319 - rowHeight(0) - 42
                - (319 - rowHeight(0) - 42)
                / ((rowHeight(0) * 3 >> 1) * 2 + 3)
                * ((rowHeight(0) * 3 >> 1) * 2 + 3))) << 8;

        if (isKeyHeld(131096)) {
            // frameDelta << 5 in 1/256 units is frameDelta / 8 pixels per frame.
            scrollPos -= (frameDelta << 5);
        }

        if (isKeyHeld(131098)) {
            scrollPos += (frameDelta << 5);
        }

        // Keep this clamp before the one at zero. When listRows is negative, scrollPos ends at 0
        // rather than below it.
        if (scrollPos >= listRows) {
            scrollPos = listRows;
        }

        if (scrollPos < 0) {
            scrollPos = 0;
        }

        int headerIcon = 11;
        String title;

        if (gameMode2 == 11) {
            title = labels[70];
        } else if (gameMode2 == 9) {
            title = labels[69];
        } else if (gameMode2 == 13) {
            title = formatLabel(labels[76],
                    new StringBuffer().append(attemptCount).toString(), 1);
            headerIcon = 11 + bonusTimer;
        } else if (gameMode2 == 7) {
            title = labels[77];
            headerIcon = 11 + bonusTimer;
        } else if (gameMode2 == 8) {
            title = labels[78];
            headerIcon = 11 + bonusTimer;
        } else if (gameMode2 == 10) {
            title = labels[78];
        } else {
            title = labels[45 + bonusTimer];
            headerIcon = 11 + bonusTimer;
        }

        int count = cursorY;
        int y = 42 - (scrollPos >> 8);

        while (y < 319 - rowHeight(0) && count < rowCount) {
            // Rows wholly above the top edge are skipped without drawing but still counted.
            if (y <= 42
                    - ((rowHeight(0) * 3 >> 1) * 2 + 3)) {
                y += (rowHeight(0) * 3 >> 1) * 2 + 3;
                count++;
                continue;
            }

            int rank = count;

            if (fullScreen) {
                if (!showContemp) {
                    rank = byteBuf[count];
                }
            }

            String gameNo = new StringBuffer().append(showContemp
                    ? configValues[count + 10]
                    : (count + 1)).toString();
            String name1 = showContemp
                    ? bLabels[count]
                    : frames[rank].name;

            String[] parts = new String[]{gameNo, name1};
            String text = formatLabel(labels[56], parts);
            int amount = -1;
            String value = null;
            int flagSprite;

            if ((fullScreen)
                    && gameMode2 != 8
                    && gameMode2 != 10) {
                flagSprite = 16 + (frames[rank].flag);
            } else {
                // Packed entry: the top byte is the flag sprite offset and the low 24 bits are the
                // amount.
                flagSprite = 16 + ((configValues[count + 20]
                        >> 24) & 255);
            }

            if ((!fullScreen)
                    || (gameMode2 == 8)
                    || (gameMode2 == 10)) {
                amount = configValues[
                        count + 20] & 16777215;

                if (bonusTimer == 0) {
                    amount = configValues[count];
                    int stamp = configValues[rank + 30];
                    decodeTime(stamp);

                    // -1 marks the offset as not yet known. It is computed once, in seconds, from
                    // the date of the first decoded stamp and reused for later rows.
                    if (timeZoneOffset == -1) {
                        timeZoneOffset = TimeZone.getDefault()
                                .getOffset(1, year, month - 1,
                                        day,
                                        1, timeSeconds * 1000) / 1000;
                    }

                    // The first decodeTime gives the date fields for getOffset; this one decodes
                    // the local time for display.
                    decodeTime(stamp + timeZoneOffset);
                    value = formatTime(labels[24]);
                } else if (bonusTimer == 1) {
                    value = formatNumber(-configValues[count], true);
                } else {
                    value = formatNumber(configValues[count], false);
                }
            } else if (gameMode2 == 13
                    || gameMode2 == 7) {
                amount = frames[rank].score;

                if (stage == 1) {
                    value = formatNumber(-frames[rank].result, true);
                } else {
                    value = formatNumber(frames[rank].result, false);
                }
            } else if (gameMode2 == 9
                    || gameMode2 == 11) {
                amount = frames[rank].points;
            }

            int lineColor = 8355711;

            // Rows whose slot is not a player's are drawn in the second colour.
            if ((gameMode2 == 13
                    || gameMode2 == 7
                    || gameMode2 == 9
                    || gameMode2 == 11)
                    && rank >= playerCount) {
                lineColor = 12566463;
            }

            if ((gameMode2 == 8)
                    || gameMode2 == 10) {
                for (int m = 0; m < playerCount;
                        m++) {
                    if (heights[m] == count
                            && paused) {
                        lineColor = 16754944;
                    }
                }
            }

            drawListRow(text, lineColor, flagSprite,
                    amount, value, y);

            if (count == 0) {
                drawDivider(y - 3, true);
            }

            y += (rowHeight(0) * 3 >> 1) * 2 + 3;
            count++;

            if (showContemp && count == 10) {
                drawDivider(y, false);
            }

            if (!showContemp && count == 6) {
                drawDivider(y, false);
            }
        }

        // This clears whatever area the rows did not reach, above the footer.
        if (y < 319 - rowHeight(0)) {
            graphics.setColor(16777215);
            graphics.fillRect(0, y, 240,
                    319 - rowHeight(0) - y);
        }

        drawHeader(headerIcon, title, false);

        if ((!fullScreen)
                && (paused)) {
            drawSpriteWithAnchor(32, 0, 160,
                    6, 4);
            drawSpriteWithAnchor(32, 240,
                    160, 10, 0);
        }

        graphics.setColor(gameMode2 == 9
                ? 12566463
                : 16754944);
        drawHLine(0, 319 - rowHeight(0) - 4, 240);
        graphics.setColor(16777215);
        drawHLine(0, 319 - rowHeight(0) - 4 + 1, 240);
        graphics.setColor(8355711);
        drawHLine(0, 319 - rowHeight(0) - 4 + 2, 240);
        graphics.setColor(12566463);
        fillGradientRect(0, 319 - rowHeight(0) - 4 + 3,
                240, 320 - (319 - rowHeight(0) - 4) - 3,
                12566463, 8355711, 8);
        boolean drawCursor = false;

        if (scrollPos > 0) {
            drawCursor = true;
        }

        boolean calibrated = false;

        if (scrollPos < listRows) {
            calibrated = true;
        }

        drawScrollArrows(drawCursor, calibrated);
    }

    public static final void handleMenuKey(int keyCode) {
        if (isKeyPressed(keyCode, 43)) {
            activateMenuItem(13, 1);
        } else if (isKeyPressed(keyCode, 131092)) {
            // Cycles through tables 0..4, wrapping at both ends.
            bonusTimer--;

            if (bonusTimer < 0) {
                bonusTimer = 4;
            }

            updateMenu();
        } else if (isKeyPressed(keyCode, 131094)) {
            bonusTimer++;

            if (bonusTimer >= 5) {
                bonusTimer = 0;
            }

            updateMenu();
        }
    }

    /**
     * Returns the same string whatever the arguments.
     */
    public static final String getTag(int a, int b) {
        return "MrG";
    }

    /**
     * Linear per table a; any other a gives 0. Table 1 is negated.
     */
    public static final int computeOffset(int a, int b) {
        switch (a) {
            case 0:
                return 940 - b * 43;
            case 1:
                return -(9770 + b * 230);
            case 2:
                return 8674 - b * 213;
            case 3:
                return 1829 - b * 27;
            case 4:
                return 9848 - b * 247;
            default:
                return 0;
        }
    }

    /**
     * Uses the same constants as computeOffset but without the negation for table 1. Table 0 and
     * others give level 0, so the result is then just 0xf000000.
     */
    public static final int colorFor(int a, int b) {
        int level = 0;

        switch (a) {
            case 1:
                level = computeRating(9770 + b * 230);
                break;
            case 2:
                level = valueToLevel(8674 - b * 213);
                break;
            case 3:
                level = toPixels(1829 - b * 27);
                break;
            case 4:
                level = levelForScore(9848 - b * 247);
                break;
            default:
                break;
        }

        return level | 0xf000000;
    }

    public static final void saveGame() {
        if (gameMode != 2 && gameMode != 1) {
            return;
        }

        try {
            saveBuffer2 = new ByteArrayOutputStream();
            saveOut = new DataOutputStream(
                    saveBuffer2);
            saveOut.writeInt(playerCount);
            // Stored minus one. loadGame reads it back as is and tests stage + 1 != 1, so it takes
            // the same branch as the test stage != 1 here.
            saveOut.writeInt(stage - 1);
            saveOut.writeInt(gameMode);
            saveOut.writeInt(currentLevel);
            saveOut.writeInt(attemptCount);
            saveOut.writeInt(gameMode2);
            saveOut.writeInt(cameraDepth);
            saveOut.writeInt(bestScore);
            saveOut.writeBoolean(flagE4);
            saveOut.writeInt(gameVersion);
            saveOut.writeBoolean(flagJ3);

            for (int index = 0; index < 6; index++) {
                MenuItem item = frames[index];

                saveOut.writeUTF(item.name);
                saveOut.writeInt(item.points);
                saveOut.writeInt(item.score);
                saveOut.writeInt(item.result);
                saveOut.writeInt(item.flag);

                // Skill is written only for computer slots; loadGame must skip it under the same
                // test or every later field shifts.
                if (index >= playerCount) {
                    saveOut.writeInt(item.skill);
                }

                saveOut.writeInt(itemY[index]);
                saveOut.writeInt(bestTimes[index]);
            }

            if (stage != 1) {
                for (int pt = 0; pt < 6; pt++) {
                    saveOut.writeInt(levelTargets[pt]);
                }
            } else {
                saveData();
            }

            // The record and slots 24 and 25 are written only if every write above succeeded; any
            // exception drops the save silently.
            byte[] data = saveBuffer2.toByteArray();
            saveBuffer2 = null;
            saveOut = null;
            writeRecord("brokk", data);
            setSlot(24, 3, 1);
            setSlot(25, 3, 1);
        } catch (Exception ex) {
        }
    }

    public static final void loadGame() {
        byte[] data;

        if ((data =
                readRecord("brokk"))
                == null) {
            return;
        }

        // This is cleared before parsing and stays cleared even if the record is truncated.
        menuData[413] = 0;

        try {
            loadBuffer = new ByteArrayInputStream(data);
            dataIn = new DataInputStream(loadBuffer);
            playerCount = dataIn.readInt();
            stage = dataIn.readInt();
            gameMode = dataIn.readInt();
            currentLevel = dataIn.readInt();
            attemptCount = dataIn.readInt();
            gameMode2 = dataIn.readInt();
            cameraDepth = dataIn.readInt();
            bestScore = dataIn.readInt();
            flagE4 = dataIn.readBoolean();
            gameVersion = dataIn.readInt();
            flagJ3 = dataIn.readBoolean();

            for (int index = 0; index < 6; index++) {
                MenuItem item;

                (item = frames[index]).name =
                        dataIn.readUTF();
                item.points = dataIn.readInt();
                item.score = dataIn.readInt();
                item.result = dataIn.readInt();
                item.flag = dataIn.readInt();

                // Slots from playerCount up are marked computer here; this code never sets the
                // flag back to false.
                if (index >= playerCount) {
                    item.computer = true;
                    item.skill = dataIn.readInt();
                }

                itemY[index] = dataIn.readInt();
                bestTimes[index] = dataIn.readInt();
            }

            int control = stage + 1;

            if (control != 1) {
                for (int pt = 0; pt < 6; pt++) {
                    levelTargets[pt] = dataIn.readInt();
                }
            } else {
                loadData();
            }
            loadBuffer = null;
            dataIn = null;
        } catch (Exception ex) {
        }

        // These fix-ups run even when parsing stopped early on an exception.
        if (gameMode2 == 1) {
            flagE4 = false;
            loadScores(stage + 1);
            bestScore = configValues[0];
        }

        if (gameMode2 == 4) {
            statusText = "";
            itemY[currentLevel] = 0;
            bestTimes[currentLevel] = 0;
            gameMode2 = 5;
        }

        // A saved mode-14 round regenerates the computer results on the next updateEvent.
        if (gameMode2 == 14) {
            flagF = true;
            currentLevel = playerCount;
        }

        if (gameMode2 == 13 || gameMode2 == 7) {
            prepareTable(1);
        }

        if (gameMode2 == 9 || gameMode2 == 11
                || gameMode2 == 12) {
            prepareTable(2);
        }
    }

    public GameScreen() {
        super(false);
    }

    public GameScreen(MainMidlet owner) {
        super(false);
        midlet = owner;
        instance = this;
        setFullScreenMode(true);
        // The thread is created here but not started.
        gameThread = new Thread(this);
    }
}
