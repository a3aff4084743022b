/*
 * Drives one Easy championship, the player against five computer competitors, through the running
 * game's own key handling. The tests run in name order because each one starts where the previous
 * test left the game. The first test plays the opening run and steps through the result pages to
 * the second event. The second test opens the in-game menu and resumes. The third test quits, then
 * starts a second JVM on the same user.home; that JVM's main method chooses Continue and prints
 * what it resumed. The last test plays on to the end of the championship and records every screen
 * state it passes through.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.IntStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Plays a championship, one player against the computer, from MainMidlet's main menu through the screen's own keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChampionshipTest extends Player {
    /**
     * The temporary directory set as user.home, which test c hands to the restarted process so
     * that both processes open the same record store files.
     */
    static File home;

    @BeforeClass
    public static void start() throws Exception {
        // Record stores are files under user.home, so that a second start of the game finds them.
        home = Files.createTempDirectory("championship").toFile();
        System.setProperty("user.home", home.getPath());
        // "file" makes the record stores outlive this process, and the restart in test c depends
        // on that.
        startGame("file");
        toMainMenu();
    }

    @Test
    public void a_theRunOpensTheChampionshipAndItsPointsGoToAllPlayers() throws Exception {
        // Mode 24 is the championship, so the event argument 0 is never used, because startOnEasy
        // selects an event only for mode 25.
        startOnEasy(24, 0);
        assertEquals(1, GameScreen.currentEvent);
        fireUntilState(4);
        // The run's grass and track take the championship's colours.
        assertTrue(IntStream.of(GameScreen.colorStops).anyMatch(c -> c == 0xA0DE00));
        assertTrue(IntStream.of(GameScreen.colorStops).anyMatch(c -> c == 0xEE516B));
        playAttempt(1);
        // After the attempt, states 5, 7 and 9 are each left with a press of fire, and the game
        // then opens event 2 at state 1.
        waitFor(() -> GameScreen.screenState == 5, 15000);
        press(FIRE);
        waitFor(() -> GameScreen.screenState == 7);
        press(FIRE);
        waitFor(() -> GameScreen.screenState == 9);
        press(FIRE);
        waitFor(() -> GameScreen.currentEvent == 2 && GameScreen.screenState == 1, 10000);
        assertFalse(GameScreen.competitors[0].cpu);
        assertTrue(GameScreen.competitors[0].points > 0);
        // Slot 0 is the player and slots 1 to 5 are the computer, which makes six competitors.
        for (int i = 1; i < 6; i++) {
            assertTrue(GameScreen.competitors[i].cpu);
        }
        // A "brokk" record exists while the championship is under way, and test d checks that it
        // is gone once the championship ends.
        assertNotNull(GameScreen.loadRecord("brokk"));
    }

    @Test
    public void b_inGameMenuResumesWhereThePlayWas() throws Exception {
        press(RIGHT_SOFT);
        waitFor(() -> !GameScreen.inGame && screen() == 2);
        select(11);
        waitFor(() -> GameScreen.inGame);
        assertEquals(2, GameScreen.currentEvent);
        assertEquals(1, GameScreen.screenState);
    }

    @Test
    public void c_quitKeepsTheChampionshipAndContinueResumesItAfterARestart() throws Exception {
        // The points before quitting, which the restarted process and the resumed game must both
        // report again.
        int points = GameScreen.competitors[0].points;
        press(RIGHT_SOFT);
        waitFor(() -> screen() == 2);
        select(12);
        press(FIRE);
        waitFor(() -> GameScreen.menuDepth == 0 && screen() == 0 && GameScreen.screenState == -1);
        // Quitting leaves resourceTable[413] at 0, and main waits for that same value before it
        // chooses Continue.
        assertEquals(0, GameScreen.resourceTable[413]);

        // redirectErrorStream merges stderr into stdout so that a single reader drains all of the
        // child's output.
        Process restart = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), "ChampionshipTest")
                .redirectErrorStream(true).start();
        String resumed = null;
        try (BufferedReader out = new BufferedReader(new InputStreamReader(restart.getInputStream()))) {
            // The loop reads until the child exits and closes its output, and it keeps the last
            // "resumed " line; if no such line appears, resumed stays null and the assertion
            // fails.
            for (String line; (line = out.readLine()) != null;) {
                if (line.startsWith("resumed ")) {
                    resumed = line;
                }
            }
        }
        assertEquals("resumed 2 " + points, resumed);

        // This process's game is still at the main menu, so Continue here must restore the same
        // event and points.
        select(0);
        waitFor(() -> GameScreen.inGame && GameScreen.currentEvent == 2, 10000);
        assertEquals(points, GameScreen.competitors[0].points);
    }

    /** The restarted game: Continue from the main menu, then prints the event and the player's points. */
    public static void main(String[] args) throws Exception {
        startGame("file");
        toMainMenu();
        waitFor(() -> GameScreen.resourceTable[413] == 0);
        select(0);
        // The save holds the event less one; resuming steps on to it.
        waitFor(() -> GameScreen.inGame && GameScreen.currentEvent > 1, 10000);
        // This is the one line that test c parses: "resumed", the event, and the player's points.
        System.out.println("resumed " + GameScreen.currentEvent + " " + GameScreen.competitors[0].points);
        // Ending the process closes its output, which lets test c's read loop finish.
        System.exit(0);
    }

    @Test
    public void d_theOtherEventsEndOnThePodiumAndTheWinUnlocksNormal() throws Exception {
        Set<Integer> states = new HashSet<>();
        // The loop is bounded at 300 steps and stops early once the game is back at the main menu
        // (state -1).
        for (int i = 0; i < 300 && GameScreen.screenState != -1; i++) {
            states.add(GameScreen.screenState);
            // At state 4 the loop plays the current event's attempt; at any other state it presses
            // fire and pauses for 200 ms.
            if (GameScreen.screenState == 4) {
                playAttempt(GameScreen.currentEvent);
                waitFor(() -> GameScreen.screenState == 5, 20000);
            } else {
                press(FIRE);
                Thread.sleep(200);
            }
        }
        assertEquals(-1, GameScreen.screenState);
        // Computer turns, standings after each round, the points, the podium, the final standings, the champion.
        for (int state : new int[] {14, 13, 9, 12, 11, 15}) {
            assertTrue("state " + state, states.contains(state));
        }
        // After the win, options[4] is 1, resourceTable[541] is 0, and the championship's "brokk"
        // record is deleted.
        assertEquals(1, GameScreen.options[4]);
        assertEquals(0, GameScreen.resourceTable[541]);
        assertNull(GameScreen.loadRecord("brokk"));
    }
}
