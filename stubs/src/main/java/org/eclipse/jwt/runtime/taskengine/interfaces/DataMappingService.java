/* Stand-in for the workflow task engine's API (not served by any registry): only the members this project calls. */
package org.eclipse.jwt.runtime.taskengine.interfaces;

/** Handed through to the job actions; none of its members is called here. */
public interface DataMappingService {
}
