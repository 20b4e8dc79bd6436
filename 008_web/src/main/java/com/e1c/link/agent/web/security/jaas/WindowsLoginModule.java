/*
 * Authenticates a user name and password against Windows through JNA's LogonUser, then admits only
 * users who are either the owner of the running process or members of the local administrators
 * group. login() gathers the credentials through the callback handler, normalizes the name and
 * stores the resulting token handle in winUserRef. commit() reads the user SID and the group SIDs
 * from that handle and adds a WindowsPrincipal to the Subject. commit() and getWindowsGroups()
 * therefore depend on a successful login() first.
 */
package com.e1c.link.agent.web.security.jaas;

import com.e1c.link.agent.common.WindowsUtils;
import com.sun.jna.platform.win32.Advapi32;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Advapi32Util.Account;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WindowsLoginModule implements LoginModule {
    private final static Logger LOG = LoggerFactory.getLogger(WindowsLoginModule.class);

    private CallbackHandler callbackHandler;
    private Subject subject;

    /**
     * Set by login() and checked by commit(); commit() does nothing but return false while it is
     * false.
     */
    private boolean succeeded;
    /**
     * Built as "name@domain" from the account record of the logon token, not from the typed text,
     * and used for the principal and for log messages.
     */
    private String username;

    /**
     * Token handle that LogonUser fills in; it stays null until the first successful
     * authentication, and getWindowsGroups() refuses to run without it.
     */
    private WinNT.HANDLEByReference winUserRef;

    @Override
    public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState, Map<String, ?> options) {
        this.subject = subject;
        this.callbackHandler = callbackHandler;
    }

    @Override
    public boolean login() throws LoginException {
        // The casts after handle() depend on this order: the name callback is at index 0 and the
        // password callback at index 1.
        Callback[] callbacks = new Callback[2];
        callbacks[0] = new NameCallback("name:");
        callbacks[1] = new PasswordCallback("password:", false);

        try {
            // Both handler failures are turned into a plain LoginException that carries no cause.
            callbackHandler.handle(callbacks);
        }
        catch (IOException ioe) {
            throw new LoginException("Oops, IOException calling handle on callbackHandler");
        }
        catch (UnsupportedCallbackException uce) {
            throw new LoginException("Oops, UnsupportedCallbackException calling handle on callbackHandler");
        }

        // at this point, the callbacks are populated
        NameCallback nameCallback = (NameCallback) callbacks[0];
        PasswordCallback passwordCallback = (PasswordCallback) callbacks[1];

        String name = nameCallback.getName();
        String password = new String(passwordCallback.getPassword());

        // A blank password such as "   " is rejected before Windows is contacted.
        if(StringUtils.isBlank(password)) {
            throw new LoginException("Empty password is not allowed in form-login");
        } else {
            LOG.trace("Authenticating user {}", name);
        }

        String login;
        String hostname;

        boolean domainFirst = true;
        int idxdelim = name.indexOf("\\");
        if (idxdelim <0) {
            domainFirst = false;
            idxdelim = name.indexOf("@");
        }

        String domain;
        // A delimiter at index 0 or a missing one (-1) falls to the else branch, so the whole name
        // is used as the login.
        if(idxdelim>0) {
            if(domainFirst) {
                // For example, "CORP\alice" gives idxdelim 4, domain "CORP" and login
                // "alice@CORP", which is the "user@domain" form.
                domain = name.substring(0, idxdelim);
                idxdelim++;
                login = name.substring(idxdelim);
                login = login + "@" + domain;
            } else {
                domain = name.substring(0, idxdelim);
                idxdelim++;
                login = name.substring(idxdelim);
                login = name;
            }
        } else {
            hostname = System.getenv("COMPUTERNAME");
            domain = name;
            login = name;
        }

        // Any Windows failure shows up here as false, because jnaAuthenticate catches its own
        // exceptions.
        succeeded = jnaAuthenticate(login, password);
        if (succeeded) {
            // Windows resolves the account from the token, so the principal name reflects how
            // Windows records the user, for example "alice@CORP".
            Account userAccount = Advapi32Util.getTokenAccount(winUserRef.getValue());
            username = (new StringBuilder(userAccount.name)).append("@").append(userAccount.domain).toString();
            LOG.info("Success! {} is logged in!", username);
        } else {
            LOG.debug("Failure! You don't get to log in");
            // Failure throws instead of returning, so login() never returns false.
            throw new FailedLoginException("Sorry! No login for you.");
        }

        // Reaching this line means authentication succeeded, so the value is always true.
        return succeeded;
    }

    @Override
    public boolean commit() throws LoginException {
        LOG.debug("Commiting login... for succeeded={}", succeeded);
        if(succeeded) {
            try {
                // SID strings of the local administrators group and of the process owner; the
                // group map below is keyed by the same SID string form.
                String sBuiltinAdminSid = WindowsUtils.getLocalAdminGroupSid();
                LOG.debug("Builtin admin sid: {}", sBuiltinAdminSid);
                String javaOwnerSid = WindowsUtils.getOwnerSid();
                LOG.debug("Java owner sid: {}", javaOwnerSid);

                Map<String, Account> winGroups = getWindowsGroups();
                // The check uses containsKey, so a group whose account lookup failed still counts
                // because its key is kept with a null value.
                boolean isBuiltinAdmin = winGroups.containsKey(sBuiltinAdminSid);
                Account winUserAccount = Advapi32Util.getTokenAccount(winUserRef.getValue());
                String winUserSid = winUserAccount.sidString;
                LOG.debug("Windows user sid: {}", winUserSid);
                boolean isJavaOwner = winUserSid.equals(javaOwnerSid);

                LOG.debug("{} is javaOwner: {}, builtinAdmin: {}", username, isJavaOwner, isBuiltinAdmin);
                // Admission rule: the user is either the process owner or a member of the local
                // administrators group; anyone else is refused even with valid Windows
                // credentials.
                if(isJavaOwner || isBuiltinAdmin) {
                    WindowsPrincipal userPrincipal = new WindowsPrincipal(username);
                    userPrincipal.setWindowsGroups(winGroups);
                    if(!subject.getPrincipals().contains(userPrincipal)) {
                        subject.getPrincipals().add(userPrincipal);
                    }
                    return true;
                } else {
                    LOG.warn("{} is rejected!", username);
                    return false;
                }

            }catch (Exception e) {
                LOG.error("login error for {}", username);
                if(LOG.isDebugEnabled()) {
                    LOG.debug("REASON", e);
                }
                throw new LoginException();
            }
        } else {
            return false;
        }

    }

    @Override
    public boolean abort() throws LoginException {
        // Both abort() and logout() only log and return false; they leave the Subject and
        // winUserRef unchanged.
        LOG.debug("ABORT");
        return false;
    }

    @Override
    public boolean logout() throws LoginException {
        LOG.debug("LOGOUT");
        return false;
    }

    /**
     * Returns true only when LogonUser accepts the credentials, and stores the token handle in
     * winUserRef only in that case.
     */
    private boolean jnaAuthenticate(String loginName, String password) {
        boolean bSucceeded = false;
        WinNT.HANDLEByReference phUser = new WinNT.HANDLEByReference();
        // With a null domain, LogonUser takes the domain from a UPN-form name such as
        // "alice@CORP", which is the form login() produces.
        String domainName = null;
        try {
            LOG.trace("Trying to authenticate in Windows {}", loginName);

            bSucceeded = Advapi32.INSTANCE.LogonUser(
                    loginName,
                    domainName,
                    password,
                    WinBase.LOGON32_LOGON_NETWORK,
                    WinBase.LOGON32_PROVIDER_DEFAULT,
                    phUser);
            if (!bSucceeded) {
                // The Windows error code is wrapped so that the catch below logs it; the caller
                // still receives only false.
                throw new Win32Exception(Kernel32.INSTANCE.GetLastError());
            }
            else {
                winUserRef = phUser;
            }
        }
        catch(IndexOutOfBoundsException e) {
            LOG.error("Wrong domain-user format: {} - error is {}", username, e.getMessage());
        }
        catch (Win32Exception e) {
            LOG.error("Windows Authentication Exception: {}", e.getMessage());
        }

        return bSucceeded;
    }

    /**
     * Returns a map from each group SID string in the token to its resolved Account, or to null
     * when the account cannot be resolved.
     */
    protected Map<String, Account> getWindowsGroups() throws Win32Exception {
        if(winUserRef==null) {
            throw new IllegalStateException("Windows User Token is undefined yet!");
        }

        // first call only queries the required buffer length
        IntByReference tokenInformationLength = new IntByReference();
        // The call is made with a null buffer and length 0 only to learn the required size; its
        // false result is expected and is overwritten below.
        boolean hasTokenInfo = Advapi32.INSTANCE.GetTokenInformation(
                winUserRef.getValue(),
                WinNT.TOKEN_INFORMATION_CLASS.TokenGroups,
                null,
                0,
                tokenInformationLength);

        LOG.debug("Getting groups...");
        // The TOKEN_GROUPS structure is allocated at exactly the byte size reported by the first
        // call.
        WinNT.TOKEN_GROUPS  groups = new WinNT.TOKEN_GROUPS(tokenInformationLength.getValue());
        LOG.debug("Filling groups...");
        hasTokenInfo = Advapi32.INSTANCE.GetTokenInformation(
                winUserRef.getValue(),
                WinNT.TOKEN_INFORMATION_CLASS.TokenGroups,
                groups,
                tokenInformationLength.getValue(),
                tokenInformationLength);
        if(!hasTokenInfo) {
            LOG.debug("failed to take tokenInfo#2");
            throw new Win32Exception(Kernel32.INSTANCE.GetLastError());
        }

        LOG.debug("Iterating over {} groups", groups.size());
        Map<String, Account> winGroups = new HashMap<String, Account>();
        for(WinNT.SID_AND_ATTRIBUTES sidAndAttribute : groups.getGroups() ) {
            // Invalid SIDs are skipped entirely, so they never appear as keys.
            if(Advapi32.INSTANCE.IsValidSid(sidAndAttribute.Sid)) {
                try {
                    String sid = Advapi32Util.convertSidToStringSid(sidAndAttribute.Sid);
                    Account account = Advapi32Util.getAccountBySid(sidAndAttribute.Sid);
                    winGroups.put(sid, account);
                } catch(Win32Exception e) {
                    // The SID is kept with a null Account, so membership checks by SID still work
                    // for groups whose names cannot be looked up.
                    winGroups.put(Advapi32Util.convertSidToStringSid(sidAndAttribute.Sid),null);
                }
            }
        }
        LOG.debug("Successfully fetched {} windows groups", winGroups.size());
        return winGroups;
    }
}
