package com.galvibex.helper.dmcache;

import android.preference.PreferenceManager;
import android.util.LruCache;

import com.galvibex.UberSocialApplication;
import com.galvibex.dao.sqlite.TwitterApiPlus;
import com.galvibex.model.twitter.DirectMessage;
import com.galvibex.model.twitter.User;
import com.solronex.helper.UCLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Direct message users cache manager.
 * This class contains information about direct message users
 * in the LruCache and in the database (table dmuser).
 *
 */
public class DirectMessageCacheManager {

    /**
     * Age limit for cached user data. Four hours is 14,400,000 ms; data exactly that old still
     * counts as fresh.
     */
    public static final long USER_DATA_EXPIRY_TIME_IN_HOURS = 4;

    public static final String PREFS_DIRECT_MESSAGE_CLEAR_CACHE = "PREFS_DIRECT_MESSAGE_CLEAR_CACHE";

    private static final String LOG_TAG = "===> " + DirectMessageCacheManager.class.getSimpleName();

    private static DirectMessageCacheManager instance;

    /**
     * Static, yet assigned in the private constructor, so it stays null until getInstance has run
     * once.
     */
    private static LruCache<Long, DMUser> lru;

    private DirectMessageCacheManager() {
        initializeLru();
    }

    /**
     * Add user data to the DirectMessage.
     *
     * @param userId user id.
     * @return user data or null.
     */
    private DMUser addUserDataToDM(long userId) {
        UCLogger.d(LOG_TAG, "Setup direct message by userId = " + userId);
        // -1 marks a message side with no user id. Returns null without touching the cache, the
        // database or the network.
        if (userId == -1L) {
            return null;
        }
        //search user by id in LRU cache
        DMUser userFromLru = getLruUser(userId);
        UCLogger.d(LOG_TAG, "Search user in lru cache: " + userFromLru);
        if (userFromLru != null) {
            // is user data expired?
            boolean userDataExpired = isUserDataExpired(userFromLru);
            // Stale data is never returned. If the refetch yields null, the caller gets null, not
            // the old entry.
            if (userDataExpired) {
                UCLogger.d(LOG_TAG, "User data is expired. Update expired user.");
                return updateExpiredUser(userId);
            }
            return userFromLru;
        }

        //search user by id in database
        DMUser userFromDb = TwitterApiPlus.getInstance().getDMUserByUserId(userId);
        UCLogger.d(LOG_TAG, "Search user in database: " + userFromDb);
        if (userFromDb != null) {
            // is user data expired?
            boolean userDataExpired = isUserDataExpired(userFromDb);
            if (userDataExpired) {
                UCLogger.d(LOG_TAG, "User data is expired. Update expired user.");
                return updateExpiredUser(userId);
            }
            UCLogger.d(LOG_TAG, "Add  a received user from database to lru cache.");
            // Database hits are promoted into memory so the next lookup stops at the first step.
            putLruUser(userFromDb);
            return userFromDb;
        }

        //get user data by request
        DMUser userByRequest = getUserByRequest(userId);
        UCLogger.d(LOG_TAG, "Get user by request: user = " + userByRequest);
        if (userByRequest != null) {
            boolean insertedSuccessfully = TwitterApiPlus.getInstance().insertDmUser(userByRequest);
            UCLogger.d(LOG_TAG, "Insert a received user by request to database: insertedSuccessfully = " + insertedSuccessfully + ", " + userByRequest);
            // Only users the database accepted go into memory, so the memory cache never holds a
            // user missing from the table.
            if (insertedSuccessfully) {
                putLruUser(userByRequest);
                UCLogger.d(LOG_TAG, "Add a received user by request to lru cache");
            }
        }
        return userByRequest;
    }

    /**
     * Reads the clear-cache flag from the default shared preferences.
     *
     * @return true - if we need clear all direct message users data in cache (default true).
     */
    private boolean clearDirectMessageCache() {
        // Defaults to true, so the table is cleared on the first check when the flag has never
        // been written.
        boolean result = PreferenceManager.getDefaultSharedPreferences(
                UberSocialApplication.getApp()
        ).getBoolean(PREFS_DIRECT_MESSAGE_CLEAR_CACHE, true);
        return result;
    }

    public static DirectMessageCacheManager getInstance() {
        if (instance == null) {
            instance = new DirectMessageCacheManager();
        }
        return instance;
    }

    /**
     * Get user data by request via TwitterApiPlus.
     *
     * @param userId user id.
     * @return user data or null.
     */
    private DMUser getUserByRequest(long userId) {
        DMUser dmUser = null;
        User twitterUser = TwitterApiPlus.getInstance().getUserByAccountId(userId);
        if (twitterUser != null) {
            String userName = twitterUser.getScreenName();
            String userFullName = twitterUser.getName();
            String userImage = twitterUser.getProfileImageUrl();
            dmUser = new DMUser();
            dmUser.setUserId(userId);
            dmUser.setScreenname(userName);
            dmUser.setName(userFullName);
            dmUser.setProfileAvatar(userImage);
            // The fetch time is stored here. isUserDataExpired compares against it.
            dmUser.setExpiryTime(System.currentTimeMillis());
        }
        UCLogger.d(LOG_TAG, "getUserByRequest: userId = " + userId + ", user = " + dmUser);
        return dmUser;
    }

    /**
     * Initialize Lru Cache for users.
     */
    private void initializeLru() {
        // Max heap in kilobytes; for example, a 64 MB heap gives 65536.
        int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024);    // in kb
        // Use 1/4th of the available memory for this memory cache.
        int cacheSize = memClass / 4;
        UCLogger.d(LOG_TAG, "max memory " + memClass + " cache size " + cacheSize);
        // With no sizeOf override, LruCache counts every entry as 1. cacheSize therefore caps the
        // number of users; the 64 MB heap above allows 16384.
        lru = new LruCache<Long, DMUser>(cacheSize);
    }

    /**
     * Is user data expired?
     *
     * @param user user data.
     * @return true - if user's data has expired.
     */
    private boolean isUserDataExpired(DMUser user) {
        UCLogger.d(LOG_TAG, "isUserDataExpired user: " + user);
        boolean expired = false;
        long userExpiryTime = user.getExpiryTime();
        long currentTime = System.currentTimeMillis();
        long expiryTime = TimeUnit.HOURS.toMillis(USER_DATA_EXPIRY_TIME_IN_HOURS);
        // Uses strict greater-than. An entry stored at time t expires only after t + 14,400,000
        // ms.
        if ((currentTime - userExpiryTime) > expiryTime) {
            expired = true;
        }
        UCLogger.d(LOG_TAG, "expired: " + expired + ", userExpiryTime: " + userExpiryTime + ", currentTime: " + currentTime + ", expiryTime: " + expiryTime);
        return expired;
    }

    /**
     * Update expired user.
     * Get user data by request and update it in lru cache and database.
     *
     * @param userId user id.
     * @return fresh user data or null.
     */
    private DMUser updateExpiredUser(long userId) {
        UCLogger.d(LOG_TAG, "updateExpiredUser");
        DMUser userByRequest = getUserByRequest(userId);
        UCLogger.d(LOG_TAG, "Get user by request: user = " + userByRequest);
        if (userByRequest != null) {
            // Memory is refreshed before the database. Fresh data stays cached even if
            // updateDmUser returns false.
            removeLruUser(userId);
            putLruUser(userByRequest);
            UCLogger.d(LOG_TAG, "Update expired user is lru cache");
            boolean updatedSuccessfully = TwitterApiPlus.getInstance().updateDmUser(userByRequest);
            UCLogger.d(LOG_TAG, "Update expired user in database: updatedSuccessfully = " + updatedSuccessfully);
        }
        return userByRequest;
    }

    /**
     * Checks flag state value.
     * If value = true then clear dmuser table and, on success, save false value.
     * If value = false then do nothing.
     */
    public void checkOnClearDirectMessageCache() {
        UCLogger.d(LOG_TAG, "checkOnClearDirectMessageCache");
        boolean needClear = clearDirectMessageCache();
        // Only the dmuser table is cleared; entries already in the memory cache stay.
        if (needClear) {
            boolean dmUsersTableIsClear = TwitterApiPlus.getInstance().clearDmUsersTable();
            // The flag is reset only after a successful clear, so a failed clear is retried on the
            // next call.
            if (dmUsersTableIsClear) {
                setPrefsDirectMessageClearCache(false);
            }
            UCLogger.d(LOG_TAG, "checkOnClearDirectMessageCache: dmuser table is cleared = " + dmUsersTableIsClear);
        }
    }

    /**
     * Add user data to the DirectMessage.
     * DirectMessage model is supplemented with:
     * user_screenname, user_name, user_avatar, recipient_userscreenname, recipient_username and recipient_avatar
     *
     * @param dm - direct message
     * @return the same direct message
     */
    public DirectMessage setupDirectMessageByUser(DirectMessage dm) {
        UCLogger.d(LOG_TAG, "setupDirectMessageByUser: dm = " + dm);
        // user data
        long userId = dm.getSender_id();
        DMUser senderUser = addUserDataToDM(userId);
        if (senderUser != null) {
            dm.setUser_screenname(senderUser.getScreenname());
            dm.setUser_name(senderUser.getName());
            dm.setUser_avatar(senderUser.getProfileAvatar());
        }
        // recipient data
        long recipientId = dm.recipient_id;
        DMUser recipientUser = addUserDataToDM(recipientId);
        if (recipientUser != null) {
            dm.recipient_username = recipientUser.getName();
            dm.recipient_userscreenname = recipientUser.getScreenname();
            dm.recipient_avatar = recipientUser.getProfileAvatar();
        }
        return dm;
    }

    /**
     * Adds user data to every direct message of the list.
     *
     * @param list direct messages
     * @return a new list with the same messages
     */
    public List<DirectMessage> setupDirectMessageListByUser(List<DirectMessage> list) {
        UCLogger.d(LOG_TAG, "setupDirectMessageListByUser");
        List<DirectMessage> modelList = new ArrayList<DirectMessage>();
        for (DirectMessage dm : list) {
            dm = setupDirectMessageByUser(dm);
            modelList.add(dm);
        }
        return modelList;
    }

    //region lru cache

    private DMUser getLruUser(long id) {
        if (id == -1L) {
            return null;
        } else {
            return getLru().get(id);
        }
    }

    private void putLruUser(DMUser user) {
        // Null users are ignored; entries are keyed by user id.
        if (user == null) {
            return;
        }
        getLru().put(user.getUserId(), user);
    }

    private void removeLruUser(long userId) {
        getLru().remove(userId);
    }
    //endregion lru cache

    //region prefs clear cache

    private void setPrefsDirectMessageClearCache(boolean value) {
        PreferenceManager.getDefaultSharedPreferences(UberSocialApplication.getApp())
                .edit()
                .putBoolean(PREFS_DIRECT_MESSAGE_CLEAR_CACHE, value)
                .commit();
    }
    //endregion prefs clear cache

    public LruCache<Long, DMUser> getLru() {
        return lru;
    }
}
