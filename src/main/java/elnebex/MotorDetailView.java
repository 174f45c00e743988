/*
 * Registers a product detail screen with the Mono runtime and activates its managed peer from
 * either constructor. No lifecycle methods are routed here, so behaviour comes from the base class
 * and the managed peer.
 */
package elnebex;

public class MotorDetailView
	extends crc6496a497fa76d18792.BaseProductDetailView_1
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		// The string is empty because no Java overrides are routed, so registration only maps the
		// type.
		__md_methods = 
			"";
		mono.android.Runtime.register ("MyAviva.Droid.Views.Products.Detail.Motor.MotorDetailView, MyAviva.Droid", MotorDetailView.class, __md_methods);
	}


	public MotorDetailView ()
	{
		super ();
		if (getClass () == MotorDetailView.class)
			mono.android.TypeManager.Activate ("MyAviva.Droid.Views.Products.Detail.Motor.MotorDetailView, MyAviva.Droid", "", this, new java.lang.Object[] {  });
	}


	public MotorDetailView (int contentLayoutId)
	{
		super (contentLayoutId);
		// "System.Int32, mscorlib" picks the managed constructor that matches the single int
		// argument.
		if (getClass () == MotorDetailView.class)
			mono.android.TypeManager.Activate ("MyAviva.Droid.Views.Products.Detail.Motor.MotorDetailView, MyAviva.Droid", "System.Int32, mscorlib", this, new java.lang.Object[] { contentLayoutId });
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
