package com.pelridex.tamilradioshub;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Tells whether the device has a network to download over.
 */
public class NetworkChecker {

    /**
     * True when a network interface other than loopback is up.
     */
    public static boolean isOnline() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // No interfaces can be read, so none is up
        }
        return false;
    }
}
