/*
 * Generates an SCA proxy for a service interface. It writes a Java class that implements the
 * interface and forwards each call to a referenced delegate, compiles that class with an external
 * javac process, and loads the compiled class. It then writes a composite file for it and rewrites
 * the delegate reference's binding. The constructors drive the whole pipeline through generate(),
 * so every getter reads results fixed at construction. The order matters: the composite's file
 * name comes from the loaded class, and the binding edit reads back the file just written.
 */
package org.ow2.scarbo.sca.generators;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.QName;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.jaxen.JaxenException;
import org.jaxen.SimpleNamespaceContext;
import org.jaxen.dom4j.Dom4jXPath;
import org.osoa.sca.annotations.Reference;

public class SCAProxyGenerator {

    /**
     * Receives the javac text at SEVERE when compilation fails.
     */
    protected final static Logger log = Logger.getLogger(SCAProxyGenerator.class.getName());
    /**
     * Namespace bound to the rmi prefix on the binding.rmi element built in setReferenceBinding.
     */
    private final static String TUSCANY_RMI_NAMESPACE = "http://tuscany.apache.org/xmlns/sca/1.0";
    /**
     * Used both as javac's -d target and as the root of the loader that loads the compiled proxy.
     */
    private String classFolder;
    private Class<?> serviceType;
    /**
     * The compiled proxy class, set only after javac succeeds; getComposite uses its name, so it
     * must be set before the composite is written.
     */
    private Class<?> impl;
    /**
     * Root under which the proxy's .java file is written, at its package path.
     */
    private String sourceFolder;
    /**
     * Folder holding the composite file; although typed Object, it is only concatenated as text in
     * getComposite.
     */
    private Object resourceFolder;
    /**
     * When non-null this selects a web service binding for the delegate reference, and it is
     * checked before rmiDetails.
     */
    private String uri;

    /**
     * Host, port and service name copied as attributes onto binding.rmi; the no-arg constructor
     * leaves host and serviceName null and port 0.
     */
    public static class RMIDetails {
        public String host;
        public int port; 
        public String serviceName; 
        public RMIDetails()
        {            
        }
        public RMIDetails(String host, int port, String serviceName)
        {
            super();
            this.host = host;
            this.port = port;
            this.serviceName = serviceName;
        }
    }
    private SCAProxyCompositeGenerator proxyCompositeGenerator=null;
    /**
     * Writer of the proxy source, kept so the getters for the generated file and class name can
     * ask it.
     */
    private SCAProxyImplGenerator proxyImplGenerator=null;

    /**
     * Extra classes whose locations join the javac classpath next to those found by walking the
     * service interface.
     */
    private Class<?>[] additionalClasses;
    private RMIDetails rmiDetails;

    /**
     * All generation runs inside the constructor, so a failed compile or file write surfaces as an
     * exception from new.
     */
    public SCAProxyGenerator(String sourceFolder, String resourceFolder,
            String destinationFolder, Class<?> serviceType, String uri, Class<?>... additionalBuildClasses) throws Exception {
        this.classFolder=destinationFolder;
        this.serviceType=serviceType;
        this.sourceFolder=sourceFolder;
        this.resourceFolder=resourceFolder;
        this.uri=uri;
        additionalClasses=additionalBuildClasses;
        generate();
    }

    /**
     * Same steps as the URI constructor, but uri stays null, so the delegate reference gets
     * binding.rmi instead.
     */
    public SCAProxyGenerator(String sourceFolder, String resourceFolder,
            String destinationFolder, Class<?> serviceType, RMIDetails rmiDetails, Class<?>... additionalBuildClasses) throws Exception {
        this.classFolder=destinationFolder;
        this.serviceType=serviceType;
        this.sourceFolder=sourceFolder;
        this.resourceFolder=resourceFolder;
        this.rmiDetails=rmiDetails;
        additionalClasses=additionalBuildClasses;
        generate();
    }

    public Class<?> getServiceType() {
        return serviceType;
    }

    /**
     * For a proxy a.b.generatedSCAProxy.FooSCAProxy and folder res this gives
     * res/a.b.generatedSCAProxy.FooSCAProxy.composite; impl is null before compilation, so an
     * earlier call throws NullPointerException.
     */
    public File getComposite() {
        return new File(resourceFolder+File.separator+impl.getName()+".composite").getAbsoluteFile();
    }

    private void generate() throws Exception {
        generateServiceImpl();
        // The composite is named after the proxy's simple name, e.g. FooSCAProxyComposite, and
        // written to the getComposite() path.
        proxyCompositeGenerator = new SCAProxyCompositeGenerator(serviceType, impl, getTargetNamespace(), impl.getSimpleName()+"Composite",getComposite().getPath());
        // Must run after the composite write, because it parses that file.
        setReferenceBinding();
    }

    private void setReferenceBinding() throws DocumentException,  JaxenException, IOException {

        SAXReader reader = new SAXReader();
        File input = getComposite();
        Document document = reader.read(input);
        HashMap<String, String> xpathContext = new HashMap<String, String>();
        // The sca prefix is bound to whatever namespace the root actually uses, so the query
        // matches the composite generator's default namespace.
        xpathContext.put("sca", document.getRootElement().getNamespace().getStringValue());

        Dom4jXPath xpath;
        // The delegate reference exists because the proxy declares a public @Reference field named
        // delegate, and the composite generator emits a reference for each public field carrying
        // that annotation.
        xpath = new Dom4jXPath("//sca:reference[@name='delegate']/sca:binding.sca");
        xpath.setNamespaceContext(new SimpleNamespaceContext(xpathContext));

        List<Node> result = xpath.selectNodes(document);

        // With no match the file is left exactly as written.
        if(result.size()==0) return; //This should NEVER happen in theory

        // Only the first matching binding is changed.
        Element bindingNode = (Element)result.get(0);

        if(uri != null)
        {
            // Renaming the element keeps its place under the reference; the web service binding
            // stays in the root's SCA namespace and gains a uri attribute.
            bindingNode.setQName(new QName("binding.ws",document.getRootElement().getNamespace()));
            bindingNode.addAttribute("uri", uri);
        }
        else if(rmiDetails != null)
        {
            // RMI binding lives in its own namespace, declared with the rmi prefix; the port is
            // written as decimal text.
            bindingNode.setQName(new QName("binding.rmi",new Namespace("rmi",TUSCANY_RMI_NAMESPACE)));
            bindingNode.addAttribute("host", rmiDetails.host);
            bindingNode.addAttribute("port", Integer.toString(rmiDetails.port));
            bindingNode.addAttribute("serviceName", rmiDetails.serviceName);
        }
        OutputFormat format = OutputFormat.createPrettyPrint();
        // Overwrites the same file; with neither uri nor rmiDetails set, the document is rewritten
        // with binding.sca untouched.
        XMLWriter writer = new XMLWriter( new FileWriter(input), format);
        writer.write( document);
        writer.close();
    }

    public File getGeneratedJavaFile() throws IOException
    {
        return proxyImplGenerator.getServiceImplementation();
    }

    public String getGeneratedImplementationName()
    {
        return proxyImplGenerator.getGeneratedImplementationName();
    }

    public Class<?> getGeneratedImplementationClass()
    {
        return impl;
    }

    private String getTargetNamespace() {
        return "http://hw.example";
    }

    public String getImplementationPackage()
    {
        // A subpackage of the interface's package, e.g. interface a.b.Foo gives
        // a.b.generatedSCAProxy.
        return serviceType.getPackage().getName()+".generatedSCAProxy";
    }

    private void generateServiceImpl() throws ClassNotFoundException, IOException, InterruptedException, URISyntaxException {
        // This constructor writes the proxy source; the class folder is created next so javac has
        // a -d target.
        proxyImplGenerator = new SCAProxyImplGenerator(serviceType,getImplementationPackage(),sourceFolder);
        new File(classFolder).mkdirs();
        ArrayList<String> args = createCompilationArguments(proxyImplGenerator.getServiceImplementation());

        ProcessBuilder compilerProcess = new ProcessBuilder(args.toArray(new String[0]));
        // stderr joins stdout, which is read to its end before waiting, so that javac never blocks
        // on a full pipe. The error stream is then empty.
        compilerProcess.redirectErrorStream(true);
        Process proc = compilerProcess.start();
        String output = new BufferedReader(new InputStreamReader(proc.getInputStream())).lines().collect(Collectors.joining("\n"));
        //First, wait for java compilation to be finished
        int res = proc.waitFor();
        
        // Compiler output is logged only on a non-zero exit code. That code is then
        // reported as a ClassNotFoundException.
        if(res!=0) {
        	
        	// The process stream was already read to its end, so the captured text is replayed
        	// from memory.
        	BufferedReader out = new BufferedReader(new StringReader(output));
    		BufferedReader err = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
    		
    		logInputStream( out, "Scarbo SCAProxyGenerator generateServiceImpl() in error with args: "+args+" and commande line "+compilerProcess.command(), "stdout" );
    		logInputStream( err, "Scarbo SCAProxyGenerator generateServiceImpl() in error with args: "+args+" and commande line "+compilerProcess.command(), "stderr" );
        	
            throw new ClassNotFoundException("Build failed: Error "+res);
        }
        
        // The parent is the interface's loader, so the proxy links to the same interface Class the
        // caller holds; classes not found through the parent are read from classFolder.
        ClassLoader cl = new URLClassLoader(new URL[]{new File(classFolder).toURI().toURL()},serviceType.getClassLoader());
        // Must match the name SCAProxyImplGenerator gave the class, e.g.
        // a.b.generatedSCAProxy.FooSCAProxy.
        String implementationClassName = getImplementationPackage()+"."+serviceType.getSimpleName()+SCAProxyImplGenerator.PROXY_SUFFIX; 
        setImpl(cl.loadClass(implementationClassName));
    }

    private ArrayList<String> createCompilationArguments(File generatedJavaFile) throws  MalformedURLException, URISyntaxException {
        ArrayList<String> args = new ArrayList<String>();
        String defaultClasspath;

        args.add("javac");
        args.add(generatedJavaFile.getPath());
        args.add("-d");
        args.add(classFolder);

        //The classpath holds the service interface, the reference annotation
        //and the types and annotations used by the interface's methods
        ClassPath classpath=new ClassPath(serviceType);
        // Needed because the proxy's delegate field carries this annotation.
        classpath.add(org.osoa.sca.annotations.Reference.class);
        // Added directly as well, which covers the interface even when the walk skipped it, e.g.
        // one in java.lang.
        classpath.add(serviceType);
        for(Class<?> clazz : additionalClasses) {
            classpath.add(clazz);
        }

        // Entries found from classes come first, so javac prefers them over same-named classes in
        // ../lib.
        defaultClasspath=buildClasspath();
        args.add("-cp");
        args.add(classpath.toString()+System.getProperty("path.separator")+defaultClasspath);

        //Compile for Java 1.8
        args.add("-source");
        args.add("1.8");
        args.add("-target");
        args.add("1.8");
        return args;
    }

    /**
     * Starts with "." and appends each .jar directly in ../lib, resolved against the working
     * directory; subfolders are not searched, and a missing or unreadable directory leaves just
     * ".".
     */
    private String buildClasspath() throws MalformedURLException, URISyntaxException {
        final String pathSeparator = System.getProperty("path.separator");
        final StringBuilder classpath = new StringBuilder(".");

        final File libDir = new File("../lib");

        File[] libDirJars = libDir.listFiles();

        if (libDirJars != null) {
            for (File libDirJar : libDirJars) {
                if ((libDirJar != null) && (libDirJar.getName().endsWith(".jar"))) {
                    classpath.append(pathSeparator);
                    classpath.append(libDirJar.getAbsolutePath());
                }
            }
        }

        return classpath.toString();
    }

    private void setImpl(Class<?> klass) {
        impl=klass;
    }
    /**
     * Collects classes javac must see and turns each into the directory or jar holding it; the
     * constructor walks the type graph from one type, while add() stores a class without walking
     * it.
     */
    private class ClassPath
    {
        private Set<Class<?>> dependencies= new HashSet<Class<?>>();
        public ClassPath(Class<?> type)
        {
            evaluateDependencies(type);
        }
        /**
         * Yields a jar path or classpath root, or null for classes with a null loader, when no
         * resource is found, or when conversion fails.
         */
        private String getResourceForClass(Class<?> clazz) {
            if (clazz.getClassLoader() == null) {
                return null;
            }
            // E.g. a.b.Foo becomes a/b/Foo.class; a nested a.b.Outer$In becomes
            // a/b/Outer$In.class, matching its file name.
            String classRelativePath = clazz.getName().replace(".", "/") + ".class";
            if (classRelativePath == null) {
                classRelativePath = clazz.getName().replace(".", "/") + ".java";
            }
            URL resource = clazz.getClassLoader().getResource(classRelativePath);
            if (resource == null) {
                // Fall back to this class's loader
                resource = this.getClass().getClassLoader().getResource(classRelativePath);
                if (resource == null) {
                    return null;
                }
            }

            final String resourceAbsolutePath = resource.toString();
            try {
                // For example, "jar:file:/opt/my%20lib/x.jar!/a/B.class" becomes "/opt/my lib/x.jar".
                if(resourceAbsolutePath.startsWith("jar:file:")) {
                    return new File(new URI(resourceAbsolutePath.substring(0,resourceAbsolutePath.lastIndexOf('!')).substring("jar:".length()))).getAbsolutePath();
                }
                else if(resourceAbsolutePath.startsWith("file:")){
                    final String filePath = new File(resource.toURI()).getAbsolutePath();
                    // Only the length of the relative path is removed, e.g.
                    // /build/classes/a/b/Foo.class leaves /build/classes/, so differing separators
                    // don't matter.
                    return filePath.substring(0, filePath.length() - classRelativePath.length());
                }
                else {
                    // For a non-file URI, File's constructor throws, and the catch turns that into
                    // null.
                    return new File(resource.toURI()).getAbsolutePath();
                }
            } catch (Exception ex) {
                return null;
            }
        }
        /**
         * Recursive walk; the contains check at entry stops cycles, since addDependency records a
         * type before its members are visited.
         */
        private void evaluateDependencies(Class<?> type) {
            if(dependencies.contains(type)) return;
            //We just have to explore non primitive and non java.lang classes
            if(type.isPrimitive()) return;
            // Types without a Package, other than arrays, and java.lang types are not explored. The
            // java.lang check also ends the superclass walk at Object.
            if(type.getPackage() != null) {
                if(type.getPackage().getName().equals("java.lang")) return;
            }
            else if(!type.isArray()) return;

            addDependency(type);

            //Now explore all method signatures, return annotations, exceptions
            for(Annotation annot : type.getAnnotations()) {
                evaluateDependencies(annot.annotationType());
            }

            // Only declared methods are scanned here; inherited ones are reached through the
            // interface and superclass walks below.
            final  Method[] methods = type.getDeclaredMethods();
            for(int i=0; i<methods.length; i++) {
                //Add annotations used in methods
                for(Annotation annot : methods[i].getAnnotations()) {
                    evaluateDependencies(annot.annotationType());
                }
                //Add return, parameter and exception types
                evaluateDependencies(methods[i].getReturnType());
                for(int j=0; j<methods[i].getParameterTypes().length; j++) {
                    evaluateDependencies(methods[i].getParameterTypes()[j]);
                }
                for(int j=0; j<methods[i].getExceptionTypes().length; j++) {
                    evaluateDependencies(methods[i].getExceptionTypes()[j]);
                }
            }
            for(Class<?> clazz : type.getInterfaces()) {
                evaluateDependencies(clazz);
            }

            // The walk ends at Object through the java.lang check.
            if(type.getSuperclass()!=null) evaluateDependencies(type.getSuperclass());
        }

        private void addDependency(Class<?> type) {
            if(type.isPrimitive()) return;

            //We have to add the dependencies of the array
            if(type.isArray()) {
                // E.g. Foo[][] leads to Foo[] and then Foo, so the element type's location is
                // found too.
                evaluateDependencies(type.getComponentType());
            }
            dependencies.add(type);
        }

        @Override
        public String toString() {
            StringBuffer res= new StringBuffer();
            // HashSet iteration gives no fixed order to the entries.
            for(Class<?> klass: dependencies) {
                String resource = getResourceForClass(klass);
                if(resource != null)
                    res.append(resource+System.getProperty("path.separator"));
            }
            // Drops the trailing separator; with no entries the result is "".
            if(res.length()!=0)
                return res.substring(0, res.length()-1);
            else
                return res.toString();
        }

        public void add(Class<?> klass) {
            dependencies.add(klass);
        }

    }

    private void addURLtoClasspath(URL url) throws IOException {
        URLClassLoader sysloader = (URLClassLoader)Thread.currentThread().getContextClassLoader();
        Class<URLClassLoader> sysclass = URLClassLoader.class;

        try {
            Method method = sysclass.getDeclaredMethod("addURL",URL.class);
            method.setAccessible(true);
            method.invoke(sysloader,url);
        } catch (Throwable t) {
            t.printStackTrace();
            throw new IOException("Error, could not add URL to system classloader");
        }
    }

    /**
     * Get the name of the SCA service to look for in the composite
     * @return the composite service name
     */
    public String getCompositeServiceName() {
        // Name of the composite-level service that promotes the component service, e.g. FooService
        // for interface Foo.
        return proxyCompositeGenerator.getCompositeServiceName();
    }

    /**
     * Logs at SEVERE a header naming msg and type before the first line, then every line indented
     * by three spaces in one record; an empty reader logs nothing.
     */
    private void logInputStream( BufferedReader out, String msg, String type ) throws IOException {
		String line;
		boolean isFirstLine = true;
		StringBuffer isBuf = new StringBuffer();
		while ( ( line = out.readLine() ) != null  ){
			if(isFirstLine) {
				isFirstLine = false;
				log.log(Level.SEVERE,msg+"\n"+type+":\n");
			}
			isBuf.append("   "+line+"\n");
		}

		if(isBuf.length()!=0) {
			log.log(Level.SEVERE,isBuf.toString());
		}
	}
}
