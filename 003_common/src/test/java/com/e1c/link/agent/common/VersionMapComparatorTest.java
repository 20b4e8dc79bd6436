package com.e1c.link.agent.common;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.TreeMap;

import org.junit.Test;

public class VersionMapComparatorTest {

	@Test
	public void ordersVersionsNumericallyHighestFirst() {
		TreeMap<String, String> versions = new TreeMap<String, String>(new VersionMapComparator());
		for (String v : new String[] { "8.3.9.2170", "8.3.10.2580", "8.2.19.130", "8.3.10.2299", "8.3.10" }) {
			versions.put(v, v);
		}
		assertEquals(Arrays.asList("8.3.10.2580", "8.3.10.2299", "8.3.10", "8.3.9.2170", "8.2.19.130"),
				Arrays.asList(versions.keySet().toArray()));
		assertEquals("8.3.10.2580", versions.firstKey());
	}
}
