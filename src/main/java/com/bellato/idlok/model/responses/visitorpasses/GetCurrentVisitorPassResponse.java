/*
 * Parses the account's current visitor pass. On an OK reply it reads the pass status flags, a
 * Base64 account image, and nested pass, grantor and visitor objects. The image stays as text
 * until getAccountImage decodes it into a Bitmap on demand, and only when the presented flag is
 * set.
 */
package com.bellato.idlok.model.responses.visitorpasses;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import com.bellato.idlok.model.data.GrantorObject;
import com.bellato.idlok.model.data.LokPassObject;
import com.bellato.idlok.model.data.VisitorObject;
import com.bellato.idlok.model.responses.dooraccess.BaseDoorResponse;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class GetCurrentVisitorPassResponse extends BaseDoorResponse {
    private static final String ResponseActiveLokPass = "ActiveLokPass";
    private static final String ResponseActiveLokPassExpired = "ActiveLokPassExpired";
    private static final String ResponseAccountImage = "AccountImage";
    private static final String ResponseAccountImagePresented = "AccountImagePresented";
    private static final String ResponseAccountLokPass = "LokPass";
    private static final String ResponseAccountGrantor = "Grantor";
    private static final String ResponseAccountVisitor = "Visitor";

    public String ActiveLokPass;
    public boolean ActiveLokPassExpired;
    public String AccountImageBase64;
    public boolean AccountImagePresented;
    
    public LokPassObject LokPass;
    public GrantorObject Grantor;
    public VisitorObject Visitor;

    public GetCurrentVisitorPassResponse(String jsonString) throws JSONException, ParseException {
        super(jsonString);

        if (isSuccess()) {
            JSONObject obj = new JSONObject(jsonString);

            ActiveLokPass = obj.optString(ResponseActiveLokPass, "");
            ActiveLokPassExpired = obj.optBoolean(ResponseActiveLokPassExpired, false);

            AccountImageBase64 = obj.optString(ResponseAccountImage, "");
            // The server sends this flag as a number: 0 or a missing key means false, and any
            // other value, such as 1 or 2, means true.
            AccountImagePresented = ( obj.optInt(ResponseAccountImagePresented, 0) == 0 ? false : true );


            // optJSONObject returns null for a missing key, and that null goes straight into each
            // object's constructor.
            LokPass = new LokPassObject(obj.optJSONObject(ResponseAccountLokPass));
            Grantor = new GrantorObject(obj.optJSONObject(ResponseAccountGrantor));
            Visitor = new VisitorObject(obj.optJSONObject(ResponseAccountVisitor));

        }
    }

    /**
     * Decodes again on every call, with no caching. Returns null when the presented flag is false
     * (including on a failed reply, where it was never set), when decoding throws, or when
     * BitmapFactory cannot read the bytes.
     */
    public Bitmap getAccountImage() {

        if (AccountImagePresented) {

            try {
                byte[] decodedString = Base64.decode(AccountImageBase64, Base64.DEFAULT);
                return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), e.getMessage());
            }
        }

        return null;
    }
}
