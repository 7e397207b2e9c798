/*
 * Drives the door screens in Robolectric: the one-click-open link, the lock page the lock SDK
 * starts, its shake listener, a Bluetooth scan of door units, the SDK's password and token
 * broadcasts, and its child-account screens. Locks appear through the Bluetooth adapter shadow and
 * shakes through the sensor manager shadow. The key fetch is refused, so the lock tests follow the
 * refusal paths. Screens the app starts are taken from the app's and host's started-intent queues
 * with nextStarted and built by hand; logIn empties those queues so that later waits see only
 * intents caused by the test's own steps.
 */
package com.lorrazo.wisq_door;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dortador.sdk.activity.ChildAccountManageActivity;
import com.dortador.sdk.activity.LockListActivity;
import com.dortador.sdk.bluetooth.BluetoothLeService;
import com.dortador.sdk.bluetooth.DortadorBluetoothManager;
import com.dortador.sdk.utils.SharedPreferencesUtil;
import com.dortador.sdk.utils.ToolsUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.AppUrlManager;
import com.lorrazo.ba.ctact.CtActEnvHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.UUID;

import standin.AppJobsTest;

/**
 * The door jobs from the running app against the stand-in server; the locks are devices seen
 * through Robolectric's Bluetooth shadows and the shake through its sensor manager.
 */
@RunWith(RobolectricTestRunner.class)
public class DoorJobsTest extends AppJobsTest {
	/**
	 * The toast shown when the Bluetooth key cannot be fetched; several tests wait for it.
	 */
	static final String KEY_REFUSED = "获取蓝牙密钥失败：连接不上门禁服务器";

	@Before
	public void setUp() throws Exception {
		// the system binds the lock page's Bluetooth service
		BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
		// Binding to BluetoothLeService now returns the binder of this built service, so the lock
		// page gets a working service without a real system bind.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class), service.onBind(null));
	}

	@Test
	public void oneClickOpenAsksToLogInWhenSignedOut() throws Exception {
		// Signed out, the link is still handled, but the next screen is a login activity.
		assertTrue(AppUrlManager.gotoURL(host, null, "app://sq_door/?act=one_click_open"));
		Intent next = nextStarted();
		assertTrue(next.getComponent().getClassName(), next.getComponent().getClassName().endsWith("LoginActivity"));
	}

	@Test
	public void oneClickOpenOpensTheLockPageAndTheKeyIsRefused() throws Exception {
		logIn();
		Activity lockPage = openLockPage();
		assertEquals(LockListActivity.class, lockPage.getClass());
		assertEquals(KEY_REFUSED, ShadowToast.getTextOfLatestToast());
		// A refused key leaves no BLUETOOTH_KEY in the user info.
		assertNull(UserApp.getInstance().getUserInfo("BLUETOOTH_KEY"));
	}

	@Test
	public void shakeOnTheLockPageFailsToOpenWithoutAKey() throws Exception {
		logIn();
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The accelerometer is registered before the page opens so the page can listen to it.
		shadowOf(sensors).addSensor(accelerometer);
		openLockPage();
		// a shake counts once the page has been up 2.5 s
		Thread.sleep(2600);
		// The resting reading comes first, and toasts are reset before the strong reading, so a
		// KEY_REFUSED toast seen afterwards comes from the shake and not from opening the page.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 0, 9.8f }).build());
		Thread.sleep(100);
		ShadowToast.reset();
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 40, 40, 50 }).build());
		// the key is asked for again and refused; 2 s later the page says the door did not open
		waitFor(() -> KEY_REFUSED.equals(ShadowToast.getTextOfLatestToast()));
		// Advancing the main looper by 2 s runs the delayed failure step.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("开门失败", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aTappedDoorUnitIsRefusedForWantOfAKey() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Scanning and connecting need these runtime permissions.
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
		Activity units = open(host, "act://com.lorrazo.wisq_door.DortadorBluetoothActivity/?userName=13800000000");
		// The top-right button starts an LE scan. The shadow's single scan callback then receives
		// one device named SY_0002 at RSSI −55, whose advert carries the SDK's key UUID.
		units.findViewById(R.id.ll_top_right).performClick();
		shadowOf(adapter).getSingleLeScanCallback().onLeScan(lock(adapter, "00:11:22:33:44:02", "SY_0002"), -55,
				advert(UUID.fromString(DortadorBluetoothManager.UUID_KEY)));
		((ListView) units.findViewById(R.id.ls_bluetooth_list)).performItemClick(null, 0, 0);
		// With no Bluetooth key stored, tapping the listed unit fails with error 1003.
		assertEquals("1003: 蓝牙密钥为空", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void oneTimePasswordBroadcastShowsThePasswordScreen() throws Exception {
		// A broadcast limited to the app's package, with password 864213 and deadline 1, makes the
		// app start the password screen, which shows the password as sent.
		app.sendBroadcast(new Intent("com.dortador.sdk.action.random.code").setPackage(app.getPackageName())
				.putExtra("dortador_random_password", "864213").putExtra("dortador_random_password_deadline", 1L));
		Intent next = nextStarted();
		assertEquals(RamdonPasswordActivity.class.getName(), next.getComponent().getClassName());
		Activity screen = Robolectric.buildActivity(RamdonPasswordActivity.class, next).setup().get();
		assertEquals("864213", ((TextView) screen.findViewById(R.id.tv_randompw)).getText().toString());
	}

	@Test
	public void sdkTokenFailureFetchesAFreshDoorToken() throws Exception {
		logIn();
		// A token-failure broadcast with callback code 3 makes the app fetch a door token; the
		// wait ends once the SDK's stored token is non-empty.
		app.sendBroadcast(new Intent("com.dortador.sdk.action.token.fail").setPackage(app.getPackageName())
				.putExtra("dortador_callback_code", 3).putExtra("dortador_error_msg", "token重新获取失败"));
		waitFor(() -> SharedPreferencesUtil.getToken(app).length() > 0);
	}

	@Test
	public void aTypedNumberIsAddedAsChildAccountOfTheHouse() throws Exception {
		// These screens use the SDK's resources, so their ids are looked up by name.
		Activity manage = start(new Intent(app, ChildAccountManageActivity.class).putExtra("dortador_house_id", "7"));
		manage.findViewById(ToolsUtil.getIdByName(app, "id", "ll_top_right")).performClick();
		Activity contacts = start(nextStarted());
		((EditText) contacts.findViewById(ToolsUtil.getIdByName(app, "id", "et_search"))).setText("13900000001");
		contacts.findViewById(ToolsUtil.getIdByName(app, "id", "rl_hint")).performClick();
		Intent addIntent = nextStarted();
		// The add screen finishes with a result that the test delivers to the contacts screen by
		// hand, and the contacts screen then finishes too.
		Activity add = start(addIntent);
		((EditText) add.findViewById(ToolsUtil.getIdByName(app, "id", "et_nick_name"))).setText("小明");
		add.findViewById(ToolsUtil.getIdByName(app, "id", "ll_top_right")).performClick();
		assertTrue(add.isFinishing());
		shadowOf(contacts).receiveResult(addIntent, Activity.RESULT_OK, shadowOf(add).getResultIntent());
		assertTrue(contacts.isFinishing());
		// A fresh manage screen for house 7 lists the new account as the number followed by the
		// nickname.
		Activity again = start(new Intent(app, ChildAccountManageActivity.class).putExtra("dortador_house_id", "7"));
		ListView accounts = (ListView) again.findViewById(ToolsUtil.getIdByName(app, "id", "ls_accounts"));
		assertEquals("13900000001 小明", accounts.getAdapter().getItem(0));
	}

	Activity start(Intent intent) throws Exception {
		// Builds the activity named in the intent's component and runs it through setup, passing
		// the intent so its extras reach it.
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
	}

	void logIn() throws Exception {
		assertTrue(AppUrlManager.gotoURL(host, null, "act://com.lorrazo.sq_account.WisqLoginActivity/"));
		// The login screen started by the URL is built by hand; on success it finishes and the
		// user is signed in.
		Activity login = Robolectric.buildActivity(Class.forName(nextStarted().getComponent().getClassName()).asSubclass(Activity.class)).setup().get();
		CtActEnvHelper.setViewValue(login, "account_name", "admin");
		CtActEnvHelper.setViewValue(login, "account_password", "admin123");
		CtActEnvHelper.findViewOfCtName(login, "login_Bt").performClick();
		waitFor(login::isFinishing);
		assertTrue(UserApp.getInstance().isLoggedIn());
		// Drains both started-intent queues so that the login's own starts cannot satisfy a later
		// nextStarted.
		while (shadowOf(app).getNextStartedActivity() != null || shadowOf(host).getNextStartedActivity() != null)
			;
	}

	/** app://sq_door/?act=one_click_open as a signed-in user: the lock page the SDK goes to, resumed once the key is refused. */
	Activity openLockPage() throws Exception {
		// The lock page starts only after the key refusal toast, so the test waits for that toast
		// before taking the next started intent.
		assertTrue(AppUrlManager.gotoURL(host, null, "app://sq_door/?act=one_click_open"));
		waitFor(() -> KEY_REFUSED.equals(ShadowToast.getTextOfLatestToast()));
		Intent next = nextStarted();
		return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
	}

	static BluetoothDevice lock(BluetoothAdapter adapter, String address, String name) {
		BluetoothDevice d = adapter.getRemoteDevice(address);
		shadowOf(d).setName(name);
		return d;
	}

	/** An advertisement holding one 128-bit service UUID. */
	static byte[] advert(UUID uuid) {
		// 31 bytes is a full legacy advertisement. It holds one structure with length 17 (the type
		// byte plus 16 UUID bytes) and type 0x07, a complete list of 128-bit service UUIDs. The
		// UUID is written little-endian, low half first, and the remaining bytes stay zero.
		ByteBuffer b = ByteBuffer.allocate(31).order(ByteOrder.LITTLE_ENDIAN);
		b.put((byte) 17).put((byte) 0x07).putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits());
		return b.array();
	}

	Intent nextStarted() throws Exception {
		Intent[] next = new Intent[1];
		// The one-element array lets the lambda hand out the intent it found; waitFor keeps
		// polling until the app or the host has started something.
		waitFor(() -> (next[0] = next()) != null);
		return next[0];
	}

	Intent next() {
		Intent i = shadowOf(app).getNextStartedActivity();
		// The app's queue is checked before the host's.
		return i != null ? i : shadowOf(host).getNextStartedActivity();
	}
}
