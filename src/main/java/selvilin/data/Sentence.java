package selvilin.data;

import java.text.BreakIterator;
import java.util.LinkedList;
import java.util.Locale;

/** Data structure of a sentence. Contains a string with the sentence plus an extra list of all the words **/
public class Sentence {

	private String text;
	private LinkedList<Word> words;
	
	public Sentence() {
		words = new LinkedList<Word>();
	}
	
	public void appendWord(Word word) {
		words.add(word);
	}

	public void setSentence(String sentence) {
		text = sentence;
	}
	
	// creates a new sentence from a sentence string
	public Sentence(String sentence,Author author) {
		words = new LinkedList<Word>();
		BreakIterator wordIt = BreakIterator.getWordInstance(Locale.US);
		wordIt.setText(sentence);
		int start = wordIt.first();
		int end = wordIt.next();
		while (end != BreakIterator.DONE) {
			// check if word contains at least one letter and not only space -> otherwise skip those "words"
			boolean isNotOnlySpace = false;
			for (int i = start; i < end; i++) {
				if (Character.isLetter(sentence.codePointAt(i))) {
					isNotOnlySpace = true;
				}
			}		
			if (isNotOnlySpace)
				words.add(new Word(sentence.substring(start, end),author, null, author));
			start = end;
			end = wordIt.next();
		}
	}
	
	public int wordCount() {
		return words.size();
	}
	
	public String text() {
		return text;
	}
	
	public LinkedList<Word> words() {
		return words;
	}
	
}
