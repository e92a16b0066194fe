// Stand-in for PlaceHolderView's @Layout (com.mindorks:placeholderview, not on Maven Central):
// names the layout a card class is shown with; its generated binders pass the same id on.
package com.mindorks.placeholderview.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface Layout {
    int value();
}
