// Stands in for the Onfido document-capture SDK's Onfido entry point; only its nested result
// listener, which the SDK calls when a capture flow ends, is used.
package com.onfido.android.sdk.capture;

/**
 * Declares no methods here, unlike the SDK's interface, which also starts a capture flow and
 * passes its result on to the listener.
 */
public interface Onfido
{
	interface OnfidoResultListener
	{
		void userCompleted (com.onfido.android.sdk.capture.upload.Captures captures);
		void userExited (ExitCode exitCode);
		void onError (com.onfido.android.sdk.capture.errors.OnfidoException exception);
	}
}
