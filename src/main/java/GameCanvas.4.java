import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {

    public static short[][] angleTables;
    public static boolean paused = false;
    public static short[][] tileData = new short[142][];
    public static boolean[] flagTable;
    public static Font smallFont = Font.getFont(64, 1, 8);
    public static Font largeFont = Font.getFont(64, 0, 16);
    public static int focusIndex = -1;
    public static Graphics backBuffer = null;
    public static int clipX = 0;
    public static int brightness2 = 128;
    public static int frameTick;
    public static int frameTime;
    public static boolean busy;
    public static byte[] saveData;
    public static short[] dataTable;
    public static int[] cellValues;
    public static boolean dirty;
    public static boolean active = true;
    public static long lastSaveTime = 0L;
    public static String[] strings = new String[98];
    public static byte[] byteBuffer2 = new byte[20];
    public static int inputCount = 0;
    public static Graphics graphics;
    public static boolean busy2 = false;
    public static boolean frameReady;
    public static ByteArrayOutputStream byteOut;
    public static boolean compactMode;
    public static boolean ready;
    public static boolean exitRequested;
    public static boolean dirty3;
    public static int[] cooldowns = new int[6];
    public static int[] menuStates = new int[6];
    public static int[] slotValues = new int[8];
    public static int currentMenu;
    public static int cursor;
    public static int lastScreen;
    public static int delay;
    public static int cursorY;
    public static String[] playerNames;
    public static int lastCharKey;
    public static byte mode;
    public static int scrollOffset;
    public static int choice;
    public static int playerCount;
    public static int[] heights;
    public static int lineHeight;
    public static int maxPages;
    public static int actionCount;
    public static int maxLineWidth;
    public static int barWidth;
    public static int columnWidth;
    public static int elapsedSec;
    public static boolean easyMode;
    public static int accumulated;
    public static int frameDelta;
    public static int screenState;
    public static int difficulty2;
    public static int angleOffset;
    public static Stage[] animations;
    public static byte[] packedData;
    public static int[] lastBlock;
    public static int[] minHeights;
    public static int[] itemOffsets;
    public static int[] activeSlots;
    public static int frameIndex;
    public static int cursorFrame;
    public static int pendingAction;
    public static boolean showHelp;
    public static int roundScore;
    public static int gemCount;
    public static int cleared;
    public static boolean hasScore;
    public static int bestScore2;
    public static boolean hitFlag;
    public static int lastSelection;
    public static boolean fading;
    public static boolean dirty2;
    public static int difficulty;
    public static int currentIndex;
    public static int bonusTimer;
    public static int pageNumber;
    public static boolean isTutorialMode;
    public static int bonus;
    public static short[] sinTable;
    public static int[] activeTable;
    public static int activeCount;
    public static boolean aimed;
    public static int fontSize;
    public static int accel;
    public static int cursorRow;
    public static int[] cursorHistory;
    public static int cooldownTicks;
    public static int cooldownStart;
    public static int cursorRow2;
    public static int lastRandom;
    public static int bossCount;
    public static int dashTime;
    public static int horizonPixel;
    public static int cursorX2;
    public static int ditchCount;

    /** Per-player state kept across the rounds of a game. */
    public static final class Stage {
        public int score;
        public int type;
        public int totalScore;
        public int pendingScore;
        public boolean isBot;
        public String name;
        public int startPos;
    }

    public static final void initGame2() {
        isTutorialMode = false;
        easyMode = false;
        angleOffset = 0;
        difficulty2 = 1;
        difficulty = 0;
        packedData = new byte[6];
        lastBlock = new int[6];
        minHeights = new int[6];
        itemOffsets = new int[6];
        activeSlots = new int[6];
        animations = new Stage[6];
        for (int i = 0; i < 6; i++)
            animations[i] = new Stage();

        pageNumber = -1;
        initSinTable();
        cursorFrame = -1;
        frameIndex = -1;
        pendingAction = 0;
        resetLastTime();
        loadTileGroup(7);
    }

    public static final void startLevel() {
        roundScore = 0;
        dirty2 = false;
        loadTileGroup(8);
        loadSoundGroup(1);
        loadStringGroup(3);
        accumulated = 0;
        if (!easyMode) {
            loadRecords(0);
            lastSelection = heights[0];
            // Outside difficulty2 3, starting a new game deletes the saved game.
            if (difficulty2 != 3)
                resetSave();
            hasScore = false;
            if (difficulty2 != 3) {
                playerCount = playerCount;
                int low = 0, high = 255;
                // Each angleOffset picks a start position range; any other value keeps 0 to 255.
                if (angleOffset == 0) {
                    low = 85;
                    high = 130;
                }
                if (angleOffset == 1) {
                    low = 125;
                    high = 190;
                }
                if (angleOffset == 2) {
                    low = 185;
                    high = 221;
                }
                if (angleOffset == 3) {
                    low = 230;
                    high = 230;
                }
                int range = high - low;
                for (int i = 0; i < 6; i++) {
                    animations[i].name = playerNames[i];
                    animations[i].totalScore = 0;
                    animations[i].pendingScore = 0;
                    animations[i].score = 0;
                    animations[i].isBot = false;
                    lastBlock[i] = 0;
                    minHeights[i] = 0;
                    itemOffsets[i] = 0;
                    if (i >= playerCount) {
                        animations[i].isBot = true;
                        // Each bot draws from its own sixth of the range plus up to range/6. With
                        // angleOffset 0 the range is 85 to 130, so bot 3 gets 85 + 22 plus 0 to 7.
                        // With angleOffset 3 the range is zero and every bot starts at 230.
                        animations[i].startPos = (low + i * range / 6) + nextPositiveRandom() % (range / 6 + 1);
                    }
                }
                // Shuffle the start positions of the computer players
                if (playerCount < 5) {
                    // Each bot slot swaps with a random earlier bot slot, so slots below
                    // playerCount keep their values.
                    for (int i = 5; i > playerCount; i--) {
                        int j = playerCount + nextPositiveRandom() % (i - playerCount);
                        int temp = animations[j].startPos;
                        animations[j].startPos = animations[i].startPos;
                        animations[i].startPos = temp;
                    }

                }
            } else {
                playerCount = 1;
                animations[0].name = "Playman";
                animations[0].type = 15;
            }
            nextRound();
            changeScreen(1);
        } else {
            // With easyMode set the player setup is kept and only the round advances; screen 5
            // then resumes through advanceItem and any other screen is redrawn.
            nextRound();
            if (screenState == 5)
                advanceItem();
            else
                drawStateScreen();
        }
        showHelp = false;
        easyMode = false;
        System.gc();
    }

    public static final void showHint() {
        if (difficulty2 != 3) {
            // dataTable[209] and items 25 and 26 are always set as a pair, here, in resetSave and
            // in loadSave.
            if (difficulty == 4 && screenState >= 7 && screenState != 13 && screenState != 14) {
                resetSave();
                dataTable[209] = 2;
                setMenuItemData(25, 3, 0);
                setMenuItemData(26, 3, 0);
            } else {
                dataTable[209] = 0;
                setMenuItemData(25, 3, 1);
                setMenuItemData(26, 3, 1);
            }
        }
        showHelp = true;
    }

    public static final void resetState2() {
        // Releases the groups that startLevel loads.
        unloadTileGroup(8);
        unloadSoundGroup(1);
        clearStringGroup(3);
        screenState = -1;
        easyMode = false;
    }

    public static final void handleKey3(int key) {
        boolean fire = keyMatches(key, 327690);
        boolean cancel = keyMatches(key, 13);
        boolean confirm = keyMatches(key, 327690);
        if (difficulty2 == 3 && screenState >= 3 && screenState != 5) {
            // Reads as (screen 6 and key 262148) or key 14. Either one reruns the round's
            // secondary dispatch and returns to screen 3.
            if (screenState == 6 && keyMatches(key, 262148) || keyMatches(key, 14)) {
                dispatchSecondary(difficulty, true);
                changeScreen(3);
                return;
            }
            if (cancel) {
                // On screen 6, cancel shows the hint instead of closing the dialog.
                if (screenState == 6)
                    showHint();
                else
                    closeDialog();
                resetInputState();
                return;
            }
        }
        if (cancel) {
            closeDialog();
            resetInputState();
            return;
        }

        if (screenState == 4)
            dispatchByScreenMode(key);
        else {
            switch (screenState) {
                default:
                    break;

                case 3:
                    // Fire on screen 3 shows the message and then, by falling through, also
                    // advances.
                    if (difficulty != 1 && fire)
                        drawMessage(strings[87]);
                    // falls through
                case 1:
                case 2:
                    if (fire)
                        advanceScreen();
                    else if (keyMatches(key, 131098))
                        scrollPage(4);
                    else if (keyMatches(key, 131100))
                        scrollPage(2);
                    break;

                case 7:
                case 8:
                case 9:
                case 10:
                case 13:
                    if (confirm)
                        advanceScreen();
                    break;

                case 5:
                    if (difficulty2 == 3)
                        changeScreen(6);
                    else
                        advanceItem();
                    break;

                case 11:
                    if (confirm)
                        if (dirty2)
                            changeScreen(15);
                        else
                            showHelp = true;
                    break;

                case 12:
                    if (confirm)
                        changeScreen(11);
                    break;

                case 14:
                    if (confirm)
                        advanceScreen();
                    break;

                case 15:
                    // Any key on screen 15 sets showHelp.
                    showHelp = true;
                    if (keyMatches(key, 131098))
                        scrollPage(4);
                    else if (keyMatches(key, 131100))
                        scrollPage(2);
                    break;
            }
        }
    }

    public static final boolean updateFrame2() {
        // While showHelp is set no time passes and false is returned.
        if (showHelp) {
            if (difficulty2 == 2 && screenState >= 7)
                resetSave();
            return false;
        }
        frameDelta = frameTime;
        // One frame counts for at most 175, so a stall adds at most 175 to accumulated and
        // roundScore.
        if (frameDelta > 175)
            frameDelta = 175;
        accumulated += frameDelta;
        roundScore += frameDelta;
        if (screenState == 4 || screenState == 14)
            dispatchStage(difficulty);
        ready = true;
        return true;
    }

    public static final void updateSoftKeys() {
        // Both soft key frames start at -1, and later checks overwrite earlier ones, so the order
        // of these blocks decides the labels.
        frameIndex = -1;
        cursorFrame = -1;
        if (screenState == 1) {
            showSettingsScreen();
            frameIndex = 59;
            cursorFrame = 62;
        }
        if (screenState == 15) {
            showSummaryScreen();
            frameIndex = 59;
            cursorFrame = 62;
        }
        if (screenState == 2) {
            showResultScreen();
            frameIndex = 59;
            cursorFrame = 62;
        }
        if (screenState >= 3 && screenState <= 6 || screenState == 14) {
            dispatchSelection(difficulty);
            if (screenState == 3)
                redrawSelectionBox();
            if (screenState == 5)
                drawItemRow();
            if (difficulty2 == 3 && screenState != 4)
                frameIndex = 74;
            if (screenState == 5 || screenState == 12)
                frameIndex = 59;
            if (screenState == 6) {
                frameIndex = 68;
                cursorFrame = 65;
            }
            if (screenState == 14)
                frameIndex = 76;
        }
        if (screenState == 13) {
            openMainMenu();
            frameIndex = 59;
            cursorFrame = 62;
        }
        if (screenState >= 7 && screenState <= 10 || screenState == 11) {
            drawMenu();
            if (compactMode) {
                frameIndex = 59;
                cursorFrame = 62;
            } else {
                cursorFrame = 70;
            }
        }
        if (screenState == 12) {
            resetAccel();
            frameIndex = 59;
        }
        if (screenState == 2 || screenState == 1 || screenState == 15) {
            boolean hasPrev = false;
            if (barWidth > 0)
                hasPrev = true;
            boolean hasNext = false;
            if (barWidth < maxPages)
                hasNext = true;
            drawArrows(hasPrev, hasNext);
        }
        if (screenState >= 3 && screenState < 6 || screenState == 14)
            drawTile(135, 125, 128, 40, 0);
        drawSoftKeys(frameIndex, cursorFrame);
    }

    public static final void changeScreen(int screen) {
        System.gc();
        // Screens 7 and 13 first apply queued scores and rank by round score. Screens 9, 11 and 12
        // rank by total, and 9 first folds each pendingScore into totalScore.
        if (screen == 7 || screen == 13 || screen == 9 || screen == 11 || screen == 12) {
            if (screen != 7 && screen != 13) {
                if (screen == 9) {
                    for (int i = 0; i < 6; i++) {
                        animations[i].totalScore += animations[i].pendingScore;
                        animations[i].pendingScore = 0;
                    }

                }
                sortPlayers(2);
            } else {
                applyPendingScores();
                sortPlayers(1);
            }
        }
        if (screen == 7) {
            for (int i = 0; i < playerCount; i++)
                activeSlots[i] = -1;

            int i = 0;
            for (int j = 0; j < playerCount; j++)
                if (animations[j].score != 0) {
                    activeSlots[j] = -1;
                    // The type goes in the top byte and pendingScore below it, so type 15 with 300
                    // gives (15 << 24) + 300. pendingScore must stay below 2^24.
                    int val = (animations[j].type << 24) + animations[j].pendingScore;
                    int slot;
                    if ((slot = insertScore(difficulty, animations[j].name, animations[j].score, val, 0, null)) != -1) {
                        hitFlag = true;
                        activeSlots[i] = slot;
                        // An insert at slot moves every earlier recorded slot at that index or
                        // later down by one, so activeSlots keeps pointing at every row added in
                        // this pass.
                        for (int k = 0; k < i; k++)
                            if (activeSlots[k] >= slot)
                                activeSlots[k]++;

                        i++;
                    }
                }
        }
        if (screen == 1) {
            hitFlag = false;
            loadRecords(difficulty);
            bestScore2 = heights[0];
        }
        if (screen >= 7 && screen <= 10)
            refreshMenu2();
        pendingAction = 0;
        if (screen == 12) {
            sortPlayers(2);
            // Progress advances only when fewer than six players are human and the leader after
            // the key-2 sort is human. It also requires play at the saved level or at angleOffset
            // 3.
            if (playerCount < 6 && !animations[packedData[0]].isBot) {
                if (angleOffset == saveData[4] || angleOffset == 3) {
                    // saveData[4] stays within 0 to 3. Each level clears the same dataTable
                    // entries as loadSave, so both places must stay in step.
                    if (saveData[4] < 3)
                        saveData[4]++;
                    if (saveData[4] > 0)
                        dataTable[337] = 0;
                    if (saveData[4] > 1)
                        dataTable[341] = 0;
                    if (saveData[4] > 2)
                        dataTable[345] = 0;
                    // dirty2 makes confirm on screen 11 go to screen 15.
                    dirty2 = true;
                }
            }
            loadAssets();
            playSound(4, 180, 1);
        }
        roundScore = 0;
        // screenState changes before the input reset and drawing, which read it.
        screenState = screen;
        resetInputState();
        drawStateScreen();
        // Screen 11 deletes the save and returns, so it is never saved.
        if (screen == 11) {
            resetSave();
            return;
        }
        // hasScore blocks saving after the final round has deleted the save on screen 7.
        if (!hasScore)
            saveGame();
    }

    public static final void advanceScreen() {
        switch (screenState) {
            default:
                changeScreen(screenState + 1);
                break;

            case 12:
                unloadAssets();
                changeScreen(11);
                resetSave();
                break;

            case 1:
                // difficulty is 1 to 4 here, so this reads flags 12 to 15. A round already seen
                // skips screen 2 and goes to 3.
                if (difficulty2 != 3 && saveData[12 + difficulty - 1] != 0) {
                    changeScreen(3);
                    break;
                }
                if (difficulty2 != 3)
                    saveData[12 + difficulty - 1] = 1;
                saveRecordOptions();
                changeScreen(2);
                break;

            case 13:
                changeScreen(3);
                break;

            case 9:
                // After the last round the totals go into table 0. Any new row leads to screen 10;
                // otherwise this follows the same path as case 10.
                if (difficulty == 4) {
                    int found = 0;
                    for (int idx = 0; idx < playerCount; idx++) {
                        activeSlots[idx] = -1;
                        int slot;
                        if ((slot = insertScore(0, animations[idx].name, animations[idx].totalScore, animations[idx].type << 24, 0, null)) != -1) {
                            activeSlots[found] = slot;
                            for (int k = 0; k < found; k++)
                                if (activeSlots[k] >= slot)
                                    activeSlots[k]++;

                            found++;
                        }
                    }

                    if (found > 0) {
                        changeScreen(10);
                        break;
                    }
                    sortPlayers(2);
                    int next = 11;
                    // Screen 12 follows when a human is among the first three after the key-2
                    // sort, else screen 11. Case 10 repeats this check and must match it.
                    for (int k = 0; k < 3; k++)
                        if (!animations[packedData[k]].isBot)
                            next = 12;

                    changeScreen(next);
                } else {
                    nextRound();
                    changeScreen(1);
                }
                break;

            case 7:
                if (difficulty == 4) {
                    // Setting hasScore here keeps changeScreen from saving again after the save is
                    // deleted.
                    resetSave();
                    hasScore = true;
                }
                if (hitFlag) {
                    if (difficulty2 == 2)
                        changeScreen(8);
                    else if (difficulty2 == 1)
                        changeScreen(9);
                    else
                        showHelp = true;
                } else if (difficulty2 == 1)
                    changeScreen(9);
                else
                    showHelp = true;
                break;

            case 8:
                if (difficulty2 == 1)
                    changeScreen(9);
                else {
                    showHelp = true;
                    resetSave();
                }
                break;

            case 14:
                changeScreen(13);
                break;

            case 10:
                sortPlayers(2);
                int next = 11;
                for (int k = 0; k < 3; k++)
                    if (!animations[packedData[k]].isBot)
                        next = 12;

                changeScreen(next);
                break;
        }
    }

    public static final void applyPendingScores() {
        if (difficulty2 == 3)
            return;
        for (int i = 0; i < 6; i++)
            if (!fading && minHeights[i] > animations[i].score || fading && minHeights[i] < animations[i].score && minHeights[i] != 0) {
                animations[i].score = minHeights[i];
                animations[i].pendingScore = itemOffsets[i];
            }
        for (int i = 0; i < 6; i++) {
            minHeights[i] = 0;
            itemOffsets[i] = 0;
        }
    }

    public static final void queueScore(int score, int offset) {
        // Negative offsets become 0. Only the last value queued for currentIndex before
        // applyPendingScores counts.
        if (offset < 0)
            offset = 0;
        minHeights[currentIndex] = score;
        itemOffsets[currentIndex] = offset;
    }

    public static final void resetSave() {
        dataTable[209] = 2;
        setMenuItemData(25, 3, 0);
        setMenuItemData(26, 3, 0);
        deleteRecordStore("brokk");
        easyMode = false;
    }

    public static final void nextRound() {
        // pageNumber holds the round still to be closed with dispatchTertiary. Resetting it to -1
        // makes that happen once.
        if (!easyMode && pageNumber != -1) {
            dispatchTertiary(pageNumber);
            pageNumber = -1;
        }
        // difficulty counts rounds from 1. In difficulty2 1 the fifth increment returns before any
        // round is set up.
        if (++difficulty == 5 && difficulty2 == 1)
            return;
        // With easyMode set, per-player round state is kept.
        if (!easyMode) {
            currentIndex = 0;
            bonusTimer = 0;
            for (int i = 0; i < 6; i++) {
                animations[i].pendingScore = 0;
                animations[i].score = 0;
                lastBlock[i] = 0;
                minHeights[i] = 0;
                itemOffsets[i] = 0;
            }

        }
        fading = false;
        dispatchPrimary(difficulty);
        dispatchSecondary(difficulty, bonusTimer == 0);
        pageNumber = difficulty;
    }

    public static final void loadSave() {
        clearSelection();
        bonus = 0;
        if (readRecordStore("brokk") != null) {
            dataTable[209] = 0;
            setMenuItemData(25, 3, 1);
            setMenuItemData(26, 3, 1);
        }
        if (saveData[4] > 0)
            dataTable[337] = 0;
        if (saveData[4] > 1)
            dataTable[341] = 0;
        if (saveData[4] > 2)
            dataTable[345] = 0;
        isTutorialMode = true;
    }

    public static final void updateMenuSelection(int index) {
        // Menu 11 rows 0 to 2 match difficulty2 values 1 to 3.
        if (index == 11)
            cursor = difficulty2 - 1;
        if (index == 10)
            cursor = angleOffset;
        if (index == 14)
            cursor = bonus;
        if (compactMode)
            dataTable[237] = 2;
        else
            dataTable[237] = 0;
    }

    public static final void handleMenuAction(int action) {
        if (action == 7) {
            resetSave();
            resetAllTables();
            dataTable[337] = 1;
            dataTable[341] = 1;
            dataTable[345] = 2;
            saveData[4] = 0;
            angleOffset = 0;
            saveRecordOptions();
            return;
        }
        if (action == 13) {
            exitRequested = true;
            showHint();
            return;
        }
        if (action == 0) {
            loadGame();
            easyMode = true;
            exitRequested = true;
            return;
        }
        if (cooldowns[currentMenu] == 10) {
            angleOffset = cursor;
            int offset = 0;
            if (difficulty2 == 1)
                offset = 1;
            // In difficulty2 1, menu 13 is pushed instead of 14.
            pushMenu(14 - offset);
            return;
        }
        if (action == 28) {
            if (difficulty2 == 1)
                difficulty = 0;
            exitRequested = true;
            return;
        }
        if (action == 30) {
            pushMenu(17);
            return;
        }
        if (cooldowns[currentMenu] == 14) {
            // bonus keeps the chosen round so updateMenuSelection can put the cursor back on it.
            difficulty = cursor;
            bonus = difficulty;
            if (difficulty2 == 3) {
                angleOffset = 0;
                exitRequested = true;
            } else {
                pushMenu(13);
            }
        }
        if (cooldowns[currentMenu] == 11)
            switch (action) {
                case 25:
                    difficulty2 = 1;
                    pushMenu(10);
                    break;

                case 26:
                    difficulty2 = 2;
                    pushMenu(10);
                    break;

                case 27:
                    difficulty2 = 3;
                    angleOffset = 0;
                    pushMenu(14);
                    break;
            }
    }

    public static final void routeKeyEvent(int code) {
        if (code == 12) {
            gemCount = 0;
            refreshMenu2();
        }
        if (code == 17)
            initMenuItems();
    }

    public static final void handleRelease(int code) {
        if (code == 12) {
            drawMenu();
            drawSoftKeys(-1, 70);
        }
        if (code == 17)
            drawOptionsMenu();
    }

    public static final void handlePointer(int value, int code) {
        if (code == 12)
            handleMenuKey(value);
        if (code == 17)
            handleOptionsKeys(value);
    }

    public static final String getMenuLabel(int index) {
        if (index == 25 || index == 26)
            return strings[20];
        if (index == 7)
            return strings[21];
        else
            return null;
    }

    // Prints the value with two decimal places; when trailingZero is set the value is first
    // divided by 10 and no 'm' suffix is added.
    public static final String formatNumber(int value, boolean trailingZero) {
        if (trailingZero)
            value /= 10;
        int divisor = 1000;
        // divisor becomes the first power of ten above value, never less than 1000, so at least
        // one digit comes before the point.
        for (; divisor <= value; divisor *= 10) ;
        String s = "";
        for (; divisor > 1; divisor /= 10) {
            if (divisor == 100)
                s = s + '.';
            // 1234 gives divisor 10000 and "12.34m", and 5 gives "0.05m". With trailingZero set,
            // 12345 gives "12.34".
            int digit = value / (divisor / 10) % 10;
            s = s + digit;
        }

        if (!trailingZero)
            s = s + 'm';
        return s;
    }

    // Insertion sort of player indices into packedData: key 1 by round score (zero scores last),
    // key 2 by total score.
    public static final void sortPlayers(int key) {
        for (int i = 0; i < 6; i++) {
            packedData[i] = (byte) i;
            // The entry moving down is always player i, since it starts at slot i. With key 1 it
            // passes entries with a lower or equal score and any entry scoring zero. With key 2 it
            // passes entries with a lower or equal total. packedData[0] is therefore the leader,
            // and ties put the higher index first.
            for (int j = i; j > 0 && (key != 1 || animations[packedData[j - 1]].score <= animations[i].score && animations[i].score != 0 || animations[packedData[j - 1]].score == 0) && (key != 2 || animations[packedData[j - 1]].totalScore <= animations[i].totalScore); j--) {
                byte temp = packedData[j - 1];
                packedData[j - 1] = packedData[j];
                packedData[j] = temp;
            }

        }

    }

    // Builds a sine table scaled by 16384 from a cosine recurrence over the first quadrant.
    public static final void initSinTable() {
        // The table is built once; later calls keep it.
        if (sinTable != null)
            return;
        int[] tmp = new int[360];
        // x0 and x1 are the first two terms of the cosine recurrence in 2^30 fixed point. Shifting
        // by 14 brings each term to a 65536 scale, so tmp[0] is 65536.
        long x0 = 1073741824L;
        long x1 = 1073578287L;
        tmp[0] = (int) (x0 >> 14);
        tmp[1] = (int) (x1 >> 14);
        for (int n = 2; n < 90; n++) {
            // Each term is the multiplier times the previous term, both in 2^30 scale, minus the
            // term before it. The long arithmetic keeps the product, near 2^61, from overflowing.
            long x2 = (x1 * 2147156574L >> 30) - x0;
            tmp[n] = (int) (x2 >> 14);
            x0 = x1;
            x1 = x2;
        }

        tmp[90] = 0;
        // Mirrors the first quadrant with a sign change, so tmp[90 + k] equals -tmp[90 - k] and
        // tmp covers 0 to 180 degrees.
        for (int i = 89; i > 0; i--)
            tmp[i + 90] = -tmp[90 - i];

        tmp[180] = -65536;
        // The second half repeats the first in reverse, since tmp[180 + k] equals tmp[180 - k].
        for (int i = 179; i > 0; i--)
            tmp[i + 180] = tmp[180 - i];
        sinTable = new short[360];
        for (int i = 0; i < 360; i++)
            sinTable[i] = (short) (tmp[(i + 270) % 360] >> 2);

    }

    // Fills rows down to 128 with colours blended between the (position, colour) stops in
    // activeTable; consecutive rows of the same colour are drawn as one band.
    public static final void drawGradient() {
        int row;
        // activeTable holds activeCount pairs of a 16.16 row position and an RGB colour, in rising
        // position order. Drawing begins at the whole row of the first stop, and the first span is
        // taken to start there.
        int stopPos = (row = activeTable[0] >> 16) << 16;
        int red = 0;
        int green = 0;
        int blue = 0;
        int rowPos = row << 16;
        int color = -1;
        int bandStart = row;
        int stop = 0;
outer:
        while (stop < activeCount) {
            int prevPos = stopPos;
            stopPos = activeTable[stop + stop];
            int stopColor = activeTable[stop + stop + 1];
            int stopRed = stopColor >> 16 & 0xff;
            int stopGreen = stopColor >> 8 & 0xff;
            int stopBlue = stopColor & 0xff;
            boolean flag = true;
            while (true) {
                if (!flag) {
                    stop++;
                    continue outer;
                }
                // weight is the part of the current row, in 1/65536 units, covered by the span
                // from the previous stop to this one. For a row from 10.0 to 11.0 with stops at
                // 10.25 and 12.0, the first stop gets 0x4000 and the second 0xC000.
                int weight = 0x10000;
                if (prevPos > rowPos)
                    weight -= prevPos - rowPos;
                if (stopPos < rowPos + 0x10000)
                    weight -= rowPos + 0x10000 - stopPos;
                if (weight != 0x10000) {
                    red += stopRed * weight;
                    green += stopGreen * weight;
                    blue += stopBlue * weight;
                }
                // A row is complete only once a stop reaches its lower edge; until then the next
                // stop adds its share to the same row.
                if (stopPos >= rowPos + 0x10000) {
                    int rowColor;
                    // A stop covering the whole row is used as it is, without blending.
                    if (weight == 0x10000)
                        rowColor = stopColor;
                    else
                        rowColor = (blue >> 16) + (green >> 8 & 0xff00) + (red & 0xff0000);
                    if (rowColor != color) {
                        // A band is filled only when the colour changes; -1 means no band is open
                        // yet.
                        if (color != -1) {
                            graphics.setColor(color);
                            graphics.fillRect(0, bandStart, 128, row - bandStart);
                        }
                        bandStart = row;
                        color = rowColor;
                    }
                    // Finishing row 128 ends the loop, and the fill below draws the open band up
                    // to that row. Rows past the final stop are not drawn.
                    if (row >= 128)
                        break outer;
                    row++;
                    rowPos += 0x10000;
                    blue = green = red = 0;
                } else {
                    flag = false;
                }
            }
        }

        graphics.setColor(color);
        graphics.fillRect(0, bandStart, 128, row - bandStart);
    }

    // Newton iteration on value << 8, stopping once a step is smaller than 256.
    public static final int sqrtFixed(int value) {
        int guess = value;
        int next = 0;
        do {
            // Guards the division; for value 0 the step then yields 0 and the loop ends.
            if (guess == 0)
                guess = 1;
            // Converges to the square root of value << 8, that is 16 times sqrt(value): value 256
            // gives 256 and value 1024 gives 512. value must stay below 2^23 so the shift does not
            // overflow.
            next = guess + (value << 8) / guess >> 1;
            // Stops once two guesses differ by less than 256 in either direction.
            if (guess - next < 256 && next - guess < 256)
                break;
            guess = next;
        } while (true);
        return next;
    }

    public static final String padNumber(int value, int width) {
        String s;
        // Adds leading zeros up to width; values already that long are unchanged.
        for (s = value + ""; s.length() < width; s = "0" + s) ;
        return s;
    }

    public static final void drawColumns(int x, int y, int w, boolean flag) {
        int col = 1 - x / 22;
        // Columns are 22 pixels apart, starting at x % 22 - 22, so a partly hidden column is drawn
        // at the left edge. With x at 0 the columns at -22, 0 and 22 get col 2, 3 and 4, and col 7
        // falls at 88.
        for (int colX = x % 22 - 22; colX < 128; colX += 22) {
            col++;
            drawTile(88, colX, y, 36, 0);
            if (difficulty2 == 3 && col == 7)
                drawTile(134, colX + 11, y - 6, 33, 0);
        }
    }
}
