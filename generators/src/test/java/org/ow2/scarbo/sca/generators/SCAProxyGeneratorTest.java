/*
 * Checks what SCAProxyGenerator produces. One part is the composite XML, parsed with dom4j and
 * queried through XPath with local-name(), so element namespaces don't affect matching. The other
 * part is the generated implementation class, which is instantiated and wired by setting its
 * public delegate field through reflection, then called to show that it forwards. Each test writes
 * to its own folder under target.
 */
package org.ow2.scarbo.sca.generators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.junit.Test;

public class SCAProxyGeneratorTest {

	/**
	 * selectSingleNode returns null when nothing matches, so a missing node fails here with a
	 * NullPointerException instead of an assertion.
	 */
	private static String attribute(Document composite, String path) {
		return composite.selectSingleNode(path).getText();
	}

	@Test
	public void wsUriGivesACompiledProxyWiredByABindingWs() throws Exception {
		String dir = "target/scaproxy-ws";
		SCAProxyGenerator generator = new SCAProxyGenerator(dir, dir, dir, Echo.class, "http://localhost:9999/echo");
		Document composite = new SAXReader().read(generator.getComposite());
		// Selects the reference named delegate on the generated EchoComponent.
		String reference = "//*[local-name()='component'][@name='EchoComponent']/*[local-name()='reference'][@name='delegate']";
		assertEquals("http://localhost:9999/echo", attribute(composite, reference + "/*[local-name()='binding.ws']/@uri"));
		// A WS URI gives only a binding.ws on the reference, with no binding.sca.
		assertNull(composite.selectSingleNode(reference + "/*[local-name()='binding.sca']"));
		assertEquals(generator.getGeneratedImplementationName(), attribute(composite,
				"//*[local-name()='implementation.java']/@class"));
		// The composite's service promotes the component's service, as
		// "EchoComponent/EchoComponentService".
		assertEquals("EchoComponent/EchoComponentService", attribute(composite,
				"/*/*[local-name()='service'][@name='" + generator.getCompositeServiceName() + "']/@promote"));

		// The proxy forwards each call to its delegate
		Echo proxy = (Echo) generator.getGeneratedImplementationClass().getDeclaredConstructor().newInstance();
		// The delegate appends "!", so "hi" must come back from the proxy as "hi!".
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
		// The binding.rmi element must be in the Tuscany namespace. Its port attribute is compared
		// as the text "1099".
		assertEquals("http://tuscany.apache.org/xmlns/sca/1.0", ((Element) composite.selectSingleNode(binding)).getNamespaceURI());
		assertEquals("localhost", attribute(composite, binding + "/@host"));
		assertEquals("1099", attribute(composite, binding + "/@port"));
		assertEquals("echo", attribute(composite, binding + "/@serviceName"));
	}

	@Test
	public void proxyOfNestedArrayAndInheritedTypesCompilesAndForwards() throws Exception {
		String dir = "target/scaproxy-catalog";
		SCAProxyGenerator generator = new SCAProxyGenerator(dir, dir, dir, Catalog.class, "http://localhost:9999/catalog");
		Catalog proxy = (Catalog) generator.getGeneratedImplementationClass().getDeclaredConstructor().newInstance();
		Catalog.Entry[][] found = { { new Catalog.Entry() } };
		// The dynamic proxy answers echo with its argument plus "!" and any other method with
		// found. assertSame then shows that find's result passes through the generated proxy
		// unchanged, with null arguments.
		proxy.getClass().getField("delegate").set(proxy, Proxy.newProxyInstance(Catalog.class.getClassLoader(),
				new Class<?>[] { Catalog.class }, (p, method, args) -> method.getName().equals("echo") ? args[0] + "!" : found));
		assertEquals("hi!", proxy.echo("hi"));
		assertSame(found, proxy.find(null, null));
	}

	@Test
	public void serviceFromAJarInAFolderWithASpaceCompiles() throws Exception {
		// The folder name contains a space. The interface is compiled with the system compiler,
		// which returns 0 on success, then packed into a jar and loaded from there.
		File folder = new File("target/jar folder");
		File source = new File(folder, "spaced/Hello.java");
		source.getParentFile().mkdirs();
		Files.write(source.toPath(), "package spaced; public interface Hello { String hello(String name); }".getBytes());
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, source.getPath()));
		File jar = new File(folder, "hello.jar");
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
		out.putNextEntry(new JarEntry("spaced/Hello.class"));
		out.write(Files.readAllBytes(new File(folder, "spaced/Hello.class").toPath()));
		out.close();
		Class<?> hello = new URLClassLoader(new URL[] { jar.toURI().toURL() }).loadClass("spaced.Hello");
		String dir = "target/scaproxy-jar";
		// The generated class must implement the interface that was loaded from the jar.
		assertTrue(hello.isAssignableFrom(new SCAProxyGenerator(dir, dir, dir, hello, "http://localhost:9999/hello")
				.getGeneratedImplementationClass()));
	}
}
