package com.cms.models.message;

/**
 * A message for CMSMainNM: its name (see CMSMainNM.receiveNotification) and the action it is for.
 */
public class CMSMainMessage
{
    private final String mMessage;
    private final String mForActionId;

    public CMSMainMessage(String message, String forActionId)
    {
        mMessage = message;
        mForActionId = forActionId;
    }

    public String getMessage()
    {
        return mMessage;
    }

    public String getForActionId()
    {
        return mForActionId;
    }
}
