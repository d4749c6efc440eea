/*
 * Finds URLs in comment text and either swaps each for a tappable "[ Type ]" label or an ellipsis,
 * or replaces them all with a fixed string. The label type comes from the URL's first path segment
 * via getUrlType. parseAndFormatURLs edits the builder, then calls setClickable to attach click,
 * underline and colour spans, and reports taps through URLClickedListener. setSeekBarTintColor
 * tints a SeekBar's thumb and progress drawables with one colour.
 */
package com.zenvira.library.utils;

import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Patterns;
import android.view.View;
import android.widget.SeekBar;

import com.zenvira.library.Log;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonUtils {

    public static final String TAG = "CommonUtils";

    public static Pattern getUrlPattern() {
        // A fresh Pattern is compiled per call. Group 1 starts at the scheme or "www", takes one
        // optional character and then a run of non-space, so trailing punctuation such as a final
        // "." is part of the match.
        return Pattern.compile("\\b(https://|http://|www).?[^\\s]+", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
    }

    public static String getUrlType(String url) {
        String type = "Website";

        if (url != null && url.length() > 0) {
            Uri uri = Uri.parse(url);
            List<String> segments = uri.getPathSegments();
            String start = segments.size() > 0 ? segments.get(0) : "";

            if (start != null && start.length() > 0) {
                if (start.equalsIgnoreCase("sound")) {
                    type = "Sound";
                } else if (start.equalsIgnoreCase("tag")) {
                    type = "Tag";
                } else if (start.equalsIgnoreCase("search")) {
                    type = "Search";
                } else if (start.equalsIgnoreCase("download")) {
                    type = "Download";
                } else if (start.equalsIgnoreCase("user")) {
                    type = "User";
                }
            }
        }

        return type;
    }

    public static boolean isUrl(String text) {
        if (text == null || text.length() == 0) {
            return false;
        }

        // matches() needs the whole text to be one URL; text that merely contains a URL gives
        // false.
        Matcher matcher = Patterns.WEB_URL.matcher(text);
        return matcher.matches();
    }

    public static SpannableStringBuilder parseAndFormatURLs(SpannableStringBuilder text, boolean allLinks, int color, URLClickedListener clickListener) {
        // The test is case-sensitive while the pattern is not, so text whose links are only "www"
        // or upper-case "HTTP" is returned unchanged.
        if (text.toString().contains("http")) {
            Pattern p = getUrlPattern();
            Matcher m = p.matcher(text);

            while (m.find()) {
                int start = m.start(1);
                int end = m.end();
                final String url = text.subSequence(start, end).toString();

                // Without allLinks only URLs containing that host text become labels; every other
                // URL is shortened to "...".
                if (allLinks || url.contains("audiohub.example")) {
                    String type = getUrlType(url);
                    final String label = String.format(Locale.US, "[ %s ]", type);

                    // The replacement shifts every later offset, which is why the matcher is
                    // rebuilt below and why setClickable is told to search from start.
                    text = text.replace(start, end, label);

                    // The empty updateDrawState drops ClickableSpan's default link colour and
                    // underline, so the look comes only from the spans added in setClickable.
                    text = setClickable(text, label, start, color, new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            Log.d(TAG, "Tapped link with Type: " + type + " Url: " + url);
                            clickListener.onURLClicked(url, label);
                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {
                            // Nothing
                        }
                    });
                } else {
                    text = text.replace(start, end, "...");
                }

                // The new matcher rescans from the beginning; the loop ends because neither a "[
                // Type ]" label nor "..." matches the pattern, so each pass removes one match.
                m = p.matcher(text);
                m.reset();
            }
        }

        return text;
    }

    public static String replaceURLs(String comment, String with) {
        // String.replace swaps every occurrence of the matched text, so a URL that appears twice
        // is replaced in one pass.
        if (comment.contains("http")) {
            Pattern p = getUrlPattern();
            Matcher m = p.matcher(comment);

            while (m.find()) {
                int start = m.start(1);
                int end = m.end();

                comment = comment.replace(comment.substring(start, end), with);

                m = p.matcher(comment);
                m.reset();
            }
        }

        return comment;
    }

    public static SpannableStringBuilder setClickable(SpannableStringBuilder content, String match, int from, int color, ClickableSpan span) {
        String string = content.toString();
        // Searching from the given offset finds the label just inserted there, not an earlier
        // identical label; a miss gives -1 and the content is returned untouched.
        int start = string.indexOf(match, from);
        int end = start + match.length();

        if(start < 0 || end <= 0) {
            return content;
        }

        content.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Underline only the text inside "[ ... ]" labels
        int underlineStart = start;
        int underlineEnd = end;
        if(match.startsWith("[") && match.endsWith("]")) {
            // For "[ Sound ]" at offset 10, click and colour cover 10 to 19 while the underline
            // covers 12 to 17, just the word "Sound".
            underlineStart += 2;
            underlineEnd -= 2;
        }

        content.setSpan(new UnderlineSpan(), underlineStart, underlineEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        content.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return content;
    }

    public static void setSeekBarTintColor(SeekBar seekBar, int color) {
        if (seekBar != null) {
            Drawable seekBarThumb = seekBar.getThumb();
            Drawable seekBarProgress = seekBar.getProgressDrawable();

            // Both drawables must exist; otherwise the SeekBar is left as is.
            if (seekBarThumb != null && seekBarProgress != null) {
                seekBarThumb = Utils.mutableCopy(seekBarThumb);
                seekBarProgress = Utils.mutableCopy(seekBarProgress);

                // SRC_IN paints the colour only where each drawable is opaque, keeping its shape
                // and alpha.
                ColorFilter cf = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
                seekBarThumb.setColorFilter(cf);
                seekBarProgress.setColorFilter(cf);

                seekBar.setThumb(seekBarThumb);
                seekBar.setProgressDrawable(seekBarProgress);
            }
        }
    }

    /**
     * The second argument receives the bracketed label text shown in place of the URL, not a URL.
     */
    public interface URLClickedListener {
        void onURLClicked(String url, String linkUrl);
    }

}
