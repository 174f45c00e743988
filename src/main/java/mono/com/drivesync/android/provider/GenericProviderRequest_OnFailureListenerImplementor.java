/*
 * Routes a Java request-failure callback into managed code: onFailure passes the exception to a
 * native method, bound through the method table that the static block registers when the class
 * loads. The constructor attaches the managed counterpart. The reference list keeps added objects
 * strongly reachable from this peer until it is cleared.
 */
package mono.com.drivesync.android.provider;

public class GenericProviderRequest_OnFailureListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.norsatia.android.provider.GenericProviderRequest.OnFailureListener
{
/** @hide */
	public static final String __md_methods;
	// Registers the native method bindings with the Mono runtime
	static {
		__md_methods = 
			"n_onFailure:(Ljava/lang/Exception;)V:GetOnFailure_Ljava_lang_Exception_Handler:Com.Drivesync.Android.Provider.IGenericProviderRequestOnFailureListenerInvoker, Aviva.Mobile.Components.Bindings.DriveSync.Provider.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Drivesync.Android.Provider.IGenericProviderRequestOnFailureListenerImplementor, Aviva.Mobile.Components.Bindings.DriveSync.Provider.Droid", GenericProviderRequest_OnFailureListenerImplementor.class, __md_methods);
	}

	public GenericProviderRequest_OnFailureListenerImplementor ()
	{
		super ();
		// Creates the managed peer only for this exact class, not for subclasses
		if (getClass () == GenericProviderRequest_OnFailureListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Drivesync.Android.Provider.IGenericProviderRequestOnFailureListenerImplementor, Aviva.Mobile.Components.Bindings.DriveSync.Provider.Droid", "", this, new java.lang.Object[] {  });
	}

	public void onFailure (java.lang.Exception p0)
	{
		// The exception reaches the managed handler unchanged and on the caller's thread, since a
		// native call does not switch threads.
		n_onFailure (p0);
	}

	private native void n_onFailure (java.lang.Exception p0);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// As with any ArrayList, null and duplicate entries are accepted and kept.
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
