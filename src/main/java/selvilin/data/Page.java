/*
 * Builds a history of a page's text from its revisions and tracks who wrote which words, either
 * from Revision objects passed to addRevision or by SAX-parsing an XML dump in the two-argument
 * constructor. During parsing, characters() collects element text into curr_pcd, endElement copies
 * it into the c_ fields, and the close of each revision element turns those fields into a Revision
 * passed to addRevision. Each Revision becomes a State whose constructor links itself after
 * lastState, looks up earlier identical text through getStateByText and registers itself with
 * setStateAssociatedToText. At most MAX_NUM_STATES states stay linked; older ones are dropped from
 * the front, while authors are kept once per name for the whole run.
 */
package selvilin.data;

import java.io.IOException;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

import selvilin.parser.PageRevisionParser;

public class Page extends DefaultHandler {

	private static final int MAX_NUM_STATES = 1000;
	
	// content
	private String title;
	
	// lookup data
	private HashMap<String,State> lastStateOfUniqueText;
	
	// text storage
	private State firstState;
	private State lastState;
	private int numStates = 0;
	private int numRevs = 0;
	
	// authors by name
	private HashMap<String,Author> authorByName;
		
	//for parser
	private static final String mediawiki = "mediawiki";
	private static final String page = "page";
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
	
	//Wikipedia Revision data
	private StringBuffer curr_pcd;
	private boolean withinContributor;
	private boolean withinRevision;
	private String c_title;
	private GregorianCalendar c_date;
	private int c_revisionID;
	private String c_contributor;
	private boolean c_hasUserName;
	private int c_userID;
	private String c_text;
	private String c_comment;
	private boolean c_isMinor;
	private boolean c_isRevert;
	
	// only for testing
	public static void main(String[] args) {
		if (args.length < 2) {
			System.err.println("usage: java wiki.data.Page <filename> <title>");
			System.exit(1);
		}
		System.out.println("only useful for small pages");
		Revision[] revs = PageRevisionParser.getRevisions(args[0], new String[]{}, true);
		Arrays.sort(revs);
		Page page = new Page(args[1]);
		for (int i = 0; i < revs.length; i++) {
			page.addRevision(revs[i]);
		}
		System.out.println("PRINTING PRINTING PRINTING");
		Iterator<String> authorNames = page.getAuthorNames();
		while(authorNames.hasNext())
			System.out.println(page.getAuthorByName(authorNames.next()).toString());			
	}
	
	/**
	 * Builds an empty page; revisions must then be added in date order, as main does after
	 * sorting.
	 */
	public Page(String title) {
		this.title = title;
		lastStateOfUniqueText = new HashMap<String,State>();
		authorByName = new HashMap<String,Author>();
	}
	
	/**
	 * Parses the whole file here, so the page is complete when the constructor returns; external
	 * entities are switched off. A SAX or IO error is only printed, and the page keeps the
	 * revisions added before the failure.
	 */
	public Page(String filename, String uid)
	{
	    this.title=uid;
	    
	    lastStateOfUniqueText = new HashMap<String,State>();
		authorByName = new HashMap<String,Author>();
		
		this.withinContributor=false;
		this.withinRevision = false;
		c_hasUserName = false;
		c_isMinor = false;
		c_isRevert = false;
	    curr_pcd = new StringBuffer();
	    c_revisionID = 0;
	    c_userID = 0;
	    c_text = empty;
	    c_comment = empty;
		
	    try
	    {
		XMLReader xmlReader = XMLReaderFactory.createXMLReader();
		xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		xmlReader.setContentHandler(this);
		xmlReader.parse(filename);
		
		}
		catch (SAXException e) {
			System.err.println("SAXException: " + e.toString());
		}
		catch (IOException e) {
			System.err.println("IOException: " + e.toString());
		}
	    System.out.println("number of revisions = " + numRevs);
	    
	}
	
	// Main method for computing
	public void addRevision(Revision rev) {
		numRevs++;
		numStates++;
		// The State constructor reads lastState() to link itself as successor, so lastState must
		// be reassigned only after it has been built.
		State newState = new State(rev,this);
		if (firstState == null)
			firstState = newState;
		lastState = newState;
		// check if number of states is now too large -> take away first one
		if (numStates > MAX_NUM_STATES) {
			numStates--;
			State stateToDelete = firstState;
			firstState = firstState.succ();
			firstState.setPrecToNull();
			// check if reference in state is still useful, delete it if not
			String text = stateToDelete.text();
			// The text map is cleared only if it still points to the dropped state; a later state
			// with the same text may have replaced the entry and must stay findable.
			if (lastStateOfUniqueText.get(text) == stateToDelete)
				lastStateOfUniqueText.remove(text);
			// finally remove reference in state
			stateToDelete.setSuccToNull();
		}
	}
	
	// simple return methods
	public int numberOfAuthors() { return authorByName.size(); }
	public int numberOfRevisions() { return numRevs; }

	/**
	 * Counts only the words of the latest state, so text that was later deleted earns nothing;
	 * returns 0 before any revision is added.
	 */
	public double countAuthorshipOf(Author author) {
		if (lastState == null)
			return 0.0;
		return lastState.countAuthorshipOf(author);
	}
	
	public String title() { return title; }
	
	// Author management:
	// returns author by name
	public Author getAuthorByName(String username) {
		return authorByName.get(username);
	}
	
	public Iterator<String> getAuthorNames() {
		return authorByName.keySet().iterator();
	}
	
	// returns the known author or adds an unknown one
	public Author addAuthor(String username, boolean isNormalUser) {
		Author author = authorByName.get(username);
		if (author != null)
			return author;
		Author newAuthor = new Author(username, isNormalUser);		
		authorByName.put(username,newAuthor);
		return newAuthor;
	}

	// Text State management:
	public State getStateByText(String text) {
		return lastStateOfUniqueText.get(text);
	}
	public void setStateAssociatedToText(String text,State state) {
		lastStateOfUniqueText.put(text, state);
	}
	public State lastState() {
		return lastState;
	}
	public State firstState() {
		return firstState;
	}
	
    // **** Parser *****************************************************
    
 // ============================================
 // SAX ContentHandler methods
 // ============================================

    @Override
    public void startDocument() {
    }

    @Override
    public void startElement(String namespaceURI, String sName, 
    	String qName, Attributes attrs) {
    	// The buffer is restarted only at these leaf elements, so each one's end handler sees just
    	// its own text.
    	if(  sName.equals(titleStr)	       	
	          || sName.equals(id)
	          || sName.equals(timestamp)
	          || sName.equals(username)
	          || sName.equals(text)
	          || sName.equals(comment)          
	          || sName.equals(ip)          
	          )
	    {
	    	//start reading PCDATA
	    	curr_pcd = new StringBuffer();    
	    }    
    
        if(sName.equals(contributor))
	    {
	    	withinContributor=true;
	    }
        
        if(sName.equals(minor))
	    	c_isMinor = true;
        
        if(sName.equals(username))
	    	c_hasUserName = true;
       
        if(sName.equals(revision))
	    	withinRevision = true;
       
    	
    }    

    @Override
    public void endElement(String namespaceURI, String sName, String qName) {
    	if(sName.equals(titleStr))	       	
	    {
	    	c_title=curr_pcd.toString().trim();
	    }
    	
    	// contributor id + revision id
    	if(sName.equals(id))	       	
	    {
    		// Contributor is nested inside revision, so it is checked first; an id outside both,
    		// such as the page's own id, is ignored.
    		if(withinContributor)
    			c_userID=Integer.parseInt(curr_pcd.toString().trim());
    		else if(withinRevision)
    			c_revisionID=Integer.parseInt(curr_pcd.toString().trim());	    			
	    }
    	// date
    	if(sName.equals(timestamp))	       	
	    {
			// Expects the form yyyy-MM-ddTHH:mm:ss plus one trailing zone character, which
			// substring drops; the month is lowered by one because GregorianCalendar counts months
			// from zero, so month 03 becomes 2.
			String[] temp = curr_pcd.toString().trim().split("T");
			String[] tempDate = temp[0].split("-");
			String[] tempTime = temp[1].substring(0,temp[1].length()-1).split(":");
			c_date = new GregorianCalendar(Integer.parseInt(tempDate[0]),Integer.parseInt(tempDate[1])-1,Integer.parseInt(tempDate[2]),
					Integer.parseInt(tempTime[0]),Integer.parseInt(tempTime[1]),Integer.parseInt(tempTime[2]));
		}
    	
    	// contributor name (username or ip), without spaces
    	if(sName.equals(username) || sName.equals(ip))	       	
	    {
    		// Spaces are removed so each name is a single token, and a blank name becomes "." so
    		// it still maps to one author entry.
    		c_contributor=curr_pcd.toString().trim().replace(" ", "");    		
     		
    		if(c_contributor.equals(empty))
    			c_contributor = ".";
	    }
    	
    	// actual text
    	if(sName.equals(text))	       	
	    {
    		c_text = curr_pcd.toString().trim();	  
	    }
		
		// comment and revert	
    	if(sName.equals(comment))	       	
	    {
    		c_comment = curr_pcd.toString().trim();
    		// Case-insensitive: "revert" anywhere, "rv" only at the start of a word, so "server"
    		// does not match. The flag stays set until the revision ends.
    		if(c_comment.toLowerCase().contains(revert) || c_comment.toLowerCase().matches("(?s).*\\b" + rv + ".*"))
    			c_isRevert = true;   
	    }
    	
    	// handle end of contributor and revision
    	if(sName.equals(contributor))
	    {
	    	withinContributor=false;
	    }
        
		//store revision
        if(sName.equals(revision))
        {                    
    	   	// Title, date and contributor are not reset below, so each revision relies on its own
    	   	// elements overwriting them.
    	   	Revision r = new Revision(c_title,c_date,c_contributor, c_hasUserName,c_text,c_comment,c_isMinor,c_isRevert);
    	   	r.setID(c_revisionID);
    	   	r.setUserID(c_userID);
    	   	this.addRevision(r);
    		 
    	   	//reset
    	   	c_revisionID=0;
    	   	c_userID=0;
    	   	c_text=empty;
    	   	c_comment = empty;
    	   	withinRevision = false;
    	   	c_isMinor = false;
    	   	c_isRevert = false;
    	   	c_hasUserName = false;
     	}
    	
    	}    

    
    
    @Override
    public void characters(char[] buf, int offset, int len) {
        curr_pcd.append(buf, offset, len);
    }

    @Override
    public void endDocument() {
    }
   
}
