/*
 * Stores the alarms as rows of one SQLite table and serves them through the ContentResolver: a
 * list Uri for all rows and an item Uri ending in a row id. Queries register their cursor for
 * change notices, and every insert, update and delete sends one, so an open list cursor learns of
 * edits made elsewhere. Update and delete act on the id carried by the item Uri.
 */
package widget.photofree;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Keeps the alarms in the SQLite database alarms.db under Alarms.CONTENT_URI and its
 * "alarm/<id>" items. Every change is notified, so the alarm list's cursor shows it.
 */
public class AlarmProvider extends ContentProvider {

	private static final int ALARMS = 1;
	private static final int ALARMS_ID = 2;
	private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		// The "#" path matches only a numeric segment, so "alarm/5" gives ALARMS_ID, the bare
		// "alarm" gives ALARMS and anything else gives NO_MATCH.
		sURIMatcher.addURI("widget.photofree", "alarm", ALARMS);
		sURIMatcher.addURI("widget.photofree", "alarm/#", ALARMS_ID);
	}

	private SQLiteOpenHelper mOpenHelper;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, "alarms.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The defaults shape a fresh row: Alarms.addAlarm puts only widgetid, so a new alarm
			// is at 8:00, disabled, with no repeat days (one-time) and volume index 0, Default.
			db.execSQL("CREATE TABLE alarms (_id INTEGER PRIMARY KEY,"
					+ " hour INTEGER NOT NULL DEFAULT 8, minutes INTEGER NOT NULL DEFAULT 0,"
					+ " daysofweek INTEGER NOT NULL DEFAULT 0, alarmtime INTEGER NOT NULL DEFAULT 0,"
					+ " enabled INTEGER NOT NULL DEFAULT 0, volume INTEGER NOT NULL DEFAULT 0,"
					+ " widgetid INTEGER NOT NULL DEFAULT -1)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	@Override
	public boolean onCreate() {
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	/** The selection argument of an "alarm/<id>" Uri: its id. */
	private static String[] idArgs(Uri uri) {
		return new String[] { uri.getLastPathSegment() };
	}

	/** An item Uri selects its own row only; the list Uri takes the caller's selection. */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		if (sURIMatcher.match(uri) == ALARMS_ID) {
			selection = "_id=?";
			selectionArgs = idArgs(uri);
		}
		Cursor cursor = mOpenHelper.getReadableDatabase().query("alarms", projection, selection,
				selectionArgs, null, null, sortOrder);
		// The registration covers descendants too, so a notice sent for "alarm/5" also reaches a
		// cursor opened on the list Uri.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long rowId = mOpenHelper.getWritableDatabase().insert("alarms", null, values);
		// The returned Uri is built from CONTENT_URI and the new row id, whatever Uri was passed
		// in.
		Uri alarmUri = ContentUris.withAppendedId(Alarms.CONTENT_URI, rowId);
		getContext().getContentResolver().notifyChange(alarmUri, null);
		return alarmUri;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// The row comes from the Uri's last segment alone; the caller's selection and its
		// arguments are not used.
		int count = mOpenHelper.getWritableDatabase().update("alarms", values, "_id=?",
				idArgs(uri));
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = mOpenHelper.getWritableDatabase().delete("alarms", "_id=?", idArgs(uri));
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
