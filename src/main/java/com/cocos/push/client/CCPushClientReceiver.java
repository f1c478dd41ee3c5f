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

public class CCPushClientReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && !TextUtils.equals("com.cocos.push.service.action.AUTOCHECK", intent.getAction()) && !TextUtils.equals("com.cocos.push.service.action.UPDATE", intent.getAction())) {
            new StringBuilder("ClientReceiver onReceive ").append(intent.getAction()).append(", Package=").append(context.getPackageName());
        }
        if ("com.cocos.push.service.action.UPDATE".equals(intent.getAction())) {
            if (intent.getBooleanExtra("is_push_version_new", false)) {
                new StringBuilder("ClientReceiver onReceive ").append(intent.getAction()).append(", Package=").append(context.getPackageName());
                LogUtil.info("Current app sdk version is new. restart srvice. " + context.getPackageName());
                context.stopService(new Intent("cocos.push.service").setPackage(context.getPackageName()));
                Intent intent2 = new Intent("cocos.push.service");
                intent2.setPackage(context.getPackageName());
                context.startService(intent2);
                return;
            }
            int intExtra = intent.getIntExtra("timerCode", -1);
            if (intExtra != -1) {
                ServiceHandler handler = ServiceHandler.getInstance();
                handler.sendEmptyMessage(intExtra);
            }
        } else if ("com.cocos.push.service.action.AUTOCHECK".equals(intent.getAction()) || "android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
            if (PushUtils.findServicePackage(context, "com.cocos.push.service.CCPushService") == null) {
                context.startService(PushUtils.getServiceIntent(context));
            }
        } else if ("com.cocos.push.service.action.notification.CANCEL".equals(intent.getAction())) {
            try {
                int notificationId;
                if (intent.hasExtra("notificationId")) {
                    notificationId = intent.getIntExtra("notificationId", -1);
                } else {
                    notificationId = -1;
                }
                NotificationManager notificationManager = (NotificationManager) context.getSystemService("notification");
                if (notificationId != -1) {
                    notificationManager.cancel(notificationId);
                } else {
                    notificationManager.cancelAll();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            new StringBuilder("ClientReceiver onReceive Action=com.cocos.push.service.action.notification.CANCEL. PACKAGE=").append(intent.getStringExtra("package"));
            Intent intent3 = new Intent();
            intent3.setAction("cocos.push.service");
            String servicePackage = PushUtils.findServicePackage(context, "com.cocos.push.service.CCPushService");
            if (servicePackage == null) {
                servicePackage = context.getPackageName();
            }
            intent3.setPackage(servicePackage);
            if (intent.hasExtra("notifyOnClickOpenUrl")) {
                intent3.putExtra("notifyOnClickOpenUrl", intent.getStringExtra("notifyOnClickOpenUrl"));
            }
            if (intent.hasExtra("notifyOnClickConfirm")) {
                intent3.putExtra("notifyOnClickConfirm", intent.getBooleanExtra("notifyOnClickConfirm", false));
            }
            if (intent.hasExtra("package")) {
                intent3.putExtra("package", intent.getStringExtra("package"));
            }
            if (intent.hasExtra("appId")) {
                intent3.putExtra("appId", intent.getStringExtra("appId"));
            }
            if (intent.hasExtra("msgId")) {
                intent3.putExtra("msgId", intent.getStringExtra("msgId"));
            }
            if (intent.hasExtra("customParam")) {
                intent3.putExtra("customParam", intent.getStringExtra("customParam"));
            }
            if (intent.hasExtra("notificationId")) {
                intent3.putExtra("notificationId", intent.getIntExtra("notificationId", 0));
            }
            intent3.putExtra("command", 3);
            if (intent.hasExtra("params")) {
                intent3.putExtra("params", intent.getStringExtra("params"));
            }
            if (intent.hasExtra("open_app")) {
                intent3.putExtra("open_app", intent.getStringExtra("open_app"));
            }
            context.startService(intent3);
        } else if ("com.cocos.push.service.action.notification.SHOW".equals(intent.getAction())) {
            String stringExtra = intent.getStringExtra("notify_title");
            String stringExtra2 = intent.getStringExtra("notify_text");
            String stringExtra3 = intent.getStringExtra("package");
            boolean booleanExtra = intent.getBooleanExtra("is_local_timer", false);
            String str = null;
            String str2 = null;
            String str3 = null;
            String stringExtra4 = intent.getStringExtra("notify_on_click_open_url");
            boolean booleanExtra2 = intent.getBooleanExtra("notify_on_click_confirm", true);
            boolean booleanExtra3 = intent.getBooleanExtra("notify_custom_alert", false);
            boolean booleanExtra4 = intent.getBooleanExtra("notify_alert_sound", true);
            boolean booleanExtra5 = intent.getBooleanExtra("notify_alert_vibrate", true);
            boolean booleanExtra6 = intent.getBooleanExtra("notify_alert_delete", true);
            if (booleanExtra) {
                str = intent.getStringExtra("notify_custom_param");
            } else {
                str2 = intent.getStringExtra("notify_Appid");
                str3 = intent.getStringExtra("notify_Msgid");
            }
            String str4 = null;
            if (intent.hasExtra("notifyCustomIconUrl")) {
                str4 = intent.getStringExtra("notifyCustomIconUrl");
            }
            new StringBuilder("Receive push broadcast. notifyTitle=").append(stringExtra).append(", current app notifyText= ").append(stringExtra2).append(", current app notifyAppid= ").append(str2).append(", current app notifyMsgid= ").append(str3);
            try {
                int i4 = context.getPackageManager().getApplicationInfo(stringExtra3, 128).icon;
                int random = (int) (Math.random() * 2.147483647E9d);
                Notification notification = new Notification(i4, stringExtra, System.currentTimeMillis());
                Intent intent4 = new Intent("com.cocos.push.service.action.notification.CANCEL");
                intent4.setPackage(context.getPackageName());
                if (!booleanExtra) {
                    if (booleanExtra3) {
                        if (booleanExtra4) {
                            notification.defaults |= 1;
                        } else {
                            notification.sound = null;
                        }
                        if (booleanExtra5) {
                            notification.defaults |= 2;
                        } else {
                            notification.vibrate = null;
                        }
                    } else {
                        notification.defaults = -1;
                    }
                    if (booleanExtra6) {
                        notification.flags = 16;
                    } else {
                        notification.flags = 32;
                    }
                    if (!TextUtils.isEmpty(stringExtra4)) {
                        intent4.putExtra("notifyOnClickOpenUrl", stringExtra4);
                        intent4.putExtra("notifyOnClickConfirm", booleanExtra2);
                    }
                } else {
                    notification.defaults = -1;
                    notification.flags = 16;
                }
                String stringExtra5 = intent.getStringExtra("notify_custom_params");
                String stringExtra6 = intent.getStringExtra("notify_open_app");
                intent4.putExtra("command", 3);
                intent4.putExtra("package", stringExtra3);
                intent4.putExtra("appId", str2);
                intent4.putExtra("msgId", str3);
                intent4.putExtra("customParam", str);
                intent4.putExtra("notificationId", random);
                intent4.putExtra("params", stringExtra5);
                intent4.putExtra("open_app", stringExtra6);
                notification.setLatestEventInfo(context, stringExtra, stringExtra2, PendingIntent.getBroadcast(context, random, intent4, 134217728));
                // Resolve the platform's internal icon view id so the notification icon can be replaced
                int i5 = 0;
                try {
                    Field field = Class.forName("com.android.internal.R$id").getField("icon");
                    field.setAccessible(true);
                    i5 = field.getInt(null);
                } catch (ClassNotFoundException e2) {
                    e2.printStackTrace();
                } catch (NoSuchFieldException e3) {
                    e3.printStackTrace();
                } catch (IllegalArgumentException e4) {
                    e4.printStackTrace();
                } catch (IllegalAccessException e5) {
                    e5.printStackTrace();
                }
                Bitmap bitmap2 = null;
                if (!TextUtils.isEmpty(str4)) {
                    bitmap2 = ImageLoader.loadBitmap(context, str4);
                }
                if (bitmap2 == null) {
                    bitmap2 = PushUtils.getAppIcon(context, stringExtra3);
                }
                new StringBuilder("ClientReceiver show notification. notificationId=").append(random).append(", notifyCustomIconUrl=").append(str4);
                try {
                    notification.contentView.setImageViewBitmap(i5, bitmap2);
                    ((NotificationManager) context.getSystemService("notification")).notify(random, notification);
                } catch (Exception e7) {
                    e7.printStackTrace();
                } finally {
                    if (bitmap2 != null) {
                        try {
                            bitmap2.recycle();
                        } catch (Exception e8) {
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e9) {
                e9.printStackTrace();
            }
        }
    }
}
