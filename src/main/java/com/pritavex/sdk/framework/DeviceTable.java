/*
 * Stores and reads device rows in the SQLite table named by tableName, using the database from
 * SdkGlobals.getDatabase(). buildDeviceValues maps one device's fields to their columns for
 * insertion elsewhere. readSimBundle reads the carrier, MCC and MNC of the newest row.
 * updateUploadTimestamp rewrites T9 on the newest row. getDeviceId reads the UID of the oldest
 * row, and updateDeviceId writes the UID of the row whose _id is 1. Every method that touches the
 * database first checks for an empty table or a null database and returns early.
 */
package com.pritavex.sdk.framework;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

/**
 * Helpers for the device table.
 *
 * The columns of the table are:
 * 		[_id, UID, D0, D1, D3, T7, T8, T9, CD, TD10, TD11, TD12, TD13, TD14, TD16, TD17, TD18, TD19, TD20, TD21, TD22, TD23, TD24, TD25, TD26]
 * _id = The primary key for the table
 * UID = The device ID
 * T9 = The last time the device successfully uploaded
 */
class DeviceTable 
{
    /**
     * Used only as the tag passed to QuotaLogger; every query and update uses tableName instead.
     */
    static final String deviceTableName = "TNAT_DBTABLE_Device";
    static final String tableName = DatabaseTables.deviceTable;
    static final String idColumn = "_id";
    static final String uidColumn = "UID";
    
    static final String d0Column = "D0";
    static final String d1Column = "D1";
    static final String d3Column = "D3";
    static final String t7Column = "T7";
    static final String t8Column = "T8";
	static final String t9Column = "T9";
	static final String cdColumn = "CD";

	static final String td10Column = "TD10";
    static final String td11Column = "TD11";
    static final String td12Column = "TD12";
    static final String td13Column = "TD13";
    static final String td14Column = "TD14";
    static final String td16Column = "TD16";
    static final String td17Column = "TD17";
    static final String td18Column = "TD18";
    static final String td19Column = "TD19";
    static final String td20Column = "TD20";
    static final String td21Column = "TD21";
    static final String td22Column = "TD22";
    static final String td23Column = "TD23";
    static final String td24Column = "TD24";
    static final String td25Column = "TD25";
    static final String td26Column = "TD26";

    // Builds the content values of one device row
    static ContentValues buildDeviceValues( String uid, String manufacturer,
    		                                       String model, String osName, String sdkVersion, int retryCount, long t9, 
    		                                       long cd, String screenResolution, long memoryTotal, long diskTotal, 
    		                                       String hostAppVersionName, String hostAppVersionFull, String language, 
    		                                       String country, String carrier, int mcc, 
    		                                       int mnc, int rootStatus, String manufacturerModel, 
    		                                       int sdkStatus, String sdkName, long sdkTimestamp, String userAgent)
    {
        // Each argument goes into the column of the same position in the class comment, so a
        // changed column name must change here too. No TD15 value is written, and the int and long
        // arguments keep their Java types in the ContentValues.
        ContentValues deviceValues = new ContentValues();
        deviceValues.put(uidColumn, uid);
        deviceValues.put(d0Column, manufacturer);
        deviceValues.put(d1Column, model);
        deviceValues.put(d3Column, osName);
        deviceValues.put(t7Column, sdkVersion);
        deviceValues.put(t8Column, retryCount);
        deviceValues.put(t9Column, t9);
        deviceValues.put(cdColumn, cd);
        deviceValues.put(td10Column, screenResolution);
        deviceValues.put(td11Column, memoryTotal);
        deviceValues.put(td12Column, diskTotal);
        deviceValues.put(td13Column, hostAppVersionName);
        deviceValues.put(td14Column, hostAppVersionFull);
        deviceValues.put(td16Column, language);
        deviceValues.put(td17Column, country);
        deviceValues.put(td18Column, carrier);
        deviceValues.put(td19Column, mcc);
        deviceValues.put(td20Column, mnc);
        deviceValues.put(td21Column, rootStatus);
        deviceValues.put(td22Column, manufacturerModel);
		deviceValues.put(td23Column, sdkStatus);
		deviceValues.put(td24Column, sdkName);
		deviceValues.put(td25Column, sdkTimestamp);
		deviceValues.put(td26Column, userAgent);
		
        return deviceValues;
    }

    /**
     * Puts carrier under TD18, MCC under TD19 as an int and MNC under TD20 as an int, plus a
     * SUCCESS flag. When the database is null, the bundle comes back with no SUCCESS key, which
     * Bundle.getBoolean reads as false.
     */
    static Bundle readSimBundle()
    {
        Bundle simBundle = new Bundle();
        // The emptiness check is made on this table.
        if ( DatabaseUtil.isTableEmpty(tableName) )
        {
            simBundle.putBoolean("SUCCESS", false);
        } 
        else
        {
            Cursor cursor = null;
            try
            {
                SQLiteDatabase db = SdkGlobals.getDatabase();
                if (db == null)
                {
                	return simBundle;
                }

                // Orders by _id descending with LIMIT 1, so only the most recently inserted row is
                // read.
                String simField = "Select " + DeviceTable.td18Column + ", " + DeviceTable.td19Column +
                        ", " + DeviceTable.td20Column + " FROM " + tableName +
                        " ORDER BY " + idColumn +
                        " DESC LIMIT 1";
                cursor = db.rawQuery(simField, new String[0]);
                if (cursor == null || !cursor.moveToFirst() )
                {
                    simBundle.putBoolean("SUCCESS", false);
                    return simBundle;
                }
                
                int mccIndex = cursor.getColumnIndex(DeviceTable.td19Column);
                int mncIndex = cursor.getColumnIndex(DeviceTable.td20Column);
                int carrierIndex = cursor.getColumnIndex(DeviceTable.td18Column);

                // getColumnIndex returns -1 for a column the cursor lacks, so all three columns
                // must be present before any value is read.
                if ( (mccIndex == -1) || (mncIndex == -1) || 
                		(carrierIndex == -1) )
                {
                    simBundle.putBoolean("SUCCESS", false);
                    return simBundle;
                }
                
                // A stored MCC or MNC that is not a whole number throws NumberFormatException. The
                // first catch turns this into SUCCESS false without logging, and any carrier or
                // MCC put so far is never reached.
                int mcc = Integer.parseInt
                		(DatabaseUtil.getStringSafe(cursor, mccIndex) );
                int mnc = Integer.parseInt
                		(DatabaseUtil.getStringSafe(cursor, mncIndex) );
                String carrier = DatabaseUtil.getStringSafe(cursor, carrierIndex);

                simBundle.putInt(DeviceTable.td19Column, mcc);
                simBundle.putInt(DeviceTable.td20Column, mnc);
                simBundle.putString(DeviceTable.td18Column, carrier);
                simBundle.putBoolean("SUCCESS", true);
            }
            catch (NumberFormatException numberFormatException)
            {
                // Not logged
                simBundle.putBoolean("SUCCESS", false);
            }
            catch (Exception exception)
            {
                // Any other failure, such as a query error, is logged with its message and
                // reported as SUCCESS false.
                QuotaLogger.logDebug(DeviceTable.deviceTableName, 
                		"Error retrieving a SIM SP, MCC and MNC from DB:" + exception.getMessage());
                simBundle.putBoolean("SUCCESS", false);
                return simBundle;
            }
            finally
            {
            	// Runs on every exit path, including the early returns above, so the cursor is
            	// closed whether or not a row was read.
            	DatabaseUtil.closeCursor(cursor);
            }
        }
        
        return simBundle;
    }    
    
	/**
	 * Writes newTime into T9 of the row with the highest id. A last record id of 0 is taken as
	 * nothing to update and counts as success. The number of rows the update changed is not
	 * checked, so the method returns true whenever no exception is thrown.
	 */
	static boolean updateUploadTimestamp(long newTime)
    {	
    	boolean successfullyUpdatedRecord = true;
        try
        {
            SQLiteDatabase db = SdkGlobals.getDatabase();
            if (db == null)
            {
                return false;
            }

            int lastRecordId = DbUtilities.getLastRecordId(db, tableName);
            if (lastRecordId == 0)
            {
                return true;
            }

            ContentValues deviceDataUploadTimevalues = new ContentValues();
            deviceDataUploadTimevalues.put(t9Column, newTime);

            // The id is quoted in the filter; for example, id 7 gives _id='7'.
            String sqlWhere = idColumn + "='" + lastRecordId + "'";
            db.update(tableName, deviceDataUploadTimevalues, sqlWhere, null);
        }
        catch (Exception updateDeviceDataException)
        {
            QuotaLogger.logError(deviceTableName, 
            		"Error updating the Upload timestamp", updateDeviceDataException);
            successfullyUpdatedRecord = false;
        }
        
        return successfullyUpdatedRecord;
    }
    
    /**
     * Retrieves the first device ID from the database, or if it is not set
     * returns the default device id.
     * 
     * @return The device ID.
     */
    static String getDeviceId()
    {
        Cursor cursor = null;
        // The fallback returned when the table is empty, the database is null, the query finds no
        // row, or reading fails.
        String deviceId = String.valueOf(TUException.getDefaultValue());
		if( DatabaseUtil.isTableEmpty(tableName) )
		{
			return deviceId;			
		}

        try
        {
            SQLiteDatabase db = SdkGlobals.getDatabase();
            if (db == null)
            {
                return deviceId;
            }

            // Sorts ascending, so this reads the oldest row, unlike readSimBundle, which reads the
            // newest.
            String query = "Select " + uidColumn + " FROM " + tableName + " ORDER BY _id ASC LIMIT 1";
            cursor = db.rawQuery(query, new String[0]);

			// use the stored device id if there is one
			if ( (null != cursor) && cursor.moveToFirst() ) 
			{
			    deviceId = cursor.getString(0);
			}
        }
        catch (Exception deviceIdReadException)
        {
            QuotaLogger.logError(deviceTableName, 
            		"Error retrieving a device ID", deviceIdReadException);
        }
        finally
        {
            // Closes the cursor on both the success and the exception path, and skips a cursor
            // that is already closed.
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }
        
        return deviceId;
    }
    
    /**
     * Returns true without writing anything when the table is empty. Otherwise it updates only the
     * row with _id 1, and success requires that exactly one row changed.
     */
    static boolean updateDeviceId(String newDeviceId)
    {
        // back out if the table is empty
    	if ( !DatabaseUtil.isTableEmpty(tableName) )
    	{
    		try
    		{
    			SQLiteDatabase db = SdkGlobals.getDatabase();
    			if (db == null)
    			{
                    return false;
    			}

    			ContentValues cv = new ContentValues();
    			cv.put(uidColumn, newDeviceId);

    			// Update the only record's deviceID
    			String strFilter = "_id='1'";
    			int rowsAffected = db.update(tableName, cv, strFilter, new String[0]);
    			if (rowsAffected != 1)
    			{
                    return false;
    			}
                // Reads the UID back through getDeviceId, which returns the oldest row's UID or
                // the default id. The method succeeds only if that value equals newDeviceId.
                String currentDeviceId = getDeviceId();
    	        return (null != currentDeviceId && currentDeviceId.equals(newDeviceId));
    		}
			catch (Exception updateDeviceDataException)
			{
			    // An exception from the update or the read-back is logged and reported as false.
			    QuotaLogger.logError(deviceTableName, 
			    		"Error updating the Upload timestamp", updateDeviceDataException);
			    return false;
			}    		
    	}
    	// Reached only when the table is empty, where there is no row to update.
    	return true;
    }
}
