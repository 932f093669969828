/*
 * SAX handler that builds a Revision for each revision element in a MediaWiki export, keeping
 * either all of them or those whose page title matches one of the given titles. Element text
 * collects in curr_pcd and is copied into the c_ fields as each element ends, while flags track
 * whether the parser is inside a contributor or revision. When a revision ends, the fields become
 * a Revision and the per-revision fields are reset; title, date and contributor carry over until
 * overwritten. getRevisions hands out the collected set and empties it.
 */
package selvilin.parser;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TimeZone;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import selvilin.data.Revision;

class RevisionHandler extends DefaultHandler {

	private String [] titles;
	private boolean allTitles;
	/**
	 * A HashSet, so getRevisions returns revisions in no fixed order.
	 */
	private HashSet<Revision> revisions;

	private static final String mediawiki = "mediawiki";
	private static final String page = "page";
	private static final String revision = "revision";
	private static final String title = "title";
	private static final String contributor = "contributor";
	private static final String id = "id";
	private static final String timestamp = "timestamp";
	private static final String username = "username";
	private static final String text = "text";
	private static final String comment = "comment";
	private static final String ip = "ip";
	private static final String minor = "minor";
	private static final String empty = "";

	private static final String revert = "revert";
	private static final String rv = "rv";

	private StringBuffer curr_pcd;
	private boolean withinContributor, withinRevision;

	private String c_title;
	private GregorianCalendar c_date;
	/**
	 * Zero until a numeric id is read; a revision without one is stored with zero.
	 */
	private int c_revisionID, c_userID;
	private String c_contributor;
	private boolean c_hasUserName;
	private String c_text;
	private String c_comment;
	private boolean c_isMinor, c_isRevert;

	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'"); // the time format used in Wikipedia

	public RevisionHandler(String[] t, boolean a) {

		titles = t; allTitles = a;
		revisions = new HashSet<Revision>();
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC")); // the timestamps are UTC

		withinContributor = false;
		withinRevision = false;
		c_hasUserName = false;
		c_isMinor = false;
		c_isRevert = false;
		curr_pcd = new StringBuffer();

		c_revisionID = 0;
		c_userID = 0;
		c_text = empty;
		c_comment = empty;
	}

	/**
	 * Copies the set into an array and then clears it, so a second call returns an empty array
	 * unless more parsing happened in between.
	 */
	public Revision[] getRevisions() {

		Revision[] r = new Revision[revisions.size()];
		Iterator<Revision> i = revisions.iterator();
		for(int index=0; index<r.length; index++) r[index] = i.next();

		// RESET
		revisions.clear();

		return r;
	}

	// --- DefaultHandler EVENT METHODS ---

	public void startDocument() { }

	public void startElement(String namespaceURI, String localName, String qualifiedName, Attributes attributes) {

		// case: PCData
		if(localName.equals(title) || localName.equals(id) || localName.equals(timestamp) || localName.equals(username) || localName.equals(text) || localName.equals(comment) || localName.equals(ip)) {
			curr_pcd = new StringBuffer();
		}

		// case: check whether contributed element has given a username
		if(localName.equals(contributor)) withinContributor = true;
		// minor and username are detected from their start tags alone, since only their presence
		// matters.
		if(localName.equals(minor)) c_isMinor = true;
		if(localName.equals(username)) c_hasUserName = true;

		// case: enter revision: set flag
		if(localName.equals(revision)) withinRevision = true;
	}

	public void endElement(String namespaceURI, String localName, String qualifiedName) {

		// case: get title
		if(localName.equals(title)) {
			c_title = curr_pcd.toString().trim();
		}

		// case: getting an id
		if(localName.equals(id)) { // works only if there is at most one id within a contributor section

			// Inside a contributor an id is the user id; otherwise, inside a revision, it is the
			// revision id; the page id outside both is not kept.
			if(withinContributor) c_userID = Integer.parseInt(curr_pcd.toString().trim());
			else if(withinRevision) c_revisionID = Integer.parseInt(curr_pcd.toString().trim());
		}

		// case: get timestamp
		if(localName.equals(timestamp)) {
			c_date = new GregorianCalendar(dateFormat.getTimeZone());
			try {
				c_date.setTime(dateFormat.parse(curr_pcd.toString().trim()));
			} catch(Exception e) {
				System.out.println("could not parse date " + curr_pcd.toString());
				e.printStackTrace();
			}
		}

		// case: getting username
		if(localName.equals(username) || localName.equals(ip)) {

			// Example: username "John Smith" becomes "JohnSmith"; an empty name or IP becomes ".".
			c_contributor = curr_pcd.toString().trim().replace(" ", ""); // spaces are removed from contributor names
			if(c_contributor.equals(empty)) c_contributor = ".";
		}

		// case: getting text
		if(localName.equals(text)) {
			c_text = curr_pcd.toString().trim();
		}

		// case: getting comment
		if(localName.equals(comment)) {
			c_comment = curr_pcd.toString().trim();
			// Case-insensitive test: "revert" anywhere, or a word beginning with "rv", so words such
			// as "server" or "preserve" do not match.
			if(c_comment.toLowerCase().contains(revert) || c_comment.toLowerCase().matches("(?s).*\\b" + rv + ".*")) c_isRevert = true;
		}

		// case: exit contributor element: set flag
		if(localName.equals(contributor)) {
			withinContributor = false;
		}

		// case: exit revision: set flag
		if(localName.equals(revision)) {
			// With allTitles set, the title list is not consulted.
			if(allTitles) {
				Revision rev = new Revision(c_title, c_date, c_contributor, c_hasUserName, c_text, c_comment, c_isMinor, c_isRevert);
				rev.setID(c_revisionID);
				rev.setUserID(c_userID);
				revisions.add(rev);

			} else {
				boolean isTitle = false;
				// Titles match ignoring case, e.g. "example" matches "Example".
				for(int i=0; i<titles.length; i++) if(titles[i].equalsIgnoreCase(c_title)) isTitle = true;
				if(isTitle) {
					Revision rev = new Revision(c_title, c_date, c_contributor, c_hasUserName, c_text, c_comment, c_isMinor, c_isRevert);
					rev.setID(c_revisionID);
					rev.setUserID(c_userID);
					revisions.add(rev);
				}
			}

			// CLEAR REVISION VARIABLES
			c_revisionID = 0;
			c_userID = 0;
			c_text = empty;
			c_comment = empty;

			withinRevision = false;
			c_isMinor = false;
			c_isRevert = false;
			c_hasUserName = false;
		}
	}

	public void characters(char[] ch, int start, int len) {
		// Text may arrive over several calls, so it is appended to the buffer that was reset at
		// the element's start.
		curr_pcd.append(ch,start,len);
	}

	public void endDocument() {}
}
