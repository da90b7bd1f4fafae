package standin;

/**
 * Stands in for one action of the app's backend server: answers one path under /api/ from the
 * store and the request.
 */
public interface Endpoint {

	Reply handle(Request request) throws Exception;
}
