package selvilin.data;

import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;

/**
 * This class captures the string changes in an article by capturing the flow of 
 * edit events among different authors. For each author, the model captures and 
 * examines how this code is contributed by the author (e.g. how much code 
 * he has added, removed, and again restored), which authors have deleted those 
 * contributions and which ones have restored them. 
 *
 */

public class Author {
    /** Bindings to edit events and how much the author will be able to share these amounts with
     * other authors that previously contributed.
     */
    private HashMap<GregorianCalendar, HashMap<EditEventTarget, EditEvent>> deleteEventByDateAndTarget = 
        new HashMap<GregorianCalendar, HashMap<EditEventTarget, EditEvent>>();
    /**
     * Events are grouped by revision date, then by target, so repeated events of one revision with
     * the same target merge into one entry.
     */
    private HashMap<GregorianCalendar, HashMap<EditEventTarget, EditEvent>> restoreEventByDateAndTarget = 
        new HashMap<GregorianCalendar, HashMap<EditEventTarget, EditEvent>>();
    private HashMap<GregorianCalendar, Integer> countAddedAt = new HashMap<GregorianCalendar, Integer>();
    private HashMap<GregorianCalendar, Integer> countDeletedAt = new HashMap<GregorianCalendar, Integer>();
    private HashMap<GregorianCalendar, Integer> countRestoredAt = new HashMap<GregorianCalendar, Integer>();
    
    /** How many words has the author added? */
    private int countAdded;
	
    /** How many words has the author deleted? */
    private int countDeleted;
	
	/** How many words has the author restored of a word that was previously deleted from someone else? */
	private int countRestored;
    
    /** Information about the author (identifier, type of author) */
    private String username;
    /**
     * Named by isLoggedIn; isAnonymous is its negation.
     */
    private boolean isLoggedIn;

    
    public Author(String username, boolean isLoggedIn) {
    	this.username = username;
    	this.isLoggedIn = isLoggedIn;
    	this.countAdded = 0;
    	this.countDeleted = 0;
    	this.countRestored = 0;
    }
    
    /**
     * Used to add deletion events to the contributor's list. If already exists, the amount is 
     * added up to previous entry.
     */
    public void addDeleteEvent(EditEvent exDel) {
    	EditEventTarget eet = exDel.target();
    	
    	HashMap<EditEventTarget, EditEvent> addDel = this.deleteEventByDateAndTarget.get(exDel.date());
    	if(addDel == null) {
    		addDel = new HashMap<EditEventTarget, EditEvent>();
    		this.deleteEventByDateAndTarget.put(exDel.date(), addDel);
    	}
    	
    	// Target lookup uses EditEventTarget.equals, which compares usernames. On a hit, the
    	// stored event's count grows and the passed event is discarded.
    	EditEvent oEe = addDel.get(eet);
    	if(oEe != null) {
    		oEe.incrementWordCount(exDel.wordcount());
    	}
    	else {
    		addDel.put(exDel.target(), exDel);
    	}
     	
    }
    
    /**
     * Used to add restoration events to the contributor's list. If already exists, the amount is added up to previous entry.
     */
    public void addRestoreEvent(EditEvent exRes) {
    	EditEventTarget eet = exRes.target();
    	
    	HashMap<EditEventTarget, EditEvent> explicitRes = this.restoreEventByDateAndTarget.get(exRes.date());
    	if(explicitRes == null) {
    		explicitRes = new HashMap<EditEventTarget, EditEvent>();
    		this.restoreEventByDateAndTarget.put(exRes.date(), explicitRes);
    	}
    	
    	// Same merge rule as addDeleteEvent, applied to restore events.
    	EditEvent oEe = explicitRes.get(eet);
    	if(oEe != null) {
    		oEe.incrementWordCount(exRes.wordcount());
    	}
    	else {
    		explicitRes.put(exRes.target(), exRes);
    	}
     	
    }
    
    /**
     * Returns null, not an empty iterator, when no deletion was recorded at that date.
     */
    public Iterator<EditEventTarget> getDeleteEventTargetsAt(GregorianCalendar t) {
    	if(this.deleteEventByDateAndTarget.containsKey(t)) {
    		return this.deleteEventByDateAndTarget.get(t).keySet().iterator();
    	}
    	
    	return null;
    }
    
    public EditEvent getDeleteEventWithAt(EditEventTarget eet, GregorianCalendar t) {
    	HashMap<EditEventTarget, EditEvent> explicitDel = this.deleteEventByDateAndTarget.get(t);    	
    	if(explicitDel == null) {
    		return null;
    	}
    	else {
    		return explicitDel.get(eet);
    	}
    }    
    
    /**
     * Returns null, not an empty iterator, when no restoration was recorded at that date.
     */
    public Iterator<EditEventTarget> getRestoreEventTargetsAt(GregorianCalendar t) {
    	if(this.restoreEventByDateAndTarget.containsKey(t)) {
    		return this.restoreEventByDateAndTarget.get(t).keySet().iterator();
    	}
    	
    	return null;
    }
    
    public EditEvent getRestoreEventWithAt(EditEventTarget eet, GregorianCalendar t) {
    	HashMap<EditEventTarget, EditEvent> explicitRes = this.restoreEventByDateAndTarget.get(t);    	
    	if(explicitRes == null) {
    		return null;
    	}
    	else {
    		return explicitRes.get(eet);
    	}
    }
    
    /**
     * Add to the set of values that are coded at a certain date
     */
    public void incrementCountAddedAt(int add, GregorianCalendar date) {
    	this.countAdded += add;
    	
    	// Calls the int accessor, so an absent date reads as 0. Adding 3 and then 2 at one date
    	// stores 5 and also raises countAdded by 5. A zero increment still records the date.
    	Integer sumAt = this.countAddedAt(date);
    	if (sumAt == null) sumAt = 0;
		
		sumAt = sumAt + add;
    	
    	this.countAddedAt.put(date, sumAt);
    }
        
    /**
     * Add to the set of values that are coded at a certain date
     */
    public void incrementCountDeletedAt(int del, GregorianCalendar date) {
    	this.countDeleted += del;
    	
    	// Same rule as incrementCountAddedAt, for deletions.
    	Integer sumAt = this.countDeletedAt(date);
    	if (sumAt == null) sumAt = 0;
		
    	sumAt = sumAt + del;
    	
    	this.countDeletedAt.put(date, sumAt);
    }
    
    /**
     * Add to the set of values that are coded at a certain date
     */
    public void incrementCountRestoredAt(int res, GregorianCalendar date) {
    	this.countRestored += res;
    	
    	// Same rule as incrementCountAddedAt, for restorations.
    	Integer sumAt = this.countRestoredAt(date);
    	if (sumAt == null) sumAt = 0;
		
    	sumAt = sumAt + res;
    	
    	this.countRestoredAt.put(date, sumAt);
    }
    
    public int countAdded() {
    	return this.countAdded;
    }
    
    public int countDeleted() {
    	return this.countDeleted;
    }
    
    public int countRestored() {
    	return this.countRestored;
    }
    
    public int countAddedPlusRestored() {
    	return this.countAdded + this.countRestored;
    }
    
    public int editActivity() {
    	return this.countAdded + this.countDeleted + this.countRestored;
    }
    
    /**
     * Example: 10 added, 2 restored and 5 deleted give 7.
     */
    public int cummulativeNetAdded() {
    	return this.countAdded + this.countRestored - this.countDeleted;
    }
    
    /**
     * Counts date keys in each map separately. A date with both additions and deletions counts
     * twice, and a date recorded with a zero increment also counts.
     */
    public int numberOfRevisions() {
    	return this.countAddedAt.size() + this.countDeletedAt.size() + this.countRestoredAt.size();
    }
    
    public Iterator<GregorianCalendar> timepointsWhenAdded(){
    	return this.countAddedAt.keySet().iterator();
    }
    
    public Iterator<GregorianCalendar> timepointsWhenDeleted(){
    	return this.countDeletedAt.keySet().iterator();
    }
    
    public Iterator<GregorianCalendar> timepointsWhenRestored(){
    	return this.countRestoredAt.keySet().iterator();
    }
    
    public int countAddedAt(GregorianCalendar date) {
    	Integer addedAt = this.countAddedAt.get(date);
    	if(addedAt != null) {
    		return addedAt;
    	} else {
    		return 0;
    	}
    }
    
    public int countDeletedAt(GregorianCalendar date) {
    	Integer deletedAt = this.countDeletedAt.get(date);
    	if(deletedAt != null) {
    		return deletedAt;
    	} else {
    		return 0;
    	}
    }
    
    public int countRestoredAt(GregorianCalendar date) {
    	Integer restoredAt = this.countRestoredAt.get(date);
    	if(restoredAt != null) {
    		return restoredAt;
    	} else {
    		return 0;
    	}
    }
    
    
    
	//  Simple getter functions.
    
    /**
     * get the name of the Author
     */
    public String username() {
    	return this.username;
    }
    
    /**
     * Return whether this author was logged in during edit commit
     */
    public boolean isLoggedIn() {
    	return this.isLoggedIn;
    }
    
    /**
     * Return whether this author was not logged in (= was anonymous) during edit commit
     */
    public boolean isAnonymous() {
    	return !this.isLoggedIn;
    }
    
    /**
     * One line: name, whether logged in, and the words added, deleted and restored
     */
    @Override
    public String toString() {
    	return this.username + "; logged in: " + this.isLoggedIn + "; added: " + this.countAdded
    		+ "; deleted: " + this.countDeleted + "; restored: " + this.countRestored;
    }
    
}
