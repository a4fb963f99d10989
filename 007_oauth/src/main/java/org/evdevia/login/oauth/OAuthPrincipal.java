package org.evdevia.login.oauth;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.evdevia.login.jbo.jwt.JWToken;
import org.evdevia.util.sec.DomainPrincipal;
import org.evdevia.util.sec.OAuthCredentials;

/**
 * A user logged in through an OpenID provider, from the claims of a validated ID token or of the
 * user info endpoint: name (preferred_username, else sub), pretty name (name), e-mail (email),
 * groups (the "groups" claim, and the roles of resource_access.RESOURCE when a group role resource
 * is set) and the access token as bearer token.
 */
public class OAuthPrincipal implements DomainPrincipal, OAuthCredentials {
	private final String domain;
	private final JWToken idToken;
	private final Map<String, Object> claims;
	private final String accessToken;
	private final List<OAuthGroup> groups;

	public OAuthPrincipal(String domain, JWToken idToken, String accessToken, String groupRoleResource) {
		this(domain, idToken, idToken.getClaimSet().getAdditionalClaims(), idToken.getClaimSet().getSubject(), accessToken, groupRoleResource);
	}

	public OAuthPrincipal(String domain, Map<String, Object> attributes, String accessToken, String groupRoleResource) {
		this(domain, null, attributes, (String) attributes.get("sub"), accessToken, groupRoleResource);
	}

	private OAuthPrincipal(String domain, JWToken idToken, Map<String, Object> claims, String subject, String accessToken,
			String groupRoleResource) {
		this.domain = domain;
		this.idToken = idToken;
		this.claims = new TreeMap<>(claims == null ? Map.of() : claims);
		if (subject != null)
			this.claims.putIfAbsent("sub", subject);
		this.accessToken = accessToken;
		final List<OAuthGroup> groups = new ArrayList<>();
		for (Object group : list(this.claims.get("groups")))
			groups.add(new OAuthGroup(domain, group.toString()));
		if (groupRoleResource != null && this.claims.get("resource_access") instanceof Map) {
			Object resource = ((Map<?, ?>) this.claims.get("resource_access")).get(groupRoleResource);
			if (resource instanceof Map)
				for (Object role : list(((Map<?, ?>) resource).get("roles")))
					groups.add(new OAuthGroup(domain, role.toString()));
		}
		this.groups = Collections.unmodifiableList(groups);
	}

	private static List<?> list(Object value) {
		return value instanceof List ? (List<?>) value : value == null ? List.of() : List.of(value);
	}

	@Override
	public String getName() {
		return domain + "/" + getUserName();
	}

	@Override
	public String getUserName() {
		Object name = claims.get("preferred_username");
		return String.valueOf(name != null ? name : claims.get("sub"));
	}

	@Override
	public String getDomain() {
		return domain;
	}

	@Override
	public String getPrettyName() {
		Object name = claims.get("name");
		return name == null ? getUserName() : name.toString();
	}

	@Override
	public String getEMailAddress() {
		return getAdditionalAttribute("email");
	}

	public List<OAuthGroup> getGroups() {
		return groups;
	}

	/** The validated ID token, or null for a principal from the user info endpoint. */
	public JWToken getIdToken() {
		return idToken;
	}

	@Override
	public String getBearerToken() {
		return accessToken;
	}

	@Override
	public Map<String, String> getAdditionalAttributes() {
		final Map<String, String> attributes = new TreeMap<>();
		claims.forEach((k, v) -> attributes.put(k, String.valueOf(v)));
		return Collections.unmodifiableMap(attributes);
	}

	@Override
	public String getAdditionalAttribute(String key) {
		Object value = claims.get(key);
		return value == null ? null : value.toString();
	}

	@Override
	public String toString() {
		return "OAuthPrincipal [" + getName() + ", groups=" + groups + "]";
	}
}
