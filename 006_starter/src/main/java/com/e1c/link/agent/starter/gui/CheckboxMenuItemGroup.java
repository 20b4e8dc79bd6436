/*
 * Gives radio-button behaviour to AWT CheckboxMenuItems. Items are registered with add. setCurrent
 * checks the chosen item and unchecks the previously current one, so changes made through it leave
 * at most one item checked.
 */
package com.e1c.link.agent.starter.gui;

import java.awt.CheckboxMenuItem;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckboxMenuItemGroup {

    private static final Logger log = LoggerFactory.getLogger(CheckboxMenuItemGroup.class);

    CheckboxMenuItem currentChoice = null;
    /**
     * A HashSet, so adding the same item twice has no effect.
     */
    Set<CheckboxMenuItem> group = new HashSet<CheckboxMenuItem>();

    public CheckboxMenuItem getCurrent() {
        return currentChoice;
    }

    /**
     * Returns true only when a registered item other than the current one becomes current. A null
     * argument, a non-CheckboxMenuItem, an unregistered item or the current item again returns
     * false. For example, choosing A and then A again returns true and then false, and A stays
     * checked.
     */
    public synchronized boolean setCurrent(Object box) {
        /** Verify box correctness and membership in this group */
        if (box == null) {
            return false;
        }
        if (box instanceof CheckboxMenuItem) {
            CheckboxMenuItem item = (CheckboxMenuItem) box;
            if (!group.contains(item)) {
                return false;
            }
            CheckboxMenuItem oldChoice = getCurrent();
            currentChoice = item;
            if (oldChoice != null && oldChoice != box) {
                oldChoice.setState(false);
            }
            log.debug("Current item state: {}", item.getState());
            // The current item stays checked, also when it is clicked again.
            if (!item.getState()) {
                item.setState(true);
            }
            if (oldChoice != item) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return this.getClass().getName() + "[current=" + currentChoice + "]";
    }

    public void add(CheckboxMenuItem item) {
        group.add(item);
    }
}
