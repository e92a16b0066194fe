// Stand-in for Google Play services' com.google.android.gms.fitness.Fitness: SESSIONS_API to build
// a GoogleApiClient with, and SessionsApi whose insertSession keeps each session inserted through
// a connected client (in this process, no network) and answers success; through a client that is
// not connected (or lacks SESSIONS_API) it keeps nothing and answers a failure status.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.SessionInsertRequest;

import java.util.ArrayList;
import java.util.List;

public final class Fitness {

    public static final Api SESSIONS_API = new Api("Fitness.SESSIONS_API");

    private static final List<Session> insertedSessions = new ArrayList<>();

    public static final SessionsApi SessionsApi = new SessionsApi() {
        @Override
        public PendingResult<Status> insertSession(GoogleApiClient client,
                                                   SessionInsertRequest request) {
            if (client == null || !client.hasConnectedApi(SESSIONS_API)) {
                return new PendingResult<>(new Status(4, "GoogleApiClient is not connected"));
            }
            synchronized (insertedSessions) {
                insertedSessions.add(request.getSession());
            }
            return new PendingResult<>(new Status(0, "Session inserted"));
        }
    };

    private Fitness() {
    }

    /** Stand-in only: the sessions inserted so far in this process, oldest first. */
    public static List<Session> getInsertedSessions() {
        synchronized (insertedSessions) {
            return new ArrayList<>(insertedSessions);
        }
    }
}
