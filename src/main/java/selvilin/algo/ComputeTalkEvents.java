/*
 * Turns one talk-page XML file into a CSV of talk events, all inside the constructor. The page
 * title comes from the file name, TalkPage parses the events, and each event becomes one
 * semicolon-separated row with thread, time, author, type, size, position and the authors before
 * it. Double quotes in names and headlines become apostrophes so the quoting stays intact.
 */
package selvilin.algo;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import selvilin.data.TalkEvent;
import selvilin.data.TalkPage;

public class ComputeTalkEvents {

	private static final String xmlEnding = ".xml";
	private static final String dataEnding = ".csv";
	private static final String archiveStr = "Archive";
	private static final String underscore = "_";
	
	private int numberOfTalkEvents;
	
	public int numberOfTalkEvents() { return numberOfTalkEvents; }
	
	public ComputeTalkEvents(File filename, File out) {
		try {
			PrintWriter writer = new PrintWriter(out);
			String pageTitle = filename.getName();
			// Example: Talk.Foo.xml becomes Talk.Foo and then Foo; the last four characters are
			// always cut, and every occurrence of Talk. is removed.
			pageTitle = pageTitle.substring(0, pageTitle.length()-xmlEnding.length());
			pageTitle = pageTitle.replace("Talk.", "");
			System.out.print("processing talk page "+filename.getAbsolutePath()+" with title "+pageTitle);
			TalkPage page = new TalkPage(filename, pageTitle);
			numberOfTalkEvents = page.numberOfTalkEvents();
			TalkEvent[] events = page.getTalkEvents();
			writer.println("ThreadHeadline;Time(calendar);Time(milliseconds);ActiveUser;DiscussionType;CharacterCount;IndexInThread;Target;ThreadInitiator;PreceedingAuthors...");
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			formatter.setTimeZone(TimeZone.getTimeZone("UTC")); // the timestamps are UTC
			for(int i=0; i<events.length; i++) {
				TalkEvent e = events[i];
				writer.print("\""+e.thread().headline().replace("\"", "'")+"\"");
				GregorianCalendar time = e.date();
				writer.print(";\""+formatter.format(time.getTime())+"\"");
				writer.print(";"+time.getTimeInMillis());
				writer.print(";\""+e.author().username().replace("\"", "'")+"\"");
				String action = "replied_to";
				if(e.isStartOfThread()) action = "initialized_thread";
				writer.print(";"+action);
				writer.print(";"+(int)e.amount());
				int index = e.index();
				writer.print(";"+index);
				String event_target = e.thread().headline().replace("\"", "'");
				// A reply targets the author it directly answers and names the thread's initiator,
				// while a thread start targets its own headline and names its own author as
				// initiator.
				if(e.isReply())
					event_target = e.directlyRepliedTo().username().replace("\"", "'");
				writer.print(";\""+event_target+"\"");
				String thread_initiator = e.author().username().replace("\"", "'");
				if(e.isReply())
					thread_initiator = e.repliedToInitiator().username().replace("\"", "'");
				writer.print(";\""+thread_initiator+"\";");
				// Lists the authors at positions 0 to index-1 of the thread, separated by commas;
				// for index 0 the last column is empty.
				for(int d=0; d<index; d++) {
					writer.print("\""+e.thread().authorOf(d).username().replace("\"", "'")+"\"");
					if(d<index-1) {
						writer.print(","); // preceding authors are separated by commas
					}
				}
				writer.println();
			}
			writer.flush();
			writer.close();
		}
		catch(IOException ioex) { ioex.printStackTrace(); }
	}
	
}
