package com.melriro.mobile.android.portal

/**
 * A part of a multipart body ([StringParameter] or [FileParameter]).
 */
interface Parameter
