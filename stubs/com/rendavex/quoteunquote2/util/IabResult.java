/* Stand-in for the Play store in-app billing helper's result: a success flag and a message. */
package com.rendavex.quoteunquote2.util;

public class IabResult {
    private final boolean success;
    private final String message;

    public IabResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() { return success; }

    public boolean isFailure() { return !success; }

    public String getMessage() { return message; }

    public String toString() { return "IabResult: " + message; }
}
