/*
 * Authenticates users and answers user and group lookups against SQL databases, one per configured
 * domain. Each public operation checks its arguments, resolves the domain, falling back to the
 * configured default when it is null or empty, and gets a UserDAO from getUserDAO. getUserDAO
 * builds a JdbcUserDAO from the domain's DomainConfig and a DataSource looked up by name in the
 * data source map, then caches it per domain. Stored passwords are verified by passwordOK, which
 * picks a hasher from the algorithm named inside the stored hash. Failures are logged and thrown
 * as SecurityException, except that getGroups and searchUser return null for an unknown user.
 */
package org.evdevia.login.sql;

import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.evdevia.util.osgi.ServiceMap;
import org.evdevia.util.sec.DomainGroup;
import org.evdevia.util.sec.DomainPasswordLoginService;
import org.evdevia.util.sec.DomainPrincipal;
import org.evdevia.util.sec.HashTools;
import org.evdevia.util.sec.HasherFactory;
import org.evdevia.util.sec.PasswordHasher;
import org.evdevia.util.sec.PasswordHasherFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SQLDomainPasswordLoginService implements DomainPasswordLoginService {
    private static final Logger log = LoggerFactory.getLogger(SQLDomainPasswordLoginService.class);

    /**
     * Supplies the default domain, the domain list and each domain's DomainConfig; it is used
     * without a null check, so setConfigurationService must run before any operation.
     */
    private ConfigurationService configurationService;
    /**
     * Serves two roles: passwordOK asks it for the hasher named in a stored hash, and
     * changePassword asks it for the domain's default algorithm when writing a new hash.
     */
    private PasswordHasherFactory passwordHasherFactory = new HasherFactory();
    /**
     * Stays null until setDataSourceMap is called; while it is null, getUserDAO refuses to build
     * new DAOs, but DAOs already cached are still returned.
     */
    private ServiceMap dataSourceMap = null;

    /**
     * Keyed by the resolved domain name, so a call with an empty domain and default "main" shares
     * the "main" entry. Nothing in this class removes entries. Two threads that miss at the same
     * time may each build a DAO, and the later put wins.
     */
    protected Map<String, UserDAO> userDaos = new ConcurrentHashMap<String, UserDAO>();

    /**
     * Resolves the domain the same way as getUserDAO and never returns null: a missing default
     * domain or an unconfigured domain both end in a SecurityException.
     */
    protected DomainConfig getDomainConfig(String domain) {
        String realDomain = domain;
        if (domain == null || domain.length() == 0) {
            if (configurationService.getDefaultDomain() == null || configurationService.getDefaultDomain().length() == 0) {
                log.error("getUserDAO(): Incomplete request. Domain null or empty");
                throw new SecurityException("Incomplete request. Domain null or empty");
            }
            realDomain = configurationService.getDefaultDomain();
        }
        DomainConfig domainConfig = configurationService.getDomainConfig(realDomain);
        if (domainConfig == null) {
            log.error("getUserDAO(): Request for unconfigured domain [{}].", realDomain);
            throw new SecurityException("Request for unconfigured domain [" + realDomain + "]");
        }
        return domainConfig;
    }

    /**
     * The cache is consulted before the configuration, so once a domain's DAO exists it keeps
     * being served with the DomainConfig and DataSource it was built with.
     */
    protected UserDAO getUserDAO(String domain) {
        String realDomain = domain;
        if (domain == null || domain.length() == 0) {
            if (configurationService.getDefaultDomain() == null || configurationService.getDefaultDomain().length() == 0) {
                log.error("getUserDAO(): Incomplete request. Domain null or empty");
                throw new SecurityException("Incomplete request. Domain null or empty");
            }
            realDomain = configurationService.getDefaultDomain();
        }
        UserDAO userDao = userDaos.get(realDomain);
        if (userDao != null)
            return userDao;
        // realDomain is already non-empty here, so getDomainConfig's own default-domain fallback
        // does not apply again.
        DomainConfig domainConfig = getDomainConfig(realDomain);
        String dataSourceName = domainConfig.getDataSourceName();
        if (dataSourceName == null || dataSourceName.length() == 0) {
            log.error("getUserDAO(): Request for domain [{}] which is configured without a dataSourceName.", realDomain);
            throw new SecurityException("Request for a domain which is configured without a dataSourceName.");
        }
        if (dataSourceMap == null) {
            log.error("getUserDAO(): No DataSourceMap instance set.");
            throw new SecurityException("No DataSourceMap instance set.");
        }
        DataSource dataSource;
        try {
            // The lookup and the cast share the try block, so a lookup failure or an object that
            // is not a DataSource is rethrown as a SecurityException, keeping the method's failure
            // contract.
            dataSource = (DataSource) dataSourceMap.getServiceProxy(dataSourceName);
        }
        catch (Exception e) {
            log.error("getUserDAO(): Exception getting DataSource named [{}] for domain [{}]", dataSourceName, realDomain);
            throw new SecurityException("Exception getting DataSource", e);
        }
        if (dataSource == null) {
            log.error("getUserDAO(): Unable to retrieve dataSource named [{}] for domain [{}].", dataSourceName, realDomain);
            throw new SecurityException("Unable to retrieve dataSource.");
        }
        // The DAO is cached only after every check has passed, so a failed lookup is not
        // remembered and is retried on the next call.
        userDao = new JdbcUserDAO(domainConfig, dataSource);
        userDaos.put(realDomain, userDao);
        return userDao;
    }

    @Override
    public DomainPrincipal tryLogin(String domain, String userId, String password) {
        if (userId == null || userId.length() == 0 || password == null || password.length() == 0) {
            log.error("tryLogin(): Incomplete request. userId and/or password null or empty");
            throw new SecurityException("Incomplete request. userId and/or password null or empty");
        }
        UserDAO userDao = getUserDAO(domain);
        UserDTO userDto = userDao.getUserByUserId(userId);
        if (userDto == null) {
            log.error("tryLogin(): Cannot find user with userid [{}]", userId);
            throw new SecurityException("Cannot find user with userid "+ userId);
        }
        if (!passwordOK(password, userDto.getEncryptedPassword())) {
            log.error("tryLogin(): Password wrong for user with userid [{}]", userId);
            throw new SecurityException("Password wrong for user with userid "+ userId);
        }
        return new SQLPrincipal(userDto.getUserId(), userDto.getUserName(), domain, userDto.geteMailAddress());
    }

    /**
     * Returns false instead of throwing for a null input, a stored hash with no parsable algorithm
     * name, or an algorithm the factory cannot supply. Because the algorithm comes from the stored
     * hash, each hash is checked with the algorithm that produced it, whatever the domain's
     * current default is.
     */
    public boolean passwordOK(String givenPassword, String encryptedCorrectPassword) {
        if (encryptedCorrectPassword == null || givenPassword == null)
            return false;
        String algoName = HashTools.parseAlorithmName(encryptedCorrectPassword);
        if (algoName == null || algoName.length() == 0)
            return false;

        PasswordHasher hasher = passwordHasherFactory.getPasswordHasher(algoName);
        if (hasher == null)
            return false;

        return hasher.checkPassword(givenPassword, encryptedCorrectPassword);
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
    public void changePassword(String domain, String userId, String oldPassword, String newPassword) {
        if (userId == null || userId.length() == 0 || 
                oldPassword == null || oldPassword.length() == 0 || 
                newPassword == null || newPassword.length() == 0) {
            log.error("changePassword(): Incomplete request. userId and/or oldPassword and/or newPassword null or empty");
            throw new SecurityException("Incomplete request. userId and/or oldPassword and/or newPassword null or empty");
        }
        UserDAO userDao = getUserDAO(domain);
        UserDTO userDto = userDao.getUserByUserId(userId);
        if (userDto == null) {
            log.error("changePassword(): Cannot find user with userid [{}]", userId);
            throw new SecurityException("Cannot find user with userid "+ userId);
        }
        if (!passwordOK(oldPassword, userDto.getEncryptedPassword())) {
            log.error("changePassword(): Password wrong for user with userid [{}]", userId);
            throw new SecurityException("Password wrong for user with userid "+ userId);          
        }
        DomainConfig domainConfig = getDomainConfig(domain);
        // The new hash uses the domain's default algorithm rather than the algorithm of the old
        // hash, so a successful change moves the user onto the current default.
        PasswordHasher hasher = passwordHasherFactory.getPasswordHasher(domainConfig.getDefaultPasswordAlgorithm());
        if (hasher == null) {
            log.error("changePassword(): Unable to create password hasher for algorithm [{}]", domainConfig.getDefaultPasswordAlgorithm());
            throw new SecurityException("Unable to create password hasher for algorithm "+ domainConfig.getDefaultPasswordAlgorithm());
        }
        String encryptedPassword = hasher.hashPassword(newPassword);
        userDao.setEncryptedPassword(userId, encryptedPassword);
        log.info("Successfully changed password for userid [{}]", userId);
    }

    @Override
    public void deactivateUser(String domain, String userId, String reason ) {
        if (userId == null || userId.length() == 0) {
            log.error("deactivateUser(): Incomplete request. userId null or empty");
            throw new SecurityException("Incomplete request. userId null or empty");
        }
        UserDAO userDao = getUserDAO(domain);
        UserDTO userDto = userDao.getUserByUserId(userId);
        if (userDto == null) {
            log.error("deactivateUser(): Cannot find user with userid [{}]", userId);
            throw new SecurityException("Cannot find user with userid "+ userId);
        }
        userDao.deactivateUser(userId);
        log.info("Successfully deactivated user with userid [{}] for reason [{}]", userId, reason);
    }

    @Override
    public List<DomainGroup> getGroups(String domain, String userId) {
        if (userId == null || userId.length() == 0) {
            log.error("getGroups(): Incomplete request. userId null or empty");
            throw new SecurityException("Incomplete request. userId null or empty");
        }
        UserDAO userDao = getUserDAO(domain);
        UserDTO userDto = userDao.getUserByUserId(userId);
        if (userDto == null) {
            log.error("getGroups(): Cannot find user with userid [{}]", userId);
            return null;
        }
        List<GroupDTO> groups = userDao.getGroupMemberships(userId);
        Vector<DomainGroup> groupList = new Vector<DomainGroup>();
        for (GroupDTO group : groups) {
            groupList.add(new SQLGroup(group.getGroupId(), group.getGroupName(), domain));
        }
        return groupList;
    }

    @Override
    public List<DomainPrincipal> getGroupMembers(String domain, String groupId) {
        if (groupId == null || groupId.length() == 0) {
            log.error("getGroupMembers(): Incomplete request. groupId null or empty");
            throw new SecurityException("Incomplete request. groupId null or empty");
        }
        UserDAO userDao = getUserDAO(domain);
        List<UserDTO> members = userDao.getGroupMembers(groupId);
        Vector<DomainPrincipal> memberList = new Vector<DomainPrincipal>();
        for (UserDTO userDto : members) {
            memberList.add(new SQLPrincipal(userDto.getUserId(), userDto.getUserName(), domain, userDto.geteMailAddress()));
        }
        return memberList;
    }

    /**
     * Unlike the other methods, this does not fall back to the default domain: a null, empty or
     * unconfigured domain yields 0. Flags are OR-ed per non-empty statement. For example, with
     * only the user and deactivate statements configured, the result is 8 | 4 = 12.
     */
    @Override
    public int getSupportedFeatures(String domain) {
        int features = 0;
        DomainConfig domainConfig = null;
        if (domain != null && domain.length() > 0) {
            domainConfig = configurationService.getDomainConfig(domain);
        }
        if (domainConfig != null) {
            // A flag depends only on its statement being non-empty, not on that statement being
            // valid SQL.
            if (domainConfig.getSetUserPasswordStatement() != null && domainConfig.getSetUserPasswordStatement().length() > 0) {
                features |= 1;
            }
            if (domainConfig.getDeactivateUserStatement() != null && domainConfig.getDeactivateUserStatement().length() > 0) {
                features |= 8;
            }
            if (domainConfig.getUsersByGroupIdQuery() != null && domainConfig.getUsersByGroupIdQuery().length() > 0) {
                features |= 0x20;
            }
            if (domainConfig.getGroupsByUserIdQuery() != null && domainConfig.getGroupsByUserIdQuery().length() > 0) {
                features |= 0x10;
            }
            if (domainConfig.getUserByUserIdQuery() != null && domainConfig.getUserByUserIdQuery().length() > 0) {
                features |= 4;
            }
        }
        return features;
    }

    @Override
    public void sendPassword(String domain, String username) {
        throw new UnsupportedOperationException();
    }

    @Override
    public DomainPrincipal searchUser(String domain, String userId) {
        if (userId == null || userId.length() == 0) {
            log.error("searchUser(): Incomplete request. userId null or empty");
            throw new SecurityException("Incomplete request. userId null or empty");
        }
        UserDAO userDao = getUserDAO(domain);
        UserDTO userDto = userDao.getUserByUserId(userId);
        if (userDto == null) {
            log.error("searchUser(): Cannot find user with userid [{}]", userId);
            return null;
        }
        return new SQLPrincipal(userDto.getUserId(), userDto.getUserName(), domain, userDto.geteMailAddress());
    }

    public ConfigurationService getConfigurationService() {
        return configurationService;
    }

    /**
     * Replacing the configuration does not clear userDaos, so domains that are already cached keep
     * their old DAOs.
     */
    public void setConfigurationService(ConfigurationService configurationService) {
        this.configurationService = configurationService;
    }

    public ServiceMap getDataSourceMap() {
        return dataSourceMap;
    }

    /**
     * Replacing the map does not clear userDaos; DAOs built from data sources in the old map stay
     * in use.
     */
    public void setDataSourceMap(ServiceMap dataSourceMap) {
        this.dataSourceMap = dataSourceMap;
    }
}
