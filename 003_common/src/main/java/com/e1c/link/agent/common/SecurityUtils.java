/*
 * Generates random keys and PINs from one shared SecureRandom, and lists the IPv4 addresses of
 * active network interfaces.
 */
package com.e1c.link.agent.common;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

public class SecurityUtils {

	/**
	 * There are 62 symbols, so a default 10-character key has 62^10 possible values.
	 */
	protected static String keyString = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	protected static String pinString = "0123456789";

	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Default public ticket length for Link service.
	 * */
	public static final int TICKET_LENGTH = 10;
	/**
	 * Default PIN length for Link service.
	 * */
	public static final int PIN_LENGTH = 4;

	public static final String generateKey() {
		return generateKey(TICKET_LENGTH);
	}

	/**
	 * Each character is drawn independently and uniformly; a length of zero or less returns an
	 * empty string.
	 */
	public static final String generateKey(int length) {
		int codeLength = length;
		StringBuffer buffer = new StringBuffer();
		while (codeLength-- > 0) {
			buffer.append(keyString.charAt(RANDOM.nextInt(keyString.length())));
		}
		return buffer.toString();
	}

	public static final String generatePIN() {
		return generatePIN(PIN_LENGTH);
	}

	/**
	 * Digits only: the default 4-digit PIN has 10,000 possible values and may start with 0, so it
	 * must stay a string.
	 */
	public static final String generatePIN(int length) {
		int codeLength = length;
		StringBuffer buffer = new StringBuffer();
		while (codeLength-- > 0) {
			buffer.append(pinString.charAt(RANDOM.nextInt(pinString.length())));
		}
		return buffer.toString();
	}

	public static final Collection<InetAddress> getIP4() {
		Collection<InetAddress> ip4 = new ArrayList<>();
		Enumeration<NetworkInterface> nets;
		try {
			// If the interfaces cannot be listed, the result is an empty collection rather than
			// null.
			nets = NetworkInterface.getNetworkInterfaces();
		} catch (SocketException e) {
			return ip4;
		}

		netloop: for (NetworkInterface netIf : Collections.list(nets)) {
			try {
				// Point-to-point, virtual and down interfaces are skipped. A SocketException on
				// one interface skips only that interface.
				if (netIf.isPointToPoint() || netIf.isVirtual() || !netIf.isUp()) {
					continue netloop;
				}
				Enumeration<InetAddress> ias = netIf.getInetAddresses();
				if (!ias.hasMoreElements()) {
					continue netloop;
				}
				while (ias.hasMoreElements()) {
					InetAddress ia = ias.nextElement();
					// A 4-byte raw address is IPv4; 16-byte IPv6 addresses are dropped.
					if (ia.getAddress().length == 4) {
						ip4.add(ia);
					}
				}
			} catch (SocketException e) {
				continue netloop;
			}
		}
		return ip4;
	}

	public static final Collection<InetAddress> getLoopbackIP4() {
		// Returns a one-element list holding the first loopback address found among getIP4's
		// results. When none is present it returns null, not an empty list.
		Collection<InetAddress> ip4 = getIP4();
		Iterator<InetAddress> iter = ip4.iterator();
		while (iter.hasNext()) {
			InetAddress addr = iter.next();
			if (addr.isLoopbackAddress()) {
				ArrayList<InetAddress> ar = new ArrayList<>();
				ar.add(addr);
				return ar;
			}
		}
		return null;
	}
}
