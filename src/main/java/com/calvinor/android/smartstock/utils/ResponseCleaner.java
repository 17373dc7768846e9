package com.calvinor.android.smartstock.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Makes a finance JSON response parseable: drops a leading "//" guard and turns JavaScript "\xNN"
 * escapes, which JSON does not allow, into "\\u00NN".
 */
public final class ResponseCleaner {

    private static final Pattern HEX_ESCAPE = Pattern.compile("\\\\x([0-9a-fA-F]{2})");

    public static String clean(String response) {
        if (response == null) {
            return null;
        }
        String text = response.trim();
        if (text.startsWith("//")) {
            text = text.substring(2).trim();
        }
        Matcher m = HEX_ESCAPE.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement("\\u00" + m.group(1)));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
