package unnamed;

/**
 * The client state byte sent with every request (request record 2).
 */
public final class ClientState {

    /**
     * Returns the current client state flags; no state flag is defined by
     * this client, so it reports none.
     */
    public static final byte current() {
        return 0;
    }
}
