package co.mellevel.lib.net;

/**
 * The API server refused the request (HTTP 401 or 403).
 */
public class AuthorizeException extends Exception {
    public AuthorizeException(String message) {
        super(message);
    }
}
