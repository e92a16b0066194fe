// Stand-in for Branch's BranchError (deep-link SDK): the error handed to an init listener.
package io.branch.referral;

public class BranchError {
    private final String message;

    public BranchError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
