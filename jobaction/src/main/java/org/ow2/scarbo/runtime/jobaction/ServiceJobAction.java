package org.ow2.scarbo.runtime.jobaction;

import org.eclipse.jwt.runtime.taskengine.interfaces.DataMappingService;
import org.eclipse.jwt.runtime.taskengine.interfaces.ProcessModelService;
import org.eclipse.jwt.runtime.taskengine.interfaces.ProcessStateService;
import org.ow2.scarbo.frascati.FrascatiServiceProvider;

/**
 * <code>JobActionProcessor</code> children taking care of submitting one way or
 * RPC service calls.
 */

public class ServiceJobAction extends JavaInvocationActionProcessor {

	/** Name of the property corresponding to the called operation */
	public static final String OPERATION_PROPERTY_NAME = "operation";


	/**
	 * Construct an object to process a service request
	 * 
	 * @param pms
	 *            the ProcessModelService
	 * @param pss
	 *            the ProcessStateService
	 * @param dataMappingService
	 *            the DataMappingService
	 */
	public ServiceJobAction(ProcessModelService pms, ProcessStateService pss,
			DataMappingService dataMappingService) {
		// The service provider is built from the same model service and is passed before
		// dataMappingService.
		super(pms, pss, new FrascatiServiceProvider(pms), dataMappingService);
	}

	@Override
	public boolean isApplicable() {
		// Applicable whenever the "operation" property can be looked up.
		try {
			processModelService
					.getCurrentModelPropertyValue(OPERATION_PROPERTY_NAME);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public String getOperationNameProperty() {
		// The same property key that isApplicable checks.
		return OPERATION_PROPERTY_NAME;
	}
}
