package com.zenvira.whitenoise.library.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.common.DictionaryObject;
import com.zenvira.whitenoise.common.WhiteNoiseDefs;
import com.zenvira.whitenoise.library.database.model.SceneGroup;
import com.zenvira.whitenoise.library.database.model.SoundInfo;
import com.zenvira.whitenoise.library.database.model.SoundScene;
import com.zenvira.whitenoise.library.database.model.shared.WNStatsData;
import com.zenvira.whitenoise.library.database.model.shared.WNTimerData;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WhiteNoiseDB
{
	public static final String TAG = "WNDatabase";

	private static final String FILENAME = "whitenoise.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing files. onCreate runs only for
	 * a new file.
	 */
	private static final int    VERSION = 4;

	private DatabaseOpenHelper _dbHelper;
	private SQLiteDatabase _db;

	private static WhiteNoiseDB _whiteNoiseDB;

	private WhiteNoiseDB() {

	}

	/**
	 * Only instance creation is synchronized. The instance holds no database until open() is
	 * called.
	 */
	public static synchronized WhiteNoiseDB sharedInstance()
	{
		if (_whiteNoiseDB == null)
		{
			_whiteNoiseDB = new WhiteNoiseDB();
		}

		return _whiteNoiseDB;
	}

	public boolean open(final Context context)
	{
		if (context == null)
		{
			throw new IllegalArgumentException("Must open database from valid context with valid name.");
		}

		try
		{
			// Closing first releases any helper from an earlier open, so open may be called again.
			close();

			_dbHelper = new DatabaseOpenHelper(context, VERSION, FILENAME);
			// getWritableDatabase runs onCreate for a new file, or onUpgrade for a file older than
			// VERSION.
			_db = _dbHelper.getWritableDatabase();
			boolean result = isOpen();
			if (result)
			{
				Log.i(TAG, "Opened database at " + _db.getPath());
			}
			else
			{
				Log.e(TAG, "Failed to open database with name: " + FILENAME);
			}
			return result;
		}
		catch (Exception e)
		{
			Log.e(TAG, "Failed to open database: " + e.getMessage());
			return false;
		}

	}

	public boolean close()
	{
		// Returns false when nothing was opened. Afterwards isOpen() is false.
		if (_dbHelper == null)
		{
			return false;
		}

		try
		{
			_dbHelper.close();
			_dbHelper = null;
			_db = null;
			return true;
		}
		catch (Exception e)
		{
			Log.e(TAG, "Failed to close database: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Returns true if the database is in an open state, false otherwise.
	 */
	public boolean isOpen()
	{
		return (_db != null && _db.isOpen());
	}

	/**
	 * Drops the events table and then recreates the tables.
	 */
	public boolean delStats()
	{
		dropStats();
		return create();
	}

	public boolean delLog()
	{
		dropLog();
		return create();
	}

	/**
	 * Returns the total number of entries in the table after applying the optional where clause. For the
	 * sounds table a flags filter is appended with "AND", so the where clause should only contain "AND"
	 * conditions and not "OR" conditions as they may not result in valid queries.
	 */
	public long getCount(String table, String where)
	{
		if (table == null || table.length() == 0)
		{
			return 0;
		}

		String query = "SELECT COUNT(*) FROM " + table;
		long result = 0;

		if (where == null)
		{
			where = "";
		}

		// append filter to exclude sounds with flag 512
		if ("sounds".equals(table))
		{
			if (where.length() > 0)
			{
				where += " AND ";
			}
			where += "(sounds.flags & 512=0)";
		}

		if (where.length() > 0)
		{
			query += " WHERE (" + where + ")";
		}

		Cursor c = null;

		try
		{
			c = _db.rawQuery(query, null);
			if (c != null && c.moveToFirst())
			{
				result = c.getLong(0);
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "Error running query: " + e.getMessage());
		}

		Utils.tryCloseHandle(c);

		return result;
	}

	/**
	 * Returns the sum total minutes for all sounds or a specific sound identified by uid.
	 * @param id Optional sound uid to get the sum total for.
	 * @return Number of minutes that the sound has played for.
	 */
	public long getTotalMinutes(final String id)
	{
		if (_db == null)
		{
			return 0;
		}

		Cursor c = null;
		long result = 0;

		try
		{
			String query = "SELECT SUM(total) FROM stats";
			String[] args = null;
			// An empty id sums every row. A null id throws inside the try and yields 0.
			if (id.length() > 0)
			{
				// Query minutes for id
				query += " WHERE (id=?)";
				args = new String[]{ id };
			}

			c = _db.rawQuery(query, args);
			if (c.moveToNext())
			{
				result = c.getLong(0);
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "Failed to sum field 'total': " + e.getMessage());
		}

		Utils.tryCloseHandle(c);
		return result;
	}

	/**
	 * Inserts or updates the group in the sounds table.
	 * @param group Group to insert or update.
	 */
	public boolean putGroup(SceneGroup group)
	{
		if (group == null || !group.valid())
		{
			return false;
		}

		// Writes the group as given, without merging it with the stored row as mergeGroup does.
		String where = String.format(Locale.US, "sounds.id=%s", quote(group.uid));
		return putValues(group.values(), "sounds", where) > 0;
	}

	public long putGroups(List<SceneGroup> groups)
	{
		if (groups == null || groups.size() == 0)
		{
			return 0;
		}

		int count = 0;
		for (SceneGroup group : groups)
		{
			if (putGroup(group))
			{
				count++;
			}
		}

		return count;
	}

	public long putLog(int level, String module, String message, int maxRows)
	{
		if (_db == null)
		{
			return 0;
		}

		if (!isOpen())
		{
			Log.e(TAG, "Database is not opened.");
			return 0;
		}

		if (module == null || module.length() == 0 || message == null || message.length() == 0)
		{
			return 0;
		}

		try {
			_db.beginTransaction();

			// A maxRows of 0 or less disables trimming.
			if (maxRows > 0) {
				Cursor c = _db.rawQuery("SELECT COUNT(*) FROM log", null);
				int count = (c != null && c.moveToNext()) ? c.getInt(0) : 0;
				Utils.tryCloseHandle(c);

				// Purge the oldest half of the entries once the limit is reached
				if (count >= maxRows) {
					try {
						// Example: with maxRows 1000, reaching 1000 rows deletes the 500 with the
						// oldest date before the insert, leaving 501.
						int purgeCount = maxRows / 2;
						String purge_query = String.format(Locale.US, "DELETE FROM log WHERE id IN (SELECT id FROM log ORDER BY date ASC LIMIT %d)",
								purgeCount
						);

						// A failed purge is caught here so the new entry is still written.
						_db.execSQL(purge_query);
					} catch (Exception e) {
						Log.e(TAG, "Failed to purge log entries: " + e.getMessage());
					}
				}
			}

			ContentValues values = new ContentValues();
			values.put("level", level);
			values.put("module", module);
			values.put("message", message);

			long rowId = putValues(values, "log");
			if (rowId > 0) {
				// The purge commits only together with a successful insert. If the insert fails,
				// endTransaction rolls the purge back too.
				_db.setTransactionSuccessful();
			}

			_db.endTransaction();

			return rowId;
		} catch (Exception e) {
			return 0;
		}
	}

	public boolean delGroup(final SceneGroup group)
	{
		if (group == null || !group.valid())
		{
			return false;
		}

		String where = "sounds.id=?";
		int result = delByWhere(where, new String[]{ group.uid }, "sounds");
		return (result > 0);
	}

	public boolean putScene(final SoundScene sound)
	{
		if (sound == null || !sound.valid())
		{
			return false;
		}

		String where = "sounds.id=" + quote(sound.uid);
		long result = putValues(sound.values(), "sounds", where);
		return (result > 0);
	}

	public long putScenes(List<SoundScene> scenes)
	{
		if (scenes == null || scenes.size() == 0)
		{
			return 0;
		}

		int count = 0;
		for (SoundScene scene : scenes)
		{
			if (putScene(scene))
			{
				count++;
			}
		}

		return count;
	}

	/**
	 * Returns the sound, mix and alarm scenes with the specified uid.
	 *
	 * @param uid Uid of the scenes to find.
	 * @return List of matching scenes.
	 */
	public List<SoundScene> getScenes(final String uid)
	{
		String where = String.format(Locale.US, "sounds.id=%s AND (sounds.type=0 OR sounds.type=1 OR sounds.type=4) AND (sounds.flags & 512)=0", quote(uid));
		return this.getScenesByWhere(where);
	}

	/**
	 * Returns the newest event matching the key specified. The key must be in 'uid_date' format.
	 *
	 * @param key Key of event to get.
	 *
	 * @return Matching event or null if no matching event exists.
	 */
	public WNStatsData getEventsByKey(final String key)
	{
		if (key == null || key.length() == 0)
		{
			Log.e(TAG, "Failed to query stat by null or 0 length key.");
			return null;
		}

		// The uid must not contain '_'. Anything after a second '_' is ignored.
		String[] parts = key.split("_");
		if (parts.length < 2)
		{
			Log.e(TAG, "Failed to query stat by key: Invalid key format. Key should be in 'uid_date' format.");
			return null;
		}

		String uid = parts[0];
		String date = parts[1];

		String where = String.format(Locale.US, "events.id=%s AND events.date=%s", quote(uid), quote(date));

		// Limit 0 means no limit. Rows come newest first, so the first entry is the newest.
		List<WNStatsData> entries = getEventsByWhere(where, 0);

		return (entries.size() > 0)? entries.get(0) : null;
	}

	/**
	 * Returns a list of ContentValues for the log entries. In order to limit results to a maximum number,
	 * use the limit parameter.
	 *
	 * @param limit Maximum number of items to return. Specify 0 for no limit.
	 * @param order Order clause to sort by.
	 *
	 * @return List of log entries.
	 */
	public List<ContentValues> getLog(int limit, String order)
	{
		return getValuesByWhere("log", "", order, limit);
	}

	public List<WNStatsData> getEventsBetweenDates(Date startDate, Date endDate)
	{
		if (startDate == null || endDate == null)
		{
			Log.e(TAG, "Invalid dates for query.");
			return new ArrayList<>();
		}

		// date is a TEXT column, so BETWEEN compares strings and includes both ends.
		// getSqlDateFromDate must therefore produce text that sorts in date order.
		String date = String.format(Locale.US, "date BETWEEN '%s' and '%s'", DBUtils.getSqlDateFromDate(startDate), DBUtils.getSqlDateFromDate(endDate));
		// Grouped by sound id, total is the sum of minutes in the range. The other event columns
		// of each row come from one of the grouped events, as SQLite allows for bare columns.
		String query = String.format(Locale.US, "SELECT %s, SUM(events.minutes) AS total FROM events INNER JOIN sounds ON sounds.id = events.id WHERE (%s) GROUP BY events.id ORDER BY events.date", eventQueryColumns(), date);

		return getStatsByQuery(query);
	}

	public List<WNStatsData> getEventsByWhere(String where, int limit)
	{
		String query = "SELECT " + eventQueryColumns() + " FROM events INNER JOIN sounds ON sounds.id = events.id";
		if (where != null && where.length() > 0)
		{
			query += " WHERE (" + where + ")";
		}

		// Always order by date
		query += " ORDER BY events.date desc";

		if (limit > 0)
		{
			query += " LIMIT " + limit;
		}

		return getStatsByQuery(query);
	}

	public List<WNStatsData> getTopEventSounds(int limit)
	{
		if (limit < 0)
		{
			limit = 0;
		}

		// Same grouping over every date. A limit of 0 or less returns all sounds.
		String query = "SELECT " + eventQueryColumns() + ", SUM(events.minutes) AS total FROM events INNER JOIN sounds ON sounds.id = events.id GROUP BY events.id ORDER BY total desc";
		if (limit > 0)
		{
			query = String.format(Locale.US, "%s LIMIT %d", query, limit);
		}

		return getStatsByQuery(query);
	}

	public List<WNStatsData> getTopSounds(int limit)
	{
		if (limit < 0)
		{
			limit = 0;
		}

		// The inner join drops stats whose sound row no longer exists.
		String query = "SELECT " + statQueryColumns() + " FROM stats INNER JOIN sounds ON sounds.id = stats.id ORDER BY stats.total desc";
		if (limit > 0)
		{
			query = String.format(Locale.US, "%s LIMIT %d", query, limit);
		}

		return getStatsByQuery(query);
	}

	/**
	 * Sets the upload property to 0 for all stats with the UID's specified in the Map parameter.
	 * @param ids Map of UIDs with upload values. Note that only the keys are used and values are ignored.
	 * @return Number of rows updated, or 0 if an update fails.
	 */
	public long clearUploadStats(Map<String, Long> ids)
	{
		if (_db == null || ids == null)
		{
			return 0;
		}

		int result = 0;

		for (String id : ids.keySet())
		{
			SQLiteStatement statement = null;
			try
			{
				statement = _db.compileStatement("UPDATE stats SET upload = 0 WHERE ( id=? )");
				statement.bindString(1, String.valueOf(id));
				result += statement.executeUpdateDelete();
			}
			catch (Exception e)
			{
				Log.e(TAG, "Failed to update flags: " + e.getMessage());
				// The first failure returns 0, but ids handled earlier in this loop stay cleared.
				return 0;
			}
			finally
			{
				if (statement != null)
				{
					statement.close();
				}
			}
		}

		return result;
	}

	/**
	 * Returns a list of unique SoundInfo objects that are in use by the scene. Unique
	 * is defined as only having one instance of the sound. Another way to say this is
	 * that the result set is a unique list of SoundInfo for the scene.
	 */
	public List<SoundInfo> getUniqueSounds(SoundScene group)
	{
		List<SoundInfo> result = new ArrayList<>();
		List<SoundInfo> soundsInGroup = getSounds(group);

		for (int i = 0; i < soundsInGroup.size(); i++)
		{
			SoundInfo info = soundsInGroup.get(i);
			if (!result.contains(info))
			{
				result.add(info);
			}
		}

		return result;
	}

	/**
	 * Returns a list of SoundInfo objects that are in use by the scene. This method
	 * can return duplicates or missing values if the sound can't be found in the database.
	 *
	 * @param scene Scene to get list of SoundInfo objects for.
	 */
	public List<SoundInfo> getSounds(SoundScene scene)
	{
		List<SoundInfo> result = new ArrayList<>();

		if (scene == null)
		{
			return result;
		}

		// Sound or Alarm
		if (scene.isSound() || scene.isAlarm())
		{
			String where = String.format(Locale.US, "sounds.id=%s AND (sounds.flags & 512)=0", quote(scene.uid));
			List<ContentValues> values = getSelectValues("sounds", soundQueryColumns(), "", where, "", 0);
			ContentValues cv = (values.size() > 0)? values.get(0) : null;

			// A row that fails SoundInfo.valid() is treated as absent and replaced by a
			// placeholder.
			if (cv != null)
			{
				SoundInfo info = SoundInfo.fromValues(cv);
				if (info.valid())
				{
					result.add(info);
					return result;
				}
			}

			// Use a dummy sound
			SoundInfo info = new SoundInfo();
			info.uid = scene.uid;
			info.name = scene.name;
			// Type 9 with filename "missing" marks a placeholder. getMissingSounds selects entries
			// by type 9.
			info.type = WhiteNoiseDefs.ContentType.MISSING;
			info.filename = "missing";
			info.setData("shareName", scene.shareName());
			result.add(info);
		}
		else if (scene.isMix())
		{
			// Query sounds for mix from db
			try
			{
				// Data that is not an NSArray, or an entry that is not an NSDictionary, throws a
				// ClassCastException caught below, keeping whatever was added so far.
				NSArray soundArray = (NSArray)(scene.getData().get("soundArray"));
				if (soundArray != null && soundArray.count() > 0)
				{
					StringBuilder uids = new StringBuilder();
					// multi stays false for a single uid, so the query uses "=" instead of a
					// one-element IN list.
					boolean multi = false;
					for (int i = 0; i < soundArray.count(); i++)
					{
						NSDictionary obj = (NSDictionary) soundArray.objectAtIndex(i);
						String id = DictionaryObject.getStringForKey(obj, "uid");
						if (id == null || id.length() == 0)
						{
							continue;
						}

						if (uids.length() > 0)
						{
							multi = true;
							uids.append(",");
						}

						uids.append(quote(id));
					}

					// Example: uids 'a' and 'b' give "sounds.id IN ('a','b')", while a lone 'a'
					// gives "sounds.id='a'". Each stored sound comes back once, however often the
					// mix lists it.
					String where = (multi)? String.format(Locale.US, "sounds.id IN (%s)", uids) : String.format(Locale.US, "sounds.id=%s", uids);
					where += " AND (sounds.flags & 512)=0";

					List<ContentValues> cvalues = getSelectValues("sounds", soundQueryColumns(), "", where, "", 0);
					List<SoundInfo> objects = new ArrayList<>(cvalues.size());
					for (ContentValues values : cvalues)
					{
						SoundInfo info = SoundInfo.fromValues(values);
						if (info.valid())
						{
							objects.add(info);
						}
					}

					// For Each id, find missing id and add dummy
					for (int i = 0; i < soundArray.count(); i++)
					{
						// This second pass walks soundArray again, so the result keeps the mix
						// order with one entry per slot. Uids the query did not return get
						// placeholders.
						NSDictionary obj = (NSDictionary) soundArray.objectAtIndex(i);
						String id = DictionaryObject.getStringForKey(obj, "uid", "");
						if (id.length() == 0)
						{
							continue;
						}

						SoundInfo info = DBUtils.getSoundFrom(objects, id);
						if (info == null)
						{
							info = new SoundInfo();
							info.type = WhiteNoiseDefs.ContentType.MISSING;
							info.uid = id;
							info.filename = "missing";

							// Set name of this sound
							String name = DictionaryObject.getStringForKey(obj, "name", "");
							if (name.length() == 0)
							{
								// Set to temp name
								name = "Missing Sound";
							}
							info.name = name;

							String sceneName = DictionaryObject.getStringForKey(obj, "shareName", "");
							info.setData("shareName", sceneName);

							result.add(info);
						}
						else
						{
							// Add original sound or a copy of the sound that already exists in the list to support
							// multiple copies of the same sound in a mix.
							result.add((result.contains(info))? new SoundInfo(info) : info);
						}
					}
				}
			}
			catch (Exception e)
			{
				Log.e(TAG, "Failed to parse sounds for scene: " + e.getMessage());
			}
		}

		return result;
	}

	/**
	 * Returns all columns of the entries in the table that match the where clause, sorted by the order
	 * clause and limited to the given number of entries.
	 *
	 * @param limit Maximum number of items to return. Specify 0 for no limit.
	 *
	 * @return List of matching ContentValues.
	 */
	public List<ContentValues> getValuesByWhere(String table, String where, String order, int limit)
	{
		return getSelectValues(table, "*", "", where, order, limit);
	}

	public List<ContentValues> getSelectValues(String table, String columns, String join, String where, String order, int limit)
	{
		List<ContentValues> result = new ArrayList<>();

		if (_db == null || table == null || table.length() == 0)
		{
			return result;
		}

		try
		{
			// columns, table, join, where and order are spliced in as raw SQL, so callers must
			// pass any values inside them through quote().
			String query = String.format(Locale.US, "SELECT %s FROM %s", columns, table);

			// Add join query
			if (join != null && join.length() > 0)
			{
				// A LEFT JOIN keeps main-table rows with no match. Their joined columns are NULL
				// and therefore absent from the ContentValues.
				query += String.format(Locale.US, " LEFT JOIN %s", join);
			}

			if (where != null && where.length() > 0)
			{
				query += String.format(Locale.US, " WHERE ( %s )", where);
			}

			if (order != null && order.length() > 0)
			{
				query += String.format(Locale.US, " ORDER BY %s", order);
			}

			// A limit of 0 or less returns every row.
			if (limit > 0)
			{
				query += String.format(Locale.US, " LIMIT %d", limit);
			}

			Cursor c = _db.rawQuery(query, null);
			while (c.moveToNext())
			{
				ContentValues values = new ContentValues();

				for (int i = 0; i < c.getColumnCount(); i++)
				{
					String columnName = c.getColumnName(i);
					if (columnName == null || columnName.length() == 0)
					{
						continue;
					}

					// Only TEXT, INTEGER and REAL values are copied. NULL and BLOB columns leave
					// no key in the ContentValues.
					int type = c.getType(i);
					if (type == Cursor.FIELD_TYPE_STRING)
					{
						values.put(columnName, Utils.safeString(c.getString(i)));
					}
					else if (type == Cursor.FIELD_TYPE_INTEGER)
					{
						values.put(columnName, c.getLong(i));
					}
					else if (type == Cursor.FIELD_TYPE_FLOAT)
					{
						// REAL values are narrowed to float.
						values.put(columnName, c.getFloat(i));
					}
				}

				result.add(values);
			}

			Utils.tryCloseHandle(c);
		}
		catch (Exception e)
		{
			Log.e(TAG, "Failed to get values: " + e.getMessage());
		}

		return result;
	}

	public SceneGroup getFavoritesGroup()
	{
		// Built fresh on each call and not stored. Its created and updated stamps are the current
		// time.
		SceneGroup fg = new SceneGroup();
		fg.uid = "favorites";
		fg.name = "Favorites";
		fg.created = DBUtils.getNowSqlDateString();
		fg.updated = DBUtils.getNowSqlDateString();

		List<SoundScene> favorites = getFavorites();
		for (int i = 0; i < favorites.size(); i++)
		{
			SoundScene s = favorites.get(i);
			if (s.valid())
			{
				fg.add(s);
			}
		}

		return fg;
	}

	/**
	 * Returns a list of all scene objects that are marked as favorites.
	 */
	public List<SoundScene> getFavorites()
	{
		// Favorites have bit 4 set. Rows with bit 512 are excluded, as in the other scene queries.
		String where = "(sounds.flags & 4)=4";
		       where += " AND (sounds.flags & 512)=0";
		return getScenesByWhere(where);
	}

	public List<SoundScene> getScenes()
	{
		List<SoundScene> result = new ArrayList<>();

		// In SQLite & binds tighter than =, so "flags & 512=0" tests the same as "(flags & 512)=0"
		// used elsewhere.
		String where = "(sounds.flags & 512=0)";
		// There is no type filter here. Every unflagged row that SoundScene.valid() accepts is
		// returned, with stats columns when a stats row exists.
		List<ContentValues> values = getSelectValues("sounds", soundWithStatsQueryColumns(), "stats ON stats.id = sounds.id", where, "", 0);
		for (int i = 0; i < values.size(); i++)
		{
			ContentValues cv = values.get(i);
			SoundScene s = SoundScene.fromValues(cv);
			if (s.valid())
			{
				result.add(s);
			}
		}

		return result;
	}

	public List<SoundScene> getScenesByType(int type)
	{
		String where = String.format(Locale.US, "sounds.type=%d AND (sounds.flags & 512)=0", type);
		return getScenesByWhere(where);
	}

	/**
	 * Returns a list of all {@link SoundScene} objects that match the where clause. No flags filter
	 * is added to the where clause.
	 *
	 * @param where Filter clause to use, or null for all sound scene objects.
	 *
	 * @return List of sound scenes.
	 */
	public List<SoundScene> getScenesByWhere(String where)
	{
		List<SoundScene> result = new ArrayList<>();

		List<ContentValues> values = getSelectValues("sounds", soundWithStatsQueryColumns(), "stats ON stats.id = sounds.id", where, "", 0);
		for (int i = 0; i < values.size(); i++)
		{
			ContentValues cv = values.get(i);
			SoundScene s = SoundScene.fromValues(cv);
			if (s.valid())
			{
				result.add(s);
			}
		}

		return result;
	}

	/**
	 * Returns a list of missing sounds for the specified scene. This is determined by finding the
	 * SoundInfo objects of the scene that have the missing sound type.
	 */
	public List<SoundInfo> getMissingSounds(SoundScene scene)
	{
		List<SoundInfo> sounds = getSounds(scene);
		List<SoundInfo> result = new ArrayList<>();
		for (int i = 0; i < sounds.size(); i++)
		{
			SoundInfo info = sounds.get(i);
			if (info.type == WhiteNoiseDefs.ContentType.MISSING)
			{
				result.add(info);
			}
		}

		return result;
	}

	/**
	 * Returns the SceneGroup objects with the comma separated uids, or all groups if no uid is given.
	 */
	public List<SceneGroup> getGroups(String groupUid)
	{
		String where = "";
		// Groups are the rows of type 2 or 3.
		if (groupUid == null || groupUid.length() == 0)
		{
			where = "(sounds.type=2 OR sounds.type=3)";
		}
		else
		{
			if (groupUid.contains(","))
			{
				// Uids are not trimmed, so "a, b" looks up " b".
				String[] uids = groupUid.split(",");
				StringBuilder uidsWhere = new StringBuilder("");
				for (String uid : uids)
				{
					if (uidsWhere.length() > 0)
					{
						uidsWhere.append(",");
					}
					// Example: "a,b" becomes "sounds.id IN ('a','b') AND (sounds.type=2 OR
					// sounds.type=3)".
					uidsWhere.append(quote(uid));
				}
				where = String.format(Locale.US, "sounds.id IN (%s)", uidsWhere);
			}
			else
			{
				where = String.format(Locale.US, "sounds.id=%s", quote(groupUid));
			}

			where += " AND (sounds.type=2 OR sounds.type=3)";
		}

		return getGroupsByWhere(where);
	}

	/**
	 * Returns all SceneGroup objects with the specified type.
	 */
	public List<SceneGroup> getGroupsByType(int type)
	{
		String where = String.format(Locale.US, "sounds.type=%d", type);
		return getGroupsByWhere(where);
	}

	/**
	 * Returns all SceneGroup objects that match the where criteria.
	 */
	public List<SceneGroup> getGroupsByWhere(String where)
	{
		// Group queries add no bit 512 filter.
		List<ContentValues> values = getSelectValues("sounds", soundQueryColumns(), "", where, "", 0);

		return makeGroups(values);
	}

	/**
	 * Return group by uid or null if not found.
	 */
	public SceneGroup getGroup(String uid)
	{
		List<SceneGroup> groups = getGroups(uid);
		return (groups.size() > 0) ? groups.get(0) : null;
	}

	private List<SceneGroup> makeGroups(List<ContentValues> values)
	{
		List<SceneGroup> result = new ArrayList<>();
		if (values == null || values.size() <= 0)
		{
			return result;
		}

		for (ContentValues cv : values)
		{
			SceneGroup group = SceneGroup.fromValues(cv);
			// The active scene id is kept in the group's data under "active".
			String activeUid = group.getDataString("active", "");
			group.setActiveId(activeUid);

			// Each member scene is loaded with its own query, so a group costs one query per
			// sceneArray entry.
			List<SoundScene> scenes = getScenes(group);
			for (SoundScene s : scenes)
			{
				group.add(s);
			}

			result.add(group);
		}

		return result;
	}

	private List<SoundScene> makeScenes(List<ContentValues> values)
	{
		List<SoundScene> result = new ArrayList<>();
		if (values == null || values.size() == 0)
		{
			return result;
		}

		for (ContentValues cv : values)
		{
			SoundScene scene = SoundScene.fromValues(cv);
			if (scene.valid())
			{
				result.add(scene);
			}
		}

		return result;
	}

	/**
	 * Returns the sound stats for the matching comma separated ids, or an empty list if none is found.
	 */
	public List<WNStatsData> getStatsById(final String _id)
	{
		List<WNStatsData> result = new ArrayList<>();

		if (_id == null || _id.length() == 0)
		{
			return result;
		}

		// Check for multiple ids
		String where = "";
		if (_id.contains(","))
		{
			String[] ids = _id.split(",");
			StringBuilder uidsWhere = new StringBuilder("");
			for (String id : ids)
			{
				if (uidsWhere.length() > 0)
				{
					uidsWhere.append(" OR ");
				}
				// Example: "a,b" gives "stats.id='a' OR stats.id='b'".
				uidsWhere.append(String.format(Locale.US, "stats.id=%s", quote(id)));
			}
			where = uidsWhere.toString();
		}
		else
		{
			where = String.format(Locale.US, "stats.id=%s", quote(_id));
		}

		// The LEFT JOIN keeps stats whose sound row is gone. Unlike getStatsByQuery, rows here are
		// not filtered by valid().
		List<ContentValues> values = getSelectValues("stats", statQueryColumns(), "sounds ON sounds.id = stats.id", where, "", 0);
		for (int i = 0; i < values.size(); i++)
		{
			ContentValues cv = values.get(i);
			WNStatsData stats = WNStatsData.fromContentValues(cv);
			result.add(stats);
		}

		return result;
	}

	public Map<String, Long> getUploadStats()
	{
		Map<String, Long> result = new HashMap<>();

		if (_db == null)
		{
			return result;
		}

		Cursor c = null;

		try
		{
			// Only rows with a positive upload value are returned, keyed by sound id. These keys
			// are what clearUploadStats takes.
			c = _db.rawQuery("SELECT id, upload FROM stats WHERE (upload > 0)", null);
			while (c.moveToNext())
			{
				String key = Utils.safeString(c.getString(0));
				long   val = c.getLong(1);

				// Rows with an empty id are skipped.
				if (key.length() > 0)
				{
					result.put(key, val);
				}
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "Failed to query upload stats: " + e.getMessage());
		}

		Utils.tryCloseHandle(c);

		return result;
	}

	/**
	 * Returns the valid sound stats read from the rows of the query.
	 */
	public List<WNStatsData> getStatsByQuery(final String _query)
	{
		List<WNStatsData> result = new ArrayList<>();
		if (_db == null || _query.length() == 0)
		{
			return result;
		}

		Cursor c = null;

		try
		{
			c = _db.rawQuery(_query, null);
			while (c.moveToNext())
			{
				WNStatsData stats = WNStatsData.fromCursor(c);
				if (stats.valid())
				{
					result.add(stats);
				}
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "Failed to query stats by where: " + e.getMessage());
		}

		Utils.tryCloseHandle(c);

		return result;
	}

	/**
	 * Inserts new values into the database using the primary key as the first unique index and the
	 * where as a secondary unique index if the primary doesn't match.
	 */
	public long putValues(final ContentValues values, final String table)
	{
		return putValues(values, table, "");
	}

	/**
	 * Inserts new values into the database using the primary key as the first unique index and the
	 * where as a secondary unique index if the primary doesn't match.
	 */
	public long putValues(final ContentValues values, final String table, final String where)
	{
		if (_db == null || values == null || table == null || table.length() == 0)
		{
			return 0;
		}

		try
		{
			// With SQLiteDatabase.CONFLICT_IGNORE, a row whose primary key
			// already exists is left untouched and insertWithOnConflict returns -1, so control
			// falls through to the update below. Together they act as an upsert.
			long retId = _db.insertWithOnConflict(table,
					null,
					values,
					SQLiteDatabase.CONFLICT_IGNORE);

			if (retId >= 0)
			{
				// return new row id now
				return retId;
			}

			// Updates the rows matched by where, using no conflict algorithm (CONFLICT_NONE). The result is a
			// row id after an insert but a row count after an update, so callers may only test it
			// for being greater than zero.
			int retVal = _db.updateWithOnConflict(table,
					values,
					where,
					null,
					SQLiteDatabase.CONFLICT_NONE);

			if (retVal > 0)
			{
				return retVal;
			}

			Log.e(TAG, "Failed to insert or update values: " + values.toString());
			return 0;
		}
		catch (Exception e)
		{
			Log.e(TAG, "Failed to insert or update values: " + e.getMessage());
			return 0;
		}
	}

	/**
	 * Deletes all items from the table specified by the where clause and returns the number
	 * rows that were deleted or 0 if an error occurred.
	 */
	public int delByWhere(String where, String[] whereArgs, String table)
	{
		if (_db == null || table == null || table.length() == 0)
		{
			return 0;
		}

		try
		{
			// whereArgs fill the "?" placeholders in where. A null where deletes every row in the
			// table.
			int result = _db.delete(table, where, whereArgs);
			if (result < 0)
			{
				Log.e(TAG, "Failed to delete event by where: " + where);
				return 0;
			}

			return result;
		}
		catch (Exception e)
		{
			Log.e(TAG, "Failed to delete events by where: " + e.getMessage());
			return 0;
		}
	}

	/**
	 * Ensures that all tables are created in the database. If not, then the tables
	 * will be created.
	 */
	private boolean create()
	{
		return create(_db);
	}

	private boolean create(SQLiteDatabase db)
	{
		if (db == null)
		{
			return false;
		}

		boolean result = false;

		// Every step runs even after an earlier one fails. The result is true when at least one
		// table statement succeeded, not when all did.
		result |= createLogTable(db);
		result |= createSoundsTable(db);
		result |= createStatsTable(db);
		result |= createEventsTable(db);
		result |= createTimersTable(db);

		return result;
	}

	private static String quote(String value)
	{
		// sqlEscapeString wraps the value in single quotes and doubles inner quotes, e.g. it's
		// becomes 'it''s'. Through String.valueOf, null becomes the text 'null'.
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	private String logQueryColumns()
	{
		return "id, level, module, message";
	}

	private String soundQueryColumns()
	{
		return "sounds.id, sounds.type, sounds.name, sounds.description, sounds.filename, sounds.slug, sounds.color, sounds.flags, sounds.created, sounds.updated, sounds.data";
	}

	private String soundWithStatsQueryColumns()
	{
		// stats.total is exposed as minutes. Through the LEFT JOIN, plays and minutes are absent
		// for sounds without stats.
		return soundQueryColumns() + ", stats.plays AS plays, stats.total AS minutes";
	}

	private String statQueryColumns()
	{
		return "stats.id, stats.updated, stats.plays, stats.total, stats.upload, sounds.name AS sound_name, sounds.type AS sound_type, sounds.color AS sound_color";
	}

	private String timerQueryColumns()
	{
		return "timers.id, timers.name, timers.tag, timers.countdown, timers.hour, timers.minute, timers.preAlert, timers.postAlert, timers.repeat, timers.flags, timers.created, timers.updated, timers.data";
	}

	private String eventQueryColumns()
	{
		return "events.id, events.date, events.minutes, events.flags, sounds.name AS sound_name, sounds.type AS sound_type, sounds.color AS sound_color";
	}

	private boolean createLogTable(SQLiteDatabase db)
	{
		if (db == null)
		{
			return false;
		}

		try
		{
			String query = "CREATE TABLE IF NOT EXISTS log ( ";

			// id INTEGER PRIMARY KEY aliases the rowid, so putLog's insert without an id never
			// conflicts and returns the new row id.
			query += "id INTEGER PRIMARY KEY, ";
			// putLog's purge orders by this default timestamp.
			query += "date DATETIME DEFAULT CURRENT_TIMESTAMP, ";
			query += "level INTEGER NOT NULL DEFAULT 2, ";
			query += "module TEXT NOT NULL DEFAULT '', ";
			query += "message TEXT NOT NULL DEFAULT ''";

			query += " )";

			db.execSQL(query);

			return true;
		}
		catch (Exception e)
		{
			Log.e(TAG, "Failed to create log table: " + e.getMessage());
			return false;
		}
	}

	private boolean createSoundsTable(SQLiteDatabase db)
	{
		if (db == null)
		{
			return false;
		}

		try
		{
			String query = "CREATE TABLE IF NOT EXISTS sounds ( ";

			// Scenes and groups share this table, told apart by type. An existing id sends
			// putValues down its update path.
			query += "id TEXT NOT NULL PRIMARY KEY, ";
			query += "type NUMBER DEFAULT 0, ";
			query += "name TEXT NOT NULL DEFAULT '', ";
			query += "description TEXT NOT NULL DEFAULT '', ";
			query += "filename TEXT NOT NULL DEFAULT '', ";
			query += "slug TEXT NOT NULL DEFAULT '', ";
			query += "color NUMBER DEFAULT 0, ";
			query += "flags NUMBER DEFAULT 0, ";
			query += "created DATETIME DEFAULT CURRENT_TIMESTAMP, ";
			query += "updated DATETIME DEFAULT CURRENT_TIMESTAMP, ";
			query += "data BLOB NOT NULL DEFAULT ''";

			query += ")";

			db.execSQL(query);

			return true;
		}
		catch (Exception e)
		{
			Log.e(TAG, "Failed to create sounds table: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Adds any missing columns to the sounds table.
	 */
	private boolean upgradeSoundsTable(SQLiteDatabase db)
	{
		// Any column added to createSoundsTable must also be added below, or databases created
		// under an earlier VERSION will lack it. An exception partway through keeps the columns
		// added before it.
		if (db == null)
		{
			return false;
		}

		Cursor c = null;

		try
		{
			ArrayList<String> addedColumns = new ArrayList<>(7);
			c = db.rawQuery("PRAGMA table_info(sounds)", null);
			while (c != null && c.moveToNext())
			{
				String val = c.getString(1);
				if (val != null && val.length() > 0)
				{
					addedColumns.add(val);
				}
			}

			String query;

			// name column
			if (!addedColumns.contains("name"))
			{
				Log.i(TAG, "Upgrade DB sounds table with title.");
				// SQLite requires a non-null default for a NOT NULL column added by ALTER TABLE,
				// so every NOT NULL column added here carries DEFAULT ''.
				query = "ALTER TABLE sounds ADD COLUMN name TEXT NOT NULL DEFAULT ''";
				db.execSQL(query);
			}

			// description column
			if (!addedColumns.contains("description"))
			{
				Log.i(TAG, "Upgrade DB sounds table with description.");
				query = "ALTER TABLE sounds ADD COLUMN description TEXT NOT NULL DEFAULT ''";
				db.execSQL(query);
			}

			// filename column
			if (!addedColumns.contains("filename"))
			{
				Log.i(TAG, "Upgrade DB sounds table with filename.");
				query = "ALTER TABLE sounds ADD COLUMN filename TEXT NOT NULL DEFAULT ''";
				db.execSQL(query);
			}

			// slug column
			if (!addedColumns.contains("slug"))
			{
				Log.i(TAG, "Upgrade DB sounds table with slug.");
				query = "ALTER TABLE sounds ADD COLUMN slug TEXT NOT NULL DEFAULT ''";
				db.execSQL(query);
			}

			// flags column
			if (!addedColumns.contains("flags"))
			{
				Log.i(TAG, "Upgrade DB sounds table with flags.");
				query = "ALTER TABLE sounds ADD COLUMN flags NUMBER DEFAULT 0";
				db.execSQL(query);
			}

			// created column
			if (!addedColumns.contains("created"))
			{
				Log.i(TAG, "Upgrade DB sounds table with created.");
				// SQLite refuses ADD COLUMN with a CURRENT_TIMESTAMP default. That is why created
				// and updated get an empty-string default here, unlike in createSoundsTable.
				query = "ALTER TABLE sounds ADD COLUMN created DATETIME DEFAULT ''";
				db.execSQL(query);
			}

			// updated column
			if (!addedColumns.contains("updated"))
			{
				Log.i(TAG, "Upgrade DB sounds table with updated.");
				query = "ALTER TABLE sounds ADD COLUMN updated DATETIME DEFAULT ''";
				db.execSQL(query);
			}

			// data column
			if (!addedColumns.contains("data"))
			{
				Log.i(TAG, "Upgrade DB sounds table with data.");
				query = "ALTER TABLE sounds ADD COLUMN data BLOB NOT NULL DEFAULT ''";
				db.execSQL(query);
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "Failed to create sounds table: " + e.getMessage());
			Utils.tryCloseHandle(c);
			return false;
		}

		Utils.tryCloseHandle(c);

		return true;
	}

	private boolean createStatsTable(SQLiteDatabase db)
	{
		if (db == null)
		{
			return false;
		}

		try
		{
			String query = "CREATE TABLE IF NOT EXISTS stats ( ";

			query += "id TEXT NOT NULL, ";
			query += "updated TEXT, ";
			query += "plays NUMBER, ";
			query += "total NUMBER, ";
			query += "upload NUMBER, ";
			// One stats row per sound id.
			query += "PRIMARY KEY (id)";

			query += " )";

			db.execSQL(query);

			return true;
		}
		catch (Exception e)
		{
			Log.e(TAG, "Failed to stats table: " + e.getMessage());
			return false;
		}
	}

	private boolean createTimersTable(SQLiteDatabase db)
	{
		if (db == null)
		{
			return false;
		}

		try
		{
			String query = "CREATE TABLE IF NOT EXISTS timers ( ";

			query += "id TEXT NOT NULL PRIMARY KEY, ";
			query += "name TEXT NOT NULL DEFAULT '', ";
			query += "tag NUMBER DEFAULT 0, ";
			query += "countdown NUMBER DEFAULT 0, ";
			query += "hour NUMBER DEFAULT 0, ";
			query += "minute NUMBER DEFAULT 0, ";
			query += "preAlert NUMBER DEFAULT 0, ";
			query += "postAlert NUMBER DEFAULT 0, ";
			query += "repeat NUMBER DEFAULT 0, ";
			query += "flags NUMBER DEFAULT 0, ";
			query += "created DATETIME DEFAULT CURRENT_TIMESTAMP, ";
			query += "updated DATETIME DEFAULT CURRENT_TIMESTAMP, ";
			query += "data BLOB NOT NULL DEFAULT ''";

			query += ")";

			db.execSQL(query);

			return true;
		}
		catch (Exception e)
		{
			Log.e(TAG, "Failed to create timers table: " + e.getMessage());
			return false;
		}
	}

	private boolean createEventsTable(SQLiteDatabase db)
	{
		if (db == null)
		{
			return false;
		}

		try
		{
			String query = "CREATE TABLE IF NOT EXISTS events ( ";

			query += "id TEXT NOT NULL, ";
			query += "date TEXT NOT NULL, ";
			query += "minutes NUMBER, ";
			query += "flags NUMBER, ";
			// One event row per sound id and date. putStat addresses events by both.
			query += "PRIMARY KEY (id, date)";

			query += " )";

			db.execSQL(query);

			return true;
		}
		catch (Exception e)
		{
			Log.e(TAG, "Failed to create events table: " + e.getMessage());
			return false;
		}
	}

	private boolean dropStats()
	{
		if (_db == null)
		{
			return false;
		}

		try
		{
			String query = "DROP TABLE IF EXISTS events";

			_db.execSQL(query);
			return true;
		}
		catch (Exception e)
		{
			Log.e(TAG, "Failed to drop table: " + e.getMessage());
			return false;
		}
	}

	private boolean dropLog()
	{
		if (_db == null)
		{
			return false;
		}

		try
		{
			String query = "DROP TABLE IF EXISTS log";

			_db.execSQL(query);
			return true;
		}
		catch (Exception e)
		{
			Log.e(TAG, "Failed to drop table: " + e.getMessage());
			return false;
		}
	}

	private boolean upgradeTables(SQLiteDatabase db)
	{
		// Do upgrades

		boolean result = false;

		result |= upgradeSoundsTable(db);

		return result;
	}

	static boolean createAllTables(WhiteNoiseDB instance, SQLiteDatabase db)
	{
		return instance.create(db);
	}

	static boolean upgradeAllTables(WhiteNoiseDB instance, SQLiteDatabase db)
	{
		return instance.upgradeTables(db);
	}

	private List<SoundScene> getScenes(SceneGroup group)
	{
		List<SoundScene> result = new ArrayList<>();

		if (group == null)
		{
			return result;
		}

		try
		{
			// sceneArray gives the member uids in order. Entries with no uid, or whose row is
			// missing, flagged 512 or invalid, are dropped, so the result can be shorter than
			// sceneArray. Unlike getScenes(String), no type filter applies.
			NSArray sceneArray = (NSArray)(group.getData().get("sceneArray"));
			if (sceneArray != null)
			{
				for (int i = 0; i < sceneArray.count(); i++)
				{
					NSDictionary obj = (NSDictionary)sceneArray.objectAtIndex(i);
					String id = DictionaryObject.getStringForKey(obj, "uid", "");
					if (id.length() == 0)
					{
						continue;
					}

					String where = String.format(Locale.US, "sounds.id=%s AND (sounds.flags & 512)=0", quote(id));
					List<ContentValues> sounds = getSelectValues("sounds", soundWithStatsQueryColumns(), "stats ON stats.id = sounds.id", where, "", 0);
					List<SoundScene> objects = makeScenes(sounds);
					SoundScene s = (objects.size() > 0) ? objects.get(0) : null;
					if (s != null && s.valid())
					{
						if (group.isPlaylist())
						{
							// Only playlist groups read a per-scene playDuration. 10 * 60 = 600 is
							// used when the entry has none.
							s.playDuration = DictionaryObject.getIntForKey(obj, "playDuration", 10 * 60);
						}

						result.add(s);
					}
				}
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "Failed to parse scenes for group: " + e.getMessage());
		}

		return result;
	}


	/**
	 * Not static, so the callbacks can reach this instance's table helpers through
	 * WhiteNoiseDB.this.
	 */
	private class DatabaseOpenHelper extends SQLiteOpenHelper
	{
		DatabaseOpenHelper(Context context, int version, String name)
		{
			super(context, name, null, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			if (createAllTables(WhiteNoiseDB.this, db))
			{
				Log.i(TAG, "Database created at " + db.getPath());
			}
			else
			{
				Log.e(TAG, "Failed to create database at " + db.getPath());
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// Delete the old stats table when upgrading from version 2 or earlier
			if (oldVersion <= 2 && newVersion >= 3)
			{
				try
				{
					String query = "DROP TABLE IF EXISTS whitenoise_stats";

					db.execSQL(query);
					Log.i(TAG, "Deleted whitenoise_stats for database upgrade from version: " + oldVersion + " to: " + newVersion);
				}
				catch (Exception e)
				{
					Log.e(TAG, "Failed to delete table for for database upgrade from version: " + oldVersion + " to: " + newVersion + " error: " + e.getMessage());
				}
			}

			// Create any new tables.
			if (createAllTables(WhiteNoiseDB.this, db))
			{
				Log.i(TAG, "Created new tables for database upgrade from version: " + oldVersion + " to: " + newVersion);
			}
			else
			{
				Log.e(TAG, "Failed to create new tables for database upgrade from version: " + oldVersion + " to: " + newVersion);
			}

			// This runs after createAllTables. That call adds tables new in this VERSION, while
			// this one adds columns to a sounds table that CREATE TABLE IF NOT EXISTS skipped
			// because it already existed.
			if (upgradeAllTables(WhiteNoiseDB.this, db))
			{
				Log.i(TAG, "Database tables upgraded from version " + oldVersion + " to version " + newVersion + " at "  + db.getPath());
			}
			else
			{
				Log.e(TAG, "Failed to upgrade database tables  from version " + oldVersion + " to version " + newVersion + " at "  + db.getPath());
			}
		}

		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// Overriding replaces SQLiteOpenHelper's default, which throws. An older VERSION opens
			// a newer file with its schema unchanged, and the helper records the lower version, so
			// a later open at a higher VERSION runs onUpgrade again.
			Log.w(TAG, "Downgrading database is not supported. (from version " + oldVersion + " to version " + newVersion + ")");
		}
	}

	/**
	 * Returns the first event object from the database. Or null if no events exist.
	 */
	public WNStatsData getOldestEvent()
	{
		// The extra join with stats means events without a stats row are never returned.
		String query = "SELECT " + eventQueryColumns() + " FROM events INNER JOIN sounds ON sounds.id = events.id INNER JOIN stats ON stats.id = events.id ORDER BY events.date LIMIT 1";
		List<WNStatsData> results = getStatsByQuery(query);
		return (results.size() > 0)? results.get(0) : null;
	}

	/**
	 * Returns the newest entry matching the optional where clause, or null if none exist.
	 */
	public WNStatsData getNewestEvent(String where)
	{
		String query = "SELECT " + eventQueryColumns() + " FROM events INNER JOIN sounds ON sounds.id = events.id INNER JOIN stats ON stats.id = events.id";
		if (where != null && where.length() > 0)
		{
			query += " WHERE (" + where + ")";
		}
		// Among the joined tables only events has a date column, so the unqualified name resolves
		// to events.date.
		query += " ORDER BY date desc LIMIT 1";
		List<WNStatsData> results = getStatsByQuery(query);
		return (results.size() > 0)? results.get(0) : null;
	}

	/**
	 * Returns how many scenes of the groups, other than favorites, are or contain the uid.
	 *
	 * @param uuid Uid to search for.
	 *
	 * @return Number of matching scenes or 0 if not found.
	 */
	public long countUsage(String uuid)
	{
		// getGroups("") loads every group of type 2 or 3 together with its scenes.
		List<SceneGroup> groups = getGroups("");
		long result = 0;

		for (int i = 0; i < groups.size(); i++)
		{
			SceneGroup g = groups.get(i);
			if (g.isFavorites())
			{
				continue;
			}

			for (int j = 0; j < g.size(); j++)
			{
				SoundScene s = g.get(j);
				// A scene counts once whether it is the uid itself or contains it. The same scene
				// in two groups counts twice.
				if (s.uid.equals(uuid) || s.contains(uuid))
				{
					result++;
				}
			}
		}

		return result;
	}

	public void remapStats(Map<String, String> keys)
	{
		if (keys == null || keys.size() == 0)
		{
			return;
		}

		for (String oldUid : keys.keySet())
		{
			String newUid = keys.get(oldUid);
			if (newUid == null || newUid.length() == 0)
			{
				// Requires a valid alt id
				continue;
			}

			// Both updates for one uid share this transaction. It commits when either the stats or
			// the events update changed rows, and rolls back otherwise.
			_db.beginTransaction();
			String WHERE = "stats.id=?";
			String[] whereArgs = new String[]{ oldUid };
			ContentValues values = new ContentValues();
			values.put("id", newUid);
			int rows = 0;
			boolean marked = false;

			try
			{
				// id is the primary key of stats, so if newUid already has a stats row this update
				// throws. The error is logged and the events update still runs.
				rows = _db.update("stats", values, WHERE, whereArgs);
				if (rows > 0)
				{
					_db.setTransactionSuccessful();
					marked = true;
					Log.d(TAG, String.format(Locale.US, "Updated %d rows in stats table from: %s to: %s", rows, oldUid, newUid));
				}
			}
			catch (Exception e)
			{
				Log.e(TAG, "Failed to remap stats uid: " + e.getMessage());
			}

			WHERE = "events.id=?";

			try
			{
				// events is keyed by (id, date), so this update throws if oldUid has an event on a
				// date for which newUid already has one.
				rows = _db.update("events", values, WHERE, whereArgs);
				if (rows > 0)
				{
					if (!marked)
					{
						_db.setTransactionSuccessful();
					}
					Log.d(TAG, String.format(Locale.US, "Updated %d rows in events table from: %s to: %s", rows, oldUid, newUid));
				}
			}
			catch (Exception e)
			{
				Log.e(TAG, "Failed to remap events uid: " + e.getMessage());
			}

			_db.endTransaction();
		}
	}

	/**
	 * Deletes a timer from the database by uid. Returns false if the delete fails or
	 * the item is not found.
	 * @return True if all items were deleted, or false.
	 */
	public boolean delTimer(WNTimerData timer)
	{
		if (timer == null)
		{
			return false;
		}

		return delTimerById(timer.uid);
	}

	/**
	 * Deletes a timer from the database by uid. Returns false if the delete fails or
	 * the item is not found.
	 * @return True if all items were deleted, or false.
	 */
	public boolean delTimerById(String uuid)
	{
		if (uuid == null || uuid.length() == 0)
		{
			return false;
		}

		String where = "timers.id=?";
		int result = delByWhere(where, new String[]{ uuid }, "timers");
		if (result <= 0)
		{
			Log.e(TAG, "Failed to delete timer with uid: " + uuid);
		}

		return (result > 0);
	}

	/**
	 * Returns all timer objects or optionally the timers with the specified uid.
	 * @return List of objects with the uid, or all if uid is null or length 0.
	 */
	public List<WNTimerData> getTimers(String uid)
	{
		if (uid == null || uid.length() == 0)
		{
			return getTimersByWhere("");
		}

		String where = String.format(Locale.US, "timers.id=%s", quote(uid));

		return getTimersByWhere(where);
	}

	/**
	 * Returns all timer objects or optionally all timers matching a where criteria.
	 * @return List of objects matching the where, or all if where is null or length 0.
	 */
	public List<WNTimerData> getTimersByWhere(String where)
	{
		List<WNTimerData> result = new ArrayList<>();

		List<ContentValues> values = getSelectValues("timers", timerQueryColumns(), "", where, "", 0);
		for (int i = 0; i < values.size(); i++)
		{
			ContentValues cv = values.get(i);
			// Timers that fail valid() are dropped.
			WNTimerData timer = new WNTimerData(cv);
			if (timer.valid())
			{
				result.add(timer);
			}
		}

		return result;
	}

	public long putStats(List<WNStatsData> stats)
	{
		if (stats == null)
		{
			return 0;
		}

		long result = 0;
		for (int i = 0; i < stats.size(); i++)
		{
			if (putStat(stats.get(i)))
			{
				result++;
			}
		}

		return result;
	}

	public boolean putStat(WNStatsData stat)
	{
		if (stat == null)
		{
			return false;
		}

		// The stored stat is loaded first so that merge combines stored and incoming values.
		List<WNStatsData> items = getStatsById(stat.id);
		WNStatsData obj = (items.size() > 0) ? items.get(0) : null;

		// If not found create a new object
		if (obj == null)
		{
			obj = new WNStatsData();
			obj.id = stat.id;
		}

		if (obj.merge(stat) && obj.changed())
		{
			String where = String.format(Locale.US, "id=%s", quote(obj.id));

			// The stats row and the event row are written separately, each through putValues'
			// insert-then-update path. The stats row is keyed by id, the event row by id and date.
			if (obj.changedStat() && obj.validStat())
			{
				// Insert updated stat
				putValues(obj.statValues(), "stats", where);
			}

			if (obj.changedEvent() && obj.validEvent())
			{
				where += String.format(Locale.US, " AND date=%s", quote(obj.date));

				// Insert updated event
				putValues(obj.eventValues(), "events", where);
			}

			// Was merged and updated
			return true;
		}

		return false;
	}

	public boolean mergeScene(SoundScene scene)
	{
		if (scene == null || !scene.valid())
		{
			return false;
		}

		List<SoundScene> scenes = new ArrayList<>(1);
		scenes.add(scene);

		long result = mergeScenes(scenes);
		// True only when the single scene was written.
		return (result == scenes.size());
	}

	public long mergeScenes(List<SoundScene> scenes)
	{
		if (scenes == null || scenes.size() == 0)
		{
			return 0;
		}

		long total = 0;

		for (int i = 0; i < scenes.size(); i++)
		{
			SoundScene ns = scenes.get(i);
			// getScene sees only types 0, 1 and 4 without bit 512. For any other row under this
			// uid, a new scene is merged and the write reaches that row through the update path.
			SoundScene os = getScene(ns.uid);

			// Create new scene item
			if (os == null)
			{
				os = new SoundScene();
				os.uid = ns.uid;
				// created is stamped only for new items. updated is stamped only when merge
				// reports a change.
				os.created = DBUtils.getNowSqlDateString();
			}

			// Ensure item is changed and not the same before merging and inserting.
			if (os.merge(ns))
			{
				os.updated = DBUtils.getNowSqlDateString();

				String where = String.format(Locale.US, "sounds.id=%s", quote(ns.uid));
				long result = putValues(os.values(), "sounds", where);
				if (result > 0)
				{
					total++;
				}
			}
		}

		return total;
	}

	public SoundScene getScene(String uid)
	{
		List<SoundScene> scenes = getScenes(uid);
		return (scenes.size() > 0) ? scenes.get(0) : null;
	}

	public boolean mergeGroup(SceneGroup group)
	{
		if (group == null || !group.valid())
		{
			return false;
		}

		List<SceneGroup> groups = new ArrayList<>(1);
		groups.add(group);

		long result = mergeGroups(groups);
		return (result == groups.size());
	}

	public long mergeGroups(List<SceneGroup> groups)
	{
		if (groups == null || groups.size() == 0)
		{
			return 0;
		}

		long total = 0;

		for (int i = 0; i < groups.size(); i++)
		{
			SceneGroup ns = groups.get(i);
			SceneGroup os = getGroup(ns.uid);

			// Create new group item
			if (os == null)
			{
				os = new SceneGroup();
				os.uid = ns.uid;
				os.created = DBUtils.getNowSqlDateString();
			}

			// Ensure item is changed and not the same before merging and inserting.
			if (os.merge(ns))
			{
				os.updated = DBUtils.getNowSqlDateString();

				String where = String.format(Locale.US, "sounds.id=%s", quote(ns.uid));
				long result = putValues(os.values(), "sounds", where);
				if (result > 0)
				{
					total++;
				}
			}
		}

		return total;
	}

	public boolean delScene(SoundScene scene)
	{
		String where = "sounds.id=?";
		int result = delByWhere(where, new String[]{ scene.uid }, "sounds");
		return (result > 0);
	}

	public long mergeTimers(List<WNTimerData> timers)
	{
		if (timers == null)
		{
			return 0;
		}

		long result = 0;
		for (int i = 0; i < timers.size(); i++)
		{
			if (mergeTimer(timers.get(i)))
			{
				result++;
			}
		}

		return result;
	}

	public boolean mergeTimer(WNTimerData timer)
	{
		if (timer == null || !timer.valid())
		{
			return false;
		}

		List<WNTimerData> timers = getTimers(timer.uid);
		WNTimerData t = (timers.size() > 0) ? timers.get(0) : null;

		if (t == null)
		{
			t = new WNTimerData();
			t.uid = timer.uid;
			t.created = DBUtils.getNowSqlDateString();
		}

		if (t.merge(timer))
		{
			t.updated = DBUtils.getNowSqlDateString();
			String where = String.format(Locale.US, "timers.id=%s", quote(timer.uid));
			long result = putValues(t.values(), "timers", where);
			return (result > 0);
		}

		return false;
	}

	public long putTimer(WNTimerData timer)
	{
		if (timer == null || !timer.valid())
		{
			return 0;
		}

		String where = String.format(Locale.US, "timers.id=%s", quote(timer.uid));
		// Writes the timer as given, without merging. The result is a row id after an insert or a
		// row count after an update.
		long result = putValues(timer.values(), "timers", where);
		return result;
	}
}
