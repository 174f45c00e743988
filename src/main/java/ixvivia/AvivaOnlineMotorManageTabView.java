/*
 * Java peer for a managed fragment. Its static block binds onCreateView to a managed handler when
 * the class loads. The constructors then create the managed counterpart, and view creation is
 * delegated to managed code via n_onCreateView. refList pins any objects the managed side asks to
 * keep alive until they are cleared.
 */
package ixvivia;

public class AvivaOnlineMotorManageTabView
	extends ixvotro.BaseFragment_1
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	// Registers the managed handlers for the native methods below
	static {
		// Format per line is name, JNI signature and handler-getter name, colon-separated and
		// newline-terminated.
		__md_methods = 
			"n_onCreateView:(Landroid/view/LayoutInflater;Landroid/view/ViewGroup;Landroid/os/Bundle;)Landroid/view/View;:GetOnCreateView_Landroid_view_LayoutInflater_Landroid_view_ViewGroup_Landroid_os_Bundle_Handler\n" +
			"";
		mono.android.Runtime.register ("MyAviva.Droid.Views.Products.Detail.Motor.AvivaOnline.Tabs.AvivaOnlineMotorManageTabView, MyAviva.Droid", AvivaOnlineMotorManageTabView.class, __md_methods);
	}


	public AvivaOnlineMotorManageTabView ()
	{
		super ();
		// Subclasses activate their own managed peer
		if (getClass () == AvivaOnlineMotorManageTabView.class)
			mono.android.TypeManager.Activate ("MyAviva.Droid.Views.Products.Detail.Motor.AvivaOnline.Tabs.AvivaOnlineMotorManageTabView, MyAviva.Droid", "", this, new java.lang.Object[] {  });
	}


	public AvivaOnlineMotorManageTabView (int contentLayoutId)
	{
		super (contentLayoutId);
		// The empty signature in the other constructor means parameterless; this one names
		// System.Int32 so the managed int constructor receives contentLayoutId.
		if (getClass () == AvivaOnlineMotorManageTabView.class)
			mono.android.TypeManager.Activate ("MyAviva.Droid.Views.Products.Detail.Motor.AvivaOnline.Tabs.AvivaOnlineMotorManageTabView, MyAviva.Droid", "System.Int32, mscorlib", this, new java.lang.Object[] { contentLayoutId });
	}


	@Override
	public android.view.View onCreateView (android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState)
	{
		return n_onCreateView (inflater, container, savedInstanceState);
	}

	private native android.view.View n_onCreateView (android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState);

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The null check allows creation on first use; later calls append to the same list, and
		// duplicates are kept.
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		// Clearing keeps the list object for reuse, and it is a no-op if nothing was ever added.
		if (refList != null)
			refList.clear ();
	}
}
