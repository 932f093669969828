package selvilin.diff;

import java.util.ArrayList;
import java.util.List;

/**
 * Longest common subsequence of two sequences x (old) and y (new), computed by dynamic
 * programming. Subclasses give the lengths and the values of both sequences.
 */
public abstract class LongestCommonSubsequence<VALUE> {

	/** NONE: kept in both, REMOVE: only in x, ADD: only in y */
	public enum DiffType { NONE, ADD, REMOVE }

	public static class DiffEntry<VALUE> {

		private DiffType type;
		private VALUE value;

		public DiffEntry(DiffType type, VALUE value) {
			this.type = type;
			this.value = value;
		}

		public DiffType getType() {
			return type;
		}

		public VALUE getValue() {
			return value;
		}
	}

	/** lcs[i][j] is the length of the LCS of x from i and y from j; filled on first use */
	private int[][] lcs;

	protected abstract int lengthOfX();

	protected abstract int lengthOfY();

	protected abstract VALUE valueOfX(int i);

	protected abstract VALUE valueOfY(int i);

	private boolean equalAt(int i, int j) {
		VALUE a = valueOfX(i);
		return a == null ? valueOfY(j) == null : a.equals(valueOfY(j));
	}

	private int[][] table() {
		if (lcs == null) {
			int n = lengthOfX(), m = lengthOfY();
			lcs = new int[n + 1][m + 1];
			for (int i = n - 1; i >= 0; i--) {
				for (int j = m - 1; j >= 0; j--) {
					if (equalAt(i, j))
						lcs[i][j] = lcs[i + 1][j + 1] + 1;
					else
						lcs[i][j] = Math.max(lcs[i + 1][j], lcs[i][j + 1]);
				}
			}
		}
		return lcs;
	}

	public int getLcsLength() {
		return table()[0][0];
	}

	/**
	 * Entries from first to last: each x element once, as NONE or REMOVE, and each y element
	 * once, as NONE or ADD, both sides in their own order.
	 */
	public List<DiffEntry<VALUE>> diff() {
		int[][] t = table();
		int n = lengthOfX(), m = lengthOfY();
		List<DiffEntry<VALUE>> entries = new ArrayList<DiffEntry<VALUE>>();
		int i = 0, j = 0;
		while (i < n && j < m) {
			if (equalAt(i, j)) {
				entries.add(new DiffEntry<VALUE>(DiffType.NONE, valueOfX(i)));
				i++;
				j++;
			}
			else if (t[i + 1][j] >= t[i][j + 1]) {
				entries.add(new DiffEntry<VALUE>(DiffType.REMOVE, valueOfX(i)));
				i++;
			}
			else {
				entries.add(new DiffEntry<VALUE>(DiffType.ADD, valueOfY(j)));
				j++;
			}
		}
		for (; i < n; i++)
			entries.add(new DiffEntry<VALUE>(DiffType.REMOVE, valueOfX(i)));
		for (; j < m; j++)
			entries.add(new DiffEntry<VALUE>(DiffType.ADD, valueOfY(j)));
		return entries;
	}
}
