// Stand-in for PlaceHolderView's @Keep (com.mindorks:placeholderview): marks the generated binder
// classes, which the views look up by name, so that a shrinker keeps them.
package com.mindorks.placeholderview.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface Keep {
}
