/*
 * Runs each job action class by name through TaskEngineExample.run and checks the variables map
 * afterwards, or the messages held by an in-process GreenMail server. Model properties come either
 * from files under runs/ or from temporary files that model writes. One Greeter web service is
 * published on a free port for the whole class and stopped at the end. The ServiceJobAction tests
 * call that service as a web service, and one test also binds a Greeter in its own RMI registry.
 */
package org.ow2.scarbo.example;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.xml.ws.Endpoint;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.DummyTrustManager;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/** Each job action as the example host runs it: model file, variables, isApplicable, process. */
public class JobActionsTest {

	/**
	 * run loads these by name and needs a constructor taking ProcessModelService,
	 * ProcessStateService and DataMappingService.
	 */
	private static final String SCRIPT = "org.ow2.scarbo.runtime.jobaction.ScriptJobAction";
	private static final String MAIL = "org.ow2.scarbo.runtime.jobaction.MailJobAction";
	private static final String SERVICE = "org.ow2.scarbo.runtime.jobaction.ServiceJobAction";

	private static String endpoint;
	private static Endpoint published;

	@BeforeClass
	public static void publishGreeter() throws Exception {
		endpoint = "http://localhost:" + freePort() + "/greeter";
		published = Endpoint.publish(endpoint, new GreeterImpl());
	}

	@AfterClass
	public static void stopGreeter() {
		published.stop();
	}

	/**
	 * Binding port 0 lets the system pick an unused port. The socket is closed before the number
	 * is returned, so another process could take the port before it is used.
	 */
	private static int freePort() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		return socket.getLocalPort();
	}

	/**
	 * Arguments alternate key and value, and an odd count throws at the last key. The file's
	 * folder, the system temporary folder, also becomes the model's resource folder inside run.
	 */
	private static File model(String... keysAndValues) throws Exception {
		Properties model = new Properties();
		for (int i = 0; i < keysAndValues.length; i += 2)
			model.setProperty(keysAndValues[i], keysAndValues[i + 1]);
		File file = File.createTempFile("model", ".properties");
		FileWriter writer = new FileWriter(file);
		model.store(writer, null);
		writer.close();
		return file;
	}

	/**
	 * Arguments alternate name and value. Names must be Strings, because of the cast.
	 */
	private static Map<String, Object> variables(Object... namesAndValues) {
		Map<String, Object> variables = new HashMap<String, Object>();
		for (int i = 0; i < namesAndValues.length; i += 2)
			variables.put((String) namesAndValues[i], namesAndValues[i + 1]);
		return variables;
	}

	@Test
	public void scriptWritesItsOutputsBack() throws Exception {
		// total starts as the Integer 0. After the script runs it holds the Long 12, which is 3
		// times 4, and greeting holds "Hello World".
		Map<String, Object> vars = variables("price", "3", "quantity", "4", "name", "World", "total", 0, "greeting", "");
		assertTrue(TaskEngineExample.run(SCRIPT, new File("runs/script.properties"), vars));
		assertEquals(12L, vars.get("total"));
		assertEquals("Hello World", vars.get("greeting"));
	}

	@Test
	public void blankScriptChangesNothing() throws Exception {
		Map<String, Object> vars = variables("total", 0);
		// A blank script is still applicable and leaves total as the Integer 0. With scriptText
		// absent, run returns false, which means isApplicable was false and process was not
		// called.
		assertTrue(TaskEngineExample.run(SCRIPT, model("scriptText", " ", "output0", "total"), vars));
		assertEquals(0, vars.get("total"));
		assertTrue(!TaskEngineExample.run(SCRIPT, model("output0", "total"), vars));
	}

	@Test
	public void mailIsSentWithVariablesReplaced() throws Exception {
		ServerSetup smtp = new ServerSetup(freePort(), "localhost", ServerSetup.PROTOCOL_SMTP);
		GreenMail server = new GreenMail(smtp);
		server.start();
		try {
			// The "to" value holds a blank entry between its commas. GreenMail stores one message
			// per recipient, which gives two messages. Both list only alice and bob, so the blank
			// entry is dropped.
			assertTrue(TaskEngineExample.run(MAIL, model("smtpHost", "localhost", "port", "" + smtp.getPort(),
					"from", "workflow@localhost", "to", "alice@localhost, ,bob@localhost",
					"subject", "Order ${order}", "body", "Hello ${name}, ${unknown}"),
					variables("order", 42, "name", "World")));
			MimeMessage[] received = server.getReceivedMessages();
			assertEquals(2, received.length);
			assertEquals("Order 42", received[0].getSubject());
			// "${name}" is replaced from the variables, and "${unknown}" has no variable, so it
			// stays as written.
			assertEquals("Hello World, ${unknown}", received[0].getContent());
			assertArrayEquals(new Address[] { new InternetAddress("alice@localhost"), new InternetAddress("bob@localhost") },
					received[0].getRecipients(MimeMessage.RecipientType.TO));
		} finally {
			server.stop();
		}
	}

	@Test
	public void mailAuthenticatesWithTheGivenCredentials() throws Exception {
		ServerSetup smtp = new ServerSetup(freePort(), "localhost", ServerSetup.PROTOCOL_SMTP);
		GreenMail server = new GreenMail(smtp);
		server.start();
		// The server's user is alice with the password "secret", so the first run's "wrong"
		// password must fail.
		server.setUser("alice@localhost", "alice", "secret");
		try {
			File model = model("smtpHost", "localhost", "port", "" + smtp.getPort(), "authenticate", "true",
					"user", "alice", "password", "wrong", "from", "alice@localhost", "to", "bob@localhost", "body", "hi");
			try {
				TaskEngineExample.run(MAIL, model, variables());
				fail();
			} catch (AuthenticationFailedException e) {
				assertEquals(0, server.getReceivedMessages().length);
			}
			// "TRUE" in upper case still turns authentication on, and the right password delivers
			// one message.
			assertTrue(TaskEngineExample.run(MAIL, model("smtpHost", "localhost", "port", "" + smtp.getPort(),
					"authenticate", "TRUE", "user", "alice", "password", "secret", "from", "alice@localhost",
					"to", "bob@localhost", "body", "hi"), variables()));
			assertEquals(1, server.getReceivedMessages().length);
		} finally {
			server.stop();
		}
	}

	@Test
	public void mailWithSslSecurityIsSentOverSslOnly() throws Exception {
		// Two listeners are set up: plain SMTP and SMTPS, each on its own free port.
		ServerSetup smtp = new ServerSetup(freePort(), "localhost", ServerSetup.PROTOCOL_SMTP);
		ServerSetup smtps = new ServerSetup(freePort(), "localhost", ServerSetup.PROTOCOL_SMTPS);
		GreenMail server = new GreenMail(new ServerSetup[] { smtp, smtps });
		server.start();
		SSLContext previous = SSLContext.getDefault();
		try {
			try {
				// Asking for ssl against the plain SMTP port must fail with a MessagingException,
				// with nothing delivered.
				TaskEngineExample.run(MAIL, model("smtpHost", "localhost", "port", "" + smtp.getPort(), "security", "ssl",
						"from", "workflow@localhost", "to", "bob@localhost", "body", "hi"), variables());
				fail();
			} catch (MessagingException e) {
				assertEquals(0, server.getReceivedMessages().length);
			}
			// The test server's certificate is its own, so this client trusts it
			SSLContext trusting = SSLContext.getInstance("TLS");
			trusting.init(null, new TrustManager[] { new DummyTrustManager() }, null);
			// This replaces the JVM-wide default context. The finally block restores the previous
			// one, so later tests keep the normal trust settings.
			SSLContext.setDefault(trusting);
			// "SSL" in upper case against the SMTPS port succeeds once the server's own
			// certificate is trusted.
			assertTrue(TaskEngineExample.run(MAIL, model("smtpHost", "localhost", "port", "" + smtps.getPort(), "security", "SSL",
					"from", "workflow@localhost", "to", "bob@localhost", "body", "hi"), variables()));
			assertEquals(1, server.getReceivedMessages().length);
		} finally {
			SSLContext.setDefault(previous);
			server.stop();
		}
	}

	@Test
	public void serviceOfACompositeResourceIsCalled() throws Exception {
		Map<String, Object> vars = variables("name", "World");
		// The model file under runs/ names a composite resource. The greeting is written to the
		// variables.
		assertTrue(TaskEngineExample.run(SERVICE, new File("runs/composite.properties"), vars));
		assertEquals("Hello World", vars.get("greeting"));
	}

	@Test
	public void webServiceIsCalledThroughItsJavaInterface() throws Exception {
		Map<String, Object> vars = variables("name", "Ann");
		// The Java interface is given here, so the call goes through Greeter to the endpoint
		// published for the class.
		TaskEngineExample.run(SERVICE, model("endpointUri", endpoint, "javaClass", Greeter.class.getName(),
				"operation", "greet", "input0", "name", "output0", "greeting"), vars);
		assertEquals("Hello Ann", vars.get("greeting"));
	}

	@Test
	public void webServiceIsCalledThroughTheInterfaceGeneratedFromItsWsdl() throws Exception {
		Map<String, Object> vars = variables("name", "Bob");
		// No javaClass is given, and the "?wsdl" URI lets the action obtain the interface from the
		// service's WSDL.
		TaskEngineExample.run(SERVICE, model("endpointUri", endpoint + "?wsdl",
				"operation", "greet", "input0", "name", "output0", "greeting"), vars);
		assertEquals("Hello Bob", vars.get("greeting"));
	}

	@Test
	public void rmiServiceIsCalled() throws Exception {
		int port = freePort();
		// The registry and the greeter are created in the test's own JVM. Port 0 exports the
		// greeter on an anonymous port.
		Registry registry = LocateRegistry.createRegistry(port);
		registry.rebind("greeter", UnicastRemoteObject.exportObject(new GreeterImpl(), 0));
		Map<String, Object> vars = variables("name", "Cy");
		TaskEngineExample.run(SERVICE, model("rmiHost", "localhost", "rmiPort", "" + port, "rmiServiceName", "greeter",
				"javaClass", RemoteGreeter.class.getName(), "operation", "greet", "input0", "name", "output0", "greeting"), vars);
		assertEquals("Hello Cy", vars.get("greeting"));
	}
}
