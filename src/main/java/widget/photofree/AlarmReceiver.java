package widget.photofree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

/**
 * Receives the wake-up that Alarms.setNextAlert schedules: sounds the alarms due at the loudest of
 * their volumes, Default counting as the loudest and Silent adding none, opens AlarmAlert to
 * dismiss each, switches a one-time alarm off and schedules the next alarm.
 */
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		int loudest = AlarmKlaxon.SILENT;
		int loudestId = -1;
		for (int alarmId : intent.getIntegerArrayListExtra(Alarms.ALARM_IDS)) {
			Cursor cursor = Alarms.getAlarm(context.getContentResolver(), alarmId);
			boolean oneTime = false;
			if (cursor.moveToFirst() && cursor.getInt(5) == 1) {
				int volume = cursor.getInt(6);
				if (loudest != 0 && (volume == 0 || volume > loudest)) {
					loudest = volume;
					loudestId = alarmId;
				}
				Intent alert = new Intent(context, AlarmAlert.class);
				alert.putExtra(Alarms.ALARM_ID, alarmId);
				alert.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(alert);
				oneTime = cursor.getInt(3) == 0;
			}
			cursor.close();
			if (oneTime) {
				Alarms.enableAlarm(context, alarmId, false);
			}
		}
		if (loudest != AlarmKlaxon.SILENT) {
			AlarmKlaxon.getInstance(context).playVolume(context, loudestId, loudest);
		}
		Alarms.setNextAlert(context);
	}
}
