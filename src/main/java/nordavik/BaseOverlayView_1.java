/*
 * Java peer for a managed dialog fragment. The class registers four native methods and forwards
 * each to managed code: dialog creation and the resume, pause and destroy callbacks. Because these
 * overrides do not call super, the parent's versions run only if the managed handlers invoke them.
 * The constructors activate the managed object only when this exact class is instantiated. refList
 * keeps referenced objects alive for the managed side.
 */
package nordavik;

public class BaseOverlayView_1
	extends crc64db62d61d9af52c56.MvxDialogFragment_1
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	// Registers the managed handlers for the native methods below
	static {
		// Four entries, one per forwarded method; each line pairs a JNI signature with the managed
		// handler getter that serves it.
		__md_methods = 
			"n_onCreateDialog:(Landroid/os/Bundle;)Landroid/app/Dialog;:GetOnCreateDialog_Landroid_os_Bundle_Handler\n" +
			"n_onResume:()V:GetOnResumeHandler\n" +
			"n_onPause:()V:GetOnPauseHandler\n" +
			"n_onDestroy:()V:GetOnDestroyHandler\n" +
			"";
		mono.android.Runtime.register ("Aviva.Mobile.Views.Droid.Mvx.Overlay.BaseOverlayView`1, Aviva.Mobile.Views.Droid.Mvx", BaseOverlayView_1.class, __md_methods);
	}


	public BaseOverlayView_1 ()
	{
		super ();
		// Subclasses activate their own managed peer
		if (getClass () == BaseOverlayView_1.class)
			mono.android.TypeManager.Activate ("Aviva.Mobile.Views.Droid.Mvx.Overlay.BaseOverlayView`1, Aviva.Mobile.Views.Droid.Mvx", "", this, new java.lang.Object[] {  });
	}


	public BaseOverlayView_1 (int contentLayoutId)
	{
		super (contentLayoutId);
		// Subclass constructors reach this check through super(...), but it fails for them, so
		// only the most-derived class activates a managed peer.
		if (getClass () == BaseOverlayView_1.class)
			mono.android.TypeManager.Activate ("Aviva.Mobile.Views.Droid.Mvx.Overlay.BaseOverlayView`1, Aviva.Mobile.Views.Droid.Mvx", "System.Int32, mscorlib", this, new java.lang.Object[] { contentLayoutId });
	}


	@Override
	public android.app.Dialog onCreateDialog (android.os.Bundle savedInstanceState)
	{
		// The Dialog comes entirely from the managed handler.
		return n_onCreateDialog (savedInstanceState);
	}

	private native android.app.Dialog n_onCreateDialog (android.os.Bundle savedInstanceState);


	@Override
	public void onResume ()
	{
		// Forwarded as is; any superclass work belongs to the managed handler.
		n_onResume ();
	}

	private native void n_onResume ();


	@Override
	public void onPause ()
	{
		n_onPause ();
	}

	private native void n_onPause ();


	@Override
	public void onDestroy ()
	{
		n_onDestroy ();
	}

	private native void n_onDestroy ();

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		// Entries are only added here and removed in bulk by monodroidClearReferences, never one
		// at a time.
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
