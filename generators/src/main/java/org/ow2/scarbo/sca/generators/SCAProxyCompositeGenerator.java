package org.ow2.scarbo.sca.generators;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.osoa.sca.annotations.Reference;

/**
 * Builds a composite holding one component for the service/implementation pair and writes it to
 * outputFile. All names come from the service's simple name: for service Foo the component is
 * "FooComponent", its service is "FooComponentService", and the composite service "FooService"
 * promotes "FooComponent/FooComponentService".
 */
class SCAProxyCompositeGenerator {

	private Namespace ns;
	private Class<?> service;

	public SCAProxyCompositeGenerator(Class<?> service, Class<?> impl,
			String targetNamespace, String compositeName, String outputFile) throws IOException {
		this.service=service;
		// On either failed check the constructor only prints to stderr and returns, so no file is
		// written and ns stays null.
		if(!service.isInterface()) {
			System.err.println("The service is not an interface, thus, it is not really a service");
			return;
		}
		if(!service.isAssignableFrom(impl)) {
			System.err.println("The implementation is not an implementation of the service");
			return;
		}
		
		// The parent directories must exist before FileWriter opens the file, so outputFile needs
		// a parent directory in its path.
		new File(outputFile).getParentFile().mkdirs();
		
		DocumentFactory documentFactory= new DocumentFactory();
		// The empty prefix makes the SCA namespace the default one, so every element built with ns
		// is written unprefixed. It must be set before any QName below uses it.
		ns=documentFactory.createNamespace("","http://www.osoa.org/xmlns/sca/1.0");
		Document composite = documentFactory.createDocument();
		
		Element compositeElement = documentFactory.createElement(new QName("composite",ns));
		compositeElement.addAttribute("targetNamespace", targetNamespace);
		compositeElement.addAttribute("name",compositeName);
		composite.setRootElement(compositeElement);
		
		Element componentElement = compositeElement.addElement(new QName("component",ns));
		componentElement.addAttribute("name", getComponentName(service));
		// The implementation and service elements are added before the references, which fixes
		// their order inside the component.
		addService(service,impl,componentElement);
		addReferences(service,impl,componentElement);
		   
		addCompositeService(service, compositeElement);
		 
		 // pretty print the XML to the output file
		 OutputFormat format = OutputFormat.createPrettyPrint();
		 XMLWriter writer = new XMLWriter( new FileWriter(outputFile), format);
		 writer.write( composite);
		 writer.flush();
		 writer.close();
	}

	/**
	 * Get the component name
	 * 
	 * @param service the service class
	 * @return String
	 */
	private String getComponentName(Class<?> service) {
		return service.getSimpleName()+"Component"; 
	}

	/**
	 * Add the composite service in composite
	 * @param service The service class
	 * @param compositeElement The composite element where the service will be added
	 */
	private void addCompositeService(Class<?> service, Element compositeElement) {
		Element serviceElement = compositeElement.addElement(new QName("service",ns));
		serviceElement.addAttribute("name",service.getSimpleName()+"Service");
		serviceElement.addAttribute("promote", getComponentName(service)+"/"+getComponentServiceName(service));
		serviceElement.addElement(new QName("interface.java",ns)).addAttribute("interface", service.getName());
		serviceElement.addElement(new QName("binding.sca",ns));
	}

	/**
	 * Add the references to the component
	 * @param service The service
	 * @param impl The implementation
	 * @param componentElement The composite component element
	 */
	private void addReferences(Class<?> service, Class<?> impl, Element componentElement) {
		// getFields sees only public fields, inherited ones included. Each field carrying
		// @Reference becomes a reference named after the field.
		for(int i=0; i<impl.getFields().length; i++) {
			if(impl.getFields()[i].getAnnotation(Reference.class)!=null)
				addReference(impl.getFields()[i],componentElement);
		}
	}

	/**
	 * Give the reference information in the component
	 * @param field the annotated reference field
	 * @param componentElement the component composite where reference will be added
	 */
	private void addReference(Field field,Element componentElement) {
		Element referenceElement = componentElement.addElement(new QName("reference",ns));
		referenceElement.addAttribute("name",field.getName());
		referenceElement.addElement(new QName("interface.java",ns)).addAttribute("interface", field.getType().getName());
		referenceElement.addElement(new QName("binding.sca",ns));
	}

	/**
	 * Add the service and the implementation to the component
	 * @param service The service class to add
	 * @param impl The implementation class to add
	 * @param componentElement the component element where service and implementation will be added
	 */
	private void addService(Class<?> service, Class<?> impl,
			Element componentElement) {
		componentElement.addElement(new QName("implementation.java",ns)).addAttribute("class", impl.getName());
		 
		Element componentServiceElement = componentElement.addElement("service");
		componentServiceElement.addAttribute("name", getComponentServiceName(service));
		componentServiceElement.addElement(new QName("interface.java",ns)).addAttribute("interface", service.getName());
		componentServiceElement.addElement(new QName("binding.sca",ns));
	}



	private String getComponentServiceName(Class<?> service) {
		return service.getSimpleName()+"ComponentService";
	}

	/**
	 * This must build the same name as addCompositeService, because callers use it to find that
	 * service in the composite.
	 */
	public String getCompositeServiceName() {
		return service.getSimpleName()+"Service";
	}

}
