package com.player.zaltv.device;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * The hardware addresses of the device's network interfaces.
 */
public final class DeviceMacAddresses {
    private DeviceMacAddresses() {
    }

    /**
     * Every interface's address as "AA:BB:CC:DD:EE:FF", joined with ","; interfaces without one
     * are left out, so the result may be "".
     */
    public static String get() {
        StringBuilder addresses = new StringBuilder();
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = networkInterface.getHardwareAddress();
                if (mac == null || mac.length == 0) {
                    continue;
                }
                if (addresses.length() > 0) {
                    addresses.append(',');
                }
                for (int i = 0; i < mac.length; i++) {
                    addresses.append(String.format(i == 0 ? "%02X" : ":%02X", mac[i]));
                }
            }
        } catch (SocketException e) {
            // the addresses read so far are kept
        }
        return addresses.toString();
    }
}
