/*
 * Stand-in for Windows: the members of jna-platform's class of this name that the agent calls, with
 * the same names and signatures, done with Linux means (see the standin.windows package).
 */
package com.sun.jna.platform.win32;

import com.sun.jna.Structure;
import com.sun.jna.ptr.IntByReference;

import standin.windows.Users;
import standin.windows.WindowsHome;

public interface Advapi32 {

	Advapi32 INSTANCE = new Advapi32() {

		/** ERROR_LOGON_FAILURE */
		private static final int LOGON_FAILURE = 1326;
		/** ERROR_INSUFFICIENT_BUFFER */
		private static final int INSUFFICIENT_BUFFER = 122;

		/**
		 * Checks the password against the users table; the token stands for the account.
		 */
		@Override
		public boolean LogonUser(String lpszUsername, String lpszDomain, String lpszPassword, int logonType,
				int logonProvider, WinNT.HANDLEByReference phToken) {
			// The domain, logon type and provider are ignored here, unlike Windows's LogonUser.
			Users.Entry user = Users.logon(lpszUsername, lpszPassword);
			if (user == null) {
				WindowsHome.setLastError(LOGON_FAILURE);
				return false;
			}
			phToken.setValue(new WinNT.HANDLE(user.sid));
			return true;
		}

		/**
		 * TokenGroups only: the groups of the account in the users table.
		 */
		@Override
		public boolean GetTokenInformation(WinNT.HANDLE tokenHandle, int tokenInformationClass,
				Structure tokenInformation, int tokenInformationLength, IntByReference returnLength) {
			// tokenInformationClass is never read, so every class gets the groups.
			Users.Entry user = Users.bySid(tokenHandle.getSid());
			int needed = 4 + 16 * user.groups.size();
			returnLength.setValue(needed);
			if (!(tokenInformation instanceof WinNT.TOKEN_GROUPS) || tokenInformationLength < needed) {
				WindowsHome.setLastError(INSUFFICIENT_BUFFER);
				return false;
			}
			WinNT.SID_AND_ATTRIBUTES[] groups = new WinNT.SID_AND_ATTRIBUTES[user.groups.size()];
			for (int i = 0; i < groups.length; i++) {
				groups[i] = new WinNT.SID_AND_ATTRIBUTES();
				groups[i].Sid = new WinNT.PSID.ByReference(user.groups.get(i));
			}
			((WinNT.TOKEN_GROUPS) tokenInformation).setGroups(groups);
			return true;
		}

		@Override
		public boolean IsValidSid(WinNT.PSID pSid) {
			return pSid != null && pSid.getSidString() != null && pSid.getSidString().matches("S-1(-\\d+)+");
		}

		@Override
		public boolean ConvertStringSidToSid(String sidString, WinNT.PSIDByReference sid) {
			// Always true, even for a malformed string, which Windows rejects.
			sid.setValue(new WinNT.PSID(sidString));
			return true;
		}

		/**
		 * Knows the builtin Administrators group alone.
		 */
		@Override
		public boolean IsWellKnownSid(WinNT.PSID pSid, int wellKnownSidType) {
			return wellKnownSidType == WinNT.WELL_KNOWN_SID_TYPE.WinBuiltinAdministratorsSid
					&& "S-1-5-32-544".equals(pSid.getSidString());
		}
	};

	boolean LogonUser(String lpszUsername, String lpszDomain, String lpszPassword, int logonType, int logonProvider,
			WinNT.HANDLEByReference phToken);

	boolean GetTokenInformation(WinNT.HANDLE tokenHandle, int tokenInformationClass, Structure tokenInformation,
			int tokenInformationLength, IntByReference returnLength);

	boolean IsValidSid(WinNT.PSID pSid);

	boolean ConvertStringSidToSid(String sidString, WinNT.PSIDByReference sid);

	boolean IsWellKnownSid(WinNT.PSID pSid, int wellKnownSidType);
}
