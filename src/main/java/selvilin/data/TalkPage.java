/*
 * Reads a MediaWiki-style XML revision export with SAX and turns the revisions of one talk page
 * into thread-level talk events. As the parser walks the XML, startElement, characters and
 * endElement fill per-revision fields and a shared text buffer. At each closing revision tag,
 * endElement builds a Revision and passes it to addRevision, which splits the text into sections
 * by headline and records an event for every new section or every section that grew. Authors,
 * threads and events build up over all parses, so addRevisionsFrom can add more files to the same
 * page. getTalkEvents returns the collected events sorted.
 */
package selvilin.data;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TimeZone;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public class TalkPage extends DefaultHandler {

  private SimpleDateFormat dateFormat;
  /**
   * Smallest growth, in characters, that an existing thread needs before it yields a new event;
   * with 1, any growth counts, while unchanged or shrunk text yields nothing.
   */
  private static final int MIN_NUM_CHARS = 1;
 
  private String title;
  private int numRevs;

  /**
   * One TAuthor per distinct contributor name, shared by all revisions and threads of this page.
   */
  private HashMap<String,TAuthor> authorByName;
  /**
   * Events kept in the order addRevision created them; getTalkEvents sorts a copy.
   */
  private LinkedList<TalkEvent> talkEvents;
  /**
   * Threads keyed by the full headline line, including its == marks.
   */
  private HashMap<String,TalkThread> threads;
  
  
  // the following are for the revision reading part
  private static final String mediawiki = "mediawiki";
  private static final String page      = "page";
  private static final String revision  = "revision";
  private static final String titleStr  = "title";
  private static final String contributor = "contributor";
  private static final String id        = "id";
  private static final String timestamp = "timestamp";
  private static final String username  = "username";
  private static final String text      = "text";
  private static final String comment   = "comment";
  private static final String ip        = "ip";
  private static final String minor     = "minor";
  private static final String empty     = "";
  private static final String revert = "revert";
  private static final String rv = "rv";

	// the following are only for the unmarshalling
  private StringBuffer curr_pcd;
  /**
   * True between the contributor start and end tags, so an id read there is taken as the user id
   * rather than the revision id.
   */
  private boolean withinContributor;
  private boolean withinRevision;

  // current revision
  private String        c_title; 
 
  /**
   * Not reset when a revision closes, so a revision without a timestamp keeps the previous
   * revision's date.
   */
  private GregorianCalendar c_date;


  private int             c_revisionID;
  
  /**
   * Also kept after a revision closes, so it holds the last username or ip seen until a new one is
   * read.
   */
  private String        c_contributor;
  private boolean       c_hasUserName;
  private int             c_userID;
  
  private String        c_text;
  private String        c_comment;
  
  private boolean       c_isMinor;
  private boolean c_isRevert;

  
  /**
   * Creates an empty page without parsing anything; revisions arrive through addRevision or
   * addRevisionsFrom.
   */
  public TalkPage (String title) {
  	this.title = title;

    // The 'Z' is matched literally, so timestamps are read in this format's time zone, which is
    // set to UTC.
    dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    dateFormat.setTimeZone (TimeZone.getTimeZone ("UTC"));
        
    authorByName = new HashMap<String, TAuthor> ();
    threads      = new HashMap<String, TalkThread> ();
    talkEvents   = new LinkedList<TalkEvent> ();
  }
  
  /**
   * Parses file f at once; a SAX or IO error is printed, and whatever was read before it stays in
   * the page.
   */
  public TalkPage(File f, String ttl) {
  	this.title = ttl;
  	
    dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    dateFormat.setTimeZone (TimeZone.getTimeZone ("UTC"));
        
    authorByName = new HashMap<> ();
    threads      = new HashMap<> ();
    talkEvents   = new LinkedList<> ();
    
    // Parse state starts with no open contributor or revision and no flags set, so the first
    // revision is read from a clean slate.
    withinContributor 	= false;
    withinRevision 		= false;
    c_hasUserName 			= false;
    c_isMinor 					= false;
    c_isRevert 					= false;
    
    curr_pcd = new StringBuffer ();
    
    c_revisionID 				= 0;
    c_userID 						= 0;
    c_text 							= "";
    c_comment 					= "";

    
    try {
      XMLReader xmlReader = XMLReaderFactory.createXMLReader ();
      disableExternalEntities (xmlReader);
      // This object is the content handler, so the parse fills this page's maps through the
      // overridden callbacks.
      xmlReader.setContentHandler (this);
      xmlReader.parse (new InputSource (new FileInputStream (f)));
    } 
    catch (SAXException se) {
      System.err.println ("SAXException: " + se.getMessage ());
      se.printStackTrace ();
    }
    catch (IOException ioe) {
      System.err.println ("IOException: " + ioe.getMessage ());
      ioe.printStackTrace ();
    }
	}
  
	/**
	 * Parses another export, given as a file name or system id, into the same page. Only the parse
	 * state is reset; authors, threads and events already present are kept, so a headline seen
	 * before continues its existing thread.
	 */
	public void addRevisionsFrom (final String filename) {

    withinContributor 	= false;
    withinRevision 			= false;
    
    c_hasUserName 			= false;

    c_isMinor 					= false;
    c_isRevert 					= false;

    
    curr_pcd = new StringBuffer ();
    c_revisionID 				= 0;
    c_userID = 0;
    c_text 							= "";
    c_comment 					= "";
    
    try {
      XMLReader xmlReader = XMLReaderFactory.createXMLReader ();
      disableExternalEntities (xmlReader);
      xmlReader.setContentHandler (this);
      xmlReader.parse (filename);
    } catch (SAXException se) {
      System.err.println ("SAXException: " + se.toString ());
    }
    catch (IOException ioe) {
      System.err.println ("IOException: " + ioe.toString ());
    }
  }

  // keeps the parser from resolving external entities; unsupported features are skipped
  private static void disableExternalEntities (XMLReader xmlReader) {
    String[] features = {
      "http://xml.org/sax/features/external-general-entities",
      "http://xml.org/sax/features/external-parameter-entities",
      "http://apache.org/xml/features/nonvalidating/load-external-dtd"
    };
    // Each feature is set on its own, so a parser that rejects one still gets the others turned
    // off.
    for (String feature : features) {
      try {
        xmlReader.setFeature (feature, false);
      } catch (SAXException se) {
        // feature not available on this parser
      }
    }
  }
  
  /**
   * Compares each section of the revision with the stored thread of the same headline. Example: if
   * thread "==A==" holds 10 characters and this revision's text for it has 14, an event with 4
   * characters added is recorded and the thread takes the new text. At 10 or 8 characters nothing
   * is recorded and the thread keeps its old text. Threads missing from the revision are left
   * untouched.
   */
  public void addRevision (Revision rev) {
  	  	
    // Counts every revision passed in, including those that yield no event.
    this.numRevs++;

    // update authorList	  
    TAuthor a = this.addAuthor (rev.contributor (), rev.hasRealContributor ());
    GregorianCalendar revDate = rev.date ();
    
    HashMap<String,String> revText = this.getThreads (rev.text ());
    
    for (String headline : revText.keySet ()) {
    	String text = revText.get (headline);
    	if (this.threads.containsKey (headline)) {
    		TalkThread existingThread = this.threads.get (headline);
        if ((text.length () - existingThread.sizeOfCurrentText ()) >= MIN_NUM_CHARS) {
        	TalkEvent newEvent = existingThread.addEvent (revDate, a, text.length () - existingThread.sizeOfCurrentText (), text);
        	this.talkEvents.add (newEvent);
        }
    	}
    	else {
    		// A new headline starts a thread whose first event counts the whole section text as
    		// added.
    		TalkThread newThread = new TalkThread (revDate, a, text.length (), headline, text);
    		this.threads.put (headline, newThread);
    		TalkEvent newEvent = newThread.getFirstEvent ();
    		this.talkEvents.add (newEvent);
    	}
    }
  }

  /**
   * Copies the events into an array and sorts it by TalkEvent's natural ordering; the stored list
   * keeps its insertion order.
   */
  public TalkEvent[] getTalkEvents () {
  	TalkEvent[] arrayEvents = new TalkEvent[this.numberOfTalkEvents()];
  	int i=0;
  	for (TalkEvent te : this.talkEvents) {
  		arrayEvents[i] = te;
  		i++;
  	}
  	
  	Arrays.sort (arrayEvents);
	  return arrayEvents;
  }
  
  public int numberOfAuthors () {
  	return authorByName.size ();
  }

  public int numberOfRevisions () {
  	return this.numRevs;
  }
  
  public int numberOfTalkEvents () {
  	return this.talkEvents.size ();
  }
  
  
  public int numberOfThreads () {
  	return this.threads.size ();
  }
  
  
  public String title () {
  	return this.title;
  }
  
  public TAuthor getAuthorByName (final String userName) {
  	return authorByName.get (userName);
  }

  /**
   * Names come in hash order, and adding an author while iterating invalidates this iterator.
   */
  public Iterator<String> getAuthorNames () {
  	return authorByName.keySet ().iterator ();
  }
  
  public TAuthor addAuthor (final String userName, final boolean hasRealId) {
  	TAuthor author = authorByName.get (userName);
  	if (author != null)
  		return author;
  	
  	TAuthor newAuthor = new TAuthor (userName, hasRealId);
  	authorByName.put (userName, newAuthor);
  	return newAuthor;
  }

  
  /**
   * Maps each headline line to its section body. Example: "intro\n==A==\nhi\n\nthere\n==B==" gives
   * {"==A==": "hithere", "==B==": ""}. Text before the first headline is dropped, and a repeated
   * headline keeps only its last section.
   */
  private HashMap<String,String> getThreads (final String text) {

  	final String linebreakRegex = "[\\n\\r\\f]";
  	final String headlineMark = "==";
  	
  	HashMap<String,String> threads = new HashMap<> ();
  	
    // Each of \n, \r and \f ends a line, so "\r\n" leaves an empty line between them, which is
    // later skipped as blank.
    String [] lines = text.trim ().split (linebreakRegex);
 
    StringBuffer currentContent = null;
    String currentHeadline = null;
    for (int i=0; i < lines.length; i++) {
    	String line = lines[i].trim ();
    	
    	// Any trimmed line that starts and ends with == counts, so "=== Sub ===" starts its own
    	// thread, as does a bare "==".
    	if (line.startsWith (headlineMark) && line.endsWith (headlineMark)) { // line is a section headline
    		if ((currentHeadline != null) && (currentContent != null)) {
    			threads.put (currentHeadline, currentContent.toString ());
    		}
    		
    		currentContent = new StringBuffer ();
    		currentHeadline = line;
    	}
    	else {
    		if (currentContent != null) {
    			if (line.length () > 0) {
    				// Lines are joined with no separator, so section sizes leave out line breaks
    				// and blank lines.
    				currentContent.append (line);
    			}
    		}
    	}
    }
    	
		// The last section has no following headline to trigger its storing, so it is stored here.
		if ((currentHeadline != null) && (currentContent != null)) {
			threads.put (currentHeadline, currentContent.toString ());
		}
    return threads;
  }
  /*
   * prints the headline and content of each thread
   */
  private void printThreads (HashMap<String,String> revText) {
    // Prints the sections in the hash order of their headlines.
    for (String headline : revText.keySet ()) {
    	String text = revText.get (headline);
    	System.out.println ("THREADHEADLINE:"+headline);
    	System.out.println ("THREADCONTENT");
    	System.out.println (text);    	
    }
  }
  
	@Override public void startDocument () { }

  @Override public void startElement (String uri, 
                                      String localName, 
                                      String flatName, 
                                      Attributes atts 
                                     ) { 
    
    // The buffer is cleared only at the start of elements whose text is read, so text from an
    // earlier element does not leak into the next value.
    if (localName.equals (titleStr) 
    		|| localName.equals (id) 
    		|| localName.equals (timestamp)
    		|| localName.equals (username)
    		|| localName.equals (text)
    		|| localName.equals (comment)
    		|| localName.equals (ip)) 
      this.curr_pcd = new StringBuffer ();
    
    if (localName.equals (contributor))
    	this.withinContributor = true;
    
    // minor is a marker element, so its presence alone sets the flag.
    if (localName.equals (minor)) {
    	this.c_isMinor = true;
    }

    // Set at the start tag, so a contributor given only by ip leaves the flag false for this
    // revision.
    if (localName.equals (username)) 
    	this.c_hasUserName = true;
    	
    if (localName.equals (revision)) {
    	this.withinRevision = true;
    }
    
	}
  
	@Override public void endElement (String namespaceURI, String localName, String qName) {

    if (localName.equals (titleStr)) {
    	this.c_title = this.curr_pcd.toString ().trim ();
    }
    
    // An id outside both contributor and revision, such as the page id, is ignored.
    if (localName.equals (id)) {
    	if (this.withinContributor) 
    		this.c_userID = Integer.parseInt (this.curr_pcd.toString ().trim ());
    	else if (this.withinRevision) 
    		this.c_revisionID = Integer.parseInt (this.curr_pcd.toString ().trim ());
    	
    }
    
    if (localName.equals (timestamp)) {
      // The calendar uses the format's UTC zone; if parsing fails, it keeps the current time it
      // was created with.
      this.c_date = new GregorianCalendar (this.dateFormat.getTimeZone ());
      try {
        this.c_date.setTime (this.dateFormat.parse (this.curr_pcd.toString ().trim ()));
      } catch (Exception e) {
        System.out.println ("could not parse date "+this.curr_pcd.toString ());
        e.printStackTrace ();
      }
    }

    if (localName.equals (username) || localName.equals (ip)) 
    	{
      // Spaces are removed, so "Jane Doe" becomes "JaneDoe".
      this.c_contributor = this.curr_pcd.toString ().trim ().replace (" ", "");
      if (this.c_contributor.equals ("")) // empty names become a placeholder
      	this.c_contributor = ".";
    	}
    
    if (localName.equals (text))
    	this.c_text = this.curr_pcd.toString ().trim ();

    if (localName.equals (comment))
    	{
    	// The revert flag is only set here and is cleared when the revision closes, so it applies
    	// only to the revision whose comment matched.
    	this.c_comment = this.curr_pcd.toString ().trim ();
    	
    	// "revert" matches anywhere, "rv" only at the start of a word, so "server" does not set the flag.
    	if (c_comment.toLowerCase ().contains (revert) || c_comment.toLowerCase ().matches ("(?s).*\\b" + rv + ".*"))
    		this.c_isRevert = true;
    	}
    
    if (localName.equals (contributor))
    	this.withinContributor = false;


    if (localName.equals (revision)) {
    	// The revision gets the current title, date and contributor along with the flags gathered
    	// between its start and end tags.
    	Revision rev = new Revision (this.c_title, this.c_date, this.c_contributor, this.c_hasUserName, this.c_text, this.c_comment, this.c_isMinor, this.c_isRevert);
    	rev.setID (this.c_revisionID);
    	rev.setUserID (this.c_userID);
      addRevision (rev);

      // clean up
      this.c_revisionID = 0;
      // Ids, text, comment and flags are reset for the next revision; title, date and contributor
      // are not, and they carry over until overwritten.
      this.c_userID = 0;
      this.c_text = "";
      this.c_comment = "";
    	this.withinRevision = false;


    	this.c_isMinor = false;
    	this.c_isRevert = false;
    	this.c_hasUserName = false;
    }
    
    
  }

	@Override
	public void characters (char[] buf, int offset, int len) {
		// The parser may deliver an element's text in several chunks, so each chunk is appended to
		// the buffer.
		this.curr_pcd.append (buf, offset, len);
	}

	@Override
	public void endDocument() {
	}

}
