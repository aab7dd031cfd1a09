/* Stand-in for the workflow task engine's API (not served by any registry): only the members this project calls. */
package org.eclipse.jwt.runtime.taskengine.interfaces;

public class NoSuchModelElementException extends Exception {

	private static final long serialVersionUID = 1L;

	public NoSuchModelElementException(String message) {
		super(message);
	}
}
