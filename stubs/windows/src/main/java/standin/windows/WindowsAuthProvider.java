/*
 * Stand-in for the Windows sign-in service that waffle calls: NTLM (with jcifs) and logon against
 * the users table, reporting the identity with its SID and groups. Calls the agent does not make
 * are refused.
 */
package standin.windows;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.sun.jna.platform.win32.Sspi;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.smb.NtlmPasswordAuthentication;
import waffle.windows.auth.IWindowsAccount;
import waffle.windows.auth.IWindowsAuthProvider;
import waffle.windows.auth.IWindowsComputer;
import waffle.windows.auth.IWindowsDomain;
import waffle.windows.auth.IWindowsIdentity;
import waffle.windows.auth.IWindowsImpersonationContext;
import waffle.windows.auth.IWindowsSecurityContext;

/**
 * Answers the provider calls from the users table rather than from the Windows security system. An
 * NTLM negotiate token gets a fresh random challenge kept per connection. The next token on that
 * connection is checked against the user's password, and the challenge is removed whether the
 * check passes or not. Identities and their groups are built from the same table.
 */
public class WindowsAuthProvider implements IWindowsAuthProvider {

	/** Server challenges of the NTLM handshakes in progress, by connection */
	private final Map<String, byte[]> challenges = new ConcurrentHashMap<String, byte[]>();

	@Override
	public IWindowsSecurityContext acceptSecurityToken(String connectionId, byte[] token, String securityPackage) {
		try {
			if (token.length > 8 && token[8] == 1) {
				byte[] challenge = new byte[8];
				new java.security.SecureRandom().nextBytes(challenge);
				challenges.put(connectionId, challenge);
				Type2Message type2 = new Type2Message(new Type1Message(token), challenge, WindowsHome.computerName());
				return context(securityPackage, type2.toByteArray(), true, null);
			}
			byte[] challenge = challenges.remove(connectionId);
			Type3Message type3 = new Type3Message(token);
			Users.Entry user = Users.byName(type3.getUser());
			if (challenge == null || user == null || user.password.isEmpty()
					|| !answers(type3, user.password, challenge)) {
				throw new SecurityException("The logon attempt failed for " + type3.getUser());
			}
			return context(securityPackage, null, false, identity(user));
		} catch (java.io.IOException e) {
			throw new SecurityException("Not an NTLM token", e);
		}
	}

	/**
	 * Whether the NT response of the client answers the challenge with the password: NTLMv2,
	 * NTLM2 session response or NTLMv1.
	 */
	private static boolean answers(Type3Message type3, String password, byte[] challenge) throws java.io.IOException {
		byte[] nt = type3.getNTResponse();
		if (nt == null) {
			return false;
		}
		if (nt.length > 24) {
			try {
				String domain = type3.getDomain() == null ? "" : type3.getDomain();
				Mac mac = Mac.getInstance("HmacMD5");
				mac.init(new SecretKeySpec(NtlmPasswordAuthentication.nTOWFv2(domain, type3.getUser(), password),
						"HmacMD5"));
				mac.update(challenge);
				mac.update(nt, 16, nt.length - 16);
				return MessageDigest.isEqual(mac.doFinal(), Arrays.copyOf(nt, 16));
			} catch (java.security.GeneralSecurityException e) {
				return false;
			}
		}
		byte[] lm = type3.getLMResponse();
		if (lm != null && lm.length == 24 && MessageDigest.isEqual(nt, NtlmPasswordAuthentication
				.getNTLM2Response(NtlmPasswordAuthentication.nTOWFv1(password), challenge, Arrays.copyOf(lm, 8)))) {
			return true;
		}
		return MessageDigest.isEqual(nt, NtlmPasswordAuthentication.getNTLMResponse(password, challenge));
	}

	@Override
	public void resetSecurityToken(String connectionId) {
		challenges.remove(connectionId);
	}

	@Override
	public IWindowsIdentity logonUser(String username, String password) {
		Users.Entry user = Users.logon(username, password);
		if (user == null) {
			throw new SecurityException("The logon attempt failed for " + username);
		}
		return identity(user);
	}

	@Override
	public IWindowsIdentity logonDomainUser(String username, String domain, String password) {
		// The domain is ignored here, unlike waffle, which passes it to the Windows logon, so any
		// domain gives the same user.
		return logonUser(username, password);
	}

	@Override
	public IWindowsIdentity logonDomainUserEx(String username, String domain, String password, int logonType,
			int logonProvider) {
		// The logon type and provider are ignored as well.
		return logonUser(username, password);
	}

	@Override
	public IWindowsAccount lookupAccount(String username) {
		Users.Entry user = Users.byName(username);
		if (user == null) {
			throw new SecurityException("No account " + username);
		}
		return account(user);
	}

	@Override
	public IWindowsComputer getCurrentComputer() {
		throw new UnsupportedOperationException("getCurrentComputer");
	}

	@Override
	public IWindowsDomain[] getDomains() {
		throw new UnsupportedOperationException("getDomains");
	}

	private static IWindowsAccount account(final Users.Entry user) {
		return new IWindowsAccount() {
			public String getSidString() {
				return user.sid;
			}

			public String getFqn() {
				return user.domain + "\\" + user.name;
			}

			public String getName() {
				return user.name;
			}

			public String getDomain() {
				return user.domain;
			}
		};
	}

	private static IWindowsIdentity identity(final Users.Entry user) {
		final List<IWindowsAccount> groups = new ArrayList<IWindowsAccount>();
		for (String sid : user.groups) {
			Users.Entry group = Users.bySid(sid);
			if (group != null) {
				groups.add(account(group));
			}
		}
		return new IWindowsIdentity() {
			public String getSidString() {
				return user.sid;
			}

			public byte[] getSid() {
				// Gives the bytes of the SID string, not the binary SID that waffle returns.
				return user.sid.getBytes();
			}

			public String getFqn() {
				return user.domain + "\\" + user.name;
			}

			public IWindowsAccount[] getGroups() {
				return groups.toArray(new IWindowsAccount[0]);
			}

			public IWindowsImpersonationContext impersonate() {
				throw new UnsupportedOperationException("impersonate");
			}

			public void dispose() {
			}

			public boolean isGuest() {
				// Always false here, while waffle asks Windows whether the identity is the guest
				// account.
				return false;
			}
		};
	}

	private static IWindowsSecurityContext context(final String securityPackage, final byte[] token,
			final boolean more, final IWindowsIdentity identity) {
		return new IWindowsSecurityContext() {
			public String getSecurityPackage() {
				return securityPackage;
			}

			public String getPrincipalName() {
				return identity == null ? null : identity.getFqn();
			}

			public byte[] getToken() {
				return token;
			}

			public boolean isContinue() {
				return more;
			}

			public IWindowsIdentity getIdentity() {
				return identity;
			}

			public Sspi.CtxtHandle getHandle() {
				return null;
			}

			public void initialize(Sspi.CtxtHandle continueCtx, Sspi.SecBufferDesc continueToken, String targetName) {
				throw new UnsupportedOperationException("initialize");
			}

			public IWindowsImpersonationContext impersonate() {
				throw new UnsupportedOperationException("impersonate");
			}

			public void dispose() {
			}
		};
	}
}
