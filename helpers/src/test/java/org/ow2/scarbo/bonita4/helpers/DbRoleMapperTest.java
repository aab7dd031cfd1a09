/*
 * Checks that searchMembers with null first two arguments throws DbRoleMapperException wrapping an
 * SQLException.
 */
package org.ow2.scarbo.bonita4.helpers;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.SQLException;

import org.junit.Test;

public class DbRoleMapperTest {

	@Test
	public void aConnectionThatFailsEndsInDbRoleMapperException() throws Exception {
		try {
			new DbRoleMapper().searchMembers(null, null, "managers");
			// Reached only when searchMembers returns normally, which fails the test.
			fail();
		} catch (DbRoleMapperException e) {
			// Any other exception type escapes the catch and errors the test.
			assertTrue(e.getCause() instanceof SQLException);
		}
	}
}
