import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable {

    public static int[] colorPalette;
    public static final byte ihdr[] = "IHDR".getBytes();
    public static final byte trns[] = "tRNS".getBytes();
    public static final byte iend[] = "IEND".getBytes();
    public static short tileMap[][];
    public static byte dataBuffer[] = new byte[16294];
    public static Image images[] = new Image[223];
    public static int imageFlags[] = new int[223];
    public static PlayerListener playerListener;
    public static int drawOffset;
    public static int lastInput = -1;
    public static Graphics currentGraphics = null;
    public static int frameCount;
    public static int currentTime;
    public static boolean selectionChanged;
    public static int selectionTime;
    public static byte[] byteLookup;
    public static short[] menuData;
    public static byte currentMode;
    public static boolean dirty;
    public static String[] labels = new String[96];
    public static Graphics graphics;
    public static ByteArrayOutputStream saveBuffer;
    public static DataOutputStream saveOut;
    public static ByteArrayInputStream loadBuffer;
    public static DataInputStream dataIn;
    public static boolean fullScreen;
    public static boolean isBusy;
    public static boolean levelLoaded;
    public static boolean updated;
    public static boolean gameOver2;
    public static boolean paused;
    public static boolean dialogShown;
    public static boolean fadeOut;
    public static boolean toggled;
    public static int dialogMenuIndex;
    public static String statusText2;
    public static int menuStack[] = new int[6];
    public static int cursorStack[] = new int[6];
    public static int slots[] = new int[8];
    public static int menuDepth;
    public static int cursorIndex;
    public static int itemCount;
    public static int menuType;
    public static int menuParam;
    public static int scrollTop;
    public static String pageText;
    public static int focusIndex;
    public static int visibleRows;
    public static int highlightY;
    public static String[] playerNames;
    public static int nameIndex;
    public static int editMode;
    public static int lastKeyIndex;
    public static int lastKeyTime;
    public static byte charCycle;
    public static int startIndex;
    public static int visibleNameRows;
    public static int playerCount;
    public static int maxPlayers;
    public static int dialogScroll;
    public static int dialogLines;
    public static int maxTextScroll;
    public static int[] history = new int[100];
    public static int playerSteps;
    public static int bestScore;
    public static int activeIndex;
    public static int[] valueTable;
    public static boolean facingRight;
    public static int barMax;
    public static int frameDelta;
    public static int fadeLevel;
    public static int tileSize;

    public static final boolean updateScroll() {
        if(paused) {
            // fadeOut makes finishRound run only once per pause.
            if(!fadeOut && !dialogShown) {
                finishRound();
                fadeOut = true;
            }
            updated = true;
            return true;
        }
        if(gameOver2)
            return false;
        // Keeps cursorIndex inside the window scrollTop .. scrollTop + visibleRows - 1.
        while(scrollTop > cursorIndex )
            scrollTop--;
        while(scrollTop + visibleRows <= cursorIndex )
            scrollTop++;
        // With rowHeight 20, cursorIndex 5 and scrollTop 3, the highlight sits at 52 + 2 * 20 =
        // 92.
        if(menuType == 0)
            highlightY = 52 + (cursorIndex - scrollTop) * rowHeight(0);
        else
        if(menuType == 3) {
            while(startIndex > nameIndex )
                startIndex--;
            while(startIndex + visibleNameRows <= nameIndex )
                startIndex++;
            highlightY = 52 + (nameIndex - startIndex) * rowHeight(0);
        } else
            highlightY = -1;
        if(dialogShown)
            highlightY = -1;
        updated = true;
        return true;
    }

    /**
     * Returns true when the item's command may run now: its second field is not 1, or a dialog is
     * already open. Returns false after opening a confirmation dialog, so kinds 2 and 3 with
     * argument 1 run only once confirmed.
     */
    public static final boolean activateDialog(int index) {
        short k = menuData[411 + (index * 4 + 1)];
        if(dialogShown || k != 1)
            return true;
        dialogShown = true;
        dialogMenuIndex = index;
        statusText2 = getString(index);
        if(statusText2 == null)
            statusText2 = labelWith(labels[27], labels[menuData[411 + (index * 4 + 3)]], 1);
        setTitle(0, statusText2, 226, 319 - rowHeight(0) - 4 - 10 - 52, false);
        dialogScroll = 0;
        return false;
    }

    public static final void activateMenuItem(int index, int button) {
        short k = menuData[411 + index * 4];
        short l = menuData[411 + (index * 4 + 1)];
        if(k == 1 && button == 1)
            pushMenu(l);
        if(k == 4 && button == 1) {
            // Kind 4 stores 1 minus the current value, flipping a 0/1 flag.
            byteLookup[l] = (byte)(1 - byteLookup[l]);
            refreshMenu();
            if (l == 0) {
                applyDefaults();
            }
            if (l == 1 && byteLookup[1] != 0) {
                startTimer(300);
            }
        }
        // Kind 5 adjusts a setting: button 1 by 100, button 2 by +1, button 3 by -1.
        if(k == 5) {
            if(button == 1)
                adjustSetting(l, 100);
            if(button == 2)
                adjustSetting(l, 1);
            if(button == 3)
                adjustSetting(l, -1);
            if (l == 0 && byteLookup[l] == 0) {
                applyDefaults();
            }
            refreshMenu();
        }
        if(k == 2 && button == 1 && activateDialog(index))
            handleCommand(index);
        if(k == 3 && button == 1 && activateDialog(index))
            onCommand(index);
    }

    public static final void handleCommand(int command) {
        if(command == 11)
            gameOver2 = true;
        if(command == 5)
            resetMenu();
        if(command == 13)
            popMenu();
        if(command == 14) {
            // The item is activated again while dialogShown is still true, so activateDialog
            // returns true at once and the confirmed command runs. Clearing the flag first would
            // just reopen the dialog.
            activateMenuItem(dialogMenuIndex, 1);
            dialogShown = false;
        }
        if(command == 15)
            dialogShown = false;
        if(command == 7)
            resetAllTables();
        if(command == 9) {
            byteLookup[2] = currentMode;
            // A zero mode falls back to 32.
            if (byteLookup[2] == 0) {
                byteLookup[2] = 32;
            }
            byteLookup[0] = 1;
            setVolume(byteLookup[2]);
        }
    }

    public static final void handleInput2(int keys) {
        // Multi-tap table: key n cycles through keyChars[keyCodes[n]] .. keyChars[keyCodes[n + 1] - 1]
        byte keyCodes[] = {
            0, 2, 17, 21, 25, 29, 33, 37, 
            42, 46, 51
        };
        char keyChars[] = {
            ' ', '0', '.', ',', '?', '!', '\'', '1', 
            '-', '/', ':', '_', '+', '&', '*', '<', 
            '>', 'a', 'b', 'c', '2', 'd', 'e', 'f', 
            '3', 'g', 'h', 'i', '4', 'j', 'k', 'l', 
            '5', 'm', 'n', 'o', '6', 'p', 'q', 'r', 
            's', '7', 't', 'u', 'v', '8', 'w', 'x', 
            'y', 'z', '9'
        };
        if(dialogShown) {
            if(hasKey(keys, 196612))
                activateMenuItem(14, 1);
            if(hasKey(keys, 43))
                activateMenuItem(15, 1);
            if(hasKey(keys, 131072) && --dialogScroll < 0)
                dialogScroll = 0;
            // Dialog scroll is clamped to 0..dialogLines - 1.
            if(hasKey(keys, 131074) && ++dialogScroll >= dialogLines - 1)
                dialogScroll = dialogLines - 1;
            return;
        }
        if(paused) {
            if(hasKey(keys, 262153)) {
                paused = false;
                unloadSprites(7);
                changeState(4);
                closeDialog();
                resumeGame();
            }
            return;
        }
        short keyCode;
        switch(menuType) {
        default:
            break;

        case 0: // '\0'
            int j1 = 0;
            if(hasKey(keys, 131072))
                j1 = -1;
            if(hasKey(keys, 131074))
                j1 = 1;
            // Keeps stepping, wrapping at both ends, until it lands on an item whose third field
            // is 0. The list needs at least one such item or this never ends.
            while(j1 != 0) {
                selectionChanged = true;
                selectionTime = currentTime;
                cursorIndex += j1;
                if(cursorIndex < 0)
                    cursorIndex = itemCount - 1;
                if(cursorIndex >= itemCount)
                    cursorIndex = 0;
                keyCode = menuData[411 + (slots[cursorIndex] * 4 + 2)];
                if(keyCode == 0)
                    j1 = 0;
            }
            int i2 = slots[cursorIndex];
            if(hasKey(keys, 196612) || hasKey(keys, 131085) || hasKey(keys, 131087)) {
                int k2 = 1;
                if(hasKey(keys, 196612))
                    k2 = 1;
                else
                if(hasKey(keys, 131085))
                    k2 = 2;
                else
                if(hasKey(keys, 131087))
                    k2 = 3;
                activateMenuItem(i2, k2);
            }
            break;

        case 1: // '\001'
            if(hasKey(keys, 131074))
                focusIndex++;
            if(hasKey(keys, 131072))
                focusIndex--;
            if(focusIndex > maxTextScroll)
                focusIndex = maxTextScroll;
            if(focusIndex < 0)
                focusIndex = 0;
            break;

        case 2: // '\002'
            onPlayerEvent(keys, menuStack[menuDepth]);
            if(hasKey(keys, 131072) || hasKey(keys, 131074)) {
                selectionChanged = true;
                selectionTime = currentTime;
            }
            return;

        case 3: // '\003'
            if(editMode == 1) {
                if(hasKey(keys, 43)) {
                    activateMenuItem(13, 1);
                    return;
                }
                // Row -2 is the confirm row, -1 the player-count row, and 0 and up are the names.
                // On row -1 the keys 131087 and 131085 change playerCount instead of moving.
                if(hasKey(keys, 131072) || nameIndex != -1 && hasKey(keys, 131087)) {
                    nameIndex--;
                    // Moving up from -2 wraps to the last name. Moving down from the last name
                    // wraps back to -2.
                    if(nameIndex < -2)
                        nameIndex = playerCount - 1;
                    selectionChanged = true;
                    return;
                }
                if(hasKey(keys, 131074) || nameIndex != -1 && hasKey(keys, 131085)) {
                    nameIndex++;
                    if(nameIndex == playerCount)
                        nameIndex = -2;
                    selectionChanged = true;
                    return;
                }
                if(nameIndex == -1) {
                    if(hasKey(keys, 131087)) {
                        // playerCount wraps within 1..maxPlayers.
                        playerCount--;
                        if(playerCount == 0)
                            playerCount = maxPlayers;
                        selectionChanged = true;
                    } else
                    if(hasKey(keys, 131085) || hasKey(keys, 196612)) {
                        playerCount++;
                        if(playerCount > maxPlayers)
                            playerCount = 1;
                        selectionChanged = true;
                    }
                    return;
                }
                if(hasKey(keys, 196612)) {
                    if(nameIndex == -2) {
                        try {
                            // Record layout is one byte holding the count, then one UTF string per
                            // player. Empty names are saved as their default. A failed save is
                            // ignored and the flow continues.
                            saveBuffer = new ByteArrayOutputStream();
                            saveOut = new DataOutputStream(saveBuffer);
                            saveOut.writeByte(playerCount);
                            for(int k3 = 0; k3 < playerCount; k3++) {
                                String name;
                                if((name = playerNames[k3]).equals(""))
                                    name = new StringBuffer("Playman").append(k3 + 1).toString();
                                saveOut.writeUTF(name);
                            }
                            byte data[] = saveBuffer.toByteArray();
                            saveBuffer = null;
                            saveOut = null;
                            saveBytes("mrgdefnames", data);
                        } catch(Exception _ex) { }
                        // Unused slots get numbered label 9 entries, counting from 1 after the
                        // last real player.
                        for(int j2 = playerCount; j2 < maxPlayers; j2++)
                            playerNames[j2] = labelWith(labels[9], new StringBuffer().append(j2 - playerCount + 1).toString(), 1);

                        // slots[0] holds the item read from the screen record when this screen was
                        // loaded.
                        activateMenuItem(slots[0], 1);
                        return;
                    }
                    if(nameIndex >= 0) {
                        // A default "Playman" name is cleared so typing starts empty. Confirming
                        // an empty name restores the default below.
                        if(playerNames[nameIndex].startsWith("Playman"))
                            playerNames[nameIndex] = "";
                        editMode = 2;
                        charCycle = 0;
                        return;
                    }
                }
                return;
            }
            int l2 = keyToLetter(keys);
            if(l2 != -1) {
                String s = playerNames[nameIndex];
                // A repeat press of the same key within 1000 ms replaces the last character
                // instead of appending one.
                if(lastKeyIndex == l2 && currentTime - lastKeyTime < 1000) {
                    charCycle++;
                    // Wraps within the key's own run of characters. Key 2 covers keyChars[17..20],
                    // four entries, so a fifth quick press brings charCycle back to 0.
                    if(charCycle == keyCodes[l2 + 1] - keyCodes[l2])
                        charCycle = 0;
                    if(s.length() > 0)
                        s = s.substring(0, s.length() - 1);
                    playerNames[nameIndex] = new StringBuffer().append(s).append(keyChars[keyCodes[l2] + charCycle]).toString();
                } else
                if(lastKeyIndex != l2 || currentTime - lastKeyTime >= 1000) {
                    charCycle = 0;
                    // A new character on a full 8-character name overwrites the last one, so names
                    // never exceed 8 characters.
                    if(s.length() == 8)
                        s = s.substring(0, s.length() - 1);
                    playerNames[nameIndex] = new StringBuffer().append(s).append(keyChars[keyCodes[l2] + charCycle]).toString();
                }
                lastKeyTime = currentTime;
                lastKeyIndex = l2;
                return;
            }
            if(hasKey(keys, 196612)) {
                if(playerNames[nameIndex].length() == 0)
                    playerNames[nameIndex] = new StringBuffer("Playman").append(nameIndex + 1).toString();
                editMode = 1;
                selectionChanged = true;
                return;
            }
            if(hasKey(keys, 43)) {
                if(playerNames[nameIndex].length() > 0) {
                    playerNames[nameIndex] = playerNames[nameIndex].substring(0, playerNames[nameIndex].length() - 1);
                    charCycle = 0;
                    selectionChanged = true;
                }
                lastKeyTime = currentTime;
                // Forgetting the last key makes the next press start a new character rather than
                // cycle the one just erased.
                lastKeyIndex = -1;
            }
            return;
        }
        // Key 43 at the top level leaves through item 11 when fullScreen, else through item 5.
        // Deeper levels pop one level through item 13.
        if(hasKey(keys, 43))
            if(menuDepth == 0) {
                if(fullScreen)
                    activateMenuItem(11, 1);
                else
                    activateMenuItem(5, 1);
            } else {
                activateMenuItem(13, 1);
            }
    }

    public static final void clearMenuStack() {
        menuDepth = -1;
    }

    /**
     * Screen records start at menuData[296] and are located through menuData[392 + screen]. Each
     * record begins with type and parameter. Items are four shorts each from menuData[411]: kind,
     * argument, flag, label index.
     */
    public static final void loadMenuScreen() {
        int k = menuStack[menuDepth];
        short l = menuData[392 + k];
        menuType = menuData[296 + l];
        menuParam = menuData[296 + (l + 1)];
        itemCount = 0;
        scrollTop = 0;
        int k1;
        if(menuType == 0) {
            // Field 2 is the entry count. Entries of -1 and items with flag 2 are left out. slots
            // has room for 8.
            for(int i1 = 3; i1 < menuData[296 + (l + 2)] + 3; i1++) {
                short l1;
                if((l1 = menuData[296 + (l + i1)]) != -1 && menuData[411 + (l1 * 4 + 2)] != 2) {
                    slots[itemCount] = l1;
                    itemCount++;
                }
            }

        } else
        if(menuType == 1) {
            k1 = menuData[296 + (l + 2)];
            short j1 = menuData[296 + (l + 3)];
            switch(k1) {
            default:
                break;

            case 1: // '\001'
                pageText = labels[j1];
                if(k == 3) {
                    pageText = new StringBuffer().append(pageText).append("\n\n").append(labels[44]).toString();
                }
                break;

            case 2: // '\002'
                if(j1 < 256)
                    pageText = encodeScores(j1);
                break;
            }
            setTitle(0, pageText, 226, 319 - rowHeight(0) - 4 - 10 - 52, false);
            focusIndex = 0;
            // A text page counts as a single item.
            itemCount++;
        } else
        if(menuType == 3) {
            maxPlayers = menuData[296 + (l + 2)];
            slots[itemCount] = menuData[296 + (l + 4)];
            if(playerNames == null)
                playerNames = new String[6];
            nameIndex = -2;
            editMode = 1;
            lastKeyIndex = -1;
            lastKeyTime = currentTime;
            // Starts at -2 so the confirm and count rows sit above the names.
            startIndex = -2;
            // With rowHeight 20 this is (319 - 20 - 4 - 10 - 52) / 20 = 233 / 20 = 11 rows.
            visibleNameRows = (319 - rowHeight(0) - 4 - 10 - 52) / rowHeight(0);
            byte count = 0;
            byte abyte0[];
            if((abyte0 = loadBytes("mrgdefnames")) != null) {
                try {
                    loadBuffer = new ByteArrayInputStream(abyte0);
                    dataIn = new DataInputStream(loadBuffer);
                    count = dataIn.readByte();
                    for(int l2 = 0; l2 < count; l2++)
                        playerNames[l2] = dataIn.readUTF();

                    loadBuffer = null;
                    dataIn = null;
                } catch(Exception _ex) { }
            }
            // Slots from count up to 6 get default names. Without a stored record count stays 0,
            // so all six are defaults.
            for(int i2 = count; i2 < 6; i2++)
                playerNames[i2] = new StringBuffer("Playman").append(i2 + 1).toString();

        } else
        if(menuType == 2)
            onAlarm(k);
        updateMenuSelection(k);
    }

    /**
     * menuStack and cursorStack hold 6 entries, so depth must stay below 6. Pushing from depth -1
     * saves no cursor.
     */
    public static final void pushMenu(int itemIndex) {
        if(menuDepth >= 0)
            cursorStack[menuDepth] = cursorIndex;
        menuDepth++;
        menuStack[menuDepth] = itemIndex;
        cursorIndex = 0;
        loadMenuScreen();
    }

    /**
     * Needs a depth of at least 1. The cursor returns to where it was when this level was pushed.
     */
    public static final void popMenu() {
        menuDepth--;
        cursorIndex = cursorStack[menuDepth];
        loadMenuScreen();
    }

    public static final void drawScrollArrows(boolean flag, boolean flag1) {
        if(dirty)
            return;
        int k = 319 - rowHeight(0);
        k += rowHeight(0) >> 1;
        int l = 0;
        int i1 = rowHeight(0) >> 1;
        int j1 = i1;
        graphics.setColor(0);
        // Each arrow is drawn black, then white one pixel higher, giving a shadow. ORing with
        // 0xff000000 makes the ARGB colour opaque.
        if(flag)
            DirectUtils.getDirectGraphics(graphics).fillTriangle(120 - j1, k - 1, 120, k - i1 - 1, 120 + j1, k - 1, graphics.getColor() & 0xffffff | 0xff000000);
        if(flag1)
            DirectUtils.getDirectGraphics(graphics).fillTriangle(120 - j1, k + 1, 120, k + i1 + 1, 120 + j1, k + 1, graphics.getColor() & 0xffffff | 0xff000000);
        k--;
        graphics.setColor(0xffffff);
        if(flag)
            DirectUtils.getDirectGraphics(graphics).fillTriangle(121 - l - j1, k - 1, 121 - l, k - i1 - 1, 121 - l + j1, k - 1, graphics.getColor() & 0xffffff | 0xff000000);
        if(flag1)
            DirectUtils.getDirectGraphics(graphics).fillTriangle(121 - l - j1, k + 1, 121 - l, k + i1 + 1, 121 - l + j1, k + 1, graphics.getColor() & 0xffffff | 0xff000000);
    }

    public static final void drawSideArrows(boolean flag, boolean flag1) {
        if(dirty)
            return;
        int k = 319 - rowHeight(0);
        k += rowHeight(0) >> 1;
        int l = 0;
        int i1 = rowHeight(0) >> 1;
        int j1 = i1;
        // Makes the half-width odd: rowHeight 20 gives i1 = 10 and j1 = 11.
        if((j1 & 1) != 0)
            j1 = i1;
        else
            j1 = i1 + 1;
        graphics.setColor(0);
        if(flag)
            DirectUtils.getDirectGraphics(graphics).fillTriangle(119 - l, k - i1, 120 - l - j1, k, 119 - l, k + i1, graphics.getColor() & 0xffffff | 0xff000000);
        if(flag1)
            DirectUtils.getDirectGraphics(graphics).fillTriangle(121 - l, k - i1, 120 - l + j1, k, 121 - l, k + i1, graphics.getColor() & 0xffffff | 0xff000000);
        k--;
        graphics.setColor(0xffffff);
        if(flag)
            DirectUtils.getDirectGraphics(graphics).fillTriangle(120 - l, k - i1, 121 - l - j1, k, 120 - l, k + i1, graphics.getColor() & 0xffffff | 0xff000000);
        if(flag1)
            DirectUtils.getDirectGraphics(graphics).fillTriangle(122 - l, k - i1, 121 - l + j1, k, 122 - l, k + i1, graphics.getColor() & 0xffffff | 0xff000000);
    }

    public static final void drawItemLabels(int left, int right) {
        if(dirty)
            return;
        drawOffset = 0;
        graphics.setColor(0xffffff);
        // Anchors 20 and 24 equal Graphics TOP|LEFT and TOP|RIGHT, pinning the labels to the left
        // and right edges.
        if(left != -1)
            drawTextAt(1024, labels[left], 3, 319 - rowHeight(0), 20);
        if(right != -1)
            drawTextAt(1024, labels[right], 237, 319 - rowHeight(0), 24);
    }

}
