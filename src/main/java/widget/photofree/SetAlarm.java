/*
 * Lets the user edit one stored alarm through three preferences (time, repeat days and volume),
 * keeping a copy of the row's fields in this activity. Each edit lands in a handler that updates
 * the copy. saveAlarm then writes every field back with Alarms.setAlarm, which also recomputes the
 * next alarm time and reschedules the wake-up. updatePrefs then redraws the summaries from the
 * copy.
 */
package widget.photofree;

import android.app.TimePickerDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.format.DateFormat;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/**
 * Edits the alarm given by the extra alarm_id: its time, repeat days and volume. Each change is
 * stored in the alarm's row at once; setting the time also switches the alarm on.
 */
public class SetAlarm extends PreferenceActivity implements TimePickerDialog.OnTimeSetListener,
		Preference.OnPreferenceChangeListener, VolumePreference.OnVolumeChangedObserver {

	private Preference mTimePref;
	private MultiSelectListPreference mRepeatPref;
	private VolumePreference mVolumePref;

	private int mId;
	private boolean mEnabled;
	private int mHour;
	private int mMinutes;
	private Alarms.DaysOfWeek mDaysOfWeek;
	private int mVolume;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		addPreferencesFromResource(R.xml.alarm_prefs);
		mTimePref = findPreference("time");
		mRepeatPref = (MultiSelectListPreference) findPreference("repeat");
		mRepeatPref.setOnPreferenceChangeListener(this);
		mVolumePref = (VolumePreference) findPreference("volume");
		mVolumePref.setOnVolumeChangedObserver(this);

		// The extra must name an existing row: the reads below take the first row and read it by
		// the column positions of Alarms.COLUMNS.
		mId = getIntent().getIntExtra(Alarms.ALARM_ID, -1);
		Cursor cursor = Alarms.getAlarm(getContentResolver(), mId);
		cursor.moveToFirst();
		mHour = cursor.getInt(1);
		mMinutes = cursor.getInt(2);
		mDaysOfWeek = new Alarms.DaysOfWeek(cursor.getInt(3));
		mEnabled = cursor.getInt(5) == 1;
		mVolume = cursor.getInt(6);
		cursor.close();
		updatePrefs();
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		if (preference == mTimePref) {
			// The dialog reports back through onTimeSet, since this activity is its listener;
			// nothing is saved until then.
			new TimePickerDialog(this, this, mHour, mMinutes, DateFormat.is24HourFormat(this))
					.show();
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		mHour = hourOfDay;
		mMinutes = minute;
		mEnabled = true;
		saveAlarm();
		popAlarmSetToast(this, mHour, mMinutes, mDaysOfWeek);
	}

	/** The repeat days chosen, as the entry values 0 (Monday) to 6 (Sunday). */
	@SuppressWarnings("unchecked")
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		int days = 0;
		for (String day : (Set<String>) newValue) {
			// Each entry value is a bit position: choosing "0" and "2" gives 1 | 4 = 0x05, Monday
			// and Wednesday.
			days |= 1 << Integer.parseInt(day);
		}
		mDaysOfWeek = new Alarms.DaysOfWeek(days);
		saveAlarm();
		return true;
	}

	public int getVolume() {
		return mVolume;
	}

	public int getAlarmId() {
		return mId;
	}

	public void onVolumeChanged(int volume) {
		mVolume = volume;
		saveAlarm();
	}

	/**
	 * Every field goes out each time, so even a volume change rewrites alarmtime counted from the
	 * current moment.
	 */
	private void saveAlarm() {
		Alarms.setAlarm(this, mId, mEnabled, mHour, mMinutes, mDaysOfWeek, mVolume);
		updatePrefs();
	}

	private void updatePrefs() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, mHour);
		c.set(Calendar.MINUTE, mMinutes);
		mTimePref.setSummary(Alarms.formatTime(this, c));
		Set<String> days = new HashSet<String>();
		for (int day = 0; day < 7; day++) {
			// Turns the bits back into entry value strings, the reverse of onPreferenceChange, so
			// the dialog opens with the stored days checked.
			if ((mDaysOfWeek.mDays & (1 << day)) != 0) {
				days.add(Integer.toString(day));
			}
		}
		mRepeatPref.setValues(days);
		mRepeatPref.setSummary(mDaysOfWeek.toString(this, true));
		// The volume index doubles as the position in the preference's entries.
		mVolumePref.setSummary(mVolumePref.getEntries()[mVolume]);
	}

	/** Tells how long from now until the alarm goes off. */
	static void popAlarmSetToast(Context context, int hour, int minute,
			Alarms.DaysOfWeek daysOfWeek) {
		Calendar now = Calendar.getInstance();
		long delta = Alarms.calculateAlarm(now, hour, minute, daysOfWeek).getTimeInMillis()
				- now.getTimeInMillis();
		// Rounds up to whole minutes: 61,000 ms gives 120,999 / 60000 = 2, while exactly 60,000 ms
		// gives 1, and 125 minutes then show as 2 hours 5 minutes. calculateAlarm returns a time
		// strictly after now, so the result is at least 1.
		long minutes = (delta + 59999) / 60000;
		Toast toast = Toast.makeText(context,
				context.getString(R.string.alarm_set, minutes / 60, minutes % 60),
				Toast.LENGTH_LONG);
		ToastMaster.setToast(toast);
		toast.show();
	}
}
