/*
 * Stand-in for the SCA runtime's Factory (no registry serves it): it loads the composites that
 * this project writes and reads, and no more. Elements are matched by local name; each component
 * gets one instance of its implementation.java class, each reference sets the instance's public
 * field of that name (binding.ws: a JAX-WS client, binding.rmi: the object bound in the RMI
 * registry, target: another component's instance), and each composite service promotes a
 * component's instance, published as a web service when it has a binding.ws.
 */
package org.ow2.frascati.factory;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.rmi.registry.LocateRegistry;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.cxf.endpoint.Server;
import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;
import org.apache.cxf.jaxws.JaxWsServerFactoryBean;
import org.objectweb.fractal.api.Component;
import org.objectweb.fractal.api.NoSuchInterfaceException;
import org.objectweb.fractal.api.Type;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Factory {

	/** A loaded composite: its promoted services by name, and the web services it published. */
	private static class Composite implements Component {
		private final Map<String, Object> services = new HashMap<String, Object>();
		private final List<Server> servers = new ArrayList<Server>();

		public Object getFcInterface(String name) throws NoSuchInterfaceException {
			if (!services.containsKey(name))
				throw new NoSuchInterfaceException(name);
			return services.get(name);
		}

		public Object[] getFcInterfaces() {
			// Gives only the promoted services in this stub, whereas a Fractal component also
			// lists its control interfaces, such as its "component" interface.
			return services.values().toArray();
		}

		public Type getFcType() {
			// Always null in this stub, whereas a Fractal component returns its component type
			// here.
			return null;
		}
	}

	public Component getComposite(String composite) {
		return getComposite(composite, new URL[0]);
	}

	public Component getComposite(String composite, URL[] libs) {
		try {
			File file = composite.startsWith("file:") ? new File(new URI(composite)) : new File(composite);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			Element root = dbf.newDocumentBuilder().parse(file).getDocumentElement();
			ClassLoader loader = new URLClassLoader(libs, Factory.class.getClassLoader());

			Map<String, Object> instances = new HashMap<String, Object>();
			for (Element component : children(root, "component")) {
				String className = children(component, "implementation.java").get(0).getAttribute("class");
				instances.put(component.getAttribute("name"), loader.loadClass(className).getDeclaredConstructor().newInstance());
			}
			for (Element component : children(root, "component")) {
				Object instance = instances.get(component.getAttribute("name"));
				for (Element reference : children(component, "reference")) {
					Field field = instance.getClass().getField(reference.getAttribute("name"));
					field.set(instance, resolve(reference, field.getType(), instances));
				}
			}

			Composite result = new Composite();
			for (Element service : children(root, "service")) {
				Object instance = instances.get(service.getAttribute("promote").split("/")[0]);
				result.services.put(service.getAttribute("name"), instance);
				for (Element ws : children(service, "binding.ws")) {
					JaxWsServerFactoryBean server = new JaxWsServerFactoryBean();
					List<Element> itf = children(service, "interface.java");
					server.setServiceClass(itf.isEmpty() ? instance.getClass()
							: loader.loadClass(itf.get(0).getAttribute("interface")));
					server.setAddress(ws.getAttribute("uri"));
					server.setServiceBean(instance);
					result.servers.add(server.create());
				}
			}
			return result;
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException("Can't load composite " + composite, e);
		}
	}

	public void close(Component composite) {
		if (composite instanceof Composite) {
			for (Server server : ((Composite) composite).servers)
				server.destroy();
		}
	}

	private Object resolve(Element reference, Class<?> type, Map<String, Object> instances) throws Exception {
		for (Element ws : children(reference, "binding.ws")) {
			JaxWsProxyFactoryBean client = new JaxWsProxyFactoryBean();
			client.setServiceClass(type);
			client.setAddress(ws.getAttribute("uri"));
			return client.create();
		}
		for (Element rmi : children(reference, "binding.rmi")) {
			return LocateRegistry.getRegistry(rmi.getAttribute("host"), Integer.parseInt(rmi.getAttribute("port")))
					.lookup(rmi.getAttribute("serviceName"));
		}
		return instances.get(reference.getAttribute("target").split("/")[0]);
	}

	private static List<Element> children(Element parent, String localName) {
		List<Element> result = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && localName.equals(n.getLocalName()))
				result.add((Element) n);
		}
		return result;
	}
}
