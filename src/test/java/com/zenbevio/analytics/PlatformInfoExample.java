/*
 * Runs PlatformInfo once on Device's phone and prints each public method's result, as a console
 * example rather than a check. The store binder must be installed and UnityPlayer.currentActivity
 * set before initialize(). The main looper is then idled so that the referrer is fetched and
 * stored before it is printed.
 */
package com.zenbevio.analytics;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.finsky.externalreferrer.GetInstallReferrerService;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The plug-in's start here. Robolectric hosts a game's activity on the phone that Device plays,
 * with the store's referrer service stand-in holding this app's install; then this class does
 * Unity's part: it sets UnityPlayer.currentActivity, calls initialize() and each public method of
 * PlatformInfo the way Unity's C# side does, and prints each answer.
 * Run it with: mvn test -Dtest=PlatformInfoExample
 */
@RunWith(RobolectricTestRunner.class)
public class PlatformInfoExample {

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Device.phone(activity);
        GetInstallReferrerService store = new GetInstallReferrerService();
        // Click and install-begin times are in seconds; getInstallReferrer reports them as
        // play_referrer_click and play_install_begin.
        store.recordInstall(activity.getPackageName(), "utm_source=example&utm_medium=banner", 1700000000L, 1700000100L);
        // 80837300 is the lowest version at which the tests show initialize binding.
        Device.installStore(80837300, store);

        UnityPlayer.currentActivity = activity;
        PlatformInfo.initialize();
        // Runs the bind callback that Robolectric queued, which fetches and stores the referrer.
        shadowOf(Looper.getMainLooper()).idle();

        print("getAllData", PlatformInfo.getAllData());
        print("getAllStaticData", PlatformInfo.getAllStaticData());
        print("getTotalStorageCapacity", PlatformInfo.getTotalStorageCapacity());
        print("getTotalDeviceRAM", PlatformInfo.getTotalDeviceRAM());
        print("getCellularInfo", PlatformInfo.getCellularInfo());
        print("getBatteryLevel", PlatformInfo.getBatteryLevel());
        print("getBatteryTemperature", PlatformInfo.getBatteryTemperature());
        print("isConnectedToVPN", PlatformInfo.isConnectedToVPN());
        print("getUsedRAM", PlatformInfo.getUsedRAM());
        print("getInstallReferrer", PlatformInfo.getInstallReferrer());
        print("getInstallReferrerSent", PlatformInfo.getInstallReferrerSent());
        // Printing the flag on both sides of this call shows the stored change.
        PlatformInfo.setInstallReferrerSent();
        print("getInstallReferrerSent after setInstallReferrerSent", PlatformInfo.getInstallReferrerSent());
    }

    private static void print(String method, Object result) {
        System.out.println(method + ": " + result);
    }
}
