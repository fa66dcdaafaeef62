package widget.photofree;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.format.DateFormat;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * The alarms of the alarm clock screen: their rows in AlarmProvider, the time each goes off next,
 * and the one AlarmManager wake-up that sounds the soonest enabled alarms through AlarmReceiver.
 */
public class Alarms {

	public static final Uri CONTENT_URI = Uri.parse("content://widget.photofree/alarm");
	public static final String ALARM_ID = "alarm_id";
	/** The ids of all alarms due at the scheduled wake-up's time. */
	static final String ALARM_IDS = "alarm_ids";

	/**
	 * AlarmClock reads these by position: 0 id, 1 hour, 2 minutes, 3 repeat-day bits, 4 next
	 * alarm time in ms, 5 enabled as 1 or 0; then 6 the volume index and 7 the widget id.
	 */
	static final String[] COLUMNS = { "_id", "hour", "minutes", "daysofweek",
			"alarmtime", "enabled", "volume", "widgetid" };

	public static Cursor getAlarmsCursor(ContentResolver contentResolver) {
		return contentResolver.query(CONTENT_URI, COLUMNS, null, null, "hour, minutes");
	}

	/** The row of one alarm, COLUMNS in order; moveToFirst tells whether it exists. */
	static Cursor getAlarm(ContentResolver contentResolver, int alarmId) {
		return contentResolver.query(ContentUris.withAppendedId(CONTENT_URI, alarmId),
				COLUMNS, null, null, null);
	}

	/** Inserts a disabled alarm for the widget; the returned Uri's path segment 1 is its id. */
	public static Uri addAlarm(ContentResolver contentResolver, int widgetId) {
		ContentValues values = new ContentValues();
		values.put("widgetid", widgetId);
		return contentResolver.insert(CONTENT_URI, values);
	}

	public static void deleteAlarm(Context context, int alarmId) {
		context.getContentResolver().delete(ContentUris.withAppendedId(CONTENT_URI, alarmId),
				null, null);
		setNextAlert(context);
	}

	public static void enableAlarm(Context context, int alarmId, boolean enabled) {
		ContentValues values = new ContentValues();
		values.put("enabled", enabled ? 1 : 0);
		if (enabled) {
			Cursor cursor = getAlarm(context.getContentResolver(), alarmId);
			if (cursor.moveToFirst()) {
				values.put("alarmtime", calculateAlarm(Calendar.getInstance(), cursor.getInt(1),
						cursor.getInt(2), new DaysOfWeek(cursor.getInt(3))).getTimeInMillis());
			}
			cursor.close();
		}
		updateAlarm(context, alarmId, values);
	}

	static void setAlarm(Context context, int alarmId, boolean enabled, int hour, int minutes,
			DaysOfWeek daysOfWeek, int volume) {
		ContentValues values = new ContentValues();
		values.put("enabled", enabled ? 1 : 0);
		values.put("hour", hour);
		values.put("minutes", minutes);
		values.put("daysofweek", daysOfWeek.mDays);
		values.put("volume", volume);
		values.put("alarmtime", calculateAlarm(Calendar.getInstance(), hour, minutes, daysOfWeek)
				.getTimeInMillis());
		updateAlarm(context, alarmId, values);
	}

	private static void updateAlarm(Context context, int alarmId, ContentValues values) {
		context.getContentResolver().update(ContentUris.withAppendedId(CONTENT_URI, alarmId),
				values, null, null);
		setNextAlert(context);
	}

	/**
	 * The first time after now at hour:minutes that falls on one of the repeat days, or on any day
	 * when none is set.
	 */
	static Calendar calculateAlarm(Calendar now, int hour, int minutes, DaysOfWeek daysOfWeek) {
		Calendar c = (Calendar) now.clone();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minutes);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		if (!c.after(now)) {
			c.add(Calendar.DAY_OF_YEAR, 1);
		}
		c.add(Calendar.DAY_OF_YEAR, daysOfWeek.getDaysToNextAlarm(c));
		return c;
	}

	/**
	 * Schedules AlarmReceiver for the soonest enabled alarms, all due at one time, or cancels the
	 * scheduled wake-up when no alarm is enabled.
	 */
	static void setNextAlert(Context context) {
		Calendar now = Calendar.getInstance();
		ArrayList<Integer> alarmIds = new ArrayList<Integer>();
		long alarmTime = Long.MAX_VALUE;
		Cursor cursor = context.getContentResolver().query(CONTENT_URI, COLUMNS, "enabled=?",
				new String[] { "1" }, null);
		while (cursor.moveToNext()) {
			long time = calculateAlarm(now, cursor.getInt(1), cursor.getInt(2),
					new DaysOfWeek(cursor.getInt(3))).getTimeInMillis();
			if (time < alarmTime) {
				alarmTime = time;
				alarmIds.clear();
			}
			if (time == alarmTime) {
				alarmIds.add(cursor.getInt(0));
			}
		}
		cursor.close();

		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.putIntegerArrayListExtra(ALARM_IDS, alarmIds);
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (alarmIds.isEmpty()) {
			alarmManager.cancel(sender);
		} else if (Build.VERSION.SDK_INT >= 19) {
			alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTime, sender);
		} else {
			alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, sender);
		}
	}

	/** hh:mm in 24-hour form, or h:mm AM/PM, as the device is set. */
	static String formatTime(Context context, Calendar c) {
		return DateFormat.format(DateFormat.is24HourFormat(context) ? "HH:mm" : "h:mm aa", c)
				.toString();
	}

	/**
	 * Repeat days as bits, bit 0 for Monday to bit 6 for Sunday; no bit set means the alarm goes
	 * off once.
	 */
	static final class DaysOfWeek {

		final int mDays;

		DaysOfWeek(int days) {
			mDays = days;
		}

		public String toString(Context context, boolean showNever) {
			if (mDays == 0) {
				return showNever ? context.getString(R.string.never) : "";
			}
			if (mDays == 0x7f) {
				return context.getString(R.string.every_day);
			}
			String[] dayNames = new DateFormatSymbols().getShortWeekdays();
			StringBuilder text = new StringBuilder();
			for (int day = 0; day < 7; day++) {
				if ((mDays & (1 << day)) != 0) {
					if (text.length() > 0) {
						text.append(context.getString(R.string.day_concat));
					}
					// Calendar counts Sunday as 1 and Monday as 2
					text.append(dayNames[(day + 1) % 7 + 1]);
				}
			}
			return text.toString();
		}

		/** Days from c's day to the next repeat day, 0 when c's day is one or none is set. */
		int getDaysToNextAlarm(Calendar c) {
			int today = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
			for (int count = 0; mDays != 0 && count < 7; count++) {
				if ((mDays & (1 << ((today + count) % 7))) != 0) {
					return count;
				}
			}
			return 0;
		}
	}
}
