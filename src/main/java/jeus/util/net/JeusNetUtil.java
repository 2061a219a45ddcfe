/*
 * Decides when the class loads whether local connections may use pipe sockets and where pipe files
 * live, then opens sockets to match. The static block loads the JeusNet native library. It turns
 * pipes off on Windows, when the library is missing, or when the system property jeus.pipe.enable
 * is "false". It sets jeusPipePath from jeus.pipe.path or else JEUS_HOME, and webtobPipePath from
 * the JEUS_WSDIR or WEBTOBDIR environment variable. getSocket returns a PipeSocket for addresses
 * that name this host and a TCP socket otherwise. getWebtobSocket does the same with a numbered
 * pipe file, and on Windows it can open a WinIPCSocket on a derived port.
 */
package jeus.util.net;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.DecimalFormat;

import jeus.util.JeusBootstrapProperties;
import jeus.util.JeusSocket;
import jeus.util.properties.JeusNetPropertyValues;

public class JeusNetUtil {
	public static boolean pipeSupported;
	public static String jeusPipePath;
	public static File jeusPipePathDir;

	private static String webtobPipePath = null;

	private static boolean isWindows = false;
	/**
	 * Literal prefix plus at least three digits: 7 formats as "hthd007" and 1234 as "hthd1234".
	 */
	private static DecimalFormat webtobPathFormat = new DecimalFormat(
			"'hthd'000");

	static {
		boolean libraryLoaded = true;
		try {
			System.loadLibrary("JeusNet");
		} catch (UnsatisfiedLinkError ex) {
			System.out
					.println("Do not support pipe socket (No JeusNet library)");
			libraryLoaded = false;
		}

		jeusPipePath = null;
		webtobPipePath = null;

		if (System.getProperty("os.name").startsWith("Windows")) {
			pipeSupported = false;
			isWindows = true;
		} else {
			pipeSupported = libraryLoaded;
		}

		String disable = System.getProperty("jeus.pipe.enable");
		if ((null != disable) && (disable.equalsIgnoreCase("false"))) {
			pipeSupported = false;
		}
		if (pipeSupported) {
			String path = System.getProperty("jeus.pipe.path");
			if (path != null) {
				// A trailing separator is dropped, so "/tmp/pipes/" gives jeusPipePath
				// "/tmp/pipes/path/".
				if (path.endsWith(File.separator)) {
					path = path.substring(0, path.length() - 1);
				}
				try {
					jeusPipePath = path + File.separator + "path"
							+ File.separator;
					jeusPipePathDir = new File(jeusPipePath);
					if (!jeusPipePathDir.exists()) {
						jeusPipePathDir.mkdirs();
					}
				} catch (Exception e) {
					// Clearing path sends control into the JEUS_HOME fallback below.
					path = null;
				}
			}
			// With no usable jeus.pipe.path, the pipe directory is "path" under JEUS_HOME; if
			// JEUS_HOME is null as well, jeusPipePath stays null.
			if (path == null) {
				String jeusHome = JeusBootstrapProperties.JEUS_HOME;
				try {
					if (jeusHome != null) {
						jeusPipePath = jeusHome + File.separator + "path"
								+ File.separator;
						jeusPipePathDir = new File(jeusPipePath);
						if (!jeusPipePathDir.exists()) {
							jeusPipePathDir.mkdirs();
						}
					}
				} catch (Exception e) {
				}
			}

			String webtobHome = null;
			try {
				if (pipeSupported) {
					webtobHome = PipeSocketImpl.getenv("JEUS_WSDIR");
					if (webtobHome == null) {
						webtobHome = PipeSocketImpl.getenv("WEBTOBDIR");
					}
				}
				// An empty variable is ignored, and the separator check makes sure "path" is
				// joined with exactly one separator.
				if (webtobHome != null && webtobHome.length() > 0) {
					if (webtobHome.endsWith(File.separator)) {
						webtobPipePath = webtobHome + "path" + File.separator;
					} else {
						webtobPipePath = webtobHome + File.separator + "path"
								+ File.separator;
					}
					File webtobPipePathDir = new File(webtobPipePath);
					if (!webtobPipePathDir.exists()) {
						webtobPipePathDir.mkdirs();
					}
				}
			} catch (Exception e) {
			}
		}
	}

	public static Socket getSocket(String addr, int port)
			throws UnknownHostException, IOException {
		// -1 means no connect timeout.
		return getSocket(addr, port, -1);
	}

	public static Socket getSocket(String addr, int port, int timeout)
			throws UnknownHostException, IOException {
		return getSocket(addr, port, timeout, false);
	}

	public static Socket getSocket(String addr, int port, int timeout,
			boolean nopipe) throws UnknownHostException, IOException {
		if (pipeSupported && !nopipe) {
			String localHostAddress, localHostName, localShortName;
			try {
				InetAddress localAddr = JeusNetPropertyValues.getLocalInetAddress();
				localHostAddress = localAddr.getHostAddress();
				localHostName = localAddr.getHostName();
				// The short name is the host name up to its first dot, so "app1.example.com" also
				// matches "app1".
				int pos = localHostName.indexOf(".");
				if (pos > 0) {
					localShortName = localHostName.substring(0, pos);
				} else {
					localShortName = localHostName;
				}
			} catch (Exception e) {
				localHostAddress = "";
				localHostName = "";
				localShortName = "";
			}
			if (addr.equals(JeusNetPropertyValues.LOCAL_LOOPBACK_ADDRESS) || addr.equals("localhost")
					|| addr.equals(localHostAddress) || addr.equals(localHostName)
					|| addr.equals(localShortName)) {
				// The pipe file is named by port, so port 5000 gives jeusPipePath followed by
				// "5000".
				String path = jeusPipePath + port;
				return new PipeSocket(path, port);
			}
		}
		// A remote host, or no pipe: a TCP socket, with the connect timeout when one is given.
		return (timeout > 0) ? JeusSocket.getConnection(addr, port, timeout) : new Socket(addr, port);
	}

	public static Socket getWebtobSocket(String customWebtobPipePath,
			String addr, int port, int hthno, boolean disablePipe)
			throws UnknownHostException, IOException {
		return getWebtobSocket(customWebtobPipePath, addr, port, hthno,
				disablePipe, -1);
	}

	public static Socket getWebtobSocket(String customWebtobPipePath,
			String addr, int port, int hthno, boolean disablePipe, int ipcbase)
			throws UnknownHostException, IOException {
		// Unlike getSocket, no short host name is compared here.
		String localHostAddress, localHostName;
		try {
			InetAddress localAddr = JeusNetPropertyValues.getLocalInetAddress();
			localHostAddress = localAddr.getHostAddress();
			localHostName = localAddr.getHostName();
		} catch (Exception e) {
			localHostAddress = "";
			localHostName = "";
		}
		if (pipeSupported && !disablePipe) {
			if (addr.equals(JeusNetPropertyValues.LOCAL_LOOPBACK_ADDRESS) || addr.equals("localhost")
					|| addr.equals(localHostAddress) || addr.equals(localHostName)) {
				// With no known pipe directory, a local address falls back to TCP.
				if (webtobPipePath == null) {
					return new Socket(addr, port);
				}
				String webtobpathdir = webtobPipePath;
				// A caller's directory replaces the default; the file name is appended to it
				// directly, so it must end with a separator.
				if (customWebtobPipePath != null) {
					webtobpathdir = customWebtobPipePath;
				}
				String path = webtobPathFormat.format(hthno);
				return new WebtobPipeSocket(webtobpathdir + path, port,
						hthno);
			} else {
				return new Socket(addr, port);
			}
		} else {
			if(!pipeSupported) {
				// Only when pipes are unsupported, not merely disabled, a Windows host with
				// ipcbase above 0 connects locally on loopback at ipcbase + 4 + hthno; for
				// example, ipcbase 9000 and hthno 2 give port 9006.
				if (isWindows && ipcbase > 0) {
					if (addr.equals(JeusNetPropertyValues.LOCAL_LOOPBACK_ADDRESS) || addr.equals("localhost")
							|| addr.equals(localHostAddress) || addr.equals(localHostName)) {
						return new WinIPCSocket(JeusNetPropertyValues.LOCAL_LOOPBACK_ADDRESS, ipcbase + 4 + hthno);
					}
				} 
			} 
			return new Socket(addr, port);
		}
	}
}
