/*
 * Holds the outcome of one payment attempt for the current item: the result code, an error code
 * derived from the status, the reason, the SDK type, and the item's name, number and price. Every
 * constructor funnels into the four-argument one, which reads the item code from the
 * PaymentManager singleton and the item data from the item mapper, so make() must have run first.
 */
package com.valriza.payment;

import com.valriza.ValriZaApi;
import com.valriza.ItemMapping;

import java.util.HashMap;
import java.util.Map;

public class PaymentResult {

    public final static int PAY_FAILED = 1;
    public final static int PAY_CANCELED = 2;

    /**
     * Indexed by Status ordinal, so its order must stay in step with the enum.
     */
    public static String[] StatusMessages = { "No result", // NO_RESULT
            "无网络连接", // NO_CONNECTIVITY = 1
            "无SIM卡", // NO_SIM = 2
            "无道具配置项", // NO_ITEM = 3
            "无CP透传参数", // NO_CPPARAM = 4
            "道具解析错误", // ITEM_INVALID = 5
            "短信发送失败", // SEND_FAIL = 6
            "短信发送超时", // SEND_TIME_OUT = 7
            "无支付SDK", // NO_SDK_CLASS = 8
            "支付SDK初始化错误", // SDK_INIT_ERROR = 9
            "无效操作", // INVALID_ACTION = 10
            "数据异常", // EXCEPTION = 11
    };

    public static final int PAY_SUCCESS = 0;
    /**
     * Default sdkType for constructors that take none, and the multiplier that turns a status
     * ordinal into a non-positive error code.
     */
    private final static int ALTER_BASE = -1;

    private final String itemCode;
    private final int errCode;

    private Map<String, Object> itemMap = new HashMap<String, Object>();

    private int result;
    private String reason;
    private int monthly;
    private int sdkType = -1;

    private final PaymentManager paymentMgr;

    public PaymentResult(int result) {
        this(ALTER_BASE, result, Status.NO_RESULT, null);
    }

    public PaymentResult(int sdkType, int result, Status status) {
        this(sdkType, result, status, null);
    }

    public PaymentResult(int sdkType, int result, Status status, String reason) {
        this.sdkType = sdkType;
        this.result = result;
        // errCode is minus the ordinal, e.g. NO_SIM (2) gives -2 and NO_RESULT gives 0.
        this.errCode = ALTER_BASE * status.ordinal();
        this.reason = reason;
        this.paymentMgr = PaymentManager.getInstance();
        this.itemCode = paymentMgr.getItemCode();
        ItemMapping mapping = ValriZaApi.getInstance().getItemMapper();
        // A failed lookup keeps the empty map, and a null result from the mapper is caught by the
        // getters' null checks, so the item getters return null rather than throwing.
        try {
            itemMap = mapping.getPaySdkItemInfo(itemCode);
        } catch (Exception e) {
        }
    }

    public PaymentResult(int result, Status status) {
        this(ALTER_BASE, result, status, null);
    }

    public PaymentResult(int result, Status status, String reason) {
        this(ALTER_BASE, result, status, reason);
    }

    public PaymentResult(int result, String reason) {
        this(ALTER_BASE, result, Status.NO_RESULT, reason);
    }

    public int getErrorCode() {
        return errCode;
    }

    public String getItemCode() {
        return itemCode;
    }

    public String getItemName() {
        return itemMap != null ? (String) itemMap.get("itemName") : null;
    }

    public String getItemNumber() {
        return itemMap != null ? (String) itemMap.get("itemNumber")
                : null;
    }

    public String getItemPrice() {
        return itemMap != null ? (String) itemMap.get("itemPrice")
                : null;
    }

    public int getMonthly() {
        return monthly;
    }

    public int getPayResult() {
        return result;
    }

    public String getReason() {
        return reason;
    }

    public int getSdkType() {
        return sdkType;
    }

    void setMonthly(int monthly) {
        this.monthly = monthly;
    }

    void setPayResult(int payResult) {
        this.result = payResult;
    }

    void setReason(String reason) {
        this.reason = reason;
    }

    void setSdkType(int sdkType) {
        this.sdkType = sdkType;
    }

    public String toString() {
        String content = "{ itemCode: " + itemCode + ", sdkType: " + sdkType
                + ", payResult: " + result + ", errCode: " + errCode
                + ", reason: " + reason + " }";
        return content + "";
    }

    /**
     * Ordinals feed errCode and match StatusMessages indices, so new values belong at the end of
     * both.
     */
    public enum Status {
        NO_RESULT, // = 0
        NO_CONNECTIVITY, // = 1
        NO_SIM, // = 2
        NO_ITEM, // = 3
        NO_CPPARAM, // = 4
        ITEM_INVALID, // = 5
        SEND_FAIL, // = 6
        SEND_TIME_OUT, // = 7
        NO_SDK_CLASS, // = 8
        SDK_INIT_ERROR, // = 9
        INVALID_ACTION, // = 10
        EXCEPTION, // = 11
    }

}
