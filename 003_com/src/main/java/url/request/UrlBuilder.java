/*
 * Bare holder of URL parts in public fields; the constructor sets the base URL and a slash
 * separator and leaves the rest null.
 */
package url.request;

import java.util.Map;

public class UrlBuilder extends BaseRequest {
  public String baseUrl;
  public String separator;
  public String host;
  public String fragment;
  public String[] pathSegments;
  public Map<String, String> queryParams;

  public UrlBuilder(String baseUrl) {
    this.baseUrl = baseUrl;
    this.separator = "/";
    this.fragment = null;
    this.pathSegments = null;
    this.queryParams = null;
  }
}
