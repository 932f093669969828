package selvilin.gui;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SelviLinTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** the rows of a CSV file without its Time(milliseconds) column, which is checked on its own */
	public static List<String> rows(File csv, int millisecondsColumn) throws Exception {
		List<String> rows = new ArrayList<String>();
		for (String line : Files.readAllLines(csv.toPath())) {
			List<String> fields = new ArrayList<String>(Arrays.asList(line.split(";", -1)));
			fields.remove(millisecondsColumn);
			rows.add(String.join(";", fields));
		}
		return rows;
	}

	/** the header, then the rows of one revision in a fixed order (targets come in hash order) */
	private static List<String> sorted(List<String> rows) {
		List<String> body = new ArrayList<String>(rows.subList(1, rows.size()));
		body.sort(null);
		body.add(0, rows.get(0));
		return body;
	}

	@Test
	public void commandLineWritesEditEventsBesideFileAndFolderInputs() throws Exception {
		File history = new File(tmp.getRoot(), "Fox.xml");
		Files.copy(Paths.get("src/test/resources/history.xml"), history.toPath());
		File dir = tmp.newFolder("dir");
		Files.copy(history.toPath(), new File(dir, "Other.XML").toPath());
		Files.copy(Paths.get("src/test/resources/talk.xml"), new File(dir, "talk.xml").toPath());

		// the UTC timestamps must give the same milliseconds on a machine in another time zone
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		try {
			SelviLin.main(new String[] { history.getPath(), dir.getPath() });
		}
		finally {
			TimeZone.setDefault(zone);
		}

		List<String> expected = Arrays.asList(
			"PageTitle;PageID;RevisionID;Time(calendar);InteractionType;WordCount;IsAnonymous;ActiveUser;TargetAuthor;UndoTarget;RedoTarget",
			"\"Fox\";7;101;2010-01-01T10:00:00Z;ADDED;13;0;\"Alice\";;;",
			"\"Fox\";7;102;2010-01-02T10:00:00Z;ADDED;1;0;\"Bob\";;;",
			// the vandal removes words of one sentence and a whole other one; the revert brings back both
			"\"Fox\";7;103;2010-01-03T10:00:00Z;DELETED;1;1;\"10.0.0.5\";\"Bob\";\"Bob\";\"\"",
			"\"Fox\";7;103;2010-01-03T10:00:00Z;DELETED;7;1;\"10.0.0.5\";\"Alice\";\"Alice\";\"\"",
			"\"Fox\";7;104;2010-01-04T10:00:00Z;RESTORED;1;0;\"Carol\";\"Bob\";\"10.0.0.5\";\"Bob\"",
			"\"Fox\";7;104;2010-01-04T10:00:00Z;RESTORED;7;0;\"Carol\";\"Alice\";\"10.0.0.5\";\"Alice\"");
		assertEquals(expected, sorted(rows(new File(tmp.getRoot(), "Fox.csv"), 4)));
		assertEquals(expected, sorted(rows(new File(dir, "Other.csv"), 4)));
		// 2010-01-01T10:00:00Z
		assertEquals("1262340000000", Files.readAllLines(new File(tmp.getRoot(), "Fox.csv").toPath()).get(1).split(";")[4]);
		// only pages of namespace 0 are read
		assertEquals(expected.subList(0, 1), rows(new File(dir, "talk.csv"), 4));
	}
}
