package com.e1c.link.agent.common;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders dotted version strings such as 8.3.10.2580 by their numbers, highest first, so that the
 * first key of a sorted map is the newest version.
 */
public class VersionMapComparator implements Comparator<String>, Serializable {

	private static final long serialVersionUID = 6179414312526853472L;

	@Override
	public int compare(String a, String b) {
		String[] left = a.split("\\.");
		String[] right = b.split("\\.");
		for (int i = 0; i < Math.max(left.length, right.length); i++) {
			// A missing part counts as 0, so 8.3 and 8.3.0 tie on every part.
			String l = i < left.length ? left[i] : "0";
			String r = i < right.length ? right[i] : "0";
			int result;
			try {
				// The arguments are swapped so that higher numbers come first, for example 10
				// before 9, where text order would put 9 first.
				result = Long.compare(Long.parseLong(r.trim()), Long.parseLong(l.trim()));
			} catch (NumberFormatException e) {
				// A part that is not a number falls back to reverse text order.
				result = r.compareTo(l);
			}
			if (result != 0) {
				return result;
			}
		}
		// Reached only when every part ties, as with 8.3 and 8.3.0, and the nonzero result keeps
		// both as separate map keys.
		return b.compareTo(a);
	}
}
