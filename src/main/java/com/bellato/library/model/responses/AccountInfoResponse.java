/*
 * Builds a typed snapshot of device and account state from an already-parsed JSON object. The four
 * flag and id fields are mandatory, so the constructor throws JSONException when any is missing or
 * has the wrong type. The account list is optional, and each usable entry becomes an
 * AccountObject.
 */
package com.bellato.library.model.responses;

import com.bellato.library.model.objects.AccountObject;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountInfoResponse
{
	private static final String RESTResponseDeviceRegistered = "DeviceRegistered";
	private static final String RESTResponseDevicePushId = "DevicePushId";
	private static final String RESTResponseEnabled = "Enabled";
	private static final String RESTResponsePincodeSet = "PincodeSet";
	private static final String RESTResponseAccounts = "Accounts";


	public Boolean DeviceRegistered;
	public String DevicePushId;
	public Boolean Enabled;
	public Boolean PincodeSet;
	public ArrayList<AccountObject> Accounts;

	public AccountInfoResponse( JSONObject json ) throws JSONException {
		DeviceRegistered = json.getBoolean(RESTResponseDeviceRegistered);
		DevicePushId = json.getString(RESTResponseDevicePushId);
		Enabled = json.getBoolean(RESTResponseEnabled);
		PincodeSet = json.getBoolean(RESTResponsePincodeSet);
		Accounts = new ArrayList<>();
		// optJSONArray yields null when the key is absent or is not an array, which leaves
		// Accounts as an empty list rather than null.
		JSONArray jsonAccounts = json.optJSONArray(RESTResponseAccounts);
		if (jsonAccounts != null){
			for (int currentAccount = 0; currentAccount < jsonAccounts.length(); currentAccount++ ) {
				JSONObject jsonAccount = jsonAccounts.optJSONObject(currentAccount);
				if (jsonAccount != null) {
					AccountObject account = new AccountObject(jsonAccount);
					Accounts.add(account);
				}
			}
		}
	}
}
