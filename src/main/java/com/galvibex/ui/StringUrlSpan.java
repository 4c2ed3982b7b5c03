/*
 * Builds a SpannableString of URL spans from plain text plus a compact span description, and
 * converts back again. getSpanData writes each URLSpan as start;end;[clickLink;]url, with entries
 * joined by ¶, and the constructor parses that format to reattach MyURLSpan or StringSpanInfo
 * spans. fromSpannable rewrites a text so that each span covers its display text, while fullString
 * replaces each span with its URL and returns plain text. Parcel support writes the text and then
 * the span data as two strings, and CREATOR reads them back in that order through the constructor.
 */
package com.galvibex.ui;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.URLSpan;

import com.solronex.helper.HTMLEntity;
import com.solronex.ui.MyURLSpan;
import com.solronex.ui.StringSpanInfo;

import java.util.Arrays;
import java.util.Comparator;

public class StringUrlSpan extends SpannableString implements Parcelable {

    /**
     * s is span data in the getSpanData format; null or empty gives text without spans. Offsets
     * index into source, so source must be the text the data was written from.
     */
    public StringUrlSpan(CharSequence source, String s) {
        super(source);
        if(!TextUtils.isEmpty(s)) {
            String[] parts = s.split("¶");
            for(int i = 0; i < parts.length; i++) {
                String urlSpanDateStr = parts[i];
                String spans[] = urlSpanDateStr.split(";");
                int start = Integer.valueOf(spans[0]);
                int end =   Integer.valueOf(spans[1]);
                CharSequence full = source.subSequence(start, end);
                // Three fields mean start;end;url, and four fields mean start;end;clickLink;url;
                // any other field count adds no span for that entry.
                if(spans.length == 3)
                {
                    // When the covered text equals the URL, a plain MyURLSpan is enough; otherwise
                    // StringSpanInfo keeps both the URL and the covered text.
                    if(full.equals(spans[2]))
                        setSpan(new MyURLSpan(spans[2]), start, end, 0);
                    else
                        setSpan(new StringSpanInfo(spans[2], full), start, end, 0);
                }
                else if(spans.length == 4)
                {
                    // In four-field entries the click link sits in the third field and the URL in
                    // the fourth.
                    setSpan(new StringSpanInfo(spans[3], full, spans[2]), start, end, 0);
                }
            }
        }
    }

    public static StringUrlSpan fromSpannable(boolean ignorePictureUrls, Spannable spannable)
    {
        SpannableStringBuilder newString = new SpannableStringBuilder();
        int cursor =  0;
        String str = spannable.toString();
        URLSpan[] spans = spannable.getSpans(0, spannable.length(), URLSpan.class);
        // The cursor only moves forward, so spans must be handled in order of their start offset.
        Arrays.sort(spans, new SpanComparator(spannable));
        for (int i = 0; i < spans.length; i++) {
            int start = spannable.getSpanStart(spans[i]);
            int end = spannable.getSpanEnd(spans[i]);

            // A span that starts before the cursor overlaps the previous one, so no gap text is
            // copied for it.
            if (start > cursor) {
                newString.append(str.substring(cursor, start));
            }

            CharSequence shortURL = spans[i] instanceof StringSpanInfo ? ((StringSpanInfo) spans[i]).display : spans[i].getURL();
            int lastStart = newString.length();
            if(ignorePictureUrls)
            {
                if (!shortURL.toString().contains("pic.twitter.com")) {
                    newString.append(shortURL);
                    newString.setSpan(spans[i], lastStart, lastStart + shortURL.length(), 0);
                }
            }
            else
            {
                newString.append(shortURL);
                newString.setSpan(spans[i], lastStart, lastStart + shortURL.length(), 0);
            }
            // The next gap copy starts after the old range, even if its replacement text was
            // dropped.
            cursor =  end;
        }
        newString.append(str.substring(cursor, str.length()));
        // Null span data makes the constructor add no spans of its own; the spans already set on
        // newString are copied by the SpannableString constructor.
        return new StringUrlSpan(newString, null);
    }

    public static StringUrlSpan fromSpannable(Spannable spannable)
    {
        // Keeps picture links.
        return fromSpannable(false, spannable);
    }

    /**
     * Returns a status string with expanded URLs
     *
     * @param ss - a string which contains spans
     * @return PURE Java string NOT THE SPANNABLE
     */
    public static String fullString(StringUrlSpan ss)
    {
        SpannableStringBuilder newString = new SpannableStringBuilder();
        int cursor =  0;
        String str = ss.toString();
        URLSpan[] spans = ss.getSpans(0, ss.length(), URLSpan.class);
        Arrays.sort(spans, new SpanComparator(ss));
        for (int i = 0; i < spans.length; i++) {
            int start = ss.getSpanStart(spans[i]);
            int end = ss.getSpanEnd(spans[i]);

            if (start > cursor) {
                newString.append(str.substring(cursor, start));
            }

            // Both branches call getURL, so every span's range is replaced by its URL and not by
            // its display text.
            CharSequence shortURL = spans[i] instanceof StringSpanInfo ? ((StringSpanInfo) spans[i]).getURL() : spans[i].getURL();
            int lastStart = newString.length();
            {
                newString.append(shortURL);
                // Spans set here are lost, because only newString.toString() is returned.
                newString.setSpan(spans[i], lastStart, lastStart + shortURL.length(), 0);
            }
            cursor =  end;
        }
        newString.append(str.substring(cursor, str.length()));
        return newString.toString();
    }

    /**
     * Edits builder in place, replacing each &...; sequence that is found in
     * HTMLEntity.escapeEntityMap. An "&" whose sequence is not in the map is left as it is, and
     * the scan moves on one character later. An "&" with no ";" after it stops the scan.
     */
    public static SpannableStringBuilder unescape(SpannableStringBuilder builder)
     {
        for (int i = 0; i < builder.length(); i++) {
            // The string is rebuilt on each pass, so the search sees the replacements already
            // made.
            i = builder.toString().indexOf("&", i);
            if (i == -1) break;
            int end = builder.toString().indexOf(";", i);
            if (end == -1) break;
            String entity = builder.toString().substring(i, end + 1);
            String replacement = HTMLEntity.escapeEntityMap.get(entity);

            if (replacement != null)
                builder.replace(i, end + 1, replacement);
        }
         return builder;
     }

    /**
     * Serializes the URL spans as start;end;[clickLink;]url entries separated by ¶
     * @return the serialized span data
     */
    public String getSpanData() {
        return getSpanData(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The text must be written before the span data, because CREATOR reads the two strings in
        // that order.
        dest.writeString(this.toString());
        dest.writeString(getSpanData() );
    }

    public URLSpan[] getSpans()
    {
        return getSpans(0, length(), URLSpan.class);
    }

    public static final Creator<StringUrlSpan> CREATOR = new Creator<StringUrlSpan>() {
        @Override
        public StringUrlSpan createFromParcel(Parcel source) {
            // Java evaluates the arguments left to right, so the first string read is the text and
            // the second is the span data.
            return new StringUrlSpan(source.readString(), source.readString());
        }

        @Override
        public StringUrlSpan[] newArray(int size) {
            return new StringUrlSpan[size];
        }
    };

    /**
     * Serializes the URL spans as start;end;[clickLink;]url entries separated by ¶
     * @param spanned a Spannable containing URL spans
     * @return the serialized span data, empty if there are no URL spans
     */
    public static String getSpanData(Spannable spanned) {
        // Entries follow the getSpans order; the constructor sets each entry independently, so the
        // order does not matter.
        URLSpan[] spans = spanned.getSpans(0, spanned.length(), URLSpan.class);
        if(spans.length == 0)
            return  "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < spans.length; i++) {
            if(sb.length() != 0)
                sb.append("¶");
            sb.append(spanned.getSpanStart(spans[i]));
            sb.append(';');
            sb.append(spanned.getSpanEnd(spans[i]));
            sb.append(';');
            if(spans[i] instanceof StringSpanInfo )
            {
                // save the custom url links only if they differ from URL
                StringSpanInfo si = (StringSpanInfo)spans[i];
                // The click link is written only when it differs from the URL, which gives the
                // four-field form; otherwise the entry has three fields.
                if(si.clickLink != null && !si.clickLink.equals(spans[i].getURL() ))
                {
                    sb.append(si.clickLink);
                    sb.append(';');
                }
            }
            sb.append(spans[i].getURL());
        }

        return sb.toString();
    }

    static class SpanComparator implements Comparator<Object> {
        private final Spannable src;

        public SpanComparator(Spannable src) {
            this.src = src;
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            // Span offsets are bounded by the text length, so the subtraction cannot overflow.
            return src.getSpanStart(lhs) - src.getSpanStart(rhs);
        }
    }
}
