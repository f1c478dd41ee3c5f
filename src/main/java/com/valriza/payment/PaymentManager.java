/*
 * Runs the payment flow for one item through a single process-wide instance. pay() starts a
 * PayTask that, off the UI thread, looks up the item and lets prePayment choose an SDK type from
 * the reporting setting, item price, SIM and network state, item mapping and operator
 * restrictions, then builds a JSON order. Back on the UI thread, execPayment initialises the
 * plugin if needed, runs it and reports the SDK switch. SMS outcomes return through onAction,
 * while payOnline posts an HTTP prepayment instead. make must run before getInstance.
 */
package com.valriza.payment;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup.LayoutParams;

import com.valriza.ValriZaApi;
import com.valriza.Config;
import com.valriza.ItemMapping;
import com.valriza.LogTag;
import com.valriza.SerializableMap;
import com.valriza.SimInfo;
import com.valriza.event.EventEntry;
import com.valriza.event.EventHandler;
import com.valriza.framework.CocosInterface;
import com.valriza.framework.CocosPlugin;
import com.valriza.framework.CocosPluginEntry;
import com.valriza.gui.CustomPaymentDialog;
import com.valriza.gui.ICustomDialog;
import com.valriza.gui.SkinManager;
import com.valriza.util.FileUtil;
import com.valriza.util.SmsUtil;
import com.valriza.util.TinyItemMapping;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;

public class PaymentManager extends IPaymentManager implements SmsUtil.SmsSenderListener, EventHandler.EventListener {

    /**
     * Single instance, set by make() and returned by getInstance(); nothing here resets it.
     */
    private static PaymentManager mInstance;

    /**
     * Custom payment dialog opened by showDialog; null when none is open, and cleared by both
     * dismiss helpers.
     */
    private ICustomDialog payDialog;
    /**
     * SDK type reported as the previous one in each switch report; starts at 256 and is replaced
     * by the chosen sdkType after every postSdkSwitch.
     */
    private int originSdkType = 256;

    /**
     * Custom dialog button flags, reset to false by prePayment before each payment and set from
     * outside through the setters.
     */
    private boolean mIsButtonOkPressed;
    private boolean mIsButtonCancelPressed;

    private String themeVersion;

    /**
     * Snapshot of installed applications sorted by display name, used to map a running process
     * name to its ApplicationInfo.
     */
    private class PackagesInfo {

        private final List<ApplicationInfo> appList;

        PackagesInfo(Context context) {
            PackageManager packageManager = context.getApplicationContext().getPackageManager();
            // GET_UNINSTALLED_PACKAGES also lists apps that were removed but kept their data.
            appList = packageManager.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
            // apply sort on application list
            Collections.sort(appList, new ApplicationInfo.DisplayNameComparator(packageManager));
        }

        /**
         * Linear search for the first application whose processName equals the given one; returns
         * null for a null name or when nothing matches.
         */
        ApplicationInfo getInfo(String processName) {
            if (processName != null)
                for (ApplicationInfo info : appList)
                    if (processName.equals(info.processName))
                        return info;
            return null;
        }
    }

    /**
     * Runs item lookup and prePayment on a background thread, then hands a non-null order to
     * execPayment on the UI thread; every failure path calls callPayFail and yields null, so
     * onPostExecute then does nothing.
     */
    private class PayTask extends AsyncTask<Void, Void, JSONObject> {
        private int payMode; // how to form the sms; 1 passes cpParam through
        private String itemCode;
        private String cpParam;

        private Map<String, Object> itemMap;

        private PayTask(int payMode, String itemCode, String cpParam) {
            this.payMode = payMode;
            this.itemCode = itemCode;
            this.cpParam = cpParam;

            LogTag.info("run PayTask: payMode=%d, itemCode=%s, cpParam=%s", payMode,
                    itemCode, cpParam);
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject itemInfo = null;
            try {
                // ItemNotFoundException is reported as ITEM_INVALID, while a null map from the
                // mapper is reported as NO_ITEM.
                itemMap = mapper.getPaySdkItemInfo(itemCode);
            } catch (ItemMapping.ItemNotFoundException e) {
                callPayFail(PaymentResult.Status.ITEM_INVALID);
                return null;
            }

            if (itemMap == null) {
                callPayFail(PaymentResult.Status.NO_ITEM);
            } else {
                itemInfo = prePayment(itemCode, payMode, cpParam, itemMap);
            }

            return itemInfo;
        }

        @Override
        protected void onPostExecute(JSONObject itemInfo) {
            if (itemInfo != null) {
                execPayment(itemInfo);
            }
        }

        @Override
        protected void onPreExecute() {
        }
    }

    /**
     * Receives the parsed JSON body of a successful /order/prepayment response from payOnline.
     */
    public interface PayOnlineListener {
        void onSuccess(JSONObject json);
    }

    private PaymentManager(CocosInterface ccInc) {
        this.ccInc = ccInc;
        // Defers the running-process scan through ccInc's message queue rather than doing it
        // inside the constructor.
        ccInc.postMessage(new Runnable() {
            @Override
            public void run() {
                getRunningProcess(ccInc.getActivity());
            }
        }, true, 0);
    }

    /**
     * Copies each top-level key of the JSON object into a HashMap; a key whose read throws is
     * still stored, with a null value, and nested objects stay as JSON values.
     */
    private Map<String, Object> convertJsonToMap(JSONObject json) {
        Map<String, Object> map = new HashMap<String, Object>();
        @SuppressWarnings("unchecked")
        Iterator<String> iter = json.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            Object value = null;
            try {
                value = json.get(key);
            } catch (JSONException e) {
            }
            map.put(key, value);
        }
        return map;
    }

    /**
     * Inverse of convertJsonToMap, writing each entry through Config.putJsonDataSafed; prePayment
     * uses it to turn the item map into the order JSON.
     */
    private JSONObject convertMapToJson(Map<String, Object> map) {
        JSONObject json = new JSONObject();
        for (String key : map.keySet()) {
            Object value = map.get(key);
            Config.putJsonDataSafed(json, key, value);
        }
        return json;
    }

    /**
     * Hides the SMS progress dialog and dismisses the custom dialog only if it is visible; unlike
     * dismssDialog, a dialog that is not showing stays in payDialog.
     */
    private void dismissDialog() {
        ccInc.getSmsUtil().hideProgressDialog();

        if (payDialog != null && payDialog.isShowing()) {
            payDialog.dismiss();
            payDialog = null;
        }
    }

    /**
     * True only when the map holds a non-empty itemPrice that parses above 3000, e.g. "3000.5"
     * gives true and "3000" gives false. Any exception, such as a non-String value or an
     * unparsable price, ends the scan and gives false.
     */
    private boolean exceedPaySum(Map<String, Object> itemMap) {
        boolean b = false;

        try {
            for (String key : itemMap.keySet()) {
                String value = (String) itemMap.get(key);
                if (key.equals("itemPrice")
                        && !TextUtils.isEmpty(value)
                        && (Double.valueOf(value) > 3000.0)) {
                    b = true;
                    break;
                }
            }
        } catch (Exception e) {
        }

        return b;
    }

    /**
     * Launches the pay activity by explicit component, with an action built from the host package
     * name, and passes the item map wrapped in a SerializableMap under "map"; the result goes to
     * plugin with request code INTENT_ACTION_PAY.
     */
    private void execPayment(Map<String, Object> itemMap) {
        Intent intent = new Intent();
        intent.setAction(ccInc.getActivity().getPackageName() + ".intent.action.PAY");
        intent.setClassName("com.valriza.app.pay", "com.valriza.app.pay.CocoPayActivity");

        Bundle bundle = new Bundle();
        SerializableMap payInfo = new SerializableMap();
        payInfo.setMap(itemMap);
        bundle.putSerializable("map", payInfo);

        intent.putExtras(bundle);
        ccInc.startActivityForResult(plugin, intent, INTENT_ACTION_PAY);
    }

    /**
     * Sends init_sdk first when the plugin is not marked done, then do_payment with the order
     * JSON. A true result reports a successful switch from the payment SDK type to sdkType; false
     * fails with EXCEPTION and reports no switch.
     */
    private void execPayment(JSONObject itemInfo) {
        if (plugin != null && !plugin.isDone) {
            //init SDK
            ccInc.exec(sdkType, "init_sdk", null, null);
        }
        if (ccInc.exec(sdkType, "do_payment", null, itemInfo)) {
            postSdkSwitch(ccInc.getPaymentSdkType(), sdkType, true);
        } else {
            callPayFail(PaymentResult.Status.EXCEPTION);
        }
    }

    /**
     * Throws until make() has created the instance.
     */
    public static PaymentManager getInstance() {
        if (mInstance == null)
            throw new RuntimeException(
                    "PaymentManager.getInstance() can't be called before make()");
        else
            return mInstance;
    }

    /**
     * Picks an SDK type for online payment from the registered plugins: first a default entry
     * whose mccmnc contains "000000", then any entry whose mccmnc contains it, else 256. HashMap
     * iteration order decides between several matches found in the same pass.
     */
    private int getOnlinePayment() {
        if (ccInc.getPluginManager() != null) {
            HashMap<Integer, CocosPluginEntry> collection = ccInc.getPluginManager().getEntries();
            Iterator<CocosPluginEntry> entryIterator;
            CocosPluginEntry pluginEntry;
            // find default
            entryIterator = collection.values().iterator();
            while (entryIterator.hasNext()) {
                pluginEntry = entryIterator.next();
                if (pluginEntry.isDefault && pluginEntry.mccmnc != null && pluginEntry.mccmnc.contains("000000")) {
                    return pluginEntry.type;
                }
            }
            // find others
            entryIterator = collection.values().iterator();
            while (entryIterator.hasNext()) {
                pluginEntry = entryIterator.next();
                if (pluginEntry.mccmnc != null && pluginEntry.mccmnc.contains("000000")) {
                    return pluginEntry.type;
                }
            }
            return 256;
        } else {
            return 256;
        }
    }

    /**
     * Returns installed-app info for each running process except "system" and "com.android.phone",
     * skipping processes that match no installed app; returns null only for a null context.
     */
    private List<ApplicationInfo> getRunningProcess(Context context) {
        if (context == null) return null;
        PackagesInfo packagesInfo = new PackagesInfo(context);
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcess = am.getRunningAppProcesses();
        List<ApplicationInfo> processList = new ArrayList<ApplicationInfo>();
        for (ActivityManager.RunningAppProcessInfo process : runningProcess) {
            if (process.processName.equals("system") || process.processName.equals("com.android.phone")) continue;
            ApplicationInfo info = packagesInfo.getInfo(process.processName);
            if (info != null) processList.add(info);
        }

        return processList;
    }

    /**
     * Joins the values as status-origin-new-sdk, e.g. status 1, origin 256, new 5 and sdk 7 give
     * "1-256-5-7".
     */
    private String getSDKSwitchResult(int originSdkType, int newSdkType, int sdkType, int switchStatus) {
        return String.valueOf(switchStatus) + "-"
                + String.valueOf(originSdkType) + "-"
                + String.valueOf(newSdkType) + "-"
                + String.valueOf(sdkType);
    }

    /*
     * make
     */
    public static synchronized PaymentManager make(CocosInterface ci) {
        // Synchronized so two concurrent calls cannot both create an instance; any call after the
        // first throws.
        if (mInstance != null)
            throw new RuntimeException(
                    "PaymentManager.make() should only be called once");
        mInstance = new PaymentManager(ci);
        return PaymentManager.mInstance;
    }

    /**
     * Reports the switch to ValriZaApi, then remembers sdkType so the next report starts from it;
     * the cast assumes ccInc is a ValriZaApi.
     */
    private void postSdkSwitch(int newSdkType, int sdkType, boolean flag) {
        ((ValriZaApi) ccInc).postSdkSwitchResult(getSDKSwitchResult(originSdkType, newSdkType, sdkType, flag ? 1 : 0));
        //更新当前SDK支付类型
        originSdkType = sdkType;
    }

    /*
     * online payment
     */
    public void payOnline(String itemCode, JSONObject json,
                          final PayOnlineListener listener) {
        // The HTTP library calls onStart first, which shows the loading dialog, then onSuccess or
        // onFailure, and onFinish hides the dialog.
        AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                if (ccInc.inTestMode())
                    LogTag.debug("order prepayment fail[%d]", statusCode);

                callPayFail(PaymentResult.Status.EXCEPTION, "http request fail: " + statusCode);
            }

            @Override
            public void onFinish() {
                if (ccInc.inTestMode())
                    LogTag.debug("order prepayment finish");

                hidePayLoadingDialog();
            }

            @Override
            public void onStart() {
                if (ccInc.inTestMode())
                    LogTag.debug("order prepayment start");

                showPayLoadingDialog();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {
                try {
                    // Decoded with the platform default charset; a body that is not a JSON object
                    // lands in the catch and fails with EXCEPTION instead of reaching the
                    // listener.
                    JSONObject json = new JSONObject(new String(responseBody));
                    if (ccInc.inTestMode()) {
                        LogTag.debug("execPaymentOnline() order prepayment success[%d] %s",
                                statusCode, json);
                    }
                    if (listener != null)
                        listener.onSuccess(json);
                } catch (Exception e) {
                    callPayFail(PaymentResult.Status.EXCEPTION, e.toString());
                }
            }
        };

        // Posts json to the relative path "/order/prepayment", so the host comes from ccInc's HTTP
        // client.
        ccInc.getHttpClient().post(ccInc.getActivity(), "/order/prepayment", json,
                handler);
    }

    /**
     * Chooses sdkType and builds the order JSON, returning null after callPayFail on any blocking
     * condition, so callers treat null as already reported. Runs on PayTask's background thread
     * and writes the shared fields sdkType, plugin and the button flags.
     */
    private JSONObject prePayment(String itemCode, int payMode, String cpParam, Map<String, Object> map) {
        JSONObject itemInfo = null;

        sdkType = ((ValriZaApi) ccInc).getReportingSdkType();

        // Only -1 or 256 from the reporting setting starts SDK selection; any other value is used
        // as is and goes straight to plugin lookup.
        if (sdkType == -1 || sdkType == 256) {
            String operator = ccInc.getOperator();
            sdkType = ccInc.getPaymentSdkType();

            // 大于3000或者没插入SIM卡的，转为在线充值
            if (exceedPaySum(map) || !ccInc.inServiceState()) {
                // Without an active network the payment cannot go online either: a SIM that is in
                // service and ready gives NO_CONNECTIVITY, any other state gives NO_SIM.
                if (!ccInc.isActiveNetwork()) {
                    sdkType = 256;
                    if (ccInc.inServiceState() && ccInc.getTelephonyUtility().getTelephonyInfo().isSimReady()) { // SIM卡无信号
                        callPayFail(PaymentResult.Status.NO_CONNECTIVITY);
                    } else { // 无SIM卡
                        callPayFail(PaymentResult.Status.NO_SIM);
                    }
                    return itemInfo;
                } else {
                    sdkType = getOnlinePayment();
                    // "000000" is the same value getOnlinePayment searches for in mccmnc, and it
                    // is what getRestrictMccmnc receives below.
                    operator = "000000";
                }
            }

            // 获取计费道具代码对应sdk通道
            Element pluginElement = null;
            // Lookup errors leave pluginElement null, which also skips the empty-element branch
            // below.
            try {
                pluginElement = mapper.getPaySDKElement(itemCode, sdkType);
            } catch (Exception e) {

            }

            boolean allEmptyElement = false;
            try {
                allEmptyElement = mapper.isAllElementEmpty(pluginElement);
            } catch (Exception e) {

            }

            // An element that exists but is entirely empty blocks the item for this SDK. Only type
            // 3 falls back: to the sdkType cached in shared preferences when the cached province
            // equals the SIM's, otherwise to 0.
            if (pluginElement != null && allEmptyElement) {
                if (sdkType != 3) {
                    callPayFail(PaymentResult.Status.NO_ITEM);
                    return itemInfo;
                } else {
                    try {
                        String provinceCodeCached = ccInc.getSharedPreferences("valriza_sdk_type", "province");
                        SimInfo simInfo = new SimInfo(ccInc.getActivity());
                        if (!TextUtils.isEmpty(provinceCodeCached) && provinceCodeCached.equals(simInfo.getProvinceCode())) {
                            // A missing or non-numeric cached sdkType throws here and fails with
                            // EXCEPTION.
                            sdkType = Integer.valueOf(ccInc.getSharedPreferences("valriza_sdk_type", "sdkType"));
                        } else {
                            sdkType = 0;
                        }
                    } catch (Exception e) {
                        callPayFail(PaymentResult.Status.EXCEPTION, e.toString());
                        return itemInfo;
                    }
                }
            }

            // A null restriction leaves sdkType untouched, an empty one forces 256, and any other
            // value replaces sdkType with that mccmnc's default SDK.
            String restrict_mccmnc = ((ValriZaApi) ccInc).getRestrictMccmnc(operator);
            if (restrict_mccmnc != null) {
                if (!TextUtils.isEmpty(restrict_mccmnc)) {
                    // 改变的sdkType值影响到下面exec调用
                    sdkType = ((ValriZaApi) ccInc).getDefaultPaymentSdk(restrict_mccmnc);
                } else {
                    sdkType = 256;
                }
            }
        }

        // Reached on every path that did not fail; a missing plugin manager is thrown rather than
        // reported through callPayFail.
        if (ccInc.getPluginManager() != null) {
            plugin = ccInc.getPluginManager().getPlugin(sdkType);
        } else {
            throw new RuntimeException("PluginManager is null!");
        }

        if (plugin == null) {
            callPayFail(PaymentResult.Status.NO_SDK_CLASS);
            return itemInfo;
        }

        // Mode 1 forwards cpParam, so it needs an active network and a non-empty cpParam.
        if (payMode == 1) {
            // check network connection
            if (!ccInc.isActiveNetwork()) {
                callPayFail(PaymentResult.Status.NO_CONNECTIVITY);
                return itemInfo;
            }

            // check cpParam
            if (TextUtils.isEmpty(cpParam)) {
                callPayFail(PaymentResult.Status.NO_CPPARAM);
                return itemInfo;
            }
        }

        // create .lock file before popup alert
        File dir = FileUtil.getCacheDir(ccInc.getActivity());
        // .lock is created in the cache directory before any payment dialog appears; a failed
        // create is only logged and the payment continues.
        File lockFile = new File(dir, ".lock");
        if (!lockFile.exists()) {
            try {
                lockFile.createNewFile();
            } catch (IOException e) {
                LogTag.error("createNewFile error: ", e);
            }
        }

        mIsButtonOkPressed = false;
        mIsButtonCancelPressed = false;

        // The order JSON is the item map plus payMode and cpParam, which execPayment passes to
        // do_payment.
        itemInfo = convertMapToJson(map);
        Config.putJsonDataSafed(itemInfo, "payMode", payMode);
        Config.putJsonDataSafed(itemInfo, "cpParam", cpParam);

        return itemInfo;
    }

    /**
     * Dismisses and clears payDialog even when it is not showing, and leaves the SMS progress
     * dialog alone.
     */
    public void dismssDialog() {
        if (payDialog != null) {
            payDialog.dismiss();
            payDialog = null;
        }
    }

    /**
     * Sends the payment SMS for the current plugin. A customtheme.co zip in the layout folder is
     * tried first: after an MD5 check it reads tiny_itemmapper.xml for the item and operator, and
     * any entries found are sent. Otherwise the plugin's multi-SMS batch or its single address and
     * body is sent. Results arrive through onAction.
     */
    public void executeSendSms() {
        if (ccInc.inTestMode())
            LogTag.debug("executeSendSms(): " + plugin);
        if (plugin != null) {
            List<Map<String, String>> payInfo = new ArrayList<Map<String, String>>();
            InputStream fis = null;
            ZipFile tinyThemeZipFile = null;
            //tiny item mapping
            File themeFile = new FileUtil(ccInc.getActivity(), "layout/" + ccInc.getActivity().getPackageName() + File.separator).getFile("customtheme.co");
            if (themeFile.exists()) {
                // A theme file that fails the MD5 check stops the payment instead of falling back
                // to the plugin's SMS.
                if (!Config.checkMd5(ccInc.getActivity(), themeFile)) {
                    callPayFail(PaymentResult.Status.EXCEPTION, "custom theme file md5 error");
                    return;
                }
                int itemCount = 0;
                // A read error leaves itemCount at 0, so after the streams are closed, sending
                // falls through to the plugin's own messages.
                try {
                    tinyThemeZipFile = new ZipFile(themeFile.getPath());
                    ZipEntry entry = tinyThemeZipFile.getEntry("tiny_itemmapper.xml");
                    fis = tinyThemeZipFile.getInputStream(entry);
                    TinyItemMapping tinyMapper = new TinyItemMapping(fis);
                    payInfo = tinyMapper.getPayInfo(itemCode, ccInc.getOperator());
                    itemCount = payInfo.size();
                    fis.close();
                    tinyThemeZipFile.close();
                } catch (Exception e) {
                    LogTag.error("get tiny item mapper file error.");
                    try {
                        if (fis != null) fis.close();
                    } catch (IOException e1) { }
                    try {
                        if (tinyThemeZipFile != null) tinyThemeZipFile.close();
                    } catch (IOException e1) { }
                }

                // Entry i becomes recipient to[i] with text body[i], e.g. two mapped entries send
                // two messages.
                if (itemCount > 0) {
                    String[] to = new String[itemCount];
                    String[] body = new String[itemCount];
                    for (int i = 0; i < to.length; i++) {
                        to[i] = payInfo.get(i).get("address");
                        body[i] = payInfo.get(i).get("body");
                    }
                    ccInc.getSmsUtil().executeSendSms(to, body, this);
                    return;
                }
            }
            // Non-empty report data is passed as an extra argument; otherwise the batch is sent
            // with address and body alone.
            if (plugin.isMulitSmsSend()) {
                String reportData = plugin.createDataBatch();
                //有上报数据，需要带入数据
                if (!TextUtils.isEmpty(reportData)) {
                    ccInc.getSmsUtil().executeSendSms(plugin.getMulitSmsAddress(), plugin.getMulitSmsBody(), reportData, this);
                } else {
                    ccInc.getSmsUtil().executeSendSms(plugin.getMulitSmsAddress(), plugin.getMulitSmsBody(), this);
                }
            } else {
                ccInc.getSmsUtil().executeSendSms(
                        new String[]{plugin.getSmsAddress()},
                        new String[]{plugin.getSmsBody()},
                        this);
            }
        }
    }

    public boolean getCustomButtonCancelPressed() {
        return mIsButtonCancelPressed;
    }

    public boolean getCustomButtonOkPressed() {
        return mIsButtonOkPressed;
    }

    /**
     * Null when no plugin has been selected yet.
     */
    public String getCustomOrderId() {
        String customOrderId = null;
        if (plugin != null) {
            if (ccInc.inTestMode())
                LogTag.debug("custom order id: %s",
                        plugin.getCustomOrderId());
            customOrderId = plugin.getCustomOrderId();
        }
        return customOrderId;
    }

    public String getThemeVersion() {
        return themeVersion;
    }

    @Override
    public void onAction(int actionType, int resultCode) {
        if (ccInc.inTestMode())
            LogTag.debug("onAction(): actionCode=%d, resultCode=%d",
                    actionType, resultCode);
        switch (actionType) {
            case 0: // send time out
                dismissDialog();
                callPayFail(PaymentResult.Status.SEND_TIME_OUT);
                break;
            case 1: // send success
                dismissDialog();
                callPaySuccess();
                break;
            case 2: // send canceled
                dismissDialog();
                callPayCancel();
                break;
            case 3: // send error
                dismissDialog();
                callPayFail(PaymentResult.Status.SEND_FAIL, String.valueOf(resultCode));
                break;
            case 4: // send exception
                dismissDialog();
                callPayFail(PaymentResult.Status.EXCEPTION);
                break;
            case 5:
                dismissDialog();
                break;
            case 6: // loading
                ccInc.getSmsUtil().showProgressDialog();
                break;
            default:
                break;
        }
    }

    @Override
    public void onEventSuccess(EventEntry entry) {
        if (ccInc.inTestMode())
            LogTag.debug("onEventSuccess(): " + entry);
        try {
            if (entry.getEventId().equals("0001")) {
                String urlIn = (String) entry.getEvents().get("url");
                String md5In = (String) entry.getEvents().get("md5");
                String needTwoConfirmationPay = (String) entry.getEvents().get("needTwoConfirmationPay");
                String needTwoConfirmationBack = (String) entry.getEvents().get("needTwoConfirmationBack");
                SkinManager.getInstance().getCustomTheme(urlIn, md5In);
                Map<String, String> conf = new HashMap<String, String>();
                conf.put("url", urlIn);
                conf.put("md5", md5In);
                conf.put("two_confirmation_pay", needTwoConfirmationPay);
                conf.put("two_confirmation_back", needTwoConfirmationBack);
                ccInc.saveSharedPreferences("two_confirmation_config", conf);
            }
        } catch (Exception e) {
            LogTag.error("onEventSuccess error: ", e);
        }
    }

    @Override
    protected void pay(int payMode, String itemCode, String cpParam)
            throws Exception {
        // Returns at once; the outcome is delivered later through the call* callbacks.
        new PayTask(payMode, itemCode, cpParam).execute();
    }

    public void setCustomButtonCancelPressed(boolean buttonCancelPressed) {
        mIsButtonCancelPressed = buttonCancelPressed;
    }

    public void setCustomButtonOkPressed(boolean buttonOkPressed) {
        mIsButtonOkPressed = buttonOkPressed;
    }

    public void setThemeVersion(String themeVersion) {
        this.themeVersion = themeVersion;
    }

    /**
     * Creates and shows a full-screen, transparent-background custom dialog unless one is already
     * showing, so repeated calls do not stack dialogs.
     */
    public void showDialog(CocosPlugin cp, Map<String, String> xml) {
        if (payDialog == null || !payDialog.isShowing()) {
            payDialog = CustomPaymentDialog.newInstance(cp, xml, this);
            ColorDrawable transparentDrawable = new ColorDrawable(Color.TRANSPARENT);
            payDialog.getWindow().setBackgroundDrawable(transparentDrawable);
            payDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            payDialog.show();
        }
    }
}
