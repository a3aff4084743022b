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

public final class GameScreen extends GameCanvas implements Runnable {
   public static int[] scratchInts;
   public static int crc;
   public static int gameState;
   public static int bandWidth;
   public static final byte[] ihdrType = "IHDR".getBytes();
   public static final byte[] plteType = "PLTE".getBytes();
   public static final byte[] trnsType = "tRNS".getBytes();
   public static final byte[] iendType = "IEND".getBytes();
   public static final byte[] idatType = "IDAT".getBytes();
   public static short[][] tileMap;
   public static boolean paused2 = false;
   public static byte[] chunkBuf = new byte[4096];
   public static byte[] imageBuffer = new byte[16294];
   public static byte[] backBuffer = new byte[16294];
   public static int bufOffset;
   public static int elapsedTicks;
   public static int tileHeight;
   public static Image[] images = new Image[223];
   public static int[] imageFlags = new int[223];
   public static int tileLength;
   public static int scrollOffset = 0;
   public static int tickCounter = 0;
   public static int hitCount = 0;
   public static boolean[] flags;
   public static Player[] players;
   public static ToneControl[] toneControls;
   public static PlayerListener playerListener;
   public static boolean finished = false;
   public static VolumeControl volumeControl;
   public static Font smallFont2 = Font.getFont(0, 0, 8);
   public static Font largeFont = Font.getFont(64, 1, 0);
   public static Font boldFont = Font.getFont(64, 1, 16);
   public static Font smallFont = Font.getFont(0, 0, 8);
   public static int drawOffset;
   public static int lastInput = -1;
   public static int prevInput = -1;
   public static Graphics currentGraphics = null;
   public static int randomSeed = 0;
   public static int offsetY2 = 0;
   public static int screenWidth = 240;
   public static int screenHeight = 320;
   public static Graphics3D graphics3D;
   public static int frameCount;
   public static int currentTime;
   public static int cameraAngle;
   public static int frameDelta;
   public static boolean paused;
   public static int menuIndex;
   public static boolean fadeFlag;
   public static int scrollOffset2;
   public static int angleOffset;
   public static int dialogIndex;
   public static int cursorPos;
   public static int cursorY2;
   public static int[] colorSlots = new int[4];
   public static byte[] byteLookup;
   public static byte[] saveBuffer;
   public static short[] menuData;
   public static int[] dataInts;
   public static boolean loading;
   public static byte currentMode;
   public static boolean dirty;
   public static int charIndex;
   public static DataInputStream dataInput;
   public static String[] labels = new String[96];
   public static int[] values = new int[20];
   public static boolean[] flags2 = new boolean[110];
   public static boolean[] achieved = new boolean[20];
   public static int hitCount2 = 0;
   public static boolean dirty3;
   public static Graphics graphics;
   public static boolean drawnOnce = false;
   public static boolean gameOver;
   public static ByteArrayOutputStream saveBuffer2;
   public static DataOutputStream saveOut;
   public static ByteArrayInputStream loadBuffer;
   public static DataInputStream dataIn;
   public static boolean fullScreen;
   public static boolean isBusy;
   public static boolean needsRedraw;
   public static boolean levelLoaded;
   public static boolean updated;
   public static MainMidlet midlet;
   public static Thread gameThread;
   public static GameScreen instance;
   public static int spawnCount;
   public static Object lock = new Object();
   public static boolean drawn;
   public static boolean gameOver2;
   public static boolean dirty2;
   public static boolean fadeOut;
   public static boolean dialogShown;
   public static boolean dialogPending;
   public static int dialogMenuIndex;
   public static String dialogText;
   public static int[] actionCodes = new int[6];
   public static int[] cursorStack = new int[6];
   public static int[] bonusSlots = new int[8];
   public static int bufferLength;
   public static int cursorIndex;
   public static int itemCount;
   public static int menuType;
   public static int labelIndex;
   public static int entryTotal;
   public static String statusText2;
   public static int boxX2;
   public static int boxDepth;
   public static int focusIndex;
   public static int visibleRows;
   public static int highlightY;
   public static String[] optionLabels;
   public static int selectedIndex;
   public static int entryCount;
   public static int lastKeyIndex;
   public static int deltaValue;
   public static byte modeFlags;
   public static int nameScroll;
   public static int listLength;
   public static int playerCount;
   public static int maxPlayers;
   public static int dialogScroll;
   public static int comboCount;
   public static int[] configValues;
   public static String[] extraLabels;
   public static int lastEvent;
   public static int lineCount;
   public static int dialogLines;
   public static int maxScroll;
   public static int[] history = new int[100];
   public static String[] lineTexts = new String[100];
   public static String[] descTable = new String[100];
   public static boolean listActive;
   public static int boxX;
   public static int boxY;
   public static int boxWidth;
   public static int boxHeight;
   public static int barY;
   public static int barMax;
   public static int maxLineWidth;
   public static int barValue;
   public static int barWidth;
   public static int lineWidth;
   public static int comboCount2;
   public static int stageTick;
   public static int bonusTimer2;
   public static String caption;
   public static int timeSeconds;
   public static int day;
   public static int month;
   public static int year;
   public static String nameText;
   public static int timeZoneOffset;
   public static Random random;
   public static boolean randomReady;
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
   public static boolean scrollLocked;
   public static int elapsedMs;
   public static int bonusTimer;
   public static int cursorY;
   public static boolean scoreShown;
   public static int bestScore;
   public static boolean newRecord;
   public static int gameVersion;
   public static boolean stageCleared;
   public static boolean timeUp;
   public static boolean enabled;
   public static boolean bonusAwarded;
   public static int cycleIndex;
   public static int stage;
   public static int currentLevel;
   public static int attemptCount;
   public static int bgOffset;
   public static String statusText;
   public static boolean statusVisible;
   public static int lastStage;
   public static short[] sinTable;
   public static int[] colorPalette;
   public static int pointCount;
   public static boolean aiEnabled;
   public static boolean playerMoving;
   public static boolean jumpPressed;
   public static boolean landed;
   public static boolean outOfBounds;
   public static boolean airborne;
   public static boolean altPathLoaded;
   public static boolean finalPhase;
   public static boolean bonusStage;
   public static boolean facingRight;
   public static int elapsedTime;
   public static int pendingAction;
   public static int angle;
   public static int activeCount;
   public static int clock;
   public static int angle2;
   public static int velocity;
   public static int acceleration;
   public static int finalValue;
   public static int anchor;
   public static int bottomY;
   public static int cooldown;
   public static int cameraHeight;
   public static int cameraTilt;
   public static int activeIndex;
   public static int baseY;
   public static int distance;
   public static int alphaLevel;
   public static int fadeLevel;
   public static int cameraLimit;
   public static int[] xPositions;
   public static int[] delays;
   public static int[] defaultOrder;
   public static int[] currentValues;
   public static int[] curveKeys;
   public static int[] courseTable;
   public static int[] checkpoints;
   public static int[] milestones;
   public static int[] buffer2;
   public static int side;
   public static int budget;
   public static int lastHitTime;
   public static int startTime;
   public static int lastKey;
   public static int cooldown2;
   public static int bestStateTime;
   public static int[] laneValues;
   public static int particleCount;
   public static int particleClock;
   public static int activeCount2;
   public static int dirtyFlag;
   public static int offsetY;
   public static int introTimer;
   public static int[] bonusValues;
   public static int bonusScore;
   public static int fadeStart;
   public static int cursorX;
   public static int ropeLength;
   public static int ropeAngle;
   public static int scrollOffsetY;
   public static boolean scrolling;
   public static int scrollStartTime;
   public static int baseSpeed;
   public static boolean speedLocked;
   public static int menuStyle;
   public static int lastEventTime;
   public static int ammo;
   public static int cosCache;
   public static int sinCache;
   public static int cacheCameraX;
   public static int cacheCameraDist;
   public static int cacheCameraZ;
   public static int ratio;
   public static int camX;
   public static int camDistance;
   public static int camZ;
   public static int camAngle;
   public static int cameraY;
   public static int projY;
   public static int screenX;
   public static int screenY;
   public static int laneTotal;
   public static int animOffset;
   public static int mode;
   public static int elapsed2;
   public static int phaseBonus;
   public static int displayScore;
   public static int currentScore;
   public static int baseAngle;
   public static boolean animationStarted;
   public static boolean animationDone;
   public static int cursor;
   public static boolean bonusReady;
   public static int dataLength;
   public static boolean done;
   public static int previousValue;
   public static int currentValue;
   public static int animFrame;
   public static int prevY;
   public static int bounceCount;
   public static int buttonState;
   public static int noiseDirection;
   public static int finalScore;
   public static int linearCoeff;
   public static int scrollPos;

   // Builds the CRC-32 lookup table used for PNG chunk checksums.
   public static final void initCrcTable() {
      GameScreen.scratchInts = new int[256];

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

         scratchInts[n] = value;
      }

   }

   public static final void updateCrc(byte[] data, int length) {
      if(scratchInts == null) {
         initCrcTable();
      }

      for(int k = 0; k < length; ++k) {
         // Table-driven reflected CRC-32; the caller must preset crc, as writeChunk does.
         crc = scratchInts[(crc ^ data[k]) & 255] ^ crc >>> 8;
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
         imageBuffer[gameState++] = data[k];
      }

   }

   public static final void appendInt(int value) {
      imageBuffer[gameState++] = (byte)(value >>> 24);
      imageBuffer[gameState++] = (byte)(value >>> 16);
      imageBuffer[gameState++] = (byte)(value >>> 8);
      imageBuffer[gameState++] = (byte)value;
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
      // gameState is the write cursor into imageBuffer. Output grows from index 0 while the sprite
      // is read from pos in the same array, so the output must stay behind the unread source
      // bytes.
      gameState = 0;
      byte[] signature;
      // Standard 8-byte PNG signature.
      appendBytes(signature = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10}, 8);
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
      for(int p = 1; p < tileMap[paletteIndex].length; ++p) {
         short entry;
         int r5 = (entry = tileMap[paletteIndex][p]) >> 11 & 31;
         // Shifting left and copying the top bits into the low bits spreads the 5-bit range over
         // 0..255. For example, 31 gives 248 + 7 = 255 and 0 stays 0; 6-bit green 63 gives 252 + 3
         // = 255.
         chunkBuf[p * 3] = (byte)((r5 << 3) + (r5 >> 2));
         int g6 = entry >> 5 & 63;
         chunkBuf[p * 3 + 1] = (byte)((g6 << 2) + (g6 >> 4));
         int b5 = entry & 31;
         chunkBuf[p * 3 + 2] = (byte)((b5 << 3) + (b5 >> 2));
      }

      // The length counts entry 0 too. Its three bytes are left over from the IHDR data, because
      // entry 0 is never filled from the palette.
      writeChunk(plteType, tileMap[paletteIndex].length * 3 + 3);
      // The single tRNS byte is chunkBuf[0], which still holds the top byte of the 32-bit width
      // written for IHDR. Widths come from an unsigned short, so that byte is always 0 and palette
      // index 0 is fully transparent.
      writeChunk(trnsType, 1);
      // Header length before the pixel bytes (two shorts and the palette byte, so 5) when pos
      // started at bufOffset; the tile transforms use it as the pixel start.
      tileLength = pos - bufOffset;
      // zlib header for deflate with a 32K window; 0x78DA is a multiple of 31, as the header check
      // requires. It goes out as its own IDAT chunk, since decoders join all IDAT data into one
      // stream.
      chunkBuf[0] = 120;
      chunkBuf[1] = -38;
      writeChunk(idatType, 2);
      int sum1 = 1;
      int sum2 = 0;
      int rowBytes;
      // Every row carries one extra filter byte, so a 16x8 sprite yields 136 uncompressed bytes.
      int remaining = rowBytes = (width + 1) * height;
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
      bandWidth = gameState;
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
      // paused2 marks palettes as loaded. If reading fails it stays false, so the next call
      // retries.
      if(paused2) {
         return;
      }

      try {
         openStream("p", 0L);
         int count;
         if((count = dataInput.readByte()) < 0) {
            count += 256;
         }

         tileMap = new short[count][];

         for(int i = 0; i < count; ++i) {
            int len;
            if((len = dataInput.readByte()) < 0) {
               len += 256;
            }

            tileMap[i] = new short[len];

            // Entry 0 of each palette is not stored in the file and stays 0.
            for(int j = 1; j < len; ++j) {
               tileMap[i][j] = dataInput.readShort();
            }
         }

         paused2 = true;
      } catch (Exception e) {
      }
   }

   public static final Image createImageFromBytes(byte[] data, int offset, int length) {
      return Image.createImage(data, offset, length);
   }

   public static final void setBufferSource(int start, int length) {
      bufOffset = start;
      // Width goes into elapsedTicks and height into tileHeight; the tile copies rely on both.
      elapsedTicks = readUnsignedShort(start);
      tileHeight = readUnsignedShort(start + 2);
      for(int i = 0; i < length; ++i) {
         backBuffer[i] = imageBuffer[i + start];
      }

   }

   public static final void copyTileMirrored(boolean flipX, boolean flipY) {
      int rowStep = 1;
      int rowSkip = 0;
      int dst = bufOffset + tileLength;
      int src = tileLength;
      if(flipX) {
         rowStep = -1;
         dst += elapsedTicks - 1;
         if(!flipY) {
            // Rows are written right to left. After one row, dst sits one before the row start,
            // and adding 2 × width lands it on the last pixel of the next row. For width 4, row 0
            // fills 3..0 and dst moves from -1 to 7.
            rowSkip = elapsedTicks * 2;
         }
      }

      // With both flags set, the whole pixel run is written backwards, so no row skip is needed.
      if(flipY) {
         dst += elapsedTicks * (tileHeight - 1);
         if(!flipX) {
            // Writing upward, dst ends at the start of the next row; subtracting 2 × width reaches
            // the start of the previous one.
            rowSkip = -elapsedTicks * 2;
         }
      }

      for(int row = 0; row < tileHeight; ++row) {
         for(int col = 0; col < elapsedTicks; ++col) {
            imageBuffer[dst] = backBuffer[src];
            dst += rowStep;
            ++src;
         }

         dst += rowSkip;
      }

   }

   // Writes the tile transposed (width and height swapped), optionally flipped.
   public static final void copyTileRotated(boolean flipX, boolean flipY) {
      // A transpose swaps the stored width and height bytes.
      imageBuffer[bufOffset] = backBuffer[2];
      imageBuffer[bufOffset + 1] = backBuffer[3];
      imageBuffer[bufOffset + 2] = backBuffer[0];
      imageBuffer[bufOffset + 3] = backBuffer[1];
      int stride = tileHeight;
      // Each source pixel moves one output row down (stride equals height, the new width). After a
      // source row, rowSkip returns to the top of the next output column. For width 3 and height
      // 2, row 0 goes to 0, 2, 4, and the skip of -5 brings dst to 1.
      int rowSkip = -elapsedTicks * tileHeight + 1;
      int dst = bufOffset + tileLength;
      int src = tileLength;
      if(flipX && flipY) {
         stride = -tileHeight;
         rowSkip = tileHeight * elapsedTicks - 1;
         dst += elapsedTicks * tileHeight - 1;
      } else if(flipX) {
         rowSkip = -tileHeight * elapsedTicks - 1;
         dst += tileHeight - 1;
      } else if(flipY) {
         rowSkip = tileHeight * elapsedTicks + 1;
         stride = -tileHeight;
         dst += tileHeight * (elapsedTicks - 1);
      }

      for(int row = 0; row < tileHeight; ++row) {
         for(int col = 0; col < elapsedTicks; ++col) {
            imageBuffer[dst] = backBuffer[src];
            dst += stride;
            ++src;
         }

         dst += rowSkip;
      }

   }

   public static final void applyTileTransform(int mode) throws Exception {
      int i = 0;

      while(true) {
         if(i >= tileLength) {
            // Mode 0 or any code above 7 re-encodes the original unchanged.
            switch(mode) {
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

            encodePng(bufOffset);
            return;
         }

         // Restores the untransformed header and pixels first, since a previous variant may have
         // swapped width and height in place.
         imageBuffer[i + bufOffset] = backBuffer[i];
         ++i;
      }
   }

   // Finds the image slot for a sprite, optionally the variant with the given transform (15 ends the list).
   public static final int findImageIndex(int id, int flag) {
      // imageFlags[i] holds the transform of the image in slot i + 1, so the loop returns the slot
      // right after the matching code. If flag is absent, the scan stops at the 15 marker and
      // returns that slot.
      int index = menuData[54 + id];
      if(flag != 0) {
         int code;
         do {
            if((code = imageFlags[index]) == 15) {
               return index;
            }

            ++index;
         } while(code != flag);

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
      short count = menuData[34 + id];
      int imageIndex = menuData[44 + id];
      loadPaletteData();
      // A sheet counts as loaded when its first sprite already has an image.
      if(images[findImageIndex(imageIndex, 0)] != null) {
         return;
      }

      try {
         openStream("g".concat(String.valueOf(id)), 0L);

         for(int k = 0; k < count; ++k) {
            setFrame(2, imageIndex);
            decodeSprite(imageIndex);
            ++imageIndex;
         }

         closeSpriteSheet();
      } catch (Exception e) {
      }

   }

   public static final void unloadSprites(int id) {
      short first;
      int last = (first = menuData[44 + id]) + menuData[34 + id] - 1;
      short startIdx = menuData[54 + first];
      short endIdx = menuData[54 + last];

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
         int zero = 0;
         readInto(start, size, imageBuffer);
         // A copy is kept in backBuffer because encodePng and the transforms overwrite
         // imageBuffer.
         setBufferSource(start, size);
         int end = encodePng(start);
         images[menuData[54 + id]] = createImageFromBytes(imageBuffer, 0, bandWidth);
         byte flagByte;
         int count;
         // The low four bits give how many transformed variants follow. Each variant takes the
         // next image slot, and imageFlags records its code one slot earlier; the list ends with
         // 15.
         if((count = (flagByte = imageBuffer[end++]) & 15) > 0) {
            int[] ids = new int[count];

            for(int j = 0; j < count; ++j) {
               ids[j] = imageBuffer[end++];
            }

            for(int j = 0; j < count; ++j) {
               applyTileTransform(ids[j]);
               images[menuData[54 + id] + j + 1] = createImageFromBytes(imageBuffer, 0, bandWidth);
               imageFlags[menuData[54 + id] + j] = ids[j];
            }

            imageFlags[menuData[54 + id] + count] = 15;
            return;
         }
      } catch (Exception e) {
      }

   }

   public static final void drawSpriteAt(int id, int x, int y, int pivot, int w, int h, int ox, int oy) {
      int dx = x - anchorX(pivot, w);
      int dy = y - anchorY(pivot, h);
      // Culls against a fixed 240x320 screen. The clip shows only a w × h window of the sprite,
      // shifted by ox and oy.
      if(dx < 240 && dy < 320 && dx + w >= 0 && dy + h >= 0) {
         setClip(dx, dy, w, h);
         drawSpriteWithAnchor(id, dx - ox, dy - oy, 0, 0);
         restoreClip();
      }
   }

   public static final void drawSpriteWithAnchor(int id, int x, int y, int pivot, int frame) {
      int w = getImageWidth(id);
      int h = getImageHeight(id);
      int dx = x - anchorX(pivot, w);
      int dy = y - anchorY(pivot, h);
      int idx = findImageIndex(id, frame);
      graphics.drawImage(images[idx], dx, dy, 0);
   }

   public static final void setVolume(int volume) {
      if(players != null) {
         int level;
         // volume * 100 >> 6 maps 0..64 onto 0..100, and the result is clamped to 0..99; 32 gives
         // 50 and 64 gives 99.
         if((level = (volume * 100 >> 6) * 256 >> 8) > 99) {
            level = 99;
         } else if(level < 0) {
            level = 0;
         }

         for(int k = 0; k < 27; ++k) {
            if(players[k] != null) {
               volumeControl = (VolumeControl)players[k].getControl("VolumeControl");
               volumeControl.setLevel(level);
            }
         }

      }
   }

   public static final void initSound() {
      flags = new boolean[2];
      playerListener = new PlayerListener() {
         public final void playerUpdate(Player player, String event, Object eventData) {
         }
      };
      players = new Player[27];

      for(int i = 0; i < 2; ++i) {
         flags[i] = false;
      }

      // finished records that sound is set up; flags holds one loaded flag per sound bank.
      finished = true;
   }

   public static final void playSound(int soundId) {
      if(!finished) {
         initSound();
      }

      if(flags[soundId]) {
         return;
      }

      short start = menuData[267 + soundId];
      short count = menuData[265 + soundId];
      int len = dataInts[216 + start];

      try {
         openStream("s", len);

         for(int i = start; i < start + count; ++i) {
            byte type = saveBuffer[i];
            int size = dataInts[270 + i];
            // Type 1 is a MIDI clip and type 11 a tone sequence. Other entries are skipped so the
            // stream stays positioned on the next entry.
            if(type == 1) {
               short idx = menuData[269 + i];
               if(players[idx] == null) {
                  byte[] bytes = new byte[size];
                  readInto(0, size, bytes);
                  players[idx] = Manager.createPlayer(new ByteArrayInputStream(bytes, 0, size), "audio/midi");
                  players[idx].prefetch();
                  players[idx].addPlayerListener(playerListener);
               }
            } else if(type == 11) {
               short idx = menuData[269 + i];
               if(players[idx] == null) {
                  byte[] bytes = new byte[size];
                  readInto(0, size, bytes);
                  players[idx] = Manager.createPlayer("device://tone");
                  players[idx].realize();
                  toneControls[idx] = (ToneControl)players[idx].getControl("ToneControl");
                  toneControls[idx].setSequence(bytes);
               }
            } else {
               skipBytes((long)size);
            }
         }

         // Set only when the whole bank has loaded; a failure leaves it false so a later call
         // tries again.
         flags[soundId] = true;
         setVolume(byteLookup[2]);
      } catch (Exception e) {
      }

   }

   public static final void stopSound(int soundId) {
      if(!finished) {
         return;
      }

      stopSounds(soundId);
      if(flags[soundId]) {
         short start = menuData[267 + soundId];
         short count = menuData[265 + soundId];

         for(int i = start; i < start + count; ++i) {
            setFrame(3, i);
            byte type;
            // Only MIDI players are closed here; tone players stay in their slots.
            if((type = saveBuffer[i]) == 1) {
               short idx = menuData[269 + i];
               if(players[idx] != null) {
                  players[idx].close();
                  players[idx] = null;
               }
            }
         }

         flags[soundId] = false;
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

            players[id].setLoopCount(loops);
         }

         players[id].start();
      } catch (Exception e) {
      }
   }

   public static final void startPlayer(int id, int unused) {
      try {
         players[id].start();
      } catch (Exception e) {
      }
   }

   // Plays a sound unless a higher-priority sound is still within its play time.
   public static final void playSoundEffect(int sound, int priority, int loops) {
      // A new sound wins if its priority is at least the current one, or if the current sound's
      // length has run out since it started.
      if(priority >= tickCounter || currentTime >= scrollOffset + hitCount) {
         stopCurrentSound();
         scrollOffset = currentTime;
         tickCounter = priority;
         hitCount = dataInts[243 + sound];
         // Priority and timing are recorded even when muted, so a muted sound still holds off
         // lower priorities.
         if(byteLookup[0] == 0) {
            return;
         }

         byte type;
         if((type = saveBuffer[sound]) == 1) {
            short idx;
            startPlayerLoop(idx = menuData[269 + sound], loops);
         }

         if(type == 11) {
            short idx;
            startPlayer(idx = menuData[269 + sound], loops);
         }

      }
   }
}
