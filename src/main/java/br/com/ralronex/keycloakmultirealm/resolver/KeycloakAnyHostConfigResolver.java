/*
 * Chooses the Keycloak adapter deployment for each request, so that tokens issued through a host
 * other than the tenant's configured auth server are still handled. The tenant resolver supplies a
 * deployment first, and the bearer token's issuer is read. If the issuer does not contain that
 * deployment's auth server base URL, a deployment is built from the stored adapter configuration,
 * with the issuer's origin as server URL and the tenant realm, and cached per issuer.
 */
package br.com.ralronex.keycloakmultirealm.resolver;

import java.io.ByteArrayInputStream;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.keycloak.TokenVerifier;
import org.keycloak.adapters.KeycloakConfigResolver;
import org.keycloak.adapters.KeycloakDeployment;
import org.keycloak.adapters.KeycloakDeploymentBuilder;
import org.keycloak.adapters.spi.HttpFacade;
import org.keycloak.common.VerificationException;
import org.keycloak.common.util.UriUtils;
import org.keycloak.representations.JsonWebToken;

@Slf4j
public class KeycloakAnyHostConfigResolver implements KeycloakConfigResolver {

  private final TenantKeycloakConfigResolver tenantKeycloakConfigResolver;
  /**
   * Raw adapter configuration bytes; each new issuer host parses its own config object from them.
   */
  private final byte[] keycloakConfigurationFile;

  /**
   * Keyed by the full issuer string; computeIfAbsent builds each entry once, taking its realm from
   * the tenant deployment of the request that created it.
   */
  private final ConcurrentHashMap<String, KeycloakDeployment> deploymentByIssuer =
      new ConcurrentHashMap<>();

  public KeycloakAnyHostConfigResolver(
      TenantKeycloakConfigResolver tenantKeycloakConfigResolver,
      byte[] keycloakConfigurationFile) {
    this.tenantKeycloakConfigResolver = tenantKeycloakConfigResolver;
    this.keycloakConfigurationFile = keycloakConfigurationFile;
  }

  @Override
  public KeycloakDeployment resolve(HttpFacade.Request facade) {

    var deployment = tenantKeycloakConfigResolver.resolve(facade);

    String auth = facade.getHeader("Authorization");
    if (StringUtils.isNotEmpty(auth)) {
      // replace strips every "Bearer " occurrence, not only a leading prefix.
      String token = auth.replace("Bearer ", "");
      try {
        TokenVerifier<JsonWebToken> tokenVerifier =
            TokenVerifier.create(token, JsonWebToken.class);

        // Only parses the token; a malformed token throws VerificationException here.
        JsonWebToken jwt = tokenVerifier.getToken();

        if (jwt.getIssuer().contains(deployment.getAuthServerBaseUrl())) {

          return deployment;
        } else {

          return deploymentByIssuer.computeIfAbsent(
              jwt.getIssuer(), (issuer) -> createDeploymentNewHost(jwt, deployment));
        }
      } catch (VerificationException e) { // Invalid token

        // Parse failures are logged, then fall through to the tenant deployment.
        log.error("Erro ao extrair o token: {}", e.getMessage(), e);
      }
    }

    return deployment;
  }

  private KeycloakDeployment createDeploymentNewHost(
      JsonWebToken jwt, KeycloakDeployment deployment) {

    var config =
        KeycloakDeploymentBuilder.loadAdapterConfig(new ByteArrayInputStream(keycloakConfigurationFile));
    config.setAuthServerUrl(buildUri(jwt.getIssuer()));
    var deploymentNewHost = KeycloakDeploymentBuilder.build(config);
    deploymentNewHost.setRealm(deployment.getRealm());
    return deploymentNewHost;
  }

  private String buildUri(String issuer) {
    return String.format("%s/%s", UriUtils.getOrigin(issuer), "auth");
  }
}
