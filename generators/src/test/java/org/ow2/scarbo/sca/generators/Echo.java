package org.ow2.scarbo.sca.generators;

/** A service interface to generate proxies for. */
public interface Echo {

	/**
	 * The single method is what the proxy must forward.
	 */
	String echo(String text);
}
