/*
 * Java peer for a managed overlay that extends BaseOverlayView_1. It adds only an onCreateView
 * forward; dialog creation and the resume, pause and destroy callbacks come from the parent's
 * forwards. Its constructors run the parent's first. The parent's activation check then fails for
 * this class, so exactly one managed object is created, by this class's own check.
 */
package nordavik;

public class UpdateOverlayView
	extends nordavik.BaseOverlayView_1
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	// Registers the managed handlers for the native methods below
	static {
		// Java initializes the superclass first, so the parent's four registrations happen before
		// this single onCreateView entry is registered.
		__md_methods = 
			"n_onCreateView:(Landroid/view/LayoutInflater;Landroid/view/ViewGroup;Landroid/os/Bundle;)Landroid/view/View;:GetOnCreateView_Landroid_view_LayoutInflater_Landroid_view_ViewGroup_Landroid_os_Bundle_Handler\n" +
			"";
		mono.android.Runtime.register ("Aviva.Mobile.Views.Droid.Mvx.Overlay.UpdateOverlayView, Aviva.Mobile.Views.Droid.Mvx", UpdateOverlayView.class, __md_methods);
	}


	public UpdateOverlayView ()
	{
		// The parent constructor skips activation here because getClass() is UpdateOverlayView,
		// not BaseOverlayView_1.
		super ();
		// Subclasses activate their own managed peer
		if (getClass () == UpdateOverlayView.class)
			mono.android.TypeManager.Activate ("Aviva.Mobile.Views.Droid.Mvx.Overlay.UpdateOverlayView, Aviva.Mobile.Views.Droid.Mvx", "", this, new java.lang.Object[] {  });
	}


	public UpdateOverlayView (int contentLayoutId)
	{
		super (contentLayoutId);
		if (getClass () == UpdateOverlayView.class)
			mono.android.TypeManager.Activate ("Aviva.Mobile.Views.Droid.Mvx.Overlay.UpdateOverlayView, Aviva.Mobile.Views.Droid.Mvx", "System.Int32, mscorlib", this, new java.lang.Object[] { contentLayoutId });
	}


	@Override
	public android.view.View onCreateView (android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState)
	{
		// The view is built by the managed handler; this class does no inflation of its own.
		return n_onCreateView (inflater, container, savedInstanceState);
	}

	private native android.view.View n_onCreateView (android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState);

	/**
	 * Because the two reference methods are overridden, this field, not the parent's private one,
	 * holds this instance's references.
	 */
	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
