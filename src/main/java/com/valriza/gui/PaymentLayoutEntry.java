/*
 * Builds a payment view by reflection. createView loads the class named at construction, calls its
 * (Context, Map) constructor with the stored params, lets it build its content, then reads its
 * static THEME_VERSION. Any failure is logged and gives a null view. getThemeVersion holds a value
 * only after a createView that got that far.
 */
package com.valriza.gui;

import android.content.Context;
import android.view.View;

import com.valriza.LogTag;

import java.util.Map;

/**
 * Creates the payment layout class named by layoutClass, with the dialog's params, and gives the
 * theme version that class declares in its THEME_VERSION field.
 */
public class PaymentLayoutEntry {
    private final String layoutClass;
    private final Map<String, String> params;
    private String themeVersion;

    public PaymentLayoutEntry(String layoutClass, Map<String, String> params) {
        this.layoutClass = layoutClass;
        this.params = params;
    }

    public View createView(Context context) {
        try {
            Class<?> c = Class.forName(layoutClass);
            // The class must extend PaymentLayout and have a public constructor taking exactly
            // (Context, Map); otherwise the lookup or the cast throws and null is returned.
            PaymentLayout layout = (PaymentLayout) c.getConstructor(Context.class, Map.class).newInstance(context, params);
            layout.createView(context);
            // get(null) reads a static field; a missing or non-static field throws, so the built
            // layout is dropped and null returned.
            themeVersion = (String) c.getField("THEME_VERSION").get(null);
            return layout;
        } catch (Exception e) {
            LogTag.error("create payment layout error: ", e);
            return null;
        }
    }

    public String getThemeVersion() {
        return themeVersion;
    }
}
