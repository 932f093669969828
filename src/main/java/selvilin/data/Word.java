/*
 * Holds a word's text together with the Author who first wrote it and its most recent deleter and
 * restorer. Only the deleter and the restorer can change after construction, through their
 * setters, and each call replaces the earlier value.
 */
package selvilin.data;

/*
 * Represents one word.
 * 
 * This class stores information on the last change to a word.
 */
public class Word {

  private String word;
  private Author originalAuthor;
  private Author lastDeleter;
  private Author lastRestorer;
  
  /**
   * All four values are stored exactly as given, with no checks, so a null author stays null.
   */
  public Word (String word, 
               Author originalAuthor,
               Author lastDeleter,
               Author lastRestorer) {
      
      this.word = word;
      this.originalAuthor = originalAuthor; 
      this.lastDeleter = lastDeleter;
      this.lastRestorer = lastRestorer;
    }
  
  public void setLastDeleter (Author deleter) {
  	this.lastDeleter = deleter;
  }

  public void setLastRestorer (Author reverter) {
  	this.lastRestorer = reverter;
  }

  
  
  public String word () { return this.word; }
  public Author originalAuthor () { return this.originalAuthor; }
  public Author lastDeleter () { return this.lastDeleter; }
  public Author lastRestorer () { return this.lastRestorer; }
}
