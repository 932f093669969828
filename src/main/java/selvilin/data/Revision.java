/*
 * Holds the fields of one parsed revision, mostly set once in the constructor, with ids added
 * afterwards through setters. Revisions order by date, which main in Page uses to sort them into
 * chronological order before feeding them in.
 */
package selvilin.data;

import java.util.GregorianCalendar;

/** Data structure of a revision. This class is very simple and only combines the revision data from the xml. **/
public class Revision implements Comparable<Revision>{

	private String title;
	private GregorianCalendar date;
	private boolean hasID;
	private int id;
	private String contributor;
	private boolean hasUserName;
	private boolean hasUserID;
	private int userID;
	private int pageID;
	private String text;
	private String comment;
	private boolean isMinor;
	private boolean isRevert;
	
	public Revision(String title, GregorianCalendar date, String contributor, boolean hasUserName, String text, String comment, boolean isMinor, boolean isRevert) {
		this.isRevert = isRevert;
		this.isMinor = isMinor;
		this.title = title;
		this.date = date;
		this.contributor = contributor;
		this.hasUserName =hasUserName;
		this.text = text;
		this.comment = comment;
		this.hasID = false;
		this.hasUserID = false;
	}
	
	/**
	 * An id of 0 counts as absent, so hasID stays false; the parser passes 0 when a revision has
	 * no id element.
	 */
	public void setID(int id) {
		this.id = id;
		if ( id != 0)
			hasID = true;
	}
	
	public void setUserID(int id) {
		this.userID = id;
		if ( id != 0)
			hasUserID = true;
	}
	
	public void setPageID(int id) {
		this.pageID = id;
	}

	public boolean isMinor() {
		return isMinor;
	}
	
	public boolean isRevert() {
		return isRevert;
	}
	
	public String title() {
		return title;
	}
	
	public String text() {
		return text;
	}
	
	public GregorianCalendar date() {
		return date;
	}
	
	public boolean hasId() {
		return hasID;
	}
	
	public int id() {
		return id;
	}
	
	public int pageId() {
		return pageID;
	}
	
	public String contributor() {
		return contributor;
	}
	
	/**
	 * Reflects whether the parser saw a username element; revisions recorded by IP report false.
	 */
	public boolean hasRealContributor() {
		return hasUserName;
	}
	
	public boolean isAnonymous() {
		return !hasUserName;
	}
	
	@Override
	public int compareTo(Revision rev) {
		// Ordering is by timestamp alone, so two revisions with equal dates compare as 0 whatever
		// their ids.
		return this.date.compareTo(rev.date);
	}
	
}
