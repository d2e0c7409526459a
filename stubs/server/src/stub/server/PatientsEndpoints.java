package stub.server;

import static stub.server.StubServer.*;

/** The stand-in's endpoints for patients. */
final class PatientsEndpoints {

    private PatientsEndpoints() {
    }

    static void register() {
    }
}
