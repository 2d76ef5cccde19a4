/*
 * Java entry points to the native library "callbox", loaded in the static block. A load failure is
 * printed and sent to Crashlytics instead of thrown, so the class still loads without the library.
 * The public wrappers pass a context, an AudioRecord and a fixed delay to the native method a.
 */
package com.zenrelix.callbox;

import android.content.Context;
import android.media.AudioRecord;

import com.crashlytics.android.Crashlytics;


public class Native {
    private native static int a(Context context, AudioRecord ar, int delay);
    private native static void b();

    public static int fixAudioRecordStart(Context context, AudioRecord r) {
        // Passes a delay of 0.
        return a(context, r, 0);
    }

    public static int fixAudioRecordHuawei(Context context, AudioRecord r) {
        // Same native call with a delay of 1000.
        return a(context, r, 1000);
    }

    public static void fixAudioRecordStop() {
      // An UnsatisfiedLinkError, raised when the library failed to load, is logged and not thrown.
      try {
          b();
      }
      catch(UnsatisfiedLinkError e)
      {
          e.printStackTrace();
          Crashlytics.logException(e);
      }
    }

    static
    {
        try {
            System.loadLibrary("callbox"); //loads libcallbox.so at runtime
        }
        catch (UnsatisfiedLinkError usl)
        {
            usl.printStackTrace();
            Crashlytics.logException(usl);
        }
    }

    public native static Object d(Context context, int val1, int val2, int val3, int val4, int val5, int valu);

}
