/*
 * The receiver compares the event extra with TAP's description before opening the app.
 */
package cx.d1.pushsdk.infra

/**
 * Interactions with a notification; description is the name sent in notify events.
 */
enum class D1PushSdkEventTypeEnum(val description: String) {
    ACTION("action"),
    REMOVE("remove"),
    TAP("tap"),
    LINK("link"),
    DISMISS("dismiss")
}
