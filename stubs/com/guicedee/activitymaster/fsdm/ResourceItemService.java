// Stand-in for ActivityMaster FSDM's resource item service implementation (not served by Maven Central).
package com.guicedee.activitymaster.fsdm;

import com.guicedee.activitymaster.fsdm.client.services.IResourceItemService;

/**
 * The bound resource item service; it has no members.
 */
public class ResourceItemService implements IResourceItemService<ResourceItemService>
{
}
