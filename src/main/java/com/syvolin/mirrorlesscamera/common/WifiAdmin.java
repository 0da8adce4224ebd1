/*
 * Wraps the system WifiManager, fetched once from the application context, for switching Wi-Fi,
 * reading the current association and managing saved configurations. SSIDs are compared through
 * sameSsid, which accepts the quoted form Android stores or a bare name. createConfiguration only
 * builds a configuration; addNetwork registers, joins and saves it, and enableNetwork rejoins one
 * already saved. The camera-aware methods read the camera's SSID from the CameraManager singleton
 * on each call. Several public methods only forward to another.
 */
package com.syvolin.mirrorlesscamera.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.util.List;

/**
 * Thin wrapper over the system WifiManager used by CameraWifiManager and YiWifiManager to turn
 * Wi-Fi on and off and to find, add, enable and remove saved network configurations.
 */
public class WifiAdmin {

    /**
     * Security kind passed to createConfiguration; it decides which key management and key fields
     * are set.
     */
    public enum WifiCipherType {
        WIFICIPHER_NOPASS,
        WIFICIPHER_WEP,
        WIFICIPHER_WPA
    }

    private final Context context;
    private final WifiManager wifiManager;

    public WifiAdmin(Context context) {
        // Prefers the application context so the wrapper does not hold an activity, and falls back
        // to the given context when that is null.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
    }

    public WifiManager getWifiManager() {
        return wifiManager;
    }

    public boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }

    public void openWifi() {
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
    }

    public void closeWifi() {
        if (wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(false);
        }
    }

    public WifiInfo getConnectionInfo() {
        return wifiManager.getConnectionInfo();
    }

    public WifiInfo getWifiInfo() {
        return getConnectionInfo();
    }

    /**
     * SSID of the current connection as WifiInfo reports it (quoted), or null.
     */
    public String getSsid() {
        WifiInfo info = getConnectionInfo();
        return info == null ? null : info.getSSID();
    }

    public String getSSID() {
        return getSsid();
    }

    /**
     * True when no network is associated.
     */
    public boolean isDisconnected() {
        WifiInfo info = getConnectionInfo();
        return info == null || info.getNetworkId() == -1;
    }

    public boolean disconnectWifi() {
        return wifiManager.disconnect();
    }

    public boolean disconnect() {
        return disconnectWifi();
    }

    public boolean reconnect() {
        return wifiManager.reconnect();
    }

    public boolean startScan() {
        return wifiManager.startScan();
    }

    /**
     * Disables the network the phone is associated with now, so the system does not rejoin it.
     */
    public boolean disableNetwork() {
        WifiInfo info = getConnectionInfo();
        // With no associated network there is nothing to disable, so false is returned without
        // calling the system.
        if (info == null || info.getNetworkId() == -1) {
            return false;
        }
        return wifiManager.disableNetwork(info.getNetworkId());
    }

    private static String quote(String ssid) {
        // Wraps a value in double quote marks, the form Android uses for text SSIDs and
        // passphrases, so Home becomes "Home".
        return "\"" + ssid + "\"";
    }

    private static boolean sameSsid(String configured, String ssid) {
        // Matches a stored SSID against a name given bare or quoted: stored "Home" matches Home
        // through quote and matches "Home" as it is; a null on either side is no match.
        return configured != null && ssid != null && (configured.equals(quote(ssid)) || configured.equals(ssid));
    }

    /**
     * The saved configuration for the SSID, or null.
     */
    public WifiConfiguration findConfiguration(String ssid) {
        if (TextUtils.isEmpty(ssid)) {
            return null;
        }
        // getConfiguredNetworks can return null, so the loop is guarded; when several saved
        // entries share the SSID, the first one wins.
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                if (sameSsid(config.SSID, ssid)) {
                    return config;
                }
            }
        }
        return null;
    }

    public WifiConfiguration getWifiConfigure(String ssid) {
        return findConfiguration(ssid);
    }

    /**
     * A saved configuration the system has disabled (for example after failed authentication)
     * cannot be used as it is.
     */
    public boolean isOutdated(WifiConfiguration config) {
        return config != null && config.status == WifiConfiguration.Status.DISABLED;
    }

    public boolean isAuthenticateFailed(WifiConfiguration config) {
        return isOutdated(config);
    }

    public boolean removeNetwork(WifiConfiguration config) {
        if (config == null) {
            return false;
        }
        // The result of removeNetwork is returned, but the configuration list is saved either way.
        boolean removed = wifiManager.removeNetwork(config.networkId);
        wifiManager.saveConfiguration();
        return removed;
    }

    public boolean forget(WifiConfiguration config) {
        return removeNetwork(config);
    }

    public WifiConfiguration createConfiguration(String ssid, String password, WifiCipherType type) {
        if (TextUtils.isEmpty(ssid)) {
            return null;
        }
        WifiConfiguration config = new WifiConfiguration();
        // The SSID is stored quoted, the form findConfiguration and sameSsid look for later.
        config.SSID = quote(ssid);
        // type must not be null, since a switch on a null enum throws NullPointerException.
        switch (type) {
            case WIFICIPHER_NOPASS:
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;
            case WIFICIPHER_WEP:
                config.hiddenSSID = true;
                config.wepKeys[0] = quote(password);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                config.wepTxKeyIndex = 0;
                break;
            case WIFICIPHER_WPA:
            // WPA and any other value share this branch, which allows both WPA and RSN with TKIP
            // or CCMP ciphers.
            default:
                // A WPA configuration needs a passphrase, so an empty or null password gives null
                // instead of a configuration.
                if (TextUtils.isEmpty(password)) {
                    return null;
                }
                config.preSharedKey = quote(password);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                config.status = WifiConfiguration.Status.ENABLED;
                break;
        }
        // The same high priority is set for every kind, ranking this entry above saved networks
        // with a lower priority value.
        config.priority = 9999;
        return config;
    }

    public WifiConfiguration CreateWifiInfo(String ssid, String password, WifiCipherType type) {
        return createConfiguration(ssid, password, type);
    }

    /**
     * Adds the configuration and joins it, giving up other networks.
     */
    public boolean addNetwork(WifiConfiguration config) {
        if (config == null) {
            return false;
        }
        // addNetwork returns -1 when the system rejects the configuration; nothing is enabled or
        // saved then.
        int netId = wifiManager.addNetwork(config);
        if (netId == -1) {
            return false;
        }
        // The new id is written back into the caller's configuration so later calls such as
        // enableNetwork or removeNetwork can use it.
        config.networkId = netId;
        // Passing true disables every other saved network so the system tries only this one; the
        // value returned is that of this enable call, not of the later save or reconnect.
        boolean enabled = wifiManager.enableNetwork(netId, true);
        wifiManager.saveConfiguration();
        wifiManager.reconnect();
        return enabled;
    }

    public boolean addAndEnableNetwork(WifiConfiguration config) {
        return addNetwork(config);
    }

    public boolean enableNetwork(WifiConfiguration config) {
        if (config == null) {
            return false;
        }
        // config.networkId must belong to a saved entry, as from findConfiguration or an earlier
        // addNetwork; other networks are disabled as in addNetwork, but nothing is saved here.
        boolean enabled = wifiManager.enableNetwork(config.networkId, true);
        wifiManager.reconnect();
        return enabled;
    }

    /**
     * True when the SSID is among the last scan's results.
     */
    public boolean isInWifiList(String ssid) {
        if (TextUtils.isEmpty(ssid)) {
            return false;
        }
        // Reads the results of the last finished scan without starting one; call startScan first
        // for fresh results.
        List<ScanResult> results = wifiManager.getScanResults();
        if (results != null) {
            for (ScanResult result : results) {
                if (sameSsid(result.SSID, ssid)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String cameraSsid() {
        return CameraManager.getInstance().getCameraBean().getWifiSsid();
    }

    /**
     * True when the phone is on a Wi-Fi network that is not the camera's and that network is
     * connected.
     */
    public boolean isCurrentWifiInternet() {
        WifiInfo info = getConnectionInfo();
        // Wi-Fi is not counted when it is associated with nothing or with the camera's SSID; the
        // quoted value from getSSID is matched through sameSsid.
        if (info == null || info.getNetworkId() == -1 || sameSsid(info.getSSID(), cameraSsid())) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = cm == null ? null : cm.getActiveNetworkInfo();
        return active != null && active.isConnected();
    }

    /**
     * Removes the saved configurations of the bound camera's Wi-Fi.
     */
    public void forgetAllCameraWifi() {
        String ssid = cameraSsid();
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        // Without saved networks or a known camera SSID there is nothing to remove, and no save is
        // done.
        if (configs == null || TextUtils.isEmpty(ssid)) {
            return;
        }
        for (WifiConfiguration config : configs) {
            if (sameSsid(config.SSID, ssid)) {
                // Every saved entry with the camera's SSID is removed, so duplicates go too; the
                // individual results are not checked.
                wifiManager.removeNetwork(config.networkId);
            }
        }
        wifiManager.saveConfiguration();
    }

    /**
     * Enables every saved network other than the camera's and lets the system join one of them.
     */
    public void connectToEnableWifi() {
        String ssid = cameraSsid();
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                if (!sameSsid(config.SSID, ssid)) {
                    // false leaves the other networks enabled, so the system may pick any of them;
                    // the camera's entries are left as they are.
                    wifiManager.enableNetwork(config.networkId, false);
                }
            }
        }
        wifiManager.reconnect();
    }
}
