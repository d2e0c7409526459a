package stub.server;

import static stub.server.StubServer.*;

import com.google.gson.JsonObject;

/** The stand-in's app version check: the latest version (seed-update.json) when it is newer than the caller's. */
final class UpdateEndpoints {

    private UpdateEndpoints() {
    }

    static void register() {
        ENDPOINTS.put("checkAppVersion", p -> {
            JsonObject latest = store.getAsJsonObject("appLatestVersion");
            JsonObject r = ack();
            if (newer(latest.get("version").getAsString(), p.getOrDefault("version", "0"))) {
                r.addProperty("version", latest.get("version").getAsString());
                r.addProperty("content", latest.get("content").getAsString());
                r.addProperty("url", latest.get("url").getAsString());
            }
            return r;
        });
    }

    private static boolean newer(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.parseInt(i < x.length ? x[i] : "0") - Integer.parseInt(i < y.length ? y[i].replaceAll("\\D", "") : "0");
            if (d != 0) {
                return d > 0;
            }
        }
        return false;
    }
}
