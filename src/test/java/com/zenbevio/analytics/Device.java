/*
 * Seeds Robolectric with a fixed phone so that PlatformInfo's readers get known answers. phone()
 * grants permissions, posts the battery broadcast, and sets memory, storage, network, SIM and cell
 * state through Robolectric's shadows. installStore() adds a store package whose referrer service
 * binds to a given binder. The nested shadows chain: CellInfoPermission asks the package manager,
 * and Permissions answers from the grant flags that phone() and the tests' revokes change.
 * ProcessMemory reads a static that phone() sets, so phone() must run before any process-memory
 * read.
 */
package com.zenbevio.analytics;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Debug;
import android.os.Environment;
import android.os.IBinder;
import android.os.Process;
import android.telephony.CellInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.util.Arrays;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * Plays the parts of the device that Robolectric lacks, for the example and the tests.
 */
final class Device {

    /**
     * The store's package name; installStore registers a package under it, and the referrer
     * component is built on it.
     */
    private static final String STORE_PACKAGE = "com.android.vending";
    /**
     * One component serves both the resolve entry and the bind mapping in installStore, so a bind
     * that resolves the service intent reaches the binder passed there.
     */
    private static final ComponentName REFERRER_SERVICE = new ComponentName(STORE_PACKAGE,
            "com.google.android.finsky.externalreferrer.GetInstallReferrerService");

    /**
     * A phone with every permission granted, a 45% battery at 32.5 C, 3 GB of RAM, 4,000,000 KiB
     * free of 32,000,000, an LTE network, two SIM slots of which slot 0 holds operator 310/26 and
     * one registered LTE cell.
     */
    static void phone(Activity activity) {
        Application app = activity.getApplication();
        // Granting sets the granted bit in the package's requested-permission flags, which
        // Permissions reads; the tests expect the app to request exactly these three, in this
        // order.
        for (String permission : new String[]{Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION}) {
            app.getPackageManager().grantRuntimePermission(app.getPackageName(), permission, Process.myUserHandle());
        }
        // Level 45 of scale 100 reads as 0.45, and 325 tenths of a degree reads as 32.5 C.
        battery(45, 100, 325, BatteryManager.BATTERY_STATUS_CHARGING);

        // Private dirty sizes of 20000, 15000 and 5000 KiB, whose sum of 40000 is what the tests
        // expect from getUsedRAM.
        Debug.MemoryInfo processMemory = new Debug.MemoryInfo();
        processMemory.dalvikPrivateDirty = 20000;
        processMemory.nativePrivateDirty = 15000;
        processMemory.otherPrivateDirty = 5000;
        // Handed to the ProcessMemory shadow through its static field, so every pid queried gets
        // this one object.
        ProcessMemory.memory = processMemory;
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 3,000,000,000 bytes; the tests expect 2929687, that is 3,000,000,000 / 1024 = 2929687.5
        // with the fraction dropped.
        memory.totalMem = 3000000000L;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // 8,000,000 blocks with 1,000,000 free and 1,000,000 available; at the 4096-byte blocks
        // the tests assume, that gives 32,000,000 KiB in total and 4,000,000 KiB available.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 8000000, 1000000, 1000000);

        // A connected mobile network is the active one and no VPN network is set, so the tests
        // read vpn_connection as 0.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, true));

        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
        telephony.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        // Two slots but only one subscription, so the tests see a second operator entry of SimCard
        // Inactive for slot 1.
        telephony.setPhoneCount(2);
        telephony.setSimState(TelephonyManager.SIM_STATE_READY);
        telephony.setSimOperatorName("Example Mobile");
        // A single registered LTE cell, which the tests read back as cid 123456, lac 4321 and
        // signal -95.
        telephony.setAllCellInfo(Arrays.asList(CellInfoLteBuilder.newBuilder()
                .setRegistered(true)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setCi(123456).setTac(4321).build())
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-95).build())
                .build()));
        // Slot 0's operator, which the tests expect as 310026.
        shadowOf((SubscriptionManager) activity.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setMcc("310").setMnc("26")
                        .setCarrierName("Example Mobile").buildSubscriptionInfo());
    }

    /** The battery's sticky broadcast, as the system posts it. */
    static void battery(int level, int scale, int tenthsCelsius, int status) {
        // Sticky, so a receiver registered for ACTION_BATTERY_CHANGED gets this intent back at
        // once; a later call replaces it, as the battery status test does.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, tenthsCelsius)
                .putExtra(BatteryManager.EXTRA_STATUS, status));
    }

    /** The store app at the given version, with its referrer service answering through service. */
    static void installStore(int versionCode, IBinder service) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        PackageInfo store = new PackageInfo();
        store.packageName = STORE_PACKAGE;
        // The tests show 80837300 as the lowest version at which initialize binds; at 80837299 an
        // empty referrer is stored instead.
        store.versionCode = versionCode;
        packageManager.installPackage(store);

        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.serviceInfo = new ServiceInfo();
        resolveInfo.serviceInfo.packageName = STORE_PACKAGE;
        resolveInfo.serviceInfo.name = REFERRER_SERVICE.getClassName();
        // Registers the service under an intent carrying both the bind action and the component,
        // so a lookup of that service finds a ResolveInfo naming the store package and class.
        packageManager.addResolveInfoForIntent(new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE")
                .setComponent(REFERRER_SERVICE), resolveInfo);
        // A bindService to this component then hands service to the connection; Robolectric posts
        // that callback to the main looper, which is why the tests idle it.
        shadowOf(app).setComponentNameAndServiceForBindService(REFERRER_SERVICE, service);
    }

    /**
     * Checks this app's permissions against the user's grants, as a device does; Robolectric
     * grants every requested one.
     */
    @Implements(className = "android.app.ApplicationPackageManager")
    public static class Permissions extends ShadowApplicationPackageManager {
        @Implementation
        protected int checkPermission(String permission, String packageName) {
            // The package's live PackageInfo, whose flags grantRuntimePermission and
            // revokeRuntimePermission change, and whose arrays a test may replace outright.
            PackageInfo info = getInternalMutablePackageInfo(packageName);
            // An unknown package, a package with no requested permissions, or a permission the
            // package doesn't request all fall through to denied.
            for (int i = 0; info != null && info.requestedPermissions != null && i < info.requestedPermissions.length; i++) {
                if (info.requestedPermissions[i].equals(permission)) {
                    // A permission that is requested and flagged granted gives GRANTED; one that
                    // is requested but revoked gives DENIED.
                    return (info.requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0
                            ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
                }
            }
            return PackageManager.PERMISSION_DENIED;
        }
    }

    /** Refuses the cell list without fine location, as a device from API 29 does. */
    @Implements(TelephonyManager.class)
    public static class CellInfoPermission extends ShadowTelephonyManager {
        @Implementation
        protected List<CellInfo> getAllCellInfo() {
            Application app = RuntimeEnvironment.getApplication();
            // Goes through the package manager, so the Permissions shadow decides; coarse location
            // alone is denied here.
            if (app.getPackageManager().checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, app.getPackageName())
                    != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("getAllCellInfo needs ACCESS_FINE_LOCATION");
            }
            // Once granted, this returns the list set with setAllCellInfo, unchanged.
            return super.getAllCellInfo();
        }
    }

    /** Answers getProcessMemoryInfo, which Robolectric leaves unanswered. */
    @Implements(ActivityManager.class)
    public static class ProcessMemory extends ShadowActivityManager {
        /**
         * Static and shared by every instance; phone() sets it, and until something does, each
         * entry returned is null.
         */
        static Debug.MemoryInfo memory;

        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            // One entry per pid, all the same object; an empty pid array gives an empty array.
            Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
            Arrays.fill(infos, memory);
            return infos;
        }
    }
}
