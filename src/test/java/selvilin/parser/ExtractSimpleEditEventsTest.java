/*
 * Tests ExtractSimpleEditEvents in two ways: through its static method on a dump holding both
 * fixture pages, checking the three CSV files written under one output root, and through main run
 * as a separate Java process, checking the usage text and exit status.
 */
package selvilin.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExtractSimpleEditEventsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void menuPathWritesThreeFilesForListedTitlesOnly() throws Exception {
		File dump = tmp.newFile("dump.xml");
		String fox = new String(Files.readAllBytes(Paths.get("src/test/resources/history.xml")), "UTF-8");
		String talk = new String(Files.readAllBytes(Paths.get("src/test/resources/talk.xml")), "UTF-8");
		// one dump with both pages
		Files.write(dump.toPath(), fox.replace("</mediawiki>", talk.substring(talk.indexOf("<page>"))).getBytes("UTF-8"));

		ExtractSimpleEditEvents.extractSimpleEditEvents(dump, new String[] { "Fox" }, new File(tmp.getRoot(), "out"));

		List<String> events = Files.readAllLines(new File(tmp.getRoot(), "out_SimpleEditEvents.csv").toPath());
		// The header plus the four Fox revisions; the talk page is left out because only Fox is
		// listed.
		assertEquals(5, events.size());
		assertEquals("PageID;UserID;Time(calendar);Time(milliseconds);ByAnonymousEditor", events.get(0));
		assertTrue(events.get(1), events.get(1).startsWith("7;11;2010-01-01T10:00:00Z;"));
		assertTrue(events.get(3), events.get(3).startsWith("7;10.0.0.5;2010-01-03T10:00:00Z;") && events.get(3).endsWith(";1"));
		assertEquals(Arrays.asList("PageID;PageTitle", "7;\"Fox\""),
			Files.readAllLines(new File(tmp.getRoot(), "out_PageID2Name.csv").toPath()));
		List<String> users = Files.readAllLines(new File(tmp.getRoot(), "out_UserID2Name.csv").toPath());
		assertEquals("UserID;UserName", users.get(0));
		// Sorted before comparing, so the order in which users are written does not matter.
		assertEquals(Arrays.asList("11;\"Alice\"", "12;\"Bob\"", "13;\"Carol\""), users.subList(1, users.size()).stream().sorted().toList());
	}

	@Test
	public void mainWithFewerThanTwoArgumentsPrintsUsage() throws Exception {
		// Runs in a separate JVM because main ends with exit status 1, which would otherwise end
		// the test run. Output is read to its end before waitFor, so a full pipe cannot stall the
		// child.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
			ExtractSimpleEditEvents.class.getName(), "only-one").redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
		assertEquals(1, p.waitFor());
		assertTrue(out, out.contains("usage java selvilin.parser.ExtractSimpleEditEvents <stub-infile> <outfile-root>"));
	}
}
