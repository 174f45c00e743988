/*
 * Closed set of endpoint lookup failures, so a when over them can be exhaustive.
 */
package com.melriro.mobile.android.common

sealed class EndpointResolverException : Exception() {
    class UnableToResolveURI : EndpointResolverException()
    class NoData : EndpointResolverException()
    class TimedOut : EndpointResolverException()
}
