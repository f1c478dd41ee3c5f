/*
 * Handles the push system's broadcasts: SDK update and timer signals, keep-alive checks on
 * schedule or boot, showing a push notification, and handling a tap on one. A SHOW broadcast
 * builds a notification whose content intent is a CANCEL broadcast back to this same package,
 * carrying the message's ids, params and open-url settings. When that notification is tapped, the
 * CANCEL branch removes it by the shared random id and forwards the same extras to the push
 * service as command 3. UPDATE either restarts this app's own service or hands a timer code to the
 * ServiceHandler singleton.
 */
package com.cocos.push.client;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.cocos.push.service.ServiceHandler;
import com.cocos.push.service.PushUtils;
import com.cocos.push.service.util.ImageLoader;
import com.cocos.push.service.util.LogUtil;

import java.lang.reflect.Field;

/**
 * All work runs synchronously in onReceive, one branch per action string; any other action is
 * ignored.
 */
public class CCPushClientReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.cocos.push.service.action.UPDATE".equals(intent.getAction())) {
            // A newer SDK version means the running service is stopped and started again; both
            // intents target this app's own package, and no timer code is handled in this case.
            if (intent.getBooleanExtra("is_push_version_new", false)) {
                LogUtil.info("Current app sdk version is new. restart srvice. " + context.getPackageName());
                context.stopService(new Intent("cocos.push.service").setPackage(context.getPackageName()));
                Intent restartIntent = new Intent("cocos.push.service");
                restartIntent.setPackage(context.getPackageName());
                context.startService(restartIntent);
                return;
            }
            // -1 is the sentinel for no timer code; any other value is passed unchanged as the
            // Handler message what, so it must match a code ServiceHandler handles.
            int timerCode = intent.getIntExtra("timerCode", -1);
            if (timerCode != -1) {
                ServiceHandler handler = ServiceHandler.getInstance();
                handler.sendEmptyMessage(timerCode);
            }
        } else if ("com.cocos.push.service.action.AUTOCHECK".equals(intent.getAction()) || "android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
            // The service is started only when PushUtils.findServicePackage returns null for the
            // service class name.
            if (PushUtils.findServicePackage(context, "com.cocos.push.service.CCPushService") == null) {
                context.startService(PushUtils.getServiceIntent(context));
            }
        } else if ("com.cocos.push.service.action.notification.CANCEL".equals(intent.getAction())) {
            try {
                int notificationId;
                // A missing or -1 id falls back to cancelAll, so a CANCEL broadcast without an id
                // clears every notification this app posted.
                if (intent.hasExtra("notificationId")) {
                    notificationId = intent.getIntExtra("notificationId", -1);
                } else {
                    notificationId = -1;
                }
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationId != -1) {
                    notificationManager.cancel(notificationId);
                } else {
                    notificationManager.cancelAll();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Intent serviceIntent = new Intent();
            serviceIntent.setAction("cocos.push.service");
            // The package returned by findServicePackage is preferred; this app's own package is
            // the fallback when it returns null.
            String servicePackage = PushUtils.findServicePackage(context, "com.cocos.push.service.CCPushService");
            if (servicePackage == null) {
                servicePackage = context.getPackageName();
            }
            serviceIntent.setPackage(servicePackage);
            // Each extra is copied only when present; notifyOnClickConfirm defaults to false here,
            // while the SHOW branch defaults it to true.
            if (intent.hasExtra("notifyOnClickOpenUrl")) {
                serviceIntent.putExtra("notifyOnClickOpenUrl", intent.getStringExtra("notifyOnClickOpenUrl"));
            }
            if (intent.hasExtra("notifyOnClickConfirm")) {
                serviceIntent.putExtra("notifyOnClickConfirm", intent.getBooleanExtra("notifyOnClickConfirm", false));
            }
            if (intent.hasExtra("package")) {
                serviceIntent.putExtra("package", intent.getStringExtra("package"));
            }
            if (intent.hasExtra("appId")) {
                serviceIntent.putExtra("appId", intent.getStringExtra("appId"));
            }
            if (intent.hasExtra("msgId")) {
                serviceIntent.putExtra("msgId", intent.getStringExtra("msgId"));
            }
            if (intent.hasExtra("customParam")) {
                serviceIntent.putExtra("customParam", intent.getStringExtra("customParam"));
            }
            if (intent.hasExtra("notificationId")) {
                serviceIntent.putExtra("notificationId", intent.getIntExtra("notificationId", 0));
            }
            // The service always receives command 3, whatever command the incoming intent carries.
            serviceIntent.putExtra("command", 3);
            if (intent.hasExtra("params")) {
                serviceIntent.putExtra("params", intent.getStringExtra("params"));
            }
            if (intent.hasExtra("open_app")) {
                serviceIntent.putExtra("open_app", intent.getStringExtra("open_app"));
            }
            context.startService(serviceIntent);
        } else if ("com.cocos.push.service.action.notification.SHOW".equals(intent.getAction())) {
            String notifyTitle = intent.getStringExtra("notify_title");
            String notifyText = intent.getStringExtra("notify_text");
            String packageName = intent.getStringExtra("package");
            boolean isLocalTimer = intent.getBooleanExtra("is_local_timer", false);
            String customParam = null;
            String appId = null;
            String msgId = null;
            String openUrl = intent.getStringExtra("notify_on_click_open_url");
            // Defaults when absent: confirm, sound, vibrate and delete are true, custom alert is
            // false.
            boolean onClickConfirm = intent.getBooleanExtra("notify_on_click_confirm", true);
            boolean customAlert = intent.getBooleanExtra("notify_custom_alert", false);
            boolean alertSound = intent.getBooleanExtra("notify_alert_sound", true);
            boolean alertVibrate = intent.getBooleanExtra("notify_alert_vibrate", true);
            boolean alertDelete = intent.getBooleanExtra("notify_alert_delete", true);
            // Local-timer notifications carry a custom param instead of app and message ids; the
            // unused values stay null and are still put on the cancel intent as null extras.
            if (isLocalTimer) {
                customParam = intent.getStringExtra("notify_custom_param");
            } else {
                appId = intent.getStringExtra("notify_Appid");
                msgId = intent.getStringExtra("notify_Msgid");
            }
            String customIconUrl = null;
            if (intent.hasExtra("notifyCustomIconUrl")) {
                customIconUrl = intent.getStringExtra("notifyCustomIconUrl");
            }
            try {
                // The small icon is the target package's application icon; if that package is not
                // installed, NameNotFoundException skips the whole notification.
                int icon = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA).icon;
                // Random id in the range 0 to Integer.MAX_VALUE - 1; it is also the PendingIntent
                // request code, so each notification gets its own PendingIntent and
                // FLAG_UPDATE_CURRENT only replaces extras if two ids happen to match.
                int notificationId = (int) (Math.random() * Integer.MAX_VALUE);
                Notification notification = new Notification(icon, notifyTitle, System.currentTimeMillis());
                Intent cancelIntent = new Intent("com.cocos.push.service.action.notification.CANCEL");
                cancelIntent.setPackage(context.getPackageName());
                // Remote pushes follow the sender's alert settings; local-timer notifications
                // always use DEFAULT_ALL and auto-cancel.
                if (!isLocalTimer) {
                    // With a custom alert, sound and vibrate are added to defaults one at a time,
                    // and turning one off clears its field instead of adding a flag.
                    if (customAlert) {
                        if (alertSound) {
                            notification.defaults |= Notification.DEFAULT_SOUND;
                        } else {
                            notification.sound = null;
                        }
                        if (alertVibrate) {
                            notification.defaults |= Notification.DEFAULT_VIBRATE;
                        } else {
                            notification.vibrate = null;
                        }
                    } else {
                        notification.defaults = Notification.DEFAULT_ALL;
                    }
                    if (alertDelete) {
                        // flags is assigned rather than OR-ed, so exactly one of auto-cancel or
                        // no-clear is set.
                        notification.flags = Notification.FLAG_AUTO_CANCEL;
                    } else {
                        notification.flags = Notification.FLAG_NO_CLEAR;
                    }
                    // Open-url settings are attached only for a non-empty url, so the CANCEL
                    // branch forwards them only then.
                    if (!TextUtils.isEmpty(openUrl)) {
                        cancelIntent.putExtra("notifyOnClickOpenUrl", openUrl);
                        cancelIntent.putExtra("notifyOnClickConfirm", onClickConfirm);
                    }
                } else {
                    notification.defaults = Notification.DEFAULT_ALL;
                    notification.flags = Notification.FLAG_AUTO_CANCEL;
                }
                String customParams = intent.getStringExtra("notify_custom_params");
                String openApp = intent.getStringExtra("notify_open_app");
                cancelIntent.putExtra("command", 3);
                cancelIntent.putExtra("package", packageName);
                cancelIntent.putExtra("appId", appId);
                cancelIntent.putExtra("msgId", msgId);
                cancelIntent.putExtra("customParam", customParam);
                cancelIntent.putExtra("notificationId", notificationId);
                cancelIntent.putExtra("params", customParams);
                cancelIntent.putExtra("open_app", openApp);
                // setLatestEventInfo creates notification.contentView, which the icon replacement
                // below writes into, so it must come first.
                notification.setLatestEventInfo(context, notifyTitle, notifyText, PendingIntent.getBroadcast(context, notificationId, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                // Resolve the platform's internal icon view id so the notification icon can be replaced
                int iconViewId = 0;
                // On any lookup failure the error is only logged, iconViewId stays 0, and the
                // notification is still attempted.
                try {
                    Field field = Class.forName("com.android.internal.R$id").getField("icon");
                    field.setAccessible(true);
                    iconViewId = field.getInt(null);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                // A custom icon URL is tried first; when it is empty or loading returns null, the
                // target app's icon is used.
                Bitmap iconBitmap = null;
                if (!TextUtils.isEmpty(customIconUrl)) {
                    iconBitmap = ImageLoader.loadBitmap(context, customIconUrl);
                }
                if (iconBitmap == null) {
                    iconBitmap = PushUtils.getAppIcon(context, packageName);
                }
                try {
                    // notify sits in the same try as the icon change, so an exception while
                    // setting the bitmap means the notification is not posted.
                    notification.contentView.setImageViewBitmap(iconViewId, iconBitmap);
                    ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(notificationId, notification);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The bitmap is recycled whether or not notify succeeded; errors from recycle
                    // are ignored.
                    if (iconBitmap != null) {
                        try {
                            iconBitmap.recycle();
                        } catch (Exception e) {
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }
}
