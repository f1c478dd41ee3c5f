/*
 * Builds the default payment panel in code: a white vertical column holding the app name text, the
 * item name text and an empty price text. Below them sits a row of two equal-width buttons. Each
 * view gets a small integer id so the dialog can find it. This class only builds the views and
 * attaches no click handling.
 */
package com.valriza.gui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;

/**
 * The default payment layout, created by name through PaymentLayoutEntry. Its views carry the ids
 * CustomPaymentDialog looks up: 0 app name, 1 item name, 2 price, 3 OK, 4 Cancel.
 */
public class CustomPaymentLayout extends PaymentLayout {
    public static final String THEME_VERSION = "1.0";

    private final Map<String, String> mParams;

    public CustomPaymentLayout(Context context, Map<String, String> params) {
        super(context);
        mParams = params;
    }

    @Override
    protected View createView() {
        LinearLayout panel = new LinearLayout(mContext);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.WHITE);
        panel.setPadding(dp2px(16), dp2px(16), dp2px(16), dp2px(16));

        // A null params map leaves both texts empty instead of throwing.
        panel.addView(createText(0, mParams == null ? null : mParams.get("contentName")));
        panel.addView(createText(1, mParams == null ? null : mParams.get("itemName")));
        // The price text is created empty; nothing in this class fills it.
        panel.addView(createText(2, null));

        LinearLayout buttons = new LinearLayout(mContext);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        // Width 0 with weight 1 splits the row evenly between the buttons, and -2 is WRAP_CONTENT
        // height.
        buttons.addView(createButton(3, "确定"), new LinearLayout.LayoutParams(0, -2, 1));
        buttons.addView(createButton(4, "取消"), new LinearLayout.LayoutParams(0, -2, 1));
        panel.addView(buttons);

        // The panel is 280dp wide with wrapped height, and the gravity argument centres it in its
        // parent.
        LayoutParams lp = new LayoutParams(dp2px(280), -2, Gravity.CENTER);
        panel.setLayoutParams(lp);
        return panel;
    }

    private TextView createText(int id, String text) {
        TextView view = new TextView(mContext);
        view.setId(id);
        view.setTextColor(Color.BLACK);
        view.setTextSize(16);
        view.setText(text);
        return view;
    }

    private Button createButton(int id, String text) {
        Button button = new Button(mContext);
        button.setId(id);
        button.setText(text);
        return button;
    }
}
