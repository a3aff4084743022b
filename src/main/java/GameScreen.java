import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;
import java.io.IOException;
import javax.microedition.rms.RecordStore;
import java.util.TimeZone;
public final class GameScreen extends GameCanvas implements Runnable {

   public static int[] crcTable;
   public static int crc;
   public static int pngWritePos;
   public static int pngLength;
   public static final byte[] ihdrType = "IHDR".getBytes();
   public static final byte[] plteType = "PLTE".getBytes();
   public static final byte[] trnsType = "tRNS".getBytes();
   public static final byte[] iendType = "IEND".getBytes();
   public static final byte[] idatType = "IDAT".getBytes();
   public static short[][] palettes;
   public static boolean palettesLoaded = false;
   public static byte[] chunkBuf = new byte[4096];
   public static byte[] imageBuffer = new byte[16294];
   public static byte[] spriteCopy = new byte[16294];
   public static int spriteStart;
   public static int tileWidth;
   public static int tileHeight;
   public static Image[] images = new Image[223];
   public static int[] imageTransforms = new int[223];
   public static int pixelOffset;
   public static int soundStartTime = 0;
   public static int soundPriority = 0;
   public static int soundDuration = 0;
   public static boolean[] soundGroupLoaded;
   public static Player[] soundPlayers;
   public static ToneControl[] toneControls;
   public static PlayerListener playerListener;
   public static boolean soundReady = false;
   public static VolumeControl volumeControl;
   public static Font FONT_SMALL = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   public static Font FONT_MEDIUM = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
   public static Font FONT_BIG = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
   public static Font FONT_SMALL_REG = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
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
   public static int timerStart;
   public static int[] timeSamples = new int[4];
   public static byte[] options;
   public static byte[] soundTypes;
   public static short[] resourceTable;
   public static int[] dataInts;
   public static boolean initialized;
   public static byte savedVolume;
   public static boolean showLoading;
   public static int loadingDots;
   public static DataInputStream resourceStream;
   public static String[] labels = new String[96];
   public static int[] keyQueue = new int[20];
   public static boolean[] keyDown = new boolean[110];
   public static boolean[] keyQueuePressed = new boolean[20];
   public static int keyQueueLength = 0;
   public static boolean keyEvent;
   public static Graphics graphics;
   public static boolean repaintRequested = false;
   public static boolean paintDone;
   public static ByteArrayOutputStream saveBuffer;
   public static DataOutputStream saveOut;
   public static ByteArrayInputStream loadBuffer;
   public static DataInputStream dataIn;
   public static boolean gameStarted;
   public static boolean inGame;
   public static boolean overlayPaint;
   public static boolean hidden;
   public static boolean needRepaint;
   public static MainMidlet midlet;
   public static Thread gameThread;
   public static GameScreen instance;
   public static int lastKeyTime;
   public static Object keyLock = new Object();
   public static boolean menuDrawn;
   public static boolean leaveMenu;
   public static boolean startupPrompt;
   public static boolean dialogOpen;
   public static boolean introStarted;
   public static boolean menuInitialized;
   public static int dialogMenuIndex;
   public static String messageText;
   public static int[] menuStack = new int[6];
   public static int[] cursorStack = new int[6];
   public static int[] menuItems = new int[8];
   public static int menuDepth;
   public static int cursorIndex;
   public static int itemCount;
   public static int menuType;
   public static int titleIndex;
   public static int firstVisibleItem;
   public static String pageText;
   public static int pendingMenu;
   public static int resumeMenu;
   public static int pageScroll;
   public static int visibleLines;
   public static int highlightY;
   public static String[] playerNames;
   public static int editorRow;
   public static int editMode;
   public static int lastCharKey;
   public static int lastCharTime;
   public static byte tapIndex;
   public static int nameScroll;
   public static int visibleNameRows;
   public static int playerCount;
   public static int maxPlayers;
   public static int dialogPage;
   public static int loadedScoreTable;
   public static int[] scoreValues;
   public static String[] scoreTexts;
   public static int linesPerPage;
   public static int lineCount;
   public static int pageCount;
   public static int maxTopLine;
   public static int[] lineAnchors = new int[100];
   public static String[] lineTexts = new String[100];
   public static String[] lineValues = new String[100];
   public static boolean textLaidOut;
   public static int boxX;
   public static int boxY;
   public static int boxWidth;
   public static int boxHeight;
   public static int boxTextX;
   public static int boxTextY;
   public static int maxLineWidth;
   public static int boxTextFont;
   public static int boxTopLine;
   public static int layoutWidth;
   public static int savedFont;
   public static int savedWidth;
   public static int savedHeight;
   public static String savedText;
   public static int secondsOfDay;
   public static int day;
   public static int month;
   public static int year;
   public static String dateText;
   public static int timeZoneOffset;
   public static Random random;
   public static boolean resumedFromSave;
   public static int elapsed;
   public static int cappedFrameDelta;
   public static int screenState;
   public static int gameMode;
   public static int difficulty;
   public static Competitor[] competitors;
   public static byte[] rankedSlots;
   public static int[] cpuResults;
   public static int[] queuedResults;
   public static int[] queuedPoints;
   public static int[] newRecordRows;
   public static int leftSoftLabel;
   public static int rightSoftLabel;
   public static int scrollIndex;
   public static boolean exitToMenu;
   public static int elapsedMs;
   public static int shownScoreTable;
   public static int firstRow;
   public static boolean saveSuppressed;
   public static int bestScore;
   public static boolean newRecord;
   public static int initialRecord;
   public static boolean cpuResultsPending;
   public static boolean lowerIsBetter;
   public static boolean gameReady;
   public static boolean levelUnlocked;
   public static int eventPhase;
   public static int currentEvent;
   public static int currentCompetitor;
   public static int attemptCount;
   public static int loadedEvent;
   public static String resultText;
   public static boolean menuItemsReady;
   public static int lastChosenEvent;
   public static short[] sinTable;
   public static int[] colorStops;
   public static int colorStopCount;
   public static boolean newBest;
   public static boolean playerMoving;
   public static boolean takeOffStarted;
   public static boolean resultsProfileLoaded;
   public static boolean foulTimerStarted;
   public static boolean nextCompetitorDue;
   public static boolean closeupProfileLoaded;
   public static boolean touchedDown;
   public static boolean foulFlagRaised;
   public static boolean pastRightEdge;
   public static int elapsedTime;
   public static int phaseTime;
   public static int angle;
   public static int athleteSpeed;
   public static int clock;
   public static int athleteHeight;
   public static int velocity;
   public static int acceleration;
   public static int finalValue;
   public static int aimAcceleration;
   public static int aimSpeed;
   public static int cooldown;
   public static int figureSprite;
   public static int smoothedSpeed;
   public static int activeIndex;
   public static int baseY;
   public static int distance;
   public static int alphaLevel;
   public static int fadeLevel;
   public static int scoreRollDown;
   public static int[] profileDepths;
   public static int[] delays;
   public static int[] stopDepths;
   public static int[] laneDistances;
   public static int[] curveKeys;
   public static int[] curveTangents;
   public static int[] checkpoints;
   public static int[] splitTimes;
   public static int[] hitTimes;
   public static int expectedSide;
   public static int runSpeed;
   public static int lastHitTime;
   public static int startTime;
   public static int lastMissTime;
   public static int decayDelay;
   public static int decayStart;
   public static int[] particleData;
   public static int nextParticleSlot;
   public static int particleClock;
   public static int liveParticleCount;
   public static int particleOffsetX;
   public static int particleOffsetY;
   public static int introTimer;
   public static int[] groundStops;
   public static int lastLoadingScreenTime;
   public static int titleSlideStart;
   public static int colorMenuRow;
   public static int colorMenuTop;
   public static int colorMenuRows;
   public static int scrollOffsetY;
   public static boolean creditsEnded;
   public static int creditsEndTime;
   public static int roundSeed;
   public static boolean volumeRestored;
   public static int fadeVolume;
   public static int volumeFadeStart;
   public static int lastSmokeTime;
   public static int cosCache;
   public static int sinCache;
   public static int cacheCameraX;
   public static int cacheCameraHeight;
   public static int cacheCameraZ;
   public static int cacheCameraAngle;
   public static int camX;
   public static int camHeight;
   public static int camZ;
   public static int camAngle;
   public static int projX;
   public static int projY;
   public static int screenX;
   public static int screenY;
   public static int projectedPointCount;
   public static int resultPhase;
   public static int resultMetres;
   public static int resultElapsed;
   public static int boardScore;
   public static int displayScore;
   public static int currentScore;
   public static int boardStartScore;
   public static boolean throwLanded;
   public static boolean animationDone;
   public static int landingFrames;
   public static boolean bonusReady;
   public static int bonusStars;
   public static boolean foulReported;
   public static int rulerStartDistance;
   public static int rulerEndDistance;
   public static int particleAnchorX;
   public static int particleAnchorY;
   public static int descentFrames;
   public static int arrowOffsetX;
   public static int arrowOffsetY;
   public static int quadraticCoeff;
   public static int linearCoeff;
   public static int scrollPos;

   // Builds the CRC-32 lookup table used for PNG chunk checksums.
   public static final void initCrcTable() {
      GameScreen.crcTable = new int[256];

      for(int n = 0; n < 256; ++n) {
         int value = n;

         for(int bit = 0; bit < 8; ++bit) {
            if((value & 1) != 0) {
               // Reflected form of the CRC-32 polynomial used by PNG and zlib.
               value = 0xedb88320 ^ value >>> 1;
            } else {
               value >>>= 1;
            }
         }

         crcTable[n] = value;
      }

   }

   public static final void updateCrc(byte[] data, int length) {
      if(crcTable == null) {
         initCrcTable();
      }

      for(int k = 0; k < length; ++k) {
         // Table-driven reflected CRC-32; the caller must preset crc, as writeChunk does.
         crc = crcTable[(crc ^ data[k]) & 255] ^ crc >>> 8;
      }

   }

   /**
    * Big-endian, as PNG integers require.
    */
   public static final void writeIntToChunk(int pos, int value) {
      chunkBuf[pos] = (byte)(value >>> 24);
      chunkBuf[pos + 1] = (byte)(value >>> 16 & 255);
      chunkBuf[pos + 2] = (byte)(value >>> 8 & 255);
      chunkBuf[pos + 3] = (byte)(value & 255);
   }

   public static final void appendBytes(byte[] data, int length) {
      for(int k = 0; k < length; ++k) {
         imageBuffer[pngWritePos++] = data[k];
      }

   }

   public static final void appendInt(int value) {
      imageBuffer[pngWritePos++] = (byte)(value >>> 24);
      imageBuffer[pngWritePos++] = (byte)(value >>> 16);
      imageBuffer[pngWritePos++] = (byte)(value >>> 8);
      imageBuffer[pngWritePos++] = (byte)value;
   }

   // Appends a PNG chunk (length, type, data from chunkBuf, CRC) to imageBuffer.
   public static final void writeChunk(byte[] type, int length) {
      // The PNG CRC starts at all ones, covers the type and data but not the length, and is stored
      // inverted.
      crc = -1;
      appendInt(length);
      appendBytes(type, 4);
      appendBytes(chunkBuf, length);
      updateCrc(type, 4);
      updateCrc(chunkBuf, length);
      appendInt(~crc);
   }

   // Converts the packed sprite at pos into an indexed PNG with stored (uncompressed) deflate blocks.
   public static final int encodePng(int pos) throws Exception {
      // pngWritePos is the write cursor into imageBuffer. Output grows from index 0 while the sprite
      // is read from pos in the same array, so the output must stay behind the unread source
      // bytes.
      pngWritePos = 0;
      // Standard 8-byte PNG signature.
      appendBytes(new byte[]{-119, 80, 78, 71, 13, 10, 26, 10}, 8);
      int width = readUnsignedShort(pos);
      pos += 2;
      int height = readUnsignedShort(pos);
      pos += 2;
      // Palette number, read as unsigned.
      int paletteIndex = imageBuffer[pos];
      ++pos;
      if(paletteIndex < 0) {
         paletteIndex += 256;
      }

      writeIntToChunk(0, width);
      writeIntToChunk(4, height);
      // Bit depth 8, color type 3 (indexed), then default compression, filter and interlace.
      chunkBuf[8] = 8;
      chunkBuf[9] = 3;
      chunkBuf[10] = 0;
      chunkBuf[11] = 0;
      chunkBuf[12] = 0;
      writeChunk(ihdrType, 13);

      // Expand RGB565 palette entries to 8-bit RGB.
      for(int p = 1; p < palettes[paletteIndex].length; ++p) {
         short entry;
         int red = (entry = palettes[paletteIndex][p]) >> 11 & 31;
         // Shifting left and copying the top bits into the low bits spreads the 5-bit range over
         // 0..255. For example, 31 gives 248 + 7 = 255 and 0 stays 0; 6-bit green 63 gives 252 + 3
         // = 255.
         chunkBuf[p * 3] = (byte)((red << 3) + (red >> 2));
         int green = entry >> 5 & 63;
         chunkBuf[p * 3 + 1] = (byte)((green << 2) + (green >> 4));
         int blue = entry & 31;
         chunkBuf[p * 3 + 2] = (byte)((blue << 3) + (blue >> 2));
      }

      // The length counts entry 0 too. Its three bytes are left over from the IHDR data, because
      // entry 0 is never filled from the palette.
      writeChunk(plteType, palettes[paletteIndex].length * 3);
      // The single tRNS byte is chunkBuf[0], which still holds the top byte of the 32-bit width
      // written for IHDR. Widths come from an unsigned short, so that byte is always 0 and palette
      // index 0 is fully transparent.
      writeChunk(trnsType, 1);
      // Header length before the pixel bytes (two shorts and the palette byte, so 5) when pos
      // started at spriteStart; the tile transforms use it as the pixel start.
      pixelOffset = pos - spriteStart;
      // zlib header for deflate with a 32K window; 0x78DA is a multiple of 31, as the header check
      // requires. It goes out as its own IDAT chunk, since decoders join all IDAT data into one
      // stream.
      chunkBuf[0] = 120;
      chunkBuf[1] = -38;
      writeChunk(idatType, 2);
      int sum1 = 1;
      int sum2 = 0;
      // Every row carries one extra filter byte, so a 16x8 sprite yields 136 uncompressed bytes.
      int remaining = (width + 1) * height;
      int col = 0;
      int blockLen;
      do {
         blockLen = remaining;
         // Caps a stored block so its 5 header bytes plus data fit in the 4096-byte chunkBuf, well
         // under the 65535-byte limit for a stored deflate block.
         if(remaining > 4087) {
            blockLen = 4087;
         }

         remaining -= blockLen;

         for(int k = 0; k < blockLen; ++k) {
            // Each row starts with a zero filter byte.
            int pixel = 0;
            // col counts across all blocks, so the filter byte still lands at the start of each
            // row when a row straddles a block boundary.
            if(col % (width + 1) != 0) {
               pixel = imageBuffer[pos];
               ++pos;
            }

            ++col;
            chunkBuf[k + 5] = (byte)pixel;
            if(pixel < 0) {
               pixel += 256;
            }

            // Adler-32 checksum of the uncompressed data.
            int newSum1 = sum1 + pixel;
            int newSum2 = sum2 + newSum1;
            // Reducing after every byte keeps both sums below 65521, so they cannot overflow an
            // int.
            sum1 = newSum1 % 65521;
            sum2 = newSum2 % 65521;
         }

         if(remaining == 0) {
            // A first header byte of 1 marks the final stored block (BFINAL set, BTYPE 00); 0
            // means more blocks follow.
            chunkBuf[0] = 1;
         } else {
            chunkBuf[0] = 0;
         }

         // LEN is little-endian and NLEN is its ones' complement; for 4087 (0x0FF7) the four bytes
         // are F7 0F 08 F0.
         chunkBuf[1] = (byte)(blockLen & 255);
         chunkBuf[2] = (byte)(blockLen >>> 8 & 255);
         chunkBuf[3] = (byte)((char)-1 - blockLen & 255);
         chunkBuf[4] = (byte)((char)-1 - blockLen >>> 8 & 255);
         writeChunk(idatType, blockLen + 5);
      } while(remaining > 0);

      // zlib trailer: big-endian Adler-32 with sum2 in the high half.
      writeIntToChunk(0, (sum2 << 16) + sum1);
      writeChunk(idatType, 4);
      writeChunk(iendType, 0);
      // Total PNG size; the image occupies imageBuffer from index 0.
      pngLength = pngWritePos;
      // Returns the offset just past the pixel bytes, where decodeSprite reads the variant list.
      return pos;
   }

   public static final int readUnsignedShort(int pos) {
      int high = imageBuffer[pos];
      int low = imageBuffer[pos + 1];
      if(high < 0) {
         high += 256;
      }

      if(low < 0) {
         low += 256;
      }

      return (high << 8) + low;
   }

   public static final void loadPaletteData() {
      // palettesLoaded marks palettes as loaded. If reading fails it stays false, so the next call
      // retries.
      if(palettesLoaded) {
         return;
      }

      try {
         openResource("p", 0L);
         int count;
         if((count = resourceStream.readByte()) < 0) {
            count += 256;
         }

         palettes = new short[count][];

         for(int i = 0; i < count; ++i) {
            int len;
            if((len = resourceStream.readByte()) < 0) {
               len += 256;
            }

            palettes[i] = new short[len];

            // Entry 0 of each palette is not stored in the file and stays 0.
            for(int j = 1; j < len; ++j) {
               palettes[i][j] = resourceStream.readShort();
            }
         }

         palettesLoaded = true;
      } catch (Exception e) {
      }
   }

   public static final Image createImageFromBytes(byte[] data, int offset, int length) {
      return Image.createImage(data, offset, length);
   }

   public static final void saveSpriteCopy(int start, int length) {
      spriteStart = start;
      // Width goes into tileWidth and height into tileHeight; the tile copies rely on both.
      tileWidth = readUnsignedShort(start);
      tileHeight = readUnsignedShort(start + 2);
      for(int i = 0; i < length; ++i) {
         spriteCopy[i] = imageBuffer[i + start];
      }

   }

   public static final void copyTileMirrored(boolean flipX, boolean flipY) {
      int rowStep = 1;
      int rowSkip = 0;
      int dst = spriteStart + pixelOffset;
      int src = pixelOffset;
      if(flipX) {
         rowStep = -1;
         dst += tileWidth - 1;
         if(!flipY) {
            // Rows are written right to left. After one row, dst sits one before the row start,
            // and adding 2 × width lands it on the last pixel of the next row. For width 4, row 0
            // fills 3..0 and dst moves from -1 to 7.
            rowSkip = tileWidth * 2;
         }
      }

      // With both flags set, the whole pixel run is written backwards, so no row skip is needed.
      if(flipY) {
         dst += tileWidth * (tileHeight - 1);
         if(!flipX) {
            // Writing upward, dst ends at the start of the next row; subtracting 2 × width reaches
            // the start of the previous one.
            rowSkip = -tileWidth * 2;
         }
      }

      for(int row = 0; row < tileHeight; ++row) {
         for(int col = 0; col < tileWidth; ++col) {
            imageBuffer[dst] = spriteCopy[src];
            dst += rowStep;
            ++src;
         }

         dst += rowSkip;
      }

   }

   // Writes the tile transposed (width and height swapped), optionally flipped.
   public static final void copyTileRotated(boolean flipX, boolean flipY) {
      // A transpose swaps the stored width and height bytes.
      imageBuffer[spriteStart] = spriteCopy[2];
      imageBuffer[spriteStart + 1] = spriteCopy[3];
      imageBuffer[spriteStart + 2] = spriteCopy[0];
      imageBuffer[spriteStart + 3] = spriteCopy[1];
      int stride = tileHeight;
      // Each source pixel moves one output row down (stride equals height, the new width). After a
      // source row, rowSkip returns to the top of the next output column. For width 3 and height
      // 2, row 0 goes to 0, 2, 4, and the skip of -5 brings dst to 1.
      int rowSkip = -tileWidth * tileHeight + 1;
      int dst = spriteStart + pixelOffset;
      int src = pixelOffset;
      if(flipX && flipY) {
         stride = -tileHeight;
         rowSkip = tileHeight * tileWidth - 1;
         dst += tileWidth * tileHeight - 1;
      } else if(flipX) {
         rowSkip = -tileHeight * tileWidth - 1;
         dst += tileHeight - 1;
      } else if(flipY) {
         rowSkip = tileHeight * tileWidth + 1;
         stride = -tileHeight;
         dst += tileHeight * (tileWidth - 1);
      }

      for(int row = 0; row < tileHeight; ++row) {
         for(int col = 0; col < tileWidth; ++col) {
            imageBuffer[dst] = spriteCopy[src];
            dst += stride;
            ++src;
         }

         dst += rowSkip;
      }

   }

   public static final void applyTileTransform(int transform) throws Exception {
      int i = 0;

      while(true) {
         if(i >= pixelOffset) {
            // Transform 0 or any code above 7 re-encodes the original unchanged.
            switch(transform) {
            case 1:
               copyTileRotated(true, false);
               break;
            case 2:
               copyTileMirrored(true, true);
               break;
            case 3:
               copyTileRotated(false, true);
               break;
            case 4:
               copyTileMirrored(true, false);
               break;
            case 5:
               copyTileMirrored(false, true);
               break;
            case 6:
               copyTileRotated(false, false);
               break;
            case 7:
               copyTileRotated(true, true);
            }

            encodePng(spriteStart);
            return;
         }

         // Restores the untransformed header first, since a previous variant may have
         // swapped width and height in place.
         imageBuffer[i + spriteStart] = spriteCopy[i];
         ++i;
      }
   }

   // Finds the image slot for a sprite, optionally the variant with the given transform (15 ends the list).
   public static final int findImageIndex(int id, int transform) {
      // imageTransforms[i] holds the transform of the image in slot i + 1, so the loop returns the slot
      // right after the matching code. If transform is absent, the scan stops at the 15 marker and
      // returns that slot.
      int index = resourceTable[54 + id];
      if(transform != 0) {
         int code;
         do {
            if((code = imageTransforms[index]) == 15) {
               return index;
            }

            ++index;
         } while(code != transform);

         return index;
      } else {
         return index;
      }
   }

   public static final int getImageHeight(int id) {
      int idx = findImageIndex(id, 0);
      return images[idx].getHeight();
   }

   public static final int getImageWidth(int id) {
      int idx = findImageIndex(id, 0);
      return images[idx].getWidth();
   }

   public static final void loadSpriteSheet(int id) {
      short count = resourceTable[34 + id];
      int spriteId = resourceTable[44 + id];
      loadPaletteData();
      // A sheet counts as loaded when its first sprite already has an image.
      if(images[findImageIndex(spriteId, 0)] != null) {
         return;
      }

      try {
         openResource("g".concat(String.valueOf(id)), 0L);

         for(int k = 0; k < count; ++k) {
            progressStep(2, spriteId);
            decodeSprite(spriteId);
            ++spriteId;
         }

         closeResource();
      } catch (Exception e) {
      }

   }

   public static final void unloadSprites(int id) {
      short first;
      int last = (first = resourceTable[44 + id]) + resourceTable[34 + id] - 1;
      short startIdx = resourceTable[54 + first];
      short endIdx = resourceTable[54 + last];

      for(int k = startIdx; k <= endIdx; ++k) {
         images[k] = null;
      }

   }

   public static final void decodeSprite(int id) {
      try {
         int size = dataInts[5 + id];
         // The packed data sits at the end of imageBuffer so the PNG can be written from index 0,
         // ahead of the read position.
         int start = 16294 - size - 1;
         readBytes(start, size, imageBuffer);
         // A copy is kept in spriteCopy because encodePng and the transforms overwrite
         // imageBuffer.
         saveSpriteCopy(start, size);
         int end = encodePng(start);
         images[resourceTable[54 + id]] = createImageFromBytes(imageBuffer, 0, pngLength);
         int count;
         // The low four bits give how many transformed variants follow. Each variant takes the
         // next image slot, and imageTransforms records its code one slot earlier; the list ends with
         // 15.
         if((count = imageBuffer[end++] & 15) > 0) {
            int[] transformCodes = new int[count];

            for(int j = 0; j < count; ++j) {
               transformCodes[j] = imageBuffer[end++];
            }

            for(int j = 0; j < count; ++j) {
               applyTileTransform(transformCodes[j]);
               images[resourceTable[54 + id] + j + 1] = createImageFromBytes(imageBuffer, 0, pngLength);
               imageTransforms[resourceTable[54 + id] + j] = transformCodes[j];
            }

            imageTransforms[resourceTable[54 + id] + count] = 15;
            return;
         }
      } catch (Exception e) {
      }

   }

   public static final void drawSpriteAt(int id, int x, int y, int anchor, int w, int h, int ox, int oy) {
      int dx = x - anchorOffsetX(anchor, w);
      int dy = y - anchorOffsetY(anchor, h);
      // Culls against a fixed 240x320 screen. The clip shows only a w × h window of the sprite,
      // shifted by ox and oy.
      if(dx < 240 && dy < 320 && dx + w >= 0 && dy + h >= 0) {
         clipRect(dx, dy, w, h);
         drawSpriteWithAnchor(id, dx - ox, dy - oy, 0, 0);
         restoreClip();
      }
   }

   public static final void drawSpriteWithAnchor(int id, int x, int y, int anchor, int transform) {
      int w = getImageWidth(id);
      int h = getImageHeight(id);
      int dx = x - anchorOffsetX(anchor, w);
      int dy = y - anchorOffsetY(anchor, h);
      int idx = findImageIndex(id, transform);
      graphics.drawImage(images[idx], dx, dy, 0);
   }

   public static final void setVolume(int volume) {
      if(soundPlayers != null) {
         int level;
         // volume * 100 >> 6 maps 0..64 onto 0..100, and the result is clamped to 0..99; 32 gives
         // 50 and 64 gives 99.
         if((level = (volume * 100 >> 6) * 256 >> 8) > 99) {
            level = 99;
         } else if(level < 0) {
            level = 0;
         }

         for(int k = 0; k < 27; ++k) {
            if(soundPlayers[k] != null) {
               volumeControl = (VolumeControl)soundPlayers[k].getControl("VolumeControl");
               volumeControl.setLevel(level);
            }
         }

      }
   }

   public static final void initSound() {
      soundGroupLoaded = new boolean[2];
      playerListener = new PlayerListener() {
         public final void playerUpdate(Player player, String event, Object eventData) {
         }
      };
      soundPlayers = new Player[27];
      toneControls = new ToneControl[27];

      for(int i = 0; i < 2; ++i) {
         soundGroupLoaded[i] = false;
      }

      // soundReady records that sound is set up; soundGroupLoaded holds one loaded flag per sound bank.
      soundReady = true;
   }

   public static final void loadSoundGroup(int group) {
      if(!soundReady) {
         initSound();
      }

      if(soundGroupLoaded[group]) {
         return;
      }

      short start = resourceTable[267 + group];
      short count = resourceTable[265 + group];
      int offset = dataInts[216 + start];

      try {
         openResource("s", offset);

         for(int i = start; i < start + count; ++i) {
            byte type = soundTypes[i];
            int size = dataInts[270 + i];
            // Type 1 is a MIDI clip and type 11 a tone sequence. Other entries, and those whose
            // player is still in its slot, are skipped so the stream stays positioned on the next
            // entry.
            if(type == 1) {
               short playerIndex = resourceTable[269 + i];
               if(soundPlayers[playerIndex] == null) {
                  byte[] bytes = new byte[size];
                  readBytes(0, size, bytes);
                  soundPlayers[playerIndex] = Manager.createPlayer(new ByteArrayInputStream(bytes, 0, size), "audio/midi");
                  soundPlayers[playerIndex].prefetch();
                  soundPlayers[playerIndex].addPlayerListener(playerListener);
               } else {
                  skipBytes((long)size);
               }
            } else if(type == 11) {
               short playerIndex = resourceTable[269 + i];
               if(soundPlayers[playerIndex] == null) {
                  byte[] bytes = new byte[size];
                  readBytes(0, size, bytes);
                  soundPlayers[playerIndex] = Manager.createPlayer("device://tone");
                  soundPlayers[playerIndex].realize();
                  toneControls[playerIndex] = (ToneControl)soundPlayers[playerIndex].getControl("ToneControl");
                  toneControls[playerIndex].setSequence(bytes);
               } else {
                  skipBytes((long)size);
               }
            } else {
               skipBytes((long)size);
            }
         }
         closeResource();

         // Set only when the whole bank has loaded; a failure leaves it false so a later call
         // tries again.
         soundGroupLoaded[group] = true;
         setVolume(options[2]);
      } catch (Exception e) {
      }

   }

   public static final void freeSoundGroup(int group) {
      if(!soundReady) {
         return;
      }

      stopSoundGroup(group);
      if(soundGroupLoaded[group]) {
         short start = resourceTable[267 + group];
         short count = resourceTable[265 + group];

         for(int i = start; i < start + count; ++i) {
            progressStep(3, i);
            // Only MIDI players are closed here; tone players stay in their slots.
            if(soundTypes[i] == 1) {
               short playerIndex = resourceTable[269 + i];
               if(soundPlayers[playerIndex] != null) {
                  soundPlayers[playerIndex].close();
                  soundPlayers[playerIndex] = null;
               }
            }
         }

         soundGroupLoaded[group] = false;
      }
   }

   public static final void startPlayerLoop(int id, int loops) {
      try {
         // A count of 1 keeps the player's default of a single play.
         if(loops != 1) {
            // A loop count of 0 means loop forever.
            if(loops == 0) {
               loops = -1;
            }

            soundPlayers[id].setLoopCount(loops);
         }

         soundPlayers[id].start();
      } catch (Exception e) {
      }
   }

   public static final void startPlayer(int id, int unused) {
      try {
         soundPlayers[id].start();
      } catch (Exception e) {
      }
   }

   // Plays a sound unless a higher-priority sound is still within its play time.
   public static final void playSoundEffect(int sound, int priority, int loops) {
      // A new sound wins if its priority is at least the current one, or if the current sound's
      // length has run out since it started.
      if(priority >= soundPriority || currentTime >= soundStartTime + soundDuration) {
         stopAllSounds();
         soundStartTime = currentTime;
         soundPriority = priority;
         soundDuration = dataInts[243 + sound];
         // Priority and timing are recorded even when muted, so a muted sound still holds off
         // lower priorities.
         if(options[0] == 0) {
            return;
         }

         byte type;
         if((type = soundTypes[sound]) == 1) {
            startPlayerLoop(resourceTable[269 + sound], loops);
         }

         if(type == 11) {
            startPlayer(resourceTable[269 + sound], loops);
         }

      }
   }




    public static final void stopSound(int sound) {
        // resourceTable[269 + n] maps a sound to its player
        short playerIndex = resourceTable[269 + sound];
        byte type = soundTypes[sound];
        // Only sounds of type 1 or 11 have a player to stop; any other type does nothing.
        if (type == 1) {
            soundStartTime = 0;
            soundPriority = 0;
            soundDuration = 0;
            try {
                soundPlayers[playerIndex].stop();
            } catch (Exception e) {}
        }
        if (type == 11) {
            soundStartTime = 0;
            soundPriority = 0;
            soundDuration = 0;
            try {
                soundPlayers[playerIndex].stop();
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    public static final void stopSoundGroup(int group) {
        if (soundGroupLoaded[group]) {
            // A group's sounds are the count resourceTable[265 + group], starting at sound
            // resourceTable[267 + group].
            short first = resourceTable[267 + group];
            short count = resourceTable[265 + group];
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
        if ((anchor & Graphics.HCENTER) != 0) {
            return width >> 1;
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            return width;
        }
        return 0;
    }

    public static final int anchorOffsetY(int anchor, int height) {
        // Uses the MIDP anchor bits VCENTER (2) and BOTTOM (0x20), in the same way as
        // anchorOffsetX.
        if ((anchor & Graphics.VCENTER) != 0) {
            return height >> 1;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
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
                return FONT_SMALL;
            case 1:
                return FONT_MEDIUM;
            case 2:
                return FONT_BIG;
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
                return FONT_SMALL.getHeight();
            case 1:
                return FONT_MEDIUM.getHeight();
            case 2:
                return FONT_BIG.getHeight();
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
        timerStart = (int) System.currentTimeMillis();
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
        currentTime = (int) System.currentTimeMillis() - timerStart;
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
        rawTime = (int) System.currentTimeMillis() - timerStart;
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
        // options[2] is kept in savedVolume and zeroed in memory, so the next save writes 0 unless
        // it is set again.
        savedVolume = options[2];
        options[2] = 0;
    }

    public static final void saveOptions() {
        saveRecord("ropt", options);
    }

    public static final void loadResourceTable() {
        try {
            // The header has a fixed layout: 27 sound type bytes, then 551 shorts, then 297 ints,
            // read in that order.
            openResource("i", 0L);
            soundTypes = new byte[27];
            readBytes(0, 27, soundTypes);
            resourceTable = new short[551];
            for (int i = 0; i < 551; i++) {
                resourceTable[i] = resourceStream.readShort();
            }
            dataInts = new int[297];
            for (int i = 0; i < 297; i++) {
                dataInts[i] = resourceStream.readInt();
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
                String text = labels[41];
                for (int i = 0; i < 1 + loadingDots % 3; i++) {
                    text = text + '.';
                }
                loadingDots++;
                // The box is sized for the full three dots so it keeps its size while one to three
                // dots cycle; a text width of 80 gives a box 100 wide.
                int fullWidth = textWidth(0, labels[41] + "...");
                int boxWidth = fullWidth + (fullWidth >> 2);
                int height = FONT_SMALL.getHeight();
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
                drawText(0, text, 120 - (textWidth(0, labels[41] + "...") >> 1), 160, Graphics.BOTTOM | Graphics.LEFT);
                showLoading = false;
                return;
            }
            drawMessageScreen();
            return;
        }
        if (!inGame) {
            paintMenu();
            return;
        }
        paintGame();
    }

    public static final void progressStep(int step, int offset) {
        if (!initialized) {
            return;
        }
        updateFrameTimer();
        refreshLoadingScreen(step, offset);
    }

    public static final void showLoadingScreen() {
        showLoading = true;
        paintLoadingNow();
    }

    public final void hideNotify() {
        if (startupPrompt) {
            // The simulated code is resourceTable[4] - 50 so that after the +50 shift it lands on
            // index resourceTable[4].
            instance.keyPressed(resourceTable[4] - 50);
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
            instance.keyPressed(resourceTable[4] - 50);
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

    public static final int[] loadInts(int file, int offset, int size, int[] buffer) {
        // size is in bytes; 40 bytes gives 10 ints, and the passed array is reused when it is
        // large enough.
        if (buffer == null || buffer.length < size >> 2) {
            buffer = new int[size >> 2];
        }
        try {
            openResource("b" + file, offset);
            for (int i = 0; i < size >> 2; i++) {
                buffer[i] = resourceStream.readInt();
            }
            closeResource();
            return buffer;
        } catch (IOException e) {}
        return buffer;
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

    // resourceTable[28 + n] holds the first string index of group n
    public static final void unloadStrings(int group) {
        for (int i = resourceTable[28 + group]; i < resourceTable[28 + (group + 1)]; i++) {
            labels[i] = null;
        }
    }

    public static final void loadStrings(int group) {
        // A group counts as loaded when its first string is set, so unloadStrings must clear the
        // whole group for a later reload to happen.
        if (labels[resourceTable[28 + group]] != null) {
            return;
        }
        try {
            // dataInts[group] is the byte offset of the group in resource "l"; strings are read in
            // index order from resourceTable[28 + group] up to but not including the next group's
            // start.
            openResource("l", dataInts[group]);
            for (int i = resourceTable[28 + group]; i < resourceTable[28 + (group + 1)]; i++) {
                labels[i] = resourceStream.readUTF();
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

    public final synchronized void keyPressed(int keyCode) {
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

    public final synchronized void keyReleased(int keyCode) {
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
        for (int i = 0; ; i++) {
            // The key handlers queue events on the event thread, so the queue is emptied under
            // their lock, once no event is left to take.
            synchronized (this) {
                if (i >= keyQueueLength) {
                    keyQueueLength = 0;
                    break;
                }
            }
            int key = keyQueue[i];
            if (keyQueuePressed[i]) {
                keyDown[key] = true;
                if (!inGame) {
                    menuKeyPressed(key);
                } else {
                    handleKey(key);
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
    }

    // Values from 65536 up hold a count in the high bits and an offset into resourceTable below
    public static final boolean isKeyDown(int key) {
        if (key < 65536) {
            return keyDown[key];
        }
        // For example 0x3012C checks the keys at resourceTable[300], resourceTable[301] and
        // resourceTable[302].
        for (int i = 0; i < key >> 16; i++) {
            if (keyDown[resourceTable[(key & 0xFFFF) + i]]) {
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
            if (resourceTable[(key & 0xFFFF) + i] == keyIndex) {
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
        // Set after the first string load and before loadSpriteSheet, so that progressStep starts
        // drawing progress only from the graphics load on.
        initialized = true;
        loadSpriteSheet(2);
        loadSoundGroup(0);
        resetMenuState();
        resetGame();
    }

    public final void run() {
        initialized = false;
        loadedScoreTable = -1;
        // Starts as done so that paintLoadingNow can run before any paint has happened.
        paintDone = true;
        loadResourceTable();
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
        while (gameThread != null) {
            menuDrawn = false;
            while (hidden) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {}
                if (gameThread == null) {
                    return;
                }
            }
            updateFrameTimer();
            processKeys();
            if (gameThread == null) {
                return;
            }
            if (inGame) {
                if (!tick()) {
                    if (gameThread == null) {
                        return;
                    }
                    endLevel();
                    resetFrameTimer();
                    gameStarted = false;
                    inGame = false;
                    needRepaint = false;
                    showMenu();
                    clearKeys();
                }
            } else if (!updateScroll()) {
                if (gameThread == null) {
                    return;
                }
                needRepaint = false;
                inGame = true;
                if (!gameStarted) {
                    releaseMenu();
                    resetFrameTimer();
                    gameStarted = true;
                    startLevel();
                } else if (savedText != null) {
                    layoutText(savedFont, savedText, savedWidth, savedHeight, false);
                }
                clearKeys();
            }
            if (gameThread == null) {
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
                if (gameThread == null) {
                    return;
                }
                try {
                    Thread.sleep(20L);
                } catch (Exception e) {}
            }
            // Sleeps while idle in the menus until a key is pressed
            if (!inGame && menuDrawn && lastKeyTime + 10000 < currentTime) {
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

    public static final void release() {
        // Clearing gameThread first makes the run loop return at its next check; the options are saved
        // after sound is stopped.
        gameThread = null;
        stopAllSounds();
        saveOptions();
    }

    public static final void exitGame() {
        midlet.quit();
    }

    public static final void leaveGame() {
        inGame = false;
        showMenu();
    }

    public static final void setMenuItemData(int item, int type, int data) {
        // Each item takes four shorts from resourceTable[411]; type and data are the first two.
        resourceTable[411 + item * 4] = (short) type;
        resourceTable[411 + (item * 4 + 1)] = (short) data;
    }

    public static final void resetMenuState() {
        startupPrompt = true;
        introStarted = false;
        menuInitialized = false;
        pendingMenu = -1;
        resumeMenu = -1;
        lastCharKey = -1;
        dialogOpen = false;
        playerCount = 1;
    }

    public static final void showMenu() {
        if (startupPrompt) {
            loadSpriteSheet(7);
            loadStrings(4);
            // The startup prompt screen replaces the main menu until startupPrompt is cleared.
            options[0] = 0;
            activateDialog(9);
            return;
        }
        // Lines that fit under the header and footer; a font height of 15 gives (319 - 15 - 4 - 10
        // - 52) / 15 = 15.
        visibleLines = (319 - fontHeight(0) - 4 - 10 - 52) / fontHeight(0);
        leaveMenu = false;
        clearMenuStack();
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
        loadSpriteSheet(0);
        loadStrings(1);
        if (!menuInitialized) {
            initMenuItems();
            menuInitialized = true;
        }
        pushMenu(0);
        if (pendingMenu != -1) {
            pushMenu(pendingMenu);
            pendingMenu = -1;
        }
    }

    public static final void releaseMenu() {
        unloadSprites(0);
        unloadStrings(1);
        pageText = null;
        messageText = null;
    }




    public static final boolean updateScroll() {
        if(startupPrompt) {
            // introStarted makes restartIntro run only once per pause.
            if(!introStarted && !dialogOpen) {
                restartIntro();
                introStarted = true;
            }
            needRepaint = true;
            return true;
        }
        if(leaveMenu)
            return false;
        // Keeps cursorIndex inside the window firstVisibleItem .. firstVisibleItem + visibleLines - 1.
        while(firstVisibleItem > cursorIndex )
            firstVisibleItem--;
        while(firstVisibleItem + visibleLines <= cursorIndex )
            firstVisibleItem++;
        // With fontHeight 20, cursorIndex 5 and firstVisibleItem 3, the highlight sits at 52 + 2 * 20 =
        // 92.
        if(menuType == 0)
            highlightY = 52 + (cursorIndex - firstVisibleItem) * fontHeight(0);
        else
        if(menuType == 3) {
            while(nameScroll > editorRow )
                nameScroll--;
            while(nameScroll + visibleNameRows <= editorRow )
                nameScroll++;
            highlightY = 52 + (editorRow - nameScroll) * fontHeight(0);
        } else
            highlightY = -1;
        if(dialogOpen)
            highlightY = -1;
        needRepaint = true;
        return true;
    }

    /**
     * Returns true when the item's command may run now: its second field is not 1, or a dialog is
     * already open. Returns false after opening a confirmation dialog, so kinds 2 and 3 with
     * argument 1 run only once confirmed.
     */
    public static final boolean activateDialog(int index) {
        short data = resourceTable[411 + (index * 4 + 1)];
        if(dialogOpen || data != 1)
            return true;
        dialogOpen = true;
        dialogMenuIndex = index;
        messageText = confirmTextFor(index);
        if(messageText == null)
            messageText = replaceParam(labels[27], labels[resourceTable[411 + (index * 4 + 3)]], 1);
        layoutText(0, messageText, 226, 319 - fontHeight(0) - 4 - 10 - 52, false);
        dialogPage = 0;
        return false;
    }

    public static final void activateMenuItem(int index, int button) {
        short kind = resourceTable[411 + index * 4];
        short data = resourceTable[411 + (index * 4 + 1)];
        if(kind == 1 && button == 1)
            pushMenu(data);
        if(kind == 4 && button == 1) {
            // Kind 4 stores 1 minus the current value, flipping a 0/1 flag.
            options[data] = (byte)(1 - options[data]);
            saveOptions();
            if (data == 0) {
                stopAllSounds();
            }
            if (data == 1 && options[1] != 0) {
                vibrate(300);
            }
        }
        // Kind 5 adjusts a setting: button 1 by 100, button 2 by +1, button 3 by -1.
        if(kind == 5) {
            if(button == 1)
                adjustSetting(data, 100);
            if(button == 2)
                adjustSetting(data, 1);
            if(button == 3)
                adjustSetting(data, -1);
            if (data == 0 && options[data] == 0) {
                stopAllSounds();
            }
            saveOptions();
        }
        if(kind == 2 && button == 1 && activateDialog(index))
            handleCommand(index);
        if(kind == 3 && button == 1 && activateDialog(index))
            onCommand(index);
    }

    public static final void handleCommand(int command) {
        if(command == 11)
            leaveMenu = true;
        if(command == 5)
            exitGame();
        if(command == 13)
            popMenu();
        if(command == 14) {
            // The item is activated again while dialogOpen is still true, so activateDialog
            // returns true at once and the confirmed command runs. Clearing the flag first would
            // just reopen the dialog.
            activateMenuItem(dialogMenuIndex, 1);
            dialogOpen = false;
        }
        if(command == 15)
            dialogOpen = false;
        if(command == 7)
            resetAllScores();
        if(command == 9) {
            options[2] = savedVolume;
            // A zero volume falls back to 32.
            if (options[2] == 0) {
                options[2] = 32;
            }
            options[0] = 1;
            setVolume(options[2]);
        }
    }

    public static final void menuKeyPressed(int key) {
        // Multi-tap table: key n cycles through keyChars[keyCharStart[n]] .. keyChars[keyCharStart[n + 1] - 1]
        byte keyCharStart[] = {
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
        if(dialogOpen) {
            if(keyMatches(key, 196612))
                activateMenuItem(14, 1);
            if(keyMatches(key, 43))
                activateMenuItem(15, 1);
            if(keyMatches(key, 131072) && --dialogPage < 0)
                dialogPage = 0;
            // Dialog scroll is clamped to 0..pageCount - 1.
            if(keyMatches(key, 131074) && ++dialogPage >= pageCount - 1)
                dialogPage = pageCount - 1;
            return;
        }
        if(startupPrompt) {
            if(keyMatches(key, 262153)) {
                startupPrompt = false;
                unloadSprites(7);
                unloadStrings(4);
                showMenu();
                clearKeys();
            }
            return;
        }
        short disabled;
        switch(menuType) {
        default:
            break;

        case 0: // '\0'
            int step = 0;
            if(keyMatches(key, 131072))
                step = -1;
            if(keyMatches(key, 131074))
                step = 1;
            // Keeps stepping, wrapping at both ends, until it lands on an item whose third field
            // is 0. The list needs at least one such item or this never ends.
            while(step != 0) {
                blinkOn = true;
                lastBlinkTime = currentTime;
                cursorIndex += step;
                if(cursorIndex < 0)
                    cursorIndex = itemCount - 1;
                if(cursorIndex >= itemCount)
                    cursorIndex = 0;
                disabled = resourceTable[411 + (menuItems[cursorIndex] * 4 + 2)];
                if(disabled == 0)
                    step = 0;
            }
            int item = menuItems[cursorIndex];
            if(keyMatches(key, 196612) || keyMatches(key, 131085) || keyMatches(key, 131087)) {
                int button = 1;
                if(keyMatches(key, 196612))
                    button = 1;
                else
                if(keyMatches(key, 131085))
                    button = 2;
                else
                if(keyMatches(key, 131087))
                    button = 3;
                activateMenuItem(item, button);
            }
            break;

        case 1: // '\001'
            if(keyMatches(key, 131074))
                pageScroll++;
            if(keyMatches(key, 131072))
                pageScroll--;
            if(pageScroll > maxTopLine)
                pageScroll = maxTopLine;
            if(pageScroll < 0)
                pageScroll = 0;
            break;

        case 2: // '\002'
            handleCustomScreenKey(key, menuStack[menuDepth]);
            if(keyMatches(key, 131072) || keyMatches(key, 131074)) {
                blinkOn = true;
                lastBlinkTime = currentTime;
            }
            return;

        case 3: // '\003'
            if(editMode == 1) {
                if(keyMatches(key, 43)) {
                    activateMenuItem(13, 1);
                    return;
                }
                // Row -2 is the confirm row, -1 the player-count row, and 0 and up are the names.
                // On row -1 the keys 131087 and 131085 change playerCount instead of moving.
                if(keyMatches(key, 131072) || editorRow != -1 && keyMatches(key, 131087)) {
                    editorRow--;
                    // Moving up from -2 wraps to the last name. Moving down from the last name
                    // wraps back to -2.
                    if(editorRow < -2)
                        editorRow = playerCount - 1;
                    blinkOn = true;
                    return;
                }
                if(keyMatches(key, 131074) || editorRow != -1 && keyMatches(key, 131085)) {
                    editorRow++;
                    if(editorRow == playerCount)
                        editorRow = -2;
                    blinkOn = true;
                    return;
                }
                if(editorRow == -1) {
                    if(keyMatches(key, 131087)) {
                        // playerCount wraps within 1..maxPlayers.
                        playerCount--;
                        if(playerCount == 0)
                            playerCount = maxPlayers;
                        blinkOn = true;
                    } else
                    if(keyMatches(key, 131085) || keyMatches(key, 196612)) {
                        playerCount++;
                        if(playerCount > maxPlayers)
                            playerCount = 1;
                        blinkOn = true;
                    }
                    return;
                }
                if(keyMatches(key, 196612)) {
                    if(editorRow == -2) {
                        try {
                            // Record layout is one byte holding the count, then one UTF string per
                            // player. Empty names are saved as their default. A failed save is
                            // ignored and the flow continues.
                            saveBuffer = new ByteArrayOutputStream();
                            saveOut = new DataOutputStream(saveBuffer);
                            saveOut.writeByte(playerCount);
                            for(int player = 0; player < playerCount; player++) {
                                String name;
                                if((name = playerNames[player]).equals(""))
                                    name = new StringBuffer("Playman").append(player + 1).toString();
                                saveOut.writeUTF(name);
                            }
                            byte data[] = saveBuffer.toByteArray();
                            saveBuffer = null;
                            saveOut = null;
                            saveRecord("mrgdefnames", data);
                        } catch(Exception _ex) { }
                        // Unused slots get numbered label 9 entries, counting from 1 after the
                        // last real player.
                        for(int slot = playerCount; slot < maxPlayers; slot++)
                            playerNames[slot] = replaceParam(labels[9], new StringBuffer().append(slot - playerCount + 1).toString(), 1);

                        // menuItems[0] holds the item read from the screen record when this screen was
                        // loaded.
                        activateMenuItem(menuItems[0], 1);
                        return;
                    }
                    if(editorRow >= 0) {
                        // A default "Playman" name is cleared so typing starts empty. Confirming
                        // an empty name restores the default below.
                        if(playerNames[editorRow].startsWith("Playman"))
                            playerNames[editorRow] = "";
                        editMode = 2;
                        tapIndex = 0;
                        return;
                    }
                }
                return;
            }
            int digit = digitForKey(key);
            if(digit != -1) {
                String typedName = playerNames[editorRow];
                // A repeat press of the same key within 1000 ms replaces the last character
                // instead of appending one.
                if(lastCharKey == digit && currentTime - lastCharTime < 1000) {
                    tapIndex++;
                    // Wraps within the key's own run of characters. Key 2 covers keyChars[17..20],
                    // four entries, so a fifth quick press brings tapIndex back to 0.
                    if(tapIndex == keyCharStart[digit + 1] - keyCharStart[digit])
                        tapIndex = 0;
                    if(typedName.length() > 0)
                        typedName = typedName.substring(0, typedName.length() - 1);
                    playerNames[editorRow] = new StringBuffer().append(typedName).append(keyChars[keyCharStart[digit] + tapIndex]).toString();
                } else
                if(lastCharKey != digit || currentTime - lastCharTime >= 1000) {
                    tapIndex = 0;
                    // A new character on a full 8-character name overwrites the last one, so names
                    // never exceed 8 characters.
                    if(typedName.length() == 8)
                        typedName = typedName.substring(0, typedName.length() - 1);
                    playerNames[editorRow] = new StringBuffer().append(typedName).append(keyChars[keyCharStart[digit] + tapIndex]).toString();
                }
                lastCharTime = currentTime;
                lastCharKey = digit;
                return;
            }
            if(keyMatches(key, 196612)) {
                if(playerNames[editorRow].length() == 0)
                    playerNames[editorRow] = new StringBuffer("Playman").append(editorRow + 1).toString();
                editMode = 1;
                blinkOn = true;
                return;
            }
            if(keyMatches(key, 43)) {
                if(playerNames[editorRow].length() > 0) {
                    playerNames[editorRow] = playerNames[editorRow].substring(0, playerNames[editorRow].length() - 1);
                    tapIndex = 0;
                    blinkOn = true;
                }
                lastCharTime = currentTime;
                // Forgetting the last key makes the next press start a new character rather than
                // cycle the one just erased.
                lastCharKey = -1;
            }
            return;
        }
        // Key 43 at the top level leaves through item 11 when gameStarted, else through item 5.
        // Deeper levels pop one level through item 13.
        if(keyMatches(key, 43))
            if(menuDepth == 0) {
                if(gameStarted)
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
     * Screen records start at resourceTable[296] and are located through resourceTable[392 + screen]. Each
     * record begins with type and parameter. Items are four shorts each from resourceTable[411]: kind,
     * argument, flag, label index.
     */
    public static final void loadMenuScreen() {
        int screen = menuStack[menuDepth];
        short recordStart = resourceTable[392 + screen];
        menuType = resourceTable[296 + recordStart];
        titleIndex = resourceTable[296 + (recordStart + 1)];
        itemCount = 0;
        firstVisibleItem = 0;
        int textKind;
        if(menuType == 0) {
            // Field 2 is the entry count. Entries of -1 and items with flag 2 are left out. menuItems
            // has room for 8.
            for(int field = 3; field < resourceTable[296 + (recordStart + 2)] + 3; field++) {
                short item;
                if((item = resourceTable[296 + (recordStart + field)]) != -1 && resourceTable[411 + (item * 4 + 2)] != 2) {
                    menuItems[itemCount] = item;
                    itemCount++;
                }
            }

        } else
        if(menuType == 1) {
            textKind = resourceTable[296 + (recordStart + 2)];
            short textIndex = resourceTable[296 + (recordStart + 3)];
            switch(textKind) {
            default:
                break;

            case 1: // '\001'
                pageText = labels[textIndex];
                if(screen == 3) {
                    pageText = new StringBuffer().append(pageText).append("\n\n").append(labels[44]).toString();
                }
                break;

            case 2: // '\002'
                if(textIndex < 256)
                    pageText = getScoreText(textIndex);
                break;
            }
            layoutText(0, pageText, 226, 319 - fontHeight(0) - 4 - 10 - 52, false);
            pageScroll = 0;
            // A text page counts as a single item.
            itemCount++;
        } else
        if(menuType == 3) {
            maxPlayers = resourceTable[296 + (recordStart + 2)];
            menuItems[itemCount] = resourceTable[296 + (recordStart + 4)];
            if(playerNames == null)
                playerNames = new String[6];
            editorRow = -2;
            editMode = 1;
            lastCharKey = -1;
            lastCharTime = currentTime;
            // Starts at -2 so the confirm and count rows sit above the names.
            nameScroll = -2;
            // With fontHeight 20 this is (319 - 20 - 4 - 10 - 52) / 20 = 233 / 20 = 11 rows.
            visibleNameRows = (319 - fontHeight(0) - 4 - 10 - 52) / fontHeight(0);
            byte count = 0;
            byte savedNames[];
            if((savedNames = loadRecord("mrgdefnames")) != null) {
                try {
                    loadBuffer = new ByteArrayInputStream(savedNames);
                    dataIn = new DataInputStream(loadBuffer);
                    count = dataIn.readByte();
                    for(int nameIndex = 0; nameIndex < count; nameIndex++)
                        playerNames[nameIndex] = dataIn.readUTF();

                    loadBuffer = null;
                    dataIn = null;
                } catch(Exception _ex) { }
            }
            // Slots from count up to 6 get default names. Without a stored record count stays 0,
            // so all six are defaults.
            for(int slot = count; slot < 6; slot++)
                playerNames[slot] = new StringBuffer("Playman").append(slot + 1).toString();

        } else
        if(menuType == 2)
            initCustomScreen(screen);
        updateMenuSelection(screen);
    }

    /**
     * menuStack and cursorStack hold 6 entries, so depth must stay below 6. Pushing from depth -1
     * saves no cursor.
     */
    public static final void pushMenu(int screen) {
        if(menuDepth >= 0)
            cursorStack[menuDepth] = cursorIndex;
        menuDepth++;
        menuStack[menuDepth] = screen;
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

    public static final void drawScrollArrows(boolean showUp, boolean showDown) {
        if(showLoading)
            return;
        int centerY = 319 - fontHeight(0);
        centerY += fontHeight(0) >> 1;
        int xShift = 0;
        int arrowHeight = fontHeight(0) >> 1;
        int halfWidth = arrowHeight;
        graphics.setColor(0);
        // Each arrow is drawn black, then white one pixel higher, giving a shadow. ORing with
        // 0xff000000 makes the ARGB colour opaque.
        if(showUp)
            DirectUtils.getDirectGraphics(graphics).fillTriangle(120 - halfWidth, centerY - 1, 120, centerY - arrowHeight - 1, 120 + halfWidth, centerY - 1, graphics.getColor() & 0xffffff | 0xff000000);
        if(showDown)
            DirectUtils.getDirectGraphics(graphics).fillTriangle(120 - halfWidth, centerY + 1, 120, centerY + arrowHeight + 1, 120 + halfWidth, centerY + 1, graphics.getColor() & 0xffffff | 0xff000000);
        centerY--;
        graphics.setColor(0xffffff);
        if(showUp)
            DirectUtils.getDirectGraphics(graphics).fillTriangle(121 - xShift - halfWidth, centerY - 1, 121 - xShift, centerY - arrowHeight - 1, 121 - xShift + halfWidth, centerY - 1, graphics.getColor() & 0xffffff | 0xff000000);
        if(showDown)
            DirectUtils.getDirectGraphics(graphics).fillTriangle(121 - xShift - halfWidth, centerY + 1, 121 - xShift, centerY + arrowHeight + 1, 121 - xShift + halfWidth, centerY + 1, graphics.getColor() & 0xffffff | 0xff000000);
    }

    public static final void drawSideArrows(boolean showLeft, boolean showRight) {
        if(showLoading)
            return;
        int centerY = 319 - fontHeight(0);
        centerY += fontHeight(0) >> 1;
        int xShift = 0;
        int halfHeight = fontHeight(0) >> 1;
        int arrowWidth = halfHeight;
        // Makes the half-width odd: fontHeight 20 gives halfHeight = 10 and arrowWidth = 11.
        if((arrowWidth & 1) != 0)
            arrowWidth = halfHeight;
        else
            arrowWidth = halfHeight + 1;
        graphics.setColor(0);
        if(showLeft)
            DirectUtils.getDirectGraphics(graphics).fillTriangle(119 - xShift, centerY - halfHeight, 120 - xShift - arrowWidth, centerY, 119 - xShift, centerY + halfHeight, graphics.getColor() & 0xffffff | 0xff000000);
        if(showRight)
            DirectUtils.getDirectGraphics(graphics).fillTriangle(121 - xShift, centerY - halfHeight, 120 - xShift + arrowWidth, centerY, 121 - xShift, centerY + halfHeight, graphics.getColor() & 0xffffff | 0xff000000);
        centerY--;
        graphics.setColor(0xffffff);
        if(showLeft)
            DirectUtils.getDirectGraphics(graphics).fillTriangle(120 - xShift, centerY - halfHeight, 121 - xShift - arrowWidth, centerY, 120 - xShift, centerY + halfHeight, graphics.getColor() & 0xffffff | 0xff000000);
        if(showRight)
            DirectUtils.getDirectGraphics(graphics).fillTriangle(122 - xShift, centerY - halfHeight, 121 - xShift + arrowWidth, centerY, 122 - xShift, centerY + halfHeight, graphics.getColor() & 0xffffff | 0xff000000);
    }

    public static final void drawSoftKeys(int left, int right) {
        if(showLoading)
            return;
        outlineColor = 0;
        graphics.setColor(0xffffff);
        // The anchors TOP|LEFT and TOP|RIGHT pin the labels to the left
        // and right edges.
        if(left != -1)
            drawText(1024, labels[left], 3, 319 - fontHeight(0), Graphics.TOP | Graphics.LEFT);
        if(right != -1)
            drawText(1024, labels[right], 237, 319 - fontHeight(0), Graphics.TOP | Graphics.RIGHT);
    }




	public static final void paintMenu()
	{
		setClipArea(0, 0, 240, 320);

		if (dialogOpen)
		{
			drawMenuFrame();
			graphics.setColor(8355711);
			drawLines(0, 7, 52, dialogPage * linesPerPage);

			boolean upArrow = false;
			if (dialogPage > 0)
			{
				upArrow = true;
			}
			boolean downArrow = false;
			if (dialogPage < pageCount - 1)
			{
				downArrow = true;
			}
			drawScrollArrows(upArrow, downArrow);

			drawSoftKeys(25, 26);
			return;
		}

		if (startupPrompt)
		{
			drawIntro();
			drawSoftKeys(95, -1);
			return;
		}

		menuDrawn = true;

		drawMenuFrame();

		int textY = 52;
		int leftLabel = -1;
		boolean enableUp = false, enableDown = false;

		int rightLabel;
		if (menuDepth > 0)
		{
			rightLabel = 68;
		}
		else if (gameStarted)
		{
			rightLabel = 31;
		}
		else
		{
			rightLabel = 30;
		}

		switch (menuType)
		{
			case 0:
			{
				// firstVisibleItem is the first visible item; cursorIndex is the selected one.
				for (int i = firstVisibleItem; i < itemCount && i - firstVisibleItem < visibleLines; i++)
				{
					// each resourceTable entry holds 4 shorts: type, data, disabled flag, label
					int itemOffset = menuItems[i] * 4;

					short type = resourceTable[411 + itemOffset];
					short data = resourceTable[411 + (itemOffset + 1)];
					short disabled = resourceTable[411 + (itemOffset + 2)];
					short labelId = resourceTable[411 + (itemOffset + 3)];

					String labelStr = labels[labelId];
					int color = 8355711;

					if (type == 4)
					{
						String prefix = labelStr + " : ";
						if (options[data] == 1)
						{
							labelStr = prefix + labels[32];
						}
						else
						{
							labelStr = prefix + labels[33];
						}
					}

					int x = 120;

					if (type == 5)
					{
						labelStr = labelStr + " : ";

						int labelWidth = textWidth(0, labelStr);
						// The label and bar are centred together about x 120, with the label
						// ending where the bar starts. Example: a label of 80 and a bar of 60 give
						// barX 130 and a label spanning 50 to 130.
						int barX = 120 - ((labelWidth + getValueWidth(data)) >> 1) + labelWidth;
						x = barX - (labelWidth >> 1);

						// Data 0 draws the bar from options[2].
						if (data == 0)
						{
							drawProgressBar(barX, textY, getValueWidth(2), fontHeight(0), options[2], 2);
						}
						else
						{
							drawProgressBar(barX, textY, getValueWidth(data), fontHeight(0), options[data], data);
						}
						if (i == cursorIndex)
						{
							drawSideArrows(true, true);
						}
					}

					// A disabled item stays grey even under the cursor and sets no hint.
					if (disabled == 1)
					{
						color = 12566463;
					}
					else if (i == cursorIndex)
					{
						color = 16777215;
						if (type != 4 && type != 5)
						{
							leftLabel = 28;
						}
						else
						{
							leftLabel = 29;
						}
					}

					outlineColor = 0;
					graphics.setColor(color);
					drawText(0, labelStr, x, textY, Graphics.TOP | Graphics.HCENTER);

					textY += fontHeight(0);
				}

				if (firstVisibleItem > 0) {enableUp = true;}
				if (firstVisibleItem < itemCount - visibleLines) { enableDown = true;}

				drawScrollArrows(enableUp, enableDown);

				drawSoftKeys(leftLabel, rightLabel);

				return;
			}

			case 1:
			{
				graphics.setColor(8355711);
				drawLines(0, 7, 52, pageScroll);

				if (pageScroll > 0) {enableUp = true;}
				if (pageScroll < maxTopLine) { enableDown = true;}

				drawScrollArrows(enableUp, enableDown);

				drawSoftKeys(-1, rightLabel);
				return;
			}

			case 2:
				paintCustomScreen(menuStack[menuDepth]);
				break;

			case 3:
			{
				int rowY = 52;
				int row = nameScroll;

				// row -2: title of the current menu entry
				if (nameScroll == -2)
				{
					if (editorRow == -2)
						graphics.setColor(16777215);
					else
						graphics.setColor(8355711);

					drawText(0, labels[resourceTable[411 + (menuItems[0] * 4 + 3)]], 120, 52, Graphics.TOP | Graphics.HCENTER);

					rowY = 52 + fontHeight(0);
					row++;
				}

				// row -1: number of players
				if (nameScroll <= -1)
				{
					if (editorRow == -1)
						graphics.setColor(16777215);
					else
						graphics.setColor(8355711);

					drawText(0, replaceParam(labels[8], String.valueOf(playerCount), 1), 120, rowY, Graphics.TOP | Graphics.HCENTER);
					rowY += fontHeight(0);
					row++;
				}

				if (row < 0)
				{
					row = 0;
				}

				// visibleNameRows rows are counted from nameScroll, including the title and count
				// rows.
				int endRow = nameScroll + visibleNameRows;

				for (; row < maxPlayers && row < endRow && rowY < 319 - fontHeight(0) - 4 - 10; rowY += fontHeight(0), row++)
				{
					// Rows from playerCount up to maxPlayers are empty slots, numbered from 1 through
					// labels[9].
					String rowText = row < playerCount ? playerNames[row] : null;

					if (editMode == 2 && row == editorRow)
					{
						rowText = rowText + '_';
					}
					else if (rowText == null)
					{
						rowText = replaceParam(labels[9], String.valueOf(row - playerCount + 1), 1);
					}

					if (row == editorRow)
						graphics.setColor(16777215);
					else if (row >= playerCount)
						graphics.setColor(12566463);
					else
						graphics.setColor(8355711);

					drawText(0, rowText, 120, rowY, Graphics.TOP | Graphics.HCENTER);
				}

				int leftHint = 58;
				if (editMode == 1)
				{
					int shift = 0;
					if (editorRow == -2)
					{
						shift = 1;
					}
					leftHint = 29 - shift;
				}
				int rightHint = editMode == 1 ? 68 : 59;

				boolean upArrow = false;
				if (nameScroll > -2) {upArrow = true;}
				boolean enoughPlayers = false;
				if (playerCount >= visibleNameRows - 1) { enoughPlayers = true;}
				boolean moreBelow = false;
				if (editorRow < playerCount - 1) { moreBelow = true;}

				// The down arrow shows only when both conditions hold.
				drawScrollArrows(upArrow, enoughPlayers & moreBelow);

				drawSoftKeys(leftHint, rightHint);

				return;
			}

			default:
				break;
		}
	}

	/**
	 * Only option 0 is handled. options[2] holds a level from 0 to 64 in steps of 8, and
	 * options[0] records whether it is above 0.
	 */
	public static final void adjustSetting(int option, int delta)
	{
		if (option == 0)
		{
			if (delta == 100) // toggle
			{
				if (options[2] > 0)
					options[2] = 0;
				else
					options[2] = 64;
			}
			else if (delta > 0)
			{
				// Stepping past 64 wraps to 0 and below 0 wraps to 64. A byte holds the
				// intermediate 72.
				if ((options[2] += 8) > 64)
					options[2] = 0;
			}
			else
			{
				if ((options[2] -= 8) < 0)
					options[2] = 64;
			}

			if (options[2] == 0)
				options[0] = 0;
			else
				options[0] = 1;

			setVolume(options[2]);
		}
	}

	public static final int getValueWidth(int option)
	{
		return 60;
	}

	public static final void drawProgressBar(int startX, int startY, int width, int height, int level, int option)
	{
		// 8 segments, step width in 8.8 fixed point
		int stepW = (width << 8) / 8;

		for (int i = 0; i < 8; i++)
		{
			// A level from 0 to 64 lights level / 8 segments, so 40 lights 5.
			if ((level * 8 >> 6) > i)
			{
				graphics.setColor(16754944);
			}
			else
			{
				graphics.setColor(-12303292);
			}
			// A width of 60 gives a 7 px step after truncation, so segments are 6 px wide with 1
			// px gaps and span 56 px.
			graphics.fillRect(startX + i * (stepW >> 8), startY + 1, (stepW >> 8) - 1, height - 2);
		}
	}

	// Inserts a score into the top-10 table; returns its position or -1.
	// Layout of scoreValues: [0..9] score, [10..19] rank, [20..29] level, [30..39] time, [40..49] player id.
	public static final int addScore(int table, String name, int score, int level, int playerId, String extra)
	{
		if (loadedScoreTable != table || scoreValues == null)
		{
			loadScores(table);
		}

		int inserted = -1;
		int pos = 0;
		while (pos < 10)
		{
			// Only a strictly higher score takes a row, so a tied score goes below the older
			// entry.
			if (score <= scoreValues[pos])
			{
				pos++;
				continue;
			}

			if (playerId == 0)
			{
				// Shifting from row 8 down moves all five int columns and both name columns one
				// row lower, and row 9 is dropped.
				for (int k = 8; k >= pos; k--)
				{
					for (int col = 0; col < 5; col++)
					{
						scoreValues[k + 1 + 10 * col] = scoreValues[k + 10 * col];
					}
					for (int col = 0; col < 2; col++)
					{
						scoreTexts[k + 1 + 10 * col] = scoreTexts[k + 10 * col];
					}
				}
			}
			else
			{
				int existing = -1;
				// If an id appears more than once, the lowest such row is the one used.
				for (int k = 0; k < 10; k++)
				{
					if (scoreValues[k + 40] == playerId)
					{
						existing = k;
					}
				}

				if (existing == -1)
				{
					for (int k = 8; k >= pos; k--)
					{
						for (int col = 0; col < 5; col++)
						{
							scoreValues[k + 1 + 10 * col] = scoreValues[k + 10 * col];
						}
						for (int col = 0; col < 2; col++)
						{
							scoreTexts[k + 1 + 10 * col] = scoreTexts[k + 10 * col];
						}
					}
				}
				else
				{
					// the player already has a better entry
					if (existing < pos)
					{
						// inserted stays -1, so nothing is saved and the method returns -1.
						break;
					}
					if (existing > pos)
					{
						// Only the rows between the new position and the old entry move down, so
						// the old entry is overwritten and row 9 is kept.
						for (int k = existing - 1; k >= pos; k--)
						{
							for (int col = 0; col < 5; col++)
							{
								scoreValues[k + 1 + 10 * col] = scoreValues[k + 10 * col];
							}
							for (int col = 0; col < 2; col++)
							{
								scoreTexts[k + 1 + 10 * col] = scoreTexts[k + 10 * col];
							}
						}
					}
				}
			}

			// without a name the entry is labelled with the local date and time
			if (name == null)
			{
				int now;
				// The UTC date is set first so the zone offset can be looked up for the current
				// date. The offset is kept in timeZoneOffset and reused while it is not -1.
				setDateFromSeconds(now = (int) (System.currentTimeMillis() / 1000L));
				if (timeZoneOffset == -1)
				{
					// Era 1 is AD and the day-of-week argument is fixed at 1. The result is
					// converted from milliseconds to seconds.
					timeZoneOffset = TimeZone.getDefault().getOffset(1, year, month - 1, day, 1, secondsOfDay * 1000) / 1000;
				}
				setDateFromSeconds(now + timeZoneOffset);
				name = formatDate(labels[24]);
			}

			scoreValues[pos] = score;
			// This rank is provisional; the loop below recomputes every rank.
			scoreValues[pos + 10] = pos;
			scoreValues[pos + 20] = level;
			scoreValues[pos + 30] = (int) (System.currentTimeMillis() / 1000L);
			scoreValues[pos + 40] = playerId;
			scoreTexts[pos] = name;
			// writeUTF throws on null, so every name slot must hold a string before saveScores
			// runs.
			scoreTexts[pos + 10] = extra == null ? "" : extra;
			inserted = pos;
			break;
		}

		if (inserted < 0)
		{
			return -1;
		}

		// recompute ranks; equal scores of players share a rank
		int rank = 1;
		int previousScore = -1;
		for (int k = 0; k < 10; k++)
		{
			// Only rows with a player id share the rank above them; default rows with id 0 keep
			// their position. Example: scores 500, 500 (id 3) and 400 get ranks 1, 1 and 3.
			if (scoreValues[k] == previousScore && scoreValues[k + 40] != 0)
			{
				scoreValues[k + 10] = rank;
			}
			else
			{
				scoreValues[k + 10] = k + 1;
				rank = k + 1;
				previousScore = scoreValues[k];
			}
		}

		saveScores();
		return inserted;
	}

	public static final boolean loadScores(int table)
	{
		if (scoreValues == null)
		{
			scoreValues = new int[50];
			scoreTexts = new String[20];
		}
		loadedScoreTable = table;

		byte[] record;
		// The record holds 50 ints followed by 20 UTF strings, in the same order saveScores writes
		// them.
		if ((record = loadRecord("420" + loadedScoreTable)) != null)
		{
			try
			{
				loadBuffer = new ByteArrayInputStream(record);
				dataIn = new DataInputStream(loadBuffer);
				for (int i = 0; i < scoreValues.length; i++)
				{
					scoreValues[i] = dataIn.readInt();
				}
				for (int i = 0; i < scoreTexts.length; i++)
				{
					scoreTexts[i] = dataIn.readUTF();
				}
				loadBuffer = null;
				dataIn = null;
				return true;
			}
			catch (Exception e) {}
			return true;
		}

		// With no record, defaults are filled in and written, and false reports that nothing was
		// stored.
		resetScores(table);
		return false;
	}

	public static final boolean saveScores()
	{
		// A negative loadedScoreTable means no table has been loaded or reset yet.
		if (loadedScoreTable < 0)
		{
			return false;
		}

		try
		{
			saveBuffer = new ByteArrayOutputStream();
			saveOut = new DataOutputStream(saveBuffer);
			for (int i = 0; i < scoreValues.length; i++)
			{
				saveOut.writeInt(scoreValues[i]);
			}
			for (int i = 0; i < scoreTexts.length; i++)
			{
				saveOut.writeUTF(scoreTexts[i]);
			}
			byte[] bytes = saveBuffer.toByteArray();
			saveBuffer = null;
			saveOut = null;
			return saveRecord("420" + loadedScoreTable, bytes);
		}
		catch (Exception e) {}
		return false;
	}

	public static final void resetAllScores()
	{
		int previousTable = loadedScoreTable;
		for (int table = 0; table < 5; table++)
		{
			resetScores(table);
		}
		// The rows in memory are the last table's, so the table that was current is read back
		// after the defaults have been written to all five tables.
		if (previousTable >= 0)
		{
			loadScores(previousTable);
		}
	}

	public static final void resetScores(int table)
	{
		if (scoreValues == null)
		{
			scoreValues = new int[50];
			scoreTexts = new String[20];
		}
		loadedScoreTable = table;

		for (int i = 0; i < 10; i++)
		{
			scoreValues[i + 10] = i + 1;
			scoreValues[i] = defaultRecordValue(table, i);
			scoreValues[i + 20] = defaultRecordRating(table, i);
			scoreTexts[i] = defaultRecordName(table, i);
			scoreValues[i + 40] = 0;
			scoreValues[i + 30] = (int) (System.currentTimeMillis() / 1000L);
			scoreTexts[i + 10] = "";
		}

		saveScores();
	}

	public static final String getScoreText(int table)
	{
		if (loadedScoreTable != table)
		{
			loadScores(table);
		}

		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < 10; i++)
		{
			buffer.append('\u0014');
			buffer.append(scoreValues[i + 10]);
			buffer.append(' ');
			buffer.append(scoreTexts[i]);
			buffer.append('\u0015');
			buffer.append(scoreValues[i]);
		}
		return buffer.toString();
	}

	// Splits text into lines no wider than width. '\u0014', '\u0016' and '\u0015' switch the alignment;
	// after '\u0014' a '\u0015' splits the line into a label and a value column.
	public static final void layoutText(int font, String text, int width, int height, boolean remember)
	{
		if (remember)
		{
			savedFont = font;
			savedText = text;
			savedWidth = width;
			savedHeight = height;
		}

		// lineStart is the index just before the current line's first character, so substrings
		// start at lineStart + 1.
		int pos = 0;
		int lineStart = -1;
		int lastSpace = -1;
		int align = Graphics.TOP | Graphics.HCENTER;

		// The line arrays hold 100 entries, so the text must lay out into at most 100 lines.
		for (int i = 0; i < 100; i++)
		{
			lineTexts[i] = null;
			lineValues[i] = null;
		}
		System.gc();

		layoutWidth = width;
		linesPerPage = height / fontHeight(font);
		if (linesPerPage < 1)
		{
			linesPerPage = 1;
		}
		lineCount = 0;
		maxLineWidth = 0;

		String columnLabel = null;
		int columnSplit = -1;
		int hasText = 0;
		int lastUpdate = (int) System.currentTimeMillis();
		textLaidOut = false;

		for (; pos < text.length(); pos++)
		{
			// Keeps the loading screen updating about every 250 ms while long text is laid out.
			if (!gameStarted && (int) (System.currentTimeMillis() - lastUpdate) > 250)
			{
				showLoadingScreen();
				lastUpdate = (int) System.currentTimeMillis();
			}

			int breakLine = 1;
			int splitWord = 0;
			int lineEnd = pos;
			int newAlign = -1;

			char ch;
			if ((ch = text.charAt(pos)) != '\n')
			{
				if (ch == '\u0014')
				{
					newAlign = Graphics.TOP | Graphics.LEFT;
				}
				else if (ch == '\u0016')
				{
					newAlign = Graphics.TOP | Graphics.HCENTER;
				}
				else if (ch == '\u0015')
				{
					if (align == (Graphics.TOP | Graphics.LEFT) && columnSplit < 0)
					{
						columnLabel = text.substring(lineStart + 1, pos);
						columnSplit = pos;
						breakLine = 0;
						ch = ' ';
					}
					else
					{
						newAlign = Graphics.TOP | Graphics.RIGHT;
					}
				}
				else
				{
					hasText = 1;
					breakLine = 0;
				}
			}

			// An alignment code before any text only changes the alignment and is skipped. After
			// text, it ends the line and its alignment applies to the next line.
			if (hasText == 0 && newAlign != -1)
			{
				align = newAlign;
				breakLine = 0;
				newAlign = -1;
				lineStart++;
			}
			else if (breakLine == 0 && textWidth(font, text.substring(lineStart + 1, pos + 1)) >= layoutWidth)
			{
				breakLine = 1;
				if (columnSplit >= 0)
				{
					lineEnd = columnSplit;
					columnSplit = -1;
					newAlign = Graphics.TOP | Graphics.RIGHT;
				}
				else if (lastSpace != -1)
				{
					lineEnd = lastSpace;
				}
				else
				{
					// The character at pos - 1 starts the next line, through the lineStart
					// decrement below.
					lineEnd = pos - 1;
					splitWord = 1;
				}
			}

			if (ch == ' ')
			{
				lastSpace = pos;
			}

			if (breakLine == 0 && pos == text.length() - 1)
			{
				breakLine = 1;
				lineEnd = text.length();
			}

			if (breakLine != 0)
			{
				if (columnSplit >= 0)
				{
					lineTexts[lineCount] = columnLabel;
					lineValues[lineCount] = text.substring(columnSplit + 1, lineEnd);
					// -65535 marks a two-column line for drawLines; its value is kept in
					// lineValues.
					lineAnchors[lineCount] = -65535;
					columnSplit = -1;
				}
				else
				{
					lineTexts[lineCount] = text.substring(lineStart + 1, lineEnd);
					lineAnchors[lineCount] = align;
				}

				lineStart = lineEnd;
				// Resuming at lineEnd lets the loop increment skip the space, '\n' or code that
				// ended the line.
				pos = lineEnd;
				if (splitWord != 0)
				{
					lineStart--;
				}
				lineCount++;
				lastSpace = -1;
				hasText = 0;
				if (newAlign != -1)
				{
					align = newAlign;
				}

				int measuredWidth;
				if ((measuredWidth = textWidth(font, lineTexts[lineCount - 1])) > maxLineWidth)
				{
					maxLineWidth = measuredWidth;
				}
			}
		}

		pageCount = 0;
		// pageCount is lineCount / linesPerPage rounded up: 25 lines at 10 per page give 3 pages.
		while (pageCount * linesPerPage < lineCount)
		{
			pageCount++;
		}
		// This is negative when all lines fit on one page.
		maxTopLine = lineCount - linesPerPage;
		textLaidOut = true;
		System.gc();
	}

	public static final void drawLines(int font, int x, int y, int firstLine)
	{
		if (!textLaidOut)
		{
			return;
		}

		int line = firstLine;
		while (line < firstLine + linesPerPage && line < lineCount)
		{
			// Lines outside 0..99 are skipped without moving y.
			if (line >= 0 && line < 100)
			{
				int align = lineAnchors[line];
				int lineX = x;
				int twoColumns = 0;

				// A two-column line draws the label left-aligned at x and the value right-aligned
				// at x + layoutWidth.
				if (align == -65535)
				{
					align = Graphics.TOP | Graphics.LEFT;
					twoColumns = 1;
				}
				// Alignment values are Graphics anchors: bit 1 is HCENTER and bit 8 is RIGHT.
				if ((align & Graphics.HCENTER) != 0)
				{
					lineX = x + (layoutWidth >> 1);
				}
				if ((align & Graphics.RIGHT) != 0)
				{
					lineX = x + layoutWidth;
				}

				drawText(font, lineTexts[line], lineX, y, align);
				if (twoColumns != 0)
				{
					drawText(font, lineValues[line], lineX + layoutWidth, y, Graphics.TOP | Graphics.RIGHT);
				}

				y += fontHeight(font);
				line++;
				continue;
			}
			line++;
		}
	}

	public static final void setTextBox(int font, String text, int x, int y, int width, int height, int padX, int padY, int shrinkFlags, boolean remember)
	{
		// Padding is removed for layout and added back at the end, so the box fields include it.
		layoutText(font, text, width - (padX << 1), height - (padY << 1), remember);

		boxX = x + padX;
		boxY = y + padY;
		boxWidth = width - (padX << 1);
		boxHeight = height - (padY << 1);
		boxTextX = boxX;
		boxTextY = boxY;

		int textHeight;
		if ((textHeight = lineCount * fontHeight(font)) < boxHeight)
		{
			// Centres text shorter than the box: a 30 px text in a 90 px box starts 30 px down.
			boxTextY = boxTextY + (boxHeight >> 1) - (textHeight >> 1);
		}

		// shrink the box to the text
		if (shrinkFlags != 0)
		{
			// Height shrinks only when all text fits on one page. Bit 4 alone keeps the bottom
			// edge, bit 8 alone keeps the top, and both shrink evenly about the centre. Example:
			// height 100, padY 5 and 30 px of text leave 60 spare, so with both bits the box moves
			// 30 down and ends 40 high with padding.
			if (pageCount == 1)
			{
				int spareHeight = height - (padY << 1) - textHeight;
				if ((shrinkFlags & 4) != 0 && (shrinkFlags & 8) != 0)
				{
					boxY += spareHeight >> 1;
					boxHeight -= spareHeight;
				}
				else if ((shrinkFlags & 4) != 0)
				{
					boxTextY = boxY + boxHeight - textHeight;
					boxY = boxTextY;
					boxHeight = textHeight;
				}
				else if ((shrinkFlags & 8) != 0)
				{
					boxTextY = boxY;
					boxHeight = textHeight;
				}
			}

			// Width shrinks towards the widest laid-out line. With only bit 1 or only bit 2, just
			// half the spare width is removed.
			int spareWidth = width - (padX << 1) - maxLineWidth;
			if ((shrinkFlags & 1) != 0 && (shrinkFlags & 2) != 0)
			{
				boxX += spareWidth >> 1;
				boxWidth -= spareWidth;
			}
			else if ((shrinkFlags & 1) != 0)
			{
				boxX += spareWidth >> 1;
				boxWidth -= spareWidth >> 1;
			}
			else if ((shrinkFlags & 2) != 0)
			{
				boxWidth -= spareWidth >> 1;
			}
		}

		boxX -= padX;
		boxY -= padY;
		boxWidth += padX << 1;
		boxHeight += padY << 1;
		boxTextFont = font;
		boxTopLine = 0;
	}

	/**
	 * Direction 2 scrolls down and 4 scrolls up. false means the limit was reached and the
	 * position was clamped. Any other direction returns true without change.
	 */
	public static final boolean scrollTextBox(int direction)
	{
		if (direction == 2 && ++boxTopLine > maxTopLine)
		{
			boxTopLine = maxTopLine;
			return false;
		}
		if (direction == 4 && --boxTopLine < 0)
		{
			boxTopLine = 0;
			return false;
		}
		return true;
	}

	// Converts seconds since 1970 into year, month, day and seconds of the day.
	public static final void setDateFromSeconds(int seconds)
	{
		// Shifts the day count so each year starts on 1 March, which puts the leap day at the end
		// of the year. 1461 is the number of days in four years, and 153 is the number of days in
		// the five months from March. Example: seconds 0 gives day 719483, then year 1969, day 306
		// and month 10; the carry below turns these into 1 January 1970.
		day = seconds / 86400 + 718812 + 730 - 28 - 31;
		secondsOfDay = seconds % 86400;
		year = (day * 4 + 3) / 1461;
		day -= year * 1461 / 4;
		month = (day * 5 + 2) / 153;
		day += 1 - (month * 153 + 2) / 5;
		// Months 10 and 11 of the March-based year are January and February of the next calendar
		// year.
		int yearCarry = month / 10;
		month += 3 - 12 * yearCarry;
		year += yearCarry;
	}

	public static final void insertDateField(int param, int value, int digits)
	{
		String padded = String.valueOf(value);
		while (padded.length() < digits)
		{
			padded = "0" + padded;
		}
		dateText = replaceParam(dateText, padded, param);
	}

	public static final String formatDate(String pattern)
	{
		dateText = pattern;
		insertDateField(1, year, 4);
		insertDateField(2, month, 2);
		insertDateField(3, day, 2);
		insertDateField(4, secondsOfDay / 3600, 2);
		insertDateField(5, secondsOfDay / 60 % 60, 2);
		insertDateField(6, secondsOfDay % 60, 2);
		return dateText;
	}

	/**
	 * Digits use glyph 33 + digit, and other unlisted characters add nothing. Every non-space
	 * character except the last gives back one pixel, so "12" measures w1 + w2 - 1.
	 */
	public static final int getDigitTextWidth(String text)
	{
		int width = 0;
		for (int i = 0; i < text.length(); i++)
		{
			char ch = text.charAt(i);
			boolean isSpace = ch == ' ';

			if (Character.isDigit(ch))
			{
				width += getImageWidth(33 + (ch - 48));
			}
			else if (ch == '.')
			{
				width += 5;
			}
			else if (ch == 'm')
			{
				width += 14;
			}
			else if (ch == 'p')
			{
				width += 10;
			}
			else if (isSpace)
			{
				width += 5;
			}

			// glyphs overlap by one pixel
			if (!isSpace && i < text.length() - 1)
			{
				width--;
			}
		}
		return width;
	}



    // Per-competitor round data
    public static final class Competitor {
        public int pending;
        public String playerName;
        public int points;
        public int bestValue;
        /**
         * Shifted into the top byte of packed record values, so it stays non-negative only below
         * 128.
         */
        public int colorIndex;
        /**
         * Set for every slot from playerCount up; states 9 and 10 check it on the top three slots.
         */
        public boolean cpu;
        public int skill;
    }


    // Draws a distance string ("12.34m", "5p" ...) with sprite glyphs
    public static final void drawNumber(String text, int x, int y, int align) {
        // The baseline starts 16 below y. The align bits follow Graphics anchors: RIGHT 8 and
        // HCENTER 1 shift x; BOTTOM 32 and VCENTER 2 raise the baseline by 16 or 8.
        y += 16;
        int width = getDigitTextWidth(text);
        if ((align & Graphics.RIGHT) != 0) {
            x -= width;
        } else if ((align & Graphics.HCENTER) != 0) {
            x -= width >> 1;
        }
        if ((align & Graphics.BOTTOM) != 0) {
            y -= 16;
        } else if ((align & Graphics.VCENTER) != 0) {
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
                drawSpriteWithAnchor(sprite, x, y, Graphics.BOTTOM | Graphics.LEFT, 0);
                // Advancing by width − 1 overlaps neighbouring glyphs by one pixel. Characters not
                // handled above are skipped without advancing.
                x += width - 1;
            }
        }
    }

    public static final int blendColor(int c1, int c2, int alpha) {
        int inverseAlpha = 256 - alpha;
        // Mixes per byte with alpha in 0..256: 0 returns c1 and 256 returns c2. 0x0000FF blended
        // with 0 at 128 gives (255·128) >> 8 = 127 in that byte. The top byte of the inputs is
        // dropped.
        int blue = (c1 & 255) * inverseAlpha + (c2 & 255) * alpha >> 8;
        int green = ((c1 & 65280) >> 8) * inverseAlpha + ((c2 & 65280) >> 8) * alpha >> 8;
        int red = ((c1 & 16711680) >> 16) * inverseAlpha + ((c2 & 16711680) >> 16) * alpha >> 8;
        return blue + (green << 8) + (red << 16);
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
        menuItemsReady = false;
        gameReady = false;
        resumedFromSave = false;
        difficulty = 0;
        gameMode = 1;
        currentEvent = 0;
        rankedSlots = new byte[6];
        cpuResults = new int[6];
        queuedResults = new int[6];
        queuedPoints = new int[6];
        newRecordRows = new int[6];
        competitors = new Competitor[6];
        for (int i = 0; i < 6; i++) {
            competitors[i] = new Competitor();
        }

        // -1 marks that no event is waiting to be dispatched by nextEvent.
        loadedEvent = -1;

        initSinTable();
        rightSoftLabel = -1;
        leftSoftLabel = -1;
        scrollIndex = 0;
        initGroundStops();
        loadSpriteSheet(7);
        gameReady = true;
    }

    public static final void startLevel() {
        elapsedMs = 0;
        levelUnlocked = false;
        loadSpriteSheet(8);
        loadSoundGroup(1);
        loadStrings(3);
        elapsed = 0;
        if (!resumedFromSave) {
            loadScores(0);
            initialRecord = scoreValues[0];
            if (gameMode != 3) {
                resetSave();
            }
            saveSuppressed = false;

            if (gameMode != 3) {
                int low = 0;
                int high = 255;
                if (difficulty == 0) {
                    low = 85;
                    high = 130;
                }
                if (difficulty == 1) {
                    low = 125;
                    high = 190;
                }
                if (difficulty == 2) {
                    low = 185;
                    high = 221;
                }
                if (difficulty == 3) {
                    low = 230;
                    high = 230;
                }
                int range = (high - low);
                for (int i = 0; i < 6; i++) {
                    competitors[i].playerName = playerNames[i];
                    competitors[i].points = 0;
                    competitors[i].pending = 0;
                    competitors[i].bestValue = 0;
                    competitors[i].cpu = false;
                    cpuResults[i] = 0;
                    queuedResults[i] = 0;
                    queuedPoints[i] = 0;
                    // Human slots keep their previous skill; only CPU slots get a new one.
                    if (i < playerCount) continue;
                    competitors[i].cpu = true;
                    // Spreads CPU skills across the difficulty's band. Slot i gets its sixth of the band
                    // plus a random 0..range/6. Difficulty 0 gives range 45, so slot 5 lands on
                    // 122..129. Difficulty 3 gives range 0, so every CPU skill is 230.
                    competitors[i].skill = low + i * range / 6 + nextRandom() % (range / 6 + 1);
                }
                // shuffle the computer opponents' skill values
                if (playerCount < 5) {
                    for (int i = 5; i > playerCount; i--) {
                        // j is drawn from playerCount..i−1, so a slot is always swapped with a
                        // different, lower CPU slot. Human slots are never touched.
                        int j = playerCount + nextRandom() % (i - playerCount);
                        int swap = competitors[j].skill;
                        competitors[j].skill = competitors[i].skill;
                        competitors[i].skill = swap;
                    }
                }
            } else {
                playerCount = 1;
                competitors[0].playerName = "Playman";
                competitors[0].colorIndex = 15;
            }

            nextEvent();
            setState(1);

        } else {
            nextEvent();
            if (screenState == 5) advancePhase();
            else updateScreenState();
        }
        exitToMenu = false;
        resumedFromSave = false;
        System.gc();
    }

    public static final void quitToMenu() {

        if (gameMode != 3) {
            if (currentEvent == 4 && screenState >= 7 && screenState != 13 && screenState != 14) {
                resetSave();
                resourceTable[413] = 2;
                setMenuItemData(24, 3, 0);
                setMenuItemData(25, 3, 0);
            } else {
                resourceTable[413] = 0;
                setMenuItemData(24, 3, 1);
                setMenuItemData(25, 3, 1);
            }
        }

        exitToMenu = true;
    }

    public static final void endLevel() {
        unloadSprites(8);
        freeSoundGroup(1);
        unloadStrings(3);
        screenState = -1;
        resumedFromSave = false;
    }

    public static final void handleKey(int key) {

        boolean keyFire = keyMatches(key, 262153);
        boolean keyBack = keyMatches(key, 43);

        boolean keyConfirm = keyMatches(key, 262153);

        if (gameMode == 3 && screenState >= 3 && screenState != 5) {
            // && binds tighter than ||, so key 44 triggers this in any of these states, and key
            // 196612 only in state 6.
            if (screenState == 6 && keyMatches(key, 196612) || keyMatches(key, 44)) {
                startAttempt(currentEvent, true);
                setState(3);
                return;
            }
            if (keyBack) {
                if (screenState == 6) {
                    quitToMenu();
                } else {
                    leaveGame();
                }
                clearKeys();
                return;
            }
        }

        if (keyBack) {
            leaveGame();
            clearKeys();
            return;
        }

        if (screenState == 4) {
            handleEventKey(key);
            return;
        }
        switch (screenState) {
            case 1:
            case 2:
                break;
            case 3:
                if (currentEvent != 1 && keyFire) {
                    drawBodyText(labels[85]);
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
                    if (levelUnlocked) setState(15);
                    else exitToMenu = true;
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
                if (keyConfirm) exitToMenu = true;
                if (keyMatches(key, 131096)) {
                    scrollTextBox(4);
                    return;
                }
                if (keyMatches(key, 131098)) {
                    scrollTextBox(2);
                }
            default:
                return;
        }
        if (keyFire) {
            advanceState();
        } else if (keyMatches(key, 131096)) {
            scrollTextBox(4);
        } else if (keyMatches(key, 131098)) {
            scrollTextBox(2);
        }
    }

    public static final boolean tick() {
        // Once the round is finished the game stops advancing, and resetSave is called on every
        // call while the condition holds.
        if (exitToMenu) {
            if (gameMode == 2 && screenState >= 7) {
                resetSave();
            }
            return false;
        }
        cappedFrameDelta = frameDelta;
        // Caps one frame's advance at 175 ms, so a long stall cannot jump the clocks forward.
        if (cappedFrameDelta > 175) cappedFrameDelta = 175;
        elapsed += cappedFrameDelta;
        elapsedMs += cappedFrameDelta;
        if (screenState == 4 || screenState == 14) updateCurrentEvent(currentEvent);

        needRepaint = true;
        return true;
    }

    public static final void paintGame() {

        // Both labels reset to -1 each frame and are then set by state. Later assignments override
        // earlier ones; state 5 ends with 57, not 72.
        leftSoftLabel = -1;
        rightSoftLabel = -1;

        if (screenState == 1) {
            drawRecordScreen();

            leftSoftLabel = 57;
            rightSoftLabel = 60;
        }
        if (screenState == 15) {
            drawUnlockScreen();

            leftSoftLabel = 57;
            rightSoftLabel = 60;
        }
        if (screenState == 2) {
            drawHelpScreen();
            leftSoftLabel = 57;
            rightSoftLabel = 60;
        }

        if ((screenState >= 3 && screenState <= 6) || screenState == 14) {
            drawCurrentEvent(currentEvent);

            if (screenState == 3) {
                drawAttemptMessage();
            }
            if (screenState == 5) {
                drawCurrentCompetitorRow();
            }

            if (gameMode == 3 && screenState != 4) leftSoftLabel = 72;
            if (screenState == 5 || screenState == 12) leftSoftLabel = 57;
            if (screenState == 6) {
                leftSoftLabel = 66;
                rightSoftLabel = 63;
            }
            if (screenState == 14) leftSoftLabel = 74;
        }

        if (screenState == 13) {
            drawRoundResults();

            leftSoftLabel = 57;
            rightSoftLabel = 60;
        }
        if ((screenState >= 7 && screenState <= 10) || screenState == 11) {
            drawScoreList();
            if (gameStarted) {
                leftSoftLabel = 57;
                rightSoftLabel = 60;
            } else {
                rightSoftLabel = 68;
            }
        }
        if (screenState == 12) {
            drawPodiumScreen();

            leftSoftLabel = 57;
        }

        if (screenState == 2 || screenState == 1 || screenState == 15) {
            boolean hasPrev = false;
            if (boxTopLine > 0) hasPrev = true;
            boolean hasNext = false;
            if (boxTopLine < maxTopLine) hasNext = true;

            drawScrollArrows(hasPrev, hasNext);
        }

        if ((screenState >= 3 && screenState < 6) || screenState == 14) {
            drawSpriteWithAnchor(203, 236, 320, Graphics.BOTTOM | Graphics.RIGHT, 0);
        }

        drawSoftKeys(leftSoftLabel, rightSoftLabel);
    }

    public static final void setState(int state) {
        // Scores are merged and the order is sorted before the record and unlock steps below,
        // which read rankedSlots and bestValue.
        if (state == 7 || state == 13 || state == 9 || state == 11 || state == 12) {
            if (state == 7 || state == 13) {
                applyPendingScores();
                sortSlots(1);
            } else {
                if (state == 9) {
                    for (int i = 0; i < 6; i++) {
                        // Event results are folded into the running points here, before sorting by
                        // points.
                        competitors[i].points += competitors[i].pending;
                        competitors[i].pending = 0;
                    }
                }
                sortSlots(2);
            }
        }

        if (state == 7) {
            for (int i = 0; i < playerCount; i++) newRecordRows[i] = -1;
            int recordCount = 0;
            for (int i = 0; i < playerCount; i++) {
                if (competitors[i].bestValue != 0) {
                    newRecordRows[i] = -1;
                    // Packs colorIndex into the top byte and pending into the low 24 bits. pending must
                    // stay below 2^24 or it spills into the colorIndex.
                    int packed = (competitors[i].colorIndex << 24) + competitors[i].pending;
                    int newRow = addScore(currentEvent, competitors[i].playerName, competitors[i].bestValue, packed, 0, null);
                    if (newRow != -1) {
                        newRecord = true;
                        // newRecordRows is filled in insertion order. Each new entry at newRow pushes
                        // earlier entries at that row or below down one row, so stored rows stay
                        // correct after later inserts.
                        newRecordRows[recordCount] = newRow;
                        for (int k = 0; k < recordCount; k++)
                            if (newRecordRows[k] >= newRow) newRecordRows[k]++;
                        recordCount++;
                    }
                }
            }
        }

        if (state == 1) {
            newRecord = false;
            loadScores(currentEvent);
            bestScore = scoreValues[0];
        }

        if (state >= 7 && state <= 10) prepareScoreList();
        scrollIndex = 0;

        if (state == 12) {
            sortSlots(2);
            // The bonus needs at least one CPU slot and a human leader. It raises the unlock level
            // only when the chosen depth equals the current unlock level or is 3, capped at 3.
            if (playerCount < 6 && !competitors[rankedSlots[0]].cpu) {
                if (difficulty == options[4] || difficulty == 3) {
                    if (options[4] < 3) options[4]++;
                    if (options[4] > 0) {
                        resourceTable[541] = 0;
                    }
                    if (options[4] > 1) {
                        resourceTable[545] = 0;
                    }
                    if (options[4] > 2) {
                        resourceTable[549] = 0;
                    }
                    levelUnlocked = true;
                }
            }
            loadPodium();
            playSoundEffect(4, 180, 1);
        }

        elapsedMs = 0;
        screenState = state;
        clearKeys();

        updateScreenState();
        // The screen state is set before saving, so the save holds the new state. State 11 pauses
        // instead, and saveSuppressed suppresses the save.
        if (state == 11) {
            resetSave();
        } else if (!saveSuppressed) {
            saveGame();
        }
    }

    public static final void advanceState() {
        switch (screenState) {
            case 1:
                // options[12..] holds one flag per event, indexed from event 1. The first visit
                // marks it and goes to state 2; mode 3 always goes to state 2 and never marks it.
                if (gameMode == 3 || options[12 + (currentEvent - 1)] == 0) {
                    if (gameMode != 3) {
                        options[12 + (currentEvent - 1)] = 1;
                    }
                    saveOptions();
                    setState(2);
                } else {
                    setState(3);
                }
                return;
            case 7:
                if (currentEvent == 4) {
                    resetSave();
                    saveSuppressed = true;
                }
                if (newRecord) {
                    if (gameMode == 2) setState(8);
                    else if (gameMode == 1) setState(9);
                    else exitToMenu = true;
                } else if (gameMode == 1) setState(9);
                else {
                    exitToMenu = true;
                }
                return;
            case 8:
                if (gameMode == 1) setState(9);
                else {
                    exitToMenu = true;
                    resetSave();
                }
                return;
            case 9:
                if (currentEvent == 4) {
                    int recordCount = 0;
                    for (int i = 0; i < playerCount; i++) {
                        newRecordRows[i] = -1;
                        int row = addScore(0, competitors[i].playerName, competitors[i].points, competitors[i].colorIndex << 24, 0, null);
                        if (row != -1) {
                            newRecordRows[recordCount] = row;
                            for (int k = 0; k < recordCount; k++)
                                if (newRecordRows[k] >= row) newRecordRows[k]++;
                            recordCount++;
                        }
                    }
                    if (recordCount > 0) {
                        setState(10);
                    } else {
                        sortSlots(2);
                        int nextState = 11;
                        // If any of the top three slots is human, state 12 follows; otherwise
                        // state 11.
                        for (int i = 0; i < 3; i++) {
                            if (!competitors[rankedSlots[i]].cpu)
                                nextState = 12;
                        }
                        setState(nextState);
                    }

                } else {
                    nextEvent();
                    setState(1);
                }
                return;
            case 10: {
                sortSlots(2);
                int nextState = 11;
                for (int i = 0; i < 3; i++) {
                    if (!competitors[rankedSlots[i]].cpu)
                        nextState = 12;
                }
                setState(nextState);
                return;
            }
            case 12:
                unloadPodium();
                setState(11);
                resetSave();
                return;
            case 13:
                setState(3);
                return;
            case 14:
                setState(13);
                return;
        }
        // States without a case above simply step to the next number.
        setState(1 + (screenState));
    }

    public static final void applyPendingScores() {
        if (gameMode == 3) {
            return;
        }
        for (int i = 0; i < 6; i++) {
            // queuedResults of 0 means no result in lower-is-better mode. The buffers are cleared on
            // every call, so a queued result is applied at most once.
            if ((!lowerIsBetter && queuedResults[i] > competitors[i].bestValue) || (lowerIsBetter && queuedResults[i] < competitors[i].bestValue && queuedResults[i] != 0)) {
                competitors[i].bestValue = queuedResults[i];
                competitors[i].pending = queuedPoints[i];
            }
            queuedResults[i] = 0;
            queuedPoints[i] = 0;
        }
    }

    public static final void queueScore(int result, int points) {
        // Clamped so the packed record value in setState never gets a negative low part.
        if (points < 0) points = 0;
        // Only the slot at currentCompetitor is written; a second call before applyPendingScores
        // overwrites the first.
        queuedResults[currentCompetitor] = result;
        queuedPoints[currentCompetitor] = points;
    }

    public static final void resetSave() {
        resourceTable[413] = 2;
        setMenuItemData(24, 3, 0);
        setMenuItemData(25, 3, 0);
        deleteRecord("brokk");
        resumedFromSave = false;
    }

    public static final void nextEvent() {
        // The previous event's loadedEvent is dispatched exactly once, then cleared to -1.
        if (!resumedFromSave && loadedEvent != -1) {
            unloadEvent(loadedEvent);
            loadedEvent = -1;
        }
        currentEvent++;
        // In mode 1 the run ends after event 4; event 5 sets up nothing.
        if (gameMode == 1 && currentEvent == 5) return;
        // A resumed game keeps its attempt count and round results.
        if (!resumedFromSave) {
            currentCompetitor = 0;
            attemptCount = 0;
            for (int i = 0; i < 6; i++) {
                competitors[i].pending = 0;
                competitors[i].bestValue = 0;
                cpuResults[i] = 0;
                queuedResults[i] = 0;
                queuedPoints[i] = 0;
            }
        }

        lowerIsBetter = false;
        loadEvent(currentEvent);
        startAttempt(currentEvent, attemptCount == 0);
        loadedEvent = currentEvent;
    }

    public static final void initMenuItems() {
        restartTitleSlide();
        lastChosenEvent = 0;
        if (loadRecord("brokk") != null) {
            resourceTable[413] = 0;
            setMenuItemData(24, 3, 1);
            setMenuItemData(25, 3, 1);
        }
        if (options[4] > 0) {
            resourceTable[541] = 0;
        }
        if (options[4] > 1) {
            resourceTable[545] = 0;
        }
        if (options[4] > 2) {
            resourceTable[549] = 0;
        }
        menuItemsReady = true;
    }

    public static final void updateMenuSelection(int menu) {
        // gameMode is 1-based while the cursor is 0-based.
        if (menu == 11) cursorIndex = gameMode - 1;
        if (menu == 10) cursorIndex = difficulty;
        if (menu == 14) cursorIndex = lastChosenEvent;
        if (gameStarted) resourceTable[441] = 2;
        else resourceTable[441] = 0;
    }

    public static final void onCommand(int command) {
        if (command == 7) {
            resetSave();
            resetAllScores();
            resourceTable[541] = 1;
            resourceTable[545] = 1;
            resourceTable[549] = 2;
            options[4] = 0;
            difficulty = 0;

            saveOptions();
            return;
        }
        if (command == 12) {
            leaveMenu = true;
            quitToMenu();
            return;
        }
        if (command == 0) {
            loadGame();
            resumedFromSave = true;
            leaveMenu = true;
            return;
        }

        // Commands 7, 12 and 0 are handled before the current menu is checked. Any other command
        // is routed by menuStack[menuDepth].
        if (menuStack[menuDepth] == 10) {
            difficulty = cursorIndex;
            int i = 0;
            if (gameMode == 1) i = 1;
            pushMenu(14 - i);
            return;
        }
        if (command == 27) {
            // Resets currentEvent so the next nextEvent starts from event 1.
            if (gameMode == 1) currentEvent = 0;
            leaveMenu = true;
            return;
        }
        if (command == 29) {
            pushMenu(17);
            return;
        }
        if (menuStack[menuDepth] == 14) {
            currentEvent = cursorIndex;
            lastChosenEvent = currentEvent;
            if (gameMode == 3) {
                difficulty = 0;
                leaveMenu = true;
            } else pushMenu(13);
        }

        if (menuStack[menuDepth] == 11) {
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
                    difficulty = 0;
                    pushMenu(14);
                    break;
            }
            return;
        }
    }

    public static final void initCustomScreen(int screen) {
        if (screen == 12) {

            shownScoreTable = 0;
            prepareScoreList();
        }
        if (screen == 17) {
            initColorMenu();
        }
        if (screen == 18) {
            startCredits();
        }
    }

    public static final void paintCustomScreen(int screen) {
        if (screen == 12) {
            drawScoreList();
            drawSoftKeys(-1, 68);
        }
        if (screen == 17) drawColorMenu();
        if (screen == 18) updateCredits();
    }

    public static final void handleCustomScreenKey(int key, int screen) {
        if (screen == 12) handleScoreListKey(key);
        if (screen == 17) handleColorMenuInput(key);
        if (screen == 18 && keyMatches(key, 43)) {
            activateMenuItem(13, 1);
            clearKeys();
        }
    }

    public static final String confirmTextFor(int item) {
        if (item == 24 || item == 25) {

            return labels[20];
        } else if (item == 7) {

            return labels[21];
        }
        return null;
    }

    // Formats a distance with two decimals, or as a whole value when divided by ten
    public static final String formatNumber(int n, boolean isTime) {
        if (isTime) n = (n / 10);

        String s = "";
        // Starting at 1000 forces at least three digits, so values under 100 keep a leading "0.".
        int placeValue = 1000;
        while (placeValue <= n) placeValue *= 10;
        while (placeValue > 1) {
            if (placeValue == 100) s += ".";

            int digit = n / (placeValue / 10) % 10;
            s += digit;
            placeValue /= 10;
        }
        if (!isTime) {
            s += 'm';
        }
        return s;
    }

    // Insertion sort of the player order: type 1 by best value, type 2 by points
    public static final void sortSlots(int type) {
        for (int i = 0; i < 6; i++) {
            // Each pass appends slot i and swaps it toward the front while it ranks at or above
            // the entry before it. rankedSlots ends as slot numbers, best first, and rankedSlots[0] is the
            // leader.
            rankedSlots[i] = (byte) i;
            // Type 1 moves a nonzero bestValue ahead of any lower or equal value, and anything
            // ahead of a zero, so slots with no result end last. Type 2 orders by descending
            // points. Equal values also move ahead, so ties end with the higher slot number first.
            for (int j = i; j > 0
                    && (type != 1 || competitors[rankedSlots[j - 1]].bestValue <= competitors[i].bestValue && competitors[i].bestValue != 0
                            || competitors[rankedSlots[j - 1]].bestValue == 0)
                    && (type != 2 || competitors[rankedSlots[j - 1]].points <= competitors[i].points); j--) {
                byte swap = rankedSlots[j - 1];
                rankedSlots[j - 1] = rankedSlots[j];
                rankedSlots[j] = swap;
            }
        }
    }

    // Builds a cosine table by recurrence, then stores it shifted by 270 degrees as a sine table
    public static final void initSinTable() {
        int[] cosTable = null;
        // Built once; later calls keep the existing table.
        if (sinTable != null) return;
        if (cosTable == null) {
            long previousCos = 1073741824;
            long currentCos = 1073578287;
            long nextCos;
            int scaleShift = 14;
            int twiceCosOne = 2147156574;
            cosTable = new int[360];
            // Values are kept at 2^30 scale for precision and stored shifted right by 14, which
            // gives a 65536 scale: 1073741824 >> 14 = 65536 for cos 0°.
            cosTable[0] = (int) (previousCos >> scaleShift);
            cosTable[1] = (int) (currentCos >> scaleShift);
            for (int degree = 2; degree < 90; degree++) {
                // Recurrence cos(n+1) = 2·cos(1°)·cos(n) − cos(n−1) in 2^30 fixed point. twiceCosOne is
                // 2·cos(1°) at that scale, so the product is shifted back by 30. Long math keeps
                // the product, near 2^61, from overflowing.
                nextCos = ((currentCos * twiceCosOne) >> 30) - previousCos;
                cosTable[degree] = (int) (nextCos >> scaleShift);
                previousCos = currentCos;
                currentCos = nextCos;
            }
            // The recurrence stops at 89, so the 90° entry is set to an exact zero here.
            cosTable[90] = 65536 - 65536;
            // The second quadrant mirrors the first with the sign flipped: cos(90+k) = −cos(90−k).
            for (int degree = 89; degree > 0; degree--)
                cosTable[degree + 90] = -cosTable[90 - degree];
            cosTable[180] = -65536;
            // The lower half mirrors the upper around 180: cos(180+k) = cos(180−k), so index 359
            // takes the 1° value.
            for (int degree = 179; degree > 0; degree--)
                cosTable[degree + 180] = cosTable[180 - degree];
        }
        sinTable = new short[360];
        for (int i = 0; i < 360; i += 1)
            sinTable[i] = (short) (cosTable[(i + 270) % 360] >> 2);
    }


     
     
     public static final void fillGradientRect(int x, int y, int width, int height, int fromColor, int toColor, int steps) {
          // Skips rectangles wholly outside the 240x320 screen. steps must not be 0.
          if(x < 240 && x + width >= 0 && y < 320 && y + height >= 0 && width >= 0 && height >= 0) {
               // Bands are one pixel taller than their spacing so rounding leaves no gaps. Height
               // 42 in 16 steps spaces bands 2.625 pixels apart, each 3 pixels tall.
               int bandHeight = ((height << 8) / steps >> 8) + 1;
               int red = fromColor >> 16 & 255;
               int green = fromColor >> 8 & 255;
               int blue = fromColor & 255;
               int redStep = ((toColor >> 16 & 255) - red << 8) / steps;
               int greenStep = ((toColor >> 8 & 255) - green << 8) / steps;
               int blueStep = ((toColor & 255) - blue << 8) / steps;
               red <<= 8;
               green <<= 8;
               blue <<= 8;
               int bandY = y << 8;

               while(bandY < y + height << 8 && (bandY >> 8) < 320) {
                    // red << 8 moves its integer part to bits 16-23, green's is already in bits
                    // 8-15, and blue >> 8 drops its fraction.
                    graphics.setColor(red << 8 & 16711680 | green & '\uff00' | blue >> 8 & 255);
                    graphics.fillRect(x, bandY >> 8, width, bandHeight);
                    red += redStep;
                    green += greenStep;
                    blue += blueStep;
                    bandY += (height << 8) / steps;
               }

          }
     }
     
     
     public static final void drawBackdrop() {
          // colorStops holds colorStopCount pairs of (end row in 16.16 fixed point, RGB colour).
          // Drawing starts at the row where the first stop ends, and each row is 65536 units tall.
          int row = colorStops[0] >> 16;
          int segmentEnd = row << 16;
          int red = 0;
          int green = 0;
          int blue = 0;
          int rowTop = row << 16;
          // -1 means no run is open yet. Rows of equal colour are merged so each run costs one
          // fillRect.
          int runColor = -1;
          int runStart = row;

          stops:
          for(int stop = 0; stop < colorStopCount; ++stop) {
               int segmentStart = segmentEnd;
               segmentEnd = colorStops[stop + stop];
               int color = colorStops[stop + stop + 1];
               int r = color >> 16 & 255;
               int g = color >> 8 & 255;
               int b = color & 255;

               // Fill every row this colour stop reaches; rows it covers only in part get a blend
               while(true) {
                    int coverage = 65536;
                    if(segmentStart > rowTop) {
                         coverage -= segmentStart - rowTop;
                    }

                    if(segmentEnd < rowTop + 65536) {
                         coverage -= rowTop + 65536 - segmentEnd;
                    }

                    // Each stop's channels are weighted by its share of the row, so once a row is
                    // complete each sum is the average channel shifted left 16. Half 255 red and
                    // half 0 gives 255 * 32768, which is 127 after the shift.
                    if(coverage != 65536) {
                         red += r * coverage;
                         green += g * coverage;
                         blue += b * coverage;
                    }

                    // This stop ends inside the row, so the partial sums carry into the next stop
                    // before the row is emitted.
                    if(segmentEnd < rowTop + 65536) {
                         continue stops;
                    }

                    int rowColor;
                    if(coverage == 65536) {
                         rowColor = color;
                    } else {
                         // Each sum keeps its channel in bits 16-23, so blue is shifted down 16,
                         // green 8, and red stays in place.
                         rowColor = (blue >> 16) + (green >> 8 & '\uff00') + (red & 16711680);
                    }

                    if(rowColor != runColor) {
                         if(runColor != -1) {
                              graphics.setColor(runColor);
                              graphics.fillRect(0, runStart, 240, row - runStart);
                         }

                         runStart = row;
                         runColor = rowColor;
                    }

                    if(row >= 320) {
                         break stops;
                    }

                    ++row;
                    rowTop += 65536;
                    blue = 0;
                    green = 0;
                    red = 0;
               }
          }

          // Flushes the last run, which the loop only closes when the colour changes.
          graphics.setColor(runColor);
          graphics.fillRect(0, runStart, 240, row - runStart);
     }
     
     /**
      * Newton iteration for the square root of an 8.8 fixed-point value, with an 8.8 result. It
      * stops once two estimates differ by less than 2 (1/128), so 1024 (4.0) gives 512. value << 8
      * overflows from 2^23 on.
      */
     public static final int fixedSqrt(int value) {
          int estimate = value;

          while(true) {
               // Keeps the division defined. An input of 0 returns 0.
               if(estimate == 0) {
                    estimate = 1;
               }

               int next = estimate + (value << 8) / estimate >> 1;
               if(estimate - next < 2 && next - estimate < 2) {
                    return next;
               }

               estimate = next;
          }
     }

     /**
      * Adds leading zeros until the text is width long. Longer text is returned unchanged.
      */
     public static final String zeroPad(int value, int width) {
          String text;
          for(text = (new StringBuffer()).append(value).toString(); text.length() < width; text = (new StringBuffer("0")).append(text).toString()) {
               ;
          }

          return text;
     }
     
     public static final void drawBuildings(int scroll, int baseY, int floors, boolean smoke) {
          int column = -scroll / 45;
          int parity = scroll / 45;
          baseY -= 7;
          int index = -(scroll / 45) + 1;
          // Columns are 45 pixels wide. Starting one column left of scroll % 45 fills the left
          // edge with a partly visible column.
          int x = scroll % 45 - 45;

          while(x < 240) {
               ++index;
               for(int floor = 0; floor < floors; ++floor) {
                    int wall = 0;
                    if(gameMode == 3) {
                         wall = 1;
                    }

                    drawSpriteWithAnchor(wall + 138, x, baseY - floor * 25, Graphics.BOTTOM | Graphics.LEFT, 0);
               }

               if((parity++ & 1) == 0) {
                    drawSpriteWithAnchor(151, x + 22, baseY - floors * 25, Graphics.BOTTOM | Graphics.HCENTER, 0);
                    if(currentEvent == 4 && gameMode == 1) {
                         for(int offset = -1; offset < 2; ++offset) {
                              drawSpriteWithAnchor(141, x + 22 + offset * 4, baseY - floors * 25 - 25 + 5, Graphics.VCENTER | Graphics.HCENTER, 0);
                         }
                    }
               }

               if(gameMode == 3 && index == 7) {
                    drawSpriteWithAnchor(202, x + 22, baseY - 12, Graphics.BOTTOM | Graphics.HCENTER, 0);
               }

               // column % 3 picks a group of three roof sprites from 142. Hash values 3 and 4 fold
               // to 2, so the last variant comes up more often.
               int roofSet = absValue(column % 3) * 3;
               int roofVariant;
               if((roofVariant = noise((elapsed >> 6) + column) % 5) > 2) {
                    roofVariant = 2;
               }

               drawSpriteWithAnchor(142 + (roofSet + roofVariant), x, baseY - floors * 25, Graphics.BOTTOM | Graphics.LEFT, 0);
               ++column;
               drawSpriteWithAnchor(140, x, baseY, Graphics.TOP | Graphics.LEFT, 0);
               x += 45;
          }

          // Smoke is drawn at most once per 100 time units, with lastSmokeTime holding the last draw time.
          if(smoke && currentTime - lastSmokeTime >= 100) {
               for(int puff = 0; puff < 2; ++puff) {
                    drawSpriteWithAnchor(141, x + noise((elapsed >> 6) + puff * 19) % 240 - 240 - 45, baseY - noise((elapsed >> 6) + puff * 19) % (25 * floors), Graphics.VCENTER | Graphics.HCENTER, 0);
               }

               lastSmokeTime = currentTime;
          }
     }
     
     public static final void drawHitMarkers(int time, int baseY) {
          for(int i = 3; i >= 0; --i) {
               // Each marker lasts 300 units and drifts 39 pixels. At 150 units old it has moved
               // 19.
               if(hitTimes[i] > time - 300) {
                    int rise = (time - hitTimes[i]) * 39 / 300;
                    drawSpriteWithAnchor(164, -rise, baseY + rise, Graphics.VCENTER | Graphics.LEFT, 4);
               }
          }

          for(int i = 3; i >= 0; --i) {
               if(hitTimes[4 + i] > time - 300) {
                    int rise = (time - hitTimes[4 + i]) * 39 / 300;
                    drawSpriteWithAnchor(164, 240 + rise, baseY + rise, Graphics.VCENTER | Graphics.RIGHT, 0);
               }
          }

          int lift;
          if(time - lastHitTime > 250) {
               lift = 0;
          } else {
               // The hand rises 21 pixels at a hit and settles over 250 units.
               lift = 21 - (time - lastHitTime) * 21 / 250;
          }

          if(expectedSide == 0) {
               drawSpriteWithAnchor(163, 0, baseY - lift, Graphics.VCENTER | Graphics.LEFT, 4);
               drawSpriteWithAnchor(165, 7, baseY - lift, Graphics.VCENTER | Graphics.LEFT, 0);
          }

          if(expectedSide == 1) {
               drawSpriteWithAnchor(163, 240, baseY - lift, Graphics.VCENTER | Graphics.RIGHT, 0);
               drawSpriteWithAnchor(166, 233, baseY - lift, Graphics.VCENTER | Graphics.RIGHT, 0);
          }

          if(time < lastMissTime + 500) {
               int missLift;
               if(time - lastMissTime > 250) {
                    missLift = 0;
               } else {
                    missLift = 21 - (time - lastMissTime) * 21 / 250;
               }

               // The miss mark goes on the side opposite the expected one.
               int missX;
               if(expectedSide == 0) {
                    missX = 221;
               } else {
                    missX = 19;
               }

               drawSpriteWithAnchor(167, missX, baseY - missLift, Graphics.VCENTER | Graphics.HCENTER, 0);
          }
     }
     
     public static final void registerHit(int time, boolean leftPressed, boolean rightPressed) {
          // Input is ignored for 500 time units after a miss.
          if(time < lastMissTime + 500) {
               return;
          }

          if(startTime < 0) {
               startTime = time;
          }

          // Any call that does not match the current side counts as a miss, including one with
          // neither flag set.
          if(leftPressed && expectedSide == 0 || rightPressed && expectedSide == 1) {
               int base = expectedSide == 0 ? 0 : 4;
               // Shifts this side's four hit times one place so the newest sits at base.
               for(int i = 2; i >= 0; --i) {
                    hitTimes[base + i + 1] = hitTimes[base + i];
               }

               hitTimes[base] = time;
               runSpeed += 768000;
               if(runSpeed > 3072000) {
                    runSpeed = 3072000;
               }

               lastHitTime = time;
               decayDelay = 351;
               decayStart = -1;
               // After a hit, runSpeed lies between 1792000 and 3072000, so the tone runs from 12 to
               // 17.
               playSoundEffect(12 + 5 * (runSpeed - 1792000) / 1280000, 128, 1);
               // Bit 8 of the random value picks the next side, 0 or 1.
               expectedSide = (nextRandom() & 0x1ff) >> 8;
               return;
          }

          runSpeed -= 1280000;
          if(runSpeed < 1024000) {
               runSpeed = 1024000;
          }

          lastMissTime = time;
          playSoundEffect(18, 120, 1);
          if(currentEvent == 1) {
               vibrate(700);
               return;
          }

          vibrate(300);
     }
     
     public static final int advanceDistance(int time) {
          int slowdown = 0;
          int distance = 0;
          // Nothing moves until the first input sets startTime.
          if(startTime >= 0) {
               if(decayDelay > 0) {
                    decayDelay -= frameDelta;
                    if(decayDelay <= 0) {
                         // When the cooldown crosses zero mid-frame, the decay start is dated back
                         // by the overshoot, converted from frameDelta to cappedFrameDelta units.
                         decayStart = time - cappedFrameDelta * -decayDelay / frameDelta;
                    }
               }

               if(decayDelay <= 0 && time > decayStart) {
                    if(time - cappedFrameDelta >= decayStart) {
                         // Decay is 1280000 per 1000 time units, counted only for the part of the
                         // frame after decayStart.
                         slowdown = 1280000 * cappedFrameDelta / 1000;
                    } else {
                         slowdown = 1280000 * (time - decayStart) / 1000;
                    }
               }

               if(runSpeed - slowdown < 1024000) {
                    slowdown = runSpeed - 1024000;
               }

               // Distance uses the mean runSpeed over the frame. With runSpeed 2048000, cappedFrameDelta 50
               // and full decay, slowdown is 64000 and distance is (2048000 - 32000) * 50 / 1000 =
               // 100800. The product fits an int only while cappedFrameDelta stays below about 699.
               distance = (runSpeed - (slowdown >> 1)) * cappedFrameDelta / 1000;
               runSpeed -= slowdown;
          }

          return distance;
     }
     
     public static final void allocHitTimes() {
          hitTimes = new int[8];
     }
     
     public static final void freeHitTimes() {
          hitTimes = null;
     }
     
     /**
      * Needs hitTimes from allocHitTimes.
      */
     public static final void resetHitState() {
          for(int i = 0; i < 8; ++i) {
               // -512 keeps every marker outside its 300-unit display window for any non-negative
               // time.
               hitTimes[i] = -512;
          }

          runSpeed = 1024000;
          expectedSide = (nextRandom() & 0x1ff) >> 8;
          lastHitTime = 0;
          startTime = -1;
          decayDelay = 0;
          decayStart = 0;
          // Places the miss lockout 500 units before time 0, so input is accepted at once.
          lastMissTime = -500;
     }
     
     public static final void drawBanner(int x, int y, boolean shaded) {
          if(shaded) {
               graphics.setColor(13421772);
          } else {
               graphics.setColor(16777215);
          }

          graphics.fillRect(x - 94, y - 32, 188, 32);
          int frame = elapsed / 3000;
          drawSpriteWithAnchor(191 + frame % 3, x - 2, y - 2, Graphics.BOTTOM | Graphics.RIGHT, 0);
          drawSpriteWithAnchor(191 + frame % 3, x + 94 - 2, y - 2, Graphics.BOTTOM | Graphics.RIGHT, 0);
          // In the last 500 units of each 3000-unit cycle, the next of the three sprites is
          // revealed in four 7-pixel slices, each growing from 0 to 6 rows.
          if(elapsed % 3000 > 2500) {
               ++frame;
               int sliceHeight = (elapsed % 3000 - 2500) * 7 / 500;
               for(int slice = 0; slice < 4; ++slice) {
                    int sliceY = slice * 28 / 4;
                    drawSpriteAt(191 + frame % 3, x - 2, y - 2 - 28 + sliceY, Graphics.TOP | Graphics.RIGHT, 88, sliceHeight, 0, sliceY);
                    drawSpriteAt(191 + frame % 3, x + 94 - 2, y - 2 - 28 + sliceY, Graphics.TOP | Graphics.RIGHT, 88, sliceHeight, 0, sliceY);
               }
          }
     }
     
     public static final void drawBodyText(String text) {
          setTextBox(0, text, 15, 20, 210, 319 - fontHeight(0) - 10, 3, 5, 8, true);
     }
     
     public static final void drawDialogBox() {
          graphics.setColor(16777215);
          graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
          graphics.setColor(14813718);
          // drawRect covers width + 1 pixels, so these rings sit one, two and three pixels outside
          // the fill.
          graphics.drawRect(boxX - 1, boxY - 1, boxWidth + 1, boxHeight + 1);
          graphics.drawRect(boxX - 2, boxY - 2, boxWidth + 3, boxHeight + 3);
          graphics.setColor(16777215);
          graphics.drawRect(boxX - 3, boxY - 3, boxWidth + 5, boxHeight + 5);
          graphics.setColor(8355711);
          drawLines(boxTextFont, boxTextX, boxTextY, boxTopLine);
     }
     
     public static final void drawResultBar(int value, int gapFraction, boolean isDistance) {
          int gap;
          // gapFraction is a fraction out of 65536. 65536 gives a gap of 121, just past the 120-pixel
          // centre, and 32768 gives 60.
          if((gap = gapFraction * 121 >> 16) > 0) {
               graphics.setColor(16754944);
               graphics.fillRect(0, 14, 120 - gap, 5);
               graphics.fillRect(120 + gap, 14, 240 - (120 + gap), 5);
               graphics.setColor(16711680);
               graphics.fillRect(0, 19, 120 - gap, 5);
               graphics.fillRect(120 + gap, 19, 240 - (120 + gap), 5);
          } else {
               graphics.setColor(16754944);
               graphics.fillRect(0, 14, 240, 5);
               graphics.setColor(16711680);
               graphics.fillRect(0, 19, 240, 5);
          }

          drawSpriteWithAnchor(16 + competitors[currentCompetitor].colorIndex, 7 - gap, 21, Graphics.BOTTOM | Graphics.LEFT, 0);
          String text = formatNumber(value, !isDistance);
          drawNumber(text, 233 + gap, 21, Graphics.BOTTOM | Graphics.RIGHT);
     }
     
     
     public static final void drawDivider(int y, boolean lightFirst) {
          graphics.setColor(16777215);
          drawHLine(0, lightFirst?y:y + 1, 240);
          graphics.setColor(14813718);
          drawHLine(0, lightFirst?y + 1:y, 240);
     }
     
     public static final void drawListRow(String title, int titleColor, int icon, int points, String note, int y) {
          int rowHeight = fontHeight(0) * 3 >> 1;
          graphics.setColor(14813718);
          drawHLine(0, y, 240);
          ++y;
          drawHLine(0, y + (rowHeight << 1) + 1, 240);
          graphics.setColor(16777215);
          drawHLine(0, y + (rowHeight << 1), 240);
          graphics.setColor(16777215);
          graphics.fillRect(0, y, 240, rowHeight);
          graphics.setColor(titleColor);
          drawText(0, title, 15, y + rowHeight - (fontHeight(0) >> 1), Graphics.BOTTOM | Graphics.LEFT);
          y += rowHeight;
          graphics.setColor(screenState != 9 && screenState != 11?16754944:12566463);
          graphics.fillRect(0, y, 240, rowHeight);
          // Moves y to the lower edge of a 15-pixel item centred in the second band.
          y += (rowHeight - (rowHeight - 15 >> 1));
          drawSpriteWithAnchor(icon, 15, y, Graphics.BOTTOM | Graphics.LEFT, 0);
          // -1 hides the points, and a null note is skipped.
          if(points != -1) {
               drawNumber((new StringBuffer()).append(points).append('p').toString(), 47, y, Graphics.BOTTOM | Graphics.LEFT);
          }

          if(note != null) {
               drawNumber(note, 225, y, Graphics.BOTTOM | Graphics.RIGHT);
          }
     }
     
     public static final void drawHeader(int sprite, String title, boolean centered) {
          fillGradientRect(0, 0, 240, 42, 16777215, 12566463, 16);

          if(sprite != -1) {
               drawSpriteWithAnchor(sprite, 0, 0, Graphics.TOP | Graphics.LEFT, 0);
          }

          if(title != null) {
               graphics.setColor(16777215);
               drawText(1024, title, centered?120:233, 42 - fontHeight(0) >> 1, centered ? Graphics.TOP | Graphics.HCENTER : Graphics.TOP | Graphics.RIGHT);
          }

          graphics.setColor(8355711);
          drawHLine(0, 39, 240);
          graphics.setColor(16777215);
          drawHLine(0, 40, 240);
          graphics.setColor(screenState == 9?12566463:16754944);
          drawHLine(0, 41, 240);
     }
     
    public static final void drawTrackBackground(int scroll, int extraHeight, boolean withLights) {
          if(gameReady) {
               // drawBackdrop reads colorStops, so the ground stops are swapped in for one call and
               // then restored. groundStops needs at least 68 entries for 34 stops.
               int[] savedStops = colorStops;
               int savedCount = colorStopCount;
               colorStops = groundStops;
               colorStopCount = 34;
               camX = 0;
               camHeight = 3000 + extraHeight;
               camZ = -2400;
               camAngle = 6400;
               drawBackdrop();
               graphics.setColor(16777215);

               // Lines repeat every 3840 units and move with scroll. Each is drawn three times,
               // one pixel apart at the near end, to thicken it.
               for(int lineX = -7680 - scroll % 3840; lineX < 7680; lineX += 3840) {
                    projectPoint(lineX, 0, 5888);
                    int farX = projX >> 8;
                    int farY = projY >> 8;
                    projectPoint(lineX, 0, 512);
                    int nearX = projX >> 8;
                    int nearY = projY >> 8;
                    graphics.drawLine(farX, farY, nearX - 1, nearY);
                    graphics.drawLine(farX, farY, nearX, nearY);
                    graphics.drawLine(farX, farY, nearX + 1, nearY);
               }

               colorStops = savedStops;
               colorStopCount = savedCount;
               if(withLights) {
                    int depth = 3072;

                    // Three lights, projected at depths 2560, 1664 and 768. Each x is hashed from
                    // its depth and kept in -10000 to 9999.
                    while(depth > 768) {
                         depth -= 768;
                         depth -= 128;
                         projectPoint(absValue(noise(depth >> 3) - scroll) % 20000 - 10000, 0, depth + 384);
                         drawSpriteWithAnchor(137, projX >> 8, projY >> 8, Graphics.BOTTOM | Graphics.HCENTER, 0);
                    }
               }
          }

     }
     
     /**
      * total must not be 0. lerp(0, 100, 1, 4) is 25.
      */
     public static final int lerp(int from, int to, int position, int total) {
          return (from * (total - position) + to * position) / total;
     }

     // Fixed-point sine-table interpolation between a and b; value runs from 0 to 1<<14.
     public static final int lerp(int a, int b, int value) {
          // The table index runs from 270 at value 0, wraps through 0, and reaches 90 at 1<<14, so
          // the blend follows the rising half of the sine table; the low bits of value weight the
          // two neighbouring entries in 1/256 steps.
          int tableIndex = ((value * 180 >> 14) + 270) % 360;
          int fraction = value * 180 >> 6 & 0xff;
          int blended = 8192 + (sinTable[tableIndex] * (256 - fraction) + sinTable[(tableIndex + 1) % 360] * fraction >> 9);
          return (b * blended >> 14) + (a * (16383 - blended) >> 14);
     }
     
     /**
      * stops are (position, colour) pairs. Only odd indices are compared, so a position equal to
      * oldColor is left alone, and every matching colour is replaced.
      */
     public static final void replaceColor(int[] stops, int oldColor, int newColor) {
          int length = stops.length;
          int index = 1;

          while(index < length) {
               if(stops[index] == oldColor) {
                    stops[index] = newColor;
               }

               index += 2;
          }

     }
     
     
     /**
      * Pairs apply in order, so a later pair also changes colours written by an earlier one: A to
      * B then B to C turns A into C.
      */
     public static final void applyColorMap(int[] stops, int[] colorMap, int offset, int count) {
          int index = offset;

          for(int end = count * 2 + offset; index < end; index += 2) {
               replaceColor(stops, colorMap[index], colorMap[index + 1]);
          }

     }
     
     
     public static final void initParticles() {
          particleData = new int[2000];

          int index;
          for(index = 0; index < 2000; ++index) {
               particleData[index] = 0;
          }

          nextParticleSlot = 0;
          particleClock = 0;
          liveParticleCount = 0;
          particleOffsetX = 0;
          particleOffsetY = 0;
     }
     
     public static final void releaseParticles() {
          particleData = null;
     }
     
     
     /**
      * Frees all 200 slots by zeroing only the type. Other fields keep their old values.
      */
     public static final void clearParticles() {
          for(int slot = 0; slot < 2000; slot += 10) {
               particleData[slot + 4] = 0;
          }

          liveParticleCount = 0;
     }
     
     public static final void setOffset(int x, int y) {
          particleOffsetX = x;
          particleOffsetY = y;
     }
     
     public static final void updateParticles() {
          // With no live particle nothing is updated or drawn, and particleClock does not advance.
          if(liveParticleCount != 0) {
               // Positions, velocities and life are stored times 256. One step is 50 units of
               // cappedFrameDelta (12800 = 50 << 8), and any remainder stays in particleClock. A delta
               // of 120 runs two steps and keeps 5120.

               // Advance the simulation in fixed steps of 12800
               for(particleClock += cappedFrameDelta << 8; particleClock >= 12800; particleClock -= 12800) {
                    for(int slot = 0; slot < 2000; slot += 10) {
                         if(particleData[slot + 4] != 0) {
                              particleData[slot + 5] -= 12800;
                              if(particleData[slot + 5] <= 0) {
                                   particleData[slot + 4] = 0;
                                   --liveParticleCount;
                              } else {
                                   // Velocity is scaled by 362/256, roughly the square root of
                                   // two, per step. The * 256 >> 8 pair cancels for values below
                                   // 2^23.
                                   particleData[slot] += (particleData[slot + 2] * 256 >> 8) * 362 >> 8;
                                   particleData[slot + 1] += (particleData[slot + 3] * 256 >> 8) * 362 >> 8;
                                   // Slot 6 is added to vertical velocity each step, so it acts as
                                   // gravity.
                                   particleData[slot + 3] += particleData[slot + 6] * 256 >> 8;
                                   // Type 1 stops at the floor in slot 7 and loses its horizontal
                                   // speed. Type 7 is only clamped to that floor.
                                   if(particleData[slot + 4] == 1 && particleData[slot + 1] > particleData[slot + 7]) {
                                        particleData[slot + 1] = particleData[slot + 7];
                                        particleData[slot + 2] = 0;
                                   }

                                   if(particleData[slot + 4] == 7 && particleData[slot + 1] > particleData[slot + 7]) {
                                        particleData[slot + 1] = particleData[slot + 7];
                                   }

                                   // For type 2, slot 7 climbs each step, and the particle is
                                   // drawn only once slot 7 is not negative. A negative start
                                   // therefore delays its appearance.
                                   if(particleData[slot + 4] == 2) {
                                        particleData[slot + 7] += 12800;
                                   }

                                   // When a type 8 particle rises above slot 7, it moves to the x
                                   // in slot 8, shifts down by slot 9 minus slot 7, and loses its
                                   // gravity. It is drawn only from then on.
                                   if(particleData[slot + 4] == 8 && particleData[slot + 1] < particleData[slot + 7]) {
                                        particleData[slot] = particleData[slot + 8];
                                        particleData[slot + 1] += particleData[slot + 9] - particleData[slot + 7];
                                        particleData[slot + 6] = 0;
                                   }
                              }
                         }
                    }
               }

               for(int slot = 0; slot < 2000; slot += 10) {
                    int size;
                    if(particleData[slot + 4] != 0) {
                         switch(particleData[slot + 4]) {
                         case 1:
                              size = particleData[slot + 9];
                              graphics.setColor(particleData[slot + 8]);
                              graphics.fillRect((particleData[slot] >> 8) - (size >> 1), (particleData[slot + 1] >> 8) - (size >> 1), size, size);
                              break;
                         case 2:
                              if(particleData[slot + 7] >= 0) {
                                   // Only types 2 and 7 are shifted by the offset from setOffset.
                                   drawSpriteWithAnchor(175 + ((particleClock * 3 << 8) / particleData[slot + 5] >> 8), particleOffsetX + (particleData[slot] >> 8), particleOffsetY + (particleData[slot + 1] >> 8), Graphics.VCENTER | Graphics.HCENTER, 0);
                              }
                              break;
                         case 3:
                              graphics.setColor(particleData[slot + 7]);
                              graphics.fillRect(particleData[slot] >> 8, particleData[slot + 1] >> 8, particleData[slot + 8], particleData[slot + 9]);
                              break;
                         case 5:
                              int x1 = particleData[slot] + (sinTable[((currentTime >> 3) + slot) % 360] * 452 >> 12);
                              // All three vertices sit 81920 (320 pixels) above the stored point
                              // and wobble independently over time. The table index is taken mod
                              // 360, so it must stay non-negative.
                              int y1 = particleData[slot + 1] + (sinTable[((currentTime >> 2) + slot * 3) % 360] * 452 >> 12) - 81920;
                              int x2 = particleData[slot] + (sinTable[((currentTime >> 2) + slot * 7 + 35) % 360] * 452 >> 12);
                              int y2 = particleData[slot + 1] - (sinTable[((currentTime >> 2) + slot * 6 + 197) % 360] * 452 >> 12) - 81920;
                              int x3 = particleData[slot] + (sinTable[((currentTime >> 3) + slot * 31 + 124) % 360] * 452 >> 12);
                              int y3 = particleData[slot + 1] + (sinTable[((currentTime >> 3) + slot * 69 + 230) % 360] * 452 >> 12) - 81920;
                              graphics.setColor(particleData[slot + 7]);
                              (DirectUtils.getDirectGraphics(graphics)).fillTriangle(x1 >> 8, y1 >> 8, x2 >> 8, y2 >> 8, x3 >> 8, y3 >> 8, graphics.getColor() & 16777215 | -16777216);
                              break;
                         case 6:
                              graphics.setColor(16777215);
                              graphics.fillRect(particleData[slot] >> 8, particleData[slot + 1] >> 8, 2, 2);
                              break;
                         case 7:
                              size = particleData[slot + 9];
                              graphics.setColor(particleData[slot + 8]);
                              graphics.fillRect(particleOffsetX + (particleData[slot] >> 8) - (size >> 1), particleOffsetY + (particleData[slot + 1] >> 8) - (size >> 1), size, size);
                              break;
                         case 8:
                              if(particleData[slot + 6] == 0) {
                                   // progress runs from 0 at slot 9 to 512 at slot 7 and blends
                                   // through two colour pairs of 256 each. Slot 9 must differ from
                                   // slot 7.
                                   int progress = (particleData[slot + 9] - particleData[slot + 1] << 9) / (particleData[slot + 9] - particleData[slot + 7]);
                                   int sway = sinTable[((currentTime >> 2) + noise(slot)) % 360] >> 4;
                                   int color;
                                   if(progress < 256) {
                                        color = blendColor(16777215, 16772642, progress);
                                   } else {
                                        color = blendColor(16772642, 11748099, progress - 256);
                                   }

                                   graphics.setColor(color);
                                   graphics.fillRect(particleData[slot] + sway >> 8, particleData[slot + 1] >> 8, 3, 3);
                              }
                              break;
                         default:
                              break;
                         }
                    }
               }

          }
     }
 


    public static final void spawnParticleBurst(int originX, int originY, int speed, int color) {
        for (int i = 0; i < 24; i++) {
            // Positions and velocities carry 8 fractional bits, so originX 120 is stored as 30720.
            // Each spawn takes the next 10-int slot, and after wrapping the oldest slots are
            // overwritten.
            particleData[nextParticleSlot] = originX << 8;
            particleData[nextParticleSlot + 1] = originY << 8;
            particleData[nextParticleSlot + 2] = (256 + nextRandom() % 768) * speed >> 8;
            particleData[nextParticleSlot + 3] = (-1024 - nextRandom() % 2048) * speed >> 8;
            particleData[nextParticleSlot + 4] = 1;
            particleData[nextParticleSlot + 5] = 768000000;
            particleData[nextParticleSlot + 6] = 256;
            particleData[nextParticleSlot + 7] = (originY << 8) + nextRandom() % 6 * 362;
            // shade grows with upward speed and, for speed 256 and a non-negative nextRandom, runs
            // 0..255: vy -1024 gives 0 and vy -3071 gives 255. speed must not be zero, because
            // 2048 * speed >> 8 is the divisor and would throw ArithmeticException.
            int shade = -(particleData[nextParticleSlot + 3] + (1024 * speed >> 8) << 8) / (2048 * speed >> 8);
            // Packed RGB with red 50 or shade/2, green 66 + shade/2 and blue 0. For shade = 200 this gives
            // 0x64A600 or 0x32A600.
            particleData[nextParticleSlot + 8] = ((nextRandom() & 1) == 0 ? 50 : shade >> 1) << 16 | 66 + (shade >> 1) << 8;
            particleData[nextParticleSlot + 9] = color;

            nextParticleSlot += 10;
            if (nextParticleSlot >= 2000) {
                nextParticleSlot = 0;
            }
            liveParticleCount++;
        }
    }

    public static final void spawnSandSplash(int originX, int originY, int size, int maxSize) {
        for (int i = 0; i < 90; i++) {
            particleData[nextParticleSlot] = originX << 8;
            particleData[nextParticleSlot + 1] = originY << 8;
            particleData[nextParticleSlot + 2] = (500 + nextRandom() % 350) * size >> 8;
            particleData[nextParticleSlot + 3] = (-1024 - nextRandom() % 2048) * size >> 8;
            particleData[nextParticleSlot + 4] = 7;
            particleData[nextParticleSlot + 5] = 768000000;
            particleData[nextParticleSlot + 6] = 256;
            particleData[nextParticleSlot + 7] = (originY << 8) + nextRandom() % 6 * 362;
            // This is the 0..255 mixing weight between the two colors.
            int colorMix = nextRandom() % 256;
            particleData[nextParticleSlot + 8] = blendColor(0xDEAE64, 0x87531F, colorMix);
            // maxSize must be positive, since modulo by zero throws. With a non-negative nextRandom
            // the value is 1..maxSize.
            particleData[nextParticleSlot + 9] = nextRandom() % maxSize + 1;

            nextParticleSlot += 10;
            if (nextParticleSlot >= 2000) {
                nextParticleSlot = 0;
            }
            liveParticleCount++;
        }
    }

    /** Places two opposite points per step on a circle around the origin. */
    public static final void spawnSparkleRing(int originX, int originY, int radius) {
        for (int step = 0; step < 16; step++) {
            for (int side = 0; side < 2; side++) {
                // step * 360 is computed before the division, so steps are 22 or 23 degrees (step = 1
                // gives 22, step = 2 gives 45). Angles reach 787, which the % 360 below brings into
                // 0..359.
                int angle = 270 + step * 360 / 16;
                // The odd pass adds 180 so each step places the opposite point.
                if ((side & 1) == 1) {
                    angle += 180;
                }
                short sine = sinTable[angle % 360];
                // The cosine is read as sin(a + 90) and negated because screen y grows downward.
                int negCosine = -sinTable[(angle + 90) % 360];
                particleData[nextParticleSlot] = (originX << 8) + (sine * radius >> 7);
                particleData[nextParticleSlot + 1] = (originY << 8) + (negCosine * radius >> 7);
                particleData[nextParticleSlot + 2] = 0;
                particleData[nextParticleSlot + 3] = 0;
                particleData[nextParticleSlot + 4] = 2;
                // Slots 5 and 7 grow by 50 << 8 per step, and both points of a pair share them.
                particleData[nextParticleSlot + 5] = 150 + step * 50 << 8;
                particleData[nextParticleSlot + 6] = 0;
                particleData[nextParticleSlot + 7] = -(step * 50 << 8);

                nextParticleSlot += 10;
                if (nextParticleSlot >= 2000) {
                    nextParticleSlot = 0;
                }
                liveParticleCount++;
            }
        }
    }

    public static final void spawnSmoke(int originX, int originY) {
        for (int i = 0; i < 32; i++) {
            particleData[nextParticleSlot] = originX << 8;
            particleData[nextParticleSlot + 1] = originY << 8;
            particleData[nextParticleSlot + 2] = 400 + nextRandom() % 900;
            particleData[nextParticleSlot + 3] = -512 - nextRandom() % 4000;
            particleData[nextParticleSlot + 4] = 3;
            // This is (250 + 0..255) << 8, not 250 + (x << 8).
            particleData[nextParticleSlot + 5] = 250 + (nextRandom() & 0xff) << 8;
            particleData[nextParticleSlot + 6] = 0;
            // The & 127 keeps the gray level in 63..190 whatever sign nextRandom has.
            int gray = 63 + (nextRandom() & 127);
            particleData[nextParticleSlot + 7] = (gray << 16) | (gray << 8) | gray;
            particleData[nextParticleSlot + 8] = 1 + nextRandom() % 3;
            particleData[nextParticleSlot + 9] = 1 + nextRandom() % 3;

            nextParticleSlot += 10;
            if (nextParticleSlot >= 2000) {
                nextParticleSlot = 0;
            }
            liveParticleCount++;
        }
    }

    /** Makes particles at randomized positions */
    public static final void spawnConfetti() {
        for (int i = 0; i < 40; i++) {
            // Screen size is in fixed point here, giving 0..239 and 0..319 px for a non-negative
            // nextRandom.
            particleData[nextParticleSlot] = nextRandom() % (240 << 8);
            particleData[nextParticleSlot + 1] = nextRandom() % (320 << 8);
            particleData[nextParticleSlot + 2] = 0;
            particleData[nextParticleSlot + 3] = 0xd2;
            particleData[nextParticleSlot + 4] = 5;
            particleData[nextParticleSlot + 5] = 768000000;
            int fullChannel;
            // fullChannel picks which channel stays at 255, and the post-increments shift the other two. fullChannel
            // = 0 gives 255,191,191, fullChannel = 1 gives 191,191,255, and fullChannel = 2 gives 191,255,191.
            int red = ((fullChannel = nextRandom() % 3) % 3 << 6) + (255 >> fullChannel++ % 3);
            int green = (fullChannel % 3 << 6) + (255 >> fullChannel++ % 3);
            int blue = (fullChannel % 3 << 6) + (255 >> fullChannel % 3);
            particleData[nextParticleSlot + 7] = (red << 16) | (green << 8) | blue;

            nextParticleSlot += 10;
            if (nextParticleSlot >= 2000) {
                nextParticleSlot = 0;
            }
            liveParticleCount++;
        }
    }

    public static final void spawnDust(int originX, int originY, int count) {
        // A count of zero or less spawns nothing.
        for (int particle = 0; particle < count; particle++) {
            // The & 7 adds 0..7 whole pixels, and masked ranges hold for any sign of nextRandom.
            particleData[nextParticleSlot] = (originX << 8) + ((nextRandom() & 7) << 8);
            particleData[nextParticleSlot + 1] = (originY << 8) + ((nextRandom() & 7) << 8);

            // vx is always -200..-711, so every particle moves left, and vy is -100..-163.
            particleData[nextParticleSlot + 2] = -200 - (nextRandom() & 511);
            particleData[nextParticleSlot + 3] = -100 - (nextRandom() & 63);

            particleData[nextParticleSlot + 4] = 6;
            particleData[nextParticleSlot + 5] = (256 + (nextRandom() & 1023)) << 8;
            particleData[nextParticleSlot + 6] = 20;

            nextParticleSlot += 10;
            if (nextParticleSlot >= 2000) {
                nextParticleSlot = 0;
            }
            liveParticleCount++;
        }
    }

    /** A zero direction scatters both ways, a negative one moves left, a positive one right. */
    public static final void spawnFountain(int originX, int originY, int limitY, int direction) {
        // A zero direction gives vx in -128..127, otherwise magnitude 16..271 with the direction's
        // sign.
        for (int i = 0; i < 40; i++) {
            if (direction == 0) {
                particleData[nextParticleSlot + 2] = -128 + (nextRandom() & 255);
            } else {
                particleData[nextParticleSlot + 2] = 16 + (nextRandom() & 255);
                if (direction < 0) {
                    particleData[nextParticleSlot + 2] = -particleData[nextParticleSlot + 2];
                }
            }
            particleData[nextParticleSlot + 3] = -512 - (nextRandom() & 1023);

            // Slots 8 and 9 keep the spawn point. x is originX-1..originX+1 when nextRandom is
            // non-negative.
            particleData[nextParticleSlot + 8] = -1 + originX + nextRandom() % 3 << 8;
            particleData[nextParticleSlot + 9] = originY << 8;

            particleData[nextParticleSlot] = particleData[nextParticleSlot + 8];
            particleData[nextParticleSlot + 1] = particleData[nextParticleSlot + 9];

            particleData[nextParticleSlot + 4] = 8;
            particleData[nextParticleSlot + 5] = 40000 + nextRandom() % 5000 << 8;

            particleData[nextParticleSlot + 6] = 0;
            // h is never positive, because slot 3 is negative and the factor is 0..255. It reaches
            // -1535 * 255 = -391425, about 1529 px upward.
            int h = particleData[nextParticleSlot + 3] * (nextRandom() & 255);
            particleData[nextParticleSlot + 1] += h;
            // Since h is never positive, the marker is set for every particle whenever originY
            // exceeds limitY.
            if (h < (originY - limitY) * 16) {
                particleData[nextParticleSlot + 6] = -1;
            }
            particleData[nextParticleSlot + 7] = limitY << 8;

            nextParticleSlot += 10;
            if (nextParticleSlot >= 2000) {
                nextParticleSlot = 0;
            }
            liveParticleCount++;
        }
    }

    public static final void restartIntro() {
        introTimer = 0;
        playSoundEffect(0, 128, 1);
    }

    public static final void drawIntro() {
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, 240, 320);

        // introTimer advances by frameDelta, and the first 1150 ms show two fixed sprites.
        if (introTimer < 1150) {
            drawSpriteWithAnchor(131, 120, 319 - fontHeight(0) - 4 - 20, Graphics.BOTTOM | Graphics.HCENTER, 0);
            drawSpriteWithAnchor(132, 120, 319 - fontHeight(0) - 4 - 20 >> 1, Graphics.VCENTER | Graphics.HCENTER, 0);
        } else {
            int timeMs;
            if ((timeMs = introTimer - 1150) < 0) {
                timeMs = 0;
            }
            // The track scroll grows quadratically, so 1400 ms into this phase gives 1400.
            drawTrackBackground(timeMs * timeMs / 1400, 0, true);

            // Phases measured on timeMs are enter 1300..2100 from the right, slide 2800..4050,
            // drop 4000..4500 and leave 7300..8100 to the left. Each clamp keeps the step within
            // its lerp duration.
            int slide = timeMs - 2800;
            if (slide > 1250) {
                slide = 1250;
            }
            if (slide < 0) {
                slide = 0;
            }

            int enter = timeMs - 1300;
            if (timeMs > 7300) {
                enter = timeMs - 7300;
            }
            if (enter > 800) {
                enter = 800;
            }
            if (enter < 0) {
                enter = 0;
            }

            int drop = timeMs - 4000;
            if (drop > 500) {
                drop = 500;
            }
            if (drop < 0) {
                drop = 0;
            }

            int logoWidth = lerp(67, 215, slide, 1250);
            int logoHeight = lerp(50, 50, slide, 1250);
            int logoX;
            if (timeMs > 7300) {
                logoX = lerp(120 - (logoWidth >> 1), -logoWidth, enter, 800);
            } else {
                logoX = lerp(240, 120 - (logoWidth >> 1), enter, 800);
            }
            int logoY = 160 - (logoHeight >> 1) - 25;
            int firstX = logoX + lerp(20, 20, drop, 500);
            int firstY = logoY + lerp(18, 0, drop, 500);
            int secondX = logoX + lerp(0, 0, slide, 1250);
            int secondY = logoY + lerp(14, 14, slide, 1250);
            int thirdX = logoX + lerp(17, 102, slide, 1250);
            int thirdY = logoY + lerp(14, 14, slide, 1250);
            int lastX = logoX + lerp(20, 168, slide, 1250);
            int lastY = logoY + lerp(6, 6, slide, 1250);

            setClipArea(0, 0, lastX + 23 - 2, 320);
            drawSpriteWithAnchor(133, firstX, firstY, Graphics.TOP | Graphics.LEFT, 0);
            drawSpriteWithAnchor(134, secondX, secondY, Graphics.TOP | Graphics.LEFT, 0);
            drawSpriteWithAnchor(135, thirdX, thirdY, Graphics.TOP | Graphics.LEFT, 0);

            setClipArea(0, 0, 240, 320);
            drawSpriteWithAnchor(136, lastX, lastY, Graphics.TOP | Graphics.LEFT, 0);
        }

        // 9250 ms total is 8100 ms into the logo phase, after the logo has left, so a synthetic
        // key press ends the intro.
        if (introTimer > 9250) {
            instance.keyPressed(resourceTable[4] - 50);
        }

        introTimer += frameDelta;
    }

    public static final void refreshLoadingScreen(int step, int offset) {
        // A lastLoadingScreenTime ahead of the clock is pulled 1000 ms back so the next check fires at once.
        if (lastLoadingScreenTime > currentTime) {
            lastLoadingScreenTime = currentTime - 1000;
        }
        // showLoadingScreen runs at most once per 100 ms.
        if (currentTime - lastLoadingScreenTime > 100) {
            showLoadingScreen();
            lastLoadingScreenTime = currentTime;
        }
    }

    public static final void drawMessageScreen() {
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, 240, 320);

        drawTrackBackground(currentTime, 0, false);

        graphics.setColor(0xFFFFFF);
        outlineColor = 0;
        drawText(1024, labels[41], 120, 100, Graphics.BOTTOM | Graphics.HCENTER);
    }

    public static final void restartTitleSlide() {
        titleSlideStart = -1;
    }

    /**
     * This draws the background of the menu but not the options.
     * This also swings the initial title from the side if `menuItemsReady`
     */
    public static final void drawMenuFrame() {
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, 240, 320);

        if (menuStack[menuDepth] == 18) {
            menuDrawn = false;
        }

        if (!menuItemsReady && dialogOpen) {
            return;
        }

        drawHeader(-1, menuStack[menuDepth] == 0 ? null : labels[titleIndex], true);

        if (menuItemsReady && menuStack[menuDepth] == 0) {
            // restartTitleSlide sets -1, which restarts the title slide from the next menu frame.
            if (titleSlideStart < 0) {
                titleSlideStart = currentTime;
            }
            int slideTime = currentTime - titleSlideStart;
            int slideOffset = 0;
            // After 700 ms the offset stays 0 and the title rests at x = 120.
            if (slideTime < 700) {
                slideOffset = 215 + lerp(13, -215, slideTime, 700);
            }
            drawSpriteWithAnchor(0, 120 + slideOffset, 0, Graphics.TOP | Graphics.HCENTER, 0);
        }

        // The gameStarted part is equivalent to (!gameStarted || !inGame).
        if ((!gameStarted || !inGame && gameStarted) && !dialogOpen && !startupPrompt && (menuType == 0 || menuType == 3)) {
            if (menuType == 3 && editMode == 2) {
                graphics.setColor(0xFFA900);
            } else {
                graphics.setColor(0xE20A16); // highlight
            }

            // The height works out to rowHeight + 1, starting one pixel above highlightY.
            graphics.fillRect(0, highlightY - 1, 240, highlightY + fontHeight(0) - highlightY + 1);
        }

        if (!dialogOpen || menuStack[menuDepth] != 0) {
            graphics.setColor(screenState == 9 ? 0xBFBFBF : 0xFFA900);
        }
        // The footer is three 1-px lines from 319 - fontHeight(0) - 4, then a gradient to the bottom. With fontHeight(0)
        // 16 the lines are at 299, 300 and 301, and the gradient starts at 302 with height 18,
        // ending at 319.
        drawHLine(0, 319 - fontHeight(0) - 4, 240);
        graphics.setColor(0xFFFFFF);
        drawHLine(0, 319 - fontHeight(0) - 4 + 1, 240);
        graphics.setColor(0x7F7F7F);
        drawHLine(0, 319 - fontHeight(0) - 4 + 2, 240);

        graphics.setColor(0xBFBFBF);
        fillGradientRect(0, 319 - fontHeight(0) - 4 + 3, 240, 320 - (319 - fontHeight(0) - 4) - 3,
            0xBFBFBF, 0x7F7F7F, 8);
    }

    /**
     * Initializes the menu for display.
     * @see #handleColorMenuInput for control
     */
    public static final void initColorMenu() {
        colorMenuRow = 0;
        colorMenuTop = 0;
        // Rows that fit between the list top at 52 and the footer; a font height of 16 gives 15.
        colorMenuRows = (319 - fontHeight(0) - 52) / fontHeight(0);

        for (int i = 0; i < 6; i++) {
            // options[5] marks that the stored colors are valid
            if (options[5] == 1) {
                competitors[i].colorIndex = options[6 + i];
            } else {
                competitors[i].colorIndex = i % 16;
                options[6 + i] = (byte) (i % 16);
            }
        }
        // This is set after the loop, so later calls reload the saved colors. competitors needs 6
        // entries and options slots 6..11.
        options[5] = 1;

        saveOptions();
    }

    public static final void drawColorMenu() {
        drawMenuFrame();

        int rowHeight = fontHeight(0) + 0;
        int entry = colorMenuTop;

        // There are 7 entries: 0 is the start row and 1..6 are player rows. colorMenuTop is the
        // first visible entry, and the loop stops before the footer.
        for (int rowY = 52; rowY <= 319 - fontHeight(0) - (fontHeight(0) + 0) && entry < 7; rowY += fontHeight(0), entry++) {
            if (entry == colorMenuRow) {
                graphics.setColor(0xE20A16);
                graphics.fillRect(0, rowY, 240, fontHeight(0));
                graphics.setColor(0xFFFFFF);
            } else {
                graphics.setColor(0x7F7F7F);
            }

            if (entry == 0) {
                drawText(0, labels[12], 120, rowY, Graphics.TOP | Graphics.HCENTER);
            } else {
                // Rows beyond playerCount are grayed unless the cursor is on them.
                if (entry > playerCount && entry != colorMenuRow) {
                    graphics.setColor(0xBFBFBF);
                }
                drawText(0, playerNames[entry - 1], 7, rowY, Graphics.TOP | Graphics.LEFT);

                // colorIndex 0..15 selects sprites 16..31.
                drawSpriteWithAnchor(16 + competitors[entry - 1].colorIndex, 219, rowY + (rowHeight >> 1), Graphics.VCENTER | Graphics.RIGHT, 0);
                if (entry == colorMenuRow) {
                    graphics.setColor(0xFFFFFF);
                    drawText(0, "<", 192, rowY, Graphics.TOP | Graphics.RIGHT);
                    drawText(0, ">", 222, rowY, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.setColor(0x7F7F7F);
                    drawText(0, "<", 192, rowY, Graphics.TOP | Graphics.RIGHT);
                    drawText(0, ">", 222, rowY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        drawSoftKeys(colorMenuRow == 0 ? 57 : -1, 68);

        if (colorMenuRows < 6) {
            boolean canScrollUp = false;
            if (colorMenuRow > 0) {
                canScrollUp = true;
            }
            boolean canScrollDown = false;
            if (colorMenuTop < 7 - colorMenuRows) {
                canScrollDown = true;
            }
            drawScrollArrows(canScrollUp, canScrollDown);
        }
    }

    /**
     * @see #drawColorMenu()
     */
    public static final void handleColorMenuInput(int keys) {
        // Moving down from 6 wraps to 0 and scrolls to the top. Otherwise the scroll keeps the
        // cursor on the last visible row.
        if (keyMatches(keys, 131098)) {
            colorMenuRow++;
            if (colorMenuRow == 7) {
                colorMenuRow = 0;
                colorMenuTop = 0;
            } else {
                if (colorMenuRow >= colorMenuRows) {
                    colorMenuTop = colorMenuRow - colorMenuRows + 1;
                }
            }
        }

        // Back returns before the confirm and color handling.
        if (keyMatches(keys, 43)) {
            popMenu();
            return;
        }

        // Confirm acts only on entry 0 and sees the cursor after any down move.
        if (colorMenuRow == 0 && (keyMatches(keys, 44) || keyMatches(keys, 196625))) {
            saveOptions();
            activateMenuItem(27, 1);
            return;
        }

        if (keyMatches(keys, 131096)) {
            colorMenuRow--;
            if (colorMenuRow < 0) {
                // Moving up from 0 wraps to the last entry and scrolls so it shows.
                colorMenuRow = 6;
                if (colorMenuRow >= colorMenuRows) {
                    colorMenuTop = colorMenuRow - colorMenuRows + 1;
                }
            } else {
                // The cursor has just moved above the first visible row, so the list scrolls up
                // one.
                if (colorMenuTop == colorMenuRow + 1) {
                    colorMenuTop--;
                }
            }
        }

        // left and right cycle the player's color through 16 entries
        if (colorMenuRow > 0) {
            int color = competitors[colorMenuRow - 1].colorIndex;
            if (keyMatches(keys, 131092) && --color < 0) {
                color += 16;
            }
            if (keyMatches(keys, 131094) && ++color == 16) {
                color -= 16;
            }
            competitors[colorMenuRow - 1].colorIndex = color;
            // Written to options[5 + colorMenuRow] so initColorMenu restores it.
            options[6 + colorMenuRow - 1] = (byte) color;
        }
    }

    public static final void startCredits() {
        layoutText(0, labels[79], 225, 320 + (fontHeight(0) << 1), true);
        scrollIndex = 0;
        // An offset of -fontHeight(0) draws the first line at 320 + fontHeight(0), one row under the bottom edge.
        scrollOffsetY = -fontHeight(0) << 16;
        creditsEnded = false;
    }

    public static final void updateCredits() {
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, 240, 320);

        drawTrackBackground(currentTime, 0, false);

        graphics.setColor(0x7F7F7F);
        drawLines(0, 7, 320 - (scrollOffsetY >> 16), scrollIndex);

        drawSoftKeys(-1, 68);

        // scroll position is 16.16 fixed point
        scrollOffsetY += frameDelta * 1024;
        if (!creditsEnded) {
            // The first line is now fully above the top. Advancing the index and pulling the
            // offset back one row keeps the next line where it was drawn, so the text never jumps.
            if (scrollOffsetY >> 16 >= 320 + fontHeight(0)) {
                scrollIndex++;
                if (scrollIndex >= lineCount) {
                    creditsEnded = true;
                    creditsEndTime = currentTime;
                }

                scrollOffsetY -= fontHeight(0) << 16;
            }
        }

        // Scrolling continues after the last line, and the menu item fires 1000 ms later.
        if (creditsEnded) {
            if (currentTime - creditsEndTime >= 1000) {
                activateMenuItem(13, 1);
            }
        }
    }

    public static final void updateScreenState() {
        // screenState 13 runs prepareScoreList here and then also reaches the retry block at the end.
        if (screenState == 13 || screenState == 7 || screenState == 8
            || screenState == 9 || screenState == 10 || screenState == 11) {
            prepareScoreList();
        }

        if (screenState == 15) {
            int textId;
            if (difficulty >= 3) {
                textId = 93;
            } else {
                textId = 90 + difficulty;
            }
            setTextBox(0, labels[textId], 7, 52, 225, 319 - fontHeight(0) - 52, 7, 10, 8, true);
        }

        if (screenState == 1) {
            String eventName = labels[80 + currentEvent];
            String recordHolder = scoreTexts[0];
            String recordText;
            if (currentEvent == 1) {
                // Event 1 shows the negated value with the flag set.
                recordText = formatNumber(-scoreValues[0], true);
            } else {
                recordText = formatNumber(scoreValues[0], false);
            }

            int timestamp;
            // The first decode fills the date fields from the raw timestamp so the offset lookup
            // has a date. The second decode applies the offset before formatting.
            setDateFromSeconds(timestamp = scoreValues[30]);
            if (timeZoneOffset == -1) {
                // Era 1, a zero-based month, day of week 1 and milliseconds within the day.
                // getOffset returns milliseconds, stored as seconds and cached; -1 means not yet
                // computed.
                timeZoneOffset = TimeZone.getDefault().getOffset(1, year, month - 1, day, 1,
                    secondsOfDay * 1000) / 1000;
            }
            setDateFromSeconds(timestamp + timeZoneOffset);
            String recordDate = formatDate(labels[24]);

            String[] parts = {eventName, recordText, recordHolder, recordDate};
            setTextBox(0, replaceParams(labels[80], parts), 7, 52, 225, 319 - fontHeight(0) - 52, 7, 10, 8, true);
            playSoundEffect(1, 128, 1);
        }

        if (screenState == 2) {
            setTextBox(0, labels[50 + currentEvent - 1], 7, 52, 225, 319 - fontHeight(0) - 52, 7, 10, 8, true);
        }

        if (screenState == 3) {
            // options[2] is kept in fadeVolume so mode 5 or the ramp in updateCurrentEvent can
            // restore it once.
            fadeVolume = options[2];
            volumeRestored = false;
            stopAllSounds();

            int cheerSound = nextRandom() % 3;
            if (gameMode != 3) {
                playSoundEffect(6 + cheerSound, 128, 1);
            }

            String message;
            if (currentEvent == 1) {
                message = replaceParam(labels[87], competitors[currentCompetitor].playerName, 1);
            } else {
                // attemptCount is zero-based, so it is shown one-based.
                message = replaceParam(replaceParam(labels[86], competitors[currentCompetitor].playerName, 1), new StringBuffer().append(attemptCount + 1).toString(), 2);
            }

            drawBodyText(message);
        }

        if (screenState == 6) {
            drawBodyText(labels[71]);
        }

        if (screenState == 4) {
            volumeFadeStart = currentTime;
        }

        if (screenState == 5) {
            if (!volumeRestored) {
                setVolume((byte) fadeVolume);
                volumeRestored = true;
            }
            playSoundEffect(2, 128, 1);
        }

        if (screenState == 13 && !resumedFromSave) {
            // The third attempt ends the run, and the return skips restarting the screen.
            if (++attemptCount == 3) {
                setState(7);
                playSoundEffect(3, 128, 1);
                return;
            }
            sortSlots(1);
            startAttempt(currentEvent, false);
            currentCompetitor = 0;
        }
    }

    public static final void drawListScreen(int headerSprite, int titleLabel) {
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, 240, 320);

        drawHeader(headerSprite, labels[titleLabel], false);

        graphics.setColor(0x7F7F7F);
        drawLines(boxTextFont, boxTextX, boxTextY, boxTopLine);

        if (pageCount > 1) {
            boolean canScrollUp = false;
            if (scrollIndex > 0) {
                canScrollUp = true;
            }
            boolean canScrollDown = false;
            if (scrollIndex < maxTopLine) {
                canScrollDown = true;
            }
            drawScrollArrows(canScrollUp, canScrollDown);
        }

        graphics.setColor(screenState == 9 ? 0xBFBFBF : 0xFFA900);
        drawHLine(0, 319 - fontHeight(0) - 4, 240);
        graphics.setColor(0xFFFFFF);
        drawHLine(0, 319 - fontHeight(0) - 4 + 1, 240);
        graphics.setColor(0x7F7F7F);
        drawHLine(0, 319 - fontHeight(0) - 4 + 2, 240);

        graphics.setColor(0xBFBFBF);
        fillGradientRect(0, 319 - fontHeight(0) - 4 + 3, 240, 320 - (319 - fontHeight(0) - 4) - 3,
            0xBFBFBF, 0x7F7F7F, 8);
    }

    public static final void drawRecordScreen() {
        drawListScreen(11 + currentEvent, 45 + currentEvent);
    }

    public static final void drawHelpScreen() {
        drawListScreen(11 + currentEvent, 67);
    }

    public static final void drawUnlockScreen() {
        drawListScreen(11 + currentEvent, 88);
    }

    public static final void drawRoundResults() {
        drawScoreList();
    }

    public static final void drawAttemptMessage() {
        drawDialogBox();
    }

    public static final void drawCurrentCompetitorRow() {
        drawDivider(0, true);
        drawListRow(competitors[currentCompetitor].playerName, competitors[currentCompetitor].cpu ? 0xBFBFBF : 0x7F7F7F, 16 + competitors[currentCompetitor].colorIndex, queuedPoints[currentCompetitor], resultText, 2);
        // With a font height of 16 this is 2 + 24 * 2 + 3 = 53.
        drawDivider(2 + ((fontHeight(0) * 3 >> 1) * 2 + 3), false);
    }

    public static final void loadEvent(int event) {
        switch (event) {
            case 1:
                initSprint();
                return;
            case 2:
                loadHammer();
                return;
            case 3:
                loadTripleJump();
                break;
            case 4:
                loadJavelin();
                return;
            default:
                break;
        }
    }

    public static final void startAttempt(int event, boolean firstAttempt) {
        roundSeed = nextRandom();

        resultText = null;
        switch (event) {
            case 1:
                startSprint(firstAttempt);
                return;
            case 2:
                resetHammer(firstAttempt);
                return;
            case 3:
                resetJump(firstAttempt);
                break;
            case 4:
                resetJavelin(firstAttempt);
                return;
            default:
                break;
        }
    }

    public static final void unloadEvent(int event) {
        switch (event) {
            case 1:
                freeSprint();
                return;
            case 2:
                unloadHammer();
                return;
            case 3:
                unloadTripleJump();
                break;
            case 4:
                unloadJavelin();
                return;
            default:
                break;
        }
    }

    public static final void updateCurrentEvent(int event) {
        // fades the volume out over 1600 ms, then sets it back
        if (screenState == 4 && !volumeRestored) {
            if (currentTime - volumeFadeStart > 1600) {
                stopAllSounds();
                setVolume((byte) fadeVolume);
                volumeRestored = true;
            } else if (options[2] == 0) {
                volumeRestored = true;
            } else {
                int volume;
                // The level passed falls linearly from fadeVolume toward 0 over 1600 ms. For
                // fadeVolume 100, 400 ms in gives 75. After 1600 ms the stored level is set back in
                // full.
                if ((volume = fadeVolume - (currentTime - volumeFadeStart) * fadeVolume / 1600) < 0) {
                    volume = 0;
                    volumeRestored = true;
                }
                setVolume((byte) volume);
            }
        }

        switch (event) {
            case 1:
                updateSprint();
                return;
            case 2:
                updateHammer();
                return;
            case 3:
                updateTripleJump();
                break;
            case 4:
                updateJavelin();
                return;
            default:
                break;
        }
    }




    public static final void drawCurrentEvent(int event) {
        switch (event) {
            case 1:
                drawSprint();
                break;
            case 2:
                drawHammer();
                break;
            case 3:
                drawTripleJump();
                break;
            case 4:
                drawJavelin();
                break;
        }
        // drawDialogBox runs after any code, including unknown ones, whenever screenState is 6.
        if (screenState == 6) {
            drawDialogBox();
        }
    }

    public static final void handleEventKey(int keys) {
        // volumeRestored latches, so this block runs once.
        if (screenState == 4 && !volumeRestored) {
            stopAllSounds();
            setVolume((byte) fadeVolume);
            volumeRestored = true;
        }
        switch (currentEvent) {
            case 1:
                handleSprintKey(keys);
                break;
            case 2:
                onHammerKeyPress(keys);
                break;
            case 3:
                onTripleJumpKey(keys);
                break;
            case 4:
                onJavelinKeyPress(keys);
                break;
        }
    }

    public static final void handleSprintKey(int keys) {
        boolean left = keyMatches(keys, 131092);
        boolean right = keyMatches(keys, 131094);
        if (!left && !right) {
            return;
        }
        // A press before the start signal is a false start, which updateSprint handles in state 3.
        // labels[0] and labels[1] (string group 0) tell the first and the second one.
        if (eventPhase == 2) {
            aimAcceleration++;
            elapsedTime = 0;
            eventPhase = 3;
            playSoundEffect(24, 128, 1);
            vibrate(800);
            drawBodyText(labels[aimAcceleration == 1 ? 0 : 1]);
        } else if (eventPhase == 4) {
            registerHit(elapsedTime, left, right);
        }
    }

    public static final void advancePhase() {
        int nextState = 3;
        int nextCompetitor = currentCompetitor + 1;
        currentCompetitor = nextCompetitor;
        // Compares with ==, so currentCompetitor must stay below playerCount or it never wraps.
        if (nextCompetitor == playerCount) {
            if (currentEvent == 1) {
                currentCompetitor = 0;
                nextState = 7;
            } else if (playerCount == 6) {
                currentCompetitor = 0;
                nextState = 13;
            } else {
                cpuResultsPending = true;
                nextState = 14;
            }
        }
        // Only states 3 and 13 get a start screen; the flag is true on the first attempt.
        if (nextState == 3 || nextState == 13) {
            startAttempt(currentEvent, attemptCount == 0);
        }
        setState(nextState);
    }

    // ========== Sky ==========

    public static final void initGroundStops() {
        // Forces updateTrigCache to recompute on the next projection, whatever the camera values
        // are.
        cacheCameraX = Integer.MIN_VALUE;
        lastSmokeTime = playTime;
        groundStops = new int[38];
        camX = 0;
        camHeight = 3000;
        camZ = -2600;
        camAngle = 6400;
        for (int stop = 0; stop < 9; ++stop) {
            int depth = 6656 - (stop * 3 << 8) - (stop << 7);
            projectPoint(0, 0, depth);
            groundStops[stop << 2] = projY << 8;
            groundStops[(stop << 2) + 1] = blendColor(0xACACAC, 0xFFFFFF, (depth << 8) / 6656);
            projectPoint(0, 0, depth - 128);
            groundStops[(stop << 2) + 2] = projY << 8;
            groundStops[(stop << 2) + 3] = 0xFFFFFF;
        }
        groundStops[36] = 0x1400000;
        groundStops[37] = 0xACACAC;
    }

    // ========== Status levels ==========

    public static final void loadPodium() {
        initParticles();
        newBest = false;
        foulFlagRaised = false;
        loadSpriteSheet(9);
        colorStops = loadInts(0, 1696, 344, null);
        // projectedPointCount sets the length of the projectPoints loop, so it must equal the pair count
        // here.
        projectedPointCount = colorStopCount = colorStops.length / 2;
        profileDepths = new int[colorStopCount];
        for (int idx = 0; idx < colorStopCount; idx++) {
            // projectPoints overwrites the even slots of colorStops with screen y, so the
            // original values are copied out first and fed back in as its input.
            profileDepths[idx] = colorStops[2 * idx];
        }
        elapsedTime = 0;
        // rankedSlots[0], [1] and [2] index competitors for places 1, 2 and 3. drawPodiumScreen labels them
        // "1", "2" and "3", and drawPodiumBlocks gives their columns heights 27, 18 and 9.
        distance = rankedSlots[0];
        alphaLevel = rankedSlots[1];
        fadeLevel = rankedSlots[2];
    }

    /**
     * After this, drawPodiumScene and drawPodiumScreen would dereference null arrays, so neither
     * may run until loadPodium is called again.
     */
    public static final void unloadPodium() {
        unloadSprites(9);
        colorStops = null;
        profileDepths = null;
        releaseParticles();
    }

    /**
     * Times are in milliseconds since loadPodium. Every call first resets camera and marker values
     * to defaults, so each phase below only sets what differs.
     */
    public static final void updatePodiumTimeline() {
        elapsedTime += cappedFrameDelta;
        camX = 0;
        camHeight = 2304;
        camZ = 2304;
        camAngle = 3328;
        aimAcceleration = 0;
        athleteHeight = 0;
        phaseTime = 0;
        aimSpeed = 0;
        velocity = 0;
        angle = 0;
        cooldown = 1;
        acceleration = 1;
        athleteSpeed = 1;
        figureSprite = 204;
        finalValue = 204;
        clock = 204;
        smoothedSpeed = -1;

        if (elapsedTime < 1000) {
            camX = 0;
            camHeight = 1536;
            camZ = 2304;
            camAngle = 3328;
            smoothedSpeed = 36;
            return;
        }
        if (elapsedTime < 3000) {
            // phaseProgress runs 0..1023 over the 2000 ms and sweepAngle sweeps 90..270 degrees, easing rise from 0 to
            // 1024. At 2000 ms: phaseProgress 512, sweepAngle 180, rise 512, camHeight 1920, smoothedSpeed 0.
            int phaseProgress = (elapsedTime - 1000 << 10) / 2000;
            int sweepAngle = ((phaseProgress * 180) >> 10) + 90;
            // Shift binds looser than minus, so this is (16384 - sin) >> 5: 0 at sin 1.0 and 1024
            // at sin -1.0.
            int rise = 32768 - (sinTable[sweepAngle % 360] + 16384) >> 5;
            camX = 0;
            camHeight = 1536 + (rise * 768 >> 10);
            camZ = 2304;
            camAngle = 3328;
            // Tilt ends near -36; drawPodiumScene stops drawing the tilted row once it is
            // negative.
            smoothedSpeed = 36 - (rise * 36 >> 9);
            return;
        }
        if (elapsedTime < 5000) {
            // Spawns once per load, since loadPodium clears foulFlagRaised. The x formula matches
            // the debris sprites in drawPodiumScene.
            if (!foulFlagRaised) {
                projectPoint(0, 0, 6864);
                int podiumX = screenX;
                int columnSpacing = 50;
                int halfColumnWidth = 25;
                int sideX = podiumX - columnSpacing - halfColumnWidth >> 1;
                spawnFountain(sideX, screenY - 28, 0, 0);
                spawnFountain(240 - sideX, screenY - 28, 0, 0);
                foulFlagRaised = true;
            }
            return;
        }

        if (elapsedTime < 8000) {
            int thirdPlaceTime;
            if ((thirdPlaceTime = elapsedTime - 5000) >= 200) {
                if (thirdPlaceTime < 1200) {
                    // p runs 0..999 across the window 200..1199 ms into the phase, the range
                    // easeQuadratic expects.
                    int p = (thirdPlaceTime - 200) * 1000 / 1000;
                    aimSpeed = easeQuadratic(p, 0, 42, 2);
                    // 205 is the hop frame; the 204 default returns on the next phase.
                    figureSprite = 205;
                    if (thirdPlaceTime > 700) {
                        // A layer flag of 0 moves this marker from the pass behind drawPodiumBlocks to
                        // the pass in front, 700 ms into the hop.
                        cooldown = 0;
                    }
                } else {
                    aimSpeed = 2;
                    cooldown = 0;
                }
            }
            return;
        }
        if (elapsedTime < 11000) {
            aimSpeed = 2;
            cooldown = 0;
            int secondPlaceTime;
            if ((secondPlaceTime = elapsedTime - 8000) >= 200) {
                if (secondPlaceTime < 1200) {
                    int p = (secondPlaceTime - 200) * 1000 / 1000;
                    velocity = easeQuadratic(p, 0, 51, 11);
                    finalValue = 205;
                    if (secondPlaceTime > 700) {
                        acceleration = 0;
                    }
                } else {
                    velocity = 11;
                    acceleration = 0;
                }
            }
            return;
        }
        if (elapsedTime < 14000) {
            aimSpeed = 2;
            cooldown = 0;
            velocity = 11;
            acceleration = 0;
            int firstPlaceTime;
            if ((firstPlaceTime = elapsedTime - 11000) >= 200) {
                if (firstPlaceTime < 1200) {
                    int p = (firstPlaceTime - 200) * 1000 / 1000;
                    angle = easeQuadratic(p, 0, 60, 20);
                    clock = 205;
                    if (firstPlaceTime > 700) {
                        athleteSpeed = 0;
                    }
                } else {
                    angle = 20;
                    athleteSpeed = 0;
                }
            }
            return;
        }

        aimSpeed = 2;
        cooldown = 0;
        velocity = 11;
        acceleration = 0;
        angle = 20;
        athleteSpeed = 0;
        if (elapsedTime < 17000) {
            // Within each second the three flashes are staggered: 0-299, 250-549 and 500-799 ms.
            int cycleTime = (elapsedTime - 14000) % 1000;
            if (cycleTime < 300) {
                finalValue = 205;
            }
            if (cycleTime >= 250 && cycleTime < 550) {
                clock = 205;
            }
            if (cycleTime >= 500 && cycleTime < 800) {
                figureSprite = 205;
            }
        } else if (elapsedTime >= 17400) {
            // newBest serves as a once-only latch for spawnConfetti; loadPodium clears it.
            if (!newBest) {
                spawnConfetti();
                newBest = true;
            }
            // The periods 1700 and 1930 ms differ, so the two pulses drift against each other.
            if ((elapsedTime - 17400 + 333) % 1700 > 1200) {
                finalValue = 205;
            }
            if ((elapsedTime - 17400) % 1930 > 930) {
                clock = 205;
                int pulseTime = (elapsedTime - 17400) % 1930 - 930;
                // pulseTime runs 0..999, and with end = 0 the curve starts and ends at the rest height 20.
                angle = 20 + easeQuadratic(pulseTime, 0, 40, 0);
            }
            if (elapsedTime > 32000) {
                setState(11);
            }
        }
    }

    public static final void drawPodiumScreen() {
        // Order matters. updatePodiumTimeline sets the camera, and projectPoint here sets activeIndex
        // and baseY, which the markers and labels in drawPodiumScene read.
        updatePodiumTimeline();
        projectPoint(0, 0, 6400);
        activeIndex = projX >> 8;
        baseY = projY >> 8;
        drawPodiumScene();
        updateParticles();

        // For the first 5000 ms the scene is drawn with no banner.
        if (elapsedTime < 1000) {
            return;
        }
        if (elapsedTime < 3000) {
            return;
        }
        if (elapsedTime < 5000) {
            return;
        }

        if (elapsedTime < 8000) {
            int bannerTime;
            // Each banner shows for the first 2600 ms of its 3000 ms phase.
            if ((bannerTime = elapsedTime - 5000) < 2600) {
                String[] placeAndName = {"3", competitors[fadeLevel].playerName};
                String rowTitle = replaceParams(labels[56], placeAndName);
                drawListRow(rowTitle, 0x7F7F7F, 16 + competitors[fadeLevel].colorIndex, competitors[fadeLevel].points, null, 0);
                // A font height h gives ((3h >> 1) * 2) + 3, e.g. 10 gives 33 and 11 gives 35.
                drawDivider((fontHeight(0) * 3 >> 1) * 2 + 3, false);
            }
            return;
        }

        if (elapsedTime < 11000) {
            int bannerTime;
            if ((bannerTime = elapsedTime - 8000) < 2600) {
                String[] placeAndName = {"2", competitors[alphaLevel].playerName};
                String rowTitle = replaceParams(labels[56], placeAndName);
                drawListRow(rowTitle, 0x7F7F7F, 16 + competitors[alphaLevel].colorIndex, competitors[alphaLevel].points, null, 0);
                drawDivider((fontHeight(0) * 3 >> 1) * 2 + 3, false);
            }
            return;
        }

        if (elapsedTime < 14000) {
            int bannerTime;
            if ((bannerTime = elapsedTime - 11000) < 2600) {
                String[] placeAndName = {"1", competitors[distance].playerName};
                String rowTitle = replaceParams(labels[56], placeAndName);
                drawListRow(rowTitle, 0x7F7F7F, 16 + competitors[distance].colorIndex, competitors[distance].points, null, 0);
                drawDivider((fontHeight(0) * 3 >> 1) * 2 + 3, false);
            }
        }
    }

    public static final void drawPodiumScene() {

        // Must run first, because colorStops[0] >> 16 below is the freshly projected y of the
        // first point.
        projectPoints(profileDepths, colorStops);

        fillGradientRect(0, (colorStops[0] >> 16) - 320, 240, 320, 0, 0x371E60, 20);

        drawBackdrop();

        projectPoint(0, 0, 23552);
        if ((colorStops[0] >> 16) > 0) {
            int scroll = projX >> 8;
            int groundY = (colorStops[0] >> 16) + 1;
            int floors = difficulty + 1;
            drawBuildings(scroll, groundY, floors, true);
        }

        for (int drifter = 0; drifter < 4; drifter++) {
            int driftRate = (drifter << 2) + 40;
            // Each of the four sprites drifts at its own rate (driftRate from 40 to 52). spriteX moves left
            // and jumps back to 300 every 360 px.
            int drift = (driftRate * currentTime) >> 12;
            int phase = noise(100 + drifter);
            int travelled = phase + drift;
            int spriteX = 300 - travelled % 360;
            projectPoint(0, 0, 22528);
            // The frame alternates between 178 and 179 every 256 ms, offset per sprite by drifter * 69
            // ms.
            int frameParity = ((drifter * 69 + currentTime) >> 8);
            frameParity = frameParity & 1;
            boolean evenStep = frameParity == 0;
            int frameShift = 0;
            if (evenStep) {
                frameShift = 1;
            }
            drawSpriteWithAnchor(179 - frameShift, spriteX, projY >> 8, Graphics.BOTTOM | Graphics.HCENTER, 0);
        }

        projectPoint(0, 0, 17920);

        // From here on projY holds whole pixels, not 8.8, until the next projectPoint.
        projY >>= 8;
        for (int offset = 35; offset < 120; offset += 10) {
            int leftJitter = noise(-offset);
            // Nine sprites each side, at 120 ± 35..115 px, with noise % 3 jitter.
            int leftX = 120 - offset - leftJitter % 3;
            drawSpriteWithAnchor(183, leftX, projY, Graphics.BOTTOM | Graphics.RIGHT, 0);
            int rightJitter = noise(offset);
            int rightX = 120 + offset + rightJitter % 3;
            drawSpriteWithAnchor(183, rightX, projY, Graphics.BOTTOM | Graphics.LEFT, 0);
        }

        projectPoint(0, 0, 6864);
        // Same x as the debris spawned in updatePodiumTimeline: three sprites 7 px apart on each side,
        // mirrored about x 120.
        int leftColumnX = screenX - 50 - 25;
        int sideX = leftColumnX >> 1;
        int leftStep = -1;
        while (leftStep < 2) {
            int debrisX = sideX - leftStep * 7;
            drawSpriteWithAnchor(206, debrisX, screenY, Graphics.BOTTOM | Graphics.HCENTER, 0);
            leftStep++;
        }
        int rightStep = -1;
        int x = 240 - sideX;
        while (rightStep < 2) {
            int debrisX = x + rightStep * 7;
            drawSpriteWithAnchor(206, debrisX, screenY, Graphics.BOTTOM | Graphics.HCENTER, 0);
            rightStep++;
        }

        drawPodiumAthletes(1);
        drawPodiumBlocks();
        drawPodiumAthletes(0);

        projectPoint(0, 0, 5248);
        int y = projY >> 8;
        // x -26 and 266 lie beyond both edges of the 240-wide screen.
        int bannerX = -26;
        drawBanner(bannerX, y, false);

        y = projY >> 8;
        bannerX = 266;
        drawBanner(bannerX, y, false);

        if (smoothedSpeed >= 0) {

            // x is -23, 48, 119 and 190: four sprites 71 px apart, at y 320 - smoothedSpeed.
            for (int stripX = -23; stripX < 240; stripX += 71) {
                drawSpriteWithAnchor(182, stripX, 320 - smoothedSpeed, Graphics.TOP | Graphics.LEFT, 0);
            }
            return;
        }
    }

    /**
     * The argument selects the pass. drawPodiumScene passes 1 before drawPodiumBlocks and 0 after, and
     * each marker is drawn in the pass equal to its flag (acceleration, athleteSpeed, cooldown).
     * Pass 0 also draws sprite 210 above the column.
     */
    public static final void drawPodiumAthletes(int pass) {

        if (acceleration == pass) {
            if (pass == 0) {
                drawSpriteWithAnchor(210, activeIndex - 50, baseY - 6 - 18 - 6, Graphics.VCENTER | Graphics.HCENTER, 0);
            }
            int secondColumnX = activeIndex - 50;
            int shiftX = athleteHeight;
            int x = secondColumnX + shiftX;
            int secondStandY = baseY - 6 - 9;
            int hopHeight = velocity;
            int y = secondStandY - hopHeight;
            drawSpriteWithAnchor(finalValue, x, y, Graphics.BOTTOM | Graphics.HCENTER, 0);
        }
        if (athleteSpeed == pass) {
            if (pass == 0) {
                drawSpriteWithAnchor(210, activeIndex, baseY - 6 - 27 - 6, Graphics.VCENTER | Graphics.HCENTER, 0);
            }
            int columnX = activeIndex;
            int shiftX = phaseTime;
            int firstX = columnX + shiftX;
            int firstStandY = baseY - 6 - 9;
            int hopHeight = angle;
            int firstY = firstStandY - hopHeight;
            drawSpriteWithAnchor(clock, firstX, firstY, Graphics.BOTTOM | Graphics.HCENTER, 0);
        }
        if (cooldown == pass) {
            if (pass == 0) {
                drawSpriteWithAnchor(210, activeIndex + 50, baseY - 6 - 9 - 6, Graphics.VCENTER | Graphics.HCENTER, 0);
            }
            int columnX = activeIndex + 50;
            int shiftX = aimAcceleration;
            int x = columnX + shiftX;
            int thirdStandY = baseY - 6 - 9;
            int hopHeight = aimSpeed;
            int y = thirdStandY - hopHeight;
            drawSpriteWithAnchor(figureSprite, x, y, Graphics.BOTTOM | Graphics.HCENTER, 0);
        }
    }

    public static final void drawPodiumBlocks() {
        // Columns are built bottom-up: 207 at the base, one 208 per 9 px step, and a 209 cap 12 px
        // above the last step. Heights are 18 on the left, 27 in the centre and 9 on the right.
        drawSpriteWithAnchor(207, activeIndex - 50 - 25, baseY - 6, Graphics.TOP | Graphics.LEFT, 0);
        drawSpriteWithAnchor(208, activeIndex - 50 - 25, baseY - 6 - 9, Graphics.TOP | Graphics.LEFT, 0);
        drawSpriteWithAnchor(208, activeIndex - 50 - 25, baseY - 6 - 18, Graphics.TOP | Graphics.LEFT, 0);
        drawSpriteWithAnchor(209, activeIndex - 50 - 25, baseY - 6 - 18 - 12, Graphics.TOP | Graphics.LEFT, 0);
        drawSpriteWithAnchor(16 + competitors[alphaLevel].colorIndex, activeIndex - 50, baseY - 6 - 18 + 1, Graphics.TOP | Graphics.HCENTER, 0);

        drawSpriteWithAnchor(207, activeIndex - 25, baseY - 6, Graphics.TOP | Graphics.LEFT, 0);
        drawSpriteWithAnchor(208, activeIndex - 25, baseY - 6 - 9, Graphics.TOP | Graphics.LEFT, 0);
        drawSpriteWithAnchor(208, activeIndex - 25, baseY - 6 - 18, Graphics.TOP | Graphics.LEFT, 0);
        drawSpriteWithAnchor(208, activeIndex - 25, baseY - 6 - 27, Graphics.TOP | Graphics.LEFT, 0);
        drawSpriteWithAnchor(209, activeIndex - 25, baseY - 6 - 27 - 12, Graphics.TOP | Graphics.LEFT, 0);
        drawSpriteWithAnchor(16 + competitors[distance].colorIndex, activeIndex, baseY - 6 - 27 + 1, Graphics.TOP | Graphics.HCENTER, 0);

        drawSpriteWithAnchor(207, activeIndex - 25 + 50, baseY - 6, Graphics.TOP | Graphics.LEFT, 0);
        drawSpriteWithAnchor(208, activeIndex - 25 + 50, baseY - 6 - 9, Graphics.TOP | Graphics.LEFT, 0);
        drawSpriteWithAnchor(209, activeIndex - 25 + 50, baseY - 6 - 9 - 12, Graphics.TOP | Graphics.LEFT, 0);
        drawSpriteWithAnchor(16 + competitors[fadeLevel].colorIndex, activeIndex + 50, baseY - 6 - 9 + 1, Graphics.TOP | Graphics.HCENTER, 0);
    }

    /**
     * Returns 0 at time = 0 and exactly end at time = 1000, because the square-root terms cancel there; peak
     * shapes the curve in between. time is expected in 0..999.
     */
    public static final int easeQuadratic(int time, int unused, int peak, int end) {
        int radicand = peak * peak - peak * end;
        int sqrt = fixedSqrt(radicand << 8);
        int squareCoef = (end - 2 * peak << 8) - 2 * sqrt;
        int linearTerm = 2 * ((peak << 8) + sqrt) * time;
        int numerator = squareCoef * (time * time / 1000) + linearTerm;
        int result = numerator / 1000;
        return result >> 8;
    }

    // ========== Perspective projection ==========

    public static final void projectPoints(int zValues[], int out[]) {
        updateTrigCache();
        int i = 0;
        int camY16 = camHeight << 4;
        int camZ16 = camZ << 4;
        int relY = -camHeight;
        // Runs over projectedPointCount entries, not zValues.length, so zValues needs at least projectedPointCount
        // entries and out twice that.
        for (; i < projectedPointCount; i++) {
            int zRel = zValues[i] - camZ;
            int rotatedY = (relY * cosCache + zRel * sinCache >> 8) + camY16;
            int rotatedZ = (-relY * sinCache + zRel * cosCache >> 8) + camZ16;
            // Points at or behind the camera are parked at y 640 (0x2800000 is 640 << 16) instead
            // of being divided.
            if (rotatedZ - camZ16 >> 6 > 0) {
                int scaledY = (rotatedY - camY16 << 10) / (rotatedZ - camZ16 >> 6);
                // 10485760 is 160 << 16, so results are y in 16.16, read back with >> 16 in
                // drawPodiumScene. Only even slots are written; odd slots keep what loadInts
                // returned.
                out[i << 1] = 10485760 - scaledY * 320;
            } else {
                out[i << 1] = 0x2800000;
            }
        }
    }

    public static final void projectPoint(int pointX, int pointY, int pointZ) {
        updateTrigCache();
        int camX16 = camX << 4;
        int camY16 = camHeight << 4;
        int camZ16 = camZ << 4;
        int relY = pointY - camHeight;
        int relZ = pointZ - camZ;
        int pointX16 = pointX << 4;
        int rotatedY = (relY * cosCache + relZ * sinCache >> 8) + camY16;
        int rotatedZ = (-relY * sinCache + relZ * cosCache >> 8) + camZ16;
        int depth = rotatedZ - camZ16;
        if (depth > 0) {
            // projX is the horizontal screen position and projY the vertical one, both in 8.8:
            // 30720 is 120, the middle of 240, and 40960 is 160.
            projX = 30720 + (pointX16 - camX16 << 8) / depth * 320;
            projY = 40960 - (rotatedY - camY16 << 8) / depth * 320;
        } else {
            // At or behind the camera both coordinates go to 480 and 640 px, off screen.
            projX = 122880;
            projY = 163840;
        }
        screenX = projX >> 8;
        screenY = projY >> 8;
    }

    public static final void updateTrigCache() {
        if (cacheCameraX != camX || cacheCameraHeight != camHeight || cacheCameraZ != camZ || cacheCameraAngle != camAngle) {
            // camAngle is degrees in 8.8 fixed point, e.g. 6400 is 25.0 and 3328 is 13.0. The +360
            // keeps the index in range only for angles down to -360 degrees.
            int deg = ((camAngle >> 8) + 360) % 360;
            int frac = camAngle & 0xFF;
            // interpolate between neighbouring table entries by the fractional degree
            cosCache = sinTable[(deg + 90) % 360] * (256 - frac) + sinTable[(deg + 91) % 360] * frac >> 10;
            sinCache = sinTable[deg] * (256 - frac) + sinTable[(deg + 1) % 360] * frac >> 10;
            cacheCameraX = camX;
            cacheCameraHeight = camHeight;
            cacheCameraZ = camZ;
            cacheCameraAngle = camAngle;
        }
    }

    public static final int perspectiveScale(int x, int pointZ) {
        int depth = camHeight * sinCache + (pointZ - camZ) * cosCache >> 8;
        if (depth > 0) {
            int scaledX = (x - camX << 12) / depth;
            return 30720 + scaledX * 320 >> 8;
        }
        return 480;
    }

    // ========== Tile striping ==========

    public static final void drawRotatedSprite(int sprite, int centerX, int centerY, int angle, int wave) {
        int imageWidth = getImageWidth(sprite);
        short cosine = sinTable[(angle + 90) % 360];
        int sine = -sinTable[(angle + 180) % 360];
        int spanWidth = imageWidth * (cosine < 0 ? -cosine : (int) cosine) >> 14;
        // spanWidth = imageWidth * |cos angle| >> 14. For example imageWidth 64 and angle 60 give cosine 8192, spanWidth 32, and a span from
        // centerX-16 to centerX+15. Spans narrower than 2 px return.
        int firstColumn = centerX + (1 - spanWidth >> 1);
        int lastColumn = centerX + (spanWidth - 1 >> 1);
        if (firstColumn >= lastColumn) {
            return;
        }

        // cosine is zero only when the width spanWidth is zero, and that case has already returned, so these
        // divisions cannot divide by zero.
        int rowStep = (sine << 14) / cosine;
        int sourceStep = 268435456 / cosine;

        int runRowY;
        // Both steps are 18.14 fixed point. rowStep is the y change per screen column (tan of
        // angle), and sourceStep is the source column step (1/cos). The 8192 terms round to the nearest
        // pixel, and imageWidth << 13 starts sampling from the image middle.
        int rowY = runRowY = (firstColumn - centerX) * rowStep + 8192 + (centerY << 14);
        int runSourceX;
        int sourceX = runSourceX = (firstColumn - centerX) * sourceStep + 8192 + (imageWidth << 13);

        int runStart = firstColumn;
        int column = firstColumn;
        // draw one column run each time the projected row changes
        while (true) {
            rowY += rowStep;
            column++;
            sourceX += sourceStep;
            if (rowY >> 14 == runRowY >> 14 && sourceStep >= 0 && column <= lastColumn) {
                continue;
            }
            int waveShift = 0;
            if (wave != 0) {
                int window = lastColumn - column - (lastColumn >> 1);
                if (window < 0) {
                    window = 0;
                }
                int waveIndex = noise(playTime) + (column << 2);
                int waveSine = sinTable[waveIndex % 360];
                int waveOffset = window * waveSine >> 11;
                // A nonzero wave adds a per-column wave offset scaled by wave; 0 draws the strip flat.
                waveShift = waveOffset * wave >> 16;
            }
            drawSpriteAt(sprite, runStart, (runRowY >> 14) - waveShift, Graphics.TOP | Graphics.LEFT, column - runStart, getImageHeight(sprite), runSourceX >> 14, 0);
            if (column > lastColumn) {
                return;
            }
            runRowY = rowY;
            runStart = column;
            runSourceX = sourceX;
        }
    }

    public static final int sinScaled(int from, int to, int elapsed, int total) {
        // Maps elapsed 0..total onto 0..90 degrees and back to 0..total along a sine. Total 2300
        // and elapsed 1150 give 45 degrees and 1626. total must be nonzero.
        int angle = elapsed * 90 / total;
        return lerp(from, to, sinTable[angle % 360] * total >> 14, total);
    }

    public static final void resetRoundScore(int value, boolean flag) {
        // boardStartScore carries the previous displayScore when positive; otherwise it starts 1000
        // below the new value.
        if (displayScore > 0) {
            boardStartScore = displayScore;
        } else {
            boardStartScore = value - 1000;
        }
        // For example, 5234 gives 52. drawSpinningHammer and updateResultSequence derive their timings from
        // this.
        resultMetres = value / 100;
        currentScore = value;
        displayScore = value;
        resultPhase = 0;
        resultElapsed = 0;
        boardScore = 0;
        animationDone = false;
        throwLanded = false;
        // -1 makes drawSpinningHammer clamp its pointer to 0.
        bonusStars = -1;
        newBest = false;
        bonusReady = false;
    }

    public static final void startRoundScore(int value) {
        resetRoundScore(value, false);
        // Starting at 1 skips the waiting phase of updateResultSequence.
        resultPhase = 1;
        clearParticles();
    }

    public static final int flightDuration(int base) {
        if (currentEvent == 4) {
            // The multiplier is (10 - ((velocity - 92160) >> 8)) >> 1. 92160 is 360 << 8, so
            // velocity 92160 gives 5. Other stages use 30.
            int factor = velocity;
            factor -= 92160;
            factor >>= 8;
            factor = 10 - factor;
            factor >>= 1;
            return base * factor;
        }
        else {
            return base * 30;
        }
    }

    public static final void drawGroundShadow(int cx, int cy) {
        int fullShade = 256;
        // Works out to 16 + cy * 256 / 320, clamped to 256, e.g. cy 100 gives 96. cy only picks
        // the shade; the 18 x 9 ellipse always sits at y 240.
        int shade = fullShade - (240 - (cy * fullShade / 320));
        if (shade < 0) {
            shade = 0;
        }
        if (shade > fullShade) {
            shade = fullShade;
        }
        int nearColor = 0x87D500;
        int farColor = 0x69A900;
        graphics.setColor(blendColor(nearColor, farColor, shade));
        graphics.fillArc(cx - 9, 240, 18, 9, 0, 360);
    }

    public static final void drawSpinningHammer() {
        graphics.setColor(0);
        int jitterX = noise(currentTime >> 6) % 200;
        jitterX -= 50;
        int jitterY = noise((currentTime + 1000 >> 6) + 1000) % 200;
        jitterY -= 50;
        // A per-round delay of noise(roundSeed) % 1000 ms comes first, then a 2300 ms ease.
        int easeTime = resultElapsed - noise(roundSeed) % 1000;
        int easeDuration = 2300;
        if (easeTime < 0) {
            easeTime = 0;
        }
        if (easeTime > easeDuration) {
            easeTime = easeDuration;
        }
        int pointerAngle = bonusStars;
        if (pointerAngle < 0) {
            pointerAngle = 0;
        }
        pointerAngle *= 6144;
        int swing = sinScaled(0, pointerAngle, easeTime, easeDuration);
        // centerShift moves the hammer centre diagonally: x 120 + centerShift, y 160 - centerShift.
        int centerShift = swing >> 8;
        int centerY = 160 - centerShift;
        int centerX = 120 + centerShift;
        int sweepDuration = flightDuration(resultMetres);
        // flightDuration(resultMetres) is a divisor and must be nonzero. The angle runs from 135 degrees at
        // resultElapsed 0 to 225 at resultElapsed = sweepDuration, then becomes 8.8 after the shift.
        int pointer = resultElapsed * 90 / sweepDuration;
        pointer += 45;
        int branchAngle = (pointer + 90) % 360;
        branchAngle <<= 8;
        drawHammerWire(0, centerX, centerY, branchAngle, jitterX, jitterY, false);
        drawSpriteWithAnchor(72, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER, 0);
    }

    public static final void drawFlyingHammer(int ballX, int ballY) {
        graphics.setColor(0);
        drawGroundShadow(ballX, ballY);
        if (throwLanded) {
            int flightTime;
            flightTime = (screenState == 14) ? 1500 : 3000;
            flightTime = flightTime + 500;
            // flightTime is ms since launch. throwLanded is set only once resultElapsed reaches scrollLength + 500
            // (event 2) or scrollLength + 750 (event 4), so flightTime starts at 0 or 250.
            flightTime = resultElapsed - flightTime;
            // Continues from the spin's 225 degrees at 135 degrees per second; flightTime 1000 gives 360,
            // which wraps to 0.
            int finalAngle = 225 + flightTime * 135 / 1000;
            int rotation = finalAngle % 360 << 8;
            int jitterX;
            jitterX = noise(currentTime >> 6) % 4000;
            int jitterCenter = 2000;
            jitterX = jitterX - jitterCenter;
            int fadeDuration = 1000;
            // lerp towards 0 over 1000 ms fades the jitter out after launch.
            jitterX = lerp(jitterX, 0, flightTime, fadeDuration);
            int jitterY = currentTime + fadeDuration >> 7;
            jitterY += fadeDuration;
            jitterY = noise(jitterY);
            jitterY = jitterY % 4000;
            jitterY -= jitterCenter;
            jitterY = lerp(jitterY, 0, flightTime, fadeDuration);
            drawHammerWire(0, ballX, ballY, rotation, jitterX, jitterY, false);
        }
        else {
            int jitterX = currentTime >> 5;
            jitterX = noise(jitterX);
            int jitterRange = 400;
            jitterX = jitterX % jitterRange;
            int halfRange = 200;
            jitterX = jitterX - halfRange;
            int jitterY = currentTime + 1000 >> 6;
            jitterY += 1000;
            jitterY = noise(jitterY);
            jitterY = jitterY % jitterRange;
            jitterY = jitterY - halfRange;
            // 57600 is 225 << 8, the angle at which the spin finishes.
            drawHammerWire(0, ballX, ballY, 57600, jitterX, jitterY, false);
        }
        drawSpriteWithAnchor(72, ballX, ballY, Graphics.VCENTER | Graphics.HCENTER, 0);
    }

    /**
     * resultPhase 0 waits flightDuration(resultMetres) ms. Phase 1 runs the launch window of 6000 ms (3000
     * when screenState is 14), and 2 stops further updates here.
     */
    public static final void updateResultSequence() {
        resultElapsed += cappedFrameDelta;
        if (resultPhase == 0) {
            if (resultElapsed > noise(roundSeed) % 1000 && resultMetres > 50) {
                bonusReady = true;
            }
            if (resultElapsed > flightDuration(resultMetres)) {
                resultPhase = 1;
                resultElapsed = 0;
            }
            return;
        }
        if (resultPhase == 1) {
            int phaseOneEnd = 6000;
            phaseOneEnd = (screenState == 14) ? 3000 : phaseOneEnd;
            if (resultElapsed > phaseOneEnd) {
                resultPhase = 2;
                // Mode 3 never records a best score. A new best restarts resultElapsed at 0.
                if (currentScore > bestScore && gameMode != 3) {
                    bestScore = currentScore;
                    drawBodyText(labels[89]);
                    playSoundEffect(5, 160, 1);
                    newBest = true;
                    resultElapsed = 0;
                }
            }
            switch (currentEvent) {
                case 2: {
                    int scrollLength = (screenState == 14) ? 1500 : 3000;
                    if (resultElapsed - scrollLength < 500) {
                        landingFrames = 0;
                        break;
                    }
                    // landingFrames counts frames past the threshold, so sparks and sound fire only on
                    // the first one.
                    int framesPast = landingFrames + 1;
                    landingFrames = framesPast;
                    if (framesPast == 1) {
                        spawnParticleBurst(120, 240, 256, 4);
                        playSoundEffect(22, 64, 1);
                        vibrate(300);
                    }
                    throwLanded = true;
                    break;
                }
                case 4: {
                    int scrollLength = 3000;
                    scrollLength = (screenState == 14) ? 1500 : scrollLength;
                    int afterScroll = scrollLength + 500;
                    afterScroll = resultElapsed - afterScroll;
                    // Works out to resultElapsed >= scrollLength + 750: 3750 ms, or 2250 when screenState is 14.
                    afterScroll = afterScroll + 250;
                    if (afterScroll < 500) {
                        landingFrames = 0;
                        break;
                    }
                    int framesPast = landingFrames + 1;
                    landingFrames = framesPast;
                    if (framesPast == 1) {
                        spawnParticleBurst(180, 240, 128, 2);
                        playSoundEffect(22, 64, 1);
                        vibrate(100);
                        throwLanded = true;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Draws the result sequence: the score board animating towards the result,
     * the flight or swing of the current event and the bonus overlays.
     */
    public static final void drawResultSequence() {
        // Multiplication binds tighter than the shift, so this is (207 * sin) >> 15. Java's %
        // keeps the sign of its left operand, so the index stays in the table only while
        // acceleration >> 8 is at least -90. onResultKeyPress repeats this formula, and the two must
        // stay equal.
        int swingX = 207 * sinTable[((acceleration >> 8) + 90) % 360] >> 15;
        int swingY = 207 * -sinTable[((acceleration >> 8) + 180) % 360] >> 15;
        switch (resultPhase) {
            case 0:
                switch (currentEvent) {
                    case 2:
                        drawSkyBackground(resultElapsed / 3,
                                sinTable[(resultElapsed * 90 / flightDuration(resultMetres) + 45) % 360] * 320 >> 6,
                                resultElapsed * 90 / flightDuration(resultMetres) + 45);
                        drawSpinningHammer();
                        drawResultBanner();
                        break;
                    case 4:
                        {
                            // flightAngle moves linearly from velocity to 184320 - velocity, its
                            // mirror about 92160 (360 << 8), as resultElapsed reaches
                            // flightDuration(resultMetres). For example, velocity 69120 ends at 115200.
                            // flightDuration(resultMetres) must not be 0, or the division throws
                            // ArithmeticException.
                            int flightAngle = velocity + resultElapsed * (92160 + (92160 - velocity) - velocity) / flightDuration(resultMetres);
                            // The shift binds looser than the minus, so this is (velocity - 69120)
                            // >> 2.
                            drawSkyBackground(resultElapsed * 3 * (velocity - 69120 >> 2) >> 14,
                                    -((sinTable[(flightAngle >> 8) - 90] - sinTable[(velocity >> 8) - 90]) * 320) >> 5,
                                    (flightAngle >> 8) + 90);
                            if (resultElapsed < flightDuration(resultMetres)) {
                                drawJavelinInFlight(flightAngle >> 8);
                            }
                            drawResultBanner();
                            break;
                        }
                    default:
                        break;
                }
                // Here the bar rises only to currentScore - 2000; phase 1 continues it from there.
                drawResultBar(lerp(0, currentScore - 2000, resultElapsed, flightDuration(resultMetres)), 0, true);
                break;
            case 1:
                {
                    int clamp = resultElapsed;
                    // Phase 1 lasts 1500 ms in mode 14 and 3000 ms otherwise. resultElapsed is capped
                    // at that length for the board scroll.
                    if (clamp > (screenState == 14 ? 1500 : 3000))
                        clamp = (screenState == 14 ? 1500 : 3000);
                    boardScore = sinScaled(boardStartScore, currentScore, clamp, (screenState == 14 ? 1500 : 3000));
                    // Milliseconds past that length, or 0 before it.
                    int afterTime = resultElapsed - (screenState == 14 ? 1500 : 3000);
                    if (afterTime < 0)
                        afterTime = 0;
                    if (currentEvent == 4)
                        boardScore -= (60 - (swingX >> 3)) * 500 / 360;
                    drawScoreBoard(boardScore);
                    switch (currentEvent) {
                        case 2:
                            {
                                int flyX;
                                int flyY;
                                // In the event 2 flight the object first falls for 500 ms from y
                                // -400 to the ground line at 240 while x goes from -18 to 120. For
                                // the next 1000 ms it crosses to x 258 on a sine arc whose index
                                // reaches 180 at the end.
                                if (afterTime < 500) {
                                    flyX = lerp(-18, 120, afterTime, 500);
                                    flyY = lerp(640, 0, afterTime, 500);
                                } else {
                                    flyX = lerp(120, 120 + 138, afterTime - 500, 1000);
                                    flyY = (sinTable[(afterTime - 500) * 180 / 1000 % 360] * 80) >> 14;
                                }
                                drawFlyingHammer(flyX, 240 - flyY);
                                if (afterTime > 500) {
                                    drawSpriteWithAnchor(87, 120, 240, Graphics.VCENTER | Graphics.LEFT, 0);
                                }
                                break;
                            }
                        case 4:
                            if (resultElapsed >= (screenState == 14 ? 1500 : 3000)) {
                                int javelinX = 180 - swingX;
                                int javelinY = 240 - swingY;
                                if (resultElapsed - (screenState == 14 ? 1500 : 3000) < 750) {
                                    // The object closes in from 320 units to 0 over 750 ms. The
                                    // wobble then shrinks from 680 to 0 over the next 600 ms.
                                    int approach = 320 - (resultElapsed - (screenState == 14 ? 1500 : 3000)) * 320 / 750;
                                    javelinX = -(approach * sinTable[((acceleration >> 8) + 90) % 360] >> 12) + 180 - swingX;
                                    javelinY = -(approach * -sinTable[((acceleration >> 8) + 180) % 360] >> 12) + 240 - swingY;
                                }
                                drawShadow(javelinX, swingX);
                                if (resultElapsed - (screenState == 14 ? 1500 : 3000) < 750) {
                                    drawJavelinAt(javelinX, javelinY, acceleration >> 8, 0);
                                    break;
                                }
                                int wobble = 680 - ((resultElapsed - (screenState == 14 ? 1500 : 3000) - 750) * 680) / 600;
                                if (wobble < 0) {
                                    wobble = 0;
                                }
                                drawJavelinAt(javelinX, javelinY, acceleration >> 8, wobble);
                                drawSpriteWithAnchor(60 + (gameMode == 1 ? 1 : 0), 180, 240, Graphics.VCENTER | Graphics.HCENTER, 0);
                            }
                            break;
                        default:
                            break;
                    }
                    // The bar finishes together with the flight: outside mode 14 that is 3500 ms
                    // for event 2 and 3750 ms for event 4.
                    int endTime = screenState == 14 ? 1500 : 3000;
                    if (currentEvent == 2) {
                        endTime += 500;
                    }
                    if (currentEvent == 4) {
                        endTime += 750;
                    }
                    clamp = resultElapsed;
                    if (clamp > endTime)
                        clamp = endTime;
                    drawResultBar(lerp(currentScore - 2000, currentScore, clamp, endTime), 0, true);
                    break;
                }
            case 2:
                drawScoreBoard(boardScore);
                switch (currentEvent) {
                    case 2:
                        drawSpriteWithAnchor(87, 120, 240, Graphics.VCENTER | Graphics.LEFT, 0);
                        break;
                    case 4:
                        drawShadow(180 - swingX, swingX);
                        drawJavelinAt(180 - swingX, 240 - swingY, acceleration >> 8, 0);
                        drawSpriteWithAnchor(60 + (gameMode == 1 ? 1 : 0), 180, 240, Graphics.VCENTER | Graphics.HCENTER, 0);
                        break;
                    default:
                        break;
                }
                // Without a new best the sequence ends at once. With one it holds the final frame until
                // resultElapsed passes 2000.
                if ((newBest && resultElapsed > 2000) || !newBest) {
                    animationDone = true;
                }
                break;
            default:
                break;
        }
        updateParticles();
        if (newBest)
            drawDialogBox();
    }

    /**
     * Handles a key press while the result is shown: scores the timed bonus,
     * or skips the running animation to its end.
     */
    public static final void onResultKeyPress(int keyCode) {
        // A negative bonusStars means the timing bonus is still open. A press before bonusReady
        // closes it at zero stars, so nothing is scored and the banner shows five empty stars.
        if (resultPhase == 0 && bonusStars < 0 && !bonusReady) {
            bonusStars = 0;
            return;
        }
        if (resultPhase == 0 && bonusStars < 0 && bonusReady) {
            // With the next line this is 1200 minus the time since the randomised start, which
            // lies noise(roundSeed) % 1000 ms into the phase. Pressing later shrinks the gap.
            int timingGap = 900 - (resultElapsed - (noise(roundSeed) % 1000));
            timingGap += 300;
            if (timingGap < 0) {
                timingGap = 0;
            }
            // The stars are 5 * gap² / 900², so a gap of 900 or more gives all 5 and the count
            // falls off quadratically. With sinceStart 300 the gap is 900 (5 stars); with
            // sinceStart 700 it is 500 (250000 * 5 / 810000 = 1 star).
            bonusStars = ((timingGap * timingGap) * 5) / 810000;
            if (bonusStars < 0) {
                bonusStars = 0;
            }
            if (bonusStars > 5) {
                bonusStars = 5;
            }
            if (bonusStars > 0) {
                playSoundEffect(23, 128, 1);
                if (bonusStars == 5)
                    vibrate(700);
                else
                    vibrate(300);
            }
            // Each star adds 50 to currentScore. Event 4 adds the same amount to cooldown; other
            // events refresh resultMetres (currentScore / 100) and displayScore from it.
            if (currentEvent == 4) {
                cooldown += 50 * bonusStars;
                currentScore += 50 * bonusStars;
            } else {
                currentScore += 50 * bonusStars;
                resultMetres = currentScore / 100;
                displayScore = currentScore;
            }
            return;
        }
        if (resultPhase == 0) {
            resultElapsed = flightDuration(resultMetres);
        }
        if (resultPhase == 1) {
            // This is twice the phase-1 length, so every timed part of phase 1 reads as finished.
            resultElapsed = screenState == 14 ? 3000 : 6000;
            boardScore = currentScore;
            landingFrames = 1;
            if (currentEvent == 4) {
                int swingX = (207 * sinTable[((acceleration >> 8) + 90) % 360]) >> 15;
                throwLanded = true;
                boardScore = currentScore - (60 - (swingX >> 3)) * 500 / 360;
            }
        }
    }

    public static final void drawJavelinInFlight(int javelinAngle) {
        // Time since the randomised start, held between 0 and 2300 ms.
        int sinceStart = resultElapsed - (noise(roundSeed) % 1000);
        if (sinceStart < 0) {
            sinceStart = 0;
        }
        if (sinceStart > 2300) {
            sinceStart = 2300;
        }
        // Each star lifts the stripe by 6144 >> 8 = 24 pixels at the target, 120 for five. A bonus
        // that is still open (negative bonusStars) counts as no stars.
        int lift = sinScaled(0, (bonusStars < 0 ? 0 : bonusStars) * 6144, sinceStart, 2300) >> 8;
        drawRotatedSprite(58, 120 + lift, 160 - lift, javelinAngle, 360);
    }

    public static final void drawJavelinAt(int x, int y, int javelinAngle, int wobble) {
        drawRotatedSprite(58, x, y, javelinAngle, wobble);
    }

    public static final void drawShadow(int x, int width) {
        int half;
        half = width >> 1;
        graphics.setColor(6067200);
        if (gameMode == 1) {
            graphics.setColor(6924544);
        }
        // Three one-pixel rows, each 2 * half wide and shifted right by half per row. width 20 gives
        // rows starting at x - 34, x - 24 and x - 14.
        graphics.fillRect((x + width) - (half * 4) - 14, 235, half << 1, 1);
        graphics.fillRect((x + width) - (half * 3) - 14, 236, half << 1, 1);
        graphics.fillRect((x + width) - (half * 2) - 14, 237, half << 1, 1);
    }

    /**
     * Draws the sky gradient and, when the angle gives them enough length, ten streak lines.
     */
    public static final void drawSkyBackground(int scrollX, int height, int streakAngle) {
        int streakDx;
        int streakDy;
        int bottomColor;
        int topColor;
        int fromColor;
        int toColor;
        int mix;
        int scrollY = height;
        int band;
        // band is scrollY / 256. Below 256 it blends the first colour pair; from 256 it blends the
        // second, with the mix capped at 256. The top colour repeats this 64 steps further on, so
        // top and bottom differ by a quarter step.
        if ((band = scrollY >> 8) < 256) {
            fromColor = currentEvent == 4 && gameMode == 1 ? 4849777 : 3257599;
            toColor = currentEvent == 4 && gameMode == 1 ? 2098074 : 1156335;
            mix = band;
        } else {
            fromColor = currentEvent == 4 && gameMode == 1 ? 2098074 : 1156335;
            toColor = currentEvent == 4 && gameMode == 1 ? 1580 : 1328;
            mix = band - 256;
            if (mix > 256) {
                mix = 256;
            }
        }
        bottomColor = blendColor(fromColor, toColor, mix);
        band += 64;
        if (band < 256) {
            fromColor = currentEvent == 4 && gameMode == 1 ? 4849777 : 3257599;
            toColor = currentEvent == 4 && gameMode == 1 ? 2098074 : 1156335;
            mix = band;
        } else {
            fromColor = currentEvent == 4 && gameMode == 1 ? 2098074 : 1156335;
            toColor = currentEvent == 4 && gameMode == 1 ? 1580 : 1328;
            mix = band - 256;
            if (mix > 256) {
                mix = 256;
            }
        }
        topColor = blendColor(fromColor, toColor, mix);
        fillGradientRect(0, 0, 240, 320, topColor, bottomColor, 10);
        streakDx = (30 * sinTable[(streakAngle + 180) % 360]) >> 14;
        streakDy = (30 * sinTable[(streakAngle + 90) % 360]) >> 14;
        // Streaks are drawn only when |dx| + |dy| of their 30-unit direction exceeds 7.
        if (absValue(streakDx) + absValue(streakDy) > 7) {
            if (currentEvent == 4 && gameMode == 1) {
                graphics.setColor(5609919);
            } else {
                graphics.setColor(9820671);
            }

            for (int i = 0; i < 10; i++) {
                // ((n % 360) + 360) % 360 folds a negative remainder back into 0 to 359 before the
                // hashed offset is added. y wraps modulo 280.
                int lineX = ((noise(i) + (((-scrollX % 360) + 360) % 360)) % 360) - 20;
                int lineY = ((noise(i + 10) + (((scrollY >> 7) % 360 + 360) % 360)) % 280) - 20;
                graphics.drawLine(lineX, lineY, lineX - streakDx, lineY - streakDy);
            }
        }
    }

    public static final void drawTick(int tx, int nearColor, int farColor) {
        graphics.setColor(nearColor);
        graphics.drawLine(tx, 120, tx + 40, 160);
        graphics.setColor(farColor);
        graphics.drawLine(tx + 40, 160, tx + 320, 440);
    }

    /** Maps a distance onto a screen x relative to the given origin. */
    public static final int valueToX(int value, int origin, boolean snapToBoard) {
        int offset = 0;
        if (snapToBoard) {
            // With snapToBoard the value is mirrored about the 500-unit grid around origin: 0 maps
            // to the next multiple of 500 above origin, and 500 to the multiple at or below it.
            // With origin 1200, 0 becomes 1500 (x 216) and 500 becomes 1000 (x -144).
            value = origin - (origin % 500) - value + 500;
        }
        // 500 units of distance span 360 pixels.
        return ((value - origin) * 360) / 500 + offset;
    }

    /**
     * Draws the background bands, the distance boards and the mark of each entry.
     */
    public static final void drawScoreBoard(int origin) {
        int boardX;
        int tens;
        int units;
        int meters;
        int remainder;
        int tickX;
        int markCount;
        graphics.setColor(11875640);
        graphics.fillRect(0, 0, 240, 80);
        graphics.setColor(8421504);
        graphics.fillRect(0, 0, 240, 40);
        graphics.setColor(6924544);
        if (currentEvent == 4 && gameMode == 1) {
            graphics.setColor(5224239);
        }

        graphics.fillRect(0, 80, 240, 80);
        graphics.setColor(8901888);
        if (currentEvent == 4 && gameMode == 1) {
            graphics.setColor(7395152);
        }

        graphics.fillRect(0, 120 + 40, 240, 161);
        graphics.setColor(13028054);
        graphics.fillRect(0, 50, 240, 1);
        graphics.fillRect(0, 70, 240, 1);
        drawBanner(valueToX(0, origin, true), 60, true);
        drawBanner(valueToX(0 + 500, origin, true), 60, true);
        tickX = valueToX(0, origin, true) - 1;
        drawTick(tickX, 13028054, 16777215);
        drawTick(tickX + 1, 13028054, 16777215);
        drawTick(tickX + 2, 13028054, 16777215);
        tickX = valueToX(0 + 500, origin, true) - 1;
        drawTick(tickX, 13028054, 16777215);
        drawTick(tickX + 1, 13028054, 16777215);
        drawTick(tickX + 2, 13028054, 16777215);
        // Boards stand every 5 meters (500 units / 100). The board on the upper grid line is
        // labelled one step higher: origin 1200 gives meters 12 and remainder 2, so 15 is drawn at
        // x 216 and 10 at x -144.
        meters = origin / 100;
        remainder = meters % 5;
        if (meters < 96) {
            tens = (meters - remainder + 5) / 10;
            units = (meters - remainder + 5) % 10;
            boardX = valueToX(0, origin, true);
            for (int board = 0; board < 2; board++) {
                drawSpriteWithAnchor(152, boardX, 119, Graphics.BOTTOM | Graphics.HCENTER, 0);
                drawSpriteWithAnchor(152 + 1 + tens, boardX, 98, Graphics.BOTTOM | Graphics.RIGHT, 0);
                drawSpriteWithAnchor(152 + 1 + units, boardX, 98, Graphics.BOTTOM | Graphics.LEFT, 0);
                // The second pass labels the lower board, without the +5.
                tens = (meters - remainder) / 10;
                units = (meters - remainder) % 10;
                boardX = valueToX((0 + 500), origin, true);
            }
        }
        markCount = currentCompetitor;
        // Once attemptCount is positive all six marks are drawn, and throwLanded adds the mark of the
        // current entry.
        if (attemptCount > 0) {
            markCount = 6;
        } else if (throwLanded) {
            markCount = currentCompetitor + 1;
        }

        for (int entry = 0; entry < markCount; entry++) {
            int markValue = competitors[entry].bestValue;
            // A mark shows queuedResults[entry] when that beats the entry's score. While currentCompetitor
            // < playerCount this covers entries up to and including the current one. Afterwards it
            // covers earlier entries, plus the current one once throwLanded is set.
            if (((entry <= currentCompetitor && currentCompetitor < playerCount) ||
                    ((entry < currentCompetitor || (entry == currentCompetitor && throwLanded)) && currentCompetitor >= playerCount)) &&
                    markValue < queuedResults[entry]) {
                markValue = queuedResults[entry];
            }
            if (gameMode != 3 || screenState != 4) {
                boardX = valueToX(markValue, origin, false);
                graphics.setColor(16777215);
                // Each pin is 3 pixels taller than the one before, so the icons do not sit on top
                // of each other.
                graphics.drawLine(boardX, 120, boardX, 120 - (22 + entry * 3));
                drawSpriteWithAnchor(competitors[entry].colorIndex + 16, boardX + 1, 120 - (22 + entry * 3), Graphics.TOP | Graphics.LEFT, 0);
                drawTick(boardX, 8901888, 12839552);
            }
        }
        drawTick(valueToX(bestScore, origin, false), 11875640, 15352643);
        graphics.setColor(13028054);
        graphics.fillRect(0, 120, 240, 3);
    }

    public static final void drawMessageBox() {
        graphics.setColor(16777215);
        graphics.fillRect(82, 234, 132, 53);
        graphics.setColor(0);
        graphics.drawRect(82, 234, 132, 53);
        drawSpriteWithAnchor(190, 120 - 16, 286, Graphics.TOP | Graphics.LEFT, 0);
    }

    public static final void drawResultBanner() {
        if (resultMetres <= 50) {
            return;
        }
        if (bonusStars >= 0) {
            drawSpriteWithAnchor(187, 0, 320, Graphics.BOTTOM | Graphics.LEFT, 0);
            drawMessageBox();

            for (int star = 0; star < 5; star++) {
                if (star < bonusStars) {
                    int shake;
                    // Later stars shake harder: stars 0 to 4 get shake 1, 1, 3, 4 and 6.
                    if ((shake = (star * 8) / 5) < 1) {
                        shake = 1;
                    }
                    drawSpriteWithAnchor(189, 82 + star * 22 + 11, 242 + ((nextRandom() % (shake * 2)) - shake), Graphics.TOP | Graphics.LEFT, 0);
                } else {
                    drawSpriteWithAnchor(188, 82 + star * 22 + 11, 242, Graphics.TOP | Graphics.LEFT, 0);
                }
            }
            return;
        }
        if (bonusReady) {
            drawSpriteWithAnchor(186, 0, 320, Graphics.BOTTOM | Graphics.LEFT, 0);
            drawMessageBox();
            graphics.setColor(0);
            drawSpriteWithAnchor(195, 80 + 68, 260, Graphics.VCENTER | Graphics.HCENTER, 0);
            return;
        }
        drawSpriteWithAnchor(186, 0, 320, Graphics.BOTTOM | Graphics.LEFT, 0);
    }

    /** Loads the resources of this mode. */
    public static final void loadHammer() {
        loadSpriteSheet(4);
        profileDepths = loadInts(0, 384, 44, null);
        delays = new int[5];
        colorStops = loadInts(0, 0, 384, null);
        colorStopCount = 48;
        projectedPointCount = 48;
        stopDepths = new int[colorStopCount];

        // stopDepths takes every second entry of colorStops, so colorStops must hold at
        // least 2 * colorStopCount - 1 = 95 entries.
        for (int i = 0; i < colorStopCount; i++) {
            stopDepths[i] = colorStops[i * 2];
        }
        initParticles();
    }

    /** Frees the resources of this mode. */
    public static final void unloadHammer() {
        // After this, resetHammer, updateHammerCamera and onHammerKeyPress dereference null arrays until loadHammer
        // runs again.
        unloadSprites(4);
        delays = null;
        profileDepths = null;
        stopDepths = null;
        colorStops = null;
        releaseParticles();
    }

    public static final void resetHammer(boolean resetFirst) {
        if (resetFirst) {
            resetRoundScore(0, true);
        }
        eventPhase = 1;
        phaseTime = 0;
        angle = (sinTable[210] * 1800) / 65536 + 900;
        athleteSpeed = ((sinTable[(3 * 45)] * 2400) / 65536) / 2;
        elapsedMs = 0;
        clock = 0;
        velocity = -1;
        aimSpeed = -1;
        athleteHeight = -1;
        acceleration = 0;
        baseY = 50000;
        camX = 0;
        elapsedTime = 68;

        // -1 marks a segment not yet pressed, and onHammerKeyPress accepts a press only on such a slot.
        for (int i = 0; i < 5; i++) {
            delays[i] = -1;
        }

        fadeLevel = -1;
        clearParticles();
    }

    public static final int angleForSegment(int segment) {
        return segment * 390 + 360;
    }

    public static final int spinToAngle(int position) {
        return 180 - position * 30 / 380;
    }

    /** Updates the values derived from the speed and the position. */
    public static final void updateSpinAngles() {
        phaseTime = absValue(athleteSpeed) >> 1;
        if (phaseTime > 480)
            phaseTime = 480;

        finalValue = angleForSegment(clock);
        aimAcceleration = spinToAngle(angle >> 2);
    }

    /** Advances this mode's state by one frame. */
    public static final void updateHammer() {
        // Mode 14 has no press phase. On the first frame (cpuResultsPending) the scores of entries playerCount
        // to 5 are queued. Each round then runs only the result sequence, and setState(13) follows
        // the sixth entry.
        if (screenState == 14) {
            if (cpuResultsPending) {
                for (int entry = playerCount; entry < 6; entry++) {
                    int target = levelToValue(competitors[entry].skill + nextRandom() % 20);
                    currentCompetitor = entry;
                    cpuResults[entry] = target;
                    queueScore(target, valueToLevel(target));
                }
                currentCompetitor = playerCount;
                startRoundScore(cpuResults[currentCompetitor]);
                cpuResultsPending = false;
            }
            updateResultSequence();
            if (animationDone) {
                activeIndex = currentScore;
                resultText = formatNumber(activeIndex, false);
                queueScore(activeIndex, valueToLevel(activeIndex));

                // The loop above fills only entries up to 5, so startRoundScore is never reached with
                // currentCompetitor 6.
                if (++currentCompetitor == 6) {
                    setState(13);
                    return;
                }
                startRoundScore(cpuResults[currentCompetitor]);
            }
            return;
        }

        if (eventPhase == 2 || eventPhase == 3) {
            // The angle advances only while pressing (2) and during the short pause after it (3),
            // by athleteSpeed * cappedFrameDelta / 256.
            angle += (athleteSpeed * cappedFrameDelta) >> 8;
        }
        updateHammerCamera();
        switch (eventPhase) {
            case 1:
                if (elapsedMs > 2 * 1000) {
                    elapsedMs = 0;
                    eventPhase = 2;
                    return;
                }

                phaseTime = (sinTable[(elapsedMs * 45 * 3 / 2000) % 360] * 2400) / 65536;
                // Blends linearly from the sine-driven value at 0 ms to 346 at 2000 ms.
                phaseTime = (phaseTime * ((2 * 1000) - elapsedMs) + (360 - 14) * elapsedMs) / (2 * 1000);
                angle = (sinTable[(170 + (elapsedMs * 45 * 4 / 2000)) % 360] * 1800) / 65536 + 90 * 10;
                updateSpinAngles();
                break;
            case 2:
                // Segments are 380 wide in angle >> 2, starting at 180. Integer division truncates
                // toward zero.
                clock = ((angle >> 2) - 180) / 380;
                if (clock >= 5) {
                    // delays[4] <= 0 covers both an unpressed last segment (-1) and a press with
                    // accuracy of 0 or below. Either way play goes to cycle 4 instead of the
                    // result sequence.
                    if (delays[4] <= 0) {
                        eventPhase = 4;
                        elapsedMs = 0;
                        cooldown = elapsedMs;
                        queueScore(0, 0);
                        playSoundEffect(26, 128, 1);
                        vibrate(300);
                    } else {
                        eventPhase = 3;
                        elapsedMs = 0;
                        computeHammerResult();
                        playSoundEffect(19, 128, 1);
                    }
                    elapsedMs = 0;
                }
                updateSpinAngles();
                break;
            case 3:
                if (elapsedMs > 500) {
                    elapsedMs = 0;
                    eventPhase = 5;
                    resetRoundScore(activeIndex, false);
                    clearParticles();
                }
                break;
            case 4:
                // cooldown is set to 0 on entering cycle 4, so mode 4 leaves 2000 ms later.
                if (screenState == 4 && elapsedMs > (cooldown + 2000)) {
                    setState(5);
                }
                break;
            case 5:
                updateResultSequence();
                if (animationDone) {
                    activeIndex = currentScore;
                    resultText = formatNumber(activeIndex, false);
                    queueScore(activeIndex, valueToLevel(activeIndex));
                    setState(5);
                }
                break;
            default:
                break;
        }

        if (eventPhase == 2) {
            elapsedTime = 68;
            return;
        }
        elapsedTime = 68;
    }

    /** Draws the current frame of this mode. */
    public static final void drawHammer() {
        if (screenState == 14) {
            drawResultSequence();
            graphics.setColor(16777215);
            drawText(1024, competitors[currentCompetitor].playerName, 120, 160, Graphics.BOTTOM | Graphics.HCENTER);
            return;
        }

        if (screenState == 3) {
            updateHammerCamera();
        }

        switch (eventPhase) {
            case 1:
            case 2:
                drawScenery(elapsedTime);
                drawHammerThrower((angle >> 2) + 180);
                if (screenState != 3) {
                    drawTurnMarkers();
                }
                if (screenState != 3 && 1 == eventPhase) {
                    // (char) -1 is 65535, so the second argument falls from 65535 to 0 over the
                    // first second of the intro and then stays 0. The product peaks at 65535000,
                    // which fits in an int.
                    drawResultBar(0, (char) -1 - (elapsedMs > 1000 ? 1000 : elapsedMs) * (char) -1 / 1000, true);
                } else if (screenState != 3) {
                    drawResultBar(0, 0, true);
                }
                return;

            case 3:
                drawScenery(elapsedTime);
                drawHammerThrower((angle >> 2) + 180);
                drawTurnMarkers();
                drawResultBar(0, 0, true);
                return;
            case 4:
                drawScenery(elapsedTime);
                drawHammerThrower((angle >> 2) + 180);
                if (screenState == 4) {
                    drawDialogBox();
                }
                return;
            case 5:
                drawResultSequence();
                break;
            default:
                break;
        }
    }

    /** Handles a key press. */
    public static final void onHammerKeyPress(int keyCode) {
        int accuracy;
        switch (eventPhase) {
            case 2:
                // Only one press per segment counts, and only before the fifth segment ends.
                if (keyMatches(keyCode, 196625) && clock < 5 && delays[clock] == -1) {
                    athleteHeight = clock;
                    velocity = angle >> 2;
                    aimSpeed = aimAcceleration;
                    // accuracy is 360 on the exact target, angleForSegment(clock), and drops by
                    // one per unit off it. It goes negative beyond 360 units away. Each press adds
                    // accuracy / 3 to athleteSpeed, so a perfect press adds 120.
                    accuracy = 360 - absValue(finalValue - velocity);
                    delays[clock] = accuracy;
                    athleteSpeed += accuracy * 60 / 180;
                    acceleration += rankOf(accuracy) == 4 ? 1 : 0;
                    // athleteSpeed / 128 picks one of eight sounds, 10 to 17.
                    int pitch = athleteSpeed >> 7;
                    if (pitch > 7)
                        pitch = 7;

                    playSoundEffect(10 + pitch, 128, 1);

                    if (rankOf(delays[clock]) < 3) {
                        if (rankOf(delays[clock]) == 0)
                            vibrate(700);
                        else
                            vibrate(300);
                    }
                }
                return;
            case 5:
                onResultKeyPress(keyCode);
                break;
            default:
                break;
        }
    }

    /** Updates the camera values and projects the points. */
    public static final void updateHammerCamera() {
        if (screenState == 3) {
            int clampedTime;
            clampedTime = elapsedMs;
            if (clampedTime > 3500) {
                clampedTime = 3500;
            }
            // In mode 3 the camera blends over the first 3500 ms from a start pose into the pose
            // used in the else branch. The 11520 angle offset fades out, and camZ moves from
            // stopDepths[0] / 2 to the follow value.
            camHeight = 1844 - (angle >> 4) + (sinTable[lerp(180, 0, clampedTime, 3500)] * 922 >> 13);
            camZ = lerp(stopDepths[0] >> 1, -1596 + (angle >> 5), clampedTime, 3500);
            camAngle = 97792 - (angle >> 2) + lerp(11520, 0, clampedTime, 3500);
        } else {
            camHeight = 1844 - (angle >> 4);
            camZ = -1596 + (angle >> 5);
            camAngle = 97792 - (angle >> 2);
        }

        projectPoints(stopDepths, colorStops);
    }

    /** Returns a value from min up to max derived from the seed, negated for even seeds. */
    public static final int randomSigned(int seed, int min, int max) {
        // max must differ from min, or the % throws ArithmeticException. The sign of the result
        // comes from the seed's lowest bit.
        int value = noise(seed) % (max - min) + min;
        return ((seed & 1) == 0) ? -value : value;
    }




    public static final void drawScenery(int unused)
    {
        int horizon = colorStops[0] >> 16;
        int terrainY = colorStops[(colorStopCount - 2) * 2] >> 16;
        int railY = colorStops[(colorStopCount - 3) * 2] >> 16;
        fillGradientRect(0, 0, 240, horizon, 7852031, 9295615, 20);
        drawBackdrop();
        if (clock >= 5 && acceleration > 2 && eventPhase == 3)
            drawBuildings(0, horizon, difficulty + 1, true);
        else
            drawBuildings(0, horizon, difficulty + 1, false);

        for (int tree = 0; tree < 3; tree++)
        {
            if (eventPhase == 2 && clock >= 5 || eventPhase == 3)
            {
                baseY += cappedFrameDelta * 6;
                // baseY is held in 16383..50000 while it scales the scenery offsets by >>15.
                if (baseY > 50000)
                    baseY = 50000;
            } else
            if (screenState == 3 && elapsedMs > 3500 || screenState != 3 && eventPhase == 1 || eventPhase == 2)
            {
                baseY -= cappedFrameDelta;
                if (baseY < 16383)
                    baseY = 16383;
            }
            int randomX = randomSigned(tree + roundSeed, 2000, 7000) * baseY >> 15;
            int randomZ = (noise(tree + 532) & 3) + 10000;
            projectPoint(randomX, 0, randomZ);
            drawSpriteWithAnchor(183, projX >> 8, projY >> 8, Graphics.BOTTOM | Graphics.HCENTER, 0);
        }

        drawSpriteWithAnchor(73, 120, terrainY, Graphics.BOTTOM | Graphics.RIGHT, 0);
        drawSpriteWithAnchor(73, 120, terrainY, Graphics.BOTTOM | Graphics.LEFT, 4);
        drawSpriteWithAnchor(73, 120, terrainY, Graphics.TOP | Graphics.RIGHT, 5);
        drawSpriteWithAnchor(73, 120, terrainY, Graphics.TOP | Graphics.LEFT, 2);
        if (camZ < stopDepths[colorStopCount - 3])
        {
            railY += 22;
            drawSpriteWithAnchor(86, 0, railY, Graphics.BOTTOM | Graphics.LEFT, 4);
            drawSpriteWithAnchor(86, 240, railY, Graphics.BOTTOM | Graphics.RIGHT, 0);
            railY -= 22;
            for (int segment = 0; segment < 17; segment++)
            {
                drawSpriteWithAnchor(85, 0, railY, Graphics.BOTTOM | Graphics.LEFT, 0);
                drawSpriteWithAnchor(85, 240, railY, Graphics.BOTTOM | Graphics.RIGHT, 0);
                railY -= 12;
            }

            drawSpriteWithAnchor(86, 0, railY, Graphics.BOTTOM | Graphics.LEFT, 2);
            drawSpriteWithAnchor(86, 240, railY, Graphics.BOTTOM | Graphics.RIGHT, 5);
            graphics.setColor(8703104);
            graphics.fillRect(40, railY, 1, 204);
            graphics.fillRect(198, railY, 1, 204);
            graphics.setColor(227072);
            graphics.fillRect(41, railY, 1, 204);
            graphics.fillRect(199, railY, 1, 204);
            graphics.setColor(150016);
            graphics.fillRect(42, railY, 1, 204);
            graphics.fillRect(200, railY, 1, 204);
            return;
        }
    }

    public static final void drawHammerThrower(int spinAngle)
    {
        int groundY = colorStops[(colorStopCount - 2) * 2] >> 16;
        if (camZ > groundY)
            return;
        int wireOffsetX = 0;
        int frame;
        int hammerX;
        int hammerY;
        if (screenState == 3)
        {
            frame = 110;
            updateHammerPosition(0, 0);
            hammerX = figureSprite;
            hammerY = smoothedSpeed;
            wireOffsetX = 13;
        } else
        if (eventPhase == 3)
        {
            if ((frame = 8 + (spinAngle - 1800) * 3 / 4 / 60) > 10)
                frame = 10;
            hammerX = lerp(figureSprite, 120, elapsedMs, 500);
            hammerY = lerp(smoothedSpeed, -320, elapsedMs, 500);
        } else
        {
            updateHammerPosition(spinAngle, phaseTime);
            hammerX = figureSprite;
            hammerY = smoothedSpeed;
            // Picks one of 8 directional frames, each covering 45 degrees.
            frame = (absValue(spinAngle) + 270) % 360 * 8 / 8 / 45 % 8;
            if (clock > 3 && eventPhase != 4 && (frame = 8 + (spinAngle - 1800 - 270) * 3 / 4 / 60) > 10)
                frame = 10;
            wireOffsetX = profileDepths[frame];
        }

        int lean = distance * 240 >> 14;
        int throwerY = groundY + 0;
        int throwerX = 120 - lean - 27;
        int shiftX = 0;
        int shiftY = 0;
        if (screenState == 3)
        {
            throwerX = 107;
            throwerY = groundY + 9;
        } else
        if (eventPhase == 4)
        {
            if (athleteSpeed < 600)
                angle += 600 * cappedFrameDelta >> 8;
            else
                angle += athleteSpeed * cappedFrameDelta >> 8;
            int t;
            if (screenState == 4)
                t = elapsedMs - cooldown;
            else
                t = 2000 + elapsedMs;
            if (t > 3000)
                t = 3000;
            throwerX = lerp(throwerX, throwerX - 480, t, 3000);
            throwerY = lerp(throwerY, throwerY + 320, t, 3000);
            hammerY = lerp(hammerY, hammerY + 640, t, 3000);
            hammerX = lerp(hammerX, hammerX - 480, t > 1000 ? 1000 : t, 1000);
            shiftX = lerp(0, -240, t > 1000 ? 1000 : t, 1000);
            shiftY = lerp(0, -640, t > 1000 ? 1000 : t, 1000);
        }

        // Hammer-behind case: wire and hammer are drawn before the thrower. The mirror block below
        // draws them after it.
        if (newBest && eventPhase != 3)
        {
            drawSpriteWithAnchor(72, shiftX + hammerX, shiftY + hammerY, Graphics.VCENTER | Graphics.HCENTER, 0);
            graphics.setColor(0);
            // The wire runs from 43 pixels above the thrower's base to the hammer.
            graphics.drawLine(shiftX + throwerX + wireOffsetX, shiftY + throwerY - 43, shiftX + hammerX, shiftY + hammerY);
        }
        if (eventPhase == 3)
        {
            drawSpriteWithAnchor(72, shiftX + hammerX, shiftY + hammerY, Graphics.VCENTER | Graphics.HCENTER, 0);
            graphics.setColor(0);
            int turn = noise(currentTime >> 5) % 500 - 250;
            int turnStep = noise((currentTime + 1000 >> 5) + 100) % 500 - 250;
            drawHammerWire(0, shiftX + hammerX, shiftY + hammerY, 90 + noise(currentTime + 2341 >> 4) % 10 << 8, turn, turnStep, true);
        }
        if (screenState == 3)
            drawSpriteWithAnchor(185, throwerX + 13 - 21, throwerY - 5, Graphics.VCENTER | Graphics.LEFT, 0);
        else
            drawSpriteWithAnchor(185, throwerX + 27 - 21, throwerY, Graphics.VCENTER | Graphics.LEFT, 0);
        drawSpriteWithAnchor(74 + frame, throwerX, throwerY, Graphics.BOTTOM | Graphics.LEFT, 0);
        if (!newBest && eventPhase != 3)
        {
            graphics.setColor(0);
            graphics.drawLine(shiftX + throwerX + wireOffsetX, shiftY + throwerY - 43, shiftX + hammerX, shiftY + hammerY);
            drawSpriteWithAnchor(72, shiftX + hammerX, shiftY + hammerY, Graphics.VCENTER | Graphics.HCENTER, 0);
        }
    }

    public static final void updateHammerPosition(int spinAngle, int lift)
    {
        int scaledLift;
        if ((scaledLift = lift * 240 / 200) < 0)
            scaledLift = 0;
        // sinTable is indexed in whole degrees 0..359, and every caller reduces with % 360.
        short reach = sinTable[scaledLift * 90 / 462 % 360];
        distance = (sinTable[(absValue(spinAngle) + 90) % 360] >> 9) * reach * 45 >> 15;
        alphaLevel = (sinTable[absValue(spinAngle) % 360] >> 9) * reach * 45 >> 15;
        alphaLevel += stopDepths[colorStopCount - 2];

        // newBest is set when the swing puts the point beyond the base depth. drawHammerThrower then
        // draws wire and hammer before the thrower, so they appear behind it.
        if (alphaLevel > stopDepths[colorStopCount - 2])
            newBest = true;
        else
            newBest = false;
        projectPoint(distance, lift, alphaLevel);
        figureSprite = screenX;
        smoothedSpeed = screenY;
    }

    public static final int rankOf(int accuracy)
    {
        if (accuracy < 220)
            return 0;
        if (accuracy < 260)
            return 1;
        if (accuracy < 300)
            return 2;
        if (accuracy < 345)
            return 3;
        return 4;
    }

    public static final void drawTurnMarkers()
    {
        // Stays true only when all five delays reach rank 4.
        boolean allPerfect = true;
        for (int i = 0; i < 5; i++)
            if (rankOf(delays[i]) < 4)
                allPerfect = false;

        for (int turn = 0; turn < 5; turn++)
        {
            int markerAngle = angleForSegment(5 - turn) + 360;
            // Markers sit on a circle of radius 120 centred at (120, 243).
            int markerX = ((sinTable[(markerAngle + 90) % 360] * 120) >> 15) + 120;
            int markerY = ((sinTable[markerAngle % 360] * 120) >> 15) + 243;
            drawSpriteWithAnchor(169, markerX, markerY, Graphics.VCENTER | Graphics.HCENTER, 0);
            if (eventPhase == 1 && elapsedMs < 2000 && ((elapsedMs >> 9) & 1) == 0)
                drawSpriteWithAnchor(194, markerX, markerY, Graphics.VCENTER | Graphics.HCENTER, 0);
            if (!(turn < clock
                    || delays[turn] >= 0))
                continue;
            markerX = ((sinTable[(markerAngle + 90) % 360] * 120) >> 15) + 120;
            markerY = ((sinTable[markerAngle % 360] * 120) >> 15) + 243;
            drawSpriteWithAnchor(170 + rankOf(delays[turn]), markerX, markerY, Graphics.VCENTER | Graphics.HCENTER, 0);
            if (rankOf(delays[turn]) == 4 && !allPerfect)
            {
                // fadeLevel records the last ring spawned, so each marker triggers a ring once.
                // Values 10+turn mark the all-perfect pass and keep it apart from single-slot rings.
                if (turn == clock && fadeLevel != turn)
                {
                    spawnSparkleRing(markerX, markerY, 21);
                    fadeLevel = turn;
                }
            } else
            if (allPerfect && fadeLevel < 10 + turn)
            {
                spawnSparkleRing(markerX, markerY, 21);
                fadeLevel = 10 + turn;
            }
        }

        if (clock < 5)
        {
            int pointerAngle = aimAcceleration + 360;
            int pointerX = ((sinTable[(pointerAngle + 90) % 360] * 120) >> 15) + 120;
            int pointerY = ((sinTable[pointerAngle % 360] * 120) >> 15) + 243;
            drawSpriteWithAnchor(168, pointerX, pointerY, Graphics.VCENTER | Graphics.HCENTER, 0);
        }

        updateParticles();
    }

    public static final void computeHammerResult()
    {
        int weightedSum = 0;
        for (int turn = 0; turn < 5; turn++)
            weightedSum += (delays[turn] * (turn + 1));

        // Weights the five delays 1 to 5, then scales by 101/64. All delays at 300 give 4500, and
        // 100 + (4500*101>>6) = 7201.
        activeIndex = 100 + ((weightedSum * 101) >> 6);
    }

    public static final int valueToLevel(int value)
    {
        int level = 0;
        // Piecewise linear: 4000..8200 maps to levels 0..200, and above that each 474 counts for
        // 50 levels. For example, 6100 gives 100 and 8200 gives 200.
        if (value < 8200)
            level = ((value - 4000) * 200) / 4200;
        else
            level = 200 + ((value - 8200) * 50) / 474;
        return level;
    }

    public static final int levelToValue(int level)
    {
        // Inverse of valueToLevel. A random fraction of one level step spreads the values inside
        // that level's band. For example, level 100 starts at 6100.
        if (level >= 200)
            return 8200 + ((level - 200) * 474 + nextRandom() % 474) / 50;
        else
            return 4000 + (level * 4200 + (nextRandom() % 4200)) / 200;
    }

    public static final void drawHammerWire(int depth, int x, int y, int direction, int turn, int turnStep, boolean thin)
    {
        graphics.setColor(0);
        int length = 13;
        if (thin)
            length = 10;
        int dx = sinTable[((direction >> 8) + 90) % 360] * length >> 14;
        int dy = sinTable[(direction >> 8) % 360] * length >> 14;
        graphics.drawLine(x, y, x + dx, y + dy);
        int endX = x + dx;
        int endY = y + dy;
        // Depths 0 to 7 each draw one segment, so the path has 8 segments before the arrow head.
        // turn grows by turnStep per segment, so the bend tightens along the path.
        if (depth <= 6)
        {
            int nextTurn = turn + turnStep;
            // Java % keeps the dividend's sign. Adding 92160 and reducing again keeps the angle in
            // 0..92159.
            drawHammerWire(depth + 1, endX, endY, ((direction + nextTurn) % 92160 + 92160) % 92160, nextTurn, turnStep, thin);
            return;
        }
        // arrow head at the end of the last segment
        int leftX = sinTable[((direction >> 8) + 135) % 360] * 13 >> 14;
        int leftY = sinTable[((direction >> 8) + 45) % 360] * 13 >> 14;
        int rightX = sinTable[((direction >> 8) + 45) % 360] * 13 >> 14;
        int rightY = sinTable[((direction >> 8) + 315) % 360] * 13 >> 14;
        graphics.drawLine(endX, endY, endX + leftX, endY + leftY);
        graphics.drawLine(endX, endY, endX + rightX, endY + rightY);
        graphics.drawLine(endX + leftX, endY + leftY, endX + rightX, endY + rightY);
        if (!thin)
        {
            graphics.drawLine(endX + leftX + 1, endY + leftY, endX + rightX + 1, endY + rightY);
            graphics.drawLine(endX + leftX, endY + leftY + 1, endX + rightX, endY + rightY + 1);
        }
    }

    public static final void loadJavelin()
    {
        loadSpriteSheet(3);
        allocHitTimes();
        initParticles();

        colorStops = loadInts(0, 428, 168, null);

        colorStopCount = colorStops.length >> 1;
        profileDepths = new int[colorStopCount];
        for (int i = 0; i < colorStopCount; i++)
            profileDepths[i] = colorStops[i << 1];
        projectedPointCount = colorStopCount;

        if (gameMode == 1)
        {
            replaceColor(colorStops, 0xEA4343, 0xFF5252);
            replaceColor(colorStops, 0xB53538, 0xD92141);
        }
    }

    public static final void unloadJavelin()
    {
        unloadSprites(3);
        colorStops = null;
        profileDepths = null;
        releaseParticles();
        freeHitTimes();
    }

    public static final void resetJavelin(boolean resetFirst)
    {
        if (resetFirst)
            resetRoundScore(0, true);
        elapsedTime = 5;
        phaseTime = 7;
        angle = 0;
        athleteSpeed = 0;
        clock = 0;
        athleteHeight = 0;
        velocity = 92160;
        finalValue = 0;
        // Starts the spin either way at random, -1 or +1.
        aimAcceleration = ((nextRandom() & 1) << 1) - 1;
        aimSpeed = 0;
        figureSprite = 13056;
        newBest = false;
        resetHitState();
        smoothedSpeed = 0;
        activeIndex = 0;
        // 53760 is where the intro camera pan in updateJavelinCamera begins.
        camX = 53760;
        camHeight = 4000;
        camZ = 6000;
        camAngle = 5000;
        clearParticles();
    }

    public static final void onJavelinKeyPress(int keyCode)
    {
        switch (elapsedTime)
        {
            case 5:
            {
                // These key codes match those that updateJavelinAim reads as left and right.
                boolean left = keyMatches(keyCode, 131092);
                boolean right = keyMatches(keyCode, 131094);
                if (left || right)
                {
                    registerHit(angle, left, right);
                    if (startTime < 0)
                        startTime = angle;
                    // 3072000 is the runSpeed cap of 3000*1024. Dust appears only at full power.
                    if (runSpeed == 3072000)
                    {
                        projectPoint(clock / 1000, 0, 12800);
                        int height = getImageHeight(figureSprite >> 8);
                        spawnDust(screenX, screenY - height + 4, 6);
                    }
                }
                return;
            }

            case 7:
                if (keyMatches(keyCode, 196608 | 17))
                {
                    // Previews the result without ending the round. Only a result over 8500 sets
                    // newBest here.
                    if (computeJavelinResult(false) > 8500)
                        newBest = true;
                    angle = 0;
                    elapsedTime = 9;
                    playSoundEffect(19, 128, 1);
                }
                return;

            case 10:
                onResultKeyPress(keyCode);
                break;

            default:
                break;
        }
    }

    public static final void updateJavelin()
    {
        angle += cappedFrameDelta;
        if (screenState == 14)
        {
            if (cpuResultsPending)
            {
                // Fills the targets for the remaining rounds up to the sixth. Play then restarts
                // at playerCount.
                for (int i = playerCount; i < 6; i++)
                {
                    currentCompetitor = i;
                    int target = scoreForLevel(competitors[currentCompetitor].skill + nextRandom() % 20);
                    cpuResults[i] = target;
                    queueScore(target, levelForScore(target));
                }
                currentCompetitor = playerCount;
                startRoundScore(cpuResults[currentCompetitor]);
                cpuResultsPending = false;
                velocity = 78912 + nextRandom() % 6784;
                // Mirrors velocity about a full turn. An angle 3000 short of 92160 gives a target
                // 3000 past it.
                acceleration = 92160 + (92160 - velocity);
            }
            updateResultSequence();
            if (animationDone)
            {
                resultText = formatNumber(cpuResults[currentCompetitor], false);
                if (++currentCompetitor == 6)
                {
                    setState(13);
                    return;
                }
                startRoundScore(cpuResults[currentCompetitor]);
                velocity = 78912 + nextRandom() % 6784;
                acceleration = 92160 + (92160 - velocity);
            }
            return;
        }
        if (screenState != 3)
        {
            switch (elapsedTime)
            {
                case 5:
                case 6:
                case 7:
                    updateJavelinAim();
                    break;
                case 8:
                    break;
                case 9:
                    if (angle >= 750)
                    {
                        computeJavelinResult(true);
                        updateJavelinCamera();
                        return;
                    }
                    updateJavelinRun();
                    updateJavelinCamera();
                    return;

                case 10:
                    updateResultSequence();
                    if (animationDone)
                    {
                        setJavelinResultText();
                        setState(5);
                    }
                    updateJavelinCamera();
                    return;

                default:
                    updateJavelinCamera();
                    return;
            }
            updateJavelinRun();
            if (elapsedTime == 8 && screenState == 4 && angle >= baseY + 2000)
                setState(5);
        }
        updateJavelinCamera();
    }

    public static final void updateJavelinRun()
    {
        int speedDrop = 0;
        if (startTime >= 0 && elapsedTime != 8)
        {
            if (elapsedTime == 5)
            {
                if (decayDelay > 0)
                {
                    decayDelay -= frameDelta;
                    if (decayDelay <= 0)
                        decayStart = angle;
                }
                if (decayDelay <= 0 && angle > decayStart)
                    if (angle - cappedFrameDelta >= decayStart)
                        speedDrop = (1280 * 1000 * cappedFrameDelta) / 1000;
                    else
                        speedDrop = (1280 * 1000 * (angle - decayStart)) / 1000;
            } else
            if (elapsedTime == 7 && (velocity <= 75520 || velocity >= 89088))
                speedDrop = (1280 * 1000 * cappedFrameDelta) / 1000;
            // runSpeed never drops below 1000*1024. The step speedDrop is cut so that floor is landed on
            // exactly.
            if (runSpeed - speedDrop < 1000 * 1024)
                speedDrop = runSpeed - 1000 * 1024;
            // athleteSpeed uses the midpoint of runSpeed before and after this frame's drop. Example: runSpeed
            // 3072000 and cappedFrameDelta 50 give speedDrop = 64000, so athleteSpeed = 3040000*50/500 = 304000.
            int distanceStep = ((runSpeed - (speedDrop >> 1)) * cappedFrameDelta / 500);
            runSpeed -= speedDrop;
            athleteSpeed = distanceStep;
            if (elapsedTime != 9 && elapsedTime != 8)
            {
                clock += athleteSpeed;
            } else
            {
                int taperedStep;
                // During the jump and landing, the athleteSpeed added tapers linearly to zero at
                // angle 750.
                if ((taperedStep = athleteSpeed * (750 - angle) / 750) < 0)
                    taperedStep = 0;
                clock += taperedStep;
            }

            // Reaching 1280*1000*40 clock ends the run in phase 8. Phase 5 switches to 6 at
            // half that, 25600000.
            if (clock >= (1280 * 1000 * 40))
            {
                // After a jump, angle keeps running, so baseY records the flight time.
                // updateJavelin waits that long plus 2000 in mode 4.
                if (elapsedTime != 9)
                    angle = 0;
                phaseTime = elapsedTime;
                elapsedTime = 8;
                newBest = false;
                clearKeys();
                setJavelinResultText();
                baseY = angle;
                playSoundEffect(26, 120, 1);
                vibrate(300);
            }
        }

        if (elapsedTime == 5 && clock >= 25600000)
        {
            elapsedTime = 6;
            angle = 0;
            playSoundEffect(25, 120, 1);
            clearKeys();
        } else
        if (elapsedTime == 6 && angle >= 1500)
            elapsedTime = 7;
        if (elapsedTime != 9 && elapsedTime != 8)
        {
            figureSprite += athleteSpeed / 2000;
            // figureSprite wraps in steps of 2048, so it stays below 13824.
            while (figureSprite >= 13824)
                figureSprite -= 2048;
        } else
        if (elapsedTime == 9)
        {
            // Shift binds last, so this is (54 + angle*4/750) << 8. angle stays under 750
            // here, so the sinTable index below stays under 180, giving one half-sine arc of athleteHeight.
            figureSprite = 54 + angle * 4 / 750 << 8;
            athleteHeight = sinTable[angle * 180 / 750] >> 5;
        }
        if (elapsedTime == 8)
        {
            if (phaseTime == 9)
            {
                athleteHeight -= cappedFrameDelta;
                if (athleteHeight < 0)
                    athleteHeight = 0;
                if (angle < 750)
                {
                    int taperedStep;
                    if ((taperedStep = (athleteSpeed * (750 - angle) / 750) >> 8) < 0)
                        taperedStep = 0;
                    clock += taperedStep;
                    figureSprite = 54 + angle * 4 / 750 << 8;
                } else
                {
                    figureSprite = 47104;
                }
                return;
            }
            clock += athleteSpeed;
            figureSprite += athleteSpeed / 1000;
            while (figureSprite >= 13824)
                figureSprite -= 2048;
            return;
        }
    }

    public static final void updateJavelinAim()
    {
        if (elapsedTime == 5)
        {
            velocity = 92160;
            return;
        }
        if (elapsedTime == 6)
        {
            // Sweeps velocity down by 8320 over 1500, from 92160 to 83840. That is the point
            // computeJavelinResult scores as ideal.
            velocity = 92160 - (angle * 8320) / 1500;
            return;
        }
            boolean left = isKeyDown(0x20014) || isKeyDown(0x20018);
            boolean right = isKeyDown(0x20016) || isKeyDown(0x2001a);
            int push;
            if (left)
            {
                push = -2560;
                if (aimAcceleration > 0)
                    aimAcceleration = 0;
            } else
            if (right)
            {
                push = 2560;
                if (aimAcceleration < 0)
                    aimAcceleration = 0;
            } else
            {
                push = aimAcceleration >= 0 ? 2560 : -2560;
            }
            finalValue += cappedFrameDelta;
            // Runs one physics step per 25 units of cappedFrameDelta. The leftover, zero or negative,
            // carries into the next frame, so the step rate stays the same at any frame rate.
            for(; finalValue > 0; finalValue -= 25)
            {
                velocity += aimSpeed >> 8;
                aimSpeed += aimAcceleration;
                aimAcceleration += push;
                // Damps aimAcceleration by 980/1024 each step, so it decays when no key pushes it.
                aimAcceleration = (aimAcceleration * 980) >> 10;
            }

        // velocity is held between 75520 and 89088. Hitting either bound stops the spin.
        if (velocity > 89088)
        {
            velocity = 89088;
            aimSpeed = 0;
        }else
        if (velocity < 75520)
        {
            velocity = 75520;
            aimSpeed = 0;
        }

        if (aimSpeed > 0x10000)
            aimSpeed = 0x10000;
        else
        if (aimSpeed < 0xffff0000)
            aimSpeed = 0xffff0000;
        if (aimAcceleration > 0xe00)
        {
            aimAcceleration = 0xe00;
            return;
        }
        if (aimAcceleration < -0xe00)
            aimAcceleration = -0xe00;
    }

    public static final void updateJavelinCamera()
    {
        if (screenState == 3)
        {
            camHeight = 1000;
            camAngle = 0;
            if (angle >= 10500)
            {
                camX = clock / 1000 + (1536 - (smoothedSpeed >> 1));
                camHeight = 4000;
                camAngle = 5000;
            } else
            if (angle >= 500)
            {
                int progress = (angle - 500 << 14) / 5000 - 16384;
                // With progress running from -16384 to 16384 over angle 500..10500, the bracket is
                // the cubic 1.5i - 0.5i³ in 1<<14 fixed point. It eases from -1 to 1 with zero
                // slope at both ends, so camX glides from 53760 to the offset used once
                // angle reaches 10500.
                camX = (53760 - (1536 - (smoothedSpeed >> 1)) >> 1) - (((24576 * progress >> 14)
                        - (8192 * ((progress * progress >> 14) * progress >> 14) >> 14)) * (53760 - (1536 - (smoothedSpeed >> 1)) >> 1) >> 14);
                if (angle > 5500)
                {
                    // Between 5500 and 10500, camHeight ramps 1000 to 4000 and camAngle ramps 0 to 5000.
                    // Both then match the values the 10500 branch sets.
                    camHeight = 1000 + 3000 * (angle - 500 - 5000) / 5000;
                    camAngle = 5000 * (angle - 500 - 5000) / 5000;
                }
                camX += 1536 - (smoothedSpeed >> 1);
            }
            return;
        }
        if (elapsedTime != 8)
        {
            activeIndex = runSpeed / 1000;
            if (smoothedSpeed < activeIndex)
            {
                if ((smoothedSpeed += cappedFrameDelta) > activeIndex)
                    smoothedSpeed = activeIndex;
            } else
            if ((smoothedSpeed -= cappedFrameDelta) < activeIndex)
            {
                smoothedSpeed = activeIndex;
            }
            camX = clock / 1000 + (1536 - (smoothedSpeed >> 1));
            camHeight = 4000;
            camAngle = 5000;
            switch (elapsedTime)
            {
                case 6:
                    camX += (1536 - (1536 - (smoothedSpeed >> 1))) * angle / 1500;
                    return;

                case 7:
                case 8:
                case 9:
                    camX = camX + 1536 - (1536 - (smoothedSpeed >> 1));
                    break;

                default:
                    break;
            }
        }
    }

    public static final int computeJavelinResult(boolean commit)
    {
        // Worked case: full runSpeed, velocity 83840 and clock 51200000 give 3250 + 7000 - 0 - 0 -
        // 250 = 10000.
        int result = 3250;
        // runSpeed term. The cap of 3072000 gives 3072*7000/3072 = 7000.
        result += ((runSpeed / 1000) * 7000) / (1024 * 3);
        int angleScore = 92160 - velocity - 8320;
        angleScore = angleScore < 0 ? -angleScore : angleScore;
        angleScore = (8320 - angleScore);
        // Angle penalty. angleScore is 8320 minus the distance from 83840, so the term is zero when velocity
        // is exactly 83840. 270400 equals 8320*8320>>8. At the full 8320 distance the penalty is
        // 270400*530>>16 = 2186.
        result -= (270400 - ((angleScore * angleScore) >> 8)) * 530 >> 16;
        int shortfall = (1024 * 50) - clock / 1000;
        // Distance shortfall against 51200000 clock. At 25600000 clock, shortfall = 25600, which
        // costs 25600*290>>11 = 3625.
        result -= (shortfall *= 290) >> 11;
        // Results below 2500 become 2500 plus a random part before the final -250.
        if (result < 2500)
            result = 2500 + nextRandom() % 750;
        result -= 250;
        cooldown = result;
        // Only the committing call resets the round with this result and moves on to phase 10.
        if (commit)
        {
            resetRoundScore(result, true);
            acceleration = 92160 + (92160 - velocity);
            elapsedTime = 10;
            clearParticles();
        }
        return result;
    }




    public static final void setJavelinResultText() {
        if (elapsedTime == 8) {
            resultText = null;
            queueScore(0, 0);
        } else {
            // Splits cooldown into whole and two-digit parts: 1234 fills the first placeholder
            // with 12 and the second with 34.
            resultText = replaceParam(labels[54], new StringBuffer().append(cooldown / 100).toString(), 1);
            resultText = replaceParam(resultText, new StringBuffer().append(zeroPad(cooldown % 100, 2)).toString(), 2);
            queueScore(cooldown, levelForScore(cooldown));
        }
    }

    public static final void drawJavelin() {
        if (screenState == 3) {
            updateJavelin();
            drawJavelinBackground();
            drawJavelinThrower();
        } else if (screenState == 14) {
            drawResultSequence();
            graphics.setColor(0xffffff);
            drawText(1024, competitors[currentCompetitor].playerName, 120, 160, Graphics.BOTTOM | Graphics.HCENTER);
        } else if (screenState >= 4 && screenState <= 6) {
            if (elapsedTime == 10) {
                drawResultSequence();
                return;
            }
            if (screenState == 5 && elapsedTime == 8) {
                updateJavelin();
            }
            drawJavelinBackground();
            drawJavelinThrower();
            int fade = 0;
            if (elapsedTime == 5 && elapsedMs < 30000) {
                // 0x10000 falls linearly to 0 over the first second, e.g. 250 ms gives 49152. The
                // 30000 bound keeps elapsedMs << 16 inside int range: 30000 << 16 is
                // 1,966,080,000, while 32768 << 16 would overflow.
                fade = 0x10000 - (elapsedMs << 16) / 1000;
                if (fade < 0) {
                    fade = 0;
                }
            }
            drawResultBar(0, fade, true);
            if (elapsedTime == 8) {
                drawDialogBox();
            }
        }
    }

    public static final void drawJavelinBackground() {
        projectPoints(profileDepths, colorStops);
        if (gameMode == 1) {
            fillGradientRect(0, (colorStops[0] >> 16) - 320, 240, 320, 0x62c, 0x4a0071, 20);
        } else {
            fillGradientRect(0, (colorStops[0] >> 16) - 320, 240, 320, 0x1c93, 0x3bcaff, 20);
        }
        drawBackdrop();
        projectPoint(0, 0, 0x5c00);
        drawBuildings(projX >> 10, (colorStops[0] >> 16) + 1, difficulty + 1, newBest);

        // three points along the right edge, filled as two bands out to the screen border
        projectPoint(51200, 0, 21504);
        int x1 = screenX;
        int y1 = screenY;
        projectPoint(51200, 0, 12288);
        int x2 = screenX;
        int y2 = screenY;
        projectPoint(51200, 0, 7680);
        int x3 = screenX;
        int y3 = screenY;
        graphics.setColor(gameMode == 1 ? 0x70d750 : 0x87d500);
        // The branch follows which way the edge leans, so each triangle fills between the edge and
        // a vertical, and the rectangle carries the band to x = 240.
        if (x1 < x2) {
            // DirectGraphics takes ARGB. Since & binds before |, this keeps the current RGB and
            // forces full alpha.
            DirectUtils.getDirectGraphics(graphics).fillTriangle(x2, y1, x1, y1, x2, y2, 0xff000000 | graphics.getColor() & 0xffffff);
            graphics.fillRect(x2, y1, 240 - x2, y2 - y1);
            graphics.setColor(gameMode == 1 ? 0x4fb72f : 0x69a900);
            DirectUtils.getDirectGraphics(graphics).fillTriangle(x3, y2, x2, y2, x3, y3, 0xff000000 | graphics.getColor() & 0xffffff);
            graphics.fillRect(x3, y2, 240 - x3, y3 - y2);
        } else {
            DirectUtils.getDirectGraphics(graphics).fillTriangle(x1, y2, x2, y2, x1, y1, 0xff000000 | graphics.getColor() & 0xffffff);
            graphics.fillRect(x1, y1, 240 - x1, y2 - y1);
            graphics.setColor(gameMode == 1 ? 0x4fb72f : 0x69a900);
            DirectUtils.getDirectGraphics(graphics).fillTriangle(x2, y3, x3, y3, x2, y2, 0xff000000 | graphics.getColor() & 0xffffff);
            graphics.fillRect(x2, y2, 240 - x2, y3 - y2);
        }
        // Offsets -1 to 1 make these lines three pixels wide.
        for (int offset = -1; offset < 2; offset++) {
            graphics.setColor(0xffffff);
            graphics.drawLine(x1 + offset, y1, x2 + offset, y2);
            graphics.setColor(0xc6cad6);
            graphics.drawLine(x2 + offset, y2, x3 + offset, y3);
        }

        graphics.setColor(0xffffff);
        for (int line = 1; line < 4; line++) {
            projectPoint(51200 - line * 2560, 0, 13344);
            int lineX1 = screenX;
            int lineY1 = screenY;
            projectPoint(51200 - line * 2560, 0, 12560);
            int lineX2 = screenX;
            int lineY2 = screenY;
            graphics.drawLine(lineX1, lineY1, lineX2, lineY2);
        }
        projectPoint(25600, 0, 14112);
        int markX1 = screenX;
        int markY1 = screenY;
        projectPoint(25600, 0, 11792);
        int markX2 = screenX;
        int markY2 = screenY;
        for (int offset = -1; offset < 2; offset++) {
            graphics.drawLine(markX1 + offset, markY1, markX2 + offset, markY2);
        }

        drawGround();
    }

    public static final void drawGround() {
        for (int j = 0; j < 12; j++) {
            // Each of the 12 sprites drifts at (4j + 40) / 64 per time unit from a hashed start
            // and wraps every 76,800. For a non-negative sum, x stays between 0xfa00 - 76799 and
            // 0xfa00. E.g. j = 0 at currentTime 6400 has moved 4000.
            projectPoint(0xfa00 - (noise(j + 100) + (((j << 2) + 40) * currentTime >> 6)) % 76800, 0, 21760);
            int frameOffset = 0;
            // (j * 69 + currentTime) >> 8 & 1 flips every 256 time units with a per-sprite offset,
            // so sprites 178 and 179 alternate out of step.
            if ((j * 69 + currentTime >> 8 & 1) == 0) {
                frameOffset = 1;
            }
            int sprite = 179 - frameOffset;
            drawSpriteWithAnchor(sprite, screenX, screenY, Graphics.BOTTOM | Graphics.HCENTER, 0);
        }

        projectPoint(43520, 0, 18944);
        drawSpriteWithAnchor(71, screenX, screenY, Graphics.BOTTOM | Graphics.HCENTER, 0);

        for (int k = 0; k < 4; k++) {
            // The shift applies to the whole sum. k = 0 to 3 lays out a 2x2 grid: x is 40 or 54,
            // and z gains 768 for k 0 and 1.
            projectPoint(40 + (k & 1) * 14 << 8, 0, 14848 + ((3 - k >> 1) * 3 << 8));
            drawSpriteWithAnchor(69, screenX, screenY, Graphics.BOTTOM | Graphics.HCENTER, 0);
        }

        for (int column = 0; column < 2; column++) {
            projectPoint(10 + column * 14 << 8, 0, 15872);
            drawSpriteWithAnchor(199, screenX, screenY, Graphics.BOTTOM | Graphics.HCENTER, 0);
            projectPoint(70 + column * 14 << 8, 0, 15872);
            drawSpriteWithAnchor(199, screenX, screenY, Graphics.BOTTOM | Graphics.HCENTER, 0);
            projectPoint(51200 - (column * 14 << 8), 0, 15872);
            drawSpriteWithAnchor(199, screenX, screenY, Graphics.BOTTOM | Graphics.RIGHT, 0);
        }

        projectPoint(50432, 0, 15872);
        if (elapsedTime == 8 && angle >= 1600) {
            drawSpriteWithAnchor(201, screenX, screenY + 5, Graphics.BOTTOM | Graphics.HCENTER, 0);
        } else {
            drawSpriteWithAnchor(200, screenX, screenY + 5, Graphics.BOTTOM | Graphics.HCENTER, 0);
        }

        for (int mark = 1; mark < 10; mark++) {
            projectPoint(51200 - 5120 * mark, 0, 13952);
            drawSpriteWithAnchor(196, screenX, screenY, Graphics.BOTTOM | Graphics.HCENTER, 0);
            projectPoint(51200 - 5120 * mark, 0, 11648);
            drawSpriteWithAnchor(197, screenX, screenY, Graphics.BOTTOM | Graphics.HCENTER, 0);
        }

        projectPoint(11008, 0, 10752);
        drawSpriteWithAnchor(70, screenX, screenY, Graphics.BOTTOM | Graphics.HCENTER, 0);
        projectPoint(11136, 0, 10496);
        drawSpriteWithAnchor(70, screenX, screenY, Graphics.BOTTOM | Graphics.HCENTER, 0);
        projectPoint(10240, 0, 10240);
        drawSpriteWithAnchor(198, screenX, screenY, Graphics.BOTTOM | Graphics.HCENTER, 0);
        for (int banner = 1; banner < 6; banner++) {
            projectPoint(51200 - banner * 6400, 0, 10240);
            drawBanner(screenX, screenY, true);
        }
    }

    public static final void drawJavelinThrower() {
        boolean standing = false;
        if (athleteSpeed == 0) {
            standing = true;
        }
        // 47104 is 184 << 8, and figureSprite >> 8 is used as a sprite index, so this is the
        // sprite the standing case draws.
        if (elapsedTime == 8 && figureSprite == 47104) {
            standing = true;
        }
        projectPoint(clock / 1000, 0, 12800);
        int shadowY = screenY;
        drawSpriteWithAnchor(185, screenX, shadowY, Graphics.VCENTER | Graphics.HCENTER, 0);
        projectPoint(clock / 1000, athleteHeight, 12800);
        int x = screenX;
        int y = screenY;
        if (standing) {
            drawSpriteWithAnchor(184, x, y + 4, Graphics.BOTTOM | Graphics.HCENTER, 0);
        } else {
            drawSpriteWithAnchor(figureSprite >> 8, x, y, Graphics.BOTTOM | Graphics.HCENTER, 0);
        }
        int spriteHeight = getImageHeight(figureSprite >> 8);
        int spriteHeight2 = getImageHeight(figureSprite >> 8);
        if (elapsedTime == 9 || elapsedTime == 8 && phaseTime == 9) {
            // moves outward along the current direction as time passes
            int flightOffset = angle * 320 / 750;
            drawRotatedSprite(59,
                    x - (spriteHeight >> 2) - (spriteHeight >> 3) + (flightOffset * sinTable[((velocity >> 8) + 90) % 360] >> 12),
                    y - (spriteHeight2 >> 1) - (spriteHeight2 >> 2) + (spriteHeight2 >> 4) + (flightOffset * -sinTable[((velocity >> 8) + 180) % 360] >> 12),
                    velocity >> 8, 0);
        } else {
            int bob = 0;
            if (elapsedTime == 5) {
                // Same table use: figureSprite * 360 / 8 >> 8 is the angle, shifted a quarter
                // turn.
                bob = sinTable[((figureSprite * 360 / 8 >> 8) + 90) % 360] * 362 >> 23;
            }
            int rotation = velocity >> 8;
            if (standing) {
                rotation = 502;
                x += 31;
                bob += 18;
            }
            drawRotatedSprite(59, x - (spriteHeight >> 2) - (spriteHeight >> 3), y - (spriteHeight2 >> 1) - (spriteHeight2 >> 2) + (spriteHeight2 >> 4) + (spriteHeight2 >> 5) + bob, rotation, 0);
            if (elapsedTime == 6 && angle % 2000 < 1000) {
                drawSpriteWithAnchor(67, x + (41 * sinTable[20] >> 15), y - 78 + (41 * -sinTable[100] >> 14) + 7, Graphics.TOP | Graphics.RIGHT, 0);
                drawSpriteWithAnchor(68, x + (41 * sinTable[80] >> 14), y - 78 + (41 * -sinTable[170] >> 14) + 15 + 7, Graphics.TOP | Graphics.LEFT, 0);
            }
            if (elapsedTime == 7 && clock >= 43520) {
                if (angle % 500 < 250) {
                    drawSpriteWithAnchor(194, 120, 160, Graphics.VCENTER | Graphics.HCENTER, 0);
                }
            }
        }
        if (elapsedTime != 5 && elapsedTime != 8) {
            int gauge;
            // |83840 - velocity| * 6 >> 13, capped at 4, picks sprite 62 to 66; velocity 80000
            // gives 23040 >> 13 = 2.
            if ((gauge = absValue(83840 - velocity) * 6 >> 13) > 4) {
                gauge = 4;
            }
            drawSpriteWithAnchor(62 + gauge, x + (41 * sinTable[57] >> 14), shadowY - 78 + (41 * -sinTable[147] >> 14) + 7, Graphics.TOP | Graphics.HCENTER, 0);
        }
        if (screenState == 4 && elapsedTime == 5 && (startTime >= 0 || elapsedMs <= 5000 || !blinkOn)) {
            drawHitMarkers(angle, 200);
        }

        // red frame around the screen
        if (elapsedTime == 7 && (velocity <= 75520 || velocity >= 89088)) {
            graphics.setColor(0xff4a4a);
            graphics.fillRect(0, 0, 240, 5);
            graphics.fillRect(0, 315, 240, 5);
            graphics.fillRect(0, 0, 5, 320);
            graphics.fillRect(235, 0, 5, 320);
            vibrate(100);
        }
    }

    public static final int levelForScore(int score)
    {
        // Clamped at 0. Score 10000 gives 1,250,000 / 2424 = 515, and minus 257 that is 258.
        int level = 125 * score / 2424 - 257;
        if(level < 0)
            level = 0;
        return level;
    }

    public static final int scoreForLevel(int level)
    {
        // nextRandom() % 2424 is added before dividing by 125, so the scores for one level vary.
        return ((level + 259) * 2424 + nextRandom() % 2424) / 125;
    }

    public static final void initSprint()
    {
        loadSpriteSheet(5);
        loadSpriteSheet(6);
        loadStrings(0);
        lowerIsBetter = true;
        if(gameMode == 3)
            velocity = 0;
        else
            velocity = 6 - playerCount;
        colorStops = loadInts(0, 596, 416, null);
        // colorStops holds pairs; stopDepths takes the first value of each pair.
        colorStopCount = colorStops.length / 2;
        stopDepths = new int[colorStopCount];
        for(int i = 0; i < colorStopCount; i++)
            stopDepths[i] = colorStops[i << 1];

        projectedPointCount = colorStopCount;
        elapsedTime = 0;
        laneDistances = new int[6];
        delays = new int[6];
        // With resumedFromSave set, curveKeys and checkpoints keep their contents, so they must
        // already exist from an earlier initSprint.
        if(!resumedFromSave)
        {
            curveKeys = new int[30];
            checkpoints = new int[12];
            for(int j = 29; j >= 0; j--)
                curveKeys[j] = 0;

            for(int k = 11; k >= 0; k--)
                checkpoints[k] = 0;

        }
        curveTangents = new int[30];
        splitTimes = new int[11];
        initParticles();
        allocHitTimes();
        initLanes();
        if(gameMode == 1)
            applySprintChampionshipColors();
        newBest = false;
        smoothedSpeed = 0;
    }

    public static final void freeSprint()
    {
        // Drops everything initSprint allocated; startSprint, updateSprint and drawSprint need initSprint
        // to run again first.
        unloadSprites(5);
        unloadSprites(6);
        unloadStrings(0);
        colorStops = null;
        stopDepths = null;
        playerMoving = false;
        laneDistances = null;
        delays = null;
        curveKeys = null;
        curveTangents = null;
        checkpoints = null;
        splitTimes = null;
        releaseParticles();
        freeHitTimes();
    }

    public static final void startSprint(boolean firstAttempt)
    {
        // athleteSpeed indexes laneDistances and delays, which hold 6 entries, so velocity +
        // currentCompetitor must stay below 6. The loop below reads checkpoints at 2 * j + 1, up to
        // index 11.
        athleteSpeed = velocity + currentCompetitor;
        resetRound();
        for(int i = 0; i < 11; i++)
            splitTimes[i] = -1;

        newBest = false;
        aimAcceleration = 0;
        figureSprite = -1;
        smoothedSpeed = 0;
        // set a bit for every slot whose entry is empty
        for(int j = velocity; j < velocity + currentCompetitor; j++)
            if(checkpoints[2 * j + 1] == 0)
                smoothedSpeed |= 1 << j;

    }

    // The championship's colours (gameMode 1) of the sprint's grass and track.
    public static final void applySprintChampionshipColors()
    {
        replaceColor(colorStops, 0x87D500, 0xA0DE00);
        replaceColor(colorStops, 0xEA4343, 0xEE516B);
    }

    public static final void resetRound()
    {
        elapsedTime = 0;
        cooldown = 0;
        eventPhase = 2;
        for(int i = 0; i < 6; i++)
        {
            laneDistances[i] = 0;
            // This is the lane's delay after 2000 ms before drawSprint switches it to sprite 104 or
            // 106.
            delays[i] = 100 + nextRandom() % 400;
        }

        // The start signal fires at 4000 + aimSpeed ms, so its timing differs each round.
        aimSpeed = nextRandom() % 1000;
        playerMoving = false;
        acceleration = 512;
        finalValue = 0;
        clock = 0;
        athleteHeight = -1;
        clearParticles();
        resetHitState();
    }

    public static final void updateSprint()
    {
        // wait until the start delay has run out
        if(clock >= 0)
        {
            clock -= cappedFrameDelta;
        } else
        {
            elapsedTime += cappedFrameDelta;
            if(!playerMoving)
            {
                // The first counted frame restarts at 0, dropping the delta just added.
                elapsedTime = 0;
                camHeight = 2192;
                // (playerCount - 1 - currentCompetitor) << 8, the same depth step drawSprint uses for
                // the starter.
                camZ = 3428 + (playerCount - 1 - currentCompetitor << 8);
                camAngle = 13840;
                playerMoving = true;
            }
            switch(eventPhase)
            {
            case 2:
                camX = 0;
                if(elapsedTime > 4000 + aimSpeed)
                {
                    // Restarting at 150 lines up with drawSprint, whose flash timer in this phase
                    // is elapsedTime - 150 and so starts at 0.
                    elapsedTime = 150;
                    eventPhase = 4;
                    playSoundEffect(10, 128, 1);
                    vibrate(300);
                    camX = 256;
                } else
                if(elapsedTime < 2000)
                {
                    if(cooldown == 0)
                    {
                        playSoundEffect(9, 128, 1);
                        cooldown = 1;
                    }
                    // Eases camX from -256 at 0 ms to 0 at 512 ms as (512 - t)^2 * 256 / 0x40000,
                    // e.g. t = 256 gives -64.
                    if(elapsedTime < 512)
                        camX = -((512 - elapsedTime) * (512 - elapsedTime) * 256) / 0x40000;
                    else
                        camX = 0;
                } else
                {
                    if(cooldown == 1)
                    {
                        playSoundEffect(9, 128, 1);
                        cooldown = 2;
                    }
                    // Mirror ease, from 0 at 2000 ms up to 256 at 2512 ms.
                    if(elapsedTime < 2512)
                    {
                        camX = 512 - (elapsedTime - 2000);
                        camX = 256 - (camX * camX * 256) / 0x40000;
                    } else
                    {
                        camX = 256;
                    }
                }
                break;

            case 4:
            {
                if(startTime < 0 && elapsedTime > 5000)
                {
                    runSpeed = 1024000;
                    startTime = elapsedTime;
                }
                int step = advanceDistance(elapsedTime);
                laneDistances[athleteSpeed] += step;
                // Milestone i takes the first time the player's value exceeds i * 2,560,000, and
                // an existing time is never overwritten. The loop stops at the first threshold not
                // yet passed, and the 11 entries span 0 to the finish value 25,600,000.
                for(int i = 0; i < 11 && laneDistances[athleteSpeed] > i * 2560000; i++)
                    if(splitTimes[i] < 0)
                        splitTimes[i] = elapsedTime;

                updateLanes();
                // Lanes with their smoothedSpeed bit set don't count toward the lead value.
                for(int i = 0; i <= athleteSpeed; i++)
                    if((smoothedSpeed & 1 << i) == 0 && laneDistances[i] / 1000 > acceleration)
                        acceleration = laneDistances[i] / 1000;

                // acceleration is in thousandths of a lane value; 25600 is the finish 25,600,000 /
                // 1000.
                if(acceleration * 1000 > 25600000)
                    acceleration = 25600;
                if(elapsedTime < 512)
                    camX = 512 - (512 - elapsedTime) * (512 - elapsedTime) * 256 / 0x40000 + laneDistances[athleteSpeed] / 1000;
                else
                if(startTime < 0)
                {
                    camX = 512;
                } else
                {
                    // The 512 lead shrinks as t * t / 8192 and reaches 0 exactly at 2048 ms (2048
                    // * 2048 / 8192 = 512), joining the branch above with no jump. rampStart is at
                    // least 512, so this never overlaps the opening ease.
                    int rampStart = startTime <= 512 ? 512 : startTime;
                    if(elapsedTime > rampStart + 2048)
                        camX = laneDistances[athleteSpeed] / 1000;
                    else
                        camX = laneDistances[athleteSpeed] / 1000 + 512 - (elapsedTime - rampStart) * (elapsedTime - rampStart) / 8192;
                }
                if(laneDistances[athleteSpeed] > 25600000)
                {
                    // time at which the finish value was crossed within this frame
                    phaseTime = elapsedTime - (cappedFrameDelta * (laneDistances[athleteSpeed] - 25600000)) / step;
                    laneDistances[athleteSpeed] = 25600000;
                    elapsedTime = phaseTime;
                    camX = 25600;
                    angle = runSpeed;
                    // A non-negative clock stops updateSprint's timeline, so elapsedTime stays put
                    // while this 1500 counts down.
                    clock = 1500;
                    eventPhase = 5;
                    resultText = replaceParam(labels[55], new StringBuffer().append(phaseTime / 1000).toString(), 1);
                    // phaseTime is in ms, so 12345 shows 12 and 34.
                    resultText = replaceParam(resultText, zeroPad((phaseTime / 10) % 100, 2), 2);
                    int rating;
                    if((rating = computeRating(phaseTime)) < 0)
                        rating = 0;
                    queueScore(-phaseTime, rating);
                    // The times are compared in hundredths of a second. bestScore holds the
                    // negated best time, so -bestScore is that time.
                    if(gameMode != 3 && phaseTime / 10 < -bestScore / 10)
                    {
                        newBest = true;
                        bestScore = -phaseTime;
                        drawBodyText(labels[89]);
                        playSoundEffect(5, 160, 1);
                    } else
                    {
                        newBest = false;
                    }
                    finalValue = elapsedTime + 200;
                    playSoundEffect(11, 128, 1);
                    vibrate(100);
                    fitPlayerLane();
                }
                break;
            }
            case 5:
            {
                int ramp = computeRampValue(elapsedTime - phaseTime, angle, 1024000, 512);
                laneDistances[athleteSpeed] = 25600000 + ramp;
                camX = (25600000 + computeRampValue(elapsedTime - phaseTime, angle, 0, 512)) / 1000;
                updateLanes();
                // athleteHeight stays -1 from resetRound until every counted lane reaches 25,600,000. It
                // then holds the time, 2000 ms later, at which the state changes.
                if(athleteHeight < 0)
                {
                    boolean allFinished = true;
                    for(int i = 0; i <= athleteSpeed; i++)
                        if((smoothedSpeed & 1 << i) == 0 && laneDistances[i] < 25600000)
                        {
                            allFinished = false;
                            break;
                        }

                    if(allFinished)
                        athleteHeight = elapsedTime + 2000;
                } else
                if(elapsedTime >= athleteHeight)
                    setState(5);
                break;
            }

            case 3:
                if(elapsedTime > 1000)
                {
                    camX -= cappedFrameDelta;
                    if(camX < -256)
                        camX = -256;
                }
                laneDistances[athleteSpeed] = 2048 * elapsedTime;
                if(elapsedTime > 2000)
                    if(aimAcceleration < 2)
                    {
                        resetRound();
                        eventPhase = 2;
                        elapsedTime = 0;
                    } else
                    {
                        queueScore(0, 0);
                        setState(5);
                    }
                break;
            }
        }
    }

    public static final void drawSprint()
    {
        if(screenState == 3)
            updateRaceIntro();
        projectPoints(stopDepths, colorStops);
        // The sky above the first stop's row, as the spin's drawScenery fills it, then the ground.
        fillGradientRect(0, 0, 240, colorStops[0] >> 16, 7852031, 9295615, 20);
        drawBackdrop();
        int topY = 319 - fontHeight(0) - 21 - 1;
        for(int lane = 0; lane <= athleteSpeed; lane++)
        {
            if((smoothedSpeed & 1 << lane) != 0)
                continue;
            boolean cpuLane = false;
            if(lane < velocity)
                cpuLane = true;
            if(gameMode == 3)
                projectPoint(laneDistances[lane] / 1000, 0, 4224);
            else
                projectPoint(laneDistances[lane] / 1000, 0, (21 - lane << 8) + 128);
            if(lane == athleteSpeed && screenY - 21 < topY)
                topY = screenY - 21;
            if(eventPhase != 2 && laneDistances[lane] > 0)
            {
                drawSpriteWithAnchor(185, screenX - 26, screenY + 4, Graphics.VCENTER | Graphics.HCENTER, 0);
                // Advances one sprite per 128,000 units and cycles through 10, so 2,560,000 gives
                // 20 % 10 = 0.
                int digitSprite = laneDistances[lane] * 10 / 1280000 % 10;
                if(cpuLane)
                    digitSprite += 93;
                else
                    digitSprite += 121;
                drawSpriteWithAnchor(digitSprite, screenX, screenY + 4, Graphics.BOTTOM | Graphics.RIGHT, 0);
                continue;
            }
            int sprite = 103;
            if(cpuLane)
                sprite = 105;
            int spriteOffsetX = 12;
            int spriteOffsetY = 6;
            if(screenState == 5 || screenState == 4 && playerMoving && (eventPhase == 4 || eventPhase == 3 || eventPhase == 2 && elapsedTime >= 2000 + delays[lane]))
            {
                sprite = 104;
                if(cpuLane)
                    sprite = 106;
                spriteOffsetX = 15;
                spriteOffsetY = 11;
            }
            drawSpriteWithAnchor(sprite, screenX + spriteOffsetX, screenY + spriteOffsetY, Graphics.BOTTOM | Graphics.RIGHT, 0);
        }

        // The shift covers the whole sum, not just the bracket.
        projectPoint(256, 0, 14 + (playerCount - 1 - currentCompetitor) << 8);
        int starterSprite = 182;
        if(playerMoving && screenState == 4)
            if(eventPhase == 2 && elapsedTime < 2000)
                starterSprite = 107;
            else
                starterSprite = 108;
        drawSpriteWithAnchor(starterSprite, screenX - 35, 320, Graphics.BOTTOM | Graphics.LEFT, 0);
        int flashTime = -1;
        if(screenState == 4 && eventPhase == 4)
            flashTime = elapsedTime - 150;
        else
        if(screenState == 4 && eventPhase == 3)
            if(elapsedTime < 500)
                flashTime = elapsedTime;
            else
                flashTime = elapsedTime - 500;
        if(flashTime >= 0 && flashTime < 1000)
        {
            int flashSprite = 109;
            int flashX = (screenX - 35) + 50;
            int flashY = 251;
            if(liveParticleCount == 0 && flashTime < 250)
                spawnSmoke(flashX, 251);
            if(flashTime > 140)
            {
                flashSprite++;
                flashX += 2 + (((flashTime - 140) * 36) / 4000);
                flashY = 251 - (5 + (((flashTime - 140) * 42) / 4000));
            }
            if(flashTime > 500)
                flashSprite++;
            drawSpriteWithAnchor(flashSprite, flashX, flashY, Graphics.BOTTOM | Graphics.LEFT, 0);
            updateParticles();
        } else
        {
            updateParticles();
        }
        if(screenState == 4 && eventPhase == 4 && (startTime >= 0 || elapsedTime <= 5000 || !blinkOn))
            drawHitMarkers(elapsedTime, topY);
        if(screenState == 4)
        {
            int resultTime = 0;
            int fade = 0;
            if(eventPhase == 5)
                resultTime = phaseTime;
            else
            if(eventPhase == 4)
                resultTime = elapsedTime;
            else
            if(eventPhase == 2 && elapsedTime < 500)
                fade = ((500 - elapsedTime) * 0x10000) / 500;
            if(resultTime >= 0)
                drawResultBar(resultTime, fade, false);
            if(eventPhase == 3)
                drawDialogBox();
            if(eventPhase == 5)
            {
                // The finish sets clock to 1500 and time is frozen until it runs out, so this
                // white screen covers the first 200 ms of that pause. The panel below appears only
                // after the pause.
                if(clock >= 1300)
                {
                    graphics.setColor(0xffffff);
                    graphics.fillRect(0, 0, 240, 320);
                }
                if(newBest && gameMode != 3 && clock < 0)
                    drawDialogBox();
            }
        }
    }

    // Sprint time in ms to a rating, in two linear pieces: 9770 gives 250, 10500 gives 200 and
    // 14200 gives 0.
    public static final int computeRating(int time)
    {
        if(time < 10500)
            return 250 - ((time - 9770) * 50) / 730;
        else
            return 200 - ((time - 10500) * 200) / 3700;
    }

    // Distance covered while the speed changes linearly from startSpeed to endSpeed over
    // rampTime, then at endSpeed for the rest of the time.
    public static final int computeRampValue(int time, int startSpeed, int endSpeed, int rampTime)
    {
        int ramp = time < rampTime ? time : rampTime;
        // The speed has changed by ramp / rampTime of the difference, and the distance gained by
        // the change is half of that times ramp.
        int value = ((endSpeed - startSpeed) / 1000) * ramp / rampTime * ramp / 2 + (startSpeed / 1000) * ramp;
        if(time > rampTime)
            value += (endSpeed / 1000) * (time - rampTime);
        return value;
    }

    // Scales value to 0..10000 of total, ordering the operations to stay within int.
    public static final int scaleValue(int value, int total)
    {
        return value < 200000 ? (value * 10000) / total : value < 2000000 ? (value * 1000) / (total / 10) : (value * 100) / (total / 100);
    }

    // Sets up the computer lanes below velocity: checkpoints holds each lane's start and finish
    // time, curveKeys its five distances at 0, 1/4, 1/2, 3/4 and all of the run time.
    public static final void initLanes()
    {
        for(int lane = 0; lane < velocity; lane++)
        {
            if(!resumedFromSave)
            {
                checkpoints[lane * 2] = 300 + nextRandom() % 900;
                int level = competitors[5 - lane].skill + nextRandom() % 20;
                if(level >= 200)
                    checkpoints[lane * 2 + 1] = 9770 + (nextRandom() % 720 + (250 - level) * 730) / 50;
                else
                    checkpoints[lane * 2 + 1] = 10500 + (nextRandom() % 3700 + (200 - level) * 3700) / 200;
                curveKeys[lane * 5] = 0;
                curveKeys[lane * 5 + 4] = 25600000;
                if((nextRandom() & 1) == 0)
                {
                    curveKeys[lane * 5 + 1] = 5120000 + nextRandom() % 512000 - 256000;
                    curveKeys[lane * 5 + 2] = 11520000 + nextRandom() % 512000 - 256000;
                    curveKeys[lane * 5 + 3] = 17920000 + nextRandom() % 512000 - 256000;
                } else
                {
                    curveKeys[lane * 5 + 1] = 7680000 + nextRandom() % 512000 - 256000;
                    curveKeys[lane * 5 + 2] = 14592000 + nextRandom() % 512000 - 256000;
                    curveKeys[lane * 5 + 3] = 20992000 + nextRandom() % 512000 - 256000;
                }
            }
            int rating;
            if((rating = computeRating(checkpoints[lane * 2 + 1])) < 0)
                rating = 0;
            // queueScore writes the slot at currentCompetitor, so it holds this lane's slot for the call.
            int savedCompetitor = currentCompetitor;
            currentCompetitor = 5 - lane;
            queueScore(-checkpoints[lane * 2 + 1], rating);
            currentCompetitor = savedCompetitor;
        }

        computeSplines(0, velocity + currentCompetitor);
    }

    // Tangents at the five knots of each lane's curve; knot 0 must be 0 and knot 4 25600000.
    public static final void computeSplines(int first, int count)
    {
        for(int lane = first; lane < first + count; lane++)
        {
            int base = lane * 5;
            int p1 = curveKeys[base + 1];
            int p2 = curveKeys[base + 2];
            int p3 = curveKeys[base + 3];
            curveTangents[base] = (102 * p1 - 30 * p2 + 11 * p3 - 3 * 25600000) / 63;
            curveTangents[base + 1] = (-15 * p1 + 60 * p2 - 22 * p3 + 6 * 25600000) / 63;
            curveTangents[base + 2] = (-42 * p1 - 21 * p2 + 77 * p3 - 21 * 25600000) / 63;
            curveTangents[base + 3] = (12 * p1 - 48 * p2 + 5 * p3 + 33 * 25600000) / 63;
            curveTangents[base + 4] = (-6 * p1 + 24 * p2 - 97 * p3 + 78 * 25600000) / 63;
        }
    }

    // Moves every counted computer lane along its curve to elapsedTime.
    public static final void updateLanes()
    {
        for(int lane = 0; lane < athleteSpeed; lane++)
            if((smoothedSpeed & 1 << lane) == 0)
            {
                int previous = laneDistances[lane];
                if(elapsedTime < checkpoints[lane * 2])
                {
                    laneDistances[lane] = 0;
                } else
                {
                    int progress = scaleValue(elapsedTime - checkpoints[lane * 2], checkpoints[lane * 2 + 1] - checkpoints[lane * 2]);
                    int knot = lane * 5 + progress / 2500;
                    if(progress >= 10000)
                    {
                        // past the finish the lane ramps from its last quarter's speed to 1024000
                        laneDistances[lane] = 25600000 + computeRampValue(progress - 10000, ((curveKeys[lane * 5 + 4] - curveKeys[lane * 5 + 3]) * 10) / 25, 1024000, 2048);
                    } else
                    {
                        // cubic Hermite step within one quarter of the run time
                        int frac = progress % 2500;
                        int frac2 = (frac * frac) / 2500;
                        int frac3 = (frac2 * frac) / 2500;
                        int quad = 3 * (curveKeys[knot + 1] - curveKeys[knot]) - 2 * curveTangents[knot] - curveTangents[knot + 1];
                        int cubic = 2 * (curveKeys[knot] - curveKeys[knot + 1]) + curveTangents[knot] + curveTangents[knot + 1];
                        laneDistances[lane] = curveKeys[knot] + (curveTangents[knot] / 2500) * frac + (quad / 2500) * frac2 + (cubic / 2500) * frac3;
                    }
                }
                if(previous < 25600000 && laneDistances[lane] >= 25600000)
                    finalValue = elapsedTime + 200;
            }

    }

    // Turns the player's checkpoint times into a curve for the player's lane.
    public static final void fitPlayerLane()
    {
        int slot = velocity + currentCompetitor;
        if((smoothedSpeed & 1 << (6 - playerCount) + currentCompetitor) == 0)
        {
            checkpoints[slot * 2] = splitTimes[0];
            checkpoints[slot * 2 + 1] = splitTimes[10];
            curveKeys[slot * 5] = 0;
            curveKeys[slot * 5 + 4] = 25600000;
            for(int i = 0; i < 11; i++)
                splitTimes[i] = scaleValue(splitTimes[i], splitTimes[10]);

            for(int segment = 1; segment < 4; segment++)
            {
                for(int knot = 0; knot < 10; knot++)
                    if(splitTimes[knot] <= 2500 * segment && splitTimes[knot + 1] > 2500 * segment)
                    {
                        // The quarter's share of the gap between the two checkpoints, in long so
                        // that 2560000 times a gap over 838 does not overflow.
                        curveKeys[slot * 5 + segment] = knot * 2560000 + (int)((2560000L * (2500 * segment - splitTimes[knot])) / (splitTimes[knot + 1] - splitTimes[knot]));
                        break;
                    }

            }

            computeSplines(slot, 1);
        }
    }

    // Intro camera of state 3: camX eases from 25600 down to -256 between 500 and 4500 ms while
    // the camera swings from close up to the start view between 2500 and 6500 ms.
    public static final void updateRaceIntro()
    {
        camHeight = 2192;
        camZ = 3428 + (playerCount - 1 - currentCompetitor << 8);
        camAngle = 13840;
        if(elapsedTime >= 8500)
        {
            camX = 0;
        } else
        if(elapsedTime >= 500)
        {
            int curve = (elapsedTime - 500 << 14) / 4000 - 16384;
            camX = 26880 - (((24576 * curve >> 14) - (8192 * ((curve * curve >> 14) * curve >> 14) >> 14)) * 26880 >> 14);
            if(elapsedTime < 2500)
            {
                camHeight = 512;
                camAngle = 512;
            } else
            if(elapsedTime < 6500)
            {
                int ease = 256 - (sinTable[(180 * (elapsedTime - 2500)) / 4000 + 90] >> 6);
                camHeight = 512 + (1680 * ease) / 512;
                camAngle = 512 + (13328 * ease) / 512;
            }
        } else
        {
            camX = 53760;
            camHeight = 512;
            camAngle = 512;
        }
        // maps 53760 to 25600 and 0 to -256
        camX = -256 + (camX * 101) / 210;
        elapsedTime += cappedFrameDelta;
    }




    public static final void drawDistanceRuler(int startMark, int endMark, int progress) {
        int shownCount = currentCompetitor;
        // Marks are scaled up by 32 so the interpolation keeps fractional precision, and progress
        // (0..255) is scaled by 64 so 255 maps to 16320, just short of the full blend of 16384.
        int viewPos = lerp(startMark << 5, endMark << 5, progress << 6) >> 5;
        int meters;
        // world distance converted to meters, then to ruler pixels (146 per 100)
        int offset = ((meters = (baseY - 20513 << 1) / 5 * 100 >> 8) - 1300) * 146 / 100;
        // Screen x of the landing mark, with viewPos placed at x = 72; tick k lands at (1300 +
        // 100k - viewPos) * 146 / 100 + 72 and is labelled 13 + k. For example, baseY 46113
        // gives meters 4000.
        int baseX = (meters - viewPos) * 146 / 100 + 72;
        if (attemptCount > 0) {
            shownCount = 6;
        }
        // Score roll-down: each frame keeps 7/8 of scoreRollDown while it is above 128. Starting from
        // 1500, the shown score begins 11 below the final score (1500 / 128) and the roll settles
        // at 116, so the subtracted amount reaches 0.
        if (scoreRollDown > 128) {
            scoreRollDown = scoreRollDown * 7 >> 3;
        }
        drawBackdrop();
        int currentShown = 0;
        if (jumperDistance(currentCompetitor) <= endMark) {
            currentShown = 1;
        }
        for (int tick = 0; tick < 8; tick++) {
            int tickX = baseX - offset + tick * 146;
            int label = tick + 13;
            drawSpriteWithAnchor(153 + label / 10 % 10, tickX - 7 - 14, 105, Graphics.BOTTOM | Graphics.LEFT, 0);
            drawSpriteWithAnchor(153 + label % 10, tickX - 7, 105, Graphics.BOTTOM | Graphics.LEFT, 0);
            drawSpriteWithAnchor(5, tickX, 116, Graphics.BOTTOM | Graphics.HCENTER, 0);
            drawSpriteWithAnchor(180, tickX + 73, 116, Graphics.BOTTOM | Graphics.HCENTER, 0);
        }
        int arrowX = baseX + 36;
        // Whichever arrow sits lower on screen is drawn last, so it overlaps the other.
        if (arrowOffsetY < 0) {
            drawSpriteWithAnchor(4, arrowX + arrowOffsetX, 205 + arrowOffsetY, Graphics.VCENTER | Graphics.LEFT, 0);
            drawSpriteWithAnchor(4, arrowX, 205, Graphics.VCENTER | Graphics.LEFT, 0);
        } else {
            drawSpriteWithAnchor(4, arrowX, 205, Graphics.VCENTER | Graphics.LEFT, 0);
            drawSpriteWithAnchor(4, arrowX + arrowOffsetX, 205 + arrowOffsetY, Graphics.VCENTER | Graphics.LEFT, 0);
        }
        graphics.setColor(16711680);
        graphics.drawLine((bestScore - viewPos) * 146 / 100 + 72, 126, (bestScore - viewPos) * 146 / 100 + 72 + 72, 283);
        graphics.setColor(14093067);
        graphics.drawLine((bestScore - viewPos) * 146 / 100 + 72, 126, (bestScore - viewPos) * 146 / 100 + 72 + 4, 135);
        graphics.drawLine((bestScore - viewPos) * 146 / 100 + 72, 126, (bestScore - viewPos) * 146 / 100 + 72 + 4, 135);
        graphics.setColor(16777215);
        if (progress > 192 && (progress >> 4 & 1) == 1 && currentShown != 0) {
            drawJumperMark(baseX);
        }
        for (int index = 0; index < shownCount; index++) {
            // When currentShown is set, the current jumper is left out here because the blinking
            // mark and flag below draw it.
            if (index != currentCompetitor || currentShown == 0) {
                drawJumperMark(baseX + (jumperDistance(index) - meters) * 146 / 100);
            }
        }
        graphics.setColor(8092027);
        int index;
        for (index = 0; index < shownCount; index++) {
            if (index != currentCompetitor || currentShown == 0) {
                // Heights are staggered by index so flags at nearby distances don't cover each
                // other: index 0 gives 14 and index 5 gives 24.
                int poleHeight = (22 + index * 3 << 1) / 3;
                int poleX = (jumperDistance(index) - meters) * 146 / 100 + baseX + 72;
                graphics.drawLine(poleX, 283, poleX, 283 - poleHeight);
                drawSpriteWithAnchor(16 + competitors[index].colorIndex, poleX, 283 - poleHeight, Graphics.BOTTOM | Graphics.LEFT, 0);
            }
        }
        // the current jumper's flag blinks once the ruler has scrolled in
        if (currentShown != 0 && progress > 192 && (progress >> 6 & 1) == 1) {
            // After the loop, index equals shownCount, so this pole stands one step taller than
            // every pole drawn above.
            int poleHeight = (22 + index * 3 << 1) / 3;
            graphics.setColor(8092027);
            int poleX = baseX + 72;
            graphics.drawLine(poleX, 283, poleX, 283 - poleHeight);
            drawSpriteWithAnchor(16 + competitors[currentCompetitor].colorIndex, poleX, 283 - poleHeight, Graphics.BOTTOM | Graphics.LEFT, 0);
        }
    }

    public static final void drawJumper() {
        int jumperX;
        // projectPoint leaves its result in screenX/screenY, which the sprite call below reads.
        projectPoint(jumperX = clock / 1000, 0, 6272);
        drawSpriteWithAnchor(185, screenX, screenY, Graphics.VCENTER | Graphics.RIGHT, 0);
        if (elapsedTime > 4) {
            if (jumperX >= checkpoints[6] && jumperX < baseY) {
                drawWorldSprite(jumperX, distance / 4, 6272, curveTangents[figureSprite]);
            } else if (jumperX >= baseY) {
                if (phaseTime > 350) {
                    // Cycles through 10 frames, one step per 160 world units travelled.
                    drawWorldSprite(jumperX, distance / 4, 6272, 121 + clock / 160000 % 10);
                } else {
                    drawWorldSprite(jumperX, distance / 4, 6272, 9);
                }
                projectPoint(baseY, 0, 6272);
                particleAnchorX = projX;
                particleAnchorY = projY;
                projectPoint(jumperX, 0, 6272);
                // The shadow offset follows the jumper's screen distance from the landing point,
                // divided by 256.
                setOffset(-(projX - particleAnchorX) >> 8, -(projY - particleAnchorY) >> 8);
            } else {
                drawWorldSprite(jumperX, distance / 4, 6272, 121 + clock / 160000 % 10);
            }
            for (int mark = 0; mark < 2; mark++) {
                drawWorldSprite(checkpoints[(mark << 2) + 2], 0, 5728, 169 + checkpoints[(mark << 2) + 3]);
                drawSpriteWithAnchor(194, screenX, screenY + 28, Graphics.BOTTOM | Graphics.RIGHT, 0);
                if (jumperX < baseY && checkpoints[(mark << 2) + 3] == 5) {
                    particleAnchorX = projX;
                    particleAnchorY = projY;
                    projectPoint(jumperX, 0, 5728);
                    setOffset(particleAnchorX - projX + 10 >> 8, particleAnchorY - projY >> 8);
                }
            }
            if (activeIndex < 2 || jumperX < checkpoints[6] + 384) {
                drawWorldSprite(jumperX, 0, 5576, 168);
            }
        } else {
            if (elapsedTime != 1 && elapsedTime != 0) {
                drawSpriteWithAnchor(121 + clock / 160000 % 10, screenX, screenY, Graphics.BOTTOM | Graphics.RIGHT, 0);
            } else {
                drawSpriteWithAnchor(184, screenX - 13, screenY + 2, Graphics.BOTTOM | Graphics.RIGHT, 0);
            }
            if (screenState == 4 && (elapsedTime == 2 || elapsedTime == 1) && jumperX < 17920 && (startTime >= 0 || elapsedMs <= 5000 || !blinkOn)) {
                drawHitMarkers(phaseTime, 160);
            }
        }
        updateParticles();
    }

    public static final void drawCloseup() {
        // Horizontal position relative to world x 19968, scaled by 180/512.
        int x = (clock / 1000 - 19968) * 180 >> 9;
        // Height is capped at 65536 so blend is never negative. Height 65536 gives blend 0 (scale
        // 380) and height 32768 gives blend 256 (scale 340).
        if (athleteHeight > 65536) {
            athleteHeight = 65536;
        }
        int blend = 65536 - athleteHeight >> 7;
        // Profile values are 16.16 fixed point; this is the integer part of the average of the two
        // entries.
        int groundY = delays[16] + delays[14] >> 17;
        // At height 32768 the first term is 0 and the jumper sits at groundY / 3.
        int jumperY = ((athleteHeight - 32768 >> 7) * groundY >> 7) / 3 + groundY / 3;
        int scale = (340 * blend >> 8) + (380 * (256 - blend) >> 8);
        drawSpriteWithAnchor(2, -12 + x + 7, groundY, Graphics.TOP | Graphics.RIGHT, 0);
        boolean offscreen = false;
        // Flags the closeup as past the right side once the sprite x exceeds 193.
        if (-12 + x + 7 > 193) {
            offscreen = true;
        }
        pastRightEdge = offscreen;
        drawRotatedSprite(1, -12 + x - -6 - 41, jumperY - 21, scale, 0);
    }

    public static final void drawJumpTrack() {
        projectPoints(profileDepths, colorStops);
        if (gameMode != 1) {
            // The sky gradient ends at the first profile point's screen y (its integer part).
            fillGradientRect(0, (colorStops[0] >> 16) - 320, 240, 320, 127, 8355839, 20);
        } else {
            fillGradientRect(0, (colorStops[0] >> 16) - 320, 240, 320, 16751616, 16768372, 20);
        }
        drawBackdrop();
        if (gameMode == 1) {
            drawWorldSprite(19200, 5120, 46080, 10);
        }
        // Scenery is drawn only when the profile's first point lies below the top of the screen.
        if (colorStops[0] >> 16 > 0) {
            int sceneryHeight = perspectiveScale(0, 23552);
            int sceneryTop = (colorStops[0] >> 16) + 1;
            int sceneryHorizon = difficulty + 1;
            boolean highlight = false;
            if (gameMode != 3 && elapsedTime == 5 && activeIndex == 2 && baseY > 31488) {
                highlight = true;
            }
            drawBuildings(sceneryHeight, sceneryTop, sceneryHorizon, highlight);
        }
        int firstSegment = 0;
        // Scanning restarts two segments before the last one drawn. The loop stops at the first
        // segment whose far post is right of x = 240, and cooldown records the last segment
        // drawn.
        if (cooldown - 2 >= 0) {
            firstSegment = cooldown - 2;
        }
        int startSegment = firstSegment;
        for (int segment = firstSegment; segment < 10; segment++) {
            projectPoint(segment * 2560, 0, 6816);
            int farX;
            if ((farX = screenX) > 240) {
                break;
            }
            int farY = screenY;
            projectPoint(segment * 2560, 0, 5984);
            drawSpriteWithAnchor(197, screenX, screenY, Graphics.BOTTOM | Graphics.RIGHT, 0);
            drawSpriteWithAnchor(196, farX, farY, Graphics.BOTTOM | Graphics.RIGHT, 0);
            cooldown = segment;
        }
        graphics.setColor(16777215);
        for (int segment = startSegment; segment < 11; segment++) {
            int lineX = segment * 10 << 8;
            int shift = -1;
            projectPoint(lineX, 0, 5576);
            int startX;
            if ((startX = screenX) > 240) {
                break;
            }
            if (startX >= 0) {
                int startY = screenY;
                projectPoint(lineX, 0, 4480);
                int endX = screenX;
                int endY = screenY;
                graphics.drawLine(startX - 1, startY, endX - 1, endY);
                // Together with the line above, this draws each track line 3 pixels wide, at
                // offsets -1, 0 and +1.
                for (int pass = 0; pass < 2; pass++) {
                    shift++;
                    if (pass < 1) {
                        graphics.drawLine(startX + shift, startY, endX + shift, endY);
                    } else {
                        graphics.drawLine(startX + shift, startY, endX + shift, endY);
                    }
                }
            }
        }
        projectPoint(17920, 0, 6784);
        int leftX = screenX;
        int leftY = screenY;
        projectPoint(20481, 0, 6784);
        int rightX = screenX;
        int rightY = screenY;
        // The band between world x 17920 and 20481 is drawn only when it overlaps the
        // 240-pixel-wide screen. It is 10 white columns followed by 7 coloured ones.
        if (leftX <= 240 && rightX >= 0) {
            projectPoint(20481, 0, 6016);
            int nearRightX = screenX;
            int nearRightY = screenY;
            graphics.setColor(16777215);
            graphics.drawLine(nearRightX, nearRightY, rightX, rightY);
            for (int line = 1; line < 10; line++) {
                graphics.drawLine(nearRightX + line, nearRightY, rightX + line, rightY);
            }
            graphics.setColor(7540752);
            for (int line = 10; line < 17; line++) {
                graphics.drawLine(nearRightX + line, nearRightY, rightX + line, rightY);
            }
            graphics.drawLine(nearRightX + 16, nearRightY, rightX + 16, rightY);
            projectPoint(19968, 0, 6016);
            int nearMidX = screenX;
            int nearMidY = screenY;
            projectPoint(19968, 0, 6784);
            int farMidX = screenX;
            int farMidY = screenY;
            graphics.setColor(16777215);
            graphics.drawLine(nearMidX, nearMidY, farMidX, farMidY);
            projectPoint(17920, 0, 6016);
            int nearLeftX = screenX;
            int nearLeftY = screenY;
            graphics.setColor(16777215);
            graphics.drawLine(nearLeftX, nearLeftY, leftX, leftY);
        }
        drawDecorations();
        for (int tree = 0; tree < 7; tree++) {
            drawWorldSprite(curveKeys[tree], 0, 16384, 183);
        }
        for (int pole = 0; pole < 4; pole++) {
            projectPoint(pole * 7680 - 768, 0, 8448);
            drawBanner(screenX, screenY, false);
        }
        if (elapsedTime == 4 && foulFlagRaised) {
            drawWorldSprite(20481, 0, 7680, 201);
        } else {
            drawWorldSprite(20481, 0, 7680, 200);
        }
        drawWorldSprite(512, 0, 7680, 199);
        drawWorldSprite(3072, 0, 7680, 199);
        drawWorldSprite(23040, 0, 7680, 199);
        drawWorldSprite(26880, 0, 7680, 199);
    }

    public static final void drawTripleJump() {
        if (screenState == 14) {
            if (!resultsProfileLoaded) {
                resultsProfileLoaded = true;
            }
            // Progress is phaseTime scaled so that 2000 ms reaches 255, then held there; 1000 ms
            // gives 128.
            drawDistanceRuler(rulerStartDistance, rulerEndDistance, (phaseTime << 8) / 2000 < 255 ? (phaseTime << 8) / 2000 : 255);
            graphics.setColor(16777215);
            drawText(1024, competitors[currentCompetitor].playerName, 120, 177, Graphics.BOTTOM | Graphics.HCENTER);
            if (phaseTime > 2000) {
                drawResultBar(cpuResults[currentCompetitor], 0, true);
            } else {
                drawResultBar(cpuResults[currentCompetitor] - scoreRollDown / 128, 0, true);
            }
            // After 3000 ms the results screen allows advancing. Clearing resultsProfileLoaded lets the
            // next results setup run again.
            if (phaseTime > 3000) {
                nextCompetitorDue = true;
                resultsProfileLoaded = false;
            }
            return;
        }
        if (screenState < 4) {
            updateTripleJump();
        }
        switch (elapsedTime) {
            case 0:
                {
                    // A blend of 16384 means fully at the end value. With this formula the pan
                    // reaches that point after 10000 ms, so 5000 ms gives 8192. This phase
                    // advances phaseTime itself.
                    int blend = (phaseTime << 14) / 10000;
                    camX = lerp(31232, clock / 1000, blend);
                    camHeight = lerp(1280, 2560, blend);
                    camZ = 3200;
                    camAngle = lerp(3840, 7680, blend);
                    phaseTime += cappedFrameDelta;
                    break;
                }
            case 1:
                camX = clock / 1000;
                camHeight = 2560;
                camZ = 3200;
                camAngle = 7680;
                break;
            case 2:
                {
                    int lead;
                    // clock is kept in thousandths of a world unit, so 17920000 is world x
                    // 17920. There is no lead before that point and a lead of one third of the
                    // excess after it.
                    if (clock < 17920000) {
                        lead = 0;
                    } else {
                        lead = (clock - 17920000) / 3;
                    }
                    camX = (clock + lead + (19968000 - absValue(clock - 19968000)) / 100) / 1000;
                    camHeight = 2560 - (19968 - absValue(clock / 1000 - 19968) >> 4);
                    camZ = 3200;
                    camAngle = 7680 - (19968 - absValue(clock / 1000 - 19968)) / 5;
                    break;
                }
            case 4:
                {
                    if (!foulFlagRaised && phaseTime > 2000) {
                        foulFlagRaised = true;
                    }
                    if (!foulTimerStarted) {
                        phaseTime = 0;
                        foulTimerStarted = true;
                    }
                    int blend;
                    // The camera move lasts 4000 ms and then holds at the end point.
                    if ((blend = phaseTime * 16384 / 4000) > 16384) {
                        blend = 16384;
                    }
                    int liftY = lerp(2560, 1280, 24480);
                    int focusEnd = lerp(256, 512, 24480);
                    camX = lerp(20864, 21537, blend);
                    camHeight = lerp(1280, liftY, blend);
                    camZ = lerp(3200, 3072, blend);
                    camAngle = lerp(3712, focusEnd, blend);
                    // phaseTime stops growing at 50000 ms, and the jumper stops being moved by
                    // advanceDistance at the same point.
                    if (phaseTime < 50000) {
                        phaseTime += cappedFrameDelta;
                        clock += advanceDistance(phaseTime);
                    }
                    break;
                }
            case 5:
                if (descentFrames == 1) {
                    // The catch-up speed is taken from the camera gap only on the first follow
                    // frame. It then decays by alphaLevel / 256 each frame. cappedFrameDelta must be
                    // non-zero.
                    angle = (clock - camX * 1000) / cappedFrameDelta;
                }
                if (descentFrames > 0 && angle > 0) {
                    // Breaking here leaves camHeight, camZ and camAngle unchanged while the
                    // camera is still catching up.
                    camX += angle * cappedFrameDelta / 1000 * alphaLevel >> 8;
                    break;
                }
                camX = clock / 1000;
                camHeight = 1280;
                camZ = 3200;
                camAngle = 3840;
                break;
            default:
                break;
        }
        if (elapsedTime == 6) {
            if (!resultsProfileLoaded) {
                colorStops = stopDepths;
                // Profiles store (x, y) pairs, so the point count is half the array length. The
                // swap happens once, guarded by resultsProfileLoaded.
                colorStopCount = colorStops.length / 2;
                resultsProfileLoaded = true;
            }
            // In screenState 4 this phase's timer is not advanced here.
            if (screenState != 4) {
                phaseTime += cappedFrameDelta;
            }
            drawDistanceRuler(rulerStartDistance, rulerEndDistance, (phaseTime << 8) / 2000 < 255 ? (phaseTime << 8) / 2000 : 255);
            if (newBest) {
                drawDialogBox();
            }
        } else if (elapsedTime == 3) {
            // The closeup profile is swapped in once. The branch below swaps the track profile
            // back in when phase 4 or 5 follows.
            if (!closeupProfileLoaded) {
                colorStops = delays;
                colorStopCount = colorStops.length / 2;
                closeupProfileLoaded = true;
            }
            drawBackdrop();
            drawSpriteWithAnchor(3, 180, delays[16] + delays[14] >> 17, Graphics.VCENTER | Graphics.HCENTER, 0);
            // Blinks with a 300 ms period, 150 ms on and 150 ms off.
            if ((phaseTime / 150 & 1) == 0) {
                drawSpriteWithAnchor(194, 120, 240, Graphics.BOTTOM | Graphics.HCENTER, 0);
            }
            drawCloseup();
        } else {
            if ((elapsedTime == 5 || elapsedTime == 4) && closeupProfileLoaded) {
                colorStops = laneDistances;
                colorStopCount = colorStops.length / 2;
                closeupProfileLoaded = false;
            }
            drawJumpTrack();
            drawJumper();
            if (foulFlagRaised) {
                drawDialogBox();
            }
        }
        if (screenState != 3 && elapsedTime != 6 && elapsedTime != 4) {
            if (elapsedTime == 1) {
                int fadeTime;
                if ((fadeTime = phaseTime) > 1000) {
                    fadeTime = 1000;
                }
                // (char) -1 is 65535; over the first 1000 ms the value fades linearly to 0. At 500
                // ms, for example, it is 65535 - 32767 = 32768.
                drawResultBar(0, (char) -1 - fadeTime * (char) -1 / 1000, true);
                return;
            }
            int distance;
            // The distance runs with the jumper until baseY and then freezes at that point.
            // It is never negative and is forced to 0 during the closeup.
            if (clock / 1000 < baseY) {
                distance = clock / 1000 - 20513;
            } else {
                distance = baseY - 20513;
            }
            if (distance < 0) {
                distance = 0;
            }
            if (elapsedTime == 3) {
                distance = 0;
            }
            // Same conversion as the ruler uses. A distance of 25600 world units shows as 4000.
            drawResultBar(distance * 2 / 5 * 100 / 256, 0, true);
        }
    }

    public static final void loadTripleJump() {
        loadSpriteSheet(1);
        loadSpriteSheet(6);
        // checkpoints is allocated here, so loadTripleJump must run before resetJump clears it.
        curveTangents = loadInts(0, 1596, 100, null);
        checkpoints = new int[8];
        laneDistances = loadInts(0, 1012, 344, null);
        // Profile entries alternate depth and colour; profileDepths keeps only the depths.
        colorStopCount = laneDistances.length / 2;
        profileDepths = new int[colorStopCount];
        for (int point = 0; point < colorStopCount; point++) {
            profileDepths[point] = laneDistances[point << 1];
        }
        delays = loadInts(0, 1356, 128, null);
        stopDepths = loadInts(0, 1484, 112, null);
        curveKeys = new int[7];
        projectedPointCount = colorStopCount;
        // Any real distance is below this starting value, so the first comparison always replaces
        // it.
        aimSpeed = 1000000000;
        rulerStartDistance = 1829;
        rulerEndDistance = 1829;
        foulFlagRaised = false;
        initParticles();
        allocHitTimes();
        for (int tree = 0; tree < 7; tree++) {
            // Tree positions are whole multiples of 256.
            curveKeys[tree] = nextRandom() % 160 << 8;
        }
        // All three profiles must be loaded before the shifts are applied to them.
        if (gameMode == 1) {
            int[] shifts = loadInts(0, 2040, 72, null);
            applyColorMap(laneDistances, shifts, 0, 3);
            applyColorMap(delays, shifts, 3, 2);
            applyColorMap(stopDepths, shifts, 5, 4);
        }
    }

    // The landing pit: two sand-coloured bands from x 28672 to 33792, in the championship's
    // colours when gameMode is 1, drawn while its near end is not right of the screen.
    public static final void drawDecorations() {
        projectPoint(28672, 256, 7184);
        if (screenX > 240) {
            return;
        }
        boolean championship = gameMode == 1;
        fillSpan(28672, 33792, 6896, 5648, championship ? 14656069 : 14659429);
        fillSpan(28672, 33792, 7152, 6896, championship ? 11301667 : 11304243);
    }

    // Fills the ground between two depths, from x nearX to x farX; the screen y of a point on the
    // ground depends on its depth alone, so both ends share the two rows.
    public static final void fillSpan(int nearX, int farX, int depthTop, int depthBottom, int color) {
        projectPoint(nearX, 0, depthTop);
        // projectPoint overwrites the shared screenX and screenY, so each result is copied before
        // the next call.
        int leftTopX = screenX;
        int topY = screenY;
        projectPoint(nearX, 0, depthBottom);
        int leftBottomX = screenX;
        int bottomY = screenY;
        // Nothing is drawn when both near corners lie right of the 240-pixel screen.
        if ((leftTopX < leftBottomX ? leftTopX : leftBottomX) > 240) {
            return;
        }
        int rightTopX = perspectiveScale(farX, depthTop);
        int rightBottomX = perspectiveScale(farX, depthBottom);
        // Nothing is drawn when both far corners lie left of the screen.
        if ((rightTopX < rightBottomX ? rightBottomX : rightTopX) < 0) {
            return;
        }
        graphics.setColor(color);
        int argb = color & 0xffffff | 0xff000000;
        int innerLeft;
        if (leftTopX > leftBottomX) {
            DirectUtils.getDirectGraphics(graphics).fillTriangle(leftTopX, bottomY, leftBottomX, bottomY, leftTopX, topY, argb);
            innerLeft = leftTopX;
        } else {
            DirectUtils.getDirectGraphics(graphics).fillTriangle(leftBottomX, topY, leftTopX, topY, leftBottomX, bottomY, argb);
            innerLeft = leftBottomX;
        }
        int innerRight;
        if (rightTopX < rightBottomX) {
            DirectUtils.getDirectGraphics(graphics).fillTriangle(rightTopX, bottomY, rightBottomX, bottomY, rightTopX, topY, argb);
            innerRight = rightTopX;
        } else {
            DirectUtils.getDirectGraphics(graphics).fillTriangle(rightBottomX, topY, rightTopX, topY, rightBottomX, bottomY, argb);
            innerRight = rightBottomX;
        }
        // The triangles cover the slanted ends; this rectangle fills the gap between their inner
        // edges.
        graphics.fillRect(innerLeft, topY, innerRight - innerLeft, bottomY - topY);
    }

    public static final void unloadTripleJump() {
        setOffset(0, 0);
        curveKeys = null;
        laneDistances = null;
        profileDepths = null;
        delays = null;
        stopDepths = null;
        curveTangents = null;
        checkpoints = null;
        unloadSprites(1);
        unloadSprites(6);
        releaseParticles();
        freeHitTimes();
    }

    public static final void resetJump(boolean firstAttempt) {
        elapsedTime = 0;
        // Restores the track profile in case a closeup or results profile was left active.
        colorStops = laneDistances;
        colorStopCount = colorStops.length / 2;
        closeupProfileLoaded = false;
        playerMoving = false;
        takeOffStarted = false;
        newBest = false;
        foulReported = false;
        touchedDown = false;
        foulTimerStarted = false;
        foulFlagRaised = false;
        resultsProfileLoaded = false;
        aimSpeed = 1000000000;
        smoothedSpeed = 256;
        nextCompetitorDue = true;
        // Restarts the results score roll-down (see drawDistanceRuler).
        scoreRollDown = 1500;
        baseY = 64256;
        phaseTime = 0;
        descentFrames = 0;
        angle = 0;
        figureSprite = 0;
        athleteSpeed = 0;
        cooldown = 0;
        clock = 0;
        activeIndex = 0;
        for (int mark = 0; mark < 8; mark++) {
            checkpoints[mark] = 0;
        }
        resetRulerArrow();
        clearParticles();
        resetHitState();
    }

    // advances position, vertical speed and height by the elapsed milliseconds
    public static final void updatePhysics(int elapsed) {
        clock += finalValue * elapsed / 1000;
        // Speed is updated before height, so this step's height already uses the new speed. Each
        // product is truncated by the division by 1000; for example, finalValue 900 over 1 ms moves
        // nothing.
        velocity += acceleration * elapsed / 1000;
        athleteHeight += velocity * elapsed / 1000;
    }

    // Projects a world point and draws the sprite on it, anchored bottom-right.
    public static final void drawWorldSprite(int x, int y, int z, int sprite) {
        projectPoint(x, y, z);
        drawSpriteWithAnchor(sprite, screenX, screenY, Graphics.BOTTOM | Graphics.RIGHT, 0);
    }

    // A jumper's best distance, raised to this round's queued result for the jumpers before the
    // current one.
    public static final int jumperDistance(int index) {
        int best = competitors[index].bestValue;
        if (index < currentCompetitor && best < queuedResults[index]) {
            best = queuedResults[index];
        }
        return best;
    }

    // Ruler line for one jumper, slanted like the record line.
    public static final void drawJumperMark(int x) {
        graphics.drawLine(x, 126, x + 72, 283);
    }

    // Random offset of the second ruler arrow; a downward arrow also moves 4 further right.
    public static final void resetRulerArrow() {
        arrowOffsetX = 2 + nextRandom() % 18;
        if ((nextRandom() & 1) == 0) {
            arrowOffsetY = 8;
            arrowOffsetX += 4;
        } else {
            arrowOffsetY = -8;
        }
    }

    public static final void updateTripleJump() {
        // The clock is kept in thousandths, so jumperX is in whole units. 17920 here matches the
        // 17920000 limit in onTripleJumpKey, and 19968 matches clock = 19968000.
        int jumperX = (clock / 1000);
        phaseTime += cappedFrameDelta;

        // Mode 14 fills in results for slots playerCount..5 and then steps currentCompetitor through
        // them. Reaching 6 ends the round with setState(13).
        if (screenState == 14) {
            if (cpuResultsPending) {
                for (int player = playerCount; player < 6; player++) {
                    int target = ratingToDistance(
                            competitors[player].skill
                                    + (nextRandom() % 20));
                    currentCompetitor = player;
                    cpuResults[player] = target;
                    resultText = formatNumber(target, false);
                    queueScore(target, distanceToRating(target));
                }
                // Set one below so that the nextCompetitorDue step just after moves it to the first generated
                // slot.
                currentCompetitor = playerCount - 1;
                nextCompetitorDue = true;
                cpuResultsPending = false;
                colorStops = stopDepths;
                colorStopCount =
                        (colorStops.length >> 1);
            }

            if (nextCompetitorDue) {
                currentCompetitor++;
                if (currentCompetitor == 6) {
                    setState(13);
                } else {
                    nextCompetitorDue = false;
                    resultsProfileLoaded = false;
                    scoreRollDown = 10000;
                    phaseTime = 0;
                    // Target t becomes a position 20513 + t * 2.5 * 2.56. For t = 2000: 5000 * 256
                    // / 100 = 12800, so baseY is 33313. The formulas in case 5, case 6 and
                    // onTripleJumpKey invert this: 12800 * 2 / 5 * 100 >> 8 = 2000.
                    baseY = 20513 + (((
                            (cpuResults[currentCompetitor] * 5) / 2)
                            * 256) / 100);
                    resetRulerArrow();
                    rulerStartDistance =
                            rulerEndDistance;
                    rulerEndDistance = cpuResults[currentCompetitor];
                }
            }
            return;
        }

        // advance the running attempt according to its phase
        switch (elapsedTime) {
            case 0:
                if (phaseTime > 10000
                        || screenState == 4) {
                    cooldown = 0;
                    phaseTime = 0;
                    elapsedTime = 1;
                }
                return;

            case 1:
                return;

            case 2:
                clock += advanceDistance(phaseTime);

                // athleteSpeed is seeded from runSpeed only once, at the first frame past 17920 where
                // it is still zero.
                if (jumperX >= 17920 && athleteSpeed == 0) {
                    athleteSpeed = runSpeed;
                }

                if (jumperX >= 19968) {
                    elapsedTime = 3;
                    phaseTime = 0;
                    athleteHeight = 32768;
                    velocity = 9216;
                    acceleration = 9216;
                    aimAcceleration = 0;
                    clock = 19968000;
                    // Example: athleteSpeed 3072000 gives 450000 + 2048000 / 15 = 586533.
                    finalValue = 450000 + ((athleteSpeed - 1024000) / 15);
                    clearParticles();
                }
                return;

            case 3:
                if (!playerMoving) {
                    if (athleteHeight >= 65536) {
                        velocity = -velocity;
                        aimAcceleration = jumperX;
                        fadeLevel =
                                1792 + (runSpeed / 3000);
                        // Example: athleteSpeed 2048000 and aimAcceleration 20513 gives 210 + 1024 / 24 =
                        // 252. The result is then clamped to 220..275.
                        smoothedSpeed =
                                210
                                        + (((athleteSpeed / 1000) - 1024) / 24)
                                        - ((20513 - aimAcceleration) / 4);

                        if (smoothedSpeed > 275) {
                            smoothedSpeed = 275;
                        }

                        if (smoothedSpeed < 220) {
                            smoothedSpeed = 220;
                        }

                        {
                            // quadraticCoeff and linearCoeff must take fadeLevel before it is
                            // rewritten below.
                            int speed = fadeLevel;
                            quadraticCoeff = -speed;
                            linearCoeff = speed;
                        }
                        // Two integer halves: an even value is kept, an odd one drops by one (2793
                        // gives 1396 + 1396 = 2792).
                        fadeLevel =
                                ((fadeLevel * 10) / 20)
                                        + (fadeLevel / 2);
                        playerMoving = true;
                        aimSpeed = phaseTime;
                        // Each checkpoint owns four slots at index * 4. Slot +0 holds the clock in
                        // whole units when it was hit, +1 is its done flag, +2 is its target
                        // position and +3 is its grade from 1 to 5. Only indices 0 and 1 are used,
                        // so slots 2 and 6 are the two targets.
                        checkpoints[2] = 24064
                                - (20513 - aimAcceleration)
                                - (fadeLevel / 72);
                        checkpoints[6] =
                                checkpoints[2] + 2176;
                        baseY = checkpoints[6] + 3200;
                        athleteHeight = 65536;
                        vibrate(100);
                        return;
                    } else {
                        updatePhysics(cappedFrameDelta);
                    }
                }

                // takeOffStarted makes the twentyfold acceleration happen once, whether it comes from the
                // clock here or from the key in onTripleJumpKey.
                if (!takeOffStarted && clock > 20513000) {
                    acceleration = (acceleration * 20);
                    takeOffStarted = true;
                }

                if (phaseTime > (aimSpeed + 200)) {
                    phaseTime = 0;

                    if (pastRightEdge) {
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
                if (foulFlagRaised) {
                    if (!foulReported) {
                        foulReported = true;
                        playSoundEffect(26, 120, 1);
                        resultText = "Foul";
                        queueScore(0, 0);
                        setState(5);
                    }
                }
                return;

            case 5:
                // Until the position passes baseY the clock runs at fadeLevel per tick. After that
                // it runs at half rate, and only once 350 has built up in phaseTime.
                if (jumperX <= baseY) {
                    clock += fadeLevel * cappedFrameDelta;
                    distance = computeJumpHeight();
                } else {
                    if (phaseTime > 350) {
                        clock += (fadeLevel * cappedFrameDelta) / 2;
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

                if ((!touchedDown)
                        && (clock > (baseY * 1000))) {
                    projectPoint((clock
                            / 1000) - 256, 0, 6528);
                    spawnSandSplash(screenX,
                            screenY, 240, 3);
                    touchedDown = true;
                    phaseTime = 0;
                    playSoundEffect(22, 128, 1);
                    vibrate(300);
                }

                if (touchedDown && (phaseTime > 700)) {
                    rulerStartDistance =
                            rulerEndDistance;
                    rulerEndDistance =
                            (((((baseY - 20513) * 2) / 5)
                            * 100) >> 8);
                    elapsedTime = 6;
                    phaseTime = 0;
                    scoreRollDown = 10000;
                }
                return;

            case 6:
                int jumpResult =
                        ((((baseY - 20513) * 2) / 5)
                        * 100) / 256;

                if ((!newBest)
                        && gameMode != 3
                        && jumpResult > bestScore) {
                    drawBodyText(labels[89]);
                    playSoundEffect(5, 160, 1);
                    newBest = true;
                    bestScore = jumpResult;
                }

                if (phaseTime > 2000) {
                    resultText =
                            formatNumber(jumpResult, false);
                    queueScore(jumpResult, distanceToRating(jumpResult));
                    setState(5);
                    scoreRollDown = 10000;
                }
            // Case 6 falls through into default, which only returns.
            default:
                return;
        }
    }

    public static final void onTripleJumpKey(int keyCode) {
        if (elapsedTime == 1) {
            boolean leftKey = keyMatches(keyCode, 131092);
            boolean rightKey = keyMatches(keyCode, 131094);

            if (leftKey || rightKey) {
                elapsedTime = 2;
                phaseTime = 0;
                registerHit(phaseTime, leftKey, rightKey);
                resultText = "Foul";
            }
        } else if (elapsedTime == 2) {
            boolean leftKey = keyMatches(keyCode, 131092);
            boolean rightKey = keyMatches(keyCode, 131094);

            // Hits count only before the same 17920000 point at which case 2 hands athleteSpeed its
            // seed.
            if ((clock < 17920000)
                    && (leftKey || rightKey)) {
                registerHit(phaseTime, leftKey, rightKey);

                if ((runSpeed == 3072000)) {
                    projectPoint((clock / 1000), 0, 5888);
                    spawnDust(screenX
                            - 26, screenY - 76, 6);
                }
            }
        } else if (elapsedTime == 3) {
            if (!takeOffStarted) {
                if (!playerMoving) {
                    if (keyMatches(keyCode, 196625)) {
                        acceleration = (acceleration * 20);
                        updatePhysics(84);
                        takeOffStarted = true;
                        clearKeys();
                    }
                }
            }
        } else if (elapsedTime == 4) {
            if (keyMatches(keyCode, 196625)) {
                resultText = "Foul";
                queueScore(0, 0);
                phaseTime = 0;
                setState(5);
            }
        } else if (elapsedTime == 5) {
            if (keyMatches(keyCode, 196625)) {
                if (activeIndex > 1) {
                    return;
                }

                // Distance between the press and this checkpoint's target, shifted by fadeLevel /
                // 72 and capped at 256. A capped press on a checkpoint not yet done is ignored.
                int hitError = absValue(
                        ((clock / 1000)
                        - checkpoints[(activeIndex
                        << 2) + 2])
                                - (fadeLevel / 72));

                if (hitError > 256) {
                    hitError = 256;
                }

                if (hitError == 256
                        && checkpoints[(activeIndex
                        << 2) + 1] == 0) {
                    return;
                }

                if ((checkpoints[(activeIndex
                        << 2) + 1] == 0)
                        && hitError < 500) {
                    checkpoints[(activeIndex
                            << 2)] = (clock / 1000);

                    if (activeIndex == 0) {
                        // This blends two spacings by accuracy t = hitError; note that 256 - (256 -
                        // t) is just t. With smoothedSpeed 256, t = 0 gives 3712 and t = 256 gives
                        // 2176, the same gap that case 3 sets by default.
                        int step = (((3712 * smoothedSpeed >> 8)
                                * (256 - hitError)) >> 8)
                                + ((2176
                                * (256 - (256 - hitError))) >> 8);
                        checkpoints[6] = checkpoints[2] + step;
                        baseY = checkpoints[6] + 3200;
                    } else {
                        // This is the same blend for the second checkpoint. With smoothedSpeed 256, t
                        // = 256 gives 3200, matching the default baseY offset in case 3.
                        int step = (((4352 * smoothedSpeed >> 8)
                                * (256 - hitError)) >> 8)
                                + ((3200
                                * (256 - (256 - hitError))) >> 8);
                        baseY = checkpoints[6] + step;
                    }
                    {
                        // Speed falls linearly from 3072 at t = 0 to 1024 at t = 256; t = 128
                        // gives (1536000 + 512000) / 1000 = 2048.
                        int speed = (((3072000
                                * (256 - hitError)) >> 8)
                                + ((1024000
                                * (256 - (256 - hitError))) >> 8))
                                / 1000;
                        quadraticCoeff = -speed;
                        linearCoeff = speed;
                    }
                    checkpoints[(activeIndex
                            << 2) + 1] = 1;
                    // Grade is 5 - t / 60 with a floor of 1: t 0..59 gives 5, 60..119 gives 4,
                    // 120..179 gives 3, 180..239 gives 2, and 240..256 gives 1.
                    checkpoints[(activeIndex
                            << 2) + 3] = ((5 - (hitError
                            / 60) < 1)
                            ? 1
                            : 5 - (hitError / 60));

                    if (checkpoints[(activeIndex
                            << 2) + 3] == 5) {
                        clearParticles();
                        projectPoint((clock
                                / 1000), 0, 5728);
                        spawnSparkleRing(screenX - 10,
                                screenY - 10, 21);
                    }

                    if (checkpoints[(activeIndex
                            << 2) + 3] <= 3) {
                        vibrate(100);
                    }
                    activeIndex++;
                    playSoundEffect(20, 128, 1);
                }
            }
        } else if (elapsedTime == 6
                && keyMatches(keyCode, 196625)) {
            int jumpResult = ((((baseY - 20513) * 2)
                    / 5) * 100) / 256;

            resultText =
                    formatNumber(jumpResult, false);
            queueScore(jumpResult,
                    distanceToRating(jumpResult));
            setState(5);
            scoreRollDown = 128;
        }
    }

    /**
     * Piecewise linear: 1350 maps to 0 and 1690 maps to 200, with a slope of 0.36 above that. For
     * example, 2190 gives 180 + 200 = 380. Distances below 1350 give negative ratings.
     */
    public static final int distanceToRating(int jumpDistance) {
        return (jumpDistance >= 1690
                ? (((jumpDistance - 1690) * 36) / 100)
                + 200
                : (((jumpDistance - 1350) * 58) / 100));
    }

    /**
     * Rough inverse of distanceToRating, with nextRandom() % 100 added before dividing as jitter. With a
     * zero remainder, 100 gives 10000 / 58 + 1350 = 1522, and distanceToRating(1522) gives 99, so round
     * trips need not return the input.
     */
    public static final int ratingToDistance(int rating) {
        return (rating >= 200
                ? ((((rating - 200) * 100)
                + (nextRandom() % 100)) / 36)
                + 1690
                : ((((rating * 100)
                + (nextRandom() % 100)) / 58)
                + 1350));
    }

    public static final void prepareScoreList() {
        firstRow = 0;

        if (gameStarted) {
            if (screenState == 10) {
                shownScoreTable = 0;
            } else {
                shownScoreTable = currentEvent;
            }
        }

        if ((!gameStarted)
                || screenState == 8
                || screenState == 10) {
            loadScores(shownScoreTable);
        }

        scrollPos = 0;

        if (screenState == 8 || screenState == 10
                || screenState == 13 || screenState == 7
                || screenState == 9 || screenState == 11) {
            int focusRow = 0;

            if (screenState != 8 && screenState != 10) {
                for (int k = 0; k < 6; k++) {
                    if (!competitors[rankedSlots[k]].cpu) {
                        focusRow = k;
                        break;
                    }
                }
            } else {
                focusRow = newRecordRows[0];

                for (int k = 1; k < playerCount;
                        k++) {
                    if (newRecordRows[k] != -1
                            && (focusRow == -1 || newRecordRows[k] < focusRow)) {
                        focusRow = newRecordRows[k];
                    }
                }
            }

            // Scroll position is kept in 1/256 pixels, so a row offset is shifted left by 8.
            scrollPos +=
                    focusRow * ((fontHeight(0) * 3 >> 1) * 2 + 3) << 8;
        }
    }

    public static final void drawScoreList() {
        boolean showRecords = (!gameStarted)
                || screenState == 10;
        showRecords = showRecords || screenState == 8;

        int rowCount = showRecords ? 10 : 6;
        // This simplifies to rowCount * pitch - (319 - fontHeight(0) - 42), i.e. list height minus
        // visible height, scaled by 256. With fontHeight 16: pitch 51, visible 261, 10 rows gives
        // (510 - 261) << 8. If the list fits, the value is negative.
        int maxScrollPos = ((rowCount
                - (319 - fontHeight(0) - 42)
                / ((fontHeight(0) * 3 >> 1) * 2 + 3))
                * ((fontHeight(0) * 3 >> 1) * 2 + 3)
                - (319 - fontHeight(0) - 42
                - (319 - fontHeight(0) - 42)
                / ((fontHeight(0) * 3 >> 1) * 2 + 3)
                * ((fontHeight(0) * 3 >> 1) * 2 + 3))) << 8;

        if (isKeyDown(131096)) {
            // frameDelta << 5 in 1/256 units is frameDelta / 8 pixels per frame.
            scrollPos -= (frameDelta << 5);
        }

        if (isKeyDown(131098)) {
            scrollPos += (frameDelta << 5);
        }

        // Keep this clamp before the one at zero. When maxScrollPos is negative, scrollPos ends at 0
        // rather than below it.
        if (scrollPos >= maxScrollPos) {
            scrollPos = maxScrollPos;
        }

        if (scrollPos < 0) {
            scrollPos = 0;
        }

        int headerIcon = 11;
        String title;

        if (screenState == 11) {
            title = labels[70];
        } else if (screenState == 9) {
            title = labels[69];
        } else if (screenState == 13) {
            title = replaceParam(labels[76],
                    new StringBuffer().append(attemptCount).toString(), 1);
            headerIcon = 11 + shownScoreTable;
        } else if (screenState == 7) {
            title = labels[77];
            headerIcon = 11 + shownScoreTable;
        } else if (screenState == 8) {
            title = labels[78];
            headerIcon = 11 + shownScoreTable;
        } else if (screenState == 10) {
            title = labels[78];
        } else {
            title = labels[45 + shownScoreTable];
            headerIcon = 11 + shownScoreTable;
        }

        int row = firstRow;
        int y = 42 - (scrollPos >> 8);

        while (y < 319 - fontHeight(0) && row < rowCount) {
            // Rows wholly above the top edge are skipped without drawing but still counted.
            if (y <= 42
                    - ((fontHeight(0) * 3 >> 1) * 2 + 3)) {
                y += (fontHeight(0) * 3 >> 1) * 2 + 3;
                row++;
                continue;
            }

            int rank = row;

            if (gameStarted) {
                if (!showRecords) {
                    rank = rankedSlots[row];
                }
            }

            String place = new StringBuffer().append(showRecords
                    ? scoreValues[row + 10]
                    : (row + 1)).toString();
            String name = showRecords
                    ? scoreTexts[row]
                    : competitors[rank].playerName;

            String[] parts = new String[]{place, name};
            String text = replaceParams(labels[56], parts);
            int amount = -1;
            String value = null;
            int flagSprite;

            if ((gameStarted)
                    && screenState != 8
                    && screenState != 10) {
                flagSprite = 16 + (competitors[rank].colorIndex);
            } else {
                // Packed entry: the top byte is the flag sprite offset and the low 24 bits are the
                // amount.
                flagSprite = 16 + ((scoreValues[row + 20]
                        >> 24) & 255);
            }

            if ((!gameStarted)
                    || (screenState == 8)
                    || (screenState == 10)) {
                amount = scoreValues[
                        row + 20] & 16777215;

                if (shownScoreTable == 0) {
                    amount = scoreValues[row];
                    int stamp = scoreValues[rank + 30];
                    setDateFromSeconds(stamp);

                    // -1 marks the offset as not yet known. It is computed once, in seconds, from
                    // the date of the first decoded stamp and reused for later rows.
                    if (timeZoneOffset == -1) {
                        timeZoneOffset = TimeZone.getDefault()
                                .getOffset(1, year, month - 1,
                                        day,
                                        1, secondsOfDay * 1000) / 1000;
                    }

                    // The first setDateFromSeconds gives the date fields for getOffset; this one decodes
                    // the local time for display.
                    setDateFromSeconds(stamp + timeZoneOffset);
                    value = formatDate(labels[24]);
                } else if (shownScoreTable == 1) {
                    value = formatNumber(-scoreValues[row], true);
                } else {
                    value = formatNumber(scoreValues[row], false);
                }
            } else if (screenState == 13
                    || screenState == 7) {
                amount = competitors[rank].pending;

                if (currentEvent == 1) {
                    value = formatNumber(-competitors[rank].bestValue, true);
                } else {
                    value = formatNumber(competitors[rank].bestValue, false);
                }
            } else if (screenState == 9
                    || screenState == 11) {
                amount = competitors[rank].points;
            }

            int lineColor = 8355711;

            // Rows whose slot is not a player's are drawn in the second colour.
            if ((screenState == 13
                    || screenState == 7
                    || screenState == 9
                    || screenState == 11)
                    && rank >= playerCount) {
                lineColor = 12566463;
            }

            if ((screenState == 8)
                    || screenState == 10) {
                for (int m = 0; m < playerCount;
                        m++) {
                    if (newRecordRows[m] == row
                            && blinkOn) {
                        lineColor = 16754944;
                    }
                }
            }

            drawListRow(text, lineColor, flagSprite,
                    amount, value, y);

            if (row == 0) {
                drawDivider(y - 3, true);
            }

            y += (fontHeight(0) * 3 >> 1) * 2 + 3;
            row++;

            if (showRecords && row == 10) {
                drawDivider(y, false);
            }

            if (!showRecords && row == 6) {
                drawDivider(y, false);
            }
        }

        // This clears whatever area the rows did not reach, above the footer.
        if (y < 319 - fontHeight(0)) {
            graphics.setColor(16777215);
            graphics.fillRect(0, y, 240,
                    319 - fontHeight(0) - y);
        }

        drawHeader(headerIcon, title, false);

        if ((!gameStarted)
                && (blinkOn)) {
            drawSpriteWithAnchor(32, 0, 160,
                    Graphics.VCENTER | Graphics.LEFT, 4);
            drawSpriteWithAnchor(32, 240,
                    160, Graphics.VCENTER | Graphics.RIGHT, 0);
        }

        graphics.setColor(screenState == 9
                ? 12566463
                : 16754944);
        drawHLine(0, 319 - fontHeight(0) - 4, 240);
        graphics.setColor(16777215);
        drawHLine(0, 319 - fontHeight(0) - 4 + 1, 240);
        graphics.setColor(8355711);
        drawHLine(0, 319 - fontHeight(0) - 4 + 2, 240);
        graphics.setColor(12566463);
        fillGradientRect(0, 319 - fontHeight(0) - 4 + 3,
                240, 320 - (319 - fontHeight(0) - 4) - 3,
                12566463, 8355711, 8);
        boolean canScrollUp = false;

        if (scrollPos > 0) {
            canScrollUp = true;
        }

        boolean canScrollDown = false;

        if (scrollPos < maxScrollPos) {
            canScrollDown = true;
        }

        drawScrollArrows(canScrollUp, canScrollDown);
    }

    public static final void handleScoreListKey(int keyCode) {
        if (keyMatches(keyCode, 43)) {
            activateMenuItem(13, 1);
        } else if (keyMatches(keyCode, 131092)) {
            // Cycles through tables 0..4, wrapping at both ends.
            shownScoreTable--;

            if (shownScoreTable < 0) {
                shownScoreTable = 4;
            }

            prepareScoreList();
        } else if (keyMatches(keyCode, 131094)) {
            shownScoreTable++;

            if (shownScoreTable >= 5) {
                shownScoreTable = 0;
            }

            prepareScoreList();
        }
    }

    /**
     * Returns the same string whatever the arguments.
     */
    public static final String defaultRecordName(int table, int place) {
        return "MrG";
    }

    /**
     * Linear per table; any other table gives 0. Table 1 is negated.
     */
    public static final int defaultRecordValue(int table, int place) {
        switch (table) {
            case 0:
                return 940 - place * 43;
            case 1:
                return -(9770 + place * 230);
            case 2:
                return 8674 - place * 213;
            case 3:
                return 1829 - place * 27;
            case 4:
                return 9848 - place * 247;
            default:
                return 0;
        }
    }

    /**
     * Uses the same constants as defaultRecordValue but without the negation for table 1. Table 0 and
     * others give level 0, so the result is then just 0xf000000.
     */
    public static final int defaultRecordRating(int table, int place) {
        int level = 0;

        switch (table) {
            case 1:
                level = computeRating(9770 + place * 230);
                break;
            case 2:
                level = valueToLevel(8674 - place * 213);
                break;
            case 3:
                level = distanceToRating(1829 - place * 27);
                break;
            case 4:
                level = levelForScore(9848 - place * 247);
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
            saveBuffer = new ByteArrayOutputStream();
            saveOut = new DataOutputStream(
                    saveBuffer);
            saveOut.writeInt(playerCount);
            // Stored minus one. loadGame reads it back as is and tests currentEvent + 1 != 1, so it takes
            // the same branch as the test currentEvent != 1 here.
            saveOut.writeInt(currentEvent - 1);
            saveOut.writeInt(gameMode);
            saveOut.writeInt(currentCompetitor);
            saveOut.writeInt(attemptCount);
            saveOut.writeInt(screenState);
            saveOut.writeInt(difficulty);
            saveOut.writeInt(bestScore);
            saveOut.writeBoolean(newRecord);
            saveOut.writeInt(initialRecord);
            saveOut.writeBoolean(saveSuppressed);

            for (int index = 0; index < 6; index++) {
                Competitor competitor = competitors[index];

                saveOut.writeUTF(competitor.playerName);
                saveOut.writeInt(competitor.points);
                saveOut.writeInt(competitor.pending);
                saveOut.writeInt(competitor.bestValue);
                saveOut.writeInt(competitor.colorIndex);

                // Skill is written only for computer slots; loadGame must skip it under the same
                // test or every later field shifts.
                if (index >= playerCount) {
                    saveOut.writeInt(competitor.skill);
                }

                saveOut.writeInt(queuedPoints[index]);
                saveOut.writeInt(queuedResults[index]);
            }

            if (currentEvent != 1) {
                for (int slot = 0; slot < 6; slot++) {
                    saveOut.writeInt(cpuResults[slot]);
                }
            } else {
                saveLaneCurves();
            }

            // The record and slots 24 and 25 are written only if every write above succeeded; any
            // exception drops the save silently.
            byte[] data = saveBuffer.toByteArray();
            saveBuffer = null;
            saveOut = null;
            saveRecord("brokk", data);
            setMenuItemData(24, 3, 1);
            setMenuItemData(25, 3, 1);
        } catch (Exception ex) {
        }
    }

    public static final void loadGame() {
        byte[] data;

        if ((data =
                loadRecord("brokk"))
                == null) {
            return;
        }

        // This is cleared before parsing and stays cleared even if the record is truncated.
        resourceTable[413] = 0;

        try {
            loadBuffer = new ByteArrayInputStream(data);
            dataIn = new DataInputStream(loadBuffer);
            playerCount = dataIn.readInt();
            currentEvent = dataIn.readInt();
            gameMode = dataIn.readInt();
            currentCompetitor = dataIn.readInt();
            attemptCount = dataIn.readInt();
            screenState = dataIn.readInt();
            difficulty = dataIn.readInt();
            bestScore = dataIn.readInt();
            newRecord = dataIn.readBoolean();
            initialRecord = dataIn.readInt();
            saveSuppressed = dataIn.readBoolean();

            for (int index = 0; index < 6; index++) {
                Competitor competitor;

                (competitor = competitors[index]).playerName =
                        dataIn.readUTF();
                competitor.points = dataIn.readInt();
                competitor.pending = dataIn.readInt();
                competitor.bestValue = dataIn.readInt();
                competitor.colorIndex = dataIn.readInt();

                // Slots from playerCount up are marked computer here; this code never sets the
                // flag back to false.
                if (index >= playerCount) {
                    competitor.cpu = true;
                    competitor.skill = dataIn.readInt();
                }

                queuedPoints[index] = dataIn.readInt();
                queuedResults[index] = dataIn.readInt();
            }


            if (currentEvent + 1 != 1) {
                for (int slot = 0; slot < 6; slot++) {
                    cpuResults[slot] = dataIn.readInt();
                }
            } else {
                loadLaneCurves();
            }
            loadBuffer = null;
            dataIn = null;
        } catch (Exception ex) {
        }

        // These fix-ups run even when parsing stopped early on an exception.
        if (screenState == 1) {
            newRecord = false;
            loadScores(currentEvent + 1);
            bestScore = scoreValues[0];
        }

        if (screenState == 4) {
            resultText = "";
            queuedPoints[currentCompetitor] = 0;
            queuedResults[currentCompetitor] = 0;
            screenState = 5;
        }

        // A saved mode-14 round regenerates the computer results on the event's next update (updateHammer, updateJavelin or updateTripleJump).
        if (screenState == 14) {
            cpuResultsPending = true;
            currentCompetitor = playerCount;
        }

        if (screenState == 13 || screenState == 7) {
            sortSlots(1);
        }

        if (screenState == 9 || screenState == 11
                || screenState == 12) {
            sortSlots(2);
        }
    }

    /**
     * Height over the hop, step or jump the position is in: quadraticCoeff * t² + linearCoeff * t,
     * with t the part of the segment covered (0..256), so it is 0 at both ends. In the jump it
     * also sets the flight pose (one of the 25 sprite ids in curveTangents), and past its midpoint counts
     * descentFrames and gives alphaLevel, the camera's catch-up factor (256 there, 0 at landing).
     */
    public static final int computeJumpHeight() {
        int jumperX = clock / 1000;
        int t;
        if (jumperX < checkpoints[2]) {
            t = ((jumperX - aimAcceleration) << 8) / (checkpoints[2] - aimAcceleration);
        } else if (jumperX < checkpoints[6]) {
            t = ((jumperX - checkpoints[2]) << 8) / (checkpoints[6] - checkpoints[2]);
        } else {
            if (jumperX >= baseY) {
                return 0;
            }
            t = ((jumperX - checkpoints[6]) << 8) / (baseY - checkpoints[6]);
            if (t > 128) {
                descentFrames++;
            }
            alphaLevel = 256 - t << 1;
            figureSprite = t * 25 >> 8;
        }
        return (quadraticCoeff * t >> 8) * t + linearCoeff * t >> 8;
    }

    /** Event 1 (the sprint) keeps curveKeys and checkpoints between rounds, so they are saved instead of the targets. */
    public static final void saveLaneCurves() throws Exception {
        for (int k = 0; k < 30; k++) {
            saveOut.writeInt(curveKeys[k]);
        }
        for (int k = 0; k < 12; k++) {
            saveOut.writeInt(checkpoints[k]);
        }
    }

    public static final void loadLaneCurves() throws Exception {
        curveKeys = new int[30];
        checkpoints = new int[12];
        for (int k = 0; k < 30; k++) {
            curveKeys[k] = dataIn.readInt();
        }
        for (int k = 0; k < 12; k++) {
            checkpoints[k] = dataIn.readInt();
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
