/*
 * Loads the MIDI resource "/sound/<index>.mid", then realizes it with the given loop count and
 * volume level 20, and listens to its own player. At end of media it rewinds and starts again if
 * the last play call asked for looping. The static playing flag is shared by every instance, so
 * any playing instance blocks play on all others until stop, close or rewind clears it.
 */
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * MIDI 背景音乐播放器
 */
public final class MidiPlayer
implements PlayerListener {

	Player player;
	InputStream midiStream;
	VolumeControl volumeControl;

	boolean looping;
	static boolean playing = false;

	public MidiPlayer(int soundIndex, int loopCount) {
		try {
			// 从资源中加载 MIDI
			midiStream = getClass().getResourceAsStream(
					"/sound/" + soundIndex + ".mid");
			player = Manager.createPlayer(midiStream, "audio/midi");
			player.realize();
			player.setLoopCount(loopCount);
			player.addPlayerListener(this);
			volumeControl = (VolumeControl) ((Controllable) player)
					.getControl("VolumeControl");
			if (volumeControl != null) {
				volumeControl.setLevel(20);
			}
		} catch (Exception e) {
			System.out.println("null");
		}
	}

	public void playerUpdate(Player player, String event, Object eventData) {
		if (event == PlayerListener.END_OF_MEDIA) {
			// rewind clears playing first; without that, the play call below would return at its
			// guard and looping would never restart.
			rewind();
			if (looping) {
				play(looping);
			}
		}
		if (event == PlayerListener.ERROR) {
			rewind();
		}
	}

	public void play(boolean looping) {
		if (playing) {
			return;
		}
		try {
			player.start();
			playing = true;
			this.looping = looping;
		} catch (Exception e) {}
	}

	/** 停止当前音乐播放 */
	public void stop() {
		try {
			player.stop();
		} catch (Exception ex) {}
		playing = false;
	}

	/** 关闭当前Player（播放器） */
	public void close() {
		try {
			player.close();
			player = null;
		} catch (Exception ex) {}
		playing = false;
	}

	/** 退回播放起始 */
	public void rewind() {
		playing = false;
		try {
			player.setMediaTime(0L);
		} catch (Exception ex) {}
	}

	/** 设置音量，实际音量为 20 * volume */
	public void setVolume(int volume) {
		try {
			if (volumeControl != null) {
				// For example, volume 3 gives level 60, and 5 gives 100, the top of
				// VolumeControl's 0–100 range.
				volumeControl.setLevel(20 * volume);
			}
		} catch (Exception e) {}
	}
}
