/*
 * Wraps a DialogFragment for a managed type. The static block registers the class with the
 * mono.android runtime, with an empty method list. After the framework's no-argument constructor,
 * each constructor activates the managed peer for an object of exactly this class, passing that
 * constructor's signature and arguments.
 */
package crc64db62d61d9af52c56;

public class MvxDialogFragment_1
	extends android.app.DialogFragment
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("crc64db62d61d9af52c56.MvxDialogFragment`1, crc64db62d61d9af52c56", MvxDialogFragment_1.class, __md_methods);
	}


	public MvxDialogFragment_1 ()
	{
		super ();
		if (getClass () == MvxDialogFragment_1.class)
			mono.android.TypeManager.Activate ("crc64db62d61d9af52c56.MvxDialogFragment`1, crc64db62d61d9af52c56", "", this, new java.lang.Object[] {  });
	}


	public MvxDialogFragment_1 (int p0)
	{
		// The framework class has no int constructor: the id goes to the managed constructor only.
		super ();
		if (getClass () == MvxDialogFragment_1.class)
			mono.android.TypeManager.Activate ("crc64db62d61d9af52c56.MvxDialogFragment`1, crc64db62d61d9af52c56", "System.Int32, mscorlib", this, new java.lang.Object[] { p0 });
	}

	/**
	 * Created on the first add. It holds strong references to the added objects until
	 * monodroidClearReferences empties it.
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
