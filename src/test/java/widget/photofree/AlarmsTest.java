/*
 * Robolectric tests of Alarms. They cover the text that DaysOfWeek gives for a set of days, and
 * the next trigger time that calculateAlarm picks from a fixed clock. They also check that
 * setAlarm, deleteAlarm and enableAlarm keep a single AlarmManager alarm aimed at the soonest
 * enabled alarm. The scheduling test first adds rows through the content resolver, because those
 * calls take the numeric ids parsed from the returned Uris.
 */
package widget.photofree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.net.Uri;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {

	@Test
	public void daysOfWeekText() {
		Application app = RuntimeEnvironment.getApplication();
		assertEquals("Never", new Alarms.DaysOfWeek(0).toString(app, true));
		assertEquals("", new Alarms.DaysOfWeek(0).toString(app, false));
		assertEquals("Every day", new Alarms.DaysOfWeek(0x7f).toString(app, false));
		// 0x45 sets bits 0, 2 and 6 and reads as Mon, Wed, Sun, so bit 0 is Monday and bit 6 is
		// Sunday; 0x7f, all seven bits, reads as every day.
		assertEquals("Mon, Wed, Sun", new Alarms.DaysOfWeek(0x45).toString(app, false));
	}

	private static Calendar next(int hour, int minutes, int days) {
		// Saturday 19 December 2026, 23:30
		Calendar now = new GregorianCalendar(2026, Calendar.DECEMBER, 19, 23, 30);
		// Every case starts from this same Saturday 23:30, so each expected date depends only on
		// the hour, minute and day bits passed in.
		return Alarms.calculateAlarm(now, hour, minutes, new Alarms.DaysOfWeek(days));
	}

	@Test
	public void nextAlarmTimeAcrossMidnightAndTheWeek() {
		assertEquals(new GregorianCalendar(2026, Calendar.DECEMBER, 19, 23, 45), next(23, 45, 0));
		// A time equal to now is not taken: 23:30 with no repeat days rolls over to the next day,
		// Sunday the 20th.
		assertEquals(new GregorianCalendar(2026, Calendar.DECEMBER, 20, 23, 30), next(23, 30, 0));
		assertEquals(new GregorianCalendar(2026, Calendar.DECEMBER, 20, 7, 0), next(7, 0, 0x7f));
		assertEquals(new GregorianCalendar(2026, Calendar.DECEMBER, 21, 7, 0), next(7, 0, 0x01));
		// 0x20 is bit 5, Saturday; 23:00 has already passed tonight, so the alarm goes a full week
		// on to the 26th, while 23:59 in the next case still fits today.
		assertEquals(new GregorianCalendar(2026, Calendar.DECEMBER, 26, 23, 0), next(23, 0, 0x20));
		assertEquals(new GregorianCalendar(2026, Calendar.DECEMBER, 19, 23, 59), next(23, 59, 0x20));
	}

	private static int addAlarm(Application app) {
		Uri uri = Alarms.addAlarm(app.getContentResolver(), 1);
		// The new row's id is the second path segment of the Uri that addAlarm returns.
		return Integer.parseInt(uri.getPathSegments().get(1));
	}

	@Test
	public void soonestEnabledAlarmIsScheduledAndNoneLeftCancels() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService("alarm"));
		Calendar now = Calendar.getInstance();
		int later = addAlarm(app);
		int sooner = addAlarm(app);
		int disabled = addAlarm(app);
		Alarms.DaysOfWeek once = new Alarms.DaysOfWeek(0);
		Alarms.setAlarm(app, later, true, (now.get(Calendar.HOUR_OF_DAY) + 5) % 24, 0, once, 0);
		Alarms.setAlarm(app, sooner, true, (now.get(Calendar.HOUR_OF_DAY) + 2) % 24, 0, once, 0);
		// The disabled alarm is the nearest of the three, one hour ahead, and scheduling must
		// still pass over it.
		Alarms.setAlarm(app, disabled, false, (now.get(Calendar.HOUR_OF_DAY) + 1) % 24, 0, once, 0);

		ShadowAlarmManager.ScheduledAlarm scheduled = alarms.peekNextScheduledAlarm();
		// Only one system alarm is set, and its intent lists just the id of the soonest enabled
		// alarm, with that alarm's computed time as its trigger.
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(Arrays.asList(sooner), shadowOf(scheduled.operation).getSavedIntent()
				.getIntegerArrayListExtra(Alarms.ALARM_IDS));
		assertEquals(Alarms.calculateAlarm(now, (now.get(Calendar.HOUR_OF_DAY) + 2) % 24, 0, once)
				.getTimeInMillis(), scheduled.triggerAtTime);

		// Deleting the soonest moves the schedule to the remaining enabled alarm; disabling that
		// one leaves nothing enabled, so no alarm stays scheduled.
		Alarms.deleteAlarm(app, sooner);
		assertEquals(Arrays.asList(later), shadowOf(alarms.peekNextScheduledAlarm().operation)
				.getSavedIntent().getIntegerArrayListExtra(Alarms.ALARM_IDS));
		Alarms.enableAlarm(app, later, false);
		assertNull(alarms.peekNextScheduledAlarm());
	}
}
