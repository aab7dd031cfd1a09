/*
 * Ties the life of an SCA composite to the servlet container. init resolves a classpath composite
 * resource to an absolute URI and hands it to the FraSCAti Factory, storing the resulting
 * component in scaDomain. destroy passes that same component to a new Factory to close it.
 */
package org.ow2.scarbo.bonita4;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.objectweb.fractal.api.Component;
import org.ow2.frascati.factory.Factory;

/**
 * Servlet which deploys an SCA composite when it is initialized
 * and closes it when it is destroyed.
 */
public class Bonita4ServiceContextListener implements Servlet {
    
    /**
     * Set only by a successful init; it stays null if init throws.
     */
    private Component scaDomain;

    /**
     * The config given to init is never stored, so this returns null.
     */
    public ServletConfig getServletConfig() {
        return null;
    }

    public String getServletInfo() {
        return null;
    }

    public void init(ServletConfig config) throws ServletException {
        // Deploys the composite through the FraSCAti Factory and keeps
        // the component which represents the deployed composite.
        try {
        	String compositeResourcePath = "/bonita4-workflowService.composite";
        	
            // The leading slash makes getResource search from the classpath root rather than this
            // class's package.
            URL compositeResource = this.getClass().getResource(compositeResourcePath);
            if (compositeResource == null)
                throw new ServletException(
                		"Can't find composite in classpath with resource path " + compositeResourcePath);

            // A URISyntaxException here is wrapped in a ServletException by the generic catch.
            URI compositeResourceUri = compositeResource.toURI();

            final URI compositeAbsoluteUri;
            if ("file".equals(compositeResourceUri.getScheme())) {
                // Turn file resources into an absolute file URI
            	File f = new File(compositeResourceUri);
                compositeAbsoluteUri = f.getAbsoluteFile().toURI();
            } else if ("jar".equals(compositeResourceUri.getScheme())) {
                throw new ServletException("Frascati can't find composites inside jars: " + compositeResourceUri);
            } else {
                // Any other scheme is passed to the Factory unchanged.
                compositeAbsoluteUri = compositeResourceUri;
            }
            scaDomain = new Factory().getComposite(compositeAbsoluteUri.toString());           
            
        } catch (ServletException e) {
            // Rethrown as is so the not-found and jar messages are not wrapped a second time
            // below.
            throw e;
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }

    /**
     * Requests are ignored, since the servlet is used only for its init and destroy steps.
     */
    public void service(ServletRequest request, ServletResponse response)
            throws ServletException, IOException {
    }

    public void destroy() {
        try {           
            // Failures while closing are printed, not thrown, because destroy declares no
            // exceptions.
            new Factory().close(scaDomain);
        } catch (Exception e) {
            e.printStackTrace();
         }
    }
}
