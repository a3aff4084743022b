/*
 * Checks GameScreen's engine rules directly on one GameScreen built after the emulator has
 * started, with no MainMidlet running. The rules covered are the key queue, key groups read from
 * resourceTable, the one-record stores, placeholders, score tables, standings order, the runner's
 * curve fit and result formatting. All tests share GameScreen's static fields, so each test first
 * sets the fields it reads.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The engine rules the game's jobs rest on that run without the game's resource files. */
public class EngineTest {
    private static GameScreen screen;

    @BeforeClass
    public static void startEmulator() {
        // The emulator has to be running before the GameScreen is built, because screens and
        // record stores rely on it.
        Emulator.start();
        screen = new GameScreen();
    }

    @Test
    public void keyEventsAreQueuedShiftedBy50AndOutOfRangeCodesDropped() {
        // Key codes are shifted by 50, so 53 is queued as 103, once pressed and once released. The
        // codes 60 and -51 add nothing, which leaves exactly two entries.
        GameScreen.clearKeys();
        screen.keyPressed(53);
        screen.keyReleased(53);
        screen.keyPressed(60);
        screen.keyPressed(-51);
        assertEquals(2, GameScreen.keyQueueLength);
        assertEquals(103, GameScreen.keyQueue[0]);
        assertTrue(GameScreen.keyQueuePressed[0]);
        assertEquals(103, GameScreen.keyQueue[1]);
        assertFalse(GameScreen.keyQueuePressed[1]);
    }

    @Test
    public void aNearlyFullKeyQueueIsEmptiedWithTheHeldKeys() {
        GameScreen.clearKeys();
        GameScreen.keyDown[103] = true;
        // Nineteen presses fill the queue to 19 entries. The twentieth press empties the queue
        // down to that press alone (49 becomes 99) and also clears the held key 103.
        for (int i = 0; i < 19; i++) {
            screen.keyPressed(50);
        }
        assertEquals(19, GameScreen.keyQueueLength);
        screen.keyPressed(49);
        assertEquals(1, GameScreen.keyQueueLength);
        assertEquals(99, GameScreen.keyQueue[0]);
        assertFalse(GameScreen.keyDown[103]);
    }

    @Test
    public void keyGroupsNameACountAndAnOffsetIntoTheShortTable() {
        short[] saved = GameScreen.resourceTable;
        // A blank table of 551 entries replaces the real one, and the finally block puts the real
        // table back for later tests.
        GameScreen.resourceTable = new short[551];
        GameScreen.resourceTable[20] = 46;
        GameScreen.resourceTable[21] = 102;
        try {
            GameScreen.clearKeys();
            GameScreen.keyDown[102] = true;
            // In 0x20014 the low half, 0x14 = 20, is an offset and the high half, 2, is a count,
            // so the group is resourceTable[20..21] = 46 and 102. With 102 held the group is down;
            // 0x10014 covers only key 46, which is not held.
            assertTrue(GameScreen.isKeyDown(0x20014));
            assertFalse(GameScreen.isKeyDown(0x10014));
            assertTrue(GameScreen.isKeyDown(102));
            // keyMatches is true for a key inside the group (46) and for a plain code equal to the
            // key (47 with 47), but not for 47 against the group.
            assertTrue(GameScreen.keyMatches(46, 0x20014));
            assertFalse(GameScreen.keyMatches(47, 0x20014));
            assertTrue(GameScreen.keyMatches(47, 47));
        } finally {
            GameScreen.resourceTable = saved;
        }
    }

    @Test
    public void recordsStoreKeepsOneRecordPerStore() {
        // The store is deleted first so that a record from an earlier run cannot affect the test;
        // the second save replaces the first.
        GameScreen.deleteRecord("testStore");
        assertNull(GameScreen.loadRecord("testStore"));
        assertTrue(GameScreen.saveRecord("testStore", new byte[] {1, 2, 3}));
        assertTrue(GameScreen.saveRecord("testStore", new byte[] {4, 5}));
        assertArrayEquals(new byte[] {4, 5}, GameScreen.loadRecord("testStore"));
        GameScreen.deleteRecord("testStore");
        assertNull(GameScreen.loadRecord("testStore"));
    }

    @Test
    public void placeholdersAreReplacedByNumberFirstOccurrenceOnly() {
        // %1 and %2 take their arguments by position, replaceParam changes only the first "%1",
        // and text without a mark comes back unchanged.
        assertEquals("3 of 4", GameScreen.replaceParams("%1 of %2", new String[] {"3", "4"}));
        assertEquals("a x %1", GameScreen.replaceParam("a %1 %1", "x", 1));
        assertEquals("no mark", GameScreen.replaceParam("no mark", "x", 1));
    }

    @Test
    public void aRecordTakesTheRowBelowEqualScoresAndTheLastRowDropsOff() {
        GameScreen.resetScores(3);
        int[] defaults = GameScreen.scoreValues.clone();
        // A score equal to default row 1 goes in at row 2, below the tie. Rows 2 to 8 shift down
        // one, so row 3 now holds defaults[2] and row 9 holds defaults[8], and the old row 9 drops
        // off.
        assertEquals(2, GameScreen.addScore(3, "Tie", defaults[1], 0, 0, null));
        assertEquals(defaults[2], GameScreen.scoreValues[3]);
        assertEquals(defaults[8], GameScreen.scoreValues[9]);
        assertEquals(3, GameScreen.scoreValues[12]);
        // A score below the last row is not entered, and addScore returns -1.
        assertEquals(-1, GameScreen.addScore(3, "Low", defaults[9] - 1, 0, 0, null));
        // Reloading from the store shows that addScore saved the table.
        GameScreen.loadScores(3);
        assertEquals("Tie", GameScreen.scoreTexts[2]);
        assertEquals("", GameScreen.scoreTexts[12]);
    }

    @Test
    public void standingsPutBetterResultsFirstAndPlayersWithoutAResultLast() {
        GameScreen.rankedSlots = new byte[6];
        GameScreen.competitors = new GameScreen.Competitor[6];
        int[] best = {0, 500, 900, 500, 0, 100};
        int[] points = {10, 30, 20, 30, 0, 5};
        for (int i = 0; i < 6; i++) {
            GameScreen.competitors[i] = new GameScreen.Competitor();
            GameScreen.competitors[i].bestValue = best[i];
            GameScreen.competitors[i].points = points[i];
        }
        // Ranked by bestValue with the highest first: 900 (slot 2), 500 (slots 3 then 1), 100
        // (slot 5), 0 (slots 4 then 0). Equal values put the higher slot first.
        GameScreen.sortSlots(1);
        assertArrayEquals(new byte[] {2, 3, 1, 5, 4, 0}, GameScreen.rankedSlots);
        // Ranked by points: 30 (slots 3 then 1), 20 (2), 10 (0), 5 (5), 0 (4).
        GameScreen.sortSlots(2);
        assertArrayEquals(new byte[] {3, 1, 2, 0, 5, 4}, GameScreen.rankedSlots);
    }

    @Test
    public void aRunnersCurvePassesEachQuarterOfTheTimeBetweenTheCheckpointsAroundIt() {
        GameScreen.velocity = 0;
        GameScreen.currentCompetitor = 0;
        GameScreen.playerCount = 1;
        GameScreen.smoothedSpeed = 0;
        GameScreen.checkpoints = new int[12];
        GameScreen.curveKeys = new int[30];
        GameScreen.curveTangents = new int[30];
        // A run of 10000 ms, checkpoints every 10 metres.
        GameScreen.splitTimes = new int[] {0, 1600, 2600, 3400, 4200, 5000, 5800, 6600, 7400, 8200, 10000};
        // fitPlayerLane reads splitTimes for competitor 0 and fills curveKeys.
        GameScreen.fitPlayerLane();
        // 2500 ms lies 900 of the 1000 ms into the second 10 metres, 7500 ms 100 of the 800 into the ninth.
        assertEquals(2560000 + 2560000 * 9 / 10, GameScreen.curveKeys[1]);
        assertEquals(5 * 2560000, GameScreen.curveKeys[2]);
        assertEquals(8 * 2560000 + 2560000 / 8, GameScreen.curveKeys[3]);
    }

    @Test
    public void resultsShowMetresFromCentimetresAndTimesInHundredths() {
        // With false the value is read as centimetres and shown as metres with two decimals and
        // "m". With true, 12187 becomes "12.18": the last digit is dropped rather than rounded,
        // and no unit is added.
        assertEquals("84.37m", GameScreen.formatNumber(8437, false));
        assertEquals("0.50m", GameScreen.formatNumber(50, false));
        assertEquals("12.18", GameScreen.formatNumber(12187, true));
    }
}
