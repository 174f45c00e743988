/*
 * Defines an abstract Android activity whose lifecycle, menu, touch and activity-result callbacks
 * are forwarded to a managed .NET peer through the Mono runtime. The static block registers a
 * table that describes each forwarded method. Each public override passes its arguments to a
 * matching private native method and returns whatever that method returns. The constructors create
 * the managed peer, and the reference list keeps Java objects reachable for as long as the peer
 * needs them.
 */
package ixvotro;

public abstract class BaseView_1
	extends crc6466d8e86b1ec8bfa8.MvxActivity_1
	implements
		mono.android.IGCUserPeer
{
/**
 * Each line holds a native method name, its JNI signature and a managed handler getter, separated
 * by colons. For example, "n_onStart:()V:GetOnStartHandler" describes a method that takes no
 * arguments and returns void.
 */
public static final String __md_methods;
	static {
		__md_methods = 
			"n_onUserInteraction:()V:GetOnUserInteractionHandler\n" +
			"n_onOptionsItemSelected:(Landroid/view/MenuItem;)Z:GetOnOptionsItemSelected_Landroid_view_MenuItem_Handler\n" +
			"n_dispatchTouchEvent:(Landroid/view/MotionEvent;)Z:GetDispatchTouchEvent_Landroid_view_MotionEvent_Handler\n" +
			"n_onStart:()V:GetOnStartHandler\n" +
			"n_onCreate:(Landroid/os/Bundle;)V:GetOnCreate_Landroid_os_Bundle_Handler\n" +
			"n_onNewIntent:(Landroid/content/Intent;)V:GetOnNewIntent_Landroid_content_Intent_Handler\n" +
			"n_onResume:()V:GetOnResumeHandler\n" +
			"n_onPause:()V:GetOnPauseHandler\n" +
			"n_onDestroy:()V:GetOnDestroyHandler\n" +
			"n_onActivityResult:(IILandroid/content/Intent;)V:GetOnActivityResult_IILandroid_content_Intent_Handler\n" +
			"";
		// Registration runs at class load, so the table is in place before any of the native
		// methods below can be called.
		mono.android.Runtime.register ("Aviva.Mobile.Views.Droid.Mvx.BaseView`1, Aviva.Mobile.Views.Droid.Mvx", BaseView_1.class, __md_methods);
	}


	public BaseView_1 ()
	{
		super ();
		// The empty signature string selects the managed constructor that takes no arguments.
		// Activation only happens when the runtime class is exactly this one.
		if (getClass () == BaseView_1.class)
			mono.android.TypeManager.Activate ("Aviva.Mobile.Views.Droid.Mvx.BaseView`1, Aviva.Mobile.Views.Droid.Mvx", "", this, new java.lang.Object[] {  });
	}


	public BaseView_1 (int layoutId)
	{
		super (layoutId);
		// The layoutId is boxed into the argument array and described as a managed Int32, so the
		// matching managed constructor receives it.
		if (getClass () == BaseView_1.class)
			mono.android.TypeManager.Activate ("Aviva.Mobile.Views.Droid.Mvx.BaseView`1, Aviva.Mobile.Views.Droid.Mvx", "System.Int32, mscorlib", this, new java.lang.Object[] { layoutId });
	}


	public void onUserInteraction ()
	{
		n_onUserInteraction ();
	}

	private native void n_onUserInteraction ();


	public boolean onOptionsItemSelected (android.view.MenuItem item)
	{
		return n_onOptionsItemSelected (item);
	}

	private native boolean n_onOptionsItemSelected (android.view.MenuItem item);


	public boolean dispatchTouchEvent (android.view.MotionEvent event)
	{
		return n_dispatchTouchEvent (event);
	}

	private native boolean n_dispatchTouchEvent (android.view.MotionEvent event);


	public void onStart ()
	{
		n_onStart ();
	}

	private native void n_onStart ();


	public void onCreate (android.os.Bundle bundle)
	{
		n_onCreate (bundle);
	}

	private native void n_onCreate (android.os.Bundle bundle);


	public void onNewIntent (android.content.Intent intent)
	{
		n_onNewIntent (intent);
	}

	private native void n_onNewIntent (android.content.Intent intent);


	public void onResume ()
	{
		n_onResume ();
	}

	private native void n_onResume ();


	public void onPause ()
	{
		n_onPause ();
	}

	private native void n_onPause ();


	public void onDestroy ()
	{
		n_onDestroy ();
	}

	private native void n_onDestroy ();


	public void onActivityResult (int requestCode, int resultCode, android.content.Intent data)
	{
		n_onActivityResult (requestCode, resultCode, data);
	}

	private native void n_onActivityResult (int requestCode, int resultCode, android.content.Intent data);

	/**
	 * The list is created on the first added reference and holds strong references until it is
	 * cleared.
	 */
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		// This empties the list but keeps it, and does nothing if no reference was ever added.
		if (refList != null)
			refList.clear ();
	}
}
