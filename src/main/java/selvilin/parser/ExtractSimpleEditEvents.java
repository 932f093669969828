/*
 * Command-line entry point that runs ExtractHandler over an export file with SAX, producing CSV
 * files named from an output prefix; external entities and external DTDs are not loaded.
 */
package selvilin.parser;

import java.io.File;
import java.io.FileInputStream;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class ExtractSimpleEditEvents {

	public static void main(String[] args) {

		System.out.println("selvilin.parser.ExtractSimpleEditEvents");

		if(args.length < 2) {
			System.out.println("usage java selvilin.parser.ExtractSimpleEditEvents <stub-infile> <outfile-root> [<page_title1>, <page_title2>, ...]");
			System.exit(1);
		}
		// Arguments after the first two are the page titles to keep, e.g. "in.xml out Example Foo"
		// keeps the pages Example and Foo.
		String[] page_title = new String[args.length-2];
		for(int i=0; i<page_title.length; i++) page_title[i] = args[i+2];

		try {
			ExtractSimpleEditEvents.extractSimpleEditEvents(args[0], page_title, args[1]);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public static void extractSimpleEditEvents(String infile, String [] page_title, String outfile_pfx) throws Exception
	{
			ExtractHandler handler = new ExtractHandler(outfile_pfx, page_title);
			XMLReader saxreader = XMLReaderFactory.createXMLReader();
			saxreader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxreader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxreader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			saxreader.setContentHandler(handler);
			// Given as a string, the input is treated by SAX as a system identifier, that is a
			// URI.
			saxreader.parse(infile);
	}

	public static void extractSimpleEditEvents(File infile, String [] page_title, File outdir) throws Exception
	{
			// This variant takes an output directory path whose name becomes the file prefix.
			ExtractHandler handler = new ExtractHandler(outdir, page_title);
			XMLReader saxreader = XMLReaderFactory.createXMLReader();
			saxreader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxreader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxreader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			saxreader.setContentHandler(handler);
			saxreader.parse (new InputSource(new FileInputStream(infile)));
	}

}
