/* Stand-in for the workflow task engine's API (not served by any registry): only the members this project calls. */
package org.eclipse.jwt.runtime.taskengine.interfaces;

/** The variables of the running process; reading one that does not exist throws. */
public interface ProcessStateService {

	Object getVariableValue(String name) throws Exception;

	void setVariableValue(String name, Object value) throws Exception;
}
