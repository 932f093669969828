package selvilin.data;

import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;

import selvilin.algo.TextAlgo;

/** Data structure of a certain text state. Contains the full text of the revision, a list of sentences (with all the word-data) and the author of the revision.
 *  Additionally each state has a pointer to both the last state and the next state to allow easy computation. **/
public class State {
	
	private String text;
	private GregorianCalendar date;
	HashMap<String,Sentence> sentences;
	private boolean reverted;
	private boolean isRevert;
	private int countDeleted; // all words ever deleted from this text state
	private int countRestored; // all words ever restored in this text state
	private int countAdded;	//all words ever added to this text state

	private Author author; // author of the revision behind this state
	
	private State prec;
	private State succ;
		
	public State() {}
	
	/* Main computation method and constructor here:
	 * double-linked list and checks for equivalence with other text states.
	 */
	public State(Revision rev, Page page) {
		countDeleted = 0;
		countRestored = 0;
		countAdded = 0;
		reverted = false;
		date = rev.date();
		author = page.addAuthor(rev.contributor(), rev.hasRealContributor());
		
		// Pre-set the prec-reference to the previous text so it does not must be set explicitly at the end
		if (page.lastState() != null) {
			// The page moves lastState to this state only after this constructor returns.
			prec = page.lastState();
			page.lastState().succ = this;
		}
	
		// First check if text appeared already somewhere (assumption here: search always from last entry, not all possible starting points)
		State oldVersion = page.getStateByText(rev.text());
		
		if (oldVersion != null) {
			isRevert = true;
			//...then we got a revert -> take over the sentences of the text this is a revert to
			oldVersion.setReverted(false);
			// copy text-data
			text = oldVersion.text();
			// The sentences map is shared with the earlier state, not copied, so changes made
			// through either state affect both.
			sentences = oldVersion.sentences();
				

			
			// however, better handle sentences data structure separated
			TextAlgo.handleRevert(this);
		} else
		{
			isRevert = false;
			// set text
			text = rev.text();
			State lastState = page.lastState();
	
			//Goal: store for the word what was the *last known* revision
			sentences = TextAlgo.determineSentences(this,text, lastState,author);
		}
		// page now declares *this* as the latest instance of this text
		page.setStateAssociatedToText(text, this);
	}
		
	public int countAuthorshipOf(Author a) {
		int authorshipCount = 0;
		Iterator<String> it = sentences.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			Sentence currSentence = sentences.get(key);
			Iterator<Word> itW = currSentence.words().iterator();
			while(itW.hasNext()) {
				Word thisWord = itW.next();
				// Counts words whose originalAuthor equals a, across all sentences of this state.
				if (thisWord.originalAuthor().equals(a))
					authorshipCount++;
			}
		}
		return authorshipCount;
	}	
	
	public void incrementCountAdded(int addedWords) {
		// Totals go both to the author, at this state's date, and to this state.
		author.incrementCountAddedAt(addedWords, date);
		countAdded += addedWords;
	}
	
	public void incrementCountDeleted(int deletedWords) {
		author.incrementCountDeletedAt(deletedWords, date);
		countDeleted += deletedWords;
	}
	
	public void incrementCountRestored(int restoredWords) {
		author.incrementCountRestoredAt(restoredWords, date);
		countRestored += restoredWords;
	}	
	
	public int countDeleted() {
		return countDeleted;
	}
	public int countRestored() {
		return countRestored;
	}
	public int countAdded() {
		return countAdded;
	}
	
	public boolean reverted() {
		return reverted;
	}
	public boolean isRevert() {
		return isRevert;
	}
	
	public void setReverted(boolean reverted) {
		this.reverted = reverted;
	}
		
	public HashMap<String,Sentence> sentences() {
		return sentences;
	}

	public Author author() {
		return author;
	}
	
	public String text() {
		return text;
	}
	
	public GregorianCalendar date() {
		return date;
	}
		
	public State prec() {
		return prec;
	}
	
	public void setPrecToNull() {
		prec = null;
	}
	
	public State succ() {
		return succ;
	}
	
	public void setSuccToNull() {
		succ = null;
	}
	
}
