package stub.server;

import static stub.server.StubServer.*;

/** The stand-in's endpoints for records and inquiries. */
final class RecordsEndpoints {

    private RecordsEndpoints() {
    }

    static void register() {
    }
}
