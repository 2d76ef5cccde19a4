package com.pritavex.sdk.framework;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteReadOnlyDatabaseException;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;

/**
 * Utility functions class
 */
@SuppressWarnings("ALL")
class SdkUtilityFunctions {
    private static final String logTag = "TUUtilityFunctions";
    private static final String tempZipName = "TEMPZIP.zip";

    private static final long referenceTimestampMs = 1485823139000L;
    private static final long maxValidTimestampMs = 7260712739000L;

    private static final String captivePortalTestUrl = "http://clients3.google.com/generate_204";
    private static final int captivePortalTimeoutMs = 10000;

    /**
     * Create a zip file of all the files (except for one excluded file) in the given directory and
     * name it according to the given filename
     *
     * @param directory   directory to be zipped
     * @param zipfile     desired path
     * @throws IOException if there was a io problem
     */
    protected static void zipDirectory(File directory, File zipfile) throws IOException {
        ZipOutputStream fr = new ZipOutputStream(new FileOutputStream(zipfile));
        addFilesToZip(directory, directory, fr, zipfile);
        fr.close();
    }

    /**
     * Recurses through the source directory puting its content in the archive file
     *
     * @param source  the source directory
     * @param base    used to track recursive calls
     * @param zip     the archive
     * @param exclude the file that should be excluded from archiving - The archive itself
     */
    private static void addFilesToZip(File source, File base, ZipOutputStream zip,
                                      File exclude) {
        try {
            File[] files = source.listFiles();
            if (files == null) {
                Logger.log(LogLevel.INFO.level, logTag, "There is no file to archive", null);
                return;
            }
            byte[] bu = new byte[8192];
            InputStream fi;

            for (File file : files) {
                // Compares absolute paths, so the archive being written is not added to itself
                // when it sits inside the zipped directory.
                if (file.getAbsolutePath().equals(exclude.getAbsolutePath())) {

                    Logger.log(LogLevel.INFO.level, logTag, "Excluding files", null);
                } else {
                    if (!file.isDirectory()) { // if it's a file
                        fi = new FileInputStream(file);

                        // Entry names are made relative to the top directory by cutting off its
                        // path plus the separator. Subdirectory files keep their inner path, for
                        // example "sub/a.txt".
                        String name = file.getPath().substring(base.getPath().length() + 1);
                        zip.putNextEntry(new ZipEntry(name));

                        int count;

                        while ((count = fi.read(bu)) != -1) {
                            zip.write(bu, 0, count);
                        }
                        closeQuietly(fi);
                    } else { // if it's a directory
                        addFilesToZip(file, base, zip, exclude);
                    }
                }
            }
        } catch (Exception e) {
            Logger.log(LogLevel.INFO.level, logTag, e.getMessage(), e);
        }
    }

    /**
     * Replaces the given file in a zip file. All the other files stay the same
     *
     * @param zipfile     the zip file
     * @param fileInZip   path to the file to be replaced
     * @throws Exception if there was a problem copying from a zip to another
     */
    protected static void replaceFileInZip(File zipfile, File fileInZip) throws Exception {
        // The old archive is first renamed to this side file and then streamed back into a fresh
        // file at the original path. If copying fails partway, the earlier content is still in the
        // .tuttmp file, which the temp-file cleanup later removes.
        File tempFile = new File(zipfile.getAbsolutePath() + ".tuttmp");

        if (tempFile.exists()) {
            if (!tempFile.delete()) {
                Logger.log(LogLevel.WARNING.level, logTag, "File " + tempFile.getAbsoluteFile() + " could not be deleted", null);
            }
        }

        // If the rename fails, nothing has been touched yet, so the original zip is still intact
        // when the exception is thrown.
        if (!zipfile.renameTo(tempFile)) {
            Logger.log(LogLevel.WARNING.level, logTag, "Could not rename the file " + zipfile.getAbsolutePath() + " to " + tempFile.getAbsolutePath(), null);
            throw new TUException("Could not rename the file " + zipfile.getAbsolutePath() + " to " + tempFile.getAbsolutePath() + ", zipFile exist:" + zipfile.exists() + " temp exist:" + tempFile.exists());
        }

        byte[] buf = new byte[1024];
        ZipInputStream zin = new ZipInputStream(new FileInputStream(tempFile));
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipfile));
        try {
            ZipEntry entry = zin.getNextEntry();

            while (entry != null) {
                String name = entry.getName();

                // Add ZIP entry to output stream unless it is to  be the one to be replaced
                boolean notInFiles = !fileInZip.getName().equals(name);
                // Entries are matched by bare name, so only an entry whose name equals the new
                // file's name is dropped. Entries reporting a compressed size of 0 are also left
                // out of the rebuilt archive.
                if (entry.getCompressedSize() != 0 && notInFiles) {
                    out.putNextEntry(new ZipEntry(name));
                    // Transfer bytes from the ZIP file to the output file
                    int len;
                    while ((len = zin.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                    out.closeEntry();
                }
                try {
                    // A read error on the next entry ends the copy as if the archive had ended.
                    // The entries copied so far are kept, and the new file is still appended.
                    entry = zin.getNextEntry();
                } catch (Exception e) {
                    entry = null;
                }
            }

            closeQuietly(zin);
        } catch (Exception e) {
            closeQuietly(zin);
            closeQuietly(out);
            throw e;
        }

        // Add the file to be replaced
        Logger.log(LogLevel.INFO.level, logTag, "Adding file " + fileInZip.getAbsoluteFile() + " into zip: " + zipfile.getAbsolutePath(), null);
        // The replacement is written after all the old entries, so it always ends up as the last
        // entry.
        InputStream in = new FileInputStream(fileInZip);
        try {
            out.putNextEntry(new ZipEntry(fileInZip.getName()));
            // Transfer bytes from the file to the ZIP file
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            // Complete the entry
            out.closeEntry();

            closeQuietly(out);
            closeQuietly(in);
        } catch (Exception e) {
            closeQuietly(out);
            closeQuietly(in);

            throw e;
        }

        if (!tempFile.delete()) {
            Logger.log(LogLevel.WARNING.level, logTag, "File " + tempFile.getAbsoluteFile() + " could not be deleted", null);
        }
    }

    /**
     * Close an InputStream or OutputStream without throwing any exceptions.
     *
     * @param stream the stream
     */
    protected static void closeQuietly(Object stream) {
        // Anything that is neither an InputStream nor an OutputStream is silently ignored.
        if (stream != null) {
            if (stream instanceof InputStream) {
                try {
                    ((InputStream) stream).close();
                } catch (Exception e) {
                    Logger.log(LogLevel.WARNING.priority, logTag, "Error closing input stream.", e);
                }
            } else if (stream instanceof OutputStream) {
                try {
                    ((OutputStream) stream).close();
                } catch (Exception e) {
                    Logger.log(LogLevel.WARNING.priority, logTag, "Error closing output stream.", e);
                }
            }
        }
    }

    /**
     * Zips files into a single zip file in the application's files directory.
     *
     * @param files    paths of the files to be zipped
     * @param filename name of the zip file
     * @param context  Context
     * @return the filename, or "Failed" if zipping failed
     */
    protected static String zipFiles(String[] files, String filename, Context context) {

        final int bufferSize = 2048;
        ZipOutputStream output = null;
        InputStream source = null;
        try {
            // The file is created in the app's private files directory, and an existing file with
            // the same name is overwritten.
            output = new ZipOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));

            byte[] buffer = new byte[bufferSize];
            for (String file : files) {
                FileInputStream fi = new FileInputStream(file);
                source = new BufferedInputStream(fi, bufferSize);

                // Only the last path segment is used as the entry name. Two input files with the
                // same name in different directories would therefore produce duplicate entries.
                output.putNextEntry(new ZipEntry(file.substring(file.lastIndexOf("/") + 1)));
                int count;

                while ((count = source.read(buffer, 0, bufferSize)) != -1) {
                    output.write(buffer, 0, count);
                }

                closeQuietly(source);
            }
            closeQuietly(output);

            return filename;
        } catch (Exception e) {
            closeQuietly(source);
            closeQuietly(output);

            Logger.log(LogLevel.WARNING.level, logTag, "Zip failed: " + e.getMessage(), e);
        }

        return "Failed";
    }

    /**
     * Copies oldfile to newfile
     *
     * @param oldfile copy source
     * @param newfile copy destination
     * @return true if the operation was successful, otherwise false
     */
    protected static boolean copyFile(File oldfile, File newfile) {
        InputStream in = null; //read from source
        OutputStream out = null; //write to destination
        try {
            in = new FileInputStream(oldfile);
            out = new FileOutputStream(newfile);
            byte[] buf = new byte[1024];
            int len;
            // The loop stops on a read of 0 or less. A FileInputStream returns 0 only for an empty
            // buffer, so this is the end-of-file test.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            closeQuietly(in);
            closeQuietly(out);
            return true;
        } catch (Exception e) {

            Logger.log(LogLevel.WARNING.priority, logTag, "Error while copying file(" + oldfile.getAbsolutePath() + ") to" + newfile.getAbsolutePath(), e);

            closeQuietly(in);
            closeQuietly(out);
        }
        return false;
    }

    /**
     * Returns a list of the files with a given extension that are in the directory given by the
     * path in String
     *
     * @param path      the path to the directory
     * @param extension the extension
     * @return ArrayList with the list of files
     */
    protected static ArrayList<File> listFilesWithExtension(File path, String extension) {
        ArrayList<File> list = new ArrayList<>();
        if (!path.isDirectory())
            return list;

        File[] files = path.listFiles();
        if (files == null)
            return list;

        for (File file : files) {
            if (file.getName().endsWith("." + extension))
                list.add(file);
        }
        return list;
    }

    /**
     * Returns a list of the zip files in the application's files directory
     *
     * @param context {@link Context}
     * @return the list of files
     */
    private static ArrayList<String> listZipFiles(Context context) {
        ArrayList<String> list = new ArrayList<>();
        String extension = "";
        File[] files = context.getFilesDir().listFiles();
        if (files == null)
            return list;

        for (File file : files) {
            int index = file.getName().lastIndexOf('.');
            if (index > 0) {
                extension = file.getName().substring(index + 1);
            }

            if (extension.equals("zip"))
                list.add(file.getAbsolutePath());
        }
        return list;
    }

    /**
     * Requests and returns the Uid of the host App
     *
     * @param context Context
     * @return the uid of the host App, 0 if it is not possible to get it
     */
    protected static int getHostAppUid(Context context) {
        int uid = 0;
        try {
            ApplicationInfo info = null;
            try {
                if (context != null) {
                    // The result of the reflective call on the context is used as the host package
                    // name. Any failure here, including a null context, ends with a uid of 0.
                    String packageName = (String) (Class.forName(decodeString((byte) encodedData[38], (byte) ((byte) encodedData[38] + 1), (byte) ((byte) encodedData[38] + 1))).getMethod(decodeString((byte) (decodeKey & 1), (byte) encodedData[38], (byte) encodedData[38]), (Class[]) null).invoke(context, (Object[]) null));
                    info = context.getPackageManager().getApplicationInfo(packageName, 0);
                }
            } catch (Exception e) {

                return 0;
            }

            if (info != null) {
                uid = info.uid;
            }
            return uid;
        } catch (Exception e) {

            return 0;
        }
    }

    /**
     * Temporarily permits network access on the current thread.
     *
     * @return the thread policy previously in place.
     */
    static StrictMode.ThreadPolicy permitNetworkThreadPolicy() {
        StrictMode.ThreadPolicy oldPolicy = null;
        // StrictMode exists only above API 9. On older devices null is returned, and
        // restoreThreadPolicy then does nothing.
        if (Build.VERSION.SDK_INT > 9) {
            oldPolicy = StrictMode.getThreadPolicy();
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .permitNetwork().penaltyLog().build());
        }
        return oldPolicy;
    }

    /**
     * Restores the thread policy that was previously in place.
     *
     * @param oldPolicy the previous thread policy.
     */
    static void restoreThreadPolicy(StrictMode.ThreadPolicy oldPolicy) {
        if (oldPolicy != null && Build.VERSION.SDK_INT > 9)
            StrictMode.setThreadPolicy(oldPolicy);
    }

    /**
     * Formats a double array to a string with [ ] as beginner and ender and , as separator
     *
     * @param myArray double array to be formatted
     * @return String as [myArray[0](,myArray[n+x])]
     */
    protected static String arrayToString(double[] myArray) {
        StringBuilder str = new StringBuilder();
        str.append("[");
        for (int i = 0; i < myArray.length; i++) {
            str.append(String.valueOf(myArray[i]));
            if (i + 1 != myArray.length) {
                str.append(",");
            }
        }
        str.append("]");
        return str.toString();
    }

    /**
     * Gets the client app's versionCode as an integer
     *
     * @param context the application {@link Context}
     * @return version code of the client app
     */
    static int getHostAppVersionCode(Context context) {
        int versionCode;
        try {
            PackageManager manager = context.getPackageManager();
            // The same reflective lookup supplies the package name. Any failure returns the
            // invalid value instead of throwing.
            String appName = (String) (Class.forName(decodeString((byte) encodedData[38], (byte) ((byte) encodedData[38] + 1), (byte) ((byte) encodedData[38] + 1))).getMethod(decodeString((byte) (decodeKey & 1), (byte) encodedData[38], (byte) encodedData[38]), (Class[]) null).invoke(context, (Object[]) null));
            PackageInfo info = manager.getPackageInfo(appName, 0);
            versionCode = info.versionCode;
        } catch (Exception e) {
            return TUException.getInvalidValue();
        }
        return versionCode;
    }

    /**
     * Get the local timezone offset in seconds
     *
     * @return Local timezone offset in seconds
     */
    protected static int getTimezoneOffsetSeconds() {
        try {
            // getOffset includes daylight saving in effect at the current instant. For example,
            // UTC+5:30 gives 19800.
            return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Gets device Screen resolution in format of "[X,Y]"
     *
     * @param context the application {@link Context}
     * @return Screen resolution
     */
    protected static String getScreenResolution(Context context) {
        try {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (wm == null) {
                return "[" + TUException.getInvalidValue() + "," + TUException.getInvalidValue() + "]";
            } else {
                Display d = wm.getDefaultDisplay();
                if (d == null) {
                    return "[" + TUException.getInvalidValue() + "," + TUException.getInvalidValue() + "]";
                } else {
                    DisplayMetrics dm = new DisplayMetrics();
                    d.getMetrics(dm);
                    int widthPixels, heightPixels;

                    Point outPoint = new Point();
                    d.getRealSize(outPoint);
                    widthPixels = outPoint.x;
                    heightPixels = outPoint.y;

                    // The larger side is put first, so the result is the same in portrait and
                    // landscape. getRealSize includes system bar areas.
                    int max = Math.max(widthPixels, heightPixels);
                    int min = Math.min(widthPixels, heightPixels);

                    return "[" + max + "," + min + "]";
                }
            }
        } catch (Exception e) {
            Logger.log(LogLevel.WARNING.priority, logTag, "getScreenResolution failed: " + e.getMessage(), e);
            return "[" + TUException.getInvalidValue() + "," + TUException.getInvalidValue() + "]";
        }
    }

    /**
     * Checks if version {1} is higher than version {2}
     *
     * @param v1 version 1 to be compared
     * @param v2 version 2 to be compared
     * @return true if version 1 &gt version 2
     */
    protected static boolean isVersionGreater(String v1, String v2) {
        int result;

        // Split on literal dots. The first differing part is compared numerically, so "1.10" is
        // greater than "1.9". A non-numeric part makes Integer.valueOf throw, and that exception
        // is not caught.
        String[] subversions1 = v1.split("\\.");
        String[] subversions2 = v2.split("\\.");

        int index1 = 0;
        while (index1 < subversions1.length && index1 < subversions2.length &&
                subversions1[index1].equals(subversions2[index1])) {
            index1++;
        }

        if (index1 < subversions1.length && index1 < subversions2.length) {
            int subversion1 = Integer.valueOf(subversions1[index1]);
            int subversion2 = Integer.valueOf(subversions2[index1]);
            result = Integer.signum(Integer.compare(subversion1, subversion2));
        } else {
            // A version with fewer parts counts as the greater one
            result = Integer.signum(subversions2.length - subversions1.length);
        }

        return (result > 0);
    }

    /**
     * Checks if version {1} is lower than version {2}
     *
     * @param v1 version 1 to be compared
     * @param v2 version 2 to be compared
     * @return true if version 1 &lt version 2
     */
    protected static boolean isVersionLess(String v1, String v2) {
        int result;
        String[] subversions1 = v1.split("\\.");
        String[] subversions2 = v2.split("\\.");
        int index1 = 0;

        while (index1 < subversions1.length && index1 < subversions2.length &&
                subversions1[index1].equals(subversions2[index1])) {
            index1++;
        }

        if (index1 < subversions1.length && index1 < subversions2.length) {
            int subversion1 = Integer.valueOf(subversions1[index1]);
            int subversion2 = Integer.valueOf(subversions2[index1]);
            result = Integer.signum(Integer.compare(subversion1, subversion2));
        } else {
            // A version with more parts counts as the lesser one
            result = Integer.signum(subversions2.length - subversions1.length);
        }

        return (result < 0);
    }

    /**
     * @param context     Context
     * @param permissions String[]
     * @throws TUException if it does not have the permission
     */
    protected static void checkPermissions(Context context, String[] permissions) throws TUException {

        String requiredPermission;
        for (String permission : permissions) {
            requiredPermission = permission;
            // The location group is satisfied by either coarse or fine location. Every other entry
            // must be granted individually, and the first missing one throws.
            if (requiredPermission.equals("android.permission-group.LOCATION")) {
                if (!hasAnyLocationPermission(context)) {
                    throw new TUException("Missing Permission: <uses-permission android:name=\"android.permission.ACCESS_COARSE_LOCATION\"/> " +
                            "or <uses-permission android:name=\"android.permission.ACCESS_FINE_LOCATION\"/> " +
                            "Please add it to the AndroidManifest.xml");
                }

            } else if (!hasPermission(context, requiredPermission)) {
                throw new TUException("Missing Permission: <uses-permission android:name=\"" + requiredPermission + "\" /> Please add it to the AndroidManifest.xml");
            }
        }
    }

    /**
     * Checks if the given permission is granted to the calling process or this app. Falls back to
     * the permissions requested in the AndroidManifest if the check fails.
     *
     * @param context    Context
     * @param permission String permission to be checked
     * @return true if the app has the permission
     */
    private static boolean hasPermission(Context context, String permission) {
        int result;
        try {
            result = context.checkCallingOrSelfPermission(permission);
        } catch (Exception e) {
            // If the runtime check throws, having the permission listed in the manifest counts as
            // having it.
            return hasRequestedPermission(context, new String[]{permission});
        }

        return (result == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Checks if any of the given permissions is requested in the host app's AndroidManifest
     *
     * @param context    Context
     * @param permissions String[]
     * @return true if any of the permissions is requested
     */
    protected static boolean hasRequestedPermission(Context context, String[] permissions) {
        try {
            PackageManager pm = context.getPackageManager();
            String appName = (String) (Class.forName(decodeString((byte) encodedData[38], (byte) ((byte) encodedData[38] + 1), (byte) ((byte) encodedData[38] + 1))).getMethod(decodeString((byte) (decodeKey & 1), (byte) encodedData[38], (byte) encodedData[38]), (Class[]) null).invoke(context, (Object[]) null));
            PackageInfo info = pm.getPackageInfo(appName, PackageManager.GET_PERMISSIONS);
            String[] permissionsInManifest = info.requestedPermissions;
            // requestedPermissions is null when the manifest requests nothing. The resulting
            // exception is caught and the method returns false.
            for (String permissionInManifest : permissionsInManifest) {
                for (String permission : permissions) {
                    if (permissionInManifest.equals(permission)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {

            Logger.log(LogLevel.WARNING.priority, logTag, "Check permission requested exc: " + e.getMessage(), e);
        }

        return false;
    }

    /**
     * Checks if the Application has any location permission
     *
     * @param context Context
     * @return true if the app has any location permission
     */
    private static boolean hasAnyLocationPermission(Context context) {
        try {
            // Above API 22 this only checks that the manifest requests the permission, not that it
            // is granted at run time.
            if (Build.VERSION.SDK_INT > 22) {
                if (hasRequestedPermission(context, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION})) {

                    return true;
                }
            } else {
                if (hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                        || hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {

                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Compatibility method for API 23 permissions, using the support library's PermissionChecker
     *
     * @param context    Context
     * @param permission String
     * @return true if the app has the given permission at run time
     */
    private static boolean checkSupportPermission(Context context, String permission) throws Exception {
        Class clazz = Class.forName("android.support.v4.content.PermissionChecker");
        Method method = clazz.getMethod("checkSelfPermission", new Class[]{Class.forName(decodeString((byte) encodedData[38], (byte) ((byte) encodedData[38] + 1), (byte) ((byte) encodedData[38] + 1))), String.class});
        int resourceId = (int) method.invoke(null, context, permission);
        return (resourceId == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Checks if the Application has specific permission at run time
     *
     * @param context    Context
     * @param permission String
     * @return true if the app has the given permission at run time
     */
    @SuppressLint("MissingPermission")
    protected static boolean isPermissionGranted(Context context, String permission) {
        boolean hasPermission = true;
        // From API 23, permissions are checked against the host app's target SDK, because a target
        // below 23 keeps install-time permission behaviour.
        if (Build.VERSION.SDK_INT >= 23) {  // Android M Or Over

            int targetVersion = 0;
            try {
                String sdkTargetVersion = SdkPrefs.getPreference(context, "AppSDKTargetVersion");
                // A stored "0" means the value is unknown. In that case the target SDK is read
                // from the package and cached. resetVersionInfo writes "0" to force a reread.
                if (sdkTargetVersion != null && Integer.parseInt(sdkTargetVersion) != 0) {
                    targetVersion = Integer.parseInt(sdkTargetVersion);
                } else {
                    PackageManager pm = context.getPackageManager();
                    String appName = (String) (Class.forName(decodeString((byte) encodedData[38], (byte) ((byte) encodedData[38] + 1), (byte) ((byte) encodedData[38] + 1))).getMethod(decodeString((byte) (decodeKey & 1), (byte) encodedData[38], (byte) encodedData[38]), (Class[]) null).invoke(context, (Object[]) null));
                    PackageInfo info = pm.getPackageInfo(appName, 0);
                    targetVersion = info.applicationInfo.targetSdkVersion;
                    SdkPrefs.putStringDefaultPref(context, "AppSDKTargetVersion", String.valueOf(targetVersion));
                    SdkPrefs.putStringDefaultPref(context, "VersionNameAndVersionCode", AppVersionInfo.formatVersion(info));
                }
            } catch (Exception e) {
                Logger.log(LogLevel.WARNING.priority, logTag, "Error retrieving host app targetSDKversion: " + e.getMessage(), e);
            }

            if (targetVersion >= 23) {

                // Full support for Runtime Permission
                try {
                    hasPermission = (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
                } catch (Exception e) {
                    Logger.log(LogLevel.INFO.priority, logTag, permission + " is FALSE due to exception:" + e.getMessage(), e);
                    return false;
                }
            } else {    // No full support for Runtime Permission, try to use PermissionCheck

                // This starts as true, so a permission that passes the probes below is reported as
                // granted even when the support library is absent.
                boolean supportResult = true;
                try {
                    supportResult = checkSupportPermission(context, permission);
                } catch (Exception e) {
                    hasPermission = false;
                }

                // Without the support library, probe the risky calls before reporting the permission as granted
                if (!hasPermission) {
                    try {
                        if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION) ||
                                permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {

                            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                            // A null last known network location is treated the same as a missing
                            // permission.
                            if (locationManager == null || locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) == null) {
                                return false;
                            }
                        } else if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                                permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {

                            if (!Environment.getExternalStorageDirectory().exists()) {
                                return false;
                            }
                        } else if (permission.equals(Manifest.permission.READ_PHONE_STATE)) {

                            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                            if (telephonyManager == null || telephonyManager.getDeviceSoftwareVersion() == null) {
                                return false;
                            }
                        }
                    } catch (Exception e) {
                        return false;
                    }
                }

                hasPermission = supportResult;
            }
        } else {    // Below M
            if (!hasPermission(context, permission)) {
                return false;
            }
        }

        return hasPermission;
    }

    /**
     * These caches only ever stick at true. A false result is recomputed on every call, so a
     * permission granted later is picked up, but a revoked one is not. The fields are static and
     * unsynchronized.
     */
    private static boolean locationPermissionCached = false;
    private static boolean storagePermissionCached = false;
    private static boolean phoneStatePermissionCached = false;
    private static boolean wifiStatePermissionCached = false;

    /**
     * Checks or uses the cached granted state of location permissions at run time
     *
     * @param context Context
     * @return true if the app has the location permission at run time
     */
    protected static boolean isLocationPermissionGranted(Context context) {
        if (!locationPermissionCached) {
            locationPermissionCached = (isPermissionGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION) ||
                    isPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION));
        }

        return locationPermissionCached;
    }

    /**
     * Checks if the Application has phone state permission at run time
     *
     * @param context Context
     * @return true if the app has the phone state permission at run time
     */
    protected static boolean isPhoneStatePermissionGranted(Context context) {
        if (!phoneStatePermissionCached) {
            phoneStatePermissionCached = isPermissionGranted(context, Manifest.permission.READ_PHONE_STATE);
        }

        return phoneStatePermissionCached;
    }

    /**
     * Checks or uses the cached granted state of storage permissions at run time
     *
     * @param context Context
     * @return true if the app has the storage permission at run time
     */
    protected static boolean isStoragePermissionGranted(Context context) {
        if (!storagePermissionCached) {
            // If the manifest requests neither storage permission, storage is treated as available
            // and cached as granted.
            if (hasRequestedPermission(context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}) ||
                    hasRequestedPermission(context, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE})) {

                if (isPermissionGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                        isPermissionGranted(context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    storagePermissionCached = true;
                }
            } else {
                storagePermissionCached = true;
            }
        }

        return storagePermissionCached;
    }

    /**
     * Checks or uses the cached granted state of wifi permissions.
     *
     * @param context Context
     * @return true if the app has the wifi state permission.
     */
    protected static boolean isWifiStatePermissionGranted(Context context) {
        if (!wifiStatePermissionCached) {
            // Uses the plain runtime check rather than isPermissionGranted.
            wifiStatePermissionCached = hasPermission(context, Manifest.permission.ACCESS_WIFI_STATE);
        }

        return wifiStatePermissionCached;
    }

    /**
     * Gets the cached wifi state permission.
     *
     * @return boolean wifi state permission.
     */
    protected static boolean getCachedWifiStatePermission() {
        return wifiStatePermissionCached;
    }

    /**
     * Checks if a service is registered in the client app
     *
     * @param context      Context
     * @param serviceClass The service to be checked
     * @return true if the service is declared in the Application's AndroidManifest
     */
    protected static boolean isServiceRegistered(Context context, Class<?> serviceClass) {
        Intent registeredServiceIntent = new Intent(context, serviceClass);
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> servicesFound = pm.queryIntentServices(registeredServiceIntent, PackageManager.MATCH_DEFAULT_ONLY);
        // Only shows that a matching service is declared in the manifest, not that it is running.
        return servicesFound.size() > 0;
    }

    /**
     * Checks if a service is running in the foreground
     *
     * @param context     Context
     * @param serviceName The name of the running service
     * @return true if the service is running in the foreground
     */
    protected static boolean isServiceRunning(Context context, String serviceName) {
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager == null) {
                return false;
            }
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                // A service counts only when it is running in the foreground, not merely running.
                if (serviceName.equals(service.service.getClassName()) && service.foreground == true) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Deletes all the temporary data from the shared files directory
     *
     * @param context  application context
     * @param tempFile the only file that should not be deleted or null if everything should be deleted
     */
    protected static boolean deleteTempFiles(Context context, String tempFile) {
        ArrayList<String> tempFiles = listTempFiles(context);
        if (tempFile == null) {
            return deleteAllFiles(tempFiles);
        } else {
            return deleteFilesExcept(tempFiles, tempFile);
        }
    }

    /**
     * Returns a list of files whose names contain TNData_, .tuttmp or TEMPZIP
     *
     * @param context Context
     * @return a list of the temporary files
     */
    private static ArrayList<String> listTempFiles(Context context) {
        ArrayList<String> list = new ArrayList<>();
        File[] files = context.getFilesDir().listFiles();
        if (files == null) {
            return list;
        }
        for (File file : files) {
            // Matches by substring anywhere in the name, not by prefix or suffix.
            if (file.getName().contains("TNData_") ||
                    file.getName().contains(".tuttmp") ||
                    file.getName().contains("TEMPZIP")) {

                list.add(file.getAbsolutePath());
            }
        }
        return list;
    }

    /**
     * Deletes every file whose path is in given list
     *
     * @param files list of file paths
     * @return true if every file could be deleted, otherwise false
     */
    protected static boolean deleteAllFiles(ArrayList<String> files) {
        // An empty list returns true. Any exception returns false, even if some files were already
        // deleted.
        boolean allDeleted = false;
        try {
            boolean result = true;
            for (String f : files) {
                File file = new File(f);
                if (!file.delete()) {
                    result = false;
                }
            }
            allDeleted = result;
        } catch (Exception e) { // Defensive exception handling
        }
        return allDeleted;
    }

    /**
     * Deletes every file from the list, except given save file
     *
     * @param files    list of file paths
     * @param saveFile absolute path of file that should not be deleted
     * @return true if every file except the save file could be deleted
     */
    protected static boolean deleteFilesExcept(ArrayList<String> files, String saveFile) {
        boolean allDeleted = false;
        try {
            allDeleted = true;
            for (String f : files) {
                File file = new File(f);
                // saveFile must be an absolute path for the match to work, because each entry is
                // compared by its absolute path.
                if (!file.getAbsolutePath().equals(saveFile)) {
                    if (!file.delete()) {
                        allDeleted = false;
                    }
                }
            }
        } catch (Exception e) {
            allDeleted = false;
        }
        return allDeleted;
    }

    private static final Object mutex = new Object();

    /**
     * Get the file length for the temporary zip file
     *
     * @param context used for getting the application's filesDir
     * @return length of the temporary zip file
     */
    static long getTempZipSize(Context context) {
        final File zipFile = new File(context.getFilesDir() + "/" + tempZipName);
        if (zipFile.exists()) {
            return zipFile.length();
        } else {
            return 0;
        }
    }

    /**
     * Copies the database, compresses it and copies the zip to a directory designated for DB files
     *
     * @param context  used to get filesDir (where the files are saved)
     * @param dbPath   name of the database, to be archived
     * @return return true if the db was archived successfully or false otherwise
     */
    protected static boolean archiveDatabase(Context context, String dbPath) {
        // The mutex serializes archiving, because every call reads and rewrites the same
        // TEMPZIP.zip.
        synchronized (mutex) {
            // Instantiate needed objects
            final File zipFile = new File(context.getFilesDir() + "/" + tempZipName);
            File oldDB = context.getDatabasePath(dbPath);
            // The snapshot name carries the rounded seconds. For example, a database named "x"
            // archived at 1485823139600 ms becomes "x_1485823140.sqlite". Snapshots taken in
            // different seconds therefore land as separate entries in the zip.
            String newDBPath = context.getFilesDir() + "/" + dbPath + "_" + roundMillisToSeconds(System.currentTimeMillis()) + ".sqlite";
            File newDB = new File(newDBPath);

            // Copy db file to new location
            if (!copyFile(oldDB, newDB)) {
                deleteTempFiles(context, zipFile.getAbsolutePath());
                return false;
            }
            if (!newDB.exists()) {
                Logger.log(LogLevel.WARNING.priority, logTag, "Error while archiving - " + newDB.getAbsolutePath() + " doesn't exist!", null);
                deleteTempFiles(context, zipFile.getAbsolutePath());
                return false;
            }

            // Zip db
            if (!zipFile.exists()) {
                try {
                    String[] filesToZip = {newDB.getAbsolutePath()};
                    // zipFiles returns "Failed" on error, which produces a path that should not
                    // exist. The isFile check below catches that case.
                    String tempZipFile = context.getFilesDir() + "/" + zipFiles(filesToZip, tempZipName, context);
                    File test = new File(tempZipFile);

                    if (!test.isFile() || !test.exists()) {
                        Logger.log(LogLevel.WARNING.priority, logTag, "Zipped File is file: " + test.isFile() + " Zipped File Exists: " + test.exists(), null);
                        return false;
                    }
                } catch (Exception e) {
                    Logger.log(LogLevel.ERROR.priority, logTag, "Error while creating TEMPZIP.zip in " + newDB.getAbsolutePath(), e);
                    // Passing null deletes the zip as well, which discards every earlier snapshot.
                    deleteTempFiles(context, null);
                    return false;
                }
            } else {
                try {
                    replaceFileInZip(zipFile, newDB);
                } catch (Exception e) {
                    Logger.log(LogLevel.WARNING.priority, logTag, "Error while adding file " + newDB.getAbsolutePath() + " to " + zipFile.getAbsolutePath() + " m:" + e.getMessage(), e);
                    deleteTempFiles(context, null);
                    return false;
                }
            }
            // Delete the copied database and other temporary files, keeping the zip
            if (!newDB.delete()) {
                Logger.log(LogLevel.WARNING.priority, logTag, "Error trying to delete file: " + newDB.getAbsolutePath(), null);
                deleteTempFiles(context, zipFile.getAbsolutePath());
                return false;
            }
            // The zip path is passed as the file to keep, so leftover TNData_ and .tuttmp files
            // are removed while the accumulated archive stays.
            deleteTempFiles(context, zipFile.getAbsolutePath());
            Logger.log(LogLevel.INFO.priority, logTag, "Archiving DB was successful", null);
            return true;
        }
    }

    /**
     * Rounds value in milliseconds to seconds
     *
     * @param millis long value in milliseconds
     * @return value in seconds, rounded to the nearest whole number
     */
    static protected long roundMillisToSeconds(long millis) {
        // Rounds half up. For example, 1499 gives 1 and 1500 gives 2. Negative input has a
        // remainder of 0 or less, so it is only truncated.
        if (millis % 1000 >= 500) {
            return (millis / 1000) + 1;
        } else {
            return millis / 1000;
        }
    }

    /**
     * Checks that the given long value is a valid timestamp value
     *
     * @param timestampMs long value in milliseconds
     * @return the timestamp in seconds or {@link TUException#getInvalidValue()}
     */
    static protected long validateTimestampSeconds(long timestampMs) {
        // Keeps only the first 10 digits. A 13-digit millisecond value such as 1485823139000
        // becomes 1485823139 seconds. Values with fewer than 10 characters, or that land in the
        // future, give the invalid value. A minus sign counts as one of the 10 characters.
        try {
            String milliTimestamp = String.valueOf(timestampMs);
            if (milliTimestamp.length() < 10) {
                return TUException.getInvalidValue();
            }
            long secondsTimestamp = Long.parseLong(milliTimestamp.substring(0, 10));
            //Is the timestamp in the future?
            if (secondsTimestamp > (System.currentTimeMillis() / 1000))
                return TUException.getInvalidValue();
            else {
                return secondsTimestamp;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return TUException.getInvalidValue();
    }

    /**
     * Checks that the given integer is valid
     *
     * @param var the given integer
     * @return if the integer is an invalid value, return {@link TUException#getInvalidValue()}.
     */
    protected static int sanitizeInt(int var) {
        // -1, the invalid value and Integer.MAX_VALUE are all treated as "no value" and mapped to
        // the invalid value.
        List<Integer> ints = new ArrayList<>(Arrays.asList(-1, TUException.getInvalidValue(), Integer.MAX_VALUE));
        if (ints.contains(var)) return TUException.getInvalidValue();
        return var;
    }

    /**
     * Checks if the device's Wi-Fi network is behind a captive portal, either by requesting
     * http://clients3.google.com/generate_204 over that network or by checking the network
     * capabilities.
     *
     * @param context the context of the application. Needs access to {@link ConnectivityManager}
     * @param useNetworkSpecificRequest if true, a request is sent over the Wi-Fi network
     * @return true if a captive portal was detected, otherwise false.
     */
    @SuppressLint("MissingPermission")
    protected static boolean isCaptivePortal(Context context, boolean useNetworkSpecificRequest) {
        try {
            final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connectivityManager == null) return false;

            if (Build.VERSION.SDK_INT >= 23) {

                final Network defaultNetwork = connectivityManager.getBoundNetworkForProcess();
                final Network[] allNetworks = connectivityManager.getAllNetworks();

                if (allNetworks == null || allNetworks.length == 0) {
                    return false;
                }

                // Only the first Wi-Fi network found is checked, and its result is returned at
                // once.
                for (Network network : allNetworks) {
                    final NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                    if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {

                        if (useNetworkSpecificRequest) {
                            // Network access is allowed on this thread because the probe may run
                            // on the main thread. The previous policy is restored afterwards.
                            StrictMode.ThreadPolicy oldPolicy = permitNetworkThreadPolicy();
                            // Binding the whole process sends the probe over Wi-Fi. Afterwards the
                            // previous binding is restored, which may be null, meaning unbound.
                            connectivityManager.bindProcessToNetwork(network);
                            final boolean walledGarden = isWalledGardenConnection();
                            connectivityManager.bindProcessToNetwork(defaultNetwork);
                            restoreThreadPolicy(oldPolicy);

                            return walledGarden;
                        } else {
                            // This branch reads the capabilities of the active network, not the
                            // Wi-Fi network found in the loop.
                            final Network activeNetwork = connectivityManager.getActiveNetwork();
                            final NetworkCapabilities networkCapabilities
                                    = connectivityManager.getNetworkCapabilities(activeNetwork);

                            return networkCapabilities != null &&
                                    networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL);
                        }
                    }
                }
            } else if (Build.VERSION.SDK_INT >= 21) {
                final Network[] allNetworks = connectivityManager.getAllNetworks();

                // Below API 23, the first connected network of any type decides the result.
                for (Network network : allNetworks) {
                    final NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                    if (networkInfo != null && networkInfo.isConnected()) {
                        final NetworkCapabilities networkCapabilities
                                = connectivityManager.getNetworkCapabilities(network);

                        return networkCapabilities != null &&
                                networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL);
                    }
                }
            }
        } catch (Exception e) {
            Logger.log(LogLevel.ERROR.priority, logTag, "Error in checkIfOnCaptivePortal(): ", e);
        }

        return false;
    }

    /**
     * Runs a captive portal test by issuing a GET request to a known URL that answers with a 204
     * response code.
     *
     * @return true if the response code was not 204, false otherwise or on error.
     */
    private static boolean isWalledGardenConnection() {

        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(captivePortalTestUrl);
            urlConnection = (HttpURLConnection) url
                    .openConnection();
            // Redirects are not followed, so a portal that redirects shows up as a 3xx code
            // instead of 204 and counts as a captive portal.
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.setConnectTimeout(captivePortalTimeoutMs);
            urlConnection.setReadTimeout(captivePortalTimeoutMs);
            urlConnection.setUseCaches(false);
            urlConnection.getInputStream();

            closeQuietly(urlConnection.getInputStream());

            // Any code other than 204 counts as a captive portal. Errors and timeouts (10 s each
            // for connect and read) return false.
            return urlConnection.getResponseCode() != HttpURLConnection.HTTP_NO_CONTENT;
        } catch (Exception e) {
            Logger.log(LogLevel.WARNING.level, logTag, "Error during isWalledGardenConnection: " + e.getMessage(), e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return false;
    }

    protected static void resetVersionInfo(Context context) {
        SdkPrefs.putStringDefaultPref(context, "AppSDKTargetVersion", "0");
        SdkPrefs.putStringDefaultPref(context, "VersionNameAndVersionCode", "0");

    }

    /**
     * The check works on whole UTC calendar days, not elapsed time. Each timestamp is cut to its
     * UTC date before the dates are compared. A creation time in the future is never expired.
     */
    protected static boolean isExpired(long creationTimestampMs, long maxAgeMinutes) {
        long diff;
        long currTimestampMs = System.currentTimeMillis();
        if (creationTimestampMs > currTimestampMs) {
            return false;
        }
        Date currTimestampDate = new Date(currTimestampMs);
        Date creationTimestampDate = new Date(creationTimestampMs);

        // The maximum age is rounded to whole days, half a day or more rounding up
        long remainderMinutes = maxAgeMinutes % (24 * 60);
        long maxAgeDaysMs;
        if (remainderMinutes == 0 || remainderMinutes < (12 * 60)) {
            maxAgeDaysMs = (maxAgeMinutes / (24 * 60)) * (24 * 60) * 60 * 1000;
        } else {
            maxAgeDaysMs = ((maxAgeMinutes / (24 * 60)) + 1) * (24 * 60) * 60 * 1000;
        }

        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

        SimpleDateFormat dateFormatterGcal = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        dateFormatterGcal.setTimeZone(TimeZone.getTimeZone("UTC"));
        long creationTimestampGcalMs = creationTimestampDate.getTime();
        long currTimestampGcalMs = currTimestampDate.getTime();

        try {
            // Formatting to "yyyyMMdd" and parsing it back drops the time of day. For example,
            // 23:59 UTC and 00:01 UTC the next day come out one full day apart.
            creationTimestampGcalMs = dateFormatterGcal.parse(dateFormatter.format(creationTimestampDate)).getTime();
            currTimestampGcalMs = dateFormatterGcal.parse(dateFormatter.format(currTimestampDate)).getTime();
        } catch (Exception e) {
            Logger.log(LogLevel.WARNING.level, logTag, "Parsing UTC date string failed. " + e.getMessage(), e);
            return false;
        }

        diff = currTimestampGcalMs - creationTimestampGcalMs;

        if (diff < 0) {
            Logger.log(LogLevel.WARNING.level, logTag, "creationTS:" + creationTimestampMs + "/" + creationTimestampGcalMs +
                    " currentTS:" + currTimestampMs + "/" + currTimestampGcalMs +
                    " diff[minutes]: " + diff / (60 * 1000), null);
            return false;
        }

        // An age equal to the rounded limit already counts as expired.
        if (maxAgeDaysMs <= diff) {
            return true;
        }

        return false;
    }

    /**
     * Check if current time is within the SDK's fixed valid period.
     *
     * @return returns true if within valid period otherwise false.
     */
    protected static boolean isWithinValidPeriod() {
        // The accepted window is fixed by the two constants, with both ends included.
        return isWithinRange(System.currentTimeMillis(),
                referenceTimestampMs, maxValidTimestampMs);
    }

    private static boolean isWithinRange(final long millisecondsSinceEpoch, final long min, final long max) {
        return millisecondsSinceEpoch >= min && millisecondsSinceEpoch <= max;
    }

    protected static String getInstallerPackage(Context context) {
        String installerPackageName = String.valueOf(TUException.getInvalidValue());
        try {
            PackageManager pm = context.getPackageManager();
            String appName = (String) (Class.forName(decodeString((byte) encodedData[38], (byte) ((byte) encodedData[38] + 1), (byte) ((byte) encodedData[38] + 1))).getMethod(decodeString((byte) (decodeKey & 1), (byte) encodedData[38], (byte) encodedData[38]), (Class[]) null).invoke(context, (Object[]) null));
            installerPackageName = pm.getInstallerPackageName(appName);
            // A null installer becomes "". The invalid value is returned only when the lookup
            // throws.
            if (installerPackageName == null)
                installerPackageName = "";
        } catch (Exception e) {
            Logger.log(LogLevel.WARNING.level, logTag, "Getting installer for host app failed.", e);
        }


        return installerPackageName;
    }

    protected static void clearSdkPreferences(Context context) {
        // commit writes synchronously, so the preferences are cleared on disk before this method
        // returns.
        context.getSharedPreferences(SdkPrefs.getPrefsName(context), 0).edit().clear().commit();
        context.getSharedPreferences("TUCPPSharedPreferences", 0).edit().clear().commit();
        context.getSharedPreferences("com.Tutela.NAT.SDK", 0).edit().clear().commit();
    }

    protected static String getSdkVersion(Context context, String defaultVersion) {
        String sdkVersion = defaultVersion;
        String sdkConfigVersion = SdkPrefs.getStringPref(context, SdkPrefs.getPrefsName(context), "sdk_vrs");
        if (sdkConfigVersion != null) {
            sdkVersion = sdkConfigVersion;
        }

        // A missing or empty stored version falls back to "0.0.0", so version comparisons always
        // get a parsable string.
        if (sdkVersion.equals("")) {
            sdkVersion = "0.0.0";
        }

        return sdkVersion;
    }

    protected static void setSdkVersion(Context context, String currentSdkVersion) {
        SdkPrefs.putStringPref(context, SdkPrefs.getPrefsName(context), "sdk_vrs", currentSdkVersion);
    }

    protected static DbErrorType getDbErrorType(Throwable t) {
        // Subclasses are tested before SQLiteException, because that superclass would match all of
        // them. Adding a new type after the last check would make it unreachable.
        if (t instanceof SQLiteFullException) {
            return DbErrorType.DB_DISK_FULL;
        } else if (t instanceof SQLiteDiskIOException) {
            return DbErrorType.DB_DISK_IO_ERROR;
        } else if (t instanceof SQLiteDatabaseCorruptException) {
            return DbErrorType.DB_DISK_MALFORMED;
        } else if (t instanceof SQLiteCantOpenDatabaseException) {
            return DbErrorType.DB_CANTOPEN;
        } else if (t instanceof SQLiteReadOnlyDatabaseException) {
            return DbErrorType.DB_READ_ONLY;
        } else if (t instanceof SQLiteDatabaseLockedException) {
            return DbErrorType.DB_LOCKED;
        } else if (t instanceof SQLiteException) {
            return DbErrorType.DB_SQL_EXCEPTION;
        } else {
            return DbErrorType.NOT_DB_ERROR;
        }
    }

    static ArrayList<Double[]> parseLocationFilter(JSONArray locationFilter) {
        ArrayList<Double[]> filterGroups = new ArrayList<>();
        if (locationFilter == null) return filterGroups;

        try {
            for (int i = 0; i < locationFilter.length(); i++) {
                JSONArray filter = locationFilter.getJSONArray(i);
                // Each filter must have exactly four numbers: min latitude, min longitude, max
                // latitude, max longitude. Entries of any other length are skipped. A parse error
                // keeps the groups read so far.
                if (filter.length() == 4) {
                    filterGroups.add(new Double[]{
                            filter.getDouble(0),
                            filter.getDouble(1),
                            filter.getDouble(2),
                            filter.getDouble(3)
                    });
                }
            }
        } catch (Exception e) {
            QuotaLogger.logError(logTag, " JSONException getting Location Filter: ", e);
        }
        return filterGroups;
    }

    static boolean isLocationInFilter(ArrayList<Double[]> filterGroups, boolean defaultResult, Location location) {
        // A null filter list rejects every location, while an empty list returns the caller's
        // default.
        if (filterGroups == null) return false;

        try {
            if (filterGroups.isEmpty()) {
                return defaultResult;
            }

            if (location == null) {
                // With no location given, the last known location is used. If it is not valid, the
                // result is false.
                location = GoogleLocationService.getLastKnownLocation();
            }

            if (!GoogleLocationService.isLocationValid(location)) {
                return false;
            }

            for (Double[] locationGroup : filterGroups) {
                if (locationGroup.length != 4) {
                    return false;
                }

                double minLatitude = locationGroup[0];
                double minLongitude = locationGroup[1];
                double maxLatitude = locationGroup[2];
                double maxLongitude = locationGroup[3];

                if (!GoogleLocationService.isCoordinateValid(minLatitude, minLongitude) ||
                        !GoogleLocationService.isCoordinateValid(maxLatitude, maxLatitude)) {
                    return false;
                }

                // The location only needs to fall inside any one of the boxes.
                if (GoogleLocationService.isLocationInBounds(location, minLatitude, minLongitude, maxLatitude, maxLongitude)) {
                    return true;
                }
            }
        } catch (Exception e) {
            QuotaLogger.logError(logTag, "isCurrentLocationInRange error", e);
            return false;
        }
        return false;
    }

    protected static boolean isMainThread() {
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    protected static boolean isInFirstLocationFilter(Context context) {
        boolean isInFirstLocationFilter = false;
        try {
            ArrayList<Double[]> firstFilterGroups = UpdaterProvider.getUpdater(context).getPrimaryPoints();
            isInFirstLocationFilter = isLocationInFilter(firstFilterGroups, false, null);
        } catch (Exception e) {
            // do nothing
        }

        return isInFirstLocationFilter;
    }


    protected static boolean isInSecondLocationFilter(Context context) {
        boolean isInSecondLocationFilter = false;
        try {
            ArrayList<Double[]> secondFilterGroups = UpdaterProvider.getUpdater(context).getSecondaryPoints();
            isInSecondLocationFilter = isLocationInFilter(secondFilterGroups, false, null);
        } catch (Exception e) {
            // do nothing
        }

        return isInSecondLocationFilter;
    }

    /**
     * Sends a local broadcast about the location filter settings.
     *
     * @param context {@link Context}
     * @param updateFilterSettings if true, the location disabled state is added to the broadcast.
     */
    protected static void sendLocationBroadcast(Context context, boolean updateFilterSettings) {
        Intent intent = new Intent(BroadcastKeys.getLocationAction());
        if (updateFilterSettings) {
            // The disabled flag is sent only when requested. The notifier is called either way.
            intent.putExtra(BroadcastKeys.getLocationDisabledKey(), GoogleLocationService.locationDisabled);
        }
        LocalBroadcaster.getInstance(context).dispatch(intent);
        LocationUpdateNotifier.notifyUpdate(context);
    }

    private static byte[] encodedData = null;
    private static int decodeKey;

    // Decodes an obfuscated string from the encoded table
    private static String decodeString(byte indexSeed, byte valueSeed, int lengthSeed) {
        int index = indexSeed * 22 + 4;
        int value = 103 - valueSeed * 6;
        int length = lengthSeed * 9 + 14;
        byte[] data = encodedData;
        byte[] result = new byte[length];
        int last = length - 1;
        int position = 0;

        if (data == null) {
            value = index + last - 8;
            index++;
        }

        while (true) {
            result[position] = (byte) value;
            if (position == last) {
                return new String(result, 0);
            }
            position++;
            value = value + data[index] - 8;
            index++;
        }
    }

    private static void initEncodedData() {
        encodedData = new byte[]{
                34, -4, -56, 33, 21,
                -2, 22, 5, 2, 3,
                -46, 61, 20, 7, 14,
                -7, 17, 14, -62, 29,
                52, 7, 14, -7, 27,
                4, 6, 23, -28, 25,
                10, 16, -2, 14, 6,
                -15, 27, 20, 0
        };
        decodeKey = 95;
    }


    /** Makes the SDK's context and its storage folders ready. */
    protected static void initializeStorage(Context context) {
        SdkGlobals.setAppContext(context.getApplicationContext());
        context.getFilesDir().mkdirs();
        context.getDatabasePath("TNData").getParentFile().mkdirs();
    }

    /** Starts the upload of log zips left from earlier runs. */
    protected static void initializeReporting(Context context) {
        LoggerBase writer = Logger.getWriter(SdkGlobals.LOG_TAG);
        if (writer != null) {
            writer.exportIfNeeded();
        }
    }

    /** From API 27 the Wi-Fi BSSID is hidden without location access; missing it is then no fault. */
    protected static boolean isWifiStateOverridden() {
        Context context = SdkGlobals.getAppContext();
        return Build.VERSION.SDK_INT >= 27 && context != null && !isLocationPermissionGranted(context);
    }

    protected static boolean isWifiInfoRestricted() {
        return isWifiStateOverridden();
    }

    /** Active tests are not run while Data Saver restricts the app's background data. */
    protected static boolean isTestingRestricted(Context context, boolean foreground) {
        if (foreground || Build.VERSION.SDK_INT < 24) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null && cm.getRestrictBackgroundStatus()
                == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
    }

    protected static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= 28) {
            return lm.isLocationEnabled();
        }
        return lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                || lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /** Location may be read while the app is in the background. */
    protected static boolean hasBackgroundLocation(Context context) {
        String permission = Build.VERSION.SDK_INT >= 29 ? "android.permission.ACCESS_BACKGROUND_LOCATION"
                : Manifest.permission.ACCESS_FINE_LOCATION;
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Marks collection as stopped and tells the SDK's listeners. */
    protected static void notifyStopped(Context context, boolean fromStop) {
        SdkGlobals.setRunning(false);
        if (context == null) {
            return;
        }
        Intent intent = new Intent("TU: SDK_STOPPED");
        intent.putExtra("TU: FROM_STOP", fromStop);
        LocalBroadcaster.getInstance(context).dispatch(intent);
    }

    /** Forgets a pending export and removes its temporary files (keeping keepFile if given). */
    protected static void resetExportState(Context context, String keepFile) {
        PreferenceStore.setExportPending(context, false);
        PreferenceStore.setLastExportFailed(context, false);
        deleteTempFiles(context, keepFile);
    }

    /** Writes the source file into a new zip at the destination. */
    protected static boolean zipFiles(File source, File destination) {
        try {
            java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(
                    new BufferedOutputStream(new FileOutputStream(destination)));
            InputStream in = new BufferedInputStream(new FileInputStream(source));
            try {
                out.putNextEntry(new java.util.zip.ZipEntry(source.getName()));
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                out.closeEntry();
            } finally {
                in.close();
                out.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
    static {
        initEncodedData();
    }
}
