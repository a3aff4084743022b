import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Starts MainMidlet in MicroEmulator the way a player does and plays the menus through the screen's own key handling. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameFlowTest {
    static final int UP = -1, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    @BeforeClass
    public static void startGame() throws Exception {
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--resizableDevice", "240", "320", "--rms", "memory",
                "--appclassloader", "system", "MainMidlet"});
        waitFor(() -> GameScreen.startupPrompt && GameScreen.bufferLength == 1);
        // The screen is shown (showNotify) a moment after the prompt opens; a key pressed before that is dropped.
        Thread.sleep(1500);
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(Condition condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.holds(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.holds());
    }

    static void press(int keyCode) throws InterruptedException {
        GameScreen screen = MainMidlet.mainCanvas;
        screen.keyPressed(keyCode);
        Thread.sleep(150);
        screen.keyReleased(keyCode);
        Thread.sleep(150);
    }

    static int screen() {
        return GameScreen.actionCodes[GameScreen.bufferLength];
    }

    @Test
    public void a_startShowsTheMainMenuOnceTheIntroIsSkipped() throws Exception {
        assertEquals(9, screen());
        press(LEFT_SOFT);
        waitFor(() -> !GameScreen.startupPrompt && GameScreen.bufferLength == 0);
        assertEquals(0, screen());
    }

    @Test
    public void b_optionsToggleSoundAndKeepItInTheStore() throws Exception {
        select(2);
        waitFor(() -> screen() == 1);
        int sound = GameScreen.byteLookup[0];
        press(FIRE);
        waitFor(() -> GameScreen.byteLookup[0] != sound);
        assertEquals(GameScreen.byteLookup[0], GameScreen.loadRecord("ropt")[0]);
        press(RIGHT_SOFT);
        waitFor(() -> screen() == 0);
    }

    @Test
    public void c_recordsTablesTurnWithLeftAndRightWrappingAtBothEnds() throws Exception {
        select(4);
        waitFor(() -> screen() == 12);
        int table = GameScreen.bonusTimer;
        press(-4);
        assertEquals((table + 1) % 5, GameScreen.bonusTimer);
        press(-3);
        press(-3);
        assertEquals((table + 4) % 5, GameScreen.bonusTimer);
        press(RIGHT_SOFT);
        waitFor(() -> screen() == 0);
    }

    static void select(int item) throws InterruptedException {
        for (int i = 0; i < 8 && GameScreen.bonusSlots[GameScreen.cursorIndex] != item; i++) {
            press(UP);
        }
        press(FIRE);
    }

    @Test
    public void z_exitAsksFirstThenSavesTheOptionsAndEndsTheMidlet() throws Exception {
        select(5);
        Thread.sleep(300);
        assertNotNull(MainMidlet.mainCanvas);
        GameScreen.deleteRecord("ropt");
        press(FIRE);
        waitFor(() -> MainMidlet.mainCanvas == null);
        assertNotNull(GameScreen.loadRecord("ropt"));
    }
}
