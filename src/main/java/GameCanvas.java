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
import java.util.TimeZone;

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
    public static boolean frameReady;
    public static ByteArrayOutputStream byteOut;
    public static DataOutputStream dataOut;
    public static ByteArrayInputStream byteIn;
    public static DataInputStream dataIn;
    public static boolean compactMode;
    public static boolean inGame;
    public static boolean loadingMode;
    public static boolean visible;
    public static MainMidlet currentScreen;
    public static Thread gameThread;
    public static GameCanvas instance;
    public static boolean exitRequested;
    public static boolean pausePending;
    public static boolean isTransitioning;
    public static boolean isLoading;
    public static boolean hasFocus;
    public static int bank;
    public static String label;
    public static int[] scoreTable;
    public static int[] scoreLevels;
    public static int[] itemSlots;
    public static int currentMenu;
    public static int cursor;
    public static int itemCount;
    public static int menuState;
    public static int cursorX;
    public static int levelIndex;
    public static String currentMessage;
    public static int lastScreen;
    public static int animFrame;
    public static int delay;
    public static int visibleRows;
    public static int textLines;
    public static String[] playerNames;
    public static int dialogState;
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
    public static int[] heights;
    public static String[] names;
    public static int lineHeight;
    public static int pageCount;
    public static int maxPages;
    public static int timeLimit;
    public static int[] listValues;
    public static String[] listNames;
    public static String[] listDetails;
    public static boolean listReady;
    public static int maxLineWidth;
    public static int stepRate;
    public static int columnWidth;
    public static int elapsedSec;
    public static int dayOfMonth;
    public static int enemyLimit;
    public static int maxCombo;
    public static int playerState;
    public static int playerFrame;
    public static int playerDirection;
    public static int playerHealth;
    public static int playerTimer;
    public static int invincibleTimer;
    public static String formattedText;
    public static int spawnTimer;
    public static int spawnIndex;
    public static int enemyCount;
    public static int enemyTimer;
    public static String lastMessage;
    public static Random random;
    public static boolean easyMode;
    public static int accumulated;
    public static int shakeOffset;
    public static int screenState;
    public static int difficulty2;
    public static int angleOffset;
    public static Stage[] animations;
    public static byte[] packedData;
    public static int[] lastBlock;
    public static int[] minHeights;
    public static int[] itemOffsets;
    public static int[] activeSlots;
    public static int stateTimer;
    public static int cursorFrame;
    public static int pendingAction;
    public static boolean showHelp;
    public static int phase;
    public static int gemCount;
    public static int cleared;
    public static boolean hasScore;
    public static int cursorY;
    public static boolean hitFlag;
    public static int lastSelection;
    public static boolean fading;
    public static boolean doorOpen;
    public static boolean keyCollected;
    public static int difficulty;
    public static int stepCount;
    public static int bonusTimer;
    public static int pageNumber;
    public static int bombCount;
    public static String title;
    public static boolean isTutorialMode;
    public static int bonus;
    public static short[] sineTable;
    public static int[] activeTable;
    public static int activeCount;
    public static boolean aimed;
    public static boolean finishedLevel;
    public static boolean bonusTaken;
    public static boolean introDone;
    public static boolean pauseRequested;
    public static boolean advance;
    public static boolean inDemo;
    public static boolean mainPhaseEnd;
    public static boolean bonusActive;
    public static boolean facingLeft;
    public static int alpha;
    public static int elapsed;
    public static int goldBonus;
    public static int activeLane;
    public static int gearOffset;
    public static int fontSize;
    public static int acceleration;
    public static int accel;
    public static int accumulator;
    public static int attempts;
    public static int bulletSpeed;
    public static int gear3Y;
    public static int flashTimer;
    public static int cursorRow;
    public static int stage;
    public static int brightness;
    public static int coinCount;
    public static int bonusLevel;
    public static int fogLevel;
    public static int barMax;
    public static int[] horizonPoints;
    public static int[] bridgeData;
    public static int[] hitBoxes;
    public static int[] frameDelays;
    public static int[] curvePoints;
    public static int[] obstacleLanes;
    public static int[] ammoTable;
    public static int[] costs;
    public static int[] bulletY;
    public static int baseValue;
    public static int activeSlot;
    public static int cooldownTicks;
    public static int cooldownStart;
    public static int cameraX;
    public static int lastRandom;
    public static int cameraY;
    public static int cameraAngle;
    public static int healAmount;
    public static int screenY;
    public static int bonusScore;
    public static int bgTop;
    public static int bgOffset;
    public static int bgSpeed;
    public static int animationStep;
    public static int screenXInt;
    public static int screenYInt;
    public static int angle;
    public static int burstCount;
    public static int priority;
    public static int cooldown;
    public static int highScore;
    public static int goalCount;
    public static int resetCount;
    public static int attackRange;
    public static int rewardTotal;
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
    public static boolean confirmed;
    public static boolean finishReady;
    public static int bestScore;
    public static boolean finished;
    public static int rank;
    public static boolean optionChanged;
    public static int ditchCount;
    public static int dirX;
    public static int dirY;
    public static int negRate;
    public static int nextSlot;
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
        closeInput();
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
        if (resourceTypes[n] == 2 && n == GameCanvas.playingSound) {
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
        if ((n & Graphics.HCENTER) != 0) {
            return n2 >> 1;
        }
        if ((n & Graphics.RIGHT) != 0) {
            return n2;
        }
        return 0;
    }

    // Vertical shift for the VCENTER (2) and BOTTOM (0x20) anchors.
    public static final int anchorOffsetY(final int n, final int n2) {
        if ((n & Graphics.VCENTER) != 0) {
            return n2 >> 1;
        }
        if ((n & Graphics.BOTTOM) != 0) {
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
                drawText(0, s, 64 - (textWidth(0, texts[42] + "...") >> 1), 64, Graphics.BOTTOM | Graphics.LEFT);
                // Cleared so the overlay is drawn once per requestLoadingScreen call.
                GameCanvas.loadingRequested = false;
                return;
            }
            drawLoadingScreen();
            return;
        }
        if (!GameCanvas.inGame) {
            drawMenu2();
            return;
        }
        updateSoftKeys();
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
        try {
            // Light 0 is the display backlight. It is set to full only when both the runtime flag
            // and option 2 allow it, and switched off otherwise.
            DeviceControl.setLights(0, (n != 0) ? 100 : 0);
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
        GameCanvas.small = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        GameCanvas.base = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        GameCanvas.large = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        GameCanvas.tiny = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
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


    // key masks
    private static final int KEY_OK_MASK = 0x00040004;
    private static final int KEY_RIGHT_MASK = 0x0002000F;
    private static final int KEY_LEFT_MASK = 0x00020011;


    static {
        // Face 64 is proportional; style 1 is bold and 0 plain; size 8 is small, 0 medium and 16
        // large.
        small = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        base = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        large = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        currentFont = -1;
        fontFrame = -1;
        clipWidth = 96 + 32;
        clipHeight = 96 + 32;
        backlightEnabled = true;
        texts = new String[7 * 7 * 2];
        slotValues = new byte[20];
        keyStates = new boolean[5 * 16];
        slotFlags = new boolean[20];
        scoreTable = new int[6];
        scoreLevels = new int[6];
        itemSlots = new int[8];
    }

    public final synchronized void keyPressed(int keyCode) {
        // run's repaint wait repeats while this gets set again, so a key event arriving mid-frame
        // extends the wait.
        this.repaintNeeded = true;

        // With 19 events queued, resetInputState is called before the new event is stored; the
        // event buffers have 20 entries.
        if (this.pressedKeys >= 19) {
            clearKeys();
        }

        // Raw codes are shifted up by 20 so the negative codes of soft and arrow keys land on
        // non-negative indexes. keyState has 80 slots, which covers raw codes -20 to 59.
        keyCode += 20;
        this.slotValues[this.pressedKeys] = (byte) keyCode;
        this.slotFlags[this.pressedKeys] = true;
        this.pressedKeys++;
    }
    public final synchronized void keyReleased(int keyCode) {
        this.repaintNeeded = true;

        if (this.pressedKeys >= 19) {
            clearKeys();
        }

        keyCode += 20;
        this.slotValues[this.pressedKeys] = (byte) keyCode;
        this.slotFlags[this.pressedKeys] = false;
        this.pressedKeys++;
    }
    public final void processKeys() {
        for (int index = 0; ; ++index) {
            // The key handlers queue events on the event thread, so the queue is emptied under
            // their lock, once no event is left to take.
            synchronized (this) {
                if (index >= this.pressedKeys) {
                    this.pressedKeys = 0;
                    break;
                }
            }
            byte key;
            // Presses set the held flag and go to the menu handler, or to handleKey3 once gameOver
            // is set. Releases only clear the held flag.
            if (this.slotFlags[index]) {
                this.keyStates[key = this.slotValues[index]] = true;
                if (!this.inGame) {
                    handleKeyPress(key);
                } else {
                    handleKey3(key);
                }
            } else if (this.keyStates[key = this.slotValues[index]]) {
                this.keyStates[key] = false;
            }
        }
    }

    // values from 65536 up hold a key count in the high half and an offset into dataTable in the low half
    public static final boolean isKeyHeld(int keyMask) {
        if (keyMask < 65536) {
            return keyStates[keyMask];
        } else {
            for (int index = 0; index < keyMask >> 16; ++index) {
                if (keyStates[resourceTable[(keyMask & '\uffff') + index]]) {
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
                if (resourceTable[(keyMask & '\uffff') + index] == key) {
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
        this.menuOpen = true;
        this.repaint();
        this.serviceRepaints();
    }

    public final void paint(Graphics g) {
        currentFont = -1;

        // Only repaints asked for through requestRepaint draw; other paint calls return after
        // clearing focusIndex.
        if (!this.menuOpen) {
            return;
        }

        this.menuOpen = false;
        DirectUtils.getDirectGraphics(g);
        this.graphics = g;
        drawScreen();
        // waitForFrame and run spin on this flag until the frame has been drawn.
        this.frameReady = true;
    }

    public static final void waitForFrame() {
        // Returns at once while a frame is still being drawn, so only one repaint wait runs at a
        // time.
        if (!frameReady) {
            return;
        }

        visible = false;
        loadingMode = true;
        instance.requestRepaint();

        do {
            try {
                Thread.yield();
            } catch (Exception ex) {}
        } while(!frameReady);

        loadingMode = false;
        System.gc();
    }

    public static final void initGame() {
        // Runs only once until run clears dirty again.
        if (!progressEnabled) {
            resetTimer();
            loadOptions();
            loadTexts(2);
            progressEnabled = true;
            loadImageGroup(2);
            loadSoundGroup(0);
            resetState();
            initGame2();
        }
    }

    public final void run() {
        progressEnabled = false;
        currentSlot = -1;
        frameReady = true;
        loadResourceTable();
        initGame();
        compactMode = false;
        inGame = false;
        loadingMode = false;
        visible = false;
        loadingRequested = false;
        refreshMenu();
        clearKeys();

        while (gameThread != null) {
            updateTimer();
            // updateLights runs at most once every 3000 of currentTime.
            if (realTime - keyHoldTime >= 3000L) {
                updateBacklight();
                keyHoldTime = realTime;
            }

            processKeys();
            // While gameOver is set, each pass polls stillPlaying. When it returns false, the menu
            // is rebuilt from scratch.
            if (inGame) {
                if (!updateFrame2()) {
                    resetState2();
                    restartTimer();
                    compactMode = false;
                    inGame = false;
                    visible = false;
                    refreshMenu();
                    clearKeys();
                }
            } else if (!updateScroll()) {
                visible = false;
                inGame = true;
                if (!compactMode) {
                    resetUiState();
                    restartTimer();
                    compactMode = true;
                    startLevel();
                } else if (lastMessage != null) {
                    layoutText(elapsedSec, lastMessage, dayOfMonth, enemyLimit, false);
                }

                clearKeys();
            }

            if (visible) {
                instance.requestRepaint();

                do {
                    repaintNeeded = false;

                    try {
                        Thread.yield();
                    } catch (Exception ex) {}
                } while(!frameReady || repaintNeeded);

                visible = false;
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
        saveOptions();
    }

    public static final void updateEngine() {
        currentScreen.quit();
    }

    public static final void closeDialog() {
        inGame = false;
        refreshMenu();
    }

    public static final void setMenuItemData(int item, int type, int value) {
        resourceTable[207 + item * 4] = (short) type;
        resourceTable[207 + (item * 4 + 1)] = (short) value;
    }

    public static final void resetState() {
        pausePending = true;
        isLoading = false;
        hasFocus = false;
        lastScreen = -1;
        animFrame = -1;
        textLines = -1;
        isTransitioning = false;
        playerCount = 1;
    }

    public static final void refreshMenu() {
        if (pausePending) {
            loadImageGroup(7);
            loadTexts(4);
            // The option starts at 0, and item 9 sets it to 1 only if its confirmation dialog is
            // accepted.
            options[0] = 0;
            openMessage(9);
        } else {
            // Rows left between the 26-pixel header and the bottom line. With a 12-pixel font,
            // (127 - 12 - 4 - 4 - 26) / 12 = 6.
            visibleRows = (127 - fontHeight(0) - 4 - 4 - 26) / fontHeight(0);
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
                loadImageGroup(0);
                loadTexts(1);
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
        freeImageGroup(0);
        freeTexts(1);
        currentMessage = null;
        label = null;
    }

    public static final boolean updateScroll() {
        if (pausePending) {
            if (!isLoading && !isTransitioning) {
                startIntro();
                isLoading = true;
            }

            visible = true;
            return true;
        } else if (exitRequested) {
            return false;
        } else {
            // cursorY2 is the first visible row. These loops shift it until cursorY2 <= cursor <
            // cursorY2 + visibleRows.
            while(levelIndex > cursor) {
                --levelIndex;
            }

            while(levelIndex + visibleRows <= cursor) {
                ++levelIndex;
            }

            if (menuState == 0) {
                textLines = 26 + (cursor - levelIndex) * (fontHeight(0) + 1);
            } else if (menuState == 3) {
                if (dialogState < choice) {
                    // Rows -2 and -1 of the name editor take the first two lines, so an elapsed2
                    // of -2 is line 0. From elapsed2 = choice on, the marker stays on the last
                    // line, choice + 1.
                    textLines = 26 + (dialogState - -2) * fontHeight(0);
                } else {
                    textLines = 26 + (choice - 1 - -2) * fontHeight(0);
                }
            } else {
                textLines = -1;
            }

            if (isTransitioning) {
                textLines = -1;
            }

            visible = true;
            return true;
        }
    }

    public static final boolean openMessage(int item) {
        // Item records start at dataTable[207], four shorts each: type, value, a flag (0
        // selectable, 2 hidden) and a string index for the label.
        short value = resourceTable[207 + (item * 4 + 1)];
        // A value of 1 asks for confirmation first. The item is kept in bank, and false tells the
        // caller not to act yet. While a dialog is open every item passes straight through, which
        // lets item 15 rerun the stored one.
        if (!isTransitioning && value == 1) {
            isTransitioning = true;
            bank = item;
            label = getMenuLabel(item);
            if (label == null) {
                label = replaceParam(texts[28], texts[resourceTable[207 + (item * 4 + 3)]], 1);
            }

            layoutText(0, label, 120, 127 - fontHeight(0) - 4 - 4 - 26, false);
            detailIndex = 0;
            return false;
        } else {
            return true;
        }
    }

    public static final void activateItem(int item, int action) {
        short type = resourceTable[207 + item * 4];
        short value = resourceTable[207 + (item * 4 + 1)];
        // Only action 1 has an effect here; type 1 opens the submenu given by value.
        if (type == 1 && action == 1) {
            pushMenu(value);
        }

        if (type == 4 && action == 1) {
            // Type 4 flips an option byte in mapBuffer between 0 and 1 and saves it at once.
            options[value] = (byte)(1 - options[value]);
            saveOptions();
            if (value == 0) {
                stopAllSounds();
            }

            if (value == 1 && options[1] != 0) {
                vibrate(300);
            }

            if (value == 2) {
                updateBacklight();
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
            options[0] = 1;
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
            if (keyMatches(key, KEY_OK_MASK)) {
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
            if (pausePending) {
                // Any of the five codes from dataTable[10] closes the intro and builds the first
                // menu.
                if (keyMatches(key, 327690)) {
                    pausePending = false;
                    freeImageGroup(7);
                    freeTexts(4);
                    refreshMenu();
                    clearKeys();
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
                        blinkOn = true;
                        lastBlinkTime = gameTime;
                        cursor += step;
                        if (cursor < 0) {
                            cursor = itemCount - 1;
                        }

                        if (cursor >= itemCount) {
                            cursor = 0;
                        }

                        // Only items with flag 0 stop the search, and the cursor wraps at both
                        // ends.
                        if ((itemFlag = resourceTable[207 + (itemSlots[cursor] * 4 + 2)]) == 0) {
                            step = 0;
                        }
                    }

                    value = itemSlots[cursor];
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
                    int menuId = scoreTable[currentMenu];
                    handlePointer(key, menuId);
                    if (keyMatches(key, 131072) || keyMatches(key, 131074)) {
                        blinkOn = true;
                        lastBlinkTime = gameTime;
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
                        if (keyMatches(key, 131072) || dialogState != -1 && keyMatches(key, KEY_LEFT_MASK)) {
                            --dialogState;
                            if (dialogState < -2) {
                                dialogState = playerCount - 1;
                            }

                            value = 0;
                            // scrollOffset is the first name shown; with choice 4 and elapsed2 5
                            // it is 2.
                            if (dialogState - choice + 1 >= 0) {
                                value = dialogState - choice + 1;
                            }

                            scrollOffset = value;
                            blinkOn = true;
                            return;
                        }

                        if (keyMatches(key, 131074) || dialogState != -1 && keyMatches(key, KEY_RIGHT_MASK)) {
                            ++dialogState;
                            if (dialogState > playerCount - 1) {
                                dialogState = -2;
                            }

                            value = 0;
                            if (dialogState - choice + 1 >= 0) {
                                value = dialogState - choice + 1;
                            }

                            scrollOffset = value;
                            blinkOn = true;
                            return;
                        }

                        // The count wraps between 1 and maxPlayers.
                        if (dialogState == -1) { //change number of players
                            if (keyMatches(key, KEY_LEFT_MASK)) {
                                --playerCount;
                                if (playerCount == 0) {
                                    playerCount = maxPlayers;
                                }

                                blinkOn = true;
                            } else if (keyMatches(key, KEY_RIGHT_MASK) || keyMatches(key, KEY_OK_MASK)) {
                                ++playerCount;
                                if (playerCount > maxPlayers) {
                                    playerCount = 1;
                                }

                                blinkOn = true;
                            }
                        } else if (keyMatches(key, KEY_OK_MASK)) { //OK
                            if (dialogState == -2) {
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
                                    writeRecord("mrgdefnames", data);
                                } catch (Exception ex) {
                                }

                                // Slots past the player count get strings[9], numbered from 1
                                // again.
                                for(value = playerCount; value < maxPlayers; ++value) {
                                    playerNames[value] = replaceParam(texts[9], (new StringBuffer()).append(value - playerCount + 1).toString(), 1);
                                }

                                // slotValues[0] holds the item read from the menu definition when
                                // the editor opened.
                                activateItem(itemSlots[0], 1);
                                return;
                            }

                            if (dialogState >= 0) {
                                // A default name is cleared so typing starts from empty.
                                if (playerNames[dialogState].startsWith("Playman")) {
                                    playerNames[dialogState] = "";
                                }

                                editMode = 2;
                                mode = 0;
                            }
                        }

                        return;
                    }

                    int digit;
                    if ((digit = digitFromKey(key)) != -1) {
                        String name = playerNames[dialogState];
                        // The same digit within 1000 of frameTick replaces the last character with
                        // the next one in that key's group, wrapping at the group's end.
                        if (lastCharKey == digit && gameTime - lastCharTime < 1000) {
                            ++mode;
                            if (mode == ofs[digit + 1] - ofs[digit]) {
                                mode = 0;
                            }

                            if (name.length() > 0) {
                                name = name.substring(0, name.length() - 1);
                            }

                            name = (new StringBuffer()).append(name).append(txt[ofs[digit] + mode]).toString();
                        } else if (lastCharKey != digit || gameTime - lastCharTime >= 1000) {
                            mode = 0;
                            // A new character never grows a name past 8; at 8 the last one is
                            // replaced.
                            if (name.length() == 8) {
                                name = name.substring(0, name.length() - 1);
                            }

                            name = (new StringBuffer()).append(name).append(txt[ofs[digit] + mode]).toString();
                        }

                        lastCharTime = gameTime;
                        lastCharKey = digit;
                        playerNames[dialogState] = name;
                        return;
                    }

                    // OK ends typing, and an empty name gets its default back.
                    if (keyMatches(key, KEY_OK_MASK)) {
                        if (playerNames[dialogState].length() == 0) {
                            playerNames[dialogState] = new StringBuffer("Playman").append(dialogState + 1).toString();
                        }

                        editMode = 1;
                        blinkOn = true;
                    } else if (keyMatches(key, 13)) {
                        if (playerNames[dialogState].length() > 0) {
                            playerNames[dialogState] = playerNames[dialogState].substring(0, playerNames[dialogState].length() - 1);
                            mode = 0;
                            blinkOn = true;
                        }

                        lastCharTime = gameTime;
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
        int menuId = scoreTable[currentMenu];
        // Menu definitions start at dataTable[95], found through the offset at dataTable[189 +
        // menuId]. Each holds the state, cursorX, then a count or parameter and its data.
        short entry = resourceTable[189 + menuId];
        int base = 95;
        menuState = resourceTable[base + (entry + 0)];
        cursorX = resourceTable[base + (entry + 1)];
        itemCount = 0;
        levelIndex = 0;
        if (menuState == 0) {
            for(int index = 3; index < resourceTable[base + (entry + 2)] + 3; ++index) {
                short itemId;
                // Empty slots (-1) and hidden items (flag 2) are left out of slotValues.
                if ((itemId = resourceTable[base + (entry + index)]) != -1 && resourceTable[207 + (itemId * 4 + 2)] != 2) {
                    itemSlots[itemCount] = itemId;
                    ++itemCount;
                }
            }
        } else {
            short value;
            if (menuState == 1) {
                value = resourceTable[base + (entry + 2)];
                short contentId = resourceTable[base + (entry + 3)];
                switch(value) {
                case 1:
                    currentMessage = texts[contentId];
                    if (menuId == 3) {
                        currentMessage = (new StringBuffer()).append(currentMessage).append("\n\n").append(texts[46]).toString();
                    }
                    break;
                case 2:
                    if (contentId < 256) {
                        currentMessage = tableToString(contentId);
                    }
                }

                layoutText(0, currentMessage, 120, 127 - fontHeight(0) - 4 - 4 - 26, false);
                delay = 0;
                ++itemCount;
            } else if (menuState == 3) {
                maxPlayers = resourceTable[base + (entry + 2)];
                itemSlots[itemCount] = resourceTable[base + (entry + 4)];
                if (playerNames == null) {
                    playerNames = new String[6];
                }

                dialogState = -2;
                editMode = 1;
                lastCharKey = -1;
                lastCharTime = gameTime;
                scrollOffset = 0;
                // Two lines go to the confirm and count rows, so with 6 visible rows 4 names fit.
                choice = (127 - fontHeight(0) - 4 - 4 - 26) / fontHeight(0) - 2;
                value = 0;
                byte[] data;
                if ((data = readRecord("mrgdefnames")) != null) {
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
            scoreLevels[currentMenu] = cursor;
        }

        ++currentMenu;
        scoreTable[currentMenu] = menuId;
        cursor = 0;
        loadMenuLevel();
    }

    public static final void popMenu() {
        --currentMenu;
        cursor = scoreLevels[currentMenu];
        loadMenuLevel();
    }

    public static final void drawArrows(boolean showUp, boolean showDown) {
        if (!loadingRequested) {
            // Centre of the bottom text line; with a 12-pixel font, 127 - 12 + 6 = 121.
            int arrowY = 127 - fontHeight(0) + (fontHeight(0) >> 1);
            int height = fontHeight(0) >> 1;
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
        if (!loadingRequested) {
            outlineColor = 0;
            graphics.setColor(16777215);
            if (leftLabel != -1) {
                // Anchor 20 is TOP|LEFT at x 2, and 24 below is TOP|RIGHT at x 126.
                drawText(1024, texts[leftLabel], 2, 127 - fontHeight(0), Graphics.TOP | Graphics.LEFT);
            }

            if (rightLabel != -1) {
                drawText(1024, texts[rightLabel], 126, 127 - fontHeight(0), Graphics.TOP | Graphics.RIGHT);
            }

        }
    }


	public static int drawState = 0;
	public static int[] timers = new int[6];
	public static int ammo;
	public static int boxWidth;
	public static int attackPower;
	public static int pauseTimer;
	public static int bossHealth;
	public static int frameCounter;
	public static int idleTicks;

	public static final void drawMenu2() {
		setClip(0, 0, 128, 128);
		if (isTransitioning) {
			drawMenuList();
			graphics.setColor(8355711);
			// detailIndex counts pages, so it is scaled by lines per page.
			drawTextPage(0, 4, 26, detailIndex * lineHeight);
			boolean leftArrow = false;
			if (detailIndex > 0) {
				leftArrow = true;
			}
			boolean rightArrow = false;
			if (detailIndex < pageCount - 1) {
				rightArrow = true;
			}
			drawArrows(leftArrow, rightArrow);
			drawSoftKeys(26, 27);
		} else {
			if (pausePending) {
				drawIntroScreen();
				drawSoftKeys(97, -1);
			} else {
				drawMenuList();
				int lineY = 26;
				int softLabelL = -1;
				int softLabelr = 0;
				boolean leftArrow = false;
				boolean rightArrow = false;
				if (currentMenu > 0) {
					softLabelr = 70;
				} else {
					if (compactMode) {
						softLabelr = 32;
					} else {
						softLabelr = 31;
					}
				}
				switch (menuState) {
				case 0: {
					for (int row = levelIndex; row < itemCount && row - levelIndex < visibleRows; ++row) {
						// Each entry is four shorts from dataTable offset 207: type, saveData
						// index, disabled flag and label string index. slotValues maps list rows
						// to entries.
						int entryIndex = itemSlots[row] * 4;
						short entryType = resourceTable[207 + entryIndex];
						short entryFlag = resourceTable[207 + (entryIndex + 1)];
						short entryDisabled = resourceTable[207 + (entryIndex + 2)];
						short labelId = resourceTable[207 + (entryIndex + 3)];
						String prefix = texts[labelId];
						int paintcolor = 8355711;
						if (entryType == 4) {
							String prefix2 = new StringBuffer().append(prefix).append(" : ").toString();
							if (options[entryFlag] == 1) {
								prefix = new StringBuffer().append(prefix2).append(texts[33]).toString();
							} else {
								prefix = new StringBuffer().append(prefix2).append(texts[34]).toString();
							}
						}
						// A disabled row takes precedence, so a cursor on it sets no left soft
						// key.
						if (entryDisabled == 1) {
							paintcolor = 12566463;
						} else if (row == cursor) {
							paintcolor = 16777215;
							if (entryType != 4 && entryType != 5) {
								softLabelL = 29;
							} else {
								softLabelL = 30;
							}
						}
						outlineColor = 0;
						graphics.setColor(paintcolor);
						drawText(0, prefix, 64, lineY, Graphics.TOP | Graphics.HCENTER);
						lineY += fontHeight(0) + 1;
					}
					if (levelIndex > 0) {
						leftArrow = true;
					}
					if (levelIndex < itemCount - visibleRows) {
						rightArrow = true;
					}
					drawArrows(leftArrow, rightArrow);
					drawSoftKeys(softLabelL, softLabelr);
				}
					break;
				case 1: {
					graphics.setColor(8355711);
					drawTextPage(0, 4, 26, delay);
					if (delay > 0) {
						leftArrow = true;
					}
					if (delay < maxPages) {
						rightArrow = true;
					}
					drawArrows(leftArrow, rightArrow);
					drawSoftKeys(-1, softLabelr);
				}
					break;
				case 2: {
					int cooldown = scoreTable[currentMenu];
					handleRelease(cooldown);
				}
					break;
				case 3: {
					// elapsed2 is the selection: -2 is the title row, -1 the player count row, and
					// 0 or more a name row.
					if (dialogState == -2) {
						graphics.setColor(16777215);
					} else {
						graphics.setColor(8355711);
					}
					String nickText = texts[resourceTable[207 + (itemSlots[0] * 4 + 3)]];
					drawText(0, nickText, 64, 26, Graphics.TOP | Graphics.HCENTER);
					int rowY = 26 + fontHeight(0);
					if (dialogState == -1) {
						graphics.setColor(16777215);
					} else {
						graphics.setColor(8355711);
					}
					nickText = replaceParam(texts[8], new StringBuffer().append(playerCount).toString(), 1);
					drawText(0, nickText, 64, rowY, Graphics.TOP | Graphics.HCENTER);
					rowY += fontHeight(0);

					if (scrollOffset < 0) {
						scrollOffset = 0;
					}
					// Names:
					for (int i = scrollOffset; i < maxPlayers && i < choice + scrollOffset
							&& rowY < 127 - fontHeight(0) - 4 - 4; rowY += fontHeight(0), ++i) {
						String label = null;
						// Rows past playerCount are empty slots, shown with a numbered placeholder
						// in the dimmer color.
						if (i < playerCount) {
							label = playerNames[i];
						}
						if (editMode == 2 && i == dialogState) {
							label = new StringBuffer().append(label).append('_').toString();
						} else if (label == null) {
							label = replaceParam(texts[9], new StringBuffer().append(i - playerCount + 1).toString(), 1);
						}
						if (i == dialogState) {
							graphics.setColor(16777215);
						} else if (i >= playerCount) {
							graphics.setColor(12566463);
						} else {
							graphics.setColor(8355711);
						}
						drawText(0, label, 64, rowY, Graphics.TOP | Graphics.HCENTER);
					}
					boolean canScrollUp = false;
					boolean canScrollDown = false;
					int leftLabel = 60;
					int rightLabel = 61;
					if (editMode == 1) {
						int skip = 0;
						if (dialogState == -2) {
							skip = 1;
						}
						leftLabel = 30 - skip;
						rightLabel = 70;
					}
					if (playerCount > choice) {
						canScrollUp = true;
					}
					if (dialogState > choice - 1) {
						canScrollUp &= true;
					} else {
						canScrollUp &= false;
					}
					if (playerCount > choice) {
						canScrollDown = true;
						canScrollDown = true;
					} else {
						canScrollDown = false;
					}
					if (dialogState < playerCount - 1) {
						canScrollDown &= true;
					} else {
						canScrollDown &= false;
					}
					drawArrows(canScrollUp, canScrollDown);
					drawSoftKeys(leftLabel, rightLabel);
				}
				}

			}

		}
	}

	/** Highscore info in ints are the same order as information in strings */


	public static final void resetAllTables() {
		// resetTable moves currentSlot to each slot in turn and leaves the last slot's rows in
		// memory, so the caller's slot is read back afterwards.
		int tmp = currentSlot;
		for (int i = 0; i < 5; i++) {
			resetTable(i);
		}
		if (tmp >= 0)
			loadRecords(tmp);
	}

	/**
	 * Resets highscore table
	 * 
	 * @see #loadRecords
	 * @see #saveRecords
	 * @see #resetAllTables
	 */
	public static final void resetTable(int slot) {
		/* allocate the tables on first use */
		if (heights == null) {
			// Each table holds ten rows in columns. In heights, 0-9 are scores, 10-19 ranks, 20-29
			// colors, 30-39 times in seconds and 40-49 groups. In names, 0-9 are names and 10-19
			// reasons. Saving and loading rely on the lengths staying 50 and 20.
			heights = new int[50];
			names = new String[20];
		}
		currentSlot = slot;
		/* base values */
		for (int i = 0; i < 10; i++) {
			heights[i + 10] = i + 1;
			heights[i] = getBaseCost(slot, i);
			heights[i + 20] = getColor(slot, i);
			names[i] = getCredit(slot, i);
			heights[i + 40] = 0;
			heights[i + 30] = (int) (System.currentTimeMillis() / 1000);
			names[i + 10] = "";
		}
		saveRecords();
	}

	public static final String tableToString(int slot) {
		if (currentSlot != slot) {
			loadRecords(slot);
		}
		StringBuffer strbuf = new StringBuffer();
		for (int i = 0; i < 10; i++) {
			// Characters 20 and 21 are layout codes for layoutText. 20 selects left alignment, and
			// the first 21 on such a line splits it into a left column (rank and name) and a
			// right-aligned column (score).
			strbuf.append('\u0014');
			strbuf.append(heights[i + 10]);
			strbuf.append(' ');
			strbuf.append(names[i]);
			strbuf.append('\u0015');
			strbuf.append(heights[i]);
		}
		return strbuf.toString();
	}


	public static final boolean saveRecords() {
		// A negative currentSlot means no table is selected, so nothing is written. Any exception,
		// including writeUTF on a null name, yields false.
		if (currentSlot < 0) {
			return false;
		}
		boolean ret = false;
		try {
			byteOut = new ByteArrayOutputStream();
			dataOut = new DataOutputStream(byteOut);
			for (int i = 0; i < heights.length; i++) {
				dataOut.writeInt(heights[i]);
			}
			for (int i = 0; i < names.length; i++) {
				dataOut.writeUTF(names[i]);
			}
			byte[] data = byteOut.toByteArray();
			byteOut = null;
			dataOut = null;
			ret = writeRecord(new StringBuffer("420").append(currentSlot).toString(), data);
		} catch (Exception e) {
		}
		return ret;
	}

	public static final boolean loadRecords(int slot) {
		/* allocate the tables on first use */
		if (heights == null) {
			heights = new int[50];
			names = new String[20];
		}
		currentSlot = slot;
		// The store name is "420" plus the slot number, the same name saveRecords uses.
		byte[] data = readRecord(new StringBuffer("420").append(currentSlot).toString());
		if (data != null) {
			try {
				byteIn = new ByteArrayInputStream(data);
				dataIn = new DataInputStream(byteIn);
				for (int i = 0; i < heights.length; i++) {
					heights[i] = dataIn.readInt();
				}
				for (int i = 0; i < names.length; i++) {
					names[i] = dataIn.readUTF();
				}
				byteIn = null;
				dataIn = null;
				return true;
			} catch (Exception e) {
			}
			// A read that fails part way still returns true and keeps the entries already read.
			// Only a missing record resets, saves defaults and returns false.
			return true;
		} else {
			resetTable(slot);
		}
		return false;
	}



	public static final int insertScore(int slot, String name, int height, int color, int group, String reason) {
		int away = 0;
		int return2 = -1;
		if (currentSlot != slot || heights == null) {
			loadRecords(slot);
		}
		// The comparison is strict, so a score equal to an existing one lands below it. When rows
		// shift, row 9 falls off the table.
		for (away = 0; away < 10; away++) {
			if (height > heights[away]) {
				/* slide down to put in the new guy */
				if (group != 0) {
					int tmpA = -1;
					for (int j = 0; j < 10; j++) {
						if (heights[j + 40] == group) {
							tmpA = j;
						}
					}
					if (tmpA == -1) {
						for (int j = 8; j >= away; j--) {
							for (int k = 0; k < 5; k++) {
								heights[j + 1 + 10 * k] = heights[j + 10 * k];
							}
							for (int k = 0; k < 2; k++) {
								names[j + 1 + 10 * k] = names[j + 10 * k];
							}
						}
					} else if (tmpA < away) {
						break;
					} else if (tmpA > away) {
						for (int j = tmpA - 1; j >= away; j--) {
							for (int k = 0; k < 5; k++) {
								heights[j + 1 + 10 * k] = heights[j + 10 * k];
							}
							for (int k = 0; k < 2; k++) {
								names[j + 1 + 10 * k] = names[j + 10 * k];
							}
						}

					}
				} else {
					for (int a = 8; a >= away; a--) {
						for (int j = 0; j < 5; j++) {
							heights[a + 1 + 10 * j] = heights[a + 10 * j];
						}
						for (int j = 0; j < 2; j++) {
							names[a + 1 + 10 * j] = names[a + 10 * j];
						}
					}
				}
				if (name == null) {
					/* date + time + timezone offset */
					int time = (int) (System.currentTimeMillis() / 1000);
					setDateFromSeconds(time);
					// The first conversion gives the UTC date that getOffset needs: era 1, a
					// zero-based month, day-of-week fixed at 1 and milliseconds into the day. The
					// second conversion applies the local offset to the date written as the name.
					time += TimeZone.getDefault().getOffset(1, maxCombo, checkpointIndex - 1, dayOfMonth, 1, elapsedSec * 1000) / 1000;
					setDateFromSeconds(time);
					name = formatTimestamp(texts[25]);
				}
				heights[away] = height;
				heights[away + 10] = away;
				heights[away + 20] = color;
				heights[away + 30] = (int) (System.currentTimeMillis() / 1000);
				heights[away + 40] = group;
				names[away] = name;
				names[away + 10] = (reason == null) ? "" : reason;
				return2 = away;
				break;
			}
		}
		if (return2 < 0) {
			return -1;
		}
		// Ranks are recomputed here, replacing the provisional rank stored above. Equal scores
		// share a rank only when the row's group is nonzero. For example, scores 50, 50, 40 with
		// groups 2, 3, 0 get ranks 1, 1, 3.
		int ii = 1;
		int refScore = -1;
		for (int i = 0; i < 10; i++) {
			if (heights[i] != refScore || heights[i + 40] == 0) {
				heights[i + 10] = i + 1;
				ii = i + 1;
				refScore = heights[i];
			} else {
				heights[i + 10] = ii;
			}
		}
		saveRecords();
		return return2;
	}

	public static final void drawTextPage(int size, int initialX, int initialY, int drawingStartLine) {
		if (layoutDone == false) {
			return;
		}
		int i = drawingStartLine;
		int x = initialX;
		int y = initialY;
		int align;
		boolean addRegions = false;
		// This draws one page of lineHeight lines starting at drawingStartLine. Indexes outside
		// the 100-slot line arrays are skipped.
		while (i < drawingStartLine + lineHeight && i < hitCount) {
			if (i < 0 || i >= 100) {
				i++;
				continue;
			}
			align = listValues[i];
			x = initialX;
			addRegions = false;
			if (align == -65535) {
				align = 20;
				addRegions = true;
			}
			// Anchor bits follow Graphics: HCENTER (1) moves x to the column middle and RIGHT (8)
			// to its right edge. A -65535 line draws its right part anchored at the column's right
			// edge.
			if ((align & Graphics.HCENTER) != 0) {
				x = initialX + (columnWidth >> 1);
			}
			if ((align & Graphics.RIGHT) != 0) {
				x = initialX + columnWidth;
			}
			drawText(size, listNames[i], x, y, align);
			if (addRegions) {
				drawText(size, listDetails[i], x + columnWidth, y, Graphics.TOP | Graphics.RIGHT);
			}
			y += fontHeight(size);
			i++;
		}
	}



	public static final int nextPositiveRandom() {
		if (random == null) {
			random = new Random();
		}
		return absoluteValue(random.nextInt());
	}

	public static final int hashSeed(int seed) {
		seed ^= seed << 13;
		// & binds after +, so the mask clears the sign bit of the whole sum and the result is
		// never negative.
		seed = seed * (789221 + (seed * seed * 15731)) + 1376312589 & 2147483647;
		return seed;
	}

	/**
	 * ratio runs from 0, which returns c1, to 256, which returns c2. Black and white at 128 give
	 * 0x7F7F7F. Outside that range a channel can carry into the next one. The top byte is dropped.
	 */
	public static final int blendColor(int c1, int c2, int ratio) {
		int red1 = c1 & 255;
		int green1 = (c1 & 65280) >> 8;
		int blue1 = (c1 & 16711680) >> 16;
		int red2 = c2 & 255;
		int green2 = (c2 & 65280) >> 8;
		int blue2 = (c2 & 16711680) >> 16;
		int ir = 256 - ratio;
		int rr = red1 * ir + red2 * ratio >> 8;
		int gr = (green1 * ir + green2 * ratio >> 8 << 8);
		int br = (blue1 * ir + blue2 * ratio >> 8 << 16);
		return rr + gr + br;
	}

	public static final int absoluteValue(int a) {
		return a < 0 ? -a : a;
	}

	public static boolean layoutDone;

	/**
	 * Digits use tiles 31-40, '.' uses 41, 'm' 42 and 'p' 43, and a space advances 4 pixels; other
	 * characters are skipped. Neighbouring glyphs overlap by one pixel. Tiles are bottom-anchored,
	 * so a TOP anchor puts their bottom at dY+9.
	 */
	public static final void drawTextAligned(String text, int dX, int dY, int align) {
		int y;
		y = dY + 9;
		int finalWidth = 0;
		finalWidth = measureTileText(text);
		if ((align & Graphics.RIGHT) != 0) {
			dX -= finalWidth;
		} else if ((align & Graphics.HCENTER) != 0) {
			dX -= finalWidth >> 1;
		}
		if ((align & Graphics.BOTTOM) != 0) {
			y -= 9;
		} else if ((align & Graphics.VCENTER) != 0) {
			y -= 4;
		}
		for (int i = 0; i < text.length(); i++) {
			int wT = -1;
			char currentChar = text.charAt(i);
			if (Character.isDigit(currentChar)) {
				wT = 31 + (((int) currentChar) - 48);
				finalWidth = getTileWidth(wT);
			} else if (currentChar == ' ') {
				dX += 4;
			} else if (currentChar == '.') {
				wT = 41;
				finalWidth = 4;
			} else if (currentChar == 'm') {
				wT = 42;
				finalWidth = 9;
			} else if (currentChar == 'p') {
				wT = 43;
				finalWidth = 7;
			} else {
				continue;
			}
			if (wT != -1) {
				drawImage(wT, dX, y, Graphics.BOTTOM | Graphics.LEFT, 0);
				dX += finalWidth - 1;
			}
		}
	}

	public static int hitCount;

	public static final void layoutText(int fontSize, String text, int width, int height, boolean storeAtributes) {
		int count;
		int nextAlign;
		int alignEnd;
		int i;
		int align;
		int lastUpdateTime;
		if (storeAtributes) {
			elapsedSec = fontSize;
			lastMessage = text;
			dayOfMonth = width;
			enemyLimit = height;
		}
		count = -1;
		alignEnd = -1;
		align = 17;
		for (i = 0; i < 100; i++) {
			listNames[i] = null;
			listDetails[i] = null;
		}
		System.gc();
		columnWidth = width;
		// lineHeight counts lines per page, not pixels. For example, 60 px at a 12 px font gives
		// 5, and it is never below 1.
		lineHeight = height / fontHeight(fontSize);
		if (lineHeight < 1) {
			lineHeight = 1;
		}
		hitCount = 0;
		maxLineWidth = 0;
		String lineL = null;
		int a = -1;
		char currentChar;
		boolean isColumn = false;
		boolean isSecond = false;
		lastUpdateTime = (int) System.currentTimeMillis();
		layoutDone = false;
		int posx = 0;
		for (i = 0; i < text.length(); i++) {
			// keep the device responsive while laying out long texts
			if (compactMode == false) {
				// Both stamps keep only the low 32 bits of the clock, but the difference cast to
				// int is still the elapsed milliseconds across wraparound.
				if ((int) (System.currentTimeMillis() - lastUpdateTime) > 250) {
					pumpEvents();
					lastUpdateTime = (int) System.currentTimeMillis();
				}
			}
			boolean doMark = true;
			isColumn = false;
			posx = i;
			nextAlign = -1;
			// Control codes: 10 ends the line, 20 selects anchor 20 (left), 22 selects 17
			// (centered), and 21 either opens the right-hand column or selects 24 (right). Every
			// other character is text.
			if ((currentChar = text.charAt(i)) == 10) {
			} else if (currentChar == 20) {
				nextAlign = 20;
			} else if (currentChar == 22) {
				nextAlign = 17;
			} else if (currentChar == 21) {
				if (align == 20 && a < 0) {
					currentChar = ' ';
					lineL = text.substring(count + 1, i);
					a = i; // current pos
					doMark = false;
				} else {
					nextAlign = 24;
				}
			} else {
				isSecond = true;
				doMark = false;
			}
			if (!isSecond && nextAlign != -1) {
				align = nextAlign;
				doMark = false;
				nextAlign = -1;
				count++;
			} else if (doMark == false && textWidth(fontSize, text.substring(count + 1, i + 1)) >= columnWidth) {
				doMark = true;
				if (a >= 0) {
					posx = a;
					a = -1;
					nextAlign = 24;
				} else if (alignEnd != -1) {
					posx = alignEnd;
				} else {
					posx = i - 1;
					isColumn = true;
				}
			}
			if (currentChar == ' ') {
				alignEnd = i;
			}
			if (doMark == false && i == text.length() - 1) {
				doMark = true;
				posx = text.length();
			}
			if (doMark) {
				if (a >= 0) {
					listNames[hitCount] = lineL;
					listDetails[hitCount] = text.substring(a + 1, posx);
					listValues[hitCount] = -65535;
					a = -1;
				} else {
					listNames[hitCount] = text.substring(count + 1, posx);
					listValues[hitCount] = align;
				}
				count = posx;
				// Scanning resumes after the break point, so a breaking space is dropped rather
				// than carried to the next line.
				i = posx;
				if (isColumn) {
					--count;
				}
				hitCount++;
				alignEnd = -1;
				isSecond = false;
				if (nextAlign != -1) {
					align = nextAlign;
				}
				int totalWidth = textWidth(fontSize, listNames[hitCount - 1]);
				if (totalWidth > maxLineWidth) {
					maxLineWidth = totalWidth;
				}
			}
		}
		// pageCount rounds up, so 12 lines at 5 per page gives 3. maxPages is the last valid first
		// line when scrolling (12 - 5 = 7) and is negative when everything fits.
		pageCount = 0;
		while (pageCount * lineHeight < hitCount) {
			++pageCount;
		}
		maxPages = hitCount - lineHeight;
		layoutDone = true;
		System.gc();
	}

	public static int alignMode;

	public static final void setTextArea(int fontSize, String text, int x, int y, int width, int height, int paddingX, int paddingY, int align, boolean storeAttributes) {
		int textHeight;
		int freeY;
		int freeX;
		// The area shrinks by the padding on each side before layout. The box goes in drawOffset,
		// ammo, boxWidth and attackPower, and the text origin in pauseTimer and bossHealth.
		layoutText(fontSize, text, width -= paddingX << 1, height -= paddingY << 1, storeAttributes);
		outlineColor = x + paddingX;
		ammo = y + paddingY;
		boxWidth = width;
		attackPower = height;
		pauseTimer = outlineColor;
		bossHealth = ammo;
		textHeight = hitCount * fontHeight(fontSize);
		if (textHeight < attackPower) {
			bossHealth += attackPower >> 1;
			bossHealth -= textHeight >> 1;
		}
		// Vertical fitting applies only to single-page text: 4 and 8 together center the box, 4
		// alone keeps its bottom and 8 alone keeps its top. Horizontally, 1 and 2 together center
		// it, 1 keeps the right edge and 2 keeps the left edge.
		if (align != 0) {
			if (pageCount == 1) {
				freeY = height - textHeight;
				if ((align & 4) != 0 && (align & 8) != 0) {
					ammo += freeY >> 1;
					attackPower -= freeY;
				} else if ((align & 4) != 0) {
					bossHealth = ammo + attackPower - textHeight;
					ammo = bossHealth;
					attackPower = textHeight;
				} else if ((align & 8) != 0) {
					bossHealth = ammo;
					attackPower = textHeight;
				}
			}
			freeX = width - maxLineWidth;
			if ((align & 1) != 0 && (align & 2) != 0) {
				outlineColor += freeX >> 1;
				boxWidth -= freeX;
			} else if ((align & 1) != 0) {
				outlineColor += freeX >> 1;
				boxWidth -= freeX >> 1;
			} else if ((align & 2) != 0) {
				boxWidth -= freeX >> 1;
			}
		}
		// The padding is added back so the box includes it. barWidth, the scroll line, restarts at
		// 0.
		outlineColor -= paddingX;
		ammo -= paddingY;
		boxWidth += paddingX << 1;
		attackPower += paddingY << 1;
		alignMode = fontSize;
		stepRate = 0;
	}

	/**
	 * Code 2 scrolls one line forward and 4 one line back. It returns false when already at line 0
	 * or at maxPages.
	 */
	public static final boolean scrollPage(int keyCode) {
		if (keyCode == 2) {
			if (++stepRate > maxPages) {
				stepRate = maxPages;
				return false;
			}
		} else if (keyCode == 4) {
			if (--stepRate < 0) {
				stepRate = 0;
				return false;
			}
		}
		return true;
	}

	public static int checkpointIndex;

	/**
	 * Converts a count of seconds into a calendar date: maxCombo receives the
	 * year, checkpointIndex the month, dayOfMonth the day and elapsedSec the
	 * seconds of that day.
	 */
	public static final void setDateFromSeconds(int time) {
		// The day count is shifted into a calendar whose years start in March, which puts the leap
		// day last and lets the month come from (5*d+2)/153. For time 0 this gives year 1970,
		// month 1, day 1. The input must be zero or more, since integer division rounds toward
		// zero.
		dayOfMonth = time / (3600 * 24) + 718812 + 730 - 28 - 31;
		elapsedSec = time % (3600 * 24);
		maxCombo = (dayOfMonth * 4 + 3) / 1461;
		dayOfMonth -= maxCombo * 1461 / 4;
		checkpointIndex = (dayOfMonth * 5 + 2) / 153;
		dayOfMonth += (1 - ((153 * checkpointIndex + 2) / 5));
		// Month indices 10 and 11 are January and February of the next year, so they wrap to 1 and
		// 2 and the year goes up by one.
		int tmp = checkpointIndex / 10;
		checkpointIndex += (3 - 12 * tmp);
		maxCombo += tmp;
	}

	public static final void padField(int placeHolder, int value, int minLength) {
		String uncompressed = "" + value;
		while (uncompressed.length() < minLength) {
			uncompressed = new StringBuffer("0").append(uncompressed).toString();
		}
		formattedText = replaceParam(formattedText, uncompressed, placeHolder);
	}

	/**
	 * Placeholders 1-6 take the year (4 digits), then month, day, hour, minute and second (2
	 * digits each). For example, 3723 seconds into a day gives 01, 02, 03.
	 */
	public static final String formatTimestamp(String dateFormat) {
		formattedText = dateFormat;
		padField(1, maxCombo, 4);
		padField(2, checkpointIndex, 2);
		padField(3, dayOfMonth, 2);
		padField(4, elapsedSec / 3600, 2);
		padField(5, (elapsedSec / 60) % 60, 2);
		padField(6, (elapsedSec % 60), 2);
		return formattedText;
	}

	/**
	 * Each glyph except the last loses one pixel of overlap. For example, "12" is the width of
	 * tile 32 plus tile 33, minus 1.
	 */
	public static final int measureTileText(String text) {
		int totalWidth = 0;
		for (int i = 0; i < text.length(); i++) {
			int wT = -1;
			int width = 0;
			char c = 0;
			c = text.charAt(i);
			boolean isSpace = (c == ' ') ? true : false;
			if (Character.isDigit(c)) {
				int cC = 0;
				cC = (c - 48);
				cC += 31;
				wT = cC;
				width = getTileWidth(wT);
				totalWidth += width;
			} else if (c == '.') {
				width = 4;
				totalWidth += width;
			} else if (c == 'm') {
				width = 9;
				totalWidth += width;
			} else if (c == 'p') {
				width = 7;
				totalWidth += width;
			} else if (isSpace) {
				totalWidth += 4;
			}
			if (isSpace == false) {
				if (i < text.length() - 1) {
					totalWidth--;
				}
			}
		}
		return totalWidth;
	}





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
        stateTimer = -1;
        pendingAction = 0;
        resetTimer();
        loadImageGroup(7);
    }

    public static final void startLevel() {
        phase = 0;
        doorOpen = false;
        loadImageGroup(8);
        loadSoundGroup(1);
        loadTexts(3);
        accumulated = 0;
        if (!easyMode) {
            loadRecords(0);
            lastSelection = heights[0];
            // Outside difficulty2 3, starting a new game deletes the saved game.
            if (difficulty2 != 3)
                resetSave();
            hasScore = false;
            if (difficulty2 != 3) {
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
                resourceTable[209] = 2;
                setMenuItemData(25, 3, 0);
                setMenuItemData(26, 3, 0);
            } else {
                resourceTable[209] = 0;
                setMenuItemData(25, 3, 1);
                setMenuItemData(26, 3, 1);
            }
        }
        showHelp = true;
    }

    public static final void resetState2() {
        // Releases the groups that startLevel loads.
        freeImageGroup(8);
        freeSoundGroup(1);
        freeTexts(3);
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
                clearKeys();
                return;
            }
        }
        if (cancel) {
            closeDialog();
            clearKeys();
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
                        drawMessage(texts[87]);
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
                        if (doorOpen)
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
        shakeOffset = frameDelta;
        // One frame counts for at most 175, so a stall adds at most 175 to accumulated and
        // roundScore.
        if (shakeOffset > 175)
            shakeOffset = 175;
        accumulated += shakeOffset;
        phase += shakeOffset;
        if (screenState == 4 || screenState == 14)
            dispatchStage(difficulty);
        visible = true;
        return true;
    }

    public static final void updateSoftKeys() {
        // Both soft key frames start at -1, and later checks overwrite earlier ones, so the order
        // of these blocks decides the labels.
        stateTimer = -1;
        cursorFrame = -1;
        if (screenState == 1) {
            showSettingsScreen();
            stateTimer = 59;
            cursorFrame = 62;
        }
        if (screenState == 15) {
            showSummaryScreen();
            stateTimer = 59;
            cursorFrame = 62;
        }
        if (screenState == 2) {
            showResultScreen();
            stateTimer = 59;
            cursorFrame = 62;
        }
        if (screenState >= 3 && screenState <= 6 || screenState == 14) {
            dispatchSelection(difficulty);
            if (screenState == 3)
                redrawSelectionBox();
            if (screenState == 5)
                drawItemRow();
            if (difficulty2 == 3 && screenState != 4)
                stateTimer = 74;
            if (screenState == 5 || screenState == 12)
                stateTimer = 59;
            if (screenState == 6) {
                stateTimer = 68;
                cursorFrame = 65;
            }
            if (screenState == 14)
                stateTimer = 76;
        }
        if (screenState == 13) {
            openMainMenu();
            stateTimer = 59;
            cursorFrame = 62;
        }
        if (screenState >= 7 && screenState <= 10 || screenState == 11) {
            drawMenu();
            if (compactMode) {
                stateTimer = 59;
                cursorFrame = 62;
            } else {
                cursorFrame = 70;
            }
        }
        if (screenState == 12) {
            resetAccel();
            stateTimer = 59;
        }
        if (screenState == 2 || screenState == 1 || screenState == 15) {
            boolean hasPrev = false;
            if (stepRate > 0)
                hasPrev = true;
            boolean hasNext = false;
            if (stepRate < maxPages)
                hasNext = true;
            drawArrows(hasPrev, hasNext);
        }
        if (screenState >= 3 && screenState < 6 || screenState == 14)
            drawImage(135, 125, 128, Graphics.BOTTOM | Graphics.RIGHT, 0);
        drawSoftKeys(stateTimer, cursorFrame);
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
            cursorY = heights[0];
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
                if (angleOffset == options[4] || angleOffset == 3) {
                    // saveData[4] stays within 0 to 3. Each level clears the same dataTable
                    // entries as loadSave, so both places must stay in step.
                    if (options[4] < 3)
                        options[4]++;
                    if (options[4] > 0)
                        resourceTable[337] = 0;
                    if (options[4] > 1)
                        resourceTable[341] = 0;
                    if (options[4] > 2)
                        resourceTable[345] = 0;
                    // dirty2 makes confirm on screen 11 go to screen 15.
                    doorOpen = true;
                }
            }
            loadAssets();
            playSound(4, 180, 1);
        }
        phase = 0;
        // screenState changes before the input reset and drawing, which read it.
        screenState = screen;
        clearKeys();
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
                if (difficulty2 != 3 && options[12 + difficulty - 1] != 0) {
                    changeScreen(3);
                    break;
                }
                if (difficulty2 != 3)
                    options[12 + difficulty - 1] = 1;
                saveOptions();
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
        minHeights[stepCount] = score;
        itemOffsets[stepCount] = offset;
    }

    public static final void resetSave() {
        resourceTable[209] = 2;
        setMenuItemData(25, 3, 0);
        setMenuItemData(26, 3, 0);
        deleteRecord("brokk");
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
            stepCount = 0;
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
        if (readRecord("brokk") != null) {
            resourceTable[209] = 0;
            setMenuItemData(25, 3, 1);
            setMenuItemData(26, 3, 1);
        }
        if (options[4] > 0)
            resourceTable[337] = 0;
        if (options[4] > 1)
            resourceTable[341] = 0;
        if (options[4] > 2)
            resourceTable[345] = 0;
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
            resourceTable[237] = 2;
        else
            resourceTable[237] = 0;
    }

    public static final void handleMenuAction(int action) {
        if (action == 7) {
            resetSave();
            resetAllTables();
            resourceTable[337] = 1;
            resourceTable[341] = 1;
            resourceTable[345] = 2;
            options[4] = 0;
            angleOffset = 0;
            saveOptions();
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
        if (scoreTable[currentMenu] == 10) {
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
        if (scoreTable[currentMenu] == 14) {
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
        if (scoreTable[currentMenu] == 11)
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
            return texts[20];
        if (index == 7)
            return texts[21];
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
        if (sineTable != null)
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
        sineTable = new short[360];
        for (int i = 0; i < 360; i++)
            sineTable[i] = (short) (tmp[(i + 270) % 360] >> 2);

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

    // Newton iteration on value << 8, stopping once a step is smaller than 2.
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
            // Stops once two guesses differ by less than 2 in either direction.
            if (guess - next < 2 && next - guess < 2)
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
            drawImage(88, colX, y, Graphics.BOTTOM | Graphics.LEFT, 0);
            if (difficulty2 == 3 && col == 7)
                drawImage(134, colX + 11, y - 6, Graphics.BOTTOM | Graphics.HCENTER, 0);
        }
    }


    // Advances the intro timeline and positions the camera and the three gears for the current time.
    public static final void updateIntro()
    {
        // Every call first restores the resting camera and gear layout. Each time band then
        // overrides only what it animates, so the bands hold no state apart from introProjected
        // and aimed.
        alpha += shakeOffset;
        bonusScore = 0;
        bgTop = 2304;
        bgOffset = 2304;
        bgSpeed = 3328;
        attempts = 0;
        fontSize = 0;
        elapsed = 0;
        bulletSpeed = 0;
        acceleration = 0;
        goldBonus = 0;
        gear3Y = 1;
        accel = 1;
        activeLane = 1;
        flashTimer = 136;
        accumulator = 136;
        gearOffset = 136;
        cursorRow = -1;
        if(alpha < 1000)
        {
            bonusScore = 0;
            bgTop = 1536;
            bgOffset = 2304;
            bgSpeed = 3328;
            cursorRow = 18;
            return;
        }
        if(alpha < 3000)
        {
            // Maps 1000..3000 onto 0..1023. For example, alpha=2000 gives 1000<<10/2000 = 512.
            int progress = (alpha - 1000 << 10) / 2000;
            // Index runs from 90 to 269 degrees. For a table peaking at ±16384, ease climbs
            // smoothly from 0 to 1024.
            int ease = 32768 - (sineTable[((progress * 180 >> 10) + 90) % 360] + 16384) >> 5;
            bonusScore = 0;
            bgTop = 1536 + (ease * 768 >> 10);
            bgOffset = 2304;
            bgSpeed = 3328;
            // Reaches 0 when ease is 512 and goes negative after that. drawScene draws the tile
            // row only while cursorRow >= 0.
            cursorRow = 18 - (ease * 18 >> 9);
            return;
        }
        if(alpha < 5000)
        {
            if(!finishedLevel)
            {
                // Done once per intro; introProjected is not cleared here.
                projectPoint(0, 0, 6864);
                finishedLevel = true;
            }
            return;
        }
        if(alpha < 8000)
        {
            int t = alpha - 5000;
            if(t >= 200)
            {
                if(t < 1200)
                {
                    bulletSpeed = interpolateEase((t - 200) * 1000 / 1000, 0, 19, 1);
                    // The layer flag moves from 1 to 0 halfway through the rise. drawScene draws
                    // layer 1 before the labels and layer 0 after them, so the gear passes in
                    // front of its column.
                    if(t > 700)
                        gear3Y = 0;
                } else
                {
                    bulletSpeed = 1;
                    gear3Y = 0;
                }
            }
            return;
        }
        if(alpha < 11000)
        {
            bulletSpeed = 1;
            gear3Y = 0;
            int t = alpha - 8000;
            if(t >= 200)
            {
                if(t < 1200)
                {
                    acceleration = interpolateEase((t - 200) * 1000 / 1000, 0, 23, 5);
                    if(t > 700)
                        accel = 0;
                } else
                {
                    acceleration = 5;
                    accel = 0;
                }
            }
            return;
        }
        if(alpha < 14000)
        {
            bulletSpeed = 1;
            gear3Y = 0;
            acceleration = 5;
            accel = 0;
            int t = alpha - 11000;
            if(t >= 200)
            {
                if(t < 1200)
                {
                    goldBonus = interpolateEase((t - 200) * 1000 / 1000, 0, 27, 9);
                    if(t > 700)
                        activeLane = 0;
                } else
                {
                    goldBonus = 9;
                    activeLane = 0;
                }
            }
            return;
        }
        bulletSpeed = 1;
        gear3Y = 0;
        acceleration = 5;
        accel = 0;
        goldBonus = 9;
        activeLane = 0;
        if(alpha < 17000)
            return;
        if(alpha >= 17400)
        {
            if(!aimed)
                aimed = true;
            if((alpha - 17400) % 1930 > 930)
                goldBonus = 9 + interpolateEase((alpha - 17400) % 1930 - 930, 0, 18, 0);
            // The intro ends once alpha passes 32000.
            if(alpha > 32000)
                changeScreen(11);
        }
    }

    public static final void groundColor()
    {
        updateIntro();
        projectPoint(0, 0, 6400);
        stage = animationStep >> 8;
        brightness = screenXInt >> 8;
        drawScene();
        // Each gear phase shows its caption for the first 2600 units. The countdown pairs "3" with
        // bonusLevel, "2" with endLevel and "1" with coinCount.
        if(alpha >= 1000)
        {
            if(alpha < 3000)
            {
            }
            else
            if(alpha < 5000)
            {
            } else
            if(alpha < 8000)
            {
                if(alpha - 5000 < 2600)
                {
                    String[] arg = {"3", animations[fogLevel].name};
                    drawListRow(replaceParams(texts[58], arg), 0x7f7f7f, 14 + animations[fogLevel].type, animations[fogLevel].totalScore, null, 0);
                    // For a font height of 12 the divider sits at 3 + 18*2 = 39.
                    drawRowDivider(3 + (fontHeight(0) * 3 >> 1) * 2, false);
                }
            } else
            if(alpha < 11000)
            {
                if(alpha - 8000 < 2600)
                {
                    String[] arg = {"2", animations[bonusLevel].name};
                    drawListRow(replaceParams(texts[58], arg), 0x7f7f7f, 14 + animations[bonusLevel].type, animations[bonusLevel].totalScore, null, 0);
                    drawRowDivider(3 + (fontHeight(0) * 3 >> 1) * 2, false);
                }
            } else
            if(alpha < 14000)
            {
                if(alpha - 11000 < 2600)
                {
                    String[] arg = {"1", animations[coinCount].name};
                    drawListRow(replaceParams(texts[58], arg), 0x7f7f7f, 14 + animations[coinCount].type, animations[coinCount].totalScore, null, 0);
                    drawRowDivider(3 + (fontHeight(0) * 3 >> 1) * 2, false);
                }
            }
        }
    }

    public static final void drawScene()
    {
        computeHorizon(horizonPoints, activeTable);
        graphics.setColor(0);
        // Blanks the 128 rows ending at the horizon row; activeTable holds 16.16 values.
        graphics.fillRect(0, (activeTable[0] >> 16) - 128, 128, 128);
        drawGradient();
        projectPoint(0, 0, 23552);
        if(activeTable[0] >> 16 > 0)
            drawColumns(animationStep >> 8, (activeTable[0] >> 16) + 1, angleOffset + 1, true);
        drawGears(1);
        drawGearLabels();
        drawGears(0);
        // Re-projects at the button depth, since projectPoint overwrites the shared screen fields.
        projectPoint(0, 0, 5248);
        drawButton(-13, screenXInt >> 8, false);
        drawButton(141, screenXInt >> 8, false);
        if(cursorRow >= 0)
        {
            // Tiles repeat every 35 pixels, starting at -11 so the row covers the full 128-pixel
            // width.
            for(int i = -11; i < 128; i += 35)
                drawImage(118, i, 128 - cursorRow, Graphics.TOP | Graphics.LEFT, 0);

        }
    }

    public static final void drawGears(int i)
    {
        // A gear is drawn only in the pass whose layer matches its flag. The extra 141 tile is
        // drawn in the front pass only.
        if(accel == i)
        {
            if(i == 0)
                drawImage(141, stage - 25, (brightness - 3) - 8 - 3, Graphics.VCENTER | Graphics.HCENTER, 0);
            drawImage(accumulator, (stage - 25) + fontSize, (brightness - 3) - 4 - acceleration, Graphics.BOTTOM | Graphics.HCENTER, 0);
        }
        if(activeLane == i)
        {
            if(i == 0)
                drawImage(141, stage, (brightness - 3) - 12 - 3, Graphics.VCENTER | Graphics.HCENTER, 0);
            drawImage(gearOffset, stage + elapsed, (brightness - 3) - 4 - goldBonus, Graphics.BOTTOM | Graphics.HCENTER, 0);
        }
        if(gear3Y == i)
        {
            if(i == 0)
                drawImage(141, stage + 25, (brightness - 3) - 4 - 3, Graphics.VCENTER | Graphics.HCENTER, 0);
            drawImage(flashTimer, (stage + 25) + attempts, (brightness - 3) - 4 - bulletSpeed, Graphics.BOTTOM | Graphics.HCENTER, 0);
        }
    }

    public static final void drawGearLabels()
    {
        // Columns of 8, 12 and 4 pixels stand at x offsets -25, 0 and +25. The 141 tiles in
        // drawGears sit on the same heights.
        drawImage(138, (stage - 25) - 12, brightness - 3, Graphics.TOP | Graphics.LEFT, 0);
        drawImage(139, (stage - 25) - 12, (brightness - 3) - 4, Graphics.TOP | Graphics.LEFT, 0);
        drawImage(139, (stage - 25) - 12, (brightness - 3) - 8, Graphics.TOP | Graphics.LEFT, 0);
        drawImage(140, (stage - 25) - 12, (brightness - 3) - 8 - 6, Graphics.TOP | Graphics.LEFT, 0);
        drawImage(14 + animations[bonusLevel].type, stage - 25, (brightness - 3) - 8 + 1, Graphics.TOP | Graphics.HCENTER, 0);
        drawImage(138, stage - 12, brightness - 3, Graphics.TOP | Graphics.LEFT, 0);
        drawImage(139, stage - 12, (brightness - 3) - 4, Graphics.TOP | Graphics.LEFT, 0);
        drawImage(139, stage - 12, (brightness - 3) - 8, Graphics.TOP | Graphics.LEFT, 0);
        drawImage(139, stage - 12, (brightness - 3) - 12, Graphics.TOP | Graphics.LEFT, 0);
        drawImage(140, stage - 12, (brightness - 3) - 12 - 6, Graphics.TOP | Graphics.LEFT, 0);
        drawImage(14 + animations[coinCount].type, stage, (brightness - 3) - 12 + 1, Graphics.TOP | Graphics.HCENTER, 0);
        drawImage(138, (stage - 12) + 25, brightness - 3, Graphics.TOP | Graphics.LEFT, 0);
        drawImage(139, (stage - 12) + 25, (brightness - 3) - 4, Graphics.TOP | Graphics.LEFT, 0);
        drawImage(140, (stage - 12) + 25, (brightness - 3) - 4 - 6, Graphics.TOP | Graphics.LEFT, 0);
        drawImage(14 + animations[fogLevel].type, stage + 25, (brightness - 3) - 4 + 1, Graphics.TOP | Graphics.HCENTER, 0);
    }

    public static final int interpolateEase(int i, int j, int k, int l)
    {
        int rootFixed = sqrtFixed((k * k - k * l) << 8);
        // For i from 0 to 1000 the result runs from 0 to l; at i=1000 the squared term and the
        // linear term add to exactly l<<8. Only the middle of the curve depends on k and
        // sqrtFixed, and j is not used. For example, interpolateEase(1000, 0, 19, 1) returns 1.
        int pos = (((l - 2 * k << 8) - 2 * rootFixed) * (i * i / 1000) + (2 * (k << 8) + 2 * rootFixed) * i) / 1000;
        return pos >> 8;
    }

    public static final void computeHorizon(int[] input, int[] output)
    {
        updateTrig();
        int cx = bgTop << 4;
        int cy = bgOffset << 4;
        int dx = -bgTop;
        for(int i = 0; i < burstCount; i++)
        {
            int dy = input[i] - bgOffset;
            int x4 = (dx * activeSlot + dy * lastRandom >> 8) + cx;
            int y4 = (-dx * lastRandom + dy * activeSlot >> 8) + cy;
            // Only points ahead of the camera are projected. Others get 0x1000000 (row 256 in
            // 16.16), which lies off the 128-pixel screen. Results fill the even slots only.
            if(y4 - cy >> 6 > 0)
                output[i * 2] = 0x400000 - (x4 - cx << 10) / (y4 - cy >> 6) * 128;
            else
                output[i * 2] = 0x1000000;
        }
    }

    // Projects a world point to screen coordinates in 8.8 fixed point.
    public static final void projectPoint(int i, int j, int k)
    {
        updateTrig();
        int cx4 = bonusScore << 4;
        int cx5 = bgTop << 4;
        int cy4 = bgOffset << 4;
        int dx  = j - bgTop;
        int dy  = k - bgOffset;
        int cz5 = i << 4;
        int dx5 = cx5 + (dx * activeSlot + dy * lastRandom >> 8);
        int dy5 = cy4 + (-dx * lastRandom + dy * activeSlot >> 8);
        // Points at or behind the camera get 0x10000, 256 pixels in 8.8, which is off screen.
        if(dy5 - cy4 > 0)
            animationStep = 0x4000 + ((cz5 - cx4) << 8) / (dy5 - cy4) * 128;
        else
            animationStep = 0x10000;
        if(dy5 - cy4 > 0)
            screenXInt = 0x4000 - ((dx5 - cx5) << 8) / (dy5 - cy4) * 128;
        else
            screenXInt = 0x10000;
        screenYInt = animationStep >> 8;
        angle = screenXInt >> 8;
    }

    // Recomputes the cached rotation terms only when the camera has changed.
    public static final void updateTrig()
    {
        // The rotation terms are cached and keyed on four camera fields. computeSlope and
        // projectDepth read mineCount and lastRandom without calling this, so it must run first.
        if(cameraY == bonusScore && cameraAngle == bgTop && healAmount == bgOffset && screenY == bgSpeed)
        {
            return;
        } else
        {
            // bgSpeed is an angle in 8.8 degrees; the +360 folds angles down to -360 into 0..359.
            // The low byte blends linearly between adjacent table entries. For example, 3328 is
            // exactly 13 degrees, with rem 0.
            int i = ((bgSpeed >> 8) + 360) % 360;
            int rem = bgSpeed & 0xff;
            activeSlot = (sineTable[(i + 90) % 360] * (256 - rem) + sineTable[(i + 90 + 1) % 360] * rem) >> 10;
            lastRandom = (sineTable[i] * (256 - rem) + sineTable[(i + 1) % 360] * rem) >> 10;
            cameraY = bonusScore;
            cameraAngle = bgTop;
            healAmount = bgOffset;
            screenY = bgSpeed;
            return;
        }
    }

    public static final int computeSlope(int i, int j)
    {
        int dx  = i - bgTop;
        int dy  = j - bgOffset;
        int dxn = (-dx * lastRandom + dy * activeSlot >> 8);
        if(dxn > 0)
            return 0x40 - (dx * activeSlot + dy * lastRandom >> 8) * 128 / dxn;
        else
            return 256;
    }

    public static final int projectDepth(int i, int j)
    {
        int dy = j - bgOffset;
        int slopefixed = bgTop * lastRandom + dy * activeSlot >> 8;
        if(slopefixed > 0)
            return (0x4000 + ((i - bonusScore) << 12) / slopefixed * 128) >> 8;
        else
            return 256;
    }

    public static final void drawGearShape(int i, int j, int k, int l, int mode)
    {
        int range = 52;
        if(i == 0)
            range = 104;
        // d equals d2 and d3 equals d4, so the line passes through (j,k). Each stroke is drawn
        // twice one pixel apart to give it thickness.
        int d  = sineTable[(l + 90) % 360] * range >> 15;
        int d2 = sineTable[(l + 90) % 360] * range >> 15;
        int d3 = sineTable[(l + 180) % 360] * range >> 15;
        int d4 = sineTable[(l + 180) % 360] * range >> 15;
        graphics.setColor(0xdada6a);
        graphics.drawLine(j + d, k - d3, j - d2, k + d4);
        graphics.drawLine(j + d, k - d3 + 1, j - d2, k + d4 + 1);
        graphics.setColor(0);
        graphics.drawLine((j + d) - (d >> 2), (k - d3) + (d3 >> 2), j + d, k - d3);
        graphics.drawLine((j + d) - (d >> 2), ((k - d3) + (d3 >> 2)) + 1, j + d, (k - d3) + 1);
    }

    public static final int computeAngleFactor(int i, int j, int k, int l)
    {
        // k from 0 to l maps to 0..90 degrees, so the sine eases the progress passed to
        // interpolate.
        return interpolate(i, j, (sineTable[(k * 90 / l) % 360] * l) >> 14, l);
    }

    public static final void initRound(int i, boolean flag)
    {
        // A later round starts its reward sweep from the previous round's value. The first round
        // starts 1000 below i.
        if(resetCount > 0)
            rewardTotal = resetCount;
        else
            rewardTotal = i - 1000;
        // For example, i=2500 gives cooldown 25.
        cooldown = i / 100;
        attackRange = i;
        resetCount = i;
        priority = 0;
        highScore = 0;
        goalCount = 0;
        finishReady = false;
        confirmed = false;
        rank = -1;
        aimed = false;
        finished = false;
    }

    public static final void beginPhase(int k)
    {
        initRound(k, false);
        priority = 1;
    }

    public static final int timeForDistance(int distance)
    {
        // (10 - degrees past 360) >> 1 units per distance step. With acceleration at 0x16800 this
        // is distance*5; other modes use distance*30, so cooldown 25 gives 750.
        if(difficulty == 4)
            return distance * (10 - (acceleration - 0x16800 >> 8) >> 1);
        return distance * 30;
    }

    public static final void drawHorizonGlow(int i, int j)
    {
        // Equals 160 + 2j, clamped to 0..256, so full blend is reached once j is 48 or more. The
        // ellipse always sits at y 96.
        int k = 256 - (96 - (j * 256) / 128);
        if(k < 0)
            k = 0;
        if(k > 256)
            k = 256;
        int col = blendColor(0x87d500, 0x69a900, k);
        graphics.setColor(col);
        graphics.fillArc(i - 4, 96, 8, 4, 0, 360);
    }

    public static final void drawDial()
    {
        graphics.setColor(0);
        int i = hashSeed(gameTime >> 6) % 200 - 50;
        int j = hashSeed((gameTime + 1000 >> 6) + 1000) % 200 - 50;
        int k = (highScore - hashSeed(baseValue) % 1000);
        if(k < 0)
            k = 0;
        if(k > 2300)
            k = 2300;
        int l = rank;
        if(l < 0)
            l = 0;
        int swing = computeAngleFactor(0, l * 3276, k, 2300);
        int half = swing >> 8;
        int dialY = 64 - half;
        int dialX = 64 + half;
        drawRotatingShape(0, dialX, dialY, ((highScore * 90 / timeForDistance(cooldown)) + 45 + 90) % 360 << 8, i, j, false);
        drawImage(59, dialX, dialY, Graphics.VCENTER | Graphics.HCENTER, 0);
    }

    public static final void drawNeedleDial(int i, int j)
    {
        graphics.setColor(0);
        drawHorizonGlow(i, j);
        if(confirmed)
        {
            int k = (highScore - (screenState == 14 ? 1500 : 3000)) - 500;
            // The needle starts at 225 degrees and turns 135 degrees per 1000 units of k.
            int l = (225 + k * 135 / 1000) % 360;
            int jitterX = interpolate(hashSeed(gameTime >> 6) % 4000 - 2000, 0, k, 1000);
            int jitterY = interpolate(hashSeed((gameTime + 1000 >> 7) + 1000) % 4000 - 2000, 0, k, 1000);
            drawRotatingShape(0, i, j, l << 8, jitterX, jitterY, false);
        } else
        {
            drawRotatingShape(0, i, j, 0xe100, hashSeed(gameTime >> 5) % 400 - 200, hashSeed((gameTime + 1000 >> 6) + 1000) % 400 - 200, false);
        }
        drawImage(59, i, j, Graphics.VCENTER | Graphics.HCENTER, 0);
    }

    public static final void updateRace()
    {
        highScore += shakeOffset;
        if(priority == 0)
        {
            // The scoring window opens after a delay from hashSeed(cameraY)%1000, and only when
            // cooldown exceeds 50. settleBonus reads finished to decide between rank 0 and a
            // scored rank.
            if(highScore > hashSeed(baseValue) % 1000 && (cooldown > 50))
                finished = true;
            if(highScore > timeForDistance(cooldown))
            {
                priority = 1;
                highScore = 0;
            }
            return;
        }
        if(priority == 1)
        {
            // The settle phase lasts 3000 units, or 6000 when satellite is 14. A new best is
            // recorded only when difficulty2 is not 3.
            if(highScore > (screenState == 14 ? 3000 : 6000))
            {
                priority = 2;
                if(attackRange > cursorY && difficulty2 != 3)
                {
                    cursorY = attackRange;
                    drawMessage(texts[91]);
                    playSound(5, 160, 1);
                    aimed = true;
                    highScore = 0;
                }
            }
            switch(difficulty)
            {
            case 4:
                // Counts frames spent 750 units past settling; only the first of them vibrates and
                // confirms.
                if(highScore - (screenState == 14 ? 1500 : 3000) < 750)
                    bestScore = 0;
                else
                {
                    bestScore++;
                    if(bestScore == 1)
                    {
                        vibrate(10);
                        confirmed = true;
                    }
                }
                break;

            case 2:
                if(highScore - (screenState == 14 ? 1500 : 3000) < 500)
                    bestScore = 0;
                else
                {
                    bestScore++;
                    if(bestScore == 1)
                        vibrate(200);
                    // Unlike mode 4, confirmed is set on every frame past 500, while the vibration
                    // still fires once.
                    confirmed = true;
                }
                break;
            }
        }
    }

    public static final void drawRace()
    {
        int wobbleX = 104 * sineTable[((accel >> 8) + 90) % 360] >> 15;
        int wobbleY = 104 * -sineTable[((accel >> 8) + 180) % 360] >> 15;
        switch(priority)
        {
            case 0:
                switch(difficulty)
                {
                    case 4:
                        // Sweeps from acceleration to its mirror about 0x16800. With acceleration
                        // at 0x15e00 the sweep ends at 0x17200.
                        int swingAngle = acceleration + highScore * ((0x16800 + (0x16800 - acceleration)) - acceleration) / timeForDistance(cooldown);
                        drawSkyAndRain(
                                ((highScore * 3) * (acceleration - 69120 >> 2)) >> 14,
                                -((sineTable[(swingAngle >> 8) - 90] - sineTable[(acceleration >> 8) - 90]) * 128) >> 5,
                                (swingAngle >> 8) + 90
                        );

                        if(highScore < timeForDistance(cooldown))
                            drawGauge(swingAngle >> 8);
                        drawStatusIcons();
                        break;

                    case 2:
                        drawSkyAndRain(
                                highScore / 3,
                                (sineTable[(highScore * 90 / timeForDistance(cooldown) + 45) % 360] * 128) >> 6,
                                highScore * 90 / timeForDistance(cooldown) + 45
                        );
                        drawDial();
                        drawStatusIcons();
                        break;
                }

                drawEnergyBar(interpolate(0, attackRange - 2000, highScore, timeForDistance(cooldown)), 0, true);
                break;

            case 1:
                int clampedTime = highScore;
                if(clampedTime > (screenState == 14 ? 1500 : 3000))
                    clampedTime = screenState == 14 ? 1500 : 3000;
                goalCount = computeAngleFactor(rewardTotal, attackRange, clampedTime,
                        screenState == 14 ? 1500 : 3000);
                int overTime = highScore - (screenState == 14 ? 1500 : 3000);
                if(overTime < 0)
                    overTime = 0;
                if(difficulty == 4)
                    goalCount -= ((32 - (wobbleX >> 3)) * 500) / 192;

                drawProgressBar(goalCount);
                switch(difficulty)
                {
                    case 4:
                        if(highScore >= (screenState == 14 ? 1500 : 3000))
                        {
                            int xOffsetGauge = 96 - wobbleX;
                            int yOffsetGauge = 96 - wobbleY;
                            if(highScore - (screenState == 14 ? 1500 : 3000) < 750)
                            {
                                // Shrinks from 128 to 0 over 750 units, sliding the gauge into its
                                // resting place.
                                int scale = 128 - (highScore - (screenState == 14 ? 1500 : 3000)) * 128 / 750;
                                xOffsetGauge -= (scale * sineTable[((accel >> 8) + 90) % 360]) >> 12;
                                yOffsetGauge -= (scale * -sineTable[((accel >> 8) + 180) % 360]) >> 12;
                            }
                            drawStripes(xOffsetGauge, wobbleX);
                            if(highScore - (screenState == 14 ? 1500 : 3000) < 750)
                                drawGaugeBox(xOffsetGauge, yOffsetGauge, accel >> 8, 0);
                            else
                            {
                                // 680 fades to 0 over the 600 units after the gauge settles.
                                int flash = (0x2a8) - ((highScore - (screenState == 14 ? 1500 : 3000)) - 750) * (0x2a8) / 600;
                                if(flash < 0)
                                    flash = 0;
                                drawGaugeBox(xOffsetGauge, yOffsetGauge, accel >> 8, flash);
                                int frame = 0;
                                if(difficulty2 == 1)
                                    frame++;
                                drawImage(frame + 50, 96, 96, Graphics.VCENTER | Graphics.HCENTER, 0);
                            }
                        }
                        break;
                    case 2:
                        if(overTime < 500)
                            drawNeedleDial(interpolate(-9, 64, overTime, 500),
                                    96 - interpolate(256, 0, overTime, 500));
                        else
                            drawNeedleDial(interpolate(64, 137, overTime - 500, 1000),
                                    96 - (sineTable[(overTime - 500) * 180 / 1000 % 360] * 32 >> 14));
                        if(overTime > 500)
                            drawImage(66, 64, 96, Graphics.VCENTER | Graphics.LEFT, 0);
                        break;
                }
                // The bar fills over the settle time plus the extra phase of each mode: 500 for
                // mode 2 and 750 for mode 4.
                int settleTime = screenState == 14 ? 1500 : 3000;
                if(difficulty == 2)
                    settleTime += 500;
                if(difficulty == 4)
                    settleTime += 750;
                int settleClamped = highScore;
                if(settleClamped > settleTime)
                    settleClamped = settleTime;
                drawEnergyBar(interpolate(attackRange - 2000, attackRange, settleClamped, settleTime), 0, true);
                break;

            case 2:
                drawProgressBar(goalCount);

                switch(difficulty)
                {
                    case 4:
                        drawStripes(96 - wobbleX, wobbleX);
                        drawGaugeBox(96 - wobbleX, 96 - wobbleY, accel >> 8, 0);
                        int frame = 0;
                        if(difficulty2 == 1)
                            frame++;
                        drawImage(frame + 50, 96, 96, Graphics.VCENTER | Graphics.HCENTER, 0);
                        break;

                    case 2:
                        drawImage(66, 64, 96, Graphics.VCENTER | Graphics.LEFT, 0);
                        break;
                }
                // highScore is reset to 0 only when a new best was recorded. After a record the
                // menu waits 2000 time units; otherwise it opens at once.
                if(aimed && highScore > 2000 || !aimed)
                    finishReady = true;
                break;
        }
        if(aimed)
            drawSelectionBox();
    }

    public static final void settleBonus(int i)
    {
        if(priority == 0 && rank < 0 && !finished)
        {
            rank = 0;
            return;
        }
        if(priority == 0 && rank < 0 && finished)
        {
            // highScore exceeds the delay whenever finished is set, so v is at most 1200 here.
            int rankValue = (900 - (highScore - hashSeed(baseValue) % 1000)) + 300;
            if(rankValue < 0)
                rankValue = 0;
            // Scores by how soon after the window opened the press came. At the opening v=1200
            // gives 8, clamped to 5; v=900 gives exactly 5; v=600 gives 2; below about 403 the
            // result is 0.
            rank = rankValue * rankValue * 5 / 810000;
            if(rank < 0)
                rank = 0;
            if(rank > 5)
                rank = 5;
            if(rank > 0)
                if(rank == 5)
                    vibrate(800);
                else
                    vibrate(200);
            if(difficulty == 4)
            {
                // Mode 4 credits the rank bonus without carrying it into cooldown and resetCount.
                // Other modes feed it into the next round's base.
                gear3Y  += 50 * rank;
                attackRange  += 50 * rank;
            } else
            {
                attackRange  += 50 * rank;
                cooldown = attackRange / 100;
                resetCount = attackRange;
            }
            return;
        }
        // Any other press skips ahead. In phase 0 highScore is set to the run-up length, and
        // updateRace moves to phase 1 on the next frame, once frameDelta pushes it past.
        if(priority == 0)
            highScore = timeForDistance(cooldown);
        if(priority == 1)
        {
            highScore = screenState == 14 ? 3000 : 6000;
            goalCount = attackRange;
            // Setting bestScore to 1 means updateRace's next increment makes it 2, so the
            // bestScore==1 vibration is skipped; confirmed is set directly where needed.
            bestScore = 1;
            if(difficulty == 4)
            {
                int wobbleX = (104 * (sineTable[((accel >> 8) + 90) % 360])) >> 15;
                confirmed = true;
                goalCount -= ((32 - (wobbleX >> 3)) * 500) / 192;
            }
        }
    }



	public static final void drawGauge(int slotIndex) {
		int width = (bgTop - hashSeed(activeSlot) % 1000);
		if (width < 0) width = 0;
		// The progress is kept within 0..2300, the same span passed to interpolateAngle; a
		// negative burstLevel counts as 0.
		if (width > 2300) width = 2300;
		int diameter = (rank < 0 ? 0 : rank) * 3276;
		diameter = computeAngleFactor(0, diameter, width, 2300) >> 8;
		drawSegment(0, 64 + diameter, 64 - diameter, slotIndex, 360);
	}

	public static final void drawGaugeBox(int x, int y, int width, int height) {
		drawSegment(0, x, y, width, height);
	}

	public static final void drawStripes(int x, int width) {
		// Three one-pixel rows, each 2 × half wide, start 4, 3 and 2 halves left of the right end.
		// Example: width 10 starts rows at x - 17, x - 12 and x - 7.
		int kineticStrength = width >> 1;
		graphics.setColor(6067200);
		if (difficulty2 == 1) {
			graphics.setColor(6924544);
		}
		graphics.fillRect(x + width - (kineticStrength << 2) - 7, 94, kineticStrength << 1, 1);
		graphics.fillRect(x + width - kineticStrength * 3 - 7, 95, kineticStrength << 1, 1);
		graphics.fillRect(x + width - (kineticStrength << 1) - 7, 96, kineticStrength << 1, 1);
	}

	public static final void drawSkyAndRain(int beatOffset, int elapsed, int angle) {
		int timeTemp = (elapsed >> 8) + 64;
		int aboveGround = 0;
		int horizonBlend = 0;
		int horizontalSpacing = 0;
		// Below 256 the first colour pair blends by timeTemp; after that the second pair blends,
		// with the factor capped at 256.
		if (timeTemp < 256) {
			int color1 = (gemCount == 4 && difficulty2 == 1 ? 4849777 : 3257599);
			int color2 = (gemCount == 4 && difficulty2 == 1 ? 2098074 : 1156335);
			horizonBlend = color1;
			aboveGround = color2;
			horizontalSpacing = timeTemp;
		} else {
			horizonBlend = (gemCount == 4 && difficulty2 == 1 ? 2098074 : 1156335);
			aboveGround = (gemCount == 4 && difficulty2 == 1 ? 1580 : 1328);
			horizontalSpacing = timeTemp - 256;
			if (horizontalSpacing > 256) horizontalSpacing = 256;
		}
		int color = blendColor(horizonBlend, aboveGround, horizontalSpacing);
		graphics.setColor(color);
		graphics.fillRect(0, 0, 128, 128);
		int globalAmountX = sineTable[(angle + 180) % 360] * 16 >> 14;
		int globalAmountY = sineTable[(angle + 90) % 360] * 16 >> 14;
		// Rain is drawn only when the streak offset exceeds 4 px in combined x and y.
		if (absoluteValue(globalAmountX) + absoluteValue(globalAmountY) > 4) {
			if (gemCount == 4 && difficulty2 == 1) { graphics.setColor(5609919); }
			else { graphics.setColor(9820671); }
			for (int p = 0; p < 10; ++p)
			{
				// The +360 before the second modulo keeps the offset in 0..359 even for negative
				// inputs.
				int posX1 = ((-beatOffset % 360 + 360) % 360 + hashSeed(p)) % 168 - 20;
				int posY1 = (((elapsed >> 7) % 360 + 360) % 360 + hashSeed(p + 10)) % 168 - 20;
				graphics.drawLine(posX1, posY1, posX1 - globalAmountX, posY1 - globalAmountY);
			}
		}
	}

	public static final void drawMarkerLines(int x, int topColor, int bottomColor) {
		graphics.setColor(topColor);
		graphics.drawLine(x, 48, x + 16, 64);
		graphics.setColor(bottomColor);
		graphics.drawLine(x + 16, 64, x + 128, 176);
	}

	public static final int valueToX(int mapped, int pageIndex, boolean offsetAdd) {
		if (offsetAdd) {
			// Mirrors the value within the current 500-unit page. Example: pageIndex 1250 and
			// mapped 0 give 1500, so x = 250 × 192 / 500 + 16 = 112; mapped 500 gives 1000 and x =
			// -80.
			mapped = pageIndex - pageIndex % 500 - mapped + 500;
		}
		// 500 units span 192 pixels, shifted right by 16.
		return (mapped - pageIndex) * 192 / 500 + 16;
	}

	public static final void drawScoreboard(int speedMultiplier) {
		graphics.setColor(11875640);
		graphics.fillRect(0, 0, 128, 32);
		graphics.setColor(8421504);
		graphics.fillRect(0, 0, 128, 16);
		graphics.setColor(6924544);
		if (gemCount == 4 && difficulty2 == 1) { graphics.setColor(5224239); }
		graphics.fillRect(0, 32, 128, 32);
		graphics.setColor(8901888);
		if (gemCount == 4 && difficulty2 == 1) { graphics.setColor(7395152); }
		graphics.fillRect(0, 64, 128, 65);
		graphics.setColor(13028054);
		graphics.fillRect(0, 20, 128, 1);
		graphics.fillRect(0, 28, 128, 1);
		drawButton(valueToX(0, speedMultiplier, true), 24, true);
		drawButton(valueToX(500, speedMultiplier, true), 24, true);
		int aboveGround = 0;
		int saved = aboveGround = valueToX(0, speedMultiplier, true) - 1;
		int horizonBlend = aboveGround + 1;
		drawMarkerLines(saved, 13028054, 16777215);
		drawMarkerLines(horizonBlend++, 13028054, 16777215);
		drawMarkerLines(horizonBlend, 13028054, 16777215);
		int horizontalSpacing = 0;
		int aboveGround7 = horizontalSpacing = valueToX(500, speedMultiplier, true) - 1;
		int aboveGround2 = horizontalSpacing + 1;
		drawMarkerLines(aboveGround7, 13028054, 16777215);
		drawMarkerLines(aboveGround2++, 13028054, 16777215);
		drawMarkerLines(aboveGround2, 13028054, 16777215);
		// Signs mark every 500. Example: speedMultiplier 2340 gives 23 hundreds, remainder 3, so
		// the next sign reads 2 and 5 and the previous one reads 2 and 0.
		int aboveGround3 = speedMultiplier / 100;
		int aboveGround4 = aboveGround3 % 5;
		if (aboveGround3 < 96) {
			int aboveGround5 = (aboveGround3 - aboveGround4 + 5) / 10;
			int blend = (aboveGround3 - aboveGround4 + 5) % 10;
			int aboveGround6 = valueToX(0, speedMultiplier, true);
			// two distance signs: the next mark first, then the previous one
			for (int i4 = 0; i4 < 2; i4++)
			{
				drawImage(89, aboveGround6, 47, Graphics.BOTTOM | Graphics.HCENTER, 0);
				drawImage(90 + aboveGround5, aboveGround6, 37, Graphics.BOTTOM | Graphics.RIGHT, 0);
				drawImage(90 + blend, aboveGround6, 37, Graphics.BOTTOM | Graphics.LEFT, 0);
				aboveGround5 = (aboveGround3 - aboveGround4) / 10;
				blend = (aboveGround3 - aboveGround4) % 10;
				aboveGround6 = valueToX(500, speedMultiplier, true);
			}
		}
		int aboveGround8 = stepCount;
		// With trackWidth > 0 all six are drawn, so animations and minHeights need at least six
		// entries.
		if (bonusTimer > 0) { aboveGround8 = 6; }
		else if (confirmed) { aboveGround8 = stepCount + 1; }
		for (int j = 0; j < aboveGround8; j++)
		{
			int aboveGround9 = animations[j].score;
			// Results are raised to at least minHeights[j] for competitors up to the current one
			// while players are still jumping, and afterwards only for those already done (or the
			// current one while boostActive).
			if (j <= stepCount && stepCount < playerCount || (j < stepCount || j == stepCount && confirmed) && stepCount >= playerCount)
			{
				if (aboveGround9 < minHeights[j]) { aboveGround9 = minHeights[j]; }
			}
			if (difficulty2 != 3 || screenState != 4)
			{
				int aboveGround10 = valueToX(aboveGround9, speedMultiplier, false);
				graphics.setColor(16777215);
				// The pole grows 3 px per index so the flags do not overlap.
				graphics.drawLine(aboveGround10, 48, aboveGround10, 48 - (12 + j * 3));
				drawImage(14 + animations[j].type, aboveGround10 + 1, 48 - (12 + j * 3), Graphics.TOP | Graphics.LEFT, 0);
				drawMarkerLines(aboveGround10, 8901888, 12839552);
			}
		}
		drawMarkerLines(valueToX(cursorFrame, speedMultiplier, false), 11875640, 15352643);
		graphics.setColor(13028054);
		// Drawn last so this band covers the marker-line starts at rows 48..50.
		graphics.fillRect(0, 48, 128, 3);
	}

	public static final void drawTooltip() {
		graphics.setColor(16777215);
		graphics.fillRect(45, 74, 66, 34);
		graphics.setColor(0);
		graphics.drawRect(45, 74, 66, 34);
		drawImage(126, 56, 107, Graphics.TOP | Graphics.LEFT, 0);
	}

	public static final void drawStatusIcons() {
		// No icons are drawn until distanceUnit passes 50.
		if (bonusScore <= 50) {
			return;
		}
		if (rank >= 0) {
			drawImage(123, 0, 128, Graphics.BOTTOM | Graphics.LEFT, 0);
			drawTooltip();
			for (int i = 0; i < 5; i++) {
				if (i < rank) {
					// Jitter grows with the pip index, at least 1 px. Example: i = 4 gives 6, so
					// shake lies in -6..5.
					int shakeOffset = i * 8 / 5;
					if (shakeOffset < 1) shakeOffset = 1;
					int shake = nextPositiveRandom() % (shakeOffset * 2) - shakeOffset;
					drawImage(125, 45 + 11 * i + 5, 82 + shake, Graphics.TOP | Graphics.LEFT, 0);
				} else {
					drawImage(124, 45 + 11 * i + 5, 82, Graphics.TOP | Graphics.LEFT, 0);
				}
			}
		} else if (finished) {
			drawImage(122, 0, 128, Graphics.BOTTOM | Graphics.LEFT, 0);
			drawTooltip();
			graphics.setColor(0);
			drawImage(129, 78, 91, Graphics.VCENTER | Graphics.HCENTER, 0);
		} else {
			drawImage(122, 0, 128, Graphics.BOTTOM | Graphics.LEFT, 0);
		}
	}

	public static final int valueToPos(int speedMultiplier) {
		int speed;
		if (speedMultiplier < 8200)
		{
			// Piecewise scale: 4000..8200 maps to 0..200, and above 8200 each 474 adds 50.
			// Example: 6100 gives 100 and 8674 gives 250; inputs below 4000 go negative.
			speed = (speedMultiplier - 4000) * 200 / (8200 - 4000);
		}
		else
		{
			speed = 200 + (speedMultiplier - 8200) * 50 / 474;
		}
		return speed;
	}

	public static final int posToValue(int pos) {
		// Inverse of valueToPos plus jitter within one step, so the value maps back to the same
		// pos. Example: pos 100 gives 6100..6120.
		if (pos >= 200) { return ((pos - 200) * 474 + nextPositiveRandom() % 474) / 50 + 8200; }
		return (pos * (8200 - 4000) + nextPositiveRandom() % (8200 - 4000)) / 200 + 4000;
	}

	/**
	 * Draws eight linked segments (i = 0..7), each 6 px long or 4 px when swirl is set, bending by
	 * a growing step; only the last one gets the arrowhead.
	 */
	public static final void drawRotatingShape(int i, int startX, int startY, int curAngle, int angle, int acceleration, boolean swirl) {
		graphics.setColor(0);
		int relx = 6;
		if (swirl) {
			relx = 4;
		}
		int endX = sineTable[((curAngle >> 8) + 90) % 360] * relx >> 14;
		int endY = sineTable[(curAngle >> 8) % 360] * relx >> 14;
		graphics.drawLine(startX, startY, startX + endX, startY + endY);
		if (i <= 6)
		{
			angle += acceleration;
			// Angles here are in 1/256 degree, so 92160 is 360 × 256; adding 92160 before the
			// second modulo keeps a negative sum in 0..92159.
			curAngle = ((curAngle + angle) % 92160 + 92160) % 92160;
			drawRotatingShape(i + 1, startX + endX, startY + endY, curAngle, angle, acceleration, swirl);
			return;
		}
		int mouthXHori = sineTable[((curAngle >> 8) + 135) % 360] * 6 >> 14;
		int mouthYHori = sineTable[((curAngle >> 8) + 45) % 360] * 6 >> 14;
		int [] mouthX = new int[2];
		int [] mouthY = new int[2];
		mouthX[0] = mouthXHori;
		mouthY[0] = mouthYHori;
		mouthXHori = sineTable[((curAngle >> 8) + 45) % 360] * 6 >> 14;
		mouthYHori = sineTable[((curAngle >> 8) + 315) % 360] * 6 >> 14;
		mouthX[1] = mouthXHori;
		mouthY[1] = mouthYHori;
		graphics.drawLine(startX + endX, startY + endY, startX + endX + mouthX[0], startY + endY + mouthY[0]);
		graphics.drawLine(startX + endX, startY + endY, startX + endX + mouthX[1], startY + endY + mouthY[1]);
		graphics.drawLine(startX + endX + mouthX[0], startY + endY + mouthY[0], startX + endX + mouthX[1], startY + endY + mouthY[1]);
		if (swirl) return;
		graphics.drawLine(startX + endX + mouthX[0] + 1, startY + endY + mouthY[0], startX + endX + mouthX[1] + 1, startY + endY + mouthY[1]);
		graphics.drawLine(startX + endX + mouthX[0], startY + endY + mouthY[0] + 1, startX + endX + mouthX[1], startY + endY + mouthY[1] + 1);
	}

	public static final void initGameData()
	{
		loadImageGroup(4);
		horizonPoints = loadInts(0, 0, 20, null);
		bridgeData = new int[5];
	}

	public static final void releaseGameData()
	{
		freeImageGroup(4);
		bridgeData = null;
		horizonPoints = null;
	}

	/**
	 * bridgeData must already be allocated by initGameData; after releaseGameData it is null and
	 * this throws.
	 */
	public static final void resetGame(boolean idx2) {
		if (idx2) {
			snapTo(0, true);
		}
		phase = 1;
		elapsed = 0;
		goldBonus = sineTable[210] * 1800 / 65536 + 900;
		activeLane = sineTable[135] * 2400 / 65536 / 2;
		stateTimer = 0;
		gearOffset = 0;
		acceleration = -1;
		bulletSpeed = -1;
		fontSize = -1;
		accel = 0;
		brightness = 50000;
		cameraX = 0;
		alpha = 34;
		for (int i = 0; i < 5; i++)
		{
			// -1 marks a slot as not yet hit, which onKey checks.
			bridgeData[i] = -1;
		}
	}

	public static final int slotToAngle(int slot) {
		return slot * 390 + 360;
	}

	public static final int headingToTilt(int heading) {
		return 180 - heading * 30 / 380;
	}

	public static final void updateTurn() {
		elapsed = absoluteValue(activeLane) >> 1;
		if (elapsed > 480) elapsed = 480;
		accumulator = slotToAngle(gearOffset);
		attempts = headingToTilt(goldBonus >> 2);
	}

	public static final void updateState()
	{
		if (screenState == 14)
		{
			if (showHelp)
			{
				// the remaining competitors get their results up front
				for (int n = playerCount; n < 6; n++)
				{
					// Competitors from playerCount to 5 get a result from their skill plus 0..19
					// steps of jitter.
					int x = posToValue(animations[n].startPos + (nextPositiveRandom() % 20));
					stepCount = n;
					lastBlock[n] = x;
					queueScore(x, valueToPos(x));
				}
				stepCount = playerCount;
				advance(lastBlock[stepCount]);
				showHelp = false;
			}
			checkFinish();
			if (finishReady)
			{
				stage = bgSpeed;
				title = formatNumber(stage, false);
				queueScore(stage, valueToPos(stage));
				// Returns before advance, so lastBlock is never read at index 6.
				if (++stepCount == 6) { changeScreen(13); return; }
				advance(lastBlock[stepCount]);
			}
			return;
		}
		// Advances by gear3Active per 256 time units. Example: frameDelta 40 and gear3Active 512
		// add 80.
		if (phase == 2 || phase == 3) { goldBonus += (shakeOffset * activeLane) >> 8; }
		updateHorizon();
		switch (phase)
		{
			case 1:
				if (stateTimer > 2000) {
					stateTimer = 0;
					phase = 2;
					return;
				}
				elapsed = (sineTable[stateTimer * 135 / 2000 % 360] * 2400) / 65536;
				// Blends linearly from the sine value toward 173 as stateTimer reaches 2000.
				elapsed = (elapsed * (2000 - stateTimer) + 173 * stateTimer) / 2000;
				goldBonus = sineTable[(stateTimer * 180 / 2000 + 170) % 360] * 1800 / 65536 + 900;
				updateTurn();
				break;
			case 2:
				// Slot index from the heading. Example: a heading of 1000 gives (1000 - 180) / 380
				// = 2.
				gearOffset = ((goldBonus >> 2) - 180) / 380;
				if (gearOffset >= 5) {
					// Past the last slot, phase 4 is taken when slot 4 was never hit (-1) or
					// scored 360 or more away.
					if (bridgeData[4] <= 0) {
						phase = 4;
						stateTimer = 0;
						// Phase 4 starts at gear3Y; on screen 4 it ends 2000 units later.
						gear3Y = stateTimer;
						queueScore(0, 0);
						playSound(26, 128, 1);
						vibrate(200);
					} else {
						phase = 3;
						stateTimer = 0;
						resetLapTimer();
						playSound(19, 128, 1);
					}
					stateTimer = 0;
				}
				updateTurn();
				break;
			case 3:
				if (stateTimer > 500) {
					stateTimer = 0;
					phase = 5;
					snapTo(stage, false);
				}
				break;
			case 4:
				if (screenState == 4 && stateTimer > gear3Y + 2000) { changeScreen(5); }
				break;
			case 5:
				checkFinish();
				if (finishReady)
				{
					stage = bgSpeed;
					title = formatNumber(stage, false);
					queueScore(stage, valueToPos(stage));
					changeScreen(5);
				}
				break;
		}
		if (phase == 2) {
			alpha = 34;
		} else {
			alpha = 34;
		}
	}

	public static final void renderState() {
		if (screenState == 14) {
			drawFinishBanner();
			graphics.setColor(16777215);
			drawText(1024, animations[stepCount].name, 64, 64, Graphics.BOTTOM | Graphics.HCENTER);
			return;
		}
		if (screenState == 3) { updateHorizon(); }
		switch (phase)
		{
			case 1:
			case 2:
				drawBackground(alpha);
				drawShip((goldBonus >> 2) + 180);
				if (screenState != 3) { drawSlotReels(); }
				if (screenState != 3 && 1 == phase) {
					int clamp = stateTimer;
					if (clamp > 1000) clamp = 1000;
					// Fades from 65535 to 0 over the first 1000 units. Example: a clamp of 500
					// gives 32768.
					drawEnergyBar(0, (char)-1 - ((char)-1 * clamp) / 1000, true);
				} else if (screenState != 3) {
					drawEnergyBar(0, 0, true);
				}
				break;
			case 3:
				drawBackground(alpha);
				drawShip((goldBonus >> 2) + 180);
				drawSlotReels();
				drawEnergyBar(0, 0, true);
				break;
			case 4:
				drawBackground(alpha);
				drawShip((goldBonus >> 2) + 180);
				if (screenState == 4) { drawSelectionBox(); }
				break;
			case 5:
				drawFinishBanner();
				break;
		}
	}

	public static final void onKey(int idx2) {
		switch (phase)
		{
			case 2:
				// The -1 check lets each of the five slots be hit only once, and gearOffset < 5
				// keeps the index inside bridgeData.
				if (keyMatches(idx2, 196627) && gearOffset < 5 && bridgeData[gearOffset] == -1) {
					fontSize = gearOffset;
					acceleration = goldBonus >> 2;
					bulletSpeed = attempts;
					// Score is 360 minus the gap between target angle and heading. Example: target
					// 1140 and heading 1100 give 320, which adds 106 to gear3Active.
					int i2 = 360 - absoluteValue(accumulator - acceleration);
					bridgeData[gearOffset] = i2;
					activeLane += i2 * 60 / 180;
					accel += ratingBand(i2) == 4 ? 1 : 0;
					int playPointerIndex = activeLane >> 7;
					// Caps the sound index at 10 + 7.
					if (playPointerIndex > 7) playPointerIndex = 7;
					playSound(10 + playPointerIndex, 128, 1);
					if (ratingBand(bridgeData[gearOffset]) < 3) {
						if (ratingBand(bridgeData[gearOffset]) == 0) { vibrate(800); }
						else { vibrate(200); }
					}
				}
				break;
			case 5:
				handleFinishKey(idx2);
				break;
		}
	}

	public static final void updateHorizon() {
		if (screenState == 3) {
			// On screen 3 the camera eases into place over 3500 units, and the timer is clamped so
			// it then holds.
			int safeTime = stateTimer > 3500 ? 3500 : stateTimer;
			lastRandom = 1844 - (goldBonus >> 4) + (sineTable[interpolate(180, 0, safeTime, 3500)] * 922 >> 13);
			cameraY = interpolate(2766, -1596 + (goldBonus >> 5), safeTime, 3500);
			cameraAngle = 97792 - (goldBonus >> 2) + interpolate(2880, 0, safeTime, 3500);
		} else {
			lastRandom = 1844 - (goldBonus >> 4);
			cameraY = -1596 + (goldBonus >> 5);
			cameraAngle = 97792 - (goldBonus >> 2);
		}
	}

	public static final int randomSignedValue(int i2, int min, int max)
	{
		// max must exceed min, or the modulo divides by zero; an even seed gives a negative
		// result.
		int i3 = (hashSeed(i2) % (max - min)) + min;
		if ((i2 & 1) == 0) {
			return -i3;
		}
		return i3;
	}

	public static final void drawBackground(int castingTime) {
		int depth = 1584;
		// Each setLayerOffset overwrites screenY, so every projected row must be read right after
		// its own call.
		projectPoint(0, 0, depth);
		int minor3Offset = screenY >> 8;
		depth = 22128;
		projectPoint(0, 0, depth);
		int majorThirdOffset = screenY >> 8;
		depth = 434;
		projectPoint(0, 0, depth);
		int octaveOffset = screenY >> 8;
		depth = 913;
		projectPoint(0, 0, depth);
		int skyBottom = majorThirdOffset;
		graphics.setColor(7852031);
		graphics.fillRect(0, 0, 128, skyBottom);
		graphics.setColor(8901888);
		graphics.fillRect(0, majorThirdOffset, 128, minor3Offset - majorThirdOffset);
		graphics.setColor(8421504);
		graphics.fillRect(0, minor3Offset, 128, 128 - minor3Offset);
		if (gearOffset >= 5 && accel > 2 && phase == 3) {
			drawColumns(0, skyBottom, angleOffset + 1, true);
		} else {
			drawColumns(0, skyBottom, angleOffset + 1, false);
		}
		for (int i = 0; i < 3; ++i) {
			if (phase == 2 && gearOffset >= 5 || phase == 3) {
				brightness += shakeOffset * 6;
				if (brightness > 50000) brightness = 50000;
			} else if (screenState == 3 && stateTimer > 3500 || screenState != 3 && phase == 1 || phase == 2) {
				brightness -= shakeOffset;
				// centerY stays within 16383..50000; the star spread is scaled by centerY / 32768.
				if (brightness < 16383) brightness = 16383;
			}
			int starSeed = i + activeSlot;
			int starMin = 2000;
			int starMax = 7000;
			int x = randomSignedValue(starSeed, starMin, starMax) * brightness >> 15;
			int y = 0;
			int z = (hashSeed(i + 532) & 3) + 10000;
			projectPoint(x, y, z);
			drawImage(119, healAmount >> 8, screenY >> 8, Graphics.BOTTOM | Graphics.HCENTER, 0);
		}
		int bandTop1 = 60;
		int bandTop2 = octaveOffset;
		drawImage(bandTop1, 64, bandTop2, Graphics.BOTTOM | Graphics.RIGHT, 0);
		drawImage(bandTop1, 64, bandTop2, Graphics.BOTTOM | Graphics.LEFT, 4);
		drawImage(bandTop1, 64, bandTop2, Graphics.TOP | Graphics.RIGHT, 5);
		drawImage(bandTop1, 64, bandTop2, Graphics.TOP | Graphics.LEFT, 2);
	}

	public static final void drawShip(int rotation) {
		int skyIndex = 434;
		projectPoint(0, 0, skyIndex);
		int horizonY = screenY >> 8;
		// Nothing is drawn while cameraY is below the horizon row.
		if (cameraY > horizonY) { return; }
		int lineOffset = 0;
		int shipRotation;
		int tipX;
		int shipCenterY;
		if (screenState == 3) {
			shipRotation = 59;
			updateRotor(0, 0);
			tipX = flashTimer;
			shipCenterY = cursorRow;
			lineOffset = 7;
		} else if (phase == 3) {
			shipRotation = 4 + (rotation - 1800) / 4 / 60;
			if (shipRotation > 4) { shipRotation = 4; }
			tipX = interpolate(flashTimer, 64, stateTimer, 500);
			shipCenterY = interpolate(cursorRow, -128, stateTimer, 500);
		} else {
			updateRotor(rotation, elapsed);
			tipX = flashTimer;
			shipCenterY = cursorRow;
			// Maps the rotation into four 90-degree sectors (0..3) that index horizonPoints.
			// Example: rotation 180 gives 450 % 360 = 90, so index 1.
			shipRotation = (absoluteValue(rotation) + 270) % 360 * 4 / 8 / 45 % 4;
			lineOffset = horizonPoints[shipRotation];
		}
		int bob = coinCount * 128 >> 14;
		int shipY = horizonY + 0;
		int shipX = 64 - bob - 13;
		int colorStep = 0;
		int flipOffset = 0;
		if (screenState == 3) {
			shipX = 57;
			shipY = horizonY + 4;
		} else if (phase == 4) {
			if (activeLane < 600) {
				goldBonus += 600 * shakeOffset >> 8;
			} else {
				goldBonus += activeLane * shakeOffset >> 8;
			}
			// The fall-away animation runs for 3000 units, and its first 1000 also move the line
			// end and the tip off screen.
			int stepTime = screenState == 4 ? stateTimer - gear3Y : 2000 + stateTimer;
			if (stepTime > 3000) { stepTime = 3000; }
			shipX = interpolate(shipX, shipX - 256, stepTime, 3000);
			shipY = interpolate(shipY, shipY + 128, stepTime, 3000);
			shipCenterY = interpolate(shipCenterY, shipCenterY + 256, stepTime, 3000);
			tipX = interpolate(tipX, tipX - 256, stepTime > 1000 ? 1000 : stepTime, 1000);
			colorStep = interpolate(0, -128, stepTime > 1000 ? 1000 : stepTime, 1000);
			flipOffset = interpolate(0, -256, stepTime > 1000 ? 1000 : stepTime, 1000);
		}
		// When flipped, the line and tip are drawn before the ship so they lie behind it;
		// otherwise after it.
		if (aimed && phase != 3) {
			drawImage(59, colorStep + tipX, flipOffset + shipCenterY, Graphics.VCENTER | Graphics.HCENTER, 0);
			graphics.setColor(0);
			graphics.drawLine(colorStep + shipX + lineOffset, flipOffset + shipY - 21, colorStep + tipX, flipOffset + shipCenterY);
		}
		if (phase == 3) {
			drawImage(59, colorStep + tipX, flipOffset + shipCenterY, Graphics.VCENTER | Graphics.HCENTER, 0);
			graphics.setColor(0);
			int r = hashSeed(gameTime >> 5) % 500 - 250;
			int s = hashSeed((gameTime + 1000 >> 5) + 100) % 500 - 250;
			drawRotatingShape(0, colorStep + tipX, flipOffset + shipCenterY, 90 + hashSeed(gameTime + 2341 >> 4) % 10 << 8, r, s, true);
		}
		if (screenState == 3) {
			drawImage(121, shipX + 7 - 10, shipY - 2, Graphics.VCENTER | Graphics.LEFT, 0);
		} else {
			drawImage(121, shipX + 13 - 10, shipY, Graphics.VCENTER | Graphics.LEFT, 0);
		}
		drawImage(61 + shipRotation, shipX, shipY, Graphics.BOTTOM | Graphics.LEFT, 0);
		if (!aimed && phase != 3) {
			graphics.setColor(0);
			graphics.drawLine(colorStep + shipX + lineOffset, flipOffset + shipY - 21, colorStep + tipX, flipOffset + shipCenterY);
			drawImage(59, colorStep + tipX, flipOffset + shipCenterY, Graphics.VCENTER | Graphics.HCENTER, 0);
		}
	}

    public static final void updateRotor(int angle, int depth)
    {
        // Negative depth clamps to index 0; a positive product of the two sines pushes stageIndex2
        // above 434 and sets raceOver.
        int i = depth * 128 / 200;
        if(i < 0)
            i = 0;
        short scale = sineTable[i * 90 / 231 % 360];
        coinCount = (sineTable[(absoluteValue(angle) + 90) % 360] >> 9) * scale * 45 >> 15;
        bonusLevel = (sineTable[absoluteValue(angle) % 360] >> 9) * scale * 45 >> 15;
        bonusLevel += 434;
        if(bonusLevel > 434)
            aimed = true;
        else
            aimed = false;
        projectPoint(coinCount, depth, bonusLevel);
        flashTimer = screenXInt;
        cursorRow = screenYInt;
    }

    public static final int ratingBand(int rating)
    {
        // Returns 0..4; any value below 220, including negatives, is band 0.
        byte band;
        if(rating < 220)
            band = 0;
        else if(rating < 260)
            band = 1;
        else if(rating < 300)
            band = 2;
        else if(rating < 345)
            band = 3;
        else
            band = 4;
        return band;
    }

    public static final void drawSlotReels()
    {
        // Stays 1 only if all five entries rate band 4; then stageIndex1 ends at 14 or more.
        int i = 1;
        for(int j1 = 0; j1 < 5; j1++)
            if(ratingBand(bridgeData[j1]) < 4)
                i = 0;

        for(int k1 = 0; k1 < 5; k1++)
        {
            // Adding 360 keeps the index non-negative for angles down to -360, since Java's %
            // keeps the dividend's sign.
            int i1 = slotToAngle(5 - k1) + 360;
            // Index + 90 gives the cosine, placing the tile on a radius-64 circle around (64, 88);
            // >> 15 removes the table's fixed-point scale.
            int j = (sineTable[(i1 + 90) % 360] * 64 >> 15) + 64;
            int k = (sineTable[i1 % 360] * 64 >> 15) + 88;
            drawImage(106, j, k, Graphics.VCENTER | Graphics.HCENTER, 0);
            // Blinks every 512 levelTime units during the first 2000 of phase 1.
            if(difficulty == 1 && stateTimer < 2000 && (stateTimer >> 9 & 1) == 0)
                drawImage(128, j, k, Graphics.VCENTER | Graphics.HCENTER, 0);
            if(k1 < gearOffset || bridgeData[k1] >= 0)
            {
                int l = (sineTable[(i1 + 90) % 360] * 64 >> 15) + 64;
                int i2 = (sineTable[i1 % 360] * 64 >> 15) + 88;
                drawImage(107 + ratingBand(bridgeData[k1]), l, i2, Graphics.VCENTER | Graphics.HCENTER, 0);
                if(ratingBand(bridgeData[k1]) == 4 && i == 0)
                {
                    if(k1 == gearOffset && fogLevel != k1)
                        fogLevel = k1;
                } else
                if(i != 0 && fogLevel < 10 + k1)
                    fogLevel = 10 + k1;
            }
        }

        if(gearOffset < 5)
        {
            int l1 = (sineTable[(attempts + 360 + 90) % 360] * 64 >> 15) + 64;
            int j2 = (sineTable[(attempts + 360) % 360] * 64 >> 15) + 88;
            drawImage(105, l1, j2, Graphics.VCENTER | Graphics.HCENTER, 0);
        }
    }

    public static final void updateTotal()
    {
        int i = 0;
        for(int j = 0; j < 5; j++)
            i += bridgeData[j] * (j + 1);

        // Weighted sum scaled by 101/64. Example: all entries 1 gives 15 → 23 → 123.
        stage = (i * 101 >> 6) + 100;
    }

    public static final void drawFrame()
    {
        loadImageGroup(3);
        allocPressHistory();
        if(difficulty2 == 1)
        {
            // Same colour swap that paintBackground applies to the ground in mode 1.
            replaceValueAtOdd(activeTable, 15352643, 16732754);
            replaceValueAtOdd(activeTable, 11875640, 14229825);
        }
    }

    public static final void releaseFrame()
    {
        freeImageGroup(3);
        clearPressHistory();
    }

    public static final int toPosition(int score)
    {
        int i;
        // Clamped at 0. Example: score 10000 gives 1250000 / 2424 = 515, so 258; 5000 gives 0.
        if((i = 125 * score / 2424 - 257) < 0)
            i = 0;
        return i;
    }

    public static final int fromPosition(int pos)
    {
        // Random score inside the slice for pos, offset from 259 rather than 257. Example: pos 0
        // gives 5022..5041.
        return ((pos + 259) * 2424 + nextPositiveRandom() % 2424) / 125;
    }

    public static final void resetGame3(boolean flag)
    {
        if (flag)
        {
            applyLevel(0, true);
        }
        alpha = 5;
        elapsed = 7;
        goldBonus = 0;
        activeLane = 0;
        gearOffset = 0;
        fontSize = 0;
        // 92160 is 360 << 8; acceleration >> 8 is used as an angle in degrees.
        acceleration = 92160;
        accumulator = 0;
        // Works for any int: & 1 gives 0 or 1, so the start rate is -1 or 1.
        attempts = ((nextPositiveRandom() & 1) << 1) - 1;
        bulletSpeed = 0;
        flashTimer = 11776;
        aimed = false;
        resetTapState();
        cursorRow = 0;
        stage = 0;
        cameraX = 53760;
        lastRandom = 4000;
        cameraY = 6000;
        cameraAngle = 5000;
    }

    public static final void handleKey2(int key)
    {
        switch(alpha)
        {
            case 5: // '\005'
                boolean leftKey = keyMatches(key, 131094);
                boolean rightKey = keyMatches(key, 131096);
                if(leftKey || rightKey)
                {
                    handleTapInput(goldBonus, leftKey, rightKey);
                    // A negative activeSlot means no input yet; the first tap records the time.
                    if(activeSlot < 0)
                        activeSlot = goldBonus;
                }
                break;
            case 7: // '\007'
                if(keyMatches(key, 196627))
                {
                    goldBonus = 0;
                    alpha = 9;
                    playSound(19, 128, 1);
                }
                break;
            case 10: // '\n'
                handleIntroKey(key);
                break;
        }
    }

    public static final void tickGame()
    {
        goldBonus += stepRate;
        if(columnWidth == 14)
        {
            if(showHelp)
            {
                for(int i1 = playerCount; i1 < 6; i1++)
                {
                    stepCount = i1;
                    // Fills results for the slots from playerCount to 5 from each entry's position
                    // plus up to 19 random steps.
                    int i = fromPosition(animations[stepCount].startPos + nextPositiveRandom() % 20);
                    lastBlock[i1] = i;
                    queueScore(i, toPosition(i));
                }

                stepCount = playerCount;
                setLaneTarget(lastBlock[stepCount]);
                showHelp = false;
                acceleration = 78912 + nextPositiveRandom() % 6784;
                // gear1Active mirrors acceleration about 92160. Example: 80000 gives 104320.
                accel = 92160 + (92160 - acceleration);
            }
            updateCountdown();
            if(finishReady)
            {
                title = formatNumber(lastBlock[stepCount], false);
                stepCount++;
                if(stepCount == 6)
                {
                    changeScreen(13);
                    return;
                }
                setLaneTarget(lastBlock[stepCount]);
                acceleration = 78912 + nextPositiveRandom() % 6784;
                accel = 92160 + (92160 - acceleration);
            }
            return;
        }
        if(columnWidth == 3)
        {
            updateCamera();
            return;
        }
        // States 5–8 break out of the switch to updateMotion. The rest return after their own
        // updates, so they never move the player.
        switch (alpha) {
            case 5: // '\005'
            case 6: // '\006'
            case 7: // '\007'
                updateBalance();
                break;
            case 8: // '\b'
                break;
            case 9: // '\t'
                if (goldBonus >= 750) {
                    computeTargetValue(true);
                    updateCamera();
                    return;
                }
                updateMotion();
                updateCamera();
                return;
            case 10: // '\n'
                updateCountdown();
                if(finishReady)
                {
                    buildResultText();
                    changeScreen(5);
                }
                updateCamera();
                return;
            default:
                updateCamera();
                return;
        }
        updateMotion();
        // Leaves state 8 2000 after centerY, the goldBonus stored at the finish.
        if (alpha == 8 && columnWidth == 4 && goldBonus >= brightness + 2000)
            changeScreen(5);
        updateCamera();
    }

    public static final void updateMotion()
    {
        int i = 0;
        int j = 0;
        if(activeSlot >= 0 && alpha != 8)
        {
            if(alpha == 5)
            {
                if(cooldownTicks > 0)
                {
                    cooldownTicks -= frameDelta;
                    if(cooldownTicks <= 0)
                        cooldownStart = goldBonus;
                }
                if(cooldownTicks <= 0 && goldBonus > cooldownStart)
                    if(goldBonus - stepRate >= cooldownStart)
                        i = 1280000 * stepRate / 1000;
                    else
                        i = 1280000 * (goldBonus - cooldownStart) / 1000;
            } else
            if(alpha == 7 && (acceleration <= 75520 || acceleration >= 89088))
                i = 1280000 * stepRate / 1000;
            // Deceleration never takes baseValue below 1024000 (if it starts above it). j is the
            // amount actually removed this tick.
            if(baseValue - i < 1024000)
                j = baseValue - 1024000;
            else
                j = i;
            // Trapezoid rule: the average of the old and new baseValue times the elapsed time, so
            // speed is the distance covered this tick.
            int k = (baseValue - (j >> 1)) * stepRate / 500;
            baseValue -= j;
            activeLane = k;
            if(alpha == 9 || alpha == 8)
            {
                int l;
                if((l = activeLane * (750 - goldBonus) / 750) < 0)
                    l = 0;
                gearOffset += l;
            } else
            {
                gearOffset += activeLane;
            }
            // 51200000 is the finish (51200 in the world units used by projectPoint); 25600000
            // below is the halfway point that starts state 6.
            if(gearOffset >= 51200000)
            {
                if(alpha != 9)
                    goldBonus = 0;
                elapsed = alpha;
                alpha = 8;
                aimed = false;
                clearKeys();
                buildResultText();
                brightness = goldBonus;
                playSound(26, 120, 1);
                vibrate(200);
            }
        }
        if(alpha == 5 && gearOffset >= 25600000)
        {
            alpha = 6;
            goldBonus = 0;
            playSound(25, 120, 1);
            clearKeys();
        } else
        if(alpha == 6 && goldBonus >= 1500)
            alpha = 7;
        if(alpha == 9 || alpha == 8)
        {
            if(alpha == 9)
            {
                // + binds tighter than <<, so this is frame (48 + 0..1) shifted into the upper
                // bits; the frame index is read back with >> 8.
                flashTimer = 48 + goldBonus * 2 / 750 << 8;
                // In state 9, tickGame leaves before updateMotion once goldBonus reaches 750, so
                // the index stays in 0..179: half a sine wave.
                fontSize = sineTable[goldBonus * 180 / 750] >> 5;
            }
        } else
        {
            flashTimer += activeLane / 2000;
            // Keeps the frame index cycling through 44..47 (11264..12287) once it is in that
            // range; the initial 11776 is frame 46.
            for(; flashTimer >= 12288; flashTimer -= 1024);
        }
        if(alpha == 8)
            if(elapsed == 9)
            {
                fontSize -= stepRate;
                if(fontSize < 0)
                    fontSize = 0;
                if(goldBonus < 750)
                {
                    int i1;
                    if((i1 = activeLane * (750 - goldBonus) / 750 >> 8) < 0)
                        i1 = 0;
                    gearOffset += i1;
                    flashTimer = 48 + goldBonus * 2 / 750 << 8;
                } else
                {
                    // 30720 is frame 120 << 8, the pose paintPlayer draws as stopped.
                    flashTimer = 30720;
                }
            } else
            {
                gearOffset += activeLane;
                flashTimer += activeLane / 1000;
                for(; flashTimer >= 12288; flashTimer -= 1024);
            }
    }

    public static final void updateBalance()
    {
        if(alpha == 5)
        {
            acceleration = 92160;
            return;
        }
        if(alpha == 6)
        {
            // Eases from 92160 to 83840 over goldBonus 0..1500. Example: 750 gives 88000.
            acceleration = 92160 - goldBonus * 8320 / 1500;
            return;
        }
        boolean leftHeld = false;
        if(isKeyHeld(131094) || isKeyHeld(131098))
            leftHeld = true;
        byte rightHeld = 0;
        if(isKeyHeld(131096) || isKeyHeld(131100))
            rightHeld = 1;
        int i;
        if(leftHeld)
        {
            i = -2460;
            // Reversing direction zeroes the opposing rate at once. Left wins when both directions
            // are held.
            if(attempts > 0)
                attempts = 0;
        } else
        if(rightHeld != 0)
        {
            i = 2460;
            if(attempts < 0)
                attempts = 0;
        } else
        {
            // With no key held, the push keeps following the current rate's sign, so the lean
            // keeps falling rather than settling.
            i = attempts >= 0 ? 2460 : -2460;
        }
        // integrate the damped motion in fixed steps of 25 time units
        for(accumulator += stepRate; accumulator > 0; accumulator -= 25)
        {
            // Each 25-unit step adds velocity to lean, rate to velocity and push to rate, then
            // damps the rate by 980/1024. A leftover of zero or less carries into the next tick,
            // so no elapsed time is dropped.
            acceleration += bulletSpeed >> 8;
            bulletSpeed += attempts;
            attempts += i;
            attempts = attempts * 980 >> 10;
        }

        // Hitting either lean limit also stops the velocity. updateMotion and paintPlayer treat
        // these exact limits as the off-balance condition.
        if(acceleration > 89088)
        {
            acceleration = 89088;
            bulletSpeed = 0;
        } else
        if(acceleration < 75520)
        {
            acceleration = 75520;
            bulletSpeed = 0;
        }
        if(bulletSpeed > 65536)
            bulletSpeed = 65536;
        else
        if(bulletSpeed < -65536)
            bulletSpeed = -65536;
        if(attempts > 3584)
            attempts = 3584;
        else
        if(attempts < -3584)
            attempts = -3584;
    }

    public static final void updateCamera()
    {
        if(columnWidth == 3)
        {
            int i = 1000;
            int j = 0;
            if(goldBonus >= 10500)
            {
                cameraX = gearOffset / 1000 + (1536 - (cursorRow >> 1));
                i = 4000;
                j = 5000;
            } else
            if(goldBonus >= 500)
            {
                int k = goldBonus - 500;
                if(goldBonus > 5500)
                {
                    i = 1000 + 3000 * (goldBonus - 500 - 5000) / 5000;
                    j = 5000 * (goldBonus - 500 - 5000) / 5000;
                }
                // cubic easing of the camera between its start and follow positions
                int l = (k << 14) / 5000 - 16384;
                // l runs from -16384 to 16384 (Q14, -1..1) as goldBonus goes 500..10500, and 1.5l
                // − 0.5l³ has zero slope at both ends. At l = -1 cameraX is 53760; at l = 1 it
                // equals 1536 - (horizonTilt >> 1), matching the follow formula used from 10500
                // on.
                cameraX = (53760 - (1536 - (cursorRow >> 1)) >> 1) - (((24576 * l >> 14) - (8192 * ((l * l >> 14) * l >> 14) >> 14)) * (53760 - (1536 - (cursorRow >> 1)) >> 1) >> 14);
                cameraX += 1536 - (cursorRow >> 1);
            }
            lastRandom = i;
            cameraAngle = j;
            return;
        }
        if(alpha == 8)
            return;
        stage = baseValue / 1000;
        // Moves horizonTilt toward centerX by stepRate per tick without overshooting.
        if(cursorRow < stage)
        {
            cursorRow += stepRate;
            if(cursorRow > stage)
                cursorRow = stage;
        } else
        {
            cursorRow -= stepRate;
            if(cursorRow < stage)
                cursorRow = stage;
        }
        cameraX = gearOffset / 1000 + (1536 - (cursorRow >> 1));
        lastRandom = 4000;
        cameraAngle = 5000;
        switch(alpha)
        {
            case 6: // '\006'
                cameraX += (1536 - (1536 - (cursorRow >> 1))) * goldBonus / 1500;
                break;
            case 7: // '\007'
            case 8: // '\b'
            case 9: // '\t'
                // Cancels the offset, leaving cameraX + (horizonTilt >> 1); state 6 blends toward
                // this over 1500.
                cameraX = cameraX + 1536 - (1536 - (cursorRow >> 1));
                break;
        }
    }

    public static final int computeTargetValue(boolean flag)
    {
        int i;
        int j;
        int k;
        int l;
        int i1;
        // result from speed, lean angle and remaining distance
        i = 3250 + baseValue / 1000 * 7000 / 3072;
        // j is the distance of acceleration from 83840, the lean reached at the end of state 6.
        // Inside the clamp range 75520..89088, j is at most 8320, so k stays non-negative.
        if((j = 92160 - acceleration - 8320) < 0)
            j = -j;
        k = 8320 - j;
        // 270400 is 8320² >> 8, so the lean penalty is 0 at the ideal lean and at most 270400 *
        // 530 >> 16 = 2186.
        i1 = i - ((k = 270400 - (k * k >> 8)) * 530 >> 16);
        // The distance penalty is 0 once gearOffset has reached 51200000. Example: baseValue
        // 1024000 gives i = 3250 + 2333 = 5583; with ideal lean at the finish, l ends as 5333
        // after the 250 below.
        l = i1 - ((51200 - gearOffset / 1000) * 290 >> 11);
        if(l < 2500)
            l = 2500 + nextPositiveRandom() % 750;
        gear3Y = l -= 250;
        if(flag)
        {
            applyLevel(l, true);
            accel = 92160 + (92160 - acceleration);
            alpha = 10;
        }
        return l;
    }

    public static final void buildResultText()
    {
        if(alpha == 8)
        {
            title = null;
            queueScore(0, 0);
            return;
        }
        // hitCount2 is shown as whole and two-digit hundredths: 5333 gives "53" and "33".
        title = replaceParam(texts[56], (new StringBuffer()).append(gear3Y / 100).toString(), 1);
        title = replaceParam(title, (new StringBuffer()).append(padNumber(gear3Y % 100, 2)).toString(), 2);
        queueScore(gear3Y, toPosition(gear3Y));
    }

    public static final void paintScene()
    {
        if(columnWidth == 3)
        {
            tickGame();
            paintBackground();
            paintPlayer();
            return;
        }
        if(columnWidth == 14)
        {
            drawBackground();
            graphics.setColor(0xffffff);
            drawText(1024, animations[stepCount].name, 64, 64, Graphics.BOTTOM | Graphics.HCENTER);
            return;
        }
        if(columnWidth >= 4 && columnWidth <= 6)
        {
            if(alpha == 10)
            {
                drawBackground();
                return;
            }
            if(columnWidth == 5 && alpha == 8)
                tickGame();
            paintBackground();
            paintPlayer();
            int fade = 0;
            if (alpha == 5 && stateTimer < 30000) {
                // Q16 fade from 1.0 to 0 over the first 1000 of levelTime. The levelTime < 30000
                // test also keeps levelTime << 16 below 2^31 (30000 * 65536 ≈ 1.97e9).
                fade = 65536 - (stateTimer << 16) / 1000;
                if (fade < 0) {
                    fade = 0;
                }
            }
            drawEnergyBar(0, fade, true);
            if(alpha == 8)
                drawRowMarks();
        }
    }

    public static final void paintBackground()
    {
        projectPoint(0, 0, 23552);
        int i = screenYInt;
        if(difficulty2 == 1)
        {
            graphics.setColor(1580);
            graphics.fillRect(0, i - 128, 128, 128);
        } else
        {
            graphics.setColor(7315);
            graphics.fillRect(0, i - 128, 128, 128);
        }
        graphics.setColor(15352643);
        if(difficulty2 == 1)
            graphics.setColor(16732754);
        graphics.fillRect(0, i, 128, 128 - i);
        projectPoint(-12800, 0, 14080);
        int j = screenXInt;
        int k = screenYInt;
        projectPoint(51200, 0, 14080);
        int l = screenXInt;
        graphics.setColor(0x00FFFFFF);
        graphics.fillRect(j, k, l - j, 1);
        projectPoint(-12800, 0, 11776);
        int i1 = screenXInt;
        int j1 = screenYInt;
        projectPoint(51200, 0, 11776);
        int k1 = screenXInt;
        graphics.fillRect(i1, j1, k1 - i1, 1);
        projectPoint(0, 0, 23552);
        drawColumns(healAmount >> 10, i + 1, angleOffset + 1, aimed);
        projectPoint(51200, 0, 21504);
        int l1 = screenXInt;
        int i2 = screenYInt;
        projectPoint(51200, 0, 12288);
        projectPoint(51200, 0, 7680);
        int j2 = screenXInt;
        int k2 = screenYInt;
        graphics.setColor(difficulty2 == 1 ? 7395152 : 8901888);
        if(l1 < j2)
        {
            DirectUtils.getDirectGraphics(graphics).
                    fillTriangle(j2, i2, l1, i2, j2, k2, graphics.getColor() & 0x00FFFFFF | 0xff000000);
            graphics.fillRect(j2, i2, 128 - j2, k2 - i2);
        } else
        {
            DirectUtils.getDirectGraphics(graphics).
                    fillTriangle(l1, k2, j2, k2, l1, i2, graphics.getColor() & 0x00FFFFFF | 0xff000000);
            graphics.fillRect(l1, i2, 128 - l1, k2 - i2);
        }
        for(int l2 = -1; l2 < 2; l2++)
        {
            graphics.setColor(0x00FFFFFF);
            graphics.drawLine(l1 + l2, i2, j2 + l2, k2);
        }

        graphics.setColor(0x00FFFFFF);
        for(int i3 = 1; i3 < 4; i3++)
        {
            projectPoint(51200 - i3 * 2560, 0, 13344);
            int j3 = screenXInt;
            int k3 = screenYInt;
            projectPoint(51200 - i3 * 2560, 0, 12560);
            int l3 = screenXInt;
            int i4 = screenYInt;
            graphics.drawLine(j3, k3, l3, i4);
        }

        projectPoint(25600, 0, 14112);
        int j4 = screenXInt;
        int k4 = screenYInt;
        projectPoint(25600, 0, 11792);
        int l4 = screenXInt;
        int i5 = screenYInt;
        for(int j5 = -1; j5 < 2; j5++)
            graphics.drawLine(j4 + j5, k4, l4 + j5, i5);
    }

    public static final void paintPlayer()
    {
        boolean stopped = false;
        // && binds tighter than ||: stopped when speed is 0, or in state 8 with the stopped pose.
        if(activeLane == 0 || alpha == 8 && flashTimer == 30720)
            stopped = true;
        projectPoint(gearOffset / 1000, 0, 12800);
        int i = screenYInt;
        drawImage(121, screenXInt, i, Graphics.VCENTER | Graphics.HCENTER, 0);
        projectPoint(gearOffset / 1000, fontSize, 12800);
        int j = screenXInt;
        int k = screenYInt;
        if(stopped)
            drawImage(120, j, k + 2, Graphics.BOTTOM | Graphics.HCENTER, 0);
        else
            drawImage(flashTimer >> 8, j, k, Graphics.BOTTOM | Graphics.HCENTER, 0);
        int l = getTileHeight(flashTimer >> 8);
        int i1 = getTileHeight(flashTimer >> 8);
        if(alpha == 9 || alpha == 8 && elapsed == 9)
        {
            int j1 = goldBonus * 128 / 750;
            drawSprite(1, j - (l >> 2) - (l >> 3) + (j1 * sineTable[((acceleration >> 8) + 90) % 360] >> 12), k - (i1 >> 1) - (i1 >> 2) + (i1 >> 4) + (j1 * -sineTable[((acceleration >> 8) + 180) % 360] >> 12), acceleration >> 8);
        } else
        {
            int k1 = 0;
            if(alpha == 5)
            {
                k1 = sineTable[((flashTimer * 360 / 4 >> 8) + 90) % 360] * 181 >> 23;
                k1 += 0;
            }
            int i2 = acceleration >> 8;
            if(stopped)
            {
                i2 = 502;
                j += 16;
                k1 += 9;
            }
            drawSprite(1, j - (l >> 2) - (l >> 3), k - (i1 >> 1) - (i1 >> 2) + (i1 >> 4) + (i1 >> 5) + k1, i2);
            if(alpha == 6 && goldBonus % 2000 < 1000)
            {
                drawImage(57, j + (20 * sineTable[20] >> 15), (k - 39) + (20 * -sineTable[100] >> 14) + 3, Graphics.TOP | Graphics.RIGHT, 0);
                drawImage(58, j + (20 * sineTable[80] >> 14), (k - 39) + (20 * -sineTable[170] >> 14) + 3 + 7, Graphics.TOP | Graphics.LEFT, 0);
            }
            if(alpha == 7 && gearOffset >= 43520 && goldBonus % 500 < 250)
                drawImage(128, 64, 64, Graphics.VCENTER | Graphics.HCENTER, 0);
        }
        if(alpha != 5 && alpha != 8)
        {
            int l1;
            // Lean error picks one of tiles 52..56. Example: an error of 2731 gives 16386 >> 13 =
            // 2; 8320 gives 6, capped to 4.
            if((l1 = absoluteValue(83840 - acceleration) * 6 >> 13) > 4)
                l1 = 4;
            drawImage(52 + l1, j + (20 * sineTable[57] >> 14), (i - 39) + (20 * -sineTable[147] >> 14) + 3, Graphics.TOP | Graphics.HCENTER, 0);
        }
        if(columnWidth == 4 && alpha == 5 && (activeSlot >= 0 || stateTimer <= 5000 || ! blinkOn))
            drawFeedbackMarks(goldBonus, 80);
        // Same limit test as the deceleration in updateMotion: the border flashes and vibrates
        // while the player is being slowed.
        if(alpha == 7 && (acceleration <= 75520 || acceleration >= 89088))
        {
            graphics.setColor(16730698);
            graphics.fillRect(0, 0, 128, 5);
            graphics.fillRect(0, 128 - 5, 128, 5);
            graphics.fillRect(0, 0, 5, 128);
            graphics.fillRect(128 - 5, 0, 5, 128);
            vibrate(10);
        }
    }

    public static final int depthToHeight(int depth)
    {
        if(depth < 10500)
            return 250 - (depth - 9770) * 50 / 730;
        else
            return 200 - (depth - 10500) * 200 / 3700;
    }

    public static final int heightToDepth(int height)
    {
        // Inverse of depthToHeight with random jitter inside one height step. Example: height 200
        // gives 10500..10514.
        if(height >= 200)
            return 9770 + (nextPositiveRandom() % 720 + (250 - height) * 730) / 50;
        else
            return 10500 + (nextPositiveRandom() % 3700 + (200 - height) * 3700) / 200;
    }

    public static final void startGame()
    {
        loadImageGroup(5);
        loadImageGroup(6);
        loadTexts(0);
        fading = true;
        if(difficulty2 == 3)
            acceleration = 0;
        else
            acceleration = 6 - playerCount;
        alpha = 0;
        frameDelays = new int[6];
        bridgeData = new int[6];
        if(!listReady)
        {
            curvePoints = new int[30];
            ammoTable = new int[12];
            for(int i = 29; i >= 0; i--)
                curvePoints[i] = 0;

            for(int j = 11; j >= 0; j--)
                ammoTable[j] = 0;

        }
        obstacleLanes = new int[30];
        costs = new int[11];
        allocPressHistory();
        initLanes();
        aimed = false;
        cursorRow = 0;
    }

    /**
     * Drops what startGame loaded and allocated so the pair can run again.
     */
    public static final void releaseGame()
    {
        freeImageGroup(5);
        freeImageGroup(6);
        freeTexts(0);
        finishedLevel = false;
        frameDelays = null;
        bridgeData = null;
        curvePoints = null;
        obstacleLanes = null;
        ammoTable = null;
        costs = null;
        clearPressHistory();
    }


/**
 * Race screen state kept in static fields. Distances are fixed point with 25600000 as the finish
 * line, divided by 1000 for drawing; alpha is the phase clock, advanced by frameDelta.
 */

  public static final void initLevel(boolean flag) {
    // The player's lane follows the computer lanes.
    activeLane = acceleration + stepCount;
    resetGame();
    for (int i = 0; i < 11; ++i) costs[i] = -1;

    aimed = false;
    attempts = 0;
    flashTimer = -1;
    cursorRow = 0;

    for (int i = acceleration; i < acceleration + stepCount; ++i) {
      if (ammoTable[i * 2 + 1] == 0) {
        // Lanes whose finish time is 0 get their bit set in cursorRow, and updating and drawing
        // then skip them.
        cursorRow |= 1 << i;
      }
    }
  }

  public static final void resetGame() {
    alpha = 0;
    gear3Y = 0;
    difficulty = 2;
    for (int i = 0; i < 6; ++i) {
      frameDelays[i] = 0;
      bridgeData[i] = 100 + nextPositiveRandom() % 400;
    }

    bulletSpeed = nextPositiveRandom() % 1000;
    finishedLevel = false;
    accel = 512;
    accumulator = 0;
    gearOffset = 0;
    fontSize = -1;
    resetTapState();
  }

  public static final void updateState2() {
    // A non-negative countdown holds the state machine still until it runs out.
    if (gearOffset >= 0) {
      gearOffset -= shakeOffset;
    } else {
      alpha += shakeOffset;
      if (!finishedLevel) {
        alpha = 0;
        bgTop = 2192;
        bgOffset = 3428 + (playerCount - 1 - stepCount << 8);
        bgSpeed = 13840;
        finishedLevel = true;
      }

      switch (difficulty) {
        case 2:
          bonusScore = 0;
          // Without a key press the start fires by itself once alpha passes 4000 + bulletSpeed.
          if (alpha > 4000 + bulletSpeed) {
            alpha = 150;
            difficulty = 4;
            vibrate(200);
            bonusScore = 256;
          } else {
            int remaining;
            if (alpha < 2000) {
              // hitCount2 makes each sound play once: on the first frame, then on the first frame
              // past 2000.
              if (gear3Y == 0) {
                playSound(9, 128, 1);
                gear3Y = 1;
              }

              // 262144 is 512 squared, so this eases from -256 at alpha 0 to 0 at 512. The branch
              // below eases from 0 at 2000 to 256 at 2512, giving 192 at 2256.
              if (alpha < 512) {
                remaining = 512 - alpha;
                bonusScore = -(remaining * remaining * 256 / 262144);
              } else {
                bonusScore = 0;
              }
            } else {
              if (gear3Y == 1) {
                playSound(9, 128, 1);
                gear3Y = 2;
              }

              if (alpha < 2512) {
                bonusScore = 512 - (alpha - 2000);
                bonusScore = 256 - bonusScore * bonusScore * 256 / 262144;
              } else {
                bonusScore = 256;
              }
            }
          }
          break;
        case 3:
          if (alpha > 1000) {
            bonusScore -= shakeOffset;
            if (bonusScore < -256) bonusScore = -256;
          }

          frameDelays[activeLane] = 2048 * alpha;
          if (alpha > 2000) {
            // A false start allows one retry. The second ends the race with a zero score.
            if (attempts < 2) {
              resetGame();
              difficulty = 2;
              alpha = 0;
            } else {
              queueScore(0, 0);
              changeScreen(5);
            }
          }
          break;
        case 4:
          // Runs once: baseValue is set, and activeSlot keeps the time this happened.
          if (activeSlot < 0 && alpha > 5000) {
            baseValue = 128000 * 8;
            activeSlot = alpha;
          }

          int advance = drainEnergy(alpha);
          frameDelays[activeLane] += advance;

          int secs;
          // costs[i] keeps the first time the player passed checkpoint i. Checkpoints are 2560000
          // apart, so costs[10] is the finish time; -1 means not reached.
          for (int i = 0; i < 11 && frameDelays[activeLane] > i * 2560000; ++i) {
            if (costs[i] < 0) costs[i] = alpha;
          }

          updateLanes();

          for (secs = 0; secs <= activeLane; ++secs) {
            if ((cursorRow & 1 << secs) == 0 && frameDelays[secs] / 1000 > accel) {
              accel = frameDelays[secs] / 1000;
            }
          }

          // accel follows the furthest unskipped lane and is capped at the finish, 25600.
          if (accel * 1000 > 25600000) accel = 25600;

          if (alpha < 512) {
            bonusScore = 512 - (512 - alpha) * (512 - alpha) * 256 / 262144 + frameDelays[activeLane] / 1000;
          } else if (activeSlot < 0) {
            bonusScore = 512;
          } else {
            // Eases bonusScore down by 512 over 2048 after the later of activeSlot and 512:
            // (2048*2048)/8192 = 512.
            secs = activeSlot > 512 ? activeSlot : 512;
            if (alpha > secs + 2048) {
              bonusScore = frameDelays[activeLane] / 1000;
            } else {
              bonusScore = frameDelays[activeLane] / 1000 + 512 - (alpha - secs) * (alpha - secs) / 8192;
            }
          }

          if (frameDelays[activeLane] > 25600000) {
            // Backs the time up to the moment the line was crossed. advance is positive here
            // because the distance was at most 25600000 before this frame. Alpha 10000, frameDelta
            // 50, overshoot 5000 and advance 20000 give elapsed 9988.
            elapsed = alpha - shakeOffset * (frameDelays[activeLane] - 25600000) / advance;
            frameDelays[activeLane] = 25600000;
            alpha = elapsed;
            bonusScore = 25600;
            goldBonus = baseValue;
            gearOffset = 1500;
            difficulty = 5;
            title = replaceParam(texts[57], (new StringBuffer()).append(elapsed / 1000).toString(), 1);
            // An elapsed of 9988 fills the two placeholders with "9" and "98".
            title = replaceParam(title, padNumber(elapsed / 10 % 100, 2), 2);

            int height;
            if ((height = depthToHeight(elapsed)) < 0) height = 0;

            queueScore(-elapsed, height);
            // Times are stored negated, so a smaller elapsed is a higher score. Difficulty 3 never
            // sets a record.
            if (difficulty2 != 3 && elapsed / 10 < -cursorY / 10) {
              aimed = true;
              cursorY = -elapsed;
              drawMessage(texts[91]);
              playSound(5, 160, 1);
            } else {
              aimed = false;
            }

            accumulator = alpha + 200;
            vibrate(10);
            spawnLane();
          }
          break;
        case 5:
          int glide = segmentValue(alpha - elapsed, goldBonus, 128000 * 8, 512);
          frameDelays[activeLane] = 25600000 + glide;
          bonusScore = (25600000 + segmentValue(alpha - elapsed, goldBonus, 0, 512)) / 1000;
          updateLanes();
          int allFinished;
          if (fontSize < 0) {
            allFinished = 1;

            for (int lane = 0; lane <= activeLane; ++lane) {
              if ((cursorRow & 1 << lane) == 0 && frameDelays[lane] < 25600000) {
                allFinished = 0;
                break;
              }
            }

            // fontSize stays -1 until every unskipped lane has finished. It then holds alpha +
            // 2000, and the screen changes once alpha reaches it.
            if (allFinished != 0) fontSize = alpha + 2000;
            return;
          }

          if (alpha >= fontSize) changeScreen(5);
      }
    }
  }

  public static final void drawRaceScene() {
    if (screenState == 3) updateRaceIntro();

    drawBackground();
    int marksY = 127 - fontHeight(0) - 10 - 1;

    int tileX;
    int tile;
    for (int i = 0; i <= activeLane; ++i) {
      if ((cursorRow & 1 << i) == 0) {
        tile = 0;
        if (difficulty2 == 3) {
          projectPoint(frameDelays[i] / 1000, 0, 4224);
        } else {
          projectPoint(frameDelays[i] / 1000, 0, (21 - i << 8) + 128);
        }

        if (i == activeLane && angle - 10 < marksY) {
          marksY = angle - 10;
        }

        if (difficulty != 2 && frameDelays[i] > 0) {
          drawImage(121, screenYInt - 13, angle + 2, Graphics.VCENTER | Graphics.HCENTER, 0);
          // Cycles through four running frames, one per 320000 of distance. A distance of 640000
          // gives tile 83.
          tile = (frameDelays[i] * 4 / 1280000 % 4 + 81);
          drawImage(tile, screenYInt, angle + 2, Graphics.BOTTOM | Graphics.RIGHT, 0);
        } else {
          tileX = 0;
          tile = 0;
          drawImage(72, screenYInt + 7, angle + 5, Graphics.BOTTOM | Graphics.RIGHT, 0);
        }
      }
    }

    projectPoint(256, 0, 14 + (playerCount - 1 - stepCount) << 8);
    tile = 118;
    if (finishedLevel && screenState == 4) {
      tile = difficulty == 2 && alpha < 2000 ? 73 : 74;
    }

    drawImage(tile, screenYInt - 17, 128, Graphics.BOTTOM | Graphics.LEFT, 0);
    tileX = 0;
    int animTime = -1;
    if (screenState == 4 && difficulty == 4) {
      animTime = alpha - 150;
    } else if (screenState == 4 && difficulty == 3) {
      if (alpha < 500) {
        animTime = alpha;
      } else {
        animTime = alpha - 500;
      }
    }

    if (animTime >= 0 && animTime < 1000) {
      tile = 75;
      tileX = screenYInt - 17 + 25;
      int tileY = 94;
      if (animTime > 140) {
        ++tile;
        tileX += 2 + (animTime - 140) * 18 / 4000;
        tileY -= 5 + (animTime - 140) * 21 / 4000;
      }

      if (animTime > 500) {
        ++tile;
      }

      drawImage(tile, tileX, tileY, Graphics.BOTTOM | Graphics.LEFT, 0);
    }

    if (screenState == 4
            && difficulty == 4
            && (flashTimer >= 0 || alpha <= 5000 || !blinkOn)) {
      drawFeedbackMarks(alpha, marksY);
    }

    if (screenState == 4) {
      int fade = 0;
      int shownTime;
      if (difficulty == 5) {
        shownTime = elapsed;
      } else if (difficulty == 4) {
        shownTime = alpha;
      } else {
        shownTime = 0;
        // The fade runs from 65536 down to 0 over the first 500, and is 32768 at alpha 250.
        if (difficulty == 2 && alpha < 500) fade = (500 - alpha) * 65536 / 500;
      }

      if (shownTime >= 0) drawEnergyBar(shownTime, fade, false);

      if (difficulty == 3) drawSelectionBox();

      if (difficulty == 5) {
        // countdown starts at 1500, so this white fill covers the first 200 after finishing.
        if (gearOffset >= 1300) {
          graphics.setColor(16777215);
          graphics.fillRect(0, 0, 128, 128);
        }

        if (aimed && difficulty2 != 3 && gearOffset < 0) drawSelectionBox();
      }
    }
  }

  public static final void handleKey(int key) {
    boolean keyA;
    boolean keyB;
    switch (difficulty) {
      case 2:
        keyA = keyMatches(key, 131094);
        keyB = keyMatches(key, 131096);
        if ((keyA || keyB) && alpha < 4000 + bulletSpeed) {
          difficulty = 3;
          alpha = 0;
          baseValue = 128000 * 8;
          playSound(24, 128, 1);
          vibrate(800);
          ++attempts;
          if (attempts == 1) {
            drawMessage(texts[0]);
          } else {
            drawMessage(texts[1]);
          }
        }
        break;
      case 3:
        if (keyMatches(key, 196627)) {
          if (attempts < 2) {
            resetGame();
            difficulty = 2;
            alpha = 0;
          } else {
            queueScore(0, 0);
            changeScreen(5);
          }
        }
        break;
      case 4:
        keyA = keyMatches(key, 131094);
        keyB = keyMatches(key, 131096);
        if (keyA || keyB) {
          handleTapInput(alpha, keyA, keyB);
          // flashTimer keeps the first tap time at which baseValue exceeds 1024000. It is -1 until
          // then.
          if (flashTimer < 0 && baseValue > 128000 * 8) {
            flashTimer = alpha;
          }
        }
        break;
      case 5:
        if (keyMatches(key, 327690)) changeScreen(5);
    }
  }

  public static final void drawBackground() {
    int skyColor = 127;
    int stageIndex = 0;
    if (difficulty2 == 1) {
      skyColor = 49367;
      stageIndex = 0;
    }

    projectPoint(0, 0, 23552);
    int skyBottom = angle;
    graphics.setColor(skyColor);
    graphics.fillRect(0, skyBottom - 128, 128, 128);
    int farColor = 8901888;
    int nearColor = 15352643;
    if (difficulty2 == 1) {
      farColor = 10542592;
      nearColor = 15618411;
    }

    projectPoint(0, 0, 6144);
    int farBottom = angle;
    projectPoint(0, 0, 3968);
    int nearBottom = angle;
    if (farBottom >= 0) {
      graphics.setColor(farColor);
      graphics.fillRect(0, skyBottom, 128, farBottom - skyBottom);
    }

    graphics.setColor(nearColor);
    graphics.fillRect(0, farBottom, 128, nearBottom - farBottom);
    if (nearBottom < 128) {
      graphics.setColor(6316128);
      graphics.fillRect(0, nearBottom, 128, 128 - nearBottom);
    }

    graphics.setColor(16777215);
    drawHLine(0, farBottom, 127);
    drawHLine(0, nearBottom, 127);

    int row;
    for (row = 0; row < 7; ++row) {
      int previousY = angle;
      projectPoint(0, 0, 22 - row << 8);
      drawHLine(0, angle, 127);
      if (row == 6 && screenState == 3 && blinkOn) {
        graphics.setColor(16745472);
        graphics.fillRect(0, previousY + 1, 128, angle - previousY - 1);
      }
    }

    projectPoint(0, 0, 23552);
    if (angle + 1 > 0) {
      drawColumns(screenYInt, angle + 1, angleOffset + 1, false);
    }

    for (row = 0; row < 15; ++row) {
      int offset;
      // Rows 0..10 are 10 units apart, and rows 11..14 sit at 92, 94, 96 and 98. Rows 0 and 10 are
      // drawn two pixels wide.
      if (row < 11) {
        offset = row * 10;
      } else {
        offset = 90 + (row - 10) * 2;
      }

      offset <<= 8;
      projectPoint(offset, 0, 5632);
      int startX = screenYInt;
      int startY = angle;
      projectPoint(offset, 0, 4096);
      int endX = screenYInt;
      int endY = angle;
      // A line is skipped only when both of its ends fall outside the 128-pixel screen.
      if (startX < 0 || startX >= 128) {
        if (endX < 0 || endX >= 128) {
          continue;
        }
      }

      graphics.setColor(16777215);
      graphics.drawLine(startX, startY, endX, endY);
      if (row == 0 || row == 10) {
        graphics.drawLine(startX + 1, startY, endX + 1, endY);
      }
    }

    int postX = 7;

    for (int post = 0; post < 7; postX += 17) {
      projectPoint(postX << 8, 0, 5856);
      drawButton(screenYInt, angle, false);
      ++post;
    }

    projectPoint(accel, 0, 5744);
    graphics.setColor(13028054);
    graphics.drawLine(0, angle - 3, 127, angle - 3);
    graphics.setColor(6316128);
    graphics.drawLine(0, angle - 2, 127, angle - 2);
    drawImage(78, screenYInt, angle, Graphics.BOTTOM | Graphics.HCENTER, 0);
    if (accumulator > alpha) {
      drawImage(79, screenYInt, angle - 3 - 1, Graphics.TOP | Graphics.HCENTER, 0);
    }

    for (row = 0; row < 6; ++row) {
      projectPoint(-1024, 0, (21 - row << 8) + 128);
      drawImage(71, screenYInt, angle + 3, Graphics.BOTTOM | Graphics.HCENTER, 0);
      if (difficulty2 != 3 && row <= activeLane || difficulty2 == 3 && row == 5) {
        if (difficulty2 == 3) {
          stageIndex = 0;
        } else if (row < acceleration) {
          stageIndex = 5 - row;
        } else {
          stageIndex = row - acceleration;
        }

        drawImage(14 + animations[stageIndex].type, screenYInt - 1, angle + 2, Graphics.BOTTOM | Graphics.HCENTER, 0);
      }
    }

    for (row = 0; row < 6; ++row) {
      projectPoint(0, 0, (21 - row << 8) + 128);
      if ((cursorRow & 1 << row) == 0
              && (difficulty2 != 3 && row <= activeLane && frameDelays[row] <= 0
              || difficulty2 == 3 && row == 5)) {
        drawImage(121, screenYInt - 7, angle + 2, Graphics.VCENTER | Graphics.HCENTER, 0);
      }

      drawImage(80, screenYInt - 7, angle + 2, Graphics.BOTTOM | Graphics.RIGHT, 0);
    }
  }

  public static final void updateRaceIntro() {
    bgTop = 2192;
    bgOffset = 3428 + (playerCount - 1 - stepCount << 8);
    bgSpeed = 13840;
    int curve;
    if (alpha >= 8500) {
      bonusScore = 0;
      bgTop = 2192;
      bgSpeed = 13840;
    } else if (alpha >= 500) {
      curve = (alpha - 500 << 14) / 4000 - 16384;
      // curve runs from -16384 at alpha 500 to 16384 at 4500, with 16384 as 1.0. 1.5c - 0.5c^3
      // then takes bonusScore from 53760 to 0, matching the 53760 of the last branch at alpha 500.
      bonusScore = 26880 - (((24576 * curve >> 14) - (8192 * ((curve * curve >> 14) * curve >> 14) >> 14)) * 26880 >> 14);
      curve = 0;
      int spare = 0;
      int sinIndex = 0;
      if (alpha < 2500) {
        bgTop = 512;
        bgSpeed = 512;
      } else if (alpha < 6500) {
        // sinIndex stays 0..179, so sinTable is read at 90..269.
        sinIndex = 180 * (alpha - 500 - 2000) / 4000;
        int ease = 256 - (sineTable[sinIndex + 90] >> 6);
        bgTop = 512 - -1680 * ease / 512;
        bgSpeed = 512 - -13328 * ease / 512;
      } else {
        bgTop = 2192;
        bgSpeed = 13840;
      }
    } else {
      bonusScore = 53760;
      bgTop = 512;
      bgSpeed = 512;
    }

    // Maps 53760 to 25600 and 0 to -256.
    bonusScore = -256 + bonusScore * 101 / 210;
    alpha += shakeOffset;
  }

  public static final void updateLanes() {
    // Stops before activeLane, because updateState2 advances the player's lane itself.
    for (int lane = 0; lane < activeLane; ++lane) {
      if ((cursorRow & 1 << lane) == 0) {
        int previous = frameDelays[lane];
        frameDelays[lane] = evaluateLane(lane, alpha);
        if (previous < 25600000 && frameDelays[lane] >= 25600000) {
          // drawBackground shows tile 79 while accumulator is ahead of alpha, so each finish shows
          // it for 200.
          accumulator = alpha + 200;
          projectPoint(frameDelays[lane] / 1000, 0, (21 - lane << 8) + 128);
        }
      }
    }
  }

  public static final void initLanes() {
    for (int lane = 0; lane < acceleration; ++lane) {
      // With finished set, the curves and times already in the arrays are kept, for example after
      // loadState. Scores and tangents are still recomputed.
      if (!listReady) {
        ammoTable[lane * 2] = 300 + nextPositiveRandom() % 900;
        // ammoTable holds two ints per lane: start time, then finish time. curvePoints holds five
        // distances per lane, reached at 0, 1/4, 1/2, 3/4 and all of the run time.
        ammoTable[lane * 2 + 1] = heightToDepth(animations[5 - lane].startPos + nextPositiveRandom() % 20);
        curvePoints[lane * 5] = 0;
        curvePoints[lane * 5 + 4] = 25600000;

        if ((nextPositiveRandom() & 1) == 0) {
          // There are two profiles, with each knot jittered by up to 256000. The quarters reach
          // 20%, 45% and 70% of the distance, or 30%, 57% and 82%.
          curvePoints[lane * 5 + 1] = 5120000 + nextPositiveRandom() % 512000 - 256000;
          curvePoints[lane * 5 + 2] = 11520000 + nextPositiveRandom() % 512000 - 256000;
          curvePoints[lane * 5 + 3] = 17920000 + nextPositiveRandom() % 512000 - 256000;
        } else {
          curvePoints[lane * 5 + 1] = 7680000 + nextPositiveRandom() % 512000 - 256000;
          curvePoints[lane * 5 + 2] = 14592000 + nextPositiveRandom() % 512000 - 256000;
          curvePoints[lane * 5 + 3] = 20992000 + nextPositiveRandom() % 512000 - 256000;
        }
      }

      int height;
      if ((height = depthToHeight(ammoTable[lane * 2 + 1])) < 0) {
        height = 0;
      }

      int savedStep = stepCount;
      // queueScore is called with stepCount holding this lane's value. The old value is restored
      // right after.
      stepCount = 5 - lane;
      queueScore(-ammoTable[lane * 2 + 1], height);
      stepCount = savedStep;
    }

    computeSplines(0, acceleration + stepCount);
  }

  public static final void spawnLane() {
    int slot = acceleration + stepCount;
    if ((cursorRow & 1 << 6 - playerCount + stepCount) == 0) {
      ammoTable[slot * 2] = costs[0];
      ammoTable[slot * 2 + 1] = costs[10];
      curvePoints[slot * 5] = 0;
      curvePoints[slot * 5 + 4] = 25600000;

      int knot;
      for (int i = 0; i < 11; ++i) {
        // Turns checkpoint times into 0..10000 progress relative to costs[10].
        costs[i] = scaleValue(costs[i], costs[10]);
      }

      for (int segment = 1; segment < 4; ++segment) {
        for (knot = 0; knot < 10; ++knot) {
          // Finds the checkpoint pair around each quarter. If no pair straddles it, that knot
          // keeps its previous value.
          if (costs[knot] <= 2500 * segment && costs[knot + 1] > 2500 * segment) {
            // The quarter's share of the gap between the two checkpoints, in long so that
            // 2560000 times a gap over 838 does not overflow.
            curvePoints[slot * 5 + segment] = knot * 2560000 + (int) (2560000L * (2500 * segment - costs[knot]) / (costs[knot + 1] - costs[knot]));
            break;
          }
        }
      }

      computeSplines(slot, 1);
    }
  }

  // Derives the tangent at each of the five knots of a lane's curve from its control points.
  public static final void computeSplines(int first, int count) {
    int start = 0;
    int end = 25600000;

    for (int lane = first; lane < first + count; ++lane) {
      int base = lane * 5;
      int p1 = curvePoints[base + 1];
      int p2 = curvePoints[base + 2];
      int p3 = curvePoints[base + 3];
      // These tangent formulas assume knot 0 is 0 and knot 4 is 25600000, so both ends must hold
      // those values before the call.
      obstacleLanes[base] = (0 + 102 * p1 - 30 * p2 + 11 * p3 - 3 * end) / 63;
      obstacleLanes[base + 1] = (0 - 15 * p1 + 60 * p2 - 22 * p3 + 6 * end) / 63;
      obstacleLanes[base + 2] = (0 - 42 * p1 - 21 * p2 + 77 * p3 - 21 * end) / 63;
      obstacleLanes[base + 3] = (0 + 12 * p1 - 48 * p2 + 5 * p3 + 33 * end) / 63;
      obstacleLanes[base + 4] = (0 - 6 * p1 + 24 * p2 - 97 * p3 + 78 * end) / 63;
    }
  }

  // Position of a lane at the given time: zero before its start, interpolated along its curve,
  // then continuing at full speed past the end.
  public static final int evaluateLane(int lane, int time) {
    if (time < ammoTable[lane * 2]) {
      return 0;
    } else {
      int progress = scaleValue(time - ammoTable[lane * 2], ammoTable[lane * 2 + 1] - ammoTable[lane * 2]);
      // Progress runs 0..10000. Each 2500 is one quarter of the run time, ending at the knot with
      // the same index.
      int segment = progress / 2500;
      if (segment >= 4) {
        int base = lane * 5;
        // Past the finish the lane keeps moving. It starts at the speed of its last quarter and
        // ramps to 1024000 over 2048.
        return 25600000 + segmentValue(progress - 10000, (curvePoints[base + 4] - curvePoints[base + 3]) * 10 / 25, 128000 * 8, 2048);
      } else {
        int frac = progress % 2500;
        int frac2 = frac * frac / 2500;
        int frac3 = frac2 * frac / 2500;
        int knot = segment + lane * 5;
        int start = curvePoints[knot];
        int tangent = obstacleLanes[knot];
        int quad = 3 * (curvePoints[knot + 1] - curvePoints[knot]) - 2 * obstacleLanes[knot] - obstacleLanes[knot + 1];
        int cubic = 2 * (curvePoints[knot] - curvePoints[knot + 1]) + obstacleLanes[knot] + obstacleLanes[knot + 1];
        // Cubic Hermite step within one quarter. frac runs 0..2499, and each coefficient is
        // divided by 2500 before multiplying so the products stay within int.
        return start + tangent / 2500 * frac + quad / 2500 * frac2 + cubic / 2500 * frac3;
      }
    }
  }

  // Distance covered while speed changes linearly from startSpeed to endSpeed over rampTime,
  // then at endSpeed for the remaining time.
  public static final int segmentValue(int time, int startSpeed, int endSpeed, int rampTime) {
    int rampElapsed = time < rampTime ? time : rampTime;
    // Speeds are divided by 1000 before multiplying, trading precision for range. The speed has
    // changed by rampElapsed / rampTime of the difference. Time 1000, speeds 0 to 1024000 and ramp
    // 512 give 262144 + 499712 = 761856.
    int distance = (endSpeed - startSpeed) / 1000 * rampElapsed / rampTime * rampElapsed / 2 + startSpeed / 1000 * rampElapsed;
    if (time > rampTime) {
      distance += endSpeed / 1000 * (time - rampTime);
    }

    return distance;
  }

  // Scales score to a 0..10000 range of total, choosing the order of operations to avoid overflow.
  public static final int scaleValue(int score, int total) {
    // Keeps each product under 2^31. Below 200000, score*10000 stays under 2e9; in the middle
    // range the divisor loses a factor of ten instead. scaleValue(1000, 4000) is 2500. A total of
    // 0, or under 100 in the last branch, throws ArithmeticException.
    return score < 200000 ? score * 10000 / total : (score < 2000000 ? score * 1000 / (total / 10) : score * 100 / (total / 100));
  }

  public static final void saveState() {
    try {
      int i;
      // Writes 30 knot values, then 12 times. loadState reads them back in the same order.
      // Exceptions are swallowed.
      for (i = 0; i < 30; ++i) {
        dataOut.writeInt(curvePoints[i]);
      }

      for (i = 0; i < 12; ++i) {
        dataOut.writeInt(ammoTable[i]);
      }
    } catch (Exception e) {
    }
  }

  public static final void loadState() {
    try {
      // The arrays are replaced before reading, so a failed read leaves the remaining entries
      // zero.
      curvePoints = new int[30];
      ammoTable = new int[12];

      int i;
      for (i = 0; i < 30; ++i) {
        curvePoints[i] = dataIn.readInt();
      }

      for (i = 0; i < 12; ++i) {
        ammoTable[i] = dataIn.readInt();
      }
    } catch (Exception e) {
    }
  }

  public static final int mapValueToY(int v) {
    // Two linear pieces. 1350 maps to 0, 1689 to 196, 1690 to 200 and 2190 to 380.
    return v < 1690 ? (v - 1350) * 58 / 100 : (v - 1690) * 36 / 100 + 200;
  }

//
// The gameplay canvas: track rendering, gauges, camera and level setup.
//


    // -------- Fonts --------

    /**
     * This is the track position in thousandths of a unit; readers divide by 1000.
     */
    /**
     * Indices 2 and 6 bound track sections in computeGain, and drawSkyline also reads 3 and 7.
     */

    // -------- Camera --------

    // -------- Projection results of projectPoint --------


    /**
     * With r = nextRandom() % 100 in 0..99, index 236 gives 1790..1792 and index 0 gives 1350 or
     * 1351. Indices from 200 use the steeper scale.
     */
    public static final int timelineYear(int index) {
        if (index >= 200) {
            return ((index - 200) * 100 + nextPositiveRandom() % 100) / 36 + 1690;
        }
        return (index * 100 + nextPositiveRandom() % 100) / 58 + 1350;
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
        int blended = 8192 + (sineTable[off] * (256 - coef) + sineTable[(off + 1) % 360] * coef >> 9);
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
        dirX = 2 + nextPositiveRandom() % 18;
        if ((nextPositiveRandom() & 1) == 0) {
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
        if (gearOffset >= attempts * 1000 && gearOffset < j) {
            // Hazard falls linearly from 256 at the section start to 0 at its end. For example,
            // gear2Offset 100, ammoTable[2] 200 and gearOffset 150000 give 128. An empty or
            // reversed section never enters this branch, so the divisor is not zero here.
            hazard = (j - gearOffset) / (ammoTable[2] - attempts) * 256 / 1000;
            // The frame steps once every 256 track units and cycles 9, 0, 1, ... 8.
            flashTimer = ((gearOffset - attempts * 1000) / 256000 + 9) % 10;
        } else if (gearOffset >= j && gearOffset < k) {
            hazard = ((k - gearOffset) / (ammoTable[6] - ammoTable[2]) << 8) / 1000;
            flashTimer = ((gearOffset - j) / 256000 + 9) % 10;
        } else {
            if (gearOffset < k || gearOffset >= brightness * 1000) {
                return 0;
            }
            hazard = ((brightness * 1000 - gearOffset) / (brightness - ammoTable[6]) << 8) / 1000;
            if (hazard < 128) {
                // This counts frames past the midpoint of the last section; updateFrame treats a
                // count of 1 as the first such frame.
                ditchCount++;
            }

            bonusLevel = hazard << 1;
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
        return negRate * (hazard * hazard >> 8) + nextSlot * hazard >> 6;
    }

    public static final void drawSprite(int baseY, int y, int angle, int z) {
        projectPoint(baseY, y, angle);
        drawImage(z, screenXInt, screenYInt, Graphics.BOTTOM | Graphics.RIGHT, 0);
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
        int height = animations[lane].score;
        if (lane < stepCount && height < minHeights[lane]) {
            height = minHeights[lane];
        }
        return height;
    }

    public static final void drawSpeedGauge(int arg1, int arg2, int alphaVal) {
        int count = stepCount;
        // The inputs are scaled up by 32 for precision and scaled back afterwards. The maximum
        // alphaVal of 255 gives 16320, just short of 1<<14.
        int i = sinLerp(arg1 << 5, arg2 << 5, alphaVal << 6) >> 5;

        // This uses the same scale as the bottom gauge in updateFrame: units past 20513, times
        // 2/5, times 100/256. The reset centerY of 64256 gives 6834.
        int increment = (brightness - 20513 << 1) / 5 * 100 >> 8;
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
        if (getLaneHeight(stepCount) <= arg2)
            hasCurrent = 1;

        int showCurrent = hasCurrent;

        // Scale labels 13..20 with their tick marks
        for (int tick = 0; tick < 8; tick++) {
            // Tick t sits at value (t + 13) * 100, which matches its label.
            int j0 = baseX - scaleOffset + tick * 78;
            int label = tick + 13;
            drawImage(90 + label / 10 % 10, j0 - 3 - 7, 38, Graphics.BOTTOM | Graphics.LEFT, 0);
            drawImage(90 + label % 10, j0 - 3, 38, Graphics.BOTTOM | Graphics.LEFT, 0);
            drawImage(5, j0, 46, Graphics.BOTTOM | Graphics.HCENTER, 0);
            drawImage(5, j0 + 39, 46, Graphics.BOTTOM | Graphics.HCENTER, 0);
        }

        int markerX = baseX + 19;
        // Whichever marker is lower on screen is drawn last, so it lies on top.
        if (dirY < 0) {
            drawImage(4, markerX + dirX, 82 + dirY, Graphics.VCENTER | Graphics.LEFT, 0);
            drawImage(4, markerX, 82, Graphics.VCENTER | Graphics.LEFT, 0);
        } else {
            drawImage(4, markerX, 82, Graphics.VCENTER | Graphics.LEFT, 0);
            drawImage(4, markerX + dirX, 82 + dirY, Graphics.VCENTER | Graphics.LEFT, 0);
        }

        graphics.drawLine((cursorY - i) * 78 / 100 + 38, 50, (cursorY - i) * 78 / 100 + 38 + 38, 113);
        graphics.setColor(16777215);
        // Once alphaVal passes 192, the current lane's line blinks with bit 4 of alphaVal.
        if (alphaVal > 192 && (alphaVal >> 4 & 1) == 1 && showCurrent != 0) {
            graphics.drawLine(baseX, 50, baseX + 38, 113);
        }

        for (int tick = 0; tick < count; tick++) {
            if (tick != stepCount || showCurrent == 0) {
                graphics.drawLine(baseX + (getLaneHeight(tick) - increment) * 78 / 100, 50, baseX + (getLaneHeight(tick) - increment) * 78 / 100 + 38, 113);
            }
        }

        // Flag poles with lane icons
        graphics.setColor(8092027);
        int subCount;
        for (subCount = 0; subCount < count; subCount++) {
            if (subCount != stepCount || showCurrent == 0) {
                // Pole heights are staggered by index, from 8 pixels for lane 0 to 18 for lane 5.
                int h = (12 + subCount * 3 << 1) / 3;
                int k1 = (getLaneHeight(subCount) - increment) * 78 / 100 + baseX + 38;
                graphics.drawLine(k1, 113, k1, 113 - h);
                drawImage(14 + animations[subCount].type, k1, 113 - h, Graphics.BOTTOM | Graphics.LEFT, 0);
            }
        }

        // The current lane's flag blinks with bit 6, which is slower than its line.
        if (showCurrent != 0 && alphaVal > 192 && (alphaVal >> 6 & 1) == 1) {
            int h = (12 + subCount * 3 << 1) / 3;
            graphics.setColor(8092027);
            int k1 = baseX + 38;
            graphics.drawLine(k1, 113, k1, 113 - h);
            drawImage(14 + animations[stepCount].type, k1, 113 - h, Graphics.BOTTOM | Graphics.LEFT, 0);
        }
    }

    public static final void drawSkyline() {
        int currentI = gearOffset / 1000;
        projectPoint(currentI, 0, 6272);
        drawImage(121, screenXInt, screenYInt, Graphics.VCENTER | Graphics.RIGHT, 0);

        if (alpha <= 4) {
            if (alpha != 1 && alpha != 0) {
                // The frame advances every 320 track units and cycles through four tiles starting
                // at 81.
                drawImage(81 + gearOffset / 160000 * 5 / 10 % 4, screenXInt, screenYInt, Graphics.BOTTOM | Graphics.RIGHT, 0);
            } else {
                drawImage(120, screenXInt - 7, screenYInt + 2, Graphics.BOTTOM | Graphics.RIGHT, 0);
            }
            if (screenState == 4 && (alpha == 2 || alpha == 1)) {
                if (currentI < 17920 && (activeSlot >= 0 || stateTimer <= 5000 || !blinkOn)) {
                    drawFeedbackMarks(elapsed, 64);
                }
            }
            return;
        }

        if (currentI >= ammoTable[6] && currentI < brightness) {
            // flashTimer stays within 0..9 and indexes the 36 entries loaded in initLevel.
            drawSprite(currentI, coinCount / 4, 6272, obstacleLanes[flashTimer]);
        } else if (currentI >= brightness) {
            if (elapsed > 350) {
                int fr = gearOffset / 160000 * 5 / 10 % 4;
                drawSprite(currentI, coinCount / 4, 6272, 81 + fr);
            } else {
                drawSprite(currentI, coinCount / 4, 6272, 7);
            }
        } else {
            int fr = gearOffset / 160000 * 5 / 10 % 4;
            drawSprite(currentI, coinCount / 4, 6272, 81 + fr);
        }

        for (int side = 0; side < 2; side++) {
            // This reads the ammoTable pairs at indices 2,3 and 6,7.
            int i1 = (side << 2) + 2;
            drawSprite(ammoTable[i1], 0, 5728, 80 + 26 + ammoTable[i1 + 1]);
            drawImage(128, screenXInt, screenYInt + 14, Graphics.BOTTOM | Graphics.RIGHT, 0);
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
        drawImage(2, -4 + offsetX + 7, baseY, Graphics.TOP | Graphics.RIGHT, 0);
        boolean pastEdge = false;
        if (-4 + offsetX + 7 > 103) {
            pastEdge = true;
        }
        facingLeft = pastEdge;
        drawImage(1, -4 + offsetX - -6, tiltY - 8, Graphics.TOP | Graphics.RIGHT, 0);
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
                    if (stage == 2 && brightness > 31488) {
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
            drawHLine(0, seaEndY, 128);
            drawHLine(0, middleScreenY, 128);

            graphics.setColor(16777215);
            drawHLine(0, nearGroundY, 128);
            drawHLine(0, groundY, 128);
        } else {
            graphics.setColor(8897792);
            graphics.fillRect(0, skylineHeight, 128, seaEndY - skylineHeight);
            graphics.setColor(15351342);
            graphics.fillRect(0, seaEndY, 128, 128 - seaEndY);

            graphics.setColor(9211020);
            drawHLine(0, seaEndY, 128);
            drawHLine(0, middleScreenY, 128);

            graphics.setColor(16777215);
            drawHLine(0, nearGroundY, 128);
            drawHLine(0, groundY, 128);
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

            drawSpeedGauge(bestScore, rank, (elapsed << 8) / 2000 < 255 ? (elapsed << 8) / 2000 : 255);

            graphics.setColor(16777215);
            drawText(1024, animations[stepCount].name, 64, 81, Graphics.BOTTOM | Graphics.HCENTER);

            if (elapsed > 2000) {
                drawEnergyBar(lastBlock[stepCount], 0, true);
            } else {
                drawEnergyBar(lastBlock[stepCount] - fogLevel / 128, 0, true);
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
                lastRandom = sinLerp(1280, 2560, t);
                bgOffset = 3200;
                bgSpeed = sinLerp(3840, 7680, t);
                elapsed += shakeOffset;
                break;
            }
            case 1:
                cameraX = gearOffset / 1000;
                lastRandom = 2560;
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
                lastRandom = 2560 - (19968 - absoluteValue(t - 19968) >> 4);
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
                if (!pauseRequested) {
                    elapsed = 0;
                    pauseRequested = true;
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
                lastRandom = sinLerp(1280, j, t);
                bgOffset = sinLerp(3200, 3072, t);
                bgSpeed = sinLerp(3712, k, t);

                if (elapsed < 50000) {
                    elapsed += shakeOffset;
                    gearOffset += drainEnergy(elapsed);
                }
                break;
            }
            case 5:
                if (ditchCount == 1) {
                    // On the first frame after the hazard drops below 128, this records the
                    // camera's lag behind gearOffset per unit of frameDelta. frameDelta must be
                    // non-zero at this point.
                    goldBonus = (gearOffset - cameraX * 1000) / shakeOffset;
                }
                if (ditchCount > 0 && goldBonus > 0) {
                    // stageIndex2 is twice the hazard and below 256 here, so the catch-up slows as
                    // the hazard falls. This break leaves cameraZ, bgOffset and bgSpeed at their
                    // earlier values.
                    cameraX += goldBonus * shakeOffset / 1000 * bonusLevel >> 8;
                    break;
                }
                cameraX = gearOffset / 1000;
                lastRandom = 1280;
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
                elapsed += shakeOffset;
            }

            drawSpeedGauge(bestScore, rank, (elapsed << 8) / 2000 < 255 ? (elapsed << 8) / 2000 : 255);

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
            drawImage(2 + 1, 64 + 32, d, Graphics.VCENTER | Graphics.HCENTER, 0);

            if ((elapsed / 150 & 1) == 0) {
                drawImage(128, 64, 32 + 64, Graphics.BOTTOM | Graphics.HCENTER, 0);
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
                drawEnergyBar(0, j, true);
                return;
            }
            int j = 0;
            if (gearOffset / 1000 < brightness) {
                j = gearOffset / 1000;
                j -= 20513;
            } else {
                j = brightness - 20513;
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

            drawEnergyBar(j, 0, true);
        }
    }

    public static final void initLevel() {
        loadImageGroup(1);
        loadImageGroup(6);

        obstacleLanes = loadInts(0, 188 + 240, 36, null);

        // ammoTable is allocated only here; resetGame2 clears it in place and releaseAssets sets
        // it to null. resetGame2 therefore needs initLevel to have run since the last release.
        ammoTable = new int[8];

        bridgeData = loadInts(0, 188, 128, null);
        hitBoxes = loadInts(0, 188 + 128, 112, null);

        burstCount = activeCount;
        bulletSpeed = 1000000000;
        bestScore = 1829;
        rank = 1829;
        bonusActive = false;

        allocPressHistory();

        if (difficulty2 == 1) {
            // Alternate color pairs for this variant
            int[] pal = loadInts(0, 188 + 620, 72, null);
            // This must follow the loads of bridgeData and hitBoxes above.
            replacePairs(bridgeData, pal, 3, 2);
            replacePairs(hitBoxes, pal, 5, 4);
        }
    }

    public static final void releaseAssets() {
        horizonPoints = null;
        bridgeData = null;
        hitBoxes = null;
        obstacleLanes = null;
        ammoTable = null;

        freeImageGroup(1);
        freeImageGroup(6);

        clearPressHistory();
    }

    public static final void resetGame2(boolean arg) {
        alpha = 0;
        inDemo = false;
        finishedLevel = false;
        bonusTaken = false;
        aimed = false;
        confirmed = false;
        mainPhaseEnd = false;
        pauseRequested = false;
        bonusActive = false;
        introDone = false;
        bulletSpeed = 1000000000;
        cursorRow = 256;
        advance = true;
        fogLevel = 1500;
        brightness = 64256;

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




















    /* the graphics object used for drawing */







    /* the main thread of the game */

    /* the single instance of the canvas */
































































    public static final void updatePhase() {
        // Taken before countdown changes this frame, so every stateTime test below sees last
        // frame's value, in thousandths of countdown.
        int stateTime = gearOffset / 1000;
        elapsed += shakeOffset;

        // Screen 14 scores the computer players, then steps currentIndex through the slots one
        // pause at a time; the phase switch below does not run.
        if (screenState == 14) {
            if (fading) {
                for (int i = playerCount; i < 6; i++) {
                    int playerScore = timelineYear(animations[i].startPos + nextPositiveRandom() % 20);
                    stepCount = i;
                    lastBlock[i] = playerScore;
                    title = formatNumber(playerScore, false);
                    queueScore(playerScore, mapValueToY(playerScore));
                }
                // One below playerCount because the pauseRequested block right after increments it
                // first, so the first slot shown is playerCount.
                stepCount = playerCount - 1;
                pauseRequested = true;
                fading = false;
                activeTable = hitBoxes;
                activeCount = activeTable.length / 2;
            }

            if (pauseRequested) {
                stepCount++;
                // Six slots in all; stepping past the last one leaves for screen 13.
                if (stepCount == 6)
                    changeScreen(13);
                else {
                    pauseRequested = false;
                    introDone = false;
                    fogLevel = 10000;
                    elapsed = 0;
                    // Inverse of the case 6 score: score 100 gives 100*5/2 = 250, *256/100 = 640,
                    // brightness 21153; (21153 - 20513)*2/5*100/256 gives 100 back.
                    brightness = 20513 + lastBlock[stepCount] * 5 / 2 * 256 / 100;
                    resetWobble();
                    bestScore = rank;
                    rank = lastBlock[stepCount];
                }
            }

            return;
        }

        switch (alpha) {
            case 0:
                // Phase 0 ends after 10000 ms, or at once on screen 4.
                if ((elapsed > 10000) || (screenState == 4)) {
                    gear3Y = 0;
                    elapsed = 0;
                    alpha = 1;
                }
                break;

            case 2:
                gearOffset += drainEnergy(elapsed);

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
                    gearOffset = 19968000;
                    // Example: activeLane 1174000 gives 450000 + 150000/15 = 460000.
                    accumulator = 450000 + ((activeLane - 1024000) / 15);
                }
                break;

            case 3:
                if (!finishedLevel) {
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
                        dirX = -negRate;

                        // Keeps about 80% with integer rounding: 2000 becomes 1000 + 600 = 1600.
                        bonusLevel = bonusLevel / 2 + ((bonusLevel * 6) / 20);

                        finishedLevel = true;
                        // Records the turnaround time; the phase ends 200 ms after it.
                        bulletSpeed = elapsed;

                        ammoTable[2] = 24064 - (20513 - attempts) - ((bonusLevel) / 72);
                        ammoTable[6] = ammoTable[2] + 2176;
                        brightness = ammoTable[6] + 3200;

                        fontSize = 65536;
                        vibrate(10);
                        break;
                    }

                    advancePhysics(shakeOffset);
                }

                // Applies the bonus automatically past 20513000 if the key was not used;
                // bonusTaken, shared with onKeyPressed, limits the 20x scale to once.
                if (!bonusTaken && (gearOffset > 20513000))  {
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
                if (bonusActive && !confirmed) {
                    confirmed = true;
                    playSound(26, 120, 1);
                    title = "Foul";
                    queueScore(0, 0);
                    changeScreen(5);
                }
                break;

            case 5:
                if (stateTime <= brightness) {
                    gearOffset += bonusLevel * shakeOffset;
                    coinCount = computeGain();
                } else {
                    if (elapsed > 350) {
                        gearOffset += (bonusLevel * shakeOffset) / 2;
                    }
                    coinCount = 0;
                }

                // ammoTable holds four ints per stage at stage << 2: recorded time, done flag,
                // target time, rating. Only stages 0 and 1 are used.
                if ((stage < 2) && (ammoTable[(stage << 2) + 1] == 0)) {
                    // A stage not hit in time is closed with rating 1 once countdown passes 384000
                    // plus its target in thousandths.
                    if (gearOffset > 384000 + (ammoTable[(stage << 2) + 2] * 1000)) {
                        ammoTable[(stage << 2) + 3] = 1;
                        ammoTable[(stage << 2) + 1] = 1;
                        stage++;
                        playSound(21, 120, 1);
                    }
                }

                // brightness is in stateTime units, hence * 1000 to compare with countdown.
                if (!advance && (gearOffset > (brightness * 1000))) {
                    advance = true;
                    elapsed = 0;
                    vibrate(200);
                }

                if (advance && elapsed > 700) {
                    bestScore = rank;
                    // Same formula as the case 6 score with shifts: << 1 is * 2, >> 8 is / 256;
                    // moveCount keeps the previous value.
                    rank = ((((((brightness - 20513) << 1) / 5)) * 100) >> 8) ;
                    alpha = 6;
                    elapsed = 0;
                    fogLevel = 10000;
                }
                break;

            case 6:
                {
                    // Zero at brightness 20513; every 640 above it adds 100.
                    int score = (brightness - 20513) * 2 / 5 * 100 / 256;

                    if (!aimed && (difficulty2 != 3) && (score > cursorY)) {
                        drawMessage(texts[91]);
                        playSound(5, 160, 1);
                        aimed = true;
                        cursorY = score;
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
                if ((gearOffset < 17920000) && (left || right)) {
                    handleTapInput(elapsed, left, right);
                }
                break;

            case 3:
                // Only before the turnaround and only once; the extra 177 ms step applies the new
                // accel immediately.
                if (!bonusTaken && !finishedLevel && keyMatches(keycode, 196627)) {
                    accel *= 20;
                    advancePhysics(177);
                    bonusTaken = true;
                    clearKeys();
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
                    if ((serveAngleOffset = absoluteValue(gearOffset / 1000 - ammoTable[(stage << 2) + 2] - bonusLevel / 72)) > 256)
                        serveAngleOffset = 256;

                    // With the clamp, the inner block runs only for an error under 256 on an open
                    // stage; a full miss leaves the stage for the automatic close in updatePhase.
                    if ((serveAngleOffset != 256) || (ammoTable[(stage << 2) + 1] != 0)) {
                        if ((ammoTable[(stage << 2) + 1] == 0) && (serveAngleOffset < 500)) {
                            ammoTable[stage << 2] = gearOffset / 1000;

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
                            dirX = -negRate;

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
                    int score = (brightness - 20513) * 2 / 5 * 100 / 256;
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
                    if (activeSlots[i] != -1 && (index == -1 || activeSlots[i] < index))
                        index = activeSlots[i];
                }
            } else {
                for (int i = 0; i < 6; i++) {
                    if (!animations[packedData[i]].isBot) {
                        index = i;
                        break;
                    }
                }
            }

            // nextSlot is a scroll offset in 8.8 fixed point; the multiply runs before << 8. Row
            // height is fontHeight*3/2*2 + 3, 39 for font height 12, so index 2 scrolls to 78
            // pixels.
            nextSlot += index * ((((fontHeight(0) * 3) >> 1) * 2) + 3) << 8;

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
        int totalHeight = ((rowSize - (127 - fontHeight(0) - 22) / ((((fontHeight(0) * 3) >> 1) * 2) + 3)) * ((((fontHeight(0) * 3) >> 1) * 2) + 3)) - ((127 - fontHeight(0) - 22) - (127 - fontHeight(0) - 22) / ((((fontHeight(0) * 3) >> 1) * 2) + 3) * ((((fontHeight(0) * 3) >> 1) * 2) + 3)) << 8;

        // Held keys move frameTime << 5 per frame in 8.8, i.e. frameTime/8 pixels.
        if (isKeyHeld(131098))
            nextSlot -= (frameDelta << 5);

        if (isKeyHeld(131100))
            nextSlot += (frameDelta << 5);

        // Upper clamp first, so when the list fits and totalHeight is negative, nextSlot ends at
        // 0.
        if (nextSlot >= totalHeight)
            nextSlot = totalHeight;

        if (nextSlot < 0)
            nextSlot = 0;

        String header = null;
        int headerIndex = 9;

        if (screenState == 11)
            header = texts[72];
        else if (screenState == 9)
            header = texts[71];
        else if (screenState == 13) {
            header = replaceParam(texts[78], new StringBuffer().append(bonusTimer).toString(), 1);
            headerIndex = 9 + gemCount;
        } else if (screenState == 7) {
            header = texts[79];
            headerIndex = 9 + gemCount;
        } else if (screenState == 8) {
            header = texts[80];
            headerIndex = 9 + gemCount;
        } else if (screenState == 10)
            header = texts[80];
        else {
            header = texts[47 + gemCount];
            headerIndex = 9 + gemCount;
        }

        int viewSlot = cleared;

        int rowY = 22 - (nextSlot >> 8);

        while (rowY < 127 - fontHeight(0) && viewSlot < rowSize) {
            // Rows lying wholly above the top edge at 22 are skipped without drawing.
            if (rowY <= 22 - (((((fontHeight(0) * 3) >> 1) * 2) + 3))) {
                rowY += (((fontHeight(0) * 3) >> 1) * 2) + 3;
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

            String texts[] = {rankNameInfo, rankStr};

            name = replaceParams(GameCanvas.texts[58], texts);

            int score = -1;
            // heights is in blocks of 10 per slot: [slot] value, [slot+10] rank, [slot+20] icon
            // offset in the top byte and score in the low 24 bits, [slot+30] time in seconds.
            int startX = 14 + ((compactMode && enableBotoon == false) ? animations[heightIndex].type : (heights[viewSlot + 20] >> 24 & 255));
            int date = 0;
            String dateStr = null;

            if (compactMode && enableBotoon == false) {
                if (screenState == 13 || screenState == 7) {
                    score = animations[heightIndex].score;

                    if (difficulty == 1)
                        dateStr = formatNumber(-animations[heightIndex].pendingScore, true);
                    else
                        dateStr = formatNumber(animations[heightIndex].pendingScore, false);
                } else if (screenState == 9 || screenState == 11)
                    score = animations[heightIndex].totalScore;
            } else {
                score = heights[viewSlot + 20] & 16777215;

                if (gemCount == 0) {
                    score = heights[viewSlot];
                    // getOffset takes era 1 (AD), a zero-based month, hence comboCount - 1, and
                    // milliseconds into the day; the shifted seconds are then converted again.
                    setDateFromSeconds(date = heights[heightIndex + 30]);
                    /* shift the stored time by the local time zone offset */
                    setDateFromSeconds(date + TimeZone.getDefault().getOffset(1, maxCombo, enemyLimit - 1, dayOfMonth, 1, elapsedSec * 1000) / 1000);
                    dateStr = formatTimestamp(GameCanvas.texts[25]);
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
                    if ((activeSlots[i] == viewSlot) && blinkOn)
                        paletteColorIndex = 16754944;
                }
            }

            /* draw a list entry */
            drawListRow(name, paletteColorIndex, startX, score, dateStr, rowY);

            if (viewSlot == 0)
                drawRowDivider(rowY - 3, true);

            rowY += ((((fontHeight(0) * 3) >> 1) * 2) + 3);
            ++viewSlot;

            // Divider after the last row of the table.
            if ((enableBotoon && viewSlot == 10) || (!enableBotoon && viewSlot == 6))
                drawRowDivider(rowY, false);
        }

        /* clear the rest of the screen */
        if (rowY < 127 - fontHeight(0)) {
            graphics.setColor(16777215);
            graphics.fillRect(0, rowY, 128, (127 - fontHeight(0)) - rowY);
        }

        drawHeader(headerIndex, header, false);


        if (!compactMode && blinkOn) {
            drawImage(30, 0, 64, Graphics.VCENTER | Graphics.LEFT, 4);
            drawImage(30, 128, 64, Graphics.VCENTER | Graphics.RIGHT, 0);
        }

        /* draw the colored separator lines at the bottom */
        graphics.setColor(screenState == 9 ? 12566463 : 16754944);
        drawHLine(0, (127 - fontHeight(0)) - 4, 128);
        graphics.setColor(16777215);
        drawHLine(0, ((127 - fontHeight(0)) - 4) + 1, 128);
        graphics.setColor(8355711);
        drawHLine(0, ((127 - fontHeight(0)) - 4) + 2, 128);
        graphics.setColor(12566463);
        graphics.setColor(12566463);
        graphics.fillRect(0, (((127 - fontHeight(0)) - 4) + 3), 128, 128 - ((127 - fontHeight(0)) - 4) - 3);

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
                dataOut.writeInt(stepCount);
                dataOut.writeInt(bonusTimer);
                dataOut.writeInt(screenState);
                dataOut.writeInt(angleOffset);
                dataOut.writeInt(cursorY);
                dataOut.writeBoolean(hitFlag);
                dataOut.writeInt(lastSelection);
                dataOut.writeBoolean(hasScore);

                /* write player data */
                for (int i = 0; i < 6; i++) {
                    Stage pData = animations[i];
                    dataOut.writeUTF(pData.name);
                    dataOut.writeInt(pData.totalScore);
                    dataOut.writeInt(pData.score);
                    dataOut.writeInt(pData.pendingScore);
                    dataOut.writeInt(pData.type);

                    // Strength is stored only for slots from playerCount up, so the record length
                    // depends on playerCount; loadGame reads it under the same condition.
                    if (i >= playerCount)
                        dataOut.writeInt(pData.startPos);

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
                writeRecord("brokk", bytes);

                setMenuItemData(25, 3, 1);
                setMenuItemData(26, 3, 1);
            } catch (Exception e) {
            }
        }
    }

    public static final void loadGame() {
        byte[] bytes = readRecord("brokk");

        if (bytes == null)
            return;

        // Cleared before parsing, so it stays 0 even when reading fails part way.
        resourceTable[209] = 0;

        // A truncated or malformed record stops at the failing field and is ignored silently;
        // fields read before it keep their new values and the fixups below still run.
        try {
            byteIn = new ByteArrayInputStream(bytes);
            dataIn = new DataInputStream(byteIn);

            playerCount = dataIn.readInt();
            difficulty = dataIn.readInt();
            difficulty2 = dataIn.readInt();
            stepCount = dataIn.readInt();
            bonusTimer = dataIn.readInt();
            screenState = dataIn.readInt();
            angleOffset = dataIn.readInt();
            cursorY = dataIn.readInt();
            hitFlag = dataIn.readBoolean();
            lastSelection = dataIn.readInt();
            hasScore = dataIn.readBoolean();

            /* read player data */
            for (int i = 0; i < 6; i++) {
                Stage pData;
                (pData = animations[i]).name = dataIn.readUTF();
                pData.totalScore = dataIn.readInt();
                pData.score = dataIn.readInt();
                pData.pendingScore = dataIn.readInt();
                pData.type = dataIn.readInt();

                // Slots from playerCount up become computer players; only they carry the strength
                // value.
                if (i >= playerCount) {
                    pData.isBot = true;
                    pData.startPos = dataIn.readInt();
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
            cursorY = heights[0];
        }

        // A game saved mid-turn restarts that turn: the current player's offsets are zeroed and
        // the screen moves on to 5.
        if (screenState == 4) {
            title = "";
            itemOffsets[stepCount] = 0;
            minHeights[stepCount] = 0;
            screenState = 5;
        }

        // Resuming on screen 14 makes updatePhase regenerate the computer scores and step through
        // slots from the first computer slot.
        if (screenState == 14) {
            fading = true;
            stepCount = playerCount;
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

    // The methods below do the least their callers need; this screen is not started, so most of
    // them are empty.

    // Linear interpolation from n to n2 as n3 runs from 0 to n4.
    public static final int interpolate(final int n, final int n2, final int n3, final int n4) {
        return n + (n2 - n) * n3 / n4;
    }

    public static final void drawLoadingScreen() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
    }

    public static final void checkIdleTimeout(final int n, final int n2) {
        requestLoadingScreen();
    }

    public static final void startIntro() {
    }

    public static final void drawMenuList() {
    }

    public static final void drawIntroScreen() {
    }

    public static final void pumpEvents() {
        waitForFrame();
    }

    public static final void advanceItem() {
    }

    public static final void drawStateScreen() {
    }

    public static final void dispatchPrimary(final int n) {
    }

    public static final void dispatchSecondary(final int n, final boolean b) {
    }

    public static final void dispatchTertiary(final int n) {
    }

    public static final void dispatchStage(final int n) {
    }

    public static final void dispatchSelection(final int n) {
    }

    public static final void dispatchByScreenMode(final int n) {
    }

    public static final void drawMessage(final String s) {
        drawText(1024, s, 64, 64, Graphics.BOTTOM | Graphics.HCENTER);
    }

    public static final void showSettingsScreen() {
    }

    public static final void showSummaryScreen() {
    }

    public static final void showResultScreen() {
    }

    public static final void redrawSelectionBox() {
    }

    public static final void drawItemRow() {
    }

    public static final void openMainMenu() {
    }

    public static final void resetAccel() {
    }

    public static final void loadAssets() {
    }

    public static final void unloadAssets() {
    }

    public static final void clearSelection() {
    }

    public static final void initMenuItems() {
    }

    public static final void drawOptionsMenu() {
    }

    public static final void handleOptionsKeys(final int n) {
    }

    public static final void drawListRow(final String s, final int n, final int n2, final int n3, final String s2, final int n4) {
    }

    public static final void drawRowDivider(final int n, final boolean b) {
        drawHLine(0, n, 128);
    }

    public static final void drawHeader(final int n, final String s, final boolean b) {
    }

    public static final void drawButton(final int n, final int n2, final boolean b) {
    }

    public static final void drawProgressBar(final int n) {
    }

    public static final void drawSelectionBox() {
    }

    public static final void drawSegment(final int n, final int n2, final int n3, final int n4, final int n5) {
    }

    public static final void snapTo(final int n, final boolean b) {
    }

    public static final void advance(final int n) {
    }

    public static final void checkFinish() {
    }

    public static final void resetLapTimer() {
    }

    public static final void drawFinishBanner() {
    }

    public static final void handleFinishKey(final int n) {
    }

    public static final void allocPressHistory() {
    }

    public static final void clearPressHistory() {
    }

    public static final void replaceValueAtOdd(final int[] array, final int n, final int n2) {
        for (int i = 1; i < array.length; i += 2) {
            if (array[i] == n) {
                array[i] = n2;
            }
        }
    }

    public static final void replacePairs(final int[] array, final int[] array2, final int n, final int n2) {
    }

    public static final void applyLevel(final int n, final boolean b) {
    }

    public static final void resetTapState() {
    }

    public static final void handleTapInput(final int n, final boolean b, final boolean b2) {
    }

    public static final void handleIntroKey(final int n) {
    }

    public static final void setLaneTarget(final int n) {
    }

    public static final void updateCountdown() {
    }

    public static final void drawEnergyBar(final int n, final int n2, final boolean b) {
    }

    public static final void drawRowMarks() {
    }

    public static final void drawFeedbackMarks(final int n, final int n2) {
    }

    public static final int drainEnergy(final int n) {
        return 0;
    }

    public static final int edgeX(final int n, final int n2) {
        return 0;
    }

    public static final int toScreenY(final int n, final int n2) {
        return 0;
    }
}
