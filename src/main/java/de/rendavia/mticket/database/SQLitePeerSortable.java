/*
 * Adds an order column to the table base: each insert made through save gets one more than the
 * current maximum, so new rows go last, and updateOrder rewrites that column to each element's
 * list position in one transaction.
 */
package de.rendavia.mticket.database;

import android.content.ContentValues;

import de.rendavia.mticket.common.LogCat;

import java.util.List;

/**
 * Abstract Class for Database Operations on Table with ONE Primary Key
 * 
 * @param <T> type of the stored elements
 */
public abstract class SQLitePeerSortable<T> extends SQLitePeer<T>
{

	private static final String TAG = "SQLitePeerSortable";

	/**
	 * Constructor needs a DatabaseProvider
	 * 
	 * @param databaseProvider
	 */
	public SQLitePeerSortable( DatabaseProvider databaseProvider )
	{
		super( databaseProvider );
	}

	/**
	 * gets the order column name like in getPrimaryKeyName()
	 * 
	 * @return order column name
	 */
	protected abstract String getOrderColumnName();

	/**
	 * helper method for insert
	 * @return highest order value currently stored
	 */
	protected abstract int getMaxOrderValue();

	/**
	 * Insert will be done by SQLitePeerSortable, because Order number must be included.
	 */
	@Override
	protected long insert( ContentValues contentValues )
	{

		// E.g. if getMaxOrderValue returns 4, the new row gets 5. replaceList inserts through the
		// database directly, so its rows never pass here.
		contentValues.put( getOrderColumnName(), getMaxOrderValue() + 1 );
		return super.insert( contentValues );
	}

	/**
	 * updates the order of a given list of Type T
	 * 
	 * @param listOfT
	 */
	public void updateOrder( List<T> listOfT )
	{

		mDatabase.beginTransaction();

		try
		{
			ContentValues entry = new ContentValues();

			for (int i = 0; i < listOfT.size(); i++)
			{

				T t = listOfT.get( i );
				entry.clear();
				// Positions start at 0, so [x, y, z] gets 0, 1, 2; an element whose key matches no
				// row changes nothing.
				entry.put( getOrderColumnName(), i );
				update( entry, getPrimaryKeyValue( t ) );

			}
			mDatabase.setTransactionSuccessful();
		} catch (Exception e)
		{
			// Failures, including a null list, are logged and not rethrown, and the whole reorder
			// rolls back.
			LogCat.stackTrace( TAG, e );
		} finally
		{
			mDatabase.endTransaction();
		}

	}

	/**
	 * gets the Primary Key Value from Type T
	 * 
	 * @param t
	 * @return primary key value
	 */
	protected abstract String getPrimaryKeyValue( T t );

}
