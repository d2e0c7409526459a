package stub.server;

import static stub.server.StubServer.*;

/** The stand-in's endpoints for doctors network and consultations. */
final class DoctorsEndpoints {

    private DoctorsEndpoints() {
    }

    static void register() {
    }
}
