// Stand-in for Google Play services' Task (com.google.android.gms:play-services-tasks): the
// outcome of a finished operation, a result or an exception.
package com.google.android.gms.tasks;

public class Task<TResult> {
    private final TResult result;
    private final Exception exception;

    Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    /** The result; the task's exception is thrown as exceptionType, or wrapped when it is another. */
    public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
        if (exception == null)
            return result;
        if (exceptionType.isInstance(exception))
            throw exceptionType.cast(exception);
        // Play services wraps other exceptions in RuntimeExecutionException instead.
        throw new RuntimeException(exception);
    }
}
