package messenger.core.addressbook.soap;

import messenger.core.util.GUID;

/**
 * Holds the GUID passed at construction. It has no accessor, so the value is not readable from
 * outside the class.
 */
public class MsnUserEndpoint {
    /**
     * GUID
     */
    private final GUID guid;

    /**
     * Initializes a new instance of the MsnUserEndpoint class.
     * @param guid The GUID.
     */
    public MsnUserEndpoint(final GUID guid) {
        this.guid = guid;
    }
}
