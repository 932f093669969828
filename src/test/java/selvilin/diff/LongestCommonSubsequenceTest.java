/*
 * Checks LongestCommonSubsequence through LcsStringSequence on space-separated words, writing each
 * diff as the LCS length, a colon and the entries: kept words plain, added ones with + and removed
 * ones with -.
 */
package selvilin.diff;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import selvilin.diff.LongestCommonSubsequence.DiffEntry;

public class LongestCommonSubsequenceTest {

	private static String diff(String x, String y) {
		// Splitting an empty string gives one empty word, so empty input becomes an empty array
		// instead.
		LcsStringSequence seq = new LcsStringSequence(x.isEmpty() ? new String[0] : x.split(" "), y.isEmpty() ? new String[0] : y.split(" "));
		StringBuilder b = new StringBuilder();
		List<DiffEntry<String>> entries = seq.diff();
		for (DiffEntry<String> e : entries)
			b.append(e.getType() == LongestCommonSubsequence.DiffType.NONE ? " " : e.getType() == LongestCommonSubsequence.DiffType.ADD ? " +" : " -").append(e.getValue());
		return seq.getLcsLength() + ":" + b;
	}

	@Test
	public void entriesKeepBothSidesInOrder() {
		// When skipping either side keeps the same LCS length, diff removes from x first, so -lazy
		// comes before +very +quick.
		assertEquals("3: the -lazy +very +quick dog -sleeps +barks now", diff("the lazy dog sleeps now", "the very quick dog barks now"));
	}

	@Test
	public void emptySideAndNoCommonElement() {
		assertEquals("0: +a +b", diff("", "a b"));
		assertEquals("0: -a -b", diff("a b", ""));
		assertEquals("0:", diff("", ""));
		assertEquals("0: -a -b +c", diff("a b", "c"));
	}
}
