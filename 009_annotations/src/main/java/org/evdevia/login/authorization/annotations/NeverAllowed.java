/*
 * Runtime-visible marker for classes or methods, readable through reflection, carrying a required
 * reason string.
 */
package org.evdevia.login.authorization.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface NeverAllowed {
	// No default, so every use must give a reason.
	public String why();
}
