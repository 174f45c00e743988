/*
 * Hands the three outcomes of a capture flow to managed code: an error, a completed capture set,
 * or a user exit code. Each public callback forwards its single argument to a matching native
 * method. All three methods are bound through one table that the static block registers at class
 * load. The constructor attaches the managed counterpart, and the reference list keeps
 * runtime-added objects reachable from this peer.
 */
package mono.com.onfido.android.sdk.capture;

public class Onfido_OnfidoResultListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.onfido.android.sdk.capture.Onfido.OnfidoResultListener
{
/** @hide */
	public static final String __md_methods;
	// Registers the native method bindings with the Mono runtime
	static {
		// There are three entries, one per callback, each naming its native method, JNI signature
		// and managed handler getter; all three share the same invoker type and assembly.
		__md_methods = 
			"n_onError:(Lcom/onfido/android/sdk/capture/errors/OnfidoException;)V:GetOnError_Lcom_onfido_android_sdk_capture_errors_OnfidoException_Handler:Com.Onfido.Android.Sdk.Capture.IOnfidoOnfidoResultListenerInvoker, Aviva.Mobile.Components.Bindings.OnfidoCaptureSdk.Droid\n" +
			"n_userCompleted:(Lcom/onfido/android/sdk/capture/upload/Captures;)V:GetUserCompleted_Lcom_onfido_android_sdk_capture_upload_Captures_Handler:Com.Onfido.Android.Sdk.Capture.IOnfidoOnfidoResultListenerInvoker, Aviva.Mobile.Components.Bindings.OnfidoCaptureSdk.Droid\n" +
			"n_userExited:(Lcom/onfido/android/sdk/capture/ExitCode;)V:GetUserExited_Lcom_onfido_android_sdk_capture_ExitCode_Handler:Com.Onfido.Android.Sdk.Capture.IOnfidoOnfidoResultListenerInvoker, Aviva.Mobile.Components.Bindings.OnfidoCaptureSdk.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Onfido.Android.Sdk.Capture.IOnfidoOnfidoResultListenerImplementor, Aviva.Mobile.Components.Bindings.OnfidoCaptureSdk.Droid", Onfido_OnfidoResultListenerImplementor.class, __md_methods);
	}

	public Onfido_OnfidoResultListenerImplementor ()
	{
		super ();
		// Creates the managed peer only for this exact class, not for subclasses
		if (getClass () == Onfido_OnfidoResultListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Onfido.Android.Sdk.Capture.IOnfidoOnfidoResultListenerImplementor, Aviva.Mobile.Components.Bindings.OnfidoCaptureSdk.Droid", "", this, new java.lang.Object[] {  });
	}

	/**
	 * Each callback is a one-line forward, so its argument reaches managed code unchanged and on
	 * the caller's thread.
	 */
	public void onError (com.onfido.android.sdk.capture.errors.OnfidoException p0)
	{
		n_onError (p0);
	}

	private native void n_onError (com.onfido.android.sdk.capture.errors.OnfidoException p0);


	public void userCompleted (com.onfido.android.sdk.capture.upload.Captures p0)
	{
		n_userCompleted (p0);
	}

	private native void n_userCompleted (com.onfido.android.sdk.capture.upload.Captures p0);


	public void userExited (com.onfido.android.sdk.capture.ExitCode p0)
	{
		n_userExited (p0);
	}

	private native void n_userExited (com.onfido.android.sdk.capture.ExitCode p0);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
