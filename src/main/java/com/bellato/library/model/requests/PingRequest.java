/*
 * Posts to the Ping path with a body holding only ApplicationTypeName.
 */
package com.bellato.library.model.requests;

public class PingRequest extends BaseRequest
{
    public String getURL()
    {
        return "/Ping";
    }
}
