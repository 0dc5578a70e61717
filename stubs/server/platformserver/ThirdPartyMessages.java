package platformserver;

/** The platform server stand-in's answers for third-party accounts: sign-in, bind, unbind, player lookup, share. */
final class ThirdPartyMessages {

    private ThirdPartyMessages() {
    }

    static void register(PlatformServer server) {
    }
}
