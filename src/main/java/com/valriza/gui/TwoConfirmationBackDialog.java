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
 * Second confirmation before cancelling: OK cancels the payment and closes both dialogs, Cancel
 * returns to the payment dialog. Views: 0 message, 3 OK, 4 Cancel.
 */
public class TwoConfirmationBackDialog extends ICustomDialog {
    private final ICustomDialog parent;
    private final CocosPlugin sdk;
    private final PaymentManager paymentManager;
    private final Map<String, String> params;

    private TwoConfirmationBackDialog(ICustomDialog parent, CocosPlugin sdk, PaymentManager paymentManager, Map<String, String> params) {
        super(sdk.context);
        this.parent = parent;
        this.sdk = sdk;
        this.paymentManager = paymentManager;
        this.params = params;
    }

    public static ICustomDialog newInstance(ICustomDialog parent, CocosPlugin sdk, PaymentManager paymentManager, Map<String, String> params) {
        return new TwoConfirmationBackDialog(parent, sdk, paymentManager, params);
    }

    @Override
    protected View createView(Context context) {
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.WHITE);

        TextView message = new TextView(context);
        message.setId(0);
        message.setTextColor(Color.BLACK);
        message.setText("确定放弃购买" + (params == null ? "" : params.get("itemName")) + "吗？");
        panel.addView(message);

        Button ok = new Button(context);
        ok.setId(3);
        ok.setText("确定");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (paymentManager != null) {
                    paymentManager.setCustomButtonCancelPressed(true);
                }
                sdk.setPayCancel();
                dismiss();
                if (parent != null) {
                    parent.dismiss();
                }
            }
        });
        panel.addView(ok);

        Button cancel = new Button(context);
        cancel.setId(4);
        cancel.setText("取消");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        panel.addView(cancel);
        return panel;
    }
}
