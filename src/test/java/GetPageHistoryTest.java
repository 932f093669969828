/*
 * Builds a folder with two MediaWiki export files, a generated page of 1203 revisions and a
 * one-revision page titled AT&T, serves it with WikiExport on a free loopback port, and points
 * GetPageHistory at that server through the selvilin.wiki.url property before any test runs. Each
 * test then downloads one history into a temporary file and reads the revision elements back out
 * of it. All tests share the one server, which is stopped once after the last of them.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.GregorianCalendar;

import javax.swing.JTextArea;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpServer;

import selvilin.algo.ComputeEditEvents;
import selvilin.net.GetPageHistory;

/** The downloads against the Special:Export stand-in in stubs/ (default package, as the stand-in is). */
public class GetPageHistoryTest {

	/**
	 * More than the 1000 revisions WikiExport returns per request when no limit is sent, so a full
	 * download cannot come from one default-sized answer.
	 */
	private static final int REVISIONS = 1203;

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static HttpServer server;

	@BeforeClass
	public static void serveBigPage() throws Exception {
		File en = tmp.newFolder("wiki", "en");
		PrintWriter w = new PrintWriter(new File(en, "big.xml"), "UTF-8");
		w.println("<mediawiki xmlns=\"http://www.mediawiki.org/xml/export-0.6/\"><page><title>Big page</title><ns>0</ns><id>5</id>");
		// stored newest first: the export answers in timestamp order
		for (int i = REVISIONS; i >= 1; i--) {
			// LocalDateTime prints no seconds when they are zero, so appending :00Z gives
			// 2011-01-01T00:05:00Z for i = 5, and the largest i, 1203, is 20:03 on the same day.
			// Contributors alternate by parity between User0 with id 1 and User1 with id 2.
			w.println("<revision><id>" + i + "</id><timestamp>" + LocalDateTime.of(2011, 1, 1, 0, 0).plusMinutes(i) + ":00Z</timestamp>"
				+ "<contributor><username>User" + (i % 2) + "</username><id>" + (i % 2 + 1) + "</id></contributor>"
				+ "<text>Edit number " + i + ".</text></revision>");
		}
		w.println("</page></mediawiki>");
		w.close();
		// The & is escaped in the stored XML, and the server splits its form body on &, so the
		// title only arrives whole if the request encodes it.
		Files.writeString(new File(en, "att.xml").toPath(), "<mediawiki><page><title>AT&amp;T</title><ns>0</ns><id>6</id><revision><id>1</id>"
			+ "<timestamp>2011-01-01T00:00:00Z</timestamp><contributor><username>User1</username><id>2</id></contributor><text>Phones.</text></revision></page></mediawiki>");
		server = WikiExport.start(new File(tmp.getRoot(), "wiki"), 0);
		// %s takes the language; the server uses the first path segment, here en, as the folder to
		// search.
		System.setProperty("selvilin.wiki.url", "http://localhost:" + server.getAddress().getPort() + "/%s/w/index.php");
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	private static NodeList revisionsIn(File f) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f).getElementsByTagName("revision");
	}

	@Test
	public void wholeHistoryInOneExportThatEditEventsRead() throws Exception {
		File out = tmp.newFile("Big_page.xml");
		GetPageHistory.getPageHistory("en", "Big_page", out, new JTextArea(), null);

		NodeList revisions = revisionsIn(out);
		assertEquals(REVISIONS, revisions.getLength());
		for (int i = 0; i < REVISIONS; i++)
			assertEquals(Integer.toString(i + 1), revisions.item(i).getFirstChild().getTextContent());
		assertEquals(REVISIONS, new ComputeEditEvents(out, tmp.newFile("Big_page.csv")).numberOfRevisions());
	}

	@Test
	public void titleWithAmpersandIsSentFormEncoded() throws Exception {
		File out = tmp.newFile("AT&T.xml");
		GetPageHistory.getPageHistory("en", "AT&T", out, new JTextArea(), null);

		assertEquals(1, revisionsIn(out).getLength());
	}

	@Test
	public void cutoffEndsWithFirstRevisionAtOrAfterIt() throws Exception {
		File out = tmp.newFile("5.xml");
		// revision 3 is at 00:03 and revision 4 at 00:04
		GetPageHistory.getPageHistory("en", "Big_page", out, new JTextArea(), new GregorianCalendar(2011, 0, 1, 0, 3, 30));

		NodeList revisions = revisionsIn(out);
		assertEquals(4, revisions.getLength());
		assertEquals("4", revisions.item(3).getFirstChild().getTextContent());
	}
}
