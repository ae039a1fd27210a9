/*
 * Takes paging and account fields from PassesRequest; only the method differs.
 */
package com.bellato.idlok.model.requests.visitorpasses;

/**
 * Passes the account received.
 */
public class GetGranteePassesRequest extends PassesRequest
{
    @Override
    public String getURL()
    {
        return "GetGranteePasses";
    }
}
