import javax.microedition.midlet.MIDlet;

/** Starts MicroEmulator once per test run, in-process, with an empty MIDlet, so that screens and record stores work. */
public final class Emulator extends MIDlet {
    private static boolean started;

    public static synchronized void start() {
        if (!started) {
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] {"--resizableDevice", "240", "320", "--rms", "memory",
                    "--appclassloader", "system", Emulator.class.getName()});
            started = true;
        }
    }

    protected void startApp() {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
