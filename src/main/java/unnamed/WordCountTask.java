package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.text.BreakIterator;
import java.util.Locale;

import net.ia.iawriter.R;

/*
 * Counts the characters, words and sentences of a text using {@link BreakIterator}
 * and shows them in the activity.
 */
public class WordCountTask extends AsyncTask
{
	// Fields
	private WeakReference<Activity>     activityRef;
	private String                      text;
	private int characterCount = 0;
	private int wordCount = 0;
	private int sentenceCount = 0;
	
	/**
	 * Constructs a new word count task.
	 *
	 * @param activity  the activity showing the count
	 * @param text      the text to count characters, words and sentences from
	 */
	public WordCountTask (Activity activity, String text)
	{
		// A weak reference lets the activity be collected while counting runs. Both stages return
		// early once it is gone.
		activityRef   = new WeakReference<>(activity);
		
		this.text     = text;
	}
	
	/**
	 * Returns the locale of the activity's configuration.
	 * This is a convenience method that accounts for differences in the API level when getting
	 * the locale.
	 *
	 * @param activity  the activity from which to get configuration information.
	 *
	 * @return The locale.
	 */
	private Locale getLocale (Activity activity)
	{
		// Configuration.getLocales() exists only from API 24 (N). Older versions read the locale
		// field. Only the first locale is used.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
			? activity.getResources().getConfiguration().getLocales().get(0)
			: activity.getResources().getConfiguration().locale
		;
	}
	
	/**
	 * Determines whether an input string should be counted as a word.
	 * <p>
	 * This method checks whether the length of input string is 1, and
	 * determines whether it is a letter or a digit if it is.
	 * </p>
	 *
	 * @param text A fragment of text separated by the breaks produced by
	 *             {@link BreakIterator}.
	 *
	 * @return {@code true} if the string is a word, {@code false}
	 * otherwise.
	 */
	private boolean isCountableWord (String text)
	{
		// A one-char segment counts only if it is a letter or digit, so lone punctuation is not a
		// word. Longer segments count unless they are all whitespace. Example: "Hi, you." splits
		// into "Hi", ",", " ", "you", "." and gives 2 words.
		return text.length() == 1
			? Character.isLetterOrDigit(text.charAt(0))
			: ! "".equals(text.trim())
		;
	}
	
	/**
	 * Determines whether an input string is non-blank, that is not empty and not
	 * entirely whitespace as defined by {@link String#trim()}.
	 *
	 * @param text A fragment of text separated by the breaks produced by
	 *             {@link BreakIterator}.
	 *
	 * @return {@code true} if the string is not blank,
	 * {@code false} otherwise.
	 */
	private boolean isNonBlank (String text)
	{
		return ! "".equals(text.trim());
	}
	
	/**
	 * Counts the characters, words and sentences of the text.
	 *
	 * @param params  the parameters of the task, which is {@link Void} in this case
	 *
	 * @return the parameters for {@link #updateView(Void)}, which is {@link Void} in this case
	 */
	protected Void countWords (Void... params)
	{
		// This runs from doInBackground off the main thread. The counts are kept in fields and
		// read later by updateView on the main thread.
		Activity activity = activityRef.get();
		if (activity == null)
		{
			return null;
		}
		
		// Counts UTF-16 chars, including whitespace. A surrogate pair counts as 2.
		characterCount = text.length();
		
		BreakIterator wordIterator = BreakIterator.getWordInstance(getLocale(activity));
		wordIterator.setText(text);
		
		int start = wordIterator.first();
		// Each pair of consecutive boundaries delimits one segment. The loop ends when next()
		// returns DONE.
		for (int end = wordIterator.next(); end != BreakIterator.DONE; start = end, end = wordIterator.next())
		{
			String possibleWord = text.substring(start, end);
			
			if (isCountableWord(possibleWord))
			{
				wordCount++;
			}
		}
		
		// Sentences
		BreakIterator sentenceIterator = BreakIterator.getSentenceInstance(getLocale(activity));
		sentenceIterator.setText(text);
		
		start = sentenceIterator.first();
		for (int end = sentenceIterator.next(); end != BreakIterator.DONE; start = end, end = sentenceIterator.next())
		{
			String possibleSentence = text.substring(start, end);
			
			// Whitespace-only segments between sentences are not counted.
			if (isNonBlank(possibleSentence))
			{
				sentenceCount++;
			}
		}
		
		return null;
	}
	
	/**
	 * Updates the display text view to display the character, word and sentence count.
	 *
	 * @param arg  the argument from {@link #countWords(Void[])}, which is {@link Void} in this case
	 */
	@SuppressLint("StringFormatInvalid")
	protected void updateView (Void arg)
	{
		Activity activity = activityRef.get();
		if (activity == null)
		{
			return;
		}
		
		activity.findViewById(R.id.word_count).setVisibility(View.VISIBLE);
		
		// The format arguments are ordered characters, words, sentences.
		String result = activity.getString(R.string.word_counter, characterCount, wordCount, sentenceCount);
		
		((TextView) (activity.findViewById(R.id.word_count_text))).setText(result);
	}
	
	/**
	 * Supports calling {@link #countWords(Void[])} as a generic {@link AsyncTask}.
	 *
	 * @param params  the parameters of the task, which is {@link Void Void[]} in this case
	 *
	 * @return the parameters for {@link #updateView(Void)}, which is {@link Void} in this case
	 */
	@Override
	protected Object doInBackground (Object[] params)
	{
		// Routes the raw AsyncTask callback to the typed method.
		return countWords();
	}
	
	/**
	 * Supports calling {@link #updateView(Void)} as a generic {@link AsyncTask}.
	 *
	 * @param arg  the argument from {@link #countWords(Void[])}, which is {@link Void} in this case
	 */
	@Override
	@SuppressLint("StringFormatInvalid")
	protected void onPostExecute (Object arg)
	{
		updateView((Void) arg);
	}
}
