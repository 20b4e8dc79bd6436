package com.e1c.link.common;

/**
 * Session provides the information about peer on the other side.
 *
 */
public interface Session {
	public static class AttributeKey<T>{
	}
	public <T> T getAttribute(AttributeKey<T> key);
		/**
		 * Value may be a subtype of the key's type; the stored type is returned.
		 */
		public <T,E extends T> T setAttribute(AttributeKey<T> key, E value);
	public String getUsername();
	public int getIntProperty(String key, int defaultValue);
	public void unregisterSlot(Slot slot);
	/**
	 * Slot ids are the longs that the session assigns.
	 */
	public boolean hasSlot(long slotId);

	/**
	 * Closes the session and release all related resources.
	 */
	public void close();
}
