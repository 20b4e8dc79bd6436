/*
 * Stand-in for Windows: the members of jna-platform's class of this name that the agent calls, with
 * the same names and signatures, done with Linux means (see the standin.windows package).
 */
package com.sun.jna.platform.win32;

import com.sun.jna.Memory;
import com.sun.jna.Structure;

import java.util.Collections;
import java.util.List;

public interface WinNT {

	/** A logon token: the SID of the account it stands for */
	class HANDLE {
		private final String sid;

		public HANDLE(String sid) {
			this.sid = sid;
		}

		public String getSid() {
			return sid;
		}
	}

	class HANDLEByReference {
		private HANDLE value;

		public HANDLE getValue() {
			return value;
		}

		public void setValue(HANDLE value) {
			this.value = value;
		}
	}

	/** A security identifier, held as its string form */
	class PSID {
		private String sidString;

		public PSID() {
		}

		public PSID(String sidString) {
			this.sidString = sidString;
		}

		public String getSidString() {
			return sidString;
		}

		public static class ByReference extends PSID {
			public ByReference(String sidString) {
				super(sidString);
			}
		}
	}

	class PSIDByReference {
		private PSID value;

		public PSID getValue() {
			return value;
		}

		public void setValue(PSID value) {
			this.value = value;
		}
	}

	interface TOKEN_INFORMATION_CLASS {
		int TokenGroups = 2;
	}

	interface WELL_KNOWN_SID_TYPE {
		int WinBuiltinAdministratorsSid = 26;
	}

	class SID_AND_ATTRIBUTES {
		public PSID.ByReference Sid;
		public int Attributes;
	}

	/** The groups of a token; the buffer it is given only sizes it */
	class TOKEN_GROUPS extends Structure {
		public int GroupCount;
		private SID_AND_ATTRIBUTES[] groups = new SID_AND_ATTRIBUTES[0];

		public TOKEN_GROUPS(int size) {
			super(new Memory(size));
		}

		public SID_AND_ATTRIBUTES[] getGroups() {
			return groups;
		}

		public void setGroups(SID_AND_ATTRIBUTES[] groups) {
			this.groups = groups;
			this.GroupCount = groups.length;
		}

		@Override
		protected List<String> getFieldOrder() {
			// Only GroupCount is laid out in memory, and the groups stay in a Java field, whereas
			// JNA's structure lays out Groups after it.
			return Collections.singletonList("GroupCount");
		}

	}
}
