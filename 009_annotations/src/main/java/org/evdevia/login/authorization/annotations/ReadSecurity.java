/*
 * Runtime-retained annotation on types or methods, holding a required string value plus an
 * optional explanation.
 */
package org.evdevia.login.authorization.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to trigger method-based security.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface ReadSecurity {
	// Because why has a default, this can be given in shorthand without naming the element.
	public String value();

	// Optional here, unlike in the other two annotations.
	public String why() default "";
}
