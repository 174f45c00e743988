/*
 * Passes a Java request-success signal into managed code: onSuccess carries no data and simply
 * calls a native method. That method is bound by the table the static block registers when the
 * class loads. The constructor attaches the managed counterpart.
 */
package mono.com.drivesync.android.provider;

public class GenericProviderRequest_OnSuccessListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.norsatia.android.provider.GenericProviderRequest.OnSuccessListener
{
/** @hide */
	public static final String __md_methods;
	// Registers the native method bindings with the Mono runtime
	static {
		// The single entry's signature ()V matches the argument-less onSuccess, and its name and
		// signature correspond to the native declaration below.
		__md_methods = 
			"n_onSuccess:()V:GetOnSuccessHandler:Com.Drivesync.Android.Provider.IGenericProviderRequestOnSuccessListenerInvoker, Aviva.Mobile.Components.Bindings.DriveSync.Provider.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Drivesync.Android.Provider.IGenericProviderRequestOnSuccessListenerImplementor, Aviva.Mobile.Components.Bindings.DriveSync.Provider.Droid", GenericProviderRequest_OnSuccessListenerImplementor.class, __md_methods);
	}

	public GenericProviderRequest_OnSuccessListenerImplementor ()
	{
		super ();
		// Creates the managed peer only for this exact class, not for subclasses
		if (getClass () == GenericProviderRequest_OnSuccessListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Drivesync.Android.Provider.IGenericProviderRequestOnSuccessListenerImplementor, Aviva.Mobile.Components.Bindings.DriveSync.Provider.Droid", "", this, new java.lang.Object[] {  });
	}

	public void onSuccess ()
	{
		n_onSuccess ();
	}

	private native void n_onSuccess ();

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		// Clearing empties the list but keeps the list object, and does nothing if no reference
		// was ever added.
		if (refList != null)
			refList.clear ();
	}
}
