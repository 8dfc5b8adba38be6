/*
 * Reads the application's label resource id from its ApplicationInfo and turns a string resource
 * id into text.
 */
package com.mivorio.dev27966.app215569;

import android.content.Context;

/**
 * The app's name, as the manifest labels the application.
 */
public class AppInfo {
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int resId) {
        return context.getString(resId);
    }
}
