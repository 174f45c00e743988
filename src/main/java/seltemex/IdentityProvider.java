/*
 * Supplies an identity to the trip manager's identity callback by asking the managed side for it.
 * The static block links n_getIdentity to its handler and the constructor creates the managed
 * peer, so getIdentity can return the native result unchanged.
 */
package seltemex;

public class IdentityProvider
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.norsatia.android.trips.DsTripManager.DsIdentityCallback
{
	public static final String __md_methods;
	// Binds the native methods to their managed implementations.
	static {
		__md_methods = 
			"n_getIdentity:()Lcom/melriro/mobile/android/common/Identity;:GetGetIdentityHandler:Com.Drivesync.Android.Trips.DsTripManager/IDsIdentityCallbackInvoker, Aviva.Mobile.Components.Bindings.Ims.TripDetectionUmbrella.Droid\n" +
			"";
		mono.android.Runtime.register ("Aviva.Mobile.Components.Droid.MyDrive.IdentityProvider, Aviva.Mobile.Components.Droid", IdentityProvider.class, __md_methods);
	}


	public IdentityProvider ()
	{
		super ();
		if (getClass () == IdentityProvider.class)
			mono.android.TypeManager.Activate ("Aviva.Mobile.Components.Droid.MyDrive.IdentityProvider, Aviva.Mobile.Components.Droid", "", this, new java.lang.Object[] {  });
	}


	/**
	 * Runs synchronously: the Identity comes straight back from the managed implementation.
	 */
	public com.melriro.mobile.android.common.Identity getIdentity ()
	{
		return n_getIdentity ();
	}

	private native com.melriro.mobile.android.common.Identity n_getIdentity ();

	/**
	 * Stays null until the runtime adds a first reference, then keeps every added object reachable
	 * from Java until it is cleared.
	 */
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
