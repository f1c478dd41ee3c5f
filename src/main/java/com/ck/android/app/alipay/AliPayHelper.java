/*
 * Runs PayTask payment and account checks on background threads and sends their results back
 * through mHandler. A payment result is turned into a numeric code and passed on to a
 * PayHelper.AliPayResultHandler. pay has to be the entry point because it sets m_info and
 * aliHandler before payRunnable runs. An account check only shows a toast with the boolean result.
 */
package com.ck.android.app.alipay;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.ck.android.app.PayHelper;

public class AliPayHelper {
	
	private Activity activity;
	private String m_info;
	private Handler aliHandler;
	
	private static final int SDK_PAY_FLAG = 1;
	private static final int SDK_CHECK_FLAG = 2;
	
	public AliPayHelper(Activity activity) {
		this.activity = activity;
	}
	
	/**
	 * call alipay sdk pay. 调用SDK支付
	 * 
	 */
	Runnable payRunnable = new Runnable() {
		// This runs on the thread started by pay, since PayTask.pay blocks until the payment
		// finishes.
		@Override
		public void run() {
			// 构造PayTask 对象
			PayTask alipay = new PayTask(activity);
			// 调用支付接口，获取支付结果
			String result = alipay.pay(m_info);

			Message msg = new Message();
			msg.what = SDK_PAY_FLAG;
			msg.obj = result;
			mHandler.sendMessage(msg);
		}
	};
	
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs this object, so
	 * that thread must have a looper, normally the main one.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				String resultInfo = (String) msg.obj;
				Result result = new Result(resultInfo);
				String resultStatus = result.resultStatus;
						
				Message handleMessage = new Message();

				// Status "9000" becomes 90000 and "6001" becomes 90002. "8000" and every other
				// status, including a null one, become 90001.
				if (TextUtils.equals(resultStatus, "9000")) {
					handleMessage.what = 90000;
					
				} else {
					if (TextUtils.equals(resultStatus, "8000")) {
						handleMessage.what = 90001;

					} else if (TextUtils.equals(resultStatus, "6001")){
						handleMessage.what = 90002;

					}else {
						handleMessage.what = 90001;

					}
				}
				aliHandler.sendMessage(handleMessage);
				break;
			}
			case SDK_CHECK_FLAG: {
				Toast.makeText(activity, "检查结果为：" + msg.obj, Toast.LENGTH_SHORT)
						.show();
				break;
			}
			default:
				break;
			}
		};
	};
	
	/**
	 * 查询终端设备是否存在支付宝认证账户
	 * 
	 */
	public void check() {
		// The account check runs on its own thread and does not need pay to have been called.
		Runnable checkRunnable = new Runnable() {

			@Override
			public void run() {
				// 构造PayTask 对象
				PayTask payTask = new PayTask(activity);
				// 调用查询接口，获取查询结果
				boolean isExist = payTask.checkAccountIfExist();

				Message msg = new Message();
				msg.what = SDK_CHECK_FLAG;
				msg.obj = isExist;
				mHandler.sendMessage(msg);
			}
		};

		Thread checkThread = new Thread(checkRunnable);
		checkThread.start();

	}
	
	
	public void pay(String info) {
		// A new result handler is created for each payment and stored before the thread starts, so
		// the reply goes to the most recent one.
		aliHandler = new PayHelper.AliPayResultHandler();
		
		m_info = info;
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}
	
}
