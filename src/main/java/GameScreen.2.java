import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameScreen
extends GameCanvas
implements Runnable {

    public static int[] scratchInts;
    public static int scratchCount;
    public static final byte[] IHDR_CHUNK = "IHDR".getBytes();
    public static final byte[] TRNS_CHUNK = "tRNS".getBytes();
    public static final byte[] IEND_CHUNK = "IEND".getBytes();
    public static final byte[] IDAT_CHUNK = "IDAT".getBytes();
    public static short[][] shortArrays;
    public static boolean decodeFlag = false;
    public static byte[] pngBuffer = new byte[16294];
    public static int pngLength;
    public static Image[] tileImg = new Image[223];
    public static int[] tileData = new int[223];
    public static int soundState = 0;
    public static int soundParam = 0;
    public static int soundTime = 0;
    public static boolean[] soundGroupLoaded;
    public static Player[] bgPlayer;
    public static boolean soundReady = false;
    public static Font FONT_SMALL_IW = Font.getFont(0, 0, 8);
    /**
     * Proportional bold font in medium size; the next line is the same in large size.
     */
    public static Font FONT_MEDIUM_IW = Font.getFont(64, 1, 0);
    public static Font FONT_BIG_IW = Font.getFont(64, 1, 16);
    public static Font FONT_SMALL_REG = Font.getFont(0, 0, 8);
    public static int outlineColor;
    public static int lastFontIndex = -1;
    public static int lastFontFrame = -1;
    public static Graphics lastFontGraphics = null;
    public static int clipOX = 0;
    public static int clipOY = 0;
    public static int clipW = 240;
    public static int clipH = 320;
    public static Graphics3D graphics3D;
    public static int frameCount;
    public static int currentTime;
    public static int playTime;
    public static int frameDelta;
    public static boolean blinkOn;
    public static int lastBlinkTime;
    public static boolean timerPaused;
    public static int rawTime;
    public static int previousTime;
    public static int sampleCount;
    public static int averageFrameTime;
    public static int startTime;
    public static int[] timeSamples = new int[4];
    public static byte[] options;
    public static byte[] soundTypes;
    public static short[] shortTable;
    public static int[] intTable;
    public static boolean initialized;
    public static byte savedState;
    public static boolean showLoading;
    public static int loadingDots;
    public static DataInputStream resourceStream;
    public static String[] strings = new String[96];
    public static int[] keyQueue = new int[20];
    public static boolean[] keyDown = new boolean[110];
    public static boolean[] keyQueuePressed = new boolean[20];
    public static int keyQueueLength = 0;
    public static boolean keyEvent;
    public static Graphics graphics;
    public static boolean repaintRequested = false;
    public static boolean paintDone;
    public static boolean gameStarted;
    public static boolean inGame;
    public static boolean overlayPaint;
    public static boolean hidden;
    public static boolean needRepaint;
    public static GameMidlet midlet;
    public static Thread thread;
    public static GameScreen instance;
    public static int lastKeyTime;
    public static Object keyLock = new Object();
    public static boolean idle;
    public static boolean menuDirty;
    public static boolean startupPrompt;
    public static boolean submenuOpen;
    public static boolean menuLocked;
    public static boolean menuInitialized;
    public static String messageText;
    public static int[] menuValues = new int[6];
    public static int menuParam;
    public static String titleText;
    public static int pendingMenu;
    public static int resumeMenu;
    public static int visibleLines;
    public static int selectedItem;
    public static int menuState;
    public static int menuPage;
    public static int activeScreen;
    public static int scrollOffset;
    public static int[] valueList = new int[100];
    public static int dialogType;
    public static int dialogX;
    public static int dialogY;
    public static String dialogText;
    public static int dialogSize;
    public static int dialogStyle;
    public static int[] levelTable;
    public static int levelIndex;
    public static int levelTimer;
    public static int levelState;
    public static boolean levelComplete;
    public static int score;
    public static int highScore;
    public static int lives;
    public static int bonus;
    public static int stageIndex;
    public static int stageCount;
    public static int cursorX;
    public static int cursorY;
    public static int cursorMode;
    public static int cursorSpeed;
    public static int cursorTimer;

    public static final void stopSound(int sound) {
        // shortTable[269 + n] maps a sound to its player
        short playerIndex = shortTable[269 + sound];
        byte type = soundTypes[sound];
        // Only sounds of type 1 or 11 have a player to stop; any other type does nothing.
        if (type == 1) {
            soundState = 0;
            soundParam = 0;
            soundTime = 0;
            try {
                bgPlayer[playerIndex].stop();
            } catch (Exception e) {}
        }
        if (type == 11) {
            soundState = 0;
            soundParam = 0;
            soundTime = 0;
            try {
                bgPlayer[playerIndex].stop();
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    public static final void stopSoundGroup(int group) {
        if (soundGroupLoaded[group]) {
            // A group's sounds are the count shortTable[265 + group], starting at sound
            // shortTable[267 + group].
            short first = shortTable[267 + group];
            short count = shortTable[265 + group];
            for (int sound = first; sound < first + count; sound++) {
                stopSound(sound);
            }
            return;
        }
    }

    public static final void stopAllSounds() {
        if (soundReady) {
            // Only groups 0 and 1 are stopped.
            for (int group = 0; group < 2; group++) {
                stopSoundGroup(group);
            }
            return;
        }
    }

    public static final int anchorOffsetX(int anchor, int width) {
        // Uses the MIDP anchor bits HCENTER (1) and RIGHT (8), and returns the distance from the
        // left edge to the anchor point; a width of 40 with HCENTER gives 20.
        if ((anchor & 1) != 0) {
            return width >> 1;
        }
        if ((anchor & 8) != 0) {
            return width;
        }
        return 0;
    }

    public static final int anchorOffsetY(int anchor, int height) {
        // Uses the MIDP anchor bits VCENTER (2) and BOTTOM (0x20), in the same way as
        // anchorOffsetX.
        if ((anchor & 2) != 0) {
            return height >> 1;
        }
        if ((anchor & 0x20) != 0) {
            return height;
        }
        return 0;
    }

    public static final void drawText(int style, String text, int x, int y, int anchor) {
        // Only the low 7 bits choose the font; higher bits such as 0x400 are drawing flags.
        applyFont(graphics, style & 0x7f);
        int color = graphics.getColor();
        graphics.setColor(outlineColor);
        // bit 0x400 draws an outline around the text
        if ((style & 0x400) != 0) {
            graphics.drawString(text, x - 1, y, anchor);
            graphics.drawString(text, x, y - 1, anchor);
            graphics.drawString(text, x + 1, y, anchor);
            graphics.drawString(text, x, y + 1, anchor);
        }
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    public static final int textWidth(int style, String text) {
        Font font = fontFor(style);
        return font.stringWidth(text);
    }

    public static final Font fontFor(int style) {
        switch (style & 0x7f) {
            case 0:
                return FONT_SMALL_IW;
            case 1:
                return FONT_MEDIUM_IW;
            case 2:
                return FONT_BIG_IW;
            case 16:
                return FONT_SMALL_REG;
            default:
                // Only styles 0, 1, 2 and 16 have a font; any other gives null, and textWidth
                // would then throw.
                return null;
        }
    }

    public static final void applyFont(Graphics g, int style) {
        int fontIndex = style & 0x7f;
        // Skips setFont when the same Graphics already has this font in the current frame.
        if (lastFontGraphics == g && lastFontFrame == frameCount && lastFontIndex == fontIndex) {
            return;
        }
        lastFontGraphics = g;
        lastFontFrame = frameCount;
        lastFontIndex = fontIndex;
        g.setFont(fontFor(fontIndex));
    }

    public static final int fontHeight(int style) {
        switch (style & 0x7f) {
            case 0:
                return FONT_SMALL_IW.getHeight();
            case 1:
                return FONT_MEDIUM_IW.getHeight();
            case 2:
                return FONT_BIG_IW.getHeight();
            case 16:
                return FONT_SMALL_REG.getHeight();
            default:
                // Unknown styles return -1 rather than a height.
                return -1;
        }
    }

    public static final void setClipArea(int x, int y, int width, int height) {
        clipOX = x;
        clipOY = y;
        clipW = width;
        clipH = height;
        restoreClip();
    }

    public static final void restoreClip() {
        graphics.setClip(clipOX, clipOY, clipW, clipH);
    }

    // Sets a clip limited to the current clip area
    public static final void clipRect(int x, int y, int width, int height) {
        // Right and bottom edges are clamped separately; the result is the intersection with the
        // clip area, and it is empty or negative when the two do not overlap.
        int right = x + width;
        int bottom = y + height;
        if (x < clipOX) {
            x = clipOX;
        }
        if (y < clipOY) {
            y = clipOY;
        }
        if (right > clipW + clipOX) {
            right = clipW + clipOX;
        }
        if (bottom > clipH + clipOY) {
            bottom = clipH + clipOY;
        }
        graphics.setClip(x, y, right - x, bottom - y);
    }

    public static final void drawHLine(int x1, int y, int x2) {
        if (x2 < x1) {
            int swap = x1;
            x1 = x2;
            x2 = swap;
        }
        // Width is x2 - x1, so x2 itself is not filled and equal ends draw nothing; drawVLine
        // works the same way.
        graphics.fillRect(x1, y, x2 - x1, 1);
    }

    public static final void drawVLine(int x, int y1, int y2) {
        if (y2 < y1) {
            int swap = y1;
            y1 = y2;
            y2 = swap;
        }
        graphics.fillRect(x, y1, 1, y2 - y1);
    }

    public static final void init3D() {
        if (graphics3D == null) {
            graphics3D = Graphics3D.getInstance();
        }
    }

    public static final void resetTimer() {
        startTime = (int) System.currentTimeMillis();
        currentTime = 0;
        rawTime = 0;
        previousTime = 0;
        resetFrameTimer();
    }

    public static final void resetFrameTimer() {
        frameCount = 0;
        sampleCount = 0;
        frameDelta = 0;
        playTime = 0;
        timerPaused = false;
        currentTime = (int) System.currentTimeMillis() - startTime;
        for (int i = 0; i < 4; i++) {
            timeSamples[i] = 0;
        }
        blinkOn = true;
        lastBlinkTime = 0;
    }

    // Advances the smoothed game clock by one frame
    public static final void updateFrameTimer() {
        frameCount++;
        previousTime = currentTime;
        rawTime = (int) System.currentTimeMillis() - startTime;
        int elapsed = rawTime - previousTime;
        for (int i = 0; i < 3; i++) {
            timeSamples[i] = timeSamples[i + 1];
        }
        timeSamples[3] = rawTime;
        if (sampleCount < 4) {
            sampleCount++;
        }
        // Averages the span from the oldest kept sample to now over the sample count; with samples
        // 100, 140, 180 and 220 this gives (220 - 100) / 4 = 30.
        averageFrameTime = (rawTime - timeSamples[4 - sampleCount]) / sampleCount;
        frameDelta = currentTime;
        // The clock moves by the average, then closes a quarter of the gap to the real time; from
        // 180 that gives 210, then 210 + ((220 - 210) >> 2) = 212, so frameDelta is 32.
        currentTime += averageFrameTime;
        currentTime += (rawTime - currentTime) >> 2;
        frameDelta = currentTime - frameDelta;
        // A jump of more than one second either way in real time is treated as a normal 10 ms
        // frame, so a suspend or a clock change does not push the game forward by the whole gap.
        if (elapsed < -1000 || elapsed > 1000) {
            frameDelta = 10;
        }
        // Smoothing can move currentTime backwards, and playTime and callers must never see a
        // negative step.
        if (frameDelta < 0) {
            frameDelta = 0;
        }
        if (inGame && !timerPaused) {
            playTime += frameDelta;
        }
        // blinkOn flips after more than 300 ms of smoothed time, so blinking follows the game
        // clock rather than the frame count.
        if (currentTime - lastBlinkTime > 300) {
            blinkOn = !blinkOn;
            lastBlinkTime = currentTime;
        }
    }

    public static final void loadOptions() {
        options = loadRecord("ropt");
        // Any stored options not exactly 16 bytes long are replaced by defaults.
        if (options == null || options.length != 16) {
            options = new byte[16];
            for (int i = 0; i < 16; i++) {
                options[i] = 0;
            }
            options[0] = 1;
            options[1] = 1;
            options[2] = 0;
        }
        // options[2] is kept in savedState and zeroed in memory, so the next save writes 0 unless
        // it is set again.
        savedState = options[2];
        options[2] = 0;
    }

    public static final void saveOptions() {
        saveRecord("ropt", options);
    }

    public static final void loadHeader() {
        try {
            // The header has a fixed layout: 27 sound type bytes, then 551 shorts, then 297 ints,
            // read in that order.
            openResource("i", 0L);
            soundTypes = new byte[27];
            readBytes(0, 27, soundTypes);
            shortTable = new short[551];
            for (int i = 0; i < 551; i++) {
                shortTable[i] = resourceStream.readShort();
            }
            intTable = new int[297];
            for (int i = 0; i < 297; i++) {
                intTable[i] = resourceStream.readInt();
            }
            closeResource();
            return;
        } catch (IOException e) {
            return;
        }
    }

    public static final void drawScreen() {
        if (overlayPaint) {
            if (showLoading) {
                String text = strings[41];
                for (int i = 0; i < 1 + loadingDots % 3; i++) {
                    text = text + '.';
                }
                loadingDots++;
                // The box is sized for the full three dots so it keeps its size while one to three
                // dots cycle; a text width of 80 gives a box 100 wide.
                int fullWidth = textWidth(0, strings[41] + "...");
                int boxWidth = fullWidth + (fullWidth >> 2);
                int height = FONT_SMALL_IW.getHeight();
                // Centred on the 240x320 screen at (120, 160), with a black copy one pixel left
                // and two down behind it as a shadow.
                int top = 160 - (height >> 1) - height;
                graphics.setColor(0);
                graphics.fillRect(120 - (boxWidth >> 1) - 1, top + 2, boxWidth, height << 1);
                graphics.setColor(16777215);
                graphics.fillRect(120 - (boxWidth >> 1), top, boxWidth, height << 1);
                graphics.setColor(8355711);
                graphics.drawRect(120 - (boxWidth >> 1), top, boxWidth, height << 1);
                graphics.setColor(8355711);
                drawText(0, text, 120 - (textWidth(0, strings[41] + "...") >> 1), 160, 36);
                showLoading = false;
                return;
            }
            drawOverlay();
            return;
        }
        if (!inGame) {
            drawMenu();
            return;
        }
        drawGame();
    }

    public static final void progressStep(int step, int offset) {
        if (!initialized) {
            return;
        }
        updateFrameTimer();
        drawProgress(step, offset);
    }

    public static final void showLoadingScreen() {
        showLoading = true;
        paintLoadingNow();
    }

    public final void hideNotify() {
        if (startupPrompt) {
            // The simulated code is shortTable[4] - 50 so that after the +50 shift it lands on
            // index shortTable[4].
            instance.keyPressed(shortTable[4] - 50);
        }
        stopAllSounds();
        if (inGame) {
            leaveGame();
        }
        hidden = true;
    }

    public final void showNotify() {
        clearKeys();
        needRepaint = true;
        if (startupPrompt) {
            instance.keyPressed(shortTable[4] - 50);
        }
        hidden = false;
    }

    public static final byte[] loadRecord(String name) {
        RecordStore store = null;
        byte[] data = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            // Always reads record 1; a missing store or record gives null.
            data = store.getRecord(1);
        } catch (Exception e) {}
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {}
        return data;
    }

    public static final boolean saveRecord(String name, byte[] data) {
        RecordStore store = null;
        boolean saved = true;
        try {
            store = RecordStore.openRecordStore(name, true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            stream.write(data, 0, data.length);
            byte[] bytes = stream.toByteArray();
            // A new store gets its first record added; otherwise record 1 is overwritten.
            if (store.getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
        } catch (Exception e) {
            saved = false;
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {}
        return saved;
    }

    public static final void deleteRecord(String name) {
        try {
            RecordStore.deleteRecordStore(name);
            return;
        } catch (Exception e) {
            return;
        }
    }

    public static final void closeResource() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (Exception e) {}
            resourceStream = null;
        }
    }

    public static final void openResource(String name, long offset) {
        try {
            // Progress is drawn before the stream opens; it is skipped until initGame sets
            // initialized.
            progressStep(4, (int) offset);
            closeResource();
            DataInputStream stream = new DataInputStream(instance.getClass()
                    .getResourceAsStream("/" + name));
            // skip may skip less than asked, so it is repeated until the offset is used up.
            for (; offset > 0L; offset -= stream.skip(offset)) {}
            resourceStream = stream;
            return;
        } catch (Exception e) {
            return;
        }
    }

    public static final void readBytes(int offset, int length, byte[] buffer) throws IOException {
        int read;
        // read may return fewer bytes than asked, so it is repeated until length bytes are in.
        for (; length > 0; length -= read) {
            read = resourceStream.read(buffer, offset, length);
            offset += read;
        }
    }

    public static final void skipBytes(long count) throws IOException {
        for (; count > 0L; count -= resourceStream.skip(count)) {}
    }

    public static final int[] loadInts(int file, int offset, int size, int[] values) {
        // size is in bytes; 40 bytes gives 10 ints, and the passed array is reused when it is
        // large enough.
        if (values == null || values.length < size >> 2) {
            values = new int[size >> 2];
        }
        try {
            openResource("b" + file, offset);
            for (int i = 0; i < size >> 2; i++) {
                values[i] = resourceStream.readInt();
            }
            closeResource();
            return values;
        } catch (IOException e) {}
        return values;
    }

    public static final void vibrate(int duration) {
        if (options[1] != 0) {
            try {
                // Stops any running vibration so the new duration replaces it; options[1] turns
                // vibration on or off.
                DeviceControl.stopVibra();
                DeviceControl.startVibra(50, duration);
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    // shortTable[28 + n] holds the first string index of group n
    public static final void unloadStrings(int group) {
        for (int i = shortTable[28 + group]; i < shortTable[28 + (group + 1)]; i++) {
            strings[i] = null;
        }
    }

    public static final void loadStrings(int group) {
        // A group counts as loaded when its first string is set, so unloadStrings must clear the
        // whole group for a later reload to happen.
        if (strings[shortTable[28 + group]] != null) {
            return;
        }
        try {
            // intTable[group] is the byte offset of the group in resource "l"; strings are read in
            // index order from shortTable[28 + group] up to but not including the next group's
            // start.
            openResource("l", intTable[group]);
            for (int i = shortTable[28 + group]; i < shortTable[28 + (group + 1)]; i++) {
                strings[i] = resourceStream.readUTF();
            }
            closeResource();
            return;
        } catch (Exception e) {
            return;
        }
    }

    // Replaces the placeholder "%number" in text with value
    public static final String replaceParam(String text, String value, int number) {
        int index = text.indexOf("%" + number);
        if (index == -1) {
            return text;
        }
        // Exactly two characters are cut, so only placeholders %1 to %9 work, and only the first
        // occurrence is replaced.
        return text.substring(0, index) + value + text.substring(index + 2, text.length());
    }

    public static final String replaceParams(String text, String[] values) {
        for (int i = 0; i < values.length; i++) {
            text = replaceParam(text, values[i], i + 1);
        }
        return text;
    }

    public static final void clearKeys() {
        keyQueueLength = 0;
        for (int i = 0; i < 110; i++) {
            keyDown[i] = false;
        }
    }

    public final void keyPressed(int keyCode) {
        lastKeyTime = currentTime;
        synchronized (keyLock) {
            keyLock.notifyAll();
        }
        // Key codes from -50 to 59 are moved up by 50 to index keyDown, which has 110 entries; any
        // other code is dropped but still counts as activity and wakes the idle wait above.
        if (keyCode + 50 >= 110 || keyCode < -50) {
            return;
        }
        keyEvent = true;
        // The queue holds 20 entries; near full it is emptied along with every held key, so a
        // burst of events loses the earlier presses instead of overflowing.
        if (keyQueueLength >= 19) {
            clearKeys();
        }
        keyCode += 50;
        keyQueue[keyQueueLength] = keyCode;
        keyQueuePressed[keyQueueLength] = true;
        keyQueueLength++;
    }

    public final void keyReleased(int keyCode) {
        if (keyCode + 50 >= 110 || keyCode < -50) {
            return;
        }
        keyEvent = true;
        if (keyQueueLength >= 19) {
            clearKeys();
        }
        keyCode += 50;
        keyQueue[keyQueueLength] = keyCode;
        keyQueuePressed[keyQueueLength] = false;
        keyQueueLength++;
    }

    public final void processKeys() {
        for (int i = 0; i < keyQueueLength; i++) {
            int key = keyQueue[i];
            if (keyQueuePressed[i]) {
                keyDown[key] = true;
                if (!inGame) {
                    menuKeyPressed(key);
                } else {
                    gameKeyPressed(key);
                }
            } else if (keyDown[key]) {
                keyDown[key] = false;
            }
        }
        // The four direction entries are taken from the polled key state every frame, which
        // overrides whatever queued events set for those indexes.
        int keyStates = getKeyStates();
        keyDown[46] = (keyStates & GameCanvas.RIGHT_PRESSED) != 0;
        keyDown[47] = (keyStates & GameCanvas.LEFT_PRESSED) != 0;
        keyDown[49] = (keyStates & GameCanvas.UP_PRESSED) != 0;
        keyDown[48] = (keyStates & GameCanvas.DOWN_PRESSED) != 0;
        keyQueueLength = 0;
    }

    // Values from 65536 up hold a count in the high bits and an offset into shortTable below
    public static final boolean isKeyDown(int key) {
        if (key < 65536) {
            return keyDown[key];
        }
        // For example 0x3012C checks the keys at shortTable[300], shortTable[301] and
        // shortTable[302].
        for (int i = 0; i < key >> 16; i++) {
            if (keyDown[shortTable[(key & 0xFFFF) + i]]) {
                return true;
            }
        }
        return false;
    }

    public static final boolean keyMatches(int keyIndex, int key) {
        if (key < 65536) {
            return keyIndex == key;
        }
        for (int i = 0; i < key >> 16; i++) {
            if (shortTable[(key & 0xFFFF) + i] == keyIndex) {
                return true;
            }
        }
        return false;
    }

    public static final int digitForKey(int keyIndex) {
        // After the +50 shift, MIDP key codes 48 to 57 for the keys 0 to 9 land on indexes 98 to
        // 107.
        int digit = keyIndex - 98;
        if (digit >= 0 && digit <= 9) {
            return digit;
        }
        return -1;
    }

    public final void requestRepaint() {
        // paintDone is cleared before the repaint so callers polling it wait for this paint, and
        // serviceRepaints runs the paint before this returns.
        paintDone = false;
        repaintRequested = true;
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics g) {
        // Clears the font cache so the first text drawn in each paint sets its font again.
        lastFontIndex = -1;
        // Only paints asked for through requestRepaint draw anything; other paints do nothing.
        if (!repaintRequested) {
            return;
        }
        repaintRequested = false;
        DirectUtils.getDirectGraphics(g);
        graphics = g;
        drawScreen();
        paintDone = true;
    }

    public static final void paintLoadingNow() {
        // Returns without drawing while another paint is still pending, then polls every 20 ms
        // until the loading paint is done.
        if (!paintDone) {
            return;
        }
        needRepaint = false;
        overlayPaint = true;
        instance.requestRepaint();
        do {
            try {
                Thread.sleep(20L);
            } catch (Exception e) {}
        } while (!paintDone);
        overlayPaint = false;
    }

    public static final void initGame() {
        if (initialized) {
            return;
        }
        resetTimer();
        loadOptions();
        loadStrings(2);
        // Set after the first string load and before loadGraphics, so that progressStep starts
        // drawing progress only from the graphics load on.
        initialized = true;
        loadGraphics(2);
        playSound(0);
        resetMenuState();
        initAudio();
    }

    public final void run() {
        initialized = false;
        activeScreen = -1;
        // Starts as done so that paintLoadingNow can run before any paint has happened.
        paintDone = true;
        loadHeader();
        init3D();
        initGame();
        gameStarted = false;
        inGame = false;
        overlayPaint = false;
        needRepaint = false;
        showLoading = false;
        hidden = false;
        showMenu();
        clearKeys();
        while (thread != null) {
            idle = false;
            while (hidden) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {}
                if (thread == null) {
                    return;
                }
            }
            updateFrameTimer();
            processKeys();
            if (thread == null) {
                return;
            }
            if (inGame) {
                if (!updateGame()) {
                    if (thread == null) {
                        return;
                    }
                    endGame();
                    resetFrameTimer();
                    gameStarted = false;
                    inGame = false;
                    needRepaint = false;
                    showMenu();
                    clearKeys();
                }
            } else if (!updateMenu()) {
                if (thread == null) {
                    return;
                }
                needRepaint = false;
                inGame = true;
                if (!gameStarted) {
                    releaseMenu();
                    resetFrameTimer();
                    gameStarted = true;
                    startGame();
                } else if (dialogText != null) {
                    showDialog(dialogType, dialogText, dialogX, dialogY, false);
                }
                clearKeys();
            }
            if (thread == null) {
                return;
            }
            if (needRepaint) {
                instance.requestRepaint();
                do {
                    keyEvent = false;
                    try {
                        Thread.sleep(20L);
                    } catch (Exception e) {}
                } while (!paintDone || keyEvent);
                // The wait above ends only when the paint has finished and no key arrived in the
                // last 20 ms, so typing ahead holds off the next frame.
                needRepaint = false;
            } else {
                if (thread == null) {
                    return;
                }
                try {
                    Thread.sleep(20L);
                } catch (Exception e) {}
            }
            // Sleeps while idle in the menus until a key is pressed
            if (!inGame && idle && lastKeyTime + 10000 < currentTime) {
                synchronized (keyLock) {
                    try {
                        keyLock.wait(10000L);
                    } catch (Exception e) {
                        resetFrameTimer();
                        lastKeyTime = currentTime;
                    }
                    // Resetting after the wait keeps the idle pause from showing up as one huge
                    // frame step.
                    resetFrameTimer();
                }
            }
        }
    }

    public static final void shutdown() {
        // Clearing thread first makes the run loop return at its next check; the options are saved
        // after sound is stopped.
        thread = null;
        stopAllSounds();
        saveOptions();
    }

    public static final void exitGame() {
        midlet.exit();
    }

    public static final void leaveGame() {
        inGame = false;
        showMenu();
    }

    public static final void setEntryPosition(int entry, int x, int y) {
        // Each entry takes four shorts from shortTable[411]; x and y are the first two.
        shortTable[411 + entry * 4] = (short) x;
        shortTable[411 + (entry * 4 + 1)] = (short) y;
    }

    public static final void resetMenuState() {
        startupPrompt = true;
        menuLocked = false;
        menuInitialized = false;
        pendingMenu = -1;
        resumeMenu = -1;
        selectedItem = -1;
        submenuOpen = false;
        menuPage = 1;
    }

    public static final void showMenu() {
        if (startupPrompt) {
            loadGraphics(7);
            loadStrings(4);
            // The startup prompt screen replaces the main menu until startupPrompt is cleared.
            options[0] = 0;
            openScreen(9);
            return;
        }
        // Lines that fit under the header and footer; a font height of 15 gives (319 - 15 - 4 - 10
        // - 52) / 15 = 15.
        visibleLines = (319 - fontHeight(0) - 4 - 10 - 52) / fontHeight(0);
        menuDirty = false;
        resetMenu();
        if (gameStarted) {
            if (resumeMenu != -1) {
                pushMenu(resumeMenu);
                resumeMenu = -1;
            } else {
                pushMenu(2);
            }
            stopAllSounds();
            return;
        }
        loadGraphics(0);
        loadStrings(1);
        if (!menuInitialized) {
            initMenu();
            menuInitialized = true;
        }
        pushMenu(0);
        if (pendingMenu != -1) {
            pushMenu(pendingMenu);
            pendingMenu = -1;
        }
    }

    public static final void releaseMenu() {
        unloadGraphics(0);
        unloadStrings(1);
        titleText = null;
        messageText = null;
    }
}
