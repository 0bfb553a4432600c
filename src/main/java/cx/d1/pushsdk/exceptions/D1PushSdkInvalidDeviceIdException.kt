/*
 * Internal exception with a fixed message about an empty device ID.
 */
package cx.d1.pushsdk.exceptions

internal class D1PushSdkInvalidDeviceIdException : Exception("Device ID dont be empty")
