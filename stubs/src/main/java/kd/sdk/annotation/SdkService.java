// Stand-in for the platform's annotation SdkService: names the SDK service a type belongs to.
package kd.sdk.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface SdkService {
    String name();
}
