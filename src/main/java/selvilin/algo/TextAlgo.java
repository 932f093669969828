package selvilin.algo;

import java.text.BreakIterator;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

import selvilin.data.Author;
import selvilin.data.EditEvent;
import selvilin.data.EditEventTarget;
import selvilin.data.Sentence;
import selvilin.data.State;
import selvilin.data.Word;
import selvilin.diff.LcsStringSequence;
import selvilin.diff.LongestCommonSubsequence.DiffEntry;
import selvilin.diff.LongestCommonSubsequence.DiffType;

/**
 * 	This class contains the text comparison algorithms to determine
 *  sentences and paragraphs, and to identify the authors of sentece/words.
 *
 */
public class TextAlgo {
	/**
	 * Split pattern for sentence text: every single whitespace character is a separator, so two
	 * adjacent spaces yield an empty token between them.
	 */
	private static final String whitespace = "\\s";
	
	/** Determine pieces of text that will have an edit history (e.g. sentences, paragraphs) */
	public static HashMap<String, Sentence> determineSentences(State currState, String rev, State oldState, Author author) {
		// Result for this revision, keyed by the normalized sentence text; unchanged sentences
		// keep the Sentence objects of the old state.
		HashMap<String, Sentence> sentences = new HashMap<String, Sentence>();
		
        //determine hypothetical sentences and order them properly. 
        HashMap<String, Sentence> newSentences = getPseudoSentences(rev, author);
        
        // With no previous state, none of this runs and every pseudo-sentence counts as added
        // further down.
        if (oldState != null) {
            /**
             * unchanged sentences not subjected to comparison
             */
        	HashSet<String> unchangedSentences = new HashSet<String>();
            HashMap<String, Sentence> oldSentences = oldState.sentences();
            
            String oldTrimLongestSentencePair = null;
            String newTrimLongestSentencePair = null;
            
            /**
             * Remove sentences that are the same in old and new revision. Collect these sentences.
             */
            for (String oldSentence : oldSentences.keySet()) {
                // Identical text keeps the old Sentence and its Word objects, so attribution
                // carries over. It is dropped from newSentences so it is neither compared nor
                // counted as added. unchangedSentences is later reused to mark old keys that have
                // been matched.
                if (newSentences.containsKey(oldSentence)) {
                    sentences.put(oldSentence, oldSentences.get(oldSentence));
                    newSentences.remove(oldSentence);
                    unchangedSentences.add(oldSentence);
                } 
            }
            
            /**
             * Rest of sentences subjected to comparison
             */
            int cardinality = (oldSentences.size() - unchangedSentences.size()) * 
            		newSentences.size();
            
            /**
             * Only compare if there are sentences left on both sides.
             */
            if (cardinality > 0) {
            	//Compute cumulative similarity matrix. We can later on use this for judging how to distribute changes.
            	SentencePair[] sentencePairs = new SentencePair[cardinality];
                // Every remaining old sentence is paired with every remaining new one, so i ends
                // exactly at cardinality. For example, 3 old left and 2 new left give 6 pairs.
                int i = 0;
                
                for (String oldSentence : oldSentences.keySet()) {
                	
                    if (unchangedSentences.contains(oldSentence)) {
                        continue;
                    }
                    
                    for (String newSentence : newSentences.keySet()) {
                        String[] oldWords = oldSentence.split(TextAlgo.whitespace);
                        String[] newWords = newSentence.split(TextAlgo.whitespace);
                        
                        // Pairs where either side has 1000 words or more get similarity -1, which
                        // the match check below rejects.
                        if (oldWords.length < 1000 && newWords.length < 1000) {
	                        // Calculate the sentence similarities. It would be better to store the LCS here somehow...
	                        LcsStringSequence seq = new LcsStringSequence(oldWords, newWords);
	                        sentencePairs[i] = new SentencePair(seq.getLcsLength(), 
	                            oldSentence, newSentence);
                        }
                        else {
                        	// For really long strings, we don't calculate the similarity.
                        	sentencePairs[i] = new SentencePair(-1,
                                    oldSentence, newSentence);
                        }
                        i++;
                    }
                }
                
                /** 
                 * Distribute similarities.
                 */
                Arrays.sort(sentencePairs);
                
                /** Determining how many sentence matches are expected. */
                int maxAvailMatches = Math.min((oldSentences.size() - unchangedSentences.size()),
                    newSentences.size());
                
                /**
                 * Literally taking the minimum of pairs seems to be a rather direct approach. 
                 * We may get more matches OR nuanced dampening of effects if we take a totally 
                 * different approach	here.
                 * 
                 * Also, when a few highest similarity-pairs are analyzed, we need to remove 
                 * potentially multiple of them...
                 */
                for (i = 0; i < maxAvailMatches; i++) {
                	
                	// Pairs are read from the end of the sorted array, treating the last entry as
                	// the best candidate. For example, with cardinality 6, i = 0 reads index 5.
                	// Only the first maxAvailMatches entries from the end are tried. A rejected
                	// pair is not replaced by a lower one, so fewer matches than maxAvailMatches
                	// may result.
                	oldTrimLongestSentencePair = sentencePairs[cardinality - (i + 1)].s();
                	newTrimLongestSentencePair = sentencePairs[cardinality - (i + 1)].t();
                	
					// The new key is still in newSentences only while it is unmatched.
					// unchangedSentences here holds old keys that are already used.
					if (newSentences.containsKey(newTrimLongestSentencePair) && //the new sentence hasn't been matched to another
   						!unchangedSentences.contains(oldTrimLongestSentencePair) && // old form hasn't been matched yet
   						sentencePairs[cardinality - (i + 1)].similarity() >= 0) { //a valid similarity has been computed
                		
						// The new sentence is rebuilt from the old Word objects, so surviving
						// words keep their original author, restorer and deleter.
						Sentence newSentence = new Sentence();
                        newSentence.setSentence(newTrimLongestSentencePair);
                        
                        /** Get original word-split, keep track of matching positions. */
                        LinkedList<Word> oldSentenceWordsLinked = oldSentences.get(oldTrimLongestSentencePair).words();
                        // The old side uses the stored words of the old Sentence, not a fresh
                        // split of its key.
                        String[] oldSentenceWords = new String[oldSentenceWordsLinked.size()];
                        int j = 0;
                        for (Word w : oldSentenceWordsLinked) {
                        	oldSentenceWords[j] = w.word();
                        	j++;
                        }
                        
                        /** Split string at spaces */
                        // TODO: moderate from simple white space to punctuation?
                        String[] newSentenceWords = newTrimLongestSentencePair.split(TextAlgo.whitespace);
                                                
                        LcsStringSequence seq = new LcsStringSequence(oldSentenceWords, 
                        		newSentenceWords);
                                                
                        /**
                         *  Assuming that the sequence of words remains the same.
                         */
                        Iterator<Word> oldWordsIterator = oldSentenceWordsLinked.iterator();

                        // The iterator advances only on NONE and REMOVE, which consume an old
                        // word. This relies on the diff listing old words in their original order.
                        for (DiffEntry<String> entry : seq.diff()) {
                            String symbol = entry.getValue();
                            DiffType tag = entry.getType();
                            
                            if(tag==DiffType.NONE) {
                            	// An unchanged word is the same Word object, appended unchanged.
                            	Word currWord = oldWordsIterator.next();                            		
                            	newSentence.appendWord(currWord);
                            }
                            
                            if(tag==DiffType.REMOVE) {
                            	// A removed word counts one deletion. The event records the word's
                            	// current restorer and deleter before the deleter is overwritten.
                            	Word currWord = oldWordsIterator.next();                           
	                            currState.incrementCountDeleted(1);
	                            author.addDeleteEvent(new EditEvent(currState.date(), author, 
	                            		new EditEventTarget(currWord.originalAuthor(), 
	                            				currWord.lastRestorer(), currWord.lastDeleter()), 1));
                                currWord.setLastDeleter(author);	
                            }
                            
                            if(tag==DiffType.ADD) {
                                // ADD consumes no old word; the new Word is built from the
                                // new-side symbol with the current author.
                                newSentence.appendWord(new Word(symbol, author, null, author));
                                currState.incrementCountAdded(1);
                            }
                            
                        }
                        
                        // Marking both sides prevents reuse by a lower-ranked pair. Removing the
                        // key keeps the sentence out of the wholly-new count at the end.
                        sentences.put(newTrimLongestSentencePair, newSentence);
                        unchangedSentences.add(oldTrimLongestSentencePair);
                        newSentences.remove(newTrimLongestSentencePair);
                        
                	} 
                }
                
            }

            /**
             * Remaining old sentences that weren't transformed into any new ones count as deleted.
             */
            for (String oldSentence : oldSentences.keySet()) {
                // Every word of an old sentence with no match counts as one deletion.
                // Author.addDeleteEvent merges events that share date and target.
                if (unchangedSentences.contains(oldSentence)) {
                    continue;
                }
                
                for (Word w : oldSentences.get(oldSentence).words()) {
                	currState.incrementCountDeleted(1);            
                    author.addDeleteEvent(new EditEvent(currState.date(), author, 
                    		new EditEventTarget(w.originalAuthor(), 
                    				w.lastRestorer(), w.lastDeleter()), 1));
                    
                    w.setLastDeleter(author);
                }
            }
            
        }
                
        /**
         * Remaining (new) new sentences get completely new authors.
         */
        for (String newSentence : newSentences.keySet()) {
        	// These still hold the Word objects made by getPseudoSentences, so all their words
        	// count as added.
        	Sentence s = newSentences.get(newSentence);
            currState.incrementCountAdded(s.wordCount());
            sentences.put(newSentence, s);
        }
        
        return sentences;
	}
	
	/**
	 * Handles revisions with some kind of revert and determines the sentences accordingly
	 * 
	 * @param currState the state currently being processed
	 */
	public static void handleRevert(State currState) {
		// When called from EditEventState, the sentences map is the same instance as that of the
		// earlier state with identical text. Word updates made here are therefore visible there
		// too.
		Author author = currState.author();
		HashMap<String, Sentence> sentences = currState.sentences();
		HashSet<String> unchangedSentences = new HashSet<String>();
		State prec = currState.prec();

        // Nothing is done for the first state or when the text equals the directly preceding text.
        if (prec!=null && !currState.text().equals(prec.text())) {
        	//Remember those that were matched before
        	HashSet<String> unchangedSentencesPrev = new HashSet<String>();
        	
        	HashMap<String, Sentence> oldSentences = prec.sentences();
        	
            String oldTrimLongestSentencePair = null;
            String newTrimLongestSentencePair = null;
            
            /**
             * Remove sentences that are the same in old and new revision. Collect these sentences.
             */
            for (String oldSentence : oldSentences.keySet()) {
                // No keys are removed from either map here. Instead, unchangedSentencesPrev tracks
                // matched old keys and unchangedSentences tracks matched new keys; both start with
                // the shared keys.
                if (sentences.containsKey(oldSentence)) {
                	unchangedSentences.add(oldSentence);
                	unchangedSentencesPrev.add(oldSentence);
                }
            }
            
            /**
             * Rest of sentences subjected to comparison
             */
            int cardinality = (oldSentences.size() - unchangedSentencesPrev.size()) * 
            		(sentences.size() - unchangedSentences.size());
            
            /**
             * Only compare if there are sentences left on both sides.
             */
            if (cardinality > 0) {
            	//Compute cumulative similarity matrix. We can later on use this for judging how to distribute changes.
            	SentencePair[] sentencePairs = new SentencePair[cardinality];
                // For example, 4 old and 5 new sentences with 2 shared give (4-2)*(5-2) = 6 pairs.
                // Skipping matched keys on both sides makes i end at cardinality.
                int i=0;
                
                for (String oldSentence : oldSentences.keySet()) {
                	
                    if (unchangedSentencesPrev.contains(oldSentence)) {
                        continue;
                    }
                    
                    for (String newSentence : sentences.keySet()) {
                        if (unchangedSentences.contains(newSentence)) {
                            continue;
                        }
                        
                        String[] oldWords = oldSentence.split(TextAlgo.whitespace);
                        String[] newWords = newSentence.split(TextAlgo.whitespace);
                        
                        if (oldWords.length < 1000 && newWords.length < 1000) {
	                        // Calculate the sentence similarities. It would be better to store the LCS here somehow...
	                        LcsStringSequence seq = new LcsStringSequence(oldWords, newWords);
	                        sentencePairs[i] = new SentencePair(seq.getLcsLength(), 
	                            oldSentence, newSentence);
                        }
                        else {
                        	// For really long strings, we don't calculate the similarity.
                        	sentencePairs[i] = new SentencePair(-1,
                                    oldSentence, newSentence);
                        }
                        i++;
                    }
                }
                
                /** 
                 * Distribute similarities.
                 */
                Arrays.sort(sentencePairs);
                
                /** Determining how many sentence matches are expected. */
                int maxAvailMatches = Math.min((oldSentences.size() - unchangedSentencesPrev.size()),
                    (sentences.size() - unchangedSentences.size()));
                
                for (i = 0; i < maxAvailMatches; i++) {
                	// As in determineSentences, only the top maxAvailMatches pairs from the end
                	// are tried, and rejected pairs are not replaced.
                	oldTrimLongestSentencePair = sentencePairs[cardinality - (i + 1)].s();
                	newTrimLongestSentencePair = sentencePairs[cardinality - (i + 1)].t();
                	                	
					if (!unchangedSentences.contains(newTrimLongestSentencePair) && // the new sentence hasn't been matched, yet
   						!unchangedSentencesPrev.contains(oldTrimLongestSentencePair) && // old form hasn't been matched, yet
   						sentencePairs[cardinality - (i + 1)].similarity() >= 0) { //doesn't disregarded due to missing similarities
                		
                        /** Get original word-split, keep track of matching positions. */
                        LinkedList<Word> oldSentenceWordsLinked = oldSentences.get(oldTrimLongestSentencePair).words();
                        String[] oldSentenceWords = new String[oldSentenceWordsLinked.size()];
                        int j = 0;
                        for (Word w : oldSentenceWordsLinked) {
                        	oldSentenceWords[j] = w.word();
                        	j++;
                        }
                        
                        /** Now get target sentence word-split */
                        LinkedList<Word> newSentenceWordsLinked = sentences.get(newTrimLongestSentencePair).words();
                        // The new side uses the Word objects already in the reused sentence, so
                        // attribution updates land on those words.
                        j=0;
                        String[] newSentenceWords = new String[newSentenceWordsLinked.size()];
                        for (Word w : newSentenceWordsLinked) {
                        	newSentenceWords[j] = w.word();
                        	j++;
                        }
                        
                        LcsStringSequence seq = new LcsStringSequence(oldSentenceWords, 
                        		newSentenceWords);
                        
                        /**
                         * TODO: This is a relatively simple approach, because we are strictly
                         * relying that the LCS calculation imposed a least-effort deletion and
                         * insertion of matches... 
                         * 
                         * Still: Assuming that the sequence of words remains the same.
                         */
                        Iterator<Word> oldWordsIterator = oldSentenceWordsLinked.iterator();
                        // NONE advances both iterators, REMOVE only the old one and ADD only the
                        // new one.
                        Iterator<Word> newWordsIterator = newSentenceWordsLinked.iterator();
                        for (DiffEntry<String> entry : seq.diff()) {
                            String symbol = entry.getValue();
                            DiffType tag = entry.getType();
                            
                            if(tag==DiffType.NONE) {
                            	Word oldWordIt = oldWordsIterator.next();
                            	Word newWordIt = newWordsIterator.next();

                            	//Nothing needs to be changed in the word. restorer, etc. remains the same.
                            }
                            
                            // Same deletion accounting as in determineSentences.
                            if(tag==DiffType.REMOVE) {
                            	Word oldWordIt = oldWordsIterator.next();
                            	
                                currState.incrementCountDeleted(1);
	                            author.addDeleteEvent(new EditEvent(currState.date(), author, 
	                            		new EditEventTarget(oldWordIt.originalAuthor(), 
	                            				oldWordIt.lastRestorer(), oldWordIt.lastDeleter()), 1));
                                
                                oldWordIt.setLastDeleter(author);	
                            }
                            
                            if(tag==DiffType.ADD) {
                            	// A word present in the revert text but absent from the matched
                            	// old sentence counts as restored, not added. Its restore event
                            	// lists lastDeleter second and lastRestorer third, the reverse of
                            	// delete events.
                            	Word newWordIt = newWordsIterator.next();
                            	
                                currState.incrementCountRestored(1);                                
                                if(newWordIt.lastDeleter() != null) {
                                	author.addRestoreEvent(new EditEvent(currState.date(), author, 
                                            new EditEventTarget(newWordIt.originalAuthor(), 
                                            		newWordIt.lastDeleter(), newWordIt.lastRestorer()), 1));
                                }
                                
                                // Set only after the event, so the event carries the previous
                                // restorer.
                                newWordIt.setLastRestorer(author);	                                
                                
                            }
                            
                        }
                        
                        unchangedSentencesPrev.add(oldTrimLongestSentencePair);
                        unchangedSentences.add(newTrimLongestSentencePair);
                                                
                	} 
                }
                
            }

            /**
             * Remaining (deleted) old sentences get certain deletion authorship shares.
             */
            for (String oldSentence : oldSentences.keySet()) {
                if (unchangedSentencesPrev.contains(oldSentence)) {
                    continue;
                }
                
                for (Word w : oldSentences.get(oldSentence).words()) {
                	currState.incrementCountDeleted(1);
                	author.addDeleteEvent(new EditEvent(currState.date(), author, 
                			new EditEventTarget(w.originalAuthor(), 
                					w.lastRestorer(), w.lastDeleter()), 1));
                	
                	w.setLastDeleter(author);
                }
            }
                        
            /**
             * Remaining unmatched sentences of the revert count as restored.
             */
            for (String newSentence : sentences.keySet()) {
                // A whole sentence of the revert with no counterpart in the previous text counts
                // entirely as restored. An event is recorded only for words that were deleted at
                // some point.
                if (!unchangedSentences.contains(newSentence)) {
                	Sentence s = sentences.get(newSentence);
                	currState.incrementCountRestored(s.wordCount());
                    
                    for(Word w : s.words()) {
                    	if(w.lastDeleter() != null) {
                    		author.addRestoreEvent(new EditEvent(currState.date(), author, 
                                    new EditEventTarget(w.originalAuthor(), 
                                    		w.lastDeleter(), w.lastRestorer()), 1));
                    	}
                    	w.setLastRestorer(author);
                    }
                    			
                }
            }
        }
	}
	
	/**
	 * It splits a string into an array of substrings (=sentences) based on certain delimiters.
	 */
    private static HashMap<String, Sentence> getPseudoSentences(String rev, Author author) {
        HashMap<String, Sentence> sentences = new HashMap<String, Sentence>();
        // Sentence boundaries follow US-English rules of BreakIterator. Each boundary span is then
        // cut further at ref tags and line breaks.
        BreakIterator boundary = BreakIterator.getSentenceInstance(Locale.US);
        boundary.setText(rev);
        int start = boundary.first();
        int end = boundary.next();
            
        while (end != BreakIterator.DONE) {
            // this can probably be done better...
            String[] sp = rev.substring(start, end).split(
                    "(<ref).*?>" 		//starting citation marker
                  + "|(</ref>)"			//stopping citation marker
                  + "|(\\n)"			//line breaks
                  + "|(\\r)");			//automatic line breaks
            
            for (int i = 0; i < sp.length; i++) {            	
            	/**
            	 * NOTE: This is where actual preformatting happens.
            	 */
            	String actSp = sp[i];
            	// Punctuation is stripped, whitespace is folded to spaces and the result is
            	// lower-cased. For example, "Hello, World!" becomes "hello world".
            	actSp = actSp.replaceAll("\\p{Punct}", "");
            	actSp = actSp.replaceAll("(\\s\\s)", " ");
            	actSp = actSp.replaceAll("(\\s)", " "); // unnecessary?
            	actSp = actSp.toLowerCase();
            			
                // Fragments of 0 or 1 characters are dropped. A sentence repeated within one
                // revision is kept once, so its words are counted once.
                if (actSp.length() > 1 && !sentences.containsKey(actSp)) {
                    sentences.put(actSp, new Sentence(actSp, author));
                }
            }
            
            start = end;
            end = boundary.next();
        }
        
        return sentences;
    }

}
