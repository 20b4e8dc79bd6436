/*
 * Principal that holds a user name and the Windows group map (SID string to Account) attached by
 * the login module's commit. getWindowsGroups() creates an empty map on first use when none was
 * set, so it never returns null.
 */
package com.e1c.link.agent.web.security.jaas;

import com.sun.jna.platform.win32.Advapi32Util.Account;

import java.security.Principal;
import java.util.HashMap;
import java.util.Map;

public class WindowsPrincipal implements Principal {
    private String username;

    private Map<String, Account> winGroups;

    public WindowsPrincipal(String username) {
        this.username = username;
    }

    @Override
    public String getName() {
        return username;
    }

    public void setWindowsGroups(Map<String, Account> groups) {
        this.winGroups = groups;
    }

    public Map<String, Account> getWindowsGroups() {
        if(winGroups ==null) {
            winGroups = new HashMap<String, Account>(1);
        }
        return winGroups;
    }
}
