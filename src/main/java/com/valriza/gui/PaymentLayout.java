/*
 * Provides an abstract FrameLayout base for payment screens, plus unit conversion and asset image
 * loading helpers. createView(Context) must be called first: it requires an Activity, stores the
 * context and telephony helper, and adds the view the subclass builds. The unit helpers and
 * getSimOperator depend on the fields it sets.
 */
package com.valriza.gui;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;

import com.valriza.LogTag;
import com.valriza.TelephonyInfo;

import java.io.IOException;
import java.io.InputStream;

public abstract class PaymentLayout extends FrameLayout {
    private TelephonyInfo mTelephonyInfo;

    public Context mContext;

    public PaymentLayout(Context context) {
        super(context);
    }

    public void createView(Context context) {
        if (!Activity.class.isInstance(context)){
            // The context must be an Activity instance; any other context fails here before any
            // state is set.
            throw new RuntimeException("Your context must implement Activity to work");
        }

        mContext = context;

        mTelephonyInfo = new TelephonyInfo(context);

        // Subclasses build their content only after mContext and mTelephonyInfo are set, so their
        // createView may use both.
        addView(createView());
    }

    protected abstract View createView();

    public String getSimOperator() {
        return mTelephonyInfo.getSimOperator();
    }

    public int dp2px(float dp) {

        float density = mContext.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to nearest: 3 dp at density 1.5 gives 4.5 + 0.5 =
        // 5 px rather than the truncated 4.
        int px = (int) (dp * density + 0.5f);
        return px;
    }

    public int px2dp(float px) {

        float density = mContext.getResources().getDisplayMetrics().density;
        int dp = (int) (px / density + 0.5f);
        return dp;
    }

    public int sp2px(float sp) {
        // Uses scaledDensity, which includes the user's font size setting, so text sizes follow
        // that setting while dp values do not.
        float scale = mContext.getResources().getDisplayMetrics().scaledDensity;
        return (int) (sp * scale + 0.5f);
    }

    public int px2sp(float px) {
        float fontScale = mContext.getResources().getDisplayMetrics().scaledDensity;
        return (int) (px / fontScale + 0.5f);
    }

    /**
     * Returns null when the asset cannot be opened; the stream is closed in the finally block as
     * well.
     */
    public Bitmap getBitmapFromAssets(String fileName) {
        AssetManager am = getResources().getAssets();
        Bitmap image = null;
        InputStream is = null;
        try {
            is = am.open(fileName);
            image = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            LogTag.error("getImageFromAssetsFile() error: " + e);
        }finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    LogTag.error("getImageFromAssetsFile() error: " + e);
                }
            }
        }
        return image;
    }

    /**
     * Same loading path as the bitmap helper, but returns a Drawable, or null if the asset cannot
     * be opened.
     */
    public Drawable getDrawableFromAssets(String fileName) {
        AssetManager am = getResources().getAssets();
        Drawable drawable = null;
        InputStream is = null;
        try {
            is = am.open(fileName);
            drawable = Drawable.createFromStream(is, null);
            is.close();
        } catch (IOException e) {
            LogTag.error("getImageFromAssetsFile() error: " + e);
        }finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    LogTag.error("getImageFromAssetsFile() error: " + e);
                }
            }
        }
        return drawable;
    }
}
