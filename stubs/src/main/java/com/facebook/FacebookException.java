// Stand-in for the Facebook SDK's FacebookException (com.facebook:facebook-android-sdk): the error
// FacebookCallback.onError gets; this stand-in's log-in ends in success or cancel only.
package com.facebook;

/**
 * No message constructors here.
 */
public class FacebookException extends RuntimeException {
}
