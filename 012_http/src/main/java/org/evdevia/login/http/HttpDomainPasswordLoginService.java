/*
 * Authenticates and manages users of configured domains by POSTing an operation query to each
 * domain's HTTP controller and turning the reply into principals, groups or feature flags. Each
 * public operation looks up the domain's DomainConfig from the injected ConfigurationService. It
 * builds a query whose "op" parameter names the operation, opens a connection through
 * initiateConnection, writes the query, reads the whole reply with readReply and requires status
 * 200. Replies are parsed with Gson when the domain is configured for JSON, and otherwise as a
 * comma-separated list. retrieveSupportedOperations fills and marks the DomainConfig's
 * backend-support flags, which every operation except tryLogin consults lazily before contacting
 * the server.
 */
package org.evdevia.login.http;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import org.evdevia.util.http.UrlHelper;
import org.evdevia.util.sec.DomainGroup;
import org.evdevia.util.sec.DomainPasswordLoginService;
import org.evdevia.util.sec.DomainPrincipal;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each method handles failure its own way: tryLogin, searchUser, getGroups and getGroupMembers
 * return null; changePassword and deactivateUser throw; sendPassword and
 * retrieveSupportedOperations only log.
 */
public class HttpDomainPasswordLoginService implements DomainPasswordLoginService {
    private static final Logger log = LoggerFactory.getLogger(HttpDomainPasswordLoginService.class);

    /**
     * Supplies the per-domain configs, the default domain, the domain list and both timeouts;
     * every method dereferences it, so it must be set through the setter before any call.
     */
    private ConfigurationService configurationService;
    
    /**
     * Looks the domain up again and throws SecurityException for an unknown one, then returns a
     * configured but not yet connected connection; the request is only sent when the caller writes
     * to getOutputStream.
     */
    protected HttpURLConnection initiateConnection(final String domain) throws IOException {
        DomainConfig domainConfig = configurationService.getDomainController(domain);
        if (domainConfig == null) {
            throw new SecurityException("Invalid domain [" + domain + "] specified.");
        }
        // URI.toURL throws IllegalArgumentException for a URI that is not absolute, which the
        // callers' catch blocks handle like any other failure.
        URL url = domainConfig.getControllerUri().toURL();
        if (log.isDebugEnabled()) {
            log.debug("Connecting to HTTP server [{}] for domain [{}]...", url, domain);
        }
        final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // The stored credentials are placed verbatim after "Basic "; no encoding happens here, so
        // the value must already be in the encoded form the Basic scheme expects.
        if (domainConfig.getCredentials() != null) {
            if (log.isDebugEnabled()) {
                log.debug("Using basic authentication for HTTP server [{}] for domain [{}].", url, domain);
            }
            conn.setRequestProperty("Authorization", "Basic " + domainConfig.getCredentials());
        }
        // The configured timeouts are in seconds and HttpURLConnection wants milliseconds, so 15
        // becomes 15000; a configured 0 yields 0, which HttpURLConnection treats as no timeout.
        conn.setConnectTimeout(this.configurationService.getHttpConnectTimeout() * 1000);
        conn.setReadTimeout(this.configurationService.getHttpReadTimeout() * 1000);
        // Enabling output is what makes HttpURLConnection switch its default GET to POST once
        // getOutputStream is called, so the query travels in the request body rather than in the
        // URL.
        conn.setDoOutput(true);
        conn.setDoInput(true);
        return conn;
    }

    @Override
    public DomainPrincipal tryLogin(final String domain, final String username, final String password) {
        OutputStreamWriter wr = null;
        InputStreamReader ir = null;
        try {
            // The config is needed here as well for its JSON flag; an unknown domain is rejected
            // before any connection is attempted.
            DomainConfig domainConfig = configurationService.getDomainController(domain);
            if (domainConfig == null) {
                throw new SecurityException("Invalid domain [" + domain + "] specified.");
            }
            
            final HttpURLConnection conn = initiateConnection(domain);
            // Starting from null begins a fresh query; parameters go in the order op, json, user,
            // password, domain.
            String q = UrlHelper.appendQueryParameter(null, "op", "tryLogin");
            if (domainConfig.isUseJson()) {
                q = UrlHelper.appendQueryParameter(q, "json", "1");
            }
            q = UrlHelper.appendQueryParameter(q, "user", username);
            q = UrlHelper.appendQueryParameter(q, "password", password);
            // The domain parameter is left out for a null or empty domain, which only gets this
            // far if the configuration service returned a config for that value.
            if (domain != null && domain.length() > 0) {
                q = UrlHelper.appendQueryParameter(q, "domain", domain);
            }
            // Without a charset argument the writer uses the platform default charset, while the
            // reply below is decoded as UTF-8; writing and flushing sends the request.
            wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(q);
            wr.flush();
            // For a status of 400 or higher, HttpURLConnection.getInputStream throws an
            // IOException, so such replies go straight to the catch block and their body is never
            // read.
            ir = new InputStreamReader(conn.getInputStream(), "UTF-8");
            // The whole reply is read, however many reads it takes.
            String responseContent = readReply(ir);
            // The status is read after the body; the 200 check therefore rejects the remaining
            // non-200 statuses that getInputStream does not throw for, such as 204.
            int code = conn.getResponseCode();
            String msg = conn.getResponseMessage();
            if (log.isDebugEnabled()) {
                log.debug("HTTP server [{}] for domain [{}] returned [{} {}] with message [{}].", conn.getURL(),
                        domain, code, msg, responseContent);
            }
            if (code != HttpURLConnection.HTTP_OK) {
                throw new SecurityException("server returned [" + code + "] with message [" + responseContent
                        + "].");
            }
            log.info("Successful login of user [{}] in domain [{}].", username, domain);
            // In JSON mode the reply is one user object whose optional members are checked against
            // the requested domain before the getters are read; in plain mode the login name
            // serves as both name and pretty name and no e-mail address is set.
            if (domainConfig.isUseJson()) {
                final Gson gson = new Gson();
                final UserJTO userJto = gson.fromJson(responseContent, UserJTO.class);
                userJto.checkOptionalMembers(domain);
                return new HttpPrincipal(userJto.getUser(), userJto.getPrettyName(), userJto.getDomain(), userJto
                        .getEMailAddress());
            } else {
                return new HttpPrincipal(username, username, domain, null);
            }
        } catch (final Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Caught exception during HTTP authentication", e);
            } else {
                log.error("Caught exception during HTTP authentication", e);
            }
            log.error("Invalid initial login of user [{}] to domain [{}].", username, domain);
            return null;
        } finally {
            if (wr != null) {
                try {
                    wr.close();
                } catch (final IOException e) {
                    log.warn("Error closing HTTP output stream", e);
                }
            }
            if (ir != null) {
                try {
                    ir.close();
                } catch (final IOException e) {
                    log.warn("Error closing HTTP input stream", e);
                }
            }
        }
    }

    @Override
    public String getDefaultDomain() {
        return configurationService.getDefaultDomain();
    }

    @Override
    public List<String> getDomains() {
        return configurationService.getDomains();
    }

    @Override
    public void changePassword(final String domain, final String username, final String oldPassword,
            final String newPassword) {
        OutputStreamWriter wr = null;
        InputStreamReader ir = null;
        try {
            DomainConfig domainConfig = configurationService.getDomainController(domain);
            if (domainConfig == null) {
                throw new SecurityException("Invalid domain [" + domain + "] specified.");
            }
            // Backend features are fetched lazily on first use; if that fetch fails, the checked
            // flag stays false, the next call tries again, and the support flag below keeps
            // whatever value it had.
            if (!domainConfig.isBackendFeaturesChecked()) {
                retrieveSupportedOperations(domain);
            }
            // An unsupported operation is refused before any connection is opened, so the backend
            // is only asked for operations it reported.
            if (!domainConfig.isBackendSupportsChangePassword()) {
                // Thrown inside the try, so it is logged below like any other failure before it
                // reaches the caller.
                throw new UnsupportedOperationException();
            }
            
            final HttpURLConnection conn = initiateConnection(domain);
            String q = UrlHelper.appendQueryParameter(null, "op", "changePassword");
            if (domainConfig.isUseJson()) {
                q = UrlHelper.appendQueryParameter(q, "json", "1");
            }
            q = UrlHelper.appendQueryParameter(q, "user", username);
            if (domain != null && domain.length() > 0) {
                q = UrlHelper.appendQueryParameter(q, "domain", domain);
            }
            // Here the domain comes before the password parameters, unlike tryLogin, where it is
            // appended last.
            q = UrlHelper.appendQueryParameter(q, "oldPassword", oldPassword);
            q = UrlHelper.appendQueryParameter(q, "newPassword", newPassword);
            wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(q);
            wr.flush();

            // The reply is used only for logging and the error message.
            ir = new InputStreamReader(conn.getInputStream(), "UTF-8");
            String responseContent = readReply(ir);
            int code = conn.getResponseCode();
            String msg = conn.getResponseMessage();
            if (log.isDebugEnabled()) {
                log.debug("HTTP server [{}] for domain [{}] returned [{} {}] with message [{}].", conn.getURL(),
                        domain, code, msg, responseContent);
            }
            // Any status other than 200 that getInputStream accepts counts as a failed change, and
            // the reply body goes into the message.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new SecurityException("server returned [" + code + "] with message [" + responseContent
                        + "].");
            }
            log.info("Successful password change for user [{}] in domain [{}].",
                    username, domain);
        } catch (final Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Caught exception during HTTP authentication", e);
            }
            log.error("Unable to change password for user [{}] in domain [{}].", username, domain);
            // This passes the SecurityException and UnsupportedOperationException raised above to
            // the caller unchanged; only checked exceptions such as IOException are wrapped.
            if (e instanceof RuntimeException)
                throw (RuntimeException) e;
            throw new SecurityException("Unable to change password for user [" + username + "] in domain [" + domain + "].", e);
        } finally {
            if (wr != null) {
                try {
                    wr.close();
                } catch (final IOException e) {
                    log.warn("Error closing HTTP output stream", e);
                }
            }
            if (ir != null) {
                try {
                    ir.close();
                } catch (final IOException e) {
                    log.warn("Error closing HTTP input stream", e);
                }
            }
        }
    }

    @Override
    public void deactivateUser(final String domain, final String username, final String reason) {
        OutputStreamWriter wr = null;
        InputStreamReader ir = null;
        try {
            DomainConfig domainConfig = configurationService.getDomainController(domain);
            if (domainConfig == null) {
                throw new SecurityException("Invalid domain [" + domain + "] specified.");
            }
            if (!domainConfig.isBackendFeaturesChecked()) {
                retrieveSupportedOperations(domain);
            }
            if (!domainConfig.isBackendSupportsDeactivateUser()) {
                throw new UnsupportedOperationException();
            }

            final HttpURLConnection conn = initiateConnection(domain);
            String q = UrlHelper.appendQueryParameter(null, "op", "deactivateUser");
            if (domainConfig.isUseJson()) {
                q = UrlHelper.appendQueryParameter(q, "json", "1");
            }
            q = UrlHelper.appendQueryParameter(q, "user", username);
            if (domain != null && domain.length() > 0) {
                q = UrlHelper.appendQueryParameter(q, "domain", domain);
            }
            wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(q);
            wr.flush();

            ir = new InputStreamReader(conn.getInputStream(), "UTF-8");
            String responseContent = readReply(ir);
            int code = conn.getResponseCode();
            String msg = conn.getResponseMessage();
            if (log.isDebugEnabled()) {
                log.debug("HTTP server [{}] for domain [{}] returned [{} {}] with message [{}].", conn.getURL(),
                        domain, code, msg, responseContent);
            }
            if (code != HttpURLConnection.HTTP_OK) {
                throw new SecurityException("server returned [" + code + "] with message [" 
                        + responseContent + "].");
            }
            log.info("Successfully disabled user [{}] in domain [{}].", username, domain);
        } catch (final Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Caught exception during HTTP authentication", e);
            }
            log.error("Unable to deactivate user [{}] in domain [{}].", username, domain);
            if (e instanceof RuntimeException)
                throw (RuntimeException) e;
            throw new SecurityException("Unable to deactivate user [" + username + "] in domain [" + domain + "].", e);
        } finally {
            if (wr != null) {
                try {
                    wr.close();
                } catch (final IOException e) {
                    log.warn("Error closing HTTP output stream", e);
                }
            }
            if (ir != null) {
                try {
                    ir.close();
                } catch (final IOException e) {
                    log.warn("Error closing HTTP input stream", e);
                }
            }
        }
    }

    @Override
    public List<DomainGroup> getGroups(final String domain, final String user) {
        List<DomainGroup> rv = null;
        OutputStreamWriter wr = null;
        InputStreamReader ir = null;
        try {
            DomainConfig domainConfig = configurationService.getDomainController(domain);
            if (domainConfig == null) {
                throw new SecurityException("Invalid domain [" + domain + "] specified.");
            }
            if (!domainConfig.isBackendFeaturesChecked()) {
                retrieveSupportedOperations(domain);
            }
            if (!domainConfig.isBackendSupportsGetGroups()) {
                throw new UnsupportedOperationException();
            }
            
            final HttpURLConnection conn = initiateConnection(domain);
            String q = UrlHelper.appendQueryParameter(null, "op", "getGroups");
            if (domainConfig.isUseJson()) {
                q = UrlHelper.appendQueryParameter(q, "json", "1");
            }
            q = UrlHelper.appendQueryParameter(q, "user", user);
            if (domain != null && domain.length() > 0) {
                q = UrlHelper.appendQueryParameter(q, "domain", domain);
            }
            wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(q);
            wr.flush();

            ir = new InputStreamReader(conn.getInputStream(), "UTF-8");
            String responseContent = readReply(ir);
            int code = conn.getResponseCode();
            String msg = conn.getResponseMessage();
            if (log.isDebugEnabled()) {
                log.debug("HTTP server [{}] for domain [{}] returned [{} {}] with message [{}].", 
                        conn.getURL(), domain, code, msg, responseContent);
            }
            // An error status is turned into an exception so that it ends in the catch block and
            // yields null rather than an empty list.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new SecurityException("server returned [" + code + "] with message [" 
                        + responseContent + "].");
            }
            final Vector<DomainGroup> groups = new Vector<DomainGroup>();
            if (domainConfig.isUseJson()) {
                final Gson gson = new Gson();
                // In JSON mode the reply must be an array of group objects, and each has its
                // optional members checked against the requested domain before its getters are
                // used.
                final GroupJTO[] groupJtos = gson.fromJson(responseContent, GroupJTO[].class);
                for (final GroupJTO groupJto : groupJtos) {
                    groupJto.checkOptionalMembers(domain);
                    groups.add(new HttpGroup(groupJto.getGroup(), groupJto.getPrettyName(), groupJto.getDomain()));
                }
            } else if (responseContent.length() > 0 && !responseContent.startsWith("-")) {
                String[] groupNames = responseContent.split(",");
                for (String groupName : groupNames) {
                    groups.add(new HttpGroup(groupName, groupName, domain));
                }
            }
            rv = groups;
        } catch (final Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Caught exception during HTTP authentication", e);
            }
            log.error("Unable to get groups for user [{}] of domain [{}].", user, domain);
            // Null, not an empty list, tells the caller that the lookup failed.
            rv = null;
        } finally {
            if (wr != null) {
                try {
                    wr.close();
                } catch (final IOException e) {
                    log.warn("Error closing HTTP output stream", e);
                }
            }
            if (ir != null) {
                try {
                    ir.close();
                } catch (final IOException e) {
                    log.warn("Error closing HTTP input stream", e);
                }
            }
        }
        return rv;
    }

    @Override
    public List<DomainPrincipal> getGroupMembers(final String domain, final String group) {
        List<DomainPrincipal> rv = null;
        OutputStreamWriter wr = null;
        InputStreamReader ir = null;
        try {
            DomainConfig domainConfig = configurationService.getDomainController(domain);
            if (domainConfig == null) {
                throw new SecurityException("Invalid domain [" + domain + "] specified.");
            }
            if (!domainConfig.isBackendFeaturesChecked()) {
                retrieveSupportedOperations(domain);
            }
            if (!domainConfig.isBackendSupportsGetGroupMembers()) {
                throw new UnsupportedOperationException();
            }

            final HttpURLConnection conn = initiateConnection(domain);
            String q = UrlHelper.appendQueryParameter(null, "op", "getGroupMembers");
            if (domainConfig.isUseJson()) {
                q = UrlHelper.appendQueryParameter(q, "json", "1");
            }
            q = UrlHelper.appendQueryParameter(q, "group", group);
            if (domain != null && domain.length() > 0) {
                q = UrlHelper.appendQueryParameter(q, "domain", domain);
            }
            wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(q);
            wr.flush();

            ir = new InputStreamReader(conn.getInputStream(), "UTF-8");
            String responseContent = readReply(ir);
            int code = conn.getResponseCode();
            String msg = conn.getResponseMessage();
            if (log.isDebugEnabled()) {
                log.debug("HTTP server [{}] for domain [{}] returned [{} {}] with message [{}].", 
                        conn.getURL(), domain, code, msg, responseContent);
            }
            if (code != HttpURLConnection.HTTP_OK) {
                throw new SecurityException("server returned [" + code + "] with message [" 
                        + responseContent + "].");
            }
            final Vector<DomainPrincipal> users = new Vector<DomainPrincipal>();
            if (domainConfig.isUseJson()) {
                final Gson gson = new Gson();
                // In JSON mode each array element is a full user object, so members carry their
                // own domain, pretty name and e-mail address.
                final UserJTO[] userJtos = gson.fromJson(responseContent, UserJTO[].class);
                for (final UserJTO userJto : userJtos) {
                    userJto.checkOptionalMembers(domain);
                    users.add(new HttpPrincipal(userJto.getUser(), userJto.getPrettyName(), userJto.getDomain(),
                            userJto.getEMailAddress()));
                }
            } else if (responseContent.length() > 0 && !responseContent.startsWith("-")) {
                String[] userNames = responseContent.split(",");
                for (String userName : userNames) {
                    users.add(new HttpPrincipal(userName, userName, domain, null));
                }
            }
            rv = users;
        } catch (final Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Caught exception during HTTP authentication", e);
            }
            log.error("Unable to get members of group [{}] in domain [{}].", group, domain);
            rv = null;
        } finally {
            if (wr != null) {
                try {
                    wr.close();
                } catch (final IOException e) {
                    log.warn("Error closing HTTP output stream", e);
                }
            }
            if (ir != null) {
                try {
                    ir.close();
                } catch (final IOException e) {
                    log.warn("Error closing HTTP input stream", e);
                }
            }
        }
        return rv;
    }

    @Override
    public int getSupportedFeatures(String domain) {
        int features = 0;
        DomainConfig domainConfig = null;
        // A null domain skips the lookup entirely, whereas the other methods pass null on to the
        // configuration service.
        if (domain != null) {
            domainConfig = configurationService.getDomainController(domain);
        }
        if (domainConfig == null) {
            log.warn("getSupportedFeatures4Domain(): No domain config for domain " + domain
                    + ", claiming not to support anything special");
        } else {
            // This may trigger an HTTP request; if that fails it only logs, and the mask is built
            // from the flags as they stand.
            if (!domainConfig.isBackendFeaturesChecked()) {
                log.info("getSupportedFeatures4Domain(): Asking backend features for domain " + domain);
                retrieveSupportedOperations(domain);
            }
            // Bits are 1 changePassword, 2 sendPassword, 4 searchUser, 8 deactivateUser, 0x10
            // getGroups and 0x20 getGroupMembers; a backend listing changePassword and getGroups
            // gives 1 | 0x10 = 17.
            if (domainConfig.isBackendSupportsChangePassword()) {
                features |= 1;
            }
            if (domainConfig.isBackendSupportsSendPassword()) {
                features |= 2;
            }
            if (domainConfig.isBackendSupportsSearchUser()) {
                features |= 4;
            }
            if (domainConfig.isBackendSupportsDeactivateUser()) {
                features |= 8;
            }
            if (domainConfig.isBackendSupportsGetGroups()) {
                features |= 0x10;
            }
            if (domainConfig.isBackendSupportsGetGroupMembers()) {
                features |= 0x20;
            }
        }
        return features;
    }

    @Override
    public DomainPrincipal searchUser(String domain, String username) {
        OutputStreamWriter wr = null;
        InputStreamReader ir = null;
        try {
            DomainConfig domainConfig = configurationService.getDomainController(domain);
            if (domainConfig == null) {
                throw new SecurityException("Invalid domain [" + domain + "] specified.");
            }
            if (!domainConfig.isBackendFeaturesChecked()) {
                retrieveSupportedOperations(domain);
            }
            if (!domainConfig.isBackendSupportsSearchUser()) {
                throw new UnsupportedOperationException();
            }
            
            final HttpURLConnection conn = initiateConnection(domain);
            String q = UrlHelper.appendQueryParameter(null, "op", "searchUser");
            if (domainConfig.isUseJson()) {
                q = UrlHelper.appendQueryParameter(q, "json", "1");
            }
            q = UrlHelper.appendQueryParameter(q, "user", username);
            if (domain != null && domain.length() > 0) {
                q = UrlHelper.appendQueryParameter(q, "domain", domain);
            }
            wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(q);
            wr.flush();
            ir = new InputStreamReader(conn.getInputStream(), "UTF-8");
            String responseContent = readReply(ir);
            int code = conn.getResponseCode();
            String msg = conn.getResponseMessage();
            if (log.isDebugEnabled()) {
                log.debug("HTTP server [{}] for domain [{}] returned [{} {}] with message [{}].", conn.getURL(),
                        domain, code, msg, responseContent);
            }
            if (code != HttpURLConnection.HTTP_OK) {
                throw new SecurityException("server returned [" + code + "] with message [" + responseContent
                        + "].");
            }
            log.info("Successful search for user [{}] in domain [{}].", username, domain);
            // The JSON reply is a single user object, just as in tryLogin.
            if (domainConfig.isUseJson()) {
                final Gson gson = new Gson();
                final UserJTO userJto = gson.fromJson(responseContent, UserJTO.class);
                userJto.checkOptionalMembers(domain);
                return new HttpPrincipal(userJto.getUser(), userJto.getPrettyName(), userJto.getDomain(), userJto
                        .getEMailAddress());
            } else {
                return new HttpPrincipal(username, username, domain, null);
            }
        } catch (final Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Caught exception during HTTP authentication", e);
            }
            log.error("Unable to find user [{}] in domain [{}].", username, domain);
            return null;
        } finally {
            if (wr != null) {
                try {
                    wr.close();
                } catch (final IOException e) {
                    log.warn("Error closing HTTP output stream", e);
                }
            }
            if (ir != null) {
                try {
                    ir.close();
                } catch (final IOException e) {
                    log.warn("Error closing HTTP input stream", e);
                }
            }
        }
    }

    @Override
    public void sendPassword(String domain, String username) {
        OutputStreamWriter wr = null;
        InputStreamReader ir = null;
        try {
            DomainConfig domainConfig = configurationService.getDomainController(domain);
            if (domainConfig == null) {
                throw new SecurityException("Invalid domain [" + domain + "] specified.");
            }
            if (!domainConfig.isBackendFeaturesChecked()) {
                retrieveSupportedOperations(domain);
            }
            // Refused before any connection when the backend did not report sendPassword, and that
            // refusal too is only logged by the catch block.
            if (!domainConfig.isBackendSupportsSendPassword()) {
                throw new UnsupportedOperationException();
            }

            final HttpURLConnection conn = initiateConnection(domain);
            String q = UrlHelper.appendQueryParameter(null, "op", "sendPassword");
            if (domainConfig.isUseJson()) {
                q = UrlHelper.appendQueryParameter(q, "json", "1");
            }
            q = UrlHelper.appendQueryParameter(q, "user", username);
            if (domain != null && domain.length() > 0) {
                q = UrlHelper.appendQueryParameter(q, "domain", domain);
            }
            wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(q);
            wr.flush();

            ir = new InputStreamReader(conn.getInputStream(), "UTF-8");
            String responseContent = readReply(ir);
            int code = conn.getResponseCode();
            String msg = conn.getResponseMessage();
            if (log.isDebugEnabled()) {
                log.debug("HTTP server [{}] for domain [{}] returned [{} {}] with message [{}].", 
                        conn.getURL(), domain, code, msg, responseContent);
            }
            if (code != HttpURLConnection.HTTP_OK) {
                throw new SecurityException("server returned [" + code + "] with message [" 
                        + responseContent + "].");
            }
            // Success means only that the server accepted the request with status 200.
            log.info("Successfully ordered sendPassword for user [{}] in domain [{}].", username, domain);
        } catch (final Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Caught exception during HTTP authentication", e);
            }
            log.error("Unable to order sendPassword for user [{}] in domain [{}].", username, domain);
        } finally {
            if (wr != null) {
                try {
                    wr.close();
                } catch (final IOException e) {
                    log.warn("Error closing HTTP output stream", e);
                }
            }
            if (ir != null) {
                try {
                    ir.close();
                } catch (final IOException e) {
                    log.warn("Error closing HTTP input stream", e);
                }
            }
        }
    }

    /**
     * Exposes the injected configuration service.
     */
    public ConfigurationService getConfigurationService() {
        return configurationService;
    }

    /**
     * Must be called before any other method, since none of them checks for a missing
     * configuration service.
     */
    public void setConfigurationService(ConfigurationService configurationService) {
        this.configurationService = configurationService;
    }

    /**
     * The whole reply, however many reads it takes.
     */
    private static String readReply(InputStreamReader ir) throws IOException {
        // The reader is not closed here; the callers' finally blocks do that. An empty body yields
        // an empty string, which the plain-text parsers treat as an empty result.
        final StringWriter reply = new StringWriter();
        ir.transferTo(reply);
        return reply.toString();
    }

    /**
     * Asks the backend which operations it supports, sending only op, json and domain, and records
     * the answer in the shared DomainConfig; failures are logged and swallowed.
     */
    public void retrieveSupportedOperations(String domain) {
        OutputStreamWriter wr = null;
        InputStreamReader ir = null;
        try {
            DomainConfig domainConfig = configurationService.getDomainController(domain);
            if (domainConfig == null) {
                throw new SecurityException("Invalid domain [" + domain + "] specified.");
            }
            // No feature check precedes this request, since this call is what sets those flags.
            final HttpURLConnection conn = initiateConnection(domain);
            String q = UrlHelper.appendQueryParameter(null, "op", "getSupportedOperations");
            if (domainConfig.isUseJson()) {
                q = UrlHelper.appendQueryParameter(q, "json", "1");
            }
            if (domain != null && domain.length() > 0) {
                q = UrlHelper.appendQueryParameter(q, "domain", domain);
            }
            wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(q);
            wr.flush();
            ir = new InputStreamReader(conn.getInputStream(), "UTF-8");
            String responseContent = readReply(ir);
            int code = conn.getResponseCode();
            String msg = conn.getResponseMessage();
            if (log.isDebugEnabled()) {
                log.debug("HTTP server [{}] for domain [{}] returned [{} {}] with message [{}].", 
                        conn.getURL(), domain, code, msg, responseContent);
            }
            if (code != HttpURLConnection.HTTP_OK) {
                throw new SecurityException("server returned [" + code + "] with message [" 
                        + responseContent + "].");
            }
            // A set removes duplicate names; matching below is exact and case-sensitive, and any
            // name not checked below is ignored.
            HashSet<String> supportedOps = new HashSet<String>();
            if (domainConfig.isUseJson()) {
                final Gson gson = new Gson();
                // In JSON mode the reply must be an array of strings such as
                // ["getGroups","searchUser"].
                final String[] opNames = gson.fromJson(responseContent, String[].class);
                for (final String opName : opNames) {
                    supportedOps.add(opName);
                }
            } else if (responseContent.length() > 0 && !responseContent.startsWith("-")) {
                final String[] opNames = responseContent.split(",");
                for (final String opName : opNames) {
                    supportedOps.add(opName);
                }
            }
            // All six flags are overwritten on each successful call, so an operation the backend
            // stops listing is switched off.
            domainConfig.setBackendSupportsChangePassword(supportedOps.contains("changePassword"));
            domainConfig.setBackendSupportsSendPassword(supportedOps.contains("sendPassword"));
            domainConfig.setBackendSupportsSearchUser(supportedOps.contains("searchUser"));
            domainConfig.setBackendSupportsDeactivateUser(supportedOps.contains("deactivateUser"));
            domainConfig.setBackendSupportsGetGroups(supportedOps.contains("getGroups"));
            domainConfig.setBackendSupportsGetGroupMembers(supportedOps.contains("getGroupMembers"));
            // Set last, so an exception during the request or parsing leaves the flags untouched
            // and the checked flag false, and the next operation asks again.
            domainConfig.setBackendFeaturesChecked(true);
        } catch (final Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Caught exception during HTTP authentication", e);
            }
            // The cause's stack trace appears only when debug logging is enabled; this line gives
            // just the domain.
            log.error("Unable to get supported operations for domain [{}].", domain);
        } finally {
            if (wr != null) {
                try {
                    wr.close();
                } catch (final IOException e) {
                    log.warn("Error closing HTTP output stream", e);
                }
            }
            if (ir != null) {
                try {
                    ir.close();
                } catch (final IOException e) {
                    log.warn("Error closing HTTP input stream", e);
                }
            }
        }
    }
}
