package selvilin.data;

import java.util.GregorianCalendar;

/** A talk event in a thread. It works as an internal data structure
 * and stores the date, the author, the position in the thread and an amount **/
public class TalkEvent implements Comparable<TalkEvent> {

	/**
	 * SimpleDateFormat pattern with literal T and Z, matching text like 2008-03-15T12:34:56Z.
	 */
	public static final String TIME_FORMAT_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'";
	
	private GregorianCalendar date;
	private TAuthor author;
	private TalkThread thread;
	private int index;
	private double amount;
	
	public TalkEvent(GregorianCalendar date, TAuthor author, TalkThread thread, int index, double amount) {
		this.date = date;
		this.author = author;
		this.thread = thread;
		this.index = index;
		this.amount = amount;
	}
	
	public void increaseAmount(double amount) {
		this.amount += amount;
	}
	
	public void setNewDate(GregorianCalendar date) {
		this.date = date;
	}
	
	public double amount() {return amount;}
	public int index() {return index;}
	public boolean isStartOfThread() {return index == 0;}
	public boolean isReply() {return index > 0;}
	public TAuthor repliedToInitiator() {
		// Only replies (index above 0) have someone to reply to; the start of a thread returns
		// null.
		if (!isReply())
			return null;
		return thread.initiator();
	}
	public TAuthor directlyRepliedTo() {
		if (!isReply())
			return null;
		// Positions in a thread start at 0, so the direct reply target is the author of the
		// previous position.
		return thread.authorOf(index - 1);
	}
	public TalkThread thread() {return thread;}
	public TAuthor author() {return author;}
	public GregorianCalendar date() {return date;}
	
	@Override
	public int compareTo(TalkEvent other) {
		return date.compareTo(other.date);
	}
}
