/*
 * Plugs a carrier billing SDK into the plugin framework. execute routes "do_payment" to one of two
 * paths. The offline path pays with a locally generated order id. The online path first sends app,
 * item and device details to the payment manager and pays with the order id the server returns.
 * Both paths report through mUnipayPayResultListener, which updates the plugin's pay state and, in
 * reporting mode, posts an XML billing record. The orderId field is shared by both paths, the
 * listener, sendFakeRequest and getCustomOrderId, so it always holds the order started last.
 * doMonthlyPayment runs a separate subscription flow whose PayMonthCallback confirms success to a
 * URL taken from the request data.
 */
package com.valriza.sdk;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import com.valriza.ValriZaMonthCallback;
import com.valriza.LogTag;
import com.valriza.framework.CocosArgs;
import com.valriza.framework.CocosInterface;
import com.valriza.framework.CocosPlugin;
import com.valriza.payment.PaymentManager;
import com.valriza.payment.PaymentResult;
import com.valriza.util.MonthlyPayUtility;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.unicom.dcLoader.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * Unicom pay method.
 *
 */
public class UniPaySdk extends CocosPlugin{

    /*
     * Configuration items for unicom strong connection pay method
     */
    private static final String UNIPAY_OFFLINE_CONFIG = "UniPayOfflineConfig";
    /**
     * Keys looked up inside the UniPayOfflineConfig section through getSdkConfigParam.
     */
    private static final String UNIPAY_CHANNEL = "Channel";
    private static final String UNIPAY_CPID = "CpId";
    
    // Pay code of the specific itemCode
    private static final String PAY_CODE = "payCode";   
    // Service ID of the specific itemCode     
    private static final String SERVICE_ID = "serviceId";
    
    /*
     * Pay result for strong connection pay mode.
     * Result code 1 is success, 2 is failure and 3 is cancel.
     */
    Utils.UnipayPayResultListener mUnipayPayResultListener = new Utils.UnipayPayResultListener() {

        // One listener instance serves both payOffline and the online path. Codes other than 1, 2
        // and 3 are ignored, leaving the payment unresolved, and the flag argument is never read.
        @Override
        public void PayResult(String orderid, int resultCode, int flag,
                String desc) {
        
            if(resultCode == 1){
                setPaySuccess(desc);
                // The billing record is sent only after a success and only in reporting mode. It
                // reads the shared orderId field, so it reports whichever order was started last.
                if (inReporting()) sendFakeRequest();                
            }
            else if(resultCode == 2){
                setPayFail(desc);
            }
            else if(resultCode == 3){
                setPayCancel();
            }
        }
    };
    
    // Retrieve the unicom pay channel.
    private String getUniPayOfflineChannel() throws Exception{
        return getSdkConfigParam(UNIPAY_OFFLINE_CONFIG, UNIPAY_CHANNEL);
    }
    
    // Retrieve the unicom offline cpid.
    private String getUniPayOfflineCpId() throws Exception{
        return getSdkConfigParam(UNIPAY_OFFLINE_CONFIG, UNIPAY_CPID);
    }

    /*
     * Order id of the current payment.
     */
    private String orderId;

    /*
     * Initialize the unicom SDK.
     */
    private void initSdk(){
        // Without an activity the init check never runs and isDone keeps its previous value.
        if(getActivity() != null){
            getActivity().runOnUiThread(new Runnable(){

                // isInit is queried on the UI thread, so isDone is set after initSdk has already
                // returned.
                @Override
                public void run() {
                    // Check if it has been init.
                    isDone = Utils.getInstances().isInit();                 
                }
                
            });
        }
    }
    
    /**
     * The offline order id is made locally; no server call happens before Utils.pay is invoked.
     */
    private void payOffline() throws Exception{
        // Initialize the unicom order id
        orderId = generateWeakConnectionOrderId();
        // The SDK receives exactly 24 characters: a shorter id is right-padded with '0' and a
        // longer one is cut (see formatTransParam).
        orderId = formatTransParam(orderId,24);
        Utils.getInstances().pay(context, getSdkParam(PAY_CODE), orderId, mUnipayPayResultListener);
    }
    
    private void payOnline(CocosArgs args) throws Exception{
        // Builds the body the payment manager sends for an online order. Every value goes through
        // putJsonDataSafed, and the MAC and IP entries may be "0" or null when no network details
        // are available.
        JSONObject data = new JSONObject();

        String itemCode = args.getString("itemCode");
                
        // Insert the uid.
        putJsonDataSafed(data, "uid", ccInc.getUid());
        
        // Insert the app id.
        putJsonDataSafed(data, "appId", ccInc.getAppInfo().getAppId());
        
        // Insert the app version.
        putJsonDataSafed(data, "appVersion", ccInc.getAppInfo().getAppVersion());
        
        // Insert the app channel.
        putJsonDataSafed(data, "appChannel", ccInc.getAppInfo().getAppChannel());
        
        // Insert the proxy channel.
        putJsonDataSafed(data, "proxyChannel", ccInc.getItemMapper().getPaySDKChannel(itemCode, getPluginType()));
        
        // Insert the item code.
        putJsonDataSafed(data, "itemCode", itemCode);
        
        // Insert the pay code.
        putJsonDataSafed(data, "payCode", getSdkParam(PAY_CODE));
                
        // Insert the province.
        putJsonDataSafed(data, "province", ccInc.getAppInfo().getProvince());
        
        // Insert the operator.
        putJsonDataSafed(data, "operator", ccInc.getOperator());
        
        // Insert the payment type.
        putJsonDataSafed(data, "payType", getPluginType());
        
        // Insert the imei.
        putJsonDataSafed(data, "imei", ccInc.getTelephonyUtility().getTelephonyInfo().getImei());
        
        // Insert the mac address
        putJsonDataSafed(data, "macAddress", getMacAddress());
        
        // Insert the ip address
        putJsonDataSafed(data, "ipAddress", getLocalIpAddress());
        
        // Insert the service id.
        putJsonDataSafed(data, "serviceId", getSdkParam(SERVICE_ID));
        
        // Insert the unicom pay channel.
        putJsonDataSafed(data, "payChannel", getUniPayOfflineChannel());
        
        // Insert the extension.
        putJsonDataSafed(data, "extension", args.getString("cpParam"));

        // Pay online.
        ccInc.getPaymentManager().payOnline(itemCode, data, new PaymentManager.PayOnlineListener(){

            // The order id comes from the server response and, unlike payOffline, is not padded or
            // cut to 24 characters.
            @Override
            public void onSuccess(JSONObject jsonData) 
            {
                orderId = getJsonDataSafed(jsonData, "orderId");
                
                // If the response has no order id, nothing is launched and no result is reported
                // to the framework.
                if (!TextUtils.isEmpty(orderId)) {
                    try{
                       // The third argument "0" is the same value doMonthlyPayment passes for type
                       // 1.
                       Utils.getInstances().payOnline(context, getSdkParam(PAY_CODE),"0", orderId, mUnipayPayResultListener);
                    }
                    catch(Exception e){
                       // An SDK exception is reported as an EXCEPTION status, since the listener
                       // will never be called for it.
                       setPayFail(PaymentResult.Status.EXCEPTION,e.toString());
                    }
                }
            }
        });      
    }
    
    // Get the Ip Address
    private String getLocalIpAddress() {
        // Stays null when no network is active, the network is neither Wi-Fi nor mobile, or no
        // usable address is found.
        String ipAddress = null;
        ConnectivityManager connectMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectMgr.getActiveNetworkInfo();
        
        if(info != null){
            // Wifi
            if(info.getType() == ConnectivityManager.TYPE_WIFI){
                WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
                if(wifiManager != null){
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    // Wi-Fi gives the address as a packed int, converted by intToIp; a missing
                    // connection info leaves null.
                    ipAddress = (wifiInfo != null ? intToIp(wifiInfo.getIpAddress()) : null);                    
                }
            }
            // Mobile network
            else if(info.getType() == ConnectivityManager.TYPE_MOBILE){
                try{
                    // Every interface and address is walked, and each non-loopback address
                    // overwrites the previous one. The result is therefore the last non-loopback
                    // address in enumeration order, which may be an IPv6 address.
                    for(Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();){  
                        NetworkInterface intf = en.nextElement();  
                        for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();)  
                        {  
                            InetAddress inetAddress = enumIpAddr.nextElement();  
                            ipAddress = (!inetAddress.isLoopbackAddress() ? inetAddress.getHostAddress() : ipAddress);                    
                        }  
                    } 
                }catch (SocketException ex){  
                    // On failure, the address found so far (or null) is still returned.
                    LogTag.error("get local IP address error: ",ex.toString());  
                }
            }
        }
        
        if (ccInc.inTestMode()) LogTag.debug("IPAddress: " + ipAddress);
        return ipAddress;
    }
    
    /*
     * Convert the integer ip address to string.
     */
    private String intToIp(int i) {   
        // Bytes are read from low to high, so the first octet comes from the low byte: 0x0100A8C0
        // becomes 192.168.0.1. The mask after >> 24 strips the sign bits a negative int would
        // carry.
        return (i & 0xFF) + "." +                  
        ((i >> 8) & 0xFF) + "." +                  
        ((i >> 16) & 0xFF) + "." +                             
        ( i >> 24 & 0xFF) ;             
    }
    
    /*
     * Retrieve the mac address
     */
    private String getMacAddress() {
        // Starts at "0", so a missing Wi-Fi manager or connection info yields "0". A null from
        // getMacAddress is kept as null.
        String macAddress = "0";
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);   
        WifiInfo wifiInfo = (wifiManager == null ? null : wifiManager.getConnectionInfo());
        macAddress = (wifiInfo == null ? macAddress : wifiInfo.getMacAddress());
        // Colons are removed, e.g. 02:00:00:00:00:00 becomes 020000000000; null or empty values
        // are left as they are.
        if (!TextUtils.isEmpty(macAddress)) macAddress = macAddress.replaceAll(":", "");
        if (ccInc.inTestMode()) LogTag.debug("MACAddress: " + macAddress);
        return macAddress;
    }

    /**
     * Returns true only for the two known actions. A non-numeric payMode makes Integer.valueOf
     * throw, and that exception propagates to the caller.
     */
    @Override
    protected boolean execute(String action, CocosArgs args) throws Exception {
        
        // Check the arguments.
        if (args == null) return false;
       
        // Pay method.
        if (action.equals("do_payment")) {
            
            // Pay mode decides between online and offline payment.
            int payMode = Integer.valueOf(args.getString("payMode"));
            // cpParam only decides the route in mode 2; payOnline reads it again to fill the
            // extension field.
            String cpParam = args.getString("cpParam");
            switch (payMode)
            {
            case 0:
                payOffline();
                break;
                
            case 1:
                payOnline(args);
                break;
                
            case 2:
                // Mode 2 goes online only when a network is active and cpParam is non-empty. For
                // example, with no active network it pays offline even when cpParam is set.
                if (!(ccInc.isActiveNetwork() && !TextUtils.isEmpty(cpParam))) {
                    payOffline();                        
                }
                else {
                    payOnline(args);
                }
                break;
                
            // Any other mode, such as 5 or -1, pays offline.
            default:
                payOffline();
                break;
            }
            
            // Success. 
            return true;
        }
        // Init Sdk method.
        else if (action.equals("init_sdk")) {
            
            // Init the sdk.
            initSdk();
            
            // Success.
            return true;
        }
       
        // Unknown action.
        return false;       
    }
    
    /**
     * The payCode comes from object and the orderId from data. The whole data string is also
     * handed to PayMonthCallback for the later confirm post. Any parse failure, including a
     * non-numeric type, calls payFail with the exception text. A type other than 0 or 1 starts
     * nothing, and the listener is never called.
     */
    @Override
    public void doMonthlyPayment(String object,String type,String data,ValriZaMonthCallback listener)
    {
       try{
           
          JSONObject jsonData = new JSONObject(data);
          JSONObject jsonObject = new JSONObject(object);
          String payCode = getJsonDataSafed(jsonObject,"payCode");
          String cpOrderId = getJsonDataSafed(jsonData, "orderId");
          Log.i("MonthlyPay","Unicom doMonthlyPay and type is "+type);
          if(Integer.valueOf(type).intValue() == 1)
           {
               // The third argument is swapped between the two types: type 1 passes "0", type 0
               // passes "1".
               Utils.getInstances().payOnline(context, payCode,"0",cpOrderId,
                       new PayMonthCallback(listener,data));
           }
          else if(Integer.valueOf(type).intValue() == 0)
           {
               Utils.getInstances().payOnline(context, payCode, "1", cpOrderId,
                       new PayMonthCallback(listener,data));
           }
       }
       catch(Exception e)
       {
           listener.payFail(e.toString());
       }
    }
    
    /**
     * Maps the SDK result for a monthly order onto the given callback. mDesc holds the original
     * data JSON, which the success branch needs to build the confirm post.
     */
    public class PayMonthCallback implements Utils.UnipayPayResultListener
    {

        private ValriZaMonthCallback mCallback;
        private String mDesc;
        
        PayMonthCallback(ValriZaMonthCallback callback,String desc)
        {
            mCallback = callback;
            mDesc = desc;
        }
        @Override
        public void PayResult(String orderid, int resultCode, int flag,
                String desc) {
            if(resultCode == 1)
            {
                // The callback hears of success before the confirm post is built, and nothing that
                // follows can change that outcome.
                mCallback.paySuccess("success");
                MonthlyPayUtility.writeUserIdentifyToSD(getActivity(), "order_status_file.xml");
                try
                {
                  // data must contain uid, orderId, packageId, itemId, bossItemId and confirmUrl.
                  // If any is missing, getString throws, the exception is swallowed and no confirm
                  // is sent.
                  JSONObject jsonData = new JSONObject(mDesc);
                  String uid = jsonData.getString("uid");
                  String cpOrderId = jsonData.getString("orderId");
                  String packageId = jsonData.getString("packageId");
                  String itemId = jsonData.getString("itemId");
                  String bossItemId = jsonData.getString("bossItemId");
                  String confirmUrl = jsonData.getString("confirmUrl");
                  
                  JSONObject postData = new JSONObject();
                  putJsonDataSafed(postData, "uid", uid);
                  putJsonDataSafed(postData, "packageId", packageId);
                  putJsonDataSafed(postData, "orderId", cpOrderId);
                  putJsonDataSafed(postData, "itemId", itemId);
                  putJsonDataSafed(postData, "bossItemId", bossItemId);
                  
                  // A new client is built for each confirm, and the JSON body is posted to the
                  // confirmUrl taken from the request data.
                  AsyncHttpClient client = new AsyncHttpClient();
                  client.addHeader("Content-Type", "application/json");
                  StringEntity entity = new StringEntity(postData.toString(),"UTF-8");

                  client.post(context,confirmUrl,entity,"application/json",
                          new AsyncHttpResponseHandler(){

                        // A failed confirm post is dropped silently and does not reach the
                        // callback.
                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                byte[] errorResponse, Throwable e) {
                            
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers,
                                byte[] response) {
                            try{
                                // The reply must be JSON with result and message fields; those are
                                // only logged, and a malformed reply is ignored.
                                JSONObject jsonResponse = new JSONObject(new String(response,"UTF-8"));
                                String result = jsonResponse.getString("result");
                                String confirmMsg = jsonResponse.getString("message");
                                LogTag.info("Confirm result is %s and the message is %s", result,confirmMsg);
                                Log.i("MonthlyPay","Confirm package response is "+result+
                                        " and the message is "+confirmMsg);
                            }
                            catch(Exception e)
                            {
                                
                            }
                        }
                      });
                    }
                catch(Exception e)
                {
                    
                }
            }
            else if(resultCode == 2)
            {
                // Failure passes the SDK's own description on; cancel passes the fixed text
                // "cancel".
                mCallback.payFail(desc);
            }
            else if(resultCode == 3)
            {
                mCallback.payCancel("cancel");
            }
            
        }
    }

    /**
     * Returns the order id of the last payment started, or null before any payment has run.
     */
    @Override
    public String getCustomOrderId() {
        return orderId;
    }

    @Override
    protected void initialize(CocosInterface ci) {
        super.initialize(ci);
    }

    /**
     * Always reports 0, whatever goods is passed.
     */
    @Override
    public int queryMonthly(String goods) {
        
        return 0;
    }

    @Override
    protected boolean showSplash() 
    {
        // The splash is shown only in reporting mode. A null bitmap, meaning no asset was found,
        // is still passed to onMessage.
        if(inReporting())
        {
            // Load the splash logo.
            Bitmap splashLogo = loadSplashLogo(getActivity(),getPluginType());
            
            // Show the splash window.
            ccInc.onMessage("showsplashscreen", splashLogo);
            
            return true;
        }
        else
        {
           return false; 
        }
    }
    
    /*
     * Load the splash logo
     */
    private Bitmap loadSplashLogo(Context context, int type)
    {
        Bitmap splash = null;
        InputStream splashStream = null;
        String splashPathRef = null;        
        
        // Only type 103 gets an asset folder prefix.
        if (type == 103)
        {
            splashPathRef = "splash/" + "u/";
        }
        
        // Landscape looks for splash_h and portrait for splash_v, trying the JPEG before the PNG.
        // Any other orientation loads nothing and returns null.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            try 
            {
                splashStream = context.getResources().getAssets().open(splashPathRef +"splash_h.jpg");
            }
            catch (IOException e)
            {
            }
            
            if (splashStream == null)
            {
                try 
                {   
                    splashStream = context.getResources().getAssets().open(splashPathRef +"splash_h.png");
                }
                catch(IOException e) 
                {                
                }
            }  
        }
        else if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            try 
            {
                splashStream = context.getResources().getAssets().open(splashPathRef +"splash_v.jpg");
            }
            catch (IOException e)
            {
            }
            
            if (splashStream == null)
            {
                try 
                {   
                    splashStream = context.getResources().getAssets().open(splashPathRef +"splash_v.png");
                }
                catch(IOException e) 
                {                
                }
            }  
        }
        
        // The stream is closed right after decoding. A stream that cannot be decoded yields a null
        // bitmap.
        if (splashStream != null)
        {
            splash = BitmapFactory.decodeStream(splashStream);
            try
            {
                splashStream.close();
            }
            catch (IOException e)
            {
            }
        }
        
        return splash;
    }
    
    /*
     * Format the trans param with special length
     * @param originalStr: The original string.
     * @param wrapLen: The format wrap length.
     * @return the string padded with zeros or cut to the wrap length.
     */
    private String formatTransParam(String originalStr, int wrapLen) {
        // Example with wrapLen 24: a 20-character id gets four '0' appended, and a 30-character id
        // keeps its first 24 characters. A null input throws a NullPointerException.
        String newStr = originalStr;
        int len = 0;
        if((len=newStr.length()) < wrapLen) {
            int loopcount = wrapLen - len;
            for(int i=0; i<loopcount; i++) {
                newStr += "0";
            }
        } else {
            newStr = originalStr.substring(0,wrapLen);
        }
        
        if (ccInc.inTestMode()) LogTag.debug("formatTransParam(%s): %s", originalStr, newStr);
        return newStr;
    }
    
    /**
     * Builds a billing record from fixed values plus the current orderId and renders it as XML
     * through UniXmlParser. The record is posted to a path relative to the framework HTTP client,
     * and the response is ignored either way.
     */
    private void sendFakeRequest(){
        // Construct the fake parameters.
        Map<String, String> map = new HashMap<String, String>();
        map.put("orderid", orderId);
        map.put("ordertime", "20130619144435");
        map.put("cpid", "YOUR_CP_ID");
        map.put("appid", "YOUR_APP_ID");
        map.put("fid", "2000000032");
        map.put("consumeCode", "000000000002");
        map.put("payfee", "100");
        map.put("payType", "0");
        map.put("hRet", "0");
        map.put("status", "0");
        map.put("signMsg", "0");
                
        UniXmlParser xmlParser = new UniXmlParser(getActivity(), "uni_info.xml");
        xmlParser.createXml(map);
        String xmlBody = xmlParser.getXmlBody();
        
        if (ccInc.inTestMode()) LogTag.debug("xml body: \n" + xmlBody);

        // Once the body string has been read, the file returned by getXmlFile is deleted if it
        // exists, so only xmlBody is kept.
        if(xmlBody != null) {
            File xmlFile = xmlParser.getXmlFile();
            if(xmlFile != null) {
                if(xmlFile.exists()) {
                    xmlFile.delete();
                }
            }
        } 
        
        String url = "/unicom/syn/billing";
        StringEntity entity = null;
       
        try
        {
           // If xmlBody is null or encoding fails, entity stays null and the post below is still
           // made.
           entity = new StringEntity(xmlBody,"UTF-8");
        }
        catch(Exception e)
        {
           
        }
        
        ccInc.getHttpClient().post(getActivity(),url,entity,"application/xml",new AsyncHttpResponseHandler(){

            @Override
            public void onFailure(int statusCode, Header[] headers,
                    byte[] errorResponse, Throwable e) {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                    byte[] response) {
            }
            
        });
    }
}
