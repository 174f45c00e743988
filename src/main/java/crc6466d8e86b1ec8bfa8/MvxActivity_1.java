/*
 * Wraps an Activity for a managed type, registered with the mono.android runtime in the static
 * block with an empty method list. Each constructor calls the framework's no-argument constructor.
 * Then, only for an object of exactly this class, it activates the managed peer with that
 * constructor's signature and arguments.
 */
package crc6466d8e86b1ec8bfa8;

public class MvxActivity_1
	extends android.app.Activity
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("crc6466d8e86b1ec8bfa8.MvxActivity`1, crc6466d8e86b1ec8bfa8", MvxActivity_1.class, __md_methods);
	}


	public MvxActivity_1 ()
	{
		super ();
		if (getClass () == MvxActivity_1.class)
			mono.android.TypeManager.Activate ("crc6466d8e86b1ec8bfa8.MvxActivity`1, crc6466d8e86b1ec8bfa8", "", this, new java.lang.Object[] {  });
	}


	public MvxActivity_1 (int p0)
	{
		// The framework class has no int constructor: the id goes to the managed constructor only.
		super ();
		if (getClass () == MvxActivity_1.class)
			mono.android.TypeManager.Activate ("crc6466d8e86b1ec8bfa8.MvxActivity`1, crc6466d8e86b1ec8bfa8", "System.Int32, mscorlib", this, new java.lang.Object[] { p0 });
	}

	/**
	 * Created on the first add. Clearing before any add does nothing. Until cleared, it keeps
	 * every added object referenced.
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
