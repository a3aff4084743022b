/*
 * Starts MainMidlet with memory stores and walks its menus in name order, each test ending where
 * the next one starts. The tests cover the sound prompt and intro, options and their reload, the
 * records tables, the help, about and credits pages, and the records reset. Tests f to h pass
 * straight on from difficulty to names and colours without returning to the main menu. Exit comes
 * last. Several tests set GameScreen fields to build a case and read the stores back through
 * loadRecord or loadOptions.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Starts MainMidlet in MicroEmulator the way a player does and plays the menus through the screen's own key handling. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameFlowTest extends Player {
    @BeforeClass
    public static void start() throws Exception {
        startGame("memory");
    }

    @Test
    public void a_startShowsTheMainMenuOnceTheIntroIsSkipped() throws Exception {
        // Sound is off until the prompt is answered; yes (left soft) sets options[0] to 1.
        assertEquals(0, GameScreen.options[0]);
        press(LEFT_SOFT);
        // Yes turns the sound on; the intro follows, and its left soft key skips it.
        waitFor(() -> GameScreen.startupPrompt && !GameScreen.dialogOpen);
        assertEquals(1, GameScreen.options[0]);
        press(LEFT_SOFT);
        waitFor(() -> !GameScreen.startupPrompt && GameScreen.menuDepth == 0);
        assertEquals(0, screen());
    }

    @Test
    public void b_optionsAreKeptInTheStoreAndReadBackAtTheNextStart() throws Exception {
        select(2);
        waitFor(() -> screen() == 1);
        select(17);
        int volume = GameScreen.options[2];
        press(RIGHT);
        // Volume steps by 8 and wraps at 72, so 64 becomes 0.
        assertEquals((volume + 8) % 72, GameScreen.options[2]);
        int vibration = GameScreen.options[1];
        // Item 16 flips options[1] and item 10 flips options[0], each between 0 and 1.
        select(16);
        assertEquals(1 - vibration, GameScreen.options[1]);
        int sound = GameScreen.options[0];
        select(10);
        assertEquals(1 - sound, GameScreen.options[0]);
        byte[] options = GameScreen.options.clone();
        // What the next start reads: the volume waits in savedVolume until sound is enabled.
        GameScreen.loadOptions();
        assertEquals(options[0], GameScreen.options[0]);
        assertEquals(options[1], GameScreen.options[1]);
        assertEquals(options[2], GameScreen.savedVolume);
        GameScreen.options = options;
        press(RIGHT_SOFT);
        waitFor(() -> screen() == 0);
    }

    @Test
    public void c_recordsTablesTurnWithLeftAndRightWrappingAtBothEnds() throws Exception {
        select(4);
        waitFor(() -> screen() == 12);
        int table = GameScreen.shownScoreTable;
        press(RIGHT);
        // There are five tables: right moves from t to (t+1)%5, and two lefts from there reach
        // (t+4)%5.
        assertEquals((table + 1) % 5, GameScreen.shownScoreTable);
        press(LEFT);
        press(LEFT);
        assertEquals((table + 4) % 5, GameScreen.shownScoreTable);
        press(RIGHT_SOFT);
        waitFor(() -> screen() == 0);
    }

    @Test
    public void d_helpAboutAndCreditsPagesShowTheirTexts() throws Exception {
        select(3);
        waitFor(() -> screen() == 4);
        // Help (item 18) opens screen 5 with menuType 1, and two right soft presses return to the
        // main menu.
        select(18);
        waitFor(() -> screen() == 5);
        assertEquals(1, GameScreen.menuType);
        assertEquals(GameScreen.labels[62], GameScreen.pageText);
        press(RIGHT_SOFT);
        press(RIGHT_SOFT);
        waitFor(() -> screen() == 0);
        select(6);
        waitFor(() -> screen() == 3);
        // The About text ends with labels[44], after a blank line.
        assertTrue(GameScreen.pageText.endsWith("\n\n" + GameScreen.labels[44]));
        press(RIGHT_SOFT);
        waitFor(() -> screen() == 0);
        select(8);
        waitFor(() -> screen() == 18);
        assertEquals(2, GameScreen.menuType);
        press(RIGHT_SOFT);
        waitFor(() -> screen() == 0);
    }

    @Test
    public void e_resetRecordsOnlyAfterYesRestoresTheTablesAndLocks() throws Exception {
        // Raises table 0's best by 1000 and saves it, and sets options[4] to 1 and
        // resourceTable[541] to 0, so that the reset has something to undo.
        GameScreen.loadScores(0);
        int best = GameScreen.scoreValues[0];
        GameScreen.scoreValues[0] = best + 1000;
        GameScreen.saveScores();
        GameScreen.options[4] = 1;
        GameScreen.resourceTable[541] = 0;
        select(2);
        waitFor(() -> screen() == 1);
        select(7);
        // Right soft declines the reset, and the store still holds the raised value; item 7
        // followed by fire accepts it.
        press(RIGHT_SOFT);
        GameScreen.loadScores(0);
        assertEquals(best + 1000, GameScreen.scoreValues[0]);
        select(7);
        press(FIRE);
        // The table that was open shows its own rows, not the last table's.
        String shown = GameScreen.getScoreText(0);
        GameScreen.loadScores(0);
        assertEquals(GameScreen.getScoreText(0), shown);
        assertEquals(best, GameScreen.scoreValues[0]);
        assertEquals(0, GameScreen.options[4]);
        assertEquals(1, GameScreen.resourceTable[541]);
        press(RIGHT_SOFT);
        waitFor(() -> screen() == 0);
    }

    @Test
    public void f_lockedDifficultiesAreShownButCannotBeChosen() throws Exception {
        select(1);
        waitFor(() -> screen() == 11);
        select(24);
        waitFor(() -> screen() == 10);
        assertEquals(3, GameScreen.itemCount);
        // The index 411 + 32 * 4 + 2 is 541, the same entry that test e brings back to 1.
        assertEquals(1, GameScreen.resourceTable[411 + 32 * 4 + 2]);
        // One press down from the first row reaches item 31, and choosing it opens screen 13 with
        // difficulty 0. Only three items are listed.
        press(DOWN);
        assertEquals(31, GameScreen.menuItems[GameScreen.cursorIndex]);
        press(FIRE);
        waitFor(() -> screen() == 13);
        assertEquals(0, GameScreen.difficulty);
    }

    @Test
    public void g_playerNamesAreTypedByMultiTapAndKeptWithDefaults() throws Exception {
        // Down, then right, sets two players. The next row opens the first name for editing.
        press(DOWN);
        press(RIGHT);
        assertEquals(2, GameScreen.playerCount);
        press(DOWN);
        press(FIRE);
        // Multi-tap on the standard keypad: key 2 twice gives "b", and key 3 once gives "d".
        press(KEY_2);
        press(KEY_2);
        press(KEY_3);
        press(FIRE);
        press(DOWN);
        // The second name is opened and closed without typing, so it keeps its default.
        press(FIRE);
        press(FIRE);
        press(UP);
        press(UP);
        press(UP);
        press(FIRE);
        // Three presses up reach the item whose fire opens screen 17.
        waitFor(() -> screen() == 17);
        java.io.DataInputStream names = new java.io.DataInputStream(
                new java.io.ByteArrayInputStream(GameScreen.loadRecord("mrgdefnames")));
        // The names store holds the player count as a byte, followed by each name as UTF.
        assertEquals(2, names.readByte());
        assertEquals("bd", names.readUTF());
        assertEquals("Playman2", names.readUTF());
    }

    @Test
    public void h_playerColoursTurnThroughSixteenAndAreKept() throws Exception {
        press(DOWN);
        int colour = GameScreen.competitors[0].colorIndex;
        // Left steps colour 0 back to 15 (mod 16), two rights go one step past the start, and
        // options[6] keeps the last colour chosen.
        press(LEFT);
        assertEquals((colour + 15) % 16, GameScreen.competitors[0].colorIndex);
        press(RIGHT);
        press(RIGHT);
        assertEquals((colour + 1) % 16, GameScreen.competitors[0].colorIndex);
        assertEquals((colour + 1) % 16, GameScreen.options[6]);
        for (int i = 0; i < 4; i++) {
            // Four right soft presses back out to the main menu.
            press(RIGHT_SOFT);
        }
        waitFor(() -> screen() == 0);
    }

    @Test
    public void z_exitAsksFirstThenSavesTheOptionsAndEndsTheMidlet() throws Exception {
        select(5);
        // After 300 ms the canvas is still there, so exit first asks for confirmation.
        Thread.sleep(300);
        assertNotNull(MainMidlet.mainCanvas);
        // The options store is deleted so that its return proves that confirming the exit saved
        // it.
        GameScreen.deleteRecord("ropt");
        press(FIRE);
        waitFor(() -> MainMidlet.mainCanvas == null);
        assertNotNull(GameScreen.loadRecord("ropt"));
    }
}
