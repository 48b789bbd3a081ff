package unnamed;

import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class AudioPlayer {
	
	private String name;
	public String mimeType;
	private Player player = null;
	/**
	 * One buffer stream is refilled for every play.
	 */
	private SoundBuffer dataStream = new SoundBuffer(this);
	// set when the last played sound was "Ding.amr"; the next sound is then always played
	private boolean isAmr = false;
	
	// limits how often sounds are replayed
	private static long lastPlayTime = 0;
	public static boolean recentlyPlayed = false;
	
	/**
	 * Constructs an instance that loads sounds without a path prefix.
	 */
	public AudioPlayer() {}
	
	/**
	 * Plays the given sound file.
	 */
	public final void play(String fileName) {
		
		this.playSound(fileName, true);
	}
	/**
	 * Plays the given sound file unless a sound was played recently and playing is not forced.
	 */
	public final void playSound(String fileName, boolean force) {
		String lexems[] = new String[1];
		lexems[0] = fileName;
		// After "Ding.amr" the next sound always plays, whatever the delay.
		if (isAmr) {
			force = true;
		} else {
			long delay = System.currentTimeMillis() - lastPlayTime;
			// recentlyPlayed is static, so the delay threshold applies across all players.
			if (delay > AudioPromptPlayer.getRecordCount())
				recentlyPlayed = false;
		}
		if (!recentlyPlayed || force) {
			this.playFiles(lexems);
		}
	}
	/**
	 * Plays the given sound files joined into one stream.
	 */
	public final void playFiles(String lexems[]) {
		
		// Set only when the first file is exactly "Ding.amr".
		isAmr = false;
		if (lexems!=null && lexems.length > 0 && lexems[0] != null && lexems[0].equals("Ding.amr"))
			isAmr = true;
		
		try {
			// The player reads dataStream, so it is closed before the buffer is refilled.
			this.stop();
			
			dataStream.loadSounds(this.name, lexems);
			
			this.startPlayer();
			// Updated only after the player has started; an exception leaves the previous state.
			recentlyPlayed = true;
			lastPlayTime = System.currentTimeMillis();
			
		} catch (IOException e) {e.printStackTrace();} catch (MediaException me) {System.out.println(me.toString());}
	}
	
	/**
	 * Constructs an instance that loads sounds with the given resource path prefix.
	 */
	public AudioPlayer(String name) {
		this.name = name;
	}
	
	public final void stop() {
		if (this.player != null) {
			this.player.close();
			this.player = null;
		}
	}
	
	private void startPlayer() throws MediaException {
		
		try {
			
			if (this.player == null) {
				// After stop() this always runs, so each play creates and realizes a new player;
				// mimeType must be set first.
				this.player = Manager.createPlayer(dataStream, this.mimeType);
				this.player.realize();
			}
			
			VolumeControl volCtrl = (VolumeControl) player.getControl("VolumeControl");
			volCtrl.setLevel(AppSettings.getInstance().volume);
			if (AppSettings.getInstance().keepScreenOn) {
				// When keepScreenOn is set, playback is muted and the level is forced to 0.
				volCtrl.setMute(AppSettings.getInstance().keepScreenOn);
				volCtrl.setLevel(0);
			}
			
			this.player.start();
		} catch (IOException e) {e.printStackTrace();}
	}
}
