/*
 * Generic base for single-table access: a subclass supplies the table name, key column and the
 * mapping between T, ContentValues and Cursor rows, and the inherited methods build every query
 * from those hooks. The writable database is fetched once in the constructor and shared by all
 * calls. Single-element delete and update find the row through the key read back from the filled
 * ContentValues, and list methods group their writes in one transaction.
 */
package de.rendavia.mticket.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.rendavia.mticket.common.LogCat;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract Class for Database Operations on Table with ZERO to ONE Primary Key
 * 
 * @param <T> type of the stored elements
 */
public abstract class SQLitePeer<T>
{

	private static final String TAG = "SQLitePeer";
	protected SQLiteDatabase mDatabase;
	protected DatabaseProvider mDatabaseProvider;

	/**
	 * Constructor needs a DatabaseProvider
	 * 
	 * @param databaseProvider
	 */
	public SQLitePeer( DatabaseProvider databaseProvider )
	{
		mDatabaseProvider = databaseProvider;
		mDatabase = mDatabaseProvider.getWritableDatabase();
	}

	/**
	 * Delete a T by its primary key.
	 * 
	 * @param object
	 * @return number of rows affected
	 */
	public int delete( T object )
	{
		ContentValues contentValues = putIntoContentValues( new ContentValues(), object );
		// The key is whatever putIntoContentValues stored under the key column, read as text; the
		// result is 0 when no row matches.
		String primaryKey = contentValues.getAsString( getPrimaryKeyName() );

		return mDatabase.delete( getTableName(),
				getPrimaryKeyName() + " = ?",
				new String[] { String.valueOf( primaryKey ) } );
	}

	protected abstract T getObjectFromCursor( Cursor cursor );

	/**
	 * used by delete, update and idExists
	 * 
	 * @return primary key name
	 */
	protected abstract String getPrimaryKeyName();

	/**
	 * @return table name
	 */
	protected abstract String getTableName();

	/**
	 * in delete(T object) we must use this, object can be every child from T
	 * 
	 * @param contentValues
	 * @param object
	 * @return the given contentValues, filled with the values of object
	 */
	protected abstract ContentValues putIntoContentValues( ContentValues contentValues, T object );

	/**
	 * use this if you want to delete all elements in a table
	 * 
	 * @return number of rows affected (if you need it)
	 */
	public int deleteAll()
	{
		return mDatabase.delete( getTableName(), null, null );
	}

	/**
	 * returns the last inserted id usefull if there is a auto increment primary key in the database
	 *
	 * @return last inserted id
	 */
	public String getLastInsertedId()
	{
		// last_insert_rowid() gives the row id of the latest successful insert on this connection,
		// in any table; selecting it from this table returns one identical row per stored row, and
		// the first is read. On an empty table there is no row, so getString throws.
		String[] colNames = { "last_insert_rowid() AS lid" };
		Cursor cursor = null;

		try
		{
			cursor = mDatabase.query( getTableName(), colNames, null, null, null, null, null );
			cursor.moveToNext();
			return cursor.getString( cursor.getColumnIndex( "lid" ) );
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * this is only useful if there is one primary key
	 * 
	 * @param id
	 * @return true if id exists in database, otherwise false.
	 */
	public boolean idExists( String id )
	{
		Cursor cursor = null;

		try
		{
			cursor = mDatabase.query( getTableName(),
					null,
					getPrimaryKeyName() + " = ?",
					new String[] { String.valueOf( id ) },
					null,
					null,
					null );

			// moveToFirst is true only when at least one row has the given key.
			return cursor.moveToFirst();
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Inserts a new Element, if primary key existed the existing row will be replaced.
	 * 
	 * @param contentValues
	 * @return row id of the inserted row
	 */
	protected long insert( ContentValues contentValues )
	{

		// On a key clash SQLite deletes the old row and inserts the new one, so columns missing
		// from contentValues take defaults instead of keeping old values; a failed insert returns
		// -1.
		return mDatabase.insertWithOnConflict( getTableName(), null, contentValues, SQLiteDatabase.CONFLICT_REPLACE );
	}

	/**
	 * use this to query all elements of a table
	 * 
	 * @return elements of Type<T>
	 */
	public List<T> queryAll()
	{
		List<T> elements = new ArrayList<T>();
		// No orderBy is given, so rows come back in whatever order SQLite chooses.
		Cursor cursor = mDatabase.query( getTableName(), null, null, null, null, null, null );
		while (cursor.moveToNext())
		{
			T element = getObjectFromCursor( cursor );
			elements.add( element );
		}
		cursor.close();
		return elements;
	}

	public void replaceList( List<T> objectList )
	{
		SQLiteDatabase db = mDatabase;

		db.beginTransaction();
		try
		{
			// Delete and reinsert share one transaction, so a thrown exception leaves the old
			// rows; a null or empty list just empties the table.
			db.delete( getTableName(), null, null );
			if (objectList != null && objectList.size() > 0)
			{
				ContentValues contentValues = new ContentValues();
				for (T object : objectList)
				{
					// The single ContentValues is reused, and clearing it keeps the previous
					// object's columns out of the next row.
					contentValues.clear();
					putIntoContentValues( contentValues, object );
					// This is the database's own insert, not this class's insert, so subclass
					// overrides are bypassed; a failing row returns -1 instead of throwing and
					// does not stop the commit.
					db.insert( getTableName(), null, contentValues );
				}
			}
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
	}

	/**
	 * Saves a new Element of Type T
	 * 
	 * @param element
	 * @return row id of the inserted row
	 */
	public long save( T element )
	{

		return insert( putIntoContentValues( new ContentValues(), element ) );
	}

	/**
	 * Update a existing Element of type T
	 * 
	 * @param contentValues
	 * @param id
	 * @return number of rows affected
	 */
	protected int update( ContentValues contentValues, String id )
	{
		// The key column is dropped so it is not rewritten; this also changes the caller's
		// ContentValues.
		contentValues.remove( getPrimaryKeyName() );

		return mDatabase.update( getTableName(), contentValues, getPrimaryKeyName() + " = ?", new String[] { id } );
	}

	/**
	 * save a List of Type T
	 * 
	 * @param listOfElements
	 */
	public void save( List<T> listOfElements )
	{
		if (listOfElements != null && listOfElements.size() > 0)
		{
			mDatabase.beginTransaction();
			try
			{
				for (T element : listOfElements)
				{
					save( element );
				}
				mDatabase.setTransactionSuccessful();
			} catch (RuntimeException e)
			{
				// Rethrown after logging; as setTransactionSuccessful was skipped, every element
				// saved in this call is rolled back.
				LogCat.e( TAG, e.getClass().getSimpleName() + " in save(List<T>): " + e.getMessage() );
				throw e;
			} finally
			{
				mDatabase.endTransaction();
			}
		}
	}

	/**
	 * Updates the DB by a T.
	 * 
	 * @param element
	 *            The T to update.
	 * @return Count of records which has been updated.
	 */
	public int update( T element )
	{
		ContentValues contentValues = putIntoContentValues( new ContentValues(), element );
		String primaryKey = contentValues.getAsString( getPrimaryKeyName() );

		// A T without a key value updates nothing and returns 0 without touching the database.
		if (primaryKey != null)
			return update( contentValues, primaryKey );

		return 0;
	}

	/**
	 * Deletes a List of Type T
	 * 
	 * @param listOfElements
	 * @return number of rows affected
	 */
	public int delete( List<T> listOfElements )
	{
		int rowsAffected = 0;
		if (listOfElements != null && listOfElements.size() > 0)
		{
			mDatabase.beginTransaction();
			try
			{
				for (T element : listOfElements)
				{
					rowsAffected += delete( element );
				}
				mDatabase.setTransactionSuccessful();
			} catch (Exception e)
			{
				// Unlike save(List), the exception is swallowed here; all deletes of this call are
				// rolled back.
				LogCat.e( TAG, e.getClass().getSimpleName() + " in delete(List<T>): " + e.getMessage() );
			} finally
			{
				mDatabase.endTransaction();
			}
		}

		return rowsAffected;
	}

}
