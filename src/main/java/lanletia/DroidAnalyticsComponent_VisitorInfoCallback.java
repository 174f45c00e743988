/*
 * Receives results from the Adobe mobile SDK and passes them to managed code. The SDK calls call
 * with a value on success or fail with an AdobeError, and each forwards straight to a native
 * method. Both handlers are registered when the class loads, and the no-argument constructor
 * activates the managed peer.
 */
package lanletia;

public class DroidAnalyticsComponent_VisitorInfoCallback
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.adobe.marketing.mobile.AdobeCallbackWithError,
		com.adobe.marketing.mobile.AdobeCallback
{
/** @hide */
	public static final String __md_methods;
	static {
		// Unlike the view entries, each line here also names, after the handler, the managed
		// interface invoker type that dispatches the callback.
		__md_methods = 
			"n_fail:(Lcom/adobe/marketing/mobile/AdobeError;)V:GetFail_Lcom_adobe_marketing_mobile_AdobeError_Handler:Com.Adobe.Marketing.Mobile.IAdobeCallbackWithErrorInvoker, Adobe.ACPCore.Android\n" +
			"n_call:(Ljava/lang/Object;)V:GetCall_Ljava_lang_Object_Handler:Com.Adobe.Marketing.Mobile.IAdobeCallbackInvoker, Adobe.ACPCore.Android\n" +
			"";
		mono.android.Runtime.register ("Aviva.Mobile.Components.Analytics.Droid.DroidAnalyticsComponent+VisitorInfoCallback, Aviva.Mobile.Components.Droid", DroidAnalyticsComponent_VisitorInfoCallback.class, __md_methods);
	}


	public DroidAnalyticsComponent_VisitorInfoCallback ()
	{
		super ();
		if (getClass () == DroidAnalyticsComponent_VisitorInfoCallback.class)
			mono.android.TypeManager.Activate ("Aviva.Mobile.Components.Analytics.Droid.DroidAnalyticsComponent+VisitorInfoCallback, Aviva.Mobile.Components.Droid", "", this, new java.lang.Object[] {  });
	}


	public void fail (com.adobe.marketing.mobile.AdobeError error)
	{
		n_fail (error);
	}

	private native void n_fail (com.adobe.marketing.mobile.AdobeError error);


	/**
	 * The value is passed through without checks, so a null reaches the managed handler as it is.
	 */
	public void call (java.lang.Object value)
	{
		n_call (value);
	}

	private native void n_call (java.lang.Object value);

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
