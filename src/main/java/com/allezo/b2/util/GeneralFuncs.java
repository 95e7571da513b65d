package com.allezo.b2.util;

import java.util.List;

public class GeneralFuncs {

    /**
     * The items as quoted JavaScript strings separated by commas, to stand inside an array literal.
     */
    public static String commaSeparate(final List<String> items) {
        final StringBuilder sb = new StringBuilder();
        for (final String item : items) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append("'").append(item.replace("\\", "\\\\").replace("'", "\\'")).append("'");
        }
        return sb.toString();
    }
}
