/*
 * Scans for Bluetooth LE advertisements, keeps the ones DortadorBluetoothUtils recognises in a
 * list on screen, and sends an open-door command through the SDK, either for the entry the user
 * taps or for the first beacon after sorting at the end of a short scan started by shaking the
 * phone. Scanning runs through the DortadorBluetoothManager singleton with one BeaconScanCallback
 * instance, and the top-right label always shows the manager's own searching state. The beacons
 * and devices lists are filled together so that the same index refers to the same device. The user
 * name and key from the launching intent go with every open request.
 */
package com.lorrazo.wisq_door;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dortador.sdk.activity.BaseActivity;
import com.dortador.sdk.bluetooth.IBeaconbean;
import com.dortador.sdk.bluetooth.DortadorBluetoothManager;
import com.dortador.sdk.bluetooth.DortadorBluetoothUtils;
import com.dortador.sdk.bluetooth.DortadorException;
import com.dortador.sdk.utils.ToolsUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 蓝牙开门页面
 */
public class DortadorBluetoothActivity extends BaseActivity implements ShakeDetector.OnShakeListener {

    /**
     * Bluetooth door opening screen: it scans for Dortador beacons, lists them, and opens a door
     * either by tapping a list entry or by shaking the phone.
     */
    private ListView listView;
    private LinearLayout topLeftLayout;
    private LinearLayout topRightLayout;
    private TextView topRightText;

    // 蓝牙设备列表
    private List<BluetoothDevice> devices;
    // 信标数据列表
    private List<IBeaconbean> beacons;
    // 蓝牙适配器
    private BluetoothAdapter bluetoothAdapter;
    // 操作数据列表adapter
    private DeviceAdapter deviceAdapter;

    private String accessKey;
    private String userName;

    private BeaconScanCallback scanCallback;
    private ShakeDetector scanHelper;

    /**
     * Starts at creation time, so shakes in the first 3000 ms after the screen opens are ignored
     * by onShake.
     */
    long lastScanTime = System.currentTimeMillis();
    private Handler handler = new Handler();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dortador_activity_bluetooth);
        listView = (ListView) findViewById(R.id.ls_bluetooth_list);
        topLeftLayout = (LinearLayout) findViewById(R.id.ll_top_left);
        topRightLayout = (LinearLayout) findViewById(R.id.ll_top_right);
        topRightText = (TextView) findViewById(R.id.tv_top_right);
        topRightLayout.setVisibility(View.VISIBLE);
        topRightText.setText("开始搜索");
        if (getIntent() != null) {
            userName = getIntent().getStringExtra("userName");
            accessKey = getIntent().getStringExtra("key");
        }
        setupListeners();
        // Below API 18 the lists, adapter, callback and detector stay null; the click handlers
        // still exist but do nothing, since the list has no adapter and the top-right handler
        // checks the version again.
        if (Build.VERSION.SDK_INT >= 18) {
            scanHelper = new ShakeDetector(this);
            scanHelper.setActivity(this);
            scanHelper.setListener(this);
            scanHelper.register();

            scanCallback = new BeaconScanCallback();
            // The manager's service is stopped before it is initialised here, and stopped again in
            // onDestroy, so it is stopped at both ends of this screen's life.
            DortadorBluetoothManager.getIntance(this).stopBluetoothService();
            DortadorBluetoothManager.getIntance(this).initBuletooth();// 初始化蓝牙
            bluetoothAdapter = DortadorBluetoothManager.getIntance(this)
                    .getmBluetoothAdapter();
            // enable() only asks the system to turn the radio on; the adapter may still be off
            // when the lists are created just after.
            if (!bluetoothAdapter.isEnabled()) {
                bluetoothAdapter.enable();
            }
            beacons = new ArrayList<IBeaconbean>();
            devices = new ArrayList<BluetoothDevice>();
            // The adapter is built on the beacons list itself, so changes made to that list show
            // up after notifyDataSetChanged.
            deviceAdapter = new DeviceAdapter(this, beacons);
            listView.setAdapter(deviceAdapter);
        } else {
            ToolsUtil.toast(this.getApplicationContext(), "android 4.3及以上版本才支持蓝牙开门");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Brings the label back in line with the manager, which may have started or stopped
        // scanning while the screen was hidden.
        refreshScanLabel();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scanning stops whenever the screen leaves the foreground, and a new scan needs a tap or
        // a shake.
        stopScan();
    }

    private void setupListeners() {
        topLeftLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopScan();
                finish();
            }
        });
        topRightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Build.VERSION.SDK_INT >= 18) {
                    refreshScanLabel();
                    // When the radio is off this tap only asks for it to be turned on; the user
                    // must tap again to scan.
                    if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
                        bluetoothAdapter.enable();
                        ToolsUtil.toast(DortadorBluetoothActivity.this.getApplicationContext(), "正在帮您打开蓝牙...");
                    } else {
                        // The button toggles: the manager's searching flag decides whether this
                        // tap stops or starts a scan.
                        if (DortadorBluetoothManager.getIntance(DortadorBluetoothActivity.this).isSearchingBluetooth()) {
                            stopScan();
                        } else  {
                            startScan();
                        }
                    }
                }
            }
        });
        if (null != listView)
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                    try {
                        // pos indexes beacons directly because the list adapter was built on that
                        // list.
                        IBeaconbean iBeaconbean = beacons.get(pos);
                        // 开锁
                        if (DortadorBluetoothUtils.bluetoothOpenDoor(bluetoothAdapter, DortadorBluetoothActivity.this, iBeaconbean, DortadorBluetoothActivity.this.userName, DortadorBluetoothActivity.this.accessKey)) {

                            ToolsUtil.toast(DortadorBluetoothActivity.this.getApplicationContext(), "已发送开锁指令");
                        } else {
                            ToolsUtil.toast(DortadorBluetoothActivity.this.getApplicationContext(), "没有权限开锁");
                        }
                        if (null != deviceAdapter) {
                            deviceAdapter.notifyDataSetChanged();
                        }

                    } catch (DortadorException e) {
                        ToolsUtil.toast(DortadorBluetoothActivity.this.getApplicationContext(), e.getMessage());
                    }
                }
            });

    }

    /**
     * 蓝牙扫描搜索
     */
    @SuppressLint("NewApi")
    public class BeaconScanCallback implements BluetoothAdapter.LeScanCallback {
        @Override
        public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
            // Logs every advertisement before filtering, including packets from devices that are
            // not Dortador.
            Log.i("--- 收到的 ---", DortadorBluetoothUtils.parseData(scanRecord)
                    .toString() + "   ---  " + Arrays.toString(scanRecord));
            // devices is null below API 18, so callbacks arriving then are dropped.
            if (null == devices || null == bluetoothDevice)
                return;

            // BluetoothDevice equality compares hardware addresses, so repeated advertisements
            // from one device update its entry instead of adding a new row.
            if (!devices.contains(bluetoothDevice)) {
                // Devices that fail this check are never stored, so they are checked again on
                // every advertisement they send.
                if (DortadorBluetoothUtils.isDortadorBluetooth(bluetoothDevice,
                        scanRecord)) {

                    IBeaconbean beacon = new IBeaconbean();
                    beacon.setDevice(bluetoothDevice);
                    beacon.setRssi(rssi);
                    beacon.setBluetoothAddress(bluetoothDevice.getAddress());
                    beacon.setBluetoothName(bluetoothDevice.getName());
                    beacons.add(beacon);
                    devices.add(bluetoothDevice);
                }
            } else if (devices.contains(bluetoothDevice)) {
                // 已经有则替换 强度值
                int index = devices.indexOf(bluetoothDevice);
                IBeaconbean ibeacon = beacons.get(index);
                ibeacon.setRssi(rssi);

            }
            // Runs for every advertisement, even ones that changed nothing.
            if (null != deviceAdapter) {
                deviceAdapter.notifyDataSetChanged();
            }



        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (scanHelper != null) {
            scanHelper.register();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The shake detector is released in onStop and registered again in onRestart.
        // Returning from the background therefore turns shake-to-open back on.
        if (scanHelper != null) {
            scanHelper.unregister();
        }
    }

    @Override
    public void onShake() {
        if (bluetoothAdapter != null) {
            if(!bluetoothAdapter.isEnabled()) {
                bluetoothAdapter.enable();//打开蓝牙
            }
            // Debounce: with lastScanTime at 5000 ms, a shake at 7000 ms is ignored (2000 is not
            // above 3000), while one at 8001 ms starts a scan.
            if (System.currentTimeMillis() - lastScanTime > 3000) {
                lastScanTime = System.currentTimeMillis();
                // Both lists are cleared together so their indices stay aligned and only beacons
                // heard in this new scan are considered.
                beacons.clear();
                devices.clear();
                startScan();
                // The scan runs for 1500 ms. Then the list is sorted by DortadorBluetoothUtils and
                // the first beacon is used to open the door.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stopScan();
                        DortadorBluetoothUtils.iBeaconbeansSort(beacons);
                        // If no beacon was heard within the 1500 ms, nothing is opened and no
                        // message is shown.
                        if (beacons.size() > 0) {
                            IBeaconbean beacon = beacons.get(0);
                            Log.i("------", " ---- 开锁设备  ----  "+beacon.getDevice().getName());
                            try {
                                if (DortadorBluetoothUtils.bluetoothOpenDoor(bluetoothAdapter, DortadorBluetoothActivity.this, beacon
                                        , DortadorBluetoothActivity.this.userName, DortadorBluetoothActivity.this.accessKey)) {

                                    ToolsUtil.toast(DortadorBluetoothActivity.this.getApplicationContext(), "已发送开锁指令");
                                } else {
                                    ToolsUtil.toast(DortadorBluetoothActivity.this.getApplicationContext(), "没有权限开锁");
                                }
                            } catch (DortadorException e) {
                                ToolsUtil.toast(DortadorBluetoothActivity.this.getApplicationContext(), e.getMessage());
                            }
                            deviceAdapter.notifyDataSetChanged();
                        }
                    }
                }, 1500);
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (scanHelper != null) {
            scanHelper.unregister();
        }
        // Stops the manager's service when the screen is destroyed.
        DortadorBluetoothManager.getIntance(this).stopBluetoothService();
        // While the activity is finishing this does nothing, because refreshScanLabel skips
        // updates in that state.
        refreshScanLabel();
    }

    /** 开始扫描蓝牙设备 */
    private void startScan() {
        // The same scanCallback instance goes to both start and stop, so the manager can find the
        // scan it needs to stop.
        DortadorBluetoothManager.getIntance(this).startScanLeDevice(scanCallback);
        // 设置搜索中的view
        refreshScanLabel();
    }

    /** 停止扫描蓝牙设备 */
    private void stopScan() {
        DortadorBluetoothManager.getIntance(this).stopScanLeDevice(scanCallback);
        refreshScanLabel();
    }

    private void refreshScanLabel() {
        if (!this.isFinishing()) {
            // The label follows the manager's searching flag rather than a local flag, so it stays
            // correct even if scanning changed elsewhere.
            if (DortadorBluetoothManager.getIntance(this).isSearchingBluetooth()) {
                if (topRightText != null) {
                    topRightText.setText("停止搜索");
                }
            } else {
                if (topRightText != null) {
                    topRightText.setText("开始搜索");
                }
            }
        }
    }
}
