package com.e1c.link.agent.publishing;

/**
 * Pages of the console that nginx serves itself, each under its location path: the certificate
 * page, the root page of the publications and the status page for thin clients over HTTP.
 */
public enum PredefinedContext {
	CERTIFICATE("certificate"), ROOT(""), StatusCode("statuscode");

	private final String path;

	private PredefinedContext(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}
}
