/*
 * Uses the same pattern for a vehicle detail screen. The class registers itself when loaded, and
 * each constructor activates the managed peer. monodroidAddReference holds objects that the
 * managed side needs kept alive from here.
 */
package elnebex;

public class VehicleDetailView
	extends crc6496a497fa76d18792.BaseProductDetailView_1
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("MyAviva.Droid.Views.Products.Detail.Motor.VehicleDetailView, MyAviva.Droid", VehicleDetailView.class, __md_methods);
	}


	public VehicleDetailView ()
	{
		super ();
		// The empty parameter-type string selects the managed no-argument constructor; subclasses
		// skip this check and activate themselves.
		if (getClass () == VehicleDetailView.class)
			mono.android.TypeManager.Activate ("MyAviva.Droid.Views.Products.Detail.Motor.VehicleDetailView, MyAviva.Droid", "", this, new java.lang.Object[] {  });
	}


	public VehicleDetailView (int contentLayoutId)
	{
		super (contentLayoutId);
		if (getClass () == VehicleDetailView.class)
			mono.android.TypeManager.Activate ("MyAviva.Droid.Views.Products.Detail.Motor.VehicleDetailView, MyAviva.Droid", "System.Int32, mscorlib", this, new java.lang.Object[] { contentLayoutId });
	}

	private java.util.ArrayList refList;
	/**
	 * The list is created on the first add and keeps duplicates, since nothing checks whether an
	 * object is already held.
	 */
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
