/*
 * Provides a Swing window and a command-line entry point for extracting events from page-history
 * XML files and for downloading those histories. In the window, each menu item sends its event to
 * actionPerformed, which walks the user through a fixed chain of dialogs (title list, history
 * files, output directory) and then hands each input to ComputeEditEvents, ComputeTalkEvents,
 * ExtractSimpleEditEvents or GetPageHistory. Progress and errors are written to a shared read-only
 * text log. The three file choosers are shared state: after every pick, their current directories
 * are moved together so the next dialog opens near the last file. Started with arguments, main
 * skips the window and extracts edit events from the given XML files or directories directly.
 */
package selvilin.gui;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import selvilin.algo.ComputeEditEvents;
import selvilin.algo.ComputeTalkEvents;
import selvilin.net.GetPageHistory;
import selvilin.parser.ExtractSimpleEditEvents;

/**
 * The panel is the frame's content, and the constructor installs its menu bar on that same frame,
 * so one panel serves one window.
 */
public class SelviLin extends JPanel implements ActionListener
{
    /**
     * Pattern for the cutoff dates in the cutoff title list: two-digit month, day and year, then a
     * 12-hour time and an AM/PM marker. The marker is read in the default locale, and one static
     * instance is shared by every panel.
     */
    private static SimpleDateFormat format = new SimpleDateFormat("MM/dd/yy hh:mm a");
	
    /**
     * Menus and items are kept as fields because actionPerformed tells commands apart by comparing
     * the event source with these exact references.
     */
    JMenuBar menuBar;
    JMenu fileMenu;
    JMenu pageMenu;
    JMenu talkpageMenu;
    JMenu netMenu;
    JMenuItem extractEditEventsItem;
    JMenuItem extractSimpleEditEventsItem;
    JMenuItem extractTalkEventsItem;
    JMenuItem exitItem;
    JMenuItem downloadHistoryItem;
    JMenuItem downloadHistoriesItem;
    JMenuItem downloadHistoriesCutoffItem;
    
    /**
     * Every command appends one line per step here, ending each with newline; GetPageHistory also
     * receives this area and may write to it during a download.
     */
    JTextArea log;
    /**
     * Multi-select in files-and-directories mode, so one pick can mix single XML files and folders
     * whose XML files are then processed one level deep.
     */
    JFileChooser historyfileChooser;
    /**
     * Its selection is the destination directory for every output; directory-only mode is set near
     * the end of the constructor.
     */
    JFileChooser outdirectoryChooser;
    /** chooser for the file containing the list of page titles */
    JFileChooser titlelistFileChooser;
    /**
     * Window that received the menu bar; kept so the panel can refer back to it.
     */
    JFrame frame;


    /**
     * Appended after each log entry; it is "\n" on every platform rather than the system line
     * separator.
     */
    private final static String newline = "\n";
    /**
     * Names are lowercased before this suffix is checked, so ".XML" also matches; the suffix is
     * cut off when building output names.
     */
    final static String xmlfileEnding = ".xml";
    /**
     * Suffix for edit-event and talk-event outputs; simple edit event outputs get no suffix at
     * all.
     */
    private final static String datafileEnding = ".csv";

    
    /**
     * Builds the menus, registers this panel as the listener of every item, installs the bar on
     * the given frame and prepares the three choosers; the frame is used at once, so it must be
     * non-null.
     */
    public SelviLin(JFrame frame)
    {
        super(new BorderLayout());
        this.frame = frame;
    
        //Create the menu bar.
        menuBar = new JMenuBar();
        //Build the file menu.
        fileMenu = new JMenu("file");
        menuBar.add(fileMenu);
        exitItem = new JMenuItem("exit");
        exitItem.addActionListener(this);
        fileMenu.add(exitItem);
        
        //Build the page menu.
        pageMenu = new JMenu("page");
        menuBar.add(pageMenu);
        extractEditEventsItem = new JMenuItem("extract edit events");
        extractEditEventsItem.addActionListener(this);
        pageMenu.add(extractEditEventsItem);
        extractSimpleEditEventsItem = new JMenuItem("extract simple edit events");
        extractSimpleEditEventsItem.addActionListener(this);
        pageMenu.add(extractSimpleEditEventsItem);
        //Build the talkpage menu.
        talkpageMenu = new JMenu("talk");
        menuBar.add(talkpageMenu);
        extractTalkEventsItem = new JMenuItem("extract talk events");
        extractTalkEventsItem.addActionListener(this);
        talkpageMenu.add(extractTalkEventsItem);
        //Build the net menu.
        netMenu = new JMenu("net");
        menuBar.add(netMenu);
        downloadHistoryItem = new JMenuItem("download history");
        downloadHistoryItem.addActionListener(this);
        netMenu.add(downloadHistoryItem);
        downloadHistoriesItem = new JMenuItem("download histories");
        downloadHistoriesItem.addActionListener(this);
        netMenu.add(downloadHistoriesItem);
        downloadHistoriesCutoffItem = new JMenuItem("download histories (cutoff)");
        downloadHistoriesCutoffItem.addActionListener(this);
        netMenu.add(downloadHistoriesCutoffItem);
        //Add the menu bar to the frame
        this.frame.setJMenuBar(menuBar);

        //Create a text log
        log = new JTextArea(15,40);
        // Margin keeps log text off the border; the area is read-only because it only reports
        // progress.
        log.setMargin(new Insets(5,5,5,5));
        log.setEditable(false);
        JScrollPane logScrollPane = new JScrollPane(log);

        //Create the file choosers.
        historyfileChooser = new JFileChooser();
        // The XML filter is added as an extra choice and the default accept-all filter stays, so
        // non-XML files can still be picked; they are rejected later by the suffix check.
        historyfileChooser.addChoosableFileFilter(new XMLFileFilter());
        historyfileChooser.setDialogTitle("Select history file");
        historyfileChooser.setMultiSelectionEnabled(true);
        historyfileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        outdirectoryChooser = new JFileChooser();
        outdirectoryChooser.setDialogTitle("Select directory to save files");
        outdirectoryChooser.setApproveButtonText("Save!");
        titlelistFileChooser = new JFileChooser();
        titlelistFileChooser.setDialogTitle("Select file containing page titles");
        // Only the output chooser is limited to directories; the title list chooser keeps the
        // default files-only mode.
        outdirectoryChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

        //Add the text log to this panel
        add(logScrollPane, BorderLayout.CENTER);        
    }

    
    /**
     * Every block compares the source with one item, and only the matching block does work. Each
     * command chains dialogs, and cancelling any of them ends the command without processing
     * anything.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // Ends the JVM at once; no other block is reached for this event.
        if (e.getSource() == exitItem) System.exit(0);
        // Simple edit events need three picks in order: a title list, then history files, then an
        // output directory. The same title array is passed to every extraction call.
        if (e.getSource() == extractSimpleEditEventsItem)
        {
            if (titlelistFileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
            {
                File titlelistfile = titlelistFileChooser.getSelectedFile(); 
                // After each pick, all three choosers move to the picked file's folder, so
                // whichever dialog comes next opens there.
                historyfileChooser.setCurrentDirectory(titlelistfile.getParentFile());
                outdirectoryChooser.setCurrentDirectory(titlelistfile.getParentFile());   
                titlelistFileChooser.setCurrentDirectory(titlelistfile.getParentFile());

                try
                {
                    LineNumberReader titlelistreader = new LineNumberReader(new FileReader(titlelistfile));
                    HashSet<String> titlelist = new HashSet<String>();
                    // Reads while ready() reports buffered input; lines are trimmed and blank ones
                    // skipped. The HashSet drops duplicate titles and does not keep the file's
                    // order.
                    while (titlelistreader.ready())
                    {
                        String line = titlelistreader.readLine().trim();
                        if (line.length() > 0)
                        {
                            titlelist.add(line);
                            System.out.println("Extracting simple edit events of page: " + line);
                        }
                    }
                    titlelistreader.close();
                    // An empty array argument makes toArray allocate a String array sized to the
                    // set, e.g. 3 distinct titles give a length-3 array.
                    String[] titles = titlelist.toArray(new String[0]);
                    
    				if (historyfileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
    				{
    					File[] files = historyfileChooser.getSelectedFiles();
    					// Guard needed because files[0] is read to pick the folder to remember.
    					if (files.length > 0)
    					{
    					    historyfileChooser.setCurrentDirectory(files[0].getParentFile());
                            outdirectoryChooser.setCurrentDirectory(files[0].getParentFile());   
                            titlelistFileChooser.setCurrentDirectory(files[0].getParentFile());
    					}
    	
    					if (outdirectoryChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
    					{
    				        File outdir = outdirectoryChooser.getSelectedFile();
    					    // The output chooser will reopen at the parent of the chosen
    					    // directory, so sibling directories are easy to pick next time.
    					    outdirectoryChooser.setCurrentDirectory(outdir.getParentFile());
    						for (int i = 0; i < files.length; i++)
    						{
    							File f = files[i];
    							// A plain file must carry the XML suffix or is reported and
    							// skipped; a directory is scanned one level deep, where non-XML
    							// entries are skipped silently and subdirectories are not entered.
    							if (f.isFile())
    							{
    								if (f.getName().toLowerCase().endsWith(xmlfileEnding))
    								{
    									// The output name drops the suffix and adds none:
    									// "Berlin.xml" becomes "Berlin" inside outdir. Cutting the
    									// suffix's length works for any case, e.g. "A.XML" becomes
    									// "A".
    									File outfile = new File(outdir, f.getName().substring(0, f.getName().length() - xmlfileEnding.length()));
    									log.append("Extracting simple edit events from " + f.getAbsolutePath()  
    											   + "; saving in " + outfile.getAbsolutePath() + newline);
    									// A failing file is logged and the loop goes on to the
    									// next one, so one bad history does not stop the batch.
    									try
    									{
    									    ExtractSimpleEditEvents.extractSimpleEditEvents(f, titles, outfile);
    									}
    									catch (Exception ee)
    									{
    										log.append("Exception while processing: " + newline);
    										log.append(ee.toString() + newline);
    										ee.printStackTrace();
    									}
    									// Moving the caret to the end makes the scroll pane show
    									// the newest line.
    									log.setCaretPosition(log.getDocument().getLength());
    								}
    								else
    								{
    									log.append("file " + f.getName() + " does not end with " + xmlfileEnding 
    											   + "." + newline);
    								}
    							}
    							else if (f.isDirectory())
    							{
    								// Files found in a directory get no "Extracting" line before
    								// processing, unlike files picked directly.
    								File[] fs = f.listFiles();
    								for (int j = 0; j < fs.length; j++)
    								{
    									if (fs[j].isFile() && fs[j].getName().toLowerCase().endsWith(xmlfileEnding))
    									{
    										File outfile = new File(outdir, fs[j].getName().substring(0, fs[j].getName().length() - xmlfileEnding.length()));
    										try
    										{
    										    ExtractSimpleEditEvents.extractSimpleEditEvents(fs[j], titles, outfile);
    										} 
    										catch (Exception ee)
    										{
    											log.append("Exception while processing: " + newline);
    											log.append(ee.toString() + newline);
    											ee.printStackTrace();
    										}
    										log.setCaretPosition(log.getDocument().getLength());
    								    }
    								}
    							}
    						}
    						log.append("Done!" + newline);
    					}
    				}
                } 
                catch (Exception ex)
                {
                    // Lands here on errors reading the title list and on anything thrown outside
                    // the per-file handlers, such as opening the later dialogs.
                    log.append("Exception while processing title file " + newline);
                    log.append(ex.toString() + newline);
                    ex.printStackTrace();
                }
            }
            // Runs even when the first dialog was cancelled, keeping the log scrolled to its end.
            log.setCaretPosition(log.getDocument().getLength());
        }
        if (e.getSource() == downloadHistoryItem)
        {
            // The language code is passed to GetPageHistory as entered; only the title is tested
            // for cancellation below.
            String languageCode = JOptionPane.showInputDialog(null, "Wikipedia language code", "Language code", JOptionPane.PLAIN_MESSAGE);
            String title = JOptionPane.showInputDialog(null, "Title of the page to download", "Page title", JOptionPane.PLAIN_MESSAGE);
            
            // A cancelled title dialog gives null and ends the action here.
            if (title != null && outdirectoryChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
            {
                // Spaces become underscores before both the download and the file name, so "New
                // York" is requested as "New_York".
                title = title.replace(" ","_");
                File outdir = outdirectoryChooser.getSelectedFile(); 
                // Reads the selection again instead of using outdir; it is the same directory.
                outdirectoryChooser.setCurrentDirectory(outdirectoryChooser.getSelectedFile().getParentFile());
                historyfileChooser.setCurrentDirectory(outdirectoryChooser.getSelectedFile().getParentFile());   
                titlelistFileChooser.setCurrentDirectory(outdirectoryChooser.getSelectedFile().getParentFile());

                // Each of / \ : * ? " < > | becomes a dot, so "AC/DC" is saved as "AC.DC.xml" and
                // "Talk:Foo bar" as "Talk.Foo_bar.xml". Titles differing only in these characters,
                // like "A/B" and "A:B", map to the same file name.
                String filename = title.replace("/",".").replace("\\",".").replace(":",".").replace("*",".").replace("?",".").replace("\"",".").replace("<",".").replace(">",".").replace("|",".");
                File outFile = new File(outdir, filename + xmlfileEnding);
                log.append("Downloading " + title + " ..." + newline);
                try
                {
                    // The null last argument means no cutoff; the cutoff command passes a calendar
                    // in this position instead.
                    GetPageHistory.getPageHistory(languageCode, title, outFile, log, null);
                    log.append("Done!" + newline);
                } 
                catch (Exception ex)
                {
                   // Only the exception message is logged here, with no stack trace.
                   log.append(newline + "Exception: " + ex.getMessage() + newline);
                }
            }
        }
        // Batch download: a language code, then a title list, then an output directory, followed
        // by up to ten download passes over the titles that still fail.
        if (e.getSource() == downloadHistoriesItem)
        {
            String languageCode = JOptionPane.showInputDialog(null, "Wikipedia language code", "Language code", JOptionPane.PLAIN_MESSAGE);
            if (titlelistFileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
            {
                File titlelistfile = titlelistFileChooser.getSelectedFile(); 
                historyfileChooser.setCurrentDirectory(titlelistfile.getParentFile());
                outdirectoryChooser.setCurrentDirectory(titlelistfile.getParentFile());   
                titlelistFileChooser.setCurrentDirectory(titlelistfile.getParentFile());

                try
                {
                    LineNumberReader titlesreader = new LineNumberReader(new FileReader(titlelistfile));
                    HashSet<String> titles = new HashSet<String>();
                    while (titlesreader.ready())
                    {
                        String title = titlesreader.readLine().trim();
                        if (title.length() > 0)
                        {
                            // Titles are stored with underscores, so lines "A b" and "A_b"
                            // collapse into one entry.
                            titles.add(title.replace(" ","_"));
                            System.out.println("read title: " + title);
                        }
                    }
                    titlesreader.close();
                    
                    if (outdirectoryChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
                    {
                        File outdir = outdirectoryChooser.getSelectedFile(); 
                        outdirectoryChooser.setCurrentDirectory(outdirectoryChooser.getSelectedFile().getParentFile());
                        historyfileChooser.setCurrentDirectory(outdirectoryChooser.getSelectedFile().getParentFile());   
                        titlelistFileChooser.setCurrentDirectory(outdirectoryChooser.getSelectedFile().getParentFile());

                        // retry failed downloads up to 10 times, waiting a random time between attempts
                        int iteration = 0;
                        while (titles.size() > 0 && iteration < 10)
                    	{
                            // The first pass starts at once; before each retry the thread sleeps a
                            // random 0 to 82,999 milliseconds, so up to about 83 seconds.
                            if (iteration > 0)
                            {
                                Random random = new Random(); 
                                int millis = random.nextInt(83000);
                                Thread.sleep(millis);
                            }
                            iteration++;
                    		System.out.println("download iteration " + iteration);
                    		// downloadHistories returns only the failures, so each pass retries
                    		// just what failed in the previous one, and the loop stops early once
                    		// nothing is left.
                    		titles = downloadHistories(titles, outdir, languageCode);
                    		// failed.txt is rewritten on every pass with a header naming the pass
                    		// and the titles still failing; after the loop it holds the last
                    		// pass's list, which is empty when everything succeeded.
                    		PrintWriter titlesWriter = new PrintWriter(new File(outdir, "failed.txt"));
                    		titlesWriter.println("Failed titles in iteration: " + iteration);
                    		for (String t : titles)
                    		{
                    			titlesWriter.println(t);
                    		}
                    		titlesWriter.flush();
                    		titlesWriter.close();
                    	}
                        // failed_finally.txt is written only when titles still fail after the last
                        // pass; the outcome itself goes to standard output, not the log.
                        if (titles.size() > 0)
                        {
                        	System.out.println("At the end, failed to download " + titles.size() + " titles (listed in failed_finally.txt).");
                    		PrintWriter titlesWriter = new PrintWriter(new File(outdir, "failed_finally.txt"));
                    		for (String t : titles)
                    		{
                    			titlesWriter.println(t);
                    		}
                    		titlesWriter.flush();
                    		titlesWriter.close();
                        }
                        else
                        {
                        	System.out.println("Succeeded to download all titles");
                        }
                    }
                } 
                catch (Exception ex)
                {
                   // Errors reading the list, an interrupted sleep or a failed write to the
                   // failure files end the whole command; the message goes to both the log and
                   // standard output.
                   log.append(newline + "Exception: " + ex.getMessage() + newline);
                   System.out.println(newline + "Exception: " + ex.getMessage() + newline);
                }
            }
        }
        
        // Cutoff download: each list line is id;title;cutoff date, each history is fetched with
        // its own cutoff, and the output file is named after the id.
        if (e.getSource() == downloadHistoriesCutoffItem)
        {
            String languageCode = JOptionPane.showInputDialog(null, "Wikipedia language code", "Language code", JOptionPane.PLAIN_MESSAGE);
            if (titlelistFileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
            {
                File titlelistfile = titlelistFileChooser.getSelectedFile(); 
                historyfileChooser.setCurrentDirectory(titlelistfile.getParentFile());
                outdirectoryChooser.setCurrentDirectory(titlelistfile.getParentFile());   
                titlelistFileChooser.setCurrentDirectory(titlelistfile.getParentFile());

                try
                {
                    LineNumberReader titlesreader = new LineNumberReader(new FileReader(titlelistfile));
                    // Both maps share the id as key, so a repeated id keeps the title and cutoff
                    // from its last line.
                    HashMap<String, String> titles = new HashMap<String, String>();
                    HashMap<String, GregorianCalendar> cutoffs = new HashMap<String, GregorianCalendar>();
                    // each line: id;title;cutoff date
                    while (titlesreader.ready())
                    {
                        String line = titlesreader.readLine().trim();
                        if (line.length() > 0)
                        {
                        	// Splitting on semicolons turns "42;Main Page;<date>" into id "42" and
                        	// title "Main_Page". Lines with fewer than three fields are skipped
                        	// silently, and fields after the third are ignored.
                        	String[] parts = line.split(";");
                        	if (parts.length >= 3)
                        	{
	                        	String id = parts[0];
	                        	String title = parts[1];
	                        	GregorianCalendar cutoff = new GregorianCalendar();
	                        	// A date not matching the pattern throws a ParseException. The
	                        	// outer handler catches it and ends the command before the output
	                        	// dialog appears, so nothing is downloaded.
	                        	cutoff.setTime(format.parse(parts[2]));
	                            titles.put(id, title.replace(" ","_"));
	                            cutoffs.put(id, cutoff);
	                            System.out.println("read title: " + title.replace(" ","_") + " with cutoff " + parts[2]);
                        	}
                        }
                    }
                    titlesreader.close();
                    
                    if (outdirectoryChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
                    {
                        File outdir = outdirectoryChooser.getSelectedFile(); 
                        outdirectoryChooser.setCurrentDirectory(outdirectoryChooser.getSelectedFile().getParentFile());
                        historyfileChooser.setCurrentDirectory(outdirectoryChooser.getSelectedFile().getParentFile());   
                        titlelistFileChooser.setCurrentDirectory(outdirectoryChooser.getSelectedFile().getParentFile());

                        // Iterates in HashMap key order, not the order of the list file.
                        for (String id : titles.keySet())
                        {
                            String title = titles.get(id);
                            GregorianCalendar cutoff = cutoffs.get(id);
                            // The file is named by the id as given, e.g. "42.xml"; titles need no
                            // character replacement here because they never reach a file name.
                            File outFile = new File(outdir, id + xmlfileEnding);
                            log.append("Downloading " + title + " ..." + newline);
                            try
                            {
                                // Passes this title's cutoff calendar. A failure is logged with
                                // its stack trace and the loop continues with the next id, with no
                                // retry pass as in the plain batch download.
                                GetPageHistory.getPageHistory(languageCode, title, outFile, log, cutoff);
                                log.append("Done!" + newline);
                            } 
                            catch (Exception ex)
                            {
                                ex.printStackTrace();
                                log.append(newline + "Exception: " + ex.getMessage() + newline);
                            }
                        }
                    }
                } 
                catch (Exception ex)
                {
                   log.append(newline + "Exception: " + ex.getMessage() + newline);
                   ex.printStackTrace();
                }
            }
        }
        // Edit events: history files, then an output directory; each XML input yields a CSV file.
        if (e.getSource() == extractEditEventsItem)
        {
			if (historyfileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
			{
				File[] files = historyfileChooser.getSelectedFiles();
				if (files.length > 0)
				{
				    historyfileChooser.setCurrentDirectory(files[0].getParentFile());
                    outdirectoryChooser.setCurrentDirectory(files[0].getParentFile());   
                    titlelistFileChooser.setCurrentDirectory(files[0].getParentFile());
				}
	
				if (outdirectoryChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
				{
			        File outdir = outdirectoryChooser.getSelectedFile();
				    outdirectoryChooser.setCurrentDirectory(outdirectoryChooser.getSelectedFile().getParentFile());
					for (int i = 0; i < files.length; i++)
					{
						File f = files[i];
						if (f.isFile())
						{
							if (f.getName().toLowerCase().endsWith(xmlfileEnding))
							{
								// Suffix swapped for the data suffix: "Berlin.xml" becomes
								// "Berlin.csv" in outdir.
								File outfile = new File(outdir, f.getName().substring(0, f.getName().length() - xmlfileEnding.length()) + datafileEnding);
								log.append("Extracting edit events from " + f.getAbsolutePath()  
										   + "; saving in " + outfile.getAbsolutePath() + newline);
								try
								{
								    // The constructor does all the reading and writing;
								    // numberOfRevisions is only asked afterwards for the log line.
								    ComputeEditEvents computeEditEvents = new ComputeEditEvents(f, outfile);
								    log.append("number of revisions: " + computeEditEvents.numberOfRevisions()+newline);
								} 
								catch (Exception ee)
								{
									log.append("Exception while processing: " + newline);
									log.append(ee.getMessage() + newline);
									ee.printStackTrace();
								}
								log.setCaretPosition(log.getDocument().getLength());
							}
							else
							{
								log.append("file " + f.getName() + " does not end with " + xmlfileEnding 
										   + "." + newline);
							}
						}
						else if (f.isDirectory())
						{
							File[] fs = f.listFiles();
							for (int j = 0; j < fs.length; j++)
							{
								if (fs[j].isFile() && fs[j].getName().toLowerCase().endsWith(xmlfileEnding))
								{
									File outfile = new File(outdir, fs[j].getName().substring(0, fs[j].getName().length() - xmlfileEnding.length()) + datafileEnding);
									try
									{
									    ComputeEditEvents computeEditEvents = new ComputeEditEvents(fs[j], outfile);
									    log.append("number of revisions: " + computeEditEvents.numberOfRevisions()+newline);
									} 
									catch (Exception ee)
									{
										log.append("Exception while processing: " + newline);
										log.append(ee.getMessage() + newline);
										ee.printStackTrace();
									}
									log.setCaretPosition(log.getDocument().getLength());
							    }
							}
						}
					}
					log.append("Done!" + newline);
				}
			}
            log.setCaretPosition(log.getDocument().getLength());
        }  
        // Talk events follow the same file-and-directory flow as edit events, using
        // ComputeTalkEvents and logging its event count.
        if (e.getSource() == extractTalkEventsItem)
        {
            if (historyfileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
            {
                File[] files = historyfileChooser.getSelectedFiles();
                if (files.length > 0)
                {
                    historyfileChooser.setCurrentDirectory(files[0].getParentFile());
                    outdirectoryChooser.setCurrentDirectory(files[0].getParentFile());   
                    titlelistFileChooser.setCurrentDirectory(files[0].getParentFile());
                }
    
                if (outdirectoryChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
                {
                    File outdir = outdirectoryChooser.getSelectedFile();
                    outdirectoryChooser.setCurrentDirectory(outdir.getParentFile());
                    for (int i = 0; i < files.length; i++)
                    {
                        File f = files[i];
                        if (f.isFile())
                        {
                            if (f.getName().toLowerCase().endsWith(xmlfileEnding))
                            {
                                // "Talk.Berlin.xml" is saved as "Talk.Berlin.csv" in outdir.
                                File outfile = new File(outdir, f.getName().substring(0, f.getName().length() - xmlfileEnding.length()) + datafileEnding);
                                log.append("Extracting talk events from " + f.getAbsolutePath()  
                                           + "; saving in " + outfile.getAbsolutePath() + newline);
                                try
                                {
                                    ComputeTalkEvents computeTalkEvents = new ComputeTalkEvents(f, outfile);
                                    log.append("number of talk events: " + computeTalkEvents.numberOfTalkEvents() + newline);
                                } 
                                catch (Exception ee)
                                {
                                    log.append("Exception while processing: " + newline);
                                    log.append(ee.getMessage() + newline);
                                    ee.printStackTrace();
                                }
                                log.setCaretPosition(log.getDocument().getLength());
                            }
                            else
                            {
                                log.append("file " + f.getName() + " does not end with " + xmlfileEnding 
                                           + "." + newline);
                            }
                        }
                        else if (f.isDirectory())
                        {
                            File[] fs = f.listFiles();
                            for (int j = 0; j < fs.length; j++)
                            {
                                if (fs[j].isFile() && fs[j].getName().toLowerCase().endsWith(xmlfileEnding))
                                {
                                    File outfile = new File(outdir, fs[j].getName().substring(0, fs[j].getName().length() - xmlfileEnding.length()) + datafileEnding);
                                    try
                                    {
                                        ComputeTalkEvents computeTalkEvents = new ComputeTalkEvents(fs[j], outfile);
                                        log.append("number of talk events: " + computeTalkEvents.numberOfTalkEvents() + newline);
                                    } 
                                    catch (Exception ee)
                                    {
                                        log.append("Exception while processing: " + newline);
                                        log.append(ee.getMessage() + newline);
                                        ee.printStackTrace();
                                    }
                                    log.setCaretPosition(log.getDocument().getLength());
                                }
                            }
                        }
                    }
                    log.append("Done!" + newline);
                }
            }
            log.setCaretPosition(log.getDocument().getLength());
        }  
    }

    /**
     * downloads the histories of the pages with titles 
     * @param titles titles of pages to download
     * @param dir directory to save the downloaded histories
     * @param languageCode code of wikipedia language, e.g., "en" or "de" 
     * @return the set of titles of pages whose histories could not be downloaded
     */
    public HashSet<String> downloadHistories(HashSet<String> titles, File dir, String languageCode)
    {
        // Sends each title once to GetPageHistory without a cutoff, and collects the titles whose
        // download threw into the returned set.
        System.out.println("downloading " + titles.size() + " titles...");
        // Failures go into a fresh set and the input set is left as it is, so the caller replaces
        // its set with the returned one.
        HashSet<String> failedtitles = new HashSet<String>();
        for (String title : titles)
        {
            // Same character replacement as the single download, so a title is saved under the
            // same name by both commands; e.g. "Foo/Bar" becomes "Foo.Bar.xml".
            String filename = title.replace("/",".").replace("\\",".").replace(":",".").replace("*",".").replace("?",".").replace("\"",".").replace("<",".").replace(">",".").replace("|",".");
            File outFile = new File(dir, filename + xmlfileEnding);
            log.append("Downloading " + title + " ..." + newline);
            try
            {
                GetPageHistory.getPageHistory(languageCode, title, outFile, log, null);
                log.append("Done!" + newline);
            } 
            catch (Exception ex)
            {
               log.append(newline + "Exception: " + ex.getMessage() + newline);
               // Any exception counts as a failure, and the title is recorded for the next pass;
               // the loop continues with the remaining titles.
               failedtitles.add(title);
            }
        }
        System.out.println("number of failed titles = " + failedtitles.size());
        // An empty set means every title downloaded without an exception.
        return failedtitles;
    }
    
    /**
     * Must run on the event-dispatch thread, which is why main schedules it with invokeLater
     * rather than calling it directly.
     */
    private static void createAndShowGUI()
    {
        //Create and set up the window.
        JFrame frame = new JFrame("SelviLin");
        // Closing the window ends the JVM, the same as the exit menu item.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        //Add content to the window.
        frame.add(new SelviLin(frame));

        //Display the window.
        frame.pack();
        // pack sized the window to its content, mainly the 15-row, 40-column log.
        frame.setVisible(true);
    }

    /**
     * With arguments it runs in batch mode on standard output and never builds a window; with none
     * it starts the GUI.
     */
    public static void main(String[] args)
    {
        if (args.length > 0)
        {
            for (int i = 0; i < args.length; i++)
            {
            	File f = new File(args[i]);
            	// Only regular files whose full path ends in the XML suffix, in any case, are
            	// processed; other arguments that are not directories are ignored silently.
            	if (f.isFile() && f.getAbsolutePath().toLowerCase().endsWith(xmlfileEnding))
            	{
            		try
                    {
                        // The CSV is written beside its input: "dir/Berlin.xml" becomes
                        // "dir/Berlin.csv".
                        File outfile = new File(f.getAbsolutePath().substring(0, f.getAbsolutePath().length() - xmlfileEnding.length()) + datafileEnding);
                        System.out.println("Extracting edit events from " + f.getAbsolutePath()  
                                           + "; saving in " + outfile.getAbsolutePath() + newline);
                        ComputeEditEvents computeEditEvents = new ComputeEditEvents(f, outfile);
                        System.out.println("number of revisions: " + computeEditEvents.numberOfRevisions() + newline);
                    } 
                    catch (Exception ee)
                    {
                        // A failure is printed along with the argument that caused it, and
                        // processing moves on to the next argument.
                        System.out.println("Exception while processing: " + args[i] + newline);
                        System.out.println(ee.getMessage() + newline);
                        ee.printStackTrace();
                    }
            	}
            	else if (f.isDirectory())
            	{
						// Directory arguments are scanned one level deep; entries that are not XML
						// files, including subdirectories, are skipped.
						File[] fs = f.listFiles();
						for (int j = 0; j < fs.length; j++)
						{
							File g = fs[j];
							if (g.isFile() && g.getAbsolutePath().toLowerCase().endsWith(xmlfileEnding))
							{
								try
		                        {
		                            File outfile = new File(g.getAbsolutePath().substring(0, g.getAbsolutePath().length() - xmlfileEnding.length()) + datafileEnding);
		                            System.out.println("Extracting edit events from " + g.getAbsolutePath()  
		                                               + "; saving in " + outfile.getAbsolutePath() + newline);
		                            ComputeEditEvents computeEditEvents = new ComputeEditEvents(g, outfile);
		                            System.out.println("number of revisions: " + computeEditEvents.numberOfRevisions() + newline);
		                        } 
		                        catch (Exception ee)
		                        {
		                            System.out.println("Exception while processing: " + g.getAbsolutePath() + newline);
		                            System.out.println(ee.getMessage() + newline);
		                            ee.printStackTrace();
		                        }
							}
						}
            	}
            }
        }
        else
        {
            //Schedule a job for the event-dispatching thread:
            //creating and showing this application's GUI.
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    //Turn off metal's use of bold fonts
                    UIManager.put("swing.boldMetal", Boolean.FALSE);
                    createAndShowGUI();
                }
            });
        }
    }
}
