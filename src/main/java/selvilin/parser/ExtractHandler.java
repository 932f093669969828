/*
 * Reads a MediaWiki XML export with SAX and writes semicolon-separated CSV files: one row per
 * revision of the selected pages, one page id and title row per selected page, and, when the
 * document ends, a user id to name table. Each leaf element's text collects in curr_pcd from its
 * start tag to its end tag, and endElement copies it into the current page, contributor or
 * revision fields. The end of a title element decides whether that page's later revisions and its
 * page row are written, so the title must come before them in the input. endDocument closes all
 * three writers, so one handler serves a single parse.
 */
package selvilin.parser;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

class ExtractHandler extends DefaultHandler {

	// XML MARKUP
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

	private static final String colon = ":";
	private static final String semicolon = ";";
	private static final String quote = "\"";

	// VARIABLES FOR READING AND WRITING
	private StringBuffer curr_pcd;

	/**
	 * Timestamp of the current revision, parsed from c_date_string; its milliseconds go into the
	 * revision row.
	 */
	private GregorianCalendar c_date;
	private String c_date_string;
	private String curr_pageid;
	private String curr_userid; // also used for anonymous IPs
	private String curr_title;
	private String curr_username;
	/**
	 * Set by an ip element and cleared by a username element; whichever of these was seen last is
	 * written with the revision.
	 */
	private boolean isAnonymous;

	private boolean inRevision;
	private boolean inContributor;
	/**
	 * True while the current page's title is not in pageTitles; it blocks revision rows and the
	 * page row until the next title element ends.
	 */
	private boolean ignore;

	/**
	 * Registered users' ids mapped to names, filled as revisions end and written only at
	 * endDocument; a repeated id keeps the name seen last.
	 */
	private HashMap<String, String> userID2Name;

	// REVISION DATA
	private PrintWriter revisionWriter;
	private PrintWriter userWriter;
	private PrintWriter pageWriter;

	private String[] pageTitles;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'"); // the time format used in Wikipedia

	public ExtractHandler(String outfile_pfx, String[] page_title)
	{
		pageTitles = page_title;

		inRevision = false;
		inContributor = false;
		ignore = false;

		userID2Name = new HashMap<String, String>();
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC")); // the timestamps are UTC
		try
		{
			// Output names add fixed suffixes to the prefix, e.g. prefix "out/run" gives
			// "out/run_SimpleEditEvents.csv".
			revisionWriter = new PrintWriter(outfile_pfx + "_SimpleEditEvents.csv");
			userWriter = new PrintWriter(outfile_pfx + "_UserID2Name.csv");
			pageWriter = new PrintWriter(outfile_pfx + "_PageID2Title.csv");

			// CSV file header:
			revisionWriter.println("PageID;UserID;Time(calendar);Time(milliseconds);ByAnonymousEditor");
		}
		catch (IOException ioe)
		{
			System.err.println("IOException: " + ioe.getMessage());
			ioe.printStackTrace(System.err);
		}
	}

	public ExtractHandler(File outdir, String[] page_title)
	{
		pageTitles = page_title;

		inRevision = false;
		inContributor = false;
		ignore = false;

		userID2Name = new HashMap<String, String>();
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC")); // the timestamps are UTC
		try
		{
			// The directory's parent and name serve as a path prefix, e.g. "/data/run" gives
			// "/data/run_SimpleEditEvents.csv" beside it; here the page file also gets a header
			// row.
			revisionWriter = new PrintWriter(new File(outdir.getParent(),outdir.getName() + "_SimpleEditEvents.csv"));
			userWriter = new PrintWriter(new File(outdir.getParent(),outdir.getName() + "_UserID2Name.csv"));
			pageWriter = new PrintWriter(new File(outdir.getParent(),outdir.getName() + "_PageID2Name.csv"));

			// CSV file header:
			revisionWriter.println("PageID;UserID;Time(calendar);Time(milliseconds);ByAnonymousEditor");
			pageWriter.println("PageID;PageTitle");
		}
		catch (IOException ioe)
		{
			System.err.println("IOException: " + ioe.getMessage());
			ioe.printStackTrace(System.err);
		}
	}

	// --- DefaultHandler EVENT METHODS ---

	public void startDocument() {
		curr_pcd = new StringBuffer();
	}

	public void startElement(String namespaceURI, String localName, String qualifiedName, Attributes attributes) {

		// case: PCData
		if(localName.equals(title) || localName.equals(id) || localName.equals(timestamp) || localName.equals(username) || localName.equals(text) || localName.equals(comment) || localName.equals(ip)) {
			// Each text-bearing element starts a fresh buffer, so characters from earlier elements
			// do not leak into its value.
			curr_pcd = new StringBuffer();
		}

		// case: enter contributor element: set flag
		if(localName.equals(contributor)) {
			inContributor = true;
		}

		// case: enter revision: set flag
		if(localName.equals(revision)) {
			inRevision = true;
		}
	}

	public void endElement(String namespaceURI, String localName, String qualifiedName) {

		// case: get timestamp
		if(localName.equals(timestamp)) {
			c_date_string = curr_pcd.toString().trim();
			c_date = new GregorianCalendar(dateFormat.getTimeZone());
			try {
				// If parsing fails, c_date keeps the current time from its creation, and the
				// revision row records that value.
				c_date.setTime(dateFormat.parse(c_date_string));
			} catch(Exception e) {
				System.out.println("could not parse date " + curr_pcd.toString());
				e.printStackTrace();
			}
		}

		// case: get title
		if(localName.equals(title)) {
			curr_title = curr_pcd.toString().trim();
			// ignore any revisions that revise page with inappropriate titles
			ignore = true;
			// Exact, case-sensitive match; with an empty title list every page is ignored.
			for (int i = 0; i < pageTitles.length; i++)
			{
				if (curr_title.equals(pageTitles[i])) ignore = false;
			}
		}

		// case: getting an id
		if(localName.equals(id)) {
			// An id outside a revision is the page id and one inside a contributor is the user id;
			// the revision's own id matches neither and is dropped.
			if(!inRevision) curr_pageid = curr_pcd.toString().trim();
			if(inContributor) curr_userid = curr_pcd.toString().trim();
		}

		// case: is the current contributor anonymous
		if(localName.equals(ip)) {
			// Anonymous editors are identified by their IP address in the user id column.
			curr_userid = curr_pcd.toString().trim();
			isAnonymous = true;
		}

		// case: is the current contributor registered
		if(localName.equals(username)) {
			curr_username = curr_pcd.toString().trim();
			isAnonymous = false;
		}

		// case: exit contributor element: set flag
		if(localName.equals(contributor)) {
			inContributor = false;
		}

		// case: exit revision: set flag
		if(localName.equals(revision)) {
			inRevision = false;

			if(!ignore) {
				int isAnonymousInt = 0;
				if(isAnonymous) isAnonymousInt = 1;

				// Example row for a registered user: 12;345;2008-01-02T03:04:05Z;1199243045000;0.
				revisionWriter.println(curr_pageid + semicolon + curr_userid + semicolon + c_date_string + semicolon + c_date.getTimeInMillis() + semicolon + isAnonymousInt);

				// update hash map of id to name information
				if(!isAnonymous) userID2Name.put(curr_userid, curr_username);
			}
		}

		// case: exit page: write the page id and title
		if(localName.equals(page) && !ignore) {
			pageWriter.println(curr_pageid + semicolon + quote + curr_title + quote );
		}
	}

	public void characters(char[] ch, int start, int len) {
		// SAX may deliver one element's text over several calls, so pieces are appended rather
		// than assigned.
		curr_pcd.append(ch,start,len);
	}

	public void endDocument() {
		userWriter.println("UserID;UserName");
		// HashMap iteration order is unspecified, so user rows come out in no fixed order.
		for(String id : userID2Name.keySet()) userWriter.println(id + semicolon + "\"" + userID2Name.get(id) + "\"");

		revisionWriter.close();
		pageWriter.close();
		userWriter.close();
	}
}
