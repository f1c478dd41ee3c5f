package com.welravia.inapppaylibdemo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;

import com.ck.android.app.ApacheHttpRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stubserver.PayServer;

/** The demo's start (not a test): the app on Robolectric's device with the stand-in pay server. */
@RunWith(ApacheHttpRunner.class)
public class DemoStart {

	@Test
	public void run() throws Exception {
		PayServer.start();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewGroup screen = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < screen.getChildCount(); i++) {
			System.out.println("screen shows button: " + ((Button) screen.getChildAt(i)).getText());
		}
		for (int i = 0; i < screen.getChildCount(); i++) {
			Button button = (Button) screen.getChildAt(i);
			int toasts = ShadowToast.shownToastCount();
			System.out.println("press: " + button.getText());
			button.performClick();
			for (int t = 0; t < 1500 && ShadowToast.shownToastCount() == toasts; t++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
			System.out.println("app shows: " + ShadowToast.getTextOfLatestToast());
		}
	}
}
