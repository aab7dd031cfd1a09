package org.ow2.scarbo.example;

import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

import javax.jws.WebService;
import javax.xml.ws.Endpoint;

/**
 * The example service. Its main starts it on localhost for the ServiceJobAction runs:
 * "ws PORT" publishes it as a web service at http://localhost:PORT/greeter, "rmi PORT" binds it
 * as "greeter" in an RMI registry on that port.
 */
@WebService(endpointInterface = "org.ow2.scarbo.example.Greeter", targetNamespace = "http://greeter.example/", serviceName = "GreeterService")
public class GreeterImpl implements Greeter, RemoteGreeter {

	/** Held so that the registry and the exported service stay exported while main waits. */
	private static Registry registry;
	/**
	 * Kept static for the same reason as the registry.
	 */
	private static GreeterImpl greeter;

	public String greet(String name) {
		return "Hello " + name;
	}

	public static void main(String[] args) throws Exception {
		// args[0] is the mode and args[1] the port. Missing arguments throw
		// ArrayIndexOutOfBoundsException, and a non-number throws NumberFormatException.
		int port = Integer.parseInt(args[1]);
		// Any mode other than "ws" is taken as rmi.
		if ("ws".equals(args[0])) {
			Endpoint.publish("http://localhost:" + port + "/greeter", new GreeterImpl());
		} else {
			// Set before exporting, so the stub given to clients names localhost.
			System.setProperty("java.rmi.server.hostname", "localhost");
			registry = LocateRegistry.createRegistry(port);
			greeter = new GreeterImpl();
			// Port 0 exports the object on any free port, separate from the registry's port.
			registry.rebind("greeter", UnicastRemoteObject.exportObject(greeter, 0));
		}
		System.out.println(args[0] + " greeter started on port " + port);
		// Joining its own thread never returns, so main keeps the service up until the JVM is
		// stopped.
		Thread.currentThread().join();
	}
}
