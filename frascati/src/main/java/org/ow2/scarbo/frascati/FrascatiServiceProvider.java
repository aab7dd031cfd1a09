/*
 * Supplies a service object to a workflow task engine, choosing one of three kinds from properties
 * of the current model element: an SCA composite file with a service name, a web service endpoint,
 * or an RMI service. For endpoints and RMI, it generates an SCA proxy composite into a timestamped
 * directory, loads it with the FraSCAti factory and looks the service up in the resulting domain.
 * When no Java class is named for an endpoint, it runs CXF wsdl2java on the endpoint's WSDL,
 * compiles the generated interface with an external javac process and loads it through a new class
 * loader. Endpoint proxies built from generated classes are cached per URI in a static map shared
 * by all instances; the other kinds are rebuilt on every call, each replacing the domain field.
 */
package org.ow2.scarbo.frascati;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.jws.WebService;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.ResponseWrapper;

import org.apache.cxf.tools.common.ToolContext;
import org.apache.cxf.tools.common.model.JavaInterface;
import org.apache.cxf.tools.wsdlto.WSDLToJava;
import org.eclipse.jwt.runtime.taskengine.interfaces.JavaServiceProvider;
import org.eclipse.jwt.runtime.taskengine.interfaces.NoSuchModelElementException;
import org.eclipse.jwt.runtime.taskengine.interfaces.NoSuchPropertyException;
import org.eclipse.jwt.runtime.taskengine.interfaces.ProcessModelService;
import org.objectweb.fractal.api.Component;
import org.objectweb.fractal.api.NoSuchInterfaceException;
import org.ow2.frascati.factory.Factory;
import org.ow2.frascati.tinfi.TinfiDomain;
import org.ow2.scarbo.sca.generators.SCAProxyGenerator;

/**
 * Each getService call reads properties of whatever element processModelService currently points
 * to, so the result depends on that context at call time.
 */
public class FrascatiServiceProvider implements JavaServiceProvider {

	protected static final Logger log = Logger.getLogger(FrascatiServiceProvider.class.getName());

	/**
	 * ENDPOINT_CLASS_PROPERTY names a Java interface for the endpoint; when it is absent or cannot
	 * be loaded, the interface is generated from the WSDL instead.
	 */
	public static final String ENDPOINT_URI_PROPERTY = "endpointUri";
	public static final String ENDPOINT_CLASS_PROPERTY = "javaClass";

	// Where generated java classes and composites will be stored (SCA proxies)
	private final String SCA_PROXY_DIR = "target/generated/scaproxy/" + System.currentTimeMillis() + "/";

	// Where generated java classes from a WSDL will be stored, right after "wsdl2java" run
	private final String WSDL2JAVA_DIR = "target/generated/wsdl2java/" + System.currentTimeMillis() + "/";

	/**
	 * The rmiPort property may hold an Integer or a numeric String, see getRMIPort.
	 */
	public static final String RMI_HOST = "rmiHost";
	public static final String RMI_PORT = "rmiPort";
	public static final String RMI_SERVICE = "rmiServiceName";

	private ProcessModelService processModelService;
	/**
	 * Holds the composite loaded by the latest call; every branch of getService overwrites it, and
	 * only the lookup just made uses it.
	 */
	private Component domain;

	/**
	 * Static and synchronized, so proxies cached by endpoint URI (always without a trailing
	 * "?wsdl") outlive a single provider instance.
	 */
	private static Map<String, Object> endpointRegistry = Collections.synchronizedMap(new HashMap<String, Object>());

	public FrascatiServiceProvider(ProcessModelService processModelService) {
		this.processModelService = processModelService;
	}

	/**
	 * The checks run in fixed priority: composite file plus service name, then endpoint, then RMI
	 * service name; getCompositeFile runs first and may copy a resource to a temp file even when
	 * no service name follows. With none set, null is returned instead of an exception.
	 */
	@Override
	public Object getService() throws Exception {

		if ((getCompositeFile() != null) && (getServiceName() != null))
			return getCompositeService();

		if (getEndpoint() != null)
			return getWSService();

		if (getRMIServiceName() != null)
			return getRMIService();

		log.log(Level.SEVERE, "Scarbo FrascatiServiceProvider : unknown service type");
		return null;
	}

	/**
	 * Builds a proxy for the RMI service from host, port and service name, with the interface
	 * resolved by getServiceClass, and loads the composite with only SCA_PROXY_DIR as an extra
	 * class path root.
	 */
	private Object getRMIService() throws Exception {
		SCAProxyGenerator.RMIDetails rmiDetails = new SCAProxyGenerator.RMIDetails();
		rmiDetails.host = (String)processModelService.
			getCurrentModelPropertyValue(RMI_HOST);
		// getRMIPort yields -1 when the property is neither an Integer nor a String.
		rmiDetails.port = getRMIPort();
		rmiDetails.serviceName = getRMIServiceName();

		SCAProxyGenerator generator = new SCAProxyGenerator(
				SCA_PROXY_DIR,
				SCA_PROXY_DIR,
				SCA_PROXY_DIR,
				getServiceClass(),
				rmiDetails,
				new Class<?>[]{});
		Factory factory = new Factory();
		domain = factory.getComposite(
				generator.getComposite().getAbsolutePath(),
				new URL[] { new File(SCA_PROXY_DIR).toURI().toURL() });

		// The lookup is typed by the generator's service interface rather than Object.
		return TinfiDomain.getService(
				domain,
				generator.getServiceType(),
				generator.getCompositeServiceName());

	}

	/**
	 * The service is typed as Object, so callers reach its operations through reflection.
	 */
	private Object getCompositeService() throws NoSuchInterfaceException {

		Factory factory = new Factory();
		domain = factory.getComposite(getCompositeFile());

		return TinfiDomain.getService(domain, Object.class, getServiceName());
	}

	/**
	 * With a named Java class, the proxy is generated and loaded on every call without caching;
	 * without one, the class is generated from the WSDL once per URI and the service object is
	 * kept in endpointRegistry.
	 */
	private Object getWSService() throws NoSuchModelElementException, Exception, MalformedURLException,
			NoSuchInterfaceException {

		String uri = getEndpoint();
		if (isKnownJavaClass()) {
			Class<?> clazz = getServiceClass();
			SCAProxyGenerator scaGenerator = new SCAProxyGenerator(SCA_PROXY_DIR,
					SCA_PROXY_DIR, SCA_PROXY_DIR, clazz, uri, new Class<?>[] {
							WebService.class, ResponseWrapper.class, XmlAccessorType.class });
			Factory factory = new Factory();

			// Class path roots: the proxy directory plus the roots holding the service interface
			// and the generated implementation; getResourceForClass gives null for
			// bootstrap-loaded classes.
			domain = factory.getComposite(scaGenerator.getComposite().getAbsolutePath(),
					new URL[] { new File(SCA_PROXY_DIR).toURI().toURL(),
							getResourceForClass(clazz),
							getResourceForClass(scaGenerator
									.getGeneratedImplementationClass()) });

			log.log(Level.FINER, "Scarbo FrascatiServiceProvider:Using known service java class " + clazz.getName());

			return TinfiDomain.getService(domain, scaGenerator
					.getServiceType(), scaGenerator.getCompositeServiceName());
		}

		if (!endpointRegistry.containsKey(uri)) {
			Class<?> clazz = getServiceClass();
			SCAProxyGenerator scaGenerator = new SCAProxyGenerator(SCA_PROXY_DIR,
					SCA_PROXY_DIR, SCA_PROXY_DIR, clazz, uri, new Class<?>[] {
							WebService.class, ResponseWrapper.class, XmlAccessorType.class });
			Factory factory = new Factory();

			// Unlike the named-class branch, the composite is passed as a file URL string rather
			// than an absolute path.
			domain = factory.getComposite(scaGenerator.getComposite().toURI()
					.toURL().toString(), new URL[] {
					new File(SCA_PROXY_DIR).toURI().toURL(),
					getResourceForClass(clazz),
					getResourceForClass(scaGenerator
							.getGeneratedImplementationClass()) });

			endpointRegistry.put(uri, TinfiDomain.getService(domain,
					scaGenerator.getServiceType(), scaGenerator
							.getCompositeServiceName()));
			log.log(Level.FINE, "Scarbo FrascatiServiceProvider : added to endpoint registry WS " + uri);

		}
		// Later calls with the same URI get this cached object without regenerating anything.
		return endpointRegistry.get(uri);
	}

	/**
	 * Any failure reading javaClass counts as false, as does an empty name.
	 */
	private boolean isKnownJavaClass() {
		try {
			String className = (String)processModelService.
				getCurrentModelPropertyValue(ENDPOINT_CLASS_PROPERTY);
			return (className != null) && (className.length() != 0);
		}catch(Exception ex) {
			log.log(Level.FINE, "Scarbo FrascatiServiceProvider:Class name not found in model", ex);
			return false;
		}
	}

	/**
	 * A missing model element yields null so getService can try the next kind;
	 * NoSuchPropertyException still reaches the caller.
	 */
	private String getRMIServiceName() throws NoSuchModelElementException,
			NoSuchPropertyException {
		try {
			return (String) processModelService
					.getCurrentModelPropertyValue(RMI_SERVICE);
		} catch (NoSuchModelElementException ex) {
			log.log(Level.FINE, "Scarbo FrascatiServiceProvider:RMI service name not found in model", ex);
			return null;
		}
	}

	/**
	 * Strips a trailing "?wsdl" so one service has one registry key, e.g. "svc?wsdl" becomes
	 * "svc".
	 */
	private String getEndpoint() throws NoSuchModelElementException,
			NoSuchPropertyException {
		try {
			String endpointUri = (String) processModelService
					.getCurrentModelPropertyValue(ENDPOINT_URI_PROPERTY);
			if (endpointUri != null && endpointUri.endsWith("?wsdl"))
				endpointUri = endpointUri.substring(0, endpointUri.length()
						- ("?wsdl").length());
			return endpointUri;
		} catch (NoSuchModelElementException ex) {
			log.log(Level.FINE, "Scarbo FrascatiServiceProvider:Endpoint not found in model", ex);
			return null;
		}
	}

	/**
	 * A value naming an existing file is used as is; otherwise it is treated as a resource name
	 * and copied to a temp file. Any failure, including a null value (new File(null) throws
	 * NullPointerException), gives null.
	 */
	private String getCompositeFile() {
		try {
			String value = (String) processModelService
				.getCurrentModelPropertyValue("compositeFile");
			if (new File(value).exists())
				return value;

			return toTempFile(value, processModelService.getResource(value));
		} catch (Exception ex) {
			log.log(Level.FINE, "Scarbo FrascatiServiceProvider:Composite file not found in model", ex);
			return null;
		}
	}

	/**
	 * Copies the stream in 1024-byte chunks into a new temp file whose name ends with the given
	 * name, and returns its absolute path; copy errors are logged and rethrown, and both streams
	 * are closed in finally.
	 */
	private String toTempFile(String name, InputStream resource)
			throws Exception {
		File outFile = File.createTempFile("FrascatiServiceProvider", name);
		FileOutputStream fos = new FileOutputStream(outFile);
		try {
			byte buf[] = new byte[1024];
			int i = 0;
			while ((i = resource.read(buf)) != -1) {
				fos.write(buf, 0, i);
			}

			return outFile.getAbsolutePath();
		} catch(Exception ex) {
			log.log(Level.SEVERE, "Scarbo FrascatiServiceProvider:Error creating temp file " +
					outFile.getAbsolutePath(), ex);
			throw ex;
		} finally {
			if (resource != null)
				resource.close();
			if (fos != null)
				fos.close();
		}
	}

	/**
	 * Any failure reading "service" gives null, which turns off the composite branch.
	 */
	private String getServiceName() {
		try {
			return (String)
				processModelService.getCurrentModelPropertyValue("service");
		} catch (Exception ex) {
			log.log(Level.FINE, "Scarbo FrascatiServiceProvider:Service name not found in model", ex);
			return null;
		}
	}

	/**
	 * Appends "?wsdl" unless the endpoint already ends with "wsdl" in any letter case; since
	 * getEndpoint strips it, "svc?wsdl" becomes "svc" and then "svc?wsdl" again.
	 */
	private String getWSDLFromEndpoint() throws NoSuchModelElementException,
			NoSuchPropertyException {

		String endpoint = getEndpoint();
		if (!endpoint.toLowerCase().endsWith("wsdl"))
			return endpoint + "?wsdl";

		return endpoint;
	}

	/**
	 * A String that is not a decimal integer makes parseInt throw NumberFormatException; any other
	 * type, null included, gives -1.
	 */
	private int getRMIPort() throws NoSuchModelElementException,
			NoSuchPropertyException {

		Object port = processModelService
				.getCurrentModelPropertyValue(RMI_PORT);
		if (port instanceof Integer)
			return (Integer) port;

		if (port instanceof String)
			return Integer.parseInt((String) port);

		return -1;
	}

	/**
	 * Any failure, including a missing property or an unknown class name, falls back to generating
	 * the interface from the endpoint's WSDL.
	 */
	private Class<?> getServiceClass() throws Exception {
		try {
			String className = (String) processModelService
				.getCurrentModelPropertyValue(ENDPOINT_CLASS_PROPERTY);
			return getClass().getClassLoader().loadClass(className);
		} catch (Exception ex) {
			log.log(Level.FINE, "Scarbo FrascatiServiceProvider getServiceClass():Service class not found in model, trying to generate it", ex);
			return generateServiceClass();
		}
	}

	/**
	 * Find WSDL from endpoint, generate java classes to access the WS
	 * @return a class that can be used through reflection, ie that holds a method equivalent
	 * to the WS operation
	 */
	private Class<?> generateServiceClass() throws NoSuchModelElementException,
			Exception {

		String wsdl = getWSDLFromEndpoint();

		// Output directory for both the generated java sources and the compiled classes
		File outputDirFile = new File(WSDL2JAVA_DIR);
		if (!outputDirFile.exists())
			outputDirFile.mkdirs();

		String outputDir = outputDirFile.getAbsolutePath();
		// The trailing separator matters, because the substring below cuts exactly outputDir's
		// length off the found path.
		if (!outputDir.endsWith(File.separator))
			outputDir = outputDir + File.separator;
		// The WSDL is given both as the -wsdlLocation value and as the input, and sources and
		// classes both go to outputDir.
		WSDLToJava wsdl2java = new WSDLToJava(new String[] { "-wsdlLocation",
				wsdl, "-d", outputDir, "-classdir", outputDir, wsdl });
		// The context passed to run is read afterwards for the Java model of the generated
		// interfaces.
		ToolContext toolContext = new ToolContext();
		wsdl2java.run(toolContext);

		// Roots for the new class loader: the output directory plus the class path roots of the
		// JAX-WS and JAXB types, skipping any that resolve to null.
		List<URL> resources = new ArrayList<URL>();
		resources.add(outputDirFile.toURI().toURL());
		if (getResourceForClass(WebService.class) != null)
			resources.add(getResourceForClass(WebService.class));
		if (getResourceForClass(ResponseWrapper.class) != null)
			resources.add(getResourceForClass(ResponseWrapper.class));
		if (getResourceForClass(JAXBElement.class) != null)
			resources.add(getResourceForClass(JAXBElement.class));

		String className = null;
		String packageName = null;

		Map<String, JavaInterface> generatedServiceItfs =
			toolContext.getJavaModel().getInterfaces();
		if (generatedServiceItfs != null) {
			if (generatedServiceItfs.isEmpty()) {
				log.log(Level.FINE, "Scarbo FrascatiServiceProvider generateServiceClass(): No generated service interface for " + wsdl);
			} else {
				// Map iteration order decides which interface is used when several are generated.
				JavaInterface serviceItf = generatedServiceItfs.values().iterator().next();
				className = serviceItf.getFullClassName();
				packageName = serviceItf.getPackageName();
				if (generatedServiceItfs.size() > 1)
					log.log(Level.WARNING, "Scarbo FrascatiServiceProvider generateServiceClass():" +
							"More than one generated service interface for " +
							wsdl + ", using first " + className);
			}
		}

		// Derives the class name from the generated source path, e.g. outputDir "/w/" and file
		// "/w/org/ex/FooSoap.java" give "org.ex.FooSoap" and package "org.ex".
		if ((className == null) || (packageName == null)) {
			String javaFile = getGeneratedJavaFile(outputDir);
			className = javaFile
					.substring(outputDir.length(), javaFile.length()
							- (".java").length())
					.replace(File.separator, ".");
			packageName = className.substring(0, className
					.lastIndexOf("."));
			log.log(Level.FINE, "Scarbo FrascatiServiceProvider generateServiceClass():Found (through backup way) generated service interface for "
					+ wsdl + ": " + className);
		}

		// The package directory is compiled before loading, and the new loader has this class's
		// loader as parent.
		buildClass(packageName.replace(".", File.separator), outputDir);
		ClassLoader classLoader = new URLClassLoader(resources
				.toArray(new URL[] {}), getClass().getClassLoader());


		return classLoader.loadClass(className);
	}

	/**
	 * javaFile is relative to outputDir, either a package directory or a single source; javac runs
	 * with outputDir as working directory so these relative names resolve, and with no -d it
	 * writes classes beside the sources.
	 */
	private void buildClass(String javaFile, String outputDir) throws Exception {
		List<String> args = new ArrayList<String>();

		args.add("javac");

		// Classpath
		String classpath = buildClasspath();
		args.add("-cp");
		args.add(classpath);

		// Source level
		args.add("-source");
		args.add("1.8");
		args.add("-target");
		args.add("1.8");

		// For a directory, only its direct .java children are added, each as a relative path;
		// subdirectories are not searched.
		File file = new File(outputDir + File.separator + javaFile);
		if (file.isDirectory()) {
			for (File child : file.listFiles()) {
				// Only lauch compilation on .java files, not on .class or
				// directories
				if (child.getName().endsWith(".java"))
					args.add(javaFile + File.separatorChar + child.getName());
			}
		} else {
			args.add(javaFile);
		}

		ProcessBuilder processBuilder = new ProcessBuilder(args.toArray(new String[] {}));

		processBuilder.directory(new File(outputDir));
		// stderr joins stdout, which is read to its end before waiting, so that javac never blocks
		// on a full pipe. The error stream is then empty.
		processBuilder.redirectErrorStream(true);
		Process buildProc = processBuilder.start();
		String output = new BufferedReader(new InputStreamReader(buildProc.getInputStream()))
				.lines().collect(Collectors.joining("\n"));
		// Waiting only after the output is fully read keeps javac from blocking on its output
		// pipe.
		int res = buildProc.waitFor();
		// A nonzero exit code logs the captured output and throws an exception naming the target.
		if (res != 0) {
			BufferedReader out = new BufferedReader(new StringReader(output));
			BufferedReader err = new BufferedReader(
					new InputStreamReader(buildProc.getErrorStream()));

			logInputStream(out, "Scarbo FrascatiServiceProvider buildClass "
					+ javaFile
					+ " error with args: " + args + " and commande line " + processBuilder.command(),
					"stdout");
			logInputStream(err, "Scarbo FrascatiServiceProvider buildClass " + javaFile + " error with args: " + args
					+ " and commande line " + processBuilder.command(),
					"stderr");
			String msg = "Scarbo FrascatiServiceProvider : error when"
					+ " building service class " + javaFile;
			log.log(Level.SEVERE, msg);
			throw new Exception(msg);
		}
	}

	/**
	 * Starts with "." (outputDir when buildClass runs javac), adds the roots of four JAX-WS and
	 * JAXB types unless they are bootstrap-loaded, then each .jar directly inside ../lib relative
	 * to the process's working directory.
	 */
	private String buildClasspath() throws MalformedURLException,
			URISyntaxException {
		String pathSeparator = System.getProperty("path.separator");
		StringBuilder classpath = new StringBuilder(".");
		if (getResourceForClass(WebService.class) != null) {
			classpath.append(pathSeparator);
			classpath.append(new File(getResourceForClass(WebService.class)
					.toURI()).getAbsolutePath());
		}
		if (getResourceForClass(ResponseWrapper.class) != null) {
			classpath.append(pathSeparator);
			classpath.append(new File(getResourceForClass(
					ResponseWrapper.class).toURI()).getAbsolutePath());
		}
		if (getResourceForClass(XmlSeeAlso.class) != null) {
			classpath.append(pathSeparator);
			classpath.append(new File(getResourceForClass(XmlSeeAlso.class)
					.toURI()).getAbsolutePath());
		}
		if (getResourceForClass(JAXBElement.class) != null) {
			classpath.append(pathSeparator);
			classpath.append(new File(getResourceForClass(JAXBElement.class)
					.toURI()).getAbsolutePath());
		}
		File libDir = new File("../lib");
		// listFiles returns null when ../lib is missing or not a directory; the check below covers
		// that.
		File[] libDirJars = libDir.listFiles();
		if (libDirJars != null) {
			for (File libDirJar : libDirJars) {
				if (libDirJar != null && libDirJar.getName().endsWith(".jar")) {
					classpath.append(pathSeparator);
					classpath.append(libDirJar.getAbsolutePath());
				}
			}
		}
		return classpath.toString();
	}

	/**
	 * The header with msg and type is logged only once a first line exists, and all lines follow
	 * as one indented SEVERE record; empty input logs nothing.
	 */
	private void logInputStream(BufferedReader out, String msg, String type) throws IOException {
		boolean isFirstLine = true;
		StringBuffer isBuf = new StringBuffer();
		String line;
		while ((line = out.readLine()) != null) {
			if (isFirstLine) {
				isFirstLine = false;
				log.log(Level.SEVERE, msg + "\n" + type + ":\n");
			}
			isBuf.append("   " + line + "\n");
		}
		if (isBuf.length() != 0)
			log.log(Level.SEVERE, isBuf.toString());
	}

	/**
	 * Returns the absolute path of the first match or null, preferring names ending
	 * "SoapPortType.java", then "PortType.java", then "Soap.java".
	 */
	public String getGeneratedJavaFile(String outputDir) {
		String res = findFileBySuffix(outputDir, "SoapPortType.java");
		if (res == null)
			res = findFileBySuffix(outputDir, "PortType.java");
		if (res == null)
			res = findFileBySuffix(outputDir, "Soap.java");

		return res;
	}

	/**
	 * Because subdirectories recurse through getGeneratedJavaFile, each one is searched for all
	 * three suffixes, so a "Soap.java" in an earlier subdirectory can win over a
	 * "SoapPortType.java" in a later one. Listing order is not specified, so it depends on the
	 * file system.
	 */
	private String findFileBySuffix(String outputDir, String suffix) {
		if (!outputDir.endsWith(File.separator))
			outputDir = outputDir + File.separator;
		String res = null;
		String[] files = new File(outputDir).list();

		// The loop stops at the first non-null result, whether direct or from a subdirectory.
		for (int i = 0; (res == null) && (i < files.length); i++) {

			String fileName = outputDir + files[i];

			File file = new File(fileName);
			if (fileName.endsWith(suffix))
				res = file.getAbsolutePath();
			else if (file.isDirectory())
				res = getGeneratedJavaFile(new File(fileName).
						getAbsolutePath());
		}
		return res;
	}

	/**
	 * Returns the URL of the classpath root (jar or directory) holding the given class,
	 * or null if it cannot be found or is loaded by the bootstrap class loader
	 */
	private URL getResourceForClass(final Class<?> clazz)
			throws MalformedURLException {
		if (clazz.getClassLoader() == null) {
			// Happens with java.lang.X classes
			return null;
		}
		// E.g. "javax.jws.WebService" becomes "javax/jws/WebService.class".
		String classRelativePath = clazz.getName().replace(".", "/") + ".class";
		if (classRelativePath == null)
			classRelativePath = clazz.getName().replace(".", "/") + ".java";

		// The class's own loader is tried first, then this class's loader.
		URL resource = clazz.getClassLoader().getResource(classRelativePath);
		if (resource == null)
			resource = getClass().getClassLoader().getResource(
					classRelativePath);
		if (resource == null)
			return null;

		String resourceAbsolutePath = resource.toString();
		// For a jar, cuts at the last "!" and drops the leading "jar:", e.g.
		// "jar:file:/l/a.jar!/javax/jws/WebService.class" gives "file:/l/a.jar".
		if (resourceAbsolutePath.startsWith("jar:file:")) {
			String resourceURL = resourceAbsolutePath.substring(0,
					resourceAbsolutePath.lastIndexOf('!')).substring(4);
			return new URL(resourceURL);
		} else if (resourceAbsolutePath.startsWith("file:")) {
			String resourceURL = resourceAbsolutePath.substring(0,
					resourceAbsolutePath.length()
							- classRelativePath.length());
			return new URL(resourceURL);
		}
		// Any other scheme is logged, and the URL of the class file itself is returned instead of
		// a root.
		log
				.log(Level.WARNING,
						"Scarbo FrascatiServiceProvider : don't know how to resolve: "
								+ resourceAbsolutePath);
		return resource;
	}
}
