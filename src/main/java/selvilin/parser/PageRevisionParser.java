/*
 * Parses an export file with RevisionHandler and returns the revisions for the given titles, or
 * for all pages when allowed is true.
 */
package selvilin.parser;

import java.io.IOException;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

import selvilin.data.Revision;

public class PageRevisionParser {

	public static Revision[] getRevisions(String infile, String[] titles, boolean allowed) {

		RevisionHandler handler = new RevisionHandler(titles, allowed);

		try {

			XMLReader saxreader = XMLReaderFactory.createXMLReader();
			saxreader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxreader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxreader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			saxreader.setContentHandler(handler);
			saxreader.parse(infile);

		} catch(SAXException se) {
			System.err.println("SAXException: " + se.toString());
		} catch(IOException ioe) {
			System.err.println("IOException: " + ioe.toString());
		}

		// Parse errors are only printed, so the caller gets whatever revisions were collected
		// before the failure.
		return handler.getRevisions();
	}
}
