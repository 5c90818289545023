// Stand-in for AndroidX's androidx.annotation.Keep (marks the menu handlers bound by
// android:onClick as kept from shrinking; no effect here).
package androidx.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface Keep {
}
