/*
 * Holds two strings with a similarity score; compareTo orders pairs by ascending score and treats
 * equal scores as equal, so sorting puts the least similar pair first.
 */
package selvilin.algo;

class SentencePair implements Comparable<SentencePair> {

	private double sim;
	private String s, t;
	
	public SentencePair(double sim, String s, String t) {
		this.sim = sim;
		this.s = s;
		this.t = t;
	}
	
	public double similarity() { return sim; } 
	
	public String s() { return s; }

	public String t() { return t; }
	
	@Override
	public int compareTo(SentencePair other) {
		if(this.sim<other.sim) return -1;
		else if(this.sim>other.sim) return 1;
		else return 0;
	}
	
}
