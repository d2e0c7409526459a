package stub.server;

import static stub.server.StubServer.*;

/** The stand-in's endpoints for messages and chat. */
final class ChatEndpoints {

    private ChatEndpoints() {
    }

    static void register() {
    }
}
