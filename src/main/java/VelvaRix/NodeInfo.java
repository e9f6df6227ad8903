/*
 * Derives a machine id that stays the same across runs for as long as the host name and network
 * hardware stay the same.
 */
package VelvaRix;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.TreeSet;
import java.util.UUID;

public class NodeInfo
{
	/**
	 * An id of this machine, made from its host name and hardware addresses.
	 */
	public static String getNodeId()
	{
		// Sorted, so the order in which interfaces are listed does not change the id.
		TreeSet<String> parts = new TreeSet<String>();

		try
		{
			parts.add(InetAddress.getLocalHost().getHostName());

			for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces()))
			{
				if (network.getHardwareAddress() != null)
					parts.add(Arrays.toString(network.getHardwareAddress()));
			}
		}
		catch (IOException e)
		{
			// If listing the interfaces fails after the host name was read, both go into the id.
			parts.add(System.getProperty("os.name") + System.getProperty("user.name"));
		}

		// nameUUIDFromBytes gives a version 3 UUID, which is the same for the same text.
		return UUID.nameUUIDFromBytes(parts.toString().getBytes(StandardCharsets.UTF_8)).toString();
	}
}
