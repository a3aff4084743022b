import static org.junit.Assert.assertTrue;

/** Starts MainMidlet in MicroEmulator the way a player does and presses keys through the screen's own key handling. */
class Player {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int KEY_2 = 50, KEY_3 = 51;

    interface Condition {
        boolean holds();
    }

    /** Starts the game and waits until the sound prompt (the dialog of item 9) is shown; rms is "memory" or "file". */
    static void startGame(String rms) throws InterruptedException {
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--resizableDevice", "240", "320", "--rms", rms,
                "--appclassloader", "system", "MainMidlet"});
        waitFor(() -> GameScreen.startupPrompt && GameScreen.dialogOpen && GameScreen.dialogMenuIndex == 9);
        // The screen is shown (showNotify) a moment after the prompt opens; a key pressed before that is dropped.
        Thread.sleep(1500);
    }

    /** Answers the sound prompt with yes (left soft) and skips the intro (left soft). */
    static void toMainMenu() throws InterruptedException {
        press(LEFT_SOFT);
        waitFor(() -> !GameScreen.dialogOpen);
        press(LEFT_SOFT);
        waitFor(() -> !GameScreen.startupPrompt && GameScreen.menuDepth == 0 && screen() == 0);
    }

    static void waitFor(Condition condition) throws InterruptedException {
        waitFor(condition, 5000);
    }

    static void waitFor(Condition condition, int millis) throws InterruptedException {
        for (int i = 0; i < millis / 20 && !condition.holds(); i++) {
            Thread.sleep(20);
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

    /** A short press, as in the events' timed keys. */
    static void tap(int keyCode) throws InterruptedException {
        MainMidlet.mainCanvas.keyPressed(keyCode);
        Thread.sleep(30);
        MainMidlet.mainCanvas.keyReleased(keyCode);
    }

    static int screen() {
        return GameScreen.menuStack[GameScreen.menuDepth];
    }

    static void select(int item) throws InterruptedException {
        for (int i = 0; i < 8 && GameScreen.menuItems[GameScreen.cursorIndex] != item; i++) {
            press(UP);
        }
        press(FIRE);
    }

    /**
     * Play, a mode (24 championship, 25 single event) on Easy, the event for a single event, the names and colours as
     * they stand, up to the first event's opening page.
     */
    static void startOnEasy(int mode, int eventItem) throws InterruptedException {
        select(1);
        waitFor(() -> screen() == 11);
        select(mode);
        waitFor(() -> screen() == 10);
        select(31);
        if (mode == 25) {
            waitFor(() -> screen() == 14);
            select(eventItem);
        }
        waitFor(() -> screen() == 13);
        press(FIRE);
        waitFor(() -> screen() == 17);
        press(FIRE);
        waitFor(() -> GameScreen.screenState == 1, 10000);
    }

    /** Presses fire until the game state is reached (intro page, help page, attempt box). */
    static void fireUntilState(int state) throws InterruptedException {
        for (int i = 0; i < 20 && GameScreen.screenState != state; i++) {
            press(FIRE);
            Thread.sleep(400);
        }
        waitFor(() -> GameScreen.screenState == state);
    }

    /** Taps the side the screen asks for, left or right, while the condition holds. */
    static void runUp(Condition running, int pause) throws InterruptedException {
        for (int i = 0; i < 400 && running.holds(); i++) {
            tap(GameScreen.expectedSide == 0 ? LEFT : RIGHT);
            Thread.sleep(pause);
        }
    }

    static void spin(int turns) throws InterruptedException {
        waitFor(() -> GameScreen.eventPhase == 2, 5000);
        for (int c = 0; c < turns; c++) {
            int target = 360 + 390 * c;
            waitFor(() -> GameScreen.angle >> 2 >= target, 5000);
            tap(FIRE);
        }
    }

    static void jumpRunUp() throws InterruptedException {
        waitFor(() -> GameScreen.elapsedTime == 1, 5000);
        tap(LEFT);
        waitFor(() -> GameScreen.elapsedTime == 2);
        runUp(() -> GameScreen.elapsedTime == 2, 80);
        waitFor(() -> GameScreen.elapsedTime == 3, 10000);
    }

    static void throwRunUp() throws InterruptedException {
        waitFor(() -> GameScreen.elapsedTime == 5, 5000);
        runUp(() -> GameScreen.elapsedTime == 5, 250);
    }

    /** Plays one good attempt of the event (1 run, 2 spin, 3 jump, 4 throw) from its start in game state 4. */
    static void playAttempt(int event) throws InterruptedException {
        switch (event) {
            case 1:
                waitFor(() -> GameScreen.eventPhase == 4, 8000);
                runUp(() -> GameScreen.eventPhase == 4, 170);
                break;
            case 2:
                spin(5);
                break;
            case 3:
                jumpRunUp();
                tap(FIRE);
                for (int j = 0; j < 2; j++) {
                    int mark = j;
                    waitFor(() -> GameScreen.activeIndex != mark || GameScreen.clock / 1000
                            >= GameScreen.checkpoints[(mark << 2) + 2] + GameScreen.fadeLevel / 72 - 50, 10000);
                    tap(FIRE);
                }
                break;
            default:
                throwRunUp();
                waitFor(() -> GameScreen.elapsedTime == 7, 5000);
                tap(FIRE);
                break;
        }
    }
}
