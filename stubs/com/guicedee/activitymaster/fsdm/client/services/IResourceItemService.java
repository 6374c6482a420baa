// Stand-in for ActivityMaster FSDM's resource item service (not served by Maven Central); no member is called.
package com.guicedee.activitymaster.fsdm.client.services;

/**
 * Resource item storage; nothing here calls a member of it.
 */
public interface IResourceItemService<J extends IResourceItemService<J>>
{
}
