/*
 * A checked exception that carries an IabResult, taking its message from that result and
 * optionally chaining a cause.
 */
package weldelia.marungbaehr.de.weldelia.utils;

public class IabException extends Exception {
    IabResult mResult;

    public IabException(IabResult r) {
        this(r, null);
    }
    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }
    public IabException(IabResult r, Exception cause) {
        // The exception message comes from the result, so both are built from the same response
        // code and message.
        super(r.getMessage(), cause);
        mResult = r;
    }
    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    /** Returns the IAB Result (error) that this exception signals. */
    public IabResult getResult() {return mResult;}
}
