/*
 * Scans each message's raw description HTML for a rating div and an impression-pixel image and
 * stores what it finds on the FeedMessage. It then hands the same text to the inherited split. A
 * value that fails to parse is logged and skipped, leaving that field unset.
 */
package com.evririo.lockscreen.plugins.rss.engine;

import android.content.Context;
import android.util.Pair;

import com.evririo.lockscreen.utils.Logger;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parser that parses rating and additionally adds impression url to a {@link FeedMessage}.
 */
public class RatingImpressionParser extends HtmlRssFeedSource {

    private static final String  TAG                = RatingImpressionParser.class.getSimpleName();
    /**
     * Captures the text inside the first div tagged class="rating", and [^>]+ needs at least one
     * character, such as a space, before class. MULTILINE only changes ^ and $, so the element
     * must sit on one line.
     */
    private static final Pattern RATING_PATTERN     = Pattern.compile(
            "<div[^>]+class=\"rating\".*?>(.*?)</div>",
            Pattern.MULTILINE);
    /**
     * Needs a self-closing img with class="impression_pixel" and a space before src, and group 1
     * is the src value.
     */
    private static final Pattern IMPRESSION_PATTERN = Pattern
            .compile(
                    "<img[^>]+class=\"impression_pixel\".*? src=\"(.*?)\".*?/>",
                    Pattern.MULTILINE);

    public RatingImpressionParser(String url, Context context) {
        super(url, true, context);
    }


    @Override
    protected Pair<String, String> splitDescription(final String descriptionSeed,
            final FeedMessage message) {
        parseRating(descriptionSeed, message);
        parseImpressionUrl(descriptionSeed, message);
        return super.splitDescription(descriptionSeed, message);
    }

    private void parseRating(String descriptionSeed, FeedMessage message) {
        final Matcher matcher = RATING_PATTERN.matcher(descriptionSeed);
        if (matcher.find()) {
            try {
                // Example: a div holding 4.5 gives 4.5f, while text such as "4.5 stars" throws and
                // the rating stays null.
                message.setRating(Float.valueOf(matcher.group(1)));
            } catch (NumberFormatException e) {
                Logger.d(TAG, "unexpected format", e);
            }
        }
    }

    private void parseImpressionUrl(String descriptionSeed, FeedMessage message) {
        final Matcher matcher = IMPRESSION_PATTERN.matcher(descriptionSeed);
        if (matcher.find()) {
            try {
                // The URL round-trip checks the format, so only a parseable URL with a known
                // protocol is stored.
                message.setImpressionUrl(new URL(matcher.group(1)).toExternalForm());
            } catch (MalformedURLException e) {
                Logger.d(TAG, "unexpected format", e);
            }
        }
    }

}
