/*
 * Holds one nginx location entry. It stores a path, an upstream name and a backend URL, plus flags
 * for protected, limited, HTTPS-only, predefined and conditional handling, all set through
 * constructors or setters. A static helper turns a web path into the location regex, and a static
 * counter hands out increasing numbers shared across all instances.
 */
package com.e1c.link.agent.publishing;

public class NginxLocation {

	private String upstreamName;
	private String path;
	private String backendUrl;
	private boolean isProtected = false;
	private boolean isLimited = false;
	private boolean httpsOnly = false;
	private boolean isPredefined = false;
	private boolean isConditional = false;
	/**
	 * Shared by every instance; only getCounter changes it.
	 */
	private static int counter = 0;
	
	public NginxLocation() {
	}
	
	public NginxLocation(String upstreamName, String path, String backendUrl) {
		super();
		this.upstreamName = upstreamName;
		this.path = path;
		this.backendUrl = backendUrl;
	}
	
	public NginxLocation(String upstreamName, String path, String backendUrl, boolean isProtected) {
		this(upstreamName, path, backendUrl);
		this.setProtected(isProtected);
	}
	
	public String getUpstreamName() {
		return upstreamName;
	}
	public void setUpstreamName(String upstreamName) {
		this.upstreamName = upstreamName;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	
	/**
	 * Строит регулярное выражение правила интерпретации path 
	 * Например если передать path=web-base то результатом будет 
	 * ~ "^(/web-base$|/web-base/)"
	 * @param aPath - например web-base
	 * @return
	 */
	public static String getWebPathRegex(String aPath) {
		// The helper adds a missing leading slash and strips all trailing slashes. For example,
		// web-base/ gives ~ "^(/web-base$|/web-base/)". A null path becomes / and then strips to
		// an empty string, giving ~ "^($|/)".
		String webPath;
		if (aPath == null || !aPath.startsWith("/")) {
			webPath = "/"+(aPath!=null ? aPath : "");
		} else {
			webPath = aPath;		
		}
		// удаляем конечный слеш
		while (webPath.endsWith("/")) {
			webPath = webPath.substring(0, webPath.length()-1);
		}
		return "~ \"^("+webPath+"$|"+ webPath+"/"+")\"";
	}
	
	public String getBackendUrl() {
		return backendUrl;
	}
	public void setBackendUrl(String backendUrl) {
		this.backendUrl = backendUrl;
	}

	public boolean isProtected() {
		return isProtected;
	}

	public void setProtected(boolean isProtected) {
		this.isProtected = isProtected;
	}
	
	/**
	 * Returns the current value and then increments it, so the first call returns 0 and the next
	 * returns 1.
	 */
	public static int getCounter() {
		return counter++;
	}

	public boolean isLimited() {
		return isLimited;
	}

	public void setLimited(boolean isLimited) {
		this.isLimited = isLimited;
	}

	public boolean isHttpsOnly() {
		return httpsOnly;
	}

	public void setHttpsOnly(boolean httpsOnly) {
		this.httpsOnly = httpsOnly;
	}

	
	/**
	 * Pre-defined means that an location is created under app context and have 
	 * higher priority than contextPath's location.
	 * @return
	 */
	public boolean isPredefined() {
		return isPredefined;
	}

	public void setPredefined(boolean isPredefined) {
		this.isPredefined = isPredefined;
	}

	public boolean isConditional() {
		return isConditional;
	}

	public void setConditional(boolean isConditional) {
		this.isConditional = isConditional;
	}

}
