package stub.server;

import static stub.server.StubServer.*;

/** The stand-in's endpoints for money. */
final class MoneyEndpoints {

    private MoneyEndpoints() {
    }

    static void register() {
    }
}
