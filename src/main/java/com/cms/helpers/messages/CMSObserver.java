package com.cms.helpers.messages;

/**
 * An observer of the SDK's message bus, CMSMainMessageHandler.
 */
public interface CMSObserver
{
    void receiveNotification(Object notification);
}
