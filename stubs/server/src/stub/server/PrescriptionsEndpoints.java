package stub.server;

import static stub.server.StubServer.*;

/** The stand-in's endpoints for prescriptions kept. */
final class PrescriptionsEndpoints {

    private PrescriptionsEndpoints() {
    }

    static void register() {
    }
}
