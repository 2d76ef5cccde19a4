package com.pritavex.sdk.framework;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * This class is active to connect to, inserts into, and closes the local SQLite database. The
 * static functions can be called from any context but this class should be used from only one
 * instance.
 *
 */
class DatabaseHelper extends SQLiteOpenHelper {
  private static DatabaseHelper instance;

  /**
   * Constructor for the class. Opens the helper for the "TNData" database.
   *
   * @param context the shared Context for the application
   */
  private DatabaseHelper(final Context context) {
    // The value passed as the database version is SdkConfig.getRetryCount(). insertRow compares
    // against the same value, so the two must stay the same call.
    super(context, "TNData", null, SdkConfig.getRetryCount());
  }

  /**
   * Lock object for getting the instance of DatabaseHelper.
   */
  static Object instanceLock = new Object();
  /**
   * Lock object for inserting into the database.
   */
  static Object insertLock = new Object();
  private static final String TAG = "TNAT_DB_Helper";

  /**
   * The return value when no database is available or the insert did not succeed.
   */
  protected static final int RESULT_EMPTY = -1;
  /**
   * The return value when the database version is out of date or an upgrade is running.
   */
  protected static final int RESULT_ERROR = -2;

  /**
   * Gets the singleton instance of this class.
   *
   * @param context the new Context
   * @return the instance of this class
   */
  protected static DatabaseHelper getInstance(final Context context) {
    // The check and the creation share one lock, so two threads cannot build two helpers.
    synchronized (instanceLock) {
      if (instance == null) {
        // The application context is kept instead of the caller's, so the singleton does not hold
        // an Activity or Service.
        instance = new DatabaseHelper(context.getApplicationContext());
      }
      return instance;
    }
  }

  /**
   * Closes the local database and sets the internal reference to null. Returns true if the
   * operation succeeded and false for an exception.
   *
   * @return true for successfully closing the database
   */
  protected static boolean closeDatabase() {
    try {
      // This runs without instanceLock, so it can race with getInstance. After it, getInstance
      // builds a fresh helper.
      if (instance != null) {
        instance.close();
        instance = null;
      }
      return true;
    } catch (final Exception e) {
      e.printStackTrace();
      return false;
    }
  }

  /**
   * Insert a row into the local database.
   *
   * @param values new ContentValues with data for insertion
   * @return insert result
   */
  static long insertRow(
      final ContentValues values, final String tableName, final String sourceTag) {
    // All inserts are serialized on insertLock, one at a time across threads.
    synchronized (insertLock) {
      long insertReturn = RESULT_EMPTY;
      try {
        final SQLiteDatabase db = SdkGlobals.getDatabase();
        if (db == null) {
          return RESULT_EMPTY;
        }
        // A version mismatch, or an upgrade already running, starts the background reset and
        // returns RESULT_ERROR without inserting. Callers must treat -2 as "retry later", not as a
        // failed row.
        if (db.getVersion() != SdkConfig.getRetryCount() || upgrading) {
          upgradeDatabase();
          return RESULT_ERROR;
        }

        // check the database tables
        int isEmpty = DbUtilities.isDatabaseEmpty(db);
        // Both sentinel results from the table check abort the insert, and RESULT_EMPTY is
        // returned.
        if (isEmpty == RESULT_ERROR || isEmpty == RESULT_EMPTY) {
          QuotaLogger.logInfo(sourceTag, "Error during obtaining DB tables! "
              + "isEmpty = " + String.valueOf(isEmpty));
          return insertReturn;
        }

        // insertOrThrow returns -1 on failure, the same value as RESULT_EMPTY, so the check below
        // catches it.
        insertReturn = db.insertOrThrow(tableName, null, values);
        if (insertReturn != RESULT_EMPTY) {
          return insertReturn;
        }
        QuotaLogger.logInfo(sourceTag, "Error inserting row in DB table - (db.insertOrThrow)");
      } catch (final SQLException e) {
        QuotaLogger.logError(sourceTag, "Exception during inserting row in DB table1 " + sourceTag,
            e);
      } catch (final Exception e) {
        QuotaLogger.logError(sourceTag, "Exception during inserting row in DB table2 " + sourceTag,
            e);
      }

      return insertReturn;
    }
  }

  @Override
  public void onCreate(final SQLiteDatabase db) {
    DatabaseTables.createTables(db);
  }

  @Override
  public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
    QuotaLogger.logDebug(TAG, "DB HELPER attempt to upgrade");
    try {
      // An upgrade only delegates to the app-version check. Failures are logged so opening the
      // database goes on.
      AutomatedCollector.handleVersionChange(true, db);
    } catch (Exception e) {
      QuotaLogger.logError(TAG, "Failure to upgrade." , e);
    }
  }

  @Override
  public void onOpen(SQLiteDatabase db) {
    QuotaLogger.logDebug(TAG, "SQLITE DB opened");
  }

  @Override
  public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    QuotaLogger.logDebug(TAG, "SQLITE DB downgraded");
  }

  private static volatile boolean upgrading = false;
  private static volatile boolean upgradeResult = false;

  protected static void upgradeDatabase() {
    // Once a reset has succeeded, upgradeResult stays true, so later calls never start another.
    // The check and the set of upgrading are not atomic.
    if (upgrading || upgradeResult) {
      return;
    }
    upgrading = true;
    TaskExecutor.execute(new Runnable() {
      @Override
      public void run() {
        // Order matters. The SDK is stopped and the shared references are cleared before the file
        // is closed and reset, so no other work touches a closed or replaced database.
        try {
          //Stop sdk:
          AutomatedCollector.stop(false, false, false, true);
          //Set database helper instance to null:
          SdkGlobals.setDatabaseHelper(null);
          //Set database:
          SdkGlobals.setDatabase(null);
          //Close the database
          DatabaseHelper.closeDatabase();
          //Upgrade:
          upgradeResult = DatabaseUtil.resetDatabase();
          // The flag is cleared before the restart, so inserts from the restarted SDK are not
          // turned away as mid-upgrade.
          upgrading = false;
          if (upgradeResult) {
            //Restart sdk
            AutomatedCollector.startCollection(false);
          }
          QuotaLogger.logDebug(TAG, "DB UPGRADE COMPLETED WITH RESULT: " + upgradeResult);
        } catch (Exception e) {
          QuotaLogger.logError(TAG, "DB UPGRADE FAILED.", e);
          upgrading = false;
        }
      }
    });
  }
}
