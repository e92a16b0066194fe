// Stand-in for PlaceHolderView's SwipeDirection (com.mindorks:placeholderview): the type of the
// directional binders' direction hooks; this app names no direction.
package com.mindorks.placeholderview;

/**
 * No constants in this stub, unlike PlaceHolderView, which lists directions such as LEFT and
 * RIGHT.
 */
public enum SwipeDirection {
}
