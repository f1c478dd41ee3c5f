/*
 * Asks whether to give up buying the named item. On OK it marks the custom cancel button as
 * pressed, when a PaymentManager was given, and then tells the plugin the payment was cancelled;
 * the base class then closes this dialog and its parent.
 */
package com.valriza.gui;

import com.valriza.framework.CocosPlugin;
import com.valriza.payment.PaymentManager;

import java.util.Map;

/**
 * Second confirmation before cancelling: OK cancels the payment.
 */
public class TwoConfirmationBackDialog extends TwoConfirmationDialog {

    private TwoConfirmationBackDialog(ICustomDialog parent, CocosPlugin sdk, PaymentManager paymentManager, Map<String, String> params) {
        super(parent, sdk, paymentManager, "确定放弃购买" + itemName(params) + "吗？");
    }

    /**
     * The constructor is private, so instances come only through this factory, typed as the base
     * dialog.
     */
    public static ICustomDialog newInstance(ICustomDialog parent, CocosPlugin sdk, PaymentManager paymentManager, Map<String, String> params) {
        return new TwoConfirmationBackDialog(parent, sdk, paymentManager, params);
    }

    @Override
    protected void confirm() {
        if (paymentManager != null) {
            paymentManager.setCustomButtonCancelPressed(true);
        }
        sdk.setPayCancel();
    }
}
