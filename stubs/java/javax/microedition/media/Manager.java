package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

import standin.media.SilentAmrPlayer;

/**
 * Stand-in for MicroEmulator's Manager, which has no player for "audio/amr" (the phone's AMR
 * playback) and returns null for it. This class shadows it when it comes before the MicroEmulator
 * jar on the class path (target/classes does): wav, au, mp3 and midi go to MicroEmulator's own
 * players as before, and "audio/amr" gets a silent player (standin.media.SilentAmrPlayer).
 */
public final class Manager {

    public static final String TONE_DEVICE_LOCATOR = "device://tone";

    private static PCTone pcTone;

    public Manager() {
    }

    public static String[] getSupportedContentTypes(String protocol) {
        return new String[0];
    }

    public static String[] getSupportedProtocols(String contentType) {
        return new String[0];
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        // Always null here; MMAPI never returns null but throws MediaException.
        return null;
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
            SampledAudioPlayer player = new SampledAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        if (type.equals("audio/midi")) {
            MidiAudioPlayer player = new MidiAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        if (type.equals(SilentAmrPlayer.CONTENT_TYPE)) {
            SilentAmrPlayer player = new SilentAmrPlayer(stream);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        // Unknown types also give null here.
        return null;
    }

    public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
        if (pcTone == null) {
            pcTone = new PCTone();
        }
        pcTone.play(note, duration, volume);
    }
}
