package widget.photofree;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.util.Log;

import java.io.IOException;

/**
 * Plays the device's default alarm sound, one sound at a time in the whole process: both the
 * volume preview of SetAlarm and an alarm going off play through the single instance.
 */
public class AlarmKlaxon {

	/** Volume indexes follow R.array.volume_entries: 0 default, 1 silent, 2 to 4 low to high. */
	static final int SILENT = 1;
	static final int HIGHEST = 4;

	private static AlarmKlaxon sInstance;
	private MediaPlayer mMediaPlayer;

	static synchronized AlarmKlaxon getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new AlarmKlaxon();
		}
		return sInstance;
	}

	/** Loops the alarm sound at the volume index, in place of whatever plays now. */
	public void playVolume(Context context, int alarmId, int volume) {
		stopVolume();
		if (volume == SILENT) {
			return;
		}
		float level = volume == 0 ? 1f : (float) (volume - SILENT) / (HIGHEST - SILENT);
		mMediaPlayer = new MediaPlayer();
		try {
			mMediaPlayer.setDataSource(context,
					RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
			mMediaPlayer.setLooping(true);
			mMediaPlayer.setVolume(level, level);
			mMediaPlayer.prepare();
			mMediaPlayer.start();
		} catch (IOException e) {
			Log.e("AlarmKlaxon", "alarm " + alarmId + " cannot play", e);
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	public void stopVolume() {
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}
}
