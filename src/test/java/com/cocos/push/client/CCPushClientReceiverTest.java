/*
 * Broadcasts intents at the push client's receiver and checks what it posts, cancels and starts:
 * notifications built from the notify_* extras, the service intent sent when a notification is
 * clicked or cancelled, and service starts on autocheck, boot and update. Helpers send a broadcast
 * and idle the main looper so the receiver has run before any assertion, find posted notifications
 * by title, and make the ActivityManager report a push service running in another package.
 */
package com.cocos.push.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cocos.push.service.ServiceHandler;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNotificationManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class CCPushClientReceiverTest {
    /**
     * Prefix shared by the receiver's custom actions; each test appends the action name, such as
     * "notification.SHOW".
     */
    private static final String A = "com.cocos.push.service.action.";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private String pkg;
    private ShadowNotificationManager notifications;
    private ShadowApplication shadowApp;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        pkg = app.getPackageName();
        // The shadow records every notification the receiver posts, so tests can count them and
        // read them back.
        notifications = shadowOf((NotificationManager) app.getSystemService("notification"));
        shadowApp = shadowOf(app);
    }

    /**
     * Idling the main looper after sending is what makes delivery synchronous; without it the
     * receiver would not yet have run when the test reads state.
     */
    private void send(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a SHOW intent whose text is the title plus " text" and whose package is this app's;
     * callers chain more extras onto it.
     */
    private Intent show(String title) {
        return new Intent(A + "notification.SHOW").putExtra("notify_title", title).putExtra("notify_text", title + " text").putExtra("package", pkg);
    }

    /**
     * Scans the posted notifications for a matching EXTRA_TITLE and throws an AssertionError
     * naming the title when none matches.
     */
    private Notification byTitle(String title) {
        for (Notification n : notifications.getAllNotifications()) {
            if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) {
                return n;
            }
        }
        throw new AssertionError("no notification " + title);
    }

    /**
     * Inflates the content view into a throwaway FrameLayout and reads the bitmap width of
     * android.R.id.icon. This tells the default 48-pixel icon apart from the 3-pixel custom one.
     */
    private int iconWidth(Notification n) {
        ImageView icon = n.contentView.apply(app, new FrameLayout(app)).findViewById(android.R.id.icon);
        return ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth();
    }

    /**
     * Makes the ActivityManager report a single running CCPushService in servicePkg, so the
     * receiver sees the service hosted by another package.
     */
    private void runningIn(String servicePkg) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(servicePkg, "com.cocos.push.service.CCPushService");
        shadowOf((ActivityManager) app.getSystemService("activity")).setServices(Collections.singletonList(info));
    }

    @Test
    public void showPostsNotificationWhoseClickCancelsItAndTellsService() throws Exception {
        send(show("Hi").putExtra("notify_Appid", "app1").putExtra("notify_Msgid", "m1"));
        Notification n = byTitle("Hi");
        assertEquals("Hi text", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(com.onekes.kxllx.R.drawable.ic_launcher, n.getSmallIcon().getResId());
        assertEquals(48, iconWidth(n));
        // Sending contentIntent must do two things: remove the notification (size 0), and start
        // "cocos.push.service" with command 3 carrying appId, msgId and a notificationId.
        n.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, notifications.size());
        Intent s = shadowApp.getNextStartedService();
        assertEquals("cocos.push.service", s.getAction());
        assertEquals(pkg, s.getPackage());
        assertEquals(3, s.getIntExtra("command", 0));
        assertEquals("app1", s.getStringExtra("appId"));
        assertEquals("m1", s.getStringExtra("msgId"));
        assertTrue(s.hasExtra("notificationId"));
    }

    @Test
    public void customIconAndLocalTimerFlags() throws Exception {
        File png = tmp.newFile("icon.png");
        // A 3x5 PNG is passed by file URI, so an icon width of 3 proves the custom icon was loaded
        // instead of the launcher icon.
        ImageIO.write(new BufferedImage(3, 5, BufferedImage.TYPE_INT_RGB), "png", png);
        Intent remote = show("Remote").putExtra("notifyCustomIconUrl", png.toURI().toString()).putExtra("notify_custom_alert", true)
                .putExtra("notify_alert_sound", false).putExtra("notify_alert_delete", false).putExtra("notify_Msgid", "m2");
        send(remote);
        // The local intent is a copy of the remote one, so it carries the same alert and msgId
        // extras. It still gets defaults -1, AUTO_CANCEL and a click intent with customParam but
        // no msgId, which shows that is_local_timer overrides those extras.
        send(new Intent(remote).putExtra("notify_title", "Local").putExtra("is_local_timer", true).putExtra("notify_custom_param", "cp"));
        Notification r = byTitle("Remote");
        assertEquals(3, iconWidth(r));
        // With custom alert on and sound off, only vibrate is left; notify_alert_delete false
        // gives NO_CLEAR without AUTO_CANCEL.
        assertEquals(Notification.DEFAULT_VIBRATE, r.defaults);
        assertEquals(Notification.FLAG_NO_CLEAR, r.flags & (Notification.FLAG_NO_CLEAR | Notification.FLAG_AUTO_CANCEL));
        assertEquals("m2", shadowOf(r.contentIntent).getSavedIntent().getStringExtra("msgId"));
        Notification l = byTitle("Local");
        assertEquals(-1, l.defaults);
        assertEquals(Notification.FLAG_AUTO_CANCEL, l.flags & (Notification.FLAG_NO_CLEAR | Notification.FLAG_AUTO_CANCEL));
        Intent click = shadowOf(l.contentIntent).getSavedIntent();
        assertEquals("cp", click.getStringExtra("customParam"));
        assertNull(click.getStringExtra("msgId"));
    }

    @Test
    public void cancelWithoutIdCancelsAllAndTellsHostingService() {
        send(show("a"));
        send(show("b"));
        assertEquals(2, notifications.size());
        runningIn("com.host.app");
        // A CANCEL without a notification id clears both notifications. The service it starts is
        // the one in the host package, not this app's, and the intent carries no notificationId.
        send(new Intent(A + "notification.CANCEL").putExtra("msgId", "m9"));
        assertEquals(0, notifications.size());
        Intent s = shadowApp.getNextStartedService();
        assertEquals("com.host.app", s.getPackage());
        assertEquals(3, s.getIntExtra("command", 0));
        assertEquals("m9", s.getStringExtra("msgId"));
        assertFalse(s.hasExtra("notificationId"));
    }

    @Test
    public void autocheckAndBootStartServiceWhenNoneRuns() {
        // With no push service running, both AUTOCHECK and BOOT_COMPLETED start one in this
        // package. Once a service runs in another package, AUTOCHECK starts nothing.
        send(new Intent(A + "AUTOCHECK"));
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        for (int i = 0; i < 2; i++) {
            Intent s = shadowApp.getNextStartedService();
            assertEquals("cocos.push.service", s.getAction());
            assertEquals(pkg, s.getPackage());
        }
        runningIn("com.host.app");
        send(new Intent(A + "AUTOCHECK"));
        assertNull(shadowApp.getNextStartedService());
    }

    @Test
    public void updateRestartsServiceOrHandsTimerCode() {
        // With is_push_version_new the service is stopped and started again. Without it the
        // timerCode goes to ServiceHandler, whose handledCodes then holds only 7, not the 5 from
        // this first intent.
        send(new Intent(A + "UPDATE").putExtra("is_push_version_new", true).putExtra("timerCode", 5));
        assertEquals(pkg, shadowApp.getNextStoppedService().getPackage());
        assertEquals(pkg, shadowApp.getNextStartedService().getPackage());
        send(new Intent(A + "UPDATE").putExtra("timerCode", 7));
        assertEquals(Arrays.asList(7), ServiceHandler.getInstance().handledCodes);
    }
}
