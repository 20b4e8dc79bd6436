package com.e1c.link.agent.common;

import java.util.Properties;

/**
 * Properties that settings classes extend with their own typed accessors.
 */
public class FlexibleProperties extends Properties {

	/**
	 * Declared because Properties is Serializable.
	 */
	private static final long serialVersionUID = -4011530640963212958L;
}
