/*
 * Static string helpers that keep no state. They cover joining an iterator's items, splitting by a
 * regex into a mutable list, finding the earliest match among several tags, replacing keys from a
 * map, and replacing text in place inside a StringBuilder.
 */
package weldelia.marungbaehr.de.weldelia.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

public class StringUtils {
    public static String join(Iterator<?> iter, String separator) {
        // shortcut, if there are no elements
        if (!iter.hasNext()) {
            return "";
        }
        Object first = iter.next();
        // shortcut, if there is only one element
        if (!iter.hasNext()) {
            return first != null ? first.toString() : "";
        }
        // Two or more elements
        StringBuffer buf = new StringBuffer(256);
        if (first != null) {
            buf.append(first);
        }
        while (iter.hasNext()) {
            if (separator != null) {
                buf.append(separator);
            }
            Object obj = iter.next();
            if (obj != null) {
                buf.append(obj);
            }
        }
        return buf.toString();
    }

    public static ArrayList<String> split(String str, String sep){
        // The separator is a regex, and String.split drops trailing empty strings. For example,
        // "a,b,," split by "," gives [a, b].
        String[] result = str.split(sep);
        ArrayList<String> resultList = new ArrayList<>();
        resultList.addAll(Arrays.asList(result));
        return resultList;
    }

    /**
     * Returns the smallest position, at or after startFrom, where any tag occurs, or -1 if none
     * does. For example, tags "<b>" and "<i>" in "x<i>y<b>" give 1.
     */
    public static int indexOf(String[] arr, String text, int startFrom){
        int indexFirstTag = -1;
        for(int i=0; i<arr.length; i++){
            String tag = arr[i];
            int tempIndex = text.indexOf(tag, startFrom);
            if(tempIndex > -1 && (tempIndex < indexFirstTag || indexFirstTag == -1)){
                indexFirstTag = tempIndex;
            }
        }
        return indexFirstTag;
    }

    /**
     * Each key is wrapped as prefix + key + suffix. For example, {"x" → "1"} with "{" and "}"
     * turns "a{x}b" into "a1b". In case-insensitive mode only the prefix and suffix are quoted:
     * the key is read as a regex, the value as a replacement pattern, and "{X}" also matches.
     */
    public static String mapReplace(Map<String, String> map, String target, String prefix, String Suffix, boolean caseInsensetiv) {
        if(caseInsensetiv) {
            if(prefix != null) prefix = Pattern.quote(prefix);
            if(Suffix != null) Suffix = Pattern.quote(Suffix);
        }
        for (Map.Entry<String, String> entry : map.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();

            if(prefix == null) prefix = "";
            String replaceRegEx = prefix + key;
            if(Suffix != null) replaceRegEx += Suffix;

            if(!caseInsensetiv) {
                target = target.replace(replaceRegEx, value);
            } else {
                target = target.replaceAll("(?i)" + replaceRegEx, value);
            }
        }
        return target;
    }

    /**
     * Searching resumes after each inserted text, so a replacement that contains the search text
     * is not matched again. For example, "a" → "aa" turns "ab" into "aab" and stops.
     */
    public static void replaceAll(StringBuilder builder, String from, String to)
    {
        int index = builder.indexOf(from);
        while (index != -1)
        {
            builder.replace(index, index + from.length(), to);
            index += to.length(); // Move to the end of the replacement
            index = builder.indexOf(from, index);
        }
    }
}
