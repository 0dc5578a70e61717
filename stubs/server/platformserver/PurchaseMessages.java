package platformserver;

/** The platform server stand-in's answers for the recharge screen and its payment methods. */
final class PurchaseMessages {

    private PurchaseMessages() {
    }

    static void register(PlatformServer server) {
    }
}
