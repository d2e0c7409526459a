package stub.server;

import static stub.server.StubServer.*;

/** The stand-in's endpoints for prescribing. */
final class PrescribeEndpoints {

    private PrescribeEndpoints() {
    }

    static void register() {
    }
}
