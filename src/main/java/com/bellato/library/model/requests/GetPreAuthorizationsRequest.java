/*
 * Builds a paged, filtered query for pre-authorizations: Start and Size are always sent, while
 * each filter is written only when it is set.
 */
package com.bellato.library.model.requests;

import android.util.JsonWriter;

import com.bellato.library.util.Util;

import java.io.IOException;
import java.util.Date;

public class GetPreAuthorizationsRequest extends AuthBaseRequest
{
    /**
     * Defaults give Start 0 and Size 20.
     */
    public long start = 0;
    public long size = 20;
    public String accountUIN;

    /**
     * -1 marks Status as unset; any other value, including 0, is sent.
     */
    public long Status = -1;
    public Date StartDateRangeStart = null;
    public Date StartDateRangeEnd = null;
    public Date EndDateRangeStart = null;
    public Date EndDateRangeEnd = null;
    public String PreAuthorizationId = null;

    public String getURL()
    {
        return "/GetPreAuthorizations";
    }

    @Override
    protected void writeToJSON(JsonWriter writer) throws IOException
    {
        super.writeToJSON(writer);

        writer.name("Start").value(start);
        writer.name("Size").value(size);

        if (accountUIN != null)
            writer.name("AccountUIN").value(accountUIN);
        if (Status != -1)
            writer.name("Status").value(Status);
        // Each date bound is formatted by Util.formatDateToJSON and omitted when null, so either
        // end of a range can be left out.
        if (StartDateRangeStart != null)
            writer.name("StartDateRangeStart").value(Util.formatDateToJSON(StartDateRangeStart));
        if (StartDateRangeEnd != null)
            writer.name("StartDateRangeEnd").value(Util.formatDateToJSON(StartDateRangeEnd));
        if (EndDateRangeStart != null)
            writer.name("EndDateRangeStart").value(Util.formatDateToJSON(EndDateRangeStart));
        if (EndDateRangeEnd != null)
            writer.name("EndDateRangeEnd").value(Util.formatDateToJSON(EndDateRangeEnd));
        if (PreAuthorizationId != null)
            writer.name("PreAuthorizationId").value(PreAuthorizationId);
    }


}
