/*
 * Ties this Java view holder to a managed peer registered with the Mono runtime. With an empty
 * method table it overrides nothing. It only passes the view to the superclass, activates the peer
 * with that same view, and keeps references the peer asks it to hold.
 */
package pelrorel;

public class DisplayDataBufferParagraphWithHeaderViewHolder
	extends crc64387d9268335d25cc.BaseViewHolder_1
	implements
		mono.android.IGCUserPeer
{
public static final String __md_methods;
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("Aviva.Mobile.Presentation.Droid.Offers.Buffer.DisplayDataBufferParagraphWithHeaderViewHolder, Aviva.Mobile.Presentation.Droid", DisplayDataBufferParagraphWithHeaderViewHolder.class, __md_methods);
	}


	public DisplayDataBufferParagraphWithHeaderViewHolder (android.view.View view)
	{
		super (view);
		// The signature string tells the runtime to pick the managed constructor that takes one
		// Android View. Activation is skipped for subclasses.
		if (getClass () == DisplayDataBufferParagraphWithHeaderViewHolder.class)
			mono.android.TypeManager.Activate ("Aviva.Mobile.Presentation.Droid.Offers.Buffer.DisplayDataBufferParagraphWithHeaderViewHolder, Aviva.Mobile.Presentation.Droid", "Android.Views.View, Mono.Android", this, new java.lang.Object[] { view });
	}

	/**
	 * The list is created on the first added reference. Clearing empties it but leaves it
	 * allocated for later adds.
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
