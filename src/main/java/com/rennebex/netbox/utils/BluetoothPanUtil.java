package com.rennebex.netbox.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.lang.reflect.Method;

/**
 * Bluetooth PAN (tethering) profile. android.bluetooth.BluetoothPan is a hidden API, so its
 * profile id and isTetheringOn are reached by number and by reflection.
 */
public class BluetoothPanUtil {
    /** BluetoothProfile.PAN, hidden in the SDK. */
    private static final int PAN = 5;

    private static BluetoothPanUtil instance;

    private BluetoothPanUtil() {
    }

    /**
     * Asks the adapter for the PAN profile proxy; listener.onServiceConnected gets the
     * BluetoothPan object. Without a Bluetooth adapter nothing is asked.
     */
    public static synchronized BluetoothPanUtil getInstance(Context context, BluetoothProfile.ServiceListener listener) {
        if (instance == null) {
            instance = new BluetoothPanUtil();
        }
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter != null) {
            adapter.getProfileProxy(context, listener, PAN);
        }
        return instance;
    }

    /**
     * BluetoothPan.isTetheringOn() on the proxy. False when the call is not possible (no such
     * method, no permission), so the caller asks the user to turn tethering on.
     */
    public static boolean isTetherinOn(Object proxy) {
        try {
            Class<?> panClass = Class.forName("android.bluetooth.BluetoothPan");
            Method method = panClass.getDeclaredMethod("isTetheringOn");
            method.setAccessible(true);
            return (Boolean) method.invoke(proxy);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
