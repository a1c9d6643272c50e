/*
 * Carries an IabResult as a checked exception; each constructor ends in the two-argument one,
 * which uses the result's message as the exception message and keeps the result for getResult.
 */
package uk.co.calreno.passwordpig.util;

public class IabException extends Exception {
    IabResult mResult;

    
    public IabException(IabResult r) {
        // A null cause leaves the exception with no chained cause.
        this(r, null);
    }
    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }
    
    
    public IabException(IabResult r, Exception cause) {
        super(r.getMessage(), cause);
        mResult = r;
    }
    
    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }
    
    
    public IabResult getResult() { return mResult; }
}
