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
    public static long lastBacklightTime;
    public static String[] texts;
    public static byte[] keyQueue;
    public static boolean[] keyStates;
    public static boolean[] keyQueuePressed;
    public static int keyQueueLength;
    public static boolean keyEvent;
    public static Graphics graphics;
    public static boolean repaintRequested;
    public static boolean frameReady;
    public static ByteArrayOutputStream byteOut;
    public static DataOutputStream dataOut;
    public static ByteArrayInputStream byteIn;
    public static DataInputStream dataIn;
    public static boolean gameStarted;
    public static boolean inGame;
    public static boolean loadingMode;
    public static boolean needRepaint;
    public static MainMidlet midlet;
    public static Thread gameThread;
    public static GameCanvas instance;
    public static boolean leaveMenu;
    public static boolean startupPrompt;
    public static boolean dialogOpen;
    public static boolean introStarted;
    public static boolean mainMenuPrepared;
    public static int confirmItem;
    public static String dialogText;
    public static int[] menuStack;
    public static int[] cursorStack;
    public static int[] menuItems;
    public static int menuDepth;
    public static int cursor;
    public static int itemCount;
    public static int menuType;
    public static int titleIndex;
    public static int firstVisibleRow;
    public static String pageText;
    public static int pendingMenu;
    public static int resumeMenu;
    public static int textScroll;
    public static int visibleRows;
    public static int highlightY;
    public static String[] playerNames;
    public static int editorRow;
    public static int editMode;
    public static int lastCharKey;
    public static int lastCharTime;
    public static byte keyCharIndex;
    public static int scrollOffset;
    public static int visibleNameRows;
    public static int playerCount;
    public static int maxPlayers;
    public static int textPage;
    public static int loadedTable;
    public static int[] recordValues;
    public static String[] recordNames;
    public static int linesPerPage;
    public static int pageCount;
    public static int maxTopLine;
    public static int timeLimit;
    public static int[] lineAnchors;
    public static String[] lineTexts;
    public static String[] lineRightTexts;
    public static boolean listReady;
    public static int maxLineWidth;
    public static int boxTopLine;
    public static int columnWidth;
    public static int secondsOfDay;
    public static int dayOfMonth;
    public static int savedTextHeight;
    public static int year;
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
    public static boolean savedGameLoaded;
    public static int gameElapsed;
    public static int frameStep;
    public static int screenState;
    public static int gameMode;
    public static int skillLevel;
    public static Competitor[] competitors;
    public static byte[] rankOrder;
    public static int[] targetResults;
    public static int[] queuedScores;
    public static int[] queuedPoints;
    public static int[] newRecordRows;
    public static int stateTimer;
    public static int rightSoftKeyLabel;
    public static int pendingAction;
    public static boolean exitToMenu;
    public static int phase;
    public static int shownTable;
    public static int firstRecordRow;
    public static boolean saveDeleted;
    public static int bestRecord;
    public static boolean enteredRecordsTable;
    public static int initialRecord;
    public static boolean lowerIsBetter;
    public static boolean levelUnlocked;
    public static boolean keyCollected;
    public static int currentEvent;
    public static int currentCompetitor;
    public static int attemptCount;
    public static int loadedEvent;
    public static int bombCount;
    public static String resultText;
    public static boolean menuItemsReady;
    public static int chosenEvent;
    public static short[] sineTable;
    public static int[] gradientStops;
    public static int gradientStopCount;
    public static boolean recordBroken;
    public static boolean eventLatch;
    public static boolean takeOffStarted;
    public static boolean resultsProfileLoaded;
    public static boolean nextCompetitorDue;
    public static boolean advance;
    public static boolean closeupProfileLoaded;
    public static boolean mainPhaseEnd;
    public static boolean foulFlagRaised;
    public static boolean markerPastEdge;
    public static int elapsedTime;
    public static int phaseTime;
    public static int javelinTimer;
    public static int activeLane;
    public static int runwayPosition;
    public static int athleteHeight;
    public static int throwAngle;
    public static int landingAngle;
    public static int accumulator;
    public static int leanRate;
    public static int leanVelocity;
    public static int thirdPlaceLayer;
    public static int figureSprite;
    public static int smoothedSpeed;
    public static int stage;
    public static int podiumY;
    public static int jumperHeight;
    public static int jumpSpeed;
    public static int gaugeShortfall;
    public static int barMax;
    public static int[] horizonPoints;
    public static int[] turnScores;
    public static int[] rulerGradient;
    public static int[] laneDistances;
    public static int[] curvePoints;
    public static int[] curveTangents;
    public static int[] stageTable;
    public static int[] checkpointTimes;
    public static int[] bulletY;
    public static int baseValue;
    public static int runStartTime;
    public static int cooldownTicks;
    public static int cooldownStart;
    public static int cameraX;
    public static int pitchSine;
    public static int cameraZ;
    public static int cameraAngle;
    public static int cachedCameraDepth;
    public static int cachedCameraPitch;
    public static int cameraPositionX;
    public static int cameraHeight;
    public static int cameraDepth;
    public static int cameraPitch;
    public static int screenXFixed;
    public static int screenYFixed;
    public static int screenPixelX;
    public static int screenPixelY;
    public static int projectedPointCount;
    public static int roundPhase;
    public static int cooldown;
    public static int roundTimer;
    public static int shownValue;
    public static int previousRoundValue;
    public static int roundValue;
    public static int sweepStart;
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
    public static boolean hasLanded;
    public static boolean finishReady;
    public static int landingFrames;
    public static boolean finished;
    public static int bonusStars;
    public static boolean optionChanged;
    public static int descentFrames;
    public static int arrowOffsetX;
    public static int arrowOffsetY;
    public static int quadraticCoeff;
    public static int tableScroll;
    public static int keyDelay;
    public static int idleTimer;
    public static int idleLimit;

    public static final void loadPalettes() {
        if (palettesLoaded) {
            return;
        }
        try {
            openResource("p", 0L);
            int paletteCount;
            // The count is an unsigned byte, 0 to 255.
            if ((paletteCount = input.readByte()) < 0) {
                paletteCount += 256;
            }
            palettes = new short[paletteCount][];
            for (int i = 0; i < paletteCount; ++i) {
                int colorCount;
                if ((colorCount = input.readByte()) < 0) {
                    colorCount += 256;
                }
                GameCanvas.palettes[i] = new short[colorCount];
                // Slot 0 is never stored in the file and stays 0, so a palette with count c holds
                // c - 1 shorts. readImage maps pixel index 0 to 0 without consulting the palette.
                for (int j = 1; j < colorCount; ++j) {
                    GameCanvas.palettes[i][j] = input.readShort();
                }
            }
            // Set only after every palette has been read, so a failed read leaves this false and
            // the next call starts over.
            palettesLoaded = true;
        }
        catch (Exception ex) {}
    }

    public static final void loadImageGroup(final int group) {
        loadPalettes();
        // resourceTable[36 + group] is the image count of that group and resourceTable[46 + group] is its
        // first slot in images. freeImageGroup uses the same ranges.
        final short count = resourceTable[36 + group];
        int slot = resourceTable[46 + group];
        // Only the group's first image slot is checked, so a group counts as loaded once its first
        // image exists.
        if (GameCanvas.images[slot] != null) {
            return;
        }
        try {
            openResource("g" + group, 0L);
            for (int index = 0; index < count; ++index) {
                showProgress(2, slot);
                readImage(slot);
                ++slot;
            }
            closeInput();
        }
        catch (Exception ex) {
            return;
        }
    }

    public static final void freeImageGroup(final int group) {
        final short count = resourceTable[36 + group];
        int i = resourceTable[46 + group];
        for (int index = 0; index < count; ++index) {
            GameCanvas.images[i] = null;
            ++i;
        }
        System.gc();
    }

    // Pixel data is followed by width, height and a flag telling whether any pixel is not fully opaque.
    public static final void readImage(final int slot) {
        try {
            final short width = input.readShort();
            final short height = input.readShort();
            final int pixelCount = width * height;
            // Palette index for every pixel of this image.
            final int palette = input.readUnsignedByte();
            // Three extra slots after the pixels hold width, height and the transparency flag.
            // getImageWidth and getImageHeight read them from length - 3.
            GameCanvas.images[slot] = new short[pixelCount + 3];
            int translucent = 0;
            for (int i = 0; i < pixelCount; ++i) {
                int pixel = input.readUnsignedByte();
                short color = 0;
                if (pixel < 0) {
                    pixel += 256;
                }
                if (pixel != 0) {
                    color = palettes[palette][pixel];
                }
                // 0xF000 is a fully opaque alpha nibble. Any other value, including the 0 used for
                // index 0, marks the image as needing the ARGB path in drawImage.
                if ((color & 0xF000) != 0xF000) {
                    translucent = 1;
                }
                images[slot][i] = color;
            }
            images[slot][pixelCount] = width;
            images[slot][pixelCount + 1] = height;
            images[slot][pixelCount + 2] = (short)translucent;
            // Each image record ends with one byte that is consumed and discarded so the next
            // image starts aligned.
            input.readUnsignedByte();
        }
        catch (Exception ex) {}
    }

    public static final int getImageHeight(final int slot) {
        final int sizeIndex = images[slot].length - 3;
        return images[slot][sizeIndex + 1];
    }

    public static final int getImageWidth(final int slot) {
        final int sizeIndex = images[slot].length - 3;
        return images[slot][sizeIndex];
    }

    public static final void drawImage(final int slot, final int x, final int y, final int anchor, final int transform) {
        // Passed to drawPixels as its manipulation argument, so transform picks a flip or rotation entry
        // from the table.
        final short manipulation = resourceTable[56 + transform];
        final DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        final int sizeIndex = images[slot].length - 3;
        final int width = getImageWidth(slot);
        final int height = getImageHeight(slot);
        boolean transparent = false;
        // The pixel origin is shifted by the anchor so x and y name the anchor point rather than
        // the top-left corner.
        final int left = x - anchorOffsetX(anchor, width);
        final int top = y - anchorOffsetY(anchor, height);
        // 444 and 4444 are DirectGraphics.TYPE_USHORT_444_RGB and TYPE_USHORT_4444_ARGB
        int format = 444;
        // The flag written by readImage selects the format. Images with any non-opaque pixel use
        // 4444 with transparency on, and all others use 444.
        if (images[slot][sizeIndex + 2] != 0) {
            transparent = true;
            format = 4444;
        }
        directGraphics.drawPixels(images[slot], transparent, 0, width, left, top, width, height, manipulation, format);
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

    public static final void loadSoundGroup(final int group) {
        if (!GameCanvas.soundReady) {
            initSounds();
        }
        if (GameCanvas.soundGroupLoaded[group]) {
            return;
        }
        // resourceTable[66 + group] is the first resource index of that group and resourceTable[64 + group]
        // is its count. resourceOffsets[5 + first] is the group's byte offset in "s", and
        // resourceOffsets[32 + i] is entry i's byte length.
        final short first = resourceTable[66 + group];
        final short count = resourceTable[64 + group];
        openResource("s", resourceOffsets[5 + first]);
        for (int i = first; i < first + count; ++i) {
            showProgress(3, i);
            final byte resourceType = resourceTypes[i];
            final int length = resourceOffsets[32 + i];
            final short soundSlot = resourceTable[68 + i];
            // Entries of other types are still read, so the stream stays at the start of the next
            // entry. Only type 2 entries become Sound objects, in the slot given by
            // resourceTable[68 + i].
            if (resourceType != 2 || GameCanvas.sounds[soundSlot] == null) {
                final byte[] data = new byte[length];
                try {
                    readFully(0, length, data);
                    if (resourceType == 2) {
                        GameCanvas.sounds[soundSlot] = new Sound(data, 1);
                    }
                }
                catch (Exception ex) {}
            }
        }
        closeInput();
        // Marked loaded even when some entries failed to read, so a failed entry is not retried
        // until the group is freed.
        GameCanvas.soundGroupLoaded[group] = true;
    }

    public static final void freeSoundGroup(final int group) {
        if (!GameCanvas.soundReady) {
            return;
        }
        // Stopped before the slots are released so no playing Sound is dropped.
        stopSoundGroup(group);
        if (GameCanvas.soundGroupLoaded[group]) {
            final short first = resourceTable[66 + group];
            final short count = resourceTable[64 + group];
            for (int i = first; i < first + count; ++i) {
                if (resourceTypes[i] == 2) {
                    final short soundSlot = resourceTable[68 + i];
                    GameCanvas.sounds[soundSlot] = null;
                }
            }
            GameCanvas.soundGroupLoaded[group] = false;
            return;
        }
    }

    /**
     * resource is a resource index, not a sound slot. playingSound keeps that resource index, which
     * stopSound compares against. loopCount is passed to Sound.play as its loop count.
     */
    public static final void playSound(final int resource, final int priority, final int loopCount) {
        if (GameCanvas.options[0] == 0) {
            return;
        }
        stopAllSounds();
        final byte resourceType = resourceTypes[resource];
        final short soundSlot = resourceTable[68 + resource];
        if (resourceType == 2) {
            if (GameCanvas.playingSound != -1) {
                stopSound(GameCanvas.playingSound);
            }
            try {
                GameCanvas.sounds[soundSlot].play(loopCount);
            }
            catch (Exception ex) {}
            GameCanvas.playingSound = resource;
        }
    }

    /**
     * Stops only when resource is the sound recorded as playing. Requests for any other sound do nothing.
     */
    public static final void stopSound(final int resource) {
        final short soundSlot = resourceTable[68 + resource];
        if (resourceTypes[resource] == 2 && resource == GameCanvas.playingSound) {
            GameCanvas.playingSound = -1;
            try {
                GameCanvas.sounds[soundSlot].stop();
            }
            catch (Exception ex) {}
        }
    }

    public static final void stopSoundGroup(final int group) {
        if (GameCanvas.soundGroupLoaded[group]) {
            final short first = resourceTable[66 + group];
            final short count = resourceTable[64 + group];
            for (int i = first; i < first + count; ++i) {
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
    public static final int anchorOffsetX(final int anchor, final int width) {
        if ((anchor & Graphics.HCENTER) != 0) {
            return width >> 1;
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            return width;
        }
        return 0;
    }

    // Vertical shift for the VCENTER (2) and BOTTOM (0x20) anchors.
    public static final int anchorOffsetY(final int anchor, final int height) {
        if ((anchor & Graphics.VCENTER) != 0) {
            return height >> 1;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            return height;
        }
        return 0;
    }

    // Bit 0x400 of the style draws an outline in outlineColor behind the text.
    public static final void drawText(final int style, final String text, final int x, final int y, final int anchor) {
        setFont(graphics, style & 0x7F);
        // The colour current on entry is the text colour. It is saved because the outline passes
        // overwrite it.
        final int color = graphics.getColor();
        graphics.setColor(outlineColor);
        if ((style & 0x400) != 0x0) {
            graphics.drawString(text, x - 1, y, anchor);
            graphics.drawString(text, x, y - 1, anchor);
            graphics.drawString(text, x + 1, y, anchor);
            graphics.drawString(text, x, y + 1, anchor);
        }
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    public static final int textWidth(final int style, final String text) {
        return getFont(style).stringWidth(text);
    }

    /**
     * Only the font codes 0, 1, 2 and 16 exist. Other codes give null here and -1 from fontHeight.
     */
    public static final Font getFont(final int style) {
        switch (style & 0x7F) {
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

    public static final void setFont(final Graphics g, final int style) {
        final int fontCode = style & 0x7F;
        // The font is set again whenever the Graphics, the frame or the font differs, so it is
        // applied at least once per frame even if other code changed it in between.
        if (GameCanvas.fontGraphics == g && GameCanvas.fontFrame == GameCanvas.frameCount && GameCanvas.currentFont == fontCode) {
            return;
        }
        GameCanvas.fontGraphics = g;
        GameCanvas.fontFrame = GameCanvas.frameCount;
        GameCanvas.currentFont = fontCode;
        g.setFont(getFont(fontCode));
    }

    public static final int fontHeight(final int style) {
        switch (style & 0x7F) {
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

    public static final void setClip(final int x, final int y, final int width, final int height) {
        GameCanvas.clipX = x;
        GameCanvas.clipY = y;
        GameCanvas.clipWidth = width;
        GameCanvas.clipHeight = height;
        applyClip();
    }

    public static final void applyClip() {
        graphics.setClip(GameCanvas.clipX, GameCanvas.clipY, GameCanvas.clipWidth, GameCanvas.clipHeight);
    }

    /**
     * The endpoints may come in either order. The fill width is x2 - x1, so the pixel at the larger
     * x is not drawn. drawHLine(10, y, 5) fills x 5 to 9.
     */
    public static final void drawHLine(int x1, final int y, int x2) {
        if (x2 < x1) {
            final int swap = x1;
            x1 = x2;
            x2 = swap;
        }
        graphics.fillRect(x1, y, x2 - x1, 1);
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
        GameCanvas.lastBacklightTime = 0L;
        GameCanvas.blinkOn = true;
        GameCanvas.lastBlinkTime = 0;
    }

    // Smooths the game clock over the last four frames and toggles the blink flag every 300 ms.
    public static final void updateTimer() {
        ++GameCanvas.frameCount;
        GameCanvas.previousTime = GameCanvas.gameTime;
        GameCanvas.realTime = (int)System.currentTimeMillis() - GameCanvas.startTime;
        final int rawStep = GameCanvas.realTime - GameCanvas.previousTime;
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
        // rawStep compares the raw clock with the previous smoothed time. A jump of more than a second
        // either way, such as a suspend or a clock change, is replaced by a nominal 10 ms step so
        // game logic does not leap.
        if (rawStep < -1000 || rawStep > 1000) {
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
                String text = texts[42];
                // Appends 1 to 3 dots, cycling with each drawn frame.
                for (int i = 0; i < 1 + GameCanvas.loadingDots % 3; ++i) {
                    text += ".";
                }
                ++GameCanvas.loadingDots;
                // The width is measured with all three dots, so the box keeps its size while the
                // dots cycle.
                final int loadingWidth = textWidth(0, texts[42] + "...");
                // The box is 1.25 times the text width. Text 80 wide gives a box 100 wide.
                final int panelWidth = loadingWidth + (loadingWidth >> 2);
                final int height = small.getHeight();
                // The box is two lines tall and sits above the screen's vertical centre at 64. The
                // black rectangle drawn first, offset one left and two down, shows as a shadow.
                final int panelY = 64 - (height >> 1) - height;
                graphics.setColor(0);
                graphics.fillRect(64 - (panelWidth >> 1) - 1, panelY + 2, panelWidth, height << 1);
                graphics.setColor(16777215);
                graphics.fillRect(64 - (panelWidth >> 1), panelY, panelWidth, height << 1);
                graphics.setColor(8355711);
                graphics.drawRect(64 - (panelWidth >> 1), panelY, panelWidth, height << 1);
                graphics.setColor(8355711);
                // Anchor 36 is BOTTOM | LEFT. The left edge is fixed where the full three-dot text
                // would be centred, so added dots grow to the right without shifting the text.
                drawText(0, text, 64 - (textWidth(0, texts[42] + "...") >> 1), 64, Graphics.BOTTOM | Graphics.LEFT);
                // Cleared so the overlay is drawn once per requestLoadingScreen call.
                GameCanvas.loadingRequested = false;
                return;
            }
            drawLoadingScreen();
            return;
        }
        if (!GameCanvas.inGame) {
            drawMenuScreen();
            return;
        }
        paintGameScreen();
    }

    /**
     * Does nothing unless progressEnabled is set, so loaders only tick the clock during a shown
     * loading phase.
     */
    public static final void showProgress(final int kind, final int item) {
        if (!progressEnabled) {
            return;
        }
        updateTimer();
        checkIdleTimeout(kind, item);
    }

    public static final void requestLoadingScreen() {
        GameCanvas.loadingRequested = true;
        waitForFrame();
    }

    public final void hideNotify() {
        if (GameCanvas.startupPrompt) {
            // Passes a key code taken from resourceTable[4] through keyPressed, so the pending
            // pause goes through normal key handling.
            GameCanvas.instance.keyPressed(resourceTable[4] - 20);
        }
        stopAllSounds();
        if (GameCanvas.inGame) {
            pauseToMenu();
        }
    }

    public final void showNotify() {
        // Keys held when the canvas was hidden would otherwise stay down after it returns.
        clearKeys();
        GameCanvas.needRepaint = true;
        if (GameCanvas.startupPrompt) {
            GameCanvas.instance.keyPressed(resourceTable[4] - 20);
        }
    }

    /**
     * Returns record 1 only, or null when the store does not exist, because openRecordStore is
     * called without create.
     */
    public static final byte[] readRecord(final String name) {
        RecordStore store = null;
        byte[] record = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            record = store.getRecord(1);
        }
        catch (Exception ex) {}
        // Closing sits in its own try so it still runs after a failed read.
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        }
        catch (Exception ex2) {}
        return record;
    }

    public static final boolean writeRecord(final String name, final byte[] data) {
        RecordStore store = null;
        boolean ok = true;
        try {
            store = RecordStore.openRecordStore(name, true);
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byteArrayOutputStream.write(data, 0, data.length);
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            // The store holds a single record. It is added when the store is empty and overwritten
            // as record 1 afterwards.
            if (store.getNumRecords() == 0) {
                store.addRecord(byteArray, 0, byteArray.length);
            }
            else {
                store.setRecord(1, byteArray, 0, byteArray.length);
            }
        }
        catch (Exception ex) {
            ok = false;
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        }
        catch (Exception ex2) {}
        return ok;
    }

    public static final void deleteRecord(final String name) {
        try {
            RecordStore.deleteRecordStore(name);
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
    public static final void openResource(final String name, final long offset) {
        try {
            showProgress(4, (int)offset);
            closeInput();
            final DataInputStream stream = new DataInputStream(GameCanvas.instance.getClass().getResourceAsStream("/" + name));
            long remaining = offset;
            // skip may skip fewer bytes than asked, so it repeats until the offset is consumed.
            while (remaining > 0L) {
                remaining -= stream.skip(remaining);
            }
            GameCanvas.input = stream;
        }
        catch (Exception ex) {}
    }

    /**
     * Loops because a single read may deliver fewer bytes than requested.
     */
    public static final void readFully(final int offset, final int length, final byte[] buffer) throws IOException {
        int remaining = length;
        int position = offset;
        while (remaining > 0) {
            final int read = GameCanvas.input.read(buffer, position, remaining);
            position += read;
            remaining -= read;
        }
    }

    /**
     * byteCount is a length in bytes. Only whole ints are read, so 10 bytes give 2 ints. The passed array
     * is reused when it is long enough, so callers must use the returned array.
     */
    public static final int[] loadInts(final int file, final int offset, final int byteCount, int[] values) {
        if (values == null || values.length < byteCount >> 2) {
            values = new int[byteCount >> 2];
        }
        try {
            openResource("b" + file, offset);
            for (int i = 0; i < byteCount >> 2; ++i) {
                values[i] = GameCanvas.input.readInt();
            }
            closeInput();
        }
        catch (IOException ex) {}
        return values;
    }

    public static final void vibrate(final int duration) {
        if (GameCanvas.options[1] == 0) {
            return;
        }
        try {
            // Stopping first makes a new request restart the vibration. The arguments to
            // startVibra are frequency 50 and duration in milliseconds.
            DeviceControl.stopVibra();
            DeviceControl.startVibra(50, duration);
        }
        catch (Exception ex) {}
    }

    public static final void updateBacklight() {
        int lightOn = 0;
        if (GameCanvas.backlightEnabled && GameCanvas.options[2] != 0) {
            lightOn = 1;
        }
        try {
            // Light 0 is the display backlight. It is set to full only when both the runtime flag
            // and option 2 allow it, and switched off otherwise.
            DeviceControl.setLights(0, (lightOn != 0) ? 100 : 0);
        }
        catch (Exception ex) {}
    }

    public static final void freeTexts(final int section) {
        // Each section runs from resourceTable[30 + section] up to the start of the next one, so the table
        // needs an entry for section + 1.
        for (int i = resourceTable[30 + section]; i < resourceTable[30 + (section + 1)]; ++i) {
            GameCanvas.texts[i] = null;
        }
    }

    public static final void loadTexts(final int section) {
        // A section counts as loaded when its first string is present.
        if (GameCanvas.texts[resourceTable[30 + section]] != null) {
            return;
        }
        try {
            // resourceOffsets[section] is the byte offset of that section within "l". The strings are read
            // back-to-back as UTF records.
            openResource("l", resourceOffsets[section]);
            for (int i = resourceTable[30 + section]; i < resourceTable[30 + (section + 1)]; ++i) {
                GameCanvas.texts[i] = input.readUTF();
            }
            closeInput();
        }
        catch (Exception ex) {}
    }

    // Replaces the placeholder "%n" with the given value.
    public static final String replaceParam(final String text, final String value, final int number) {
        final int index;
        if ((index = text.indexOf("%" + number)) == -1) {
            return text;
        }
        // The placeholder is assumed to be two characters, so only %1 to %9 are replaced cleanly,
        // and only the first occurrence. replaceParam("Score %1!", "50", 1) gives "Score 50!".
        return text.substring(0, index) + value + text.substring(index + 2, text.length());
    }

    /**
     * values[i] fills placeholder %(i + 1).
     */
    public static final String replaceParams(final String text, final String[] values) {
        String result = text;
        for (int i = 0; i < values.length; ++i) {
            result = replaceParam(result, values[i], i + 1);
        }
        return result;
    }

    public static final void clearKeys() {
        GameCanvas.keyQueueLength = 0;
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
        GameCanvas.lastBacklightTime = 0L;
        GameCanvas.texts = new String[98];
        GameCanvas.keyQueue = new byte[20];
        GameCanvas.keyStates = new boolean[80];
        GameCanvas.keyQueuePressed = new boolean[20];
        GameCanvas.keyQueueLength = 0;
        GameCanvas.repaintRequested = false;
        GameCanvas.menuStack = new int[6];
        GameCanvas.cursorStack = new int[6];
        GameCanvas.menuItems = new int[8];
        GameCanvas.lineAnchors = new int[100];
        GameCanvas.lineTexts = new String[100];
        GameCanvas.lineRightTexts = new String[100];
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
        keyQueue = new byte[20];
        keyStates = new boolean[5 * 16];
        keyQueuePressed = new boolean[20];
        menuStack = new int[6];
        cursorStack = new int[6];
        menuItems = new int[8];
    }

    public final synchronized void keyPressed(int keyCode) {
        // run's repaint wait repeats while this gets set again, so a key event arriving mid-frame
        // extends the wait.
        keyEvent = true;

        // With 19 events queued, clearKeys is called before the new event is stored; the
        // event buffers have 20 entries.
        if (keyQueueLength >= 19) {
            clearKeys();
        }

        // Raw codes are shifted up by 20 so the negative codes of soft and arrow keys land on
        // non-negative indexes. keyStates has 80 slots, which covers raw codes -20 to 59.
        keyCode += 20;
        keyQueue[keyQueueLength] = (byte) keyCode;
        keyQueuePressed[keyQueueLength] = true;
        keyQueueLength++;
    }
    public final synchronized void keyReleased(int keyCode) {
        keyEvent = true;

        if (keyQueueLength >= 19) {
            clearKeys();
        }

        keyCode += 20;
        keyQueue[keyQueueLength] = (byte) keyCode;
        keyQueuePressed[keyQueueLength] = false;
        keyQueueLength++;
    }
    public final void processKeys() {
        for (int index = 0; ; ++index) {
            // The key handlers queue events on the event thread, so the queue is emptied under
            // their lock, once no event is left to take.
            synchronized (this) {
                if (index >= keyQueueLength) {
                    keyQueueLength = 0;
                    break;
                }
            }
            byte key;
            // Presses set the held flag and go to the menu handler, or to handleGameKey once inGame
            // is set. Releases only clear the held flag.
            if (keyQueuePressed[index]) {
                keyStates[key = keyQueue[index]] = true;
                if (!inGame) {
                    handleMenuScreenKey(key);
                } else {
                    handleGameKey(key);
                }
            } else if (keyStates[key = keyQueue[index]]) {
                keyStates[key] = false;
            }
        }
    }

    // values from 65536 up hold a key count in the high half and an offset into resourceTable in the low half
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
        frameReady = false;
        repaintRequested = true;
        this.repaint();
        this.serviceRepaints();
    }

    public final void paint(Graphics g) {
        currentFont = -1;

        // Only repaints asked for through requestRepaint draw; other paint calls return after
        // clearing currentFont.
        if (!repaintRequested) {
            return;
        }

        repaintRequested = false;
        DirectUtils.getDirectGraphics(g);
        graphics = g;
        drawScreen();
        // waitForFrame and run spin on this flag until the frame has been drawn.
        frameReady = true;
    }

    public static final void waitForFrame() {
        // Returns at once while a frame is still being drawn, so only one repaint wait runs at a
        // time.
        if (!frameReady) {
            return;
        }

        needRepaint = false;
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
        // Runs only once until run clears progressEnabled again.
        if (!progressEnabled) {
            resetTimer();
            loadOptions();
            loadTexts(2);
            progressEnabled = true;
            loadImageGroup(2);
            loadSoundGroup(0);
            resetMenuState();
            initGameState();
        }
    }

    public final void run() {
        progressEnabled = false;
        loadedTable = -1;
        frameReady = true;
        loadResourceTable();
        initGame();
        gameStarted = false;
        inGame = false;
        loadingMode = false;
        needRepaint = false;
        loadingRequested = false;
        refreshMenu();
        clearKeys();

        while (gameThread != null) {
            updateTimer();
            // updateBacklight runs at most once every 3000 of realTime.
            if (realTime - lastBacklightTime >= 3000L) {
                updateBacklight();
                lastBacklightTime = realTime;
            }

            processKeys();
            // While inGame is set, each pass polls updateGame. When it returns false, the menu
            // is rebuilt from scratch.
            if (inGame) {
                if (!updateGame()) {
                    closeGame();
                    restartTimer();
                    gameStarted = false;
                    inGame = false;
                    needRepaint = false;
                    refreshMenu();
                    clearKeys();
                }
            } else if (!updateScroll()) {
                needRepaint = false;
                inGame = true;
                if (!gameStarted) {
                    freeMenuResources();
                    restartTimer();
                    gameStarted = true;
                    startLevel();
                } else if (lastMessage != null) {
                    layoutText(secondsOfDay, lastMessage, dayOfMonth, savedTextHeight, false);
                }

                clearKeys();
            }

            if (needRepaint) {
                instance.requestRepaint();

                do {
                    keyEvent = false;

                    try {
                        Thread.yield();
                    } catch (Exception ex) {}
                } while(!frameReady || keyEvent);

                needRepaint = false;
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

    public static final void exitGame() {
        midlet.quit();
    }

    public static final void pauseToMenu() {
        inGame = false;
        refreshMenu();
    }

    public static final void setMenuItemData(int item, int itemType, int value) {
        resourceTable[207 + item * 4] = (short) itemType;
        resourceTable[207 + (item * 4 + 1)] = (short) value;
    }

    public static final void resetMenuState() {
        startupPrompt = true;
        introStarted = false;
        mainMenuPrepared = false;
        pendingMenu = -1;
        resumeMenu = -1;
        highlightY = -1;
        dialogOpen = false;
        playerCount = 1;
    }

    public static final void refreshMenu() {
        if (startupPrompt) {
            loadImageGroup(7);
            loadTexts(4);
            // The option starts at 0, and item 9 sets it to 1 only if its confirmation dialog is
            // accepted.
            options[0] = 0;
            checkConfirm(9);
        } else {
            // Rows left between the 26-pixel header and the bottom line. With a 12-pixel font,
            // (127 - 12 - 4 - 4 - 26) / 12 = 6.
            visibleRows = (127 - fontHeight(0) - 4 - 4 - 26) / fontHeight(0);
            leaveMenu = false;
            clearMenuStack();
            if (gameStarted) {
                // A saved resumeMenu reopens that menu instead of menu 2, and is used only once.
                if (resumeMenu != -1) {
                    pushMenu(resumeMenu);
                    resumeMenu = -1;
                } else {
                    pushMenu(2);
                }

                stopAllSounds();
            } else {
                loadImageGroup(0);
                loadTexts(1);
                // prepareMainMenu runs only on the first visit to the main menu after resetMenuState.
                if (!mainMenuPrepared) {
                    prepareMainMenu();
                    mainMenuPrepared = true;
                }

                pushMenu(0);
                if (pendingMenu != -1) {
                    pushMenu(pendingMenu);
                    pendingMenu = -1;
                }
            }
        }
    }

    public static final void freeMenuResources() {
        freeImageGroup(0);
        freeTexts(1);
        pageText = null;
        dialogText = null;
    }

    public static final boolean updateScroll() {
        if (startupPrompt) {
            if (!introStarted && !dialogOpen) {
                startIntro();
                introStarted = true;
            }

            needRepaint = true;
            return true;
        } else if (leaveMenu) {
            return false;
        } else {
            // firstVisibleRow is the first visible row. These loops shift it until firstVisibleRow <= cursor <
            // firstVisibleRow + visibleRows.
            while(firstVisibleRow > cursor) {
                --firstVisibleRow;
            }

            while(firstVisibleRow + visibleRows <= cursor) {
                ++firstVisibleRow;
            }

            if (menuType == 0) {
                highlightY = 26 + (cursor - firstVisibleRow) * (fontHeight(0) + 1);
            } else if (menuType == 3) {
                if (editorRow < visibleNameRows) {
                    // Rows -2 and -1 of the name editor take the first two lines, so an editorRow
                    // of -2 is line 0. From editorRow = visibleNameRows on, the marker stays on the last
                    // line, visibleNameRows + 1.
                    highlightY = 26 + (editorRow - -2) * fontHeight(0);
                } else {
                    highlightY = 26 + (visibleNameRows - 1 - -2) * fontHeight(0);
                }
            } else {
                highlightY = -1;
            }

            if (dialogOpen) {
                highlightY = -1;
            }

            needRepaint = true;
            return true;
        }
    }

    public static final boolean checkConfirm(int item) {
        // Item records start at resourceTable[207], four shorts each: type, value, a flag (0
        // selectable, 2 hidden) and a string index for the label.
        short value = resourceTable[207 + (item * 4 + 1)];
        // A value of 1 asks for confirmation first. The item is kept in confirmItem, and false tells the
        // caller not to act yet. While a dialog is open every item passes straight through, which
        // lets item 15 rerun the stored one.
        if (!dialogOpen && value == 1) {
            dialogOpen = true;
            confirmItem = item;
            dialogText = getConfirmText(item);
            if (dialogText == null) {
                dialogText = replaceParam(texts[28], texts[resourceTable[207 + (item * 4 + 3)]], 1);
            }

            layoutText(0, dialogText, 120, 127 - fontHeight(0) - 4 - 4 - 26, false);
            textPage = 0;
            return false;
        } else {
            return true;
        }
    }

    public static final void activateItem(int item, int action) {
        short itemType = resourceTable[207 + item * 4];
        short value = resourceTable[207 + (item * 4 + 1)];
        // Only action 1 has an effect here; type 1 opens the submenu given by value.
        if (itemType == 1 && action == 1) {
            pushMenu(value);
        }

        if (itemType == 4 && action == 1) {
            // Type 4 flips an option byte in options between 0 and 1 and saves it at once.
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

        if (itemType == 2 && action == 1 && checkConfirm(item)) {
            handleSpecialAction(item);
        }

        if (itemType == 3 && action == 1 && checkConfirm(item)) {
            handleMenuAction(item);
        }

    }

    public static final void handleSpecialAction(int item) {
        if (item == 12) {
            leaveMenu = true;
        }

        if (item == 5) {
            exitGame();
        }

        if (item == 14) {
            popMenu();
        }

        if (item == 15) {
            // dialogOpen is cleared only after the stored item has run, so that run skips the
            // dialog instead of opening it again.
            activateItem(confirmItem, 1);
            dialogOpen = false;
        }

        if (item == 16) {
            dialogOpen = false;
        }

        if (item == 7) {
            resetAllTables();
        }

        if (item == 9) {
            options[0] = 1;
        }

    }

    public static final void handleMenuScreenKey(int key) {
        // multi-tap character groups: digit n covers letters[groupStarts[n]] up to letters[groupStarts[n + 1] - 1]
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
        // groupStarts[0] stays 0, so key 0 gives ' ' and '0', and key 2 gives letters[17] to letters[20],
        // 'a' to '2'.
        char[] letters = new char[] {' ', '0', '.', ',', '?', '!', '\'', '1', '-', '/', ':', '_', '+', '&', '*', '<', '>', 'a', 'b', 'c', '2', 'd', 'e', 'f', '3', 'g', 'h', 'i', '4', 'j', 'k', 'l', '5', 'm', 'n', 'o', '6', 'p', 'q', 'r', 's', '7', 't', 'u', 'v', '8', 'w', 'x', 'y', 'z', '9'};
        int step = 0;
        int value = 0;
        if (dialogOpen) {
            // In a dialog, OK confirms through item 15 and key 13 cancels through item 16. Up and
            // down page within 0 to pageCount - 1.
            if (keyMatches(key, KEY_OK_MASK)) {
                activateItem(15, 1);
            }

            if (keyMatches(key, 13)) {
                activateItem(16, 1);
            }

            if (keyMatches(key, 131072) && --textPage < 0) {
                textPage = 0;
            }

            if (keyMatches(key, 131074) && ++textPage >= pageCount - 1) {
                textPage = pageCount - 1;
            }
        } else {
            if (startupPrompt) {
                // Any of the five codes from resourceTable[10] closes the intro and builds the first
                // menu.
                if (keyMatches(key, 327690)) {
                    startupPrompt = false;
                    freeImageGroup(7);
                    freeTexts(4);
                    refreshMenu();
                    clearKeys();
                }

            } else {
                switch(menuType) {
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
                        if (resourceTable[207 + (menuItems[cursor] * 4 + 2)] == 0) {
                            step = 0;
                        }
                    }

                    value = menuItems[cursor];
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
                        ++textScroll;
                    }

                    if (keyMatches(key, 131072)) {
                        --textScroll;
                    }

                    // textScroll is the first text line shown, kept within 0 to maxTopLine.
                    if (textScroll > maxTopLine) {
                        textScroll = maxTopLine;
                    }

                    if (textScroll < 0) {
                        textScroll = 0;
                    }
                    break;
                case 2:
                    handleCustomMenuKey(key, menuStack[menuDepth]);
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
                        if (keyMatches(key, 131072) || editorRow != -1 && keyMatches(key, KEY_LEFT_MASK)) {
                            --editorRow;
                            if (editorRow < -2) {
                                editorRow = playerCount - 1;
                            }

                            value = 0;
                            // scrollOffset is the first name shown; with visibleNameRows 4 and editorRow 5
                            // it is 2.
                            if (editorRow - visibleNameRows + 1 >= 0) {
                                value = editorRow - visibleNameRows + 1;
                            }

                            scrollOffset = value;
                            blinkOn = true;
                            return;
                        }

                        if (keyMatches(key, 131074) || editorRow != -1 && keyMatches(key, KEY_RIGHT_MASK)) {
                            ++editorRow;
                            if (editorRow > playerCount - 1) {
                                editorRow = -2;
                            }

                            value = 0;
                            if (editorRow - visibleNameRows + 1 >= 0) {
                                value = editorRow - visibleNameRows + 1;
                            }

                            scrollOffset = value;
                            blinkOn = true;
                            return;
                        }

                        // The count wraps between 1 and maxPlayers.
                        if (editorRow == -1) { //change number of players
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
                            if (editorRow == -2) {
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

                                // Slots past the player count get texts[9], numbered from 1
                                // again.
                                for(value = playerCount; value < maxPlayers; ++value) {
                                    playerNames[value] = replaceParam(texts[9], (new StringBuffer()).append(value - playerCount + 1).toString(), 1);
                                }

                                // menuItems[0] holds the item read from the menu definition when
                                // the editor opened.
                                activateItem(menuItems[0], 1);
                                return;
                            }

                            if (editorRow >= 0) {
                                // A default name is cleared so typing starts from empty.
                                if (playerNames[editorRow].startsWith("Playman")) {
                                    playerNames[editorRow] = "";
                                }

                                editMode = 2;
                                keyCharIndex = 0;
                            }
                        }

                        return;
                    }

                    int digit;
                    if ((digit = digitFromKey(key)) != -1) {
                        String name = playerNames[editorRow];
                        // The same digit within 1000 of gameTime replaces the last character with
                        // the next one in that key's group, wrapping at the group's end.
                        if (lastCharKey == digit && gameTime - lastCharTime < 1000) {
                            ++keyCharIndex;
                            if (keyCharIndex == groupStarts[digit + 1] - groupStarts[digit]) {
                                keyCharIndex = 0;
                            }

                            if (name.length() > 0) {
                                name = name.substring(0, name.length() - 1);
                            }

                            name = (new StringBuffer()).append(name).append(letters[groupStarts[digit] + keyCharIndex]).toString();
                        } else if (lastCharKey != digit || gameTime - lastCharTime >= 1000) {
                            keyCharIndex = 0;
                            // A new character never grows a name past 8; at 8 the last one is
                            // replaced.
                            if (name.length() == 8) {
                                name = name.substring(0, name.length() - 1);
                            }

                            name = (new StringBuffer()).append(name).append(letters[groupStarts[digit] + keyCharIndex]).toString();
                        }

                        lastCharTime = gameTime;
                        lastCharKey = digit;
                        playerNames[editorRow] = name;
                        return;
                    }

                    // OK ends typing, and an empty name gets its default back.
                    if (keyMatches(key, KEY_OK_MASK)) {
                        if (playerNames[editorRow].length() == 0) {
                            playerNames[editorRow] = new StringBuffer("Playman").append(editorRow + 1).toString();
                        }

                        editMode = 1;
                        blinkOn = true;
                    } else if (keyMatches(key, 13)) {
                        if (playerNames[editorRow].length() > 0) {
                            playerNames[editorRow] = playerNames[editorRow].substring(0, playerNames[editorRow].length() - 1);
                            keyCharIndex = 0;
                            blinkOn = true;
                        }

                        lastCharTime = gameTime;
                        // -1 makes the next digit start a new character.
                        lastCharKey = -1;
                    }

                    return;
                }

                // Reached only from states 0 and 1. At the root, key 13 leaves the level through
                // item 12 in gameStarted, or quits through item 5 otherwise. Deeper down it pops
                // one menu.
                if (keyMatches(key, 13)) {
                    if (menuDepth == 0) {
                        if (gameStarted) {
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

    public static final void clearMenuStack() {
        // -1 means empty, so the next pushMenu starts at level 0 without saving a cursor.
        menuDepth = -1;
    }

    public static final void loadMenuLevel() {
        int menuId = menuStack[menuDepth];
        // Menu definitions start at resourceTable[95], found through the offset at resourceTable[189 +
        // menuId]. Each holds menuType, titleIndex, then a count or parameter and its data.
        short entry = resourceTable[189 + menuId];
        int menuBase = 95;
        menuType = resourceTable[menuBase + (entry + 0)];
        titleIndex = resourceTable[menuBase + (entry + 1)];
        itemCount = 0;
        firstVisibleRow = 0;
        if (menuType == 0) {
            for(int index = 3; index < resourceTable[menuBase + (entry + 2)] + 3; ++index) {
                short itemId;
                // Empty slots (-1) and hidden items (flag 2) are left out of menuItems.
                if ((itemId = resourceTable[menuBase + (entry + index)]) != -1 && resourceTable[207 + (itemId * 4 + 2)] != 2) {
                    menuItems[itemCount] = itemId;
                    ++itemCount;
                }
            }
        } else {
            short value;
            if (menuType == 1) {
                value = resourceTable[menuBase + (entry + 2)];
                short contentId = resourceTable[menuBase + (entry + 3)];
                switch(value) {
                case 1:
                    pageText = texts[contentId];
                    if (menuId == 3) {
                        pageText = (new StringBuffer()).append(pageText).append("\n\n").append(texts[46]).toString();
                    }
                    break;
                case 2:
                    if (contentId < 256) {
                        pageText = tableToString(contentId);
                    }
                }

                layoutText(0, pageText, 120, 127 - fontHeight(0) - 4 - 4 - 26, false);
                textScroll = 0;
                ++itemCount;
            } else if (menuType == 3) {
                maxPlayers = resourceTable[menuBase + (entry + 2)];
                menuItems[itemCount] = resourceTable[menuBase + (entry + 4)];
                if (playerNames == null) {
                    playerNames = new String[6];
                }

                editorRow = -2;
                editMode = 1;
                lastCharKey = -1;
                lastCharTime = gameTime;
                scrollOffset = 0;
                // Two lines go to the confirm and count rows, so with 6 visible rows 4 names fit.
                visibleNameRows = (127 - fontHeight(0) - 4 - 4 - 26) / fontHeight(0) - 2;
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
            } else if (menuType == 2) {
                openCustomMenu(menuId);
            }
        }

        updateMenuSelection(menuId);
    }

    public static final void pushMenu(int menuId) {
        // The cursor of the menu being left is saved so popMenu can restore it. The stack has 6
        // levels.
        if (menuDepth >= 0) {
            cursorStack[menuDepth] = cursor;
        }

        ++menuDepth;
        menuStack[menuDepth] = menuId;
        cursor = 0;
        loadMenuLevel();
    }

    public static final void popMenu() {
        --menuDepth;
        cursor = cursorStack[menuDepth];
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
	public static int boxY;
	public static int boxWidth;
	public static int boxHeight;
	public static int textX;
	public static int textY;
	public static int frameCounter;
	public static int idleTicks;

	public static final void drawMenuScreen() {
		setClip(0, 0, 128, 128);
		if (dialogOpen) {
			drawMenuList();
			graphics.setColor(8355711);
			// textPage counts pages, so it is scaled by lines per page.
			drawTextPage(0, 4, 26, textPage * linesPerPage);
			boolean upArrow = false;
			if (textPage > 0) {
				upArrow = true;
			}
			boolean downArrow = false;
			if (textPage < pageCount - 1) {
				downArrow = true;
			}
			drawArrows(upArrow, downArrow);
			drawSoftKeys(26, 27);
		} else {
			if (startupPrompt) {
				drawIntroScreen();
				drawSoftKeys(97, -1);
			} else {
				drawMenuList();
				int lineY = 26;
				int leftSoftLabel = -1;
				int rightSoftLabel = 0;
				boolean upArrow = false;
				boolean downArrow = false;
				if (menuDepth > 0) {
					rightSoftLabel = 70;
				} else {
					if (gameStarted) {
						rightSoftLabel = 32;
					} else {
						rightSoftLabel = 31;
					}
				}
				switch (menuType) {
				case 0: {
					for (int row = firstVisibleRow; row < itemCount && row - firstVisibleRow < visibleRows; ++row) {
						// Each entry is four shorts from resourceTable offset 207: type, options
						// index, disabled flag and label string index. menuItems maps list rows
						// to entries.
						int entryIndex = menuItems[row] * 4;
						short entryType = resourceTable[207 + entryIndex];
						short entryValue = resourceTable[207 + (entryIndex + 1)];
						short entryDisabled = resourceTable[207 + (entryIndex + 2)];
						short labelId = resourceTable[207 + (entryIndex + 3)];
						String itemText = texts[labelId];
						int rowColor = 8355711;
						if (entryType == 4) {
							String itemTextColon = new StringBuffer().append(itemText).append(" : ").toString();
							if (options[entryValue] == 1) {
								itemText = new StringBuffer().append(itemTextColon).append(texts[33]).toString();
							} else {
								itemText = new StringBuffer().append(itemTextColon).append(texts[34]).toString();
							}
						}
						// A disabled row takes precedence, so a cursor on it sets no left soft
						// key.
						if (entryDisabled == 1) {
							rowColor = 12566463;
						} else if (row == cursor) {
							rowColor = 16777215;
							if (entryType != 4 && entryType != 5) {
								leftSoftLabel = 29;
							} else {
								leftSoftLabel = 30;
							}
						}
						outlineColor = 0;
						graphics.setColor(rowColor);
						drawText(0, itemText, 64, lineY, Graphics.TOP | Graphics.HCENTER);
						lineY += fontHeight(0) + 1;
					}
					if (firstVisibleRow > 0) {
						upArrow = true;
					}
					if (firstVisibleRow < itemCount - visibleRows) {
						downArrow = true;
					}
					drawArrows(upArrow, downArrow);
					drawSoftKeys(leftSoftLabel, rightSoftLabel);
				}
					break;
				case 1: {
					graphics.setColor(8355711);
					drawTextPage(0, 4, 26, textScroll);
					if (textScroll > 0) {
						upArrow = true;
					}
					if (textScroll < maxTopLine) {
						downArrow = true;
					}
					drawArrows(upArrow, downArrow);
					drawSoftKeys(-1, rightSoftLabel);
				}
					break;
				case 2: {
					drawCustomMenu(menuStack[menuDepth]);
				}
					break;
				case 3: {
					// editorRow is the selection: -2 is the title row, -1 the player count row, and
					// 0 or more a name row.
					if (editorRow == -2) {
						graphics.setColor(16777215);
					} else {
						graphics.setColor(8355711);
					}
					String nickText = texts[resourceTable[207 + (menuItems[0] * 4 + 3)]];
					drawText(0, nickText, 64, 26, Graphics.TOP | Graphics.HCENTER);
					int rowY = 26 + fontHeight(0);
					if (editorRow == -1) {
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
					for (int i = scrollOffset; i < maxPlayers && i < visibleNameRows + scrollOffset
							&& rowY < 127 - fontHeight(0) - 4 - 4; rowY += fontHeight(0), ++i) {
						String rowText = null;
						// Rows past playerCount are empty slots, shown with a numbered placeholder
						// in the dimmer color.
						if (i < playerCount) {
							rowText = playerNames[i];
						}
						if (editMode == 2 && i == editorRow) {
							rowText = new StringBuffer().append(rowText).append('_').toString();
						} else if (rowText == null) {
							rowText = replaceParam(texts[9], new StringBuffer().append(i - playerCount + 1).toString(), 1);
						}
						if (i == editorRow) {
							graphics.setColor(16777215);
						} else if (i >= playerCount) {
							graphics.setColor(12566463);
						} else {
							graphics.setColor(8355711);
						}
						drawText(0, rowText, 64, rowY, Graphics.TOP | Graphics.HCENTER);
					}
					boolean canScrollUp = false;
					boolean canScrollDown = false;
					int leftLabel = 60;
					int rightLabel = 61;
					if (editMode == 1) {
						int skip = 0;
						if (editorRow == -2) {
							skip = 1;
						}
						leftLabel = 30 - skip;
						rightLabel = 70;
					}
					if (playerCount > visibleNameRows) {
						canScrollUp = true;
					}
					if (editorRow > visibleNameRows - 1) {
						canScrollUp &= true;
					} else {
						canScrollUp &= false;
					}
					if (playerCount > visibleNameRows) {
						canScrollDown = true;
						canScrollDown = true;
					} else {
						canScrollDown = false;
					}
					if (editorRow < playerCount - 1) {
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

	/** Highscore info in recordValues is in the same order as the information in recordNames */


	public static final void resetAllTables() {
		// resetTable moves loadedTable to each slot in turn and leaves the last slot's rows in
		// memory, so the caller's slot is read back afterwards.
		int savedSlot = loadedTable;
		for (int i = 0; i < 5; i++) {
			resetTable(i);
		}
		if (savedSlot >= 0)
			loadRecords(savedSlot);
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
		if (recordValues == null) {
			// Each table holds ten rows in columns. In recordValues, 0-9 are scores, 10-19 ranks, 20-29
			// colors, 30-39 times in seconds and 40-49 groups. In recordNames, 0-9 are names and 10-19
			// reasons. Saving and loading rely on the lengths staying 50 and 20.
			recordValues = new int[50];
			recordNames = new String[20];
		}
		loadedTable = slot;
		/* base values */
		for (int i = 0; i < 10; i++) {
			recordValues[i + 10] = i + 1;
			recordValues[i] = defaultRecordScore(slot, i);
			recordValues[i + 20] = defaultRecordRating(slot, i);
			recordNames[i] = defaultRecordName(slot, i);
			recordValues[i + 40] = 0;
			recordValues[i + 30] = (int) (System.currentTimeMillis() / 1000);
			recordNames[i + 10] = "";
		}
		saveRecords();
	}

	public static final String tableToString(int slot) {
		if (loadedTable != slot) {
			loadRecords(slot);
		}
		StringBuffer strbuf = new StringBuffer();
		for (int i = 0; i < 10; i++) {
			// Characters 20 and 21 are layout codes for layoutText. 20 selects left alignment, and
			// the first 21 on such a line splits it into a left column (rank and name) and a
			// right-aligned column (score).
			strbuf.append('\u0014');
			strbuf.append(recordValues[i + 10]);
			strbuf.append(' ');
			strbuf.append(recordNames[i]);
			strbuf.append('\u0015');
			strbuf.append(recordValues[i]);
		}
		return strbuf.toString();
	}


	public static final boolean saveRecords() {
		// A negative loadedTable means no table is selected, so nothing is written. Any exception,
		// including writeUTF on a null name, yields false.
		if (loadedTable < 0) {
			return false;
		}
		boolean saved = false;
		try {
			byteOut = new ByteArrayOutputStream();
			dataOut = new DataOutputStream(byteOut);
			for (int i = 0; i < recordValues.length; i++) {
				dataOut.writeInt(recordValues[i]);
			}
			for (int i = 0; i < recordNames.length; i++) {
				dataOut.writeUTF(recordNames[i]);
			}
			byte[] data = byteOut.toByteArray();
			byteOut = null;
			dataOut = null;
			saved = writeRecord(new StringBuffer("420").append(loadedTable).toString(), data);
		} catch (Exception e) {
		}
		return saved;
	}

	public static final boolean loadRecords(int slot) {
		/* allocate the tables on first use */
		if (recordValues == null) {
			recordValues = new int[50];
			recordNames = new String[20];
		}
		loadedTable = slot;
		// The store name is "420" plus the slot number, the same name saveRecords uses.
		byte[] data = readRecord(new StringBuffer("420").append(loadedTable).toString());
		if (data != null) {
			try {
				byteIn = new ByteArrayInputStream(data);
				dataIn = new DataInputStream(byteIn);
				for (int i = 0; i < recordValues.length; i++) {
					recordValues[i] = dataIn.readInt();
				}
				for (int i = 0; i < recordNames.length; i++) {
					recordNames[i] = dataIn.readUTF();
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



	public static final int insertScore(int slot, String name, int score, int color, int group, String reason) {
		int row = 0;
		int insertedRow = -1;
		if (loadedTable != slot || recordValues == null) {
			loadRecords(slot);
		}
		// The comparison is strict, so a score equal to an existing one lands below it. When rows
		// shift, row 9 falls off the table.
		for (row = 0; row < 10; row++) {
			if (score > recordValues[row]) {
				/* slide down to put in the new guy */
				if (group != 0) {
					int groupRow = -1;
					for (int j = 0; j < 10; j++) {
						if (recordValues[j + 40] == group) {
							groupRow = j;
						}
					}
					if (groupRow == -1) {
						for (int j = 8; j >= row; j--) {
							for (int k = 0; k < 5; k++) {
								recordValues[j + 1 + 10 * k] = recordValues[j + 10 * k];
							}
							for (int k = 0; k < 2; k++) {
								recordNames[j + 1 + 10 * k] = recordNames[j + 10 * k];
							}
						}
					} else if (groupRow < row) {
						break;
					} else if (groupRow > row) {
						for (int j = groupRow - 1; j >= row; j--) {
							for (int k = 0; k < 5; k++) {
								recordValues[j + 1 + 10 * k] = recordValues[j + 10 * k];
							}
							for (int k = 0; k < 2; k++) {
								recordNames[j + 1 + 10 * k] = recordNames[j + 10 * k];
							}
						}

					}
				} else {
					for (int a = 8; a >= row; a--) {
						for (int j = 0; j < 5; j++) {
							recordValues[a + 1 + 10 * j] = recordValues[a + 10 * j];
						}
						for (int j = 0; j < 2; j++) {
							recordNames[a + 1 + 10 * j] = recordNames[a + 10 * j];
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
					time += TimeZone.getDefault().getOffset(1, year, month - 1, dayOfMonth, 1, secondsOfDay * 1000) / 1000;
					setDateFromSeconds(time);
					name = formatTimestamp(texts[25]);
				}
				recordValues[row] = score;
				recordValues[row + 10] = row;
				recordValues[row + 20] = color;
				recordValues[row + 30] = (int) (System.currentTimeMillis() / 1000);
				recordValues[row + 40] = group;
				recordNames[row] = name;
				recordNames[row + 10] = (reason == null) ? "" : reason;
				insertedRow = row;
				break;
			}
		}
		if (insertedRow < 0) {
			return -1;
		}
		// Ranks are recomputed here, replacing the provisional rank stored above. Equal scores
		// share a rank only when the row's group is nonzero. For example, scores 50, 50, 40 with
		// groups 2, 3, 0 get ranks 1, 1, 3.
		int sharedRank = 1;
		int refScore = -1;
		for (int i = 0; i < 10; i++) {
			if (recordValues[i] != refScore || recordValues[i + 40] == 0) {
				recordValues[i + 10] = i + 1;
				sharedRank = i + 1;
				refScore = recordValues[i];
			} else {
				recordValues[i + 10] = sharedRank;
			}
		}
		saveRecords();
		return insertedRow;
	}

	public static final void drawTextPage(int size, int initialX, int initialY, int drawingStartLine) {
		if (layoutDone == false) {
			return;
		}
		int i = drawingStartLine;
		int x = initialX;
		int y = initialY;
		int align;
		boolean twoColumns = false;
		// This draws one page of linesPerPage lines starting at drawingStartLine. Indexes outside
		// the 100-slot line arrays are skipped.
		while (i < drawingStartLine + linesPerPage && i < lineCount) {
			if (i < 0 || i >= 100) {
				i++;
				continue;
			}
			align = lineAnchors[i];
			x = initialX;
			twoColumns = false;
			if (align == -65535) {
				align = Graphics.TOP | Graphics.LEFT;
				twoColumns = true;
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
			drawText(size, lineTexts[i], x, y, align);
			if (twoColumns) {
				drawText(size, lineRightTexts[i], x + columnWidth, y, Graphics.TOP | Graphics.RIGHT);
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
		int c1Blue = c1 & 255;
		int c1Green = (c1 & 65280) >> 8;
		int c1Red = (c1 & 16711680) >> 16;
		int c2Blue = c2 & 255;
		int c2Green = (c2 & 65280) >> 8;
		int c2Red = (c2 & 16711680) >> 16;
		int inverseRatio = 256 - ratio;
		int blue = c1Blue * inverseRatio + c2Blue * ratio >> 8;
		int green = (c1Green * inverseRatio + c2Green * ratio >> 8 << 8);
		int red = (c1Red * inverseRatio + c2Red * ratio >> 8 << 16);
		return blue + green + red;
	}

	public static final int absoluteValue(int a) {
		return a < 0 ? -a : a;
	}

	public static boolean layoutDone;

	/**
	 * Digits use tiles 31-40, '.' uses 41, 'm' 42 and 'p' 43, and a space advances 4 pixels; other
	 * characters are skipped. Neighbouring glyphs overlap by one pixel. Tiles are bottom-anchored,
	 * so a TOP anchor puts their bottom at top+9.
	 */
	public static final void drawTileText(String text, int x, int top, int align) {
		int y;
		y = top + 9;
		int glyphWidth = 0;
		glyphWidth = measureTileText(text);
		if ((align & Graphics.RIGHT) != 0) {
			x -= glyphWidth;
		} else if ((align & Graphics.HCENTER) != 0) {
			x -= glyphWidth >> 1;
		}
		if ((align & Graphics.BOTTOM) != 0) {
			y -= 9;
		} else if ((align & Graphics.VCENTER) != 0) {
			y -= 4;
		}
		for (int i = 0; i < text.length(); i++) {
			int tile = -1;
			char currentChar = text.charAt(i);
			if (Character.isDigit(currentChar)) {
				tile = 31 + (((int) currentChar) - 48);
				glyphWidth = getImageWidth(tile);
			} else if (currentChar == ' ') {
				x += 4;
			} else if (currentChar == '.') {
				tile = 41;
				glyphWidth = 4;
			} else if (currentChar == 'm') {
				tile = 42;
				glyphWidth = 9;
			} else if (currentChar == 'p') {
				tile = 43;
				glyphWidth = 7;
			} else {
				continue;
			}
			if (tile != -1) {
				drawImage(tile, x, y, Graphics.BOTTOM | Graphics.LEFT, 0);
				x += glyphWidth - 1;
			}
		}
	}

	public static int lineCount;

	public static final void layoutText(int font, String text, int width, int height, boolean remember) {
		int lastBreak;
		int nextAlign;
		int lastSpace;
		int i;
		int align;
		int lastUpdateTime;
		if (remember) {
			secondsOfDay = font;
			lastMessage = text;
			dayOfMonth = width;
			savedTextHeight = height;
		}
		lastBreak = -1;
		lastSpace = -1;
		align = 17;
		for (i = 0; i < 100; i++) {
			lineTexts[i] = null;
			lineRightTexts[i] = null;
		}
		System.gc();
		columnWidth = width;
		// linesPerPage counts lines per page, not pixels. For example, 60 px at a 12 px font gives
		// 5, and it is never below 1.
		linesPerPage = height / fontHeight(font);
		if (linesPerPage < 1) {
			linesPerPage = 1;
		}
		lineCount = 0;
		maxLineWidth = 0;
		String leftColumn = null;
		int splitPos = -1;
		char currentChar;
		boolean wordSplit = false;
		boolean hasText = false;
		lastUpdateTime = (int) System.currentTimeMillis();
		layoutDone = false;
		int breakPos = 0;
		for (i = 0; i < text.length(); i++) {
			// keep the device responsive while laying out long texts
			if (gameStarted == false) {
				// Both stamps keep only the low 32 bits of the clock, but the difference cast to
				// int is still the elapsed milliseconds across wraparound.
				if ((int) (System.currentTimeMillis() - lastUpdateTime) > 250) {
					pumpEvents();
					lastUpdateTime = (int) System.currentTimeMillis();
				}
			}
			boolean endLine = true;
			wordSplit = false;
			breakPos = i;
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
				if (align == 20 && splitPos < 0) {
					currentChar = ' ';
					leftColumn = text.substring(lastBreak + 1, i);
					splitPos = i; // current pos
					endLine = false;
				} else {
					nextAlign = 24;
				}
			} else {
				hasText = true;
				endLine = false;
			}
			if (!hasText && nextAlign != -1) {
				align = nextAlign;
				endLine = false;
				nextAlign = -1;
				lastBreak++;
			} else if (endLine == false && textWidth(font, text.substring(lastBreak + 1, i + 1)) >= columnWidth) {
				endLine = true;
				if (splitPos >= 0) {
					breakPos = splitPos;
					splitPos = -1;
					nextAlign = 24;
				} else if (lastSpace != -1) {
					breakPos = lastSpace;
				} else {
					breakPos = i - 1;
					wordSplit = true;
				}
			}
			if (currentChar == ' ') {
				lastSpace = i;
			}
			if (endLine == false && i == text.length() - 1) {
				endLine = true;
				breakPos = text.length();
			}
			if (endLine) {
				if (splitPos >= 0) {
					lineTexts[lineCount] = leftColumn;
					lineRightTexts[lineCount] = text.substring(splitPos + 1, breakPos);
					lineAnchors[lineCount] = -65535;
					splitPos = -1;
				} else {
					lineTexts[lineCount] = text.substring(lastBreak + 1, breakPos);
					lineAnchors[lineCount] = align;
				}
				lastBreak = breakPos;
				// Scanning resumes after the break point, so a breaking space is dropped rather
				// than carried to the next line.
				i = breakPos;
				if (wordSplit) {
					--lastBreak;
				}
				lineCount++;
				lastSpace = -1;
				hasText = false;
				if (nextAlign != -1) {
					align = nextAlign;
				}
				int totalWidth = textWidth(font, lineTexts[lineCount - 1]);
				if (totalWidth > maxLineWidth) {
					maxLineWidth = totalWidth;
				}
			}
		}
		// pageCount rounds up, so 12 lines at 5 per page gives 3. maxTopLine is the last valid first
		// line when scrolling (12 - 5 = 7) and is negative when everything fits.
		pageCount = 0;
		while (pageCount * linesPerPage < lineCount) {
			++pageCount;
		}
		maxTopLine = lineCount - linesPerPage;
		layoutDone = true;
		System.gc();
	}

	public static int boxFont;

	public static final void setTextArea(int font, String text, int x, int y, int width, int height, int paddingX, int paddingY, int align, boolean remember) {
		int textHeight;
		int freeY;
		int freeX;
		// The area shrinks by the padding on each side before layout. The box goes in outlineColor,
		// boxY, boxWidth and boxHeight, and the text origin in textX and textY.
		layoutText(font, text, width -= paddingX << 1, height -= paddingY << 1, remember);
		outlineColor = x + paddingX;
		boxY = y + paddingY;
		boxWidth = width;
		boxHeight = height;
		textX = outlineColor;
		textY = boxY;
		textHeight = lineCount * fontHeight(font);
		if (textHeight < boxHeight) {
			textY += boxHeight >> 1;
			textY -= textHeight >> 1;
		}
		// Vertical fitting applies only to single-page text: 4 and 8 together center the box, 4
		// alone keeps its bottom and 8 alone keeps its top. Horizontally, 1 and 2 together center
		// it, 1 keeps the right edge and 2 keeps the left edge.
		if (align != 0) {
			if (pageCount == 1) {
				freeY = height - textHeight;
				if ((align & 4) != 0 && (align & 8) != 0) {
					boxY += freeY >> 1;
					boxHeight -= freeY;
				} else if ((align & 4) != 0) {
					textY = boxY + boxHeight - textHeight;
					boxY = textY;
					boxHeight = textHeight;
				} else if ((align & 8) != 0) {
					textY = boxY;
					boxHeight = textHeight;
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
		// The padding is added back so the box includes it. boxTopLine, the scroll line, restarts at
		// 0.
		outlineColor -= paddingX;
		boxY -= paddingY;
		boxWidth += paddingX << 1;
		boxHeight += paddingY << 1;
		boxFont = font;
		boxTopLine = 0;
	}

	/**
	 * Code 2 scrolls one line forward and 4 one line back. It returns false when already at line 0
	 * or at maxTopLine.
	 */
	public static final boolean scrollPage(int keyCode) {
		if (keyCode == 2) {
			if (++boxTopLine > maxTopLine) {
				boxTopLine = maxTopLine;
				return false;
			}
		} else if (keyCode == 4) {
			if (--boxTopLine < 0) {
				boxTopLine = 0;
				return false;
			}
		}
		return true;
	}

	public static int month;

	/**
	 * Converts a count of seconds into a calendar date: year receives the
	 * year, month the month, dayOfMonth the day and secondsOfDay the
	 * seconds of that day.
	 */
	public static final void setDateFromSeconds(int time) {
		// The day count is shifted into a calendar whose years start in March, which puts the leap
		// day last and lets the month come from (5*d+2)/153. For time 0 this gives year 1970,
		// month 1, day 1. The input must be zero or more, since integer division rounds toward
		// zero.
		dayOfMonth = time / (3600 * 24) + 718812 + 730 - 28 - 31;
		secondsOfDay = time % (3600 * 24);
		year = (dayOfMonth * 4 + 3) / 1461;
		dayOfMonth -= year * 1461 / 4;
		month = (dayOfMonth * 5 + 2) / 153;
		dayOfMonth += (1 - ((153 * month + 2) / 5));
		// Month indices 10 and 11 are January and February of the next year, so they wrap to 1 and
		// 2 and the year goes up by one.
		int yearCarry = month / 10;
		month += (3 - 12 * yearCarry);
		year += yearCarry;
	}

	public static final void padField(int placeHolder, int value, int minLength) {
		String digits = "" + value;
		while (digits.length() < minLength) {
			digits = new StringBuffer("0").append(digits).toString();
		}
		formattedText = replaceParam(formattedText, digits, placeHolder);
	}

	/**
	 * Placeholders 1-6 take the year (4 digits), then month, day, hour, minute and second (2
	 * digits each). For example, 3723 seconds into a day gives 01, 02, 03.
	 */
	public static final String formatTimestamp(String dateFormat) {
		formattedText = dateFormat;
		padField(1, year, 4);
		padField(2, month, 2);
		padField(3, dayOfMonth, 2);
		padField(4, secondsOfDay / 3600, 2);
		padField(5, (secondsOfDay / 60) % 60, 2);
		padField(6, (secondsOfDay % 60), 2);
		return formattedText;
	}

	/**
	 * Each glyph except the last loses one pixel of overlap. For example, "12" is the width of
	 * tile 32 plus tile 33, minus 1.
	 */
	public static final int measureTileText(String text) {
		int totalWidth = 0;
		for (int i = 0; i < text.length(); i++) {
			int tile = -1;
			int width = 0;
			char c = 0;
			c = text.charAt(i);
			boolean isSpace = (c == ' ') ? true : false;
			if (Character.isDigit(c)) {
				int tileIndex = 0;
				tileIndex = (c - 48);
				tileIndex += 31;
				tile = tileIndex;
				width = getImageWidth(tile);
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
    public static final class Competitor {
        public int score;
        public int colorIndex;
        public int totalScore;
        public int pendingScore;
        public boolean isBot;
        public String name;
        public int skill;
    }

    public static final void initGameState() {
        menuItemsReady = false;
        savedGameLoaded = false;
        skillLevel = 0;
        gameMode = 1;
        currentEvent = 0;
        rankOrder = new byte[6];
        targetResults = new int[6];
        queuedScores = new int[6];
        queuedPoints = new int[6];
        newRecordRows = new int[6];
        competitors = new Competitor[6];
        for (int i = 0; i < 6; i++)
            competitors[i] = new Competitor();

        loadedEvent = -1;
        initSinTable();
        rightSoftKeyLabel = -1;
        stateTimer = -1;
        pendingAction = 0;
        resetTimer();
        loadImageGroup(7);
    }

    public static final void startLevel() {
        phase = 0;
        levelUnlocked = false;
        loadImageGroup(8);
        loadSoundGroup(1);
        loadTexts(3);
        gameElapsed = 0;
        if (!savedGameLoaded) {
            loadRecords(0);
            initialRecord = recordValues[0];
            // Outside gameMode 3, starting a new game deletes the saved game.
            if (gameMode != 3)
                deleteSavedGame();
            saveDeleted = false;
            if (gameMode != 3) {
                int low = 0, high = 255;
                // Each skillLevel picks a skill range; any other value keeps 0 to 255.
                if (skillLevel == 0) {
                    low = 85;
                    high = 130;
                }
                if (skillLevel == 1) {
                    low = 125;
                    high = 190;
                }
                if (skillLevel == 2) {
                    low = 185;
                    high = 221;
                }
                if (skillLevel == 3) {
                    low = 230;
                    high = 230;
                }
                int range = high - low;
                for (int i = 0; i < 6; i++) {
                    competitors[i].name = playerNames[i];
                    competitors[i].totalScore = 0;
                    competitors[i].pendingScore = 0;
                    competitors[i].score = 0;
                    competitors[i].isBot = false;
                    targetResults[i] = 0;
                    queuedScores[i] = 0;
                    queuedPoints[i] = 0;
                    if (i >= playerCount) {
                        competitors[i].isBot = true;
                        // Each bot draws from its own sixth of the range plus up to range/6. With
                        // skillLevel 0 the range is 85 to 130, so bot 3 gets 85 + 22 plus 0 to 7.
                        // With skillLevel 3 the range is zero and every bot starts at 230.
                        competitors[i].skill = (low + i * range / 6) + nextPositiveRandom() % (range / 6 + 1);
                    }
                }
                // Shuffle the skills of the computer players
                if (playerCount < 5) {
                    // Each bot slot swaps with a random earlier bot slot, so slots below
                    // playerCount keep their values.
                    for (int i = 5; i > playerCount; i--) {
                        int j = playerCount + nextPositiveRandom() % (i - playerCount);
                        int temp = competitors[j].skill;
                        competitors[j].skill = competitors[i].skill;
                        competitors[i].skill = temp;
                    }

                }
            } else {
                playerCount = 1;
                competitors[0].name = "Playman";
                competitors[0].colorIndex = 15;
            }
            nextRound();
            changeScreen(1);
        } else {
            // With savedGameLoaded set the player setup is kept and only the round advances; screen 5
            // then resumes through advanceItem and any other screen is redrawn.
            nextRound();
            if (screenState == 5)
                advanceItem();
            else
                drawStateScreen();
        }
        exitToMenu = false;
        savedGameLoaded = false;
        System.gc();
    }

    public static final void quitToMenu() {
        if (gameMode != 3) {
            // resourceTable[209] and items 25 and 26 are always set as a pair, here, in deleteSavedGame and
            // in prepareMainMenu.
            if (currentEvent == 4 && screenState >= 7 && screenState != 13 && screenState != 14) {
                deleteSavedGame();
                resourceTable[209] = 2;
                setMenuItemData(25, 3, 0);
                setMenuItemData(26, 3, 0);
            } else {
                resourceTable[209] = 0;
                setMenuItemData(25, 3, 1);
                setMenuItemData(26, 3, 1);
            }
        }
        exitToMenu = true;
    }

    public static final void closeGame() {
        // Releases the groups that startLevel loads.
        freeImageGroup(8);
        freeSoundGroup(1);
        freeTexts(3);
        screenState = -1;
        savedGameLoaded = false;
    }

    public static final void handleGameKey(int key) {
        boolean fire = keyMatches(key, 327690);
        boolean cancel = keyMatches(key, 13);
        boolean confirm = keyMatches(key, 327690);
        if (gameMode == 3 && screenState >= 3 && screenState != 5) {
            // Reads as (screen 6 and KEY_OK_MASK) or key 14. Either one reruns the round's
            // secondary dispatch and returns to screen 3.
            if (screenState == 6 && keyMatches(key, KEY_OK_MASK) || keyMatches(key, 14)) {
                dispatchSecondary(currentEvent, true);
                changeScreen(3);
                return;
            }
            if (cancel) {
                // On screen 6, cancel quits to the menu instead of closing the dialog.
                if (screenState == 6)
                    quitToMenu();
                else
                    pauseToMenu();
                clearKeys();
                return;
            }
        }
        if (cancel) {
            pauseToMenu();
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
                    if (currentEvent != 1 && fire)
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
                    if (gameMode == 3)
                        changeScreen(6);
                    else
                        advanceItem();
                    break;

                case 11:
                    if (confirm)
                        if (levelUnlocked)
                            changeScreen(15);
                        else
                            exitToMenu = true;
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
                    // Any key on screen 15 sets exitToMenu.
                    exitToMenu = true;
                    if (keyMatches(key, 131098))
                        scrollPage(4);
                    else if (keyMatches(key, 131100))
                        scrollPage(2);
                    break;
            }
        }
    }

    public static final boolean updateGame() {
        // While exitToMenu is set no time passes and false is returned.
        if (exitToMenu) {
            if (gameMode == 2 && screenState >= 7)
                deleteSavedGame();
            return false;
        }
        frameStep = frameDelta;
        // One frame counts for at most 175, so a stall adds at most 175 to gameElapsed and
        // phase.
        if (frameStep > 175)
            frameStep = 175;
        gameElapsed += frameStep;
        phase += frameStep;
        if (screenState == 4 || screenState == 14)
            dispatchStage(currentEvent);
        needRepaint = true;
        return true;
    }

    public static final void paintGameScreen() {
        // Both soft key frames start at -1, and later checks overwrite earlier ones, so the order
        // of these blocks decides the labels.
        stateTimer = -1;
        rightSoftKeyLabel = -1;
        if (screenState == 1) {
            showSettingsScreen();
            stateTimer = 59;
            rightSoftKeyLabel = 62;
        }
        if (screenState == 15) {
            showSummaryScreen();
            stateTimer = 59;
            rightSoftKeyLabel = 62;
        }
        if (screenState == 2) {
            showResultScreen();
            stateTimer = 59;
            rightSoftKeyLabel = 62;
        }
        if (screenState >= 3 && screenState <= 6 || screenState == 14) {
            dispatchSelection(currentEvent);
            if (screenState == 3)
                redrawSelectionBox();
            if (screenState == 5)
                drawItemRow();
            if (gameMode == 3 && screenState != 4)
                stateTimer = 74;
            if (screenState == 5 || screenState == 12)
                stateTimer = 59;
            if (screenState == 6) {
                stateTimer = 68;
                rightSoftKeyLabel = 65;
            }
            if (screenState == 14)
                stateTimer = 76;
        }
        if (screenState == 13) {
            openMainMenu();
            stateTimer = 59;
            rightSoftKeyLabel = 62;
        }
        if (screenState >= 7 && screenState <= 10 || screenState == 11) {
            drawScoreTable();
            if (gameStarted) {
                stateTimer = 59;
                rightSoftKeyLabel = 62;
            } else {
                rightSoftKeyLabel = 70;
            }
        }
        if (screenState == 12) {
            resetAccel();
            stateTimer = 59;
        }
        if (screenState == 2 || screenState == 1 || screenState == 15) {
            boolean hasPrev = false;
            if (boxTopLine > 0)
                hasPrev = true;
            boolean hasNext = false;
            if (boxTopLine < maxTopLine)
                hasNext = true;
            drawArrows(hasPrev, hasNext);
        }
        if (screenState >= 3 && screenState < 6 || screenState == 14)
            drawImage(135, 125, 128, Graphics.BOTTOM | Graphics.RIGHT, 0);
        drawSoftKeys(stateTimer, rightSoftKeyLabel);
    }

    public static final void changeScreen(int screen) {
        System.gc();
        // Screens 7 and 13 first apply queued scores and rank by round score. Screens 9, 11 and 12
        // rank by total, and 9 first folds each pendingScore into totalScore.
        if (screen == 7 || screen == 13 || screen == 9 || screen == 11 || screen == 12) {
            if (screen != 7 && screen != 13) {
                if (screen == 9) {
                    for (int i = 0; i < 6; i++) {
                        competitors[i].totalScore += competitors[i].pendingScore;
                        competitors[i].pendingScore = 0;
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
                newRecordRows[i] = -1;

            int i = 0;
            for (int j = 0; j < playerCount; j++)
                if (competitors[j].score != 0) {
                    newRecordRows[j] = -1;
                    // colorIndex goes in the top byte and pendingScore below it, so colorIndex 15 with 300
                    // gives (15 << 24) + 300. pendingScore must stay below 2^24.
                    int packedColor = (competitors[j].colorIndex << 24) + competitors[j].pendingScore;
                    int insertedRow;
                    if ((insertedRow = insertScore(currentEvent, competitors[j].name, competitors[j].score, packedColor, 0, null)) != -1) {
                        enteredRecordsTable = true;
                        newRecordRows[i] = insertedRow;
                        // An insert at insertedRow moves every earlier recorded row at that index or
                        // later down by one, so newRecordRows keeps pointing at every row added in
                        // this pass.
                        for (int k = 0; k < i; k++)
                            if (newRecordRows[k] >= insertedRow)
                                newRecordRows[k]++;

                        i++;
                    }
                }
        }
        if (screen == 1) {
            enteredRecordsTable = false;
            loadRecords(currentEvent);
            bestRecord = recordValues[0];
        }
        if (screen >= 7 && screen <= 10)
            prepareScoreTable();
        pendingAction = 0;
        if (screen == 12) {
            sortPlayers(2);
            // Progress advances only when fewer than six players are human and the leader after
            // the key-2 sort is human. It also requires play at the saved level or at skillLevel
            // 3.
            if (playerCount < 6 && !competitors[rankOrder[0]].isBot) {
                if (skillLevel == options[4] || skillLevel == 3) {
                    // options[4] stays within 0 to 3. Each level clears the same resourceTable
                    // entries as prepareMainMenu, so both places must stay in step.
                    if (options[4] < 3)
                        options[4]++;
                    if (options[4] > 0)
                        resourceTable[337] = 0;
                    if (options[4] > 1)
                        resourceTable[341] = 0;
                    if (options[4] > 2)
                        resourceTable[345] = 0;
                    // levelUnlocked makes confirm on screen 11 go to screen 15.
                    levelUnlocked = true;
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
            deleteSavedGame();
            return;
        }
        // saveDeleted blocks saving after the final round has deleted the save on screen 7.
        if (!saveDeleted)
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
                deleteSavedGame();
                break;

            case 1:
                // currentEvent is 1 to 4 here, so this reads flags 12 to 15. A round already seen
                // skips screen 2 and goes to 3.
                if (gameMode != 3 && options[12 + currentEvent - 1] != 0) {
                    changeScreen(3);
                    break;
                }
                if (gameMode != 3)
                    options[12 + currentEvent - 1] = 1;
                saveOptions();
                changeScreen(2);
                break;

            case 13:
                changeScreen(3);
                break;

            case 9:
                // After the last round the totals go into table 0. Any new row leads to screen 10;
                // otherwise this follows the same path as case 10.
                if (currentEvent == 4) {
                    int found = 0;
                    for (int idx = 0; idx < playerCount; idx++) {
                        newRecordRows[idx] = -1;
                        int insertedRow;
                        if ((insertedRow = insertScore(0, competitors[idx].name, competitors[idx].totalScore, competitors[idx].colorIndex << 24, 0, null)) != -1) {
                            newRecordRows[found] = insertedRow;
                            for (int k = 0; k < found; k++)
                                if (newRecordRows[k] >= insertedRow)
                                    newRecordRows[k]++;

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
                        if (!competitors[rankOrder[k]].isBot)
                            next = 12;

                    changeScreen(next);
                } else {
                    nextRound();
                    changeScreen(1);
                }
                break;

            case 7:
                if (currentEvent == 4) {
                    // Setting saveDeleted here keeps changeScreen from saving again after the save is
                    // deleted.
                    deleteSavedGame();
                    saveDeleted = true;
                }
                if (enteredRecordsTable) {
                    if (gameMode == 2)
                        changeScreen(8);
                    else if (gameMode == 1)
                        changeScreen(9);
                    else
                        exitToMenu = true;
                } else if (gameMode == 1)
                    changeScreen(9);
                else
                    exitToMenu = true;
                break;

            case 8:
                if (gameMode == 1)
                    changeScreen(9);
                else {
                    exitToMenu = true;
                    deleteSavedGame();
                }
                break;

            case 14:
                changeScreen(13);
                break;

            case 10:
                sortPlayers(2);
                int next = 11;
                for (int k = 0; k < 3; k++)
                    if (!competitors[rankOrder[k]].isBot)
                        next = 12;

                changeScreen(next);
                break;
        }
    }

    public static final void applyPendingScores() {
        if (gameMode == 3)
            return;
        for (int i = 0; i < 6; i++)
            if (!lowerIsBetter && queuedScores[i] > competitors[i].score || lowerIsBetter && queuedScores[i] < competitors[i].score && queuedScores[i] != 0) {
                competitors[i].score = queuedScores[i];
                competitors[i].pendingScore = queuedPoints[i];
            }
        for (int i = 0; i < 6; i++) {
            queuedScores[i] = 0;
            queuedPoints[i] = 0;
        }
    }

    public static final void queueScore(int score, int points) {
        // Negative offsets become 0. Only the last value queued for currentCompetitor before
        // applyPendingScores counts.
        if (points < 0)
            points = 0;
        queuedScores[currentCompetitor] = score;
        queuedPoints[currentCompetitor] = points;
    }

    public static final void deleteSavedGame() {
        resourceTable[209] = 2;
        setMenuItemData(25, 3, 0);
        setMenuItemData(26, 3, 0);
        deleteRecord("brokk");
        savedGameLoaded = false;
    }

    public static final void nextRound() {
        // loadedEvent holds the round still to be closed with dispatchTertiary. Resetting it to -1
        // makes that happen once.
        if (!savedGameLoaded && loadedEvent != -1) {
            dispatchTertiary(loadedEvent);
            loadedEvent = -1;
        }
        // currentEvent counts rounds from 1. In gameMode 1 the fifth increment returns before any
        // round is set up.
        if (++currentEvent == 5 && gameMode == 1)
            return;
        // With savedGameLoaded set, per-player round state is kept.
        if (!savedGameLoaded) {
            currentCompetitor = 0;
            attemptCount = 0;
            for (int i = 0; i < 6; i++) {
                competitors[i].pendingScore = 0;
                competitors[i].score = 0;
                targetResults[i] = 0;
                queuedScores[i] = 0;
                queuedPoints[i] = 0;
            }

        }
        lowerIsBetter = false;
        dispatchPrimary(currentEvent);
        dispatchSecondary(currentEvent, attemptCount == 0);
        loadedEvent = currentEvent;
    }

    public static final void prepareMainMenu() {
        clearSelection();
        chosenEvent = 0;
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
        menuItemsReady = true;
    }

    public static final void updateMenuSelection(int menuId) {
        // Menu 11 rows 0 to 2 match gameMode values 1 to 3.
        if (menuId == 11)
            cursor = gameMode - 1;
        if (menuId == 10)
            cursor = skillLevel;
        if (menuId == 14)
            cursor = chosenEvent;
        if (gameStarted)
            resourceTable[237] = 2;
        else
            resourceTable[237] = 0;
    }

    public static final void handleMenuAction(int item) {
        if (item == 7) {
            deleteSavedGame();
            resetAllTables();
            resourceTable[337] = 1;
            resourceTable[341] = 1;
            resourceTable[345] = 2;
            options[4] = 0;
            skillLevel = 0;
            saveOptions();
            return;
        }
        if (item == 13) {
            leaveMenu = true;
            quitToMenu();
            return;
        }
        if (item == 0) {
            loadGame();
            savedGameLoaded = true;
            leaveMenu = true;
            return;
        }
        if (menuStack[menuDepth] == 10) {
            skillLevel = cursor;
            int offset = 0;
            if (gameMode == 1)
                offset = 1;
            // In gameMode 1, menu 13 is pushed instead of 14.
            pushMenu(14 - offset);
            return;
        }
        if (item == 28) {
            if (gameMode == 1)
                currentEvent = 0;
            leaveMenu = true;
            return;
        }
        if (item == 30) {
            pushMenu(17);
            return;
        }
        if (menuStack[menuDepth] == 14) {
            // chosenEvent keeps the chosen round so updateMenuSelection can put the cursor back on it.
            currentEvent = cursor;
            chosenEvent = currentEvent;
            if (gameMode == 3) {
                skillLevel = 0;
                leaveMenu = true;
            } else {
                pushMenu(13);
            }
        }
        if (menuStack[menuDepth] == 11)
            switch (item) {
                case 25:
                    gameMode = 1;
                    pushMenu(10);
                    break;

                case 26:
                    gameMode = 2;
                    pushMenu(10);
                    break;

                case 27:
                    gameMode = 3;
                    skillLevel = 0;
                    pushMenu(14);
                    break;
            }
    }

    public static final void openCustomMenu(int menuId) {
        if (menuId == 12) {
            shownTable = 0;
            prepareScoreTable();
        }
        if (menuId == 17)
            initMenuItems();
    }

    public static final void drawCustomMenu(int menuId) {
        if (menuId == 12) {
            drawScoreTable();
            drawSoftKeys(-1, 70);
        }
        if (menuId == 17)
            drawOptionsMenu();
    }

    public static final void handleCustomMenuKey(int key, int menuId) {
        if (menuId == 12)
            handleScoreTableKey(key);
        if (menuId == 17)
            handleOptionsKeys(key);
    }

    public static final String getConfirmText(int item) {
        if (item == 25 || item == 26)
            return texts[20];
        if (item == 7)
            return texts[21];
        else
            return null;
    }

    // Prints the value with two decimal places; when isTime is set the value is first
    // divided by 10 and no 'm' suffix is added.
    public static final String formatNumber(int value, boolean isTime) {
        if (isTime)
            value /= 10;
        int divisor = 1000;
        // divisor becomes the first power of ten above value, never less than 1000, so at least
        // one digit comes before the point.
        for (; divisor <= value; divisor *= 10) ;
        String s = "";
        for (; divisor > 1; divisor /= 10) {
            if (divisor == 100)
                s = s + '.';
            // 1234 gives divisor 10000 and "12.34m", and 5 gives "0.05m". With isTime set,
            // 12345 gives "12.34".
            int digit = value / (divisor / 10) % 10;
            s = s + digit;
        }

        if (!isTime)
            s = s + 'm';
        return s;
    }

    // Insertion sort of player indices into rankOrder: key 1 by round score (zero scores last),
    // key 2 by total score.
    public static final void sortPlayers(int criterion) {
        for (int i = 0; i < 6; i++) {
            rankOrder[i] = (byte) i;
            // The entry moving down is always player i, since it starts at slot i. With criterion 1 it
            // passes entries with a lower or equal score and any entry scoring zero. With criterion 2 it
            // passes entries with a lower or equal total. rankOrder[0] is therefore the leader,
            // and ties put the higher index first.
            for (int j = i; j > 0 && (criterion != 1 || competitors[rankOrder[j - 1]].score <= competitors[i].score && competitors[i].score != 0 || competitors[rankOrder[j - 1]].score == 0) && (criterion != 2 || competitors[rankOrder[j - 1]].totalScore <= competitors[i].totalScore); j--) {
                byte temp = rankOrder[j - 1];
                rankOrder[j - 1] = rankOrder[j];
                rankOrder[j] = temp;
            }

        }

    }

    // Builds a sine table scaled by 16384 from a cosine recurrence over the first quadrant.
    public static final void initSinTable() {
        // The table is built once; later calls keep it.
        if (sineTable != null)
            return;
        int[] cosTable = new int[360];
        // x0 and x1 are the first two terms of the cosine recurrence in 2^30 fixed point. Shifting
        // by 14 brings each term to a 65536 scale, so cosTable[0] is 65536.
        long x0 = 1073741824L;
        long x1 = 1073578287L;
        cosTable[0] = (int) (x0 >> 14);
        cosTable[1] = (int) (x1 >> 14);
        for (int n = 2; n < 90; n++) {
            // Each term is the multiplier times the previous term, both in 2^30 scale, minus the
            // term before it. The long arithmetic keeps the product, near 2^61, from overflowing.
            long x2 = (x1 * 2147156574L >> 30) - x0;
            cosTable[n] = (int) (x2 >> 14);
            x0 = x1;
            x1 = x2;
        }

        cosTable[90] = 0;
        // Mirrors the first quadrant with a sign change, so cosTable[90 + k] equals -cosTable[90 - k] and
        // cosTable covers 0 to 180 degrees.
        for (int i = 89; i > 0; i--)
            cosTable[i + 90] = -cosTable[90 - i];

        cosTable[180] = -65536;
        // The second half repeats the first in reverse, since cosTable[180 + k] equals cosTable[180 - k].
        for (int i = 179; i > 0; i--)
            cosTable[i + 180] = cosTable[180 - i];
        sineTable = new short[360];
        for (int i = 0; i < 360; i++)
            sineTable[i] = (short) (cosTable[(i + 270) % 360] >> 2);

    }

    // Fills rows down to 128 with colours blended between the (position, colour) stops in
    // gradientStops; consecutive rows of the same colour are drawn as one band.
    public static final void drawGradient() {
        int row;
        // gradientStops holds gradientStopCount pairs of a 16.16 row position and an RGB colour, in rising
        // position order. Drawing begins at the whole row of the first stop, and the first span is
        // taken to start there.
        int stopPos = (row = gradientStops[0] >> 16) << 16;
        int red = 0;
        int green = 0;
        int blue = 0;
        int rowPos = row << 16;
        int color = -1;
        int bandStart = row;
        int stop = 0;
outer:
        while (stop < gradientStopCount) {
            int prevPos = stopPos;
            stopPos = gradientStops[stop + stop];
            int stopColor = gradientStops[stop + stop + 1];
            int stopRed = stopColor >> 16 & 0xff;
            int stopGreen = stopColor >> 8 & 0xff;
            int stopBlue = stopColor & 0xff;
            boolean stopCoversRow = true;
            while (true) {
                if (!stopCoversRow) {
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
                    stopCoversRow = false;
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

    public static final void drawColumns(int x, int y, int unusedLevel, boolean unusedFlag) {
        int col = 1 - x / 22;
        // Columns are 22 pixels apart, starting at x % 22 - 22, so a partly hidden column is drawn
        // at the left edge. With x at 0 the columns at -22, 0 and 22 get col 2, 3 and 4, and col 7
        // falls at 88.
        for (int colX = x % 22 - 22; colX < 128; colX += 22) {
            col++;
            drawImage(88, colX, y, Graphics.BOTTOM | Graphics.LEFT, 0);
            if (gameMode == 3 && col == 7)
                drawImage(134, colX + 11, y - 6, Graphics.BOTTOM | Graphics.HCENTER, 0);
        }
    }


    // Advances the podium timeline and positions the camera and the three podium figures for the current time.
    public static final void updatePodium()
    {
        // Every call first restores the resting camera and figure layout. Each time band then
        // overrides only what it animates, so the bands hold no state apart from eventLatch
        // and recordBroken.
        elapsedTime += frameStep;
        cameraPositionX = 0;
        cameraHeight = 2304;
        cameraDepth = 2304;
        cameraPitch = 3328;
        leanRate = 0;
        athleteHeight = 0;
        phaseTime = 0;
        leanVelocity = 0;
        throwAngle = 0;
        javelinTimer = 0;
        thirdPlaceLayer = 1;
        landingAngle = 1;
        activeLane = 1;
        figureSprite = 136;
        accumulator = 136;
        runwayPosition = 136;
        smoothedSpeed = -1;
        if(elapsedTime < 1000)
        {
            cameraPositionX = 0;
            cameraHeight = 1536;
            cameraDepth = 2304;
            cameraPitch = 3328;
            smoothedSpeed = 18;
            return;
        }
        if(elapsedTime < 3000)
        {
            // Maps 1000..3000 onto 0..1023. For example, elapsedTime=2000 gives 1000<<10/2000 = 512.
            int progress = (elapsedTime - 1000 << 10) / 2000;
            // Index runs from 90 to 269 degrees. For a table peaking at ±16384, ease climbs
            // smoothly from 0 to 1024.
            int ease = 32768 - (sineTable[((progress * 180 >> 10) + 90) % 360] + 16384) >> 5;
            cameraPositionX = 0;
            cameraHeight = 1536 + (ease * 768 >> 10);
            cameraDepth = 2304;
            cameraPitch = 3328;
            // Reaches 0 when ease is 512 and goes negative after that. drawPodiumScene draws the tile
            // row only while smoothedSpeed >= 0.
            smoothedSpeed = 18 - (ease * 18 >> 9);
            return;
        }
        if(elapsedTime < 5000)
        {
            if(!eventLatch)
            {
                // Done once per podium sequence; eventLatch is not cleared here.
                projectPoint(0, 0, 6864);
                eventLatch = true;
            }
            return;
        }
        if(elapsedTime < 8000)
        {
            int t = elapsedTime - 5000;
            if(t >= 200)
            {
                if(t < 1200)
                {
                    leanVelocity = easeQuadratic((t - 200) * 1000 / 1000, 0, 19, 1);
                    // The layer flag moves from 1 to 0 halfway through the rise. drawPodiumScene draws
                    // layer 1 before the labels and layer 0 after them, so the figure passes in
                    // front of its column.
                    if(t > 700)
                        thirdPlaceLayer = 0;
                } else
                {
                    leanVelocity = 1;
                    thirdPlaceLayer = 0;
                }
            }
            return;
        }
        if(elapsedTime < 11000)
        {
            leanVelocity = 1;
            thirdPlaceLayer = 0;
            int t = elapsedTime - 8000;
            if(t >= 200)
            {
                if(t < 1200)
                {
                    throwAngle = easeQuadratic((t - 200) * 1000 / 1000, 0, 23, 5);
                    if(t > 700)
                        landingAngle = 0;
                } else
                {
                    throwAngle = 5;
                    landingAngle = 0;
                }
            }
            return;
        }
        if(elapsedTime < 14000)
        {
            leanVelocity = 1;
            thirdPlaceLayer = 0;
            throwAngle = 5;
            landingAngle = 0;
            int t = elapsedTime - 11000;
            if(t >= 200)
            {
                if(t < 1200)
                {
                    javelinTimer = easeQuadratic((t - 200) * 1000 / 1000, 0, 27, 9);
                    if(t > 700)
                        activeLane = 0;
                } else
                {
                    javelinTimer = 9;
                    activeLane = 0;
                }
            }
            return;
        }
        leanVelocity = 1;
        thirdPlaceLayer = 0;
        throwAngle = 5;
        landingAngle = 0;
        javelinTimer = 9;
        activeLane = 0;
        if(elapsedTime < 17000)
            return;
        if(elapsedTime >= 17400)
        {
            if(!recordBroken)
                recordBroken = true;
            if((elapsedTime - 17400) % 1930 > 930)
                javelinTimer = 9 + easeQuadratic((elapsedTime - 17400) % 1930 - 930, 0, 18, 0);
            // The podium sequence ends once elapsedTime passes 32000.
            if(elapsedTime > 32000)
                changeScreen(11);
        }
    }

    public static final void drawPodiumScreen()
    {
        updatePodium();
        projectPoint(0, 0, 6400);
        stage = screenXFixed >> 8;
        podiumY = screenYFixed >> 8;
        drawPodiumScene();
        // Each figure's phase shows its caption for the first 2600 units. The countdown pairs "3" with
        // gaugeShortfall, "2" with jumpSpeed and "1" with jumperHeight.
        if(elapsedTime >= 1000)
        {
            if(elapsedTime < 3000)
            {
            }
            else
            if(elapsedTime < 5000)
            {
            } else
            if(elapsedTime < 8000)
            {
                if(elapsedTime - 5000 < 2600)
                {
                    String[] arg = {"3", competitors[gaugeShortfall].name};
                    drawListRow(replaceParams(texts[58], arg), 0x7f7f7f, 14 + competitors[gaugeShortfall].colorIndex, competitors[gaugeShortfall].totalScore, null, 0);
                    // For a font height of 12 the divider sits at 3 + 18*2 = 39.
                    drawRowDivider(3 + (fontHeight(0) * 3 >> 1) * 2, false);
                }
            } else
            if(elapsedTime < 11000)
            {
                if(elapsedTime - 8000 < 2600)
                {
                    String[] arg = {"2", competitors[jumpSpeed].name};
                    drawListRow(replaceParams(texts[58], arg), 0x7f7f7f, 14 + competitors[jumpSpeed].colorIndex, competitors[jumpSpeed].totalScore, null, 0);
                    drawRowDivider(3 + (fontHeight(0) * 3 >> 1) * 2, false);
                }
            } else
            if(elapsedTime < 14000)
            {
                if(elapsedTime - 11000 < 2600)
                {
                    String[] arg = {"1", competitors[jumperHeight].name};
                    drawListRow(replaceParams(texts[58], arg), 0x7f7f7f, 14 + competitors[jumperHeight].colorIndex, competitors[jumperHeight].totalScore, null, 0);
                    drawRowDivider(3 + (fontHeight(0) * 3 >> 1) * 2, false);
                }
            }
        }
    }

    public static final void drawPodiumScene()
    {
        projectDepths(horizonPoints, gradientStops);
        graphics.setColor(0);
        // Blanks the 128 rows ending at the horizon row; gradientStops holds 16.16 values.
        graphics.fillRect(0, (gradientStops[0] >> 16) - 128, 128, 128);
        drawGradient();
        projectPoint(0, 0, 23552);
        if(gradientStops[0] >> 16 > 0)
            drawColumns(screenXFixed >> 8, (gradientStops[0] >> 16) + 1, skillLevel + 1, true);
        drawPodiumFigures(1);
        drawPodiumBlocks();
        drawPodiumFigures(0);
        // Re-projects at the button depth, since projectPoint overwrites the shared screen fields.
        projectPoint(0, 0, 5248);
        drawButton(-13, screenYFixed >> 8, false);
        drawButton(141, screenYFixed >> 8, false);
        if(smoothedSpeed >= 0)
        {
            // Tiles repeat every 35 pixels, starting at -11 so the row covers the full 128-pixel
            // width.
            for(int i = -11; i < 128; i += 35)
                drawImage(118, i, 128 - smoothedSpeed, Graphics.TOP | Graphics.LEFT, 0);

        }
    }

    public static final void drawPodiumFigures(int layer)
    {
        // A figure is drawn only in the pass whose layer matches its flag. The extra 141 tile is
        // drawn in the front pass only.
        if(landingAngle == layer)
        {
            if(layer == 0)
                drawImage(141, stage - 25, (podiumY - 3) - 8 - 3, Graphics.VCENTER | Graphics.HCENTER, 0);
            drawImage(accumulator, (stage - 25) + athleteHeight, (podiumY - 3) - 4 - throwAngle, Graphics.BOTTOM | Graphics.HCENTER, 0);
        }
        if(activeLane == layer)
        {
            if(layer == 0)
                drawImage(141, stage, (podiumY - 3) - 12 - 3, Graphics.VCENTER | Graphics.HCENTER, 0);
            drawImage(runwayPosition, stage + phaseTime, (podiumY - 3) - 4 - javelinTimer, Graphics.BOTTOM | Graphics.HCENTER, 0);
        }
        if(thirdPlaceLayer == layer)
        {
            if(layer == 0)
                drawImage(141, stage + 25, (podiumY - 3) - 4 - 3, Graphics.VCENTER | Graphics.HCENTER, 0);
            drawImage(figureSprite, (stage + 25) + leanRate, (podiumY - 3) - 4 - leanVelocity, Graphics.BOTTOM | Graphics.HCENTER, 0);
        }
    }

    public static final void drawPodiumBlocks()
    {
        // Columns of 8, 12 and 4 pixels stand at x offsets -25, 0 and +25. The 141 tiles in
        // drawPodiumFigures sit on the same heights.
        drawImage(138, (stage - 25) - 12, podiumY - 3, Graphics.TOP | Graphics.LEFT, 0);
        drawImage(139, (stage - 25) - 12, (podiumY - 3) - 4, Graphics.TOP | Graphics.LEFT, 0);
        drawImage(139, (stage - 25) - 12, (podiumY - 3) - 8, Graphics.TOP | Graphics.LEFT, 0);
        drawImage(140, (stage - 25) - 12, (podiumY - 3) - 8 - 6, Graphics.TOP | Graphics.LEFT, 0);
        drawImage(14 + competitors[jumpSpeed].colorIndex, stage - 25, (podiumY - 3) - 8 + 1, Graphics.TOP | Graphics.HCENTER, 0);
        drawImage(138, stage - 12, podiumY - 3, Graphics.TOP | Graphics.LEFT, 0);
        drawImage(139, stage - 12, (podiumY - 3) - 4, Graphics.TOP | Graphics.LEFT, 0);
        drawImage(139, stage - 12, (podiumY - 3) - 8, Graphics.TOP | Graphics.LEFT, 0);
        drawImage(139, stage - 12, (podiumY - 3) - 12, Graphics.TOP | Graphics.LEFT, 0);
        drawImage(140, stage - 12, (podiumY - 3) - 12 - 6, Graphics.TOP | Graphics.LEFT, 0);
        drawImage(14 + competitors[jumperHeight].colorIndex, stage, (podiumY - 3) - 12 + 1, Graphics.TOP | Graphics.HCENTER, 0);
        drawImage(138, (stage - 12) + 25, podiumY - 3, Graphics.TOP | Graphics.LEFT, 0);
        drawImage(139, (stage - 12) + 25, (podiumY - 3) - 4, Graphics.TOP | Graphics.LEFT, 0);
        drawImage(140, (stage - 12) + 25, (podiumY - 3) - 4 - 6, Graphics.TOP | Graphics.LEFT, 0);
        drawImage(14 + competitors[gaugeShortfall].colorIndex, stage + 25, (podiumY - 3) - 4 + 1, Graphics.TOP | Graphics.HCENTER, 0);
    }

    public static final int easeQuadratic(int time, int unused, int peak, int end)
    {
        int rootFixed = sqrtFixed((peak * peak - peak * end) << 8);
        // For time from 0 to 1000 the result runs from 0 to end; at time=1000 the squared term and the
        // linear term add to exactly end<<8. Only the middle of the curve depends on peak and
        // sqrtFixed, and unused is not read. For example, easeQuadratic(1000, 0, 19, 1) returns 1.
        int pos = (((end - 2 * peak << 8) - 2 * rootFixed) * (time * time / 1000) + (2 * (peak << 8) + 2 * rootFixed) * time) / 1000;
        return pos >> 8;
    }

    public static final void projectDepths(int[] depths, int[] stops)
    {
        updateTrig();
        int camHeight16 = cameraHeight << 4;
        int camZ16 = cameraDepth << 4;
        int relY = -cameraHeight;
        for(int i = 0; i < projectedPointCount; i++)
        {
            int relZ = depths[i] - cameraDepth;
            int rotatedY = (relY * runStartTime + relZ * pitchSine >> 8) + camHeight16;
            int rotatedZ = (-relY * pitchSine + relZ * runStartTime >> 8) + camZ16;
            // Only points ahead of the camera are projected. Others get 0x1000000 (row 256 in
            // 16.16), which lies off the 128-pixel screen. Results fill the even slots only.
            if(rotatedZ - camZ16 >> 6 > 0)
                stops[i * 2] = 0x400000 - (rotatedY - camHeight16 << 10) / (rotatedZ - camZ16 >> 6) * 128;
            else
                stops[i * 2] = 0x1000000;
        }
    }

    // Projects a world point to screen coordinates in 8.8 fixed point.
    public static final void projectPoint(int x, int y, int z)
    {
        updateTrig();
        int camX16 = cameraPositionX << 4;
        int camHeight16 = cameraHeight << 4;
        int camZ16 = cameraDepth << 4;
        int relY  = y - cameraHeight;
        int relZ  = z - cameraDepth;
        int pointX16 = x << 4;
        int rotatedY = camHeight16 + (relY * runStartTime + relZ * pitchSine >> 8);
        int rotatedZ = camZ16 + (-relY * pitchSine + relZ * runStartTime >> 8);
        // Points at or behind the camera get 0x10000, 256 pixels in 8.8, which is off screen.
        if(rotatedZ - camZ16 > 0)
            screenXFixed = 0x4000 + ((pointX16 - camX16) << 8) / (rotatedZ - camZ16) * 128;
        else
            screenXFixed = 0x10000;
        if(rotatedZ - camZ16 > 0)
            screenYFixed = 0x4000 - ((rotatedY - camHeight16) << 8) / (rotatedZ - camZ16) * 128;
        else
            screenYFixed = 0x10000;
        screenPixelX = screenXFixed >> 8;
        screenPixelY = screenYFixed >> 8;
    }

    // Recomputes the cached rotation terms only when the camera has changed.
    public static final void updateTrig()
    {
        // The rotation terms are cached and keyed on four camera fields. projectScreenY and
        // projectScreenX read runStartTime and pitchSine without calling this, so it must run first.
        if(cameraZ == cameraPositionX && cameraAngle == cameraHeight && cachedCameraDepth == cameraDepth && cachedCameraPitch == cameraPitch)
        {
            return;
        } else
        {
            // cameraPitch is an angle in 8.8 degrees; the +360 folds angles down to -360 into 0..359.
            // The low byte blends linearly between adjacent table entries. For example, 3328 is
            // exactly 13 degrees, with fraction 0.
            int degree = ((cameraPitch >> 8) + 360) % 360;
            int fraction = cameraPitch & 0xff;
            runStartTime = (sineTable[(degree + 90) % 360] * (256 - fraction) + sineTable[(degree + 90 + 1) % 360] * fraction) >> 10;
            pitchSine = (sineTable[degree] * (256 - fraction) + sineTable[(degree + 1) % 360] * fraction) >> 10;
            cameraZ = cameraPositionX;
            cameraAngle = cameraHeight;
            cachedCameraDepth = cameraDepth;
            cachedCameraPitch = cameraPitch;
            return;
        }
    }

    public static final int projectScreenY(int y, int z)
    {
        int relY  = y - cameraHeight;
        int relZ  = z - cameraDepth;
        int depth = (-relY * pitchSine + relZ * runStartTime >> 8);
        if(depth > 0)
            return 0x40 - (relY * runStartTime + relZ * pitchSine >> 8) * 128 / depth;
        else
            return 256;
    }

    public static final int projectScreenX(int x, int z)
    {
        int relZ = z - cameraDepth;
        int depth = cameraHeight * pitchSine + relZ * runStartTime >> 8;
        if(depth > 0)
            return (0x4000 + ((x - cameraPositionX) << 12) / depth * 128) >> 8;
        else
            return 256;
    }

    public static final void drawJavelin(int i, int x, int y, int angle, int unused)
    {
        int range = 52;
        if(i == 0)
            range = 104;
        // tipDx equals tailDx and tipDy equals tailDy, so the line passes through (x,y). Each stroke is drawn
        // twice one pixel apart to give it thickness.
        int tipDx  = sineTable[(angle + 90) % 360] * range >> 15;
        int tailDx = sineTable[(angle + 90) % 360] * range >> 15;
        int tipDy = sineTable[(angle + 180) % 360] * range >> 15;
        int tailDy = sineTable[(angle + 180) % 360] * range >> 15;
        graphics.setColor(0xdada6a);
        graphics.drawLine(x + tipDx, y - tipDy, x - tailDx, y + tailDy);
        graphics.drawLine(x + tipDx, y - tipDy + 1, x - tailDx, y + tailDy + 1);
        graphics.setColor(0);
        graphics.drawLine((x + tipDx) - (tipDx >> 2), (y - tipDy) + (tipDy >> 2), x + tipDx, y - tipDy);
        graphics.drawLine((x + tipDx) - (tipDx >> 2), ((y - tipDy) + (tipDy >> 2)) + 1, x + tipDx, (y - tipDy) + 1);
    }

    public static final int sineEase(int from, int to, int time, int total)
    {
        // time from 0 to total maps to 0..90 degrees, so the sine eases the progress passed to
        // interpolate.
        return interpolate(from, to, (sineTable[(time * 90 / total) % 360] * total) >> 14, total);
    }

    public static final void startFlight(int result, boolean unusedFlag)
    {
        // A later round starts its reward sweep from the previous round's value. The first round
        // starts 1000 below result.
        if(previousRoundValue > 0)
            sweepStart = previousRoundValue;
        else
            sweepStart = result - 1000;
        // For example, result=2500 gives cooldown 25.
        cooldown = result / 100;
        roundValue = result;
        previousRoundValue = result;
        roundPhase = 0;
        roundTimer = 0;
        shownValue = 0;
        finishReady = false;
        hasLanded = false;
        bonusStars = -1;
        recordBroken = false;
        finished = false;
    }

    public static final void startLanding(int result)
    {
        startFlight(result, false);
        roundPhase = 1;
    }

    public static final int flightTime(int distance)
    {
        // (10 - degrees past 360) >> 1 units per distance step. With throwAngle at 0x16800 this
        // is distance*5; other modes use distance*30, so cooldown 25 gives 750.
        if(currentEvent == 4)
            return distance * (10 - (throwAngle - 0x16800 >> 8) >> 1);
        return distance * 30;
    }

    public static final void drawGroundShadow(int x, int y)
    {
        // Equals 160 + 2y, clamped to 0..256, so full blend is reached once y is 48 or more. The
        // ellipse always sits at y 96.
        int shade = 256 - (96 - (y * 256) / 128);
        if(shade < 0)
            shade = 0;
        if(shade > 256)
            shade = 256;
        graphics.setColor(blendColor(0x87d500, 0x69a900, shade));
        graphics.fillArc(x - 4, 96, 8, 4, 0, 360);
    }

    public static final void drawHammerFlight()
    {
        graphics.setColor(0);
        int wobbleX = hashSeed(gameTime >> 6) % 200 - 50;
        int wobbleY = hashSeed((gameTime + 1000 >> 6) + 1000) % 200 - 50;
        int time = (roundTimer - hashSeed(baseValue) % 1000);
        if(time < 0)
            time = 0;
        if(time > 2300)
            time = 2300;
        int clampedRank = bonusStars;
        if(clampedRank < 0)
            clampedRank = 0;
        int swing = sineEase(0, clampedRank * 3276, time, 2300);
        int half = swing >> 8;
        int ballY = 64 - half;
        int ballX = 64 + half;
        drawHammerWire(0, ballX, ballY, ((roundTimer * 90 / flightTime(cooldown)) + 45 + 90) % 360 << 8, wobbleX, wobbleY, false);
        drawImage(59, ballX, ballY, Graphics.VCENTER | Graphics.HCENTER, 0);
    }

    public static final void drawHammerAt(int x, int y)
    {
        graphics.setColor(0);
        drawGroundShadow(x, y);
        if(hasLanded)
        {
            int landTime = (roundTimer - (screenState == 14 ? 1500 : 3000)) - 500;
            // The wire starts at 225 degrees and turns 135 degrees per 1000 units of landTime.
            int wireAngle = (225 + landTime * 135 / 1000) % 360;
            int jitterX = interpolate(hashSeed(gameTime >> 6) % 4000 - 2000, 0, landTime, 1000);
            int jitterY = interpolate(hashSeed((gameTime + 1000 >> 7) + 1000) % 4000 - 2000, 0, landTime, 1000);
            drawHammerWire(0, x, y, wireAngle << 8, jitterX, jitterY, false);
        } else
        {
            drawHammerWire(0, x, y, 0xe100, hashSeed(gameTime >> 5) % 400 - 200, hashSeed((gameTime + 1000 >> 6) + 1000) % 400 - 200, false);
        }
        drawImage(59, x, y, Graphics.VCENTER | Graphics.HCENTER, 0);
    }

    public static final void updateFlight()
    {
        roundTimer += frameStep;
        if(roundPhase == 0)
        {
            // The scoring window opens after a delay from hashSeed(baseValue)%1000, and only when
            // cooldown exceeds 50. handleFlightKey reads finished to decide between bonusStars 0 and a
            // scored bonusStars.
            if(roundTimer > hashSeed(baseValue) % 1000 && (cooldown > 50))
                finished = true;
            if(roundTimer > flightTime(cooldown))
            {
                roundPhase = 1;
                roundTimer = 0;
            }
            return;
        }
        if(roundPhase == 1)
        {
            // The settle phase lasts 6000 units, or 3000 when screenState is 14. A new best is
            // recorded only when gameMode is not 3.
            if(roundTimer > (screenState == 14 ? 3000 : 6000))
            {
                roundPhase = 2;
                if(roundValue > bestRecord && gameMode != 3)
                {
                    bestRecord = roundValue;
                    drawMessage(texts[91]);
                    playSound(5, 160, 1);
                    recordBroken = true;
                    roundTimer = 0;
                }
            }
            switch(currentEvent)
            {
            case 4:
                // Counts frames spent 750 units past settling; only the first of them vibrates and
                // confirms.
                if(roundTimer - (screenState == 14 ? 1500 : 3000) < 750)
                    landingFrames = 0;
                else
                {
                    landingFrames++;
                    if(landingFrames == 1)
                    {
                        vibrate(10);
                        hasLanded = true;
                    }
                }
                break;

            case 2:
                if(roundTimer - (screenState == 14 ? 1500 : 3000) < 500)
                    landingFrames = 0;
                else
                {
                    landingFrames++;
                    if(landingFrames == 1)
                        vibrate(200);
                    // Unlike mode 4, hasLanded is set on every frame past 500, while the vibration
                    // still fires once.
                    hasLanded = true;
                }
                break;
            }
        }
    }

    public static final void drawFlight()
    {
        int spanX = 104 * sineTable[((landingAngle >> 8) + 90) % 360] >> 15;
        int spanY = 104 * -sineTable[((landingAngle >> 8) + 180) % 360] >> 15;
        switch(roundPhase)
        {
            case 0:
                switch(currentEvent)
                {
                    case 4:
                        // Sweeps from throwAngle to its mirror about 0x16800. With throwAngle
                        // at 0x15e00 the sweep ends at 0x17200.
                        int swingAngle = throwAngle + roundTimer * ((0x16800 + (0x16800 - throwAngle)) - throwAngle) / flightTime(cooldown);
                        drawFlightSky(
                                ((roundTimer * 3) * (throwAngle - 69120 >> 2)) >> 14,
                                -((sineTable[(swingAngle >> 8) - 90] - sineTable[(throwAngle >> 8) - 90]) * 128) >> 5,
                                (swingAngle >> 8) + 90
                        );

                        if(roundTimer < flightTime(cooldown))
                            drawJavelinFlight(swingAngle >> 8);
                        drawStatusIcons();
                        break;

                    case 2:
                        drawFlightSky(
                                roundTimer / 3,
                                (sineTable[(roundTimer * 90 / flightTime(cooldown) + 45) % 360] * 128) >> 6,
                                roundTimer * 90 / flightTime(cooldown) + 45
                        );
                        drawHammerFlight();
                        drawStatusIcons();
                        break;
                }

                drawEnergyBar(interpolate(0, roundValue - 2000, roundTimer, flightTime(cooldown)), 0, true);
                break;

            case 1:
                int clampedTime = roundTimer;
                if(clampedTime > (screenState == 14 ? 1500 : 3000))
                    clampedTime = screenState == 14 ? 1500 : 3000;
                shownValue = sineEase(sweepStart, roundValue, clampedTime,
                        screenState == 14 ? 1500 : 3000);
                int overTime = roundTimer - (screenState == 14 ? 1500 : 3000);
                if(overTime < 0)
                    overTime = 0;
                if(currentEvent == 4)
                    shownValue -= ((32 - (spanX >> 3)) * 500) / 192;

                drawProgressBar(shownValue);
                switch(currentEvent)
                {
                    case 4:
                        if(roundTimer >= (screenState == 14 ? 1500 : 3000))
                        {
                            int xOffsetGauge = 96 - spanX;
                            int yOffsetGauge = 96 - spanY;
                            if(roundTimer - (screenState == 14 ? 1500 : 3000) < 750)
                            {
                                // Shrinks from 128 to 0 over 750 units, sliding the gauge into its
                                // resting place.
                                int scale = 128 - (roundTimer - (screenState == 14 ? 1500 : 3000)) * 128 / 750;
                                xOffsetGauge -= (scale * sineTable[((landingAngle >> 8) + 90) % 360]) >> 12;
                                yOffsetGauge -= (scale * -sineTable[((landingAngle >> 8) + 180) % 360]) >> 12;
                            }
                            drawJavelinShadow(xOffsetGauge, spanX);
                            if(roundTimer - (screenState == 14 ? 1500 : 3000) < 750)
                                drawLandedJavelin(xOffsetGauge, yOffsetGauge, landingAngle >> 8, 0);
                            else
                            {
                                // 680 fades to 0 over the 600 units after the gauge settles.
                                int flash = (0x2a8) - ((roundTimer - (screenState == 14 ? 1500 : 3000)) - 750) * (0x2a8) / 600;
                                if(flash < 0)
                                    flash = 0;
                                drawLandedJavelin(xOffsetGauge, yOffsetGauge, landingAngle >> 8, flash);
                                int frame = 0;
                                if(gameMode == 1)
                                    frame++;
                                drawImage(frame + 50, 96, 96, Graphics.VCENTER | Graphics.HCENTER, 0);
                            }
                        }
                        break;
                    case 2:
                        if(overTime < 500)
                            drawHammerAt(interpolate(-9, 64, overTime, 500),
                                    96 - interpolate(256, 0, overTime, 500));
                        else
                            drawHammerAt(interpolate(64, 137, overTime - 500, 1000),
                                    96 - (sineTable[(overTime - 500) * 180 / 1000 % 360] * 32 >> 14));
                        if(overTime > 500)
                            drawImage(66, 64, 96, Graphics.VCENTER | Graphics.LEFT, 0);
                        break;
                }
                // The bar fills over the settle time plus the extra phase of each mode: 500 for
                // mode 2 and 750 for mode 4.
                int settleTime = screenState == 14 ? 1500 : 3000;
                if(currentEvent == 2)
                    settleTime += 500;
                if(currentEvent == 4)
                    settleTime += 750;
                int settleClamped = roundTimer;
                if(settleClamped > settleTime)
                    settleClamped = settleTime;
                drawEnergyBar(interpolate(roundValue - 2000, roundValue, settleClamped, settleTime), 0, true);
                break;

            case 2:
                drawProgressBar(shownValue);

                switch(currentEvent)
                {
                    case 4:
                        drawJavelinShadow(96 - spanX, spanX);
                        drawLandedJavelin(96 - spanX, 96 - spanY, landingAngle >> 8, 0);
                        int frame = 0;
                        if(gameMode == 1)
                            frame++;
                        drawImage(frame + 50, 96, 96, Graphics.VCENTER | Graphics.HCENTER, 0);
                        break;

                    case 2:
                        drawImage(66, 64, 96, Graphics.VCENTER | Graphics.LEFT, 0);
                        break;
                }
                // roundTimer is reset to 0 only when a new best was recorded. After a record the
                // menu waits 2000 time units; otherwise it opens at once.
                if(recordBroken && roundTimer > 2000 || !recordBroken)
                    finishReady = true;
                break;
        }
        if(recordBroken)
            drawSelectionBox();
    }

    public static final void handleFlightKey(int key)
    {
        if(roundPhase == 0 && bonusStars < 0 && !finished)
        {
            bonusStars = 0;
            return;
        }
        if(roundPhase == 0 && bonusStars < 0 && finished)
        {
            // roundTimer exceeds the delay whenever finished is set, so rankValue is at most 1200 here.
            int rankValue = (900 - (roundTimer - hashSeed(baseValue) % 1000)) + 300;
            if(rankValue < 0)
                rankValue = 0;
            // Scores by how soon after the window opened the press came. At the opening rankValue 1200
            // gives 8, clamped to 5; 900 gives exactly 5; 600 gives 2; below about 403 the
            // result is 0.
            bonusStars = rankValue * rankValue * 5 / 810000;
            if(bonusStars < 0)
                bonusStars = 0;
            if(bonusStars > 5)
                bonusStars = 5;
            if(bonusStars > 0)
                if(bonusStars == 5)
                    vibrate(800);
                else
                    vibrate(200);
            if(currentEvent == 4)
            {
                // Mode 4 credits the star bonus (50 per bonusStars) without carrying it into cooldown and previousRoundValue.
                // Other modes feed it into the next round's base.
                thirdPlaceLayer  += 50 * bonusStars;
                roundValue  += 50 * bonusStars;
            } else
            {
                roundValue  += 50 * bonusStars;
                cooldown = roundValue / 100;
                previousRoundValue = roundValue;
            }
            return;
        }
        // Any other press skips ahead. In phase 0 roundTimer is set to the run-up length, and
        // updateFlight moves to phase 1 on the next frame, once frameStep pushes it past.
        if(roundPhase == 0)
            roundTimer = flightTime(cooldown);
        if(roundPhase == 1)
        {
            roundTimer = screenState == 14 ? 3000 : 6000;
            shownValue = roundValue;
            // Setting landingFrames to 1 means updateFlight's next increment makes it 2, so the
            // landingFrames==1 vibration is skipped; hasLanded is set directly where needed.
            landingFrames = 1;
            if(currentEvent == 4)
            {
                int spanX = (104 * (sineTable[((landingAngle >> 8) + 90) % 360])) >> 15;
                hasLanded = true;
                shownValue -= ((32 - (spanX >> 3)) * 500) / 192;
            }
        }
    }



	public static final void drawJavelinFlight(int angle) {
		int time = (cameraHeight - hashSeed(runStartTime) % 1000);
		if (time < 0) time = 0;
		// The progress is kept within 0..2300, the same span passed to sineEase; a
		// negative bonusStars counts as 0.
		if (time > 2300) time = 2300;
		int rise = (bonusStars < 0 ? 0 : bonusStars) * 3276;
		rise = sineEase(0, rise, time, 2300) >> 8;
		drawSegment(0, 64 + rise, 64 - rise, angle, 360);
	}

	public static final void drawLandedJavelin(int x, int y, int angle, int flash) {
		drawSegment(0, x, y, angle, flash);
	}

	public static final void drawJavelinShadow(int x, int length) {
		// Three one-pixel rows, each 2 × half wide, start 4, 3 and 2 halves left of the right end.
		// Example: length 10 starts rows at x - 17, x - 12 and x - 7.
		int halfLength = length >> 1;
		graphics.setColor(6067200);
		if (gameMode == 1) {
			graphics.setColor(6924544);
		}
		graphics.fillRect(x + length - (halfLength << 2) - 7, 94, halfLength << 1, 1);
		graphics.fillRect(x + length - halfLength * 3 - 7, 95, halfLength << 1, 1);
		graphics.fillRect(x + length - (halfLength << 1) - 7, 96, halfLength << 1, 1);
	}

	public static final void drawFlightSky(int scrollX, int height, int direction) {
		int blendStep = (height >> 8) + 64;
		int toColor = 0;
		int fromColor = 0;
		int blendAmount = 0;
		// Below 256 the first colour pair blends by blendStep; after that the second pair blends,
		// with the factor capped at 256.
		if (blendStep < 256) {
			fromColor = (shownTable == 4 && gameMode == 1 ? 4849777 : 3257599);
			toColor = (shownTable == 4 && gameMode == 1 ? 2098074 : 1156335);
			blendAmount = blendStep;
		} else {
			fromColor = (shownTable == 4 && gameMode == 1 ? 2098074 : 1156335);
			toColor = (shownTable == 4 && gameMode == 1 ? 1580 : 1328);
			blendAmount = blendStep - 256;
			if (blendAmount > 256) blendAmount = 256;
		}
		int color = blendColor(fromColor, toColor, blendAmount);
		graphics.setColor(color);
		graphics.fillRect(0, 0, 128, 128);
		int streakX = sineTable[(direction + 180) % 360] * 16 >> 14;
		int streakY = sineTable[(direction + 90) % 360] * 16 >> 14;
		// Rain is drawn only when the streak offset exceeds 4 px in combined x and y.
		if (absoluteValue(streakX) + absoluteValue(streakY) > 4) {
			if (shownTable == 4 && gameMode == 1) { graphics.setColor(5609919); }
			else { graphics.setColor(9820671); }
			for (int streak = 0; streak < 10; ++streak)
			{
				// The +360 before the second modulo keeps the offset in 0..359 even for negative
				// inputs.
				int streakLeft = ((-scrollX % 360 + 360) % 360 + hashSeed(streak)) % 168 - 20;
				int streakTop = (((height >> 7) % 360 + 360) % 360 + hashSeed(streak + 10)) % 168 - 20;
				graphics.drawLine(streakLeft, streakTop, streakLeft - streakX, streakTop - streakY);
			}
		}
	}

	public static final void drawMarkerLines(int x, int topColor, int bottomColor) {
		graphics.setColor(topColor);
		graphics.drawLine(x, 48, x + 16, 64);
		graphics.setColor(bottomColor);
		graphics.drawLine(x + 16, 64, x + 128, 176);
	}

	public static final int valueToX(int value, int origin, boolean nearestMark) {
		if (nearestMark) {
			// Mirrors the value within the current 500-unit page. Example: origin 1250 and
			// mapped 0 give 1500, so x = 250 × 192 / 500 + 16 = 112; mapped 500 gives 1000 and x =
			// -80.
			value = origin - origin % 500 - value + 500;
		}
		// 500 units span 192 pixels, shifted right by 16.
		return (value - origin) * 192 / 500 + 16;
	}

	public static final void drawScoreboard(int origin) {
		graphics.setColor(11875640);
		graphics.fillRect(0, 0, 128, 32);
		graphics.setColor(8421504);
		graphics.fillRect(0, 0, 128, 16);
		graphics.setColor(6924544);
		if (shownTable == 4 && gameMode == 1) { graphics.setColor(5224239); }
		graphics.fillRect(0, 32, 128, 32);
		graphics.setColor(8901888);
		if (shownTable == 4 && gameMode == 1) { graphics.setColor(7395152); }
		graphics.fillRect(0, 64, 128, 65);
		graphics.setColor(13028054);
		graphics.fillRect(0, 20, 128, 1);
		graphics.fillRect(0, 28, 128, 1);
		drawButton(valueToX(0, origin, true), 24, true);
		drawButton(valueToX(500, origin, true), 24, true);
		int markX = valueToX(0, origin, true) - 1;
		drawMarkerLines(markX, 13028054, 16777215);
		drawMarkerLines(markX + 1, 13028054, 16777215);
		drawMarkerLines(markX + 2, 13028054, 16777215);
		markX = valueToX(500, origin, true) - 1;
		drawMarkerLines(markX, 13028054, 16777215);
		drawMarkerLines(markX + 1, 13028054, 16777215);
		drawMarkerLines(markX + 2, 13028054, 16777215);
		// Signs mark every 500. Example: origin 2340 gives 23 hundreds, remainder 3, so
		// the next sign reads 2 and 5 and the previous one reads 2 and 0.
		int metres = origin / 100;
		int metresPastMark = metres % 5;
		if (metres < 96) {
			int signTens = (metres - metresPastMark + 5) / 10;
			int signUnits = (metres - metresPastMark + 5) % 10;
			int signX = valueToX(0, origin, true);
			// two distance signs: the next mark first, then the previous one
			for (int sign = 0; sign < 2; sign++)
			{
				drawImage(89, signX, 47, Graphics.BOTTOM | Graphics.HCENTER, 0);
				drawImage(90 + signTens, signX, 37, Graphics.BOTTOM | Graphics.RIGHT, 0);
				drawImage(90 + signUnits, signX, 37, Graphics.BOTTOM | Graphics.LEFT, 0);
				signTens = (metres - metresPastMark) / 10;
				signUnits = (metres - metresPastMark) % 10;
				signX = valueToX(500, origin, true);
			}
		}
		int flagCount = currentCompetitor;
		// With attemptCount > 0 all six are drawn, so competitors and queuedScores need at least six
		// entries.
		if (attemptCount > 0) { flagCount = 6; }
		else if (hasLanded) { flagCount = currentCompetitor + 1; }
		for (int j = 0; j < flagCount; j++)
		{
			int result = competitors[j].score;
			// Results are raised to at least queuedScores[j] for competitors up to the current one
			// while players are still jumping, and afterwards only for those already done (or the
			// current one while hasLanded).
			if (j <= currentCompetitor && currentCompetitor < playerCount || (j < currentCompetitor || j == currentCompetitor && hasLanded) && currentCompetitor >= playerCount)
			{
				if (result < queuedScores[j]) { result = queuedScores[j]; }
			}
			if (gameMode != 3 || screenState != 4)
			{
				int flagX = valueToX(result, origin, false);
				graphics.setColor(16777215);
				// The pole grows 3 px per index so the flags do not overlap.
				graphics.drawLine(flagX, 48, flagX, 48 - (12 + j * 3));
				drawImage(14 + competitors[j].colorIndex, flagX + 1, 48 - (12 + j * 3), Graphics.TOP | Graphics.LEFT, 0);
				drawMarkerLines(flagX, 8901888, 12839552);
			}
		}
		drawMarkerLines(valueToX(rightSoftKeyLabel, origin, false), 11875640, 15352643);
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
		// No icons are drawn until cameraPositionX passes 50.
		if (cameraPositionX <= 50) {
			return;
		}
		if (bonusStars >= 0) {
			drawImage(123, 0, 128, Graphics.BOTTOM | Graphics.LEFT, 0);
			drawTooltip();
			for (int i = 0; i < 5; i++) {
				if (i < bonusStars) {
					// Jitter grows with the pip index, at least 1 px. Example: i = 4 gives 6, so
					// shake lies in -6..5.
					int jitter = i * 8 / 5;
					if (jitter < 1) jitter = 1;
					int shake = nextPositiveRandom() % (jitter * 2) - jitter;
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

	public static final int hammerPointsFor(int result) {
		int points;
		if (result < 8200)
		{
			// Piecewise scale: 4000..8200 maps to 0..200, and above 8200 each 474 adds 50.
			// Example: 6100 gives 100 and 8674 gives 250; inputs below 4000 go negative.
			points = (result - 4000) * 200 / (8200 - 4000);
		}
		else
		{
			points = 200 + (result - 8200) * 50 / 474;
		}
		return points;
	}

	public static final int hammerResultFor(int points) {
		// Inverse of hammerPointsFor plus jitter within one step, so the value maps back to the same
		// points. Example: points 100 gives 6100..6120.
		if (points >= 200) { return ((points - 200) * 474 + nextPositiveRandom() % 474) / 50 + 8200; }
		return (points * (8200 - 4000) + nextPositiveRandom() % (8200 - 4000)) / 200 + 4000;
	}

	/**
	 * Draws eight linked segments (segment = 0..7), each 6 px long or 4 px when shortSegments is set, bending by
	 * a growing step; only the last one gets the arrowhead.
	 */
	public static final void drawHammerWire(int segment, int startX, int startY, int direction, int bend, int bendStep, boolean shortSegments) {
		graphics.setColor(0);
		int segmentLength = 6;
		if (shortSegments) {
			segmentLength = 4;
		}
		int endX = sineTable[((direction >> 8) + 90) % 360] * segmentLength >> 14;
		int endY = sineTable[(direction >> 8) % 360] * segmentLength >> 14;
		graphics.drawLine(startX, startY, startX + endX, startY + endY);
		if (segment <= 6)
		{
			bend += bendStep;
			// Angles here are in 1/256 degree, so 92160 is 360 × 256; adding 92160 before the
			// second modulo keeps a negative sum in 0..92159.
			direction = ((direction + bend) % 92160 + 92160) % 92160;
			drawHammerWire(segment + 1, startX + endX, startY + endY, direction, bend, bendStep, shortSegments);
			return;
		}
		int handleX = sineTable[((direction >> 8) + 135) % 360] * 6 >> 14;
		int handleY = sineTable[((direction >> 8) + 45) % 360] * 6 >> 14;
		int [] handleXs = new int[2];
		int [] handleYs = new int[2];
		handleXs[0] = handleX;
		handleYs[0] = handleY;
		handleX = sineTable[((direction >> 8) + 45) % 360] * 6 >> 14;
		handleY = sineTable[((direction >> 8) + 315) % 360] * 6 >> 14;
		handleXs[1] = handleX;
		handleYs[1] = handleY;
		graphics.drawLine(startX + endX, startY + endY, startX + endX + handleXs[0], startY + endY + handleYs[0]);
		graphics.drawLine(startX + endX, startY + endY, startX + endX + handleXs[1], startY + endY + handleYs[1]);
		graphics.drawLine(startX + endX + handleXs[0], startY + endY + handleYs[0], startX + endX + handleXs[1], startY + endY + handleYs[1]);
		if (shortSegments) return;
		graphics.drawLine(startX + endX + handleXs[0] + 1, startY + endY + handleYs[0], startX + endX + handleXs[1] + 1, startY + endY + handleYs[1]);
		graphics.drawLine(startX + endX + handleXs[0], startY + endY + handleYs[0] + 1, startX + endX + handleXs[1], startY + endY + handleYs[1] + 1);
	}

	public static final void loadHammer()
	{
		loadImageGroup(4);
		horizonPoints = loadInts(0, 0, 20, null);
		turnScores = new int[5];
	}

	public static final void unloadHammer()
	{
		freeImageGroup(4);
		turnScores = null;
		horizonPoints = null;
	}

	/**
	 * turnScores must already be allocated by loadHammer; after unloadHammer it is null and
	 * this throws.
	 */
	public static final void resetHammer(boolean fullReset) {
		if (fullReset) {
			snapTo(0, true);
		}
		phase = 1;
		phaseTime = 0;
		javelinTimer = sineTable[210] * 1800 / 65536 + 900;
		activeLane = sineTable[135] * 2400 / 65536 / 2;
		stateTimer = 0;
		runwayPosition = 0;
		throwAngle = -1;
		leanVelocity = -1;
		athleteHeight = -1;
		landingAngle = 0;
		podiumY = 50000;
		cameraX = 0;
		elapsedTime = 34;
		for (int i = 0; i < 5; i++)
		{
			// -1 marks a slot as not yet hit, which handleHammerKey checks.
			turnScores[i] = -1;
		}
	}

	public static final int slotToAngle(int slot) {
		return slot * 390 + 360;
	}

	public static final int headingToTilt(int heading) {
		return 180 - heading * 30 / 380;
	}

	public static final void updateTurn() {
		phaseTime = absoluteValue(activeLane) >> 1;
		if (phaseTime > 480) phaseTime = 480;
		accumulator = slotToAngle(runwayPosition);
		leanRate = headingToTilt(javelinTimer >> 2);
	}

	public static final void updateHammer()
	{
		if (screenState == 14)
		{
			if (exitToMenu)
			{
				// the remaining competitors get their results up front
				for (int competitor = playerCount; competitor < 6; competitor++)
				{
					// Competitors from playerCount to 5 get a result from their skill plus 0..19
					// steps of jitter.
					int result = hammerResultFor(competitors[competitor].skill + (nextPositiveRandom() % 20));
					currentCompetitor = competitor;
					targetResults[competitor] = result;
					queueScore(result, hammerPointsFor(result));
				}
				currentCompetitor = playerCount;
				advance(targetResults[currentCompetitor]);
				exitToMenu = false;
			}
			checkFinish();
			if (finishReady)
			{
				stage = cameraPitch;
				resultText = formatNumber(stage, false);
				queueScore(stage, hammerPointsFor(stage));
				// Returns before advance, so targetResults is never read at index 6.
				if (++currentCompetitor == 6) { changeScreen(13); return; }
				advance(targetResults[currentCompetitor]);
			}
			return;
		}
		// Advances by activeLane per 256 time units. Example: frameStep 40 and activeLane 512
		// add 80.
		if (phase == 2 || phase == 3) { javelinTimer += (frameStep * activeLane) >> 8; }
		updateHammerCamera();
		switch (phase)
		{
			case 1:
				if (stateTimer > 2000) {
					stateTimer = 0;
					phase = 2;
					return;
				}
				phaseTime = (sineTable[stateTimer * 135 / 2000 % 360] * 2400) / 65536;
				// Blends linearly from the sine value toward 173 as stateTimer reaches 2000.
				phaseTime = (phaseTime * (2000 - stateTimer) + 173 * stateTimer) / 2000;
				javelinTimer = sineTable[(stateTimer * 180 / 2000 + 170) % 360] * 1800 / 65536 + 900;
				updateTurn();
				break;
			case 2:
				// Slot index from the heading. Example: a heading of 1000 gives (1000 - 180) / 380
				// = 2.
				runwayPosition = ((javelinTimer >> 2) - 180) / 380;
				if (runwayPosition >= 5) {
					// Past the last slot, phase 4 is taken when slot 4 was never hit (-1) or
					// scored 360 or more away.
					if (turnScores[4] <= 0) {
						phase = 4;
						stateTimer = 0;
						// Phase 4 starts at thirdPlaceLayer; on screen 4 it ends 2000 units later.
						thirdPlaceLayer = stateTimer;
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
				if (screenState == 4 && stateTimer > thirdPlaceLayer + 2000) { changeScreen(5); }
				break;
			case 5:
				checkFinish();
				if (finishReady)
				{
					stage = cameraPitch;
					resultText = formatNumber(stage, false);
					queueScore(stage, hammerPointsFor(stage));
					changeScreen(5);
				}
				break;
		}
		if (phase == 2) {
			elapsedTime = 34;
		} else {
			elapsedTime = 34;
		}
	}

	public static final void paintHammer() {
		if (screenState == 14) {
			drawFinishBanner();
			graphics.setColor(16777215);
			drawText(1024, competitors[currentCompetitor].name, 64, 64, Graphics.BOTTOM | Graphics.HCENTER);
			return;
		}
		if (screenState == 3) { updateHammerCamera(); }
		switch (phase)
		{
			case 1:
			case 2:
				drawHammerBackground(elapsedTime);
				drawHammerThrower((javelinTimer >> 2) + 180);
				if (screenState != 3) { drawTurnMarkers(); }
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
				drawHammerBackground(elapsedTime);
				drawHammerThrower((javelinTimer >> 2) + 180);
				drawTurnMarkers();
				drawEnergyBar(0, 0, true);
				break;
			case 4:
				drawHammerBackground(elapsedTime);
				drawHammerThrower((javelinTimer >> 2) + 180);
				if (screenState == 4) { drawSelectionBox(); }
				break;
			case 5:
				drawFinishBanner();
				break;
		}
	}

	public static final void handleHammerKey(int key) {
		switch (phase)
		{
			case 2:
				// The -1 check lets each of the five slots be hit only once, and runwayPosition < 5
				// keeps the index inside turnScores.
				if (keyMatches(key, 196627) && runwayPosition < 5 && turnScores[runwayPosition] == -1) {
					athleteHeight = runwayPosition;
					throwAngle = javelinTimer >> 2;
					leanVelocity = leanRate;
					// Score is 360 minus the gap between target angle and heading. Example: target
					// 1140 and heading 1100 give 320, which adds 106 to activeLane.
					int turnScore = 360 - absoluteValue(accumulator - throwAngle);
					turnScores[runwayPosition] = turnScore;
					activeLane += turnScore * 60 / 180;
					landingAngle += ratingBand(turnScore) == 4 ? 1 : 0;
					int soundStep = activeLane >> 7;
					// Caps the sound index at 10 + 7.
					if (soundStep > 7) soundStep = 7;
					playSound(10 + soundStep, 128, 1);
					if (ratingBand(turnScores[runwayPosition]) < 3) {
						if (ratingBand(turnScores[runwayPosition]) == 0) { vibrate(800); }
						else { vibrate(200); }
					}
				}
				break;
			case 5:
				handleFinishKey(key);
				break;
		}
	}

	public static final void updateHammerCamera() {
		if (screenState == 3) {
			// On screen 3 the camera eases into place over 3500 units, and the timer is clamped so
			// it then holds.
			int safeTime = stateTimer > 3500 ? 3500 : stateTimer;
			pitchSine = 1844 - (javelinTimer >> 4) + (sineTable[interpolate(180, 0, safeTime, 3500)] * 922 >> 13);
			cameraZ = interpolate(2766, -1596 + (javelinTimer >> 5), safeTime, 3500);
			cameraAngle = 97792 - (javelinTimer >> 2) + interpolate(2880, 0, safeTime, 3500);
		} else {
			pitchSine = 1844 - (javelinTimer >> 4);
			cameraZ = -1596 + (javelinTimer >> 5);
			cameraAngle = 97792 - (javelinTimer >> 2);
		}
	}

	public static final int randomSigned(int seed, int min, int max)
	{
		// max must exceed min, or the modulo divides by zero; an even seed gives a negative
		// result.
		int value = (hashSeed(seed) % (max - min)) + min;
		if ((seed & 1) == 0) {
			return -value;
		}
		return value;
	}

	public static final void drawHammerBackground(int unused) {
		int depth = 1584;
		// Each projectPoint overwrites cachedCameraPitch, so every projected row must be read right after
		// its own call.
		projectPoint(0, 0, depth);
		int circleTop = cachedCameraPitch >> 8;
		depth = 22128;
		projectPoint(0, 0, depth);
		int horizonRow = cachedCameraPitch >> 8;
		depth = 434;
		projectPoint(0, 0, depth);
		int circleRow = cachedCameraPitch >> 8;
		depth = 913;
		projectPoint(0, 0, depth);
		int skyHeight = horizonRow;
		graphics.setColor(7852031);
		graphics.fillRect(0, 0, 128, skyHeight);
		graphics.setColor(8901888);
		graphics.fillRect(0, horizonRow, 128, circleTop - horizonRow);
		graphics.setColor(8421504);
		graphics.fillRect(0, circleTop, 128, 128 - circleTop);
		if (runwayPosition >= 5 && landingAngle > 2 && phase == 3) {
			drawColumns(0, skyHeight, skillLevel + 1, true);
		} else {
			drawColumns(0, skyHeight, skillLevel + 1, false);
		}
		for (int i = 0; i < 3; ++i) {
			if (phase == 2 && runwayPosition >= 5 || phase == 3) {
				podiumY += frameStep * 6;
				if (podiumY > 50000) podiumY = 50000;
			} else if (screenState == 3 && stateTimer > 3500 || screenState != 3 && phase == 1 || phase == 2) {
				podiumY -= frameStep;
				// podiumY stays within 16383..50000; the star spread is scaled by podiumY / 32768.
				if (podiumY < 16383) podiumY = 16383;
			}
			int starSeed = i + runStartTime;
			int starMin = 2000;
			int starMax = 7000;
			int x = randomSigned(starSeed, starMin, starMax) * podiumY >> 15;
			int y = 0;
			int z = (hashSeed(i + 532) & 3) + 10000;
			projectPoint(x, y, z);
			drawImage(119, cachedCameraDepth >> 8, cachedCameraPitch >> 8, Graphics.BOTTOM | Graphics.HCENTER, 0);
		}
		int circleImage = 60;
		int circleY = circleRow;
		drawImage(circleImage, 64, circleY, Graphics.BOTTOM | Graphics.RIGHT, 0);
		drawImage(circleImage, 64, circleY, Graphics.BOTTOM | Graphics.LEFT, 4);
		drawImage(circleImage, 64, circleY, Graphics.TOP | Graphics.RIGHT, 5);
		drawImage(circleImage, 64, circleY, Graphics.TOP | Graphics.LEFT, 2);
	}

	public static final void drawHammerThrower(int heading) {
		int depth = 434;
		projectPoint(0, 0, depth);
		int horizonY = cachedCameraPitch >> 8;
		// Nothing is drawn while cameraZ is below the horizon row.
		if (cameraZ > horizonY) { return; }
		int handOffset = 0;
		int throwerFrame;
		int ballX;
		int ballY;
		if (screenState == 3) {
			throwerFrame = 59;
			placeHammerBall(0, 0);
			ballX = figureSprite;
			ballY = smoothedSpeed;
			handOffset = 7;
		} else if (phase == 3) {
			throwerFrame = 4 + (heading - 1800) / 4 / 60;
			if (throwerFrame > 4) { throwerFrame = 4; }
			ballX = interpolate(figureSprite, 64, stateTimer, 500);
			ballY = interpolate(smoothedSpeed, -128, stateTimer, 500);
		} else {
			placeHammerBall(heading, phaseTime);
			ballX = figureSprite;
			ballY = smoothedSpeed;
			// Maps the rotation into four 90-degree sectors (0..3) that index horizonPoints.
			// Example: rotation 180 gives 450 % 360 = 90, so index 1.
			throwerFrame = (absoluteValue(heading) + 270) % 360 * 4 / 8 / 45 % 4;
			handOffset = horizonPoints[throwerFrame];
		}
		int swingOffset = jumperHeight * 128 >> 14;
		int throwerY = horizonY + 0;
		int throwerX = 64 - swingOffset - 13;
		int fallX = 0;
		int fallY = 0;
		if (screenState == 3) {
			throwerX = 57;
			throwerY = horizonY + 4;
		} else if (phase == 4) {
			if (activeLane < 600) {
				javelinTimer += 600 * frameStep >> 8;
			} else {
				javelinTimer += activeLane * frameStep >> 8;
			}
			// The fall-away animation runs for 3000 units, and its first 1000 also move the line
			// end and the tip off screen.
			int stepTime = screenState == 4 ? stateTimer - thirdPlaceLayer : 2000 + stateTimer;
			if (stepTime > 3000) { stepTime = 3000; }
			throwerX = interpolate(throwerX, throwerX - 256, stepTime, 3000);
			throwerY = interpolate(throwerY, throwerY + 128, stepTime, 3000);
			ballY = interpolate(ballY, ballY + 256, stepTime, 3000);
			ballX = interpolate(ballX, ballX - 256, stepTime > 1000 ? 1000 : stepTime, 1000);
			fallX = interpolate(0, -128, stepTime > 1000 ? 1000 : stepTime, 1000);
			fallY = interpolate(0, -256, stepTime > 1000 ? 1000 : stepTime, 1000);
		}
		// When flipped, the line and tip are drawn before the thrower so they lie behind it;
		// otherwise after it.
		if (recordBroken && phase != 3) {
			drawImage(59, fallX + ballX, fallY + ballY, Graphics.VCENTER | Graphics.HCENTER, 0);
			graphics.setColor(0);
			graphics.drawLine(fallX + throwerX + handOffset, fallY + throwerY - 21, fallX + ballX, fallY + ballY);
		}
		if (phase == 3) {
			drawImage(59, fallX + ballX, fallY + ballY, Graphics.VCENTER | Graphics.HCENTER, 0);
			graphics.setColor(0);
			int bend = hashSeed(gameTime >> 5) % 500 - 250;
			int bendStep = hashSeed((gameTime + 1000 >> 5) + 100) % 500 - 250;
			drawHammerWire(0, fallX + ballX, fallY + ballY, 90 + hashSeed(gameTime + 2341 >> 4) % 10 << 8, bend, bendStep, true);
		}
		if (screenState == 3) {
			drawImage(121, throwerX + 7 - 10, throwerY - 2, Graphics.VCENTER | Graphics.LEFT, 0);
		} else {
			drawImage(121, throwerX + 13 - 10, throwerY, Graphics.VCENTER | Graphics.LEFT, 0);
		}
		drawImage(61 + throwerFrame, throwerX, throwerY, Graphics.BOTTOM | Graphics.LEFT, 0);
		if (!recordBroken && phase != 3) {
			graphics.setColor(0);
			graphics.drawLine(fallX + throwerX + handOffset, fallY + throwerY - 21, fallX + ballX, fallY + ballY);
			drawImage(59, fallX + ballX, fallY + ballY, Graphics.VCENTER | Graphics.HCENTER, 0);
		}
	}

    public static final void placeHammerBall(int angle, int radius)
    {
        // Negative depth clamps to index 0; a positive product of the two sines pushes jumpSpeed
        // above 434 and sets recordBroken.
        int i = radius * 128 / 200;
        if(i < 0)
            i = 0;
        short scale = sineTable[i * 90 / 231 % 360];
        jumperHeight = (sineTable[(absoluteValue(angle) + 90) % 360] >> 9) * scale * 45 >> 15;
        jumpSpeed = (sineTable[absoluteValue(angle) % 360] >> 9) * scale * 45 >> 15;
        jumpSpeed += 434;
        if(jumpSpeed > 434)
            recordBroken = true;
        else
            recordBroken = false;
        projectPoint(jumperHeight, radius, jumpSpeed);
        figureSprite = screenYFixed;
        smoothedSpeed = screenPixelX;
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

    public static final void drawTurnMarkers()
    {
        // Stays 1 only if all five entries rate band 4; then gaugeShortfall ends at 14 or more.
        int allPerfect = 1;
        for(int slot = 0; slot < 5; slot++)
            if(ratingBand(turnScores[slot]) < 4)
                allPerfect = 0;

        for(int turn = 0; turn < 5; turn++)
        {
            // Adding 360 keeps the index non-negative for angles down to -360, since Java's %
            // keeps the dividend's sign.
            int markerAngle = slotToAngle(5 - turn) + 360;
            // Index + 90 gives the cosine, placing the tile on a radius-64 circle around (64, 88);
            // >> 15 removes the table's fixed-point scale.
            int markerX = (sineTable[(markerAngle + 90) % 360] * 64 >> 15) + 64;
            int markerY = (sineTable[markerAngle % 360] * 64 >> 15) + 88;
            drawImage(106, markerX, markerY, Graphics.VCENTER | Graphics.HCENTER, 0);
            // Blinks every 512 stateTimer units during the first 2000 of phase 1.
            if(currentEvent == 1 && stateTimer < 2000 && (stateTimer >> 9 & 1) == 0)
                drawImage(128, markerX, markerY, Graphics.VCENTER | Graphics.HCENTER, 0);
            if(turn < runwayPosition || turnScores[turn] >= 0)
            {
                int scoreX = (sineTable[(markerAngle + 90) % 360] * 64 >> 15) + 64;
                int scoreY = (sineTable[markerAngle % 360] * 64 >> 15) + 88;
                drawImage(107 + ratingBand(turnScores[turn]), scoreX, scoreY, Graphics.VCENTER | Graphics.HCENTER, 0);
                if(ratingBand(turnScores[turn]) == 4 && allPerfect == 0)
                {
                    if(turn == runwayPosition && gaugeShortfall != turn)
                        gaugeShortfall = turn;
                } else
                if(allPerfect != 0 && gaugeShortfall < 10 + turn)
                    gaugeShortfall = 10 + turn;
            }
        }

        if(runwayPosition < 5)
        {
            int pointerX = (sineTable[(leanRate + 360 + 90) % 360] * 64 >> 15) + 64;
            int pointerY = (sineTable[(leanRate + 360) % 360] * 64 >> 15) + 88;
            drawImage(105, pointerX, pointerY, Graphics.VCENTER | Graphics.HCENTER, 0);
        }
    }

    public static final void sumTurnScores()
    {
        int sum = 0;
        for(int turn = 0; turn < 5; turn++)
            sum += turnScores[turn] * (turn + 1);

        // Weighted sum scaled by 101/64. Example: all entries 1 gives 15 → 23 → 123.
        stage = (sum * 101 >> 6) + 100;
    }

    public static final void loadJavelin()
    {
        loadImageGroup(3);
        allocPressHistory();
        if(gameMode == 1)
        {
            // Same colour swap that drawJavelinBackground applies to the ground in mode 1.
            replaceValueAtOdd(gradientStops, 15352643, 16732754);
            replaceValueAtOdd(gradientStops, 11875640, 14229825);
        }
    }

    public static final void unloadJavelin()
    {
        freeImageGroup(3);
        clearPressHistory();
    }

    public static final int javelinPointsFor(int result)
    {
        int points;
        // Clamped at 0. Example: result 10000 gives 1250000 / 2424 = 515, so 258; 5000 gives 0.
        if((points = 125 * result / 2424 - 257) < 0)
            points = 0;
        return points;
    }

    public static final int javelinResultFor(int points)
    {
        // Random result inside the slice for points, offset from 259 rather than 257. Example: points 0
        // gives 5022..5041.
        return ((points + 259) * 2424 + nextPositiveRandom() % 2424) / 125;
    }

    public static final void resetJavelin(boolean fullReset)
    {
        if (fullReset)
        {
            applyLevel(0, true);
        }
        elapsedTime = 5;
        phaseTime = 7;
        javelinTimer = 0;
        activeLane = 0;
        runwayPosition = 0;
        athleteHeight = 0;
        // 92160 is 360 << 8; throwAngle >> 8 is used as an angle in degrees.
        throwAngle = 92160;
        accumulator = 0;
        // Works for any int: & 1 gives 0 or 1, so the start rate is -1 or 1.
        leanRate = ((nextPositiveRandom() & 1) << 1) - 1;
        leanVelocity = 0;
        figureSprite = 11776;
        recordBroken = false;
        resetTapState();
        smoothedSpeed = 0;
        stage = 0;
        cameraX = 53760;
        pitchSine = 4000;
        cameraZ = 6000;
        cameraAngle = 5000;
    }

    public static final void handleJavelinKey(int key)
    {
        switch(elapsedTime)
        {
            case 5: // '\005'
                boolean leftKey = keyMatches(key, 131094);
                boolean rightKey = keyMatches(key, 131096);
                if(leftKey || rightKey)
                {
                    handleTapInput(javelinTimer, leftKey, rightKey);
                    // A negative runStartTime means no input yet; the first tap records the time.
                    if(runStartTime < 0)
                        runStartTime = javelinTimer;
                }
                break;
            case 7: // '\007'
                if(keyMatches(key, 196627))
                {
                    javelinTimer = 0;
                    elapsedTime = 9;
                    playSound(19, 128, 1);
                }
                break;
            case 10: // '\n'
                handleIntroKey(key);
                break;
        }
    }

    public static final void updateJavelin()
    {
        javelinTimer += boxTopLine;
        if(columnWidth == 14)
        {
            if(exitToMenu)
            {
                for(int competitor = playerCount; competitor < 6; competitor++)
                {
                    currentCompetitor = competitor;
                    // Fills results for the slots from playerCount to 5 from each entry's position
                    // plus up to 19 random steps.
                    int result = javelinResultFor(competitors[currentCompetitor].skill + nextPositiveRandom() % 20);
                    targetResults[competitor] = result;
                    queueScore(result, javelinPointsFor(result));
                }

                currentCompetitor = playerCount;
                setLaneTarget(targetResults[currentCompetitor]);
                exitToMenu = false;
                throwAngle = 78912 + nextPositiveRandom() % 6784;
                // landingAngle mirrors throwAngle about 92160. Example: 80000 gives 104320.
                landingAngle = 92160 + (92160 - throwAngle);
            }
            updateCountdown();
            if(finishReady)
            {
                resultText = formatNumber(targetResults[currentCompetitor], false);
                currentCompetitor++;
                if(currentCompetitor == 6)
                {
                    changeScreen(13);
                    return;
                }
                setLaneTarget(targetResults[currentCompetitor]);
                throwAngle = 78912 + nextPositiveRandom() % 6784;
                landingAngle = 92160 + (92160 - throwAngle);
            }
            return;
        }
        if(columnWidth == 3)
        {
            updateJavelinCamera();
            return;
        }
        // States 5–8 break out of the switch to updateRunUp. The rest return after their own
        // updates, so they never move the player.
        switch (elapsedTime) {
            case 5: // '\005'
            case 6: // '\006'
            case 7: // '\007'
                updateBalance();
                break;
            case 8: // '\b'
                break;
            case 9: // '\t'
                if (javelinTimer >= 750) {
                    computeThrowResult(true);
                    updateJavelinCamera();
                    return;
                }
                updateRunUp();
                updateJavelinCamera();
                return;
            case 10: // '\n'
                updateCountdown();
                if(finishReady)
                {
                    buildResultText();
                    changeScreen(5);
                }
                updateJavelinCamera();
                return;
            default:
                updateJavelinCamera();
                return;
        }
        updateRunUp();
        // Leaves state 8 2000 after podiumY, the javelinTimer stored at the finish.
        if (elapsedTime == 8 && columnWidth == 4 && javelinTimer >= podiumY + 2000)
            changeScreen(5);
        updateJavelinCamera();
    }

    public static final void updateRunUp()
    {
        int slowdown = 0;
        int speedLoss = 0;
        if(runStartTime >= 0 && elapsedTime != 8)
        {
            if(elapsedTime == 5)
            {
                if(cooldownTicks > 0)
                {
                    cooldownTicks -= frameDelta;
                    if(cooldownTicks <= 0)
                        cooldownStart = javelinTimer;
                }
                if(cooldownTicks <= 0 && javelinTimer > cooldownStart)
                    if(javelinTimer - boxTopLine >= cooldownStart)
                        slowdown = 1280000 * boxTopLine / 1000;
                    else
                        slowdown = 1280000 * (javelinTimer - cooldownStart) / 1000;
            } else
            if(elapsedTime == 7 && (throwAngle <= 75520 || throwAngle >= 89088))
                slowdown = 1280000 * boxTopLine / 1000;
            // Deceleration never takes baseValue below 1024000 (if it starts above it). speedLoss is the
            // amount actually removed this tick.
            if(baseValue - slowdown < 1024000)
                speedLoss = baseValue - 1024000;
            else
                speedLoss = slowdown;
            // Trapezoid rule: the average of the old and new baseValue times the elapsed time, so
            // step is the distance covered this tick.
            int step = (baseValue - (speedLoss >> 1)) * boxTopLine / 500;
            baseValue -= speedLoss;
            activeLane = step;
            if(elapsedTime == 9 || elapsedTime == 8)
            {
                int slideStep;
                if((slideStep = activeLane * (750 - javelinTimer) / 750) < 0)
                    slideStep = 0;
                runwayPosition += slideStep;
            } else
            {
                runwayPosition += activeLane;
            }
            // 51200000 is the finish (51200 in the world units used by projectPoint); 25600000
            // below is the halfway point that starts state 6.
            if(runwayPosition >= 51200000)
            {
                if(elapsedTime != 9)
                    javelinTimer = 0;
                phaseTime = elapsedTime;
                elapsedTime = 8;
                recordBroken = false;
                clearKeys();
                buildResultText();
                podiumY = javelinTimer;
                playSound(26, 120, 1);
                vibrate(200);
            }
        }
        if(elapsedTime == 5 && runwayPosition >= 25600000)
        {
            elapsedTime = 6;
            javelinTimer = 0;
            playSound(25, 120, 1);
            clearKeys();
        } else
        if(elapsedTime == 6 && javelinTimer >= 1500)
            elapsedTime = 7;
        if(elapsedTime == 9 || elapsedTime == 8)
        {
            if(elapsedTime == 9)
            {
                // + binds tighter than <<, so this is frame (48 + 0..1) shifted into the upper
                // bits; the frame index is read back with >> 8.
                figureSprite = 48 + javelinTimer * 2 / 750 << 8;
                // In state 9, updateJavelin leaves before updateRunUp once javelinTimer reaches 750, so
                // the index stays in 0..179: half a sine wave.
                athleteHeight = sineTable[javelinTimer * 180 / 750] >> 5;
            }
        } else
        {
            figureSprite += activeLane / 2000;
            // Keeps the frame index cycling through 44..47 (11264..12287) once it is in that
            // range; the initial 11776 is frame 46.
            for(; figureSprite >= 12288; figureSprite -= 1024);
        }
        if(elapsedTime == 8)
            if(phaseTime == 9)
            {
                athleteHeight -= boxTopLine;
                if(athleteHeight < 0)
                    athleteHeight = 0;
                if(javelinTimer < 750)
                {
                    int brakeStep;
                    if((brakeStep = activeLane * (750 - javelinTimer) / 750 >> 8) < 0)
                        brakeStep = 0;
                    runwayPosition += brakeStep;
                    figureSprite = 48 + javelinTimer * 2 / 750 << 8;
                } else
                {
                    // 30720 is frame 120 << 8, the pose paintPlayer draws as stopped.
                    figureSprite = 30720;
                }
            } else
            {
                runwayPosition += activeLane;
                figureSprite += activeLane / 1000;
                for(; figureSprite >= 12288; figureSprite -= 1024);
            }
    }

    public static final void updateBalance()
    {
        if(elapsedTime == 5)
        {
            throwAngle = 92160;
            return;
        }
        if(elapsedTime == 6)
        {
            // Eases from 92160 to 83840 over javelinTimer 0..1500. Example: 750 gives 88000.
            throwAngle = 92160 - javelinTimer * 8320 / 1500;
            return;
        }
        boolean leftHeld = false;
        if(isKeyHeld(131094) || isKeyHeld(131098))
            leftHeld = true;
        byte rightHeld = 0;
        if(isKeyHeld(131096) || isKeyHeld(131100))
            rightHeld = 1;
        int push;
        if(leftHeld)
        {
            push = -2460;
            // Reversing direction zeroes the opposing rate at once. Left wins when both directions
            // are held.
            if(leanRate > 0)
                leanRate = 0;
        } else
        if(rightHeld != 0)
        {
            push = 2460;
            if(leanRate < 0)
                leanRate = 0;
        } else
        {
            // With no key held, the push keeps following the current rate's sign, so the lean
            // keeps falling rather than settling.
            push = leanRate >= 0 ? 2460 : -2460;
        }
        // integrate the damped motion in fixed steps of 25 time units
        for(accumulator += boxTopLine; accumulator > 0; accumulator -= 25)
        {
            // Each 25-unit step adds velocity to lean, rate to velocity and push to rate, then
            // damps the rate by 980/1024. A leftover of zero or less carries into the next tick,
            // so no elapsed time is dropped.
            throwAngle += leanVelocity >> 8;
            leanVelocity += leanRate;
            leanRate += push;
            leanRate = leanRate * 980 >> 10;
        }

        // Hitting either lean limit also stops the velocity. updateRunUp and paintPlayer treat
        // these exact limits as the off-balance condition.
        if(throwAngle > 89088)
        {
            throwAngle = 89088;
            leanVelocity = 0;
        } else
        if(throwAngle < 75520)
        {
            throwAngle = 75520;
            leanVelocity = 0;
        }
        if(leanVelocity > 65536)
            leanVelocity = 65536;
        else
        if(leanVelocity < -65536)
            leanVelocity = -65536;
        if(leanRate > 3584)
            leanRate = 3584;
        else
        if(leanRate < -3584)
            leanRate = -3584;
    }

    public static final void updateJavelinCamera()
    {
        if(columnWidth == 3)
        {
            int i = 1000;
            int j = 0;
            if(javelinTimer >= 10500)
            {
                cameraX = runwayPosition / 1000 + (1536 - (smoothedSpeed >> 1));
                i = 4000;
                j = 5000;
            } else
            if(javelinTimer >= 500)
            {
                int easeTime = javelinTimer - 500;
                if(javelinTimer > 5500)
                {
                    i = 1000 + 3000 * (javelinTimer - 500 - 5000) / 5000;
                    j = 5000 * (javelinTimer - 500 - 5000) / 5000;
                }
                // cubic easing of the camera between its start and follow positions
                int easePos = (easeTime << 14) / 5000 - 16384;
                // easePos runs from -16384 to 16384 (Q14, -1..1) as javelinTimer goes 500..10500, and 1.5 easePos
                // − 0.5 easePos³ has zero slope at both ends. At easePos = -1 cameraX is 53760; at easePos = 1 it
                // equals 1536 - (smoothedSpeed >> 1), matching the follow formula used from 10500
                // on.
                cameraX = (53760 - (1536 - (smoothedSpeed >> 1)) >> 1) - (((24576 * easePos >> 14) - (8192 * ((easePos * easePos >> 14) * easePos >> 14) >> 14)) * (53760 - (1536 - (smoothedSpeed >> 1)) >> 1) >> 14);
                cameraX += 1536 - (smoothedSpeed >> 1);
            }
            pitchSine = i;
            cameraAngle = j;
            return;
        }
        if(elapsedTime == 8)
            return;
        stage = baseValue / 1000;
        // Moves smoothedSpeed toward stage by boxTopLine per tick without overshooting.
        if(smoothedSpeed < stage)
        {
            smoothedSpeed += boxTopLine;
            if(smoothedSpeed > stage)
                smoothedSpeed = stage;
        } else
        {
            smoothedSpeed -= boxTopLine;
            if(smoothedSpeed < stage)
                smoothedSpeed = stage;
        }
        cameraX = runwayPosition / 1000 + (1536 - (smoothedSpeed >> 1));
        pitchSine = 4000;
        cameraAngle = 5000;
        switch(elapsedTime)
        {
            case 6: // '\006'
                cameraX += (1536 - (1536 - (smoothedSpeed >> 1))) * javelinTimer / 1500;
                break;
            case 7: // '\007'
            case 8: // '\b'
            case 9: // '\t'
                // Cancels the offset, leaving cameraX + (smoothedSpeed >> 1); state 6 blends toward
                // this over 1500.
                cameraX = cameraX + 1536 - (1536 - (smoothedSpeed >> 1));
                break;
        }
    }

    public static final int computeThrowResult(boolean release)
    {
        int speedDistance;
        int leanError;
        int leanTerm;
        int result;
        int afterLean;
        // result from speed, lean angle and remaining distance
        speedDistance = 3250 + baseValue / 1000 * 7000 / 3072;
        // leanError is the distance of throwAngle from 83840, the lean reached at the end of state 6.
        // Inside the clamp range 75520..89088, leanError is at most 8320, so leanTerm stays non-negative.
        if((leanError = 92160 - throwAngle - 8320) < 0)
            leanError = -leanError;
        leanTerm = 8320 - leanError;
        // 270400 is 8320² >> 8, so the lean penalty is 0 at the ideal lean and at most 270400 *
        // 530 >> 16 = 2186.
        afterLean = speedDistance - ((leanTerm = 270400 - (leanTerm * leanTerm >> 8)) * 530 >> 16);
        // The distance penalty is 0 once runwayPosition has reached 51200000. Example: baseValue
        // 1024000 gives speedDistance = 3250 + 2333 = 5583; with ideal lean at the finish, result ends as 5333
        // after the 250 below.
        result = afterLean - ((51200 - runwayPosition / 1000) * 290 >> 11);
        if(result < 2500)
            result = 2500 + nextPositiveRandom() % 750;
        thirdPlaceLayer = result -= 250;
        if(release)
        {
            applyLevel(result, true);
            landingAngle = 92160 + (92160 - throwAngle);
            elapsedTime = 10;
        }
        return result;
    }

    public static final void buildResultText()
    {
        if(elapsedTime == 8)
        {
            resultText = null;
            queueScore(0, 0);
            return;
        }
        // thirdPlaceLayer is shown as whole and two-digit hundredths: 5333 gives "53" and "33".
        resultText = replaceParam(texts[56], (new StringBuffer()).append(thirdPlaceLayer / 100).toString(), 1);
        resultText = replaceParam(resultText, (new StringBuffer()).append(padNumber(thirdPlaceLayer % 100, 2)).toString(), 2);
        queueScore(thirdPlaceLayer, javelinPointsFor(thirdPlaceLayer));
    }

    public static final void paintJavelin()
    {
        if(columnWidth == 3)
        {
            updateJavelin();
            drawJavelinBackground();
            paintPlayer();
            return;
        }
        if(columnWidth == 14)
        {
            drawSprintBackground();
            graphics.setColor(0xffffff);
            drawText(1024, competitors[currentCompetitor].name, 64, 64, Graphics.BOTTOM | Graphics.HCENTER);
            return;
        }
        if(columnWidth >= 4 && columnWidth <= 6)
        {
            if(elapsedTime == 10)
            {
                drawSprintBackground();
                return;
            }
            if(columnWidth == 5 && elapsedTime == 8)
                updateJavelin();
            drawJavelinBackground();
            paintPlayer();
            int fade = 0;
            if (elapsedTime == 5 && stateTimer < 30000) {
                // Q16 fade from 1.0 to 0 over the first 1000 of stateTimer. The stateTimer < 30000
                // test also keeps stateTimer << 16 below 2^31 (30000 * 65536 ≈ 1.97e9).
                fade = 65536 - (stateTimer << 16) / 1000;
                if (fade < 0) {
                    fade = 0;
                }
            }
            drawEnergyBar(0, fade, true);
            if(elapsedTime == 8)
                drawRowMarks();
        }
    }

    public static final void drawJavelinBackground()
    {
        projectPoint(0, 0, 23552);
        int horizonRow = screenPixelX;
        if(gameMode == 1)
        {
            graphics.setColor(1580);
            graphics.fillRect(0, horizonRow - 128, 128, 128);
        } else
        {
            graphics.setColor(7315);
            graphics.fillRect(0, horizonRow - 128, 128, 128);
        }
        graphics.setColor(15352643);
        if(gameMode == 1)
            graphics.setColor(16732754);
        graphics.fillRect(0, horizonRow, 128, 128 - horizonRow);
        projectPoint(-12800, 0, 14080);
        int upperLineLeft = screenYFixed;
        int upperLineY = screenPixelX;
        projectPoint(51200, 0, 14080);
        int upperLineRight = screenYFixed;
        graphics.setColor(0x00FFFFFF);
        graphics.fillRect(upperLineLeft, upperLineY, upperLineRight - upperLineLeft, 1);
        projectPoint(-12800, 0, 11776);
        int lowerLineLeft = screenYFixed;
        int lowerLineY = screenPixelX;
        projectPoint(51200, 0, 11776);
        int lowerLineRight = screenYFixed;
        graphics.fillRect(lowerLineLeft, lowerLineY, lowerLineRight - lowerLineLeft, 1);
        projectPoint(0, 0, 23552);
        drawColumns(cachedCameraDepth >> 10, horizonRow + 1, skillLevel + 1, recordBroken);
        projectPoint(51200, 0, 21504);
        int farLineX = screenYFixed;
        int farLineY = screenPixelX;
        projectPoint(51200, 0, 12288);
        projectPoint(51200, 0, 7680);
        int nearLineX = screenYFixed;
        int nearLineY = screenPixelX;
        graphics.setColor(gameMode == 1 ? 7395152 : 8901888);
        if(farLineX < nearLineX)
        {
            DirectUtils.getDirectGraphics(graphics).
                    fillTriangle(nearLineX, farLineY, farLineX, farLineY, nearLineX, nearLineY, graphics.getColor() & 0x00FFFFFF | 0xff000000);
            graphics.fillRect(nearLineX, farLineY, 128 - nearLineX, nearLineY - farLineY);
        } else
        {
            DirectUtils.getDirectGraphics(graphics).
                    fillTriangle(farLineX, nearLineY, nearLineX, nearLineY, farLineX, farLineY, graphics.getColor() & 0x00FFFFFF | 0xff000000);
            graphics.fillRect(farLineX, farLineY, 128 - farLineX, nearLineY - farLineY);
        }
        for(int offset = -1; offset < 2; offset++)
        {
            graphics.setColor(0x00FFFFFF);
            graphics.drawLine(farLineX + offset, farLineY, nearLineX + offset, nearLineY);
        }

        graphics.setColor(0x00FFFFFF);
        for(int mark = 1; mark < 4; mark++)
        {
            projectPoint(51200 - mark * 2560, 0, 13344);
            int markTopX = screenYFixed;
            int markTopY = screenPixelX;
            projectPoint(51200 - mark * 2560, 0, 12560);
            int markBottomX = screenYFixed;
            int markBottomY = screenPixelX;
            graphics.drawLine(markTopX, markTopY, markBottomX, markBottomY);
        }

        projectPoint(25600, 0, 14112);
        int halfwayTopX = screenYFixed;
        int halfwayTopY = screenPixelX;
        projectPoint(25600, 0, 11792);
        int halfwayBottomX = screenYFixed;
        int halfwayBottomY = screenPixelX;
        for(int halfwayOffset = -1; halfwayOffset < 2; halfwayOffset++)
            graphics.drawLine(halfwayTopX + halfwayOffset, halfwayTopY, halfwayBottomX + halfwayOffset, halfwayBottomY);
    }

    public static final void paintPlayer()
    {
        boolean stopped = false;
        // && binds tighter than ||: stopped when speed is 0, or in state 8 with the stopped pose.
        if(activeLane == 0 || elapsedTime == 8 && figureSprite == 30720)
            stopped = true;
        projectPoint(runwayPosition / 1000, 0, 12800);
        int shadowY = screenPixelX;
        drawImage(121, screenYFixed, shadowY, Graphics.VCENTER | Graphics.HCENTER, 0);
        projectPoint(runwayPosition / 1000, athleteHeight, 12800);
        int figureX = screenYFixed;
        int figureY = screenPixelX;
        if(stopped)
            drawImage(120, figureX, figureY + 2, Graphics.BOTTOM | Graphics.HCENTER, 0);
        else
            drawImage(figureSprite >> 8, figureX, figureY, Graphics.BOTTOM | Graphics.HCENTER, 0);
        int figureSize = getImageHeight(figureSprite >> 8);
        int figureHeight = getImageHeight(figureSprite >> 8);
        if(elapsedTime == 9 || elapsedTime == 8 && phaseTime == 9)
        {
            int flightOffset = javelinTimer * 128 / 750;
            drawSprite(1, figureX - (figureSize >> 2) - (figureSize >> 3) + (flightOffset * sineTable[((throwAngle >> 8) + 90) % 360] >> 12), figureY - (figureHeight >> 1) - (figureHeight >> 2) + (figureHeight >> 4) + (flightOffset * -sineTable[((throwAngle >> 8) + 180) % 360] >> 12), throwAngle >> 8);
        } else
        {
            int yOffset = 0;
            if(elapsedTime == 5)
            {
                yOffset = sineTable[((figureSprite * 360 / 4 >> 8) + 90) % 360] * 181 >> 23;
            }
            int spriteAngle = throwAngle >> 8;
            if(stopped)
            {
                spriteAngle = 502;
                figureX += 16;
                yOffset += 9;
            }
            drawSprite(1, figureX - (figureSize >> 2) - (figureSize >> 3), figureY - (figureHeight >> 1) - (figureHeight >> 2) + (figureHeight >> 4) + (figureHeight >> 5) + yOffset, spriteAngle);
            if(elapsedTime == 6 && javelinTimer % 2000 < 1000)
            {
                drawImage(57, figureX + (20 * sineTable[20] >> 15), (figureY - 39) + (20 * -sineTable[100] >> 14) + 3, Graphics.TOP | Graphics.RIGHT, 0);
                drawImage(58, figureX + (20 * sineTable[80] >> 14), (figureY - 39) + (20 * -sineTable[170] >> 14) + 3 + 7, Graphics.TOP | Graphics.LEFT, 0);
            }
            if(elapsedTime == 7 && runwayPosition >= 43520 && javelinTimer % 500 < 250)
                drawImage(128, 64, 64, Graphics.VCENTER | Graphics.HCENTER, 0);
        }
        if(elapsedTime != 5 && elapsedTime != 8)
        {
            int leanTile;
            // Lean error picks one of tiles 52..56. Example: an error of 2731 gives 16386 >> 13 =
            // 2; 8320 gives 6, capped to 4.
            if((leanTile = absoluteValue(83840 - throwAngle) * 6 >> 13) > 4)
                leanTile = 4;
            drawImage(52 + leanTile, figureX + (20 * sineTable[57] >> 14), (shadowY - 39) + (20 * -sineTable[147] >> 14) + 3, Graphics.TOP | Graphics.HCENTER, 0);
        }
        if(columnWidth == 4 && elapsedTime == 5 && (runStartTime >= 0 || stateTimer <= 5000 || ! blinkOn))
            drawFeedbackMarks(javelinTimer, 80);
        // Same limit test as the deceleration in updateRunUp: the border flashes and vibrates
        // while the player is being slowed.
        if(elapsedTime == 7 && (throwAngle <= 75520 || throwAngle >= 89088))
        {
            graphics.setColor(16730698);
            graphics.fillRect(0, 0, 128, 5);
            graphics.fillRect(0, 128 - 5, 128, 5);
            graphics.fillRect(0, 0, 5, 128);
            graphics.fillRect(128 - 5, 0, 5, 128);
            vibrate(10);
        }
    }

    public static final int computeRating(int time)
    {
        if(time < 10500)
            return 250 - (time - 9770) * 50 / 730;
        else
            return 200 - (time - 10500) * 200 / 3700;
    }

    public static final int timeForRating(int rating)
    {
        // Inverse of computeRating with random jitter inside one rating step. Example: rating 200
        // gives 10500..10514.
        if(rating >= 200)
            return 9770 + (nextPositiveRandom() % 720 + (250 - rating) * 730) / 50;
        else
            return 10500 + (nextPositiveRandom() % 3700 + (200 - rating) * 3700) / 200;
    }

    public static final void initSprint()
    {
        loadImageGroup(5);
        loadImageGroup(6);
        loadTexts(0);
        lowerIsBetter = true;
        if(gameMode == 3)
            throwAngle = 0;
        else
            throwAngle = 6 - playerCount;
        elapsedTime = 0;
        laneDistances = new int[6];
        turnScores = new int[6];
        if(!listReady)
        {
            curvePoints = new int[30];
            stageTable = new int[12];
            for(int i = 29; i >= 0; i--)
                curvePoints[i] = 0;

            for(int j = 11; j >= 0; j--)
                stageTable[j] = 0;

        }
        curveTangents = new int[30];
        checkpointTimes = new int[11];
        allocPressHistory();
        initLanes();
        recordBroken = false;
        smoothedSpeed = 0;
    }

    /**
     * Drops what initSprint loaded and allocated so the pair can run again.
     */
    public static final void freeSprint()
    {
        freeImageGroup(5);
        freeImageGroup(6);
        freeTexts(0);
        eventLatch = false;
        laneDistances = null;
        turnScores = null;
        curvePoints = null;
        curveTangents = null;
        stageTable = null;
        checkpointTimes = null;
        clearPressHistory();
    }


/**
 * Race screen state kept in static fields. Distances are fixed point with 25600000 as the finish
 * line, divided by 1000 for drawing; elapsedTime is the phase clock, advanced by frameStep.
 */

  public static final void startSprint(boolean flag) {
    // The player's lane follows the computer lanes.
    activeLane = throwAngle + currentCompetitor;
    resetRound();
    for (int i = 0; i < 11; ++i) checkpointTimes[i] = -1;

    recordBroken = false;
    leanRate = 0;
    figureSprite = -1;
    smoothedSpeed = 0;

    for (int i = throwAngle; i < throwAngle + currentCompetitor; ++i) {
      if (stageTable[i * 2 + 1] == 0) {
        // Lanes whose finish time is 0 get their bit set in smoothedSpeed, and updating and drawing
        // then skip them.
        smoothedSpeed |= 1 << i;
      }
    }
  }

  public static final void resetRound() {
    elapsedTime = 0;
    thirdPlaceLayer = 0;
    currentEvent = 2;
    for (int i = 0; i < 6; ++i) {
      laneDistances[i] = 0;
      turnScores[i] = 100 + nextPositiveRandom() % 400;
    }

    leanVelocity = nextPositiveRandom() % 1000;
    eventLatch = false;
    landingAngle = 512;
    accumulator = 0;
    runwayPosition = 0;
    athleteHeight = -1;
    resetTapState();
  }

  public static final void updateSprint() {
    // A non-negative countdown holds the state machine still until it runs out.
    if (runwayPosition >= 0) {
      runwayPosition -= frameStep;
    } else {
      elapsedTime += frameStep;
      if (!eventLatch) {
        elapsedTime = 0;
        cameraHeight = 2192;
        cameraDepth = 3428 + (playerCount - 1 - currentCompetitor << 8);
        cameraPitch = 13840;
        eventLatch = true;
      }

      switch (currentEvent) {
        case 2:
          cameraPositionX = 0;
          // Without a key press the start fires by itself once elapsedTime passes 4000 + leanVelocity.
          if (elapsedTime > 4000 + leanVelocity) {
            elapsedTime = 150;
            currentEvent = 4;
            vibrate(200);
            cameraPositionX = 256;
          } else {
            int remaining;
            if (elapsedTime < 2000) {
              // thirdPlaceLayer makes each sound play once: on the first frame, then on the first frame
              // past 2000.
              if (thirdPlaceLayer == 0) {
                playSound(9, 128, 1);
                thirdPlaceLayer = 1;
              }

              // 262144 is 512 squared, so this eases from -256 at elapsedTime 0 to 0 at 512. The branch
              // below eases from 0 at 2000 to 256 at 2512, giving 192 at 2256.
              if (elapsedTime < 512) {
                remaining = 512 - elapsedTime;
                cameraPositionX = -(remaining * remaining * 256 / 262144);
              } else {
                cameraPositionX = 0;
              }
            } else {
              if (thirdPlaceLayer == 1) {
                playSound(9, 128, 1);
                thirdPlaceLayer = 2;
              }

              if (elapsedTime < 2512) {
                cameraPositionX = 512 - (elapsedTime - 2000);
                cameraPositionX = 256 - cameraPositionX * cameraPositionX * 256 / 262144;
              } else {
                cameraPositionX = 256;
              }
            }
          }
          break;
        case 3:
          if (elapsedTime > 1000) {
            cameraPositionX -= frameStep;
            if (cameraPositionX < -256) cameraPositionX = -256;
          }

          laneDistances[activeLane] = 2048 * elapsedTime;
          if (elapsedTime > 2000) {
            // A false start allows one retry. The second ends the race with a zero score.
            if (leanRate < 2) {
              resetRound();
              currentEvent = 2;
              elapsedTime = 0;
            } else {
              queueScore(0, 0);
              changeScreen(5);
            }
          }
          break;
        case 4:
          // Runs once: baseValue is set, and runStartTime keeps the time this happened.
          if (runStartTime < 0 && elapsedTime > 5000) {
            baseValue = 128000 * 8;
            runStartTime = elapsedTime;
          }

          int stepDistance = advanceDistance(elapsedTime);
          laneDistances[activeLane] += stepDistance;

          int secs;
          // checkpointTimes[i] keeps the first time the player passed checkpoint i. Checkpoints are 2560000
          // apart, so checkpointTimes[10] is the finish time; -1 means not reached.
          for (int i = 0; i < 11 && laneDistances[activeLane] > i * 2560000; ++i) {
            if (checkpointTimes[i] < 0) checkpointTimes[i] = elapsedTime;
          }

          updateLanes();

          for (secs = 0; secs <= activeLane; ++secs) {
            if ((smoothedSpeed & 1 << secs) == 0 && laneDistances[secs] / 1000 > landingAngle) {
              landingAngle = laneDistances[secs] / 1000;
            }
          }

          // landingAngle follows the furthest unskipped lane and is capped at the finish, 25600.
          if (landingAngle * 1000 > 25600000) landingAngle = 25600;

          if (elapsedTime < 512) {
            cameraPositionX = 512 - (512 - elapsedTime) * (512 - elapsedTime) * 256 / 262144 + laneDistances[activeLane] / 1000;
          } else if (runStartTime < 0) {
            cameraPositionX = 512;
          } else {
            // Eases cameraPositionX down by 512 over 2048 after the later of runStartTime and 512:
            // (2048*2048)/8192 = 512.
            secs = runStartTime > 512 ? runStartTime : 512;
            if (elapsedTime > secs + 2048) {
              cameraPositionX = laneDistances[activeLane] / 1000;
            } else {
              cameraPositionX = laneDistances[activeLane] / 1000 + 512 - (elapsedTime - secs) * (elapsedTime - secs) / 8192;
            }
          }

          if (laneDistances[activeLane] > 25600000) {
            // Backs the time up to the moment the line was crossed. stepDistance is positive here
            // because the distance was at most 25600000 before this frame. Alpha 10000, frameStep
            // 50, overshoot 5000 and stepDistance 20000 give phaseTime 9988.
            phaseTime = elapsedTime - frameStep * (laneDistances[activeLane] - 25600000) / stepDistance;
            laneDistances[activeLane] = 25600000;
            elapsedTime = phaseTime;
            cameraPositionX = 25600;
            javelinTimer = baseValue;
            runwayPosition = 1500;
            currentEvent = 5;
            resultText = replaceParam(texts[57], (new StringBuffer()).append(phaseTime / 1000).toString(), 1);
            // An phaseTime of 9988 fills the two placeholders with "9" and "98".
            resultText = replaceParam(resultText, padNumber(phaseTime / 10 % 100, 2), 2);

            int rating;
            if ((rating = computeRating(phaseTime)) < 0) rating = 0;

            queueScore(-phaseTime, rating);
            // Times are stored negated, so a smaller phaseTime is a higher score. Difficulty 3 never
            // sets a record.
            if (gameMode != 3 && phaseTime / 10 < -bestRecord / 10) {
              recordBroken = true;
              bestRecord = -phaseTime;
              drawMessage(texts[91]);
              playSound(5, 160, 1);
            } else {
              recordBroken = false;
            }

            accumulator = elapsedTime + 200;
            vibrate(10);
            recordPlayerLane();
          }
          break;
        case 5:
          int glide = rampDistance(elapsedTime - phaseTime, javelinTimer, 128000 * 8, 512);
          laneDistances[activeLane] = 25600000 + glide;
          cameraPositionX = (25600000 + rampDistance(elapsedTime - phaseTime, javelinTimer, 0, 512)) / 1000;
          updateLanes();
          int allFinished;
          if (athleteHeight < 0) {
            allFinished = 1;

            for (int lane = 0; lane <= activeLane; ++lane) {
              if ((smoothedSpeed & 1 << lane) == 0 && laneDistances[lane] < 25600000) {
                allFinished = 0;
                break;
              }
            }

            // athleteHeight stays -1 until every unskipped lane has finished. It then holds elapsedTime +
            // 2000, and the screen changes once elapsedTime reaches it.
            if (allFinished != 0) athleteHeight = elapsedTime + 2000;
            return;
          }

          if (elapsedTime >= athleteHeight) changeScreen(5);
      }
    }
  }

  public static final void drawRaceScene() {
    if (screenState == 3) updateRaceIntro();

    drawSprintBackground();
    int marksY = 127 - fontHeight(0) - 10 - 1;

    int tileX;
    int tile;
    for (int i = 0; i <= activeLane; ++i) {
      if ((smoothedSpeed & 1 << i) == 0) {
        tile = 0;
        if (gameMode == 3) {
          projectPoint(laneDistances[i] / 1000, 0, 4224);
        } else {
          projectPoint(laneDistances[i] / 1000, 0, (21 - i << 8) + 128);
        }

        if (i == activeLane && screenPixelY - 10 < marksY) {
          marksY = screenPixelY - 10;
        }

        if (currentEvent != 2 && laneDistances[i] > 0) {
          drawImage(121, screenPixelX - 13, screenPixelY + 2, Graphics.VCENTER | Graphics.HCENTER, 0);
          // Cycles through four running frames, one per 320000 of distance. A distance of 640000
          // gives tile 83.
          tile = (laneDistances[i] * 4 / 1280000 % 4 + 81);
          drawImage(tile, screenPixelX, screenPixelY + 2, Graphics.BOTTOM | Graphics.RIGHT, 0);
        } else {
          tileX = 0;
          tile = 0;
          drawImage(72, screenPixelX + 7, screenPixelY + 5, Graphics.BOTTOM | Graphics.RIGHT, 0);
        }
      }
    }

    projectPoint(256, 0, 14 + (playerCount - 1 - currentCompetitor) << 8);
    tile = 118;
    if (eventLatch && screenState == 4) {
      tile = currentEvent == 2 && elapsedTime < 2000 ? 73 : 74;
    }

    drawImage(tile, screenPixelX - 17, 128, Graphics.BOTTOM | Graphics.LEFT, 0);
    tileX = 0;
    int animTime = -1;
    if (screenState == 4 && currentEvent == 4) {
      animTime = elapsedTime - 150;
    } else if (screenState == 4 && currentEvent == 3) {
      if (elapsedTime < 500) {
        animTime = elapsedTime;
      } else {
        animTime = elapsedTime - 500;
      }
    }

    if (animTime >= 0 && animTime < 1000) {
      tile = 75;
      tileX = screenPixelX - 17 + 25;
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
            && currentEvent == 4
            && (figureSprite >= 0 || elapsedTime <= 5000 || !blinkOn)) {
      drawFeedbackMarks(elapsedTime, marksY);
    }

    if (screenState == 4) {
      int fade = 0;
      int shownTime;
      if (currentEvent == 5) {
        shownTime = phaseTime;
      } else if (currentEvent == 4) {
        shownTime = elapsedTime;
      } else {
        shownTime = 0;
        // The fade runs from 65536 down to 0 over the first 500, and is 32768 at elapsedTime 250.
        if (currentEvent == 2 && elapsedTime < 500) fade = (500 - elapsedTime) * 65536 / 500;
      }

      if (shownTime >= 0) drawEnergyBar(shownTime, fade, false);

      if (currentEvent == 3) drawSelectionBox();

      if (currentEvent == 5) {
        // runwayPosition starts at 1500, so this white fill covers the first 200 after finishing.
        if (runwayPosition >= 1300) {
          graphics.setColor(16777215);
          graphics.fillRect(0, 0, 128, 128);
        }

        if (recordBroken && gameMode != 3 && runwayPosition < 0) drawSelectionBox();
      }
    }
  }

  public static final void handleSprintKey(int key) {
    boolean leftKey;
    boolean rightKey;
    switch (currentEvent) {
      case 2:
        leftKey = keyMatches(key, 131094);
        rightKey = keyMatches(key, 131096);
        if ((leftKey || rightKey) && elapsedTime < 4000 + leanVelocity) {
          currentEvent = 3;
          elapsedTime = 0;
          baseValue = 128000 * 8;
          playSound(24, 128, 1);
          vibrate(800);
          ++leanRate;
          if (leanRate == 1) {
            drawMessage(texts[0]);
          } else {
            drawMessage(texts[1]);
          }
        }
        break;
      case 3:
        if (keyMatches(key, 196627)) {
          if (leanRate < 2) {
            resetRound();
            currentEvent = 2;
            elapsedTime = 0;
          } else {
            queueScore(0, 0);
            changeScreen(5);
          }
        }
        break;
      case 4:
        leftKey = keyMatches(key, 131094);
        rightKey = keyMatches(key, 131096);
        if (leftKey || rightKey) {
          handleTapInput(elapsedTime, leftKey, rightKey);
          // figureSprite keeps the first tap time at which baseValue exceeds 1024000. It is -1 until
          // then.
          if (figureSprite < 0 && baseValue > 128000 * 8) {
            figureSprite = elapsedTime;
          }
        }
        break;
      case 5:
        if (keyMatches(key, 327690)) changeScreen(5);
    }
  }

  public static final void drawSprintBackground() {
    int skyColor = 127;
    int competitor = 0;
    if (gameMode == 1) {
      skyColor = 49367;
      competitor = 0;
    }

    projectPoint(0, 0, 23552);
    int skyBottom = screenPixelY;
    graphics.setColor(skyColor);
    graphics.fillRect(0, skyBottom - 128, 128, 128);
    int farColor = 8901888;
    int nearColor = 15352643;
    if (gameMode == 1) {
      farColor = 10542592;
      nearColor = 15618411;
    }

    projectPoint(0, 0, 6144);
    int farBottom = screenPixelY;
    projectPoint(0, 0, 3968);
    int nearBottom = screenPixelY;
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
      int previousY = screenPixelY;
      projectPoint(0, 0, 22 - row << 8);
      drawHLine(0, screenPixelY, 127);
      if (row == 6 && screenState == 3 && blinkOn) {
        graphics.setColor(16745472);
        graphics.fillRect(0, previousY + 1, 128, screenPixelY - previousY - 1);
      }
    }

    projectPoint(0, 0, 23552);
    if (screenPixelY + 1 > 0) {
      drawColumns(screenPixelX, screenPixelY + 1, skillLevel + 1, false);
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
      int startX = screenPixelX;
      int startY = screenPixelY;
      projectPoint(offset, 0, 4096);
      int endX = screenPixelX;
      int endY = screenPixelY;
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
      drawButton(screenPixelX, screenPixelY, false);
      ++post;
    }

    projectPoint(landingAngle, 0, 5744);
    graphics.setColor(13028054);
    graphics.drawLine(0, screenPixelY - 3, 127, screenPixelY - 3);
    graphics.setColor(6316128);
    graphics.drawLine(0, screenPixelY - 2, 127, screenPixelY - 2);
    drawImage(78, screenPixelX, screenPixelY, Graphics.BOTTOM | Graphics.HCENTER, 0);
    if (accumulator > elapsedTime) {
      drawImage(79, screenPixelX, screenPixelY - 3 - 1, Graphics.TOP | Graphics.HCENTER, 0);
    }

    for (row = 0; row < 6; ++row) {
      projectPoint(-1024, 0, (21 - row << 8) + 128);
      drawImage(71, screenPixelX, screenPixelY + 3, Graphics.BOTTOM | Graphics.HCENTER, 0);
      if (gameMode != 3 && row <= activeLane || gameMode == 3 && row == 5) {
        if (gameMode == 3) {
          competitor = 0;
        } else if (row < throwAngle) {
          competitor = 5 - row;
        } else {
          competitor = row - throwAngle;
        }

        drawImage(14 + competitors[competitor].colorIndex, screenPixelX - 1, screenPixelY + 2, Graphics.BOTTOM | Graphics.HCENTER, 0);
      }
    }

    for (row = 0; row < 6; ++row) {
      projectPoint(0, 0, (21 - row << 8) + 128);
      if ((smoothedSpeed & 1 << row) == 0
              && (gameMode != 3 && row <= activeLane && laneDistances[row] <= 0
              || gameMode == 3 && row == 5)) {
        drawImage(121, screenPixelX - 7, screenPixelY + 2, Graphics.VCENTER | Graphics.HCENTER, 0);
      }

      drawImage(80, screenPixelX - 7, screenPixelY + 2, Graphics.BOTTOM | Graphics.RIGHT, 0);
    }
  }

  public static final void updateRaceIntro() {
    cameraHeight = 2192;
    cameraDepth = 3428 + (playerCount - 1 - currentCompetitor << 8);
    cameraPitch = 13840;
    int curve;
    if (elapsedTime >= 8500) {
      cameraPositionX = 0;
      cameraHeight = 2192;
      cameraPitch = 13840;
    } else if (elapsedTime >= 500) {
      curve = (elapsedTime - 500 << 14) / 4000 - 16384;
      // curve runs from -16384 at elapsedTime 500 to 16384 at 4500, with 16384 as 1.0. 1.5c - 0.5c^3
      // then takes cameraPositionX from 53760 to 0, matching the 53760 of the last branch at elapsedTime 500.
      cameraPositionX = 26880 - (((24576 * curve >> 14) - (8192 * ((curve * curve >> 14) * curve >> 14) >> 14)) * 26880 >> 14);
      curve = 0;
      int spare = 0;
      int sinIndex = 0;
      if (elapsedTime < 2500) {
        cameraHeight = 512;
        cameraPitch = 512;
      } else if (elapsedTime < 6500) {
        // sinIndex stays 0..179, so sineTable is read at 90..269.
        sinIndex = 180 * (elapsedTime - 500 - 2000) / 4000;
        int ease = 256 - (sineTable[sinIndex + 90] >> 6);
        cameraHeight = 512 - -1680 * ease / 512;
        cameraPitch = 512 - -13328 * ease / 512;
      } else {
        cameraHeight = 2192;
        cameraPitch = 13840;
      }
    } else {
      cameraPositionX = 53760;
      cameraHeight = 512;
      cameraPitch = 512;
    }

    // Maps 53760 to 25600 and 0 to -256.
    cameraPositionX = -256 + cameraPositionX * 101 / 210;
    elapsedTime += frameStep;
  }

  public static final void updateLanes() {
    // Stops before activeLane, because updateSprint advances the player's lane itself.
    for (int lane = 0; lane < activeLane; ++lane) {
      if ((smoothedSpeed & 1 << lane) == 0) {
        int previous = laneDistances[lane];
        laneDistances[lane] = evaluateLane(lane, elapsedTime);
        if (previous < 25600000 && laneDistances[lane] >= 25600000) {
          // drawSprintBackground shows tile 79 while accumulator is ahead of elapsedTime, so each finish shows
          // it for 200.
          accumulator = elapsedTime + 200;
          projectPoint(laneDistances[lane] / 1000, 0, (21 - lane << 8) + 128);
        }
      }
    }
  }

  public static final void initLanes() {
    for (int lane = 0; lane < throwAngle; ++lane) {
      // With finished set, the curves and times already in the arrays are kept, for example after
      // loadSprintLanes. Scores and tangents are still recomputed.
      if (!listReady) {
        stageTable[lane * 2] = 300 + nextPositiveRandom() % 900;
        // stageTable holds two ints per lane: start time, then finish time. curvePoints holds five
        // distances per lane, reached at 0, 1/4, 1/2, 3/4 and all of the run time.
        stageTable[lane * 2 + 1] = timeForRating(competitors[5 - lane].skill + nextPositiveRandom() % 20);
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

      int rating;
      if ((rating = computeRating(stageTable[lane * 2 + 1])) < 0) {
        rating = 0;
      }

      int savedCompetitor = currentCompetitor;
      // queueScore is called with currentCompetitor holding this lane's value. The old value is restored
      // right after.
      currentCompetitor = 5 - lane;
      queueScore(-stageTable[lane * 2 + 1], rating);
      currentCompetitor = savedCompetitor;
    }

    computeSplines(0, throwAngle + currentCompetitor);
  }

  public static final void recordPlayerLane() {
    int slot = throwAngle + currentCompetitor;
    if ((smoothedSpeed & 1 << 6 - playerCount + currentCompetitor) == 0) {
      stageTable[slot * 2] = checkpointTimes[0];
      stageTable[slot * 2 + 1] = checkpointTimes[10];
      curvePoints[slot * 5] = 0;
      curvePoints[slot * 5 + 4] = 25600000;

      int knot;
      for (int i = 0; i < 11; ++i) {
        // Turns checkpoint times into 0..10000 progress relative to checkpointTimes[10].
        checkpointTimes[i] = scaleValue(checkpointTimes[i], checkpointTimes[10]);
      }

      for (int segment = 1; segment < 4; ++segment) {
        for (knot = 0; knot < 10; ++knot) {
          // Finds the checkpoint pair around each quarter. If no pair straddles it, that knot
          // keeps its previous value.
          if (checkpointTimes[knot] <= 2500 * segment && checkpointTimes[knot + 1] > 2500 * segment) {
            // The quarter's share of the gap between the two checkpoints, in long so that
            // 2560000 times a gap over 838 does not overflow.
            curvePoints[slot * 5 + segment] = knot * 2560000 + (int) (2560000L * (2500 * segment - checkpointTimes[knot]) / (checkpointTimes[knot + 1] - checkpointTimes[knot]));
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
      curveTangents[base] = (0 + 102 * p1 - 30 * p2 + 11 * p3 - 3 * end) / 63;
      curveTangents[base + 1] = (0 - 15 * p1 + 60 * p2 - 22 * p3 + 6 * end) / 63;
      curveTangents[base + 2] = (0 - 42 * p1 - 21 * p2 + 77 * p3 - 21 * end) / 63;
      curveTangents[base + 3] = (0 + 12 * p1 - 48 * p2 + 5 * p3 + 33 * end) / 63;
      curveTangents[base + 4] = (0 - 6 * p1 + 24 * p2 - 97 * p3 + 78 * end) / 63;
    }
  }

  // Position of a lane at the given time: zero before its start, interpolated along its curve,
  // then continuing at full speed past the end.
  public static final int evaluateLane(int lane, int time) {
    if (time < stageTable[lane * 2]) {
      return 0;
    } else {
      int progress = scaleValue(time - stageTable[lane * 2], stageTable[lane * 2 + 1] - stageTable[lane * 2]);
      // Progress runs 0..10000. Each 2500 is one quarter of the run time, ending at the knot with
      // the same index.
      int segment = progress / 2500;
      if (segment >= 4) {
        int base = lane * 5;
        // Past the finish the lane keeps moving. It starts at the speed of its last quarter and
        // ramps to 1024000 over 2048.
        return 25600000 + rampDistance(progress - 10000, (curvePoints[base + 4] - curvePoints[base + 3]) * 10 / 25, 128000 * 8, 2048);
      } else {
        int frac = progress % 2500;
        int frac2 = frac * frac / 2500;
        int frac3 = frac2 * frac / 2500;
        int knot = segment + lane * 5;
        int start = curvePoints[knot];
        int tangent = curveTangents[knot];
        int quad = 3 * (curvePoints[knot + 1] - curvePoints[knot]) - 2 * curveTangents[knot] - curveTangents[knot + 1];
        int cubic = 2 * (curvePoints[knot] - curvePoints[knot + 1]) + curveTangents[knot] + curveTangents[knot + 1];
        // Cubic Hermite step within one quarter. frac runs 0..2499, and each coefficient is
        // divided by 2500 before multiplying so the products stay within int.
        return start + tangent / 2500 * frac + quad / 2500 * frac2 + cubic / 2500 * frac3;
      }
    }
  }

  // Distance covered while speed changes linearly from startSpeed to endSpeed over rampTime,
  // then at endSpeed for the remaining time.
  public static final int rampDistance(int time, int startSpeed, int endSpeed, int rampTime) {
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

  public static final void saveSprintLanes() {
    try {
      int i;
      // Writes 30 knot values, then 12 times. loadSprintLanes reads them back in the same order.
      // Exceptions are swallowed.
      for (i = 0; i < 30; ++i) {
        dataOut.writeInt(curvePoints[i]);
      }

      for (i = 0; i < 12; ++i) {
        dataOut.writeInt(stageTable[i]);
      }
    } catch (Exception e) {
    }
  }

  public static final void loadSprintLanes() {
    try {
      // The arrays are replaced before reading, so a failed read leaves the remaining entries
      // zero.
      curvePoints = new int[30];
      stageTable = new int[12];

      int i;
      for (i = 0; i < 30; ++i) {
        curvePoints[i] = dataIn.readInt();
      }

      for (i = 0; i < 12; ++i) {
        stageTable[i] = dataIn.readInt();
      }
    } catch (Exception e) {
    }
  }

  public static final int distanceToRating(int distance) {
    // Two linear pieces. 1350 maps to 0, 1689 to 196, 1690 to 200 and 2190 to 380.
    return distance < 1690 ? (distance - 1350) * 58 / 100 : (distance - 1690) * 36 / 100 + 200;
  }

//
// The gameplay canvas: track rendering, gauges, camera and level setup.
//


    // -------- Fonts --------

    /**
     * This is the track position in thousandths of a unit; readers divide by 1000.
     */
    /**
     * Indices 2 and 6 bound track sections in computeJumpHeight, and drawJumper also reads 3 and 7.
     */

    // -------- Camera --------

    // -------- Projection results of projectPoint --------


    /**
     * With r = nextPositiveRandom() % 100 in 0..99, index 236 gives 1790..1792 and index 0 gives 1350 or
     * 1351. Indices from 200 use the steeper scale.
     */
    public static final int ratingToDistance(int index) {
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
        int tableIndex = ((value * 180 >> 14) + 270) % 360;
        // This is the fraction of a degree in 1/256 steps, used to weight the two neighbouring
        // table entries.
        int weight = value * 180 >> 6 & 0xff;
        // Half the interpolated table value is added to 8192; with entries scaled to ±16384 this
        // spans 0..16384.
        int blended = 8192 + (sineTable[tableIndex] * (256 - weight) + sineTable[(tableIndex + 1) % 360] * weight >> 9);
        // Both products must fit in an int; with blended up to 16384, a and b have to stay within
        // about ±131071.
        return (b * blended >> 14) + (a * (16383 - blended) >> 14);
    }

    // Fills the band between two depths, from the projected near edge to the far edge.
    public static final void fillSpan(int startX, int endX, int height, int firstDepth, int secondDepth, int color) {
        projectPoint(startX, height, firstDepth);
        // projectPoint overwrites the shared screenYFixed and screenPixelX, so each result is copied
        // before the next call.
        int leftTopX = screenYFixed;
        int topY = screenPixelX;
        projectPoint(startX, height, secondDepth);
        int leftBottomX = screenYFixed;
        int bottomY = screenPixelX;
        // Nothing is drawn when both near corners lie right of the 128-pixel screen.
        if ((leftTopX < leftBottomX ? leftTopX : leftBottomX) > 128)
            return;
        int rightTopX = edgeX(endX, firstDepth);
        int rightBottomX = edgeX(endX, secondDepth);
        // Nothing is drawn when both far edges lie left of the screen.
        if ((rightTopX < rightBottomX ? rightBottomX : rightTopX) < 0)
            return;

        graphics.setColor(color);
        int innerLeft;
        if (leftTopX > leftBottomX) {
            DirectUtils.getDirectGraphics(graphics)
                    .fillTriangle(leftTopX, bottomY, leftBottomX, bottomY, leftTopX, topY, graphics.getColor() & 0xffffff | 0xff000000);
            innerLeft = leftTopX;
        } else {
            DirectUtils.getDirectGraphics(graphics)
                    .fillTriangle(leftBottomX, topY, leftTopX, topY, leftBottomX, bottomY, graphics.getColor() & 0xffffff | 0xff000000);
            innerLeft = leftBottomX;
        }

        int innerRight;
        if (rightTopX < rightBottomX) {
            DirectUtils.getDirectGraphics(graphics)
                    .fillTriangle(rightTopX, bottomY, rightBottomX, bottomY, rightTopX, topY, graphics.getColor() & 0xffffff | 0xff000000);
            innerRight = rightTopX;
        } else {
            DirectUtils.getDirectGraphics(graphics)
                    .fillTriangle(rightBottomX, topY, rightTopX, topY, rightBottomX, bottomY, graphics.getColor() & 0xffffff | 0xff000000);
            innerRight = rightBottomX;
        }

        // The triangles cover the slanted ends; this rectangle fills the gap between their inner
        // edges.
        graphics.fillRect(innerLeft, topY, innerRight - innerLeft, bottomY - topY);
    }

    // Picks a random offset and direction for the wobbling marker.
    public static final void resetWobble() {
        arrowOffsetX = 2 + nextPositiveRandom() % 18;
        if ((nextPositiveRandom() & 1) == 0) {
            arrowOffsetY = 8;
            arrowOffsetX += 4;
        } else {
            arrowOffsetY = -8;
        }
    }

    // Value for the current section of the track; also updates the animation frame.
    public static final int computeJumpHeight() {
        int firstSectionEnd = stageTable[2] * 1000;
        int secondSectionEnd = stageTable[6] * 1000;
        int hazard;
        if (runwayPosition >= leanRate * 1000 && runwayPosition < firstSectionEnd) {
            // Hazard falls linearly from 256 at the section start to 0 at its end. For example,
            // leanRate 100, stageTable[2] 200 and runwayPosition 150000 give 128. An empty or
            // reversed section never enters this branch, so the divisor is not zero here.
            hazard = (firstSectionEnd - runwayPosition) / (stageTable[2] - leanRate) * 256 / 1000;
            // The frame steps once every 256 track units and cycles 9, 0, 1, ... 8.
            figureSprite = ((runwayPosition - leanRate * 1000) / 256000 + 9) % 10;
        } else if (runwayPosition >= firstSectionEnd && runwayPosition < secondSectionEnd) {
            hazard = ((secondSectionEnd - runwayPosition) / (stageTable[6] - stageTable[2]) << 8) / 1000;
            figureSprite = ((runwayPosition - firstSectionEnd) / 256000 + 9) % 10;
        } else {
            if (runwayPosition < secondSectionEnd || runwayPosition >= podiumY * 1000) {
                return 0;
            }
            hazard = ((podiumY * 1000 - runwayPosition) / (podiumY - stageTable[6]) << 8) / 1000;
            if (hazard < 128) {
                // This counts frames past the midpoint of the last section; paintJump treats a
                // count of 1 as the first such frame.
                descentFrames++;
            }

            jumpSpeed = hazard << 1;
            // The frame goes from 0 at hazard 256 to 9 at hazard 0 and is clamped to 0..8 below.
            figureSprite = (256 - hazard) * 9 >> 8;
            int frame = 0;
            if ((figureSprite < 8 ? figureSprite : 8) >= 0) {
                frame = figureSprite < 8 ? figureSprite : 8;
            }
            figureSprite = frame;
        }
        // The shift applies to the whole sum: (quadraticCoeff * h² / 256 + tableScroll * h) >> 6. At hazard
        // 256 this is (quadraticCoeff + tableScroll) * 4, and at hazard 0 it is 0.
        return quadraticCoeff * (hazard * hazard >> 8) + tableScroll * hazard >> 6;
    }

    public static final void drawSprite(int worldX, int worldY, int worldZ, int tile) {
        projectPoint(worldX, worldY, worldZ);
        drawImage(tile, screenYFixed, screenPixelX, Graphics.BOTTOM | Graphics.RIGHT, 0);
    }

    public static final void drawSun() {
        projectPoint(28672, 256, 7184);
        if (gameMode != 1) {
            if (screenYFixed <= 128) {
                fillSpan(28672, 33792, 0, 6896, 5648, 14659429);
                fillSpan(28672, 33792, 0, 7152, 6896, 11304243);
            }
            return;
        }
        if (screenYFixed <= 128) {
            fillSpan(28672, 33792, 0, 6896, 5648, 14656069);
            fillSpan(28672, 33792, 0, 7152, 6896, 11301667);
        }
    }

    //
    // Distance of the given lane; lanes before the current one never drop below their minimum.
    //
    public static final int jumperDistance(int lane) {
        int distance = competitors[lane].score;
        if (lane < currentCompetitor && distance < queuedScores[lane]) {
            distance = queuedScores[lane];
        }
        return distance;
    }

    public static final void drawDistanceRuler(int startMark, int endMark, int progress) {
        int count = currentCompetitor;
        // The inputs are scaled up by 32 for precision and scaled back afterwards. The maximum
        // progress of 255 gives 16320, just short of 1<<14.
        int viewMark = sinLerp(startMark << 5, endMark << 5, progress << 6) >> 5;

        // This uses the same scale as the bottom gauge in paintJump: units past 20513, times
        // 2/5, times 100/256. The reset podiumY of 64256 gives 6834.
        int currentDistance = (podiumY - 20513 << 1) / 5 * 100 >> 8;
        int scaleOffset = (currentDistance - 1300) * 78 / 100;
        // A value v maps to x = (v - viewMark) * 78 / 100 + 38, so 100 units span 78 pixels.
        int baseX = (currentDistance - viewMark) * 78 / 100 + 38;

        if (attemptCount > 0) {
            // This draws six lanes regardless of currentCompetitor, so competitors needs at least six
            // entries while attemptCount is positive.
            count = 6;
        }

        if (gaugeShortfall > 128) {
            // gaugeShortfall decays by 7/8 per call until it reaches 128 or less, for example 1500,
            // 1312, 1148. During the intro, paintJump subtracts gaugeShortfall / 128 from the shown
            // gauge.
            gaugeShortfall = gaugeShortfall * 7 >> 3;
        }
        drawGradient();

        int hasCurrent = 0;
        if (jumperDistance(currentCompetitor) <= endMark)
            hasCurrent = 1;

        int showCurrent = hasCurrent;

        // Scale labels 13..20 with their tick marks
        for (int tick = 0; tick < 8; tick++) {
            // Tick t sits at value (t + 13) * 100, which matches its label.
            int tickX = baseX - scaleOffset + tick * 78;
            int scaleLabel = tick + 13;
            drawImage(90 + scaleLabel / 10 % 10, tickX - 3 - 7, 38, Graphics.BOTTOM | Graphics.LEFT, 0);
            drawImage(90 + scaleLabel % 10, tickX - 3, 38, Graphics.BOTTOM | Graphics.LEFT, 0);
            drawImage(5, tickX, 46, Graphics.BOTTOM | Graphics.HCENTER, 0);
            drawImage(5, tickX + 39, 46, Graphics.BOTTOM | Graphics.HCENTER, 0);
        }

        int markerX = baseX + 19;
        // Whichever marker is lower on screen is drawn last, so it lies on top.
        if (arrowOffsetY < 0) {
            drawImage(4, markerX + arrowOffsetX, 82 + arrowOffsetY, Graphics.VCENTER | Graphics.LEFT, 0);
            drawImage(4, markerX, 82, Graphics.VCENTER | Graphics.LEFT, 0);
        } else {
            drawImage(4, markerX, 82, Graphics.VCENTER | Graphics.LEFT, 0);
            drawImage(4, markerX + arrowOffsetX, 82 + arrowOffsetY, Graphics.VCENTER | Graphics.LEFT, 0);
        }

        graphics.drawLine((bestRecord - viewMark) * 78 / 100 + 38, 50, (bestRecord - viewMark) * 78 / 100 + 38 + 38, 113);
        graphics.setColor(16777215);
        // Once progress passes 192, the current lane's line blinks with bit 4 of progress.
        if (progress > 192 && (progress >> 4 & 1) == 1 && showCurrent != 0) {
            graphics.drawLine(baseX, 50, baseX + 38, 113);
        }

        for (int tick = 0; tick < count; tick++) {
            if (tick != currentCompetitor || showCurrent == 0) {
                graphics.drawLine(baseX + (jumperDistance(tick) - currentDistance) * 78 / 100, 50, baseX + (jumperDistance(tick) - currentDistance) * 78 / 100 + 38, 113);
            }
        }

        // Flag poles with lane icons
        graphics.setColor(8092027);
        int lane;
        for (lane = 0; lane < count; lane++) {
            if (lane != currentCompetitor || showCurrent == 0) {
                // Pole heights are staggered by index, from 8 pixels for lane 0 to 18 for lane 5.
                int poleHeight = (12 + lane * 3 << 1) / 3;
                int poleX = (jumperDistance(lane) - currentDistance) * 78 / 100 + baseX + 38;
                graphics.drawLine(poleX, 113, poleX, 113 - poleHeight);
                drawImage(14 + competitors[lane].colorIndex, poleX, 113 - poleHeight, Graphics.BOTTOM | Graphics.LEFT, 0);
            }
        }

        // The current lane's flag blinks with bit 6, which is slower than its line.
        if (showCurrent != 0 && progress > 192 && (progress >> 6 & 1) == 1) {
            int poleHeight = (12 + lane * 3 << 1) / 3;
            graphics.setColor(8092027);
            int poleX = baseX + 38;
            graphics.drawLine(poleX, 113, poleX, 113 - poleHeight);
            drawImage(14 + competitors[currentCompetitor].colorIndex, poleX, 113 - poleHeight, Graphics.BOTTOM | Graphics.LEFT, 0);
        }
    }

    public static final void drawJumper() {
        int jumperX = runwayPosition / 1000;
        projectPoint(jumperX, 0, 6272);
        drawImage(121, screenYFixed, screenPixelX, Graphics.VCENTER | Graphics.RIGHT, 0);

        if (elapsedTime <= 4) {
            if (elapsedTime != 1 && elapsedTime != 0) {
                // The frame advances every 320 track units and cycles through four tiles starting
                // at 81.
                drawImage(81 + runwayPosition / 160000 * 5 / 10 % 4, screenYFixed, screenPixelX, Graphics.BOTTOM | Graphics.RIGHT, 0);
            } else {
                drawImage(120, screenYFixed - 7, screenPixelX + 2, Graphics.BOTTOM | Graphics.RIGHT, 0);
            }
            if (screenState == 4 && (elapsedTime == 2 || elapsedTime == 1)) {
                if (jumperX < 17920 && (runStartTime >= 0 || stateTimer <= 5000 || !blinkOn)) {
                    drawFeedbackMarks(phaseTime, 64);
                }
            }
            return;
        }

        if (jumperX >= stageTable[6] && jumperX < podiumY) {
            // figureSprite stays within 0..9 and indexes the 36 entries loaded in loadJump.
            drawSprite(jumperX, jumperHeight / 4, 6272, curveTangents[figureSprite]);
        } else if (jumperX >= podiumY) {
            if (phaseTime > 350) {
                int frame = runwayPosition / 160000 * 5 / 10 % 4;
                drawSprite(jumperX, jumperHeight / 4, 6272, 81 + frame);
            } else {
                drawSprite(jumperX, jumperHeight / 4, 6272, 7);
            }
        } else {
            int frame = runwayPosition / 160000 * 5 / 10 % 4;
            drawSprite(jumperX, jumperHeight / 4, 6272, 81 + frame);
        }

        for (int side = 0; side < 2; side++) {
            // This reads the stageTable pairs at indices 2,3 and 6,7.
            int pairIndex = (side << 2) + 2;
            drawSprite(stageTable[pairIndex], 0, 5728, 80 + 26 + stageTable[pairIndex + 1]);
            drawImage(128, screenYFixed, screenPixelX + 14, Graphics.BOTTOM | Graphics.RIGHT, 0);
        }

        if (stage < 2 || jumperX < stageTable[6] + 384) {
            drawSprite(jumperX, 0, 5576, 105);
        }
    }

    //
    // Draws two markers that follow the track position; markerPastEdge is set once they pass x=103.
    //
    public static final void drawCloseup() {
        // Each 512 track units past 19968 moves the markers 96 pixels.
        int offsetX = (runwayPosition / 1000 - 19968) * 96 >> 9;
        if (athleteHeight > 65536) {
            athleteHeight = 65536;
        }
        int baseY = turnScores[16] + turnScores[14] >> 17;
        // At athleteHeight 32768 this gives baseY / 3; at the clamped maximum of 65536 it gives baseY.
        int tiltY = ((athleteHeight - 32768 >> 7) * baseY >> 7) / 3 + baseY / 3;
        drawImage(2, -4 + offsetX + 7, baseY, Graphics.TOP | Graphics.RIGHT, 0);
        boolean pastEdge = false;
        if (-4 + offsetX + 7 > 103) {
            pastEdge = true;
        }
        markerPastEdge = pastEdge;
        drawImage(1, -4 + offsetX - -6, tiltY - 8, Graphics.TOP | Graphics.RIGHT, 0);
    }

    //
    // drawJumpBackground — sky, ground bands, track lines and the finish area.
    //
    public static final void drawJumpBackground() {
        int skylineHorizon = 23552;
        int skylineHeight = toScreenY(0, skylineHorizon);
        int seaY = 7200;
        int seaEndY = toScreenY(0, seaY);

        int middleY = 5648;

        int middleScreenY = toScreenY(0, middleY);
        int nearGroundY = toScreenY(0, 6848);
        int groundY = toScreenY(0, 6016);

        // 1. Sky
        if (gameMode != 1) {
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

            int col0 = skillLevel + 1;
            boolean otherSideView = false;
            // The alternate column view applies only when gameMode is not 3, elapsedTime is 5, stage
            // is 2 and podiumY exceeds 31488.
            if (gameMode != 3) {
                if (elapsedTime == 5) {
                    if (stage == 2 && podiumY > 31488) {
                        otherSideView = true;
                    }
                }
            }

            drawColumns(skylineX, skylineWidth, col0, otherSideView);
        }

        // 2. Ground bands and horizontal lines
        if (gameMode != 1) {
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

        int leftWorldX = 17920;
        int farDepth = 6784;
        projectPoint(leftWorldX, 0, farDepth);
        int leftX = screenYFixed;
        int leftY = screenPixelX;

        int rightWorldX = 20481;
        projectPoint(rightWorldX, 0, farDepth);
        int rightX = screenYFixed;
        int rightY = screenPixelX;

        // Edge lines are drawn only when the stretch from x 17920 to 20481 overlaps the 128-pixel
        // screen.
        if (leftX <= 128 && rightX >= 0) {
            int pointX = 20481;
            int pointDepth = 6016;
            projectPoint(pointX, 0, pointDepth);
            int nearX = screenYFixed;
            int nearY = screenPixelX;

            graphics.setColor(16777215);
            graphics.drawLine(nearX, nearY, rightX, rightY);
            graphics.drawLine(nearX + 1, nearY, rightX + 1, rightY);
            graphics.drawLine(nearX + 2, nearY, rightX + 2, rightY);
            graphics.drawLine(nearX + 3, nearY, rightX + 3, rightY);
            graphics.drawLine(nearX + 4, nearY, rightX + 4, rightY);
            graphics.setColor(7540752);
            graphics.drawLine(nearX + 5, nearY, rightX + 5, rightY);
            graphics.drawLine(nearX + 6, nearY, rightX + 6, rightY);
            graphics.drawLine(nearX + 7, nearY, rightX + 7, rightY);
            graphics.drawLine(nearX + 8, nearY, rightX + 8, rightY);
            graphics.drawLine(nearX + 8, nearY, rightX + 8, rightY);

            pointX = 19968;
            pointDepth = 6016;
            projectPoint(pointX, 0, pointDepth);
            nearX = screenYFixed;
            nearY = screenPixelX;

            pointX = 19968;
            pointDepth = farDepth;
            projectPoint(pointX, 0, pointDepth);
            int farMidX = screenYFixed;
            int farMidY = screenPixelX;

            graphics.setColor(16777215);
            graphics.drawLine(nearX, nearY, farMidX, farMidY);

            pointX = 17920;
            pointDepth = 6016;
            projectPoint(pointX, 0, pointDepth);
            final int nearLeftX = screenYFixed;
            final int nearLeftY = screenPixelX;

            graphics.setColor(16777215);
            graphics.drawLine(nearLeftX, nearLeftY, leftX, leftY);
        }

        drawSun();

        for (int pole = 0; pole < 4; pole++) {
            // The buttons sit at x -768, 6912, 14592 and 22272.
            int poleX = pole * 7680;
            poleX -= 768;
            projectPoint(poleX, 0, 8448);
            drawButton(screenYFixed, screenPixelX, false);
        }

        if (elapsedTime == 4 && foulFlagRaised) {
            drawSprite(20481, 0, 7680, 133);
            return;
        }

        drawSprite(20481, 0, 7680, 132);
    }

    // Per-frame camera update and drawing for the current phase.
    public static final void paintJump() {
        if (screenState == 14) {
            if (!resultsProfileLoaded) {
                resultsProfileLoaded = true;
            }

            drawDistanceRuler(landingFrames, bonusStars, (phaseTime << 8) / 2000 < 255 ? (phaseTime << 8) / 2000 : 255);

            graphics.setColor(16777215);
            drawText(1024, competitors[currentCompetitor].name, 64, 81, Graphics.BOTTOM | Graphics.HCENTER);

            if (phaseTime > 2000) {
                drawEnergyBar(targetResults[currentCompetitor], 0, true);
            } else {
                drawEnergyBar(targetResults[currentCompetitor] - gaugeShortfall / 128, 0, true);
            }
            if (phaseTime > 3000) {
                advance = true;
                resultsProfileLoaded = false;
            }
            return;
        }

        if (screenState < 4) {
            updateJump();
        }

        switch (elapsedTime) {
            case 0: {
                // t reaches 1<<14 when phaseTime reaches 10000.
                int t = (phaseTime << 14) / 10000;
                cameraX = sinLerp(31232, runwayPosition / 1000, t);
                pitchSine = sinLerp(1280, 2560, t);
                cameraDepth = 3200;
                cameraPitch = sinLerp(3840, 7680, t);
                phaseTime += frameStep;
                break;
            }
            case 1:
                cameraX = runwayPosition / 1000;
                pitchSine = 2560;
                cameraDepth = 3200;
                cameraPitch = 7680;
                break;
            case 2: {
                int t = 0;
                if (runwayPosition >= 17920000) {
                    t = (runwayPosition - 17920000) / 3;
                }
                // The lead is largest at runwayPosition 19968000, where it adds 199680, and it shrinks
                // linearly on both sides.
                int j = runwayPosition + t + (19968000 - absoluteValue(runwayPosition - 19968000)) / 100;
                t = runwayPosition / 1000;
                cameraX = j / 1000;
                // At track position 19968 the camera drops to 2560 - 1248 = 1312.
                pitchSine = 2560 - (19968 - absoluteValue(t - 19968) >> 4);
                cameraDepth = 3200;
                cameraPitch = 7680 - (19968 - absoluteValue((runwayPosition / 1000) - 19968)) / 5;
                break;
            }
            case 4: {
                // This check runs before phaseTime is zeroed below, so on the first frame an phaseTime
                // carried over from the previous phase can set foulFlagRaised.
                if (!foulFlagRaised && phaseTime > 2000) {
                    foulFlagRaised = true;
                }
                if (!nextCompetitorDue) {
                    phaseTime = 0;
                    nextCompetitorDue = true;
                }
                int t;
                // The blend completes at phaseTime 4000 and is clamped so sinLerp stays in range.
                t = phaseTime * 16384 / 4000;
                if (t > 16384) {
                    t = 16384;
                }
                int j = sinLerp(2560, 1280, 6048);
                int pitchTarget = sinLerp(256, 512, 6048);
                cameraX = sinLerp(20864, 21537, t);
                pitchSine = sinLerp(1280, j, t);
                cameraDepth = sinLerp(3200, 3072, t);
                cameraPitch = sinLerp(3712, pitchTarget, t);

                if (phaseTime < 50000) {
                    phaseTime += frameStep;
                    runwayPosition += advanceDistance(phaseTime);
                }
                break;
            }
            case 5:
                if (descentFrames == 1) {
                    // On the first frame after the hazard drops below 128, this records the
                    // camera's lag behind runwayPosition per unit of frameStep. frameStep must be
                    // non-zero at this point.
                    javelinTimer = (runwayPosition - cameraX * 1000) / frameStep;
                }
                if (descentFrames > 0 && javelinTimer > 0) {
                    // jumpSpeed is twice the hazard and below 256 here, so the catch-up slows as
                    // the hazard falls. This break leaves pitchSine, cameraDepth and cameraPitch at their
                    // earlier values.
                    cameraX += javelinTimer * frameStep / 1000 * jumpSpeed >> 8;
                    break;
                }
                cameraX = runwayPosition / 1000;
                pitchSine = 1280;
                cameraDepth = 3200;
                cameraPitch = 3840;
                break;
            default:
                break;
        }

        if (elapsedTime == 6) {
            if (!resultsProfileLoaded) {
                gradientStops = rulerGradient;
                // Entries are read in pairs. gradientStops is set only once until resultsProfileLoaded is
                // cleared.
                gradientStopCount = gradientStops.length / 2;
                resultsProfileLoaded = true;
            }

            if (screenState != 4) {
                phaseTime += frameStep;
            }

            drawDistanceRuler(landingFrames, bonusStars, (phaseTime << 8) / 2000 < 255 ? (phaseTime << 8) / 2000 : 255);

            if (recordBroken) {
                drawSelectionBox();
            }

        } else if (elapsedTime == 3) {
            if (!closeupProfileLoaded) {
                gradientStops = turnScores;
                gradientStopCount = gradientStops.length / 2;
                closeupProfileLoaded = true;
            }

            drawGradient();

            int closeupY = turnScores[16] + turnScores[14] >> 17;
            drawImage(2 + 1, 64 + 32, closeupY, Graphics.VCENTER | Graphics.HCENTER, 0);

            if ((phaseTime / 150 & 1) == 0) {
                drawImage(128, 64, 32 + 64, Graphics.BOTTOM | Graphics.HCENTER, 0);
            }

            drawCloseup();

        } else {
            // Clearing closeupProfileLoaded makes a later return to elapsedTime 3 reload gradientStops.
            if ((elapsedTime == 5 || elapsedTime == 4) && closeupProfileLoaded) {
                closeupProfileLoaded = false;
            }

            drawJumpBackground();

            drawJumper();

            if (foulFlagRaised) {
                drawSelectionBox();
            }
        }

        // Bottom gauge
        if (screenState != 3 && elapsedTime != 6 && elapsedTime != 4) {
            if (elapsedTime == 1) {
                int fadeTime = phaseTime > 1000 ? 1000 : phaseTime;
                int j = 65535;

                // The gauge counts down from 65535 to 0 over the first 1000 of phaseTime.
                j = j - fadeTime * j / 1000;
                drawEnergyBar(0, j, true);
                return;
            }
            int j = 0;
            if (runwayPosition / 1000 < podiumY) {
                j = runwayPosition / 1000;
                j -= 20513;
            } else {
                j = podiumY - 20513;
            }
            if (j < 0) {
                j = 0;
            }

            if (elapsedTime == 3) {
                j = 0;
            }

            // This matches drawDistanceRuler's currentDistance. For example, position 23073 gives 2560 * 2
            // / 5 * 100 / 256 = 400.
            j = j * 2 / 5;
            j *= 100;
            j /= 256;

            drawEnergyBar(j, 0, true);
        }
    }

    public static final void loadJump() {
        loadImageGroup(1);
        loadImageGroup(6);

        curveTangents = loadInts(0, 188 + 240, 36, null);

        // stageTable is allocated only here; resetJump clears it in place and unloadJump sets
        // it to null. resetJump therefore needs loadJump to have run since the last release.
        stageTable = new int[8];

        turnScores = loadInts(0, 188, 128, null);
        rulerGradient = loadInts(0, 188 + 128, 112, null);

        projectedPointCount = gradientStopCount;
        leanVelocity = 1000000000;
        landingFrames = 1829;
        bonusStars = 1829;
        foulFlagRaised = false;

        allocPressHistory();

        if (gameMode == 1) {
            // Alternate color pairs for this variant
            int[] palette = loadInts(0, 188 + 620, 72, null);
            // This must follow the loads of turnScores and rulerGradient above.
            replacePairs(turnScores, palette, 3, 2);
            replacePairs(rulerGradient, palette, 5, 4);
        }
    }

    public static final void unloadJump() {
        horizonPoints = null;
        turnScores = null;
        rulerGradient = null;
        curveTangents = null;
        stageTable = null;

        freeImageGroup(1);
        freeImageGroup(6);

        clearPressHistory();
    }

    public static final void resetJump(boolean fullReset) {
        elapsedTime = 0;
        closeupProfileLoaded = false;
        eventLatch = false;
        takeOffStarted = false;
        recordBroken = false;
        hasLanded = false;
        mainPhaseEnd = false;
        nextCompetitorDue = false;
        foulFlagRaised = false;
        resultsProfileLoaded = false;
        leanVelocity = 1000000000;
        smoothedSpeed = 256;
        advance = true;
        gaugeShortfall = 1500;
        podiumY = 64256;

        phaseTime = 0;
        descentFrames = 0;
        javelinTimer = 0;
        figureSprite = 0;
        activeLane = 0;
        thirdPlaceLayer = 0;
        runwayPosition = 0;
        stage = 0;

        for (int i = 0; i < 8; i++) {
            stageTable[i] = 0;
        }

        resetWobble();

        resetTapState();
    }

    // Integrates position and speed over dt milliseconds.
    public static final void advancePhysics(int dt) {
        // Rates are per 1000 of dt and truncated at each step; for example, accumulator 5000 with
        // dt 40 adds 200.
        runwayPosition += accumulator * dt / 1000;
        throwAngle += landingAngle * dt / 1000;
        // throwAngle is updated first, so athleteHeight moves by the new value.
        athleteHeight += throwAngle * dt / 1000;
    }

    /* the graphics object used for drawing */

    /* the main thread of the game */

    /* the single instance of the canvas */

    public static final void updateJump() {
        // Taken before runwayPosition changes this frame, so every trackPosition test below sees last
        // frame's value, in thousandths of runwayPosition.
        int trackPosition = runwayPosition / 1000;
        phaseTime += frameStep;

        // Screen 14 scores the computer players, then steps currentCompetitor through the slots one
        // pause at a time; the phase switch below does not run.
        if (screenState == 14) {
            if (lowerIsBetter) {
                for (int i = playerCount; i < 6; i++) {
                    int result = ratingToDistance(competitors[i].skill + nextPositiveRandom() % 20);
                    currentCompetitor = i;
                    targetResults[i] = result;
                    resultText = formatNumber(result, false);
                    queueScore(result, distanceToRating(result));
                }
                // One below playerCount because the nextCompetitorDue block right after increments it
                // first, so the first slot shown is playerCount.
                currentCompetitor = playerCount - 1;
                nextCompetitorDue = true;
                lowerIsBetter = false;
                gradientStops = rulerGradient;
                gradientStopCount = gradientStops.length / 2;
            }

            if (nextCompetitorDue) {
                currentCompetitor++;
                // Six slots in all; stepping past the last one leaves for screen 13.
                if (currentCompetitor == 6)
                    changeScreen(13);
                else {
                    nextCompetitorDue = false;
                    resultsProfileLoaded = false;
                    gaugeShortfall = 10000;
                    phaseTime = 0;
                    // Inverse of the case 6 score: score 100 gives 100*5/2 = 250, *256/100 = 640,
                    // podiumY 21153; (21153 - 20513)*2/5*100/256 gives 100 back.
                    podiumY = 20513 + targetResults[currentCompetitor] * 5 / 2 * 256 / 100;
                    resetWobble();
                    landingFrames = bonusStars;
                    bonusStars = targetResults[currentCompetitor];
                }
            }

            return;
        }

        switch (elapsedTime) {
            case 0:
                // Phase 0 ends after 10000 ms, or at once on screen 4.
                if ((phaseTime > 10000) || (screenState == 4)) {
                    thirdPlaceLayer = 0;
                    phaseTime = 0;
                    elapsedTime = 1;
                }
                break;

            case 2:
                runwayPosition += advanceDistance(phaseTime);

                // Latched only while activeLane is still 0, the first frame trackPosition reaches
                // 17920.
                if ((trackPosition >= 17920) && (activeLane == 0))
                    activeLane = baseValue;

                // Reset to exactly 19968 * 1000 so later trackPosition values continue from the
                // threshold.
                if (trackPosition >= 19968) {
                    elapsedTime = 3;
                    phaseTime = 0;
                    athleteHeight = 32768;
                    throwAngle = 9216;
                    landingAngle = 9216;
                    leanRate = 0;
                    runwayPosition = 19968000;
                    // Example: activeLane 1174000 gives 450000 + 150000/15 = 460000.
                    accumulator = 450000 + ((activeLane - 1024000) / 15);
                }
                break;

            case 3:
                if (!eventLatch) {
                    // eventLatch allows this only once, and the break below skips physics, the
                    // bonus check and the timeout for that frame.
                    if (athleteHeight >= 65536) {
                        throwAngle = -throwAngle;
                        leanRate = trackPosition;
                        jumpSpeed = 1792 + baseValue / 3000;

                        smoothedSpeed = 210 + ((activeLane / 1000) - 1024) / 24 - ((20513 - leanRate) / 4);

                        /* keep the value within 220..275 */
                        if (smoothedSpeed >= 275)
                            smoothedSpeed = 275;

                        if (smoothedSpeed < 220)
                            smoothedSpeed = 220;

                        // quadraticCoeff takes jumpSpeed, and arrowOffsetX its negation, before it is cut below.
                        quadraticCoeff = jumpSpeed;
                        arrowOffsetX = -quadraticCoeff;

                        // Keeps about 80% with integer rounding: 2000 becomes 1000 + 600 = 1600.
                        jumpSpeed = jumpSpeed / 2 + ((jumpSpeed * 6) / 20);

                        eventLatch = true;
                        // Records the turnaround time; the phase ends 200 ms after it.
                        leanVelocity = phaseTime;

                        stageTable[2] = 24064 - (20513 - leanRate) - ((jumpSpeed) / 72);
                        stageTable[6] = stageTable[2] + 2176;
                        podiumY = stageTable[6] + 3200;

                        athleteHeight = 65536;
                        vibrate(10);
                        break;
                    }

                    advancePhysics(frameStep);
                }

                // Applies the bonus automatically past 20513000 if the key was not used;
                // takeOffStarted, shared with handleJumpKey, limits the 20x scale to once.
                if (!takeOffStarted && (runwayPosition > 20513000))  {
                    landingAngle *= 20;
                    takeOffStarted = true;
                }

                if (phaseTime > leanVelocity + 200) {
                    phaseTime = 0;

                    if (markerPastEdge)
                        elapsedTime = 4;
                    else {
                        elapsedTime = 5;
                        jumperHeight = 0;
                    }
                }
                break;

            case 4:
                // hasLanded limits the foul sound and score entry to once.
                if (foulFlagRaised && !hasLanded) {
                    hasLanded = true;
                    playSound(26, 120, 1);
                    resultText = "Foul";
                    queueScore(0, 0);
                    changeScreen(5);
                }
                break;

            case 5:
                if (trackPosition <= podiumY) {
                    runwayPosition += jumpSpeed * frameStep;
                    jumperHeight = computeJumpHeight();
                } else {
                    if (phaseTime > 350) {
                        runwayPosition += (jumpSpeed * frameStep) / 2;
                    }
                    jumperHeight = 0;
                }

                // stageTable holds four ints per stage at stage << 2: recorded time, done flag,
                // target time, rating. Only stages 0 and 1 are used.
                if ((stage < 2) && (stageTable[(stage << 2) + 1] == 0)) {
                    // A stage not hit in time is closed with rating 1 once runwayPosition passes 384000
                    // plus its target in thousandths.
                    if (runwayPosition > 384000 + (stageTable[(stage << 2) + 2] * 1000)) {
                        stageTable[(stage << 2) + 3] = 1;
                        stageTable[(stage << 2) + 1] = 1;
                        stage++;
                        playSound(21, 120, 1);
                    }
                }

                // podiumY is in trackPosition units, hence * 1000 to compare with runwayPosition.
                if (!advance && (runwayPosition > (podiumY * 1000))) {
                    advance = true;
                    phaseTime = 0;
                    vibrate(200);
                }

                if (advance && phaseTime > 700) {
                    landingFrames = bonusStars;
                    // Same formula as the case 6 score with shifts: << 1 is * 2, >> 8 is / 256;
                    // landingFrames keeps the previous value.
                    bonusStars = ((((((podiumY - 20513) << 1) / 5)) * 100) >> 8) ;
                    elapsedTime = 6;
                    phaseTime = 0;
                    gaugeShortfall = 10000;
                }
                break;

            case 6:
                {
                    // Zero at podiumY 20513; every 640 above it adds 100.
                    int score = (podiumY - 20513) * 2 / 5 * 100 / 256;

                    if (!recordBroken && (gameMode != 3) && (score > bestRecord)) {
                        drawMessage(texts[91]);
                        playSound(5, 160, 1);
                        recordBroken = true;
                        bestRecord = score;
                    }

                    if ((phaseTime > 2000)) {
                        resultText = formatNumber(score, false);
                        queueScore(score, distanceToRating(score));
                        changeScreen(5);
                        gaugeShortfall = 10000;
                    }
                }
        }
    }

    public static final void handleJumpKey(int keycode) {
        switch (elapsedTime) {
            case 1: {
                    boolean left = keyMatches(keycode, 131094);
                    boolean right = keyMatches(keycode, 131096);
                    if (left || right) {
                        // phaseTime is reset before the call, so the first tap is passed with time
                        // 0.
                        elapsedTime = 2;
                        phaseTime = 0;
                        handleTapInput(phaseTime, left, right);
                        resultText = "Foul";
                    }
                }
                break;

            case 2:
                boolean left = keyMatches(keycode, 131094);
                boolean right = keyMatches(keycode, 131096);
                // 17920000 is track position 17920 in runwayPosition's thousandths, the same cut-off where
                // updateJump latches activeLane.
                if ((runwayPosition < 17920000) && (left || right)) {
                    handleTapInput(phaseTime, left, right);
                }
                break;

            case 3:
                // Only before the turnaround and only once; the extra 177 ms step applies the new
                // landingAngle immediately.
                if (!takeOffStarted && !eventLatch && keyMatches(keycode, 196627)) {
                    landingAngle *= 20;
                    advancePhysics(177);
                    takeOffStarted = true;
                    clearKeys();
                }
                break;

            case 4:
                if (keyMatches(keycode, 196627)) {
                    resultText = "Foul";
                    queueScore(0, 0);
                    phaseTime = 0;
                    changeScreen(5);
                }
                break;

            case 5:
                if (keyMatches(keycode, 196627)) {
                    if (stage > 1)
                        break;

                    int timingError;
                    // Timing error against the stage target, clamped to 256.
                    if ((timingError = absoluteValue(runwayPosition / 1000 - stageTable[(stage << 2) + 2] - jumpSpeed / 72)) > 256)
                        timingError = 256;

                    // With the clamp, the inner block runs only for an error under 256 on an open
                    // stage; a full miss leaves the stage for the automatic close in updateJump.
                    if ((timingError != 256) || (stageTable[(stage << 2) + 1] != 0)) {
                        if ((stageTable[(stage << 2) + 1] == 0) && (timingError < 500)) {
                            stageTable[stage << 2] = runwayPosition / 1000;

                            if (stage == 0) {
                                // 256 - (256 - e) is e, so this blends (3712*smoothedSpeed/256) at
                                // weight (256 - e)/256 with 2176 at weight e/256; error 0 gives
                                // the full cursor-based distance.
                                int distance = ((3712 * smoothedSpeed >> 8) * (256 - timingError) >> 8) + (2176 * (256 - (256 - timingError)) >> 8);
                                stageTable[6] = stageTable[2] + distance;
                                podiumY = stageTable[6] + 3200;
                            } else {
                                // Same blend for the second stage, between 4352*smoothedSpeed/256 and
                                // 3200, added to the first stage's end point in stageTable[6].
                                int distance = ((4352 * smoothedSpeed >> 8) * (256 - timingError) >> 8) + (3200 * (256 - (256 - timingError)) >> 8);
                                podiumY = stageTable[6] + distance;
                            }

                            // Blends 3072 at error 0 toward 1024 at 256; error 128 gives (1536000
                            // + 512000)/1000 = 2048.
                            int speed = ((3072000 * (256 - timingError) >> 8) + (1024000 * (256 - (256 - timingError)) >> 8)) / 1000;
                            quadraticCoeff = speed;
                            arrowOffsetX = -quadraticCoeff;

                            stageTable[(stage << 2) + 1] = 1;
                            stageTable[(stage << 2) + 3] = 1;
                            // Rating 5 below error 60, one less per 60: 60 gives 4, 240 gives 1;
                            // the error stays under 256 here, so the rating is at least 1.
                            if (5 - timingError / 60 >= 1) {
                                stageTable[(stage << 2) + 3] = 5 - timingError / 60;
                            }
                            
                            // Vibrates for ratings 3 and below, i.e. error of 120 or more.
                            if (stageTable[(stage << 2) + 3] <= 3)
                                vibrate(10);

                            stage++;
                        }
                    }
                }
                break;

            case 6:
                if (keyMatches(keycode, 196627)) {
                    int score = (podiumY - 20513) * 2 / 5 * 100 / 256;
                    resultText = formatNumber(score, false);
                    queueScore(score, distanceToRating(score));
                    changeScreen(5);
                    gaugeShortfall = 128;
                }
                break;
        }
    }

    /**
     * Refreshes the menu.
     */
    public static final void prepareScoreTable() {
        firstRecordRow = 0;

        // During a game (gameStarted) screen 10 always shows table 0, others the currentEvent's table.
        if (gameStarted) {
            if (screenState == 10)
                shownTable = 0;
            else
                shownTable = currentEvent;
        }

        if (!gameStarted || screenState == 8 || screenState == 10)
            loadRecords(shownTable);

        tableScroll = 0;

        if (screenState == 8 || screenState == 10 || screenState == 13 || screenState == 7 || screenState == 9 || screenState == 11) {
            int index = 0;

            // Screens 8 and 10 scroll to the lowest slot held by a human player, ignoring -1;
            // other screens to the first human in rankOrder order.
            if (screenState == 8 || screenState == 10) {
                index = newRecordRows[0];

                for (int i = 1; i < playerCount; i++) {
                    if (newRecordRows[i] != -1 && (index == -1 || newRecordRows[i] < index))
                        index = newRecordRows[i];
                }
            } else {
                for (int i = 0; i < 6; i++) {
                    if (!competitors[rankOrder[i]].isBot) {
                        index = i;
                        break;
                    }
                }
            }

            // tableScroll is a scroll offset in 8.8 fixed point; the multiply runs before << 8. Row
            // height is fontHeight*3/2*2 + 3, 39 for font height 12, so index 2 scrolls to 78
            // pixels.
            tableScroll += index * ((((fontHeight(0) * 3) >> 1) * 2) + 3) << 8;

        }
    }

    public static final void drawScoreTable() {
        boolean showRecords = false;

        if (!gameStarted || screenState == 10 || screenState == 8)
            showRecords = true;

        int rowCount = showRecords ? 10 : 6;

        // Maximum scroll in 8.8: list height rowCount times the row height minus the visible height 127 -
        // fontHeight - 22, written with / and remainder. Font height 12: 10*39 - 93 = 297 pixels;
        // << 8 applies to the whole difference.
        int maxScroll = ((rowCount - (127 - fontHeight(0) - 22) / ((((fontHeight(0) * 3) >> 1) * 2) + 3)) * ((((fontHeight(0) * 3) >> 1) * 2) + 3)) - ((127 - fontHeight(0) - 22) - (127 - fontHeight(0) - 22) / ((((fontHeight(0) * 3) >> 1) * 2) + 3) * ((((fontHeight(0) * 3) >> 1) * 2) + 3)) << 8;

        // Held keys move frameDelta << 5 per frame in 8.8, i.e. frameDelta/8 pixels.
        if (isKeyHeld(131098))
            tableScroll -= (frameDelta << 5);

        if (isKeyHeld(131100))
            tableScroll += (frameDelta << 5);

        // Upper clamp first, so when the list fits and maxScroll is negative, tableScroll ends at
        // 0.
        if (tableScroll >= maxScroll)
            tableScroll = maxScroll;

        if (tableScroll < 0)
            tableScroll = 0;

        String header = null;
        int headerIndex = 9;

        if (screenState == 11)
            header = texts[72];
        else if (screenState == 9)
            header = texts[71];
        else if (screenState == 13) {
            header = replaceParam(texts[78], new StringBuffer().append(attemptCount).toString(), 1);
            headerIndex = 9 + shownTable;
        } else if (screenState == 7) {
            header = texts[79];
            headerIndex = 9 + shownTable;
        } else if (screenState == 8) {
            header = texts[80];
            headerIndex = 9 + shownTable;
        } else if (screenState == 10)
            header = texts[80];
        else {
            header = texts[47 + shownTable];
            headerIndex = 9 + shownTable;
        }

        int rowIndex = firstRecordRow;

        int rowY = 22 - (tableScroll >> 8);

        while (rowY < 127 - fontHeight(0) && rowIndex < rowCount) {
            // Rows lying wholly above the top edge at 22 are skipped without drawing.
            if (rowY <= 22 - (((((fontHeight(0) * 3) >> 1) * 2) + 3))) {
                rowY += (((fontHeight(0) * 3) >> 1) * 2) + 3;
                ++rowIndex;
                continue;
            }

            int entryIndex;
            entryIndex = rowIndex;

            if (gameStarted && showRecords == false)
                entryIndex = rankOrder[rowIndex];

            String name;
            String entryName = (showRecords == false) ? (competitors[entryIndex].name) : recordNames[rowIndex];
            String placeText = new StringBuffer().append((showRecords == false) ? (rowIndex + 1) : recordValues[rowIndex + 10]).toString();

            String texts[] = {placeText, entryName};

            name = replaceParams(GameCanvas.texts[58], texts);

            int score = -1;
            // recordValues is in blocks of 10 per slot: [slot] value, [slot+10] rank, [slot+20] icon
            // offset in the top byte and score in the low 24 bits, [slot+30] time in seconds.
            int iconTile = 14 + ((gameStarted && showRecords == false) ? competitors[entryIndex].colorIndex : (recordValues[rowIndex + 20] >> 24 & 255));
            int date = 0;
            String noteText = null;

            if (gameStarted && showRecords == false) {
                if (screenState == 13 || screenState == 7) {
                    score = competitors[entryIndex].score;

                    if (currentEvent == 1)
                        noteText = formatNumber(-competitors[entryIndex].pendingScore, true);
                    else
                        noteText = formatNumber(competitors[entryIndex].pendingScore, false);
                } else if (screenState == 9 || screenState == 11)
                    score = competitors[entryIndex].totalScore;
            } else {
                score = recordValues[rowIndex + 20] & 16777215;

                if (shownTable == 0) {
                    score = recordValues[rowIndex];
                    // getOffset takes era 1 (AD), a zero-based month, hence savedTextHeight - 1, and
                    // milliseconds into the day; the shifted seconds are then converted again.
                    setDateFromSeconds(date = recordValues[entryIndex + 30]);
                    /* shift the stored time by the local time zone offset */
                    setDateFromSeconds(date + TimeZone.getDefault().getOffset(1, year, savedTextHeight - 1, dayOfMonth, 1, secondsOfDay * 1000) / 1000);
                    noteText = formatTimestamp(GameCanvas.texts[25]);
                } else {
                    // Table 1 is stored negated and shown with the alternate format.
                    if (shownTable == 1)
                        noteText = formatNumber(-recordValues[rowIndex], true);
                    else
                        noteText = formatNumber(recordValues[rowIndex], false);
                }
            }

            int rowColor = 8355711;

            if (screenState == 13 || screenState == 7 || screenState == 9 || screenState == 11) {
                // Computer players' rows use a lighter grey.
                if (entryIndex >= playerCount)
                    rowColor = 12566463;
            }

            if (screenState == 8 || screenState == 10) {
                for (int i = 0; i < playerCount; i++) {
                    // While blinkOn, rows held by a player on screens 8 and 10 are highlighted.
                    if ((newRecordRows[i] == rowIndex) && blinkOn)
                        rowColor = 16754944;
                }
            }

            /* draw a list entry */
            drawListRow(name, rowColor, iconTile, score, noteText, rowY);

            if (rowIndex == 0)
                drawRowDivider(rowY - 3, true);

            rowY += ((((fontHeight(0) * 3) >> 1) * 2) + 3);
            ++rowIndex;

            // Divider after the last row of the table.
            if ((showRecords && rowIndex == 10) || (!showRecords && rowIndex == 6))
                drawRowDivider(rowY, false);
        }

        /* clear the rest of the screen */
        if (rowY < 127 - fontHeight(0)) {
            graphics.setColor(16777215);
            graphics.fillRect(0, rowY, 128, (127 - fontHeight(0)) - rowY);
        }

        drawHeader(headerIndex, header, false);


        if (!gameStarted && blinkOn) {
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

        if (tableScroll > 0)
            showUpArrow = true;

        boolean showDownArrow = false;

        if (tableScroll < maxScroll)
            showDownArrow = true;

        drawArrows(showUpArrow, showDownArrow);
    }

    public static final void handleScoreTableKey(int keycode) {
        if (keyMatches(keycode, 13)) {
            activateItem(14, 1);
        } else if (keyMatches(keycode, 131094)) {
            --shownTable;

            // Tables 0..4 cycle in both directions.
            if (shownTable < 0)
                shownTable = 4;

            prepareScoreTable();
        } else if (keyMatches(keycode, 131096)) {
            ++shownTable;

            if (shownTable >= 5)
                shownTable = 0;

            prepareScoreTable();
        }
    }

    public static final String defaultRecordName(int kind, int value) {
        return "Kim";
    }

    public static final int defaultRecordScore(int kind, int value) {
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

    public static final int defaultRecordRating(int kind, int value) {
        int result = 0;
        switch (kind) {
            case 1:
                result = computeRating(9770 + value * 230);
                break;

            case 2:
                result = hammerPointsFor((8674 - value * 213));
                break;

            case 3:
                result = distanceToRating((1829 - value * 27));
                break;

            case 4:
                result = javelinPointsFor((9848 - value * 247));
                break;
        }
        // Top byte 0x0f is always set; kind 0 and unknown kinds return only that. Arguments match
        // defaultRecordScore, with kind 1 not negated.
        return 0x0f000000 | result;
    }

    public static final void saveGame() {
        // Only gameMode values 1 and 2 produce a record; other modes leave any stored record as
        // it is.
        if ((gameMode == 2) || (gameMode == 1)) {
            byte bytes[] = null;

            try {
                byteOut = new ByteArrayOutputStream();
                dataOut = new DataOutputStream(byteOut);

                // This write order is the record format loadGame reads; add, drop or reorder
                // fields on both sides together, or every later field shifts.
                dataOut.writeInt(playerCount);
                // currentEvent is stored minus one and loadGame reads it back without adding one, so
                // after a load it holds the saved value minus one; the (currentEvent + 1) tests in
                // loadGame depend on this.
                dataOut.writeInt((currentEvent) - 1);
                dataOut.writeInt(gameMode);
                dataOut.writeInt(currentCompetitor);
                dataOut.writeInt(attemptCount);
                dataOut.writeInt(screenState);
                dataOut.writeInt(skillLevel);
                dataOut.writeInt(bestRecord);
                dataOut.writeBoolean(enteredRecordsTable);
                dataOut.writeInt(initialRecord);
                dataOut.writeBoolean(saveDeleted);

                /* write player data */
                for (int i = 0; i < 6; i++) {
                    Competitor competitor = competitors[i];
                    dataOut.writeUTF(competitor.name);
                    dataOut.writeInt(competitor.totalScore);
                    dataOut.writeInt(competitor.score);
                    dataOut.writeInt(competitor.pendingScore);
                    dataOut.writeInt(competitor.colorIndex);

                    // Strength is stored only for slots from playerCount up, so the record length
                    // depends on playerCount; loadGame reads it under the same condition.
                    if (i >= playerCount)
                        dataOut.writeInt(competitor.skill);

                    dataOut.writeInt(queuedPoints[i]);
                    dataOut.writeInt(queuedScores[i]);
                }

                if (currentEvent != 1) {
                    for (int i = 0; i < 6; i++)
                        dataOut.writeInt(targetResults[i]);
                } else {
                    saveSprintLanes();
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
            currentEvent = dataIn.readInt();
            gameMode = dataIn.readInt();
            currentCompetitor = dataIn.readInt();
            attemptCount = dataIn.readInt();
            screenState = dataIn.readInt();
            skillLevel = dataIn.readInt();
            bestRecord = dataIn.readInt();
            enteredRecordsTable = dataIn.readBoolean();
            initialRecord = dataIn.readInt();
            saveDeleted = dataIn.readBoolean();

            /* read player data */
            for (int i = 0; i < 6; i++) {
                Competitor competitor;
                (competitor = competitors[i]).name = dataIn.readUTF();
                competitor.totalScore = dataIn.readInt();
                competitor.score = dataIn.readInt();
                competitor.pendingScore = dataIn.readInt();
                competitor.colorIndex = dataIn.readInt();

                // Slots from playerCount up become computer players; only they carry the strength
                // value.
                if (i >= playerCount) {
                    competitor.isBot = true;
                    competitor.skill = dataIn.readInt();
                }

                queuedPoints[i] = dataIn.readInt();
                queuedScores[i] = dataIn.readInt();
            }

            // True when the saved currentEvent was not 1, matching the saveGame branch that writes
            // targetResults instead of calling saveSprintLanes.
            if ((currentEvent + 1) != 1) {
                for (int i = 0; i < 6; i++)
                    targetResults[i] = dataIn.readInt();
            } else {
                loadSprintLanes();
            }

            byteIn = null;
            dataIn = null;
        } catch (Exception e) {
        }

        if (screenState == 1) {
            enteredRecordsTable = false;
            loadRecords((currentEvent + 1));
            bestRecord = recordValues[0];
        }

        // A game saved mid-turn restarts that turn: the current player's offsets are zeroed and
        // the screen moves on to 5.
        if (screenState == 4) {
            resultText = "";
            queuedPoints[currentCompetitor] = 0;
            queuedScores[currentCompetitor] = 0;
            screenState = 5;
        }

        // Resuming on screen 14 makes updateJump regenerate the computer scores and step through
        // slots from the first computer slot.
        if (screenState == 14) {
            lowerIsBetter = true;
            currentCompetitor = playerCount;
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

        midlet = main;
        instance = this;
        // The thread is created here but not started.
        gameThread = new Thread(this);
    }

    // The methods below do the least their callers need; this screen is not started, so most of
    // them are empty.

    // Linear interpolation from start to end as position runs from 0 to length.
    public static final int interpolate(final int start, final int end, final int position, final int length) {
        return start + (end - start) * position / length;
    }

    public static final void drawLoadingScreen() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
    }

    public static final void checkIdleTimeout(final int kind, final int item) {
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

    public static final void dispatchPrimary(final int event) {
    }

    public static final void dispatchSecondary(final int event, final boolean b) {
    }

    public static final void dispatchTertiary(final int event) {
    }

    public static final void dispatchStage(final int event) {
    }

    public static final void dispatchSelection(final int event) {
    }

    public static final void dispatchByScreenMode(final int key) {
    }

    public static final void drawMessage(final String text) {
        drawText(1024, text, 64, 64, Graphics.BOTTOM | Graphics.HCENTER);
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

    public static final void handleOptionsKeys(final int keyCode) {
    }

    public static final void drawListRow(final String title, final int titleColor, final int icon, final int points, final String note, final int y) {
    }

    public static final void drawRowDivider(final int y, final boolean b) {
        drawHLine(0, y, 128);
    }

    public static final void drawHeader(final int sprite, final String title, final boolean centered) {
    }

    public static final void drawButton(final int x, final int y, final boolean b) {
    }

    public static final void drawProgressBar(final int value) {
    }

    public static final void drawSelectionBox() {
    }

    public static final void drawSegment(final int n, final int x, final int y, final int angle, final int n5) {
    }

    public static final void snapTo(final int n, final boolean b) {
    }

    public static final void advance(final int result) {
    }

    public static final void checkFinish() {
    }

    public static final void resetLapTimer() {
    }

    public static final void drawFinishBanner() {
    }

    public static final void handleFinishKey(final int key) {
    }

    public static final void allocPressHistory() {
    }

    public static final void clearPressHistory() {
    }

    public static final void replaceValueAtOdd(final int[] values, final int oldValue, final int newValue) {
        for (int i = 1; i < values.length; i += 2) {
            if (values[i] == oldValue) {
                values[i] = newValue;
            }
        }
    }

    public static final void replacePairs(final int[] array, final int[] array2, final int n, final int n2) {
    }

    public static final void applyLevel(final int result, final boolean b) {
    }

    public static final void resetTapState() {
    }

    public static final void handleTapInput(final int time, final boolean left, final boolean right) {
    }

    public static final void handleIntroKey(final int keyCode) {
    }

    public static final void setLaneTarget(final int result) {
    }

    public static final void updateCountdown() {
    }

    public static final void drawEnergyBar(final int value, final int fade, final boolean b) {
    }

    public static final void drawRowMarks() {
    }

    public static final void drawFeedbackMarks(final int time, final int y) {
    }

    public static final int advanceDistance(final int time) {
        return 0;
    }

    public static final int edgeX(final int x, final int depth) {
        return 0;
    }

    public static final int toScreenY(final int x, final int depth) {
        return 0;
    }
}
