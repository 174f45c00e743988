/*
 * Wraps a RecyclerView.ViewHolder for a managed type. The static block registers the class with
 * the mono.android runtime, with an empty method list. The constructor activates the managed
 * object with the view it was given. refList keeps added objects referenced until it is cleared.
 */
package crc64387d9268335d25cc;

public class BaseViewHolder_1
	extends androidx.recyclerview.widget.RecyclerView.ViewHolder
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("crc64387d9268335d25cc.BaseViewHolder`1, crc64387d9268335d25cc", BaseViewHolder_1.class, __md_methods);
	}


	public BaseViewHolder_1 (android.view.View p0)
	{
		super (p0);
		// Only an object of exactly this class is activated here, not an object of a subclass.
		if (getClass () == BaseViewHolder_1.class)
			mono.android.TypeManager.Activate ("crc64387d9268335d25cc.BaseViewHolder`1, crc64387d9268335d25cc", "Android.Views.View, Mono.Android", this, new java.lang.Object[] { p0 });
	}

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
