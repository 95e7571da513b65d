// Stand-in for Blackboard Learn, which no registry serves: written from the calls of the plug-in, not the real API.
package blackboard.persist;

/** A primary key; its external string looks like _12_1. */
public class Id {
    public final int pk;

    public Id(final int pk) {
        this.pk = pk;
    }

    public boolean isSet() {
        return true;
    }

    public String getExternalString() {
        return "_" + pk + "_1";
    }

    public String toExternalString() {
        return getExternalString();
    }
}
