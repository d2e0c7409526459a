package stub.server;

import static stub.server.StubServer.*;

/** The stand-in's endpoints for patient education and forum. */
final class ContentEndpoints {

    private ContentEndpoints() {
    }

    static void register() {
    }
}
