/*
 * Reads the SDK's local database tables. The full-table readers first check
 * SdkGlobals.isScheduled() and throw TUException if it is false; the page and max-id methods skip
 * that check. Callers own and must close any Cursor returned, except in getSessionRows, which
 * closes its own cursor.
 */
package com.pritavex.sdk.framework;

import android.database.Cursor;

class DatabaseReader {
    
    private static final String LOG_TAG = "TNAT_DB_Retrieval";
    
    /**
     * Returns every connection row. A query failure is logged and turns into a null return, so
     * callers must null-check.
     */
    static Cursor getConnectionCursor() throws TUException {
        if(!SdkGlobals.isScheduled()) {
            throw new TUException("Initialization Exception. Please initialize the SDK.");
        }
        
        Cursor c = null;
        
        try {
            c = DbUtilities.getAllTableData(SdkGlobals.getDatabase(), DatabaseTables.connectionTable);
        } catch (Exception e) {
        	QuotaLogger.logError(LOG_TAG, " get connection data error  ", e);
        }
        
        return c;
    }
    
    /**
     * Same contract as getConnectionCursor, for the device table.
     */
    static Cursor getDeviceCursor() throws TUException {
    	if(!SdkGlobals.isScheduled()) {
    		throw new TUException("Initialization Exception. Please initialize the SDK.");
    	}
    	
    	Cursor c = null;
    	
    	try {
    		c = DbUtilities.getAllTableData(SdkGlobals.getDatabase(), DatabaseTables.deviceTable);
    	} catch (Exception e) {
    		QuotaLogger.logError(LOG_TAG, " get device  data error  ", e);
    	}
    	
    	return c;
    }
    
    /**
     * Unlike the two readers above, a query failure is not caught here and reaches the caller.
     */
    static Cursor getSessionCursor() throws TUException {
        if(!SdkGlobals.isScheduled()) {
            throw new TUException("Initialization Exception. Please initialize the SDK.");
        }
      
        Cursor qos = DbUtilities.getAllTableData(SdkGlobals.getDatabase(), DatabaseTables.qosTable);
        
        return qos;
    }
    
    /**
     * Copies all session rows into a String matrix through DbUtilities.getCursorData, then closes
     * the cursor so nothing stays open for the caller.
     */
    static String[][] getSessionRows() throws TUException {
    	if(!SdkGlobals.isScheduled()) {
    		throw new TUException("Initialization Exception. Please initialize the SDK.");
    	}
    	    	
    	Cursor cursor = DatabaseReader.getSessionCursor();
    	String[][] retVal = DbUtilities.getCursorData(cursor);
    	
    	if(cursor!= null && !cursor.isClosed()) {
    		cursor.close();
    	}
    	
    	return retVal;
    }
    
    static Cursor getEventCursor() throws TUException {
        if(!SdkGlobals.isScheduled()) {
            throw new TUException("Initialization Exception. Please initialize the SDK.");
        }
        
        Cursor c = DbUtilities.getAllTableData(SdkGlobals.getDatabase(), DatabaseTables.wifiVisibilityTable);
        
        return c;
    }
    
    /**
     * Passes offset and limit unchanged to DbUtilities.getRangeCursor. The other page methods
     * follow the same pattern.
     */
    static Cursor getConnectionPage(int offset, int limit) throws TUException {
    	return DbUtilities.getRangeCursor(SdkGlobals.getDatabase(), DatabaseTables.connectionTable, offset, limit);    
    }
    
    static Cursor getSessionPage(int offset, int limit) throws TUException {
    	return DbUtilities.getRangeCursor(SdkGlobals.getDatabase(), DatabaseTables.qosTable, offset, limit);    
    }
    
    static Cursor getEventPage(int offset, int limit) throws TUException {
    	return DbUtilities.getRangeCursor(SdkGlobals.getDatabase(), DatabaseTables.wifiVisibilityTable, offset, limit);    
    }
    
    /**
     * Value comes from DbUtilities.getMaxId for the table.
     */
    static int countConnections() {
    	return DbUtilities.getMaxId(SdkGlobals.getDatabase(), DatabaseTables.connectionTable);
    }
    
    static int countSessions() {
    	return DbUtilities.getMaxId(SdkGlobals.getDatabase(), DatabaseTables.qosTable);
    }
    
    static int countEvents() {
    	return DbUtilities.getMaxId(SdkGlobals.getDatabase(), DatabaseTables.wifiVisibilityTable);
    }
}
