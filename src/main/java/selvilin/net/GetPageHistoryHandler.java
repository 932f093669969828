package selvilin.net;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

import javax.xml.stream.XMLStreamWriter;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that copies one export chunk into a writer shared across chunks. It keeps the last
 * timestamp as the next offset, counts revisions, and stops at an optional cutoff date.
 */
class GetPageHistoryHandler extends DefaultHandler {

	private XMLStreamWriter xmlwriter;

	private boolean first; // everything before the first revision is written as well

	// For Wikipedia <-> internal time format translation
	private static SimpleDateFormat wikiformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

	private boolean withinRevision;
	private boolean readPCDataToOffset;
	private StringBuffer offset;
	private boolean noMoreRevisions;
	/**
	 * ignore_tentatively is set when a timestamp reaches the cutoff; ignore takes effect only when
	 * that revision closes. So the revision that crosses the cutoff is still written whole, and
	 * nothing after it is.
	 */
	private boolean ignore = false, ignore_tentatively = false;
	private GregorianCalendar cutoffDate = null;

	private int num_revs;

	public GetPageHistoryHandler(XMLStreamWriter writer, boolean f){ // entry method for reading the entire revision history
		first = f;
		num_revs = 0;
		// Starts true so a chunk without any revision element reports the end of the history.
		noMoreRevisions = true;
		withinRevision = false;
		xmlwriter = writer;
		offset = new StringBuffer();
	}

	public GetPageHistoryHandler(XMLStreamWriter writer, boolean f, GregorianCalendar doc){ // entry method for reading a cutoff revision history
		first = f;
		num_revs = 0;
		noMoreRevisions = true;
		withinRevision = false;
		xmlwriter = writer;
		offset = new StringBuffer();
		this.cutoffDate = doc;
	}

	public String getOffset() {
		return offset.toString().trim();
	}

	public boolean noMoreRevisions() {
		return noMoreRevisions || ignore;
	}

	public int numberOfRevisions() {
		return num_revs;
	}

	// --- DefaultHandler EVENT METHODS ---

	private final static String nsmapping = " xmlns=\"http://www.mediawiki.org/xml/export-0.3/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"";
	private final static String mediawiki = "mediawiki";
	private final static String page = "page";

	private final static String revision = "revision";
	private final static String timestamp = "timestamp";

	private final static String space = " ";
	private final static String lt = "<";
	private final static String gt = ">";
	private final static String equot = "=\"";
	private final static String quot = "\"";
	private final static String escquot = "&quot;";
	private final static String slash = "/";
	private final static String amp = "&";
	private final static String escamp = "&amp;";
	private final static String esclt = "&lt;";
	private final static String escgt = "&gt;";

	@Override
	public void startElement(String namespaceURI, String localName, String qualifiedName, Attributes attributes) {

		if(!ignore) {
			try {

				// case: entering a revision
				if(localName.equals(revision)) {
					withinRevision = true;
					noMoreRevisions = false;
					// From here on, page and mediawiki are neither reopened nor closed per chunk;
					// later chunks append revisions inside the elements left open.
					first = false;
					num_revs++;
				}

				// command to write to XML out-stream
				if(first || withinRevision) { // in order to get the page info

					StringBuffer writeloc = new StringBuffer(lt);

					// first element tag has some namespace values to be initialized,
					// and also the XML declaration
					if(localName.equals(mediawiki)) {

						xmlwriter.writeStartDocument();
						xmlwriter.writeCharacters("\n");
						xmlwriter.writeStartElement(localName);

						// The output always declares export-0.6, whatever namespace the source
						// uses.
						xmlwriter.setDefaultNamespace("http://www.mediawiki.org/xml/export-0.6");
						xmlwriter.writeDefaultNamespace("http://www.mediawiki.org/xml/export-0.6");
						xmlwriter.setPrefix("xsi", "http://www.w3.org/2001/XMLSchema-instance");
						xmlwriter.writeNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");

					} else xmlwriter.writeStartElement(localName);

					// output attributes
					for(int i = 0; i<attributes.getLength(); i++) {
						xmlwriter.writeAttribute(attributes.getQName(i),attributes.getValue(i));
					}

				}

				// special additional writing for offset counting
				if(localName.equals(timestamp)) {
					readPCDataToOffset = true;
					// Reset at each timestamp, so after the chunk the buffer holds the last
					// timestamp seen.
					offset = new StringBuffer();
				}
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qualifiedName) {

		if(!ignore) {
			try {
				// command to write to XML out-stream
				if(first || withinRevision) {
					xmlwriter.writeEndElement();
				}

				// special additional writing for offset counting
				if(localName.equals(timestamp)) {

					readPCDataToOffset = false;

					GregorianCalendar gc = new GregorianCalendar();
					// A parse failure is printed and that timestamp is not checked against the
					// cutoff.
					gc.setTime(wikiformat.parse(offset.toString()));

					// compareTo <= 0: the cutoff is at or before this revision's time.
					if(cutoffDate != null && cutoffDate.compareTo(gc) <= 0) {
						ignore_tentatively = true;
					}
				}

				// case: exiting a revision
				if(localName.equals(revision)) {
					xmlwriter.writeCharacters("\n");
					withinRevision = false;
					if(ignore_tentatively) {
						ignore = true;
						noMoreRevisions = true;
					}
				}
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	public void characters(char[] ch, int start, int len) {

		if(!ignore) {
			try {
				// special additional writing for offset counting
				if(readPCDataToOffset) {
					offset.append(ch, start, len);
				}

				// command to write to XML out-stream
				if(first || withinRevision) {
					xmlwriter.writeCharacters(ch,start,len);
				}
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	public void endDocument() {
		try {
			// CLOSE OUT ALL FILES WRITING
			if(!first && noMoreRevisions) {
				xmlwriter.writeEndElement();
				xmlwriter.writeCharacters("\n");
				xmlwriter.writeEndElement();
				xmlwriter.writeCharacters("\n");
			}

			// Flushed per chunk because the writer stays open for the next request.
			xmlwriter.flush();
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
}
