// Stand-in for GuicedEE 2's ObjectBinderKeys (Maven Central serves only GuicedEE 1.x).
package com.guicedee.guicedinjection.interfaces;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Key;
import com.google.inject.name.Names;

/**
 * Keys of the objects GuiceContext binds itself.
 */
public interface ObjectBinderKeys
{
	Key<ObjectMapper> DefaultObjectMapper = Key.get(ObjectMapper.class, Names.named("Default"));
}
