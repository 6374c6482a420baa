// Stand-in for GuicedEE 2's Vert.x settings annotation (Maven Central serves only GuicedEE 1.x).
package com.guicedee.vertx.spi;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Vert.x options named on the boot class; kept, not read here.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface VertX
{
	long blockedThreadCheckInterval();
}
