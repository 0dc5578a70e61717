package platformserver;

/** The platform server stand-in's answers for startup and package info (get_game_package_info, get_payment_info, payment methods, goods, order check, batch_request, logs). */
final class StartupMessages {

    private StartupMessages() {
    }

    static void register(PlatformServer server) {
    }
}
