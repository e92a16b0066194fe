/*
 * Holds the callback interfaces AccountRepository reports to; per request, exactly one method of
 * RegisterExternalCallback is called.
 */
package com.mivolia.Remote;

import com.mivolia.Remote.model.RegisterExternalResponse;

/**
 * Answers of the account server, delivered on the main thread.
 */
public interface AccountCallbacks {

    interface RegisterExternalCallback {
        void onSuccess(RegisterExternalResponse response);

        /**
         * The server could not be reached, refused the request or sent an answer without a result.
         */
        void onFailure();
    }
}
