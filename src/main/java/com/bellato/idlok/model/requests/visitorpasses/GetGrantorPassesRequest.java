/*
 * Shares the PassesRequest body; only the method name differs from grantee.
 */
package com.bellato.idlok.model.requests.visitorpasses;

/**
 * Passes the account granted.
 */
public class GetGrantorPassesRequest extends PassesRequest
{
    @Override
    public String getURL()
    {
        return "GetGrantorPasses";
    }
}
