/*
 * Reads the file line by line and counts the fields in each line, remembering the count from the
 * first line. Line numbers whose count differs are gathered and raised in an exception that the
 * method catches itself, so callers see only true or false, and an empty file gives true.
 */
package ml.valid.format;

import java.io.FileReader;
import java.io.LineNumberReader;

/**
 * Validates a libsvm format file by comparing the column count
 * of every line with that of the first line.
 */
public class LibSvmFormatValidator {
	public boolean validate (  String file ) 
		throws Exception {
		StringBuffer illLines = new StringBuffer ("") ;
		try {
			LineNumberReader reader = new LineNumberReader (
					new FileReader ( file ) ) ;
			String line  = null ;
			int length = -1 ;
			
			while ( (line = reader.readLine()) != null) {
				if ( length == -1 ) {
					// Splitting is on one whitespace character at a time, so "1 2:0.5" gives 2
					// fields but "1  2:0.5" gives 3.
					length = line.split ( "\\s" ).length ;
				} 
				else if ( length != line.split("\\s").length ) {
					illLines.append ( reader.getLineNumber() )
						.append ('\n') ;
				}
			}
			reader.close() ;
			if ( illLines.length() > 0 ) {
				throw new RuntimeException ( "ILL at lines:\n "
						+ illLines );
			}
			
		}catch (Exception e) {
			e.printStackTrace() ;
			return false ;
		}
		
		return true ;
		
	}
	public static void main ( String[] args ) {
		LibSvmFormatValidator libsvmV = new LibSvmFormatValidator () ; 
		try {
			libsvmV.validate( "data/blocks10RGB.libsvm" ) ;
		}catch(Exception ex) {
			ex.printStackTrace() ;
		}
		
		
 	}
}
