/*
 * Acts as a Java Factory whose products are built on the managed side. The static block registers
 * n_make, the constructor activates the managed peer, and make returns the native result as a
 * plain Object.
 */
package seltemex;

public class SessionProviderFactory
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.melriro.mobile.android.common.Factory
{
	public static final String __md_methods;
	// Binds the native methods to their managed implementations.
	static {
		__md_methods = 
			"n_make:()Ljava/lang/Object;:GetMakeHandler:Com.Melriro.Mobile.Android.Common.IFactoryInvoker, Aviva.Mobile.Components.Bindings.Ims.Common.Droid\n" +
			"";
		mono.android.Runtime.register ("Aviva.Mobile.Components.Droid.MyDrive.SessionProviderFactory, Aviva.Mobile.Components.Droid", SessionProviderFactory.class, __md_methods);
	}


	public SessionProviderFactory ()
	{
		super ();
		if (getClass () == SessionProviderFactory.class)
			mono.android.TypeManager.Activate ("Aviva.Mobile.Components.Droid.MyDrive.SessionProviderFactory, Aviva.Mobile.Components.Droid", "", this, new java.lang.Object[] {  });
	}


	/**
	 * The managed implementation decides the returned type, so callers must cast it to the type
	 * they expect.
	 */
	public java.lang.Object make ()
	{
		return n_make ();
	}

	private native java.lang.Object n_make ();

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Empties the list but keeps it allocated; before any add, refList is null and this does
	 * nothing.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
