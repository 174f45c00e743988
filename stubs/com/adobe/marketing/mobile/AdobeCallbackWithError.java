// Stands in for the Adobe Experience Platform Mobile SDK's AdobeCallbackWithError: a result
// callback that is also told when the call failed.
package com.adobe.marketing.mobile;

public interface AdobeCallbackWithError<T> extends AdobeCallback<T>
{
	void fail (AdobeError error);
}
