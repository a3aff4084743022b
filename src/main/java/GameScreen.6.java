import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable
{
     
     public static final byte[] ihdrType = "IHDR".getBytes();
     public static final byte[] iendType = "IEND".getBytes();
     public static final byte[] idatType = "IDAT".getBytes();
     public static short[][] tileMap;
     public static boolean paused2 = false;
     public static byte[] imageBuffer = new byte[16294];
     public static byte[] backBuffer = new byte[16294];
     public static int tickCounter = 0;
     public static ToneControl[] toneControls;
     public static VolumeControl volumeControl;
     public static Font largeFont = Font.getFont(64, 1, 0);
     public static Font smallFont = Font.getFont(0, 0, 8);
     public static int randomSeed = 0;
     public static int screenWidth = 240;
     public static Graphics3D graphics3D;
     public static int currentTime;
     public static int frameDelta;
     public static int[] colorSlots = new int[4];
     public static short[] menuData;
     public static int[] values = new int[20];
     public static Graphics graphics;
     public static boolean gameOver2;
     public static boolean dirty2;
     public static int comboCount;
     public static int boxX;
     public static int boxY;
     public static int boxWidth;
     public static int boxHeight;
     public static int barY;
     public static int barMax;
     public static int barValue;
     public static int barWidth;
     public static int bonusTimer2;
     public static int elapsed;
     public static int frameDelta2;
     public static int gameMode2;
     public static int gameMode;
     public static MenuItem[] frames;
     public static int bestDistance;
     public static int bonusTimer;
     public static int cursorY;
     public static boolean enabled;
     public static int stage;
     public static int currentLevel;
     public static short[] sinTable;
     public static int[] colorTable;
     public static int pointCount;
     /**
      * Hit times, newest first: 0-3 for side 0, 4-7 for side 1.
      */
     public static int[] buffer2;
     public static int side;
     /**
      * The hit logic keeps this within 1024000 to 3072000.
      */
     public static int budget;
     public static int lastHitTime;
     public static int startTime;
     public static int lastKey;
     public static int cooldown2;
     public static int bestStateTime;
     // Each particle takes 10 ints; slot 4 holds its type (0 = free) and slot 5 its remaining life.
     public static int[] particles;
     public static int particleCount;
     public static int particleClock;
     public static int activeCount2;
     public static int dirtyFlag;
     public static int offsetY;
     public static int[] skyStops;
     public static int ammo;
     public static int camX;
     public static int camDistance;
     public static int camZ;
     public static int camAngle;
     public static int cameraY;
     public static int projY;
     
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
          // colorTable holds pointCount pairs of (end row in 16.16 fixed point, RGB colour).
          // Drawing starts at the row where the first stop ends, and each row is 65536 units tall.
          int row = colorTable[0] >> 16;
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
          for(int stop = 0; stop < pointCount; ++stop) {
               int segmentStart = segmentEnd;
               segmentEnd = colorTable[stop + stop];
               int color = colorTable[stop + stop + 1];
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
      * stops once two estimates differ by less than 1.0 (256), so it is coarse: 1024 (4.0) gives
      * 524, not 512. value << 8 overflows from 2^23 on.
      */
     public static final int fixedSqrt(int value) {
          int estimate = value;

          while(true) {
               // Keeps the division defined. An input of 0 returns 0.
               if(estimate == 0) {
                    estimate = 1;
               }

               int next = estimate + (value << 8) / estimate >> 1;
               if(estimate - next < 256 && next - estimate < 256) {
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

                    drawSpriteWithAnchor(wall + 138, x, baseY - floor * 25, 36, 0);
               }

               if((parity++ & 1) == 0) {
                    drawSpriteWithAnchor(151, x + 22, baseY - floors * 25, 33, 0);
                    if(stage == 4 && gameMode == 1) {
                         for(int offset = -1; offset < 2; ++offset) {
                              drawSpriteWithAnchor(141, x + 22 + offset * 4, baseY - floors * 25 - 25 + 5, 3, 0);
                         }
                    }
               }

               if(gameMode == 3 && index == 7) {
                    drawSpriteWithAnchor(202, x + 22, baseY - 12, 33, 0);
               }

               // column % 3 picks a group of three roof sprites from 142. Hash values 3 and 4 fold
               // to 2, so the last variant comes up more often.
               int roofSet = absValue(column % 3) * 3;
               int roofVariant;
               if((roofVariant = hashInt((elapsed >> 6) + column) % 5) > 2) {
                    roofVariant = 2;
               }

               drawSpriteWithAnchor(142 + (roofSet + roofVariant), x, baseY - floors * 25, 36, 0);
               ++column;
               drawSpriteWithAnchor(140, x, baseY, 20, 0);
               x += 45;
          }

          // Smoke is drawn at most once per 100 time units, with ammo holding the last draw time.
          if(smoke && currentTime - ammo >= 100) {
               for(int puff = 0; puff < 2; ++puff) {
                    drawSpriteWithAnchor(141, x + hashInt((elapsed >> 6) + puff * 19) % 240 - 240 - 45, baseY - hashInt((elapsed >> 6) + puff * 19) % (25 * floors), 3, 0);
               }

               ammo = currentTime;
          }
     }
     
     public static final void drawHitMarkers(int time, int baseY) {
          for(int i = 3; i >= 0; --i) {
               // Each marker lasts 300 units and drifts 39 pixels. At 150 units old it has moved
               // 19.
               if(buffer2[i] > time - 300) {
                    int rise = (time - buffer2[i]) * 39 / 300;
                    drawSpriteWithAnchor(164, -rise, baseY + rise, 6, 4);
               }
          }

          for(int i = 3; i >= 0; --i) {
               if(buffer2[4 + i] > time - 300) {
                    int rise = (time - buffer2[4 + i]) * 39 / 300;
                    drawSpriteWithAnchor(164, 240 + rise, baseY + rise, 10, 0);
               }
          }

          int lift;
          if(time - lastHitTime > 250) {
               lift = 0;
          } else {
               // The hand rises 21 pixels at a hit and settles over 250 units.
               lift = 21 - (time - lastHitTime) * 21 / 250;
          }

          if(side == 0) {
               drawSpriteWithAnchor(163, 0, baseY - lift, 6, 4);
               drawSpriteWithAnchor(165, 7, baseY - lift, 6, 0);
          }

          if(side == 1) {
               drawSpriteWithAnchor(163, 240, baseY - lift, 10, 0);
               drawSpriteWithAnchor(166, 233, baseY - lift, 10, 0);
          }

          if(time < lastKey + 500) {
               int missLift;
               if(time - lastKey > 250) {
                    missLift = 0;
               } else {
                    missLift = 21 - (time - lastKey) * 21 / 250;
               }

               // The miss mark goes on the side opposite the expected one.
               int missX;
               if(side == 0) {
                    missX = 221;
               } else {
                    missX = 19;
               }

               drawSpriteWithAnchor(167, missX, baseY - missLift, 3, 0);
          }
     }
     
     public static final void registerHit(int time, boolean leftPressed, boolean rightPressed) {
          // Input is ignored for 500 time units after a miss.
          if(time < lastKey + 500) {
               return;
          }

          if(startTime < 0) {
               startTime = time;
          }

          // Any call that does not match the current side counts as a miss, including one with
          // neither flag set.
          if(leftPressed && side == 0 || rightPressed && side == 1) {
               int base = side == 0 ? 0 : 4;
               // Shifts this side's four hit times one place so the newest sits at base.
               for(int i = 2; i >= 0; --i) {
                    buffer2[base + i + 1] = buffer2[base + i];
               }

               buffer2[base] = time;
               budget += 768000;
               if(budget > 3072000) {
                    budget = 3072000;
               }

               lastHitTime = time;
               cooldown2 = 351;
               bestStateTime = -1;
               // After a hit, budget lies between 1792000 and 3072000, so the tone runs from 12 to
               // 17.
               playSound(12 + 5 * (budget - 1792000) / 1280000, 128, 1);
               // Bit 8 of the random value picks the next side, 0 or 1.
               side = (nextRandom() & 0x1ff) >> 8;
               return;
          }

          budget -= 1280000;
          if(budget < 1024000) {
               budget = 1024000;
          }

          lastKey = time;
          playSound(18, 120, 1);
          if(stage == 1) {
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
               if(cooldown2 > 0) {
                    cooldown2 -= frameDelta;
                    if(cooldown2 <= 0) {
                         // When the cooldown crosses zero mid-frame, the decay start is dated back
                         // by the overshoot, converted from frameDelta to frameDelta2 units.
                         bestStateTime = time - frameDelta2 * -cooldown2 / frameDelta;
                    }
               }

               if(cooldown2 <= 0 && time > bestStateTime) {
                    if(time - frameDelta2 >= bestStateTime) {
                         // Decay is 1280000 per 1000 time units, counted only for the part of the
                         // frame after bestStateTime.
                         slowdown = 1280000 * frameDelta2 / 1000;
                    } else {
                         slowdown = 1280000 * (time - bestStateTime) / 1000;
                    }
               }

               if(budget - slowdown < 1024000) {
                    slowdown = budget - 1024000;
               }

               // Distance uses the mean budget over the frame. With budget 2048000, frameDelta2 50
               // and full decay, slowdown is 64000 and distance is (2048000 - 32000) * 50 / 1000 =
               // 100800. The product fits an int only while frameDelta2 stays below about 699.
               distance = (budget - (slowdown >> 1)) * frameDelta2 / 1000;
               budget -= slowdown;
          }

          return distance;
     }
     
     public static final void allocHitTimes() {
          buffer2 = new int[8];
     }
     
     public static final void freeHitTimes() {
          buffer2 = null;
     }
     
     /**
      * Needs buffer2 from allocHitTimes.
      */
     public static final void resetHitState() {
          for(int i = 0; i < 8; ++i) {
               // -512 keeps every marker outside its 300-unit display window for any non-negative
               // time.
               buffer2[i] = -512;
          }

          budget = 1024000;
          side = (nextRandom() & 0x1ff) >> 8;
          lastHitTime = 0;
          startTime = -1;
          cooldown2 = 0;
          bestStateTime = 0;
          // Places the miss lockout 500 units before time 0, so input is accepted at once.
          lastKey = -500;
     }
     
     public static final void drawBanner(int x, int y, boolean pressed) {
          if(pressed) {
               graphics.setColor(13421772);
          } else {
               graphics.setColor(16777215);
          }

          graphics.fillRect(x - 94, y - 32, 188, 32);
          int frame = elapsed / 3000;
          drawSpriteWithAnchor(191 + frame % 3, x - 2, y - 2, 40, 0);
          drawSpriteWithAnchor(191 + frame % 3, x + 94 - 2, y - 2, 40, 0);
          // In the last 500 units of each 3000-unit cycle, the next of the three sprites is
          // revealed in four 7-pixel slices, each growing from 0 to 6 rows.
          if(elapsed % 3000 > 2500) {
               ++frame;
               int sliceHeight = (elapsed % 3000 - 2500) * 7 / 500;
               for(int slice = 0; slice < 4; ++slice) {
                    int sliceY = slice * 28 / 4;
                    drawSpriteRegion(191 + frame % 3, x - 2, y - 2 - 28 + sliceY, 24, 88, sliceHeight, 0, sliceY);
                    drawSpriteRegion(191 + frame % 3, x + 94 - 2, y - 2 - 28 + sliceY, 24, 88, sliceHeight, 0, sliceY);
               }
          }
     }
     
     public static final void drawBodyText(String text) {
          drawWrappedText(0, text, 15, 20, 210, 319 - textHeight(0) - 10, 3, 5, 8, true);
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
          drawBar(barValue, barY, barMax, barWidth);
     }
     
     public static final void drawHealthBar(int value, int amount, boolean compact) {
          int gap;
          // amount is a fraction out of 65536. 65536 gives a gap of 121, just past the 120-pixel
          // centre, and 32768 gives 60.
          if((gap = amount * 121 >> 16) > 0) {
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

          drawSpriteWithAnchor(16 + frames[currentLevel].spriteId, 7 - gap, 21, 36, 0);
          String text = formatNumber(value, !compact);
          drawText(text, 233 + gap, 21, 40);
     }
     
     
     public static final void drawDivider(int y, boolean lightFirst) {
          graphics.setColor(16777215);
          fillRow(0, lightFirst?y:y + 1, 240);
          graphics.setColor(14813718);
          fillRow(0, lightFirst?y + 1:y, 240);
     }
     
     public static final void drawListRow(String title, int titleColor, int icon, int points, String note, int y) {
          int rowHeight = textHeight(0) * 3 >> 1;
          graphics.setColor(14813718);
          fillRow(0, y, 240);
          ++y;
          fillRow(0, y + (rowHeight << 1) + 1, 240);
          graphics.setColor(16777215);
          fillRow(0, y + (rowHeight << 1), 240);
          graphics.setColor(16777215);
          graphics.fillRect(0, y, 240, rowHeight);
          graphics.setColor(titleColor);
          drawCaption(0, title, 15, y + rowHeight - (textHeight(0) >> 1), 36);
          y += rowHeight;
          graphics.setColor(gameMode2 != 9 && gameMode2 != 11?16754944:12566463);
          graphics.fillRect(0, y, 240, rowHeight);
          // Moves y to the lower edge of a 15-pixel item centred in the second band.
          y += (rowHeight - (rowHeight - 15 >> 1));
          drawSpriteWithAnchor(icon, 15, y, 36, 0);
          // -1 hides the points, and a null note is skipped.
          if(points != -1) {
               drawText((new StringBuffer()).append(points).append('p').toString(), 47, y, 36);
          }

          if(note != null) {
               drawText(note, 225, y, 40);
          }
     }
     
     public static final void drawHeader(int sprite, String title, boolean centered) {
          fillGradientRect(0, 0, 240, 42, 16777215, 12566463, 16);

          if(sprite != -1) {
               drawSpriteWithAnchor(sprite, 0, 0, 20, 0);
          }

          if(title != null) {
               graphics.setColor(16777215);
               drawCaption(1024, title, centered?120:233, 42 - textHeight(0) >> 1, centered?17:24);
          }

          graphics.setColor(8355711);
          fillRow(0, 39, 240);
          graphics.setColor(16777215);
          fillRow(0, 40, 240);
          graphics.setColor(gameMode2 == 9?12566463:16754944);
          fillRow(0, 41, 240);
     }
     
    public static final void drawStarfield(int scroll, int distance, boolean withLights) {
          if(enabled) {
               // drawBackdrop reads colorTable, so the sky stops are swapped in for one call and
               // then restored. skyStops needs at least 68 entries for 34 stops.
               int[] savedStops = colorTable;
               int savedCount = pointCount;
               colorTable = skyStops;
               pointCount = 34;
               camX = 0;
               camDistance = 3000 + distance;
               camZ = -2400;
               camAngle = 6400;
               drawBackdrop();
               graphics.setColor(16777215);

               // Lines repeat every 3840 units and move with scroll. Each is drawn three times,
               // one pixel apart at the near end, to thicken it.
               for(int lineX = -7680 - scroll % 3840; lineX < 7680; lineX += 3840) {
                    projectPoint(lineX, 0, 5888);
                    int farX = cameraY >> 8;
                    int farY = projY >> 8;
                    projectPoint(lineX, 0, 512);
                    int nearX = cameraY >> 8;
                    int nearY = projY >> 8;
                    graphics.drawLine(farX, farY, nearX - 1, nearY);
                    graphics.drawLine(farX, farY, nearX, nearY);
                    graphics.drawLine(farX, farY, nearX + 1, nearY);
               }

               colorTable = savedStops;
               pointCount = savedCount;
               if(withLights) {
                    int depth = 3072;

                    // Three lights, projected at depths 2560, 1664 and 768. Each x is hashed from
                    // its depth and kept in -10000 to 9999.
                    while(depth > 768) {
                         depth -= 768;
                         depth -= 128;
                         projectPoint(absValue(hashInt(depth >> 3) - scroll) % 20000 - 10000, 0, depth + 384);
                         drawSpriteWithAnchor(137, cameraY >> 8, projY >> 8, 33, 0);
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
          particles = new int[2000];

          int index;
          for(index = 0; index < 2000; ++index) {
               particles[index] = 0;
          }

          particleCount = 0;
          particleClock = 0;
          activeCount2 = 0;
          dirtyFlag = 0;
          offsetY = 0;
     }
     
     public static final void releaseParticles() {
          particles = null;
     }
     
     
     /**
      * Frees all 200 slots by zeroing only the type. Other fields keep their old values.
      */
     public static final void clearParticles() {
          for(int slot = 0; slot < 2000; slot += 10) {
               particles[slot + 4] = 0;
          }

          activeCount2 = 0;
     }
     
     public static final void setOffset(int x, int y) {
          dirtyFlag = x;
          offsetY = y;
     }
     
     public static final void updateParticles() {
          // With no live particle nothing is updated or drawn, and particleClock does not advance.
          if(activeCount2 != 0) {
               // Positions, velocities and life are stored times 256. One step is 50 units of
               // frameDelta2 (12800 = 50 << 8), and any remainder stays in particleClock. A delta
               // of 120 runs two steps and keeps 5120.
               int shift = 8;

               // Advance the simulation in fixed steps of 12800
               for(particleClock += frameDelta2 << shift; particleClock >= 12800; particleClock -= 12800) {
                    for(int slot = 0; slot < 2000; slot += 10) {
                         if(particles[slot + 4] != 0) {
                              particles[slot + 5] -= 12800;
                              if(particles[slot + 5] <= 0) {
                                   particles[slot + 4] = 0;
                                   --activeCount2;
                              } else {
                                   // Velocity is scaled by 362/256, roughly the square root of
                                   // two, per step. The * 256 >> 8 pair cancels for values below
                                   // 2^23.
                                   particles[slot] += (particles[slot + 2] * 256 >> 8) * 362 >> 8;
                                   particles[slot + 1] += (particles[slot + 3] * 256 >> 8) * 362 >> 8;
                                   // Slot 6 is added to vertical velocity each step, so it acts as
                                   // gravity.
                                   particles[slot + 3] += particles[slot + 6] * 256 >> 8;
                                   // Type 1 stops at the floor in slot 7 and loses its horizontal
                                   // speed. Type 7 is only clamped to that floor.
                                   if(particles[slot + 4] == 1 && particles[slot + 1] > particles[slot + 7]) {
                                        particles[slot + 1] = particles[slot + 7];
                                        particles[slot + 2] = 0;
                                   }

                                   if(particles[slot + 4] == 7 && particles[slot + 1] > particles[slot + 7]) {
                                        particles[slot + 1] = particles[slot + 7];
                                   }

                                   // For type 2, slot 7 climbs each step, and the particle is
                                   // drawn only once slot 7 is not negative. A negative start
                                   // therefore delays its appearance.
                                   if(particles[slot + 4] == 2) {
                                        particles[slot + 7] += 12800;
                                   }

                                   // When a type 8 particle rises above slot 7, it moves to the x
                                   // in slot 8, shifts down by slot 9 minus slot 7, and loses its
                                   // gravity. It is drawn only from then on.
                                   if(particles[slot + 4] == 8 && particles[slot + 1] < particles[slot + 7]) {
                                        particles[slot] = particles[slot + 8];
                                        particles[slot + 1] += particles[slot + 9] - particles[slot + 7];
                                        particles[slot + 6] = 0;
                                   }
                              }
                         }
                    }
               }

               for(int slot = 0; slot < 2000; slot += 10) {
                    int size;
                    if(particles[slot + 4] != 0) {
                         switch(particles[slot + 4]) {
                         case 1:
                              size = particles[slot + 9];
                              graphics.setColor(particles[slot + 8]);
                              graphics.fillRect((particles[slot] >> 8) - (size >> 1), (particles[slot + 1] >> 8) - (size >> 1), size, size);
                              break;
                         case 2:
                              if(particles[slot + 7] >= 0) {
                                   // Only types 2 and 7 are shifted by the offset from setOffset.
                                   drawSpriteWithAnchor(175 + ((particleClock * 3 << 8) / particles[slot + 5] >> 8), dirtyFlag + (particles[slot] >> 8), offsetY + (particles[slot + 1] >> 8), 3, 0);
                              }
                              break;
                         case 3:
                              graphics.setColor(particles[slot + 7]);
                              graphics.fillRect(particles[slot] >> 8, particles[slot + 1] >> 8, particles[slot + 8], particles[slot + 9]);
                              break;
                         case 5:
                              int x1 = particles[slot] + (sinTable[((currentTime >> 3) + slot) % 360] * 452 >> 12);
                              // All three vertices sit 81920 (320 pixels) above the stored point
                              // and wobble independently over time. The table index is taken mod
                              // 360, so it must stay non-negative.
                              int y1 = particles[slot + 1] + (sinTable[((currentTime >> 2) + slot * 3) % 360] * 452 >> 12) - 81920;
                              int x2 = particles[slot] + (sinTable[((currentTime >> 2) + slot * 7 + 35) % 360] * 452 >> 12);
                              int y2 = particles[slot + 1] - (sinTable[((currentTime >> 2) + slot * 6 + 197) % 360] * 452 >> 12) - 81920;
                              int x3 = particles[slot] + (sinTable[((currentTime >> 3) + slot * 31 + 124) % 360] * 452 >> 12);
                              int y3 = particles[slot + 1] + (sinTable[((currentTime >> 3) + slot * 69 + 230) % 360] * 452 >> 12) - 81920;
                              graphics.setColor(particles[slot + 7]);
                              (DirectUtils.getDirectGraphics(graphics)).fillTriangle(x1 >> 8, y1 >> 8, x2 >> 8, y2 >> 8, x3 >> 8, y3 >> 8, graphics.getColor() & 16777215 | -16777216);
                              break;
                         case 6:
                              graphics.setColor(16777215);
                              graphics.fillRect(particles[slot] >> 8, particles[slot + 1] >> 8, 2, 2);
                              break;
                         case 7:
                              size = particles[slot + 9];
                              graphics.setColor(particles[slot + 8]);
                              graphics.fillRect(dirtyFlag + (particles[slot] >> 8) - (size >> 1), offsetY + (particles[slot + 1] >> 8) - (size >> 1), size, size);
                              break;
                         case 8:
                              if(particles[slot + 6] == 0) {
                                   // progress runs from 0 at slot 9 to 512 at slot 7 and blends
                                   // through two colour pairs of 256 each. Slot 9 must differ from
                                   // slot 7.
                                   int progress = (particles[slot + 9] - particles[slot + 1] << 9) / (particles[slot + 9] - particles[slot + 7]);
                                   int sway = sinTable[((currentTime >> 2) + hashInt(slot)) % 360] >> 4;
                                   int color;
                                   if(progress < 256) {
                                        color = blendColor(16777215, 16772642, progress);
                                   } else {
                                        color = blendColor(16772642, 11748099, progress - 256);
                                   }

                                   graphics.setColor(color);
                                   graphics.fillRect(particles[slot] + sway >> 8, particles[slot + 1] >> 8, 3, 3);
                              }
                              break;
                         default:
                              break;
                         }
                    }
               }

          }
     }
 }
