/*
 * Keeps app and token configuration as key/value rows in one SQLite table; each row has a text
 * value and an optional blob. onCreate inserts an empty row for every key in the two AppConfig key
 * sets. Later writes are updates of those rows, so a key with no row is not stored. Callers share
 * one instance from getInstance. Each public method first reopens the database handle if it is
 * missing or closed.
 */
package com.quarevia.mobiletoken.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quarevia.mobiletoken.AppConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class SQLiteHelper extends SQLiteOpenHelper {
	public static final String DATABASE_NAME = "mobile_token.db";

	private static final int DATABASE_VERSION = 1;

	public static final String TABLE_NAME = "mt_config";

	/**
	 * The process-wide instance, created on the first getInstance call with the Context given
	 * then.
	 */
	private static SQLiteHelper mInstance = null;

	private SQLiteDatabase database;

	public SQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public synchronized static SQLiteHelper getInstance(Context context) {
		if (mInstance == null)
			mInstance = new SQLiteHelper(context);
		return mInstance;
	}

	public SQLiteDatabase getDatabase() {
		return database;
	}

	/**
	 * The handle comes from mInstance, not from this object, so getInstance must have run before
	 * any query or update method is used.
	 */
	public void setDatabase() {
		database = mInstance.getReadableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// conf_key is the primary key, so inserting an existing key is rejected (insert returns
		// -1) instead of adding a duplicate row.
		String sql = "CREATE TABLE mt_config(conf_key TEXT PRIMARY KEY ,"
				+ "conf_value TEXT, " + "conf_blob_value BLOB" + ");";

		db.execSQL(sql);
		ContentValues cv = new ContentValues();
		// Every key is seeded with empty text and a null blob so that later update calls find a
		// row to change.
		for (String key : AppConfig.ITEM_KEY_SET) {
			cv.clear();
			cv.put("conf_key", key);
			cv.put("conf_value", "");
			cv.put("conf_blob_value", (byte[]) null);
			db.insert(TABLE_NAME, null, cv);
		}

		for (String key : AppConfig.ITEM_TOKEN_KEY_SET) {
			cv.clear();
			cv.put("conf_key", key);
			cv.put("conf_value", "");
			cv.put("conf_blob_value", (byte[]) null);
			db.insert(TABLE_NAME, null, cv);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	public Cursor queryAllRows() {

		checkDatabase();

		String[] columns = new String[] { "conf_key", "conf_value",
				"conf_blob_value" };

		return database.query(TABLE_NAME, columns, null, null, null, null,
				null, null);
	}

	/**
	 * The logo bytes go into the blob of the "companyName" row, which is where
	 * DynamicPasswordFragment looks for a cached logo.
	 */
	public void updateLogoImageData(byte[] logoImageData) {

		checkDatabase();

		database.beginTransaction();
		try {
			ContentValues cv = new ContentValues();
			cv.put("conf_blob_value", logoImageData);
			database.update(TABLE_NAME, cv, "conf_key=?",
					new String[] { "companyName" });
			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Returns null when no row has the key and the stored text otherwise. updateDataByJson and
	 * initExpireTime use this to tell a missing row from an empty value.
	 */
	public String queryRowByConfigKey(String key) {

		checkDatabase();

		String value = null;

		String sql = "Select conf_value from mt_config where conf_key =?";

		Cursor c = database.rawQuery(sql, new String[] { key });
		c.moveToFirst();

		// The earlier moveToFirst result is discarded; this second call decides whether a row was
		// found.
		if (c.moveToFirst())
			value = c.getString(c.getColumnIndex("conf_value"));
		c.close();

		return value;
	}

	public void updateDataByJson(JSONObject object, String[] keySet)
			throws JSONException {

		checkDatabase();

		ContentValues cv = new ContentValues();

		// The loop below only updates rows, so an "expireTime" row is inserted here first if it is
		// missing; otherwise that value would be dropped.
		String value = queryRowByConfigKey("expireTime");

		if (value == null) {
			cv.put("conf_key", "expireTime");
			cv.put("conf_value", "");
			cv.put("conf_blob_value", (byte[]) null);
			database.insert(TABLE_NAME, null, cv);
		}

		// Each key runs in its own transaction, so an exception on one key is printed and the
		// remaining keys are still written. Keys absent from the JSON keep their old values.
		// getString stores numbers as their text form.
		for (String key : keySet) {
			cv.clear();
			database.beginTransaction();
			try {
				if (object.has(key)) {
					cv.put("conf_value", object.getString(key));
					cv.put("conf_blob_value", (byte[]) null);
					database.update(TABLE_NAME, cv, "conf_key=?",
							new String[] { key });
				}
				database.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				database.endTransaction();
			}
		}
	}

	/**
	 * Blanks the text and blob of every seeded key but keeps the rows, so later updates still find
	 * them.
	 */
	public void clearAll() {
		checkDatabase();

		ContentValues cv = new ContentValues();

		for (String key : AppConfig.ITEM_TOKEN_KEY_SET) {
			cv.clear();
			database.beginTransaction();
			try {
				cv.put("conf_value", "");
				cv.put("conf_blob_value", (byte[]) null);
				database.update(TABLE_NAME, cv, "conf_key=?",
						new String[] { key });
				database.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				database.endTransaction();
			}
		}
		for (String key : AppConfig.ITEM_KEY_SET) {
			cv.clear();
			database.beginTransaction();
			try {
				cv.put("conf_value", "");
				cv.put("conf_blob_value", (byte[]) null);
				database.update(TABLE_NAME, cv, "conf_key=?",
						new String[] { key });
				database.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				database.endTransaction();
			}
		}
	}

	private void checkDatabase() {
		if (database == null)
			setDatabase();
		else if (!database.isOpen())
			setDatabase();
	}
}
