/*
 * Classifies 1C infobase connection strings by protocol and extracts the address part of each
 * kind. getIbProtocol matches one combined pattern, converts the first captured keyword into an
 * IbProtocol through a lowercase lookup, and falls back to NONE. getWsURL, getSrvrName and
 * getFileName each apply their own pattern.
 */
package com.e1c.link.agent.common;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class E1CUtils {

	protected static String IB_PROTOCOL_REGEX = "(?=(?:FILE|WS))(^.*?)=|(?=^http[s]{0,1}://)(HTTP)|(?:(?:.*;)?(SRVR)(?:=)(?:\"|&quot;)?(?:.*?)(?:\"|&quot;)?(?:;))";

	public static Pattern IB_PROTOCOL_PATTERN = Pattern.compile(IB_PROTOCOL_REGEX, Pattern.CASE_INSENSITIVE);

	public static enum IbProtocol {

		HTTP("http"),
		WS("ws"),
		SRVR("srvr"),
		FILE("file"),
		NONE("none");

		private String ibProtocol;

		private static Map<String, IbProtocol> protocols = new HashMap<>();

		static {
			for(IbProtocol ibProto : values()) {
				protocols.put(ibProto.getProtocolName(), ibProto);
			}
		}

		private IbProtocol(String ibProtocol) {
			this.ibProtocol = ibProtocol;
		}

		public String getProtocolName() {
			return this.ibProtocol;
		}

		/**
		 * The lookup is case sensitive against the lowercase names, so callers must lowercase
		 * first; null and unknown names map to NONE.
		 */
		public static IbProtocol fromString(String candidateProtocol) {
			if(candidateProtocol == null) {
				return NONE;
			}
			IbProtocol ibProto = protocols.get(candidateProtocol);
			if(ibProto == null) {
				ibProto = NONE;
			}
			return ibProto;
		}
	}

	/**
	 * Example: Srvr="host:1541";Ref="b"; yields host, because the lazy name group stops before the
	 * optional :port part. The greedy lead makes the match use the last Srvr= in the string.
	 */
	protected static String srvrRegex = "^(?:.*)(?:SRVR=)(?:\"|&quot;)?(.*?)(?::.*?)?(?:\"|&quot;)?(?:;)";
	protected static String wsRegex = "^(?:WS=)(?:\"|&quot;)?(?:(.*?)(?:\";{0,1}|&quot;;{0,1})?)$";
	protected static String fileRegex = "^(?:FILE=)(?:\"|&quot;)?(?:(.*?)(?:\";{0,1}|&quot;;{0,1})?)$";

	public static String getWsURL(String connectionString) {
		Pattern p = Pattern.compile(wsRegex, Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(connectionString);
		if(m.find()) {
			return m.group(1);
		}
		return null;
	}

	public static String getSrvrName(String connectionString) {
		Pattern p = Pattern.compile(srvrRegex, Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(connectionString);
		if(m.find()) {
			return m.group(1);
		}
		return null;
	}

	public static String getFileName(String connectionString) {
		Pattern p = Pattern.compile(fileRegex, Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(connectionString);
		if(m.find()) {
			return m.group(1);
		}
		return null;
	}

	public static E1CUtils.IbProtocol getIbProtocol(String connectionString) {
		if(StringUtils.isNotEmpty(connectionString)) {
			Matcher m = IB_PROTOCOL_PATTERN.matcher(connectionString);
			String type = null;
			if(m.find()) {
				int groups = m.groupCount();
				if(groups > 0) {
					for(int i = 1; i <= groups; i++) {
						type = m.group(i);
						if(type != null) {
							return IbProtocol.fromString(type.toLowerCase());
						}
					}
				}
			}
		}
		return IbProtocol.NONE;
	}
}
