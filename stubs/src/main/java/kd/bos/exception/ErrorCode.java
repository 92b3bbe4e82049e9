// Stand-in for the platform's ErrorCode: an error's message (with {n} placeholders for the exception's arguments);
// the code given with it is not kept.
package kd.bos.exception;

public class ErrorCode {
    private final String message;

    public ErrorCode(String code, String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
