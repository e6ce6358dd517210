/*
 * Reads a properties file found through Loader and turns it into a tree of runtime configuration
 * nodes. Each key is split on "/" into child node names and a final property name. Children are
 * created on first use, and three property names get parsed values instead of plain strings.
 * Afterwards, a missing default error handler or listener classpath on the root is filled from a
 * new MutableDefaultRuntimeConfiguration. getLastModified looks up the file's timestamp again on
 * each call. The file and logger are fixed at construction.
 */
package prisato.runtimeconfiguration;

import flux.EngineException;
import flux.Factory;
import flux.logging.Logger;
import flux.runtimeconfiguration.RuntimeConfigurationNode;
import flux.xml.XmlFactory;

import prisato.ErrorMessages;
import prisato.Loaded;
import prisato.Loader;
import prisato.core.throttle.ThrottleParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

public class RuntimeConfigurationFileLoader {
      
    private String file;
    private Logger logger;           
        
    
    public RuntimeConfigurationNode loadRuntimeConfiguration() throws IOException, EngineException {                
        Properties prop = new Properties();
        Loaded runtimeConfigFile = new Loader().load(file, true);
        InputStream fis = runtimeConfigFile.getResource();
        if (fis == null) {                                    
            throw new IOException(file + " not found on classpath or in user.dir");
        }        
        try {                                             
            prop.load(fis);            
        } finally {
            // Closed in finally, so the stream is released even when parsing fails.
            fis.close();
        }
        RuntimeConfigurationNode root = Factory.makeInstance().makeRuntimeConfigurationFactory().makeRuntimeConfiguration();                
        for(Enumeration names = prop.propertyNames(); names.hasMoreElements();) {
            String branch = (String)names.nextElement();            
            // StringTokenizer skips empty tokens, so "/a/b/PRIORITY" and "a/b/PRIORITY" both give
            // a, b, PRIORITY with count 3.
            StringTokenizer st = new StringTokenizer(branch, "/");
            int count = st.countTokens();            
            RuntimeConfigurationNode currentNode = root;
            // All tokens but the last name child nodes; the last one names the property.
            while (st.hasMoreElements()) {
                String name = (String)st.nextElement();                
                // count is the number of tokens left, this one included; e.g. with 3 tokens, a
                // (count 3) and b (count 2) become nodes and PRIORITY (count 1) is put on b.
                if (count > 1) {
                    RuntimeConfigurationNode node = currentNode.getChild(name);
                    if (node == null) {
                        currentNode = currentNode.makeChild(name);
                    } else {
                        currentNode = node;
                    }                    
                } else {                
                    Object obj;
                    String value = prop.getProperty(branch, "");
                    // Names match ignoring case; the error handler value is read as a path to flow
                    // chart XML, and both throttle values are parsed by ThrottleParser.
                    if (name.equalsIgnoreCase("DEFAULT_FLOW_CHART_ERROR_HANDLER")) {
                        obj = loadFlowChart(value);                        
                    } else if (name.equalsIgnoreCase("CONCURRENCY_THROTTLE")) {
                        obj = ThrottleParser.parse(value);
                    } else if (name.equalsIgnoreCase("CONCURRENCY_THROTTLE_CLUSTER_WIDE")) {                                        
                        obj = ThrottleParser.parse(value);
                    } else {
                        obj = value;
                    }                                                            
                    // The name is stored with the case it has in the file.
                    currentNode.put(name, obj);
                }                           
                count--;
            }
        }
        // Checked only after the loop, so defaults fill in just what the file left unset; each
        // check builds its own MutableDefaultRuntimeConfiguration.
        if (root.getDefaultFlowChartErrorHandler() == null) {
            root.setDefaultFlowChartErrorHandler(new MutableDefaultRuntimeConfiguration().getDefaultFlowChartErrorHandler());
        }
        if (root.getListenerClasspath() == null) {
            root.setListenerClasspath(new MutableDefaultRuntimeConfiguration().getListenerClasspath());
        }
        logger.info("Runtime Configuration File \"" + file + "\" refreshed.");
        return root;
    }
    
    
    /**
     * Loads the resource at the path, parses it as flow chart XML and returns the first flow
     * chart, or null when it holds none. A missing resource raises IOException, and the stream is
     * closed whether parsing succeeds or not.
     */
    private final Object loadFlowChart(String urlPath) throws IOException, EngineException {
        List flowCharts;
        Loaded loaded = new Loader().load(urlPath);
        InputStream fileStream = loaded.getResource();
        try {                        
            if (fileStream == null) {                
                throw new IOException(ErrorMessages.makeRuntimeConfigurationDefaultErrorHandlerLoadingError(urlPath));
            }                                                                                                   
            flowCharts = XmlFactory.makeInstance().makeXmlEngineHelper().makeFlowChartsFromXml(fileStream, false);                      
        } finally {
            if (fileStream != null) {
                fileStream.close();
            }            
        }        
        if (flowCharts.size() > 0) {            
            return flowCharts.get(0);
        } else {
            return null;
        }
    }
         
         
    public long getLastModified() {
        // Looks the file up again on every call instead of keeping an earlier Loaded result.
        Loaded runtimeConfigFile = new Loader().load(file, true);
        return runtimeConfigFile.getLastModified();        
    }
        
    public RuntimeConfigurationFileLoader(String file, Logger logger) {
        this.file = file;
        this.file = file; 
        this.logger = logger;       
    }
}
