/*
 * Runs a security-feature onboarding screen on the same carousel base, with only onCreate handed
 * to managed code. Other lifecycle methods keep the base class behaviour. Loading the class
 * registers it with the Mono runtime, and each constructor activates the managed peer.
 */
package prilelio;

public class SecurityFeatureOnboardingView
	extends crc64cb92cf010376b820.CarouselView_1
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onCreate:(Landroid/os/Bundle;)V:GetOnCreate_Landroid_os_Bundle_Handler\n" +
			"";
		mono.android.Runtime.register ("MyAviva.Droid.Views.Onboarding.SecurityFeatureOnboardingView, MyAviva.Droid", SecurityFeatureOnboardingView.class, __md_methods);
	}


	public SecurityFeatureOnboardingView ()
	{
		super ();
		if (getClass () == SecurityFeatureOnboardingView.class)
			mono.android.TypeManager.Activate ("MyAviva.Droid.Views.Onboarding.SecurityFeatureOnboardingView, MyAviva.Droid", "", this, new java.lang.Object[] {  });
	}


	public SecurityFeatureOnboardingView (int contentLayoutId)
	{
		super (contentLayoutId);
		// Activation happens after super returns, so the managed peer is created only once the
		// base carousel constructor has finished.
		if (getClass () == SecurityFeatureOnboardingView.class)
			mono.android.TypeManager.Activate ("MyAviva.Droid.Views.Onboarding.SecurityFeatureOnboardingView, MyAviva.Droid", "System.Int32, mscorlib", this, new java.lang.Object[] { contentLayoutId });
	}


	/**
	 * The bundle is null on first creation and holds the earlier saved state after recreation; it
	 * goes to the managed handler unchanged.
	 */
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
