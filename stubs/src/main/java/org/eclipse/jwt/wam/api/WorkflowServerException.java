/* Stand-in for the workflow access API (not served by any registry): only the members this project calls, as plain beans. */
package org.eclipse.jwt.wam.api;

/** An error of the workflow engine behind a WorkflowService. */
public class WorkflowServerException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public WorkflowServerException(Throwable cause) {
		super(cause);
	}
}
