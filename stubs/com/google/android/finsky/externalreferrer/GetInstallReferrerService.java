/*
 * Records installs per package and answers the first transaction with the recorded Bundle for the
 * request's package_name, or a zero flag if none; other codes get Binder's default handling.
 */
package com.google.android.finsky.externalreferrer;

import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the app store's install referrer service, which only the store app provides on a
 * device. It answers the referrer call for the package_name in the request with what was recorded
 * for that package at install, and with no answer for a package it has no record of. Left out of
 * the packaged jar.
 */
public class GetInstallReferrerService extends Binder {

    private static final String DESCRIPTOR = "com.google.android.finsky.externalreferrer.IGetInstallReferrerService";

    private final Map<String, Bundle> installs = new HashMap<String, Bundle>();

    /** Records what the store knows of an install: the referrer and its times in seconds. */
    public void recordInstall(String packageName, String referrer, long referrerClickSeconds, long installBeginSeconds) {
        Bundle install = new Bundle();
        install.putString("install_referrer", referrer);
        install.putLong("referrer_click_timestamp_seconds", referrerClickSeconds);
        install.putLong("install_begin_timestamp_seconds", installBeginSeconds);
        installs.put(packageName, install);
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != FIRST_CALL_TRANSACTION) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        Bundle request = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : new Bundle();
        Bundle install = installs.get(request.getString("package_name"));
        reply.writeNoException();
        if (install == null) {
            reply.writeInt(0);
        } else {
            reply.writeInt(1);
            install.writeToParcel(reply, 0);
        }
        return true;
    }
}
