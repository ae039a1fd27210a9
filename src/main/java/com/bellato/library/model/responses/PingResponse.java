/*
 * Reads the server's product and protocol identification. Unlike the other responses it has no
 * common envelope, and any missing key becomes an empty string.
 */
package com.bellato.library.model.responses;

import org.json.JSONException;
import org.json.JSONObject;

public class PingResponse
{
	public String ProductName;
	public String ProductVersion;
	public String ProtocolVersion;

	public PingResponse(String response_data) throws JSONException {
		JSONObject json = new JSONObject(response_data);
		ProductName = json.optString("ProductName");
		ProductVersion = json.optString("ProductVersion");
		ProtocolVersion = json.optString("ProtocolVersion");
	}
	
}
