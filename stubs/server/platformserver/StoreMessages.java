package platformserver;

/** The platform server stand-in's answers for store billing: Google Play, Amazon, OneStore. */
final class StoreMessages {

    private StoreMessages() {
    }

    static void register(PlatformServer server) {
    }
}
