/*
 * Builds a result record for one operation: an outcome string, the local host name and address,
 * and optionally a message and stack trace. The static factories all go through create, which sets
 * the outcome and host fields; success then adds the given message, fail adds the exception's
 * message and its printed stack trace, and skipped adds nothing more. Public setters let any field
 * be changed afterward.
 */
package cn.prirolix.swap.core;

public class ApiResult {

    private static final String SUCCESS = "SUCCESS";
    private static final String FAILURE = "FAILURE";
    private static final String SKIPPED = "SKIPPED";

    private String result;
    private String message;
    private String hostName;
    private String hostAddress;
    private String stackTrace;

    public static ApiResult success(String message) {
        ApiResult apiResult = create(SUCCESS);
        apiResult.setMessage(message);
        return apiResult;
    }

    public static ApiResult fail(Exception e) {
        ApiResult apiResult = create(FAILURE);
        // A null exception still yields a FAILURE result, with message and stack trace left null.
        if (e != null) {
            apiResult.setMessage(e.getMessage());
            apiResult.setStackTrace(ThrowableUtils.getStackTrace(e));
        }
        return apiResult;
    }

    public static ApiResult skipped() {
        return create(SKIPPED);
    }

    private static ApiResult create(String result) {
        ApiResult apiResult = new ApiResult();
        apiResult.setResult(result);
        apiResult.setHostName(HostUtils.getHostName());
        apiResult.setHostAddress(HostUtils.getHostAddress());
        return apiResult;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getHostAddress() {
        return hostAddress;
    }

    public void setHostAddress(String hostAddress) {
        this.hostAddress = hostAddress;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    public void setStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
    }
}
