/*
 * Decodes incoming SMS from a broadcast and passes each message body to the activity given at
 * construction. Only a RegisterActivity or a FindPasswordActivity receives the text through its
 * onSmsReceived; for any other activity the messages are decoded and then dropped.
 */
package com.lorrazo.account;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;

import com.lorrazo.sq_account.FindPasswordActivity;

public  class RegSmsReceiver extends BroadcastReceiver {
    private Activity activity;
    public RegSmsReceiver(Activity activity) {
        this.activity=activity;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            // The "pdus" extra holds one byte array per PDU; with no extras, no such entry or an
            // empty array, nothing is delivered.
            Object[] pduArray = (Object[]) intent.getExtras().get("pdus");
            if (pduArray != null && pduArray.length > 0) {
                SmsMessage[] messages = new SmsMessage[pduArray.length];
                for (int i = 0; i < pduArray.length; i++) {
                    messages[i] = SmsMessage.createFromPdu((byte[]) pduArray[i]);
                }
                // Each PDU is delivered as its own call, so a message split across several PDUs
                // reaches the activity as several separate bodies.
                for (SmsMessage message : messages) {
                    String content = message.getMessageBody();
                    if (activity instanceof RegisterActivity) {
                        RegisterActivity act = (RegisterActivity) activity;
                        act.onSmsReceived(content);
                    }else if (activity instanceof FindPasswordActivity){
                        FindPasswordActivity act = (FindPasswordActivity) activity;
                        act.onSmsReceived(content);
                    }
                }
            }
        }
    }
}
