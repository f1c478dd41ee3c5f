package com.valriza;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;

import com.valriza.db.DBHelper;
import com.valriza.util.DownloadTask;
import com.valriza.util.FileUtil;
import com.valriza.util.MD5;
import com.valriza.util.PBAESUtils;
import com.valriza.util.SntpClient;
import com.valriza.util.TimeSync;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ValriZaService extends Service {

	public static final String COMMAND = "command";
	public static final int COMMAND_KILL_SERVICE = -1;
	private static final int REQUEST_CONNECTIVITY_CHANGED = 0x00;
	@Deprecated
	private static final int REQUEST_GET_SDK_TYPE = 0x01;
	@Deprecated
	private static final int REQUEST_UPDATE_SDK_TYPE = 0x02;
	@Deprecated
	private static final int REQUEST_GET_SDK_SWITCH_TIME = 0x03;
	private static final int REQUEST_INIT_PAYMENT_SDK = 0x04;
	private static final int REQUEST_POST_AUTH = 0x05;
	private static final int REQUEST_GET_NETWORK_TIME = 0x06;
	private static final int REQUEST_POST_FIRST_ACTIVE = 0x07;
	@Deprecated
	private static final int REQUEST_POST_UPDATE_RESULT = 0x08;
	private static final int REQUEST_POST_SDK_SWITCH = 0x09;
	private static final int REQUEST_POST_LOG = 0x0A;
	private static final int REQUEST_POST_OFFLINE_LOG = 0x0B;
	private static final int REQUEST_POST_OFFLINE_LOG_DATA = 0x0C;
	private static final int REQUEST_SIM_IN_SERVICE = 0x0D;
	@Deprecated
	private static final int REQUEST_GET_CUSTOM_THEME = 0x0E;
	private static final int REQUEST_UPDATE_SDK_INFO = 0x64;
	private static final int REQUEST_SYNC_SDK_INFO = 0x65;
	private static final int REQUEST_POST_PAY_TYPE = 0x66;
	public static final int REQUEST_POST_PAY_TYPE_FIRST = 0x67;
	@Deprecated
	private static final int REQUEST_UPLOAD_CRASH_INFO = 0x68;
	public static final int REQUEST_POST_EXIT = 0x69;

	private static CocosDaemonThread cocosDaemon;
	private ConnectivityManager mConnectMgr;
	private final RemoteCallbackList<ICallback> mCallbacks = new RemoteCallbackList<ICallback>();
	private DBHelper helper;
	private FileUtil mFileUtil;
	private DownloadTask mDownloadTask;
	private CocosHttpClient mCocosHttpClient;
	private ValriZaServiceStub mBinder;
	private Context mContext;
	private NetworkConnectivityChangeListener mConnListener;
	private TelephonyUtility mTelephonyUtility;
	private PowerManager.WakeLock wakeLock;
	private IAppInfo mAppInfo;
	private HandlerThread handlerThread;
	private Handler handler;
	private SimInfo mSimInfo;
	private final Map<ICallback, IAppInfo> mCallbackMap = Collections.synchronizedMap(new HashMap<ICallback, IAppInfo>());
	private int mRetryCounter;
	private long now;
	private boolean isLocked;
	private boolean testMode;
	private boolean isRegistered;
	private DownloadTask.DownloadListener mDownloadListener = new DownloadTask.DownloadListener() {
		@Override
		public void onDownloadComplete() {
			File cacheDir = FileUtil.getCacheDir(mContext);
			File file = new File(cacheDir, ".lock");
			if (file.exists()) {
			}
		}
	};

	class ValriZaServiceStub extends IValriZaService.Stub {

		@Override
		public String getCkSdkVersion() throws RemoteException {
			return "1.5.1";
		}

		@Override
		public void setCkSdkVersion(String version) throws RemoteException {
			SdkVerXmlParser parser = new SdkVerXmlParser(mContext,
					"sdk_info.xml");
			if (TextUtils.isEmpty(parser.getVersion())) {
				Map<String, String> data = new HashMap<String, String>();
				data.put("sdk_version", version);
				parser.createXml(data);
			} else if (!TextUtils.isEmpty(version)) {
				parser.setVersion(version);
			}
		}

		@Override
		public void registerCallback(ICallback cb, IAppInfo appInfo)
				throws RemoteException {
			if (testMode)
				LogTag.debug(
						"[ValriZaService] registerCallback(): cb=" + cb
								+ ", appInfo=" + appInfo);
			if (appInfo == null)
				return;
			if (cb != null) {
				mCallbacks.register(cb);
				mCallbackMap.put(cb, appInfo);
			}
			isRegistered = true;
			setAppInfo(appInfo);
			if (mDownloadTask != null) {
				mDownloadTask.setAppInfo(appInfo);
			}
			postMessage(REQUEST_POST_AUTH);
		}

		@Override
		public void setAppInfo(IAppInfo appInfo) throws RemoteException {
			mAppInfo = appInfo;
			if (appInfo == null)
				return;

			if (TextUtils.isEmpty(appInfo.getAppId())) {
				return;
			}
			if (!isAppInfoExisted(appInfo)) {
				insertAppInfo(appInfo);
			} else if (isAppInfoChanged(appInfo)) {
				updateAppInfo(appInfo);
			}
			postMessage(REQUEST_UPDATE_SDK_INFO, 0, 0, appInfo, 0);
		}

		@Override
		public void unregisterCallback(ICallback cb) throws RemoteException {
			if (testMode)
				LogTag.debug("[ValriZaService] unregisterCallback(): cb=" + cb);
			if (cb != null) {
				mCallbacks.unregister(cb);
				mCallbackMap.remove(cb);
			}
			isRegistered = !mCallbackMap.isEmpty();
		}

		@Override
		public void postLog(int type, String jData) throws RemoteException {
			postMessage(REQUEST_POST_LOG, type, 0, jData, 0);
		}

		@Override
		public long getNetworkTS() throws RemoteException {
			return TimeSync.getInstance().getNetworkTime();
		}

		@Override
		public boolean inServiceState() throws RemoteException {
			boolean isInService = mTelephonyUtility.getTelephonyInfo()
					.isSimInService();
			if (isInService && mAppInfo != null) {
				mAppInfo.setProvince(mSimInfo.getProvinceCode());
			}
			return isInService;
		}

		@Override
		public int getPaymentSdkType(IAppInfo appInfo) throws RemoteException {
			int sdkType = 256;
			if (appInfo == null)
				return sdkType;
			Cursor cursor = null;
			helper.openDb();
			try {
				// 查询SDK类型
				cursor = helper.query("app_info", null,
						"app_id=? AND package_name=? AND province=? AND app_channel=? AND app_version=?",
						new String[] {
								appInfo.getAppId(), appInfo.getPackage(),
								mSimInfo.getProvinceCode(),
								appInfo.getAppChannel(), appInfo.getAppVersion() }, null,
						null, null);
				if (cursor.moveToFirst() && cursor.getCount() > 0) {
					sdkType = Integer.valueOf(helper.decrypt(cursor
							.getString(cursor
									.getColumnIndex("sdk_type"))));
				}
			} catch (final Exception e) {
				LogTag.error("[ValriZaService] getPaymentSdkType error: ", e);
			} finally {
				if (cursor != null)
					cursor.close();
				helper.closeDb();
			}
			return sdkType;
		}

		@Override
		public void sendMessage(int what, String obj, long delayMillis)
				throws RemoteException {
			postMessage(what, 0, 0, obj, delayMillis);
		}

		@Override
		public void lock(boolean isLocked) throws RemoteException {
			ValriZaService.this.isLocked = isLocked;
		}

		@Override
		public String getSimOperator() throws RemoteException {
			return mTelephonyUtility.getTelephonyInfo().getSimOperator();
		}

		@Override
		public String getUid() throws RemoteException {
			return getUidData();
		}

		@Override
		public void postSdkSwitch(String switchResult) throws RemoteException {
			postMessage(REQUEST_POST_SDK_SWITCH, 0, 0, switchResult, 0);
		}

		@Override
		public String getUidGenTime() throws RemoteException {
			return getUidTime();
		}
	}

	class WorkThreadHandler extends Handler {

		public WorkThreadHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(final Message msg) {
			if (!isRegistered && msg.what != COMMAND_KILL_SERVICE) {
				// 未注册不执行（停止服务的命令除外）
				return;
			}
			if (testMode)
				LogTag.verbose("[ValriZaService] handleMessage(): what=%d",
						msg.what);
			switch (msg.what) {
			case REQUEST_CONNECTIVITY_CHANGED:
				if (isActiveNetwork()) {
					if (handler.hasMessages(REQUEST_POST_OFFLINE_LOG))
						handler.removeMessages(REQUEST_POST_OFFLINE_LOG);
					mRetryCounter = 0;
					postMessage(REQUEST_POST_OFFLINE_LOG, 1000);
					TimeSync.getInstance().onNetworkChanged();
				}
				if (handler.hasMessages(REQUEST_INIT_PAYMENT_SDK)) {
					handler.removeMessages(REQUEST_INIT_PAYMENT_SDK);
				}
				postMessage(REQUEST_INIT_PAYMENT_SDK, 1000);
				break;

			case REQUEST_GET_SDK_TYPE:
				List<IAppInfo> list_app_info = new ArrayList<IAppInfo>();
				helper.openDb();
				Cursor cursor = helper.query("app_info",
						null, null, null, null, null, null);
				try {
					if (cursor.moveToFirst() && cursor.getCount() > 0) {
						do {
							IAppInfo appInfo = new IAppInfo();
							appInfo.setAppId(helper.decrypt(cursor
									.getString(cursor
											.getColumnIndex("app_id"))));
							appInfo.setAppChannel(helper.decrypt(cursor
									.getString(cursor
											.getColumnIndex("app_channel"))));
							appInfo.setAppVersion(helper.decrypt(cursor
									.getString(cursor
											.getColumnIndex("app_version"))));
							appInfo.setPackage(helper.decrypt(cursor
									.getString(cursor
											.getColumnIndex("package_name"))));
							appInfo.setProvince(helper.decrypt(cursor
									.getString(cursor
											.getColumnIndex("province"))));

							list_app_info.add(appInfo);
						} while (cursor.moveToNext());
					}
				} catch (Exception e) {
					LogTag.error("error: ", e);
				} finally {
					// 关闭游标，释放资源
					if (cursor != null)
						cursor.close();
					helper.closeDb();
				}
				AtomicInteger sdkTypeCounter = new AtomicInteger();
				for (IAppInfo appInfo : list_app_info) {
					if (appInfoFilter(appInfo))
						continue;
					postGetSdkType(appInfo, sdkTypeCounter);
				}
				break;
			case REQUEST_UPDATE_SDK_TYPE:
				IAppInfo sdkTypeAppInfo = (IAppInfo) msg.obj;
				if (sdkTypeAppInfo != null) {
					AtomicInteger updatedSdkTypeCounter = new AtomicInteger();
					postGetSdkType(sdkTypeAppInfo, updatedSdkTypeCounter);
				}
				break;
			case REQUEST_GET_SDK_SWITCH_TIME:
				final AtomicInteger switchTimeCounter = new AtomicInteger();
				RequestParams rp = new RequestParams();
				String u_id = getUidData();
				rp.put("uid", u_id);
				mCocosHttpClient.post(REQUEST_GET_SDK_SWITCH_TIME, rp,
						new AsyncHttpResponseHandler() {

							@Override
							public void onStart() {
								switchTimeCounter.incrementAndGet();
							}

							@Override
							public void onFinish() {
								if (switchTimeCounter.decrementAndGet() == 0) {
									postMessage(REQUEST_GET_CUSTOM_THEME, 0, 0, mAppInfo, 0);
								}
							}

							@Override
							public void onSuccess(int statusCode,
									Header[] headers, byte[] body) {
								try {
									JSONObject jObject = new JSONObject(
											new String(body));
									if (testMode)
										LogTag.debug(
												"get sdk switchtime success[%d] %s",
												statusCode, jObject);
									int switchTime = jObject
											.getInt("switchtime") * 1000;

									// 更新数据库
									ContentValues values = new ContentValues();
									values.put("switch_interval",
											switchTime);
									int ret = helper.update(
											"app_info",
											values, null, null);
									if (ret > 0) {
										postMessage(REQUEST_POST_UPDATE_RESULT,
												0, 0, "1", 0);
									} else {
										postMessage(REQUEST_POST_UPDATE_RESULT,
												0, 0, "0", 0);
									}

								} catch (Exception e) {
									LogTag.error(e.toString());
								}
							}

							@Override
							public void onFailure(int statusCode,
									Header[] headers, byte[] errorResponse,
									Throwable e) {
								if (testMode)
									LogTag.debug(
											"get sdk switchtime fail[%d]",
											statusCode);
							}
						});
				break;
			case REQUEST_INIT_PAYMENT_SDK:
				dispatchInitPaymentSdk();
				break;
			case REQUEST_POST_AUTH:
				dispatchPostAuth();
				break;
			case REQUEST_GET_NETWORK_TIME:
				getNetworkTime();
				break;
			case REQUEST_POST_FIRST_ACTIVE:
				dispatchPostFirstActive();
				break;
			case REQUEST_POST_UPDATE_RESULT:
				if (mAppInfo == null)
					return;
				JSONObject j_appInfo = new JSONObject();
				try {
					j_appInfo.put("app_id", mAppInfo.getAppId());
					j_appInfo.put("app_channel", mAppInfo.getAppChannel());
					j_appInfo.put("app_version", mAppInfo.getAppVersion());
					j_appInfo.put("province", mAppInfo.getProvince());
				} catch (JSONException e) {
					LogTag.error("json error: ", e);
				}
				String data = j_appInfo == null ? "" : j_appInfo.toString();
				String result = (String) msg.obj;
				rp = new RequestParams();
				if (Config.versionCompare("1.5.1", "1.4.9") >= 0)
					rp.put("appinfo", data);
				rp.put("result", result);
				u_id = getUidData();
				rp.put("uid", u_id);
				mCocosHttpClient.post(REQUEST_POST_UPDATE_RESULT, rp,
						new AsyncHttpResponseHandler() {

							@Override
							public void onSuccess(int statusCode,
									Header[] headers, byte[] errorResponse) {
								if (testMode)
									LogTag.debug("update result success");
							}

							@Override
							public void onFailure(int statusCode,
									Header[] headers, byte[] errorResponse,
									Throwable e) {
								if (testMode)
									LogTag.debug("update result fail");
							}
						});
				break;
			case REQUEST_POST_SDK_SWITCH:
				final String sdkSwitch = (String) msg.obj;
				rp = new RequestParams();
				rp.put("sr", sdkSwitch);
				u_id = getUidData();
				rp.put("uid", u_id);
				mCocosHttpClient.post(4, rp,
						new AsyncHttpResponseHandler() {

							@Override
							public void onSuccess(int statusCode,
									Header[] headers, byte[] errorResponse) {
							}

							@Override
							public void onFailure(int statusCode,
									Header[] headers, byte[] errorResponse,
									Throwable e) {
							}
						});
				break;
			case REQUEST_POST_LOG:
				int requestType = msg.arg1;
				String jData = (String) msg.obj;
				String paramsKey = null;
				final String filePath;
				switch (requestType) {
				case 6:
					paramsKey = "deviceinfo";
					filePath = "uid";
					break;
				case 9:
					paramsKey = "deviceinfo";
					filePath = "firstactive";
					break;
				case 7:
					paramsKey = "deviceinfo";
					filePath = "activeuser";
					break;
				case 5:
					paramsKey = "log";
					filePath = String.valueOf(System.currentTimeMillis())
							+ "_log";
					break;
				default:
					filePath = null;
					break;
				}
				String encryptData = null;
				try {
					encryptData = PBAESUtils.encrypt("AES_KEY_PLACEHOLDER", jData);
				} catch (Exception e) {
				}
				if (testMode) {
					String decryptData = null;
					try {
						decryptData = PBAESUtils.decrypt("AES_KEY_PLACEHOLDER",
								encryptData);
						LogTag.verbose("[ValriZaService] decryptData: %s",
								decryptData);
					} catch (Exception e) {
					}
				}
				rp = new RequestParams();
				rp.put(paramsKey, encryptData);
				final String _encryptData = encryptData;
				mCocosHttpClient.post(requestType, rp,
						new AsyncHttpResponseHandler() {

							@Override
							public void onSuccess(int statusCode,
									Header[] headers, byte[] body) {
							}

							@Override
							public void onFailure(int statusCode,
									Header[] headers, byte[] body,
									Throwable error) {
								if (mFileUtil != null) {
									mFileUtil.writeData(_encryptData,
											filePath, false);
								}
							}
						});
				break;

			case REQUEST_SIM_IN_SERVICE:
				boolean isInService = mTelephonyUtility.getTelephonyInfo()
						.isSimInService();
				if (testMode)
					LogTag.verbose("[ValriZaService] inService: "
							+ isInService);
				if (isInService) {
					if (mAppInfo != null) {
						mAppInfo.setProvince(mSimInfo.getProvinceCode());
					}
					postMessage(REQUEST_UPDATE_SDK_INFO, 0, 0, mAppInfo, 0);
				}
				break;

			case REQUEST_POST_OFFLINE_LOG:

				File file = null;
				if (mFileUtil != null) {
					file = mFileUtil.getFilePath();
				}
				if (file != null) {
					File[] files = file.listFiles();
					if (files != null && files.length > 0) {
						File _file = files[0];
						if (_file != null && isActiveNetwork()) {
							postMessage(REQUEST_POST_OFFLINE_LOG_DATA, 0, 0,
									_file, 0);
						}
					}
				}

				break;

			case REQUEST_POST_OFFLINE_LOG_DATA:
				File _file = (File) msg.obj;
				if (testMode)
					LogTag.debug("[ValriZaService] post offline log file: "
							+ _file);
				if (_file != null && _file.isFile()) {
					if (testMode)
						LogTag.verbose("[ValriZaService] File "
								+ _file.getName() + " size: " + _file.length());
					if (_file.length() >= 100 * 1024 && mFileUtil != null) {
						mFileUtil.deleteFile(_file);
						postMessage(REQUEST_POST_OFFLINE_LOG, 1000);
						break;
					}
					data = null;
					if (mFileUtil != null) {
						data = mFileUtil.readData(_file);
					}
					if (TextUtils.isEmpty(data)) {
						// 空文件删除后继续上传下一个
						if (data != null) {
							mFileUtil.deleteFile(_file);
							postMessage(REQUEST_POST_OFFLINE_LOG, 1000);
						}
						return;
					}
					rp = new RequestParams();
					String fileName = _file.getName();
					if (fileName.contains("log")) {
						requestType = 5;
						paramsKey = "log";
					} else if (fileName.contains("uid")) {
						requestType = 6;
						paramsKey = "deviceinfo";
					} else if (fileName
							.contains("activeuser")) {
						requestType = 7;
						paramsKey = "deviceinfo";
					} else if (fileName
							.contains("firstactive")) {
						requestType = 9;
						paramsKey = "deviceinfo";
					} else if (fileName
							.contains("crash")) {
						requestType = 102;
						paramsKey = null;
					} else if (fileName
							.contains("paytype")) {
						requestType = 101;
						paramsKey = null;
					} else {
						requestType = -1;
						paramsKey = null;
					}
					if (requestType == 102) {
						try {
							JSONObject data_obj = new JSONObject(data);
							rp.put("exception",
									Config.getJsonDataSafed(data_obj,
											"exception"));
							rp.put("sdkversion", Config.getJsonDataSafed(
									data_obj, "sdkversion"));
							rp.put("crashtime", Config.getJsonDataSafed(
									data_obj, "crashtime"));
							if (data_obj.has("appinfo"))
								rp.put("appinfo",
										data_obj.get("appinfo"));
						} catch (JSONException e) {
							LogTag.error(
									"[ValriZaService] json error: ", e);
						}
						u_id = getUidData();
						rp.put("uid", u_id);
						rp.put("deviceinfo", collectDeviceInfo());
					} else if (requestType == 101) {
						try {
							JSONObject data_obj = new JSONObject(data);
							rp.put("appinfo",
									Config.getJsonDataSafed(data_obj,
											"appinfo"));
							rp.put("result", Config.getJsonDataSafed(
									data_obj, "result"));
							rp.put("updatetime", Config.getJsonDataSafed(
									data_obj, "updatetime"));
							if (data_obj.has("uid"))
								rp.put("uid", data_obj.get("uid"));
						} catch (JSONException e) {
							LogTag.error(
									"[ValriZaService] json error: ", e);
						}
					} else {
						rp.put(paramsKey, data);
					}
					mCocosHttpClient.post(requestType, rp,
							new AsyncHttpResponseHandler() {

								@Override
								public void onStart() {
									if (testMode)
										LogTag.verbose("[ValriZaService] post log start");
									mRetryCounter++;
								}

								@Override
								public void onFinish() {
									if (testMode)
										LogTag.verbose("[ValriZaService] post log finish");
									if (handler
											.hasMessages(REQUEST_POST_OFFLINE_LOG)) {
										return;
									}
									long delay = 1000;
									if (mRetryCounter != 0) {
										if (mRetryCounter > 3)
											return;
										delay = 60 * 1000 * (long) (Math.pow(2,
												mRetryCounter) - 1);
										if (testMode)
											LogTag.verbose(
													"[ValriZaService] post log retry: %d, wait: %ds",
													mRetryCounter, delay / 1000);
									}
									postMessage(REQUEST_POST_OFFLINE_LOG,
											delay);
								}

								@Override
								public void onSuccess(int statusCode,
										Header[] headers, byte[] body) {
									if (testMode)
										LogTag.verbose("[ValriZaService] post log success");
									if (mFileUtil != null) {
										mFileUtil.deleteFile(_file);
									}
									mRetryCounter = 0;
								}

								@Override
								public void onFailure(int statusCode,
										Header[] headers, byte[] body,
										Throwable error) {
									if (testMode)
										LogTag.verbose("[ValriZaService] post log fail");
								}
							});
				}
				break;
			
			case REQUEST_GET_CUSTOM_THEME:
				IAppInfo data_appInfo = (IAppInfo) msg.obj;
				if (data_appInfo != null
						&& isPackageDirName(data_appInfo.getPackage())) {
					String md5 = "";
					final FileUtil fileUtil = new FileUtil(mContext,
							"layout/" + data_appInfo.getPackage()
									+ File.separator);
					File localFile = fileUtil
							.getFile("customtheme.co");
					if (localFile.exists()) {
						try {
							md5 = MD5.getFileMD5(localFile);
						} catch (Exception e) {
							LogTag.error(
									"[ValriZaService] getFileMD5 error: ", e);
						}
					}
					JSONObject jObject = new JSONObject();
					try {
						jObject.put("app_id", data_appInfo.getAppId());
						jObject.put("app_channel",
								data_appInfo.getAppChannel());
						jObject.put("app_version",
								data_appInfo.getAppVersion());
						jObject.put("province", mSimInfo.getProvinceCode());
					} catch (Exception e) {
						LogTag.error("[ValriZaService] json error: ", e);
					}
					data = jObject.toString();
					rp = new RequestParams();
					rp.put("appinfo", data == null ? "" : data);
					rp.put("uid", getUidData());
					rp.put("mccmnc", mTelephonyUtility.getTelephonyInfo()
							.getSimOperator());
					rp.put("md5", md5);
					mCocosHttpClient.post(12, rp,
							new AsyncHttpResponseHandler() {

								@Override
								public void onSuccess(int statusCode,
										Header[] headers, byte[] body) {
									try {
										JSONObject jObject = new JSONObject(
												new String(body));
										if (testMode)
											LogTag.debug(
													"[ValriZaService] get custom theme success[%d] %s",
													statusCode, jObject);
										String url = Config
												.getJsonDataSafed(jObject,
														"url").trim();
										String md5 = Config
												.getJsonDataSafed(jObject,
														"md5").trim();
										int code = -1;
										try {
											code = Integer.valueOf(Config
													.getJsonDataSafed(jObject,
															"status"));
										} catch (Exception e) {
										}
										if (!TextUtils.isEmpty(url)
												&& !TextUtils.isEmpty(md5)) {
											File cacheDir = FileUtil
													.getCacheDir(mContext);
											File file = new File(cacheDir,
													".lock");
											if (!file.exists()) {
												AsyncTask.Status status = mDownloadTask
														.getStatus();
												if (testMode)
													LogTag.debug(
															"[ValriZaService] download task status: "
																	+ code);
												if (status == AsyncTask.Status.PENDING) {
													try {
														mDownloadTask
																.execute(
																		url,
																		md5);
													} catch (Exception e) {
														LogTag.error(
																"[ValriZaService] excute task error! task is PENDING",
																e
																	);
													}
												} else if (status == AsyncTask.Status.FINISHED) {
													mDownloadTask = new DownloadTask(
															mContext);
													mDownloadTask
															.setDownloadListener(mDownloadListener);
													mDownloadTask
															.setAppInfo(mAppInfo);
													try {
														mDownloadTask
																.execute(
																		url,
																		md5);
													} catch (Exception e) {
														LogTag.error(
																"[ValriZaService] excute task error! task is FINISHED",
																e
																	);
													}
												}
											}
										} else if (TextUtils.isEmpty(url)
												&& TextUtils.isEmpty(md5)
												&& code == -1) {
											if (fileUtil != null) {
												fileUtil.deleteFile(fileUtil
														.getFile("customtheme.co"));
											}
										}
									} catch (Exception e) {
										LogTag.error("[ValriZaService] error: ", e);
									}
								}

								@Override
								public void onFailure(int statusCode,
										Header[] headers, byte[] body,
										Throwable err) {
									if (testMode)
										LogTag.debug(
												"[ValriZaService] get custom theme fail[%d]",
												statusCode);
								}

							});
				}
				break;
				
			case REQUEST_UPDATE_SDK_INFO:
				IAppInfo sdkInfoAppInfo = (IAppInfo) msg.obj;
				if (sdkInfoAppInfo != null) {
					AtomicInteger sdkInfoCounter = new AtomicInteger();
					syncSdkInfo(sdkInfoAppInfo, sdkInfoCounter);
				}
				break;
			
			case REQUEST_SYNC_SDK_INFO:
				List<IAppInfo> appInfosOfPaytype = new ArrayList<IAppInfo>();
				helper.openDb();
				Cursor appInfoCursor = null;
				try {
					appInfoCursor = helper.query("app_info",
							null, null, null, null, null, null);
					if (appInfoCursor.moveToFirst() && appInfoCursor.getCount() > 0) {
						do {
							IAppInfo syncAppInfo = new IAppInfo();
							syncAppInfo.setAppId(helper.decrypt(appInfoCursor
									.getString(appInfoCursor
											.getColumnIndex("app_id"))));
							syncAppInfo.setAppChannel(helper.decrypt(appInfoCursor
									.getString(appInfoCursor
											.getColumnIndex("app_channel"))));
							syncAppInfo.setAppVersion(helper.decrypt(appInfoCursor
									.getString(appInfoCursor
											.getColumnIndex("app_version"))));
							syncAppInfo.setPackage(helper.decrypt(appInfoCursor
									.getString(appInfoCursor
											.getColumnIndex("package_name"))));
							syncAppInfo.setProvince(helper.decrypt(appInfoCursor
									.getString(appInfoCursor
											.getColumnIndex("province"))));
							
							appInfosOfPaytype.add(syncAppInfo);
						} while (appInfoCursor.moveToNext());
					}
				} catch (Exception e) {
					LogTag.error("[ValriZaService] RequestSyncSdkInfo error: ", e);
				} finally {
					// 关闭游标，释放资源
					if (appInfoCursor != null)
						appInfoCursor.close();
					helper.closeDb();
				}
				AtomicInteger syncSdkInfoCounter = new AtomicInteger();
				for (IAppInfo syncAppInfo : appInfosOfPaytype) {
					if (appInfoFilter(syncAppInfo))
						continue;
					syncSdkInfo(syncAppInfo, syncSdkInfoCounter);
				}
				break;

			case REQUEST_POST_PAY_TYPE:
				if(mAppInfo == null) return;
				JSONObject jData_appInfo = new JSONObject();
				try {
					jData_appInfo.put("app_id", mAppInfo.getAppId());
					jData_appInfo.put("app_channel", mAppInfo.getAppChannel());
					jData_appInfo.put("app_version", mAppInfo.getAppVersion());
					jData_appInfo.put("province", mAppInfo.getProvince());
				} catch (JSONException e) {
					LogTag.error("[ValriZaService] json error: ", e);
				}
				jData = jData_appInfo == null ? "" : jData_appInfo.toString();
				result = (String) msg.obj;
				final String offlineFileName = "paytype-" + System.currentTimeMillis();
				rp = new RequestParams();
				rp.put("appinfo", jData == null ? "" : jData);
				rp.put("result", result);
				rp.put("updatetime", String.valueOf(TimeSync.getInstance()
						.getNetworkTime()));
				rp.put("uid", getUidData());
				final String _jData = jData;
				final String _result = result;
				mCocosHttpClient.post(101, rp,
						new AsyncHttpResponseHandler() {

							@Override
							public void onSuccess(int statusCode,
									Header[] headers, byte[] body) {
								if (testMode)
									LogTag.debug("[ValriZaService] post pay type success");
							}

							@Override
							public void onFailure(int statusCode,
									Header[] headers, byte[] body,
									Throwable error) {
								if (testMode)
									LogTag.debug("[ValriZaService] post pay type fail");
								try {
									JSONObject offlineLog = new JSONObject();
									offlineLog.put("appinfo", _jData == null ? "" : _jData);
									offlineLog.put("result", _result);
									offlineLog.put("updatetime", String
											.valueOf(TimeSync.getInstance()
													.getNetworkTime()));
									offlineLog.put("uid", getUidData());
									if (mFileUtil != null) {
										mFileUtil.writeData(offlineLog.toString(),
												offlineFileName, false);
									}
								} catch (Exception e) {
									LogTag.error("[ValriZaService] error: ", e);
								}

							}
						});

				break;
				
			case REQUEST_POST_PAY_TYPE_FIRST:
				String data_type = (String) msg.obj;
				if (isAppInfoExisted(mAppInfo)) {
					postMessage(REQUEST_POST_PAY_TYPE, 0, 0, data_type, 0);
				}
				break;

			case REQUEST_POST_EXIT:
				String values = (String) msg.obj;
				StringTokenizer tokenizer = new StringTokenizer(values, "-");
				int num = tokenizer.countTokens();
				String[] times = new String[num];
				int i = 0; 
				while (tokenizer.hasMoreTokens()) {			
					times[i] = tokenizer.nextToken();
					i++;
				}
				if (num == 3 && !TextUtils.isEmpty(times[0]) && !TextUtils.isEmpty(times[1]) && !TextUtils.isEmpty(times[2])) {
					if(mAppInfo == null) return;
					JSONObject data_appInfo2 = new JSONObject();
					try {
						data_appInfo2.put("app_id", mAppInfo.getAppId());
						data_appInfo2.put("app_channel", mAppInfo.getAppChannel());
						data_appInfo2.put("app_version", mAppInfo.getAppVersion());
						data_appInfo2.put("province", mAppInfo.getProvince());
					} catch (JSONException e) {
						LogTag.error("[ValriZaService] json error: ", e);
					}
					data = data_appInfo2 == null ? "" : data_appInfo2.toString();
					rp = new RequestParams();
					rp.put("appinfo", data == null ? "" : data);
					rp.put("uid", getUidData());
					rp.put("entertime", times[0]);
					rp.put("exittime", times[1]);
					rp.put("interval", times[2]);
					mCocosHttpClient.post(103, rp, new AsyncHttpResponseHandler() {
						
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] body) {
							if (testMode)
								LogTag.debug("[ValriZaService] exit success");
						}
						
						@Override
						public void onFailure(int statusCode, Header[] headers, byte[] body,
								Throwable error) {
							if (testMode)
								LogTag.debug("[ValriZaService] exit fail");
						}
					});
				}
				break;
				
			case COMMAND_KILL_SERVICE:
				isLocked = false;
				stopSelf(msg.arg1);
				break;
			}

		}

	}

	private void acquireWakeLock() {
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					"ValriZaService");
			if (wakeLock != null) {
				wakeLock.acquire();
			}
		}
	}

	private void releaseWakeLock() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			wakeLock = null;
		}
	}

	private boolean appInfoFilter(IAppInfo appInfo) {
		PackagesInfo packagesInfo = new PackagesInfo(mContext);
		ApplicationInfo app = packagesInfo.getInfo(appInfo.getPackage());
		if (app != null) {
			return false;
		}
		boolean status = false;
		if (helper.delete("app_info", "package_name=?",
				new String[] { appInfo.getPackage() }) > 0) {
			status = true;
			if (isPackageDirName(appInfo.getPackage())) {
				FileUtil fileUtil = new FileUtil(mContext, "layout/"
						+ appInfo.getPackage() + File.separator);
				fileUtil.deleteFile(fileUtil.getFilePath());
			}
			if (testMode)
				LogTag.debug("[ValriZaService] Delete AppInfo success.");
		}
		return status;
	}

	private static boolean isPackageDirName(String packageName) {
		return !TextUtils.isEmpty(packageName)
				&& packageName.indexOf('/') < 0
				&& packageName.indexOf(File.separatorChar) < 0
				&& !".".equals(packageName) && !"..".equals(packageName);
	}

	private void dispatchPostFirstActive() {
		int N = mCallbacks.beginBroadcast();
		while (N > 0) {
			N -= 1;
			try {
				ICallback cb = mCallbacks.getBroadcastItem(N);
				IAppInfo appInfo = mCallbackMap.get(cb);
				String appName = appInfo.getPackage();
				if (!isRunningForeground(mContext, appName)) {
					continue;
				}
				cb.onPostFirstActive();
			} catch (Exception e) {
				LogTag.error("[ValriZaService] dispatchPostFirstActive error: ",
						e);
				continue;
			}
			break;
		}
		mCallbacks.finishBroadcast();
	}

	private void dispatchInitPaymentSdk() {
		int N = mCallbacks.beginBroadcast();
		while (N > 0) {
			N -= 1;
			try {
				ICallback cb = mCallbacks.getBroadcastItem(N);
				IAppInfo appInfo = mCallbackMap.get(cb);
				String appName = appInfo.getPackage();
				if (!isRunningForeground(mContext, appName)) {
					continue;
				}
				cb.onInitPaymentSdk();
			} catch (Exception e) {
				LogTag.error("[ValriZaService] dispatchInitPaymentSdk error: ", e);
				continue;
			}
			break;
		}
		mCallbacks.finishBroadcast();
	}

	private void dispatchPostAuth() {
		int N = mCallbacks.beginBroadcast();
		while (N > 0) {
			N -= 1;
			try {
				ICallback cb = mCallbacks.getBroadcastItem(N);
				IAppInfo appInfo = mCallbackMap.get(cb);
				String appName = appInfo.getPackage();
				if (!isRunningForeground(mContext, appName)) {
					continue;
				}
				cb.onPostAuth();
			} catch (Exception e) {
				LogTag.error("[ValriZaService] dispatchPostAuth error: ", e);
				continue;
			}
			break;
		}
		mCallbacks.finishBroadcast();
	}

	private void getNetworkTime() {
		now = System.currentTimeMillis();
		// create a thread to get network time
		new Thread() {
			public void run() {
				SntpClient client = new SntpClient();
				if (client.requestTime("asia.pool.ntp.org", 20 * 1000)
						|| client.requestTime(
								"north-america.pool.ntp.org", 20 * 1000)
						|| client.requestTime("0.africa.pool.ntp.org",
								20 * 1000)) {
					// current time based on NTP time and uptime since the NTP reference
					now = client.getNtpTime() + SystemClock.elapsedRealtime()
							- client.getNtpTimeReference();
				}
				if (testMode)
					LogTag.verbose("[ValriZaService] Network time is: %s",
							formatTime(now));
			}
		}.start();
		if (!handler.hasMessages(REQUEST_GET_NETWORK_TIME)) {
			postMessage(REQUEST_GET_NETWORK_TIME, 10 * 1000);
		}
	}

	private void insertAppInfo(IAppInfo appInfo) {
		if (appInfo == null)
			return;
		ContentValues values = new ContentValues();
		values.put("app_id", appInfo.getAppId());
		values.put("package_name", appInfo.getPackage());
		values.put("app_channel", appInfo.getAppChannel());
		values.put("app_version", appInfo.getAppVersion());
		values.put("province", appInfo.getProvince());
		values.put("sdk_type", appInfo.getSdkType());
		int interval = 7200000;
		values.put("switch_interval", interval);
		long ret = helper.insert("app_info", null, values);
		if (ret > 0) {
			if (testMode)
				LogTag.debug("[ValriZaService] Insert AppInfo success.");
		} else {
			if (testMode)
				LogTag.debug("[ValriZaService] Insert AppInfo fail.");
		}
	}

	private void updateAppInfo(IAppInfo appInfo) {
		if (appInfo == null)
			return;
		ContentValues values = new ContentValues();
		values.put("app_channel", appInfo.getAppChannel());
		values.put("app_version", appInfo.getAppVersion());
		values.put("province", appInfo.getProvince());
		values.put("sdk_type", appInfo.getSdkType());
		int ret = helper.update("app_info", values,
				"app_id=? AND package_name=?",
				new String[] { appInfo.getAppId(), appInfo.getPackage() });
		if (ret > 0) {
			if (testMode)
				LogTag.debug("[ValriZaService] Update AppInfo success.");
		}
	}

	private boolean isAppInfoExisted(IAppInfo appInfo) {
		if (appInfo == null)
			return false;
		boolean status = false;
		Cursor cursor = null;
		helper.openDb();
		try {
			cursor = helper.query("app_info", null,
					"app_id=? AND package_name=?", new String[] { appInfo.getAppId(),
							appInfo.getPackage() }, null, null, null);
			if (cursor.getCount() > 0) {
				status = true;
			}
		} catch (final Exception e) {
			LogTag.error("[ValriZaService] isAppInfoExisted error: ", e);
		} finally {
			if (cursor != null)
				cursor.close();
			helper.closeDb();
		}
		return status;
	}

	private boolean isAppInfoChanged(IAppInfo appInfo) {
		if (!isAppInfoExisted(appInfo))
			return false;
		boolean status = false;
		Cursor cursor = null;
		helper.openDb();
		try {
			cursor = helper.query("app_info", null,
					"app_id=? AND package_name=? AND app_channel=? AND app_version=? AND province=?",
					new String[] {
							appInfo.getAppId(), appInfo.getPackage(),
							appInfo.getAppChannel(), appInfo.getAppVersion(),
							appInfo.getProvince() }, null, null, null);
			if (cursor.getCount() == 0) {
				status = true;
				LogTag.debug("[ValriZaService] AppInfo is changed.");
			}
		} catch (final Exception e) {
			LogTag.error("[ValriZaService] isAppInfoChanged error: ", e);
		} finally {
			if (cursor != null)
				cursor.close();
			helper.closeDb();
		}
		return status;
	}

	private void syncSdkInfo(final IAppInfo appInfo,
			final AtomicInteger atomicCounter) {
		JSONObject jObject = new JSONObject();
		try {
			jObject.put("app_id", appInfo.getAppId());
			jObject.put("app_channel", appInfo.getAppChannel());
			jObject.put("app_version", appInfo.getAppVersion());
			jObject.put("province", appInfo.getProvince());
		} catch (JSONException e) {
			LogTag.error("[ValriZaService] json error: ", e);
		}
		final String _jData = jObject == null ? "" : jObject.toString();
		RequestParams rp = new RequestParams();
		rp.put("appinfo", _jData);
		rp.put("uid", getUidData());
		rp.put("mccmnc", mTelephonyUtility.getTelephonyInfo().getSimOperator());
		mCocosHttpClient.post(REQUEST_UPDATE_SDK_INFO, rp,
				new AsyncHttpResponseHandler() {

					@Override
					public void onStart() {
						atomicCounter.incrementAndGet();
					}

					@Override
					public void onFinish() {
						if (atomicCounter.decrementAndGet() == 0) {
							postMessage(REQUEST_INIT_PAYMENT_SDK);
							postMessage(REQUEST_GET_CUSTOM_THEME, 0, 0, mAppInfo, 0);
						}
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] body) {
						try {
							JSONObject jObject = new JSONObject(new String(
									body));
							if (testMode)
								LogTag.debug(
										"[ValriZaService] sync sdk info success[%d] %s",
										statusCode, jObject);
							// 验证uid
							String json_u_id = Config.getJsonDataSafed(jObject,
									"uid");
							if(!json_u_id.equals(getUidData())){
								return;//uid已更改，该数据无效，返回
							}
							
							int sdkTypeDb = getSdkTypeDb(jObject);
							if(testMode) LogTag.debug("[ValriZaService] sdkTypeDb: " + sdkTypeDb);
							// 获取SDK类型和切量时间
							int sdk = Integer.valueOf(Config.getJsonDataSafed(
									jObject, "sdk"));
							int time = Integer.valueOf(Config.getJsonDataSafed(
									jObject, "switchtime")) * 1000;

							// 更新数据库
							String json_app_id = Config.getJsonDataSafed(
									jObject, "app_id");
							String json_app_channel = Config
									.getJsonDataSafed(jObject, "app_channel");
							String json_app_version = Config
									.getJsonDataSafed(jObject, "app_version");
							String json_province = Config.getJsonDataSafed(
									jObject, "province");
							ContentValues values = new ContentValues();
							if (Config.versionCompare("1.5.1", "1.4.10") >= 0){
								if(sdk != 256){
									values.put("sdk_type", sdk);
								}else {
									if(mAppInfo != null){
										values.put("sdk_type", mAppInfo.getSdkType());
									}
								}
							} 
							values.put("switch_interval", time);
							int ret = helper.update(
									"app_info", values,
									"app_id=? AND app_channel=? AND app_version=? AND province=?",
									new String[] { json_app_id,
											json_app_channel, json_app_version,
											json_province });
							
							if (ret > 0 && sdkTypeDb != sdk && sdk != 256) {
								postMessage(REQUEST_POST_PAY_TYPE, 0, 0,
										"1-" + sdkTypeDb + "-" + sdk, 0);
							}
						} catch (Exception e) {
							LogTag.error(e.toString());
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] body, Throwable err) {
						if (testMode)
							LogTag.debug("[ValriZaService] sync sdk info fail[%d]",
									statusCode);
					}
				});
	}

	private void postGetSdkType(final IAppInfo appInfo,
			final AtomicInteger atomicCounter) {
		JSONObject jObject = new JSONObject();
		try {
			jObject.put("app_id", appInfo.getAppId());
			jObject.put("app_channel", appInfo.getAppChannel());
			jObject.put("app_version", appInfo.getAppVersion());
			jObject.put("province", appInfo.getProvince());
			if (Config.versionCompare("1.5.1", "1.4.9") == -1) {
				jObject.put("uid", getUidData());
				jObject.put("mccmnc", mTelephonyUtility.getTelephonyInfo()
						.getSimOperator());
			}
		} catch (JSONException e) {
			LogTag.error("json error: ", e);
		}
		String data = jObject == null ? "" : jObject.toString();
		RequestParams rp = new RequestParams();
		rp.put("appinfo", data == null ? "" : data);
		if (Config.versionCompare("1.5.1", "1.4.9") >= 0) {
			rp.put("uid", getUidData());
			rp.put("mccmnc", mTelephonyUtility.getTelephonyInfo()
					.getSimOperator());
		}
		mCocosHttpClient.post(0, rp,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] body) {
						try {
							JSONObject jObject = new JSONObject(new String(
									body));
							if (testMode)
								LogTag.debug(
										"get sdk success[%d] %s", statusCode,
										jObject);
							int sdk = Integer.valueOf(Config
									.getJsonDataSafed(jObject, "sdk"));
							// 更新数据库
							String json_app_id = Config.getJsonDataSafed(
									jObject, "app_id");
							String json_app_channel = Config
									.getJsonDataSafed(jObject, "app_channel");
							String json_app_version = Config
									.getJsonDataSafed(jObject, "app_version");
							String json_province = Config.getJsonDataSafed(
									jObject, "province");
							ContentValues values = new ContentValues();
							values.put("sdk_type", sdk);
							int ret = helper.update(
									"app_info", values,
									"app_id=? AND app_channel=? AND app_version=? AND province=?",
									new String[] { json_app_id,
											json_app_channel, json_app_version,
											json_province });
							if (ret > 0) {
								postMessage(REQUEST_POST_UPDATE_RESULT, 0, 0,
										"1", 0);
							} else {
								postMessage(REQUEST_POST_UPDATE_RESULT, 0, 0,
										"0", 0);
							}
						} catch (Exception e) {
							LogTag.error(e.toString());
						}
						
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] body, Throwable e) {
						if (testMode)
							LogTag.debug("get sdk fail[%d]", statusCode);
					}

					@Override
					public void onStart() {
						atomicCounter.incrementAndGet();
					}

					@Override
					public void onFinish() {
						if (atomicCounter.decrementAndGet() == 0) {
							postMessage(REQUEST_INIT_PAYMENT_SDK);
							postMessage(REQUEST_GET_SDK_SWITCH_TIME);
						}
					}

				});
	}

	private void startService(Context context) {
		boolean isRunning = isServiceRunning(context);
		if (!isRunning) {
			try {
				Intent service = new Intent(IValriZaService.class.getName());
				service.setComponent(new ComponentName(getPackageName(),
						ValriZaService.class.getName()));
				context.startService(service);
			} catch (Exception e) {
				LogTag.error("[ValriZaService] startService error: ", e);
			}
		}
	}

	private void postMessage(int what) {
		postMessage(what, 0, 0, null, 0);
	}

	private void postMessage(int what, long delayMillis) {
		postMessage(what, 0, 0, null, delayMillis);
	}

	private void postMessage(int what, int arg1, int arg2, Object obj,
			long delayMillis) {
		Message msg = handler.obtainMessage(what, arg1, arg2, obj);
		handler.sendMessageDelayed(msg, delayMillis);
	}

	private JSONObject collectDeviceInfo() {
		JSONObject jObject = new JSONObject();
		Field[] fields = Build.class.getDeclaredFields();
		for (Field field : fields) {
			try {
				field.setAccessible(true);
				jObject.put(field.getName(), field.get(null).toString());
			} catch (Exception e) {
				LogTag.error("[ValriZaService] collectDeviceInfo error: ", e);
			}
		}
		return jObject;
	}

	private int getSdkTypeDb(final JSONObject jObject) {
		int sdkType = 256;
		Cursor cursor = null;
		helper.openDb();
		try {
			String json_app_id = Config.getJsonDataSafed(jObject,
					"app_id");
			String json_app_channel = Config
					.getJsonDataSafed(jObject, "app_channel");
			String json_app_version = Config
					.getJsonDataSafed(jObject, "app_version");
			String json_province = Config.getJsonDataSafed(jObject,
					"province");
			cursor = helper.query("app_info", null,
					"app_id=? AND app_channel=? AND app_version=? AND province=?",
					new String[] {
							json_app_id, json_app_channel,
							json_app_version, json_province }, null,
					null, null);
			if (cursor.moveToFirst() && cursor.getCount() > 0) {
				sdkType = Integer.valueOf(helper.decrypt(cursor
						.getString(cursor
								.getColumnIndex("sdk_type"))));
			}
		} catch (Exception e) {
			LogTag.error("[ValriZaService] getSdkTypeDb error: ", e);
		} finally {
			if (cursor != null)
				cursor.close();
			helper.closeDb();
		}
		return sdkType;
	}
	
	private long getSwitchInterval(){
		Cursor cursor = null;
		long switchInterval = 2 * 60 * 60 * 1000;
		if(mAppInfo != null){
			helper.openDb();
			try {
				cursor = helper.query("app_info", null,
						"app_id=? AND package_name=? AND province=? AND app_channel=? AND app_version=?",
						new String[] {
								mAppInfo.getAppId(), mAppInfo.getPackage(),
								mAppInfo.getProvince(),
								mAppInfo.getAppChannel(), mAppInfo.getAppVersion() }, null,
						null, null);
				if (cursor.moveToFirst() && cursor.getCount() > 0) {
					switchInterval = Integer.valueOf(helper.decrypt(cursor
							.getString(cursor
									.getColumnIndex("switch_interval"))));
				}
			}	catch (final NumberFormatException e) {
				// Nothing to do
			} catch (final Exception e) {
				LogTag.error("[ValriZaService] getSwitchInterval error: ", e);
			} finally {
				if (cursor != null)
					cursor.close();
				helper.closeDb();
			}
		} else {
			return 10 * 1000;
		}
		return switchInterval;
	}
	
	private synchronized String getUidData(){
		String uid = null;
		try {
			UidXmlParser uidXml = new UidXmlParser(mContext,
					"uid_info.xml");
			uid = uidXml.getUid();
		} catch (Exception e) {
			uid = GUID.generateUID(mContext); // generate uid
		}
		return uid;
	}
	
	private synchronized String getUidTime(){
		String uidTime = "0";
		try {
			UidXmlParser uidXml = new UidXmlParser(mContext,
					"uid_info.xml");
			uidTime = uidXml.getUidTime();
		} catch (Exception e) {
		}
		return uidTime;
		
	}

	private boolean isActiveNetwork() {
		NetworkInfo info = mConnectMgr.getActiveNetworkInfo();
		if (info != null) {
			int type = info.getType();
			if (type == ConnectivityManager.TYPE_MOBILE
					|| type == ConnectivityManager.TYPE_WIFI) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	private synchronized void killDaemon() {
		if (cocosDaemon != null) {
			cocosDaemon.stopProcessing();
			cocosDaemon.interrupt();
			if (testMode)
				LogTag.debug("[ValriZaService] CocosDaemon "
						+ cocosDaemon.getId() + " is killed.");
			cocosDaemon = null;
		}
	}

	private synchronized void createDaemon() {
		if (cocosDaemon == null) {
			cocosDaemon = new CocosDaemonThread();
			cocosDaemon.start();
			if (testMode)
				LogTag.debug("[ValriZaService] CocosDaemon "
						+ cocosDaemon.getId() + " start.");
		}
	}

	private String formatTime(final long time) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		String formatTime = simpleDateFormat.format(new Date(time));
		return formatTime;
	}

	public boolean isRunningForeground(final Context context,
			final String packageName) {
		final String currentPackage = getCurrentPackage(context);
		return !TextUtils.isEmpty(currentPackage)
				&& currentPackage.equals(packageName);
	}

	/**
	 * 获取当前栈顶应用的PackageName
	 */
	private String getCurrentPackage(final Context context) {
		String currentPackage = "";
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		if (activityManager == null)
			return null;
		currentPackage = activityManager.getRunningTasks(1).get(0).topActivity
				.getPackageName();
		return currentPackage;
	}

	private boolean isServiceRunning(Context context) {
		boolean isRunning = false;
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> serviceList = activityManager
				.getRunningServices(Integer.MAX_VALUE);
		for (ActivityManager.RunningServiceInfo info : serviceList) {
			String packageName = info.service.getPackageName();
			String className = info.service.getClassName();
			if (className.equals(ValriZaService.class.getName())) {
				if (testMode)
					LogTag.verbose("[ValriZaService] isServiceRunning(): "
							+ packageName + "/" + className);
				isRunning = true;
				break;
			}
		}
		return isRunning;
	}

	@Override
	public IBinder onBind(final Intent intent) {
		if (testMode)
			LogTag.debug("[ValriZaService] onBind(): " + intent);
		return mBinder;
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		if (testMode)
			LogTag.debug("[ValriZaService] onStartCommand(): intent="
					+ intent + ", flags=" + flags + ", startId=" + startId);
		if (intent == null) {
			return super.onStartCommand(intent, flags, startId);
		}
		final Bundle bundle = intent.getExtras();
		if (bundle == null) {
			return super.onStartCommand(intent, flags, startId);
		}
		final Message msg = handler.obtainMessage();
		msg.arg1 = startId;
		msg.what = bundle.getInt(COMMAND);
		msg.sendToTarget();
		return START_STICKY;
	}

	@Override
	public boolean onUnbind(final Intent intent) {
		if (testMode)
			LogTag.debug("[ValriZaService] onUnbind(): " + intent);
		return super.onUnbind(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		LogTag.info("[ValriZaService] Service is created.");
		mContext = this;
		CocosCrashHandler crashHandler = CocosCrashHandler.getInstance();
		crashHandler.init(this);
		mBinder = new ValriZaServiceStub();
		isLocked = true;
		ConfigXmlParser cParser;
		try {
			// 用户配置
			InputStream is = getResources().getAssets().open(
					"test_config.xml");
			cParser = new ConfigXmlParser(this, is);
		} catch (IOException e) {
			// 默认配置
			cParser = new ConfigXmlParser(this, "test_config.xml");
		}
		try {
			testMode = Boolean.parseBoolean(cParser.getTestMode());
			if (testMode)
				LogTag.info("[ValriZaService] ********************** ValriZa is on TEST MODE **********************");
		} catch (Exception e) {
		}

		mFileUtil = new FileUtil(mContext, "log/");
		handlerThread = new HandlerThread("work_thread",
				Process.THREAD_PRIORITY_BACKGROUND);
		handlerThread.start();
		handler = new WorkThreadHandler(handlerThread.getLooper());

		TimeSync.getInstance().sync();

		helper = new DBHelper(this);
		mCocosHttpClient = new CocosHttpClient(this, 100, 30 * 1000);
		// 注册事件处理
		mConnListener = new NetworkConnectivityChangeListener();
		mConnListener.startListening(this);
		mConnListener.registerHandler(handler, REQUEST_CONNECTIVITY_CHANGED);

		mConnectMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		mSimInfo = new SimInfo(this);
		mDownloadTask = new DownloadTask(mContext);
		mDownloadTask.setDownloadListener(mDownloadListener);
		mTelephonyUtility = new TelephonyUtility(this);
		// 注册SIM卡状态监听器
		mTelephonyUtility.registerListener();
		mTelephonyUtility.getTelephonyInfo().registerHandler(handler,
				REQUEST_SIM_IN_SERVICE);

		createDaemon();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mCallbacks != null)
			mCallbacks.kill();
		if (handlerThread != null)
			handlerThread.quit();
		if (mConnListener != null) {
			mConnListener.stopListening();
			mConnListener.unregisterHandler(handler);
		}
		if (mTelephonyUtility != null) {
			mTelephonyUtility.unregisterListener();
			mTelephonyUtility.getTelephonyInfo().unregisterHandler(handler);
		}
		if (mDownloadTask != null) {
			mDownloadTask = null;
		}
		releaseWakeLock();
		killDaemon();
		if (isLocked) {
			startService(mContext);
		}
		LogTag.info("[ValriZaService] Service is destroyed.");
	}

	class CocosDaemonThread extends Thread {
		private volatile boolean mDone = false;

		public CocosDaemonThread() {
			super("CocosDaemonThread");
		}

		@Override
		public void run() {
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			while (true) {
				if (!mDone) {
					// is this thread the cocos Daemon thread ?
					synchronized (ValriZaService.this) {
						if (cocosDaemon != this) {
							LogTag.warn(
									"[ValriZaService] Multiple threads in service");
							return;
						}
					}
					try {
						acquireWakeLock();
						startService(mContext);
						if (!handler.hasMessages(REQUEST_SYNC_SDK_INFO)) {
							postMessage(REQUEST_SYNC_SDK_INFO);
						}
						if (!handler.hasMessages(REQUEST_POST_OFFLINE_LOG)
								&& mRetryCounter == 0) {
							postMessage(REQUEST_POST_OFFLINE_LOG);
						}
						releaseWakeLock();
						long interval = getSwitchInterval();
						if (testMode)
							LogTag.verbose("[ValriZaService] interval: "
									+ interval / 1000.0 + "s");
						Thread.sleep(interval);
					} catch (InterruptedException e) {
						LogTag.error("[ValriZaService] Thread is interrupted.");
					}
				} else {
					break;
				}
			}
		}

		public void stopProcessing() {
			mDone = true;
		}
	}

	class PackagesInfo {

		private final List<ApplicationInfo> appList;

		/**
		 * Creates the <code>PackagesInfo</code> instance.
		 * 
		 * @param context
		 *            The environment context.
		 */
		PackagesInfo(Context context) {
			PackageManager packageManager = context.getApplicationContext()
					.getPackageManager();
			appList = packageManager
					.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
			Collections.sort(appList,
					new ApplicationInfo.DisplayNameComparator(packageManager));
		}

		/**
		 * Retrieve the application info of a package.
		 * 
		 * @param packageName
		 *            The package name of the application.
		 * @return The application info.
		 */
		ApplicationInfo getInfo(String packageName) {
			if (packageName != null) {
				for (ApplicationInfo info : appList) {
					if (packageName.equals(info.packageName)) {
						return info;
					}
				}
			}
			return null;
		}

	}
}
