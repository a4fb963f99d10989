package org.evdevia.svc.api;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in: one key/value property of a service class. */
@Retention(RetentionPolicy.RUNTIME)
public @interface ServiceProperty {
	String key();

	String value();
}
