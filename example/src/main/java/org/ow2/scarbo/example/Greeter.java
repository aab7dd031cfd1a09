package org.ow2.scarbo.example;

import javax.jws.WebService;

/** The example service that the ServiceJobAction runs call, as a web service or in a composite. */
@WebService(targetNamespace = "http://greeter.example/")
public interface Greeter {

	/**
	 * GreeterImpl answers "Hello " + name, e.g. "Hello Ann", and a null name gives "Hello null".
	 */
	String greet(String name);
}
