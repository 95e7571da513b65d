// Stand-in for Blackboard Learn, which no registry serves: written from the calls of the plug-in, not the real API.
package blackboard.persist;

public class KeyNotFoundException extends PersistenceException {
    public KeyNotFoundException(final String message) {
        super(message);
    }
}
