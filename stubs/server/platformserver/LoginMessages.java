package platformserver;

/** The platform server stand-in's answers for login screens, stored accounts and game servers. */
final class LoginMessages {

    private LoginMessages() {
    }

    static void register(PlatformServer server) {
    }
}
