/*
 * Finds web links in text and either strips them out or turns them into bracketed, colored,
 * clickable labels named after the link's first path segment. getUrlPattern supplies the matcher
 * for both replaceURLs and parseAndFormatURLs, getUrlType picks the label text, and setClickable
 * attaches click, underline and color spans to the label. A URLClickedListener receives the
 * original link and its label when a label is tapped.
 */
package com.zenvira.library;

import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Patterns;
import android.view.View;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonUtils {

    public static final String TAG = "CommonUtils";

    public interface URLClickedListener {
        public void onURLClicked(String url, String label);
    }

    public static Pattern getUrlPattern() {
        String urlRegex = "\\b(https://|http://|www).?[^\\s]+";
        return Pattern.compile(urlRegex,
                Pattern.CASE_INSENSITIVE | Pattern.MULTILINE
                        | Pattern.DOTALL);
    }

    public static String getUrlType(String url) {
        String type = "Website";
        if(url != null && url.length() > 0) {
            Uri uri = Uri.parse(url);
            String firstSegment = "";
            List<String> paths = uri.getPathSegments();
            if(paths.size() > 0) {
                firstSegment = paths.get(0);
            }
            if(firstSegment != null && firstSegment.length() > 0) {
                if(firstSegment.equalsIgnoreCase("sound")) {
                    type = "Sound";
                } else if(firstSegment.equalsIgnoreCase("tag")) {
                    type = "Tag";
                } else if(firstSegment.equalsIgnoreCase("search")) {
                    type = "Search";
                } else if(firstSegment.equalsIgnoreCase("download")) {
                    type = "Download";
                } else if(firstSegment.equalsIgnoreCase("user")) {
                    type = "User";
                }
            }
        }
        return type;
    }

    public static boolean isUrl(String url) {

        if(url == null || url.length() == 0) {
            return false;
        }

        // matches() requires the whole string to be a URL, so text that merely contains one
        // returns false.
        return Patterns.WEB_URL.matcher(url).matches();
    }

    public static String replaceURLs(String string, String replaceWith) {

        // The string must be non-null, and the scan runs only when it contains a lowercase http,
        // so text holding only www links comes back unchanged.
        if (string.contains("http")) {
            Matcher urlMatcher;
            Pattern urlPattern = getUrlPattern();
            urlMatcher = urlPattern.matcher(string);
            while (urlMatcher.find()) {
                int matchStart = urlMatcher.start(1);
                int matchEnd = urlMatcher.end();

                String fullUrlContainsHttp = string.substring(matchStart, matchEnd);

                // String.replace swaps every copy of the matched URL, and the matcher is rebuilt
                // on the new string because the old offsets no longer apply.
                string = string.replace(fullUrlContainsHttp, replaceWith);
                urlMatcher = urlPattern.matcher(string);
                urlMatcher.reset();
            }
        }

        return string;
    }

    public static SpannableStringBuilder parseAndFormatURLs(SpannableStringBuilder builder, boolean alwaysShow,
                                                            final int color, final URLClickedListener clickListener) {

        String string = builder.toString();
        if (string.contains("http")) {
            Matcher urlMatcher;
            Pattern urlPattern = getUrlPattern();
            urlMatcher = urlPattern.matcher(builder);
            while (urlMatcher.find()) {
                int matchStart = urlMatcher.start(1);
                int matchEnd = urlMatcher.end();

                String fullUrlContainsHttp = builder.subSequence(matchStart, matchEnd).toString();

                // A link gets a label when alwaysShow is set or it contains that domain; any other
                // link becomes an ellipsis.
                boolean acceptedUrl = alwaysShow || fullUrlContainsHttp.contains("whitenoisemarket.com");

                if (acceptedUrl) {
                    final String url = fullUrlContainsHttp;
                    final String type = getUrlType(url);
                    final String label = String.format(Locale.US, "[ %s ]", type);
                    // SpannableStringBuilder.replace edits the caller's builder in place, and
                    // setClickable searches from matchStart so the span lands on this label rather
                    // than an earlier identical one.
                    builder = builder.replace(matchStart, matchEnd, label);
                    CommonUtils.setClickable(builder, label, matchStart, color, new ClickableSpan() {
                        @Override
                        public void updateDrawState(TextPaint ds) {

                        }

                        @Override
                        public void onClick(View widget) {
                            Log.d(TAG, "Tapped link with Type: " + type + " Url: " + url);
                            clickListener.onURLClicked(url, label);
                        }
                    });
                } else {
                    final String placeholder = "...";
                    builder = builder.replace(matchStart, matchEnd, placeholder);
                }

                // Rescanning from the start still moves forward, because the labels and ellipses
                // already written contain nothing the pattern matches.
                urlMatcher = urlPattern.matcher(builder);
                urlMatcher.reset();
            }
        }
        return builder;
    }

    public static SpannableStringBuilder setClickable(SpannableStringBuilder builder, String clickable, int startIndex, int color, ClickableSpan span) {

        String fullText = builder.toString();
        int start = fullText.indexOf(clickable, startIndex);
        int end = start + clickable.length();
        if (start >= 0 && end > 0) {
            builder.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            int underlineStart = start;
            int underlineEnd = end;
            if (clickable.startsWith("[") && clickable.endsWith("]")) {
                // Keeps the underline inside the brackets: for "[ Tag ]" placed at 10 to 17, only
                // 12 to 15, the word Tag, is underlined.
                underlineStart += 2;
                underlineEnd -= 2;
            }
            builder.setSpan(new UnderlineSpan(), underlineStart, underlineEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            builder.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return builder;
    }

}
