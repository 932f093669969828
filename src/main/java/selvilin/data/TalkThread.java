/*
 * Tracks one talk-page section as an ordered list of TalkEvents together with the section's latest
 * text. The constructor records the first event at index 0, and addEvent appends later ones with
 * the next index while storing the new text. sizeOfCurrentText then gives the baseline that
 * TalkPage compares the next revision against.
 */
package selvilin.data;

import java.util.GregorianCalendar;
import java.util.Vector;

public class TalkThread {
 
	private Vector<TalkEvent> events ;
	private String headline;
	private String currentText; // the thread's text as of the latest event

  public TalkThread (GregorianCalendar date, TAuthor author, double charsAdded, String headline, String text) {
	  this.currentText = text;
  	this.headline = headline;
  	this.events = new Vector<TalkEvent> ();
  	TalkEvent firstEvent = new TalkEvent (date, author, this, 0, charsAdded);
  	this.events.add (firstEvent);
  }
  
  public TalkEvent addEvent (GregorianCalendar date, TAuthor author, double charsAdded, String text) {
  	this.currentText = text;
  	int idx = events.size ();
  	// The index equals the event count before adding, so events are numbered 0, 1, 2 in the order
  	// added.
  	TalkEvent e = new TalkEvent (date, author, this, idx, charsAdded);
  	this.events.add (e);
  	return e;
  }
  
  public TAuthor authorOf (int idx) {
  	return this.events.get (idx).author ();
  }
  
  public TalkEvent getFirstEvent () { 
  	return this.events.firstElement (); 
  }
  
  public String headline () {
  	return this.headline;
  }
  
  public String text () {
  	return this.currentText;
  }
  
  public int sizeOfCurrentText () {
  	return this.currentText.length ();
  }
  
  public TAuthor initiator () {
  	return this.events.firstElement ().author ();
  }
  
  public int numberOfEvents () {
  	return this.events.size ();
  }
  
}
