// Stand-in for the camera's Bluetooth LE side (and its Wi-Fi access point as the phone's radio sees it), not part of the app.
package com.syvolin.standin.camera;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothManager;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.CRC32;

import static org.robolectric.Shadows.shadowOf;

/**
 * The camera as a Bluetooth LE peripheral, played through Robolectric's Bluetooth shadows: it
 * advertises under its name (YI_M1_xxxx) to every running LE scan, accepts GATT connections to its
 * address, serves the camera service and answers reads, writes and notification subscriptions from
 * its own state and the CameraDevice's (firmware, lens). GATT callbacks reach the app one by one on
 * the main looper, as a real stack delivers them after the call returns; none arrive once the app
 * closed its client. The camera's access point: once turned on over BLE, the phone's Wi-Fi joins it
 * when the app enables a saved network with the camera's SSID and password (and leaves it when the
 * app disables that network or the AP goes off), reported as the system does: connection info,
 * network callbacks and the connectivity broadcast.
 */
public class CameraBlePeripheral {
    public static final UUID SERVICE = uuid("d9");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final UUID PAIR = uuid("a0"), TOKEN = uuid("a1"), VERSION = uuid("a2"), SESSION = uuid("a4"),
            AP_SWITCH = uuid("a5"), AP_INFO = uuid("a6"), TOKEN_NOTIFY = uuid("a7"), UNPAIR = uuid("a9"),
            TIME = uuid("ac"), LENS_REQUEST = uuid("ad"), LENS_NOTIFY = uuid("ae"), EVENT = uuid("af");
    /** Protocol version the camera speaks (the "hw" field of the version read). */
    public static final int PROTOCOL = 1;
    /** Time the user takes to confirm the pairing request on the camera. */
    static final long CONFIRM_MILLIS = 300;
    static final int NET_ID_OFFSET = 100;

    private final CameraDevice camera;
    private final Context context;
    private final Handler air = new Handler(Looper.getMainLooper());
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final String name, ssid, password;
    private boolean international;
    private boolean pairingAccepted = true;

    /** Pairings the camera keeps: refId → token. */
    private final Map<String, String> pairings = new HashMap<>();
    private final Set<UUID> subscribed = new HashSet<>();
    private BluetoothGatt client;
    private BluetoothGattCallback app;
    private boolean connected, session, apOn;
    private Long clockSeconds;

    private Pair<Integer, Boolean> joinRequest;
    private int joinedNetId = -1;
    private boolean installed;

    /**
     * A camera with the given BLE address and 4-character name suffix, made for one region
     * (international: serial "M1INT", else "M1CN"); its AP is "YI_M1_<suffix>" with the password.
     */
    public CameraBlePeripheral(CameraDevice camera, Context context, String address, String suffix, boolean international,
                               String password) {
        this.camera = camera;
        this.context = context;
        this.name = "YI_M1_" + suffix;
        this.ssid = name;
        this.password = password;
        this.international = international;
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        for (UUID u : new UUID[]{PAIR, SESSION, AP_SWITCH, UNPAIR, TIME, LENS_REQUEST}) add(u, BluetoothGattCharacteristic.PROPERTY_WRITE);
        for (UUID u : new UUID[]{TOKEN, VERSION, AP_INFO}) add(u, BluetoothGattCharacteristic.PROPERTY_READ);
        for (UUID u : new UUID[]{TOKEN_NOTIFY, LENS_NOTIFY, EVENT}) add(u, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    }

    private void add(UUID uuid, int property) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, property,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if (property == BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
            c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        c.setValue(new byte[0]);
        service.addCharacteristic(c);
    }

    /** Powers the camera on: it advertises, takes connections, and its AP can be joined. */
    public CameraBlePeripheral install() {
        shadowOf(adapter).setEnabled(true);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
        installed = true;
        air.post(advertise);
        air.post(radio);
        return this;
    }

    /** Powers the camera off. */
    public void uninstall() {
        installed = false;
        air.removeCallbacks(advertise);
        air.removeCallbacks(radio);
        shadowOf(device).setGattConnectionInterceptor(null);
    }

    // ---- state for tests

    public String getName() {
        return name;
    }

    public String getAddress() {
        return device.getAddress();
    }

    public String getSsid() {
        return ssid;
    }

    /** Whether the user confirms pairing requests on the camera (else it answers an empty token). */
    public void setPairingAccepted(boolean accepted) {
        pairingAccepted = accepted;
    }

    /** refIds of the phones the camera is paired with. */
    public synchronized Set<String> getPairedRefIds() {
        return new HashSet<>(pairings.keySet());
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    public synchronized boolean isApOn() {
        return apOn;
    }

    /** Epoch seconds (phone wall clock) the camera's clock was last set to over BLE, or null. */
    public synchronized Long getClockSeconds() {
        return clockSeconds;
    }

    /** The camera reports an event ("ac,<code>" on af), e.g. 7 = Wi-Fi dropped. */
    public void sendEvent(int code) {
        air.post(() -> notifyPhone(EVENT, "ac," + code));
    }

    // ---- advertising and connections

    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            if (!installed) return;
            if (!connected) {
                byte[] record = advertisement();
                for (BluetoothAdapter.LeScanCallback cb : shadowOf(adapter).getLeScanCallbacks()) {
                    if (cb != null) cb.onLeScan(device, -48, record);
                }
            }
            air.postDelayed(this, 100);
        }
    };

    /** Flags and the complete local name, as AD structures. */
    private byte[] advertisement() {
        byte[] n = name.getBytes(StandardCharsets.US_ASCII);
        byte[] r = new byte[3 + 2 + n.length];
        r[0] = 2;
        r[1] = 0x01;
        r[2] = 0x06;
        r[3] = (byte) (n.length + 1);
        r[4] = 0x09;
        System.arraycopy(n, 0, r, 5, n.length);
        return r;
    }

    private void onNewGattConnection(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        final BluetoothGattCallback appCallback = shadow.getGattCallback();
        shadow.setGattCallback(new Relay(gatt, appCallback));
        shadow.addDiscoverableService(service);
        air.postDelayed(() -> {
            if (!installed || shadow.isClosed()) return;
            synchronized (this) {
                client = gatt;
                app = appCallback;
                connected = true;
            }
            shadowOf((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE))
                    .addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
            shadow.notifyConnection(device.getAddress());
        }, 50);
    }

    /** The link is gone: the session ends with it. */
    private synchronized void linkLost(BluetoothGatt gatt) {
        if (gatt != client) return;
        connected = false;
        session = false;
        subscribed.clear();
        client = null;
        app = null;
        List<?> devices = ReflectionHelpers.getStaticField(ShadowBluetoothManager.class, "bleDevices");
        devices.removeIf(d -> device.equals(ReflectionHelpers.callInstanceMethod(d, "device")));
    }

    /**
     * Takes the callbacks the GATT shadow makes at once, lets the camera act on them, and hands them
     * to the app's callback later on the main looper, unless the client was closed by then.
     */
    private class Relay extends BluetoothGattCallback {
        private final BluetoothGatt gatt;
        private final BluetoothGattCallback appCallback;

        Relay(BluetoothGatt gatt, BluetoothGattCallback appCallback) {
            this.gatt = gatt;
            this.appCallback = appCallback;
        }

        private void deliver(Runnable r) {
            air.post(() -> {
                if (!shadowOf(gatt).isClosed()) r.run();
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) linkLost(gatt);
            deliver(() -> appCallback.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            deliver(() -> appCallback.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            String value = text(c.getValue());
            deliver(() -> appCallback.onCharacteristicWrite(g, c, written(c.getUuid(), value)));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            deliver(() -> {
                String answer = read(c.getUuid());
                c.setValue(answer == null ? new byte[0] : answer.getBytes(StandardCharsets.US_ASCII));
                appCallback.onCharacteristicRead(g, c, answer == null ? BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION
                        : BluetoothGatt.GATT_SUCCESS);
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            byte[] v = d.getValue();
            UUID ch = d.getCharacteristic().getUuid();
            synchronized (CameraBlePeripheral.this) {
                if (v != null && v.length > 0 && v[0] != 0) subscribed.add(ch);
                else subscribed.remove(ch);
            }
            deliver(() -> appCallback.onDescriptorWrite(g, d, status));
        }
    }

    // ---- the camera's GATT server

    /** A write from the phone: what the camera does with it, and the status it answers. */
    private synchronized int written(UUID uuid, String value) {
        String[] f = value.split(",");
        if (uuid.equals(PAIR)) {
            // "<protocol>,<refId>,android": the camera asks its user, then notifies a token (empty = refused).
            if (f.length < 3) return BluetoothGatt.GATT_FAILURE;
            final String refId = f[1];
            air.postDelayed(() -> {
                String token = "";
                synchronized (this) {
                    if (pairingAccepted) {
                        token = String.format(Locale.ROOT, "%08x", new SecureRandom().nextInt());
                        pairings.put(refId, token);
                    }
                }
                notifyPhone(TOKEN_NOTIFY, token);
            }, CONFIRM_MILLIS);
            return BluetoothGatt.GATT_SUCCESS;
        }
        if (uuid.equals(SESSION)) {
            // "<protocol>,<refId>,<CRC32("1"+refId+token)>": only a paired phone that knows its token.
            String token = f.length < 3 ? null : pairings.get(f[1]);
            if (token == null) return BluetoothGatt.GATT_FAILURE;
            CRC32 crc = new CRC32();
            crc.update(("1" + f[1] + token).getBytes(StandardCharsets.US_ASCII));
            session = String.valueOf(crc.getValue()).equals(f[2]);
            return session ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_FAILURE;
        }
        if (uuid.equals(LENS_REQUEST)) { // answered before a session too: the app asks while pairing
            if (!value.equals("3")) return BluetoothGatt.GATT_FAILURE;
            String type = camera.getLensType();
            String info = type == null ? "3,0" : "3,1," + camera.getLensVersion() + "," + type;
            air.post(() -> notifyPhone(LENS_NOTIFY, info));
            return BluetoothGatt.GATT_SUCCESS;
        }
        if (!session) return BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION;
        if (uuid.equals(AP_SWITCH)) {
            if (!value.equals("ON") && !value.equals("OFF")) return BluetoothGatt.GATT_FAILURE;
            apOn = value.equals("ON");
            return BluetoothGatt.GATT_SUCCESS;
        }
        if (uuid.equals(UNPAIR)) {
            if (pairings.remove(value) == null) return BluetoothGatt.GATT_FAILURE;
            session = false;
            return BluetoothGatt.GATT_SUCCESS;
        }
        if (uuid.equals(TIME)) {
            try {
                clockSeconds = Long.parseLong(value.trim());
            } catch (NumberFormatException e) {
                return BluetoothGatt.GATT_FAILURE;
            }
            return BluetoothGatt.GATT_SUCCESS;
        }
        return BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED;
    }

    /** A read from the phone: the answer, or null when the camera refuses it. */
    private synchronized String read(UUID uuid) {
        if (uuid.equals(VERSION)) {
            String lens = camera.getLensType() == null ? "" : camera.getLensVersion();
            return PROTOCOL + "," + camera.getFirmwareVersion() + "," + (international ? "M1INT" : "M1CN") + "," + lens;
        }
        if (!session) return null;
        if (uuid.equals(AP_INFO)) return ssid + "," + password;
        if (uuid.equals(TOKEN)) return pairings.isEmpty() ? "" : pairings.values().iterator().next();
        return null;
    }

    /** Sends a notification when the phone subscribed to it. */
    private void notifyPhone(UUID uuid, String value) {
        BluetoothGatt gatt;
        BluetoothGattCallback cb;
        synchronized (this) {
            if (!connected || !subscribed.contains(uuid)) return;
            gatt = client;
            cb = app;
        }
        BluetoothGattCharacteristic c = service.getCharacteristic(uuid);
        c.setValue(value.getBytes(StandardCharsets.US_ASCII));
        if (!shadowOf(gatt).isClosed()) cb.onCharacteristicChanged(gatt, c);
    }

    private static String text(byte[] value) {
        return value == null ? "" : new String(value, StandardCharsets.US_ASCII).replace("\0", "");
    }

    private static UUID uuid(String xx) {
        return UUID.fromString("41106d" + xx + "-25ad-477b-a884-5038b6de4649");
    }

    // ---- the camera's access point, as the phone's Wi-Fi sees it

    private final Runnable radio = new Runnable() {
        @Override
        public void run() {
            if (!installed) return;
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            ShadowWifiManager sw = shadowOf(wifi);
            Pair<Integer, Boolean> request = sw.getLastEnabledNetwork();
            boolean ap = isApOn();
            if (joinedNetId != -1 && (!ap || !sw.isNetworkEnabled(joinedNetId) || sw.getWifiConfiguration(joinedNetId) == null)) {
                leave(sw);
            }
            if (request != null && request != joinRequest) {
                joinRequest = request;
                WifiConfiguration config = sw.getWifiConfiguration(request.first);
                if (ap && wifi.isWifiEnabled() && config != null && ("\"" + ssid + "\"").equals(config.SSID)
                        && ("\"" + password + "\"").equals(config.preSharedKey) && joinedNetId != request.first) {
                    join(sw, request.first);
                }
            }
            air.postDelayed(this, 100);
        }
    };

    private void join(ShadowWifiManager sw, int netId) {
        joinedNetId = netId;
        WifiInfo info = ShadowWifiInfo.newInstance();
        ShadowWifiInfo si = shadowOf(info);
        si.setSSID(ssid);
        si.setNetworkId(netId);
        si.setBSSID(device.getAddress().toLowerCase(Locale.ROOT));
        si.setSupplicantState(SupplicantState.COMPLETED);
        sw.setConnectionInfo(info);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager scm = shadowOf(cm);
        Network network = ShadowNetwork.newInstance(NET_ID_OFFSET + netId);
        NetworkInfo ni = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, NetworkInfo.State.CONNECTED);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        scm.addNetwork(network, ni);
        scm.setNetworkCapabilities(network, caps);
        scm.setActiveNetworkInfo(ni);
        for (ConnectivityManager.NetworkCallback cb : scm.getNetworkCallbacks()) cb.onAvailable(network);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ni));
    }

    private void leave(ShadowWifiManager sw) {
        Network network = ShadowNetwork.newInstance(NET_ID_OFFSET + joinedNetId);
        joinedNetId = -1;
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setNetworkId(-1);
        shadowOf(info).setSupplicantState(SupplicantState.DISCONNECTED);
        sw.setConnectionInfo(info);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager scm = shadowOf(cm);
        scm.removeNetwork(network);
        NetworkInfo ni = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, NetworkInfo.State.DISCONNECTED);
        scm.setActiveNetworkInfo(null);
        for (ConnectivityManager.NetworkCallback cb : scm.getNetworkCallbacks()) cb.onLost(network);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ni));
    }

    /** Whether the phone's Wi-Fi is on this camera's access point. */
    public boolean isPhoneJoined() {
        return joinedNetId != -1;
    }
}
