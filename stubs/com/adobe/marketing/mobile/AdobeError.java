// Stands in for the Adobe Experience Platform Mobile SDK's AdobeError, the error handed to
// AdobeCallbackWithError.fail. Only the type is used.
package com.adobe.marketing.mobile;

/**
 * Empty in this stub, unlike the SDK's AdobeError, which carries an error name and code.
 */
public class AdobeError
{
}
