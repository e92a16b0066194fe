// Stand-in for the Branch deep-link SDK (io.branch.referral.Branch). No network: initSession hands
// the opening link's own query parameters back as the referring parameters, on the main thread,
// with +clicked_branch_link true when there is a link and false when none.
package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class Branch {
    private static Branch instance;

    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    private Branch() {
    }

    public static synchronized Branch getInstance(Context context) {
        if (instance == null) {
            instance = new Branch();
        }
        return instance;
    }

    public boolean initSession(final BranchReferralInitListener callback, Uri data, Activity activity) {
        final JSONObject params = new JSONObject();
        BranchError error = null;
        try {
            if (data != null && data.isHierarchical()) {
                for (String name : data.getQueryParameterNames()) {
                    params.put(name, data.getQueryParameter(name));
                }
            }
            params.put("+clicked_branch_link", data != null);
        } catch (JSONException e) {
            error = new BranchError(e.getMessage());
        }
        if (callback != null) {
            final BranchError result = error;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onInitFinished(params, result);
                }
            });
        }
        return true;
    }

    /**
     * Sends nothing in this stub, unlike Branch, which reports the named event to its servers.
     */
    public void userCompletedAction(String action) {
    }

    /**
     * The metadata is ignored here as well, while Branch sends it along with the event.
     */
    public void userCompletedAction(String action, JSONObject metadata) {
    }
}
