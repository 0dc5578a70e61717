package platformserver;

/** The platform server stand-in's answers for China channel mode: channel login and pay. */
final class ChannelMessages {

    private ChannelMessages() {
    }

    static void register(PlatformServer server) {
    }
}
