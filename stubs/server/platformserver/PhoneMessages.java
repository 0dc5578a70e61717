package platformserver;

/** The platform server stand-in's answers for phone-first account views (mobile_login, mobile_bind). */
final class PhoneMessages {

    private PhoneMessages() {
    }

    static void register(PlatformServer server) {
    }
}
