/*
 * Content provider that keeps SDK records in one SQLite table and exposes it under the wwsdata
 * authority. The UriMatcher splits URIs into the whole table or one row by numeric _id, and every
 * operation switches on that code. A row URI turns into an "_id=N" condition that is ANDed with
 * the caller's selection. Inserts fill every missing column with a default and stamp created and
 * modified. Writes notify observers of the URI they touched, and query cursors watch their own
 * URI, so they refresh after changes. The database helper is created in onCreate, so no operation
 * may run before it.
 */
package com.lanrotor.sdk.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.lanrotor.sdk.data.WwsProviderTable;

import java.util.HashMap;

public class WwsSdkDataProvider extends ContentProvider {

	private static final String TAG = "wws.sdk";
	private static final String DATABASE_NAME = "wws_sdk_data.db";
	private static final int DATABASE_VERSION = 1;
	private static final String DATA_TABLE_NAME = "wws_sdk_data";

	/**
	 * Match codes returned by sUriMatcher: NOTES for the whole table, NOTE_ID for a single row.
	 */
	private static final int NOTES = 1;
	private static final int NOTE_ID = 2;
	private static final UriMatcher sUriMatcher;
	private DatabaseHelper mOpenHelper;
	private static HashMap<String, String> sNotesProjectionMap;

	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count = 0;

		switch (sUriMatcher.match(uri)) {
		case NOTES:
			count = db.delete(DATA_TABLE_NAME, selection, selectionArgs);
			break;
		case NOTE_ID:
			// Segment 0 is "wws_sdk_data" and segment 1 is the numeric id that the "#" pattern
			// allowed through.
			String noteId = uri.getPathSegments().get(1);
			String str;
			// The caller's selection is wrapped in parentheses so an OR inside it cannot widen the
			// delete beyond this id: "_id=5" plus "key=?" becomes "_id=5 AND (key=?)".
			if (!TextUtils.isEmpty(selection)) {
				str = new StringBuilder(" AND (").append(selection).append(')')
						.toString();
			} else {
				str = "";
			}
			count = db.delete(DATA_TABLE_NAME, new StringBuilder("_id=")
					.append(noteId).append(str).toString(), selectionArgs);
			break;
		default:
			Log.v(TAG, "Unknown URI " + uri);
			throw new IllegalArgumentException("Unnown URI" + uri);
		}

		// Observers are notified even when no row was deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	public String getType(Uri uri) {
		switch (sUriMatcher.match(uri)) {
		case NOTES:
			return WwsProviderTable.CONTENT_TYPE;
		case NOTE_ID:
			return WwsProviderTable.CONTENT_ITME_TYPE;
		}
		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	public Uri insert(Uri uri, ContentValues initialValues) {
		if (sUriMatcher.match(uri) != NOTES) {
			Log.v(TAG, "Unknown URI " + uri);
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// The incoming values are copied so the defaults added below never change the caller's
		// object.
		ContentValues values;
		if (initialValues != null)
			values = new ContentValues(initialValues);
		else {
			values = new ContentValues();
		}

		// One timestamp serves both columns, so a new row has created equal to modified.
		Long now = Long.valueOf(System.currentTimeMillis());
		if (!values.containsKey("created")) {
			values.put("created", now);
		}
		if (!values.containsKey("modified")) {
			values.put("modified", now);
		}

		// Default key taken from a system string resource
		if (!values.containsKey("key")) {
			Resources r = Resources.getSystem();
			values.put("key", r.getString(android.R.string.unknownName));
		}

		// Every text column gets an empty-string default, so a new row never holds NULL in these
		// columns.
		if (!values.containsKey("value")) {
			values.put("value", "");
		}

		if (!values.containsKey("userid")) {
			values.put("userid", "");
		}

		if (!values.containsKey("username")) {
			values.put("username", "");
		}

		if (!values.containsKey("usersex")) {
			values.put("usersex", "");
		}

		if (!values.containsKey("nickname")) {
			values.put("nickname", "");
		}

		if (!values.containsKey("avatar")) {
			values.put("avatar", "");
		}

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// "value" is the null-column hack that lets SQLite insert a row from empty values,
		// although the defaults above already guarantee non-empty values.
		long rowId = db.insert(DATA_TABLE_NAME, "value", values);

		// SQLite reports failure with -1, and _id is the rowid alias, so a positive result is the
		// new row's id and becomes ".../wws_sdk_data/<id>".
		if (rowId > 0L) {
			Uri noteUri = ContentUris.withAppendedId(
					WwsProviderTable.CONTENT_URI, rowId);
			getContext().getContentResolver().notifyChange(noteUri, null);
			return noteUri;
		}

		throw new SQLException("Failed to insert row into" + uri);
	}

	public boolean onCreate() {
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// The projection map accepts only the ten listed column names, each mapped to itself, for
		// both URI types.
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		switch (sUriMatcher.match(uri)) {
		case NOTES:
			qb.setTables(DATA_TABLE_NAME);
			qb.setProjectionMap(sNotesProjectionMap);
			break;
		case NOTE_ID:
			qb.setTables(DATA_TABLE_NAME);
			qb.setProjectionMap(sNotesProjectionMap);
			// For a row URI the id condition is added to WHERE, and the caller's selection is
			// combined with it by AND.
			qb.appendWhere(new StringBuilder("_id=").append(
					uri.getPathSegments().get(1)).toString());
			break;
		default:
			Log.v(TAG, "Unknown URI " + uri);
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// A null or empty sortOrder falls back to "modified DESC", so the newest changes come
		// first.
		String orderBy;
		if (TextUtils.isEmpty(sortOrder))
			orderBy = WwsProviderTable.DEFAULT_SORT_ORDER;
		else {
			orderBy = sortOrder;
		}

		SQLiteDatabase db = mOpenHelper.getReadableDatabase();

		Cursor c = qb.query(db, projection, selection, selectionArgs, null,
				null, orderBy);

		// The cursor watches the queried URI, so a notifyChange from a later insert, update or
		// delete can refresh it.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count = 0;
		String noteId;
		switch (sUriMatcher.match(uri)) {
		case NOTES:
			// For the table URI the caller's selection is used as given; a null selection updates
			// every row.
			count = db.update(DATA_TABLE_NAME, values, selection, selectionArgs);
			break;
		case NOTE_ID:
			noteId = uri.getPathSegments().get(1);
			String str;
			if (!TextUtils.isEmpty(selection)) {
				str = new StringBuilder(" AND (").append(selection).append(')')
						.toString();
			} else {
				str = "";
			}
			// Same id-plus-parenthesised-selection rule as in delete, and no timestamp is added
			// here, so callers that want "modified" refreshed must supply it.
			count = db.update(DATA_TABLE_NAME, values, new StringBuilder(
					"_id=").append(noteId).append(str).toString(), selectionArgs);
			break;
		default:
			Log.v(TAG, "Unknown URI " + uri);
			throw new IllegalArgumentException("Unknow URI " + uri);
		}

		// As in delete, observers are notified whether or not any row matched.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	static {
		// NO_MATCH is the code for anything outside the two patterns, which sends every operation
		// to its unknown-URI branch.
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI("com.lanrotor.sdk.provider.wwsdata", "wws_sdk_data", NOTES);
		// "#" matches only a numeric segment, so ".../wws_sdk_data/abc" is rejected rather than
		// treated as an id.
		sUriMatcher.addURI("com.lanrotor.sdk.provider.wwsdata",
				"wws_sdk_data/#", NOTE_ID);
		sNotesProjectionMap = new HashMap<String, String>();
		sNotesProjectionMap.put("_id", "_id");
		sNotesProjectionMap.put("key", "key");
		sNotesProjectionMap.put("value", "value");
		sNotesProjectionMap.put("userid", "userid");
		sNotesProjectionMap.put("username", "username");
		sNotesProjectionMap.put("usersex", "usersex");
		sNotesProjectionMap.put("nickname", "nickname");
		sNotesProjectionMap.put("avatar", "avatar");
		sNotesProjectionMap.put("created", "created");
		sNotesProjectionMap.put("modified", "modified");
	}

	/**
	 * _id INTEGER PRIMARY KEY becomes the SQLite rowid alias, which is why insert returns it
	 * directly; created and modified hold epoch milliseconds as INTEGER.
	 */
	private static final String CREATE_TABLE = new StringBuilder(
			"CREATE TABLE ").append(DATA_TABLE_NAME).append(
			"(_id INTEGER PRIMARY KEY,").append("key").append(" TEXT,")
			.append("value").append(" TEXT,").append("userid").append(" TEXT,")
			.append("username").append(" TEXT,").append("usersex")
			.append(" TEXT,").append("nickname").append(" TEXT,")
			.append("avatar").append(" TEXT,").append("created")
			.append(" INTEGER,").append("modified").append(" INTEGER); ")
			.toString();

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context ctx) {
			super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
		}

		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_TABLE);
		}

		/**
		 * An upgrade drops the table and rebuilds it empty, so all stored records are lost
		 * whenever DATABASE_VERSION rises.
		 */
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + DATA_TABLE_NAME);
			onCreate(db);
		}
	}
}
