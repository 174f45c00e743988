// Stands in for the Onfido document-capture SDK's Captures, the documents and faces captured by a
// completed flow. Only the type is used.
package com.onfido.android.sdk.capture.upload;

/**
 * Holds no document or face here, unlike the SDK's class, which carries what the flow captured.
 */
public class Captures
{
}
