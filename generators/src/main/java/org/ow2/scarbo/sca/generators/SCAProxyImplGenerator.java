/*
 * Writes Java source for a class that implements a service interface by forwarding each public
 * method to a public field named delegate, which carries SCA's Reference annotation. The
 * constructor does all the writing in one pass, into a file under destinationFolder at the package
 * path; the getters only recompute names from the same inputs. Parameters are named arg0, arg1 and
 * so on, so the signature and the forwarding call stay aligned by index.
 */
package org.ow2.scarbo.sca.generators;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;

class SCAProxyImplGenerator {	
	/**
	 * SCAProxyGenerator uses this suffix to load the compiled class by name.
	 */
	public static final String PROXY_SUFFIX = "SCAProxy";
	private String _package;
	private String destinationFolder;
	private Class<?> serviceType;

	public SCAProxyImplGenerator(Class<?> serviceType,String _package, String destinationFolder) {
		this._package=_package;
		this.destinationFolder=destinationFolder;
		this.serviceType=serviceType;
		createFolder(destinationFolder, _package);
		PrintStream output;
		try {
			
			// If the file can't be opened, the source goes to stderr and no file exists for javac.
			output=new PrintStream(getFileName());
		} catch (Exception e) {
			System.err.println("Could not create File "+getFileName());
			System.err.println("Output set to stderr");
			output=System.err;
		}
		// The check comes after opening, so the stream is closed before throwing.
		if(!serviceType.isInterface()) {
			output.close();
			throw new IllegalArgumentException("The class "+serviceType.getName()+" is not an interface, so that it is not a service...");
		}
		printPackage(_package, output);
		for(int i=0; i<serviceType.getDeclaredClasses().length; i++) output.println("import "+serviceType.getDeclaredClasses()[i].getCanonicalName()+";");
		printClass(serviceType, output);
		output.print(" {");output.println();
		printDelegate(serviceType, output);
		output.println();
		printMethods(serviceType, output);
		output.print("}");
		output.close();
	}

	private String getFileName() {
		return destinationFolder+File.separator+_package.replace(".", File.separator)+File.separator+serviceType.getSimpleName()+PROXY_SUFFIX+".java";
	}
	public String getGeneratedImplementationName() {
		return _package+'.'+serviceType.getSimpleName()+PROXY_SUFFIX;
	}
	public File getServiceImplementation() {
		return new File(getFileName());
	}

	private void createFolder(String destinationFolder, String _package) {
		new File(destinationFolder+File.separator+_package.replace('.',File.separatorChar)).mkdirs();		
	}

	private void printPackage(String _package, PrintStream output) {
		output.println("package "+_package+";");
		output.println();
	}

	private void printDelegate(Class<?> serviceType, PrintStream output) {
		output.println("@org.osoa.sca.annotations.Reference");
		output.println("public "+serviceType.getCanonicalName()+" delegate;");
	}

	private void printClass(Class<?> serviceType, PrintStream output) {
		output.println("public class "+serviceType.getSimpleName()+PROXY_SUFFIX + " implements " +serviceType.getCanonicalName());
	}

	private void printMethods(Class<?> serviceType, PrintStream output) {
		// Every public method of serviceType, inherited ones included, gets a forwarding body.
		for(Method method: serviceType.getMethods()) {
			printSignature(output, method);
			printBody(output, method);
			output.println();
		}
	}

	private void printBody(PrintStream output, Method method) {
		output.print("{\n");

		// Class.toString gives "void" for void and "class ..." or "interface ..." otherwise, so
		// only non-void methods get return.
		if(!method.getReturnType().toString().equals("void")) {
			output.print("return ");
		}

		output.print("delegate."+method.getName()+"(");
		for(int i=0; i<method.getParameterTypes().length; i++) {
			output.print("arg"+i);
			// Comma after every argument except the last.
			if(i!=method.getParameterTypes().length-1) output.print(", ");
		}		
		output.print(");\n");
		output.print("}\n");
	}

	private void printSignature(PrintStream output, Method method) {
		output.print("public "+getJavaTypeString(method.getReturnType())+" "+method.getName()+"(");
		for(int i=0; i<method.getParameterTypes().length; i++) {
			output.print(getJavaTypeString(method.getParameterTypes()[i])+" arg"+i);
			if(i!=method.getParameterTypes().length-1) output.print(", ");
		}
		output.print(") ");
		// Without declared exceptions the signature ends at ") ", followed directly by the body's
		// brace.
		if(method.getExceptionTypes().length==0) return;
		output.print ("throws "); 
		for(int i=0; i<method.getExceptionTypes().length; i++) {
			output.print(method.getExceptionTypes()[i].getCanonicalName());
			if(i!=method.getExceptionTypes().length-1) output.print(",");
		}
		output.print(" ");
	}

	/**
	 * Array getName yields a descriptor such as "[Ljava.lang.String;", and a nested class's getName
	 * has a '$'. The source form is built instead, e.g. "java.lang.String[][]" for a
	 * two-dimensional array.
	 */
	private String getJavaTypeString(Class<?> type) {
		if(type.isArray()) {
			return getJavaTypeString(type.getComponentType())+"[]";
		}
		else {
			return type.getCanonicalName();
		}
	}
}
