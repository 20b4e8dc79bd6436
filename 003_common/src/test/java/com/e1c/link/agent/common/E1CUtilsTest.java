package com.e1c.link.agent.common;

import static org.junit.Assert.assertEquals;

import com.e1c.link.agent.common.E1CUtils.IbProtocol;

import org.junit.Test;

public class E1CUtilsTest {

	@Test
	public void classifiesConnectionStrings() {
		assertEquals(IbProtocol.FILE, E1CUtils.getIbProtocol("File=\"/srv/bases/trade\";"));
		assertEquals("/srv/bases/trade", E1CUtils.getFileName("File=\"/srv/bases/trade\";"));

		assertEquals(IbProtocol.SRVR, E1CUtils.getIbProtocol("Srvr=\"app1:1541\";Ref=\"trade\";"));
		assertEquals("app1", E1CUtils.getSrvrName("Srvr=\"app1:1541\";Ref=\"trade\";"));

		assertEquals(IbProtocol.WS, E1CUtils.getIbProtocol("ws=\"http://host/trade/ws\";"));
		assertEquals("http://host/trade/ws", E1CUtils.getWsURL("ws=\"http://host/trade/ws\";"));
		assertEquals("http://host/trade/ws", E1CUtils.getWsURL("WS=&quot;http://host/trade/ws&quot;;"));

		assertEquals(IbProtocol.HTTP, E1CUtils.getIbProtocol("https://host/trade"));
		assertEquals(IbProtocol.NONE, E1CUtils.getIbProtocol("Ref=trade"));
		assertEquals(IbProtocol.NONE, E1CUtils.getIbProtocol(null));
	}
}
