package selvilin.net;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.GregorianCalendar;
import java.util.Random;

import javax.swing.JTextArea;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class GetPageHistory {

	// surface method
	// retrieves a Wikipedia revision history to a File object
	// including the XML data
	public static void getPageHistory(String language, String pagetitle, File file, JTextArea msgarea, GregorianCalendar dateofcreation) throws Exception {

		// The loop ends on the first chunk with no revisions, on reaching the cutoff date, or
		// after 1000 chunks; at 1000 revisions per request that caps a run at about 1,000,000
		// revisions.
		int num_iterations = 0, total_revisions = 0;
		// Later requests use the last timestamp read from the previous chunk as the offset.
		String offset="1"; // for the first download
		boolean lastdownload = false;

		XMLOutputFactory factory = XMLOutputFactory.newInstance();
		// One writer spans all chunks, so the chunks together form a single document; it is closed
		// only after the loop.
		// Closing the writer leaves this stream open, so it is closed after the writer.
		FileOutputStream fileout = new FileOutputStream(file);
		XMLStreamWriter writer = factory.createXMLStreamWriter(fileout, "utf-8");

		Random r = new Random();

		while(!lastdownload && num_iterations < 1000) {

			// DOWNLOAD ONE FINITE-SIZE REVISION HISTORY CHUNK
			URL url = new URI(String.format(System.getProperty("selvilin.wiki.url", "https://%s.wikipedia.org/w/index.php"), language)).toURL();
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);

			OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream());

			// EXAMPLE OF ARTICLE HISTORY QUERY THROUGH EXPORT PAGE
			// 				title=Special:Export&pages=Example&offset=1&limit=1000&action=submit

			out.write("title=Special:Export&pages=" + URLEncoder.encode(pagetitle, "UTF-8") + "&offset=" + offset + "&limit=1000&action=submit");
			out.close();

			// PROCESS THE RETRIEVED CHUNK OF FINITE SIZE

			GetPageHistoryHandler handler;
			XMLReader saxreader = XMLReaderFactory.createXMLReader();
			saxreader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxreader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxreader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// Only the first chunk's handler writes the header before the first revision; later
			// chunks add revision elements only.
			handler = new GetPageHistoryHandler(writer, (num_iterations == 0), dateofcreation);
			saxreader.setContentHandler(handler);
			InputStream temp = conn.getInputStream();
			saxreader.parse(new InputSource(temp)); // throws IOException
			temp.close();

			// UPDATE THE UI
			offset = handler.getOffset();
			// True when this chunk held no revision or a revision at or after dateofcreation was
			// reached.
			lastdownload = handler.noMoreRevisions();
			int revisions = handler.numberOfRevisions();
			total_revisions += revisions;
			if(lastdownload) msgarea.append("In total ");
			msgarea.append("retrieved " + total_revisions + " revisions\n");
			msgarea.setCaretPosition(msgarea.getDocument().getLength());

				// Pause of 0 to 999 ms before the next request.
				Thread.sleep(r.nextInt(1000));

			// NEXT ITERATION
			num_iterations++;

		}

		// Hitting the cap only prints a notice; the method still returns normally.
		if (num_iterations >= 1000) {
			System.out.println("NEEDED MORE THAN 1000 ITERATIONS");
		}

		// WRAP UP THE OUTPUT
		writer.close();
		fileout.close();
	}
}
