/*
 * Checks interface state only: an interface that is up says nothing about whether any host can be
 * reached.
 */
package com.lorribex.zm;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Network checks for callers that have no Context to ask the ConnectivityManager.
 */
public class NetworkUtils {
    /**
     * @return true when a network interface other than loopback is up
     */
    public static boolean isAvailable() {
        try {
            // getNetworkInterfaces may return null when the device has none, hence the null test.
            // A SocketException also ends in false.
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

            while(interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();

                if(networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        }
        catch(SocketException ex) {
            ex.printStackTrace();
        }

        return false;
    }
}
