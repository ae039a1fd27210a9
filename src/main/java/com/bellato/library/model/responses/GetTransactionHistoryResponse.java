/*
 * Parses a transaction history response on top of the common envelope fields. Transactions is
 * filled only when TotalCount is positive. A missing TotalCount reads as 0 and leaves it empty,
 * while a positive count with no Transactions array throws JSONException.
 */
package com.bellato.library.model.responses;

import com.bellato.library.model.objects.TransactionHistoryObject;

import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetTransactionHistoryResponse extends BaseResponse {

    private final static String GetTransactionHistoryResponseTransactions = "Transactions";
    private static final String GetTransactionHistoryResponseTotalCount = "TotalCount";

    public ArrayList<TransactionHistoryObject> Transactions;

    public GetTransactionHistoryResponse(String response_data) throws JSONException, ParseException {
        super(response_data);
        Transactions = new ArrayList<>();


        JSONObject json = new JSONObject(response_data);
        long count = json.optLong(GetTransactionHistoryResponseTotalCount);
        if (count > 0) {
            JSONArray jsonTransactions = json.getJSONArray(GetTransactionHistoryResponseTransactions);
            // The loop follows the array's length rather than TotalCount, so a count of 50 with 10
            // entries gives 10 items. A non-object entry is passed on as null.
            for (int i = 0; i < jsonTransactions.length(); i++) {
                JSONObject jsonHistory = jsonTransactions.optJSONObject(i);
                TransactionHistoryObject historyItem = new TransactionHistoryObject(jsonHistory);
                Transactions.add(historyItem);
            }
        }
    }
}
