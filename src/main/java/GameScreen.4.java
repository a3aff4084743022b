import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.TimeZone;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable
{
	public static int[] workBuffer;
	public static final byte[] PNG_IHDR = "IHDR".getBytes();
	public static final byte[] PNG_IEND = "IEND".getBytes();
	public static short[][] shortTables;
	public static byte[] dataBuffer = new byte[16294];
	public static boolean[] soundFlags;
	public static Player[] soundPlayers;
	public static Font menuFont = Font.getFont(64, 1, 0);
	public static Font largeFont = Font.getFont(64, 1, 16);
	public static int textOffset;
	public static Graphics screenGraphics = null;
	public static int runState;
	public static boolean busy;
	public static byte[] userSettings;
	public static short[] configuration;
	public static String[] texts = new String[96];
	public static boolean repaintNeeded;
	public static Graphics g;
	public static ByteArrayOutputStream byteOut;
	public static DataOutputStream dataOut;
	public static ByteArrayInputStream byteIn;
	public static DataInputStream dataIn;
	public static boolean gameStarted;
	public static boolean drawCursor;
	public static boolean showIntro;
	public static boolean cutScene;
	public static boolean pendingUpdate;
	public static int[] menuStack = new int[6];
	public static int[] menuCursorStack = new int[6];
	public static int[] subMenuItems = new int[8];
	public static int menuDepth;
	public static int itemsCursorInfo;
	public static int numSubMenuItems;
	public static int menuType;
	public static int itemsCursor;
	public static int scrollLine;
	public static int itemsInPage;
	public static String[] saverNames;
	public static int playerCharNamesCursor;
	public static int playerEditMode;
	public static int playersCursor;
	public static int maxSavers;
	public static int nPlayers;
	public static int nRecords;
	public static int textPage;
	public static int scoreTable;
	public static int[] scoreData;
	public static String[] scoreNames;
	public static int linesPerPage;
	public static int lineCount;
	public static int pageCount;
	public static int maxScrollLine;
	public static int[] lineAlign = new int[100];
	public static String[] lineTexts = new String[100];
	public static String[] lineValues = new String[100];
	public static boolean linesReady;
	public static int boxX;
	public static int boxY;
	public static int boxWidth;
	public static int boxHeight;
	public static int textX;
	public static int textY;
	public static int maxLineWidth;
	public static int boxFont;
	public static int boxScroll;
	public static int wrapWidth;
	public static int layoutFont;
	public static String layoutString;
	public static int layoutWidth;
	public static int layoutHeight;
	public static int daySeconds;
	public static int day;
	public static int month;
	public static int year;
	public static String dateText;
	public static int timeZoneOffset;
	public static int[] primaryTable;
	public static int[] secondaryTable;
	public static int selectedScore;

	public static final void paintMenu()
	{
		fillBackground(0, 0, 240, 320);

		if (cutScene)
		{
			drawMenuFrame();
			g.setColor(8355711);
			drawLines(0, 7, 52, textPage * linesPerPage);

			boolean upA = false;
			if (textPage > 0)
			{
				upA = true;
			}
			boolean downA = false;
			if (textPage < pageCount - 1)
			{
				downA = true;
			}
			drawScrollArrows(upA, downA);

			drawItemLabels(25, 26);
			return;
		}

		if (showIntro)
		{
			drawIntro();
			drawItemLabels(95, -1);
			return;
		}

		drawCursor = true;

		drawMenuFrame();

		int textY = 52;
		int hint1 = -1;
		boolean enableUp = false, enableDown = false;

		int hint2;
		if (menuDepth > 0)
		{
			hint2 = 68;
		}
		else if (gameStarted)
		{
			hint2 = 31;
		}
		else
		{
			hint2 = 30;
		}

		switch (menuType)
		{
			case 0:
			{
				// itemsCursor is the first visible item; itemsCursorInfo is the selected one.
				for (int i = itemsCursor; i < numSubMenuItems && i - itemsCursor < itemsInPage; i++)
				{
					// each configuration entry holds 4 shorts: type, data, disabled flag, label
					int mIdx = subMenuItems[i] * 4;

					short type = configuration[411 + mIdx];
					short data = configuration[411 + (mIdx + 1)];
					short disabled = configuration[411 + (mIdx + 2)];
					short captn = configuration[411 + (mIdx + 3)];

					String labelStr = texts[captn];
					int color = 8355711;

					if (type == 4)
					{
						String prefix = labelStr + " : ";
						if (userSettings[data] == 1)
						{
							labelStr = prefix + texts[32];
						}
						else
						{
							labelStr = prefix + texts[33];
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

						// Data 0 draws the bar from userSettings[2].
						if (data == 0)
						{
							drawProgressBar(barX, textY, getValueWidth(2), lineHeight(0), userSettings[2], 2);
						}
						else
						{
							drawProgressBar(barX, textY, getValueWidth(data), lineHeight(0), userSettings[data], data);
						}
						if (i == itemsCursorInfo)
						{
							drawSideArrows(true, true);
						}
					}

					// A disabled item stays grey even under the cursor and sets no hint.
					if (disabled == 1)
					{
						color = 12566463;
					}
					else if (i == itemsCursorInfo)
					{
						color = 16777215;
						if (type != 4 && type != 5)
						{
							hint1 = 28;
						}
						else
						{
							hint1 = 29;
						}
					}

					textOffset = 0;
					g.setColor(color);
					drawLabel(0, labelStr, x, textY, 17);

					textY += lineHeight(0);
				}

				if (itemsCursor > 0) {enableUp = true;}
				if (itemsCursor < numSubMenuItems - itemsInPage) { enableDown = true;}

				drawScrollArrows(enableUp, enableDown);

				drawItemLabels(hint1, hint2);

				return;
			}

			case 1:
			{
				g.setColor(8355711);
				drawLines(0, 7, 52, scrollLine);

				if (scrollLine > 0) {enableUp = true;}
				if (scrollLine < maxScrollLine) { enableDown = true;}

				drawScrollArrows(enableUp, enableDown);

				drawItemLabels(-1, hint2);
				return;
			}

			case 2:
				drawMenuPage(menuStack[menuDepth]);
				break;

			case 3:
			{
				int rowY = 52;
				int row = playersCursor;

				// row -2: title of the current menu entry
				if (playersCursor == -2)
				{
					if (playerCharNamesCursor == -2)
						g.setColor(16777215);
					else
						g.setColor(8355711);

					drawLabel(0, texts[configuration[411 + (subMenuItems[0] * 4 + 3)]], 120, 52, 17);

					rowY = 52 + lineHeight(0);
					row++;
				}

				// row -1: number of players
				if (playersCursor <= -1)
				{
					if (playerCharNamesCursor == -1)
						g.setColor(16777215);
					else
						g.setColor(8355711);

					drawLabel(0, insertParam(texts[8], String.valueOf(nPlayers), 1), 120, rowY, 17);
					rowY += lineHeight(0);
					row++;
				}

				if (row < 0)
				{
					row = 0;
				}

				// maxSavers rows are counted from playersCursor, including the title and count
				// rows.
				int endI = playersCursor + maxSavers;

				for (; row < nRecords && row < endI && rowY < 319 - lineHeight(0) - 4 - 10; rowY += lineHeight(0), row++)
				{
					// Rows from nPlayers up to nRecords are empty slots, numbered from 1 through
					// texts[9].
					String savedSaver = row < nPlayers ? saverNames[row] : null;

					if (playerEditMode == 2 && row == playerCharNamesCursor)
					{
						savedSaver = savedSaver + '_';
					}
					else if (savedSaver == null)
					{
						savedSaver = insertParam(texts[9], String.valueOf(row - nPlayers + 1), 1);
					}

					if (row == playerCharNamesCursor)
						g.setColor(16777215);
					else if (row >= nPlayers)
						g.setColor(12566463);
					else
						g.setColor(8355711);

					drawLabel(0, savedSaver, 120, rowY, 17);
				}

				int leftHint = 58;
				if (playerEditMode == 1)
				{
					int shift = 0;
					if (playerCharNamesCursor == -2)
					{
						shift = 1;
					}
					leftHint = 29 - shift;
				}
				int rightHint = playerEditMode == 1 ? 68 : 59;

				boolean upA = false;
				if (playersCursor > -2) {upA = true;}
				boolean enoughPlayers = false;
				if (nPlayers >= maxSavers - 1) { enoughPlayers = true;}
				boolean moreBelow = false;
				if (playerCharNamesCursor < nPlayers - 1) { moreBelow = true;}

				// The down arrow shows only when both conditions hold.
				drawScrollArrows(upA, enoughPlayers & moreBelow);

				drawItemLabels(leftHint, rightHint);

				return;
			}

			default:
				break;
		}
	}

	/**
	 * Only option 0 is handled. userSettings[2] holds a level from 0 to 64 in steps of 8, and
	 * userSettings[0] records whether it is above 0.
	 */
	public static final void adjustSetting(int option, int delta)
	{
		if (option == 0)
		{
			if (delta == 100) // toggle
			{
				if (userSettings[2] > 0)
					userSettings[2] = 0;
				else
					userSettings[2] = 64;
			}
			else if (delta > 0)
			{
				// Stepping past 64 wraps to 0 and below 0 wraps to 64. A byte holds the
				// intermediate 72.
				if ((userSettings[2] += 8) > 64)
					userSettings[2] = 0;
			}
			else
			{
				if ((userSettings[2] -= 8) < 0)
					userSettings[2] = 64;
			}

			if (userSettings[2] == 0)
				userSettings[0] = 0;
			else
				userSettings[0] = 1;

			setVolume(userSettings[2]);
		}
	}

	public static final int getValueWidth(int currentMenuDataIdx)
	{
		return 60;
	}

	public static final void drawProgressBar(int startX, int startY, int width, int height, int activeLines, int currentMenuDataIdx)
	{
		// 8 segments, step width in 8.8 fixed point
		int stepW = (width << 8) / 8;

		for (int i = 0; i < 8; i++)
		{
			// A level from 0 to 64 lights level / 8 segments, so 40 lights 5.
			if ((activeLines * 8 >> 6) > i)
			{
				g.setColor(16754944);
			}
			else
			{
				g.setColor(-12303292);
			}
			// A width of 60 gives a 7 px step after truncation, so segments are 6 px wide with 1
			// px gaps and span 56 px.
			g.fillRect(startX + i * (stepW >> 8), startY + 1, (stepW >> 8) - 1, height - 2);
		}
	}

	// Inserts a score into the top-10 table; returns its position or -1.
	// Layout of scoreData: [0..9] score, [10..19] rank, [20..29] level, [30..39] time, [40..49] player id.
	public static final int addScore(int table, String name, int score, int level, int playerId, String extra)
	{
		if (scoreTable != table || scoreData == null)
		{
			loadScores(table);
		}

		int inserted = -1;
		int pos = 0;
		while (pos < 10)
		{
			// Only a strictly higher score takes a row, so a tied score goes below the older
			// entry.
			if (score <= scoreData[pos])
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
						scoreData[k + 1 + 10 * col] = scoreData[k + 10 * col];
					}
					for (int col = 0; col < 2; col++)
					{
						scoreNames[k + 1 + 10 * col] = scoreNames[k + 10 * col];
					}
				}
			}
			else
			{
				int existing = -1;
				// If an id appears more than once, the lowest such row is the one used.
				for (int k = 0; k < 10; k++)
				{
					if (scoreData[k + 40] == playerId)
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
							scoreData[k + 1 + 10 * col] = scoreData[k + 10 * col];
						}
						for (int col = 0; col < 2; col++)
						{
							scoreNames[k + 1 + 10 * col] = scoreNames[k + 10 * col];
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
								scoreData[k + 1 + 10 * col] = scoreData[k + 10 * col];
							}
							for (int col = 0; col < 2; col++)
							{
								scoreNames[k + 1 + 10 * col] = scoreNames[k + 10 * col];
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
					timeZoneOffset = TimeZone.getDefault().getOffset(1, year, month - 1, day, 1, daySeconds * 1000) / 1000;
				}
				setDateFromSeconds(now + timeZoneOffset);
				name = formatDate(texts[24]);
			}

			scoreData[pos] = score;
			// This rank is provisional; the loop below recomputes every rank.
			scoreData[pos + 10] = pos;
			scoreData[pos + 20] = level;
			scoreData[pos + 30] = (int) (System.currentTimeMillis() / 1000L);
			scoreData[pos + 40] = playerId;
			scoreNames[pos] = name;
			// writeUTF throws on null, so every name slot must hold a string before saveScores
			// runs.
			scoreNames[pos + 10] = extra == null ? "" : extra;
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
			if (scoreData[k] == previousScore && scoreData[k + 40] != 0)
			{
				scoreData[k + 10] = rank;
			}
			else
			{
				scoreData[k + 10] = k + 1;
				rank = k + 1;
				previousScore = scoreData[k];
			}
		}

		saveScores();
		return inserted;
	}

	public static final boolean loadScores(int table)
	{
		if (scoreData == null)
		{
			scoreData = new int[50];
			scoreNames = new String[20];
		}
		scoreTable = table;

		byte[] record;
		// The record holds 50 ints followed by 20 UTF strings, in the same order saveScores writes
		// them.
		if ((record = loadRecord("420" + scoreTable)) != null)
		{
			try
			{
				byteIn = new ByteArrayInputStream(record);
				dataIn = new DataInputStream(byteIn);
				for (int i = 0; i < scoreData.length; i++)
				{
					scoreData[i] = dataIn.readInt();
				}
				for (int i = 0; i < scoreNames.length; i++)
				{
					scoreNames[i] = dataIn.readUTF();
				}
				byteIn = null;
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
		// A negative scoreTable means no table has been loaded or reset yet.
		if (scoreTable < 0)
		{
			return false;
		}

		boolean saved = false;
		try
		{
			byteOut = new ByteArrayOutputStream();
			dataOut = new DataOutputStream(byteOut);
			for (int i = 0; i < scoreData.length; i++)
			{
				dataOut.writeInt(scoreData[i]);
			}
			for (int i = 0; i < scoreNames.length; i++)
			{
				dataOut.writeUTF(scoreNames[i]);
			}
			byte[] bytes = byteOut.toByteArray();
			byteOut = null;
			dataOut = null;
			return saveRecord("420" + scoreTable, bytes);
		}
		catch (Exception e) {}
		return saved;
	}

	public static final void resetAllScores()
	{
		int previousTable = scoreTable;
		for (int table = 0; table < 5; table++)
		{
			resetScores(table);
		}
		// Restores the table index after the defaults have been written to all five tables.
		scoreTable = previousTable;
	}

	public static final void resetScores(int table)
	{
		if (scoreData == null)
		{
			scoreData = new int[50];
			scoreNames = new String[20];
		}
		scoreTable = table;

		for (int i = 0; i < 10; i++)
		{
			scoreData[i + 10] = i + 1;
			scoreData[i] = defaultScore(table, i);
			scoreData[i + 20] = defaultLevel(table, i);
			scoreNames[i] = defaultName(table, i);
			scoreData[i + 40] = 0;
			scoreData[i + 30] = (int) (System.currentTimeMillis() / 1000L);
			scoreNames[i + 10] = "";
		}

		saveScores();
	}

	public static final String getScoreText(int table)
	{
		if (scoreTable != table)
		{
			loadScores(table);
		}

		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < 10; i++)
		{
			buffer.append('\u0014');
			buffer.append(scoreData[i + 10]);
			buffer.append(' ');
			buffer.append(scoreNames[i]);
			buffer.append('\u0015');
			buffer.append(scoreData[i]);
		}
		return buffer.toString();
	}

	// Splits text into lines no wider than width. '\u0014', '\u0016' and '\u0015' switch the alignment;
	// after '\u0014' a '\u0015' splits the line into a label and a value column.
	public static final void layoutText(int font, String text, int width, int height, boolean remember)
	{
		if (remember)
		{
			layoutFont = font;
			layoutString = text;
			layoutWidth = width;
			layoutHeight = height;
		}

		// lineStart is the index just before the current line's first character, so substrings
		// start at lineStart + 1.
		int pos = 0;
		int lineStart = -1;
		int lastSpace = -1;
		int align = 17;

		// The line arrays hold 100 entries, so the text must lay out into at most 100 lines.
		for (int i = 0; i < 100; i++)
		{
			lineTexts[i] = null;
			lineValues[i] = null;
		}
		System.gc();

		wrapWidth = width;
		linesPerPage = height / lineHeight(font);
		if (linesPerPage < 1)
		{
			linesPerPage = 1;
		}
		lineCount = 0;

		String columnLabel = null;
		int columnSplit = -1;
		int hasText = 0;
		int lastUpdate = (int) System.currentTimeMillis();
		linesReady = false;

		for (; pos < text.length(); pos++)
		{
			// Keeps the loading screen updating about every 250 ms while long text is laid out.
			if (!gameStarted && (int) (System.currentTimeMillis() - lastUpdate) > 250)
			{
				updateLoading();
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
					newAlign = 20;
				}
				else if (ch == '\u0016')
				{
					newAlign = 17;
				}
				else if (ch == '\u0015')
				{
					if (align == 20 && columnSplit < 0)
					{
						columnLabel = text.substring(lineStart + 1, pos);
						columnSplit = pos;
						breakLine = 0;
						ch = ' ';
					}
					else
					{
						newAlign = 24;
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
			else if (breakLine == 0 && textWidth(font, text.substring(lineStart + 1, pos + 1)) >= wrapWidth)
			{
				breakLine = 1;
				if (columnSplit >= 0)
				{
					lineEnd = columnSplit;
					columnSplit = -1;
					newAlign = 24;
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
					lineAlign[lineCount] = -65535;
					columnSplit = -1;
				}
				else
				{
					lineTexts[lineCount] = text.substring(lineStart + 1, lineEnd);
					lineAlign[lineCount] = align;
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

				int lineWidth;
				if ((lineWidth = textWidth(font, lineTexts[lineCount - 1])) > maxLineWidth)
				{
					maxLineWidth = lineWidth;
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
		maxScrollLine = lineCount - linesPerPage;
		linesReady = true;
		System.gc();
	}

	public static final void drawLines(int font, int x, int y, int firstLine)
	{
		if (!linesReady)
		{
			return;
		}

		int line = firstLine;
		while (line < firstLine + linesPerPage && line < lineCount)
		{
			// Lines outside 0..99 are skipped without moving y.
			if (line >= 0 && line < 100)
			{
				int align = lineAlign[line];
				int lineX = x;
				int twoColumns = 0;

				// A two-column line draws the label left-aligned at x and the value right-aligned
				// at x + wrapWidth.
				if (align == -65535)
				{
					align = 20;
					twoColumns = 1;
				}
				// Alignment values are Graphics anchors: bit 1 is HCENTER and bit 8 is RIGHT.
				if ((align & 1) != 0)
				{
					lineX = x + (wrapWidth >> 1);
				}
				if ((align & 8) != 0)
				{
					lineX = x + wrapWidth;
				}

				drawLabel(font, lineTexts[line], lineX, y, align);
				if (twoColumns != 0)
				{
					drawLabel(font, lineValues[line], lineX + wrapWidth, y, 24);
				}

				y += lineHeight(font);
				line++;
				continue;
			}
			line++;
		}
	}

	public static final void setTextBox(int font, String text, int x, int y, int width, int height, int padX, int padY, int anchor, boolean remember)
	{
		// Padding is removed for layout and added back at the end, so the box fields include it.
		layoutText(font, text, width - (padX << 1), height - (padY << 1), remember);

		boxX = x + padX;
		boxY = y + padY;
		boxWidth = width - (padX << 1);
		boxHeight = height - (padY << 1);
		textX = boxX;
		textY = boxY;

		int textHeight;
		if ((textHeight = lineCount * lineHeight(font)) < boxHeight)
		{
			// Centres text shorter than the box: a 30 px text in a 90 px box starts 30 px down.
			textY = textY + (boxHeight >> 1) - (textHeight >> 1);
		}

		// shrink the box to the text
		if (anchor != 0)
		{
			// Height shrinks only when all text fits on one page. Bit 4 alone keeps the bottom
			// edge, bit 8 alone keeps the top, and both shrink evenly about the centre. Example:
			// height 100, padY 5 and 30 px of text leave 60 spare, so with both bits the box moves
			// 30 down and ends 40 high with padding.
			if (pageCount == 1)
			{
				int spareHeight = height - (padY << 1) - textHeight;
				if ((anchor & 4) != 0 && (anchor & 8) != 0)
				{
					boxY += spareHeight >> 1;
					boxHeight -= spareHeight;
				}
				else if ((anchor & 4) != 0)
				{
					textY = boxY + boxHeight - textHeight;
					boxY = textY;
					boxHeight = textHeight;
				}
				else if ((anchor & 8) != 0)
				{
					textY = boxY;
					boxHeight = textHeight;
				}
			}

			// Width shrinks towards the widest laid-out line. With only bit 1 or only bit 2, just
			// half the spare width is removed.
			int spareWidth = width - (padX << 1) - maxLineWidth;
			if ((anchor & 1) != 0 && (anchor & 2) != 0)
			{
				boxX += spareWidth >> 1;
				boxWidth -= spareWidth;
			}
			else if ((anchor & 1) != 0)
			{
				boxX += spareWidth >> 1;
				boxWidth -= spareWidth >> 1;
			}
			else if ((anchor & 2) != 0)
			{
				boxWidth -= spareWidth >> 1;
			}
		}

		boxX -= padX;
		boxY -= padY;
		boxWidth += padX << 1;
		boxHeight += padY << 1;
		boxFont = font;
		boxScroll = 0;
	}

	/**
	 * Direction 2 scrolls down and 4 scrolls up. false means the limit was reached and the
	 * position was clamped. Any other direction returns true without change.
	 */
	public static final boolean scrollTextBox(int direction)
	{
		if (direction == 2 && ++boxScroll > maxScrollLine)
		{
			boxScroll = maxScrollLine;
			return false;
		}
		if (direction == 4 && --boxScroll < 0)
		{
			boxScroll = 0;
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
		daySeconds = seconds % 86400;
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
		dateText = insertParam(dateText, padded, param);
	}

	public static final String formatDate(String pattern)
	{
		dateText = pattern;
		insertDateField(1, year, 4);
		insertDateField(2, month, 2);
		insertDateField(3, day, 2);
		insertDateField(4, daySeconds / 3600, 2);
		insertDateField(5, daySeconds / 60 % 60, 2);
		insertDateField(6, daySeconds % 60, 2);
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
				width += glyphWidth(33 + (ch - 48));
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
}
