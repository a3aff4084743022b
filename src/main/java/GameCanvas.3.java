import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.TimeZone;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {
	public static short[][] spriteGrid;
	public static short[][] tileData = new short[142][];
	public static Font smallFont = Font.getFont(64, 1, 8);
	public static Font baseFont = Font.getFont(64, 1, 0);
	public static Font largeFont = Font.getFont(64, 0, 16);
	public static Font plainFont = Font.getFont(0, 0, 8);
	public static int textOffset;
	public static int drawState = 0;
	public static int[] cooldowns = new int[6];
	public static int[] timers = new int[6];
	public static int[] slotValues = new int[8];
	public static int currentMenu;
	public static int cursor;
	public static int itemCount;
	public static int menuState;
	public static int cursorY2;
	public static int delay;
	public static int visibleRows;
	public static String[] playerNames;
	public static int elapsed2;
	public static int editMode;
	public static int scrollOffset;
	public static int choice;
	public static int playerCount;
	public static int maxPlayers;
	public static int detailIndex;
	public static int ammo;
	public static int boxWidth;
	public static int attackPower;
	public static int pauseTimer;
	public static int bossHealth;
	public static int maxLineWidth;
	public static int frameCounter;
	public static boolean optionFlag;
	public static int animFrame;
	public static int idleTicks;

	public static final void drawMenu2() {
		setClipRect(0, 0, 128, 128);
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
			int softLabelr = 26;
			drawSoftKeys(softLabelr, 27);
		} else {
			if (dirty3) {
				drawIntroScreen();
				int softLabelr = 97;
				drawSoftKeys(softLabelr, -1);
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
					for (int row = cursorY2; row < itemCount && row - cursorY2 < visibleRows; ++row) {
						// Each entry is four shorts from dataTable offset 207: type, saveData
						// index, disabled flag and label string index. slotValues maps list rows
						// to entries.
						int entryIndex = slotValues[row] * 4;
						short entryType = dataTable[207 + entryIndex];
						short entryFlag = dataTable[207 + (entryIndex + 1)];
						short entryDisabled = dataTable[207 + (entryIndex + 2)];
						short labelId = dataTable[207 + (entryIndex + 3)];
						String prefix = strings[labelId];
						int paintcolor = 8355711;
						if (entryType == 4) {
							String prefix2 = new StringBuffer().append(prefix).append(" : ").toString();
							if (saveData[entryFlag] == 1) {
								prefix = new StringBuffer().append(prefix2).append(strings[33]).toString();
							} else {
								prefix = new StringBuffer().append(prefix2).append(strings[34]).toString();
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
						textOffset = 0;
						graphics.setColor(paintcolor);
						drawText(0, prefix, 64, lineY, 17);
						lineY += getFontHeight(0) + 1;
					}
					if (cursorY2 > 0) {
						leftArrow = true;
					}
					if (cursorY2 < itemCount - visibleRows) {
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
					int cooldown = cooldowns[currentMenu];
					handleRelease(cooldown);
				}
					break;
				case 3: {
					// elapsed2 is the selection: -2 is the title row, -1 the player count row, and
					// 0 or more a name row.
					if (elapsed2 == -2) {
						graphics.setColor(16777215);
					} else {
						graphics.setColor(8355711);
					}
					String nickText = strings[dataTable[207 + (slotValues[0] * 4 + 3)]];
					drawText(0, nickText, 64, 26, 17);
					int rowY = 26 + getFontHeight(0);
					if (elapsed2 == -1) {
						graphics.setColor(16777215);
					} else {
						graphics.setColor(8355711);
					}
					nickText = replacePlaceholder(strings[8], new StringBuffer().append(playerCount).toString(), 1);
					drawText(0, nickText, 64, rowY, 17);
					rowY += getFontHeight(0);

					if (scrollOffset < 0) {
						scrollOffset = 0;
					}
					// Names:
					for (int i = scrollOffset; i < maxPlayers && i < choice + scrollOffset
							&& rowY < 127 - getFontHeight(0) - 4 - 4; rowY += getFontHeight(0), ++i) {
						String label = null;
						// Rows past playerCount are empty slots, shown with a numbered placeholder
						// in the dimmer color.
						if (i < playerCount) {
							label = playerNames[i];
						}
						if (editMode == 2 && i == elapsed2) {
							label = new StringBuffer().append(label).append('_').toString();
						} else if (label == null) {
							label = replacePlaceholder(strings[9], new StringBuffer().append(i - playerCount + 1).toString(), 1);
						}
						if (i == elapsed2) {
							graphics.setColor(16777215);
						} else if (i >= playerCount) {
							graphics.setColor(12566463);
						} else {
							graphics.setColor(8355711);
						}
						drawText(0, label, 64, rowY, 17);
					}
					boolean canScrollUp = false;
					boolean canScrollDown = false;
					int leftLabel = 60;
					int rightLabel = 61;
					if (editMode == 1) {
						int skip = 0;
						if (elapsed2 == -2) {
							skip = 1;
						}
						leftLabel = 30 - skip;
						rightLabel = 70;
					}
					if (playerCount > choice) {
						canScrollUp = true;
					}
					if (elapsed2 > choice - 1) {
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
					if (elapsed2 < playerCount - 1) {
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

	public static Graphics graphics;
	public static int drawOffset;
	/** Highscore info in ints are the same order as information in strings */
	public static int[] heights;
	public static String[] names;

	public static int currentSlot;

	public static final void resetAllTables() {
		// resetTable moves currentSlot to each slot in turn, so the caller's value is restored
		// afterwards.
		int tmp = currentSlot;
		for (int i = 0; i < 5; i++) {
			resetTable(i);
		}
		currentSlot = tmp;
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

	public static boolean loaded = false;
	public static ByteArrayOutputStream byteOut;
	public static DataOutputStream dataOut;
	public static ByteArrayInputStream byteIn;
	public static DataInputStream dataIn;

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
			ret = writeRecordStore(new StringBuffer("420").append(currentSlot).toString(), data);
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
		byte[] data = readRecordStore(new StringBuffer("420").append(currentSlot).toString());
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

	public static boolean compactMode;
	public static boolean dirty3;
	public static boolean isTransitioning;
	public static boolean isLoading;

	public static int[] counters = new int[4];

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
					name = formatTimestamp(strings[25]);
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
			align = history[i];
			x = initialX;
			addRegions = false;
			if (align == -65535) {
				align = 20;
				addRegions = true;
			}
			// Anchor bits follow Graphics: HCENTER (1) moves x to the column middle and RIGHT (8)
			// to its right edge. A -65535 line draws its right part anchored at the column's right
			// edge.
			if ((align & 1) != 0) {
				x = initialX + (columnWidth >> 1);
			}
			if ((align & 8) != 0) {
				x = initialX + columnWidth;
			}
			drawText(size, lineLeft[i], x, y, align);
			if (addRegions) {
				drawText(size, lineRight[i], x + columnWidth, y, 24);
			}
			y += getFontHeight(size);
			i++;
		}
	}

	public static int columnWidth;
	public static String[] strings = new String[98];

	public static byte[] byteBuffer;
	public static byte[] saveData;
	public static boolean fastMode;
	public static Graphics backBuffer = null;
	public static short[] dataTable;
	public static Random random;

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

	public static int lineHeight;
	public static int aliveCount;
	public static int dropChance;
	public static boolean layoutDone;
	public static int enemyLimit;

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
		if ((align & 8) != 0) {
			dX -= finalWidth;
		} else if ((align & 1) != 0) {
			dX -= finalWidth >> 1;
		}
		if ((align & 32) != 0) {
			y -= 9;
		} else if ((align & 2) != 0) {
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
				drawTile(wT, dX, y, 36, 0);
				dX += finalWidth - 1;
			}
		}
	}

	public static int hitCount;
	public static int[] history = new int[100];
	public static int pageCount;
	public static int maxPages;
	public static String[] lineLeft = new String[100];
	public static String[] lineRight = new String[100];

	public static final void layoutText(int fontSize, String text, int width, int height, boolean storeAtributes) {
		int count;
		int nextAlign;
		int alignEnd;
		int i;
		int align;
		int lastUpdateTime;
		if (storeAtributes) {
			aliveCount = fontSize;
			lastMessage = text;
			dropChance = width;
			enemyLimit = height;
		}
		count = -1;
		alignEnd = -1;
		align = 17;
		for (i = 0; i < 100; i++) {
			lineLeft[i] = null;
			lineRight[i] = null;
		}
		System.gc();
		columnWidth = width;
		// lineHeight counts lines per page, not pixels. For example, 60 px at a 12 px font gives
		// 5, and it is never below 1.
		lineHeight = height / getFontHeight(fontSize);
		if (lineHeight < 1) {
			lineHeight = 1;
		}
		hitCount = 0;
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
			} else if (doMark == false && measureText(fontSize, text.substring(count + 1, i + 1)) >= columnWidth) {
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
					lineLeft[hitCount] = lineL;
					lineRight[hitCount] = text.substring(a + 1, posx);
					history[hitCount] = -65535;
					a = -1;
				} else {
					lineLeft[hitCount] = text.substring(count + 1, posx);
					history[hitCount] = align;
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
				int totalWidth = measureText(fontSize, lineLeft[hitCount - 1]);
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
	public static int barWidth;

	public static final void setTextArea(int fontSize, String text, int x, int y, int width, int height, int paddingX, int paddingY, int align, boolean storeAttributes) {
		int textHeight;
		int freeY;
		int freeX;
		// The area shrinks by the padding on each side before layout. The box goes in drawOffset,
		// ammo, boxWidth and attackPower, and the text origin in pauseTimer and bossHealth.
		layoutText(fontSize, text, width -= paddingX << 1, height -= paddingY << 1, storeAttributes);
		drawOffset = x + paddingX;
		ammo = y + paddingY;
		boxWidth = width;
		attackPower = height;
		pauseTimer = drawOffset;
		bossHealth = ammo;
		textHeight = hitCount * getFontHeight(fontSize);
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
				drawOffset += freeX >> 1;
				boxWidth -= freeX;
			} else if ((align & 1) != 0) {
				drawOffset += freeX >> 1;
				boxWidth -= freeX >> 1;
			} else if ((align & 2) != 0) {
				boxWidth -= freeX >> 1;
			}
		}
		// The padding is added back so the box includes it. barWidth, the scroll line, restarts at
		// 0.
		drawOffset -= paddingX;
		ammo -= paddingY;
		boxWidth += paddingX << 1;
		attackPower += paddingY << 1;
		alignMode = fontSize;
		barWidth = 0;
	}

	/**
	 * Code 2 scrolls one line forward and 4 one line back. It returns false when already at line 0
	 * or at maxPages.
	 */
	public static final boolean scrollPage(int keyCode) {
		if (keyCode == 2) {
			if (++barWidth > maxPages) {
				barWidth = maxPages;
				return false;
			}
		} else if (keyCode == 4) {
			if (--barWidth < 0) {
				barWidth = 0;
				return false;
			}
		}
		return true;
	}

	public static int dayOfMonth;
	public static int elapsedSec;
	public static int checkpointIndex;
	public static int maxCombo;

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

	public static String formattedText;
	public static final void padField(int placeHolder, int value, int minLength) {
		String uncompressed = "" + value;
		while (uncompressed.length() < minLength) {
			uncompressed = new StringBuffer("0").append(uncompressed).toString();
		}
		formattedText = replacePlaceholder(formattedText, uncompressed, placeHolder);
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

	public static String lastMessage;

}
