package standin;

/** For tests: reports.example stops answering (503 on every call) until restored. */
public final class ReportsOutage {
    private ReportsOutage() {
    }

    public static void begin() {
        StandInServer.start().host("reports.example", r -> r.text(503, "text/plain", "down"));
    }

    public static void end() {
        ReportsHost.register(StandInServer.start());
    }
}
