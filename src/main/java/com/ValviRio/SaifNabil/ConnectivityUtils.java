/*
 * Tells whether the device has any working network link by scanning the JVM's network interfaces,
 * without using an Android connectivity service.
 */
package com.ValviRio.SaifNabil;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

final class ConnectivityUtils
{
	private ConnectivityUtils() {}

	// Connected when a network interface other than loopback is up.
	static boolean isConnected()
	{
		try
		{
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			if (interfaces == null)
				return false;
			for (NetworkInterface networkInterface : Collections.list(interfaces))
			{
				if (networkInterface.isUp() && !networkInterface.isLoopback())
					return true;
			}
		}
		catch (SocketException ignored) {}
		// Reached when no interface qualifies, or when listing or querying interfaces throws
		// SocketException.
		return false;
	}
}
