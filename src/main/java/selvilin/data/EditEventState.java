package selvilin.data;

import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;

import selvilin.algo.ComputeEditEvents;
import selvilin.algo.TextAlgo;

/**
 * One state per revision, linked to its neighbours through prec and succ.
 */
public class EditEventState extends State {
    
    /** text of a revision */
    private String text;

    /** timestamp of revision */
    private GregorianCalendar date;

    /** map from strings to sentences */
    HashMap<String, Sentence> sentences;

    /** if this state was reverted */
    private boolean reverted;

    /** indicator whether current edit constituted a revert */
    private boolean isRevert;

    /** word count of deleted words */
    private int countDeleted;

    /** word count of restored words */
    private int countRestored;

    /** word count of added words */
    private int countAdded;

    /** author */
    private Author author;

    /** previous state */
    private EditEventState prec;

    /** subsequent state */
    private EditEventState succ;
    
    /**
     * constructor
     * @param rev revision to build the state from
     * @param ac computation holding authors and previous states
     */
    public EditEventState(Revision rev, ComputeEditEvents ac) {
        this.countDeleted = 0;
        this.countRestored = 0;
        this.countAdded = 0;
        this.reverted = false;
        
        /**
         * The revision information has to be processed 
         * to generate exactly one state 
         */
        this.date = rev.date();
        this.author = ac.addAuthor(rev.contributor(), rev.hasRealContributor());

        /**
         * Basic structure: Last state version.  
         */
        if(ac.lastState() != null) {
            // Linked before the text is analysed, because handleRevert reads prec().
            this.prec = ac.lastState();
            ac.lastState().succ = this;
        }

        /**
         * Has this revision been reverted before? Potential revert indicator: Text is reappearing
         */
        EditEventState equal = ac.getStateByText(rev.text());
        // Reappearing text marks this revision as a revert, and the earlier state with that text
        // is reset to not reverted.
        if (equal != null) {
        	//indicate current revert revision
            this.isRevert = true;
            //indicate first state in revert that it is no longer in revert status.
            equal.setReverted(false);

            /**
             * Reuse the text and sentences of the state whose text reappears.
             */
            this.text = equal.text();
            // Shares the map instance and its Word objects with the earlier state rather than
            // rebuilding them.
            this.sentences = equal.sentences();
            
            /**
             * Attribute deleted and restored words of the revert.
             */
            TextAlgo.handleRevert(this);
        } else {
        	/**
        	 * Since this revision has a different text, everything has to be determined 
        	 * from scratch
        	 */
            this.isRevert = false;
            this.text = rev.text();
            EditEventState lastState = ac.lastState();
            // When lastState is null, every word of this first revision counts as added.
            this.sentences = TextAlgo.determineSentences(this, text, lastState, author);
        }
        /**
         * Save information about the current state and the corresponding text
         */
        ac.setStateAssociatedToText(text, this);
    }
    
    /**
     * Given an author return how many of his words (still or were) displayed
     * Getting all article words from the new revision can be done pretty simply here.
     * @param a author
     * @return authorship share
     */
    public int countAuthorshipOf(Author a) {
    	int authorshipCount = 0;
    	
    	for(Iterator <String> ss = this.sentences().keySet().iterator(); ss.hasNext(); ) {
    		Sentence s = this.sentences().get(ss.next());
    		
    		for(Word w : s.words()) {    			
    			// Author does not override equals, so this counts only words whose original author
    			// is the same Author object.
    			if(w.originalAuthor().equals(a)) authorshipCount++;
    		}
    	}
    	
        return authorshipCount;
    }
    
    /**
     * Add a specific number of authored words to the addition count
     * of the given state.
     * 
     * @param add count increment
     */
    public void incrementCountAdded(int add) {
    	// Updates both the author's per-date total and this state's own total.
    	this.author.incrementCountAddedAt(add, this.date);
        this.countAdded += add;
    }

    /**
     * Add a specific number of authored words to the deletion count
     * of the given state.
     * 
     * @param del count increment
     */
    public void incrementCountDeleted(int del) {
    	this.author.incrementCountDeletedAt(del, this.date);
        this.countDeleted += del;
    }

    /**
     * Add a specific number of authored words to the restoration count
     * of the given state.
     * 
     * @param res count increment
     */
    public void incrementCountRestored(int res) {
    	this.author.incrementCountRestoredAt(res, this.date);
        this.countRestored += res;
    }

    /**
     * @return how many words were deleted
     */
    public int countDeleted() {
        return this.countDeleted;
    }

    /**
     * @return how many words were either replaced or
     *          completely re-established
     */
    public int countRestored() {
        return this.countRestored;
    }

    /**
     * @return how many words were introduced
     */
    public int countAdded() {
        return this.countAdded;
    }

    /**
     * @return if the current text was marked as reverted
     */
    public boolean reverted() {
        return this.reverted;
    }

    /**
     * @return if the current revision was a revert
     */
    public boolean isRevert() {
        return this.isRevert;
    }

    /**
     * Mark as reverted
     * @param b status to be set
     */
    public void setReverted(boolean b) {
        this.reverted = b;
    }

    // getters

    /**
     * @return all sentences
     */
    public HashMap<String, Sentence> sentences() {
        return this.sentences;
    }

    /**
     * @return author
     */
    public Author author() {
        return this.author;
    }

    /**
     * @return revision text
     */
    public String text() {
        return this.text;
    }

    /**
     * @return timestamp of the revision
     */
    public GregorianCalendar date() {
        return this.date;
    }

    /**
     * @return previous state
     */
    public EditEventState prec() {
        return this.prec;
    }

    public void setPrecToNull() {
    	this.prec = null;
    }
    
    /**
     * @return subsequent state
     */
    public EditEventState succ() {
        return this.succ;
    }
    
    public void setSuccToNull() {
    	this.succ = null;
    }
}
