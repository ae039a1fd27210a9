/*
 * Provides localized accepted and canceled texts for a policy-change authorization, read from
 * string resources through the given Context. getOKNotification is not overridden, so the base
 * class result applies.
 */
package com.bellato.idlok.model.authorizations;

import android.content.Context;

import com.bellato.idlok.R;
import com.bellato.library.model.authorizations.SetPolicyAuthorizationParams;
import com.bellato.library.model.notifications.SetPolicyNotificationParams;

public class AppSetPolicyAuthorizationParams extends SetPolicyAuthorizationParams {
    public AppSetPolicyAuthorizationParams(SetPolicyNotificationParams confirmation) {
        super(confirmation);
    }

    @Override
    public String getOKMessage(Context context) {
        return context.getString(R.string.text_policy_change_eol_accepted);
    }

    @Override
    public String getCancelMessage(Context context) {
        return context.getString(R.string.text_policy_change_eol_canceled);
    }
}
