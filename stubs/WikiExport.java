// Stand-in for Wikipedia's Special:Export, which this machine cannot reach. It serves the page
// histories of MediaWiki export files in a folder, chunk by chunk, as GetPageHistory asks for them.
// Start: java stubs/WikiExport.java <folder> [port]   (folder/<language>/*.xml)
// Program: java -Dselvilin.wiki.url=http://localhost:<port>/%s/w/index.php -jar target/<jar>

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class WikiExport {

	private static final String exportNamespace = "http://www.mediawiki.org/xml/export-0.6/";

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.out.println("usage: java stubs/WikiExport.java <folder> [port]");
			System.exit(1);
		}
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
		HttpServer server = start(new File(args[0]), port);
		System.out.println("serving " + args[0] + " at http://localhost:" + server.getAddress().getPort() + "/%s/w/index.php");
	}

	/** Listens on the loopback address; port 0 takes a free one. */
	public static HttpServer start(File folder, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> answer(folder, exchange));
		server.start();
		return server;
	}

	private static void answer(File folder, HttpExchange exchange) throws IOException {
		byte[] body;
		int status = 200;
		try {
			String path = exchange.getRequestURI().getPath();
			String[] parts = path.split("/");
			// Only POST is answered; Special:Export also serves GET requests, which this stub
			// rejects with status 400.
			if (!"POST".equals(exchange.getRequestMethod()) || parts.length != 4 || !path.endsWith("/w/index.php"))
				throw new IllegalArgumentException("no such address: " + exchange.getRequestMethod() + " " + path);
			HashMap<String, String> form = new HashMap<String, String>();
			String query = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
			String pages = form.get("pages");
			if (!"Special:Export".equals(form.get("title")) || pages == null)
				throw new IllegalArgumentException("not an export request: " + query);
			String offset = form.getOrDefault("offset", "1");
			int limit = Integer.parseInt(form.getOrDefault("limit", "1000"));
			body = export(new File(folder, parts[1]), pages, offset, limit);
		}
		catch (Exception ex) {
			status = 400;
			body = (ex.toString() + "\n").getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/xml; charset=utf-8" : "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/**
	 * The page of that title, with at most limit of its revisions later than offset ("1": from the
	 * first), in timestamp order; a mediawiki element with no page if no file holds the title.
	 */
	static byte[] export(File languageFolder, String title, String offset, int limit) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		Document answer = factory.newDocumentBuilder().newDocument();
		// The answer holds no siteinfo element, unlike the output of Special:Export, which starts
		// with one.
		Element root = answer.createElement("mediawiki");
		root.setAttribute("xmlns", exportNamespace);
		root.setAttribute("version", "0.6");
		answer.appendChild(root);
		Element page = findPage(factory, languageFolder, title);
		if (page != null) {
			Element copy = answer.createElement("page");
			root.appendChild(copy);
			List<Element> revisions = new ArrayList<Element>();
			for (Node n = page.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (!(n instanceof Element))
					continue;
				if (n.getNodeName().equals("revision")) {
					if (offset.equals("1") || timestamp((Element) n).compareTo(offset) > 0)
						revisions.add((Element) n);
				}
				else if (n.getNodeName().equals("title") || n.getNodeName().equals("ns") || n.getNodeName().equals("id"))
					copy.appendChild(answer.importNode(n, true));
			}
			// the timestamps have one fixed form, so their text sorts by time
			revisions.sort((a, b) -> timestamp(a).compareTo(timestamp(b)));
			for (int i = 0; i < revisions.size() && i < limit; i++)
				copy.appendChild(answer.importNode(revisions.get(i), true));
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(answer), new StreamResult(bytes));
		return bytes.toByteArray();
	}

	private static Element findPage(DocumentBuilderFactory factory, File languageFolder, String title) throws Exception {
		File[] files = languageFolder.listFiles();
		if (files == null)
			return null;
		// Titles match only with the exact case of the stored title. On Wikipedia the first letter
		// of a title is not case-sensitive, so a title asked for in lower case is found there but
		// not here.
		String wanted = title.trim().replace('_', ' ');
		for (File f : files) {
			if (!f.isFile() || !f.getName().toLowerCase().endsWith(".xml"))
				continue;
			NodeList pages = factory.newDocumentBuilder().parse(f).getElementsByTagName("page");
			for (int i = 0; i < pages.getLength(); i++) {
				Element page = (Element) pages.item(i);
				NodeList titles = page.getElementsByTagName("title");
				if (titles.getLength() > 0 && titles.item(0).getTextContent().trim().replace('_', ' ').equals(wanted))
					return page;
			}
		}
		return null;
	}

	private static String timestamp(Element revision) {
		return revision.getElementsByTagName("timestamp").item(0).getTextContent().trim();
	}
}
