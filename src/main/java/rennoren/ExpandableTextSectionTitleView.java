/*
 * Supplies a LinearLayout-based title view for an expandable text section whose logic lives in
 * managed code. It offers the four View constructor forms, so it can be built from code or
 * inflated from XML. Each constructor activates the managed peer with the same arguments. No
 * methods are overridden, so layout and drawing are LinearLayout's unless managed code changes
 * them.
 */
package rennoren;

public class ExpandableTextSectionTitleView
	extends android.widget.LinearLayout
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("Aviva.Mobile.Presentation.Droid.ExpandableText.ExpandableTextSectionTitleView, Aviva.Mobile.Presentation.Droid", ExpandableTextSectionTitleView.class, __md_methods);
	}


	public ExpandableTextSectionTitleView (android.content.Context context)
	{
		super (context);
		if (getClass () == ExpandableTextSectionTitleView.class)
			mono.android.TypeManager.Activate ("Aviva.Mobile.Presentation.Droid.ExpandableText.ExpandableTextSectionTitleView, Aviva.Mobile.Presentation.Droid", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
	}


	/**
	 * Layout inflation from XML uses this form and passes the parsed attributes.
	 */
	public ExpandableTextSectionTitleView (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
		// Managed parameter types are joined with colons in argument order, giving two entries
		// here for context and attrs.
		if (getClass () == ExpandableTextSectionTitleView.class)
			mono.android.TypeManager.Activate ("Aviva.Mobile.Presentation.Droid.ExpandableText.ExpandableTextSectionTitleView, Aviva.Mobile.Presentation.Droid", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, attrs });
	}


	public ExpandableTextSectionTitleView (android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr)
	{
		super (context, attrs, defStyleAttr);
		if (getClass () == ExpandableTextSectionTitleView.class)
			mono.android.TypeManager.Activate ("Aviva.Mobile.Presentation.Droid.ExpandableText.ExpandableTextSectionTitleView, Aviva.Mobile.Presentation.Droid", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { context, attrs, defStyleAttr });
	}


	public ExpandableTextSectionTitleView (android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super (context, attrs, defStyleAttr, defStyleRes);
		// Four colon-separated types match the four arguments, and the two ints map to
		// System.Int32.
		if (getClass () == ExpandableTextSectionTitleView.class)
			mono.android.TypeManager.Activate ("Aviva.Mobile.Presentation.Droid.ExpandableText.ExpandableTextSectionTitleView, Aviva.Mobile.Presentation.Droid", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib:System.Int32, mscorlib", this, new java.lang.Object[] { context, attrs, defStyleAttr, defStyleRes });
	}

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Clearing empties the list but keeps it, so later adds reuse it; if nothing was ever added,
	 * the call does nothing.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
