/*
 * Internal exception with a fixed message marking an offline event.
 */
package cx.d1.pushsdk.exceptions

internal class D1PushSdkOfflineException : Exception("Offline Event")
