package com.e1c.link.agent.common.systeminfo;

/**
 * Formats numbers for people.
 */
public class FormatUtil {

	/**
	 * Bytes in binary units, such as 1 KiB or 7.8 GiB.
	 */
	public static String formatBytes(long bytes) {
		return oshi.util.FormatUtil.formatBytes(bytes);
	}
}
