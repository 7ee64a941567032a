/*
 * Parses one XML file with dom4j when constructed, ignoring comments and not loading external
 * entities or external DTDs, then answers XPath queries against that held document. grabElements
 * returns the matched nodes. grabElementPathes and grabValues map those nodes, in order, to their
 * paths or their text, and getProperty returns the text of a single match. A parse failure is
 * reported as an IllegalArgumentException.
 */
package ml.util.xml;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class XPathReader {
    private Document xmlDoc ;
    
    public XPathReader(String xmlDocName) {
        SAXReader reader = new SAXReader();
        reader.setIgnoreComments(true);
        // Do not resolve external entities or external DTDs
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            e.printStackTrace();
        }
        try {
			xmlDoc = reader.read(xmlDocName);
		} catch (DocumentException e) {

			System.err.println ( 
					"Failed to parse the xml file, " + xmlDocName + ", due to:\n" );
			e.printStackTrace();
			// Throwing here, with the parse error kept as the cause, means no reader is ever built
			// without a parsed document.
			throw new IllegalArgumentException("Failed to parse the xml file, " + xmlDocName, e);
		}
    }
    
    public List grabElements( String query ) {
        return xmlDoc.selectNodes( query );
    }

    /**
     * A query that matches nothing gives an empty list rather than null, and the same holds for
     * grabValues.
     */
    public List grabElementPathes( String query ) {
        
        List elements = grabElements ( query )  ;
        List path = new ArrayList() ;
        for ( int i=0; i< elements.size() ; i++) {
            Node node = (Node) elements.get(i) ;
            path.add ( node.getPath() )  ;
        }
        return    path ;
        
    }
    
    public List  grabValues ( String query ) {
        List elements = grabElements ( query )  ;
        List path = new ArrayList() ;
        for ( int i=0; i< elements.size() ; i++) {
            Node node = (Node) elements.get(i) ;
            path.add ( node.getText() )  ;
        }
        return    path ;
    }
    
    public String getProperty( String propPath ) {
        // Only the first matching node is used; a path that matches none gives null.
        Node propNode = xmlDoc.selectSingleNode( propPath ) ;
        String value = propNode == null ? null : propNode.getText() ;
       return value ;
    }
    
}
