package widget.photofree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

/**
 * Receives the wake-up that Alarms.setNextAlert schedules: sounds each alarm due at its volume,
 * opens AlarmAlert to dismiss it, switches a one-time alarm off and schedules the next alarm.
 */
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		for (int alarmId : intent.getIntegerArrayListExtra(Alarms.ALARM_IDS)) {
			Cursor cursor = Alarms.getAlarm(context.getContentResolver(), alarmId);
			boolean oneTime = false;
			if (cursor.moveToFirst() && cursor.getInt(5) == 1) {
				AlarmKlaxon.getInstance(context).playVolume(context, alarmId, cursor.getInt(6));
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
		Alarms.setNextAlert(context);
	}
}
