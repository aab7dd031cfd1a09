/* Stand-in for the workflow task engine's API (not served by any registry): only the members this project calls. */
package org.eclipse.jwt.runtime.taskengine.interfaces;

import java.io.InputStream;

/** The properties of the current model element, and the resources of the process model. */
public interface ProcessModelService {

	Object getCurrentModelPropertyValue(String propertyName)
			throws NoSuchModelElementException, NoSuchPropertyException;

	InputStream getResource(String name);
}
