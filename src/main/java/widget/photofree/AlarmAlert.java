package widget.photofree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.Calendar;

/**
 * The screen of an alarm going off: the time and a dismiss button, which stops the klaxon.
 */
public class AlarmAlert extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new AlertDialog.Builder(this)
				.setTitle(R.string.alarm_alert)
				.setMessage(Alarms.formatTime(this, Calendar.getInstance()))
				.setCancelable(false)
				.setPositiveButton(R.string.dismiss, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						AlarmKlaxon.getInstance(AlarmAlert.this).stopVolume();
						finish();
					}
				})
				.show();
	}
}
