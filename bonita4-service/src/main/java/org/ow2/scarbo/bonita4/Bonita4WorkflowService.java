/*
 * Runs workflow operations against a Bonita engine by wrapping each call to a
 * Bonita4WorkflowServiceImpl delegate in a JAAS login session. Every public method follows the
 * same sequence: choose an admin login context when the login is null or empty and a per-user one
 * otherwise, log in, forward the call with unchanged arguments, then log out in a finally block.
 * The constructor builds one BonitaHelper and hands it to the delegate, so both share that
 * instance. Failures other than WorkflowServerException are logged and wrapped in one.
 */
package org.ow2.scarbo.bonita4;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginContext;

import org.eclipse.jwt.wam.api.WorkflowServerException;
import org.eclipse.jwt.wam.api.WorkflowService;
import org.eclipse.jwt.wam.api.model.Activity;
import org.eclipse.jwt.wam.api.model.Processes;
import org.eclipse.jwt.wam.api.model.Project;
import org.eclipse.jwt.wam.api.model.Projects;
import org.eclipse.jwt.wam.api.query.ProcessQuery;

public class Bonita4WorkflowService implements WorkflowService {

	/**
	 * Shared by all instances; records unexpected errors at SEVERE before they are wrapped and
	 * rethrown.
	 */
	protected static final Logger log = Logger.getLogger(Bonita4WorkflowService.class.getName());

	private BonitaHelper bonitaHelper;
	/**
	 * Does the workflow work itself; each public method here calls the matching delegate method
	 * only after login() has returned.
	 */
	private Bonita4WorkflowServiceImpl delegate;

	public Bonita4WorkflowService() {
		// Sets a JVM-wide system property on every construction, before the helper and delegate
		// are built, so it is already in place while they are created and also reaches any other
		// code in the same JVM that reads it.
		System.setProperty("org.ow2.bonita.api-type", "AutoDetect");

		bonitaHelper = new BonitaHelper();

		delegate = new Bonita4WorkflowServiceImpl();
		// Hands over the same helper instance this class uses to create login contexts.
		delegate.setBonitaHelper(bonitaHelper);
	}

	public org.eclipse.jwt.wam.api.model.Process deleteActivity(org.eclipse.jwt.wam.api.model.Process process, boolean deleteFromHistory, String login)
			throws WorkflowServerException {
		LoginContext lc = null;
		try {
			// A null or empty login selects the admin context, yet the original value, null or
			// empty included, is still passed on to the delegate.
			if (login == null || login.length() == 0) {
				lc = bonitaHelper.newAdminLoginContext();
			} else {
				lc = bonitaHelper.newLoginContext(login);
			}
			// If login() throws, the generic handler below logs and wraps the error; lc is already
			// non-null, so logout is still attempted.
			lc.login();
			return delegate.deleteActivity(process, deleteFromHistory, login);
		} catch (WorkflowServerException wex) {
			// Rethrown as is so the generic Exception handler below does not wrap it a second
			// time.
			throw wex;
		} catch (Exception e) {
			log.log(Level.SEVERE, "Unknown error", e);
			throw new WorkflowServerException(e);
		} finally {
			// Any Throwable from logout is swallowed so it cannot replace the returned value or
			// the exception already leaving the try block. If creating the context threw, lc stays
			// null and no logout is attempted.
			try {
				if (lc != null) {
					lc.logout();
				}
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * Same session sequence as deleteActivity. This method has no throws clause yet rethrows
	 * WorkflowServerException, which the compiler only allows if that exception is unchecked, so
	 * callers are not forced to catch it.
	 */
	public Activity getActionProperties(org.eclipse.jwt.wam.api.model.Process process, String login) {
		LoginContext lc = null;
		try {
			if (login == null || login.length() == 0) {
				lc = bonitaHelper.newAdminLoginContext();
			} else {
				lc = bonitaHelper.newLoginContext(login);
			}
			lc.login();
			return delegate.getActionProperties(process, login);
		} catch (WorkflowServerException wex) {
			throw wex;
		} catch (Exception e) {
			log.log(Level.SEVERE, "Unknown error", e);
			throw new WorkflowServerException(e);
		} finally {
			try {
				if (lc != null) {
					lc.logout();
				}
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * Returns the delegate's result for the project under the caller's session, or the admin
	 * session when login is null or empty.
	 */
	public Project getProjectProperties(Project project, String login) throws WorkflowServerException {
		LoginContext lc = null;
		try {
			if (login == null || login.length() == 0) {
				lc = bonitaHelper.newAdminLoginContext();
			} else {
				lc = bonitaHelper.newLoginContext(login);
			}
			lc.login();
			return delegate.getProjectProperties(project, login);
		} catch (WorkflowServerException wex) {
			throw wex;
		} catch (Exception e) {
			log.log(Level.SEVERE, "Unknown error", e);
			throw new WorkflowServerException(e);
		} finally {
			try {
				if (lc != null) {
					lc.logout();
				}
			} catch (Throwable e) {
			}
		}
	}

	public org.eclipse.jwt.wam.api.model.Process instanciateActivity(org.eclipse.jwt.wam.api.model.Process process, String login) {
		LoginContext lc = null;
		try {
			if (login == null || login.length() == 0) {
				lc = bonitaHelper.newAdminLoginContext();
			} else {
				lc = bonitaHelper.newLoginContext(login);
			}
			lc.login();
			return delegate.instanciateActivity(process, login);
		} catch (WorkflowServerException wex) {
			throw wex;
		} catch (Exception e) {
			log.log(Level.SEVERE, "Unknown error", e);
			throw new WorkflowServerException(e);
		} finally {
			try {
				if (lc != null) {
					lc.logout();
				}
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * Both flags reach the delegate unchanged; any filtering they cause happens there.
	 */
	public Projects listProjects(boolean returnProperties, boolean startableOnly, String login) {
		LoginContext lc = null;
		try {
			if (login == null || login.length() == 0) {
				lc = bonitaHelper.newAdminLoginContext();
			} else {
				lc = bonitaHelper.newLoginContext(login);
			}
			lc.login();
			return delegate.listProjects(returnProperties, startableOnly, login);
		} catch (WorkflowServerException wex) {
			throw wex;
		} catch (Exception e) {
			log.log(Level.SEVERE, "Unknown error", e);
			throw new WorkflowServerException(e);
		} finally {
			try {
				if (lc != null) {
					lc.logout();
				}
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * Flag-based overload; the ProcessQuery overload below shares its session handling and differs
	 * only in the delegate call.
	 */
	public Processes listUserActivities(boolean returnProperties, boolean returnTerminated, String login) {
		LoginContext lc = null;
		try {
			if (login == null || login.length() == 0) {
				lc = bonitaHelper.newAdminLoginContext();
			} else {
				lc = bonitaHelper.newLoginContext(login);
			}
			lc.login();
			return delegate.listUserActivities(returnProperties, returnTerminated, login);
		} catch (WorkflowServerException wex) {
			throw wex;
		} catch (Exception e) {
			log.log(Level.SEVERE, "Unknown error", e);
			throw new WorkflowServerException(e);
		} finally {
			try {
				if (lc != null) {
					lc.logout();
				}
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * Query-based overload; processQuery is forwarded untouched, including null.
	 */
	public Processes listUserActivities(ProcessQuery processQuery, String login) {
		LoginContext lc = null;
		try {
			if (login == null || login.length() == 0) {
				lc = bonitaHelper.newAdminLoginContext();
			} else {
				lc = bonitaHelper.newLoginContext(login);
			}
			lc.login();
			return delegate.listUserActivities(processQuery, login);
		} catch (WorkflowServerException wex) {
			throw wex;
		} catch (Exception e) {
			log.log(Level.SEVERE, "Unknown error", e);
			throw new WorkflowServerException(e);
		} finally {
			try {
				if (lc != null) {
					lc.logout();
				}
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * Counterpart of getActionProperties; both return an Activity built by the delegate for the
	 * given process.
	 */
	public Activity setActionProperties(org.eclipse.jwt.wam.api.model.Process process, String login) {
		LoginContext lc = null;
		try {
			if (login == null || login.length() == 0) {
				lc = bonitaHelper.newAdminLoginContext();
			} else {
				lc = bonitaHelper.newLoginContext(login);
			}
			lc.login();
			return delegate.setActionProperties(process, login);
		} catch (WorkflowServerException wex) {
			throw wex;
		} catch (Exception e) {
			log.log(Level.SEVERE, "Unknown error", e);
			throw new WorkflowServerException(e);
		} finally {
			try {
				if (lc != null) {
					lc.logout();
				}
			} catch (Throwable e) {
			}
		}
	}

	public org.eclipse.jwt.wam.api.model.Process startAction(org.eclipse.jwt.wam.api.model.Process process, String login) {
		LoginContext lc = null;
		try {
			if (login == null || login.length() == 0) {
				lc = bonitaHelper.newAdminLoginContext();
			} else {
				lc = bonitaHelper.newLoginContext(login);
			}
			lc.login();
			return delegate.startAction(process, login);
		} catch (WorkflowServerException wex) {
			throw wex;
		} catch (Exception e) {
			log.log(Level.SEVERE, "Unknown error", e);
			throw new WorkflowServerException(e);
		} finally {
			try {
				if (lc != null) {
					lc.logout();
				}
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * Declares WorkflowServerException although it is unchecked; behaviour matches the methods
	 * that omit the clause.
	 */
	public org.eclipse.jwt.wam.api.model.Process terminateAction(org.eclipse.jwt.wam.api.model.Process process, String login)
			throws WorkflowServerException {
		LoginContext lc = null;
		try {
			if (login == null || login.length() == 0) {
				lc = bonitaHelper.newAdminLoginContext();
			} else {
				lc = bonitaHelper.newLoginContext(login);
			}
			lc.login();
			return delegate.terminateAction(process, login);
		} catch (WorkflowServerException wex) {
			throw wex;
		} catch (Exception e) {
			log.log(Level.SEVERE, "Unknown error", e);
			throw new WorkflowServerException(e);
		} finally {
			try {
				if (lc != null) {
					lc.logout();
				}
			} catch (Throwable e) {
			}
		}
	}
}
