/*
 * Tests resolution against a config for realm master on localhost. Tokens whose issuer names realm
 * beta must resolve to the issuer's host and realm beta, with the same instance both times. A
 * string that is not a token falls back to master.
 */
package br.com.ralronex.keycloakmultirealm.resolver;

import static org.junit.Assert.*;

import java.util.Base64;

import org.junit.Test;
import org.keycloak.adapters.KeycloakDeployment;

public class ResolverTest {

  private final byte[] file =
      "{\"realm\":\"master\",\"resource\":\"api\",\"auth-server-url\":\"http://localhost:8080/auth\"}"
          .getBytes();
  private final KeycloakAnyHostConfigResolver resolver =
      new KeycloakAnyHostConfigResolver(new TenantKeycloakConfigResolver(file), file);

  private KeycloakDeployment resolve(String token) {
    return resolver.resolve(Example.request(token));
  }

  private void assertOneDeploymentOn(String authServer) {
    var payload = "{\"iss\":\"" + authServer + "/realms/beta\"}";
    // No signature segment follows; the resolver only parses the token, so a payload with just iss
    // is enough.
    var token = "e30." + Base64.getUrlEncoder().encodeToString(payload.getBytes()); // {}.payload
    var deployment = resolve(token);
    assertEquals(authServer, deployment.getAuthServerBaseUrl());
    assertEquals("beta", deployment.getRealm());
    // Same instance shows the per-realm cache is reused rather than rebuilt.
    assertSame(deployment, resolve(token));
  }

  @Test
  public void otherHostGetsOneDeploymentPerIssuerOnThatHost() {
    assertOneDeploymentOn("http://kc.example:9090/auth");
  }

  @Test
  public void configuredHostGetsTheTokensRealmElseTheFilesRealm() {
    assertOneDeploymentOn("http://localhost:8080/auth");
    // "no token" fails to parse, so the file's realm master is kept.
    assertEquals("master", resolve("no token").getRealm());
  }
}
