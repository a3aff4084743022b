// Stand-in for the Nokia sound API, which no registry serves. Sound output is a device: a Sound
// takes its data and plays nothing.
package com.nokia.mid.sound;

public class Sound {
    public Sound(byte[] data, int type) {
    }

    public void play(int loop) {
    }

    public void stop() {
    }
}
