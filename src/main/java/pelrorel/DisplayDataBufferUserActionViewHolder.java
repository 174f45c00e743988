/*
 * Gives this Java view holder a managed peer registered through the Mono runtime. An empty method
 * table means it overrides nothing. It only builds the superclass and the peer from the view and
 * keeps references alive on the peer's behalf until they are cleared.
 */
package pelrorel;

public class DisplayDataBufferUserActionViewHolder
	extends crc64387d9268335d25cc.BaseViewHolder_1
	implements
		mono.android.IGCUserPeer
{
public static final String __md_methods;
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("Aviva.Mobile.Presentation.Droid.Offers.Buffer.DisplayDataBufferUserActionViewHolder, Aviva.Mobile.Presentation.Droid", DisplayDataBufferUserActionViewHolder.class, __md_methods);
	}


	public DisplayDataBufferUserActionViewHolder (android.view.View view)
	{
		super (view);
		// The peer is created only for an instance of exactly this class, through the managed
		// constructor that takes an Android View.
		if (getClass () == DisplayDataBufferUserActionViewHolder.class)
			mono.android.TypeManager.Activate ("Aviva.Mobile.Presentation.Droid.Offers.Buffer.DisplayDataBufferUserActionViewHolder, Aviva.Mobile.Presentation.Droid", "Android.Views.View, Mono.Android", this, new java.lang.Object[] { view });
	}

	/**
	 * The list is created on the first add and holds strong references until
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
