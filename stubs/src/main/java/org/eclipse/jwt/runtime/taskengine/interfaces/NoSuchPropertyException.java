/* Stand-in for the workflow task engine's API (not served by any registry): only the members this project calls. */
package org.eclipse.jwt.runtime.taskengine.interfaces;

/** Thrown for a property that the current model element does not have. */
public class NoSuchPropertyException extends NoSuchModelElementException {

	private static final long serialVersionUID = 1L;

	public NoSuchPropertyException(String message) {
		super(message);
	}
}
