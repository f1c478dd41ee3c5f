/*
 * Adds SMS billing to the plugin framework. On "do_payment" it gathers the SMS config values, the
 * payCode, the item details and the app name into a map and hands it to showPayDialog.
 * getSmsAddress supplies a fixed destination, and getSmsBody builds the message through
 * PhoneUtils.getMsgString from the CpId, payCode and Channel. The plugin counts as ready as soon
 * as it is initialized.
 */
package com.valriza.sdk;

import android.text.TextUtils;

import com.valriza.framework.CocosArgs;
import com.valriza.framework.CocosInterface;
import com.valriza.framework.CocosPlugin;
import com.unicom.jni.sdk.PhoneUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Unicom pay method by sms way
 *
 */
public class UniSmsSdk extends CocosPlugin{
    
    
    /**
     * Key names for the UniPaySmsConfig section; the same strings also serve as keys in the dialog
     * map.
     */
    public static final String UNIPAYSMS_SDK_CONFIG = "UniPaySmsConfig"; 
    public static final String UNIPAYSMS_SDK_CHANNEL = "Channel";
    public static final String UNIPAYSMS_SDK_CONTENT_NAME = "ContentName";
    public static final String UNIPAYSMS_PAY_CODE = "payCode";
    public static final String UNIPYYSMS_SDK_CPID = "CpId";
    
    /*
     * Get unicom sms channel
     */
    private String getUniPaySmsChannel() throws Exception{
        return getSdkConfigParam(UNIPAYSMS_SDK_CONFIG, UNIPAYSMS_SDK_CHANNEL);
    }
    
    /*
     * Get unicom sms content name
     */
    private String getUniPaySmsContentName() throws Exception{
        return getSdkConfigParam(UNIPAYSMS_SDK_CONFIG, UNIPAYSMS_SDK_CONTENT_NAME);
    }
    
    /*
     *  Get unicom sms cpid
     */
    private String getUniPaySmsCpId() throws Exception{
        return getSdkConfigParam(UNIPAYSMS_SDK_CONFIG, UNIPYYSMS_SDK_CPID);
    }
    
    /*
     * Initialize the unicom SDK.
     */
    private void initSdk(){
        // Nothing to set up; mark the sdk as ready.
        isDone = true;
    }
    
    /*
     * Function: sms sdk method to send the sms.
     * "method" : "do_payment"
     * "arguments" : {
     *      itemName : Item name
     *      itemPrice : Item price
     *      itemNumber : Item quantity
     * }
     */
    @Override
    protected boolean execute(String action, CocosArgs args) throws Exception {
        
        // Check the arguments.
        if (args == null) return false;
        
        // Pay method.
        if (action.equals("do_payment")) {
            Map<String, String> map = new HashMap<String, String>();
            // Config values are read again on every payment, and any getSdkConfigParam exception
            // propagates out of execute.
            map.put(UNIPAYSMS_SDK_CONTENT_NAME, getUniPaySmsContentName());
            map.put(UNIPAYSMS_SDK_CHANNEL, getUniPaySmsChannel());
            map.put(UNIPYYSMS_SDK_CPID, getUniPaySmsCpId());
            // A null or empty payCode is stored as "", so the map never holds null for this key.
            map.put(UNIPAYSMS_PAY_CODE,TextUtils.isEmpty( getSdkParam(UNIPAYSMS_PAY_CODE)) ? "" :getSdkParam(UNIPAYSMS_PAY_CODE));
            map.put("itemName", args.getString("itemName"));
            map.put("itemPrice", args.getString("itemPrice"));
            map.put("itemNumber", args.getString("itemNumber"));
            // "contentName" holds the app name and is a separate entry from the "ContentName"
            // config value above, because the keys differ in case.
            map.put("contentName",ccInc.getAppInfo().getAppName());
            
            // Show the sms sending dialog.
            showPayDialog(this, map);
            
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
    
    /*
     * Initialize the unicom platform
     */
    @Override
    protected void initialize(CocosInterface inf){
        // Running initSdk here marks the plugin ready before any "init_sdk" call arrives.
        super.initialize(inf);
        
        // Initialize unicom SDK.
        initSdk();
    }
    
    @Override
    public String getSmsAddress()
    {
        return "10655198000";
    }

    @Override
    public String getSmsBody() 
    {
        String smsBody = null;
        try
        {
           // Any failure, including a missing config value, leaves the body null.
           smsBody = PhoneUtils.getMsgString(context, getUniPaySmsCpId(),getSdkParam(UNIPAYSMS_PAY_CODE), getUniPaySmsChannel());
        }
        catch(Exception e)
        {
            
        }
        return smsBody;
    }
}
