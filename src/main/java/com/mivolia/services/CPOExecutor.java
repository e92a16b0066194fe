/*
 * Applies a batch of ContentProviderOperations to one provider authority in a background
 * IntentService and reports the result. Callers build the request with CPOBuilder, which requires
 * a session ID, an authority and an operation list. The static execute helpers wrap it and return
 * false where the builder would throw. executeOperations drops requests with a negative session
 * ID, an empty authority or no operations, then runs applyBatch. Results and any throwable go to a
 * ResultReceiver and to a PendingIntent, if the request carries either one.
 */
package com.mivolia.services;

import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * An IntentService that applies content provider operations in the background.
 *
 * Results go to an optional ResultReceiver or PendingIntent.
 */
public class CPOExecutor extends WakeLockIntentService {

    private static final String CLASS_PREFIX = CPOExecutor.class.getName();

    public static final String ACTION_EXECUTE_OPERATIONS = CLASS_PREFIX + ".EXECUTE_OPERATIONS";

    public static final String EXTRA_SESSION_ID = CLASS_PREFIX + ".SESSION_ID";
    public static final String EXTRA_AUTHORITY = CLASS_PREFIX + ".AUTHORITY";
    public static final String EXTRA_OPERATIONS = CLASS_PREFIX + ".OPERATIONS";
    public static final String EXTRA_RESULT_RECEIVER = CLASS_PREFIX + ".RESULT_RECEIVER";
    public static final String EXTRA_PENDING_INTENT_RESULT = CLASS_PREFIX + ".PENDING_INTENT_RESULT";
    public static final String EXTRA_CONTENT_PROVIDER_RESULTS = CLASS_PREFIX + ".CONTENT_PROVIDER_RESULTS";
    public static final String EXTRA_THROWABLE = CLASS_PREFIX + ".THROWABLE";

    /**
     * Session ID and authority are always put, so this returns false only when operations is null
     * or empty: no operations extra is added and build() throws IllegalArgumentException. true
     * means only that startService was called.
     */
    public static boolean execute(Context context, int sessionId, String authority, ContentProviderOperation ... operations) {
        try {
            Intent intent = new CPOBuilder(context)
                    .withSessionId(sessionId)
                    .withAuthority(authority)
                    .setOperations(operations)
                    .build();
            context.startService(intent);
            return true;
        }
        catch (IllegalArgumentException e) {
        }
        return false;
    }

    /**
     * Same as the varargs form: a null or empty collection makes build() throw, and the method
     * returns false.
     */
    public static boolean execute(Context context, int sessionId, String authority, Collection<ContentProviderOperation> operations) {
        try {
            Intent intent = new CPOBuilder(context)
                    .withSessionId(sessionId)
                    .withAuthority(authority)
                    .setOperations(operations)
                    .build();
            context.startService(intent);
            return true;
        }
        catch (IllegalArgumentException e) {
        }
        return false;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        if (ACTION_EXECUTE_OPERATIONS.equals(action)) {
            executeOperations(intent);
        }
    }

    protected void executeOperations(Intent intent) {
        // The default of -1 means a missing session ID is rejected along with any negative one; 0
        // is accepted.
        int sessionId = intent.getIntExtra(EXTRA_SESSION_ID, -1);
        if (sessionId < 0) {
            return;
        }

        String authority = intent.getStringExtra(EXTRA_AUTHORITY);
        if (TextUtils.isEmpty(authority)) {
            return;
        }

        // The cast relies on CPOBuilder storing an ArrayList under EXTRA_OPERATIONS.
        ArrayList<ContentProviderOperation> operations = (ArrayList<ContentProviderOperation>)intent.getSerializableExtra(EXTRA_OPERATIONS);
        if (operations == null || operations.isEmpty()) {
            return;
        }

        ContentProviderResult[] results = null;
        Throwable throwable = null;
        // applyBatch runs the operations in order against the one authority. Any throwable is
        // captured instead of thrown, and results then stays null.
        try {
            results = getContentResolver().applyBatch(authority, operations);
        }
        catch (Throwable t) {
            throwable = t;
        }

        // Both reply channels are optional and independent, and each gets the same session ID,
        // results and throwable.
        ResultReceiver resultReceiver = intent.getParcelableExtra(EXTRA_RESULT_RECEIVER);
        if (resultReceiver != null) {
            Bundle resultData = new Bundle();
            resultData.putInt(EXTRA_SESSION_ID, sessionId);
            resultData.putParcelableArray(EXTRA_CONTENT_PROVIDER_RESULTS, results);
            resultData.putSerializable(EXTRA_THROWABLE, throwable);

            // Result code 0 on success, 1 on failure
            resultReceiver.send(throwable == null ? 0 : 1, resultData);
        }

        PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_PENDING_INTENT_RESULT);
        if (pendingIntent != null) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra(EXTRA_SESSION_ID, sessionId);
            resultIntent.putExtra(EXTRA_CONTENT_PROVIDER_RESULTS, results);
            resultIntent.putExtra(EXTRA_THROWABLE, throwable);

            try {
                // The result intent's extras are filled into the PendingIntent's intent; the code
                // is 0 on success and 1 on failure. A failed send, for example a cancelled
                // PendingIntent, is ignored.
                pendingIntent.send(this,
                        throwable == null ? 0 : 1,
                        resultIntent);
            }
            catch (Throwable t) {
            }
        }
    }

    /**
     * Builds the request intent: the withOperations methods append to the stored list, and the
     * setOperations methods clear it first.
     */
    public static class CPOBuilder {
        /**
         * build() checks only that these keys exist, not their values, so withAuthority(null)
         * passes here but is rejected later by executeOperations.
         */
        private static final String[] REQUIRED_EXTRAS = {
                EXTRA_AUTHORITY,
                EXTRA_OPERATIONS,
                EXTRA_SESSION_ID };

        private final Intent intent;

        public CPOBuilder(Context context) {
            intent = new Intent(ACTION_EXECUTE_OPERATIONS, null /* data */, context, CPOExecutor.class);
        }

        public Intent build() {
            for (String extra : REQUIRED_EXTRAS) {
                if (!intent.hasExtra(extra)) {
                    throw new IllegalArgumentException("Missing required extra: " + extra);
                }
            }
            return intent;
        }

        public CPOBuilder withSessionId(int sessionId) {
            intent.putExtra(EXTRA_SESSION_ID, sessionId);
            return this;
        }

        public CPOBuilder withAuthority(String authority) {
            intent.putExtra(EXTRA_AUTHORITY, authority);
            return this;
        }

        /**
         * A null or empty argument leaves the intent unchanged; with no earlier operations,
         * build() then throws.
         */
        public CPOBuilder withOperations(ContentProviderOperation ... operations) {
            if (operations == null || operations.length == 0) {
                return this;
            }
            List<ContentProviderOperation> list = new ArrayList<ContentProviderOperation>();
            for (ContentProviderOperation o : operations) {
                list.add(o);
            }
            return withOperations(list);
        }

        public CPOBuilder withOperations(Collection<ContentProviderOperation> operations) {
            if (operations == null || operations.isEmpty()) {
                return this;
            }
            // Appends to any list already stored; for example, withOperations(a) followed by
            // withOperations(b, c) stores [a, b, c].
            ArrayList<ContentProviderOperation> list = (ArrayList<ContentProviderOperation>)intent.getSerializableExtra(EXTRA_OPERATIONS);
            if (list == null) {
                list = new ArrayList<ContentProviderOperation>();
            }
            list.addAll(operations);
            intent.putExtra(EXTRA_OPERATIONS, list);
            return this;
        }

        public CPOBuilder setOperations(ContentProviderOperation ... operations) {
            // Because the old list is removed first, an empty argument leaves no operations extra
            // and build() throws.
            intent.removeExtra(EXTRA_OPERATIONS);
            return withOperations(operations);
        }

        public CPOBuilder setOperations(Collection<ContentProviderOperation> operations) {
            intent.removeExtra(EXTRA_OPERATIONS);
            return withOperations(operations);
        }
    }
}
