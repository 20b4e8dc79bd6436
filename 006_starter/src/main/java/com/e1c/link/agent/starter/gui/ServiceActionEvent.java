/*
 * Event carrying its source and an optional map of settings groups keyed by name. The constructors
 * without settings leave the map null. The constructors that take an EventObject reuse only that
 * event's source.
 */
package com.e1c.link.agent.starter.gui;

import java.util.EventObject;
import java.util.Map;

public class ServiceActionEvent extends  EventObject{

    private static final long serialVersionUID = 1224037836232437386L;

    private Map<String, Map<? extends Object, ? extends Object>> settings;

    public ServiceActionEvent(Object source) {
        super(source);
    }

    public ServiceActionEvent(Object source, Map<String, Map<? extends Object, ? extends Object>> settings) {
        super(source);
        this.settings = settings;
    }

    public ServiceActionEvent(EventObject evtObj) {
        this(evtObj.getSource());
    }

    public ServiceActionEvent(EventObject evtObj, Map<String, Map<? extends Object, ? extends Object>> settings) {
        this(evtObj.getSource(), settings);
    }

    /**
     * Returns the map that was passed in, or null if none was given.
     */
    public Map<String, Map<? extends Object, ? extends Object>> getSettings() {
        return settings;
    }


}
