package org.ow2.scarbo.sca.generators;

/** A service interface with an inherited method, a nested type and arrays, one from a library. */
public interface Catalog extends Echo {

	/**
	 * The nested type makes the proxy refer to Catalog.Entry by its canonical name.
	 */
	class Entry {
	}

	/**
	 * Exercises a two-dimensional array of a nested type and an array of a library type.
	 */
	Entry[][] find(Entry key, org.dom4j.Node[] nodes);
}
