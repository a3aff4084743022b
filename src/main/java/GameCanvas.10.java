import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.TimeZone;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {

    public static short[][] angleTables;

    public static short tileData[][] = new short[142][];

    public static boolean flagTable[] = null;

    public static Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

    public static Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);

    public static Font plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public static int focusIndex = -1;

    public static Graphics backBuffer = null;

    public static int clipX = 0;

    public static int frameTime;

    public static boolean fastMode;

    public static boolean busy;

    public static int[] counters = new int[4];

    public static short dataTable[];

    public static boolean dirty;

    public static boolean active = true;

    public static long keyHoldTime = 0L;

    public static String[] strings = new String[98];

    /* the graphics object used for drawing */
    public static Graphics graphics;

    public static ByteArrayOutputStream byteOut;

    public static DataOutputStream dataOut;

    public static ByteArrayInputStream byteIn;

    public static DataInputStream dataIn;

    public static boolean compactMode = false;

    public static MainMidlet currentScreen;

    /* the main thread of the game */
    public static Thread gameThread;

    /* the single instance of the canvas */
    public static GameCanvas instance;

    public static boolean exitRequested;

    public static boolean dirty3;

    public static boolean isTransitioning = false;

    public static boolean isLoading;

    public static int bank;

    public static String label;

    public static int[] slotValues = new int[8];

    public static byte mode;
    public static int choice;
    public static int playerCount;
    public static int currentSlot;
    public static int[] heights;
    public static String[] names;
    public static int lineHeight;
    public static int pageCount;
    public static int[] history = new int[100];
    public static String[] lineRight = new String[100];
    public static int elapsedSec;
    public static int dayOfMonth;
    public static int comboCount;
    public static int maxCombo;
    public static boolean easyMode;

    public static int frameDelta;

    public static int screenState;

    public static int difficulty2;

    public static int angleOffset;

    public static Stage[] animations;

    public static byte[] packedData;

    public static int lastBlock[];

    public static int[] minHeights;

    public static int itemOffsets[];

    public static int activeSlots[];

    public static int gemCount;

    public static int cleared;

    public static boolean hasScore;

    public static int bestScore2;

    public static boolean hitFlag;

    public static int lastSelection;

    public static boolean isLevelDone;

    public static int difficulty;

    public static int currentIndex;

    public static int bonusTimer;

    public static int pageNumber;

    public static String title;

    public static int[] activeTable;

    public static int activeCount;

    public static boolean aimed;

    public static boolean mainPhaseEnd;

    public static boolean bonusTaken;

    public static boolean finishedLevel;

    public static boolean pauseRequested;

    public static boolean introDone;

    public static boolean bonusActive;

    public static boolean facingLeft;

    public static int alpha;

    public static int elapsed;

    public static int activeLane;

    public static int countdown;

    public static int fontSize;

    public static int acceleration;

    public static int accel;

    public static int accumulator;

    public static int attempts;

    public static int bulletSpeed;

    public static int hitCount2;

    public static int cursorRow;

    public static int stage;

    public static int brightness;

    public static int coinCount;

    public static int bonusLevel;

    public static int fogLevel;

    public static int[] hitBoxes;

    public static int[] ammoTable;

    public static int baseValue;

    public static int extraValue;

    public static boolean foulDone;

    public static int moveCount;
    public static int lastInput;
    public static int storedValue;
    public static int killCount;
    public static int negRate;
    public static int nextSlot;

    public static final void updatePhase() {
        // Taken before countdown changes this frame, so every stateTime test below sees last
        // frame's value, in thousandths of countdown.
        int stateTime = countdown / 1000;
        elapsed += frameDelta;

        // Screen 14 scores the computer players, then steps currentIndex through the slots one
        // pause at a time; the phase switch below does not run.
        if (screenState == 14) {
            if (isLevelDone) {
                for (int i = playerCount; i < 6; i++) {
                    int playerScore = timelineYear(animations[i].strength + nextPositiveRandom() % 20);
                    currentIndex = i;
                    lastBlock[i] = playerScore;
                    title = formatNumber(playerScore, false);
                    queueScore(playerScore, mapValueToY(playerScore));
                }
                // One below playerCount because the pauseRequested block right after increments it
                // first, so the first slot shown is playerCount.
                currentIndex = playerCount - 1;
                pauseRequested = true;
                isLevelDone = false;
                activeTable = hitBoxes;
                activeCount = activeTable.length / 2;
            }

            if (pauseRequested) {
                currentIndex++;
                // Six slots in all; stepping past the last one leaves for screen 13.
                if (currentIndex == 6)
                    changeScreen(13);
                else {
                    pauseRequested = false;
                    finishedLevel = false;
                    fogLevel = 10000;
                    elapsed = 0;
                    // Inverse of the case 6 score: score 100 gives 100*5/2 = 250, *256/100 = 640,
                    // brightness 21153; (21153 - 20513)*2/5*100/256 gives 100 back.
                    brightness = 20513 + lastBlock[currentIndex] * 5 / 2 * 256 / 100;
                    resetWobble();
                    moveCount = lastInput;
                    lastInput = lastBlock[currentIndex];
                }
            }

            return;
        }

        switch (alpha) {
            case 0:
                // Phase 0 ends after 10000 ms, or at once on screen 4.
                if ((elapsed > 10000) || (screenState == 4)) {
                    hitCount2 = 0;
                    elapsed = 0;
                    alpha = 1;
                }
                break;

            case 2:
                countdown += drainEnergy(elapsed);

                // Latched only while activeLane is still 0, the first frame stateTime reaches
                // 17920.
                if ((stateTime >= 17920) && (activeLane == 0))
                    activeLane = baseValue;

                // Reset to exactly 19968 * 1000 so later stateTime values continue from the
                // threshold.
                if (stateTime >= 19968) {
                    alpha = 3;
                    elapsed = 0;
                    fontSize = 32768;
                    acceleration = 9216;
                    accel = 9216;
                    attempts = 0;
                    countdown = 19968000;
                    // Example: activeLane 1174000 gives 450000 + 150000/15 = 460000.
                    accumulator = 450000 + ((activeLane - 1024000) / 15);
                }
                break;

            case 3:
                if (!mainPhaseEnd) {
                    // mainPhaseEnd allows this only once, and the break below skips physics, the
                    // bonus check and the timeout for that frame.
                    if (fontSize >= 65536) {
                        acceleration = -acceleration;
                        attempts = stateTime;
                        bonusLevel = 1792 + baseValue / 3000;

                        cursorRow = 210 + ((activeLane / 1000) - 1024) / 24 - ((20513 - attempts) / 4);

                        /* keep the value within 220..275 */
                        if (cursorRow >= 275)
                            cursorRow = 275;

                        if (cursorRow < 220)
                            cursorRow = 220;

                        // negRate and killCount take bonusLevel before it is cut below.
                        negRate = bonusLevel;
                        killCount = -negRate;

                        // Keeps about 80% with integer rounding: 2000 becomes 1000 + 600 = 1600.
                        bonusLevel = bonusLevel / 2 + ((bonusLevel * 6) / 20);

                        mainPhaseEnd = true;
                        // Records the turnaround time; the phase ends 200 ms after it.
                        bulletSpeed = elapsed;

                        ammoTable[2] = 24064 - (20513 - attempts) - ((bonusLevel) / 72);
                        ammoTable[6] = ammoTable[2] + 2176;
                        brightness = ammoTable[6] + 3200;

                        fontSize = 65536;
                        vibrate(10);
                        break;
                    }

                    advancePhysics(frameDelta);
                }

                // Applies the bonus automatically past 20513000 if the key was not used;
                // bonusTaken, shared with onKeyPressed, limits the 20x scale to once.
                if (!bonusTaken && (countdown > 20513000))  {
                    accel *= 20;
                    bonusTaken = true;
                }

                if (elapsed > bulletSpeed + 200) {
                    elapsed = 0;

                    if (facingLeft)
                        alpha = 4;
                    else {
                        alpha = 5;
                        coinCount = 0;
                    }
                }
                break;

            case 4:
                // foulDone limits the foul sound and score entry to once.
                if (bonusActive && !foulDone) {
                    foulDone = true;
                    playSound(26, 120, 1);
                    title = "Foul";
                    queueScore(0, 0);
                    changeScreen(5);
                }
                break;

            case 5:
                if (stateTime <= brightness) {
                    countdown += bonusLevel * frameDelta;
                    coinCount = computeGain();
                } else {
                    if (elapsed > 350) {
                        countdown += (bonusLevel * frameDelta) / 2;
                    }
                    coinCount = 0;
                }

                // ammoTable holds four ints per stage at stage << 2: recorded time, done flag,
                // target time, rating. Only stages 0 and 1 are used.
                if ((stage < 2) && (ammoTable[(stage << 2) + 1] == 0)) {
                    // A stage not hit in time is closed with rating 1 once countdown passes 384000
                    // plus its target in thousandths.
                    if (countdown > 384000 + (ammoTable[(stage << 2) + 2] * 1000)) {
                        ammoTable[(stage << 2) + 3] = 1;
                        ammoTable[(stage << 2) + 1] = 1;
                        stage++;
                        playSound(21, 120, 1);
                    }
                }

                // brightness is in stateTime units, hence * 1000 to compare with countdown.
                if (!introDone && (countdown > (brightness * 1000))) {
                    introDone = true;
                    elapsed = 0;
                    vibrate(200);
                }

                if (introDone && elapsed > 700) {
                    moveCount = lastInput;
                    // Same formula as the case 6 score with shifts: << 1 is * 2, >> 8 is / 256;
                    // moveCount keeps the previous value.
                    lastInput = ((((((brightness - 20513) << 1) / 5)) * 100) >> 8) ;
                    alpha = 6;
                    elapsed = 0;
                    fogLevel = 10000;
                }
                break;

            case 6:
                {
                    // Zero at brightness 20513; every 640 above it adds 100.
                    int score = (brightness - 20513) * 2 / 5 * 100 / 256;

                    if (!aimed && (difficulty2 != 3) && (score > bestScore2)) {
                        drawMessage(strings[91]);
                        playSound(5, 160, 1);
                        aimed = true;
                        bestScore2 = score;
                    }

                    if ((elapsed > 2000)) {
                        title = formatNumber(score, false);
                        queueScore(score, mapValueToY(score));
                        changeScreen(5);
                        fogLevel = 10000;
                    }
                }
        }
    }

    public static final void onKeyPressed(int keycode) {
        switch (alpha) {
            case 1: {
                    boolean left = keyMatches(keycode, 131094);
                    boolean right = keyMatches(keycode, 131096);
                    if (left || right) {
                        // elapsed is reset before the call, so the first tap is passed with time
                        // 0.
                        alpha = 2;
                        elapsed = 0;
                        handleTapInput(elapsed, left, right);
                        title = "Foul";
                    }
                }
                break;

            case 2:
                boolean left = keyMatches(keycode, 131094);
                boolean right = keyMatches(keycode, 131096);
                // 17920000 is stateTime 17920 in countdown's thousandths, the same cut-off where
                // updatePhase latches activeLane.
                if ((countdown < 17920000) && (left || right)) {
                    handleTapInput(elapsed, left, right);
                }
                break;

            case 3:
                // Only before the turnaround and only once; the extra 177 ms step applies the new
                // accel immediately.
                if (!bonusTaken && !mainPhaseEnd && keyMatches(keycode, 196627)) {
                    accel *= 20;
                    advancePhysics(177);
                    bonusTaken = true;
                    resetInputState();
                }
                break;

            case 4:
                if (keyMatches(keycode, 196627)) {
                    title = "Foul";
                    queueScore(0, 0);
                    elapsed = 0;
                    changeScreen(5);
                }
                break;

            case 5:
                if (keyMatches(keycode, 196627)) {
                    if (stage > 1)
                        break;

                    int serveAngleOffset;
                    // Timing error against the stage target, clamped to 256.
                    if ((serveAngleOffset = absoluteValue(countdown / 1000 - ammoTable[(stage << 2) + 2] - bonusLevel / 72)) > 256)
                        serveAngleOffset = 256;

                    // With the clamp, the inner block runs only for an error under 256 on an open
                    // stage; a full miss leaves the stage for the automatic close in updatePhase.
                    if ((serveAngleOffset != 256) || (ammoTable[(stage << 2) + 1] != 0)) {
                        if ((ammoTable[(stage << 2) + 1] == 0) && (serveAngleOffset < 500)) {
                            ammoTable[stage << 2] = countdown / 1000;

                            if (stage == 0) {
                                // 256 - (256 - e) is e, so this blends (3712*cursorRow/256) at
                                // weight (256 - e)/256 with 2176 at weight e/256; error 0 gives
                                // the full cursor-based distance.
                                int distance = ((3712 * cursorRow >> 8) * (256 - serveAngleOffset) >> 8) + (2176 * (256 - (256 - serveAngleOffset)) >> 8);
                                ammoTable[6] = ammoTable[2] + distance;
                                brightness = ammoTable[6] + 3200;
                            } else {
                                // Same blend for the second stage, between 4352*cursorRow/256 and
                                // 3200, added to the first stage's end point in ammoTable[6].
                                int distance = ((4352 * cursorRow >> 8) * (256 - serveAngleOffset) >> 8) + (3200 * (256 - (256 - serveAngleOffset)) >> 8);
                                brightness = ammoTable[6] + distance;
                            }

                            // Blends 3072 at error 0 toward 1024 at 256; error 128 gives (1536000
                            // + 512000)/1000 = 2048.
                            int speed = ((3072000 * (256 - serveAngleOffset) >> 8) + (1024000 * (256 - (256 - serveAngleOffset)) >> 8)) / 1000;
                            negRate = speed;
                            killCount = -negRate;

                            ammoTable[(stage << 2) + 1] = 1;
                            ammoTable[(stage << 2) + 3] = 1;
                            // Rating 5 below error 60, one less per 60: 60 gives 4, 240 gives 1;
                            // the error stays under 256 here, so the rating is at least 1.
                            if (5 - serveAngleOffset / 60 >= 1) {
                                ammoTable[(stage << 2) + 3] = 5 - serveAngleOffset / 60;
                            }
                            
                            // Vibrates for ratings 3 and below, i.e. error of 120 or more.
                            if (ammoTable[(stage << 2) + 3] <= 3)
                                vibrate(10);

                            stage++;
                        }
                    }
                }
                break;

            case 6:
                if (keyMatches(keycode, 196627)) {
                    int score = (brightness - 20513) * 100 / 256 * 2 / 5;
                    title = formatNumber(score, false);
                    queueScore(score, mapValueToY(score));
                    changeScreen(5);
                    fogLevel = 128;
                }
                break;
        }
    }

    /**
     * Refreshes the menu.
     */
    public static final void refreshMenu2() {
        cleared = 0;

        // In compact mode screen 10 always shows table 0, others the current difficulty's table.
        if (compactMode) {
            if (screenState == 10)
                gemCount = 0;
            else
                gemCount = difficulty;
        }

        if (!compactMode || screenState == 8 || screenState == 10)
            loadRecords(gemCount);

        nextSlot = 0;

        if (screenState == 8 || screenState == 10 || screenState == 13 || screenState == 7 || screenState == 9 || screenState == 11) {
            int index = 0;

            // Screens 8 and 10 scroll to the lowest slot held by a human player, ignoring -1;
            // other screens to the first human in packedData order.
            if (screenState == 8 || screenState == 10) {
                index = activeSlots[0];

                for (int i = 1; i < playerCount; i++) {
                    if (activeSlots[i] != -1 && activeSlots[i] < index)
                        index = activeSlots[i];
                }
            } else {
                for (int i = 0; i < 6; i++) {
                    if (!animations[packedData[i]].isComputer) {
                        index = i;
                        break;
                    }
                }
            }

            // nextSlot is a scroll offset in 8.8 fixed point; the multiply runs before << 8. Row
            // height is fontHeight*3/2*2 + 3, 39 for font height 12, so index 2 scrolls to 78
            // pixels.
            nextSlot += index * ((((getFontHeight(0) * 3) >> 1) * 2) + 3) << 8;

            int dummy = 0;
        }
    }

    public static final void drawMenu() {
        boolean enableBotoon = false;

        if (!compactMode || screenState == 10 || screenState == 8)
            enableBotoon = true;

        int rowSize = enableBotoon ? 10 : 6;

        // Maximum scroll in 8.8: list height rowSize*rowH minus the visible height 127 -
        // fontHeight - 22, written with / and remainder. Font height 12: 10*39 - 93 = 297 pixels;
        // << 8 applies to the whole difference.
        int totalHeight = ((rowSize - (127 - getFontHeight(0) - 22) / ((((getFontHeight(0) * 3) >> 1) * 2) + 3)) * ((((getFontHeight(0) * 3) >> 1) * 2) + 3)) - ((127 - getFontHeight(0) - 22) - (127 - getFontHeight(0) - 22) / ((((getFontHeight(0) * 3) >> 1) * 2) + 3) * ((((getFontHeight(0) * 3) >> 1) * 2) + 3)) << 8;

        // Held keys move frameTime << 5 per frame in 8.8, i.e. frameTime/8 pixels.
        if (isKeyHeld(131098))
            nextSlot -= (frameTime << 5);

        if (isKeyHeld(131100))
            nextSlot += (frameTime << 5);

        // Upper clamp first, so when the list fits and totalHeight is negative, nextSlot ends at
        // 0.
        if (nextSlot >= totalHeight)
            nextSlot = totalHeight;

        if (nextSlot < 0)
            nextSlot = 0;

        String header = null;
        int headerIndex = 9;

        if (screenState == 11)
            header = strings[72];
        else if (screenState == 9)
            header = strings[71];
        else if (screenState == 13) {
            header = replacePlaceholder(strings[78], new StringBuffer().append(bonusTimer).toString(), 1);
            headerIndex = 9 + gemCount;
        } else if (screenState == 7) {
            header = strings[79];
            headerIndex = 9 + gemCount;
        } else if (screenState == 8) {
            header = strings[80];
            headerIndex = 9 + gemCount;
        } else if (screenState == 10)
            header = strings[80];
        else {
            header = strings[47 + gemCount];
            headerIndex = 9 + gemCount;
        }

        int viewSlot = cleared;

        int rowY = 22 - (nextSlot >> 8);

        while (rowY < 127 - getFontHeight(0) && viewSlot < rowSize) {
            // Rows lying wholly above the top edge at 22 are skipped without drawing.
            if (rowY <= 22 - (((((getFontHeight(0) * 3) >> 1) * 2) + 3))) {
                rowY += (((getFontHeight(0) * 3) >> 1) * 2) + 3;
                ++viewSlot;
                continue;
            }

            int heightIndex;
            heightIndex = viewSlot;

            if (compactMode && enableBotoon == false)
                heightIndex = packedData[viewSlot];

            String name;
            String rankStr = (enableBotoon == false) ? (animations[heightIndex].name) : names[viewSlot];
            String rankNameInfo = new StringBuffer().append((enableBotoon == false) ? (viewSlot + 1) : heights[viewSlot + 10]).toString();

            String strings[] = {rankNameInfo, rankStr};

            name = replacePlaceholders(GameCanvas.strings[58], strings);

            int score = -1;
            // heights is in blocks of 10 per slot: [slot] value, [slot+10] rank, [slot+20] icon
            // offset in the top byte and score in the low 24 bits, [slot+30] time in seconds.
            int startX = 14 + ((compactMode && enableBotoon == false) ? animations[heightIndex].iconOffset : (heights[viewSlot + 20] >> 24 & 255));
            int date = 0;
            String dateStr = null;

            if (compactMode && enableBotoon == false) {
                if (screenState == 13 || screenState == 7) {
                    score = animations[heightIndex].score;

                    if (difficulty == 1)
                        dateStr = formatNumber(-animations[heightIndex].result, true);
                    else
                        dateStr = formatNumber(animations[heightIndex].result, false);
                } else if (screenState == 9 || screenState == 11)
                    score = animations[heightIndex].points;
            } else {
                score = heights[viewSlot + 20] & 16777215;

                if (gemCount == 0) {
                    score = heights[viewSlot];
                    // getOffset takes era 1 (AD), a zero-based month, hence comboCount - 1, and
                    // milliseconds into the day; the shifted seconds are then converted again.
                    setDateFromSeconds(date = heights[heightIndex + 30]);
                    /* shift the stored time by the local time zone offset */
                    setDateFromSeconds(date + TimeZone.getDefault().getOffset(1, maxCombo, comboCount - 1, dayOfMonth, 1, elapsedSec * 1000) / 1000);
                    dateStr = formatTimestamp(GameCanvas.strings[25]);
                } else {
                    // Table 1 is stored negated and shown with the alternate format.
                    if (gemCount == 1)
                        dateStr = formatNumber(-heights[viewSlot], true);
                    else
                        dateStr = formatNumber(heights[viewSlot], false);
                }
            }

            int paletteColorIndex = 8355711;

            if (screenState == 13 || screenState == 7 || screenState == 9 || screenState == 11) {
                // Computer players' rows use a lighter grey.
                if (heightIndex >= playerCount)
                    paletteColorIndex = 12566463;
            }

            if (screenState == 8 || screenState == 10) {
                for (int i = 0; i < playerCount; i++) {
                    // With fastMode, rows held by a player on screens 8 and 10 are highlighted.
                    if ((activeSlots[i] == viewSlot) && fastMode)
                        paletteColorIndex = 16754944;
                }
            }

            /* draw a list entry */
            drawListRow(name, paletteColorIndex, startX, score, dateStr, rowY);

            if (viewSlot == 0)
                drawRowDivider(rowY - 3, true);

            rowY += ((((getFontHeight(0) * 3) >> 1) * 2) + 3);
            ++viewSlot;

            // Divider after the last row of the table.
            if ((enableBotoon && viewSlot == 10) || (!enableBotoon && viewSlot == 6))
                drawRowDivider(rowY, false);
        }

        /* clear the rest of the screen */
        if (rowY < 127 - getFontHeight(0)) {
            graphics.setColor(16777215);
            graphics.fillRect(0, rowY, 128, (127 - getFontHeight(0)) - rowY);
        }

        drawHeader(headerIndex, header, false);


        if (!compactMode && fastMode) {
            drawTile(30, 0, 64, 6, 4);
            drawTile(30, 128, 64, 10, 0);
        }

        /* draw the colored separator lines at the bottom */
        graphics.setColor(screenState == 9 ? 12566463 : 16754944);
        drawHorizontalLine(0, (127 - getFontHeight(0)) - 4, 128);
        graphics.setColor(16777215);
        drawHorizontalLine(0, ((127 - getFontHeight(0)) - 4) + 1, 128);
        graphics.setColor(8355711);
        drawHorizontalLine(0, ((127 - getFontHeight(0)) - 4) + 2, 128);
        graphics.setColor(12566463);
        graphics.setColor(12566463);
        graphics.fillRect(0, (((127 - getFontHeight(0)) - 4) + 3), 128, 128 - ((127 - getFontHeight(0)) - 4) - 3);

        boolean showUpArrow = false;

        if (nextSlot > 0)
            showUpArrow = true;

        boolean showDownArrow = false;

        if (nextSlot < totalHeight)
            showDownArrow = true;

        drawArrows(showUpArrow, showDownArrow);
    }

    public static final void handleMenuKey(int keycode) {
        if (keyMatches(keycode, 13)) {
            activateItem(14, 1);
        } else if (keyMatches(keycode, 131094)) {
            --gemCount;

            // Tables 0..4 cycle in both directions.
            if (gemCount < 0)
                gemCount = 4;

            refreshMenu2();
        } else if (keyMatches(keycode, 131096)) {
            ++gemCount;

            if (gemCount >= 5)
                gemCount = 0;

            refreshMenu2();
        }
    }

    public static final String getCredit(int kind, int value) {
        return "Kim";
    }

    public static final int getBaseCost(int kind, int value) {
        switch (kind) {
            case 0:
                return 940 - value * 43;
            case 1:
                return -(9770 + value * 230);
            case 2:
                return 8674 - value * 213;
            case 3:
                return 1829 - value * 27;
            case 4:
                return 9848 - value * 247;
        }
        return 0;
    }

    public static final int getColor(int kind, int value) {
        int result = 0;
        switch (kind) {
            case 1:
                result = depthToHeight(9770 + value * 230);
                break;

            case 2:
                result = valueToPos((8674 - value * 213));
                break;

            case 3:
                result = mapValueToY((1829 - value * 27));
                break;

            case 4:
                result = toPosition((9848 - value * 247));
                break;
        }
        // Top byte 0x0f is always set; kind 0 and unknown kinds return only that. Arguments match
        // getBaseCost, with kind 1 not negated.
        return 0x0f000000 | result;
    }

    public static final void saveGame() {
        // Only difficulty2 values 1 and 2 produce a record; other modes leave any stored record as
        // it is.
        if ((difficulty2 == 2) || (difficulty2 == 1)) {
            byte bytes[] = null;

            try {
                byteOut = new ByteArrayOutputStream();
                dataOut = new DataOutputStream(byteOut);

                // This write order is the record format loadGame reads; add, drop or reorder
                // fields on both sides together, or every later field shifts.
                dataOut.writeInt(playerCount);
                // difficulty is stored minus one and loadGame reads it back without adding one, so
                // after a load it holds the saved value minus one; the (difficulty + 1) tests in
                // loadGame depend on this.
                dataOut.writeInt((difficulty) - 1);
                dataOut.writeInt(difficulty2);
                dataOut.writeInt(currentIndex);
                dataOut.writeInt(bonusTimer);
                dataOut.writeInt(screenState);
                dataOut.writeInt(angleOffset);
                dataOut.writeInt(bestScore2);
                dataOut.writeBoolean(hitFlag);
                dataOut.writeInt(lastSelection);
                dataOut.writeBoolean(hasScore);

                /* write player data */
                for (int i = 0; i < 6; i++) {
                    Stage pData = animations[i];
                    dataOut.writeUTF(pData.name);
                    dataOut.writeInt(pData.points);
                    dataOut.writeInt(pData.score);
                    dataOut.writeInt(pData.result);
                    dataOut.writeInt(pData.iconOffset);

                    // Strength is stored only for slots from playerCount up, so the record length
                    // depends on playerCount; loadGame reads it under the same condition.
                    if (i >= playerCount)
                        dataOut.writeInt(pData.strength);

                    dataOut.writeInt(itemOffsets[i]);
                    dataOut.writeInt(minHeights[i]);
                }

                if (difficulty != 1) {
                    for (int i = 0; i < 6; i++)
                        dataOut.writeInt(lastBlock[i]);
                } else {
                    saveState();
                }

                bytes = byteOut.toByteArray();
                byteOut = null;
                dataOut = null;

                // Reached only if every write succeeded; a failure jumps to the empty catch,
                // skipping the store and the two menu updates.
                writeRecordStore("brokk", bytes);

                setMenuItemData(25, 3, 1);
                setMenuItemData(26, 3, 1);
            } catch (Exception e) {
            }
        }
    }

    public static final void loadGame() {
        byte[] bytes = readRecordStore("brokk");

        if (bytes == null)
            return;

        // Cleared before parsing, so it stays 0 even when reading fails part way.
        dataTable[209] = 0;

        // A truncated or malformed record stops at the failing field and is ignored silently;
        // fields read before it keep their new values and the fixups below still run.
        try {
            byteIn = new ByteArrayInputStream(bytes);
            dataIn = new DataInputStream(byteIn);

            playerCount = dataIn.readInt();
            difficulty = dataIn.readInt();
            difficulty2 = dataIn.readInt();
            currentIndex = dataIn.readInt();
            bonusTimer = dataIn.readInt();
            screenState = dataIn.readInt();
            angleOffset = dataIn.readInt();
            bestScore2 = dataIn.readInt();
            hitFlag = dataIn.readBoolean();
            lastSelection = dataIn.readInt();
            hasScore = dataIn.readBoolean();

            /* read player data */
            for (int i = 0; i < 6; i++) {
                Stage pData;
                (pData = animations[i]).name = dataIn.readUTF();
                pData.points = dataIn.readInt();
                pData.score = dataIn.readInt();
                pData.result = dataIn.readInt();
                pData.iconOffset = dataIn.readInt();

                // Slots from playerCount up become computer players; only they carry the strength
                // value.
                if (i >= playerCount) {
                    pData.isComputer = true;
                    pData.strength = dataIn.readInt();
                }

                itemOffsets[i] = dataIn.readInt();
                minHeights[i] = dataIn.readInt();
            }

            // True when the saved difficulty was not 1, matching the saveGame branch that writes
            // lastBlock instead of calling saveState.
            if ((difficulty + 1) != 1) {
                for (int i = 0; i < 6; i++)
                    lastBlock[i] = dataIn.readInt();
            } else {
                loadState();
            }

            byteIn = null;
            dataIn = null;
        } catch (Exception e) {
        }

        if (screenState == 1) {
            hitFlag = false;
            loadRecords((difficulty + 1));
            bestScore2 = heights[0];
        }

        // A game saved mid-turn restarts that turn: the current player's offsets are zeroed and
        // the screen moves on to 5.
        if (screenState == 4) {
            title = "";
            itemOffsets[currentIndex] = 0;
            minHeights[currentIndex] = 0;
            screenState = 5;
        }

        // Resuming on screen 14 makes updatePhase regenerate the computer scores and step through
        // slots from the first computer slot.
        if (screenState == 14) {
            isLevelDone = true;
            currentIndex = playerCount;
        }

        if (screenState == 13 || screenState == 7)
            sortPlayers(1);

        if (screenState == 9 || screenState == 11)
            sortPlayers(2);

        if (screenState == 12)
            sortPlayers(2);
    }

    public GameCanvas() {
        super();
    }

    public GameCanvas(MainMidlet main) {
        super();

        currentScreen = main;
        instance = this;
        // The thread is created here but not started.
        gameThread = new Thread(this);
    }
}
