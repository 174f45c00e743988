/*
 * Runs an onboarding carousel screen whose onCreate and onStart are both handled in managed code.
 * The class registers those two overrides when loaded, and the constructors activate the managed
 * peer. Each lifecycle call crosses into a native method, and neither Java override calls super
 * itself.
 */
package prilelio;

public class AppCarouselView
	extends crc64cb92cf010376b820.CarouselView_1
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		// There are two entries, one per routed lifecycle method; onStart takes no arguments,
		// hence the ()V signature.
		__md_methods = 
			"n_onCreate:(Landroid/os/Bundle;)V:GetOnCreate_Landroid_os_Bundle_Handler\n" +
			"n_onStart:()V:GetOnStartHandler\n" +
			"";
		mono.android.Runtime.register ("MyAviva.Droid.Views.Onboarding.AppCarouselView, MyAviva.Droid", AppCarouselView.class, __md_methods);
	}


	public AppCarouselView ()
	{
		super ();
		if (getClass () == AppCarouselView.class)
			mono.android.TypeManager.Activate ("MyAviva.Droid.Views.Onboarding.AppCarouselView, MyAviva.Droid", "", this, new java.lang.Object[] {  });
	}


	public AppCarouselView (int contentLayoutId)
	{
		super (contentLayoutId);
		if (getClass () == AppCarouselView.class)
			mono.android.TypeManager.Activate ("MyAviva.Droid.Views.Onboarding.AppCarouselView, MyAviva.Droid", "System.Int32, mscorlib", this, new java.lang.Object[] { contentLayoutId });
	}


	public void onCreate (android.os.Bundle savedInstanceState)
	{
		n_onCreate (savedInstanceState);
	}

	private native void n_onCreate (android.os.Bundle savedInstanceState);


	/**
	 * Android calls this after onCreate and again on each restart, so the managed work behind it
	 * may run several times per instance.
	 */
	public void onStart ()
	{
		n_onStart ();
	}

	private native void n_onStart ();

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
