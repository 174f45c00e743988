/*
 * Wraps an Activity for a managed type. The static block registers this class with the
 * mono.android runtime under the managed type name, with an empty method list. A constructor
 * activates the managed peer only when the object is exactly this class.
 */
package crc64c0fdf2ce4daf367e;

public class BaseMyAvivaView_1
	extends android.app.Activity
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("crc64c0fdf2ce4daf367e.BaseMyAvivaView`1, crc64c0fdf2ce4daf367e", BaseMyAvivaView_1.class, __md_methods);
	}


	public BaseMyAvivaView_1 ()
	{
		super ();
		if (getClass () == BaseMyAvivaView_1.class)
			mono.android.TypeManager.Activate ("crc64c0fdf2ce4daf367e.BaseMyAvivaView`1, crc64c0fdf2ce4daf367e", "", this, new java.lang.Object[] {  });
	}


	public BaseMyAvivaView_1 (int p0)
	{
		// The framework class has no int constructor: the id goes to the managed constructor only.
		super ();
		if (getClass () == BaseMyAvivaView_1.class)
			mono.android.TypeManager.Activate ("crc64c0fdf2ce4daf367e.BaseMyAvivaView`1, crc64c0fdf2ce4daf367e", "System.Int32, mscorlib", this, new java.lang.Object[] { p0 });
	}

	/**
	 * Keeps every object passed to monodroidAddReference reachable until monodroidClearReferences.
	 * It stays null until the first add, and clearing it then does nothing.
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
