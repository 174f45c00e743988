/*
 * Exposes a managed trip-recording component to Java as a ResultCallback. Loading the class
 * registers the managed type with the Mono runtime, construction creates its managed peer, and
 * execute hands each Result across through a native method.
 */
package seltemex;

public class DroidMyDriveTripRecordingComponent
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.melriro.mobile.android.common.ResultCallback
{
	public static final String __md_methods;
	// Binds the native methods to their managed implementations.
	static {
		// Each entry holds a name, a JNI signature, a handler getter and an invoker type, and ends
		// in a newline; the trailing empty string closes the list.
		__md_methods = 
			"n_execute:(Lcom/melriro/mobile/android/common/Result;)V:GetExecute_Lcom_melriro_mobile_android_common_Result_Handler:Com.Melriro.Mobile.Android.Common.IResultCallbackInvoker, Aviva.Mobile.Components.Bindings.Ims.Common.Droid\n" +
			"";
		mono.android.Runtime.register ("Aviva.Mobile.Components.Droid.MyDrive.DroidMyDriveTripRecordingComponent, Aviva.Mobile.Components.Droid", DroidMyDriveTripRecordingComponent.class, __md_methods);
	}


	public DroidMyDriveTripRecordingComponent ()
	{
		super ();
		// Only an exact instance activates the managed peer here, so a subclass is left to do its
		// own activation.
		if (getClass () == DroidMyDriveTripRecordingComponent.class)
			mono.android.TypeManager.Activate ("Aviva.Mobile.Components.Droid.MyDrive.DroidMyDriveTripRecordingComponent, Aviva.Mobile.Components.Droid", "", this, new java.lang.Object[] {  });
	}


	public void execute (com.melriro.mobile.android.common.Result p0)
	{
		n_execute (p0);
	}

	private native void n_execute (com.melriro.mobile.android.common.Result p0);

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
