/*
 * Finds entity references with one regex and replaces each one through decode. Text that is null
 * or has no '&' is returned unchanged, and any reference decode cannot resolve is kept exactly as
 * written.
 */
package com.calvinor.android.smartstockinter.translate;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns names and news text as the finance feeds send them (HTML entities such as "&amp;" or
 * "&#39;") into plain text.
 */
public final class NameTranslator {

    /**
     * Group 1 is the body between & and ;. For example, "&#39;" gives "#39", which decode turns
     * into 39, an apostrophe. "&#1a;" also matches, because hex digits are allowed without the x.
     */
    private static final Pattern ENTITY = Pattern.compile("&(#[xX]?[0-9a-fA-F]+|[a-zA-Z]+);");

    public static String translate(String text) {
        if (text == null || text.indexOf('&') < 0) {
            return text;
        }
        Matcher m = ENTITY.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            // quoteReplacement keeps a '$' or '\' in the decoded text from being read as a group
            // reference.
            m.appendReplacement(sb, Matcher.quoteReplacement(decode(m.group(1), m.group())));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static String decode(String entity, String original) {
        if (entity.charAt(0) == '#') {
            try {
                boolean hex = entity.length() > 1 && (entity.charAt(1) == 'x' || entity.charAt(1) == 'X');
                // "#1a" makes the decimal parse throw, and a code point above the Unicode range
                // makes toChars throw. In both cases the catch keeps the original reference.
                int code = hex ? Integer.parseInt(entity.substring(2), 16) : Integer.parseInt(entity.substring(1));
                return new String(Character.toChars(code));
            } catch (Exception e) {
                return original;
            }
        }
        if (entity.equals("amp")) return "&";
        if (entity.equals("quot")) return "\"";
        if (entity.equals("apos")) return "'";
        if (entity.equals("lt")) return "<";
        if (entity.equals("gt")) return ">";
        // A non-breaking space becomes a plain space.
        if (entity.equals("nbsp")) return " ";
        // Unknown names such as "&copy;" are kept as written.
        return original;
    }
}
