// Stand-in for PlaceHolderView's SwipeDirectionalView (com.mindorks:placeholderview): only its
// option type is named here (by the generated directional binders).
package com.mindorks.placeholderview;

public class SwipeDirectionalView {

    public static class SwipeDirectionalOption extends SwipePlaceHolderView.SwipeOption {
    }
}
