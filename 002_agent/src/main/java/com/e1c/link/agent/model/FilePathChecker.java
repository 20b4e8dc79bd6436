/*
 * Holds one path part with an ASCII flag that is fixed when the object is constructed.
 */
package com.e1c.link.agent.model;

public class FilePathChecker
{
	private boolean isAscii = false;
	private String part;

	public FilePathChecker(String part, boolean isAscii)
	{
		this.isAscii = isAscii;
		this.part = part;
	}

	public boolean isAscii()
	{
		return isAscii;
	}

	public String getPart()
	{
		// A null part reads as an empty string, so callers never receive null.
		return part != null ? part : "";
	}

	public void setPart(String part)
	{
		this.part = part;
	}
}
