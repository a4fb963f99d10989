/*
 * Runtime-retained marker for types or methods, readable through reflection, with a mandatory
 * explanation string.
 */
package org.evdevia.login.authorization.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface NoSecurityNecessary {
	// No default, so leaving out why is a compile error.
	public String why();
}
