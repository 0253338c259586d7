// Stand-in for the host platform: a business error; the stand-in shows it to the user as an error.
package kd.bos.exception;

public class KDBizException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }
}
