/*
 * Checks the listener's lifecycle: init(null) publishes the WorkflowService, a CXF client proxy
 * calls listProjects with an empty login at a fixed local address, and after destroy the same call
 * is expected to throw.
 */
package org.ow2.scarbo.bonita4;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;
import org.eclipse.jwt.wam.api.WorkflowService;
import org.junit.Test;

public class Bonita4ServiceContextListenerTest {

	@Test
	public void publishesTheWorkflowServiceUntilDestroyed() throws Exception {
		Bonita4ServiceContextListener servlet = new Bonita4ServiceContextListener();
		servlet.init(null);
		JaxWsProxyFactoryBean client = new JaxWsProxyFactoryBean();
		client.setServiceClass(WorkflowService.class);
		// The test depends on the listener publishing at this exact address and port.
		client.setAddress("http://localhost:8090/WorkflowService");
		WorkflowService service = (WorkflowService) client.create();
		assertNotNull(service.listProjects(true, false, ""));
		servlet.destroy();
		try {
			service.listProjects(true, false, "");
			fail();
		} catch (Exception e) {
			// the endpoint is closed
		}
	}
}
