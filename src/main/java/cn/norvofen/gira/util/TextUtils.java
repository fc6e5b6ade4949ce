/*
 * String helpers that strip HTML, check for non-empty text and email form, read a UTF-8 stream
 * into one string, and parse "key:=value" pairs separated by ";;" into an ordered map.
 */
package cn.norvofen.gira.util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class TextUtils {
    public static final String DELIMITER = ";;";
    public static final String ASSIGNATION = ":=";
    public static String EMAIL_REGEX = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";

    public static String removeHtmlTag(String html) {
        if (html != null && html != "") {
            // Removes entities of one to ten letters first, then tags, then any leftover ( / > ) <
            // characters. For example, "a&amp;<b>x</b>" becomes "ax".
            html = html.replaceAll("\\&[a-zA-Z]{1,10};", "").replaceAll("<[^>]*>", "");
            if (html != "") {
                html = html.replaceAll("[(/>)<]", "");
            }
        }
        return html;
    }

    public static boolean isTextValid(final String text) {
        return text != null && !text.equals("");
    }

    public static boolean isTextEmail(final String text) {
        // Pattern.matches requires the whole text to match.
        return isTextValid(text) && Pattern.matches(EMAIL_REGEX, text);
    }

    /**
     * Line breaks are lost because readLine strips them and lines are joined directly. Any failure
     * returns null, and closing the stream is left to the caller.
     */
    public static String stringFromStream(InputStream is) {
        String one;
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(is, "utf-8"));
            StringBuffer sb = new StringBuffer();
            while ((one = br.readLine()) != null) {
                sb.append(one);
            }
            return sb.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * "a:=1;;b:=2" gives {a=1, b=2} in input order. Each token splits at its first ":=", and a
     * token without ":=" throws. A repeated key keeps the later value, and null or empty input
     * gives an empty map.
     */
    public static Map<String, String> parseProps(String props) {
        LinkedHashMap<String, String> propMap = new LinkedHashMap<String, String>();
        if (props != null && props.length() > 0) {
            int separatorLength = ASSIGNATION.length();
            String[] tokens = props.split(DELIMITER);
            for (String token : tokens) {
                int index = token.indexOf(ASSIGNATION);
                if (index == -1) {
                    throw new IllegalArgumentException("Parse ERROR");
                }
                String key = token.substring(0, index);
                String value = token.substring(index + separatorLength);
                propMap.put(key, value);
            }
        }
        return propMap;
    }
}
