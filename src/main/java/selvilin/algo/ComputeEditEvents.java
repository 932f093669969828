/*
 * Streams a MediaWiki XML export through SAX and writes one CSV row for each ADDED, DELETED or
 * RESTORED edit event of each main-namespace revision. The constructor opens the output, writes
 * the header and runs the parser with this object as the content handler. startElement, characters
 * and endElement collect each field into per-revision variables, and the closing revision tag
 * builds a Revision. A run of revisions by one contributor is collapsed to its last member before
 * addRevision wraps it in an EditEventState, keeps a sliding window of states and text lookups,
 * and prints the events the author reports at that time. All per-page state is reset whenever a
 * page element opens.
 */
package selvilin.algo;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

import selvilin.data.Author;
import selvilin.data.EditEvent;
import selvilin.data.EditEventState;
import selvilin.data.EditEventTarget;
import selvilin.data.Revision;

public class ComputeEditEvents extends DefaultHandler {

	/**
	 * Upper bound on the states kept per page: when the 1001st revision arrives, the oldest state
	 * is unlinked, so numStates drops back to 1000.
	 */
	private static final int MAX_NUM_STATES = 1000;

	// the following two datastructures are needed to compute edit event targets
	private HashMap<String, EditEventState> lastStateOfUniqueText; 
	/**
	 * Ends of the chain of states for the current page, linked through succ; firstState moves
	 * forward as the window drops old revisions.
	 */
	private EditEventState firstState, lastState;
	
	/**
	 * Counts the states in the window, while numRevs counts every revision added on the current
	 * page; startNewPage resets both.
	 */
	private int numStates;
	private int numRevs;

	/**
	 * Authors of the current page, keyed by contributor name, so each name maps to one Author for
	 * the whole page.
	 */
	private HashMap<String, Author> authorByName;

	private PrintWriter writer;

	private SimpleDateFormat dateFormat;

	private static final String mediawiki = "mediawiki";
	private static final String page = "page";
	private static final String ns = "ns";
	
	private static final String revision = "revision";
	private static final String titleStr = "title";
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
	
	private static final String quot = "\"";
	
	private static final String NS_0 = "0";

	/**
	 * Character data of the element being read; it is cleared when a text-bearing element opens
	 * and appended to by characters, because SAX may deliver one text node in several chunks.
	 */
	private StringBuffer curr_pcd;

	/**
	 * These flags tell contributor, revision and page ids apart, since all three use the tag name
	 * id.
	 */
	private boolean withinContributor, withinRevision;

	private String c_title;
	private GregorianCalendar c_date;
	private String c_date_str;
	
	private int c_revisionID;
	
	private String c_contributor;
	private boolean c_hasUserName;
	private int c_userID; // 0 if no userID exists
	private int c_pageID;

	private String c_text, c_comment;
	private boolean c_isMinor, c_isRevert;
	
	/**
	 * Namespace of the current page, compared with "0" when a revision closes.
	 */
	private String c_nsid;

	/**
	 * Parses infile as a system identifier and writes the CSV to filename, all inside the
	 * constructor, so the object is complete when it returns; the printed count is numRevs, which
	 * startNewPage resets, so it covers only the last page.
	 */
	public ComputeEditEvents(String infile, String filename) throws Exception {
		super();
		curr_pcd = new StringBuffer();
		dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC")); // the timestamps are UTC
		writer = new PrintWriter(filename);
		writer.println("PageTitle;PageID;RevisionID;Time(calendar);Time(milliseconds);InteractionType;WordCount;IsAnonymous;ActiveUser;TargetAuthor;UndoTarget;RedoTarget");
		XMLReader r = XMLReaderFactory.createXMLReader();
		// do not resolve external entities
		r.setFeature("http://xml.org/sax/features/external-general-entities", false);
		r.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		r.setContentHandler(this);
		r.parse(infile);
		System.out.println("number of revisions = "+numRevs);
		writer.flush();
		writer.close();
	}
	
	/**
	 * Same as the string constructor, but reads the input through a FileInputStream and writes to
	 * out_file.
	 */
	public ComputeEditEvents(File in_file, File out_file) throws Exception {
		super();
		curr_pcd = new StringBuffer();
		dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC")); // the timestamps are UTC
		writer = new PrintWriter(out_file);
		writer.println("PageTitle;PageID;RevisionID;Time(calendar);Time(milliseconds);InteractionType;WordCount;IsAnonymous;ActiveUser;TargetAuthor;UndoTarget;RedoTarget");
		XMLReader r = XMLReaderFactory.createXMLReader();
		// do not resolve external entities
		r.setFeature("http://xml.org/sax/features/external-general-entities", false);
		r.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		r.setContentHandler(this);
		r.parse(new InputSource(new FileInputStream(in_file)));
		System.out.println("number of revisions = "+numRevs);
		writer.flush();
		writer.close();
	}

	/**
	 * Runs on each opening page tag and discards any pending revision, the state window, the text
	 * map and the authors, so nothing links revisions across pages.
	 */
	private void startNewPage() {
		pendingRevision = null;
		numStates = 0;
		numRevs = 0;
		firstState = null;
		lastState = null;
		lastStateOfUniqueText = new HashMap<String, EditEventState>();
		authorByName = new HashMap<String, Author>();
		withinContributor = false;
		withinRevision = false;
		c_hasUserName = false;
		c_isMinor = false;
		c_isRevert = false;
		curr_pcd = new StringBuffer();
		c_revisionID = 0;
		c_userID = 0;
		c_pageID = 0;
		c_text = "";
		c_comment = "";
		c_nsid = "";
	}

	/**
	 * The new EditEventState receives this handler while lastState still points to the previous
	 * revision; lastState moves only afterwards, and the row is printed last because
	 * printRevisionToFile reads the new lastState.
	 */
	public void addRevision(Revision revision) {
		numRevs++;
		numStates++;
		EditEventState new_state = new EditEventState(revision, this);
		if(firstState==null) {
			firstState = new_state;
		}
		lastState = new_state;
		if(numStates>MAX_NUM_STATES) { // maximum history reached, so remove earliest revision
			numStates--;
			// Unlinks the oldest state in both directions and drops its text entry only if the map
			// still points to it, so a newer state with the same text keeps its lookup.
			EditEventState removed_pred = firstState;
			firstState = firstState.succ();
			firstState.setPrecToNull();
			String firstText = removed_pred.text();
			if(lastStateOfUniqueText.get(firstText)==removed_pred)
				lastStateOfUniqueText.remove(firstText);
			removed_pred.setSuccToNull();
		}
		printRevisionToFile(revision);
	}
	
	/**
	 * Writes at most one ADDED row, plus one DELETED and one RESTORED row for each target the
	 * author reports at this revision's time; rows whose word count is zero are skipped, and
	 * fields follow the header's column order.
	 */
	private void printRevisionToFile(Revision revision) {
		GregorianCalendar time = revision.date();
		String calendar = Long.toString(time.getTimeInMillis());
		String datetime = dateFormat.format(time.getTime());
		// Revisions without an id print NO_REV_ID.
		String revID = "NO_REV_ID";
		if(revision.hasId())
			revID = Integer.toString(revision.id());
		String pageID = Integer.toString(revision.pageId());
		// The contributor must already be in authorByName, because author is dereferenced below
		// even when no row is written.
		Author author = getAuthorByName(revision.contributor());
		String anon = "0";
		if(revision.isAnonymous())
			anon = "1";
		// The word count comes from the newest state, which addRevision has just made this
		// revision's; ADDED rows leave the three target columns empty through the trailing ";;;".
		int numberOfWordsAdded = lastState.countAdded();
		if(numberOfWordsAdded>0)
			writer.println(
				quot+revision.title()+quot+";"+pageID+";"+revID+";"+datetime+";"+calendar+";"+"ADDED"+";"+numberOfWordsAdded+";"+anon+";"+
				quot+author.username()+quot+
				";;;"
			);
		Iterator<EditEventTarget> del_targets =  author.getDeleteEventTargetsAt(time);
		// A null iterator means there are no delete targets at this time.
		while(del_targets!=null && del_targets.hasNext()) {
			EditEventTarget tmp_target = del_targets.next();
			int numberOfWordsDeleted = 0;
			EditEvent del_op = author.getDeleteEventWithAt(tmp_target, time);
			if(del_op!=null)
				numberOfWordsDeleted  = del_op.wordcount();
			if(numberOfWordsDeleted>0) {
				// A missing redo target prints as an empty quoted field, while the original author
				// and the undo target are always printed.
				String redo_target = "";
				if(tmp_target.redoTarget()!=null)
					redo_target = tmp_target.redoTarget().username();
				writer.println(
					quot+revision.title()+quot+";"+pageID+";"+revID+";"+datetime+";"+calendar+";"+"DELETED"+";"+numberOfWordsDeleted+";"+anon+";"+
					quot+author.username()+quot+";"+
					quot+tmp_target.originalAuthor().username()+quot+";"+
					quot+tmp_target.undoTarget().username()+quot+";"+
					quot+redo_target+quot
				);
			}
		}
		// Same row layout as DELETED, for words the author restored.
		Iterator<EditEventTarget> restore_targets =  author.getRestoreEventTargetsAt(time);
		while(restore_targets!=null && restore_targets.hasNext()) {
			EditEventTarget tmp_target = restore_targets.next();
			int numberOfWordsRestored = 0;
			EditEvent restore_op = author.getRestoreEventWithAt(tmp_target, time);
			if(restore_op!=null)
				numberOfWordsRestored  = restore_op.wordcount();
			if(numberOfWordsRestored>0) {
				String redo_target = "";
				if(tmp_target.redoTarget()!=null)
					redo_target = tmp_target.redoTarget().username();
				writer.println(
					quot+revision.title()+quot+";"+pageID+";"+revID+";"+datetime+";"+calendar+";"+"RESTORED"+";"+numberOfWordsRestored+";"+anon+";"+
					quot+author.username()+quot+";"+
					quot+tmp_target.originalAuthor().username()+quot+";"+
					quot+tmp_target.undoTarget().username()+quot+";"+
					quot+redo_target+quot
				);
			}
		}
	}
	
	////////////////////////////////////////////////////////////////////////////////////////

	public int numberOfAuthors() { return authorByName.size(); }
	
	public int numberOfRevisions() { return numRevs; }
	
	/**
	 * Returns 0 before any revision of the page has been added; otherwise it delegates to the
	 * newest state.
	 */
	public double countAuthorshipOf(Author author) {
		if(lastState==null) return 0;
		else return lastState.countAuthorshipOf(author);
	}

	public Author getAuthorByName(String name) { return authorByName.get(name); }
	
	public Iterator<String> getAuthorNames() { return authorByName.keySet().iterator(); }

	/**
	 * For a known name, returns the existing Author without checking isAnonymous, so the flag from
	 * the first call for that name stays.
	 */
	public Author addAuthor(String username, boolean isAnonymous) {
		Author tmp = authorByName.get(username);
		if(tmp!=null) return tmp; // lookup
		else {
			tmp = new Author(username, isAnonymous);
			authorByName.put(username, tmp);
			return tmp;
		}
	}

	/**
	 * The map entry points to the newest state with exactly this text, and
	 * setStateAssociatedToText overwrites it.
	 */
	public EditEventState getStateByText(String text) {
		return lastStateOfUniqueText.get(text);
	}

	public void setStateAssociatedToText(String text, EditEventState state) {
		lastStateOfUniqueText.put(text, state);
	}

	public EditEventState lastState() { return lastState; }
	
	public EditEventState firstState() { return firstState; }
	
	////////////////////////////////////////////////////////////////////////////////
	
	private Revision pendingRevision = null;
	
	@Override
	public void startDocument () { }
	
	@Override
	public void endDocument () { }
	
	@Override
	public void startElement(String uri, String name, String qName, Attributes atts) {
		// Only these elements carry text that endElement reads, so only they clear the buffer;
		// text between other tags builds up but is never read.
		if(name.equals(ns) || name.equals(titleStr) || name.equals(id) || name.equals(timestamp) || name.equals(username) || name.equals(text) || name.equals(comment) || name.equals(ip)) {
			curr_pcd = new StringBuffer();
		}
		if(name.equals(contributor)) { withinContributor = true; }
		if(name.equals(minor)) { c_isMinor = true; }
		if(name.equals(username)) { c_hasUserName = true; }
		if(name.equals(revision)) { withinRevision = true; }
		if(name.equals(page)) { startNewPage(); }
	}
	
	@Override
	public void endElement(String uri, String name, String qName) {
		// A closing page tag adds the last held revision, which would otherwise be lost because
		// the next page's startNewPage clears it.
		if(name.equals(page)) {
			if(pendingRevision!=null) {
				addRevision(pendingRevision);
			}
		}
		if(name.equals(ns)) { c_nsid = curr_pcd.toString().trim(); }
		if(name.equals(titleStr)) { c_title = curr_pcd.toString().trim(); }
		if(name.equals(id)) {
			// The contributor id is checked before the revision id because contributor sits inside
			// revision; an id outside both is the page id. Integer.parseInt throws on non-numeric
			// text and ends the parse.
			if(withinContributor) { c_userID = Integer.parseInt(curr_pcd.toString().trim()); }
			else if(withinRevision) { c_revisionID = Integer.parseInt(curr_pcd.toString().trim()); }
			else { c_pageID = Integer.parseInt(curr_pcd.toString().trim()); }
		}
		if(name.equals(timestamp)) {
			c_date_str = curr_pcd.toString().trim();
			// If parsing fails, the calendar keeps the current time, because it was created with
			// the current time before the parse.
			c_date = new GregorianCalendar(dateFormat.getTimeZone());
			try {
				c_date.setTime(dateFormat.parse(c_date_str));
			}
			catch(Exception pex) {
				System.out.println("cannot parse date "+c_date_str);
				pex.printStackTrace();
			}
		}
		// Username and IP fill the same field; an empty value becomes empty_username, so authors
		// stay keyed by a non-empty name.
		if(name.equals(username) || name.equals(ip)) {
			c_contributor = curr_pcd.toString().trim();
			if(c_contributor.equals(empty))
				c_contributor = "empty_username";
		}
		if(name.equals(text)) {
			c_text = curr_pcd.toString().trim();
		}
		if(name.equals(comment)) {
			c_comment = curr_pcd.toString().trim();
			// Case-insensitive test: "revert" anywhere, or a word beginning with "rv" ("rv", "rvv"),
			// but not "rv" inside a longer word such as "server".
			if(c_comment.toLowerCase().contains(revert) || c_comment.toLowerCase().matches("(?s).*\\b" + rv + ".*"))
				c_isRevert = true;
		}
		if(name.equals(contributor)) { withinContributor = false; }
		if(name.equals(revision) && NS_0.equals(c_nsid)) { // only consider ns 0 editings
			Revision revision = new Revision(c_title, c_date, c_contributor, c_hasUserName, c_text, c_comment, c_isMinor, c_isRevert);
			revision.setID(c_revisionID);
			revision.setUserID(c_userID);
			revision.setPageID(c_pageID);
			// consecutive revisions of the same contributor are merged into the last one
			if(pendingRevision!=null && !pendingRevision.contributor().equals(c_contributor)) {
				addRevision(pendingRevision);
			}
			pendingRevision = revision;
			// clean-up:
			c_revisionID = 0;
			c_userID = 0;
			c_text = "";
			c_comment = "";
			withinRevision = false;
			c_isMinor = false;
			c_isRevert = false;
			c_hasUserName = false;
		}
	}
	
	@Override
	public void characters(char[] ch, int start, int length) {
		curr_pcd.append(ch, start, length);
	}
	
}
