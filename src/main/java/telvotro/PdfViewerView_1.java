/*
 * Java peer for a managed view that extends ixvotro.BaseView_1. It forwards only onCreate, passing
 * the saved-state Bundle to managed code through n_onCreate. Its constructors activate the managed
 * counterpart, with or without a layout id. refList keeps referenced objects reachable until they
 * are cleared.
 */
package telvotro;

public class PdfViewerView_1
	extends ixvotro.BaseView_1
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	// Registers the managed handlers for the native methods below
	static {
		// Only onCreate is registered; every other callback uses the parent's behaviour.
		__md_methods = 
			"n_onCreate:(Landroid/os/Bundle;)V:GetOnCreate_Landroid_os_Bundle_Handler\n" +
			"";
		mono.android.Runtime.register ("Aviva.Mobile.Views.Droid.Mvx.Pdf.PdfViewerView`1, Aviva.Mobile.Views.Droid.Mvx", PdfViewerView_1.class, __md_methods);
	}


	public PdfViewerView_1 ()
	{
		super ();
		// Subclasses activate their own managed peer
		if (getClass () == PdfViewerView_1.class)
			mono.android.TypeManager.Activate ("Aviva.Mobile.Views.Droid.Mvx.Pdf.PdfViewerView`1, Aviva.Mobile.Views.Droid.Mvx", "", this, new java.lang.Object[] {  });
	}


	public PdfViewerView_1 (int contentLayoutId)
	{
		super (contentLayoutId);
		// The int is forwarded to both the Java parent constructor and the managed System.Int32
		// constructor.
		if (getClass () == PdfViewerView_1.class)
			mono.android.TypeManager.Activate ("Aviva.Mobile.Views.Droid.Mvx.Pdf.PdfViewerView`1, Aviva.Mobile.Views.Droid.Mvx", "System.Int32, mscorlib", this, new java.lang.Object[] { contentLayoutId });
	}


	@Override
	public void onCreate (android.os.Bundle savedInstanceState)
	{
		// No call to super here; the parent's onCreate runs only if the managed handler calls it.
		n_onCreate (savedInstanceState);
	}

	private native void n_onCreate (android.os.Bundle savedInstanceState);

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		// This is lazily allocated on the first reference, after which every object passed in is
		// appended.
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
