/*
 * Configuration whose values are read from an XML file; init must run before get, which looks up
 * "//" + key, so key "port" matches the first port element anywhere in the file.
 */
package ml.util.config;

import ml.util.xml.XPathReader;

public class XmlReadOnlyConfig  
     implements ReadOnlyConfiguration{
  
    private XPathReader xpath ;
    
    public void init ( String xmlFile ) {
        xpath = new XPathReader (xmlFile) ;
    }
    
    public String get( String key) {
        return xpath.getProperty( "//" + key);
    }
    

}
