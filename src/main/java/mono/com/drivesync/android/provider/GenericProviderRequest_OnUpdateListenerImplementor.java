/*
 * Carries a Java request-update callback into managed code: onUpdate passes its untyped payload to
 * a native method. The Mono runtime binds that method to a managed handler through the table
 * registered in the static block. The constructor attaches the managed counterpart, and the two
 * reference methods let the runtime hold Java objects on this peer.
 */
package mono.com.drivesync.android.provider;

public class GenericProviderRequest_OnUpdateListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.norsatia.android.provider.GenericProviderRequest.OnUpdateListener
{
/** @hide */
	public static final String __md_methods;
	// Registers the native method bindings with the Mono runtime
	static {
		// The JNI signature takes java.lang.Object, so a payload of any type crosses unchanged,
		// and its meaning is left to the managed handler.
		__md_methods = 
			"n_onUpdate:(Ljava/lang/Object;)V:GetOnUpdate_Ljava_lang_Object_Handler:Com.Drivesync.Android.Provider.IGenericProviderRequestOnUpdateListenerInvoker, Aviva.Mobile.Components.Bindings.DriveSync.Provider.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Drivesync.Android.Provider.IGenericProviderRequestOnUpdateListenerImplementor, Aviva.Mobile.Components.Bindings.DriveSync.Provider.Droid", GenericProviderRequest_OnUpdateListenerImplementor.class, __md_methods);
	}

	public GenericProviderRequest_OnUpdateListenerImplementor ()
	{
		super ();
		// Creates the managed peer only for this exact class, not for subclasses
		if (getClass () == GenericProviderRequest_OnUpdateListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Drivesync.Android.Provider.IGenericProviderRequestOnUpdateListenerImplementor, Aviva.Mobile.Components.Bindings.DriveSync.Provider.Droid", "", this, new java.lang.Object[] {  });
	}

	public void onUpdate (java.lang.Object p0)
	{
		n_onUpdate (p0);
	}

	private native void n_onUpdate (java.lang.Object p0);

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
