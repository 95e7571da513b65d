// Stand-in for Blackboard Learn, which no registry serves: written from the calls of the plug-in, not the real API.
package blackboard.persist;

public class PersistenceException extends Exception {
    public PersistenceException(final String message) {
        super(message);
    }
}
