/*
 * Wraps an Activity for a managed type. The static block registers the class with the mono.android
 * runtime, with an empty method list. Both constructors build the framework Activity without
 * arguments. Then, unless the object belongs to a subclass, they activate the managed peer,
 * passing the managed constructor's signature and arguments.
 */
package crc6496a497fa76d18792;

public class BaseProductDetailView_1
	extends android.app.Activity
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("crc6496a497fa76d18792.BaseProductDetailView`1, crc6496a497fa76d18792", BaseProductDetailView_1.class, __md_methods);
	}


	public BaseProductDetailView_1 ()
	{
		super ();
		if (getClass () == BaseProductDetailView_1.class)
			mono.android.TypeManager.Activate ("crc6496a497fa76d18792.BaseProductDetailView`1, crc6496a497fa76d18792", "", this, new java.lang.Object[] {  });
	}


	public BaseProductDetailView_1 (int p0)
	{
		// The framework class has no int constructor: the id goes to the managed constructor only.
		super ();
		if (getClass () == BaseProductDetailView_1.class)
			mono.android.TypeManager.Activate ("crc6496a497fa76d18792.BaseProductDetailView`1, crc6496a497fa76d18792", "System.Int32, mscorlib", this, new java.lang.Object[] { p0 });
	}

	/**
	 * Holds strong references to added objects until monodroidClearReferences runs. The list is
	 * created lazily on the first add.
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
