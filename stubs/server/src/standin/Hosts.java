package standin;

/** Every host the app calls, registered on the stand-in server. */
final class Hosts {
    private Hosts() {
    }

    static void registerAll(StandInServer server) {
        ForecastHost.register(server);
        ReportsHost.register(server);
        ApiHost.register(server);
        TyphoonHost.register(server);
    }
}
