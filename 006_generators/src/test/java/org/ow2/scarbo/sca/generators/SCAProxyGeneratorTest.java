package org.ow2.scarbo.sca.generators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.junit.Test;

public class SCAProxyGeneratorTest {

	private static String attribute(Document composite, String path) {
		return composite.selectSingleNode(path).getText();
	}

	@Test
	public void wsUriGivesACompiledProxyWiredByABindingWs() throws Exception {
		String dir = "target/scaproxy-ws";
		SCAProxyGenerator generator = new SCAProxyGenerator(dir, dir, dir, Echo.class, "http://localhost:9999/echo");
		Document composite = new SAXReader().read(generator.getComposite());
		String reference = "//*[local-name()='component'][@name='EchoComponent']/*[local-name()='reference'][@name='delegate']";
		assertEquals("http://localhost:9999/echo", attribute(composite, reference + "/*[local-name()='binding.ws']/@uri"));
		assertNull(composite.selectSingleNode(reference + "/*[local-name()='binding.sca']"));
		assertEquals(generator.getGeneratedImplementationName(), attribute(composite,
				"//*[local-name()='implementation.java']/@class"));
		assertEquals("EchoComponent/EchoComponentService", attribute(composite,
				"/*/*[local-name()='service'][@name='" + generator.getCompositeServiceName() + "']/@promote"));

		// The proxy forwards each call to its delegate
		Echo proxy = (Echo) generator.getGeneratedImplementationClass().getDeclaredConstructor().newInstance();
		proxy.getClass().getField("delegate").set(proxy, (Echo) text -> text + "!");
		assertEquals("hi!", proxy.echo("hi"));
	}

	@Test
	public void rmiDetailsGiveATuscanyBindingRmi() throws Exception {
		String dir = "target/scaproxy-rmi";
		SCAProxyGenerator generator = new SCAProxyGenerator(dir, dir, dir, Echo.class,
				new SCAProxyGenerator.RMIDetails("localhost", 1099, "echo"));
		Document composite = new SAXReader().read(generator.getComposite());
		String binding = "//*[local-name()='reference'][@name='delegate']/*[local-name()='binding.rmi']";
		assertEquals("http://tuscany.apache.org/xmlns/sca/1.0", ((Element) composite.selectSingleNode(binding)).getNamespaceURI());
		assertEquals("localhost", attribute(composite, binding + "/@host"));
		assertEquals("1099", attribute(composite, binding + "/@port"));
		assertEquals("echo", attribute(composite, binding + "/@serviceName"));
	}
}
