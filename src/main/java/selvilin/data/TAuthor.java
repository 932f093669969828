package selvilin.data;

/** Data structure for an author (interface for a talk page author). It stores the username and username type (normal or anonymous).
 *  Do not confuse with the Author class as the information is only limited here. Furthermore, the name is defined different to the normal author.
 **/
public class TAuthor {

	private String username;
	private boolean isLoggedIn;
	
	public TAuthor(String username, boolean isLoggedIn) {
		this.username = username;
		this.isLoggedIn = isLoggedIn;
	}
	
	public String username() {return username;}
	public boolean isLoggedIn() {return isLoggedIn;}
	public boolean isAnonymous() {return !isLoggedIn;}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof TAuthor))
			return false;
		// Equality uses the username only; the logged-in flag is ignored.
		return username.equals(((TAuthor) other).username());
	}
}
