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
        press(-2);
        press(FIRE);
        waitFor(() -> screen() == 1);
        int sound = GameScreen.byteLookup[0];
        press(FIRE);
        waitFor(() -> GameScreen.byteLookup[0] != sound);
        assertEquals(GameScreen.byteLookup[0], GameScreen.loadRecord("ropt")[0]);
        press(RIGHT_SOFT);
        waitFor(() -> screen() == 0);
    }

    @Test
    public void z_exitAsksFirstThenSavesTheOptionsAndEndsTheMidlet() throws Exception {
        for (int i = 0; i < 8 && GameScreen.bonusSlots[GameScreen.cursorIndex] != 5; i++) {
            press(UP);
        }
        press(FIRE);
        Thread.sleep(300);
        assertNotNull(MainMidlet.mainCanvas);
        GameScreen.deleteRecord("ropt");
        press(FIRE);
        waitFor(() -> MainMidlet.mainCanvas == null);
        assertNotNull(GameScreen.loadRecord("ropt"));
    }
}
