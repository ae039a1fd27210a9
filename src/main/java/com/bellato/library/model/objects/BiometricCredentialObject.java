/*
 * Holds one biometric credential, in practice a face image, as Base64 text plus numeric type
 * codes. It is filled either from server JSON or by setFaceImage, which marks it as type 1 and
 * encodes a JPEG. writeToJSON sends it back, and getFaceImage decodes the text into a Bitmap only
 * when isValid and the data type allow it.
 */
package com.bellato.library.model.objects;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.JsonWriter;
import android.util.Log;

import com.bellato.library.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class BiometricCredentialObject {
    private static final String BiometricCredentialId = "Id";
    private static final String BiometricCredentialDescription = "Description";
    private static final String BiometricCredentialCreatedDate = "CreatedDate";
    private static final String BiometricCredentialCredentialType = "CredentialType";
    private static final String BiometricCredentialDataType = "DataType";
    private static final String BiometricCredentialData = "Data";

    public String id;
    public String description;
    public long credentialType;
    public long dataType;
    public String data;
    public Date createdDate;

    public BiometricCredentialObject() {
        credentialType = 0;
        dataType = 0;
    }

    /**
     * The created date is parsed only when the key is present and is not the text "null". A string
     * that the shared request date format cannot read throws ParseException out of this
     * constructor.
     */
    public BiometricCredentialObject(JSONObject json) throws JSONException, ParseException {
        id = json.optString(BiometricCredentialId, "");
        description = json.optString(BiometricCredentialDescription, "");
        credentialType = json.optLong(BiometricCredentialCredentialType, 0);
        dataType = json.optLong(BiometricCredentialDataType, 0);
        data = json.optString(BiometricCredentialData, null);
        String strDate = json.optString(BiometricCredentialCreatedDate, null);
        if ((strDate != null) && (!strDate.toLowerCase().equals("null"))) {
            DateFormat format = Util.getDateFormatToRequestUrl();
            createdDate = format.parse(strDate);
        }
        else {
            createdDate = null;
        }
    }

    /**
     * Writes only name/value pairs, with no beginObject or endObject, so the caller must already
     * have opened a JSON object and must close it afterwards. The id and createdDate fields are
     * not sent.
     */
    public void writeToJSON(JsonWriter json) throws IOException {
        json.name(BiometricCredentialDescription).value(description);
        json.name(BiometricCredentialCredentialType).value(credentialType);
        json.name(BiometricCredentialDataType).value(dataType);
        json.name(BiometricCredentialData).value(data);
    }

    /**
     * Valid means credentialType is 1, the value setFaceImage assigns, and getFaceImage refuses to
     * decode anything else.
     */
    public boolean isValid() {
        return credentialType == 1;
    }

    public boolean setFaceImage(Bitmap image) {
        boolean result = false;
        if (image != null) {
            try {
                // The type codes are set before compression, so they stay at 1 even if compressing
                // or encoding later fails and false is returned.
                credentialType = 1;
                dataType = 1;
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // JPEG at quality 100, the highest setting, keeps as much detail as the format
                // allows before the byte-array overload Base64-encodes the bytes.
                image.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                result = setFaceImage(stream.toByteArray());
            }
            catch (Exception ex) {
                Log.e(getClass().getSimpleName(), ex.getMessage());
            }
        }
        return result;
    }

    /**
     * Returns false and leaves data untouched for a null array. On success it replaces data but
     * does not change the type codes, so callers that use only this overload must set those
     * themselves.
     */
    public boolean setFaceImage(byte[] image) {
        boolean result = false;
        if (image != null) {
            try {
                data = Base64.encodeToString(image, Base64.DEFAULT);
                result = true;
            }
            catch (Exception ex) {
                Log.e(getClass().getSimpleName(), ex.getMessage());
            }
        }
        return result;
    }

    public Bitmap getFaceImage() {
        // All four conditions must hold before decoding: credential type 1, one of the data type
        // codes 1, 2, 4 or 6, and text that is neither null nor "null". Otherwise null is returned
        // without trying.
        if (isValid() &&
                ((dataType == 0x01) || (dataType == 0x02) || (dataType == 0x04) || (dataType == 0x06)) &&
                (data != null) &&
                (!data.equalsIgnoreCase("null"))) {
            try {
                byte[] dataImage = Base64.decode(data, Base64.DEFAULT);
                // BitmapFactory returns null for bytes it cannot decode, and malformed Base64
                // throws and is logged below, so callers get null in both cases.
                return BitmapFactory.decodeByteArray(dataImage, 0, dataImage.length);
            }
            catch (Exception ex) {
                Log.e(getClass().getSimpleName(), ex.getMessage());
            }
        }
        return null;
    }
}
