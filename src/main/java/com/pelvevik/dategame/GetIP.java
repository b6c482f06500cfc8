/*
 * Returns the first non-loopback IPv4 address found while walking the network interfaces in
 * enumeration order, or null when there is none or the lookup throws SocketException.
 */
package com.pelvevik.dategame;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class GetIP {

  public GetIP() {
  }

  public static String getLocalIpAddress() {
    try {
      Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
      while(networkInterfaces.hasMoreElements()) {
        NetworkInterface networkInterface = networkInterfaces.nextElement();
        Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
        while(inetAddresses.hasMoreElements()) {
          InetAddress addr = inetAddresses.nextElement();
          if(!addr.isLoopbackAddress() && addr instanceof Inet4Address)
            return addr.getHostAddress();
        }
      }
    } catch (SocketException e) {
      e.printStackTrace();
    }
    return null;
  }

}
