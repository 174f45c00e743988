// Stands in for the Onfido document-capture SDK's OnfidoException, the error a failed flow ends
// with. Only the type is used.
package com.onfido.android.sdk.capture.errors;

public class OnfidoException extends Exception
{
}
