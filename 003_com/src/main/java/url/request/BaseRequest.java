package url.request;

/**
 * Base of the request builders; UrlBuilder keeps its parts in its own fields.
 */
public class BaseRequest {
}
