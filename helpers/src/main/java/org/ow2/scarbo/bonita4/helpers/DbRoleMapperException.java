/*
 * Checked exception used by DbRoleMapper to report configuration, driver and database failures,
 * optionally wrapping the underlying cause.
 */
package org.ow2.scarbo.bonita4.helpers;

public class DbRoleMapperException extends Exception {

  private static final long serialVersionUID = -5429530915507271334L;

  public DbRoleMapperException(String message) {
    super(message);
  }
  public DbRoleMapperException(String message, Throwable cause) {
    super(message, cause);
  }
}
