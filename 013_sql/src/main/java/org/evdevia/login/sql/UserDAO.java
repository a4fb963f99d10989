package org.evdevia.login.sql;

import java.util.List;

/**
 * Data access for one domain's users and groups. The login service keeps one instance per domain.
 * Except in getGroupMembers, it looks the user up with getUserByUserId before calling any other
 * method.
 */
public interface UserDAO {
    /**
     * Retrieve a UserDTO by userId.
     * 
     * @param userId user id
     * @return UserDTO or null if none can be found
     */
    public UserDTO getUserByUserId(String userId);

    
    /**
     * Change the encrypted password for the given user.
     * 
     * @param userId user
     * @param encryptedPassword new encrypted password
     */
    public void setEncryptedPassword(String userId, String encryptedPassword);

    
    /**
     * Deactivate a user.
     * @param userId user id string
     */
    public void deactivateUser(String userId);


    /**
     * Retrieve a list of groups the user is member of.
     * 
     * @param userId user id string
     * @return a list of groups
     */
    public List<GroupDTO> getGroupMemberships(String userId);


    /**
     * Retrieve a list of users for the given group.
     * 
     * @param groupId group id string
     * @return a list of users for the given group
     */
    public List<UserDTO> getGroupMembers(String groupId);
}
