/*
 * Resolves the local machine's IP address and hostname once, in a static initializer, honoring the
 * optional jeus.net.localip and jeus.net.localhostname settings. It tries
 * InetAddress.getLocalHost() first, then scans the network interfaces, and finally falls back to a
 * loopback address. If nothing qualifies it throws, which fails initialization of this class. The
 * results are cached in static fields that the accessors return, and getByName uses them to avoid
 * a lookup for the local name.
 */
package jeus.util.properties;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Enumeration;

public class JeusNetPropertyValues {

	public static final String LOCAL_LOOPBACK_ADDRESS = "127.0.0.1";

	/**
	 * ip address of local machine.
	 * 
	 * @see jeus.util.properties.JeusNetProperties#DEFAULT_LOCAL_IP
	 */
	public static final String LOCAL_HOSTADDRESS;

	/**
	 * hostname of local machine.
	 * 
	 * @see jeus.util.properties.JeusNetProperties#DEFAULT_LOCAL_HOSTNAME
	 */
	public static String LOCAL_HOSTNAME;

	/**
	 * full hostname of local machine.
	 * 
	 * @see jeus.util.properties.JeusNetProperties#DEFAULT_LOCAL_HOSTNAME
	 */
	public static final String LOCAL_FULL_HOSTNAME;

	private static final InetAddress LOCAL_INETADDRESS;

	static {
		InetAddress local_address = null;
		try {
			InetAddress address = InetAddress.getLocalHost();
			// getLocalHost is accepted only if it satisfies the configured IP; with no IP
			// configured, any address passes, even a loopback one.
			if (isAddressMatch(address)) {
				local_address = address;
			}
		} catch (UnknownHostException e) {
			System.out.println("[NetworkConfiguration] Fail to execute getLocalHost()");
		}

		// Fallback scan over all interfaces; detectedIP collects the rejected hostname/ip pairs so
		// that the failure message can list them.
		if (local_address == null) { // search for a proper address
			String detectedIP = "";
			InetAddress candiAddress = null;
			try {
				Enumeration e = NetworkInterface.getNetworkInterfaces();
				while (e.hasMoreElements()) {
					NetworkInterface ni = (NetworkInterface) e.nextElement();
					Enumeration e1 = ni.getInetAddresses();
					next: while (e1.hasMoreElements()) {
						InetAddress inetAddress = (InetAddress) e1.nextElement();
						if (!inetAddress.isLoopbackAddress()) {
							// With neither IP nor hostname configured, any non-loopback address is
							// taken; break next leaves only this interface's address loop, and the
							// outer loop goes on to the next interface.
							if (JeusNetProperties.DEFAULT_LOCAL_IP == null && JeusNetProperties.DEFAULT_LOCAL_HOSTNAME == null) {
								local_address = inetAddress;
								break next;
							} else if (isAddressMatch(inetAddress)) {
								local_address = inetAddress;
								break next;
							} else {
								String localAddress = inetAddress.getHostAddress();
								String hostName = inetAddress.getHostName();
								detectedIP += hostName + "/" + localAddress + ",";
							}
						} else {
							// Loopback addresses are held as a last resort; only the one seen last
							// is kept.
							candiAddress = inetAddress;
						}
					}
				}
			} catch (Exception e1) {
				throw new RuntimeException(e1);
			}

			if (local_address == null) {
				// The loopback candidate is still checked against the configured IP, so a
				// configured non-loopback IP with no match makes the class fail to load.
				if (candiAddress != null && isAddressMatch(candiAddress)) {
					local_address = candiAddress;
				} else {
					throw new RuntimeException("No match local IP address : " + JeusNetProperties.DEFAULT_LOCAL_IP + ", detected ip : " + detectedIP);
				}
			}
		}

		String localHostName;		
		// A configured hostname overrides the resolved one, even if it does not belong to the
		// chosen address.
		if (JeusNetProperties.DEFAULT_LOCAL_HOSTNAME != null) {
		    localHostName = JeusNetProperties.DEFAULT_LOCAL_HOSTNAME;
		} else {
		    localHostName = local_address.getHostName();
		}

		LOCAL_INETADDRESS = local_address;
		LOCAL_HOSTADDRESS = local_address.getHostAddress();
		LOCAL_FULL_HOSTNAME = localHostName;
		// The short name is the part before the first dot, e.g. app01.lab.test gives app01; a name
		// without a dot is used whole.
		if (localHostName.indexOf('.') != -1) {
		    LOCAL_HOSTNAME = localHostName.substring(0, localHostName.indexOf('.'));
		} else {
		    LOCAL_HOSTNAME = localHostName;
		}
	}

	public static void printNetworkConfiguration() {
		System.out.println("[Network Configuration]" 
				+ " default local hostname : " + JeusNetProperties.DEFAULT_LOCAL_HOSTNAME
				+ ", default local ip : " + JeusNetProperties.DEFAULT_LOCAL_IP
				+ ", local inetaddress : " + LOCAL_INETADDRESS
                + ", local host address : " + LOCAL_HOSTADDRESS
				+ ", full host name : " + LOCAL_FULL_HOSTNAME
				+ ", local hostname : " + LOCAL_HOSTNAME);
	}

	private static boolean isAddressMatch(InetAddress inetAddress) {
		String localAddress = inetAddress.getHostAddress();
		String hostName = inetAddress.getHostName();
		// Only the IP decides the match; a hostname mismatch prints a warning but still returns
		// true.
		boolean result = (JeusNetProperties.DEFAULT_LOCAL_IP == null || JeusNetProperties.DEFAULT_LOCAL_IP.equals(localAddress));
		if (result && JeusNetProperties.DEFAULT_LOCAL_HOSTNAME != null && !JeusNetProperties.DEFAULT_LOCAL_HOSTNAME.equals(hostName)) {
			// log a warning message.
			System.out.println("[WARNING] The local IP is matched to the specified IP, but not for the host name, specified host name : " + JeusNetProperties.DEFAULT_LOCAL_HOSTNAME
					+ ", the host name of the IP : " + hostName);
		}
		return result;
	}

	public static InetAddress getLocalInetAddress() {
		return LOCAL_INETADDRESS;
	}

	public static InetAddress getByName(String host) throws UnknownHostException {
		// An exact, case-sensitive match against the cached full hostname or the literal localhost
		// returns the cached address without a lookup; a null host throws NullPointerException.
		if (host.equals(LOCAL_FULL_HOSTNAME) || host.equals("localhost")) {
			return LOCAL_INETADDRESS;
		} else {
			return InetAddress.getByName(host);
		}
	}
}
