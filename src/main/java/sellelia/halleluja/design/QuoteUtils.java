/*
 * Turns strings into double-quoted literals with escapes, and strips one pair of surrounding
 * quotes from a raw value. The "<unknown ssid>" marker and empty results become null.
 */
package sellelia.halleluja.design;

import kotlin.text.StringsKt;


import kotlin.jvm.internal.Intrinsics;

public abstract class QuoteUtils {

    /**
     * Builds the result in one pass over the chars, so an empty input gives just two quote marks.
     */
    public static final String quote(String s) {
        Intrinsics.checkNotNullParameter(s, "s");
        StringBuilder sb = new StringBuilder();
        sb.append('\"');
        int length = s.length();
        int i = 0;
        while (i < length) {
            char charAt = s.charAt(i);
            if (charAt == '\"') {
                sb.append("\\\"");
            } else {
                if (charAt == '\\') {
                    sb.append("\\\\");
                } else if (charAt < 32) {
                    // control characters are written as \\uXXXX escapes
                    String escaped = String.format("\\u%04x", (int) charAt);
                    Intrinsics.checkNotNullExpressionValue(escaped, "format(...)");
                    sb.append(escaped);
                } else {
                    // Every char from 32 upward, non-ASCII included, is copied as is; only the
                    // quote, the backslash and codes below 32 are escaped.
                    sb.append(charAt);
                }
            }
            i++;
        }
        sb.append('\"');
        String string = sb.toString();
        Intrinsics.checkNotNullExpressionValue(string, "toString(...)");
        return string;
    }

    /**
     * Returns null for the marker or an empty value; otherwise returns raw without one surrounding
     * pair of quotes, if it has one.
     */
    public static final String stripSsidQuotes(String raw) {
        Intrinsics.checkNotNullParameter(raw, "raw");
        if (Intrinsics.areEqual(raw, "<unknown ssid>") || raw.length() == 0) {
            return null;
        }
        // The length check keeps a lone quote mark from counting as both ends, so a one-char value
        // of just " is returned unchanged.
        if (raw.length() >= 2 && StringsKt.startsWith(raw, '\"', false) && StringsKt.endsWith(raw, '\"', false)) {
            raw = raw.substring(1, raw.length() - 1);
            Intrinsics.checkNotNullExpressionValue(raw, "substring(...)");
            // Without this check, an input of exactly two quote marks would come back as an empty
            // string.
            if (raw.length() == 0) {
                return null;
            }
        }
        return raw;
    }

}
