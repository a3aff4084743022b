// Stand-in for the Mobile 3D Graphics API (JSR 184), which MicroEmulator does not serve. The game
// only asks for the instance; it renders nothing through it.
package javax.microedition.m3g;

public class Graphics3D {
    private static Graphics3D instance;

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }
}
