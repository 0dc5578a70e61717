package platformserver;

/** The platform server stand-in's answers for customer service, help documents and uploads. */
final class CustomerMessages {

    private CustomerMessages() {
    }

    static void register(PlatformServer server) {
    }
}
