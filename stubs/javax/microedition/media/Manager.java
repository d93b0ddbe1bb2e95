/*
 * Stand-in for the emulator's javax.microedition.media.Manager (the build and the start put it
 * before the emulator's jar). It adds the phone's camera: "capture://image" gives a stand-in
 * camera player, unless the phone has no camera (MMAPI property supports.video.capture=false).
 * Audio streams go to the emulator's own players, as the emulator's Manager does.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;

public final class Manager {

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if ("capture://image".equals(locator)) {
            if ("false".equals(System.getProperty("supports.video.capture"))) {
                throw new MediaException("no camera");
            }
            return new CameraPlayer();
        }
        return null;
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        Player player;
        if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
            SampledAudioPlayer sampled = new SampledAudioPlayer();
            sampled.open(stream, type);
            player = sampled;
        } else if (type.equals("audio/midi")) {
            MidiAudioPlayer midi = new MidiAudioPlayer();
            midi.open(stream, type);
            player = midi;
        } else {
            return null;
        }
        MIDletBridge.addMediaPlayer(player);
        return player;
    }
}
