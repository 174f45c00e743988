/*
 * Ties an Android screen to its managed peer in the Mono runtime. Loading the class registers it,
 * and each constructor activates the managed counterpart. onCreate is handed to managed code
 * through a native method. The reference list keeps Java objects reachable from this instance on
 * behalf of the managed side.
 */
package elnebex;

public class AvivaOnlineMotorChangeDateView
	extends crc64c0fdf2ce4daf367e.BaseMyAvivaView_1
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each entry is a native method name, its JNI signature and the managed handler, ending in
		// a newline; only onCreate is routed here.
		__md_methods = 
			"n_onCreate:(Landroid/os/Bundle;)V:GetOnCreate_Landroid_os_Bundle_Handler\n" +
			"";
		mono.android.Runtime.register ("MyAviva.Droid.Views.Products.Detail.Motor.AvivaOnlineMotorChangeDateView, MyAviva.Droid", AvivaOnlineMotorChangeDateView.class, __md_methods);
	}


	public AvivaOnlineMotorChangeDateView ()
	{
		super ();
		// Only the exact class activates here, so a subclass can activate its own peer instead of
		// creating a second one.
		if (getClass () == AvivaOnlineMotorChangeDateView.class)
			mono.android.TypeManager.Activate ("MyAviva.Droid.Views.Products.Detail.Motor.AvivaOnlineMotorChangeDateView, MyAviva.Droid", "", this, new java.lang.Object[] {  });
	}


	public AvivaOnlineMotorChangeDateView (int contentLayoutId)
	{
		super (contentLayoutId);
		if (getClass () == AvivaOnlineMotorChangeDateView.class)
			mono.android.TypeManager.Activate ("MyAviva.Droid.Views.Products.Detail.Motor.AvivaOnlineMotorChangeDateView, MyAviva.Droid", "System.Int32, mscorlib", this, new java.lang.Object[] { contentLayoutId });
	}


	public void onCreate (android.os.Bundle savedInstanceState)
	{
		n_onCreate (savedInstanceState);
	}

	private native void n_onCreate (android.os.Bundle savedInstanceState);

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
