package stub.server;

import static stub.server.StubServer.*;

/** The stand-in's endpoints for doctor store and orders. */
final class StoreEndpoints {

    private StoreEndpoints() {
    }

    static void register() {
    }
}
