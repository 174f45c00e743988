/*
 * Wraps an Activity for a managed type. The class is registered with the mono.android runtime when
 * it loads, with an empty method list. Each constructor activates the managed peer with its own
 * signature, but only for an object of exactly this class.
 */
package crc64cb92cf010376b820;

public class CarouselView_1
	extends android.app.Activity
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("crc64cb92cf010376b820.CarouselView`1, crc64cb92cf010376b820", CarouselView_1.class, __md_methods);
	}


	public CarouselView_1 ()
	{
		super ();
		if (getClass () == CarouselView_1.class)
			mono.android.TypeManager.Activate ("crc64cb92cf010376b820.CarouselView`1, crc64cb92cf010376b820", "", this, new java.lang.Object[] {  });
	}


	public CarouselView_1 (int p0)
	{
		// The framework class has no int constructor: the id goes to the managed constructor only.
		super ();
		if (getClass () == CarouselView_1.class)
			mono.android.TypeManager.Activate ("crc64cb92cf010376b820.CarouselView`1, crc64cb92cf010376b820", "System.Int32, mscorlib", this, new java.lang.Object[] { p0 });
	}

	/**
	 * Lazily created list that keeps added objects referenced. A clear before the first add finds
	 * null and does nothing.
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
