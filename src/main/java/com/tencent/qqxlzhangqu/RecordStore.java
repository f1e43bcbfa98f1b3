/*
 * Keeps named stores of byte records in one SQLite file, rms.db, under the app's files directory.
 * Each store is a table of an integer id and a binary value, and its name is added to the rms
 * table when the store is created. initRootPath must run first, once GLLib.context is set, because
 * rootPath starts null and every open or delete builds its path from it. A store is used through
 * open, then the record methods, then close; after close, each record method throws
 * ScriptException.
 */
package com.tencent.qqxlzhangqu;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.Arrays;

public class RecordStore
{
	private static String rootPath = null;
	private SQLiteDatabase database;
	private String name;

	/**
	 * A null or empty name throws StateException. The name goes into the SQL text as a table name,
	 * so it must be a valid SQLite identifier. Whether a table exists is found by running a SELECT
	 * and catching its failure.
	 */
	private RecordStore(String name, boolean createIfNotExist) throws StateException, ResourceException
	{
		this.name = null;
		this.database = null;
		if ((name == null) || (name.length() <= 0))
			throw new StateException();
		ensureRootDir();
		this.database = SQLiteDatabase.openOrCreateDatabase(rootPath + "/rms.db", null);
		this.name = name;
		try
		{
			this.database.rawQuery("SELECT * FROM rms", null).close();
		}
		catch(Exception e)
		{
			this.database.execSQL("CREATE TABLE rms (name TEXT)");
		}
		try
		{
			this.database.rawQuery("SELECT * FROM " + this.name, null).close();
		}
		catch (Exception e)
		{
			// Without createIfNotExist, a missing store closes the database and throws
			// ResourceException.
			if (!createIfNotExist) {
				this.database.close();
				throw new ResourceException();
			}
			this.database.execSQL("CREATE TABLE " + this.name + " (" + "id INTEGER PRIMARY KEY," + "value COLLATE BINARY)");
			this.database.execSQL("INSERT INTO rms(name) VALUES(?)", new Object[] { this.name });
		}
	}

	public static RecordStore open(String name, boolean createIfNotExist)
			throws StateException, ResourceException {
		return new RecordStore(name, createIfNotExist);
	}

	public static void initRootPath()
	{
		rootPath = GLLib.context.getFilesDir().getPath();
	}

	public static void deleteStore(String name) throws ResourceException {
		ensureRootDir();
		SQLiteDatabase db = null;
		try {
			db = SQLiteDatabase.openOrCreateDatabase(rootPath + "/rms.db", null);
			// Any failure, including a store that does not exist, becomes ResourceException; the
			// database is closed either way.
			db.execSQL("DROP TABLE " + name);
			db.execSQL("DELETE FROM rms WHERE name=?", new Object[] { name });
		}
		catch (Exception e)
		{
			throw new ResourceException();
		}
		finally
		{
			if (db != null)
				db.close();
		}
	}

	private static void ensureRootDir() {
		File dir = new File(rootPath);
		// mkdir makes only the last directory level.
		if (!dir.exists())
			dir.mkdir();
	}

	public int addRecord(byte[] data, int offset, int length)
			throws StateException, ScriptException {
		int recordId = -1;
		if (this.database == null)
			throw new ScriptException();
		// An offset below 0 or a length of 0 or less returns -1 without writing. Example: offset 2
		// and length 3 of a 10-byte array store bytes 2 to 4 as a new array.
		if ((offset < 0) || (length <= 0))
			return recordId;
		if ((offset != 0) || (length != data.length)) {
			byte[] copy = new byte[length];
			for (int j = 0; j < length; j++)
				copy[j] = data[(offset + j)];
			data = copy;
		}
		ContentValues values = new ContentValues();
		values.put("value", data);
		try {
			this.database.insert(this.name, null, values);
			// The new id is taken from the last row of an unordered SELECT of the whole table.
			Cursor cursor = this.database.rawQuery("SELECT * FROM " + this.name, null);
			cursor.moveToLast();
			recordId = cursor.getInt(cursor.getColumnIndex("id"));
			cursor.close();
		} catch (Exception e) {
			throw new StateException();
		}
		return recordId;
	}

	public void setRecord(int recordId, byte[] data, int offset, int length)
			throws ScriptException {
		if (this.database == null)
			throw new ScriptException();
		// Bad arguments return silently, and an id with no row changes nothing.
		if ((data == null) || (offset < 0) || (length <= 0))
			return;
		ContentValues values = new ContentValues();
		values.put("value", Arrays.copyOfRange(data, offset, offset + length));
		this.database.update(this.name, values, "id=" + recordId, null);
	}

	public byte[] getRecord(int recordId)
			throws DataException, StateException, ScriptException {
		if (this.database == null)
			throw new ScriptException();
		// Ids below 1 throw DataException; an id with no row returns null.
		if (recordId <= 0)
			throw new DataException();
		byte[] data = null;
		try {
			Cursor cursor;
			cursor = this.database.rawQuery("SELECT * FROM " + this.name + " " + "WHERE " + "id" + "=" + recordId, null);

			if (cursor.moveToFirst())
				data = cursor.getBlob(cursor.getColumnIndex("value"));
			cursor.close();
		} catch (Exception e) {
			throw new StateException();
		}
		return data;
	}

	public void close() throws StateException {
		try {
			if (this.database != null) {
				this.database.close();
				this.database = null;
			}
		} catch (Exception e) {
			throw new StateException();
		}
	}

	public int getNumRecords() throws StateException, ScriptException {
		if (this.database == null)
			throw new ScriptException();
		int count = 0;
		try {
			// Counts by loading every row into a cursor.
			Cursor cursor = this.database.rawQuery("SELECT * FROM " + this.name, null);
			count = cursor.getCount();
			cursor.close();
		} catch (Exception e) {
			throw new StateException();
		}
		return count;
	}
}
