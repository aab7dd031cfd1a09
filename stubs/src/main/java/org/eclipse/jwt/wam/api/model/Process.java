/* Stand-in for the workflow access API (not served by any registry): only the members this project calls, as plain beans. */
package org.eclipse.jwt.wam.api.model;

/** A process instance, with the activity (task) it is about. */
public class Process {

	private String id;
	private Project project;
	private Activity activity;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Project getProject() {
		return project;
	}

	public void setProject(Project project) {
		this.project = project;
	}

	public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}
}
