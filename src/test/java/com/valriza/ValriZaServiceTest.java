/*
 * Drives ValriZaService through its binder against the pay server. The device has a ready 46001
 * SIM, a fixed serial number and PKG's activity as the top task. Each request the server receives
 * is kept in ServiceRoute.REQUESTS as a map holding its path and fields. Tests wait on these with
 * await and awaitRequest while idling the main looper, and read back encrypted rows through
 * DBHelper and files under log/. The usual order is start, which creates and binds, then register,
 * which sets off the sync, pay type and custom theme requests. tearDown destroys the service
 * unless the test already did, and puts back the uncaught-exception handler.
 */
package com.valriza;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.valriza.db.DBHelper;
import com.valriza.util.MD5;
import com.valriza.util.PBAESUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubserver.EventRoute;
import stubserver.PayServer;
import stubserver.ServiceRoute;

/** The service's jobs, as Robolectric's service controller creates and binds it, against the pay server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ValriZaServiceTest {

	static final String PKG = "com.onekes.kxllx";
	/**
	 * Key passed to PBAESUtils to decrypt what the service uploads, and to encrypt files laid in
	 * log/ the way the service would.
	 */
	static final String KEY = "AES_KEY_PLACEHOLDER";

	Application app;
	TelephonyManager tm;
	ServiceController<ValriZaService> controller;
	IValriZaService service;
	Thread.UncaughtExceptionHandler oldHandler;
	/**
	 * Set by the test that destroys the service itself, so tearDown does not destroy it a second
	 * time.
	 */
	boolean destroyed;
	/**
	 * Synchronized because binder callbacks add entries from service threads while await polls
	 * from the test thread.
	 */
	final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	final ICallback cb = new ICallback.Stub() {
		public void onPostAuth() { calls.add("auth"); }
		public void onInitPaymentSdk() { calls.add("init"); }
		public void onPostFirstActive() { calls.add("first"); }
	};

	@Before
	public void setUp() throws Exception {
		PayServer.start();
		// The list is static and shared across tests, so it is cleared to let counts see only this
		// test's requests.
		ServiceRoute.REQUESTS.clear();
		app = RuntimeEnvironment.getApplication();
		tm = app.getSystemService(TelephonyManager.class);
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(tm).setSimOperator("46001");
		shadowOf(tm).setSimSerialNumber("89860114851012345678");
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(PKG, PKG + ".Main");
		shadowOf(app.getSystemService(ActivityManager.class)).setTasks(List.of(task));
		// Saved because starting the service installs CocosCrashHandler as the default handler;
		// tearDown restores this one.
		oldHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@After
	public void tearDown() {
		if (controller != null && !destroyed) {
			controller.destroy();
		}
		Thread.setDefaultUncaughtExceptionHandler(oldHandler);
	}

	void start() {
		// create and bind run the lifecycle. The binder from a direct onBind call is then wrapped
		// by asInterface, which for an in-process Stub yields the service object itself.
		controller = Robolectric.buildService(ValriZaService.class).create().bind();
		service = IValriZaService.Stub.asInterface(controller.get().onBind(new Intent()));
	}

	IAppInfo appInfo(String version, String province) {
		IAppInfo info = new IAppInfo();
		info.setAppId("APP1");
		info.setPackage(PKG);
		info.setAppChannel("CH1");
		info.setAppVersion(version);
		info.setProvince(province);
		return info;
	}

	void register() throws Exception {
		// The province comes from SimInfo for the current SIM, so registration matches what the
		// service reads from the device.
		service.registerCallback(cb, appInfo("1.0", new SimInfo(app).getProvinceCode()));
	}

	static void await(BooleanSupplier cond, String what) throws InterruptedException {
		// Checks every 50 ms for up to 15 s, idling the main looper before each check so posted
		// work runs. It fails naming what was awaited.
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			Thread.sleep(50);
		}
		fail("timed out waiting for " + what);
	}

	static List<Map<String, String>> requests(String path) {
		List<Map<String, String>> found = new ArrayList<>();
		// Iterating a synchronizedList needs its lock held, since server threads keep adding to
		// it.
		synchronized (ServiceRoute.REQUESTS) {
			for (Map<String, String> r : ServiceRoute.REQUESTS) {
				if (r.get("path").equals(path)) {
					found.add(r);
				}
			}
		}
		return found;
	}

	static Map<String, String> awaitRequest(String path) throws InterruptedException {
		await(() -> !requests(path).isEmpty(), path);
		// Returns the first match, which is the earliest request for that path.
		return requests(path).get(0);
	}

	String dbValue(String column, String version) throws Exception {
		DBHelper db = new DBHelper(app);
		db.openDb();
		try (Cursor c = db.query("app_info", null, "app_id=? AND app_version=?", new String[] { "APP1", version }, null, null, null)) {
			// Values are stored encrypted, hence decrypt. The result is null when no row has
			// app_id APP1 and that version.
			return c.moveToFirst() ? db.decrypt(c.getString(c.getColumnIndex(column))) : null;
		} finally {
			db.closeDb();
		}
	}

	File logFile(String name) {
		return new File(app.getFilesDir(), "log/" + name);
	}

	void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void createsAndBinds() throws Exception {
		start();
		assertNotNull(service);
		assertSame(CocosCrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
		assertNotNull(shadowOf(tm).getListener());
		assertTrue(shadowOf(app).getRegisteredReceivers().stream()
				.anyMatch(w -> w.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION)));
		assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("CocosDaemonThread")));
	}

	@Test
	public void registerCallbackSyncsSdkInfo() throws Exception {
		start();
		register();
		Map<String, String> sync = awaitRequest("/syncSdkInfo");
		assertEquals(service.getUid(), sync.get("uid"));
		assertEquals("46001", sync.get("mccmnc"));
		// The pay type report joins three numbers with dashes; its last one, 103, is what ends up
		// stored as sdk_type below.
		assertEquals("1-256-103", awaitRequest("/postPayType").get("result"));
		awaitRequest("/customtheme");
		await(() -> calls.contains("auth") && calls.contains("init"), "callbacks");
		assertEquals("103", dbValue("sdk_type", "1.0"));
		assertEquals("3600000", dbValue("switch_interval", "1.0"));
		// Re-registering the app as version 2.0 syncs again and replaces the row: afterwards 1.0
		// has no row and 2.0 has one.
		service.setAppInfo(appInfo("2.0", new SimInfo(app).getProvinceCode()));
		await(() -> requests("/syncSdkInfo").size() == 2, "second sync");
		assertNull(dbValue("app_id", "1.0"));
		assertEquals("APP1", dbValue("app_id", "2.0"));
	}

	@Test
	public void paymentSdkTypeIsTheStoredOne() throws Exception {
		start();
		register();
		awaitRequest("/postPayType");
		// APP1 gets its stored type 103; APP2 has no stored row and gets 256.
		assertEquals(103, service.getPaymentSdkType(appInfo("1.0", null)));
		IAppInfo other = appInfo("1.0", null);
		other.setAppId("APP2");
		assertEquals(256, service.getPaymentSdkType(other));
	}

	@Test
	public void postLogPostsEncryptedData() throws Exception {
		start();
		register();
		service.postLog(5, "{\"k\":1}");
		service.postLog(7, "active");
		// the two posts run at once and may reach the server in either order
		await(() -> requests("/upload").size() == 2, "both uploads");
		// Requests are picked by field, not position, because the order is not fixed. Code 5 posts
		// its JSON as "log" with uptype 0, and code 7 posts "active" as "deviceinfo" with uptype
		// 2.
		Map<String, String> log = requests("/upload").stream().filter(r -> r.containsKey("log")).findFirst().get();
		assertEquals("0", log.get("uptype"));
		assertEquals("{\"k\":1}", PBAESUtils.decrypt(KEY, log.get("log")));
		Map<String, String> active = requests("/upload").stream().filter(r -> r.containsKey("deviceinfo")).findFirst().get();
		assertEquals("2", active.get("uptype"));
		assertEquals("active", PBAESUtils.decrypt(KEY, active.get("deviceinfo")));
	}

	@Test
	public void failedLogIsKeptOffline() throws Exception {
		// test mode sends to the test server, where nothing answers /none/api/sdk/upload
		write(new File(app.getFilesDir(), "data/test_config.xml"),
				"<config><testmode>true</testmode><testserver>http://payment.sdkhost.example/none</testserver></config>");
		start();
		register();
		service.postLog(9, "first");
		// After the upload fails, code 9's data is written encrypted to log/firstactive instead of
		// being lost.
		await(() -> logFile("firstactive").exists(), "offline file");
		assertEquals("first", PBAESUtils.decrypt(KEY, new String(Files.readAllBytes(logFile("firstactive").toPath()))));
		assertTrue(requests("/upload").isEmpty());
	}

	@Test
	public void networkChangePostsOfflineLogsAndSimInServiceSyncs() throws Exception {
		start();
		register();
		awaitRequest("/customtheme");
		// Three kinds of offline file are laid out: an encrypted uid file, posted as uptype 1; a
		// crash record, posted to /uploadCrashInfo; and a pay-type record, posted again to
		// /postPayType with its own uid.
		write(logFile("uid"), PBAESUtils.encrypt(KEY, "dev"));
		write(logFile("crash-1-2"), "{\"exception\":\"boom\",\"sdkversion\":\"1.5.1\",\"crashtime\":\"2\"}");
		write(logFile("paytype-3"), "{\"appinfo\":\"{}\",\"result\":\"1-256-1\",\"updatetime\":\"3\",\"uid\":\"u\"}");
		calls.clear();
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		await(() -> {
			// Each poll moves the main looper clock one second so delayed retries fire. The wait
			// ends when log/ is empty, meaning every file was posted and deleted.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return logFile("").list().length == 0;
		}, "offline logs posted");
		assertEquals("1", requests("/upload").get(0).get("uptype"));
		assertEquals("boom", requests("/uploadCrashInfo").get(0).get("exception"));
		assertTrue(requests("/postPayType").stream().anyMatch(r -> "1-256-1".equals(r.get("result")) && "u".equals(r.get("uid"))));
		await(() -> calls.contains("init"), "init after network change");

		assertFalse(service.inServiceState());
		ServiceRoute.REQUESTS.clear();
		// A new serial plus an in-service state makes the service sync again; the synced appinfo
		// then carries province 62.
		shadowOf(tm).setSimSerialNumber("89860114862012345678");
		ServiceState state = new ServiceState();
		state.setState(ServiceState.STATE_IN_SERVICE);
		shadowOf(tm).setServiceState(state);
		assertTrue(service.inServiceState());
		Map<String, String> sync = awaitRequest("/syncSdkInfo");
		assertEquals("62", new JSONObject(sync.get("appinfo")).getString("province"));
	}

	@Test
	public void payTypeFirstAndExit() throws Exception {
		start();
		register();
		// The string passed with REQUEST_POST_PAY_TYPE_FIRST arrives unchanged as the result
		// field.
		service.sendMessage(ValriZaService.REQUEST_POST_PAY_TYPE_FIRST, "0-1-103", 0);
		await(() -> requests("/postPayType").stream().anyMatch(r -> "0-1-103".equals(r.get("result"))), "pay type");
		service.sendMessage(ValriZaService.REQUEST_POST_EXIT, "100-200", 0);
		// "100-200" becomes entertime 100 and exittime 200; the three-part "100-200-100" yields no
		// /exit request of its own.
		service.sendMessage(ValriZaService.REQUEST_POST_EXIT, "100-200-100", 0);
		Map<String, String> exit = awaitRequest("/exit");
		assertEquals("100", exit.get("entertime"));
		assertEquals("200", exit.get("exittime"));
		assertEquals(1, requests("/exit").size());
	}

	@Test
	public void customThemeIsDownloadedSkippedWhileLockedAndDeleted() throws Exception {
		File theme = new File(app.getFilesDir(), "layout/" + PKG + "/customtheme.co");
		start();
		register();
		// MD5 of the theme the server returns for APP1 and operator 46001, compared with the
		// downloaded file.
		String md5 = EventRoute.md5(EventRoute.theme("APP1", "46001"));
		await(() -> theme.exists(), "theme download");
		assertEquals(md5, MD5.getFileMD5(theme));
		assertTrue(theme.delete());
		File lock = new File(app.getCacheDir(), ".lock");
		// While the cache .lock file exists, a sync sends an empty md5 and downloads nothing, so
		// the theme is still absent a second later.
		assertTrue(lock.createNewFile());
		ServiceRoute.REQUESTS.clear();
		service.setAppInfo(appInfo("1.0", new SimInfo(app).getProvinceCode()));
		assertEquals("", awaitRequest("/customtheme").get("md5"));
		Thread.sleep(1000);
		assertFalse(theme.exists());
		lock.delete();
		write(theme, "old");
		// With no operator, the next sync deletes an existing theme file.
		shadowOf(tm).setSimOperator("");
		service.setAppInfo(appInfo("1.0", new SimInfo(app).getProvinceCode()));
		await(() -> !theme.exists(), "theme deleted");
	}

	@Test
	public void uidSdkVersionSimOperatorNetworkTimeAndUnregister() throws Exception {
		start();
		String uid = service.getUid();
		// The uid is 32 characters and the same on every call.
		assertEquals(32, uid.length());
		assertEquals(uid, service.getUid());
		assertTrue(Long.parseLong(service.getUidGenTime()) > 0);
		assertEquals("1.5.1", service.getCkSdkVersion());
		File sdkInfo = new File(app.getFilesDir(), "data/sdk_info.xml");
		service.setCkSdkVersion("2.0.1");
		// setCkSdkVersion writes data/sdk_info.xml, which SdkVerXmlParser reads back.
		assertEquals("2.0.1", new SdkVerXmlParser(app, "sdk_info.xml").getVersion());
		service.setCkSdkVersion("2.0.2");
		assertTrue(new String(Files.readAllBytes(sdkInfo.toPath())).contains("2.0.2"));
		assertEquals("46001", service.getSimOperator());
		// nothing answers NTP here: the device clock
		long before = System.currentTimeMillis();
		long ts = service.getNetworkTS();
		// With no NTP reply, the timestamp must lie between the device clock readings taken before
		// and after the call.
		assertTrue(ts >= before && ts <= System.currentTimeMillis());
		register();
		// another app leaves: the service still works for this one
		ICallback other = new ICallback.Stub() {
			public void onPostAuth() {}
			public void onInitPaymentSdk() {}
			public void onPostFirstActive() {}
		};
		// Unregistering a second callback leaves exits still posted for cb. Once cb is
		// unregistered too, nothing reaches /exit within a second.
		service.registerCallback(other, appInfo("1.0", null));
		service.unregisterCallback(other);
		service.sendMessage(ValriZaService.REQUEST_POST_EXIT, "1-2-1", 0);
		awaitRequest("/exit");
		ServiceRoute.REQUESTS.clear();
		service.unregisterCallback(cb);
		service.sendMessage(ValriZaService.REQUEST_POST_EXIT, "1-2-1", 0);
		Thread.sleep(1000);
		assertTrue(requests("/exit").isEmpty());
	}

	@Test
	public void callersAskingANewServiceAtOnceGetOneUid() throws Exception {
		start();
		// Six threads, released together by the latch, call getUid at once on a fresh service; all
		// must return the same uid as a later call.
		ExecutorService pool = Executors.newFixedThreadPool(6);
		CountDownLatch go = new CountDownLatch(1);
		List<Future<String>> uids = new ArrayList<>();
		for (int i = 0; i < 6; i++) {
			uids.add(pool.submit(() -> {
				go.await();
				return service.getUid();
			}));
		}
		go.countDown();
		for (Future<String> uid : uids) {
			assertEquals(service.getUid(), uid.get());
		}
		pool.shutdown();
	}

	@Test
	public void killCommandStopsAndDestroyRestartsWhileLocked() throws Exception {
		start();
		register();
		Intent kill = new Intent().putExtra(ValriZaService.COMMAND, ValriZaService.COMMAND_KILL_SERVICE);
		// The kill command makes the service stop itself. Started services are cleared before
		// destroy, so the one recorded afterwards is the restart that lock(true) causes.
		controller.get().onStartCommand(kill, 0, 7);
		await(() -> shadowOf(controller.get()).isStoppedBySelf(), "stopSelf");
		service.lock(true);
		shadowOf(app).clearStartedServices();
		controller.destroy();
		destroyed = true;
		Intent restart = shadowOf(app).getNextStartedService();
		assertEquals(ValriZaService.class.getName(), restart.getComponent().getClassName());
	}

	@Test
	public void crashHandlerWritesCrashFile() throws Exception {
		start();
		// The thread dies from an uncaught exception 40 calls deep, and the handler installed by
		// start writes one file in log/. Its stored trace has 21 lines although the stack is
		// deeper than 40 frames.
		Thread t = new Thread(() -> recurse(40));
		t.start();
		t.join();
		File[] files = logFile("").listFiles();
		assertEquals(1, files.length);
		JSONObject crash = new JSONObject(new String(Files.readAllBytes(files[0].toPath())));
		// The file name is "crash-", then digits and dashes, then "-" and the crashtime field.
		assertTrue(files[0].getName().matches("crash-[0-9-]+-" + crash.getString("crashtime")));
		assertEquals("1.5.1", crash.getString("sdkversion"));
		String[] lines = crash.getString("exception").trim().split("\n");
		assertEquals("java.lang.IllegalStateException: deep", lines[0]);
		assertEquals(21, lines.length);
	}

	static void advance(long seconds) {
		// idleFor moves the looper clock forward, firing any delayed messages due within that many
		// seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** Registers, waits for the sync to settle, drops file into log/ and reports the network back. */
	void networkBackWith(String file, String text) throws Exception {
		// The first call starts, registers and waits for the custom theme request; later calls
		// reuse the same service and only add a file.
		if (service == null) {
			start();
			register();
			awaitRequest("/customtheme");
		}
		write(logFile(file), text);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void offlineLogRetriesAfter1s60s180s420sThenStops() throws Exception {
		networkBackWith("1_log", "garbage"); // the backend refuses it
		// Each delay counts from the previous attempt. One second before each is due, the count is
		// unchanged; one second later the next attempt arrives. After the fourth, an hour passes
		// with no fifth attempt and the file is kept.
		long[] waits = { 1, 60, 180, 420 };
		for (int i = 0; i < waits.length; i++) {
			advance(waits[i] - 1);
			Thread.sleep(500);
			assertEquals(i, requests("/upload").size());
			advance(1);
			int n = i + 1;
			await(() -> requests("/upload").size() == n, "try " + n);
			// Lets the attempt finish on its thread before the clock is moved again.
			Thread.sleep(500);
		}
		advance(3600);
		Thread.sleep(500);
		assertEquals(4, requests("/upload").size());
		assertTrue(logFile("1_log").exists());
	}

	@Test
	public void offlineLogsOf100KbAreDropped() throws Exception {
		// 100 * 1024 = 102400 characters is dropped without any upload, while 102399 is posted
		// unchanged, so only files below 100 KiB are sent.
		networkBackWith("1_log", "A".repeat(100 * 1024));
		await(() -> {
			advance(1);
			return !logFile("1_log").exists();
		}, "big log dropped");
		assertTrue(requests("/upload").isEmpty());
		networkBackWith("2_log", "A".repeat(100 * 1024 - 1));
		await(() -> {
			advance(1);
			return !requests("/upload").isEmpty();
		}, "smaller log posted");
		assertEquals(100 * 1024 - 1, requests("/upload").get(0).get("log").length());
	}

	@Test
	public void emptyOfflineLogIsDroppedAndTheNextPosted() throws Exception {
		// An empty file is dropped without stopping the queue: the next file is still posted, and
		// both end up removed from log/.
		networkBackWith("0_log", "");
		networkBackWith("1_log", PBAESUtils.encrypt(KEY, "next"));
		await(() -> {
			advance(1);
			return logFile("").list().length == 0;
		}, "both logs gone");
		assertEquals("next", PBAESUtils.decrypt(KEY, requests("/upload").get(0).get("log")));
	}

	static void recurse(int n) {
		if (n == 0) {
			throw new IllegalStateException("deep");
		}
		recurse(n - 1);
	}
}
