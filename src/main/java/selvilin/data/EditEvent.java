package selvilin.data;

import java.util.GregorianCalendar;

/**
 * 
 * This class stores the aggregated amount of text (#Words) 
 * that has been transferred between two authors
 *
 */
public class EditEvent {
    /**
     *  author who caused the event
     */
    private Author source;
    
    /**
     * target of the event       
     */
    private EditEventTarget target;
    
    /**
     * timestamp of the event(when the revision was done)
     */
    private GregorianCalendar date;
    
    /**
     * word count
     */
    int wordcount;

    /**
     * Constructor
     * @param date date of the revision message
     * @param source user
     * @param target target of the event
     * @param wordcount word count
     */
    public EditEvent(GregorianCalendar date, Author source, EditEventTarget target,
            int wordcount) {
        this.source = source;
        this.target = target;
        this.date = date;
        this.wordcount = wordcount;
    }

    /**
     * add the given words to the total word count
     * @param i word count
     */
    public void incrementWordCount(int i) {
        // Author merges repeated events with equal date and target through this call.
        this.wordcount += i;
    }
    
    /**
     * @return source author of the event
     */
    public Author source() {
        return this.source;
    }
    
    /**
     * @return target of the event
     */
    public EditEventTarget target() {
        return this.target;
    }
    
    /**
     * @return timestamp of the event
     */
    public GregorianCalendar date() {
        return this.date;
    }

    /**
     * @return word count of the edit
     */
    public int wordcount() {
        return this.wordcount;
    }
}
