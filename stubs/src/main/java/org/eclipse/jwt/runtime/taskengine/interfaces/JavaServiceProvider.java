/* Stand-in for the workflow task engine's API (not served by any registry): only the members this project calls. */
package org.eclipse.jwt.runtime.taskengine.interfaces;

/** Gives the Java object on which a job action invokes an operation. */
public interface JavaServiceProvider {

	Object getService() throws Exception;
}
