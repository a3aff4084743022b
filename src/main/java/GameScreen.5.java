import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;

/**
 * Every field and method is static, so all screens share one set of game state.
 */
public final class GameScreen extends GameCanvas implements Runnable {

    // Per-competitor round data
    public static final class MenuItem {
        public int pending;
        public String playerName;
        public int points;
        public int bestValue;
        /**
         * Shifted into the top byte of packed record values, so it stays non-negative only below
         * 128.
         */
        public int rank;
        /**
         * Set for every slot from playerCount up; states 9 and 10 check it on the top three slots.
         */
        public boolean cpu;
        public int lanePos;
    }

    public static int[] pixelBuffer;
    public static int tickCount;
    /**
     * PNG chunk type tags as ASCII bytes.
     */
    public static final byte[] ihdrType = "IHDR".getBytes();
    public static final byte[] trnsType = "tRNS".getBytes();
    public static final byte[] iendType = "IEND".getBytes();
    public static final byte[] idatType = "IDAT".getBytes();
    public static short[][] tileMap;
    public static boolean ready = false;
    public static byte[] backBuffer = new byte[16294];
    public static int[] valueTable = new int[223];
    public static Player[] players;
    public static ToneControl[] toneControls;
    public static PlayerListener playerListener;
    /**
     * MIDP values: face 64 is proportional, style 1 bold, size 0 medium. Size 16 below is large;
     * smallFont is system, plain, small.
     */
    public static Font boldFont = Font.getFont(64, 1, 0);
    public static Font largeBoldFont = Font.getFont(64, 1, 16);
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static int cursorY;
    public static int drawOffset = 0;
    public static int screenWidth = 240;
    public static int keyState;
    public static int frameDelta;
    public static int frameTime;
    public static int alphaLevel;
    public static byte[] byteLookup;
    public static byte[] rawData;
    public static short[] menuData;
    public static String[] labels = new String[96];
    public static int[] values = new int[20];
    public static boolean[] achieved = new boolean[20];
    public static boolean dirty;
    public static boolean active;
    public static DataInputStream dataInput;
    public static boolean fullScreen;
    public static boolean loading;
    public static boolean updated;
    public static boolean started;
    public static boolean gameOver2;
    public static boolean stopped;
    public static boolean hasFocus;
    public static int[] actionCodes = new int[6];
    public static int bufferB;
    public static int cursorIndex;
    public static int selection;
    public static int offsetY;
    public static String[] playerNames;
    public static int focusIndex;
    public static int playerCount;
    public static int[] configValues;
    public static int cooldown;
    public static int cooldown2;
    public static int maxScroll;
    public static int[] history = new int[100];
    public static String[] descTable = new String[100];
    public static int lastEvent;
    public static int lastEvent2;
    public static int lastEventTime;
    public static int clock;
    public static int barWidth;
    public static int buttonState;
    public static int stageTick;
    public static Random random;
    public static boolean resumed;
    public static int elapsed;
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
    public static int bestDistance;
    public static int fuelLevel;
    public static int scrollIndex;
    public static boolean roundFinished;
    public static int elapsedMs;
    public static int bonusTimer;
    public static boolean skipSave;
    public static int bestScore;
    public static boolean newRecord;
    public static int recordAtStart;
    public static boolean lowerIsBetter;
    public static boolean enabled;
    public static boolean bonusAwarded;
    public static int currentTime;
    public static int stage;
    public static int currentLevel;
    public static int attemptCount;
    public static int bgOffset;
    public static boolean menuReady;
    public static int lastStage;
    public static short[] sinTable;
    public static int[] colorPalette;
    public static int barMax;
    public static int animFrame;
    public static int animOffset;
    public static int boxWidth;
    public static int boxHeight;
    public static int listLength;
    public static int anchor;
    public static int cursorX;
    public static int scrollStep;
    public static int scrollLimit;
    public static int musicVolume;
    public static int fadeLevel;
    public static int menuTimer;
    public static int gameVersion;

    // Draws a distance string ("12.34m", "5p" ...) with sprite glyphs
    public static final void drawNumber(String text, int x, int y, int align) {
        // The baseline starts 16 below y. The align bits follow Graphics anchors: RIGHT 8 and
        // HCENTER 1 shift x; BOTTOM 32 and VCENTER 2 raise the baseline by 16 or 8.
        y += 16;
        int width = measureText(text);
        if ((align & 8) != 0) {
            x -= width;
        } else if ((align & 1) != 0) {
            x -= width >> 1;
        }
        if ((align & 0x20) != 0) {
            y -= 16;
        } else if ((align & 2) != 0) {
            y -= 8;
        }
        for (int i = 0; i < text.length(); i++) {
            int sprite = -1;
            char ch;
            if (Character.isDigit(ch = text.charAt(i))) {
                // Digits map to sprites 33..42 ('0' to '9').
                width = getImageWidth(sprite = 33 + (ch - 48));
            } else if (ch == ' ') {
                x += 5;
            } else if (ch == '.') {
                sprite = 43;
                width = 5;
            } else if (ch == 'm') {
                sprite = 44;
                width = 14;
            } else if (ch == 'p') {
                sprite = 45;
                width = 10;
            }
            if (sprite != -1) {
                drawSpriteWithAnchor(sprite, x, y, 36, 0);
                // Advancing by width − 1 overlaps neighbouring glyphs by one pixel. Characters not
                // handled above are skipped without advancing.
                x += width - 1;
            }
        }
    }

    public static final int blendColor(int c1, int c2, int alpha) {
        int invA = 256 - alpha;
        // Mixes per byte with alpha in 0..256: 0 returns c1 and 256 returns c2. 0x0000FF blended
        // with 0 at 128 gives (255·128) >> 8 = 127 in that byte. The top byte of the inputs is
        // dropped.
        int newRed = (c1 & 255) * invA + (c2 & 255) * alpha >> 8;
        int newGreen = ((c1 & 65280) >> 8) * invA + ((c2 & 65280) >> 8) * alpha >> 8;
        int newBlue = ((c1 & 16711680) >> 16) * invA + ((c2 & 16711680) >> 16) * alpha >> 8;
        return newRed + (newGreen << 8) + (newBlue << 16);
    }

    public static final int absValue(int val) {
        if (val < 0) return -val;
        return val;
    }

    public static final int nextRandom() {
        // The generator is created on first use.
        if (random == null) random = new Random();
        return absValue(random.nextInt());
    }

    // Integer hash noise, always non-negative
    public static final int noise(int seed) {
        int n;
        // Arithmetic wraps on overflow. The mask clears the sign bit, so the result is never
        // negative; noise(0) is 1376312589.
        return (n = seed << 13 ^ seed) * (n * n * 15731 + 789221) + 1376312589 & 0x7fffffff;
    }

    public static final void resetGame() {
        menuReady = false;
        enabled = false;
        resumed = false;
        cameraDepth = 0;
        gameMode = 1;
        stage = 0;
        byteBuf = new byte[6];
        levelTargets = new int[6];
        bestTimes = new int[6];
        itemY = new int[6];
        heights = new int[6];
        frames = new MenuItem[6];
        for (int i = 0; i < 6; i++) {
            frames[i] = new MenuItem();
        }

        // -1 marks that no stage is waiting to be dispatched by nextStage.
        bgOffset = -1;

        initSinTable();
        fuelLevel = -1;
        bestDistance = -1;
        scrollIndex = 0;
        initScreens();
        loadSpriteSheet(7);
        enabled = true;
    }

    public static final void startLevel() {
        elapsedMs = 0;
        bonusAwarded = false;
        loadSpriteSheet(8);
        playSound(1);
        playMusic(3);
        elapsed = 0;
        if (!resumed) {
            loadScores(0);
            recordAtStart = configValues[0];
            if (gameMode != 3) {
                pauseGame();
            }
            skipSave = false;

            if (gameMode != 3) {
                playerCount = playerCount;
                int startY = 0;
                int endY = 255;
                if (cameraDepth == 0) {
                    startY = 85;
                    endY = 130;
                }
                if (cameraDepth == 1) {
                    startY = 125;
                    endY = 190;
                }
                if (cameraDepth == 2) {
                    startY = 185;
                    endY = 221;
                }
                if (cameraDepth == 3) {
                    startY = 230;
                    endY = 230;
                }
                int ystep = (endY - startY);
                for (int i = 0; i < 6; i++) {
                    frames[i].playerName = playerNames[i];
                    frames[i].points = 0;
                    frames[i].pending = 0;
                    frames[i].bestValue = 0;
                    frames[i].cpu = false;
                    levelTargets[i] = 0;
                    bestTimes[i] = 0;
                    itemY[i] = 0;
                    // Human slots keep their previous lanePos; only CPU slots get a new one.
                    if (i < playerCount) continue;
                    frames[i].cpu = true;
                    // Spreads CPU lanes across the depth band. Slot i gets its sixth of the band
                    // plus a random 0..ystep/6. Depth 0 gives ystep 45, so slot 5 lands on
                    // 122..129. Depth 3 gives ystep 0, so every lane is 230.
                    frames[i].lanePos = startY + i * ystep / 6 + nextRandom() % (ystep / 6 + 1);
                }
                // shuffle the computer opponents' lane values
                if (playerCount < 5) {
                    for (int i = 5; i > playerCount; i--) {
                        // j is drawn from playerCount..i−1, so a slot is always swapped with a
                        // different, lower CPU slot. Human slots are never touched.
                        int j = playerCount + nextRandom() % (i - playerCount);
                        int t4 = frames[j].lanePos;
                        frames[j].lanePos = frames[i].lanePos;
                        frames[i].lanePos = t4;
                    }
                }
            } else {
                playerCount = 1;
                frames[0].playerName = "Playman";
                frames[0].rank = 15;
            }

            nextStage();
            setState(1);

        } else {
            nextStage();
            if (gameMode2 == 5) advancePhase();
            else updateScreenState();
        }
        roundFinished = false;
        resumed = false;
        System.gc();
    }

    public static final void updateSoundState() {

        if (gameMode != 3) {
            if (stage == 4 && gameMode2 >= 7 && gameMode2 != 13 && gameMode2 != 14) {
                pauseGame();
                menuData[413] = 2;
                setAvailability(24, 3, 0);
                setAvailability(25, 3, 0);
            } else {
                menuData[413] = 0;
                setAvailability(24, 3, 1);
                setAvailability(25, 3, 1);
            }
        }

        roundFinished = true;
    }

    public static final void showTitle() {
        clearAll(8);
        stopSound(1);
        stopMusic(3);
        gameMode2 = -1;
        resumed = false;
    }

    public static final void handleKey(int k) {

        boolean keyFire = keyPressed(k, 262153);
        boolean keySelect = keyPressed(k, 43);

        boolean keyConfirm = keyPressed(k, 262153);

        if (gameMode == 3 && gameMode2 >= 3 && gameMode2 != 5) {
            // && binds tighter than ||, so key 44 triggers this in any of these states, and key
            // 196612 only in state 6.
            if (gameMode2 == 6 && keyPressed(k, 196612) || keyPressed(k, 44)) {
                startScreen(stage, true);
                setState(3);
                return;
            }
            if (keySelect) {
                if (gameMode2 == 6) {
                    updateSoundState();
                } else {
                    hideSelection();
                }
                refreshView();
                return;
            }
        }

        if (keySelect) {
            hideSelection();
            refreshView();
            return;
        }

        if (gameMode2 == 4) {
            drawScene(k);
            return;
        }
        switch (gameMode2) {
            case 1:
            case 2:
                break;
            case 3:
                if (stage != 1 && keyFire) {
                    drawTitle(labels[85]);
                }
                break;
            case 5:
                if (gameMode == 3) {
                    setState(6);
                } else {
                    advancePhase();
                }
                return;
            case 7:
            case 8:
            case 9:
            case 10:
            case 13:
                if (keyConfirm) {
                    advanceState();
                }
                return;
            case 11:
                if (keyConfirm) {
                    if (bonusAwarded) setState(15);
                    else roundFinished = true;
                }
                return;
            case 12:
                if (keyConfirm) {
                    setState(11);
                }
                return;
            case 14:
                if (keyConfirm) {
                    advanceState();
                }
                return;
            // Falls through to the default return, so the shared fire and cursor handling after
            // the switch is reached only from states 1, 2 and 3.
            case 15:
                if (keyConfirm) roundFinished = true;
                if (keyPressed(k, 131096)) {
                    moveCursor(4);
                    return;
                }
                if (keyPressed(k, 131098)) {
                    moveCursor(2);
                }
            default:
                return;
        }
        if (keyFire) {
            advanceState();
        } else if (keyPressed(k, 131096)) {
            moveCursor(4);
        } else if (keyPressed(k, 131098)) {
            moveCursor(2);
        }
    }

    public static final boolean tick() {
        // Once the round is finished the game stops advancing, and pauseGame is called on every
        // call while the condition holds.
        if (roundFinished) {
            if (gameMode == 2 && gameMode2 >= 7) {
                pauseGame();
            }
            return false;
        }
        frameDelta2 = frameDelta;
        // Caps one frame's advance at 175 ms, so a long stall cannot jump the clocks forward.
        if (frameDelta2 > 175) frameDelta2 = 175;
        elapsed += frameDelta2;
        elapsedMs += frameDelta2;
        if (gameMode2 == 4 || gameMode2 == 14) updateAndDispatch(stage);

        updated = true;
        return true;
    }

    public static final void render2() {

        // Both labels reset to -1 each frame and are then set by state. Later assignments override
        // earlier ones; state 5 ends with 57, not 72.
        bestDistance = -1;
        fuelLevel = -1;

        if (gameMode2 == 1) {
            drawStageMenu();

            bestDistance = 57;
            fuelLevel = 60;
        }
        if (gameMode2 == 15) {
            updateStatusText();

            bestDistance = 57;
            fuelLevel = 60;
        }
        if (gameMode2 == 2) {
            drawVariantList();
            bestDistance = 57;
            fuelLevel = 60;
        }

        if ((gameMode2 >= 3 && gameMode2 <= 6) || gameMode2 == 14) {
            dispatchCommand(stage);

            if (gameMode2 == 3) {
                showGamePanel();
            }
            if (gameMode2 == 5) {
                drawSelectedItem();
            }

            if (gameMode == 3 && gameMode2 != 4) bestDistance = 72;
            if (gameMode2 == 5 || gameMode2 == 12) bestDistance = 57;
            if (gameMode2 == 6) {
                bestDistance = 66;
                fuelLevel = 63;
            }
            if (gameMode2 == 14) bestDistance = 74;
        }

        if (gameMode2 == 13) {
            showCurrentPanel();

            bestDistance = 57;
            fuelLevel = 60;
        }
        if ((gameMode2 >= 7 && gameMode2 <= 10) || gameMode2 == 11) {
            paintList();
            if (fullScreen) {
                bestDistance = 57;
                fuelLevel = 60;
            } else {
                fuelLevel = 68;
            }
        }
        if (gameMode2 == 12) {
            drawStatusBanner();

            bestDistance = 57;
        }

        if (gameMode2 == 2 || gameMode2 == 1 || gameMode2 == 15) {
            boolean hasPrev = false;
            if (barWidth > 0) hasPrev = true;
            boolean hasNext = false;
            if (barWidth < maxScroll) hasNext = true;

            drawScrollArrows(hasPrev, hasNext);
        }

        if ((gameMode2 >= 3 && gameMode2 < 6) || gameMode2 == 14) {
            drawSpriteWithAnchor(203, 236, 320, 40, 0);
        }

        drawItemLabels(bestDistance, fuelLevel);
    }

    public static final void setState(int m) {
        // Scores are merged and the order is sorted before the record and unlock steps below,
        // which read byteBuf and bestValue.
        if (m == 7 || m == 13 || m == 9 || m == 11 || m == 12) {
            if (m == 7 || m == 13) {
                applyPendingScores();
                sortSlots(1);
            } else {
                if (m == 9) {
                    for (int i = 0; i < 6; i++) {
                        // Stage results are folded into the running points here, before sorting by
                        // points.
                        frames[i].points += frames[i].pending;
                        frames[i].pending = 0;
                    }
                }
                sortSlots(2);
            }
        }

        if (m == 7) {
            for (int i = 0; i < playerCount; i++) heights[i] = -1;
            int i2 = 0;
            for (int i = 0; i < playerCount; i++) {
                if (frames[i].bestValue != 0) {
                    heights[i] = -1;
                    // Packs rank into the top byte and pending into the low 24 bits. pending must
                    // stay below 2^24 or it spills into the rank.
                    int r = (frames[i].rank << 24) + frames[i].pending;
                    int j = insertScore(stage, frames[i].playerName, frames[i].bestValue, r, 0, null);
                    if (j != -1) {
                        newRecord = true;
                        // heights is filled in insertion order. Each new entry at row j pushes
                        // earlier entries at row j or below down one row, so stored rows stay
                        // correct after later inserts.
                        heights[i2] = j;
                        for (int i3 = 0; i3 < i2; i3++)
                            if (heights[i3] >= j) heights[i3]++;
                        i2++;
                    }
                }
            }
        }

        if (m == 1) {
            newRecord = false;
            loadScores(stage);
            bestScore = configValues[0];
        }

        if (m >= 7 && m <= 10) updateMenu();
        scrollIndex = 0;

        if (m == 12) {
            sortSlots(2);
            // The bonus needs at least one CPU slot and a human leader. It raises the unlock level
            // only when the chosen depth equals the current unlock level or is 3, capped at 3.
            if (playerCount < 6 && !frames[byteBuf[0]].cpu) {
                if (cameraDepth == byteLookup[4] || cameraDepth == 3) {
                    if (byteLookup[4] < 3) byteLookup[4]++;
                    if (byteLookup[4] > 0) {
                        menuData[541] = 0;
                    }
                    if (byteLookup[4] > 1) {
                        menuData[545] = 0;
                    }
                    if (byteLookup[4] > 2) {
                        menuData[549] = 0;
                    }
                    bonusAwarded = true;
                }
            }
            loadLevel();
            playSoundEffect(4, 180, 1);
        }

        elapsedMs = 0;
        gameMode2 = m;
        refreshView();

        updateScreenState();
        // The screen state is set before saving, so the save holds the new state. State 11 pauses
        // instead, and skipSave suppresses the save.
        if (m == 11) {
            pauseGame();
        } else if (!skipSave) {
            saveGame();
        }
    }

    public static final void advanceState() {
        switch (gameMode2) {
            case 1:
                // byteLookup[12..] holds one flag per stage, indexed from stage 1. The first visit
                // marks it and goes to state 2; mode 3 always goes to state 2 and never marks it.
                if (gameMode == 3 || byteLookup[12 + (stage - 1)] == 0) {
                    if (gameMode != 3) {
                        byteLookup[12 + (stage - 1)] = 1;
                    }
                    prepareLevel();
                    setState(2);
                } else {
                    setState(3);
                }
                return;
            case 7:
                if (stage == 4) {
                    pauseGame();
                    skipSave = true;
                }
                if (newRecord) {
                    if (gameMode == 2) setState(8);
                    else if (gameMode == 1) setState(9);
                    else roundFinished = true;
                } else if (gameMode == 1) setState(9);
                else {
                    roundFinished = true;
                }
                return;
            case 8:
                if (gameMode == 1) setState(9);
                else {
                    roundFinished = true;
                    pauseGame();
                }
                return;
            case 9:
                if (stage == 4) {
                    int j = 0;
                    for (int i = 0; i < playerCount; i++) {
                        heights[i] = -1;
                        int k = insertScore(0, frames[i].playerName, frames[i].points, frames[i].rank << 24, 0, null);
                        if (k != -1) {
                            heights[j] = k;
                            for (int i2 = 0; i2 < j; i2++)
                                if (heights[i2] >= k) heights[i2]++;
                            j++;
                        }
                    }
                    if (j > 0) {
                        setState(10);
                    } else {
                        sortSlots(2);
                        int mainScreen = 11;
                        // If any of the top three slots is human, state 12 follows; otherwise
                        // state 11.
                        for (int i = 0; i < 3; i++) {
                            if (!frames[byteBuf[i]].cpu)
                                mainScreen = 12;
                        }
                        setState(mainScreen);
                    }

                } else {
                    nextStage();
                    setState(1);
                }
                return;
            case 10: {
                sortSlots(2);
                int mainScreen = 11;
                for (int i = 0; i < 3; i++) {
                    if (!frames[byteBuf[i]].cpu)
                        mainScreen = 12;
                }
                setState(mainScreen);
                return;
            }
            case 12:
                unloadLevel2();
                setState(11);
                pauseGame();
                return;
            case 13:
                setState(3);
                return;
            case 14:
                setState(13);
                return;
        }
        // States without a case above simply step to the next number.
        setState(1 + (gameMode2));
    }

    public static final void applyPendingScores() {
        if (gameMode == 3) {
            return;
        }
        for (int i = 0; i < 6; i++) {
            // bestTimes of 0 means no result in lower-is-better mode. The buffers are cleared on
            // every call, so a queued result is applied at most once.
            if ((!lowerIsBetter && bestTimes[i] > frames[i].bestValue) || (lowerIsBetter && bestTimes[i] < frames[i].bestValue && bestTimes[i] != 0)) {
                frames[i].bestValue = bestTimes[i];
                frames[i].pending = itemY[i];
            }
            bestTimes[i] = 0;
            itemY[i] = 0;
        }
    }

    public static final void queueScore(int time, int jump) {
        // Clamped so the packed record value in setState never gets a negative low part.
        if (jump < 0) jump = 0;
        // Only the slot at currentLevel is written; a second call before applyPendingScores
        // overwrites the first.
        bestTimes[currentLevel] = time;
        itemY[currentLevel] = jump;
    }

    public static final void pauseGame() {
        menuData[413] = 2;
        setAvailability(24, 3, 0);
        setAvailability(25, 3, 0);
        unlockEntry("brokk");
        resumed = false;
    }

    public static final void nextStage() {
        // The previous stage's bgOffset is dispatched exactly once, then cleared to -1.
        if (!resumed && bgOffset != -1) {
            dispatchMenuAction(bgOffset);
            bgOffset = -1;
        }
        stage++;
        // In mode 1 the run ends after stage 4; stage 5 sets up nothing.
        if (gameMode == 1 && stage == 5) return;
        // A resumed game keeps its attempt count and round results.
        if (!resumed) {
            currentLevel = 0;
            attemptCount = 0;
            for (int i = 0; i < 6; i++) {
                frames[i].pending = 0;
                frames[i].bestValue = 0;
                levelTargets[i] = 0;
                bestTimes[i] = 0;
                itemY[i] = 0;
            }
        }

        lowerIsBetter = false;
        dispatchIntroAction(stage);
        startScreen(stage, attemptCount == 0);
        bgOffset = stage;
    }

    public static final void saveProgress() {
        clearFadeStart();
        lastStage = 0;
        if (findSave("brokk") != null) {
            menuData[413] = 0;
            setAvailability(24, 3, 1);
            setAvailability(25, 3, 1);
        }
        if (byteLookup[4] > 0) {
            menuData[541] = 0;
        }
        if (byteLookup[4] > 1) {
            menuData[545] = 0;
        }
        if (byteLookup[4] > 2) {
            menuData[549] = 0;
        }
        menuReady = true;
    }

    public static final void updateMenuSelection(int item) {
        // gameMode is 1-based while the cursor is 0-based.
        if (item == 11) cursorIndex = gameMode - 1;
        if (item == 10) cursorIndex = cameraDepth;
        if (item == 14) cursorIndex = lastStage;
        if (fullScreen) menuData[441] = 2;
        else menuData[441] = 0;
    }

    public static final void onCommand(int command) {
        if (command == 7) {
            pauseGame();
            resetAllTables();
            menuData[541] = 1;
            menuData[545] = 1;
            menuData[549] = 2;
            byteLookup[4] = 0;
            cameraDepth = 0;

            prepareLevel();
            return;
        }
        if (command == 12) {
            gameOver2 = true;
            updateSoundState();
            return;
        }
        if (command == 0) {
            loadGame();
            resumed = true;
            gameOver2 = true;
            return;
        }

        // Commands 7, 12 and 0 are handled before the current menu is checked. Any other command
        // is routed by actionCodes[bufferB].
        if (actionCodes[bufferB] == 10) {
            cameraDepth = cursorIndex;
            int i = 0;
            if (gameMode == 1) i = 1;
            pushMenu(14 - i);
            return;
        }
        if (command == 27) {
            // Resets stage so the next nextStage starts from stage 1.
            if (gameMode == 1) stage = 0;
            gameOver2 = true;
            return;
        }
        if (command == 29) {
            pushMenu(17);
            return;
        }
        if (actionCodes[bufferB] == 14) {
            stage = cursorIndex;
            lastStage = stage;
            if (gameMode == 3) {
                cameraDepth = 0;
                gameOver2 = true;
            } else pushMenu(13);
        }

        if (actionCodes[bufferB] == 11) {
            switch (command) {
                case 24:
                    gameMode = 1;
                    pushMenu(10);
                    break;
                case 25:
                    gameMode = 2;

                    pushMenu(10);
                    break;
                case 26:
                    gameMode = 3;
                    cameraDepth = 0;
                    pushMenu(14);
                    break;
            }
            return;
        }
    }

    public static final void onAlarm(int i) {
        if (i == 12) {

            bonusTimer = 0;
            updateMenu();
        }
        if (i == 17) {
            initMenu();
        }
        if (i == 18) {
            startCredits();
        }
    }

    public static final void onTimer(int i) {
        if (i == 12) {
            paintList();
            drawItemLabels(-1, 68);
        }
        if (i == 17) drawMenu();
        if (i == 18) updateCredits();
    }

    public static final void onPlayerEvent(int i, int k) {
        if (k == 12) handleMenuKey(i);
        if (k == 17) handleMenuInput(i);
        if (k == 18 && keyPressed(i, 43)) {
            activateMenuItem(13, 1);
            refreshView();
        }
    }

    public static final String titleFor(int form) {
        if (form == 24 || form == 25) {

            return labels[20];
        } else if (form == 7) {

            return labels[21];
        }
        return null;
    }

    // Formats a distance with two decimals, or as a whole value when divided by ten
    public static final String formatNumber(int n, boolean b) {
        if (b) n = (n / 10);

        String s = "";
        // Starting at 1000 forces at least three digits, so values under 100 keep a leading "0.".
        int p = 1000;
        while (p <= n) p *= 10;
        while (p > 1) {
            if (p == 100) s += ".";

            int i = n / (p / 10) % 10;
            s += i;
            p /= 10;
        }
        if (!b) {
            s += 'm';
        }
        return s;
    }

    // Insertion sort of the player order: type 1 by best value, type 2 by points
    public static final void sortSlots(int type) {
        for (int i = 0; i < 6; i++) {
            // Each pass appends slot i and swaps it toward the front while it ranks at or above
            // the entry before it. byteBuf ends as slot numbers, best first, and byteBuf[0] is the
            // leader.
            byteBuf[i] = (byte) i;
            // Type 1 moves a nonzero bestValue ahead of any lower or equal value, and anything
            // ahead of a zero, so slots with no result end last. Type 2 orders by descending
            // points. Equal values also move ahead, so ties end with the higher slot number first.
            for (int j = i; j > 0
                    && (type != 1 || frames[byteBuf[j - 1]].bestValue <= frames[i].bestValue && frames[i].bestValue != 0
                            || frames[byteBuf[j - 1]].bestValue == 0)
                    && (type != 2 || frames[byteBuf[j - 1]].points <= frames[i].points); j--) {
                byte t4 = byteBuf[j - 1];
                byteBuf[j - 1] = byteBuf[j];
                byteBuf[j] = t4;
            }
        }
    }

    // Builds a cosine table by recurrence, then stores it shifted by 270 degrees as a sine table
    public static final void initSinTable() {
        int[] intTable = null;
        // Built once; later calls keep the existing table.
        if (sinTable != null) return;
        if (intTable == null) {
            long tt1 = 1073741824;
            long tt4 = 1073578287;
            long tt3;
            int it2 = 14;
            int tt2 = 2147156574;
            intTable = new int[360];
            // Values are kept at 2^30 scale for precision and stored shifted right by 14, which
            // gives a 65536 scale: 1073741824 >> 14 = 65536 for cos 0°.
            intTable[0] = (int) (tt1 >> it2);
            intTable[1] = (int) (tt4 >> it2);
            for (int i4 = 2; i4 < 90; i4++) {
                // Recurrence cos(n+1) = 2·cos(1°)·cos(n) − cos(n−1) in 2^30 fixed point. tt2 is
                // 2·cos(1°) at that scale, so the product is shifted back by 30. Long math keeps
                // the product, near 2^61, from overflowing.
                tt3 = ((tt4 * tt2) >> 30) - tt1;
                intTable[i4] = (int) (tt3 >> it2);
                tt1 = tt4;
                tt4 = tt3;
            }
            // The recurrence stops at 89, so the 90° entry is set to an exact zero here.
            intTable[90] = 65536 - 65536;
            // The second quadrant mirrors the first with the sign flipped: cos(90+k) = −cos(90−k).
            for (int i4 = 89; i4 > 0; i4--)
                intTable[i4 + 90] = -intTable[90 - i4];
            intTable[180] = -65536;
            // The lower half mirrors the upper around 180: cos(180+k) = cos(180−k), so index 359
            // takes the 1° value.
            for (int i4 = 179; i4 > 0; i4--)
                intTable[i4 + 180] = intTable[180 - i4];
        }
        sinTable = new short[360];
        for (int i = 0; i < 360; i += 1)
            sinTable[i] = (short) (intTable[(i + 270) % 360] >> 2);
    }
}
