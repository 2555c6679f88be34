/*
 * Collects device and app state from the current Unity activity and returns it as JSON strings,
 * and fetches and caches the install referrer. getAllData and getAllStaticData each build one
 * JSONObject from private helpers: some helpers write keys into that object directly and others
 * return values. Each helper reads system services through UnityPlayer.currentActivity, so that
 * activity must be set before any call. The referrer path starts with initialize, which creates an
 * InstallReferrerConnection that binds to the store's referrer service and writes the answer into
 * one SharedPreferences file. getInstallReferrer, getInstallReferrerSent and
 * setInstallReferrerSent then read and update that file.
 */
package com.zenbevio.analytics;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlatformInfo {

    /**
     * Log tag for every message this class writes.
     */
    private static String TAG = "UNITY_PLATFORMINFO";
    /**
     * Name of the private SharedPreferences file that holds the referrer values and the sent flag;
     * every reader and writer here opens it with MODE_PRIVATE.
     */
    public static final String INSTALL_REFERRER_SHAREDPREF_NAME = "com.zenbevio.install_referrer";
    public static final String INSTALL_REFERRER_SHAREDPREF_KEY = "install_referrer";
    /**
     * If this key is present, even with an empty value, the referrer lookup has finished;
     * initialize checks only this key.
     */
    public static final String INSTALL_REFERRER_PLAY_SHAREDPREF_KEY = "play_install_referrer";
    public static final String INSTALL_BEGIN_PLAY_SHAREDPREF_KEY = "play_install_begin";
    public static final String REFERRER_CLICK_PLAY_SHAREDPREF_KEY = "play_referrer_click";
    /**
     * Set to false whenever a new referrer is saved, and to true by setInstallReferrerSent.
     */
    public static final String INSTALL_REFERRER_SENT_SHAREDPREF_KEY = "install_referrer_sent";

    /**
     * Placeholder strings returned instead of operator data. NOT_AVAILABLE is used when the API
     * level or a missing permission rules out a lookup; SIM_NOT_ACTIVE is used when a slot has no
     * active subscription.
     */
    private static final String NOT_AVAILABLE = "Not Available";
    private static final String SIM_NOT_ACTIVE = "SimCard Inactive";

    /**
     * -1 marks a value that couldn't be measured: getAvailableStorage returns it below API 18, and
     * isConnectedToVPN returns it when ACCESS_NETWORK_STATE is missing.
     */
    private static final int PERMISSION_NOT_GRANTED = -1;
    /**
     * Filler for cells of an unrecognised type, so that every index in the four cell arrays holds
     * a value.
     */
    private static final int DEFAULT_SIGNALSTRENGTH_DBM = Integer.MIN_VALUE;
    private static final int DEFAULT_RAW_VALUE = -1;

    /**
     * Keys read from the Bundle that the referrer service returns.
     */
    private static final String KEY_INSTALL_REFERRER = "install_referrer";
    private static final String KEY_INSTALL_BEGIN_TIMESTAMP = "install_begin_timestamp_seconds";
    private static final String KEY_REFERRER_CLICK_TIMESTAMP = "referrer_click_timestamp_seconds";

    /**
     * Builds the JSON of values that change while the app runs. An exception ends the fill early,
     * but the keys already put are kept and the partial object is still returned as a string.
     */
    public static String getAllData() {

        JSONObject allData = new JSONObject();
        try {

            // Both lists are filled in parallel by getNetworkOperatorInfo, so index i of each
            // describes the same SIM slot; the codes list is passed first.
            List<String> networkOpName = new ArrayList<String>();
            List<String> networkCode = new ArrayList<String>();
            getNetworkOperatorInfo(networkCode, networkOpName);

            // These three helpers write their keys into allData themselves instead of returning
            // values.
            getBatteryInfo(allData);
            getNetworkType(allData);
            getCellularInfo(allData);

            allData.put("network_operator_names", new JSONArray(networkOpName));
            allData.put("network_operator", new JSONArray(networkCode));
            allData.put("sim_operator_name", getSimOperatorName());
            allData.put("airplane_mode", isAirplaneModeTurnedOn() ? 1 : 0);
            // Replaces the battery_temperature and battery_level values that getBatteryInfo put,
            // with the same quantities read again from a fresh battery intent.
            allData.put("battery_temperature", getBatteryTemperature());
            allData.put("battery_level", getBatteryLevel());
            allData.put("available_storage", getAvailableStorage());
            // Stored as 1, 0 or -1 (permission missing), not as a boolean.
            allData.put("vpn_connection", isConnectedToVPN());
            allData.put("device_orientation" , getDeviceOrientation());
            allData.put("user_granted_permissions", new JSONArray(getUserGrantedPermissions()));
        } catch (Exception e) {
            Log.e(TAG, "Exception occurred while getting all data " + e.getMessage());
        }

        return allData.toString();
    }

    /**
     * Free space on the data partition in KiB, computed as available blocks times block size
     * divided by 1024; for example, 1,000,000 blocks of 4096 bytes give 4,000,000. Below API 18
     * the Long getters are not available and -1 is returned.
     */
    private static long getAvailableStorage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
            long blockSize = stat.getBlockSizeLong();
            return (stat.getAvailableBlocksLong() * blockSize) / 1024;
        }
        return PERMISSION_NOT_GRANTED;
    }

    /**
     * Reads the sticky ACTION_BATTERY_CHANGED intent; registerReceiver with a null receiver
     * returns it without registering anything.
     */
    private static void getBatteryInfo(JSONObject batteryData) throws JSONException {

        final Intent batteryStatus = UnityPlayer.currentActivity.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        int temperature = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
        int levelRaw = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

        // The extra is in tenths of a degree, so a raw 312 is stored as 31.2.
        batteryData.put("battery_temperature", (float)temperature / 10);
        // The level is a fraction of scale, not a percentage: level 45 on scale 100 gives 0.45.
        batteryData.put("battery_level", (float)levelRaw / scale);

        // A status outside these five cases writes no battery_status key.
        switch(status){
            case BatteryManager.BATTERY_STATUS_CHARGING:
                batteryData.put("battery_status", "Charging");
                break;
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                batteryData.put("battery_status", "Discharging");
                break;
            case BatteryManager.BATTERY_STATUS_FULL:
                batteryData.put("battery_status", "Full");
                break;
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                batteryData.put("battery_status", "NotCharging");
                break;
            case BatteryManager.BATTERY_STATUS_UNKNOWN:
                batteryData.put("battery_status", "Unknown");
                break;
            }

    }

    /**
     * Same level fraction as in getBatteryInfo (for example, 80 of 100 gives 0.8), read from its
     * own battery intent.
     */
    public static float getBatteryLevel() {

        final Intent batteryReference = UnityPlayer.currentActivity.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int levelRaw = batteryReference.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryReference.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        return (float)levelRaw / scale;
    }

    /**
     * The raw value in tenths of a degree is divided by ten, so 285 becomes 28.5.
     */
    public static float getBatteryTemperature() {

        final Intent batteryReference = UnityPlayer.currentActivity.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int temperature = batteryReference.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);

        return (float)temperature / 10;
    }

    /**
     * Public wrapper that returns only the four cell arrays as a JSON string; after an exception
     * the object may be empty or partial.
     */
    public static String getCellularInfo() {
        JSONObject cellularData = new JSONObject();
        try {
            getCellularInfo(cellularData);
        } catch (Exception e) {
            Log.e(TAG, "Exception occurred while getting cellular data " + e.getMessage());
        }
        return cellularData.toString();
    }

    /**
     * Returns one of the Orientation value strings, each of which matches its enum constant name.
     */
    private static String getDeviceOrientation() {
        Display display = ((WindowManager) UnityPlayer.currentActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        // The configuration tells portrait from landscape and the rotation picks the side: 0 and
        // 180 on a device whose natural orientation matches the configuration, 90 and 270 on one
        // whose natural orientation is the other. Any configuration other than portrait takes the
        // landscape branch.
        if(UnityPlayer.currentActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            // Example: a portrait configuration with ROTATION_180 gives PortraitUpsideDown, and
            // with ROTATION_270 it gives Portrait.
            switch (display.getRotation()) {
                case Surface.ROTATION_180:
                case Surface.ROTATION_90:
                    return Orientation.PortraitUpsideDown.value;
                case Surface.ROTATION_0:
                case Surface.ROTATION_270:
                    return Orientation.Portrait.value;
                default:
                    return Orientation.Unknown.value;
            }
        }else{
            // Example: a landscape configuration with ROTATION_90 gives LandscapeLeft, and with
            // ROTATION_270 it gives LandscapeRight.
            switch (display.getRotation()) {
                case Surface.ROTATION_180:
                case Surface.ROTATION_270:
                    return Orientation.LandscapeRight.value;
                case Surface.ROTATION_0:
                case Surface.ROTATION_90:
                    return Orientation.LandscapeLeft.value;
                default:
                    return Orientation.Unknown.value;
            }
        }
    }

    /**
     * Reads the cached referrer values into JSON. Missing strings default to "" and missing
     * timestamps to -1, so all four keys are returned even before initialize has finished.
     */
    public static String getInstallReferrer() {
        SharedPreferences prefs = UnityPlayer.currentActivity.getSharedPreferences(INSTALL_REFERRER_SHAREDPREF_NAME, Context.MODE_PRIVATE);
        JSONObject result = new JSONObject();
        try {
            result.put("install_referrer", prefs.getString(INSTALL_REFERRER_SHAREDPREF_KEY, ""));
            result.put("play_install_referrer", prefs.getString(INSTALL_REFERRER_PLAY_SHAREDPREF_KEY, ""));
            result.put("play_install_begin", prefs.getLong(INSTALL_BEGIN_PLAY_SHAREDPREF_KEY, -1));
            result.put("play_referrer_click", prefs.getLong(REFERRER_CLICK_PLAY_SHAREDPREF_KEY, -1));
        } catch (Exception e) {
            Log.e(TAG, "Exception occurred while getting network type " + e.getMessage());
        }
        return result.toString();
    }

    /**
     * False until setInstallReferrerSent runs, and reset to false each time onServiceConnected
     * stores a new referrer.
     */
    public static boolean getInstallReferrerSent() {
        SharedPreferences prefs = UnityPlayer.currentActivity.getSharedPreferences(INSTALL_REFERRER_SHAREDPREF_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(INSTALL_REFERRER_SENT_SHAREDPREF_KEY, false);
    }

    /**
     * Returns a two-element array {operator code, operator name} for one SIM slot.
     */
    @SuppressLint("NewApi")
    private static String[] getNetworkOperatorAndNameForSlot(int slot) {
        String operator, operatorName;

        // On API 22 and later there are three outcomes. With READ_PHONE_STATE, the slot's
        // subscription supplies the code and carrier name. Without it, only slot 0 falls back to
        // the registered network. Every other slot, and every older API level, gets NOT_AVAILABLE
        // for both values.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (hasPermission(Manifest.permission.READ_PHONE_STATE)) {
                SubscriptionInfo info = getSubscriptionManager().getActiveSubscriptionInfoForSimSlotIndex(slot);
                if (info != null) {
                    // MCC and MNC are each zero-padded to three digits, so MCC 310 with MNC 4
                    // becomes "310004".
                    operator = String.format("%03d%03d", info.getMcc(), info.getMnc());
                    operatorName = info.getCarrierName().toString();
                    return new String[]{operator, operatorName};
                }
                else {
                    // A slot with no active subscription gets the inactive marker in both
                    // positions.
                    operator = operatorName = SIM_NOT_ACTIVE;
                    return new String[] {operator, operatorName};
                }
            }
            else if(slot == 0) {
                operator = getTelephonyManager().getNetworkOperator();
                operatorName = getTelephonyManager().getNetworkOperatorName();
                return new String[]{operator, operatorName};
            }
        }
        operator = operatorName = NOT_AVAILABLE;
        return new String[]{operator, operatorName};
    }

    /**
     * Adds one entry per slot reported by getSimCount. When the count is -1 or 0, it adds a single
     * entry from the default TelephonyManager instead, so neither list is left empty.
     */
    private static void getNetworkOperatorInfo(List<String> operatorInfo, List<String> operatorNames) {
        int slots = getSimCount();
        if (slots == -1 || slots <= 0) {
            operatorInfo.add(getTelephonyManager().getNetworkOperator());
            operatorNames.add(getTelephonyManager().getNetworkOperatorName());
        }
        else {
            for (int i = 0; i < slots; i++) {
                String[] slotInfo = getNetworkOperatorAndNameForSlot(i);
                operatorInfo.add(slotInfo[0]);
                operatorNames.add(slotInfo[1]);
            }
        }
    }

    /**
     * Writes nothing unless ACCESS_NETWORK_STATE is granted. With an active network it always
     * writes active_network_raw, but network_type and cellular_network_raw are written only for
     * Wi-Fi or mobile, so other transports leave those two keys out.
     */
    private static void getNetworkType(JSONObject networkInfo) {

        try {
            if (hasPermission(Manifest.permission.ACCESS_NETWORK_STATE)) {
                ConnectivityManager connMgr = (ConnectivityManager)
                        UnityPlayer.currentActivity.getSystemService(Context.CONNECTIVITY_SERVICE);

                NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
                if (activeNetwork != null) {
                    int activeNetworkType = activeNetwork.getType();
                    networkInfo.put("active_network_raw", activeNetworkType);
                    if (activeNetworkType == ConnectivityManager.TYPE_WIFI) {
                        // name() is used, so the stored text is the constant name, such as "WIFI",
                        // not the label.
                        networkInfo.put("network_type", NetworkType.WIFI.name());
                        networkInfo.put("cellular_network_raw", DEFAULT_RAW_VALUE);
                    } else if (activeNetworkType == ConnectivityManager.TYPE_MOBILE) {
                        // The raw TelephonyManager type is stored next to its coarse 2G/3G/LTE
                        // bucket.
                        int raw = getTelephonyManager().getNetworkType();
                        networkInfo.put("network_type", getNetworkTypeMapping(raw));
                        networkInfo.put("cellular_network_raw", raw);
                    }
                } else {
                    // With no active network, all three keys get the not-connected marker or -1.
                    networkInfo.put("network_type", NetworkType.NOT_CONNECTED.name());
                    networkInfo.put("active_network_raw", DEFAULT_RAW_VALUE);
                    networkInfo.put("cellular_network_raw", DEFAULT_RAW_VALUE);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception occurred while getting network type " + e.getMessage());
        }
    }

    /*
     * Utility method to get requested permissions from manifest
     * */
    private static String[] getRequestedPermissions() {
        // Returns the permissions the manifest requests, or an empty array when the package lookup
        // throws.
        try {
            PackageInfo packageInfo = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(UnityPlayer.currentActivity.getPackageName(), PackageManager.GET_PERMISSIONS);
            return packageInfo.requestedPermissions;
        } catch (Exception ex) {
            Log.d(TAG, "Unable to get the package name : " + ex.getMessage());
        }
        return new String[0];
    }

    @SuppressLint("NewApi")
    private static int getSimCount() {
        // On API 23 and later this reports the number of phone slots without needing a permission.
        // On API 22 with READ_PHONE_STATE it counts active subscriptions instead. Otherwise it
        // returns -1, which tells getNetworkOperatorInfo to use the single default operator.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return getTelephonyManager().getPhoneCount();
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && hasPermission(Manifest.permission.READ_PHONE_STATE)) {
            return getSubscriptionManager().getActiveSubscriptionInfoCount();
        }
        return -1;
    }

    /**
     * Returns the SIM operator name only when the SIM state is READY; any other state, such as
     * absent or locked, gives NOT_AVAILABLE.
     */
    private static String getSimOperatorName() {
        String simOperatorName = NOT_AVAILABLE;
        TelephonyManager manager = getTelephonyManager();
        int simState = manager.getSimState();
        if (simState == TelephonyManager.SIM_STATE_READY) {
            simOperatorName = manager.getSimOperatorName();
        }
        return simOperatorName;
    }

    @SuppressLint("NewApi")
    private static SubscriptionManager getSubscriptionManager() {
        return (SubscriptionManager) UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
    }

    private static TelephonyManager getTelephonyManager() {
        return (TelephonyManager) UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Total memory in bytes divided by 1024, which is KiB, returned as a float.
     */
    public static float getTotalDeviceRAM() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        return mi.totalMem / 1024;
    }

    /**
     * Total size of the data partition in KiB, computed as block count times block size divided by
     * 1024; for example, 2,000,000 blocks of 4096 bytes give 8,000,000. Returns -1 below API 18.
     */
    public static float getTotalStorageCapacity() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
            long blockSize = stat.getBlockSizeLong();
            return (stat.getBlockCountLong() * blockSize) / 1024;
        }
        return -1;
    }

    /*
    * This gets the used RAM by an app by summation of
    * the summary memstats returned via Debug.MemoryInfo.getMemoryStats
    * */
    @SuppressLint("NewApi")
    public static long getUsedRAM() {
        // Returns -1 below API 23, where getMemoryStats is not available. Otherwise it returns the
        // sum of the six summary entries listed below for this process, each parsed as an int.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return -1;
        }
        long  val = 0;
        // Only one pid is requested, so index 0 of the result describes this process.
        Map<String, String> memStats = ((ActivityManager) UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE))
                .getProcessMemoryInfo(new int[] { Process.myPid() } )[0].getMemoryStats();

        String[] items = {"summary.java-heap", "summary.native-heap", "summary.graphics", "summary.stack", "summary.code", "summary.private-other"};
        for (String item : items) {
            val += Integer.parseInt(memStats.get(item));
        }
        return val;
    }

    /*
    * Utility method to get all user granted permissions
    * */
    private static List<String> getUserGrantedPermissions() {

        // Walks requestedPermissions and requestedPermissionsFlags in step, keeping a permission
        // when its flag has the REQUESTED_PERMISSION_GRANTED bit set. On an exception, the list
        // collected so far is returned.
        List<String> result = new ArrayList<String>();
        try {
            PackageInfo packageInfo = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(UnityPlayer.currentActivity.getPackageName(), PackageManager.GET_PERMISSIONS);

            for (int i = 0; i < packageInfo.requestedPermissions.length; i++) {
                if ((packageInfo.requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0) {
                    result.add(packageInfo.requestedPermissions[i]);
                }
            }
        }catch(Exception ex) {
            Log.e(TAG, "Exception occurred while looking up the granted permissions list");
        }
        return result;

    }

    /**
     * Checks this app's package through PackageManager, so the result reflects the grant state at
     * the moment of the call.
     */
    private static boolean hasPermission(String permission) {
        PackageManager pm = UnityPlayer.currentActivity.getPackageManager();
        return (pm.checkPermission(permission, UnityPlayer.currentActivity.getPackageName()) == PackageManager.PERMISSION_GRANTED);
    }

    /*
        Initialize the referrer check.
    */
    public static void initialize() {
        // Opens the same preferences file that the connection writes to.
        SharedPreferences prefs = UnityPlayer.currentActivity.getSharedPreferences(INSTALL_REFERRER_SHAREDPREF_NAME, Context.MODE_PRIVATE);

        // Only initialize a new connection if we haven't already tried (and gotten a value).
        if (!prefs.contains(INSTALL_REFERRER_PLAY_SHAREDPREF_KEY))
        {
            // The constructor does all the work: it either starts the bind or writes the
            // empty-referrer flag, and no reference to the instance is kept here. If the bind
            // starts but no reply is saved, the key stays absent and a later initialize tries
            // again.
            new InstallReferrerConnection();
        }
    }

    /**
     * A missing setting reads as 0, meaning off; any non-zero value counts as on.
     */
    private static boolean isAirplaneModeTurnedOn() {
        return Settings.System.getInt(UnityPlayer.currentActivity.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * Returns 1 when a VPN network is connected or connecting, 0 otherwise, and -1 when
     * ACCESS_NETWORK_STATE is not granted.
     */
    public static int isConnectedToVPN() {
        if(hasPermission(Manifest.permission.ACCESS_NETWORK_STATE)) {
            ConnectivityManager connMgr = (ConnectivityManager)
                    UnityPlayer.currentActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo vpnNetwork = connMgr.getNetworkInfo(ConnectivityManager.TYPE_VPN);
            boolean isVpnConnected = vpnNetwork != null && vpnNetwork.isConnectedOrConnecting();

            return (isVpnConnected ? 1 : 0);
        }else{
            return PERMISSION_NOT_GRANTED;
        }
    }

    /**
     * commit writes synchronously, so getInstallReferrerSent returns true as soon as this method
     * returns.
     */
    public static void setInstallReferrerSent() {
        SharedPreferences prefs = UnityPlayer.currentActivity.getSharedPreferences(INSTALL_REFERRER_SHAREDPREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(INSTALL_REFERRER_SENT_SHAREDPREF_KEY, true);
        editor.commit();
    }

    /**
     * Writes the parallel arrays cell_type, cell_signal_strength, cell_cid and cell_lac; index i
     * in each array describes the same registered cell.
     */
    private static void getCellularInfo(JSONObject cellularData) throws JSONException {
        // Cell data needs API 17 and fine location, or either location permission below API 29.
        // Otherwise, or when the list is null or has no registered cell, all four keys are still
        // written as empty arrays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                && ((Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION))
                || hasPermission(Manifest.permission.ACCESS_FINE_LOCATION))) {

            List<CellInfo> cellInfo = getTelephonyManager().getAllCellInfo();

            // The first pass counts registered cells only to size the arrays. The second pass
            // fills them at a shared index that advances only for registered cells, so
            // unregistered neighbours never appear.
            if(cellInfo != null) {
                int index = 0;
                int registeredCount = 0;

                for (CellInfo info : cellInfo) {
                    if(info.isRegistered())
                        registeredCount++;
                }

                if (registeredCount > 0)
                {
                    String[] cellTypes = new String[registeredCount];
                    int[] cellSignalStrengths = new int[registeredCount];
                    int[] cellCIDs = new int[registeredCount];
                    int[] cellLACs = new int[registeredCount];
                    for (CellInfo info : cellInfo) {
                        if(info.isRegistered()) {
                            // Each cell type stores its own identity pair: GSM and WCDMA use CID
                            // and LAC, LTE uses CI and TAC, and CDMA uses base-station ID and
                            // network ID.
                            if (info instanceof CellInfoGsm) {
                                cellTypes[index] = "GSM";
                                cellSignalStrengths[index] = ((CellInfoGsm) info).getCellSignalStrength().getDbm();
                                cellCIDs[index] = ((CellInfoGsm) info).getCellIdentity().getCid();
                                cellLACs[index] = ((CellInfoGsm) info).getCellIdentity().getLac();
                            } else if (info instanceof CellInfoLte) {
                                cellTypes[index] = "LTE";
                                cellSignalStrengths[index] = ((CellInfoLte) info).getCellSignalStrength().getDbm();
                                cellCIDs[index] = ((CellInfoLte) info).getCellIdentity().getCi();
                                cellLACs[index] = ((CellInfoLte) info).getCellIdentity().getTac();
                            } else if (info instanceof CellInfoCdma) {
                                cellTypes[index] = "CDMA";
                                cellSignalStrengths[index] = ((CellInfoCdma) info).getCellSignalStrength().getDbm();
                                cellCIDs[index] = ((CellInfoCdma) info).getCellIdentity().getBasestationId();
                                cellLACs[index] = ((CellInfoCdma) info).getCellIdentity().getNetworkId();
                            } else if (info instanceof CellInfoWcdma) {
                                cellTypes[index] = "WCDMA";
                                cellSignalStrengths[index] = ((CellInfoWcdma) info).getCellSignalStrength().getDbm();
                                cellCIDs[index] = ((CellInfoWcdma) info).getCellIdentity().getCid();
                                cellLACs[index] = ((CellInfoWcdma) info).getCellIdentity().getLac();
                            } else {
                                // An unrecognised subclass still fills its slot, with an empty
                                // type, Integer.MIN_VALUE strength and -1 ids, so the arrays stay
                                // aligned.
                                cellTypes[index] = "";
                                cellSignalStrengths[index] = DEFAULT_SIGNALSTRENGTH_DBM;
                                cellCIDs[index] = DEFAULT_RAW_VALUE;
                                cellLACs[index] = DEFAULT_RAW_VALUE;
                            }
                            index++;
                        }
                    }
                    cellularData.put("cell_type", new JSONArray(cellTypes));
                    cellularData.put("cell_signal_strength", new JSONArray(cellSignalStrengths));
                    cellularData.put("cell_cid", new JSONArray(cellCIDs));
                    cellularData.put("cell_lac", new JSONArray(cellLACs));

                    // Returning here skips the empty-array fallback below.
                    return;
                }
            }
        }

        // Reached when the permission is missing, the API is too old, the list is null or no cell
        // is registered.
        cellularData.put("cell_type", new JSONArray());
        cellularData.put("cell_signal_strength", new JSONArray());
        cellularData.put("cell_cid", new JSONArray());
        cellularData.put("cell_lac", new JSONArray());
    }

    /**
     * Buckets a TelephonyManager network type into "2G", "3G" or "LTE"; every value not listed,
     * including newer types, maps to "Unknown".
     */
    private static String getNetworkTypeMapping(int raw) {
        String type = "Unknown";
        switch (raw) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                type = "2G";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
                type = "3G";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                type = "LTE";
                break;
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
            default:
                type = "Unknown";
        }
        return type;
    }

    private enum NetworkType {
        WIFI("Wi-Fi"),
        MOBILE("Mobile-Network"),
        NOT_CONNECTED("No Network");

        private String label;

        NetworkType(String label) {
            this.label = label;
        }
    }

    /**
     * Orientation strings returned by getDeviceOrientation; each value equals its constant name.
     */
    private enum Orientation {
        Unknown("Unknown"),
        Portrait("Portrait"),
        PortraitUpsideDown("PortraitUpsideDown"),
        LandscapeLeft("LandscapeLeft"),
        LandscapeRight("LandscapeRight");

        private String value;

        Orientation(String value) {
            this.value = value;
        }
    }

    /**
     * Builds the JSON of values that don't change while the app runs. As in getAllData, an
     * exception leaves a partial object that is still returned.
     */
    public static String getAllStaticData() {

        JSONObject staticData = new JSONObject();
        try {

            staticData.put("device_storage_capacity", getTotalStorageCapacity());
            staticData.put("device_ram", getTotalDeviceRAM());
            staticData.put("requested_permissions", new JSONArray(Arrays.asList(getRequestedPermissions())));
            staticData.put("user_granted_permissions", new JSONArray(getUserGrantedPermissions()));

        }catch (Exception e) {
            Log.e(TAG, "Exception occurred while getting static infromation" + e.getMessage());
        }

        return staticData.toString();
    }

    /**
     * Binding client created by initialize. It binds from the application context, reads the
     * referrer once in onServiceConnected, saves it and unbinds. Either the saved referrer or an
     * empty string under the play referrer key stops later initialize calls from binding again.
     */
    private static class InstallReferrerConnection implements ServiceConnection {

        private a.a.a.a.a.a_2 service;
        private Context context;

        private InstallReferrerConnection() {
            service = null;
            // Binding, unbinding and the preference writes all go through this one application
            // context, because unbindService must be called on the context that bound.
            context = UnityPlayer.currentActivity.getApplicationContext();

            try
            {
                final String GET_INSTALL_REFERRER_SERVICE_Action = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE";
                final String GET_INSTALL_REFERRER_SERVICE_Package = "com.android.vending";
                final String GET_INSTALL_REFERRER_SERVICE_Class = "com.google.android.finsky.externalreferrer.GetInstallReferrerService";

                Intent referrerServiceIntent = new Intent(GET_INSTALL_REFERRER_SERVICE_Action);
                referrerServiceIntent.setComponent(new ComponentName(GET_INSTALL_REFERRER_SERVICE_Package, GET_INSTALL_REFERRER_SERVICE_Class));

                PackageManager pm = context.getPackageManager();
                // The explicit component is resolved first, so a bind is attempted only when the
                // service exists on the device.
                List<ResolveInfo> intentServices = pm.queryIntentServices(referrerServiceIntent, 0);

                if (intentServices != null && !intentServices.isEmpty())
                {
                    ResolveInfo resolveInfo = intentServices.get(0);
                    if (resolveInfo.serviceInfo != null)
                    {
                        // Early Exit if the service is not Google Play's
                        String packageName = resolveInfo.serviceInfo.packageName;
                        String className = resolveInfo.serviceInfo.name;
                        // Binding also requires the resolved package to be the expected one and
                        // the store app's versionCode to pass isPlayStoreCompatible.
                        boolean intentValid = GET_INSTALL_REFERRER_SERVICE_Package.equals(packageName) && className != null && isPlayStoreCompatible();

                        if (intentValid)
                        {
                            // The response is read and saved in onServiceConnected.
                            context.bindService(new Intent(referrerServiceIntent), this, Context.BIND_AUTO_CREATE);
                            // Returns before the flag below is written, so if no connection ever
                            // arrives the key stays absent and the next initialize tries again.
                            return;
                        }
                        else
                        {
                            Log.w(TAG, "Play Store missing or incompatible. Version 8.3.73 or later required.");
                        }
                    }
                }

                // The service is not available or InstallReferrerService not available
                // We will implicitly set the value of the referrer to empty
                // so we do not keep trying.

                SharedPreferences prefs = context.getSharedPreferences(INSTALL_REFERRER_SHAREDPREF_NAME, Context.MODE_PRIVATE);
                // Reached when the service can't be resolved or fails the package or version
                // check.
                SharedPreferences.Editor editor = prefs.edit();

                // Save an empty referrer as a flag.
                editor.putString(INSTALL_REFERRER_PLAY_SHAREDPREF_KEY, "");
                editor.commit();
            }
            catch (Exception e)
            {
                // An exception here skips the flag write, so the lookup is retried on the next
                // initialize.
                Log.w(TAG, e.getMessage());
            }
        }

        /**
         * Called on the main thread once the bind succeeds; it sends a Bundle holding this app's
         * package name and stores the reply.
         */
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // Wraps the binder in the a_2 proxy, or uses the binder directly if it is local.
            service = a.a.a.a.a.a_2.a_3.a(binder);

            Bundle bundle = new Bundle();
            bundle.putString("package_name", context.getApplicationContext().getPackageName());
            try {
                // A synchronous binder call; the reply carries the referrer string and two
                // timestamps.
                Bundle response = service.a(bundle);

                SharedPreferences prefs = context.getSharedPreferences(INSTALL_REFERRER_SHAREDPREF_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();

                // Save the values for later use.
                editor.putString(INSTALL_REFERRER_PLAY_SHAREDPREF_KEY, response.getString(KEY_INSTALL_REFERRER));
                editor.putLong(INSTALL_BEGIN_PLAY_SHAREDPREF_KEY, response.getLong(KEY_INSTALL_BEGIN_TIMESTAMP));
                editor.putLong(REFERRER_CLICK_PLAY_SHAREDPREF_KEY, response.getLong(KEY_REFERRER_CLICK_TIMESTAMP));
                // The new referrer has not been reported yet, so the sent flag goes back to false.
                editor.putBoolean(INSTALL_REFERRER_SENT_SHAREDPREF_KEY, false);
                editor.commit();

                /*
                    Since we got the response we don't need to wait for the
                    onServiceDisconnected callback to
                    unbind the service.
                 */
                context.unbindService(this);
            }
            catch (RemoteException e)
            {
                Log.w(TAG, "RemoteException getting install referrer information");
                // The referrer key stays unset after a failure, so the next initialize binds
                // again.
                context.unbindService(this);
            }
        }

        /**
         * Nothing to do here: the connection unbinds itself after the first reply.
         */
        public void onServiceDisconnected(ComponentName componentName) {
        }

        /**
         * True only when the store package exists and its versionCode is at least
         * MINIMUM_VALID_VERSION; a missing package gives false.
         */
        private boolean isPlayStoreCompatible()
        {
            final int MINIMUM_VALID_VERSION = 80837300;
            boolean valid = false;
            PackageManager pm = context.getPackageManager();
            try
            {
                // GET_META_DATA is the flag passed, but only versionCode is read from the result.
                PackageInfo pi = pm.getPackageInfo("com.android.vending", PackageManager.GET_META_DATA);
                if (pi.versionCode >= MINIMUM_VALID_VERSION)
                {
                    valid = true;
                }
            }
            catch (PackageManager.NameNotFoundException e)
            {
                valid = false;
            }
            return valid;
        }
    }
}
