/*
 * Command-line driver that reads an adapter JSON file named by the first argument and wraps the
 * tenant resolver in KeycloakAnyHostConfigResolver. It treats each remaining argument as a token
 * and prints the auth server URL and realm resolved for it.
 */
package br.com.ralronex.keycloakmultirealm.resolver;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;

import org.keycloak.adapters.spi.HttpFacade;

public class Example {

  public static void main(String[] args) throws Exception {
    var file = Files.readAllBytes(Path.of(args[0]));
    var resolver = new KeycloakAnyHostConfigResolver(new TenantKeycloakConfigResolver(file), file);
    for (var i = 1; i < args.length; i++) {
      var deployment = resolver.resolve(request(args[i]));
      System.out.println(deployment.getAuthServerBaseUrl() + " " + deployment.getRealm());
    }
  }

  /**
   * Dynamic proxy stub: getHeader returns "Bearer " plus the token for any header name, and other
   * methods answer null.
   */
  static HttpFacade.Request request(String token) {
    return (HttpFacade.Request)
        Proxy.newProxyInstance(
            Example.class.getClassLoader(),
            new Class<?>[] {HttpFacade.Request.class},
            (proxy, method, args) -> "getHeader".equals(method.getName()) ? "Bearer " + token : null);
  }
}
