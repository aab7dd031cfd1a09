package org.ow2.scarbo.bonita4;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/**
 * Makes the JAAS login contexts inside which the workflow operations run on Bonita.
 */
public class BonitaHelper {

	/** Name of the JAAS configuration entry, see jaas-scarbo.cfg */
	public static final String LOGIN_CONFIGURATION = "Scarbo";

	/** Bonita's default administrator */
	public static final String ADMIN_LOGIN = "admin";

	/**
	 * Only builds the context. The caller must call login() before the engine calls and logout()
	 * after them.
	 */
	public LoginContext newLoginContext(final String login) throws LoginException {
		return new LoginContext(LOGIN_CONFIGURATION, new CallbackHandler() {
			public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
				// The name is the only credential: a password asked for is empty.
				for (Callback callback : callbacks) {
					// Any other callback type is refused, which makes login fail.
					if (callback instanceof NameCallback)
						((NameCallback) callback).setName(login);
					else if (callback instanceof PasswordCallback)
						((PasswordCallback) callback).setPassword(new char[0]);
					else
						throw new UnsupportedCallbackException(callback);
				}
			}
		});
	}

	/**
	 * Bonita's default administrator. Deployment in the tests needs this login.
	 */
	public LoginContext newAdminLoginContext() throws LoginException {
		return newLoginContext(ADMIN_LOGIN);
	}
}
