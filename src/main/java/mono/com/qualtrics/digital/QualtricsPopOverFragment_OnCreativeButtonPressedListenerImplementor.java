/*
 * Lets Mono-managed code receive the pop-over fragment's button-press callback through a Java peer
 * object. The static block registers the native method table with the runtime. The constructor
 * then activates the managed counterpart, and each callback goes to a native method.
 */
package mono.com.qualtrics.digital;

public class QualtricsPopOverFragment_OnCreativeButtonPressedListenerImplementor
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.qualtrics.digital.QualtricsPopOverFragment.OnCreativeButtonPressedListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each newline-terminated entry maps a native method and its JNI signature to a managed
		// handler.
		__md_methods = 
			"n_onCreativeButtonPressed:(Ljava/lang/String;)V:GetOnCreativeButtonPressed_Ljava_lang_String_Handler:Com.Qualtrics.Digital.QualtricsPopOverFragment/IOnCreativeButtonPressedListenerInvoker, Aviva.Mobile.Components.Bindings.Qualtrics.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Qualtrics.Digital.QualtricsPopOverFragment+IOnCreativeButtonPressedListenerImplementor, Aviva.Mobile.Components.Bindings.Qualtrics.Droid", QualtricsPopOverFragment_OnCreativeButtonPressedListenerImplementor.class, __md_methods);
	}


	public QualtricsPopOverFragment_OnCreativeButtonPressedListenerImplementor ()
	{
		super ();
		// Only exact instances of this class trigger activation here; subclass instances skip it.
		if (getClass () == QualtricsPopOverFragment_OnCreativeButtonPressedListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Qualtrics.Digital.QualtricsPopOverFragment+IOnCreativeButtonPressedListenerImplementor, Aviva.Mobile.Components.Bindings.Qualtrics.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onCreativeButtonPressed (java.lang.String p0)
	{
		// Passes the string unchanged to the native method bound at registration.
		n_onCreativeButtonPressed (p0);
	}

	private native void n_onCreativeButtonPressed (java.lang.String p0);

	private java.util.ArrayList refList;
	/**
	 * The list is created lazily on the first add. Its strong references keep added objects
	 * reachable while this peer lives, and duplicates are kept.
	 */
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Does nothing if nothing was added. Otherwise it empties the list but keeps it for reuse.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
