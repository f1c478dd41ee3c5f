/*
 * Base of the second-confirmation dialogs: a white vertical panel with the subclass's message and
 * two buttons. OK runs the subclass's confirm, then closes this dialog and, when one was given,
 * the parent dialog. Cancel closes only this dialog. sdk must not be null, since its context is
 * read before any field is set.
 */
package com.valriza.gui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valriza.framework.CocosPlugin;
import com.valriza.payment.PaymentManager;

import java.util.Map;

/**
 * A second confirmation over the payment dialog: OK confirms and closes both dialogs, Cancel
 * returns to the payment dialog. Views: 0 message, 3 OK, 4 Cancel.
 */
abstract class TwoConfirmationDialog extends ICustomDialog {
    private final ICustomDialog parent;
    protected final CocosPlugin sdk;
    protected final PaymentManager paymentManager;
    private final String message;

    TwoConfirmationDialog(ICustomDialog parent, CocosPlugin sdk, PaymentManager paymentManager, String message) {
        super(sdk.context);
        this.parent = parent;
        this.sdk = sdk;
        this.paymentManager = paymentManager;
        this.message = message;
    }

    /**
     * A null map gives an empty name instead of failing while the subclass constructor builds its
     * message.
     */
    static String itemName(Map<String, String> params) {
        return params == null ? "" : params.get("itemName");
    }

    /** What OK does before both dialogs close. */
    protected abstract void confirm();

    @Override
    protected View createView(Context context) {
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.WHITE);

        TextView text = new TextView(context);
        text.setId(0);
        text.setTextColor(Color.BLACK);
        text.setText(message);
        panel.addView(text);

        panel.addView(button(context, 3, "确定", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // confirm comes first: if it throws, neither dialog is dismissed.
                confirm();
                dismiss();
                // A null parent is allowed; then only this dialog closes.
                if (parent != null) {
                    parent.dismiss();
                }
            }
        }));
        panel.addView(button(context, 4, "取消", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        }));
        return panel;
    }

    /**
     * Shared builder for both buttons: it sets only the id, the label and the click listener, with
     * no styling.
     */
    private static Button button(Context context, int id, String text, View.OnClickListener listener) {
        Button button = new Button(context);
        button.setId(id);
        button.setText(text);
        button.setOnClickListener(listener);
        return button;
    }
}
