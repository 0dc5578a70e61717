package platformserver;

/** The platform server stand-in's answers for push, diagnostics and log uploads. */
final class PushMessages {

    private PushMessages() {
    }

    static void register(PlatformServer server) {
    }
}
