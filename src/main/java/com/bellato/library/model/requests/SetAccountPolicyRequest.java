/*
 * Sets a named policy on one account: credentials, UIN, PolicyName and a PolicyRules array go to
 * the SetPolicy path.
 */
package com.bellato.library.model.requests;

import android.util.JsonWriter;

import com.bellato.library.model.objects.RuleObject;

import java.io.IOException;
import java.util.ArrayList;

public class SetAccountPolicyRequest extends AuthBaseRequest
{
    public String UIN;
    public String PolicyName;
    public ArrayList<RuleObject> PolicyRules;

    public String getURL()
    {
        return "/SetPolicy";
    }

    @Override
    protected void writeToJSON(JsonWriter writer) throws IOException
    {
        super.writeToJSON(writer);

        writer.name("UIN").value(UIN);
        writer.name("PolicyName").value(PolicyName);
        writer.name("PolicyRules");
        {
            writer.beginArray();

            // PolicyRules must be non-null; an empty list yields []. Each rule's writeToJSON must
            // emit exactly one array element.
            for (RuleObject ru : PolicyRules)
                ru.writeToJSON(writer);

            writer.endArray();
        }
    }
}
