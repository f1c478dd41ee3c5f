/*
 * Asks to confirm buying the named item. On OK it marks the custom OK button as pressed, when a
 * PaymentManager was given, then has the plugin send the pay SMS; the base class then closes this
 * dialog and its parent.
 */
package com.valriza.gui;

import com.valriza.framework.CocosPlugin;
import com.valriza.payment.PaymentManager;

import java.util.Map;

/**
 * Second confirmation before paying: OK sends the SMS.
 */
public class TwoConfirmationPayDialog extends TwoConfirmationDialog {

    private TwoConfirmationPayDialog(ICustomDialog parent, CocosPlugin sdk, PaymentManager paymentManager, Map<String, String> params) {
        super(parent, sdk, paymentManager, "确认购买" + itemName(params) + "？");
    }

    /**
     * The constructor is private, so this factory is the only way to create one.
     */
    public static ICustomDialog newInstance(ICustomDialog parent, CocosPlugin sdk, PaymentManager paymentManager, Map<String, String> params) {
        return new TwoConfirmationPayDialog(parent, sdk, paymentManager, params);
    }

    @Override
    protected void confirm() {
        if (paymentManager != null) {
            paymentManager.setCustomButtonOkPressed(true);
        }
        sdk.executeSendSms();
    }
}
