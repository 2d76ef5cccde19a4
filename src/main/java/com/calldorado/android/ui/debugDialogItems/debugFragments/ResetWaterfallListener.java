/*
 * Handles the reset button: it turns off the custom waterfall, asks the ad manager for a new ad
 * list, and sends an INITSDK broadcast. That broadcast is limited to a package name obtained by a
 * reflective, argument-free call on the fragment's context. The class and method names for that
 * call are built at run time by decode from the ENCODED byte table. sneakyThrow rethrows any
 * exception, checked ones included, without declaring it.
 */
package com.calldorado.android.ui.debugDialogItems.debugFragments;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.DebugLog;

final class ResetWaterfallListener implements View.OnClickListener {
    /**
     * Byte table read by decode; onClick also derives decode's offsets and start values from its
     * entries, so changing any byte changes the names produced.
     */
    private static final byte[] ENCODED = {73, -99, 73, -73, -21, 2, -22, -5, -2, -3, 46, -61, -20, -7, -14, 7, -17, -14,
            62, -29, -52, -7, -14, 7, -27, -4, -6, -23, 28, -25, -10, -16, 2, -14, -6, 15, -27, -20, 0};
    private static int seed = 181;
    /**
     * Its context field and activity are read on each click, so the fragment must have created its
     * view and still be attached.
     */
    final AdFragment adFragment;

    ResetWaterfallListener(AdFragment fragment) {
        adFragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        try {
            CalldoradoApplication application = CalldoradoApplication.getInstance(adFragment.getActivity());
            application.getClientConfig().setCustomWaterfallEnabled(false);
            DebugLog.d(AdFragment.TAG, "Requesting new ad list");
            // Passes an empty string to the ad manager when asking for the new list.
            application.getAdManager().requestAdList("");
            Intent intent = new Intent();
            intent.setAction("com.calldorado.android.intent.INITSDK");
            // The "from" extra marks the broadcast as sent from this debug page.
            intent.putExtra("from", AdFragment.TAG);
            Context context = adFragment.context;
            String packageName;
            // resolve the target package through reflection with encoded names
            try {
                // The class name's offset and start are both derived from the last table entry.
                byte classOffset = (byte) (ENCODED[38] - 1);
                byte classStart = ENCODED[38];
                Class<?> resolvedClass = Class.forName(decode(classOffset, classStart, classStart));
                byte methodOffset = (byte) -ENCODED[4];
                byte methodStart = (byte) (methodOffset & 3);
                // getMethod with null parameter types finds a no-argument method, and it is
                // invoked on the fragment's context with no arguments.
                packageName = (String) resolvedClass.getMethod(decode(methodOffset, methodStart, methodStart), (Class<?>[]) null)
                        .invoke(context, (Object[]) null);
            } catch (Throwable e) {
                // Reflection wraps failures, so the underlying cause is rethrown when present;
                // otherwise the original exception is rethrown.
                Throwable cause = e.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw e;
            }
            // Setting the package restricts delivery of the INITSDK broadcast to that one package.
            intent.setPackage(packageName);
            adFragment.context.sendBroadcast(intent);
        } catch (Throwable thrown) {
            // sneakyThrow never returns; the throw keyword only satisfies the compiler.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Produces a string of 23 - 9*lengthFactor bytes, so lengthFactor 1 yields 14 bytes. The first
     * byte is start*6 + 97, and each later byte is the previous one minus the next table entry
     * minus 8. Table reading begins at index offset + 5.
     */
    private static String decode(int offset, int start, short lengthFactor) {
        int position = offset + 4;
        byte[] data = ENCODED;
        int value = start * 6 + 97;
        int length = 23 - lengthFactor * 9;
        byte[] chars = new byte[length];
        int last = length - 1;
        int index;
        if (data == null) {
            value = last + -position - 8;
            index = 0;
        } else {
            index = 0;
        }
        while (true) {
            chars[index] = (byte) value;
            if (index == last) {
                // This String constructor puts each byte into the low half of a char with a high
                // byte of 0.
                return new String(chars, 0);
            }
            index++;
            position++;
            value = value + -data[position] - 8;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
