/*
 * Parses BLE advertisement records, checks and ranks scanned devices, and opens a door over BLE in
 * two forms: a blocking form that throws DortadorException, and an observer form that reports each
 * result code through a DortadorBluetoothObservable. Both forms validate the adapter, device, user
 * and key. They then apply the same RSSI threshold, an optional stored validity window and one
 * static throttle. Next they build the outgoing message with StringUtil.getSendMsg and pass it to
 * the BluetoothLeService held by DortadorServiceConnection. When that connect call succeeds and
 * the network is up, the open is also reported over HTTP.
 */
package com.dortador.sdk.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;

import com.dortador.sdk.db.DatabaseHelper;
import com.dortador.sdk.utils.HttpUtils;
import com.dortador.sdk.utils.SharedPreferencesUtil;
import com.dortador.sdk.utils.ToolsUtil;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.linphone.mediastream.Log;
import org.linphone.tools.StringUtil;

/**
 * 赛亿蓝牙工具类
 **/
public class DortadorBluetoothUtils {

    /**
     * Time in ms of the last accepted open attempt, shared by the blocking and observer forms; its
     * start value of 0 lets the first call through.
     */
    private static long gesturestime = 0;
    static final String STRCODE = "31323334-3536-3738-3930-02010511079e";

    /**
     * Walks the record as a chain of AD structures (length byte, type byte, then length minus one
     * data bytes) read little-endian, and fills a new ParsedBluetoothData with flags, service
     * UUIDs, local name and manufacturer ID; it never returns null. Example: bytes 02 01 06 03 03
     * F0 FF give flags 0x06, then the UUID 0000fff0-0000-1000-8000-00805f9b34fb.
     */
    public static ParsedBluetoothData parseData(byte[] eddystoneData) {
        ParsedBluetoothData deviceData = new ParsedBluetoothData();
        ByteBuffer buf = ByteBuffer.wrap(eddystoneData).order(ByteOrder.LITTLE_ENDIAN);
        // Fewer than three bytes cannot hold a length, a type and any data, so the loop stops
        // there.
        while (buf.remaining() > 2) {
            int length = buf.get() & 0xff;
            // A zero length ends parsing, which also stops it at zero padding after the last
            // structure.
            if (length == 0x00) {
                break;
            }
            byte type = (byte) (buf.get() & 0xff);
            // From here length counts only the data bytes after the type; a structure claiming
            // more bytes than remain is treated as cut off, and parsing ends instead of reading
            // past the buffer.
            length -= 1;
            if (length > buf.remaining()) {
                break;
            }
            // Type values follow the Bluetooth assigned numbers for advertising data; a type not
            // listed here reads nothing, and the skip at the end passes over its whole data.
            switch (type) {
                case 0x01:
                    // Flags are one byte; an empty flags structure reads nothing and leaves flags
                    // unchanged.
                    if (length >= 1) {
                        deviceData.flags = (byte) (buf.get() & 0xff);
                        length -= 1;
                    }
                    break;
                case 0x02:
                case 0x03:
                case 0x14:
                    // 16-bit UUIDs are placed into the Bluetooth base UUID; %x on a Short prints
                    // it unsigned, so 0xFFF0, read as -16, still formats as 0000fff0.
                    while (length >= 2) {
                        deviceData.uuids.add(UUID.fromString(String.format(
                                "%08x-0000-1000-8000-00805f9b34fb", buf.getShort())));
                        length -= 2;
                    }
                    break;
                case 0x04:
                case 0x05:
                    // 32-bit UUIDs use the same base UUID with the whole int as its first field.
                    while (length >= 4) {
                        deviceData.uuids.add(UUID.fromString(String.format(
                                "%08x-0000-1000-8000-00805f9b34fb", buf.getInt())));
                        length -= 4;
                    }
                    break;
                case 0x06:
                case 0x07:
                case 0x15:
                    // 128-bit UUIDs are sent least significant half first, so the first
                    // little-endian long is the low half and the second the high half.
                    while (length >= 16) {
                        long lsb = ((long) buf.getLong() & 0xFFFFFFFFFFFFFFFFL);
                        long msb = ((long) buf.getLong() & 0xFFFFFFFFFFFFFFFFL);
                        deviceData.uuids.add(new UUID(msb, lsb));
                        length -= 16;
                    }
                    break;
                case 0x08:
                case 0x09:
                    // The name takes the whole data length and is decoded with the platform
                    // default charset; trim drops spaces and NULs at both ends, and length is
                    // zeroed so nothing more is skipped.
                    byte sb[] = new byte[length];
                    buf.get(sb, 0, length);
                    deviceData.localName = new String(sb).trim();
                    length = 0;
                    break;
                // Only the 2-byte company ID is kept from manufacturer data; the rest of its
                // payload is skipped below.
                case (byte) 0xFF:
                    if (length >= 2) {
                        deviceData.manufacturer = buf.getShort();
                        length -= 2;
                    }
                    break;
            }
            // Skips whatever part of the structure the case above did not read, so the next read
            // lands on the next length byte.
            if (length > 0) {
                ((Buffer) buf).position(buf.position() + length);
            }

        }
        return deviceData;
    }

    /**
     * Sorts the list in place by RSSI, strongest first, so index 0 is the beacon with the best
     * signal; a null list is left as it is. Example: -80, -50, -65 becomes -50, -65, -80.
     */
    public static void iBeaconbeansSort(List<IBeaconbean> beacons) {
        if (beacons != null) {
            Collections.sort(beacons, new Comparator<IBeaconbean>() {
                @Override
                public int compare(IBeaconbean o1, IBeaconbean o2) {
                    return o1.getRssi() < o2.getRssi() ? 1 : (o1.getRssi() == o2
                            .getRssi() ? 0 : -1);
                }
            });
        }
    }

    /**
     * 根据蓝牙名称和Uuid判定是否是指定的赛亿蓝牙
     *
     * @param scanRecord
     * @return
     */
    public static boolean isDortadorBluetooth(BluetoothDevice device, byte[] scanRecord) {
        // Returns true only for a device with a non-empty name whose advertisement's first UUID
        // matches an accepted pair of name prefix and UUID; any later UUIDs in the record are
        // ignored.
        boolean isDortadorBluetooth = false;
        if (null != device) {
            String socolletBluetoothName = device.getName();
            ParsedBluetoothData deviceData = parseData(scanRecord);
            if (deviceData != null && deviceData.uuids != null && deviceData.uuids.size() > 0 && deviceData.uuids.get(0) != null) {
                String uuid = deviceData.uuids.get(0).toString();
                // A device without a name never matches, whatever its UUID.
                if (!TextUtils.isEmpty(socolletBluetoothName)) {
                    // UUID.toString gives lowercase hex, hence the case-insensitive compare. A
                    // name starting with SY_ also starts with SY, so it passes with either of the
                    // first two UUIDs as well as with the 128-bit one.
                    if ((socolletBluetoothName.startsWith("SY") && ("0000FFF0-0000-1000-8000-00805F9B34FB".equalsIgnoreCase(uuid) || "00005359-0000-1000-8000-00805F9B34FB".equalsIgnoreCase(uuid)))
                            || (socolletBluetoothName.startsWith("SY_") && "C7AD5359-67CB-41ca-8564-18A41668B9EF".equalsIgnoreCase(uuid))) {

                        isDortadorBluetooth = true;
                    }
                }
            }
        }
        return isDortadorBluetooth;
    }

    /**
     * Observer form that uses the stored domain and token values and the current time, with the
     * validity check on. 88 lies outside -100..-60, so the default threshold of -88 applies. The
     * stored values fill the community and room positions and domainSn is null, so any domainSn
     * sent later is looked up by device name.
     */
    public static void bluetoothOpenDoor2(BluetoothAdapter mBluetoothAdapter, ContextWrapper context,
                                          IBeaconbean ibeaconBean, String userName, String encodeKey, DortadorBluetoothObserver observer) {
        String domainSn = null;
        String token = null;
        if (context != null) {
            domainSn = SharedPreferencesUtil.getTwoUrl(context);
            token = SharedPreferencesUtil.getToken(context);
        }
        bluetoothOpenDoor2(mBluetoothAdapter, context, domainSn, token, null, ibeaconBean, userName, encodeKey, System.currentTimeMillis(), true, 88, observer);
    }

    /**
     * 带RSSi阈值的安全蓝牙开门 （异步方式）
     *
     * @param mBluetoothAdapter
     * @param context
     * @param ibeaconBean
     * @param encodeKey
     * @param bleRssiThreshold  人工设置bleRssi阈值(-60至-100 以外部分的值是系统默认)
     * @param observer
     */
    public static void bluetoothOpenDoor2(BluetoothAdapter mBluetoothAdapter, ContextWrapper context,
                                          IBeaconbean ibeaconBean, String userName, String encodeKey, int bleRssiThreshold, DortadorBluetoothObserver observer) {
        // Same as the overload above but with the caller's threshold; a value outside -100..-60,
        // such as -50, falls back to -88.
        String domainSn = null;
        String token = null;
        if (context != null) {
            domainSn = SharedPreferencesUtil.getTwoUrl(context);
            token = SharedPreferencesUtil.getToken(context);
        }
        bluetoothOpenDoor2(mBluetoothAdapter, context, domainSn, token, null, ibeaconBean, userName, encodeKey,
                System.currentTimeMillis(), true, bleRssiThreshold, observer);
    }

    /**
     * 不限制设置开始时间和有效期 安全蓝牙开门 （同步方式）
     *
     * @param mBluetoothAdapter
     * @param context
     * @param ibeaconBean
     * @param encodeKey
     * @return true 表示蓝牙开门成功
     * @throws DortadorException
     */
    public static boolean bluetoothOpenDoorNoLimit(BluetoothAdapter mBluetoothAdapter, ContextWrapper context,
                                                   String communityId, String roomId, String domainSn, IBeaconbean ibeaconBean, String userName,
                                                   String encodeKey, long openTimeLong, DortadorBluetoothObserver observer) throws DortadorException {
        // Blocking form that skips both the validity window and the database permission check
        // (bottomTime false), with -88 passed as the threshold.
        return bluetoothOpenDoor(mBluetoothAdapter, context, communityId, roomId, domainSn, ibeaconBean, userName, encodeKey, openTimeLong, false, -88, observer);
    }

    /**
     * 安全蓝牙开门 （同步方式）
     *
     * @param mBluetoothAdapter
     * @param context
     * @param ibeaconBean
     * @param encodeKey
     * @return true 表示蓝牙开门成功
     * @throws DortadorException
     */
    public static boolean bluetoothOpenDoor(BluetoothAdapter mBluetoothAdapter, ContextWrapper context, IBeaconbean ibeaconBean,
                                            String userName, String encodeKey) throws DortadorException {
        // Blocking form with the stored domain and token values in the community and room
        // positions, the current time, the validity check on, a threshold of -88 and no observer.
        String domainSn = null;
        String token = null;
        if (context != null) {
            domainSn = SharedPreferencesUtil.getTwoUrl(context);
            token = SharedPreferencesUtil.getToken(context);
        }
        return bluetoothOpenDoor(mBluetoothAdapter, context, domainSn, token, null, ibeaconBean, userName, encodeKey, System
                .currentTimeMillis(), true, -88, null);
    }

    /**
     * 带sdk返回RSSI
     *
     * @param rssi :RSSI阈值，信号强度低于该值时不开门
     * @return
     * @throws DortadorException
     */
    public static boolean bluetoothOpenDoor(BluetoothAdapter mBluetoothAdapter, ContextWrapper context, IBeaconbean ibeaconBean,
                                            String userName, String encodeKey, int rssi) throws DortadorException {
        // Like the overload above but with the caller's threshold, which the main
        // bluetoothOpenDoor replaces with -88 when it lies outside -100..-60.
        String domainSn = null;
        String token = null;
        if (context != null) {
            domainSn = SharedPreferencesUtil.getTwoUrl(context);
            token = SharedPreferencesUtil.getToken(context);
        }
        return bluetoothOpenDoor(mBluetoothAdapter, context, domainSn, token, null, ibeaconBean, userName, encodeKey, System
                .currentTimeMillis(), true, rssi, null);
    }

    /**
     * 不限制设置开始时间和有效期 安全蓝牙开门 （同步方式）
     *
     * @param mBluetoothAdapter
     * @param context
     * @param ibeaconBean
     * @param encodeKey
     * @return true 表示蓝牙开门成功
     * @throws DortadorException
     */
    public static boolean bluetoothOpenDoorNoLimit(BluetoothAdapter mBluetoothAdapter, ContextWrapper context,
                                                   String communityId, String roomId, String domainSn, IBeaconbean ibeaconBean, String userName,
                                                   String encodeKey, long currentTimeMillis) throws DortadorException {
        // No-limit blocking form without an observer; 88 is outside the accepted range, so the
        // threshold in effect is -88.
        return bluetoothOpenDoor(mBluetoothAdapter, context, communityId, roomId, domainSn, ibeaconBean, userName, encodeKey, currentTimeMillis, false, 88, null);
    }

    /**
     * 蓝牙开门
     *
     * @param mBluetoothAdapter 蓝牙适配器
     * @param context
     * @param communityId       小区id
     * @param roomId            房间号
     * @param domainSn          分区号
     * @param ibeaconBean       蓝牙对象
     * @param userName          用户名
     * @param encodeKey         加密key
     * @param openTimeLong      开门时间
     * @param bottomTime        权限验证：true 是否需要进行底库设置时间内判断(startTime ~ startTime + (expireDay * 24 * 60 * 60 * 1000)) 判断
     * @return true 表示蓝牙开门成功
     * @throws DortadorException
     */
    public static boolean bluetoothOpenDoor(final BluetoothAdapter mBluetoothAdapter, final ContextWrapper context,
                                            final String communityId, final String roomId, final String
                                                    domainSn, final IBeaconbean ibeaconBean, final String userName,
                                            String encodeKey, final long openTimeLong, final boolean bottomTime, final int rssi,
                                            final DortadorBluetoothObserver observer) throws DortadorException {
        // Checks run in a fixed order and the first failure throws its code: 1008 adapter, 1009
        // disabled, 1000 bean, 1002 user, 1003 key, 1004 address, 1005 name, 1001 context, 1010
        // weak signal, 1006 expired, 1007 too fast, then 1011 from openDoor. A false return
        // without an exception happens only when the bean is not canOpen and verifySip rejects it.
        if (mBluetoothAdapter == null) {
            throw new DortadorException(1008, "\u84dd\u7259bluetoothAdapter\u4e3a\u7a7a");
        }
        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
            throw new DortadorException(1009, "\u60a8\u7684\u84dd\u7259\u8fd8\u6ca1\u6253\u5f00...");
        }
        if (ibeaconBean == null) {
            throw new DortadorException(1000, "IBeaconbean \u5bf9\u8c61\u4e3a\u7a7a");
        }
        if (TextUtils.isEmpty(userName)) {
            throw new DortadorException(1002, "userName\u4e3a\u7a7a");
        }
        // An empty key falls back to the one stored under dortador_belutooth_encode_key; the
        // string concatenation turns the stored value into a String.
        if (TextUtils.isEmpty(encodeKey) && context != null) {
            encodeKey = SharedPreferencesUtil.getData(context.getApplicationContext(), "dortador_belutooth_encode_key", "") + "";
        }
        if (TextUtils.isEmpty(encodeKey)) {
            throw new DortadorException(1003, "\u84dd\u7259\u5bc6\u94a5\u4e3a\u7a7a");
        }
        final String blueAddress = ibeaconBean.getBluetoothAddress();
        String blueName = ibeaconBean.getBluetoothName();
        if (TextUtils.isEmpty(blueAddress)) {
            throw new DortadorException(1004, "\u84dd\u7259\u5730\u5740\u4e3a\u7a7a");
        }
        if (TextUtils.isEmpty(blueName)) {
            throw new DortadorException(1005, "\u84dd\u7259\u540d\u4e3a\u7a7a");
        }
        // This shortened name, not the full one, goes into the message, the permission lookup and
        // the HTTP report.
        final String tempBlueName = StringUtil.splitBluetoothName(blueName);
        if (context == null) {
            throw new DortadorException(1001, "context\u4e3a\u7a7a");
        }

        //自动判断 蓝牙信号强度 -60至-100 系统设置为-88
        int bleRssi = ibeaconBean.getRssi();
        // The threshold applies only to readings strictly between -100 and -60; readings of -60 or
        // stronger, or -100 or weaker, skip the check. Example with the default -88: -90 is
        // rejected with 1010, -75 passes, and -100 passes unchecked.
        if (bleRssi > -100 && bleRssi < -60) {
            int bleInputRssi = (rssi > -60 || rssi < -100) ? -88 : rssi;
            if (bleRssi < bleInputRssi) {
                throw new DortadorException(1010, "\u5f53\u524d\u84dd\u7259\u4fe1\u53f7\u6709\u70b9\u5f31\uff0c\u8bf7\u8d70\u8fd1\u95e8\u53e3\u673a\u518d\u8bd5\uff01");
            }
        }


        if (bottomTime) {
            // 获取系统存储的蓝牙有限期 并判断是否过期
            long startTime = (long) SharedPreferencesUtil.getData(context.getApplicationContext(), "dortador_belutooth_effective_start_time_key", 1L);
            int expireDay = (int) SharedPreferencesUtil.getData(context.getApplicationContext(), "dortador_belutooth_expiration_time_key", 5);
            // Stored defaults are a start of 1 ms and 5 days, so until setBluetoothStartTime
            // stores a start this check raises 1006. The 24L makes the product long: 5 days is
            // 432,000,000 ms, while int arithmetic would overflow from 25 days up.
            if (System.currentTimeMillis() - startTime > expireDay * 24L * 60 * 60 * 1000) {
                throw new DortadorException(1006, "\u84dd\u7259\u5f00\u95e8\u5df2\u8fc7\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u8bbe\u7f6e\u5f00\u59cb\u65f6\u95f4");
            }
        }
        long currentTimeMillis = System.currentTimeMillis();
        long openTime = openTimeLong;
        // A non-positive open time is replaced with now, so callers may pass 0.
        if (openTime <= 0) {
            openTime = System.currentTimeMillis();
        }
        // Attempts within 1500 ms of the last accepted one throw 1007; the observer form uses 1200
        // ms on the same static timestamp, so a call in either form can block the other.
        if (currentTimeMillis - gesturestime > 1500) {
            // The timestamp is updated before connecting, so a failed attempt still starts the
            // wait.
            gesturestime = System.currentTimeMillis();
            String sendMsg = StringUtil.getSendMsg(openTime, tempBlueName, userName, encodeKey);
            boolean connectState = false;
            // With the check on, a bean not marked canOpen still opens if verifySip accepts its
            // short name for the site key stored under dortador_db_url_key; otherwise connectState
            // stays false.
            if (bottomTime) {
                //默认为true，底库判断
                if (!ibeaconBean.isCanOpen()) {
                    DatabaseHelper db = DatabaseHelper.getInstance(context);
                    String siteDbUrlKey = (String) SharedPreferencesUtil.getDataString(context, "dortador_db_url_key");
                    boolean verifySip = db.verifySip(siteDbUrlKey, tempBlueName);
                    if (verifySip) {
                        connectState = openDoor(context, communityId, roomId, domainSn, userName, blueAddress, tempBlueName, sendMsg, openTime, observer);
                    }

                } else {
                    connectState = openDoor(context, communityId, roomId, domainSn, userName, blueAddress, tempBlueName, sendMsg, openTime, observer);
                }
            } else {
                //跳过底库判断
                connectState = openDoor(context, communityId, roomId, domainSn, userName, blueAddress, tempBlueName, sendMsg, openTime, observer);
            }
            // True after a successful openDoor, false only after a permission rejection.
            return connectState;
        } else {
            throw new DortadorException(1007, "\u84dd\u7259\u5f00\u95e8\u8fc7\u5feb\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\uff01");
        }
    }


    /**
     * 蓝牙开门
     *
     * @param context
     * @param communityId    小区id
     * @param roomId         房间号
     * @param domainSn       分区号
     * @param userName       用户名
     * @param address        蓝牙地址
     * @param tempBlueName   简短蓝牙名称
     * @param sendMsg        发送签名内容
     * @param openTime       开门时间
     * @param observer       通知
     * @return true 表示蓝牙开门成功
     * @throws DortadorException
     */
    private static boolean openDoor(ContextWrapper context, String communityId, String roomId, String domainSn, String
            userName, String address, String tempBlueName, String sendMsg, long openTime, DortadorBluetoothObserver observer) throws
            DortadorException {
        // Network state is read once and used twice: it is passed into the service connect call
        // and it decides whether to report over HTTP.
        boolean isNetworkConnected = ToolsUtil.isNetworkConnected(context);
        boolean isConnectBle = connectBluetoothAddSendMsg(context, address, sendMsg, observer, isNetworkConnected);

        // A failed connect, including the case with no bound service, becomes exception 1011, so a
        // normal return from this method is always true.
        if (!isConnectBle) {
            throw new DortadorException(1011, "\u84dd\u7259\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\uff01");
        } else {
            if (isNetworkConnected) {
                //如果开门时输入了domianSn就用输入的，不然就自己取
                String inputDomainSn;
                // An explicit domainSn wins; otherwise it is looked up by short name, and a lookup
                // that throws falls back to the domainSn argument as given.
                try {
                    if (TextUtils.isEmpty(domainSn)) {
                        DatabaseHelper db = DatabaseHelper.getInstance(context);
                        inputDomainSn = db.getDomainSn(tempBlueName);
                    } else {
                        inputDomainSn = domainSn;
                    }
                } catch (Exception e) {
                    inputDomainSn = domainSn;
                }
                //蓝牙开门成功后、记录请求
                HttpUtils.httpBuleOpenDoor(context, communityId, roomId, userName, inputDomainSn, tempBlueName, openTime);
            }
        }
        return isConnectBle;
    }


    /**
     * 根据sendMsg参数连接蓝牙发送
     *
     * @param context
     * @param blueAddress 蓝牙address
     * @param sendMsg     发送数据签名
     *                    true 表示蓝牙发送成功
     */
    public static boolean connectBluetoothAddSendMsg(ContextWrapper context, String blueAddress, String sendMsg, DortadorBluetoothObserver observer, boolean isNetworkConnected) {
        boolean isOk = false;
        // The service comes from the static field in DortadorServiceConnection and is null until
        // it binds or after it disconnects.
        BluetoothLeService mBluetoothLeService = DortadorServiceConnection.getBluetoothLeService();
        if (!TextUtils.isEmpty(blueAddress)) {
            if (mBluetoothLeService != null) {
                // The message is set on the service instance before connect is called on it; the
                // return value is the result of that connect call.
                mBluetoothLeService.setSendMsg(sendMsg);
                isOk = mBluetoothLeService.connect(blueAddress, observer, isNetworkConnected);
                Log.i("------connectBluetoothAddSendMsg------" + isOk);
            } else {
                // With no bound service no connect is tried: Bluetooth setup is restarted through
                // the manager and false is returned, which the callers turn into error 1011.
                Log.i(" ---mBluetoothLeService - 重启 -----");
                DortadorBluetoothManager.getIntance(context).initBuletooth();
            }
        } else {
            Log.i(" ---blueAddress - null -----");
        }
        return isOk;
    }

    /**
     * 根据sendMsg参数连接蓝牙发送
     *
     * @param context
     * @param blueAddress 蓝牙address
     * @param sendMsg     发送数据签名
     *                    true 表示蓝牙发送成功
     */
    public static boolean connectBluetoothAddSendMsg2(ContextWrapper context, String blueAddress, String sendMsg,
                                                      DortadorBluetoothObserver observer, boolean isNetworkConnected, DortadorBluetoothObservable observable) {
        // Observer counterpart of the method above; it differs only in calling connect2 and
        // passing the observable along.
        boolean isOk = false;
        BluetoothLeService mBluetoothLeService = DortadorServiceConnection.getBluetoothLeService();
        if (!TextUtils.isEmpty(blueAddress)) {
            if (mBluetoothLeService != null) {
                mBluetoothLeService.setSendMsg(sendMsg);
                isOk = mBluetoothLeService.connect2(blueAddress, observer, isNetworkConnected, observable);
                Log.i("------connectBluetoothAddSendMsg------" + isOk);
            } else {
                Log.i(" ---mBluetoothLeService - 重启 -----");
                DortadorBluetoothManager.getIntance(context).initBuletooth();
            }
        } else {
            Log.i(" ---blueAddress - null -----");
        }
        return isOk;
    }

    /**
     * 设置开门有效期时间起始点
     *
     * @param context
     * @param startLongValue
     */
    public static void setBluetoothStartTime(Context context, long startLongValue) {
        // Stores the start of the validity window in ms, read back by both open forms when
        // bottomTime is true.
        SharedPreferencesUtil.saveData(context.getApplicationContext(), "dortador_belutooth_effective_start_time_key", startLongValue);
    }

    /**
     * 设置蓝牙开门有效期 ，单位：天
     *
     * @param context
     * @param expireDay
     */
    public static void setBluetoothExpirationTime(Context context, int expireDay) {
        // Stores the window length in days; the open forms multiply it by 86,400,000 ms.
        SharedPreferencesUtil.saveData(context.getApplicationContext(), "dortador_belutooth_expiration_time_key", expireDay);
    }

    /**
     * 异步安全蓝牙开门
     *
     * @param mBluetoothAdapter
     * @param context
     * @param ibeaconBean
     * @param userName
     * @param encodeKey
     * @param currentTimeMillis
     * @param bottomTime        true 显示底库控制 ， false不显示底库 ， 默认不限制开始时间和有效期
     * @param rssi              RSSI阈值(-60至-100 以外部分的值是系统默认)
     * @param observer
     */
    public static void bluetoothOpenDoor2(final BluetoothAdapter mBluetoothAdapter, final ContextWrapper context,
                                          final String communityId, final String roomId, final String domainSn, final IBeaconbean ibeaconBean, final String
                                                  userName,
                                          String encodeKey, final long currentTimeMillis, final boolean bottomTime, final int rssi, final DortadorBluetoothObserver observer) {
        // Observer form of bluetoothOpenDoor: each failure branch calls observable.changeData once
        // with the same code instead of throwing, then the method returns. It also treats
        // DortadorBluetoothManager.isBleClose as Bluetooth being off (1009) and reports 1012 when
        // the permission check fails.
        final DortadorBluetoothObservable observable = new DortadorBluetoothObservable();
        observable.addObserver(observer);
        if (mBluetoothAdapter == null) {
            observable.changeData(1008, "\u84dd\u7259bluetoothAdapter\u4e3a\u7a7a");
        } else if ((mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) || DortadorBluetoothManager.isBleClose) {
            observable.changeData(1009, "\u60a8\u7684\u84dd\u7259\u8fd8\u6ca1\u6253\u5f00...");
        } else if (ibeaconBean == null) {
            observable.changeData(1000, "IBeaconbean \u5bf9\u8c61\u4e3a\u7a7a");
        } else if (TextUtils.isEmpty(userName)) {
            observable.changeData(1002, "userName\u4e3a\u7a7a");
        } else {
            // Same key fallback as the blocking form, reported as 1003 when it is still empty.
            if (TextUtils.isEmpty(encodeKey) && context != null) {
                encodeKey = SharedPreferencesUtil.getData(context.getApplicationContext(), "dortador_belutooth_encode_key", "") + "";
            }
            if (TextUtils.isEmpty(encodeKey)) {
                observable.changeData(1003, "\u84dd\u7259\u5bc6\u94a5\u4e3a\u7a7a");
            } else {
                final String blueAddress = ibeaconBean.getBluetoothAddress();
                String blueName = ibeaconBean.getBluetoothName();
                if (TextUtils.isEmpty(blueAddress)) {
                    observable.changeData(1004, "\u84dd\u7259\u5730\u5740\u4e3a\u7a7a");
                } else if (TextUtils.isEmpty(blueName)) {
                    observable.changeData(1005, "\u84dd\u7259\u540d\u4e3a\u7a7a");
                } else {
                    final String tempBlueName = StringUtil.splitBluetoothName(blueName);
                    if (context == null) {
                        observable.changeData(1001, "context\u4e3a\u7a7a");
                    } else {
                        //自动判断 蓝牙信号强度 -60至-100 系统设置为-88
                        int bleRssi = ibeaconBean.getRssi();
                        // Same threshold rule as the blocking form; a weak signal reports 1010 and
                        // returns before the validity and throttle checks.
                        if (bleRssi > -100 && bleRssi < -60) {
                            int bleInputRssi = (rssi > -60 || rssi < -100) ? -88 : rssi;
                            if (bleRssi < bleInputRssi) {
                                observable.changeData(1010, "\u5f53\u524d\u84dd\u7259\u4fe1\u53f7\u6709\u70b9\u5f31\uff0c\u8bf7\u8d70\u8fd1\u95e8\u53e3\u673a\u518d\u8bd5\uff01");
                                return;
                            }
                        }

                        // Same validity window as the blocking form, reported as 1006.
                        if (bottomTime) {
                            // 获取系统存储的蓝牙有限期 并判断是否过期
                            long startTime = (long) SharedPreferencesUtil.getData(context.getApplicationContext(),
                                    "dortador_belutooth_effective_start_time_key", 1L);
                            int expireDay = (int) SharedPreferencesUtil.getData(context.getApplicationContext(),
                                    "dortador_belutooth_expiration_time_key", 5);
                            if (System.currentTimeMillis() - startTime > expireDay * 24L * 60 * 60 * 1000) {
                                observable.changeData(1006, "\u84dd\u7259\u5f00\u95e8\u5df2\u8fc7\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u8bbe\u7f6e\u5f00\u59cb\u65f6\u95f4");
                                return;
                            }
                        }
                        long nowMillis = System.currentTimeMillis();
                        long openTimeLong = currentTimeMillis;
                        if (openTimeLong <= 0) {
                            openTimeLong = System.currentTimeMillis();
                        }
                        // 1200 ms here against 1500 ms in the blocking form; the shared timestamp
                        // is updated before connecting.
                        if (nowMillis - gesturestime > 1200L) {
                            gesturestime = System.currentTimeMillis();
                            final String sendMsg = StringUtil.getSendMsg(openTimeLong, tempBlueName, userName, encodeKey);
                            if (bottomTime) {
                                //默认为true，底库判断
                                final long finalOpenTimeLong = openTimeLong;
                                // Unlike the blocking form, a database rejection here is reported
                                // as 1012 instead of ending with no result.
                                if (!ibeaconBean.isCanOpen()) {
                                    DatabaseHelper db = DatabaseHelper.getInstance(context);
                                    String siteDbUrlKey = (String) SharedPreferencesUtil.getDataString(context, "dortador_db_url_key");
                                    boolean verifySip = db.verifySip(siteDbUrlKey, tempBlueName);
                                    if (verifySip) {
                                        openDoor2(context, communityId, roomId, domainSn, userName, blueAddress, tempBlueName, sendMsg, finalOpenTimeLong, observer, observable);
                                    } else {
                                        observable.changeData(1012, "\u84dd\u7259\u5f00\u95e8\u5931\u8d25\uff0c\u6ca1\u6709\u6743\u9650\u5f00\u95e8");
                                    }
                                } else {
                                    openDoor2(context, communityId, roomId, domainSn, userName, blueAddress, tempBlueName, sendMsg, finalOpenTimeLong, observer, observable);
                                }
                            } else {
                                //跳过底库判断
                                final long finalOpenTimeLong1 = openTimeLong;
                                openDoor2(context, communityId, roomId, domainSn, userName, blueAddress, tempBlueName, sendMsg, finalOpenTimeLong1, observer, observable);
                            }
                        } else {
                            observable.changeData(1007, "\u84dd\u7259\u5f00\u95e8\u8fc7\u5feb\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\uff01");
                        }

                    }
                }
            }
        }
    }

    /**
     * 异步  开门
     *
     * @param context
     * @param communityId
     * @param roomId
     * @param domainSn
     * @param userName
     * @param blueAddress
     * @param tempBlueName
     * @param sendMsg
     * @param currentTimeMillis
     * @param observer
     * @param observable
     */
    private static void openDoor2(final ContextWrapper context, String communityId, String roomId, String domainSn, final String
            userName, final String blueAddress, final String tempBlueName, final String sendMsg, final long currentTimeMillis, final
                                  DortadorBluetoothObserver observer, final DortadorBluetoothObservable observable) {
        // Same steps as openDoor, but a connect failure is reported as 1011 through the observable
        // and nothing is returned.
        boolean isNetworkConnected = ToolsUtil.isNetworkConnected(context);

        boolean isConnectBle = connectBluetoothAddSendMsg2(context, blueAddress, sendMsg, observer, isNetworkConnected, observable);
        if (!isConnectBle) {
            if (observable != null) {
                observable.changeData(1011, "\u84dd\u7259\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u84dd\u7259\u662f\u5426\u6253\u5f00\uff01");
            }
        } else {
            // The HTTP report is sent only after a successful connect with the network up, using
            // the same domainSn fallback as openDoor.
            if (isNetworkConnected) {
                //如果开门时输入了domianSn就用输入的，不然就自己取
                String inputDomainSn;
                try {
                    if (TextUtils.isEmpty(domainSn)) {
                        DatabaseHelper db = DatabaseHelper.getInstance(context);
                        inputDomainSn = db.getDomainSn(tempBlueName);
                    } else {
                        inputDomainSn = domainSn;
                    }
                } catch (Exception e) {
                    inputDomainSn = domainSn;
                }
                //蓝牙开门成功后、记录请求
                HttpUtils.httpBuleOpenDoor(context, communityId, roomId, userName, inputDomainSn, tempBlueName, currentTimeMillis);
            }
        }
    }

}
