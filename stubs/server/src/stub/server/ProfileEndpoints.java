package stub.server;

import static stub.server.StubServer.*;

/** The stand-in's endpoints for doctor profile and settings. */
final class ProfileEndpoints {

    private ProfileEndpoints() {
    }

    static void register() {
    }
}
