/*
 * Shows one GameScreen, created in the constructor, whose gameThread starts at once; start and
 * pause toggle the static GameScreen.hidden flag, and destroy releases GameScreen and clears the
 * static canvas and display.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainMidlet extends MIDlet {
    public static GameScreen mainCanvas;
    public static Display display;

    public final void startApp() {
        display.setCurrent(mainCanvas);
        GameScreen.hidden = false;
    }

    public final void pauseApp() {
        if (mainCanvas != null)
            mainCanvas.hideNotify();
        this.notifyPaused();
        GameScreen.hidden = true;
    }

    public final void destroyApp(boolean forced) {
        if (mainCanvas != null)
            GameScreen.release(); //release游戏引擎的资源

        mainCanvas = null;
        if (display != null)
            display.setCurrent(null);
        display = null;
        this.notifyDestroyed();
    }

    public final void quit() {
        this.destroyApp(false);
    }

    /**
     * Exceptions from creating the screen or starting its thread are only printed, so mainCanvas
     * may stay null, which pauseApp and destroyApp check.
     */
    public MainMidlet() {
        display = Display.getDisplay(this);
        try {
            mainCanvas = new GameScreen(this);
            GameScreen.gameThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
