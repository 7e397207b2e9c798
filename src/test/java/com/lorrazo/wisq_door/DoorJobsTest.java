package com.lorrazo.wisq_door;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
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
import java.util.concurrent.Callable;

import standin.AppJobsTest;

/**
 * The door jobs from the running app against the stand-in server; the locks are devices seen
 * through Robolectric's Bluetooth shadows and the shake through its sensor manager.
 */
@RunWith(RobolectricTestRunner.class)
public class DoorJobsTest extends AppJobsTest {
	@Before
	public void setUp() throws Exception {
		// the system binds the lock page's Bluetooth service
		BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class), service.onBind(null));
	}

	@Test
	public void oneClickOpenAsksToLogInWhenSignedOut() throws Exception {
		assertTrue(AppUrlManager.gotoURL(host, null, "app://sq_door/?act=one_click_open"));
		Intent next = nextStarted();
		assertTrue(next.getComponent().getClassName(), next.getComponent().getClassName().endsWith("LoginActivity"));
	}

	@Test
	public void oneClickOpenFetchesTheTokenAndOpensTheLockPage() throws Exception {
		logIn();
		Activity lockPage = openLockPage();
		assertEquals(LockListActivity.class, lockPage.getClass());
		assertTrue(UserApp.getInstance().getUserInfo("BLUETOOTH_KEY") != null);
	}

	@Test
	public void shakeOnTheLockPageOpensTheStrongestLock() throws Exception {
		logIn();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		openLockPage();
		// a shake counts once the page has been up 2.5 s
		Thread.sleep(2600);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 0, 9.8f }).build());
		Thread.sleep(100);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 40, 40, 50 }).build());
		idle();
		BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
		UUID lockUuid = UUID.fromString(DortadorBluetoothManager.UUID_KEY);
		BluetoothDevice far = lock(adapter, "00:11:22:33:44:01", "SY_0001");
		BluetoothDevice near = lock(adapter, "00:11:22:33:44:02", "SY_0002");
		scan.onLeScan(far, -75, advert(lockUuid));
		scan.onLeScan(near, -55, advert(lockUuid));
		scan.onLeScan(lock(adapter, "00:11:22:33:44:03", "Phone"), -40, advert(UUID.randomUUID()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals(0, shadowOf(far).getBluetoothGatts().size());
		BluetoothGatt gatt = shadowOf(near).getBluetoothGatts().get(0);
		BluetoothGattService door = new BluetoothGattService(lockUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		door.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(DortadorBluetoothManager.UUID_CHARACTERISTIC_KEY),
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		shadowOf(gatt).addDiscoverableService(door);
		shadowOf(gatt).notifyConnection(near.getAddress());
		idle();
		assertTrue(new String(shadowOf(gatt).getLatestWrittenBytes()).startsWith("0002,13800000000,"));
		assertEquals("管理员，欢迎你回家", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void oneTimePasswordBroadcastShowsThePasswordScreen() throws Exception {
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
		app.sendBroadcast(new Intent("com.dortador.sdk.action.token.fail").setPackage(app.getPackageName())
				.putExtra("dortador_callback_code", 3).putExtra("dortador_error_msg", "token重新获取失败"));
		waitFor(() -> SharedPreferencesUtil.getToken(app).length() > 0);
	}

	@Test
	public void aTypedNumberIsAddedAsChildAccountOfTheHouse() throws Exception {
		Activity manage = start(new Intent(app, ChildAccountManageActivity.class).putExtra("dortador_house_id", "7"));
		manage.findViewById(ToolsUtil.getIdByName(app, "id", "ll_top_right")).performClick();
		Activity contacts = start(nextStarted());
		((EditText) contacts.findViewById(ToolsUtil.getIdByName(app, "id", "et_search"))).setText("13900000001");
		contacts.findViewById(ToolsUtil.getIdByName(app, "id", "rl_hint")).performClick();
		Intent addIntent = nextStarted();
		Activity add = start(addIntent);
		((EditText) add.findViewById(ToolsUtil.getIdByName(app, "id", "et_nick_name"))).setText("小明");
		add.findViewById(ToolsUtil.getIdByName(app, "id", "ll_top_right")).performClick();
		assertTrue(add.isFinishing());
		shadowOf(contacts).receiveResult(addIntent, Activity.RESULT_OK, shadowOf(add).getResultIntent());
		assertTrue(contacts.isFinishing());
		Activity again = start(new Intent(app, ChildAccountManageActivity.class).putExtra("dortador_house_id", "7"));
		ListView accounts = (ListView) again.findViewById(ToolsUtil.getIdByName(app, "id", "ls_accounts"));
		assertEquals("13900000001 小明", accounts.getAdapter().getItem(0));
	}

	Activity start(Intent intent) throws Exception {
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
	}

	void logIn() throws Exception {
		assertTrue(AppUrlManager.gotoURL(host, null, "act://com.lorrazo.sq_account.WisqLoginActivity/"));
		Activity login = Robolectric.buildActivity(Class.forName(nextStarted().getComponent().getClassName()).asSubclass(Activity.class)).setup().get();
		CtActEnvHelper.setViewValue(login, "account_name", "admin");
		CtActEnvHelper.setViewValue(login, "account_password", "admin123");
		CtActEnvHelper.findViewOfCtName(login, "login_Bt").performClick();
		waitFor(login::isFinishing);
		assertTrue(UserApp.getInstance().isLoggedIn());
		while (shadowOf(app).getNextStartedActivity() != null || shadowOf(host).getNextStartedActivity() != null)
			;
	}

	/** app://sq_door/?act=one_click_open as a signed-in user: the lock page the SDK goes to, resumed. */
	Activity openLockPage() throws Exception {
		assertTrue(AppUrlManager.gotoURL(host, null, "app://sq_door/?act=one_click_open"));
		waitFor(() -> UserApp.getInstance().getUserInfo("BLUETOOTH_KEY") != null);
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
		ByteBuffer b = ByteBuffer.allocate(31).order(ByteOrder.LITTLE_ENDIAN);
		b.put((byte) 17).put((byte) 0x07).putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits());
		return b.array();
	}

	Intent nextStarted() throws Exception {
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = next()) != null);
		return next[0];
	}

	Intent next() {
		Intent i = shadowOf(app).getNextStartedActivity();
		return i != null ? i : shadowOf(host).getNextStartedActivity();
	}

	protected void waitFor(Callable<Boolean> cond) throws Exception {
		for (int i = 0; i < 200; i++) {
			idle();
			if (cond.call())
				return;
			Thread.sleep(50);
		}
		assertTrue("timed out", cond.call());
	}
}
