// Stand-in for Blackboard Learn, which no registry serves: written from the calls of the plug-in, not the real API.
package blackboard.data.user;

import blackboard.persist.Id;

public class User {
    private final Object[] row;

    /** A row of dbo.users: pk1, user_id, email, firstname, lastname, department, city, country, locale. */
    public User(final Object[] row) {
        this.row = row;
    }

    public Id getId() {
        return new Id((Integer) row[0]);
    }

    public String getUserName() {
        return (String) row[1];
    }

    public String getEmailAddress() {
        return (String) row[2];
    }

    public String getGivenName() {
        return (String) row[3];
    }

    public String getFamilyName() {
        return (String) row[4];
    }

    public String getDepartment() {
        return (String) row[5];
    }

    public String getCity() {
        return (String) row[6];
    }

    public String getCountry() {
        return (String) row[7];
    }

    public String getLocale() {
        return (String) row[8];
    }
}
