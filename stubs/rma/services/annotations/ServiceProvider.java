// Stand-in for the maker's rma.services.annotations.ServiceProvider, which no registry serves. It
// has no processor: what it marks is registered by the files under src/main/resources/META-INF.
package rma.services.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.TYPE)
public @interface ServiceProvider {

    Class<?> service();

    String path() default "";

    int position() default Integer.MAX_VALUE;
}
