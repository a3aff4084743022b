import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {

    // key masks
    private static final int KEY_OK_MASK = 0x00040004;
    private static final int KEY_RIGHT_MASK = 0x0002000F;
    private static final int KEY_LEFT_MASK = 0x00020011;

    public static short[][] spriteGrid;
    public static boolean paused;
    public static short[][] tileData = new short[142][];
    public static boolean[] flagTable;
    public static Sound[] soundClips;
    public static Font smallFont;
    public static Font baseFont;
    public static Font largeFont;
    public static int drawOffset;
    public static int focusIndex;
    public static int fontCheckFrame;
    public static int brightness2;
    public static int clipHeight;
    public static int loadStep;
    public static int frameTick;
    public static boolean fastMode;
    public static int lastChangeTime;
    public static boolean redrawAll;
    public static int currentTime;
    public static byte[] mapBuffer;
    public static short[] dataTable;
    public static boolean dirty;
    public static boolean loadingPending;
    public static boolean firstRun;
    public static long keyHoldTime;
    public static String[] strings;
    public static byte[] byteBuffer2;
    public static boolean[] keyState;
    public static boolean[] boolBuffer;
    public static int inputCount;
    public static boolean dirty4;
    public static Graphics graphics;
    public static boolean busy2;
    public static boolean frameReady;
    public static ByteArrayOutputStream byteOut;
    public static DataOutputStream dataOut;
    public static ByteArrayInputStream byteIn;
    public static DataInputStream dataIn;
    public static boolean compactMode;
    public static boolean gameOver;
    public static boolean gameOver2;
    public static boolean ready;
    public static GameApp currentScreen;
    public static Thread gameThread;
    public static GameCanvas instance;
    public static boolean exitRequested;
    public static boolean dirty3;
    public static boolean isTransitioning;
    public static boolean isLoading;
    public static boolean hasFocus;
    public static int bank;
    public static String label;
    public static int[] cooldowns;
    public static int[] menuStates;
    public static int[] slotValues;
    public static int currentMenu;
    public static int cursor;
    public static int itemCount;
    public static int menuState;
    public static int cursorX;
    public static int cursorY2;
    public static String currentMessage;
    public static int lastScreen;
    public static int animFrame;
    public static int delay;
    public static int visibleRows;
    public static int cursorY;
    public static String[] playerNames;
    public static int elapsed2;
    public static int editMode;
    public static int lastCharKey;
    public static int lastCharTime;
    public static byte mode;
    public static int scrollOffset;
    public static int choice;
    public static int playerCount;
    public static int maxPlayers;
    public static int detailIndex;
    public static int currentSlot;
    public static int[] scoreTable;
    public static int lineCount;
    public static int pageCount;
    public static int maxPages;
    public static int barWidth;
    public static int barHeight;
    public static int aliveCount;
    public static int dropChance;
    public static int enemyLimit;
    public static String lastMessage;
    public static int screenState;
    public static int bestScore2;
    public static int bestScore;
    public static boolean dirty2;
    public static int pageNumber;
    public static int elapsed;
    public static int accel;
    public static int accumulator;
    public static int levelIndex;
    public static int stageCount;
    public static int[] cursorHistory;
    public static int activeSlot;
    public static int drag;
    public static int bossCount;
    public static int currentWeapon;
    public static int killCount;
    public static int bonusCount;

    static {
        // Face 64 is proportional; style 1 is bold and 0 plain; size 8 is small, 0 medium and 16
        // large.
        smallFont = Font.getFont(64, 1, 8);
        baseFont = Font.getFont(64, 1, 0);
        largeFont = Font.getFont(64, 0, 16);
        focusIndex = -1;
        fontCheckFrame = -1;
        brightness2 = 96 + 32;
        clipHeight = 96 + 32;
        firstRun = true;
        strings = new String[7 * 7 * 2];
        byteBuffer2 = new byte[20];
        keyState = new boolean[5 * 16];
        boolBuffer = new boolean[20];
        cooldowns = new int[6];
        menuStates = new int[6];
        slotValues = new int[8];
    }

    public final void keyPressed(int keyCode) {
        // run's repaint wait repeats while this gets set again, so a key event arriving mid-frame
        // extends the wait.
        this.dirty4 = true;

        // With 19 events queued, resetInputState is called before the new event is stored; the
        // event buffers have 20 entries.
        if (this.inputCount >= 19) {
            resetInputState();
        }

        // Raw codes are shifted up by 20 so the negative codes of soft and arrow keys land on
        // non-negative indexes. keyState has 80 slots, which covers raw codes -20 to 59.
        keyCode += 20;
        this.byteBuffer2[this.inputCount] = (byte) keyCode;
        this.boolBuffer[this.inputCount] = true;
        this.inputCount++;
    }
    public final void keyReleased(int keyCode) {
        this.dirty4 = true;

        if (this.inputCount >= 19) {
            resetInputState();
        }

        keyCode += 20;
        this.byteBuffer2[this.inputCount] = (byte) keyCode;
        this.boolBuffer[this.inputCount] = false;
        this.inputCount++;
    }
    public final void processKeys() {
        for (int index = 0; index < this.inputCount; ++index) {
            byte key;
            // Presses set the held flag and go to the menu handler, or to handleKey3 once gameOver
            // is set. Releases only clear the held flag.
            if (this.boolBuffer[index]) {
                this.keyState[key = this.byteBuffer2[index]] = true;
                if (!this.gameOver) {
                    handleKeyPress(key);
                } else {
                    handleKey3(key);
                }
            } else if (this.keyState[key = this.byteBuffer2[index]]) {
                this.keyState[key] = false;
            }
        }

        this.inputCount = 0;
    }

    // values from 65536 up hold a key count in the high half and an offset into dataTable in the low half
    public static final boolean isKeyHeld(int keyMask) {
        if (keyMask < 65536) {
            return keyState[keyMask];
        } else {
            for (int index = 0; index < keyMask >> 16; ++index) {
                if (keyState[dataTable[(keyMask & '\uffff') + index]]) {
                    return true;
                }
            }

            return false;
        }
    }

    public static final boolean keyMatches(int key, int keyMask) {
        if (keyMask < 65536) {
            boolean matches = false;
            if (key == keyMask) {
                matches = true;
            }

            return matches;
        } else {
            for (int index = 0; index < keyMask >> 16; ++index) {
                if (dataTable[(keyMask & '\uffff') + index] == key) {
                    return true;
                }
            }

            return false;
        }
    }

    public static final int digitFromKey(int key) {
        int digit;
        // Stored codes 68 to 77 are the raw number-key codes 48 to 57 plus the shift of 20. So
        // this yields 0 to 9, and -1 for any other key.
        return (digit = key - 68) >= 0 && digit <= 9 ? digit : -1;
    }

    public final void requestRepaint() {
        this.frameReady = false;
        this.busy2 = true;
        this.repaint();
        this.serviceRepaints();
    }

    public final void paint(Graphics g) {
        focusIndex = -1;

        // Only repaints asked for through requestRepaint draw; other paint calls return after
        // clearing focusIndex.
        if (!this.busy2) {
            return;
        }

        this.busy2 = false;
        DirectUtils.getDirectGraphics(g);
        this.graphics = g;
        updateLoadingScreen();
        // waitForFrame and run spin on this flag until the frame has been drawn.
        this.frameReady = true;
    }

    public static final void waitForFrame() {
        // Returns at once while a frame is still being drawn, so only one repaint wait runs at a
        // time.
        if (!frameReady) {
            return;
        }

        ready = false;
        gameOver2 = true;
        instance.requestRepaint();

        do {
            try {
                Thread.yield();
            } catch (Exception ex) {}
        } while(!frameReady);

        gameOver2 = false;
        System.gc();
    }

    public static final void initGame() {
        // Runs only once until run clears dirty again.
        if (!dirty) {
            resetTimer();
            loadRecordOptions();
            loadStringGroup(2);
            dirty = true;
            loadTileGroup(2);
            loadSoundGroup(0);
            resetState();
            initGame2();
        }
    }

    public final void run() {
        dirty = false;
        currentSlot = -1;
        frameReady = true;
        loadIndexTables();
        initGame();
        compactMode = false;
        gameOver = false;
        gameOver2 = false;
        ready = false;
        loadingPending = false;
        refreshMenu();
        resetInputState();

        while (gameThread != null) {
            updateFrameTiming();
            // updateLights runs at most once every 3000 of currentTime.
            if (currentTime - keyHoldTime >= 3000L) {
                updateLights();
                keyHoldTime = currentTime;
            }

            processKeys();
            // While gameOver is set, each pass polls stillPlaying. When it returns false, the menu
            // is rebuilt from scratch.
            if (gameOver) {
                if (!stillPlaying()) {
                    resetState2();
                    resetFrameTiming();
                    compactMode = false;
                    gameOver = false;
                    ready = false;
                    refreshMenu();
                    resetInputState();
                }
            } else if (!updateScroll()) {
                ready = false;
                gameOver = true;
                if (!compactMode) {
                    resetUiState();
                    resetFrameTiming();
                    compactMode = true;
                    startLevel();
                } else if (lastMessage != null) {
                    layoutText(aliveCount, lastMessage, dropChance, enemyLimit, false);
                }

                resetInputState();
            }

            if (ready) {
                instance.requestRepaint();

                do {
                    dirty4 = false;

                    try {
                        Thread.yield();
                    } catch (Exception ex) {}
                } while(!frameReady || dirty4);

                ready = false;
            } else {
                try {
                    Thread.yield();
                } catch (Exception ex) {}
            }
        }
    }

    public static final void stopGame() {
        // Clearing gameThread ends the run loop after its current pass.
        gameThread = null;
        stopAllSounds();
        saveRecordOptions();
    }

    public static final void updateEngine() {
        currentScreen.exit();
    }

    public static final void closeDialog() {
        gameOver = false;
        refreshMenu();
    }

    public static final void setMenuItemData(int item, int type, int value) {
        dataTable[207 + item * 4] = (short) type;
        dataTable[207 + (item * 4 + 1)] = (short) value;
    }

    public static final void resetState() {
        dirty3 = true;
        isLoading = false;
        hasFocus = false;
        lastScreen = -1;
        animFrame = -1;
        cursorY = -1;
        isTransitioning = false;
        playerCount = 1;
    }

    public static final void refreshMenu() {
        if (dirty3) {
            loadTileGroup(7);
            loadStringGroup(4);
            // The option starts at 0, and item 9 sets it to 1 only if its confirmation dialog is
            // accepted.
            mapBuffer[0] = 0;
            openMessage(9);
        } else {
            // Rows left between the 26-pixel header and the bottom line. With a 12-pixel font,
            // (127 - 12 - 4 - 4 - 26) / 12 = 6.
            visibleRows = (127 - getFontHeight(0) - 4 - 4 - 26) / getFontHeight(0);
            exitRequested = false;
            clearMenuDepth();
            if (compactMode) {
                // A saved animFrame reopens that menu instead of menu 2, and is used only once.
                if (animFrame != -1) {
                    pushMenu(animFrame);
                    animFrame = -1;
                } else {
                    pushMenu(2);
                }

                stopAllSounds();
            } else {
                loadTileGroup(0);
                loadStringGroup(1);
                // loadSave runs only on the first visit to the main menu after resetState.
                if (!hasFocus) {
                    loadSave();
                    hasFocus = true;
                }

                pushMenu(0);
                if (lastScreen != -1) {
                    pushMenu(lastScreen);
                    lastScreen = -1;
                }
            }
        }
    }

    public static final void resetUiState() {
        unloadTileGroup(0);
        clearStringGroup(1);
        currentMessage = null;
        label = null;
    }

    public static final boolean updateScroll() {
        if (dirty3) {
            if (!isLoading && !isTransitioning) {
                startIntro();
                isLoading = true;
            }

            ready = true;
            return true;
        } else if (exitRequested) {
            return false;
        } else {
            // cursorY2 is the first visible row. These loops shift it until cursorY2 <= cursor <
            // cursorY2 + visibleRows.
            while(cursorY2 > cursor) {
                --cursorY2;
            }

            while(cursorY2 + visibleRows <= cursor) {
                ++cursorY2;
            }

            if (menuState == 0) {
                cursorY = 26 + (cursor - cursorY2) * (getFontHeight(0) + 1);
            } else if (menuState == 3) {
                if (elapsed2 < choice) {
                    // Rows -2 and -1 of the name editor take the first two lines, so an elapsed2
                    // of -2 is line 0. From elapsed2 = choice on, the marker stays on the last
                    // line, choice + 1.
                    cursorY = 26 + (elapsed2 - -2) * getFontHeight(0);
                } else {
                    cursorY = 26 + (choice - 1 - -2) * getFontHeight(0);
                }
            } else {
                cursorY = -1;
            }

            if (isTransitioning) {
                cursorY = -1;
            }

            ready = true;
            return true;
        }
    }

    public static final boolean openMessage(int item) {
        // Item records start at dataTable[207], four shorts each: type, value, a flag (0
        // selectable, 2 hidden) and a string index for the label.
        short value = dataTable[207 + (item * 4 + 1)];
        // A value of 1 asks for confirmation first. The item is kept in bank, and false tells the
        // caller not to act yet. While a dialog is open every item passes straight through, which
        // lets item 15 rerun the stored one.
        if (!isTransitioning && value == 1) {
            isTransitioning = true;
            bank = item;
            label = getMenuLabel(item);
            if (label == null) {
                label = replacePlaceholder(strings[28], strings[dataTable[207 + (item * 4 + 3)]], 1);
            }

            layoutText(0, label, 120, 127 - getFontHeight(0) - 4 - 4 - 26, false);
            detailIndex = 0;
            return false;
        } else {
            return true;
        }
    }

    public static final void activateItem(int item, int action) {
        short type = dataTable[207 + item * 4];
        short value = dataTable[207 + (item * 4 + 1)];
        // Only action 1 has an effect here; type 1 opens the submenu given by value.
        if (type == 1 && action == 1) {
            pushMenu(value);
        }

        if (type == 4 && action == 1) {
            // Type 4 flips an option byte in mapBuffer between 0 and 1 and saves it at once.
            mapBuffer[value] = (byte)(1 - mapBuffer[value]);
            saveRecordOptions();
            if (value == 0) {
                stopAllSounds();
            }

            if (value == 1 && mapBuffer[1] != 0) {
                vibrate(300);
            }

            if (value == 2) {
                updateLights();
            }
        }

        if (type == 2 && action == 1 && openMessage(item)) {
            handleSpecialAction(item);
        }

        if (type == 3 && action == 1 && openMessage(item)) {
            handleMenuAction(item);
        }

    }

    public static final void handleSpecialAction(int item) {
        if (item == 12) {
            exitRequested = true;
        }

        if (item == 5) {
            updateEngine();
        }

        if (item == 14) {
            popMenu();
        }

        if (item == 15) {
            // isTransitioning is cleared only after the stored item has run, so that run skips the
            // dialog instead of opening it again.
            activateItem(bank, 1);
            isTransitioning = false;
        }

        if (item == 16) {
            isTransitioning = false;
        }

        if (item == 7) {
            resetAllTables();
        }

        if (item == 9) {
            mapBuffer[0] = 1;
        }

    }

    public static final void handleKeyPress(int key) {
        // multi-tap character groups: digit n covers txt[ofs[n]] up to txt[ofs[n + 1] - 1]
        byte[] groupStarts = new byte[11];
        groupStarts[1] = 2;
        groupStarts[2] = 17;
        groupStarts[3] = 21;
        groupStarts[4] = 25;
        groupStarts[5] = 29;
        groupStarts[6] = 33;
        groupStarts[7] = 37;
        groupStarts[8] = 42;
        groupStarts[9] = 46;
        groupStarts[10] = 51;
        // groupStarts[0] stays 0, so key 0 gives ' ' and '0', and key 2 gives txt[17] to txt[20],
        // 'a' to '2'.
        byte[] ofs = groupStarts;
        char[] txt = new char[] {' ', '0', '.', ',', '?', '!', '\'', '1', '-', '/', ':', '_', '+', '&', '*', '<', '>', 'a', 'b', 'c', '2', 'd', 'e', 'f', '3', 'g', 'h', 'i', '4', 'j', 'k', 'l', '5', 'm', 'n', 'o', '6', 'p', 'q', 'r', 's', '7', 't', 'u', 'v', '8', 'w', 'x', 'y', 'z', '9'};
        int step = 0;
        int value = 0;
        int itemFlag = 0;
        if (isTransitioning) {
            // In a dialog, OK confirms through item 15 and key 13 cancels through item 16. Up and
            // down page within 0 to pageCount - 1.
            if (keyMatches(key, 262148)) {
                activateItem(15, 1);
            }

            if (keyMatches(key, 13)) {
                activateItem(16, 1);
            }

            if (keyMatches(key, 131072) && --detailIndex < 0) {
                detailIndex = 0;
            }

            if (keyMatches(key, 131074) && ++detailIndex >= pageCount - 1) {
                detailIndex = pageCount - 1;
            }
        } else {
            if (dirty3) {
                // Any of the five codes from dataTable[10] closes the intro and builds the first
                // menu.
                if (keyMatches(key, 327690)) {
                    dirty3 = false;
                    unloadTileGroup(7);
                    clearStringGroup(4);
                    refreshMenu();
                    resetInputState();
                }

            } else {
                switch(menuState) {
                case 0:
                    step = 0;
                    if (keyMatches(key, 131072)) { //up
                        step = -1;
                    }

                    if (keyMatches(key, 131074)) { //down
                        step = 1;
                    }

                    // move on until an item that can be selected is reached
                    while(step != 0) {
                        fastMode = true;
                        lastChangeTime = frameTick;
                        cursor += step;
                        if (cursor < 0) {
                            cursor = itemCount - 1;
                        }

                        if (cursor >= itemCount) {
                            cursor = 0;
                        }

                        // Only items with flag 0 stop the search, and the cursor wraps at both
                        // ends.
                        if ((itemFlag = dataTable[207 + (slotValues[cursor] * 4 + 2)]) == 0) {
                            step = 0;
                        }
                    }

                    value = slotValues[cursor];
                    if (keyMatches(key, KEY_OK_MASK) || keyMatches(key, KEY_RIGHT_MASK)
                    || keyMatches(key, KEY_LEFT_MASK)) {
                        int action = 1;
                        if (keyMatches(key, KEY_OK_MASK)) {
                            action = 1;
                        } else if (keyMatches(key, KEY_RIGHT_MASK)) {
                            action = 2;
                        } else if (keyMatches(key, KEY_LEFT_MASK)) {
                            action = 3;
                        }

                        activateItem(value, action);
                    }
                    break;
                case 1:
                    if (keyMatches(key, 131074)) {
                        ++delay;
                    }

                    if (keyMatches(key, 131072)) {
                        --delay;
                    }

                    // delay is the text page shown, kept within 0 to maxPages.
                    if (delay > maxPages) {
                        delay = maxPages;
                    }

                    if (delay < 0) {
                        delay = 0;
                    }
                    break;
                case 2:
                    int menuId = cooldowns[currentMenu];
                    handlePointer(key, menuId);
                    if (keyMatches(key, 131072) || keyMatches(key, 131074)) {
                        fastMode = true;
                        lastChangeTime = frameTick;
                    }

                    return;
                case 3:
                    if (editMode == 1) {
                        if (keyMatches(key, 13)) { //rightsoftkey
                            activateItem(14, 1);
                            return;
                        }

                        // Row -2 is the confirm line, -1 the player count, and 0 to playerCount -
                        // 1 the names. Moving wraps between -2 and the last name. Left and right
                        // also move, except on the count row, where they change the count.
                        if (keyMatches(key, 131072) || elapsed2 != -1 && keyMatches(key, 131089)) {
                            --elapsed2;
                            if (elapsed2 < -2) {
                                elapsed2 = playerCount - 1;
                            }

                            value = 0;
                            // scrollOffset is the first name shown; with choice 4 and elapsed2 5
                            // it is 2.
                            if (elapsed2 - choice + 1 >= 0) {
                                value = elapsed2 - choice + 1;
                            }

                            scrollOffset = value;
                            fastMode = true;
                            return;
                        }

                        if (keyMatches(key, 131074) || elapsed2 != -1 && keyMatches(key, 131087)) {
                            ++elapsed2;
                            if (elapsed2 > playerCount - 1) {
                                elapsed2 = -2;
                            }

                            value = 0;
                            if (elapsed2 - choice + 1 >= 0) {
                                value = elapsed2 - choice + 1;
                            }

                            scrollOffset = value;
                            fastMode = true;
                            return;
                        }

                        // The count wraps between 1 and maxPlayers.
                        if (elapsed2 == -1) { //change number of players
                            if (keyMatches(key, 131089)) {
                                --playerCount;
                                if (playerCount == 0) {
                                    playerCount = maxPlayers;
                                }

                                fastMode = true;
                            } else if (keyMatches(key, 131087) || keyMatches(key, 262148)) {
                                ++playerCount;
                                if (playerCount > maxPlayers) {
                                    playerCount = 1;
                                }

                                fastMode = true;
                            }
                        } else if (keyMatches(key, 262148)) { //OK
                            if (elapsed2 == -2) {
                                try {
                                    byteOut = new ByteArrayOutputStream();
                                    dataOut = new DataOutputStream(byteOut);
                                    // Record layout: one count byte, then one UTF string per
                                    // player. Blank names are saved as their defaults.
                                    dataOut.writeByte(playerCount);

                                    String name;
                                    for(int index = 0; index < playerCount; dataOut.writeUTF(name)) {  // save player names
                                        if ((name = playerNames[index]).equals("")) {
                                            name = new StringBuffer("Playman").append(index + 1).toString();
                                        }

                                        ++index;
                                    }

                                    byte[] data = byteOut.toByteArray();
                                    byteOut = null;
                                    dataOut = null;
                                    writeRecordStore("mrgdefnames", data);
                                } catch (Exception ex) {
                                }

                                // Slots past the player count get strings[9], numbered from 1
                                // again.
                                for(value = playerCount; value < maxPlayers; ++value) {
                                    playerNames[value] = replacePlaceholder(strings[9], (new StringBuffer()).append(value - playerCount + 1).toString(), 1);
                                }

                                // slotValues[0] holds the item read from the menu definition when
                                // the editor opened.
                                activateItem(slotValues[0], 1);
                                return;
                            }

                            if (elapsed2 >= 0) {
                                // A default name is cleared so typing starts from empty.
                                if (playerNames[elapsed2].startsWith("Playman")) {
                                    playerNames[elapsed2] = "";
                                }

                                editMode = 2;
                                mode = 0;
                            }
                        }

                        return;
                    }

                    int digit;
                    if ((digit = digitFromKey(key)) != -1) {
                        String name = playerNames[elapsed2];
                        // The same digit within 1000 of frameTick replaces the last character with
                        // the next one in that key's group, wrapping at the group's end.
                        if (lastCharKey == digit && frameTick - lastCharTime < 1000) {
                            ++mode;
                            if (mode == ofs[digit + 1] - ofs[digit]) {
                                mode = 0;
                            }

                            if (name.length() > 0) {
                                name = name.substring(0, name.length() - 1);
                            }

                            name = (new StringBuffer()).append(name).append(txt[ofs[digit] + mode]).toString();
                        } else if (lastCharKey != digit || frameTick - lastCharTime >= 1000) {
                            mode = 0;
                            // A new character never grows a name past 8; at 8 the last one is
                            // replaced.
                            if (name.length() == 8) {
                                name = name.substring(0, name.length() - 1);
                            }

                            name = (new StringBuffer()).append(name).append(txt[ofs[digit] + mode]).toString();
                        }

                        lastCharTime = frameTick;
                        lastCharKey = digit;
                        playerNames[elapsed2] = name;
                        return;
                    }

                    // OK ends typing, and an empty name gets its default back.
                    if (keyMatches(key, 262148)) {
                        if (playerNames[elapsed2].length() == 0) {
                            playerNames[elapsed2] = new StringBuffer("Playman").append(elapsed2 + 1).toString();
                        }

                        editMode = 1;
                        fastMode = true;
                    } else if (keyMatches(key, 13)) {
                        if (playerNames[elapsed2].length() > 0) {
                            playerNames[elapsed2] = playerNames[elapsed2].substring(0, playerNames[elapsed2].length() - 1);
                            mode = 0;
                            fastMode = true;
                        }

                        lastCharTime = frameTick;
                        // -1 makes the next digit start a new character.
                        lastCharKey = -1;
                    }

                    return;
                }

                // Reached only from states 0 and 1. At the root, key 13 leaves the level through
                // item 12 in compactMode, or quits through item 5 otherwise. Deeper down it pops
                // one menu.
                if (keyMatches(key, 13)) {
                    if (currentMenu == 0) {
                        if (compactMode) {
                            activateItem(12, 1);
                        } else {
                            activateItem(5, 1);
                        }
                    } else {
                        activateItem(14, 1);
                    }
                }

            }
        }
    }

    public static final void clearMenuDepth() {
        // -1 means empty, so the next pushMenu starts at level 0 without saving a cursor.
        currentMenu = -1;
    }

    public static final void loadMenuLevel() {
        int menuId = cooldowns[currentMenu];
        // Menu definitions start at dataTable[95], found through the offset at dataTable[189 +
        // menuId]. Each holds the state, cursorX, then a count or parameter and its data.
        short entry = dataTable[189 + menuId];
        int base = 95;
        menuState = dataTable[base + (entry + 0)];
        cursorX = dataTable[base + (entry + 1)];
        itemCount = 0;
        cursorY2 = 0;
        if (menuState == 0) {
            for(int index = 3; index < dataTable[base + (entry + 2)] + 3; ++index) {
                short itemId;
                // Empty slots (-1) and hidden items (flag 2) are left out of slotValues.
                if ((itemId = dataTable[base + (entry + index)]) != -1 && dataTable[207 + (itemId * 4 + 2)] != 2) {
                    slotValues[itemCount] = itemId;
                    ++itemCount;
                }
            }
        } else {
            short value;
            if (menuState == 1) {
                value = dataTable[base + (entry + 2)];
                short contentId = dataTable[base + (entry + 3)];
                switch(value) {
                case 1:
                    currentMessage = strings[contentId];
                    if (menuId == 3) {
                        currentMessage = (new StringBuffer()).append(currentMessage).append("\n\n").append(strings[46]).toString();
                    }
                    break;
                case 2:
                    if (contentId < 256) {
                        currentMessage = tableToString(contentId);
                    }
                }

                layoutText(0, currentMessage, 120, 127 - getFontHeight(0) - 4 - 4 - 26, false);
                delay = 0;
                ++itemCount;
            } else if (menuState == 3) {
                maxPlayers = dataTable[base + (entry + 2)];
                slotValues[itemCount] = dataTable[base + (entry + 4)];
                if (playerNames == null) {
                    playerNames = new String[6];
                }

                elapsed2 = -2;
                editMode = 1;
                lastCharKey = -1;
                lastCharTime = frameTick;
                scrollOffset = 0;
                // Two lines go to the confirm and count rows, so with 6 visible rows 4 names fit.
                choice = (127 - getFontHeight(0) - 4 - 4 - 26) / getFontHeight(0) - 2;
                value = 0;
                byte[] data;
                if ((data = readRecordStore("mrgdefnames")) != null) {
                    try {
                        byteIn = new ByteArrayInputStream(data);
                        dataIn = new DataInputStream(byteIn);
                        value = dataIn.readByte();

                        for(int index = 0; index < value; ++index) {
                            playerNames[index] = dataIn.readUTF();
                        }

                        byteIn = null;
                        dataIn = null;
                    } catch (Exception ex) {
                    }
                }

                // Slots after the stored count get default names.
                for(int slot = value; slot < 6; ++slot) {
                    playerNames[slot] = new StringBuffer("Playman").append(slot + 1).toString();
                }
            } else if (menuState == 2) {
                routeKeyEvent(menuId);
            }
        }

        updateMenuSelection(menuId);
    }

    public static final void pushMenu(int menuId) {
        // The cursor of the menu being left is saved so popMenu can restore it. The stack has 6
        // levels.
        if (currentMenu >= 0) {
            menuStates[currentMenu] = cursor;
        }

        ++currentMenu;
        cooldowns[currentMenu] = menuId;
        cursor = 0;
        loadMenuLevel();
    }

    public static final void popMenu() {
        --currentMenu;
        cursor = menuStates[currentMenu];
        loadMenuLevel();
    }

    public static final void drawArrows(boolean showUp, boolean showDown) {
        if (!loadingPending) {
            // Centre of the bottom text line; with a 12-pixel font, 127 - 12 + 6 = 121.
            int arrowY = 127 - getFontHeight(0) + (getFontHeight(0) >> 1);
            int height = getFontHeight(0) >> 1;
            int offset = 0;
            int halfWidth = height;
            // dark shadow first, then the white arrows one pixel off
            graphics.setColor(0);
            if (showUp) {
                // The colour is passed as ARGB with alpha 255, so the triangle is opaque.
                DirectUtils.getDirectGraphics(graphics).fillTriangle(64 - halfWidth, arrowY - 1, 64, arrowY - height - 1, 64 + halfWidth, arrowY - 1, graphics.getColor() & 16777215 | 255 << 24);
            }

            if (showDown) {
                DirectUtils.getDirectGraphics(graphics).fillTriangle(64 - halfWidth, arrowY + 1, 64, arrowY + height + 1, 64 + halfWidth, arrowY + 1, graphics.getColor() & 16777215 | 255 << 24);
            }

            --arrowY;
            graphics.setColor(16777215);
            if (showUp) {
                DirectUtils.getDirectGraphics(graphics).fillTriangle(65 - halfWidth, arrowY - 1, 65, arrowY - height - 1, 65 + halfWidth, arrowY - 1, graphics.getColor() & 16777215 | 255 << 24);
            }

            if (showDown) {
                DirectUtils.getDirectGraphics(graphics).fillTriangle(65 - halfWidth, arrowY + 1, 65, arrowY + height + 1, 65 + halfWidth, arrowY + 1, graphics.getColor() & 16777215 | 255 << 24);
            }

        }
    }

    public static final void drawSoftKeys(int leftLabel, int rightLabel) {
        if (!loadingPending) {
            drawOffset = 0;
            graphics.setColor(16777215);
            if (leftLabel != -1) {
                // Anchor 20 is TOP|LEFT at x 2, and 24 below is TOP|RIGHT at x 126.
                drawText(1024, strings[leftLabel], 2, 127 - getFontHeight(0), 20);
            }

            if (rightLabel != -1) {
                drawText(1024, strings[rightLabel], 126, 127 - getFontHeight(0), 24);
            }

        }
    }

}
