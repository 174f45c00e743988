/*
 * Java peer of the managed type "ixvotro.BaseFragment`1": a class loaded as a framework Fragment
 * whose creation also creates the managed object behind it through the Mono runtime.
 */
package ixvotro;

public class BaseFragment_1
	extends android.app.Fragment
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		// Registers this Java class with its managed type when the class loads; the method list is
		// empty, so no Java method is routed to managed code.
		mono.android.Runtime.register ("ixvotro.BaseFragment`1, ixvotro", BaseFragment_1.class, __md_methods);
	}


	public BaseFragment_1 ()
	{
		super ();
		// Only an exact instance activates here, so a subclass's constructor can activate its own
		// managed type.
		if (getClass () == BaseFragment_1.class)
			mono.android.TypeManager.Activate ("ixvotro.BaseFragment`1, ixvotro", "", this, new java.lang.Object[] {  });
	}


	public BaseFragment_1 (int p0)
	{
		// The framework class has no int constructor: the id goes to the managed constructor only.
		super ();
		if (getClass () == BaseFragment_1.class)
			mono.android.TypeManager.Activate ("ixvotro.BaseFragment`1, ixvotro", "System.Int32, mscorlib", this, new java.lang.Object[] { p0 });
	}

	/**
	 * Holds objects passed in by monodroidAddReference so they stay reachable from Java until
	 * monodroidClearReferences.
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
