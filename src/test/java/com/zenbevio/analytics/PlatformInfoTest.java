/*
 * Checks each PlatformInfo answer against the fixed phone that Device.phone sets up before every
 * test, changing one part of the device per test. Permissions are revoked through the package
 * manager, so Device.Permissions and Device.CellInfoPermission see the change. The referrer tests
 * install a store binder with Device.installStore and idle the main looper, so the queued bind
 * callback runs before they read the stored result.
 */
package com.zenbevio.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Surface;
import android.view.WindowManager;

import com.google.android.finsky.externalreferrer.GetInstallReferrerService;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellIdentityWcdmaBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellInfoNrBuilder;
import org.robolectric.shadows.CellInfoWcdmaBuilder;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.CellSignalStrengthWcdmaBuilder;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * Calls PlatformInfo as Unity does, on the phone that Device plays.
 */
@RunWith(RobolectricTestRunner.class)
public class PlatformInfoTest {

    /**
     * The three permissions Device.phone grants, in the order the tests expect the app to request
     * them; used as both the requested list and the all-granted list.
     */
    private static final String GRANTED_ALL = "[\"android.permission.ACCESS_NETWORK_STATE\","
            + "\"android.permission.READ_PHONE_STATE\",\"android.permission.ACCESS_FINE_LOCATION\"]";

    private Activity activity;
    private ShadowTelephonyManager telephony;
    private ShadowConnectivityManager connectivity;
    private ShadowApplication application;

    @Before
    public void setUp() {
        // A fresh activity for each test; Device.phone also re-seeds the static process memory and
        // the grants.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Device.phone(activity);
        // Set before any PlatformInfo call, since PlatformInfo reads the activity from here.
        UnityPlayer.currentActivity = activity;
        telephony = shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
        connectivity = shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
        application = shadowOf(activity.getApplication());
    }

    @Test
    public void allDataDescribesTheDevice() throws Exception {
        // A device answers Settings.System reads of this key from Settings.Global; Robolectric
        // keeps the two apart, so the test plays that answer.
        Settings.System.putInt(activity.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        JSONObject data = new JSONObject(PlatformInfo.getAllData());
        // From Device.phone: 45 of 100, and 325 tenths of a degree.
        assertEquals(0.45, data.getDouble("battery_level"), 1e-6);
        assertEquals(32.5, data.getDouble("battery_temperature"), 1e-6);
        assertEquals("Charging", data.getString("battery_status"));
        assertEquals("LTE", data.getString("network_type"));
        assertEquals(ConnectivityManager.TYPE_MOBILE, data.getInt("active_network_raw"));
        assertEquals(TelephonyManager.NETWORK_TYPE_LTE, data.getInt("cellular_network_raw"));
        // One entry per registered cell, with the four arrays aligned by index.
        assertEquals("[\"LTE\"]", data.getJSONArray("cell_type").toString());
        assertEquals("[-95]", data.getJSONArray("cell_signal_strength").toString());
        assertEquals("[123456]", data.getJSONArray("cell_cid").toString());
        assertEquals("[4321]", data.getJSONArray("cell_lac").toString());
        // Slot 0's subscription 310/26 appears as 310026; slot 1 has no subscription, so it reads
        // SimCard Inactive.
        assertEquals("[\"310026\",\"SimCard Inactive\"]", data.getJSONArray("network_operator").toString());
        assertEquals("[\"Example Mobile\",\"SimCard Inactive\"]", data.getJSONArray("network_operator_names").toString());
        assertEquals("Example Mobile", data.getString("sim_operator_name"));
        assertEquals(1, data.getInt("airplane_mode"));
        // 1,000,000 free blocks of 4096 bytes, in KiB.
        assertEquals(4000000, data.getLong("available_storage"));
        // Only a mobile network is set, so there is no VPN and the value is 0; -1 is kept for a
        // missing permission.
        assertEquals(0, data.getInt("vpn_connection"));
        // The default portrait configuration at rotation 0.
        assertEquals("Portrait", data.getString("device_orientation"));
        // All three stay granted here, so the granted list equals the requested one.
        assertEquals(GRANTED_ALL, data.getJSONArray("user_granted_permissions").toString());
    }

    @Test
    public void staticDataDescribesStorageRamAndPermissions() throws Exception {
        // Revoking clears only the granted flag: the permission stays in requested_permissions but
        // drops out of user_granted_permissions.
        revoke(Manifest.permission.READ_PHONE_STATE);
        JSONObject data = new JSONObject(PlatformInfo.getAllStaticData());
        // 8,000,000 blocks × 4096 bytes / 1024 = 32,000,000 KiB.
        assertEquals(32000000, data.getLong("device_storage_capacity"));
        // 3,000,000,000 bytes / 1024 = 2929687.5, with the fraction dropped.
        assertEquals(2929687, data.getLong("device_ram"));
        assertEquals(GRANTED_ALL, data.getJSONArray("requested_permissions").toString());
        assertEquals("[\"android.permission.ACCESS_NETWORK_STATE\",\"android.permission.ACCESS_FINE_LOCATION\"]",
                data.getJSONArray("user_granted_permissions").toString());
        // A delta of 0 works because a float holds both whole numbers exactly (32,000,000 is
        // 125,000 × 256).
        assertEquals(32000000f, PlatformInfo.getTotalStorageCapacity(), 0);
        assertEquals(2929687f, PlatformInfo.getTotalDeviceRAM(), 0);
    }

    @Test
    public void cellularInfoListsTheRegisteredCell() throws Exception {
        // Only Device.phone's one registered cell appears.
        assertEquals("{\"cell_type\":[\"LTE\"],\"cell_signal_strength\":[-95],\"cell_cid\":[123456],\"cell_lac\":[4321]}",
                PlatformInfo.getCellularInfo());
    }

    @Test
    public void cellsKeepRegisteredOnesAlignedAndBlankAnUnknownType() throws Exception {
        // Registered GSM and WCDMA cells, an unregistered LTE cell, and a registered NR cell built
        // without identity or signal.
        telephony.setAllCellInfo(Arrays.asList(
                CellInfoGsmBuilder.newBuilder().setRegistered(true)
                        .setCellIdentity(CellIdentityGsmBuilder.newBuilder().setCid(11).setLac(12).build())
                        .setCellSignalStrength(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-80).build()).build(),
                CellInfoLteBuilder.newBuilder().setRegistered(false).build(),
                CellInfoWcdmaBuilder.newBuilder().setRegistered(true)
                        .setCellIdentity(CellIdentityWcdmaBuilder.newBuilder().setCid(21).setLac(22).build())
                        .setCellSignalStrength(CellSignalStrengthWcdmaBuilder.newBuilder().setRscp(-90).build()).build(),
                CellInfoNrBuilder.newBuilder().setRegistered(true).build()));
        // The unregistered LTE cell is dropped. The NR cell keeps its place in every array, with a
        // blank type, Integer.MIN_VALUE for signal and -1 for cid and lac, so index i names the
        // same cell in all four arrays.
        assertEquals("{\"cell_type\":[\"GSM\",\"WCDMA\",\"\"],\"cell_signal_strength\":[-80,-90," + Integer.MIN_VALUE + "],"
                + "\"cell_cid\":[11,21,-1],\"cell_lac\":[12,22,-1]}", PlatformInfo.getCellularInfo());
    }

    @Test
    public void cellsAreEmptyWithoutLocationOrARegisteredCell() throws Exception {
        String empty = "{\"cell_type\":[],\"cell_signal_strength\":[],\"cell_cid\":[],\"cell_lac\":[]}";
        // Without fine location, Device.CellInfoPermission throws SecurityException, and the
        // expected result is the empty arrays, not an error.
        revoke(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals(empty, PlatformInfo.getCellularInfo());

        // Granted again, so the next empty result comes only from the cell not being registered.
        activity.getPackageManager().grantRuntimePermission(activity.getPackageName(),
                Manifest.permission.ACCESS_FINE_LOCATION, Process.myUserHandle());
        telephony.setAllCellInfo(Arrays.asList(CellInfoLteBuilder.newBuilder().setRegistered(false).build()));
        assertEquals(empty, PlatformInfo.getCellularInfo());

        // Coarse location alone, which no longer opens the cell list.
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        // Replacing both arrays leaves coarse location as the only requested permission, so
        // Device.Permissions denies fine location because it is no longer requested.
        info.requestedPermissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION};
        info.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
        assertEquals(empty, PlatformInfo.getCellularInfo());
    }

    @Test
    public void batteryReadsLevelAsAFractionAndTemperatureInDegrees() {
        // Device.phone's 45 of 100, and 325 tenths of a degree.
        assertEquals(0.45f, PlatformInfo.getBatteryLevel(), 1e-6);
        assertEquals(32.5f, PlatformInfo.getBatteryTemperature(), 1e-6);
    }

    @Test
    public void batteryStatusOutsideTheFiveIsLeftOut() throws Exception {
        // 9 is none of BatteryManager's five status constants, 1 to 5, so the key is omitted
        // rather than given a label.
        Device.battery(45, 100, 325, 9);
        assertFalse(new JSONObject(PlatformInfo.getAllData()).has("battery_status"));
    }

    @Test
    public void vpnIsReportedWhenConnected() {
        // Only the active mobile network exists at first.
        assertEquals(0, PlatformInfo.isConnectedToVPN());
        // Added alongside the active network, not as it, and the VPN is still found.
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_VPN,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_VPN, 0, true, true));
        assertEquals(1, PlatformInfo.isConnectedToVPN());
    }

    @Test
    public void withoutNetworkStateThereIsNoVpnNorNetworkKeys() throws Exception {
        // Without this permission, the test expects -1 for VPN and none of the three network keys.
        revoke(Manifest.permission.ACCESS_NETWORK_STATE);
        assertEquals(-1, PlatformInfo.isConnectedToVPN());
        JSONObject data = new JSONObject(PlatformInfo.getAllData());
        assertEquals(-1, data.getInt("vpn_connection"));
        assertFalse(data.has("network_type") || data.has("active_network_raw") || data.has("cellular_network_raw"));
    }

    @Test
    public void networkTypeCoversWifiEachMobileGenerationAndNoNetwork() throws Exception {
        // EDGE is expected as 2G, HSPAP as 3G and NR as Unknown, while the raw type passes through
        // unchanged in each case.
        int[] mobile = {TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_HSPAP, TelephonyManager.NETWORK_TYPE_NR};
        String[] expected = {"2G", "3G", "Unknown"};
        for (int i = 0; i < mobile.length; i++) {
            telephony.setNetworkType(mobile[i]);
            JSONObject data = new JSONObject(PlatformInfo.getAllData());
            assertEquals(expected[i], data.getString("network_type"));
            assertEquals(mobile[i], data.getInt("cellular_network_raw"));
        }

        // With Wi-Fi active, no mobile generation is reported and cellular_network_raw is -1.
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        JSONObject wifi = new JSONObject(PlatformInfo.getAllData());
        assertEquals("WIFI", wifi.getString("network_type"));
        assertEquals(ConnectivityManager.TYPE_WIFI, wifi.getInt("active_network_raw"));
        assertEquals(-1, wifi.getInt("cellular_network_raw"));

        // With no active network at all: NOT_CONNECTED, and -1 for both raw values.
        connectivity.setActiveNetworkInfo(null);
        JSONObject none = new JSONObject(PlatformInfo.getAllData());
        assertEquals("NOT_CONNECTED", none.getString("network_type"));
        assertEquals(-1, none.getInt("active_network_raw"));
        assertEquals(-1, none.getInt("cellular_network_raw"));
    }

    @Test
    public void operatorsFallBackWithoutPhoneStateOrAReadySim() throws Exception {
        // Without phone state, the test expects slot 0 from the network operator values set below
        // rather than the 310/26 subscription, and the second slot reads Not Available.
        revoke(Manifest.permission.READ_PHONE_STATE);
        telephony.setNetworkOperator("23415");
        telephony.setNetworkOperatorName("Default Net");
        // An absent SIM gives Not Available for the SIM operator name.
        telephony.setSimState(TelephonyManager.SIM_STATE_ABSENT);
        JSONObject data = new JSONObject(PlatformInfo.getAllData());
        assertEquals("[\"23415\",\"Not Available\"]", data.getJSONArray("network_operator").toString());
        assertEquals("[\"Default Net\",\"Not Available\"]", data.getJSONArray("network_operator_names").toString());
        assertEquals("Not Available", data.getString("sim_operator_name"));

        // With a phone count of 0, the test expects a single entry: the network operator's.
        telephony.setPhoneCount(0);
        data = new JSONObject(PlatformInfo.getAllData());
        assertEquals("[\"23415\"]", data.getJSONArray("network_operator").toString());
        assertEquals("[\"Default Net\"]", data.getJSONArray("network_operator_names").toString());
    }

    @Test
    @Config(qualifiers = "land")
    public void orientationFollowsConfigurationAndRotation() throws Exception {
        assertEquals("LandscapeLeft", orientationAt(Surface.ROTATION_0));
        assertEquals("LandscapeRight", orientationAt(Surface.ROTATION_180));
        assertEquals("LandscapeLeft", orientationAt(Surface.ROTATION_90));
        assertEquals("LandscapeRight", orientationAt(Surface.ROTATION_270));

        // A landscape-natural tablet held in portrait.
        RuntimeEnvironment.setQualifiers("port");
        // Once the configuration is portrait, 270 reads Portrait and 90 reads PortraitUpsideDown.
        assertEquals("Portrait", orientationAt(Surface.ROTATION_270));
        assertEquals("PortraitUpsideDown", orientationAt(Surface.ROTATION_90));
    }

    @Test
    public void usedRamSumsTheSummaryStats() {
        // 20000 + 15000 + 5000 KiB, from Device.phone.
        assertEquals(40000, PlatformInfo.getUsedRAM());
    }

    @Test
    public void initializeStoresTheStoresReferrerAndUnbinds() throws Exception {
        GetInstallReferrerService store = new GetInstallReferrerService();
        store.recordInstall(activity.getPackageName(), "utm_source=test", 1700000000L, 1700000100L);
        Device.installStore(80837300, store);
        // Set first, so the assert below shows initialize clearing the flag when it stores a new
        // referrer.
        PlatformInfo.setInstallReferrerSent();

        PlatformInfo.initialize();
        // Runs the queued bind callback, where the referrer call and the store happen.
        shadowOf(Looper.getMainLooper()).idle();

        // install_referrer is expected empty, while the play_ keys hold the store's recorded
        // referrer and times in seconds.
        assertEquals("{\"install_referrer\":\"\",\"play_install_referrer\":\"utm_source=test\","
                + "\"play_install_begin\":1700000100,\"play_referrer_click\":1700000000}", PlatformInfo.getInstallReferrer());
        assertFalse(PlatformInfo.getInstallReferrerSent());
        // The single connection was unbound after the answer was read.
        assertEquals(1, application.getUnboundServiceConnections().size());
    }

    @Test
    public void storedReferrerDefaultsWhenNothingIsStored() {
        // With nothing stored: empty strings and -1 for both times.
        assertEquals("{\"install_referrer\":\"\",\"play_install_referrer\":\"\",\"play_install_begin\":-1,\"play_referrer_click\":-1}",
                PlatformInfo.getInstallReferrer());
    }

    @Test
    public void referrerSentFlagIsStored() {
        assertFalse(PlatformInfo.getInstallReferrerSent());
        PlatformInfo.setInstallReferrerSent();
        assertTrue(PlatformInfo.getInstallReferrerSent());
    }

    @Test
    public void withoutACompatibleStoreAnEmptyReferrerIsStoredOnce() {
        // With no store installed, an empty referrer is stored.
        PlatformInfo.initialize();
        assertEquals("", prefs().getString(PlatformInfo.INSTALL_REFERRER_PLAY_SHAREDPREF_KEY, null));
        // Cleared so that the next initialize isn't skipped by the stored value.
        prefs().edit().clear().commit();

        // One version below 80837300 still counts as no compatible store.
        Device.installStore(80837299, new GetInstallReferrerService());
        PlatformInfo.initialize();
        assertEquals("", prefs().getString(PlatformInfo.INSTALL_REFERRER_PLAY_SHAREDPREF_KEY, null));

        // A compatible store now, but the empty value stored above keeps initialize from binding.
        Device.installStore(80837300, new GetInstallReferrerService());
        PlatformInfo.initialize();
        assertTrue(application.getBoundServiceConnections().isEmpty());
    }

    @Test
    public void aFailedCallStoresNothingSoTheNextInitializeBindsAgain() {
        // Every transaction throws RemoteException, so the referrer call fails.
        Device.installStore(80837300, new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                throw new RemoteException("store died");
            }
        });
        PlatformInfo.initialize();
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing is stored after the failure, which leaves the next initialize free to bind.
        assertFalse(prefs().contains(PlatformInfo.INSTALL_REFERRER_PLAY_SHAREDPREF_KEY));

        PlatformInfo.initialize();
        // The first connection was unbound and a new one bound; its callback hasn't run, since the
        // looper isn't idled.
        assertEquals(1, application.getUnboundServiceConnections().size());
        assertEquals(1, application.getBoundServiceConnections().size());
    }

    private String orientationAt(int rotation) throws Exception {
        // Sets the default display's rotation, then reads the orientation PlatformInfo reports.
        shadowOf(((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()).setRotation(rotation);
        return new JSONObject(PlatformInfo.getAllData()).getString("device_orientation");
    }

    private void revoke(String permission) {
        // Clears the granted flag that Device.Permissions checks, for the app's own user.
        activity.getPackageManager().revokeRuntimePermission(activity.getPackageName(), permission, Process.myUserHandle());
    }

    private SharedPreferences prefs() {
        // The plug-in's referrer preferences file, opened so tests can read and clear it.
        return activity.getSharedPreferences(PlatformInfo.INSTALL_REFERRER_SHAREDPREF_NAME, Context.MODE_PRIVATE);
    }
}
