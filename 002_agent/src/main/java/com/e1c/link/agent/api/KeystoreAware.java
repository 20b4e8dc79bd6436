package com.e1c.link.agent.api;

/**
 * Told when the agent keystore changes.
 */
public interface KeystoreAware
{

	/**
	 * Called after the agent keystore has changed.
	 */
	void onKeystoreUpdate();
}
