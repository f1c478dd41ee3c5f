/*
 * Base class for a payment flow. The public pay entry point stores the caller's item, parameter
 * and callback, records a start timestamp and resolves the pay mode from the item mapper, which
 * test_config.xml overrides in test mode. It then hands off to the subclass's abstract pay.
 * Subclasses report the outcome through callPaySuccess, callPayFail or callPayCancel, and all
 * three funnel into setPayResult, which picks the callback method, stores the result and stamps
 * the end time. ccInc is dereferenced by these methods, so pay must run before any of them.
 */
package com.valriza.payment;

import android.app.ProgressDialog;
import android.text.TextUtils;

import com.valriza.ConfigXmlParser;
import com.valriza.ItemMapping;
import com.valriza.LogTag;
import com.valriza.framework.CocosCallbackCtx;
import com.valriza.framework.CocosInterface;
import com.valriza.framework.CocosPlugin;
import com.valriza.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public abstract class IPaymentManager {
	public static final int INTENT_ACTION_PAY = 8081;
	protected CocosInterface ccInc;
	private PaymentCallback payCallback;
	protected ItemMapping mapper;
	private CocosCallbackCtx cbCtx;
	private ProgressDialog mPayLoadingDialog;
	
	/**
	 * SDK最终返回的支付结果
	 */
	private PaymentResult paymentResult;
	/**
	 * 最终的计费方式
	 */
	private int payMode;
	/**
	 * 计费的道具
	 */
	protected String itemCode;
	
	/**
	 * 是否完成了支付
	 */
	private boolean payDone;
	
	/**
	 * CP传入的商品自定义字段
	 */
	protected String cpParam;
	
	/**
	 * 计费的SDK提供商
	 */
	protected int sdkType;
	
	/**
	 * 开始支付的时间戳
	 */
	private long beginPayment;
	/**
	 * 完成支付的时间戳
	 */
	private long endPayment;
	
	protected CocosPlugin plugin;
	
	
	/**
	 * 设置支付结果，根据支付结果的状态决定回调CP的支付相关方法。
	 * @param result
	 */
	private void setPayResult(PaymentResult result) {
		if(result != null) {
			int payRet = result.getPayResult();
			String reason = result.getReason();
			// A result whose SDK type is -1 takes this manager's sdkType, so the stored result and
			// the callback always see a provider.
			if(result.getSdkType() == -1) {
				result.setSdkType(sdkType);
			}
			if(ccInc.inTestMode()) {
				LogTag.debug("Pay result ---> " + result);
			}
			paymentResult = result;
			switch(payRet) {
			case PaymentResult.PAY_SUCCESS:
				if(payCallback != null) {
					result.setReason(TextUtils.isEmpty(reason) ? "" : reason);
					payCallback.paySuccess(result);
				}
				break;

			case PaymentResult.PAY_FAILED:
				/**
				 * 没有返回失败原因也没有返回计费结果时，直接设置支付为取消。
				 */
				if(payCallback != null) {
					// A failure with an empty reason whose error code is the NO_RESULT ordinal is
					// downgraded to a cancel. Its pay result is rewritten before payCanceled
					// receives it.
					if(TextUtils.isEmpty(reason) && result.getErrorCode() == PaymentResult.Status.NO_RESULT.ordinal()) {
						result.setPayResult(PaymentResult.PAY_CANCELED);
						payCallback.payCanceled(result);
					} else {
						result.setReason(TextUtils.isEmpty(reason) ? "" : reason);
						payCallback.payFailed(result);
					}
				}
				break;

			case PaymentResult.PAY_CANCELED:
				if(payCallback != null) {
					payCallback.payCanceled(result);
				}
				break;
			}
			/**
			 * 记录支付结束时间
			 */
			setEndPaymentTime();
		}
	}
	
	/**
	 * 取消支付回调。
	 */
	public void callPayCancel() {
		setPayResult(new PaymentResult(sdkType, PaymentResult.PAY_CANCELED, 
				PaymentResult.Status.NO_RESULT, "支付取消"));
	}
	
	/**
	 * 支付失败回调，使用默认的失败原因。
	 * @param status 失败原因，枚举值
	 */
	public void callPayFail(PaymentResult.Status status) {
		callPayFail(status, null);
	}
	
	/**
	 * 支付失败回调
	 * @param status 失败原因，枚举值
	 * @param reason 失败原因，文字描述
	 */
	public void callPayFail(PaymentResult.Status status, String reason) {
		if(cbCtx != null) {
			if(TextUtils.isEmpty(reason)) {
				// The default text is looked up by the status ordinal. It is only filled in when
				// cbCtx exists, so without a callback the reason passed on stays null.
				reason = PaymentResult.StatusMessages[status.ordinal()];
			}
			// The Cocos context receives the error text before setPayResult triggers payFailed.
			cbCtx.error(reason);
		}
		setPayResult(new PaymentResult(sdkType, PaymentResult.PAY_FAILED, 
				status, reason));
	}
	
	/**
	 * 支付成功回调，使用默认的文字描述
	 */
	public void callPaySuccess() {
		callPaySuccess("支付成功");
	}
	
	/**
	 * 支付成功回调
	 * @param reason 支付结果文字描述
	 */
	public void callPaySuccess(String reason) {
		PaymentResult result = new PaymentResult(sdkType, PaymentResult.PAY_SUCCESS,
				PaymentResult.Status.NO_RESULT, reason);
		setPayResult(result);
	}
	

	
	/**
	 * 返回开始支付的时间戳
	 * @return
	 */
	public long getBeginPaymentTime() {
		return beginPayment;
	}
	
	/**
	 * 返回完成支付的时间戳
	 * @return
	 */
	public long getEndPaymentTime() {
		return endPayment;
	}
	

	/**
	 * 返回最终支付的道具代码
	 */
	public String getItemCode() {
		return itemCode;
	}
	
	/**
	 * 返回最终的计费方式。
	 */
	public int getPayMode() {
		return payMode;
	}
	
	/**
	 * 获取最终的支付结果。
	 */
	public PaymentResult getPayResult() {
		return paymentResult;
	}
	
	public void hidePayLoadingDialog() {
    	// The reference is cleared only when the dialog is showing. A dismissed-but-kept dialog
    	// stays referenced, and showPayLoadingDialog will not create a new one.
    	if(mPayLoadingDialog != null && mPayLoadingDialog.isShowing()) {
            mPayLoadingDialog.dismiss();
            mPayLoadingDialog = null;
    	}
    }
    
	/**
	 * 判断出是否已经完成了支付。
	 * @return
	 */
	public boolean isPayDone() {
		return payDone;
	}

	protected abstract void pay(int payMode, String itemCode, String cpParam) throws Exception;
	
	/**
	 * 发起需要的计费请求。
	 * @param ccInc CocosInterface接口
	 * @param itemCode 道具代码
	 * @param cpParam 自定义字段
	 * @param callback CP实现的支付回调接口
	 */
	public void pay(CocosInterface ccInc, String itemCode, String cpParam, PaymentCallback callback) {
		// A null item code fails before any field is overwritten, so the previous payment's state
		// survives.
		if(itemCode == null) {
			throw new RuntimeException("ItemCode is null!");
		}
		this.ccInc = ccInc;
		this.payCallback = callback;
		this.itemCode = itemCode;
		this.cpParam = cpParam;
		// Must follow the ccInc assignment, because setBeginPaymentTime reads the network
		// timestamp through ccInc.
		setBeginPaymentTime();
		if(payCallback != null) {
			// cbCtx exists exactly when a callback was given, and callPayFail relies on this.
			cbCtx = new CocosCallbackCtx(callback);
		} else {
			cbCtx = null;
		}
		
		mapper = ccInc.getItemMapper();
		payMode = mapper.getPayMode();
		
		//如果处于测试状态，那么从test_config.xml配置文件读取该配置，方便本地进行调试
		if(ccInc.inTestMode()) {
			ConfigXmlParser xmlParser = null;
			try {
                // The asset copy is tried first. If it cannot be opened, the parser is built from
                // the file name instead.
                InputStream inStream = ccInc.getActivity().getResources().getAssets().open("test_config.xml");
        		xmlParser = new ConfigXmlParser(ccInc.getActivity(), inStream);
			} catch (IOException e) {
				xmlParser = new ConfigXmlParser(ccInc.getActivity(), "test_config.xml");
			}
			
			try {
				// A missing or non-numeric value throws and is swallowed, which keeps the mapper's
				// pay mode.
				payMode = Integer.valueOf(xmlParser.getPayMode());
			} catch(Exception e) {
			}
		}
		
		try {
			pay(payMode, itemCode, cpParam);
		} catch(Exception e) {
			// Any exception from the subclass becomes an EXCEPTION failure with "pay error: " plus
			// the exception text as its reason.
			callPayFail(PaymentResult.Status.EXCEPTION, "pay error: " + e);
		}
	}
	
	/**
	 * 记录下开始支付的时间戳
	 */
	public void setBeginPaymentTime() {
		payDone = false;
		beginPayment = ccInc.getNetworkTS();
	}
	
	/**
	 * 记录下支付完成的时间戳
	 */
	public void setEndPaymentTime() {
		payDone = true;
		endPayment = ccInc.getNetworkTS();
		//提交支付日志
		ccInc.postLog();
		//支付完成后，清除掉.lock文件
		File file = FileUtil.getCacheDir(ccInc.getActivity());
		file = new File(file, ".lock");
		if(file.exists()) {
			file.delete();
		}
	}
	
    /**
     * 显示支付对话框
     */
    public void showPayLoadingDialog() {
    	// Only one dialog is created while a reference is held, so repeated calls do not stack
    	// dialogs.
    	if(mPayLoadingDialog == null) {
            mPayLoadingDialog = ProgressDialog.show(ccInc.getActivity(), null, "支付准备中...");
    	}
    }
	
	
	
}
