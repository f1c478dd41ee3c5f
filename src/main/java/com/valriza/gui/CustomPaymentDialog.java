/*
 * Shows a payment confirmation dialog with the app name, item name and price, and routes its OK
 * and Cancel buttons to the plugin and payment manager. newInstance must run first: it stores the
 * plugin, manager, item fields and the new dialog in static fields that createView and the click
 * handlers later read. createView builds the layout from a layout class and the stored parameters,
 * then findView binds views by fixed ids 0 to 4. Each button reads a shared-preference flag to
 * decide between opening a second confirmation dialog or acting and dismissing at once.
 */
package com.valriza.gui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.TextView;

import com.valriza.LogTag;
import com.valriza.framework.CocosPlugin;
import com.valriza.payment.PaymentManager;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.Map;

public class CustomPaymentDialog extends ICustomDialog {
    private Button mOk;
    private Button mCancel;

    private static CocosPlugin _sdk;
    private static PaymentManager _paymentManager;

    public TextView mAppName;
    public TextView mItemName;
    public TextView mTextExpenses;

    public static String appName;
    public static String item_name;
    public static String item_price;
    public static String item_number;

    /**
     * Starts at 0, so when the preference cannot be read or parsed, OK acts immediately without a
     * second confirmation.
     */
    private int needTwoConfirmationPay;
    /**
     * Starts at 1, so when the preference cannot be read, Cancel opens the second confirmation
     * dialog.
     */
    private int needTwoConfirmationBack = 1;
    private static ICustomDialog currentDialog;

    private static final String LAYOUT_CLASS = "com.valriza.gui.CustomPaymentLayout";

    private static Map<String, String> params;

    private CustomPaymentDialog(Context context) {
        super(context);
    }

    private void findView(View view){
        // 应用名称
        mAppName = (TextView) view.findViewById(0);

        // 商品名称
        mItemName = (TextView) view.findViewById(1);

        // 认证费用
        mTextExpenses = (TextView) view.findViewById(2);

        // 确定按钮
        mOk = (Button) view.findViewById(3);
        if (mOk != null) {
            mOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // A missing preference, a null plugin or a non-numeric value throws here
                        // and is ignored, leaving the field at its last value.
                        needTwoConfirmationPay = Integer.valueOf(_sdk.ccInc.getSharedPreferences("two_confirmation_config", "two_confirmation_pay"));
                    } catch (Exception e) {

                    }

                    LogTag.debug("needTwoConfirmationPay: " + needTwoConfirmationPay);

                    // Values other than 0 or 1 leave the click without any effect.
                    if (needTwoConfirmationPay == 1) {
                        ICustomDialog twoPayDialog = TwoConfirmationPayDialog.newInstance(currentDialog, _sdk, _paymentManager,params);
                        ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);
                        twoPayDialog.getWindow().setBackgroundDrawable(colorDrawable);
                        twoPayDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                        twoPayDialog.show();
                    } else if (needTwoConfirmationPay == 0) {
                        if (_paymentManager != null) {
                            // Marks the OK press on the manager before the SMS send is triggered,
                            // then closes this dialog.
                            _paymentManager.setCustomButtonOkPressed(true);
                        }

                        if (_sdk != null) {
                            _sdk.executeSendSms();
                        }

                        dismiss();
                    }
                }
            });
        }

        // 取消按钮
        mCancel = (Button) view.findViewById(4);
        if (mCancel != null) {
            mCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Same fallback as the OK button: any failure keeps the previous value, 1
                        // on the first click.
                        needTwoConfirmationBack = Integer.valueOf(_sdk.ccInc.getSharedPreferences("two_confirmation_config", "two_confirmation_back"));
                    } catch (Exception e) {

                    }

                    LogTag.debug("needTwoConfirmationBack: " + needTwoConfirmationBack);

                    if (needTwoConfirmationBack == 1) {
                        ICustomDialog twoBackDialog = TwoConfirmationBackDialog.newInstance(currentDialog, _sdk, _paymentManager,params);
                        ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);
                        twoBackDialog.getWindow().setBackgroundDrawable(colorDrawable);
                        twoBackDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                        twoBackDialog.show();
                    } else if (needTwoConfirmationBack == 0) {
                        if (_paymentManager != null) {
                            // Records the cancel on the manager, tells the plugin the payment was
                            // cancelled, then closes this dialog.
                            _paymentManager.setCustomButtonCancelPressed(true);
                        }

                        if (_sdk != null) {
                            _sdk.setPayCancel();
                        }

                        dismiss();
                    }
                }
            });
        }

        // 设置应用名称
        if (mAppName != null) {
            mAppName.setText(appName);
        }

        // 设置商品名称
        if (mItemName != null) {
            mItemName.setText(item_name);
        }

        // 设置费用
        if (mTextExpenses != null) {
            NumberFormat nf = NumberFormat.getCurrencyInstance(Locale.CHINA);
            // The price is in hundredths of a yuan: "600" gives 6.0, formatted as "¥6.00", and
            // substring(1) drops the currency sign to leave "6.00"; a null or non-numeric price
            // throws from Double.valueOf.
            String expenses = nf.format(Double.valueOf(item_price)/100).substring(1);
            mTextExpenses.setText(expenses + " 元");
        }
    }

    public static ICustomDialog newInstance(CocosPlugin sdk, Map<String, String> p) {
        return newInstance(sdk, p, null);
    }

    public static ICustomDialog newInstance(CocosPlugin sdk, Map<String, String> p, PaymentManager paymentManager) {
        _sdk = sdk;
        _paymentManager = paymentManager;
        // Stored statically so the second confirmation dialogs can be given the dialog they
        // confirm for.
        currentDialog = new CustomPaymentDialog(sdk.context);
        // With null parameters the item fields and params keep values from the previous call.
        if (p != null) {
            appName = p.get("contentName");
            item_name = p.get("itemName");
            item_price = p.get("itemPrice");
            item_number = p.get("itemNumber");
            params = p;
        }
        return currentDialog;
    }

    @Override
    protected View createView(Context context) {
        // The layout is built from the parameters stored by newInstance, and its theme version is
        // passed to the manager before the views are bound.
        PaymentLayoutEntry entry = new PaymentLayoutEntry(LAYOUT_CLASS, params);
        View paymentLayout = entry.createView(mContext);
        if (null != _paymentManager) {
            _paymentManager.setThemeVersion(entry.getThemeVersion());
        }
        findView(paymentLayout);
        return paymentLayout;
    }
}
