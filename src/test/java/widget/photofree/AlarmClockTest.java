/*
 * Drives the alarm clock screen of a photo widget under Robolectric, from adding an alarm to the
 * alarm going off. setUp makes a widget with a green round image, gives the shadow media player
 * the default alarm sound, opens the clock from WidgetSetting and empties the scheduled wake-ups.
 * The helpers then add alarms through the menu, build list rows and read stored rows by id. The
 * tests deliver scheduled wake-ups by hand and check the sound through the last media player
 * created.
 */
package widget.photofree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.TimePickerDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AlarmClockTest {

	private Application app;
	private int id;
	private AlarmClock clock;
	private ShadowMediaPlayer player;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		id = PhotoWidgetTest.addWidget(app);
		// The widget's round file is the photo the clock screen draws; green makes its pixels easy
		// to find in widgetPhotoSwingsUnderItsFrame.
		PhotoWidgetTest.writeImage(PhotoWidgetTest.imageFile(id + WidgetSetting.roundFilenameExt),
				292, 292, Color.GREEN);
		// the device's part: its default alarm sound
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
				Settings.System.DEFAULT_ALARM_ALERT_URI), new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Each new MediaPlayer replaces the captured shadow, so player names the one AlarmKlaxon
		// created last.
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);

		WidgetSetting setting = WidgetSettingTest.open(id);
		// Row 3 of the settings list starts the clock screen for a result, and that intent, with
		// the widget's id, is reused to build AlarmClock.
		WidgetSettingTest.clickRow(setting, 3);
		Intent intent = shadowOf(setting).getNextStartedActivityForResult().intent;
		assertEquals(id, intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		clock = Robolectric.buildActivity(AlarmClock.class, intent).setup().get();
		// getNextScheduledAlarm removes what it returns, so this drains the queue and later checks
		// see only wake-ups set by Alarms.
		while (alarmManager().getNextScheduledAlarm() != null) {
			// the widget's own wake-ups
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The options menu as it is shown; item 0 is "Add alarm". */
	private RoboMenu menu() {
		// Builds a fresh menu on each call, created and then prepared, so item visibility reflects
		// the current alarm count.
		RoboMenu menu = new RoboMenu(clock);
		clock.onCreateOptionsMenu(menu);
		clock.onPrepareOptionsMenu(menu);
		return menu;
	}

	/** Adds an alarm through the options menu; returns the SetAlarm intent it starts. */
	private Intent addAlarm() {
		RoboMenu menu = menu();
		assertTrue(menu.getItem(0).isVisible());
		clock.onOptionsItemSelected(menu.getItem(0));
		// Lets posted work finish before the started intent is read.
		idle();
		return shadowOf(clock).getNextStartedActivityForResult().intent;
	}

	private View row(int position) {
		ListView list = (ListView) clock.findViewById(R.id.alarms_list);
		// Builds a detached row from the adapter with no view to reuse, so no layout pass is
		// needed.
		return list.getAdapter().getView(position, null, list);
	}

	private Cursor alarm(int alarmId) {
		Cursor cursor = Alarms.getAlarm(app.getContentResolver(), alarmId);
		assertTrue(cursor.moveToFirst());
		return cursor;
	}

	private ShadowAlarmManager alarmManager() {
		// "alarm" is the value of Context.ALARM_SERVICE.
		return shadowOf((AlarmManager) app.getSystemService("alarm"));
	}

	@Test
	public void widgetPhotoSwingsUnderItsFrame() {
		View photo = clock.findViewById(R.id.alarm_clock_photo);
		Bitmap before = Bitmap.createBitmap(photo.getWidth(), photo.getHeight(),
				Bitmap.Config.ARGB_8888);
		photo.draw(new Canvas(before));
		// The 292-pixel image sits centred, so a 320-wide view gives left (320 - 292) / 2 = 14.
		// The point 20 pixels in lands on the photo, and 3 pixels in at mid-height, 146, lands on
		// the frame.
		int left = (photo.getWidth() - 292) / 2;
		int top = (photo.getHeight() - 292) / 2;
		assertEquals(Color.GREEN, before.getPixel(left + 20, top + 20));
		assertEquals(PhotoWidgetTest.frameColor(1), before.getPixel(left + 3, top + 146));
		View list = clock.findViewById(R.id.alarms_list);
		assertEquals(photo.getBottom(), list.getTop());
		assertTrue(list.getBottom() <= clock.findViewById(R.id.adViewSelector).getTop());

		// Half a second of looper time lets the swing move the photo, while the frame pixel stays
		// put.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		Bitmap after = Bitmap.createBitmap(photo.getWidth(), photo.getHeight(),
				Bitmap.Config.ARGB_8888);
		photo.draw(new Canvas(after));
		assertNotEquals(Color.GREEN, after.getPixel(left + 20, top + 20));
		assertEquals(PhotoWidgetTest.frameColor(1), after.getPixel(left + 3, top + 146));
	}

	@Test
	public void addedAlarmBelongsToTheWidgetAndOpensSetAlarm() {
		Intent edit = addAlarm();
		assertEquals(SetAlarm.class.getName(), edit.getComponent().getClassName());
		assertEquals(id, edit.getIntExtra("alarm_widget_id", -1));
		Cursor added = alarm(edit.getIntExtra("alarm_id", -1));
		assertEquals(id, added.getInt(7));
		// New rows take the table's disabled default.
		assertEquals(0, added.getInt(5));
		assertEquals(1, ((ListView) clock.findViewById(R.id.alarms_list)).getAdapter().getCount());

		// The count starts at 1 because one alarm is already added; reaching MAX_ALARM_COUNT hides
		// the add item.
		for (int count = 1; count < AlarmClock.MAX_ALARM_COUNT; count++) {
			addAlarm();
		}
		assertFalse(menu().getItem(0).isVisible());
	}

	@Test
	public void editedTimeDaysAndVolumeAreStoredAndListed() {
		addAlarm();
		row(0).findViewById(R.id.digitalClock).performClick();
		Intent edit = shadowOf(clock).getNextStartedActivityForResult().intent;
		int alarmId = edit.getIntExtra("alarm_id", -1);
		SetAlarm setAlarm = Robolectric.buildActivity(SetAlarm.class, edit).setup().get();
		idle();
		ListView prefs = setAlarm.getListView();

		// Position 0 is the time preference, 1 the repeat days and 2 the volume, as the dialogs
		// they open show.
		prefs.performItemClick(null, 0, 0);
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(6, 45);
		// Setting the time also turns the alarm on, which the enabled check below relies on.
		WidgetSettingTest.clickButton(time, DialogInterface.BUTTON_POSITIVE);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Alarm set for"));

		prefs.performItemClick(null, 1, 1);
		AlertDialog days = ShadowAlertDialog.getLatestAlertDialog();
		// Items 0 and 2 are Monday and Wednesday, stored as bits 1 | 4 = 0x05.
		shadowOf(days).clickOnItem(0);
		shadowOf(days).clickOnItem(2);
		WidgetSettingTest.clickButton(days, DialogInterface.BUTTON_POSITIVE);

		prefs.performItemClick(null, 2, 2);
		AlertDialog volume = ShadowAlertDialog.getLatestAlertDialog();
		// Item 3 previews at (3 - 1) / (4 - 1) = 2/3 of full volume; item 1, Silent, stops and
		// releases the player, leaving it in END.
		shadowOf(volume).clickOnItem(3);
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		assertEquals(2 / 3f, player.getLeftVolume(), 0.01f);
		shadowOf(volume).clickOnItem(1);
		assertEquals(ShadowMediaPlayer.State.END, player.getState());
		WidgetSettingTest.clickButton(volume, DialogInterface.BUTTON_POSITIVE);

		Cursor stored = alarm(alarmId);
		assertEquals(6, stored.getInt(1));
		assertEquals(45, stored.getInt(2));
		assertEquals(0x05, stored.getInt(3));
		assertEquals(1, stored.getInt(5));
		assertEquals(AlarmKlaxon.SILENT, stored.getInt(6));

		// Lets queued work run before the row is rebuilt from the list's cursor.
		idle();
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 6);
		c.set(Calendar.MINUTE, 45);
		View listed = row(0);
		assertEquals(Alarms.formatTime(app, c),
				((TextView) listed.findViewById(R.id.timeDisplay)).getText().toString());
		assertEquals(new Alarms.DaysOfWeek(0x05).toString(app, false),
				((TextView) listed.findViewById(R.id.daysOfWeek)).getText().toString());
		assertTrue(((CheckBox) listed.findViewById(R.id.alarmButton)).isChecked());
	}

	@Test
	public void checkboxSwitchesTheAlarmAndItsWakeup() {
		int alarmId = addAlarm().getIntExtra("alarm_id", -1);
		CheckBox on = (CheckBox) row(0).findViewById(R.id.alarmButton);
		// The new alarm is off, so the first click turns it on and schedules an RTC_WAKEUP at its
		// time.
		on.performClick();
		assertEquals(1, alarm(alarmId).getInt(5));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Alarm set for"));
		assertEquals(AlarmManager.RTC_WAKEUP, alarmManager().peekNextScheduledAlarm().type);

		// Clears the first toast so that the null check proves the second click shows none.
		ShadowToast.reset();
		on.performClick();
		assertEquals(0, alarm(alarmId).getInt(5));
		assertNull(ShadowToast.getLatestToast());
		// With no enabled alarm left, setNextAlert cancels the wake-up instead of setting one.
		assertNull(alarmManager().peekNextScheduledAlarm());
	}

	@Test
	public void contextMenuDeletesTheAlarm() {
		addAlarm();
		addAlarm();
		idle();
		ListView list = (ListView) clock.findViewById(R.id.alarms_list);
		list.measure(0, 0);
		list.layout(0, 0, 320, 400);
		list.getChildAt(0).findViewById(R.id.digitalClock).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(menu).clickOnItem(0);
		idle();
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void oneTimeAlarmsAtOneTimeAllSoundUntilDismissedAndAreSwitchedOff() throws Exception {
		int alarmId = addAlarm().getIntExtra("alarm_id", -1);
		int sameTime = addAlarm().getIntExtra("alarm_id", -1);
		int silent = addAlarm().getIntExtra("alarm_id", -1);
		// All three rows start at the 8:00 default with volume 0; the test treats row 0 as alarmId
		// and enables it.
		row(0).findViewById(R.id.alarmButton).performClick();
		// at the same time, handled after the first at Default: Low, then Silent
		Cursor first = alarm(alarmId);
		Alarms.setAlarm(app, sameTime, true, first.getInt(1), first.getInt(2),
				new Alarms.DaysOfWeek(0), 2);
		Alarms.setAlarm(app, silent, true, first.getInt(1), first.getInt(2),
				new Alarms.DaysOfWeek(0), AlarmKlaxon.SILENT);
		// All three share one time, so a single wake-up carries all three ids, due at the stored
		// alarmtime.
		ShadowAlarmManager.ScheduledAlarm wakeup = alarmManager().getNextScheduledAlarm();
		assertEquals(alarm(alarmId).getLong(4), wakeup.triggerAtTime);

		PhotoWidgetTest.deliver(app, shadowOf(wakeup.operation).getSavedIntent());
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		// The first id, at Default index 0, sets loudest to 0, and the loudest != 0 test then
		// keeps Low and Silent from replacing it, so the sound plays at full volume.
		assertEquals(1f, player.getLeftVolume(), 0.01f);
		assertEquals(0, alarm(alarmId).getInt(5));
		assertEquals(0, alarm(sameTime).getInt(5));
		assertEquals(0, alarm(silent).getInt(5));
		// Without repeat days each alarm is switched off, leaving nothing enabled to schedule.
		assertNull(alarmManager().peekNextScheduledAlarm());

		Intent alert = shadowOf(app).getNextStartedActivity();
		assertEquals(AlarmAlert.class.getName(), alert.getComponent().getClassName());
		// the newest first
		assertEquals(silent, alert.getIntExtra(Alarms.ALARM_ID, -1));
		alert = shadowOf(app).getNextStartedActivity();
		assertEquals(sameTime, alert.getIntExtra(Alarms.ALARM_ID, -1));
		assertEquals(alarmId, shadowOf(app).getNextStartedActivity()
				.getIntExtra(Alarms.ALARM_ID, -1));
		// The screen reads only the current time, so any of the three alerts would do here.
		AlarmAlert screen = Robolectric.buildActivity(AlarmAlert.class, alert).setup().get();
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		WidgetSettingTest.clickButton(ShadowAlertDialog.getLatestAlertDialog(),
				DialogInterface.BUTTON_POSITIVE);
		// Dismissing stops the one shared klaxon, whichever alarm started it.
		assertEquals(ShadowMediaPlayer.State.END, player.getState());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void repeatingAlarmIsScheduledAgainAfterGoingOff() throws Exception {
		int alarmId = addAlarm().getIntExtra("alarm_id", -1);
		Alarms.setAlarm(app, alarmId, true, 7, 0, new Alarms.DaysOfWeek(0x7f), 3);
		ShadowAlarmManager.ScheduledAlarm wakeup = alarmManager().getNextScheduledAlarm();
		PhotoWidgetTest.deliver(app, shadowOf(wakeup.operation).getSavedIntent());
		// Index 3 plays at (3 - 1) / (4 - 1) = 2/3.
		assertEquals(2 / 3f, player.getLeftVolume(), 0.01f);
		// Every day is set, so the alarm stays enabled and setNextAlert schedules it again on its
		// own.
		assertEquals(1, alarm(alarmId).getInt(5));
		ShadowAlarmManager.ScheduledAlarm again = alarmManager().getNextScheduledAlarm();
		assertEquals(Arrays.asList(alarmId), shadowOf(again.operation).getSavedIntent()
				.getIntegerArrayListExtra(Alarms.ALARM_IDS));
		assertTrue(again.triggerAtTime > System.currentTimeMillis());
	}
}
