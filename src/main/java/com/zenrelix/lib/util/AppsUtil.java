/*
 * Reports whether a package is present by scanning the device's installed-package list for an
 * exact match on the package name.
 */
package com.zenrelix.lib.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.List;

public class AppsUtil {
    public static boolean isAppInstalled(Context context, String packageName){
        Context applicationContext = context.getApplicationContext();
        PackageManager packageManager = applicationContext.getPackageManager();
        // GET_UNINSTALLED_PACKAGES also lists packages that were removed but kept their data, so
        // those count as installed too.
        List<PackageInfo> packageInfoList = packageManager.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
        for(PackageInfo packageInfo : packageInfoList){
            if(packageInfo.packageName.equals(packageName)){
                return true;
            }
        }
        return false;
    }
}
