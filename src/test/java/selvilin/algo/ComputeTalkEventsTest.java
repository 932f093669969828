/*
 * Runs ComputeTalkEvents on the talk fixture and compares the whole CSV, with SelviLinTest.rows
 * dropping column 2, Time(milliseconds), so the expected header and rows have one column fewer
 * than the file.
 */
package selvilin.algo;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import selvilin.gui.SelviLinTest;

public class ComputeTalkEventsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void oneRowPerThreadStartAndReply() throws Exception {
		File out = tmp.newFile("talk.csv");
		ComputeTalkEvents events = new ComputeTalkEvents(new File("src/test/resources/talk.xml"), out);

		assertEquals(3, events.numberOfTalkEvents());
		// A thread start is its own target at index 0 with an empty trailing author list; the
		// reply at index 1 targets the starter, who is also its one preceding author.
		assertEquals(Arrays.asList(
			"ThreadHeadline;Time(calendar);ActiveUser;DiscussionType;CharacterCount;IndexInThread;Target;ThreadInitiator;PreceedingAuthors...",
			"\"== Colour ==\";\"2010-02-01T10:00:00Z\";\"Alice\";initialized_thread;15;0;\"== Colour ==\";\"Alice\";",
			"\"== Colour ==\";\"2010-02-02T10:00:00Z\";\"10.0.0.5\";replied_to;13;1;\"Alice\";\"Alice\";\"Alice\"",
			"\"== Dens ==\";\"2010-02-03T10:00:00Z\";\"Bob\";initialized_thread;21;0;\"== Dens ==\";\"Bob\";"),
			SelviLinTest.rows(out, 2));
	}
}
