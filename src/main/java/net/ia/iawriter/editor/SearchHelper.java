/*
 * Runs case-insensitive find-in-text for the editor: startSearch stores the lowercased query and
 * jumps to the first match at or after the caret, while findNext and findPrevious step forward or
 * backward from the current selection and wrap around the ends of the text. Each hit goes through
 * selectMatch, which re-highlights the other occurrences, gives the current one its own span,
 * selects it and scrolls it to the middle of the view. searchText is the state all three entry
 * points share, so findNext and findPrevious do nothing until startSearch has stored a non-empty
 * query. A miss clears every highlight and shows a toast only once until the next hit.
 */
package net.ia.iawriter.editor;

import android.annotation.SuppressLint;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.widget.Toast;

import net.ia.iawriter.R;
import net.ia.iawriter.application.WriterApplication;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Handles find in text functions - next, previous, search etc.
 */
class SearchHelper {

    private WriterApplication app;
    private WriterEditText editText;
    private WriterScrollView scrollView;

    /**
     * Always held lowercased, so every lookup runs against a lowercased copy of the editor text.
     */
    private String searchText;
    /**
     * One span instance is reused for every current match; calling setSpan on a span that is
     * already attached moves it instead of adding a second one.
     */
    private BackgroundColorSpan currentMatchSpan;
    /**
     * Set to false after a miss toast and back to true on the next hit, so a run of misses (for
     * example while typing more characters) toasts once.
     */
    private boolean alertOnNotFound;

    SearchHelper(WriterApplication app, AppCompatActivity activity) {
        this.app = app;
        this.editText = activity.findViewById(R.id.editor);
        this.scrollView = activity.findViewById(R.id.editor_scroll_view);
        searchText = "";
        currentMatchSpan = new BackgroundColorSpan(WriterApplication.getThemeColor(R.attr.selection));
        alertOnNotFound = true;
    }

    private void selectMatch(int pos) {
        alertOnNotFound = true;
        // Must run before the removal below, because highlightAllMatches clears and re-adds every
        // all-matches span, which would bring back the one under pos.
        highlightAllMatches();
        Spannable s = editText.getText();
        // remove the all-matches highlight under the current match
        MDBackgroundColorSpan[] matchSpans = s.getSpans(pos, pos + searchText.length(),
                MDBackgroundColorSpan.class);
        for (MDBackgroundColorSpan matchSpan : matchSpans) {
            s.removeSpan(matchSpan);
        }
        s.setSpan(currentMatchSpan, pos, pos + searchText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        editText.setSelection(pos, pos + searchText.length());

        // scroll so the matched line is centred vertically
        double line = editText.getLayout().getLineForOffset(pos);
        double yMatch = (line + 0.5) * editText.getLineHeight();
        scrollView.smoothScrollTo(0, (int)yMatch - (scrollView.getHeight() / 2));
    }

    /**
     * Subclass used only as a marker, so clearMatchSpans can remove the all-matches highlights by
     * type without touching currentMatchSpan or other BackgroundColorSpans in the text.
     */
    @SuppressLint("ParcelCreator")
    class MDBackgroundColorSpan extends BackgroundColorSpan {
        MDBackgroundColorSpan(int color) { super(color); }
    }

    private void clearMatchSpans() {
        Spannable s = editText.getText();
        MDBackgroundColorSpan[] matchSpans = s.getSpans(0, s.length(),
                MDBackgroundColorSpan.class);
        for (MDBackgroundColorSpan matchSpan : matchSpans) {
            s.removeSpan(matchSpan);
        }
    }

    /**
     * Matches are found in a lowercased copy, and its offsets are used directly as span positions
     * in the editor text.
     */
    private void highlightAllMatches() {
        clearMatchSpans();
        // in texts of 10k chars or more, only highlight all matches for searches of at least 2 chars
        int maxTextSize = 10240;
        // A 12000-char text with a 1-char query skips highlighting, but the same text with a
        // 2-char query, or any text under 10240 chars, is highlighted.
        if (editText.getText().length() < maxTextSize || searchText.length() >= 2)
        {
            Spannable s = editText.getText();
            String text = s.toString().toLowerCase();
            int allPos = text.indexOf(searchText);
            while (allPos != -1) {
                s.setSpan(new MDBackgroundColorSpan(WriterApplication.getThemeColor(R.attr.secondary_selection)),
                        allPos, allPos + searchText.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Continuing after the end of the previous hit keeps the highlights from
                // overlapping, e.g. "aa" in "aaaa" matches at 0 and 2 only.
                allPos = text.indexOf(searchText, allPos + searchText.length());
            }
        }
    }

    private void reportNotFound() {
        clearSearch();
        // Clearing happens on every miss, but the toast only while alertOnNotFound is still true.
        if (alertOnNotFound) {
            app.showToastFromResource(R.string.search_nothing_found, Toast.LENGTH_SHORT);
        }
        alertOnNotFound = false;
    }

    void findNext() {
        if (searchText.length() < 1) {
            return;
        }
        // Searching from selectionEnd skips the match that selectMatch has just selected; if
        // nothing follows, the search restarts at offset 0.
        int pos = editText.getText().toString().toLowerCase().indexOf(searchText, editText.getSelectionEnd());
        if (pos < 0) {
            pos = editText.getText().toString().toLowerCase().indexOf(searchText, 0);
        }
        if (pos < 0) {
            reportNotFound();
            return;
        }

        selectMatch(pos);
    }

    void startSearch(String query) {
        searchText = query.toLowerCase();
        if (searchText.length() < 1) {
            clearSearch();
            return;
        }
        // Unlike findNext this starts at selectionStart, so a match that is already selected and
        // still fits the new query stays selected as the query is refined.
        int pos = editText.getText().toString().toLowerCase().indexOf(searchText, editText.getSelectionStart());
        if (pos < 0) {
            pos = editText.getText().toString().toLowerCase().indexOf(searchText, 0);
        }
        if (pos < 0) {
            reportNotFound();
            return;
        }

        selectMatch(pos);
    }

    void findPrevious() {
        if (searchText.length() < 1) {
            return;
        }
        // Starting at selectionStart - 1 skips the currently selected match; at offset 0 this is
        // -1, which finds nothing and falls through to the wrap below.
        int pos = editText.getText().toString().toLowerCase().lastIndexOf(searchText, editText.getSelectionStart() - 1);
        if (pos < 0) {
            // Wraps to the last occurrence in the whole text.
            pos = editText.getText().toString().toLowerCase().lastIndexOf(searchText, editText.length());
        }
        if (pos < 0) {
            reportNotFound();
            return;
        }

        selectMatch(pos);
    }

    /**
     * currentMatchSpan needs its own removal because clearMatchSpans only removes
     * MDBackgroundColorSpan instances.
     */
    void clearSearch() {
        clearMatchSpans();
        Spannable s = editText.getText();
        s.removeSpan(currentMatchSpan);
    }
}
