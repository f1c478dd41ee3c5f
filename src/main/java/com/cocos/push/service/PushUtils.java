/*
 * Static helpers for the push service. They find the package that runs a service with a given
 * class name, build the intent for this app's push service action, and draw a package's icon into
 * a new bitmap.
 */
package com.cocos.push.service;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import java.util.List;

public final class PushUtils {
    private PushUtils() {
    }

    // The package whose running service has the given class name, or null when none runs it
    public static String findServicePackage(Context context, String className) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service; on newer platform versions the list
        // holds only the caller's own services.
        List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
        if (services == null) {
            return null;
        }
        for (ActivityManager.RunningServiceInfo info : services) {
            // Entries without a component are skipped; the first match in the list's order wins
            // when several packages run that class.
            if (info.service != null && className.equals(info.service.getClassName())) {
                return info.service.getPackageName();
            }
        }
        return null;
    }

    public static Intent getServiceIntent(Context context) {
        Intent intent = new Intent("cocos.push.service");
        // Limiting the intent to this app's package keeps the action from resolving to another
        // app's service.
        intent.setPackage(context.getPackageName());
        return intent;
    }

    // A new bitmap of the package's icon (the caller recycles it)
    public static Bitmap getAppIcon(Context context, String packageName) throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        Drawable drawable = pm.getApplicationInfo(packageName, 0).loadIcon(pm);
        // Sized from the drawable's intrinsic size; createBitmap throws IllegalArgumentException
        // when either dimension is zero or less.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Bounds must be set before draw, or the drawable draws into an empty rectangle.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}
