/*
 * Forwards a Java logging callback into managed code: log hands its level and two strings to a
 * native method that the Mono runtime binds to a managed handler. The static block registers that
 * binding when the class loads, before any instance or call exists. The constructor then attaches
 * the managed counterpart.
 */
package mono.com.drivesync.android.log;

public class DsLogListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.norsatia.android.log.DsLogListener
{
/** @hide */
	public static final String __md_methods;
	// Registers the native method bindings with the Mono runtime
	static {
		// Each entry gives, separated by colons, the native method name, its JNI signature, the
		// managed handler getter, and the managed invoker type with its assembly.
		__md_methods = 
			"n_log:(Lcom/norsatia/android/log/DsLogLevel;Ljava/lang/String;Ljava/lang/String;)V:GetLog_Lcom_norsatia_android_log_DsLogLevel_Ljava_lang_String_Ljava_lang_String_Handler:Com.Drivesync.Android.Log.IDsLogListenerInvoker, Aviva.Mobile.Components.Bindings.DriveSync.CoreLog.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Drivesync.Android.Log.IDsLogListenerImplementor, Aviva.Mobile.Components.Bindings.DriveSync.CoreLog.Droid", DsLogListenerImplementor.class, __md_methods);
	}

	public DsLogListenerImplementor ()
	{
		super ();
		// Creates the managed peer only for this exact class, not for subclasses
		if (getClass () == DsLogListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Drivesync.Android.Log.IDsLogListenerImplementor, Aviva.Mobile.Components.Bindings.DriveSync.CoreLog.Droid", "", this, new java.lang.Object[] {  });
	}

	public void log (com.norsatia.android.log.DsLogLevel p0, java.lang.String p1, java.lang.String p2)
	{
		n_log (p0, p1, p2);
	}

	private native void n_log (com.norsatia.android.log.DsLogLevel p0, java.lang.String p1, java.lang.String p2);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created only when the first reference is added, so a peer that never
		// receives one allocates nothing.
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
