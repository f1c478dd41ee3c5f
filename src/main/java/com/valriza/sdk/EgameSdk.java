/*
 * Bridges the Cocos plugin layer to the Egame payment SDK. execute() routes "init_sdk" to
 * EgamePay.init on the UI thread, and routes "do_payment" to an offline pay by item alias or an
 * online pay whose server-issued order id and price go to EgamePay. Results return through one
 * shared listener, which maps SDK error codes to text and, when inReporting() holds, posts an
 * order check after success. orderId is shared state, written by each pay path and read by the
 * check request and getCustomOrderId(). Monthly payments use a separate per-call listener that
 * confirms the order to a URL taken from the caller's JSON.
 */
package com.valriza.sdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import cn.egame.terminal.paysdk.EgamePay;
import cn.egame.terminal.paysdk.EgamePayListener;
import cn.egame.terminal.sdk.log.EgameAgent;
import cn.play.dserv.CheckTool;
import cn.play.dserv.ExitCallBack;

import com.valriza.ValriZaExitCallback;
import com.valriza.ValriZaMonthCallback;
import com.valriza.LogTag;
import com.valriza.framework.CocosArgs;
import com.valriza.framework.CocosInterface;
import com.valriza.framework.CocosPlugin;
import com.valriza.payment.PaymentManager;
import com.valriza.payment.PaymentResult;
import com.valriza.util.MonthlyPayUtility;
import com.valriza.util.MyMd5;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class EgameSdk extends CocosPlugin {

	/**
	 * Keys shared by getSdkParam lookups and by the JSON passed as id to doMonthlyPayment.
	 */
	public static final String EGAME_ALIAS = "alias";

	public static final String EGAME_DESC = "desc";

	public static final String EGAME_PRICE = "price";

	/**
	 * Last order id sent to EgamePay; overwritten by each payment, so the check request and
	 * getCustomOrderId() reflect only the most recent one.
	 */
	protected String orderId;

	/**
	 * Egame error code to readable text, filled once in the static block and read by both payment
	 * listeners.
	 */
	private static final Map<Integer, String> sErrorMap = new HashMap<Integer, String>();

	static {
		sErrorMap.put(-2, "未获得到实例，init重复调用或与pay方法调用间隔过短");
		sErrorMap.put(-10, "外部SDK无法读取，检查工程及打好的apk的assets/egame文件夹内是否缺少egame_10x.jar/egame_10x.dat");
		sErrorMap.put(-11, "打开输出文件错误，外部SDK无法解包");
		sErrorMap.put(-12, "MD5校验错误");
		sErrorMap.put(-13, "文件拷贝错误");
		sErrorMap.put(-14, "无法初始化实例");
		sErrorMap.put(-100, "Activity对象为空");
		sErrorMap.put(-101, "feeInfo.dat计费文件未找到或者数据读取异常");
		sErrorMap.put(-102, "无法读取当前应用信息");
		sErrorMap.put(-103, "应用校验失败，申报信息和当前产品不一致");
		sErrorMap.put(-104, "非电信用户");
		sErrorMap.put(-105, "道具别名错误");
		sErrorMap.put(-106, "道具价格错误");
		sErrorMap.put(-200, "初始化失败，无法进行计费");
		sErrorMap.put(-201, "计费回调对象为空");
		sErrorMap.put(-202, "计费道具别名错误");
		sErrorMap.put(-203, "渠道ID数据异常");
		sErrorMap.put(-204, "SERVICE_CODE数据异常");
		sErrorMap.put(-205, "自定义参数格式异常");
		sErrorMap.put(-206, "计费方法调用过快");
		sErrorMap.put(-207, "计费短信发送失败");
		sErrorMap.put(-300, "获取计费流水号网络异常");
		sErrorMap.put(-301, "获取计费流水号数据异常");
	}

	/**
	 * Listener shared by payOffline and payOnline; it turns SDK outcomes into the plugin's setPay*
	 * results.
	 */
	EgamePayListener mEgamePayListener = new EgamePayListener() {

		@Override
		public void payCancel(Map<String, String> params) {
			setPayCancel();
		}

		@Override
		public void payFailed(Map<String, String> params, int errorCode) {
			String msg = null;
			try {
				// Codes missing from the map give null, so -206 yields "-206:计费方法调用过快" while an
				// unknown -999 yields "-999:null".
				msg = sErrorMap.get(errorCode);
			} catch (Exception e) {
			}
			setPayFail(errorCode + ":" + msg);
		}

		@Override
		public void paySuccess(Map<String, String> params) {
			// The result is reported first, so the check request that follows cannot delay or
			// alter what the game sees.
			setPaySuccess(null);
			if (inReporting()) {
				sendFakeRequest();
			}
		}
	};

	/**
	 * Does nothing without an activity; otherwise init, the init_sdk success report and isDone all
	 * happen later on the UI thread, not before this returns.
	 */
	private void initSdk() {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					EgamePay.init(context);
					setActionSuccess("init_sdk");
					isDone = true;
				}
			});
		}
	}

	/**
	 * 加载开屏展示的图片。
	 * 
	 * @return the bitmap
	 */
	private Bitmap loadSplashLogo(Context context, int paymentType) {
		InputStream is = null;
		Bitmap logoBitmap = null;
		String prefix = null;
		// Payment types 1, 103 and 201 each select their own asset subfolder; any other type
		// leaves prefix null, and string concatenation then starts the path with "null".
		switch (paymentType) {
		case 1:
			prefix = "splash" + "/" + "m" + "/";
			break;
		case 103:
			prefix = "splash" + "/" + "u" + "/";
			break;

		case 201:
			prefix = "splash" + "/" + "e" + "/";
			break;
		default:
			break;
		}

		// Each orientation tries .jpg and then .png; an orientation that is neither landscape nor
		// portrait opens nothing and the method returns null.
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			try {
				is = context.getResources().getAssets().open(prefix + "splash_h.jpg");
			} catch (IOException e) {
				try {
					is = context.getResources().getAssets().open(prefix + "splash_h.png");
				} catch (IOException e1) {
				}
			}
		} else if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			try {
				is = context.getResources().getAssets().open(prefix + "splash_v.jpg");
			} catch (IOException e) {
				try {
					is = context.getResources().getAssets().open(prefix + "splash_v.png");
				} catch (IOException e1) {
				}

			}
		}

		// Null comes back when no asset opened or BitmapFactory could not decode it; the stream is
		// closed either way.
		if (is != null) {
			logoBitmap = BitmapFactory.decodeStream(is);
			try {
				is.close();
			} catch (IOException e) {
			}
		}
		return logoBitmap;
	}

	private void payOffline() throws Exception {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("toolsAlias", getSdkParam(EGAME_ALIAS));
		// Offline orders get a locally generated id before paying, so the success listener has an
		// id to report.
		orderId = generateWeakConnectionOrderId();
		params.put("cpParams", orderId);
		EgamePay.pay(context, params, mEgamePayListener);
	}

	/**
	 * Collects app, device and channel details into JSON for the payment server; only after it
	 * returns an orderId is EgamePay called.
	 */
	private void payOnline(CocosArgs args) throws Exception {
		JSONObject jsonObject = new JSONObject();
		String itemCode = args.getString("itemCode");
		putJsonDataSafed(jsonObject, "uid", ccInc.getUid());
		putJsonDataSafed(jsonObject, "appId", ccInc.getAppInfo().getAppId());
		putJsonDataSafed(jsonObject, "appVersion", ccInc.getAppInfo().getAppVersion());
		putJsonDataSafed(jsonObject, "appChannel", ccInc.getAppInfo().getAppChannel());
		putJsonDataSafed(jsonObject, "proxyChannel", ccInc.getItemMapper().getPaySDKChannel(itemCode, getPluginType()));
		putJsonDataSafed(jsonObject, "itemCode", itemCode);
		putJsonDataSafed(jsonObject, "payCode", getSdkParam(EGAME_ALIAS));
		putJsonDataSafed(jsonObject, "province", ccInc.getAppInfo().getProvince());
		putJsonDataSafed(jsonObject, "operator", ccInc.getOperator());
		putJsonDataSafed(jsonObject, "payType", getPluginType());
		putJsonDataSafed(jsonObject, "imei", ccInc.getTelephonyUtility().getTelephonyInfo().getImei());
		putJsonDataSafed(jsonObject, "extension", args.getString("cpParam"));

		// itemPrice is taken as a count of hundredths and divided as integers, so "600" gives 6
		// and "650" also gives 6; a non-numeric value throws out to execute().
		final int price = Integer.valueOf(args.getString("itemPrice")) / 100;
				
		// The server call is asynchronous, so orderId is assigned in the callback and not before
		// payOnline returns.
		ccInc.getPaymentManager().payOnline(itemCode, jsonObject, new PaymentManager.PayOnlineListener() {
			@Override
			public void onSuccess(JSONObject result) {
				orderId = getJsonDataSafed(result, "orderId");
				
				// An empty or missing orderId fails the payment instead of calling EgamePay
				// without cpParams.
				if (!TextUtils.isEmpty(orderId)) {
					try {
						HashMap<String, String> params = new HashMap<String, String>();
						params.put("toolsPrice", String.valueOf(price));
						params.put("cpParams", orderId);
						EgamePay.pay(context, params, mEgamePayListener);
					} catch (Exception e) {
						setPayFail(PaymentResult.Status.EXCEPTION, e.toString());
					}
				} else {
					setPayFail(PaymentResult.Status.EXCEPTION, "no orderId: " + result);
				}
			}
		});

	}

	/*
	 * 向计费同步接口上报订单校验请求。
	 */
	private void sendFakeRequest() {
		// Reads the orderId field, so it must run after a payment has set it; the response is
		// ignored either way.
		RequestParams params = new RequestParams();
		params.put("cp_order_id", orderId);
		params.put("correlator", "00000000");
		params.put("order_time", "20130619144435");
		String method = "check";
		params.put("method", method);
		String key = "YOUR_SIGN_KEY";
		String version = "1.0.0";
		// The sign is the MD5 of order id, correlator, order time, method and key joined in
		// exactly that order, matching the values sent as separate fields.
		params.put("sign", MyMd5.md52Base16(orderId + "00000000" + "20130619144435" + method + key, false));
		params.put("version", version);
		ccInc.getHttpClient().post("/telecom/syn/billing", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			}
		});
	}

	/**
	 * 包月计费回调。
	 **/
	public class PayMonthCallback implements EgamePayListener {
		/**
		 * Outcomes go to the caller's monthly callback and never to the plugin's setPay* methods.
		 */
		private ValriZaMonthCallback mCallback;
		private String mDesc;

		PayMonthCallback(ValriZaMonthCallback callback, String desc) {
			this.mCallback = callback;
			this.mDesc = desc;
		}

		@Override
		public void payCancel(Map<String, String> params) {
			mCallback.payCancel("cancel");
		}

		@Override
		public void payFailed(Map<String, String> params, int errorCode) {
			String msg = null;
			try {
				msg = sErrorMap.get(errorCode);
			} catch (Exception e) {
			}

			mCallback.payFail(errorCode + ":" + msg);

		}

		@Override
		public void paySuccess(Map<String, String> params) {

			// The caller is told of success before the marker file is written and before the
			// confirm request, and nothing that fails afterwards changes that result.
			mCallback.paySuccess("success");
			
			//1.成功时写一个本地标记。
			String orderStatusFile = "order_status_file.xml";
			MonthlyPayUtility.writeUserIdentifyToSD(getActivity(), orderStatusFile);
			
			//2.成功时调用confirmUrl接口来“确认”订购。
			try {
				// mDesc is the extra JSON given to doMonthlyPayment; any parse or request-setup
				// exception ends the confirm step silently.
				JSONObject json = new JSONObject(mDesc);
				String uid = getJsonDataSafed(json, "uid");

				String orderId = getJsonDataSafed(json, "orderId");
				String packageId = getJsonDataSafed(json, "packageId");
				String itemId = getJsonDataSafed(json, "itemId");
				String bossItemId = getJsonDataSafed(json, "bossItemId");
				String url = getJsonDataSafed(json, "confirmUrl");

				JSONObject object = new JSONObject();
				putJsonDataSafed(object, "uid", uid);
				putJsonDataSafed(object, "packageId", packageId);
				putJsonDataSafed(object, "orderId", orderId);
				putJsonDataSafed(object, "itemId", itemId);
				putJsonDataSafed(object, "bossItemId", bossItemId);

				AsyncHttpClient httpClient = new AsyncHttpClient();
				httpClient.addHeader("Content-Type", "application/json");
				StringEntity entity = new StringEntity(object.toString(), "UTF-8");
				// The confirm body carries uid, packageId, orderId, itemId and bossItemId; the
				// response is only logged.
				httpClient.post(context, url, entity, "application/json", new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						try {
							JSONObject result = new JSONObject(new String(responseBody, "UTF-8"));
							String msg = getJsonDataSafed(result, "result");
							String desc = getJsonDataSafed(result, "message");
							LogTag.info("Confirm result is %s and the message is %s", msg, desc);
							Log.i("MonthlyPay", "Confirm package response is "+msg+" and the message is "+desc);
						} catch (Exception e) {
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

					}
				});

			} catch (Exception e) {
			}
		}

	}
	
	@Override
	protected boolean execute(String action, CocosArgs args) throws Exception {
		// Returns true only for a recognized action with non-null args, telling the framework the
		// action was handled.
		boolean flag = false;
		if (args != null) {
			if (action.equals("do_payment")) {
				flag = true;
				// A missing or non-numeric payMode throws NumberFormatException to the caller.
				int payMode = Integer.valueOf(args.getString("payMode"));
				String cpParam = args.getString("cpParam");
				switch (payMode) {
				case 0:
					payOffline();
					break;
				case 1:
					payOnline(args);
					break;
				case 2:
					// Mode 2 uses the online path only when the network is active and cpParam is
					// non-empty; for example, with no network it falls back to offline.
					if (ccInc.isActiveNetwork() && !TextUtils.isEmpty(cpParam))
						payOnline(args);
					else
						payOffline();
					break;
				default:
					payOffline();
					break;
				}

			} else if (action.equals("init_sdk")) {
				flag = true;
				initSdk();
			}
		}
		return flag;
	}

	@Override
	protected void initialize(CocosInterface inc) {
		super.initialize(inc);
	}

	@Override
	public void exit(final ValriZaExitCallback callback) {
		// Outside reporting mode the base exit runs; otherwise the Egame exit dialog decides.
		if (!inReporting())
			super.exit(callback);
		else
			ccInc.getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					CheckTool.exit(context, new ExitCallBack() {

						@Override
						public void cancel() {

						}

						// The activity is ended before the game's callback runs; choosing cancel
						// does nothing.
						@Override
						public void exit() {
							ccInc.endActivity();
							callback.onExit();
						}
					});

				}
			});
	}

	@Override
	public void moreApps(final Context context) {
		// CheckTool calls are posted to the activity's UI thread; the context argument shadows the
		// plugin's context field.
		ccInc.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				CheckTool.more(context);
			}
		});
	}

	@Override
	public void showAbout(final String memo) {
		ccInc.getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				new AlertDialog.Builder(context).setTitle("免责声明").setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setMessage(memo).show();
			}
		});
	}

	@Override
	public void onResume(boolean multiProcess) {
		EgameAgent.onResume(context);
	}

	@Override
	public void onPause(boolean multiProcess) {
		EgameAgent.onPause(context);
	}

	@Override
	public Object onMessage(String msg, Object data) {
		// Short-circuit order means data is only read when reporting and the message is
		// "splashscreen"; a handled message returns msg, anything else returns null.
		if (inReporting() && "splashscreen".equals(msg) && "show".equals(data.toString())) {
			Bitmap splash = loadSplashLogo(getActivity(), getPluginType());
			ccInc.onMessage("showsplashscreen", splash);
			return msg;
		}
		return null;
	}

	@Override
	public int queryMonthly(String action) {
		// Always reports 0, whatever the action.
		return 0;
	}

	@Override
	public void doMonthlyPayment(String id, String desc, String extra, ValriZaMonthCallback callback) {
		LogTag.info("Go here do month payment");
		try {
			JSONObject jsonData = new JSONObject(extra);
			String paycode = null;
			int price = 0;

			// id must be JSON carrying alias and price; price is divided by 100 as in payOnline.
			JSONObject egameSdkData = new JSONObject(id);
			paycode = egameSdkData.getString(EGAME_ALIAS);

			price = Integer.valueOf(egameSdkData.getString(EGAME_PRICE)) / 100;
			String monthOrderId = getJsonDataSafed(jsonData, "orderId");

			HashMap<String, String> params = new HashMap<String, String>();
			params.put("toolsPrice", price + "");
			params.put("cpParams", monthOrderId);
			EgamePay.pay(context, params, new PayMonthCallback(callback, extra));

		} catch (JSONException e) {
			e.printStackTrace();
			callback.payFail(e.toString());
		}
	}

	@Override
	public String getCustomOrderId() {		
		// Null until the first payment assigns orderId.
		return this.orderId;
	}

}
