/*
 * Implements a JAAS login module that accepts a user by name alone. login asks the callback
 * handler for a name and succeeds for any non-empty value; commit then adds a BonitaPrincipal for
 * that name to the subject. abort clears the stored state, and logout removes BonitaPrincipals
 * and, when the subject is writable, its public credentials. The id field carries the name between
 * these phases, so initialize must run first and commit relies on an earlier login. A "debug"
 * option turns on progress traces to standard error.
 */
package org.ow2.scarbo.bonita4.helpers;

import java.security.Principal;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Destroyable;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.ow2.bonita.identity.auth.BonitaPrincipal;
import org.ow2.bonita.util.Misc;

public class SimpleLoginModule implements LoginModule {

  /** Debug option name. */
  public static final String DEBUG_OPTION_NAME = "debug";
  /** Subject initialized using the initialize method. */
  private Subject subject = null;
  /** Callback used using interaction with the user. */
  private CallbackHandler callbackHandler = null;
  /** Options defined by the caller of this module. */
  private Map<String, Object> options = null;
  /** Debug mode activated or not. */
  private boolean debug = false;
  /**
   * Name captured by login; null before it and after abort, and checked by commit, abort and
   * logout.
   */
  private String id;

  /**
   * {@inheritDoc}
   * 
   * @see javax.security.auth.spi.LoginModule#initialize(javax.security.auth.Subject,
   *      javax.security.auth.callback.CallbackHandler, java.util.Map, java.util.Map)
   */
  @SuppressWarnings("unchecked")
  public void initialize(final Subject subject, final CallbackHandler callbackHandler,
      final Map<String, ?> sharedState, final Map<String, ?> options) {
    Misc.checkArgsNotNull(subject, options);
    this.subject = subject;
    this.callbackHandler = callbackHandler;
    // The unchecked cast lets the debug flag be read as a String; a non-string value under "debug"
    // would fail with ClassCastException on the next line.
    this.options = (Map<String, Object>) options;
    final String debugFlag = (String) this.options.get(SimpleLoginModule.DEBUG_OPTION_NAME);
    if (debugFlag != null) {
      // Boolean.valueOf yields true only for "true" in any letter case, so any other text leaves
      // debug off.
      debug = Boolean.valueOf(debugFlag);
    }
  }

  /**
   * {@inheritDoc}
   * 
   * @see javax.security.auth.spi.LoginModule#login()
   */
  public boolean login() throws LoginException {
    if (debug) {
      System.err.println("[" + SimpleLoginModule.class.getName() + "] login() - preparing - step 1");
    }
    // The prompt text is not shown by this module; the handler only needs the callback so it can
    // fill in the name.
    final NameCallback nameCallback = new NameCallback("Should not be displayed");
    if (debug) {
      System.err.println("[" + SimpleLoginModule.class.getName() + "] login() - callback - step 2");
    }
    try {
      this.callbackHandler.handle(new Callback[] { nameCallback });
      final String name = nameCallback.getName();
      if (debug) {
        System.err.println("[" + SimpleLoginModule.class.getName() + "] login() - authenticating - step 3");
      }
      // The name is stored before it is validated, so an empty name leaves id as an empty string
      // rather than null.
      this.id = name;
      if (debug) {
        System.err.println("[" + SimpleLoginModule.class.getName() + "] login() - storing data - step 5");
      }
      if (debug) {
        System.err.println("[" + SimpleLoginModule.class.getName() + "] login() - returning - step 6");
      }
      if (this.id == null || this.id.length() == 0) {
        throw new FailedLoginException("User unknown or wrong password!");
      }
      return true;
    } catch (final Exception e) {
      final LoginException le = new LoginException();
      le.initCause(e);
      throw le;
    }
  }

  /**
   * {@inheritDoc}
   * 
   * @see javax.security.auth.spi.LoginModule#commit()
   */
  public boolean commit() throws LoginException {
    // Only null is rejected here; each successful call adds one principal built from the stored
    // name.
    if (this.id == null) {
      throw new FailedLoginException("User unknown or wrong password!");
    }
    final Set<Principal> principals = this.subject.getPrincipals();
    principals.add(new BonitaPrincipal(this.id));
    return true;
  }

  /**
   * {@inheritDoc}
   * 
   * @see javax.security.auth.spi.LoginModule#abort()
   */
  public boolean abort() throws LoginException {
    if (debug) {
      System.err.println("[" + SimpleLoginModule.class.getName() + "] abort()");
    }
    if (this.id == null) {
      return false;
    } else {
      // Clearing both fields makes a later logout do nothing, since it acts only when id is set.
      this.subject = null;
      this.id = null;
      return true;
    }
  }

  /**
   * {@inheritDoc}
   * 
   * @see javax.security.auth.spi.LoginModule#logout()
   */
  public boolean logout() throws LoginException {
    if (this.id != null) {
      if (debug) {
        System.err.println("[" + SimpleLoginModule.class.getName() + "] logout() - removing principals");
      }
      // Iterating over copies lets entries be removed from the subject's live sets without a
      // ConcurrentModificationException.
      final Set<Principal> principals = new HashSet<Principal>(this.subject.getPrincipals());
      for (final Principal p : principals) {
        if (p instanceof BonitaPrincipal) {
          if (debug) {
            System.err.println("[" + SimpleLoginModule.class.getName() + "] logout() - removing principal: " + p);
          }
          this.subject.getPrincipals().remove(p);
        }
      }
      if (debug) {
        System.err.println("[" + SimpleLoginModule.class.getName() + "] logout() - destroying/removing credentials");
      }
      final Set<Object> credentials = new HashSet<Object>(this.subject.getPublicCredentials());
      for (final Object o : credentials) {
        if (o instanceof Destroyable && debug) {
          System.err.println("[" + SimpleLoginModule.class.getName() + "] logout() - destroying credential: " + o);
        }
        // Credentials are removed only when the subject is writable; a read-only subject keeps
        // them, and logout still returns true.
        if (!this.subject.isReadOnly()) {
          if (debug) {
            System.err.println("[" + SimpleLoginModule.class.getName() + "] logout() - removing credential: " + o);
          }
          this.subject.getPublicCredentials().remove(o);
        }
      }
    }
    return true;
  }

}
