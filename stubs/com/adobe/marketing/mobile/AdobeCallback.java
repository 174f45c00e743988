// Stands in for the Adobe Experience Platform Mobile SDK's AdobeCallback (not on Maven Central as
// used here): the result callback the analytics calls hand their value to.
package com.adobe.marketing.mobile;

public interface AdobeCallback<T>
{
	void call (T value);
}
