// Stands in for the Onfido document-capture SDK's ExitCode, why the user left the flow. Only the
// type is used; no constant is.
package com.onfido.android.sdk.capture;

/**
 * Declares no constants, so values() is empty here, unlike the SDK's enum.
 */
public enum ExitCode
{
}
