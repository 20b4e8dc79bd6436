/*
 * Round-trips XML messages through JAXB. Each object is marshalled, the text is checked for an
 * expected fragment and it is unmarshalled back. The first test builds its context from the
 * package name, so it covers every message class that context knows. The second builds it from the
 * two port forwarding classes only.
 */
package com.e1c.link.messages.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashSet;

import javax.xml.bind.JAXBContext;

import org.junit.Test;

public class XmlMessagesTest {

	/**
	 * unmarshal returns Object, hence the unchecked cast to the caller's type. The assertion
	 * message is the whole XML, so a failure shows what was produced.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T roundTrip(JAXBContext context, T message, String expectedPart) throws Exception {
		StringWriter xml = new StringWriter();
		context.createMarshaller().marshal(message, xml);
		assertTrue(xml.toString(), xml.toString().contains(expectedPart));
		return (T) context.createUnmarshaller().unmarshal(new StringReader(xml.toString()));
	}

	@Test
	public void packageContextReadsAuthResponseUserInfoAndServersList() throws Exception {
		// A package-based context needs the package's ObjectFactory or index to find the classes,
		// so this fails if a message class is not registered there.
		JAXBContext context = JAXBContext.newInstance("com.e1c.link.messages.xml", getClass().getClassLoader());

		AuthResponse auth = new AuthResponse();
		auth.setUser("agent");
		auth.getEnrolmentAuthParams().put("j_username", "login");
		auth.getDomains().add("example.test");
		// The enrolment auth params map is written as authParam elements with key and value
		// attributes.
		AuthResponse readAuth = roundTrip(context, auth, "<authParam key=\"j_username\" value=\"login\"/>");
		assertEquals("agent", readAuth.getUser());
		assertEquals("login", readAuth.getEnrolmentAuthParams().get("j_username"));
		assertEquals(new HashSet<String>(Arrays.asList("example.test")), readAuth.getDomains());

		UserInfo user = new UserInfo("subscriber");
		user.getHosts().add("host1.example.test");
		// The host set is written as host elements nested in a hosts wrapper.
		UserInfo readUser = roundTrip(context, user, "<hosts><host>host1.example.test</host></hosts>");
		assertEquals("subscriber", readUser.getUsername());
		assertEquals(user.getHosts(), readUser.getHosts());

		LinkServersList servers = new LinkServersList();
		servers.getServers().add("a.example.test");
		servers.setTargetServer("a.example.test:4443");
		LinkServersList readServers = roundTrip(context, servers, "<targetServer>a.example.test:4443</targetServer>");
		assertEquals("a.example.test:4443", readServers.getTargetServer());
		assertEquals(servers.getServers(), readServers.getServers());

		AuthRequest login = new AuthRequest("user", "secret", "1.0.0");
		login.setSslOnAgent(true);
		AuthRequest readLogin = roundTrip(context, login, "<sslOnAgent>true</sslOnAgent>");
		assertEquals("user", readLogin.getUsername());
	}

	@Test
	public void portForwardingCarriesMappings() throws Exception {
		JAXBContext context = JAXBContext.newInstance(PortForwardingRequest.class, PortForwardingResponse.class);

		PortForwardingRequest request = new PortForwardingRequest();
		// An entry with no host name, service 443 and server port -1.
		request.add(null, 443, -1, null);
		request.add("host.example.test", 8080, 18080, null);
		// Repeats the previous entry, and the expected size of 2 shows that a duplicate is kept
		// once. PortMappingInfo equality compares host name, service and server port.
		request.add("host.example.test", 8080, 18080, null);
		assertEquals(2, request.getPortMapping().size());
		PortForwardingRequest readRequest = roundTrip(context, request, "<portMappings><portMapping>");
		assertEquals(request.getPortMapping(), readRequest.getPortMapping());

		PortForwardingResponse response = new PortForwardingResponse();
		response.add("host.example.test", 443, 443, "ok");
		response.setServerHost("server.example.test");
		PortForwardingResponse readResponse = roundTrip(context, response, "<service>443</service>");
		// iterator().next() is enough here because the response holds a single mapping.
		assertEquals(443, readResponse.getPortMapping().iterator().next().getService());
		assertEquals("server.example.test", readResponse.getServerHost());
	}
}
