/*
 * Plays each of the four events in training from the main menu, in name order, using Player's key
 * presses. Each test plays one good attempt and checks its result, retries with a foul that must
 * score 0, then leaves to the main menu. The record tables 1 to 4 are read at start so that the
 * fourth test can show that training left them unchanged. The last test plays the run as a single
 * event against the computer and finds the result in table 1.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Plays the four events in training, from MainMidlet's main menu, through the screen's own key handling. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EventsTest extends Player {
    /**
     * Indexed by table number 1 to 4, so slot 0 stays null.
     */
    static byte[][] records = new byte[5][];

    @BeforeClass
    public static void start() throws Exception {
        startGame("memory");
        toMainMenu();
        // The tables are reset to their defaults before they are copied, so later comparisons
        // start from a known state.
        GameScreen.resetAllScores();
        for (int table = 1; table < 5; table++) {
            records[table] = GameScreen.loadRecord("420" + table);
        }
    }

    /** Play, Training, the event, then the intro pages up to the attempt. */
    static void train(int eventItem) throws InterruptedException {
        // Play (item 1) opens screen 11, Training (item 26) opens the event list on screen 14, and
        // the event items used here are 20 to 23.
        select(1);
        waitFor(() -> screen() == 11);
        select(26);
        waitFor(() -> screen() == 14);
        select(eventItem);
        waitFor(() -> GameScreen.screenState == 1, 10000);
        fireUntilState(4);
    }

    /** From the attempt's result: the training's end, then Retry (left soft) up to the next attempt. */
    static void retry() throws InterruptedException {
        press(FIRE);
        waitFor(() -> GameScreen.screenState == 6);
        press(LEFT_SOFT);
        waitFor(() -> GameScreen.screenState == 3);
        fireUntilState(4);
    }

    /** From the attempt's result: the training's end, then Quit (right soft) to the main menu. */
    static void leave() throws InterruptedException {
        press(FIRE);
        waitFor(() -> GameScreen.screenState == 6);
        press(RIGHT_SOFT);
        waitFor(() -> GameScreen.menuDepth == 0 && screen() == 0, 10000);
    }

    @Test
    public void a_runIsTimedFromTheSignalPausesAndAnEarlyPressIsAFalseStart() throws Exception {
        train(20);
        waitFor(() -> GameScreen.eventPhase == 4, 8000);
        // A pause (the phone hides the screen) stops the race where it is, and Resume goes on from there.
        MainMidlet.mainCanvas.hideNotify();
        Thread.sleep(100);
        int paused = GameScreen.elapsedTime;
        Thread.sleep(1000);
        assertEquals(paused, GameScreen.elapsedTime);
        MainMidlet.mainCanvas.showNotify();
        select(11);
        waitFor(() -> GameScreen.inGame && GameScreen.elapsedTime > paused);
        playAttempt(1);
        waitFor(() -> GameScreen.screenState == 5, 10000);
        int time = GameScreen.phaseTime;
        assertTrue(time > 8000 && time < 20000);
        // The time is queued as its negative, and test e finds the same negative value in the
        // records table.
        assertEquals(-time, GameScreen.queuedResults[0]);
        assertTrue(GameScreen.resultText.endsWith(" s"));

        retry();
        // Pressing left before the signal: the phase is still 3 and aimAcceleration becomes 1.
        // Pressing right once the phase reaches 2 raises it to 2, and the attempt scores 0.
        press(LEFT);
        assertEquals(3, GameScreen.eventPhase);
        assertEquals(1, GameScreen.aimAcceleration);
        waitFor(() -> GameScreen.eventPhase == 2, 4000);
        press(RIGHT);
        assertEquals(2, GameScreen.aimAcceleration);
        waitFor(() -> GameScreen.screenState == 5, 5000);
        assertEquals(0, GameScreen.queuedResults[0]);
        leave();
    }

    @Test
    public void b_spinThrowsInMetresAndAMissedLastTurnIsAFoul() throws Exception {
        train(21);
        playAttempt(2);
        waitFor(() -> GameScreen.screenState == 5, 20000);
        int distance = GameScreen.queuedResults[0];
        // The distance is in centimetres, so this range is 70 to 95 m.
        assertTrue(distance > 7000 && distance < 9500);
        assertTrue(GameScreen.resultText.endsWith("m"));

        retry();
        // Four turns leave out the fifth fire press that playAttempt(2) makes, and delays[4] is
        // left at -1.
        spin(4);
        waitFor(() -> GameScreen.eventPhase == 4, 5000);
        assertEquals(-1, GameScreen.delays[4]);
        waitFor(() -> GameScreen.screenState == 5, 10000);
        assertEquals(0, GameScreen.queuedResults[0]);
        leave();
    }

    @Test
    public void c_jumpTakesOffAtTheBoardInMetresAndPastItIsAFoul() throws Exception {
        train(22);
        playAttempt(3);
        waitFor(() -> GameScreen.screenState == 5, 15000);
        int distance = GameScreen.queuedResults[0];
        assertTrue(distance > 1200 && distance < 2000);
        // The text is rebuilt from centimetres, for example 1537 gives "15.37m".
        assertEquals("" + distance / 100 + "." + distance / 10 % 10 + distance % 10 + "m", GameScreen.resultText);

        retry();
        // The run-up is made without the take-off tap, so elapsedTime passes 3 and reaches 4, and
        // the jump scores 0.
        jumpRunUp();
        waitFor(() -> GameScreen.elapsedTime == 4, 5000);
        waitFor(() -> GameScreen.screenState == 5, 15000);
        assertEquals(0, GameScreen.queuedResults[0]);
        leave();
    }

    @Test
    public void d_throwIsReleasedInMetresAndPastTheLineIsAFoul() throws Exception {
        train(23);
        playAttempt(4);
        waitFor(() -> GameScreen.screenState == 5, 15000);
        int distance = GameScreen.queuedResults[0];
        assertTrue(distance > 6000 && distance < 9000);
        // The queued distance also stands in the cooldown field.
        assertEquals(distance, GameScreen.cooldown);

        retry();
        // The run-up is made without the release tap, and elapsedTime goes on to 8.
        throwRunUp();
        waitFor(() -> GameScreen.elapsedTime == 8, 10000);
        waitFor(() -> GameScreen.screenState == 5, 5000);
        assertEquals(0, GameScreen.queuedResults[0]);
        leave();
        // Training enters no records.
        for (int table = 1; table < 5; table++) {
            // Each training result has been played by this point, and the table stores must still
            // match their start bytes exactly.
            assertArrayEquals(records[table], GameScreen.loadRecord("420" + table));
        }
    }

    @Test
    public void e_singleEventAgainstTheComputerEntersAGoodResultInItsRecords() throws Exception {
        // Mode 25 is the single event, and item 20 selects the run.
        startOnEasy(25, 20);
        fireUntilState(4);
        playAttempt(1);
        waitFor(() -> GameScreen.screenState == 5, 15000);
        int time = GameScreen.phaseTime;
        press(FIRE);
        waitFor(() -> GameScreen.screenState == 7);
        // The computer's best time is negative, in the same way as the player's queued time.
        assertTrue(GameScreen.competitors[1].cpu && GameScreen.competitors[1].bestValue < 0);
        press(FIRE);
        // A new record shows the event's table before the main menu.
        waitFor(() -> GameScreen.screenState == 8);
        press(FIRE);
        waitFor(() -> GameScreen.screenState == -1 && screen() == 0, 10000);

        select(4);
        waitFor(() -> screen() == 12);
        // Right turns the records tables until table 1 is shown.
        while (GameScreen.shownScoreTable != 1) {
            press(RIGHT);
        }
        GameScreen.loadScores(1);
        // The player's name must stand in one of the top ten rows, holding -time.
        int row = java.util.Arrays.asList(GameScreen.scoreTexts).indexOf(GameScreen.competitors[0].playerName);
        assertTrue(row >= 0 && row < 10);
        assertEquals(-time, GameScreen.scoreValues[row]);
        press(RIGHT_SOFT);
    }
}
