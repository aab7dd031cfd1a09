/*
 * Resolves a workflow role to a set of user identifiers by running an SQL query against a database
 * configured in a classpath properties file. searchMembers reads the connection settings and query
 * template through getProperties, which loads the file once into a static cache. It then maps the
 * role id to a group name, fills in the template, opens a JDBC connection and hands the query to
 * fillDbGroupMembers. Any configuration, driver or SQL failure is logged and rethrown as
 * DbRoleMapperException.
 */
package org.ow2.scarbo.bonita4.helpers;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.ow2.bonita.definition.RoleMapper;
import org.ow2.bonita.facade.QueryAPIAccessor;
import org.ow2.bonita.facade.uuid.ProcessInstanceUUID;

public class DbRoleMapper implements RoleMapper {
  private static final Logger log = Logger.getLogger(DbRoleMapper.class.getName());

  private static final String PROP_RESOURCE_NAME = "scarbo_db_role_mapper.properties";

  /**
   * Shared by all instances; stays null until a load succeeds, then is returned as is on every
   * later call.
   */
  private static Properties properties = null;

  /**
   * The accessor and instance UUID are not consulted; only roleId affects the result. The set is
   * empty when the query yields no rows, and duplicate values collapse into one entry.
   */
  public Set<String> searchMembers(QueryAPIAccessor accessor, 
                                   ProcessInstanceUUID instanceUUID, 
                                   String roleId) throws DbRoleMapperException {
    
    Properties props = this.getProperties();
    String driverClass = props.getProperty("scarbo.dbRoleMapper.driverClass");
    String jdbcUrl = props.getProperty("scarbo.dbRoleMapper.jdbcUrl");
    String user = props.getProperty("scarbo.dbRoleMapper.user");
    String password = props.getProperty("scarbo.dbRoleMapper.password");
    try {
      // Loading the driver class by name lets it register with DriverManager before the connection
      // is requested.
      Class.forName(driverClass);
    }catch (ClassNotFoundException cnfex) {
      String msg = "Error loading jdbc driver: " + driverClass;
      log.log(Level.SEVERE, msg, cnfex);
      throw new DbRoleMapperException(msg, cnfex);
    }
    //Finds Db group name;
    String groupName;
    // For roleId "approver" the key is scarbo.dbRoleMapper.bpmRoleToDbGroupNameMap.approver;
    // without that key the group name falls back to "group_approver".
    String bpmRoleToDbGroupNamePropName = ("scarbo.dbRoleMapper.bpmRoleToDbGroupNameMap." + roleId);
    if (props.containsKey(bpmRoleToDbGroupNamePropName)) {
      groupName = props.getProperty(bpmRoleToDbGroupNamePropName);
    }else {
      groupName = "group_" + roleId;
    }
    
    String sqlTemplate = props.getProperty("scarbo.dbRoleMapper.sqlTemplate");
    Object[] sqlArguments = new Object[]{groupName};
    // The template's {0} placeholder receives the group name; MessageFormat treats single quotes
    // as escapes, so a literal quote must be doubled: WHERE name=''{0}'' yields WHERE
    // name='group_approver'.
    MessageFormat formatter = new MessageFormat(sqlTemplate);
    String sql = formatter.format(sqlArguments);
    
    
    HashSet<String> memberSet = new HashSet<String>();
    Connection conn = null;
    try {
      conn = DriverManager.getConnection(jdbcUrl, user, password);
      this.fillDbGroupMembers(sql, conn, memberSet);
    }catch (SQLException sqlex) {
      String msg = "Error opening jdbc connection: " + jdbcUrl + " with user " + user;
      log.log(Level.SEVERE, msg, sqlex);
      throw new DbRoleMapperException(msg, sqlex);
    }finally {
      if (conn != null) {
        // Closing in finally releases the connection on success and on failure; a close error is
        // swallowed so it cannot replace the result or the original exception.
        try {conn.close();} catch (SQLException sqlex){}
      }
    }
    return memberSet;
  }
  
  
  private synchronized Properties getProperties() throws DbRoleMapperException {
    if (properties != null) {
      return properties;
    }
    // Cached only once fully loaded, so a failed load is retried on the next call
    Properties loaded = new Properties();
    // The resource is looked up through this class's class loader, so the file is expected at the
    // classpath root.
    InputStream propIs = this.getClass().getClassLoader().getResourceAsStream(DbRoleMapper.PROP_RESOURCE_NAME);
    if (propIs == null) {
      String msg = "Error looking for property classpath resource: " + DbRoleMapper.PROP_RESOURCE_NAME;
      log.severe(msg);
      throw new DbRoleMapperException(msg);
    }
    try {
      loaded.load(propIs);
    }catch (IOException ioex) {
      String msg = "Error loading properties from classpath resource: " + DbRoleMapper.PROP_RESOURCE_NAME;
      log.log(Level.SEVERE, msg, ioex);
      throw new DbRoleMapperException(msg, ioex);
    } finally {
      try {propIs.close();} catch (IOException ioex){}
    }
    properties = loaded;
    return properties;
  }
  
  private void fillDbGroupMembers(String sql, Connection conn , HashSet<String> memberSet) throws SQLException {

    Statement memberUserIdStmt = conn.createStatement();
    memberUserIdStmt.execute(sql);
    ResultSet memberUserIdRset = memberUserIdStmt.getResultSet();
    
    while (memberUserIdRset.next()) {
      // Only the first column of each row is read, as a string.
      memberSet.add(memberUserIdRset.getString(1));
    }

    memberUserIdRset.close();
  }
}
