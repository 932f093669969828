/*
 * Runs Page.main on the history fixture for the title Fox with System.out redirected to a buffer,
 * puts the real stream back in finally even if main throws, and checks the per-author summary
 * printed after the PRINTING marker.
 */
package selvilin.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class PageTest {

	@Test
	public void mainPrintsEachAuthorsAddedDeletedAndRestoredWords() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			Page.main(new String[] { "src/test/resources/history.xml", "Fox" });
		}
		finally {
			System.setOut(out);
		}
		String text = printed.toString("UTF-8");
		List<String> authors = Arrays.asList(text.substring(text.indexOf("PRINTING PRINTING PRINTING")).split("\\R"));
		// Five lines: the marker and one per author. The anonymous editor deleted 1 + 7 = 8 words,
		// the same 8 that Carol restored.
		assertEquals(5, authors.size());
		assertTrue(authors.containsAll(Arrays.asList(
			"Alice; logged in: true; added: 13; deleted: 0; restored: 0",
			"Bob; logged in: true; added: 1; deleted: 0; restored: 0",
			"10.0.0.5; logged in: false; added: 0; deleted: 8; restored: 0",
			"Carol; logged in: true; added: 0; deleted: 0; restored: 8")));
	}
}
