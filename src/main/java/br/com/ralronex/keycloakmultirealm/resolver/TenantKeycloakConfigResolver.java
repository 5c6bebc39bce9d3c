/*
 * Picks a Keycloak adapter deployment for each request by realm. Each call reparses the stored
 * adapter JSON and, if a bearer token parses, replaces its realm with the issuer segment after the
 * last "/realms/". One built deployment is cached per realm name.
 */
package br.com.ralronex.keycloakmultirealm.resolver;

import java.io.ByteArrayInputStream;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.keycloak.TokenVerifier;
import org.keycloak.adapters.KeycloakConfigResolver;
import org.keycloak.adapters.KeycloakDeployment;
import org.keycloak.adapters.KeycloakDeploymentBuilder;
import org.keycloak.adapters.spi.HttpFacade;
import org.keycloak.common.VerificationException;
import org.keycloak.representations.JsonWebToken;

public class TenantKeycloakConfigResolver implements KeycloakConfigResolver {

  private final byte[] keycloakConfigurationFile;

  private final ConcurrentHashMap<String, KeycloakDeployment> deploymentByRealm =
      new ConcurrentHashMap<>();

  public TenantKeycloakConfigResolver(byte[] keycloakConfigurationFile) {
    this.keycloakConfigurationFile = keycloakConfigurationFile;
  }

  @Override
  public KeycloakDeployment resolve(HttpFacade.Request facade) {

    // Parsed anew on every call, so setting the realm below never alters a shared config object.
    var config =
        KeycloakDeploymentBuilder.loadAdapterConfig(new ByteArrayInputStream(keycloakConfigurationFile));

    String auth = facade.getHeader("Authorization");
    if (StringUtils.isNotEmpty(auth)) {
      try {
        // Strips "Bearer " and parses the token; text that is not a JWT throws and keeps the
        // file's realm.
        var jwt = TokenVerifier.create(auth.replace("Bearer ", ""), JsonWebToken.class).getToken();
        config.setRealm(StringUtils.substringAfterLast(jwt.getIssuer(), "/realms/"));
      } catch (VerificationException e) { // Invalid token: keycloak.json's realm
      }
    }

    // Only the first config seen for a realm is built; later requests with that realm get the same
    // instance.
    return deploymentByRealm.computeIfAbsent(
        config.getRealm(), (realm) -> KeycloakDeploymentBuilder.build(config));
  }
}
