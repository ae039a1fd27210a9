/*
 * Extends the common response with an optional credential. The raw text is parsed a second time
 * because BaseResponse keeps only selected fields. credential stays null when the Credential key
 * is absent or is not an object.
 */
package com.bellato.library.model.responses;

import com.bellato.library.model.objects.BiometricCredentialObject;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class BiometricCredentialResponse extends BaseResponse
{

	private static final String BiometricCredentialResponseCredential = "Credential";
	public BiometricCredentialObject credential;

	public BiometricCredentialResponse(String response_data) throws JSONException, ParseException {
		super(response_data);

		JSONObject jso = new JSONObject(response_data);

		JSONObject biometricCreden = jso.optJSONObject(BiometricCredentialResponseCredential);

		if (biometricCreden != null) {
			credential = new BiometricCredentialObject(biometricCreden);
		}
	}
}
