// Stand-in for the afinal library (not served by any registry): the view-injection annotation
// read by FinalActivity.initInjectedView. Only the attributes used in this app (id, click).
package net.tsz.afinal.annotation.view;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ViewInject {
    /** Id of the view to look up and assign to the annotated field. */
    int id();

    /** Name of a method taking one View, called when the view is clicked; empty for none. */
    String click() default "";
}
