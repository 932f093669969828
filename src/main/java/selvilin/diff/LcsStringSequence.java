/*
 * Adapts two String arrays to LongestCommonSubsequence by giving their lengths and elements; the
 * arrays are held by reference, not copied.
 */
package selvilin.diff;

public class LcsStringSequence extends LongestCommonSubsequence<String> {

	private String[] x, y;

	public LcsStringSequence(String[] x, String[] y) {
		this.x = x;
		this.y = y;
	}

	@Override
	protected int lengthOfY() {
		return y.length;
	}

	@Override
	protected int lengthOfX() {
		return x.length;
	}

	@Override
	protected String valueOfX(int i) {
		return x[i];
	}

	@Override
	protected String valueOfY(int i) {
		return y[i];
	}	
}
