/*
 * Edits a transaction policy as three tiers (reject, verify and accept), each with an on flag, a
 * limit amount and a pre-authorization flag. The constructor spreads a PolicyObject's rules into
 * the tiers. The set*State and DenyAll methods toggle tiers while keeping the combinations
 * consistent, getPolicy rebuilds the rule list, and generateDescription renders the tiers as text.
 * An amount of -1, checked against the shared minusOne field, marks a tier with no limit that
 * covers every remaining amount.
 */
package com.bellato.idlok.model.data;

import android.content.Context;

import com.bellato.idlok.R;
import com.bellato.idlok.util.Util;
import com.bellato.library.model.objects.AccountObject;
import com.bellato.library.model.objects.PolicyObject;
import com.bellato.library.model.objects.RuleObject;

import java.math.BigDecimal;
import java.util.Locale;

public class FullPolicyObject implements Cloneable {
    /**
     * Sentinel checked with compareTo rather than equals, so a -1 of any scale counts as no limit;
     * it is also the limit given to the catch-all rule in getPolicy.
     */
    private BigDecimal minusOne;

    public String name;

    public boolean rejectOn;
    public BigDecimal rejectAmount;
    public boolean rejectPreAuth;

    public boolean acceptOn;
    public BigDecimal acceptAmount;
    public boolean acceptPreAuth;

    public boolean authOn;
    public BigDecimal authAmount;
    public boolean authPreAuth;

    public FullPolicyObject(){
        init();
    }

    /**
     * A null policy leaves every tier off, because authOn is cleared before the null check. If
     * several rules share an action, the last one wins, and rules with any other action are
     * skipped.
     */
    public FullPolicyObject(PolicyObject policy){
        init();

        authOn = false;

        if (policy != null){
            name = policy.Name;
            for (RuleObject rule : policy.Rules){
                // Rule actions: 0 = reject, 1 = accept, 2 = verify
                switch (rule.Action){
                    case RuleObject.kRejectAction:
                        rejectOn = true;
                        rejectAmount = rule.LimitAmount;
                        rejectPreAuth = rule.IsPreAuthorizationAllowed;
                        break;
                    case RuleObject.kAuthorizeAction:
                        authOn = true;
                        authAmount = rule.LimitAmount;
                        authPreAuth = rule.IsPreAuthorizationAllowed;
                        break;
                    case RuleObject.kAcceptAction:
                        acceptOn = true;
                        acceptAmount = rule.LimitAmount;
                        acceptPreAuth = rule.IsPreAuthorizationAllowed;
                        break;
                }
            }
        }
    }

    /**
     * Object.clone copies the fields shallowly; the shared BigDecimal amounts are immutable, so
     * one copy cannot change the other's values.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * A fresh object has only the verify tier on, with no limit, so every transaction is verified.
     */
    private void init() {
        acceptAmount = new BigDecimal(-1);
        authAmount = new BigDecimal(-1);
        rejectAmount = new BigDecimal(-1);

        acceptOn = false;
        authOn = true;
        rejectOn = false;

        acceptPreAuth = false;
        authPreAuth = false;
        rejectPreAuth = false;

        minusOne = new BigDecimal(-1);
    }

    /**
     * The outermost enabled tier, in the order reject, verify, accept, is emitted first with limit
     * -1, and each enabled inner tier follows with its own amount; rejectAmount never reaches a
     * rule. Example: reject on, verify 100 and accept 20 give rules reject -1, verify 100, accept
     * 20, while verify on with accept 20 gives verify -1, accept 20.
     */
    public PolicyObject getPolicy() {
        PolicyObject policy = new PolicyObject();
        policy.Name = name;
        RuleObject rule;
        if (rejectOn) {
            rule = new RuleObject();
            rule.Action = RuleObject.kRejectAction;
            rule.LimitAmount = minusOne;
            rule.IsPreAuthorizationAllowed = true;
            policy.Rules.add(rule);

            if (authOn) {
                rule = new RuleObject();
                rule.Action = RuleObject.kAuthorizeAction;
                rule.LimitAmount = authAmount;
                rule.IsPreAuthorizationAllowed = true;
                policy.Rules.add(rule);
            }
            if (acceptOn) {
                rule = new RuleObject();
                rule.Action = RuleObject.kAcceptAction;
                rule.LimitAmount = acceptAmount;
                rule.IsPreAuthorizationAllowed = true;
                policy.Rules.add(rule);
            }
        } else {
            if (authOn) {
                rule = new RuleObject();
                rule.Action = RuleObject.kAuthorizeAction;
                rule.LimitAmount = minusOne;
                rule.IsPreAuthorizationAllowed = true;
                policy.Rules.add(rule);

                if (acceptOn) {
                    rule = new RuleObject();
                    rule.Action = RuleObject.kAcceptAction;
                    rule.LimitAmount = acceptAmount;
                    rule.IsPreAuthorizationAllowed = true;
                    policy.Rules.add(rule);
                }

            } else {
                if (acceptOn) {
                    rule = new RuleObject();
                    rule.Action = RuleObject.kAcceptAction;
                    rule.LimitAmount = minusOne;
                    rule.IsPreAuthorizationAllowed = true;
                    policy.Rules.add(rule);
                }
            }
        }
        return policy;
    }

    /**
     * Turning accept on from off takes the pre-authorization default before any flag changes and
     * turns a -1 amount into 0. If reject was on without verify, it swaps reject for verify.
     * Turning accept off, or repeating its current state, only stores the flag.
     */
    public void setAcceptState(boolean inState){
        if (inState && !acceptOn){
            acceptPreAuth = getDefaultIsPreAuthorizationAllowed();
            if (acceptAmount.compareTo(minusOne) == 0)
                acceptAmount = BigDecimal.ZERO;
            if (!authOn && rejectOn) {
                authOn = true;
                rejectOn = false;
            }
        }
        acceptOn = inState;
    }

    /**
     * Turning verify on from off copies the default pre-authorization and turns a -1 amount into
     * 0; turning it off only clears the flag.
     */
    public void setAuthState(boolean inState){
        if (inState && !authOn){
            authPreAuth = getDefaultIsPreAuthorizationAllowed();
            if (authAmount.compareTo(minusOne) == 0)
                authAmount = BigDecimal.ZERO;
        }
        authOn = inState;
    }

    /**
     * Turning reject off makes verify the catch-all by switching it on with amount -1. Turning
     * reject on puts verify in front with amount 0, so reject covers amounts above it.
     */
    public void setRejectState(boolean inState){
        if (!inState && rejectOn) {
            authOn = true;
            authAmount = minusOne;
        } else if (inState && !rejectOn){
            rejectPreAuth = getDefaultIsPreAuthorizationAllowed();
            authOn = true;
            authAmount = BigDecimal.ZERO;
        }
        rejectOn = inState;
    }

    /**
     * Leaves only reject on with no limit, the shape generateDescription reports as denying
     * everything; rejectPreAuth is read before the flags change.
     */
    public void setPolicyDenyAll() {
        rejectPreAuth = getDefaultIsPreAuthorizationAllowed();
        acceptOn = false;
        authOn = false;
        rejectOn = true;
        acceptAmount = minusOne;
        authAmount = new BigDecimal(-1);
        rejectAmount = minusOne;

    }

    /**
     * Puts verify with limit 0 in front of reject, so getPolicy then yields reject -1 followed by
     * verify 0.
     */
    public void offPolicyDenyAll() {
        acceptOn = false;
        authOn = true;
        rejectOn = true;
        acceptAmount = minusOne;
        authAmount = BigDecimal.ZERO;
        rejectAmount = minusOne;

    }

    /**
     * Returns the pre-authorization flag of the first tier, checked as accept, verify, reject,
     * that is on with amount -1, or false if none is; callers read it before changing flags, so a
     * new tier inherits the previous catch-all's setting.
     */
    private Boolean getDefaultIsPreAuthorizationAllowed(){
        return (acceptOn && (acceptAmount.compareTo(minusOne)==0))?acceptPreAuth:((authOn && (authAmount.compareTo(minusOne) == 0))?authPreAuth:((rejectOn && (rejectAmount.compareTo(minusOne) == 0))?rejectPreAuth:false));
    }

    /**
     * After the app name line, two exact shapes get a single summary line: only verify on at -1,
     * and only reject on at -1. Every other shape formats amounts in account.Currency. Example:
     * reject on, verify 100 and accept 20 yield verify above 20, confirm at or below 20, and deny
     * above 100.
     */
    public String generateDescription(Context context, AccountObject account) {
        StringBuilder text = new StringBuilder();
        String str;
        text.append(String.format(Locale.getDefault(), "%s\n", context.getString(R.string.app_name)));
        if ((!acceptOn && authOn && authAmount.compareTo(minusOne) == 0 && !rejectOn)){
            text.append(String.format(Locale.getDefault(), "%s\n", context.getString(R.string.text_verifies_all_transactions)));
        } else if ((!acceptOn && !authOn && rejectOn && rejectAmount.compareTo(minusOne) == 0)){
            text.append(String.format(Locale.getDefault(), "%s\n", context.getString(R.string.text_denies_all_transactions)));
        } else {

            if (acceptOn){
                if (authOn)
                    text.append(String.format(Locale.getDefault(), "%s > %s\n",
                                context.getString(R.string.text_verifies_all_transactions),
                                Util.formatMoney(acceptAmount, account.Currency)));
                str = String.format(Locale.getDefault(), "%s %s %s\n",
                        context.getString(R.string.text_automatically_confirms_transactions),
                        "\u2264",
                        Util.formatMoney(acceptAmount, account.Currency));
                text.append(str);
            } else {
                // With accept off and reject on, verify covers amounts up to authAmount, so that
                // bound is shown.
                if (!acceptOn && rejectOn) {
                    str = String.format(Locale.getDefault(), "%s %s %s\n",
                            context.getString(R.string.text_verifies_all_transactions),
                            "\u2264",
                            Util.formatMoney(authAmount, account.Currency));
                    text.append(str);
                }
            }
            if (rejectOn) {
                // With verify on, rejection starts above the verify limit; otherwise it starts
                // above the accept limit.
                if (authOn){
                    text.append(String.format(Locale.getDefault(), "%s > %s\n",
                            context.getString(R.string.text_automatically_denies_transactions),
                            Util.formatMoney(authAmount, account.Currency)));
                } else {
                    text.append(String.format(Locale.getDefault(), "%s > %s\n",
                            context.getString(R.string.text_automatically_denies_transactions),
                            Util.formatMoney(acceptAmount, account.Currency)));
                }
            }
        }
        return text.toString();
    }
}
