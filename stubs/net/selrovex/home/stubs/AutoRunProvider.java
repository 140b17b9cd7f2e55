/*
 * Stand-in for another app's autorun provider, content://com.giec.settings.util.AutoRunProvider/autoruns
 * (columns _id, switch, pagename, classname), which MainActivity reads at start. It keeps the rows
 * inserted into it. The start runner and tests register it with Robolectric.setupContentProvider.
 */
package net.selrovex.home.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class AutoRunProvider extends ContentProvider {

	public static final String AUTHORITY = "com.giec.settings.util.AutoRunProvider";
	public static final Uri AUTORUNS = Uri.parse("content://" + AUTHORITY + "/autoruns");
	private static final String[] COLUMNS = {"_id", "switch", "pagename", "classname"};

	private final List<Object[]> rows = new ArrayList<>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(COLUMNS);
		synchronized (rows) {
			for (Object[] row : rows) {
				cursor.addRow(row);
			}
		}
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		synchronized (rows) {
			long id = rows.size() + 1;
			rows.add(new Object[] {id, values.getAsString("switch"), values.getAsString("pagename"), values.getAsString("classname")});
			return ContentUris.withAppendedId(AUTORUNS, id);
		}
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
