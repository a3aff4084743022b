import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * All state is static. instance holds the single canvas, which is used for resource loading and
 * for feeding synthetic key presses.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    public static short[][] palettes;
    public static boolean palettesLoaded;
    public static short[][] images;
    public static boolean[] soundGroupLoaded;
    public static Sound[] sounds;
    public static int playingSound;
    public static boolean soundReady;
    public static Font small;
    public static Font base;
    public static Font large;
    public static Font tiny;
    public static int outlineColor;
    public static int currentFont;
    public static int fontFrame;
    public static Graphics fontGraphics;
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    public static int frameCount;
    public static int gameTime;
    public static int playTime;
    public static int frameDelta;
    public static boolean blinkOn;
    public static int lastBlinkTime;
    public static boolean timerPaused;
    public static int realTime;
    public static int previousTime;
    public static int sampleCount;
    public static int averageFrameTime;
    public static int startTime;
    public static int[] frameTimes;
    public static byte[] options;
    public static byte[] resourceTypes;
    public static short[] resourceTable;
    public static int[] resourceOffsets;
    public static boolean progressEnabled;
    public static boolean loadingRequested;
    public static int loadingDots;
    public static DataInputStream input;
    public static boolean backlightEnabled;
    public static long keyHoldTime;
    public static String[] texts;
    public static byte[] slotValues;
    public static boolean[] keyStates;
    public static boolean[] slotFlags;
    public static int pressedKeys;
    public static boolean repaintNeeded;
    public static Graphics graphics;
    public static boolean menuOpen;
    public static boolean savePending;
    public static ByteArrayOutputStream saveBuffer;
    public static DataOutputStream saveOutput;
    public static ByteArrayInputStream loadBuffer;
    public static DataInputStream loadInput;
    public static boolean exitRequested;
    public static boolean inGame;
    public static boolean loadingMode;
    public static boolean visible;
    public static MainMidlet midlet;
    public static Thread thread;
    public static GameCanvas instance;
    public static boolean threadRunning;
    public static boolean pausePending;
    public static boolean gameOver;
    public static boolean soundEnabled;
    public static boolean levelComplete;
    public static int menuSelection;
    public static String messageText;
    public static int[] scoreTable;
    public static int[] scoreLevels;
    public static int[] itemSlots;
    public static int cameraX;
    public static int cameraY;
    public static int viewWidth;
    public static int viewHeight;
    public static int scrollSpeed;
    public static int levelIndex;
    public static String statusText;
    public static int menuIndex;
    public static int menuTop;
    public static int menuCount;
    public static int textScroll;
    public static int textLines;
    public static String[] menuItems;
    public static int dialogState;
    public static int dialogTimer;
    public static int lives;
    public static int score;
    public static byte difficulty;
    public static int bonus;
    public static int energy;
    public static int ammo;
    public static int combo;
    public static int stageNumber;
    public static int worldNumber;
    public static int[] highScores;
    public static String[] highScoreNames;
    public static int targetCount;
    public static int hitCount;
    public static int missCount;
    public static int timeLimit;
    public static int[] listValues;
    public static String[] listNames;
    public static String[] listDetails;
    public static boolean listReady;
    public static int listCount;
    public static int listScroll;
    public static int listSelection;
    public static int playerX;
    public static int playerY;
    public static int playerSpeedX;
    public static int playerSpeedY;
    public static int playerState;
    public static int playerFrame;
    public static int playerDirection;
    public static int playerHealth;
    public static int playerTimer;
    public static int invincibleTimer;
    public static String levelName;
    public static int spawnTimer;
    public static int spawnIndex;
    public static int enemyCount;
    public static int enemyTimer;
    public static String hintText;
    public static Random random;
    public static boolean shaking;
    public static int shakeTimer;
    public static int shakeOffset;
    public static int mapWidth;
    public static int mapHeight;
    public static int tileSize;
    public static Entity[] entities;
    public static byte[] tileMap;
    public static int[] entityX;
    public static int[] entityY;
    public static int[] entityType;
    public static int[] entityState;
    public static int entityTotal;
    public static int scrollX;
    public static int scrollY;
    public static boolean scrolling;
    public static int targetScrollX;
    public static int targetScrollY;
    public static int cursorX;
    public static boolean cursorVisible;
    public static int cursorY;
    public static boolean bossActive;
    public static int bossHealth;
    public static boolean bossDefeated;
    public static boolean doorOpen;
    public static boolean keyCollected;
    public static int collectedKeys;
    public static int coinCount;
    public static int lastKey;
    public static int gemCount;
    public static int bombCount;
    public static String popupText;
    public static boolean popupVisible;
    public static int popupTimer;
    public static short[] colorTable;
    public static int[] animFrames;
    public static int animTimer;
    public static boolean flashOn;
    public static boolean musicOn;
    public static boolean tutorialShown;
    public static boolean cheatMode;
    public static boolean demoMode;
    public static boolean levelLoaded;
    public static boolean levelStarted;
    public static boolean waitingForKey;
    public static boolean showFps;
    public static boolean continueAvailable;
    public static int bgOffset;
    public static int bgSpeed;
    public static int fadeLevel;
    public static int fadeDirection;
    public static int transitionTimer;
    public static int transitionType;
    public static int nextState;
    public static int gameState;
    public static int previousState;
    public static int stateTimer;
    public static int introTimer;
    public static int creditsScroll;
    public static int creditsLine;
    public static int arrowFrame;
    public static int hudX;
    public static int hudY;
    public static int hudWidth;
    public static int hudHeight;
    public static int barValue;
    public static int barMax;
    public static int[] particleX;
    public static int[] particleY;
    public static int[] particleSpeedX;
    public static int[] particleSpeedY;
    public static int[] particleLife;
    public static int[] particleType;
    public static int[] particleColor;
    public static int[] bulletX;
    public static int[] bulletY;
    public static int bulletCount;
    public static int weaponType;
    public static int weaponLevel;
    public static int fireTimer;
    public static int reloadTimer;
    public static int jumpTimer;
    public static int jumpHeight;
    public static int fallSpeed;
    public static int gravity;
    public static int groundY;
    public static int ceilingY;
    public static int leftBound;
    public static int rightBound;
    public static int checkpointX;
    public static int checkpointY;
    public static int exitX;
    public static int exitY;
    public static int itemX;
    public static int itemY;
    public static int itemType;
    public static int itemTimer;
    public static int bonusTimer;
    public static int bonusScore;
    public static int timeBonus;
    public static int lifeBonus;
    public static int totalScore;
    public static int displayedScore;
    public static int scoreStep;
    public static int rankIndex;
    public static int rankTimer;
    public static int messageTimer;
    public static int messageIndex;
    public static int messageX;
    public static int messageY;
    public static int messageLines;
    public static int messageWidth;
    public static boolean messageActive;
    public static boolean confirmDialog;
    public static int confirmSelection;
    public static boolean soundMenu;
    public static int optionIndex;
    public static boolean optionChanged;
    public static int softKeyLeft;
    public static int softKeyRight;
    public static int softKeyTimer;
    public static int keyRepeatTimer;
    public static int keyRepeatCode;
    public static int keyDelay;
    public static int idleTimer;
    public static int idleLimit;

    public static final void loadPalettes() {
        if (palettesLoaded) {
            return;
        }
        try {
            openResource("p", 0L);
            int byte1;
            // The count is an unsigned byte, 0 to 255.
            if ((byte1 = input.readByte()) < 0) {
                byte1 += 256;
            }
            palettes = new short[byte1][];
            for (int i = 0; i < byte1; ++i) {
                int byte2;
                if ((byte2 = input.readByte()) < 0) {
                    byte2 += 256;
                }
                GameCanvas.palettes[i] = new short[byte2];
                // Slot 0 is never stored in the file and stays 0, so a palette with count c holds
                // c - 1 shorts. readImage maps pixel index 0 to 0 without consulting the palette.
                for (int j = 1; j < byte2; ++j) {
                    GameCanvas.palettes[i][j] = input.readShort();
                }
            }
            // Set only after every palette has been read, so a failed read leaves this false and
            // the next call starts over.
            palettesLoaded = true;
        }
        catch (Exception ex) {}
    }

    public static final void loadImageGroup(final int n) {
        loadPalettes();
        // resourceTable[36 + n] is the image count of group n and resourceTable[46 + n] is its
        // first slot in images. freeImageGroup uses the same ranges.
        final short n2 = resourceTable[36 + n];
        int n3 = resourceTable[46 + n];
        // Only the group's first image slot is checked, so a group counts as loaded once its first
        // image exists.
        if (GameCanvas.images[n3] != null) {
            return;
        }
        try {
            openResource("g" + n, 0L);
            for (int n4 = 0; n4 < n2; ++n4) {
                showProgress(2, n3);
                readImage(n3);
                ++n3;
            }
            closeInput();
        }
        catch (Exception ex) {
            return;
        }
    }

    public static final void freeImageGroup(final int n) {
        final short n2 = resourceTable[36 + n];
        int i = resourceTable[46 + n];
        for (int n3 = 0; n3 < n2; ++n3) {
            GameCanvas.images[i] = null;
            ++i;
        }
        System.gc();
    }

    // Pixel data is followed by width, height and a flag telling whether any pixel is not fully opaque.
    public static final void readImage(final int n) {
        try {
            final short n2 = input.readShort();
            final short n3 = input.readShort();
            final int n4 = n2 * n3;
            // Palette index for every pixel of this image.
            final int byte1 = input.readUnsignedByte();
            // Three extra slots after the pixels hold width, height and the transparency flag.
            // getTileWidth and getTileHeight read them from length - 3.
            GameCanvas.images[n] = new short[n4 + 3];
            int n5 = 0;
            for (int i = 0; i < n4; ++i) {
                int byte2 = input.readUnsignedByte();
                short n6 = 0;
                if (byte2 < 0) {
                    byte2 += 256;
                }
                if (byte2 != 0) {
                    n6 = palettes[byte1][byte2];
                }
                // 0xF000 is a fully opaque alpha nibble. Any other value, including the 0 used for
                // index 0, marks the image as needing the ARGB path in drawImage.
                if ((n6 & 0xF000) != 0xF000) {
                    n5 = 1;
                }
                images[n][i] = n6;
            }
            images[n][n4] = n2;
            images[n][n4 + 1] = n3;
            images[n][n4 + 2] = (short)n5;
            // Each image record ends with one byte that is consumed and discarded so the next
            // image starts aligned.
            input.readUnsignedByte();
        }
        catch (Exception ex) {}
    }

    public static final int getTileHeight(final int n) {
        final int z = images[n].length - 3;
        return images[n][z + 1];
    }

    public static final int getTileWidth(final int n) {
        final int z = images[n].length - 3;
        return images[n][z];
    }

    public static final void drawImage(final int n, final int n2, final int n3, final int n4, final int n5) {
        // Passed to drawPixels as its manipulation argument, so n5 picks a flip or rotation entry
        // from the table.
        final short n6 = resourceTable[56 + n5];
        final DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        final int z = images[n].length - 3;
        final int width = getTileWidth(n);
        final int tileHeight = getTileHeight(n);
        boolean b = false;
        // The pixel origin is shifted by the anchor so n2 and n3 name the anchor point rather than
        // the top-left corner.
        final int b2 = n2 - anchorOffsetX(n4, width);
        final int b3 = n3 - anchorOffsetY(n4, tileHeight);
        // 444 and 4444 are DirectGraphics.TYPE_USHORT_444_RGB and TYPE_USHORT_4444_ARGB
        int n7 = 444;
        // The flag written by readImage selects the format. Images with any non-opaque pixel use
        // 4444 with transparency on, and all others use 444.
        if (images[n][z + 2] != 0) {
            b = true;
            n7 = 4444;
        }
        directGraphics.drawPixels(images[n], b, 0, width, b2, b3, width, tileHeight, n6, n7);
    }

    public static final void initSounds() {
        GameCanvas.soundGroupLoaded = new boolean[2];
        GameCanvas.sounds = new Sound[13];
        GameCanvas.playingSound = -1;
        for (int i = 0; i < 2; ++i) {
            GameCanvas.soundGroupLoaded[i] = false;
        }
        GameCanvas.soundReady = true;
    }

    public static final void loadSoundGroup(final int n) {
        if (!GameCanvas.soundReady) {
            initSounds();
        }
        if (GameCanvas.soundGroupLoaded[n]) {
            return;
        }
        // resourceTable[66 + n] is the first resource index of group n and resourceTable[64 + n]
        // is its count. resourceOffsets[5 + first] is the group's byte offset in "s", and
        // resourceOffsets[32 + i] is entry i's byte length.
        final short n2 = resourceTable[66 + n];
        final short n3 = resourceTable[64 + n];
        openResource("s", resourceOffsets[5 + n2]);
        for (int i = n2; i < n2 + n3; ++i) {
            showProgress(3, i);
            final byte b = resourceTypes[i];
            final int n5 = resourceOffsets[32 + i];
            final short n6 = resourceTable[68 + i];
            // Entries of other types are still read, so the stream stays at the start of the next
            // entry. Only type 2 entries become Sound objects, in the slot given by
            // resourceTable[68 + i].
            if (b != 2 || GameCanvas.sounds[n6] == null) {
                final byte[] array = new byte[n5];
                try {
                    readFully(0, n5, array);
                    if (b == 2) {
                        GameCanvas.sounds[n6] = new Sound(array, 1);
                    }
                }
                catch (Exception ex) {}
            }
        }
        // Marked loaded even when some entries failed to read, so a failed entry is not retried
        // until the group is freed.
        GameCanvas.soundGroupLoaded[n] = true;
    }

    public static final void freeSoundGroup(final int n) {
        if (!GameCanvas.soundReady) {
            return;
        }
        // Stopped before the slots are released so no playing Sound is dropped.
        stopSoundGroup(n);
        if (GameCanvas.soundGroupLoaded[n]) {
            final short n2 = resourceTable[66 + n];
            final short n3 = resourceTable[64 + n];
            for (int i = n2; i < n2 + n3; ++i) {
                if (resourceTypes[i] == 2) {
                    final short n4 = resourceTable[68 + i];
                    GameCanvas.sounds[n4] = null;
                }
            }
            GameCanvas.soundGroupLoaded[n] = false;
            return;
        }
    }

    /**
     * n is a resource index, not a sound slot. playingSound keeps that resource index, which
     * stopSound compares against. n3 is passed to Sound.play as its loop count.
     */
    public static final void playSound(final int n, final int n2, final int n3) {
        if (GameCanvas.options[0] == 0) {
            return;
        }
        stopAllSounds();
        final byte b = resourceTypes[n];
        final short n4 = resourceTable[68 + n];
        if (b == 2) {
            if (GameCanvas.playingSound != -1) {
                stopSound(GameCanvas.playingSound);
            }
            try {
                GameCanvas.sounds[n4].play(n3);
            }
            catch (Exception ex) {}
            GameCanvas.playingSound = n;
        }
    }

    /**
     * Stops only when n is the sound recorded as playing. Requests for any other sound do nothing.
     */
    public static final void stopSound(final int n) {
        final short n2 = resourceTable[68 + n];
        final byte b;
        if ((b = resourceTypes[n]) == 2 && n == GameCanvas.playingSound) {
            GameCanvas.playingSound = -1;
            try {
                GameCanvas.sounds[n2].stop();
            }
            catch (Exception ex) {}
        }
    }

    public static final void stopSoundGroup(final int n) {
        if (GameCanvas.soundGroupLoaded[n]) {
            final short n2 = resourceTable[66 + n];
            final short n3 = resourceTable[64 + n];
            for (int i = n2; i < n2 + n3; ++i) {
                stopSound(i);
            }
        }
    }

    public static final void stopAllSounds() {
        if (!GameCanvas.soundReady) {
            return;
        }
        for (int i = 0; i < 2; ++i) {
            stopSoundGroup(i);
        }
    }

    // Horizontal shift for the HCENTER (1) and RIGHT (8) anchors.
    public static final int anchorOffsetX(final int n, final int n2) {
        if ((n & 1) != 0) {
            return n2 >> 1;
        }
        if ((n & 8) != 0) {
            return n2;
        }
        return 0;
    }

    // Vertical shift for the VCENTER (2) and BOTTOM (0x20) anchors.
    public static final int anchorOffsetY(final int n, final int n2) {
        if ((n & 2) != 0) {
            return n2 >> 1;
        }
        if ((n & 0x20) != 0) {
            return n2;
        }
        return 0;
    }

    // Bit 0x400 of the style draws an outline in outlineColor behind the text.
    public static final void drawText(final int n, final String s, final int n2, final int n3, final int n4) {
        setFont(graphics, n & 0x7F);
        // The colour current on entry is the text colour. It is saved because the outline passes
        // overwrite it.
        final int color = graphics.getColor();
        graphics.setColor(outlineColor);
        if ((n & 0x400) != 0x0) {
            graphics.drawString(s, n2 - 1, n3, n4);
            graphics.drawString(s, n2, n3 - 1, n4);
            graphics.drawString(s, n2 + 1, n3, n4);
            graphics.drawString(s, n2, n3 + 1, n4);
        }
        graphics.setColor(color);
        graphics.drawString(s, n2, n3, n4);
    }

    public static final int textWidth(final int n, final String s) {
        return getFont(n).stringWidth(s);
    }

    /**
     * Only the font codes 0, 1, 2 and 16 exist. Other codes give null here and -1 from fontHeight.
     */
    public static final Font getFont(final int n) {
        switch (n & 0x7F) {
            case 0: {
                return GameCanvas.small;
            }
            case 1: {
                return GameCanvas.base;
            }
            case 2: {
                return GameCanvas.large;
            }
            case 16: {
                return GameCanvas.tiny;
            }
            default: {
                return null;
            }
        }
    }

    public static final void setFont(final Graphics graphics, final int n) {
        final int n2 = n & 0x7F;
        // The font is set again whenever the Graphics, the frame or the font differs, so it is
        // applied at least once per frame even if other code changed it in between.
        if (GameCanvas.fontGraphics == graphics && GameCanvas.fontFrame == GameCanvas.frameCount && GameCanvas.currentFont == n2) {
            return;
        }
        GameCanvas.fontGraphics = graphics;
        GameCanvas.fontFrame = GameCanvas.frameCount;
        GameCanvas.currentFont = n2;
        graphics.setFont(getFont(n2));
    }

    public static final int fontHeight(final int n) {
        switch (n & 0x7F) {
            case 0: {
                return GameCanvas.small.getHeight();
            }
            case 1: {
                return base.getHeight();
            }
            case 2: {
                return large.getHeight();
            }
            case 16: {
                return GameCanvas.tiny.getHeight();
            }
            default: {
                return -1;
            }
        }
    }

    public static final void setClip(final int n, final int n2, final int n3, final int n4) {
        GameCanvas.clipX = n;
        GameCanvas.clipY = n2;
        GameCanvas.clipWidth = n3;
        GameCanvas.clipHeight = n4;
        applyClip();
    }

    public static final void applyClip() {
        graphics.setClip(GameCanvas.clipX, GameCanvas.clipY, GameCanvas.clipWidth, GameCanvas.clipHeight);
    }

    /**
     * The endpoints may come in either order. The fill width is n3 - n, so the pixel at the larger
     * x is not drawn. drawHLine(10, y, 5) fills x 5 to 9.
     */
    public static final void drawHLine(int n, final int n2, int n3) {
        if (n3 < n) {
            final int n4 = n;
            n = n3;
            n3 = n4;
        }
        graphics.fillRect(n, n2, n3 - n, 1);
    }

    public static final void resetTimer() {
        GameCanvas.startTime = (int)System.currentTimeMillis();
        GameCanvas.gameTime = 0;
        GameCanvas.realTime = 0;
        GameCanvas.previousTime = 0;
        restartTimer();
    }

    public static final void restartTimer() {
        GameCanvas.frameCount = 0;
        GameCanvas.sampleCount = 0;
        GameCanvas.frameDelta = 0;
        GameCanvas.playTime = 0;
        GameCanvas.timerPaused = false;
        // The game clock resumes from the real time elapsed since startTime rather than from 0.
        // Only resetTimer moves startTime.
        GameCanvas.gameTime = (int)System.currentTimeMillis() - GameCanvas.startTime;
        for (int i = 0; i < 4; ++i) {
            GameCanvas.frameTimes[i] = 0;
        }
        GameCanvas.keyHoldTime = 0L;
        GameCanvas.blinkOn = true;
        GameCanvas.lastBlinkTime = 0;
    }

    // Smooths the game clock over the last four frames and toggles the blink flag every 300 ms.
    public static final void updateTimer() {
        ++GameCanvas.frameCount;
        GameCanvas.previousTime = GameCanvas.gameTime;
        GameCanvas.realTime = (int)System.currentTimeMillis() - GameCanvas.startTime;
        final int z = GameCanvas.realTime - GameCanvas.previousTime;
        for (int i = 0; i < 3; ++i) {
            GameCanvas.frameTimes[i] = GameCanvas.frameTimes[i + 1];
        }
        GameCanvas.frameTimes[3] = GameCanvas.realTime;
        if (GameCanvas.sampleCount < 4) {
            ++GameCanvas.sampleCount;
        }
        // Averages over the samples held so far. frameTimes[4 - sampleCount] is the oldest filled
        // slot, so zeroed slots are never used. Four samples 100, 133, 166, 200 give (200 - 100) /
        // 4 = 25. On the first call after a restart the only sample is realTime itself, so the
        // average is 0.
        GameCanvas.averageFrameTime = (GameCanvas.realTime - GameCanvas.frameTimes[4 - GameCanvas.sampleCount]) / GameCanvas.sampleCount;
        GameCanvas.frameDelta = GameCanvas.gameTime;
        GameCanvas.gameTime += GameCanvas.averageFrameTime;
        // Shift binds looser than minus, so this adds a quarter of the gap (realTime - gameTime)
        // and pulls the smoothed clock toward the real one. gameTime 1000 and realTime 1040 add
        // 10.
        GameCanvas.gameTime += GameCanvas.realTime - GameCanvas.gameTime >> 2;
        GameCanvas.frameDelta = GameCanvas.gameTime - GameCanvas.frameDelta;
        // z compares the raw clock with the previous smoothed time. A jump of more than a second
        // either way, such as a suspend or a clock change, is replaced by a nominal 10 ms step so
        // game logic does not leap.
        if (z < -1000 || z > 1000) {
            GameCanvas.frameDelta = 10;
        }
        // Clamped so playTime and anything driven by frameDelta never move backwards.
        if (GameCanvas.frameDelta < 0) {
            GameCanvas.frameDelta = 0;
        }
        if (GameCanvas.inGame && !GameCanvas.timerPaused) {
            GameCanvas.playTime += GameCanvas.frameDelta;
        }
        if (GameCanvas.gameTime - GameCanvas.lastBlinkTime > 300) {
            GameCanvas.blinkOn = !GameCanvas.blinkOn;
            GameCanvas.lastBlinkTime = GameCanvas.gameTime;
        }
    }

    public static final void loadOptions() {
        GameCanvas.options = readRecord("ropt");
        // A missing record or one of the wrong length falls back to defaults. Options 0, 1 and 2
        // (sound, vibration and backlight, as read by playSound, vibrate and updateBacklight)
        // start switched on.
        if (GameCanvas.options == null || GameCanvas.options.length != 16) {
            GameCanvas.options = new byte[16];
            for (int i = 0; i < 16; ++i) {
                GameCanvas.options[i] = 0;
            }
            GameCanvas.options[0] = 1;
            GameCanvas.options[1] = 1;
            GameCanvas.options[2] = 1;
        }
    }

    public static final void saveOptions() {
        writeRecord("ropt", GameCanvas.options);
    }

    public static final void loadResourceTable() {
        try {
            openResource("i", 0L);
            // Sizes 27, 347 and 59 and the read order must match the layout of resource "i". Every
            // other table lookup indexes into these arrays.
            resourceTypes = new byte[27];
            readFully(0, 27, resourceTypes);
            resourceTable = new short[347];
            for (int i = 0; i < 347; ++i) {
                resourceTable[i] = input.readShort();
            }
            resourceOffsets = new int[59];
            for (int j = 0; j < 59; ++j) {
                resourceOffsets[j] = input.readInt();
            }
            closeInput();
        }
        catch (IOException ex) {}
    }

    public static final void drawScreen() {
        if (GameCanvas.loadingMode) {
            if (GameCanvas.loadingRequested) {
                String s = texts[42];
                // Appends 1 to 3 dots, cycling with each drawn frame.
                for (int i = 0; i < 1 + GameCanvas.loadingDots % 3; ++i) {
                    s += ".";
                }
                ++GameCanvas.loadingDots;
                // The width is measured with all three dots, so the box keeps its size while the
                // dots cycle.
                final int n = textWidth(0, texts[42] + "...");
                // The box is 1.25 times the text width. Text 80 wide gives a box 100 wide.
                final int n2 = n + (n >> 2);
                final int height = small.getHeight();
                // The box is two lines tall and sits above the screen's vertical centre at 64. The
                // black rectangle drawn first, offset one left and two down, shows as a shadow.
                final int n3 = 64 - (height >> 1) - height;
                graphics.setColor(0);
                graphics.fillRect(64 - (n2 >> 1) - 1, n3 + 2, n2, height << 1);
                graphics.setColor(16777215);
                graphics.fillRect(64 - (n2 >> 1), n3, n2, height << 1);
                graphics.setColor(8355711);
                graphics.drawRect(64 - (n2 >> 1), n3, n2, height << 1);
                graphics.setColor(8355711);
                // Anchor 36 is BOTTOM | LEFT. The left edge is fixed where the full three-dot text
                // would be centred, so added dots grow to the right without shifting the text.
                drawText(0, s, 64 - (textWidth(0, texts[42] + "...") >> 1), 64, 36);
                // Cleared so the overlay is drawn once per requestLoadingScreen call.
                GameCanvas.loadingRequested = false;
                return;
            }
            drawLoadingScreen();
            return;
        }
        if (!GameCanvas.inGame) {
            drawMenu();
            return;
        }
        drawGame();
    }

    /**
     * Does nothing unless progressEnabled is set, so loaders only tick the clock during a shown
     * loading phase.
     */
    public static final void showProgress(final int n, final int n2) {
        if (!progressEnabled) {
            return;
        }
        updateTimer();
        checkIdleTimeout(n, n2);
    }

    public static final void requestLoadingScreen() {
        GameCanvas.loadingRequested = true;
        waitForFrame();
    }

    public final void hideNotify() {
        if (GameCanvas.pausePending) {
            // Passes a key code taken from resourceTable[4] through keyPressed, so the pending
            // pause goes through normal key handling.
            GameCanvas.instance.keyPressed(resourceTable[4] - 20);
        }
        stopAllSounds();
        if (GameCanvas.inGame) {
            closeDialog();
        }
    }

    public final void showNotify() {
        // Keys held when the canvas was hidden would otherwise stay down after it returns.
        clearKeys();
        GameCanvas.visible = true;
        if (GameCanvas.pausePending) {
            GameCanvas.instance.keyPressed(resourceTable[4] - 20);
        }
    }

    /**
     * Returns record 1 only, or null when the store does not exist, because openRecordStore is
     * called without create.
     */
    public static final byte[] readRecord(final String str) {
        RecordStore open = null;
        byte[] record = null;
        try {
            open = RecordStore.openRecordStore(str, false);
            record = open.getRecord(1);
        }
        catch (Exception ex) {}
        // Closing sits in its own try so it still runs after a failed read.
        try {
            if (open != null) {
                open.closeRecordStore();
            }
        }
        catch (Exception ex2) {}
        return record;
    }

    public static final boolean writeRecord(final String s, final byte[] array) {
        RecordStore openRecordStore = null;
        boolean b = true;
        try {
            openRecordStore = RecordStore.openRecordStore(s, true);
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byteArrayOutputStream.write(array, 0, array.length);
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            // The store holds a single record. It is added when the store is empty and overwritten
            // as record 1 afterwards.
            if (openRecordStore.getNumRecords() == 0) {
                openRecordStore.addRecord(byteArray, 0, byteArray.length);
            }
            else {
                openRecordStore.setRecord(1, byteArray, 0, byteArray.length);
            }
        }
        catch (Exception ex) {
            b = false;
        }
        try {
            if (openRecordStore != null) {
                openRecordStore.closeRecordStore();
            }
        }
        catch (Exception ex2) {}
        return b;
    }

    public static final void deleteRecord(final String s) {
        try {
            RecordStore.deleteRecordStore(s);
        }
        catch (Exception ex) {}
    }

    public static final void closeInput() {
        if (GameCanvas.input != null) {
            try {
                GameCanvas.input.close();
            }
            catch (Exception ex) {}
            GameCanvas.input = null;
        }
    }

    /**
     * Any previous input is closed first, because only one resource stream is open at a time.
     */
    public static final void openResource(final String s, final long n) {
        try {
            showProgress(4, (int)n);
            closeInput();
            final DataInputStream stream = new DataInputStream(GameCanvas.instance.getClass().getResourceAsStream("/" + s));
            long n2 = n;
            // skip may skip fewer bytes than asked, so it repeats until the offset is consumed.
            while (n2 > 0L) {
                n2 -= stream.skip(n2);
            }
            GameCanvas.input = stream;
        }
        catch (Exception ex) {}
    }

    /**
     * Loops because a single read may deliver fewer bytes than requested.
     */
    public static final void readFully(final int n, final int n2, final byte[] array) throws IOException {
        int n3 = n2;
        int n4 = n;
        while (n3 > 0) {
            final int read = GameCanvas.input.read(array, n4, n3);
            n4 += read;
            n3 -= read;
        }
    }

    /**
     * n3 is a length in bytes. Only whole ints are read, so 10 bytes give 2 ints. The passed array
     * is reused when it is long enough, so callers must use the returned array.
     */
    public static final int[] loadInts(final int n, final int n2, final int n3, int[] array) {
        if (array == null || array.length < n3 >> 2) {
            array = new int[n3 >> 2];
        }
        try {
            openResource("b" + n, n2);
            for (int i = 0; i < n3 >> 2; ++i) {
                array[i] = GameCanvas.input.readInt();
            }
            closeInput();
        }
        catch (IOException ex) {}
        return array;
    }

    public static final void vibrate(final int n) {
        if (GameCanvas.options[1] == 0) {
            return;
        }
        try {
            // Stopping first makes a new request restart the vibration. The arguments to
            // startVibra are frequency 50 and duration n in milliseconds.
            DeviceControl.stopVibra();
            DeviceControl.startVibra(50, n);
        }
        catch (Exception ex) {}
    }

    public static final void updateBacklight() {
        int n = 0;
        if (GameCanvas.backlightEnabled && GameCanvas.options[2] != 0) {
            n = 1;
        }
        final int n2 = n;
        try {
            // Light 0 is the display backlight. It is set to full only when both the runtime flag
            // and option 2 allow it, and switched off otherwise.
            DeviceControl.setLights(0, (n2 != 0) ? 100 : 0);
        }
        catch (Exception ex) {}
    }

    public static final void freeTexts(final int n) {
        // Section n runs from resourceTable[30 + n] up to the start of section n + 1, so the table
        // needs an entry for n + 1.
        for (int i = resourceTable[30 + n]; i < resourceTable[30 + (n + 1)]; ++i) {
            GameCanvas.texts[i] = null;
        }
    }

    public static final void loadTexts(final int n) {
        // A section counts as loaded when its first string is present.
        if (GameCanvas.texts[resourceTable[30 + n]] != null) {
            return;
        }
        try {
            // resourceOffsets[n] is the byte offset of section n within "l". The strings are read
            // back-to-back as UTF records.
            openResource("l", resourceOffsets[n]);
            for (int i = resourceTable[30 + n]; i < resourceTable[30 + (n + 1)]; ++i) {
                GameCanvas.texts[i] = input.readUTF();
            }
            closeInput();
        }
        catch (Exception ex) {}
    }

    // Replaces the placeholder "%n" with the given value.
    public static final String replaceParam(final String s, final String s2, final int n) {
        final int index;
        if ((index = s.indexOf("%" + n)) == -1) {
            return s;
        }
        // The placeholder is assumed to be two characters, so only %1 to %9 are replaced cleanly,
        // and only the first occurrence. replaceParam("Score %1!", "50", 1) gives "Score 50!".
        return s.substring(0, index) + s2 + s.substring(index + 2, s.length());
    }

    /**
     * array[i] fills placeholder %(i + 1).
     */
    public static final String replaceParams(final String s, final String[] array) {
        String a = s;
        for (int i = 0; i < array.length; ++i) {
            a = replaceParam(a, array[i], i + 1);
        }
        return a;
    }

    public static final void clearKeys() {
        GameCanvas.pressedKeys = 0;
        for (int i = 0; i < 80; ++i) {
            GameCanvas.keyStates[i] = false;
        }
    }

    static {
        GameCanvas.palettesLoaded = false;
        GameCanvas.images = new short[142][];
        GameCanvas.soundReady = false;
        // Face 64 is FACE_PROPORTIONAL and face 0 is FACE_SYSTEM. Style 1 is STYLE_BOLD. Size 8 is
        // SIZE_SMALL, 0 is SIZE_MEDIUM and 16 is SIZE_LARGE.
        GameCanvas.small = Font.getFont(64, 1, 8);
        GameCanvas.base = Font.getFont(64, 1, 0);
        GameCanvas.large = Font.getFont(64, 0, 16);
        GameCanvas.tiny = Font.getFont(0, 0, 8);
        // -1 never matches a real font or frame, so the first setFont call always applies.
        GameCanvas.currentFont = -1;
        GameCanvas.fontFrame = -1;
        GameCanvas.fontGraphics = null;
        GameCanvas.clipX = 0;
        GameCanvas.clipY = 0;
        // The clip starts as a full 128 by 128 screen, the same size the loading overlay centres
        // on.
        GameCanvas.clipWidth = 128;
        GameCanvas.clipHeight = 128;
        GameCanvas.frameTimes = new int[4];
        GameCanvas.backlightEnabled = true;
        GameCanvas.keyHoldTime = 0L;
        GameCanvas.texts = new String[98];
        GameCanvas.slotValues = new byte[20];
        GameCanvas.keyStates = new boolean[80];
        GameCanvas.slotFlags = new boolean[20];
        GameCanvas.pressedKeys = 0;
        GameCanvas.menuOpen = false;
        GameCanvas.scoreTable = new int[6];
        GameCanvas.scoreLevels = new int[6];
        GameCanvas.itemSlots = new int[8];
        GameCanvas.listValues = new int[100];
        GameCanvas.listNames = new String[100];
        GameCanvas.listDetails = new String[100];
    }
}
