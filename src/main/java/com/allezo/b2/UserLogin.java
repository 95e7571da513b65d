/*
 * Builds the flat JSON object that describes a user. Every field is written as a string in a fixed
 * order, and the key is taken from EesySettings. appendProperty escapes backslashes and double
 * quotes, and turns null values into empty strings.
 */
package com.allezo.b2;

import java.io.IOException;

public class UserLogin {

    public static String makeJson(final String username, final String mail, final String fullname,
            final String role, final String department, final String city, final String country,
            final String roles, final String locale, final String sysroles, final String pk1)
            throws IOException {
        /*
         * { "username": "", "mail": "", "fullname": "", "role": "", "department": "",
         * "city": "", "country": "", "roles": "#COMMA# separated list", "locale": "",
         * "sysroles": "#COMMA# separated list", "pk1": "", "key": "" }
         */

        final StringBuilder sb = new StringBuilder();
        sb.append("{");

        // The first field is written without a leading comma, and every later one gets one through
        // appendNextProperty, so the object never has a trailing comma.
        appendProperty(sb, "username", username);
        appendNextProperty(sb, "mail", mail);
        appendNextProperty(sb, "fullname", fullname);
        appendNextProperty(sb, "role", role);
        appendNextProperty(sb, "department", department);
        appendNextProperty(sb, "city", city);
        appendNextProperty(sb, "country", country);
        appendNextProperty(sb, "roles", roles);
        appendNextProperty(sb, "locale", locale);
        appendNextProperty(sb, "sysroles", sysroles);
        appendNextProperty(sb, "pk1", pk1);
        appendNextProperty(sb, "key", EesySettings.getInstance().getKey());

        sb.append("}");

        return sb.toString();
    }

    private static void appendNextProperty(final StringBuilder sb, final String name,
            final String value) {

        sb.append(",");

        appendProperty(sb, name, value);

    }

    private static void appendProperty(final StringBuilder sb, final String name,
            final String value) {
        sb.append("\"").append(name).append("\"");
        sb.append(":");
        // For example, a"b becomes a\"b and a\b becomes a\\b. Backslashes are doubled first so
        // that the backslashes added for quotes are not doubled again.
        sb.append("\"")
                .append(value == null ? "" : value.replace("\\", "\\\\").replace("\"", "\\\""))
                .append("\"");
    }

}
