/*
 * Collects the outcome of one timeline load: direct messages, tweets and mentions, each wrapped in
 * a LoadMoreResult. When a filter was given to the constructor and filtering is requested, the
 * two-argument setters and setMentions first pass the input through InnerCircleFilter. The
 * two-argument setters also record the id of the last item in the unfiltered input. Callers are
 * expected to check success, for example via existResult or the isSuccess values, before
 * getMergedResult, which throws IllegalStateException when messages or tweets did not succeed.
 */
package com.galvibex.fragments.resulttype;

import com.galvibex.dao.sqlite.TwitterApiPlus;
import com.galvibex.fragments.uberbarfragments.HomeTimelineFragment;
import com.galvibex.model.twitter.CommunicationEntity;
import com.galvibex.model.twitter.DirectMessage;
import com.galvibex.model.twitter.Tweet;
import com.galvibex.model.twitter.User;
import com.solronex.async.LoadMoreResult;

import java.util.ArrayList;
import java.util.List;

public class LoadTimelineResults {

    private LoadMoreResult<List<DirectMessage>> directMessages;
    private LoadMoreResult<List<Tweet>> tweets;
    private LoadMoreResult<List<Tweet>> mentions;

    /**
     * Stays 0 until setTweets(…, boolean) sees a non-empty list or setLastTweetId is called; the
     * same holds for lastDMId.
     */
    private long lastTweetId;
    private long lastDMId;
    private InnerCircleFilter filter;


    private HomeTimelineFragment.AccountChangedType accountChangedType = HomeTimelineFragment.AccountChangedType.NONE;

    public LoadTimelineResults() {
    }

    public LoadTimelineResults(InnerCircleFilter filter) {
        this.filter = filter;
    }

    /**
     * Checks if list of dms, tweets or mentions has any result
     */
    public boolean existResult() {
        boolean exist = false;
        // Each list counts only when it is non-null, successful and non-empty; any one of the
        // three is enough.
        if (isTweetsNotEmpty() || isDirectMessagesNotEmpty()) {
            exist = true;
        }

        if (mentions != null && mentions.isSuccess() && !mentions.result.isEmpty()) {
            exist = true;
        }

        return exist;
    }

    public List<CommunicationEntity> getMergedResult() {
        // Direct messages and tweets must both be set and successful. Mentions must also be set,
        // because getMentions().isSuccess() is called without a null check.
        if (getDirectMessages().isSuccess() && getTweets().isSuccess()) {
            List<DirectMessage> currentDMsList = getDirectMessages().result;
            List<Tweet> currentTweets = getTweets().result;

            // The capacity covers only messages and tweets; mentions are appended after them and
            // the list grows to fit.
            List<CommunicationEntity> mergedList = new ArrayList<>(currentDMsList.size() + currentTweets.size());
            mergedList.addAll(currentDMsList);
            mergedList.addAll(currentTweets);

            if (getMentions().isSuccess()) {
                mergedList.addAll(getMentions().result);
            }
            return mergedList;
        } else {
            throw new IllegalStateException("Check for success first");
        }
    }

    /**
     * Unlike the two-argument overload, this setter neither filters nor updates lastDMId.
     */
    public void setDirectMessages(LoadMoreResult<List<DirectMessage>> directMessages) {
        this.directMessages = directMessages;
    }

    /**
     * Filtering happens only when requested and a filter was supplied; otherwise the result is
     * stored unchanged.
     */
    public void setMentions(LoadMoreResult<List<Tweet>> mentions, boolean filterInnerCircle) {
        if (filterInnerCircle && filter != null) {
            this.mentions = filter.filterMentions(mentions);
        } else {
            this.mentions = mentions;
        }
    }

    public void setTweets(LoadMoreResult<List<Tweet>> tweets) {
        this.tweets = tweets;
    }

    public void setDirectMessages(LoadMoreResult<List<DirectMessage>> directMessages, boolean filterInnerCircle) {
        if (filterInnerCircle && filter != null) {
            this.directMessages = filter.filterDM(directMessages);
        } else {
            this.directMessages = directMessages;
        }

        // The last id is read from the unfiltered input. For example, with ids [30, 20, 10] and
        // only 30 kept by the filter, lastDMId still becomes 10. An empty list leaves the previous
        // value.
        List<DirectMessage> directMessageList = directMessages.result;
        final int directMessageSize = directMessageList.size();
        if (directMessageSize > 0) {
            DirectMessage lastDmIdEntity = directMessageList.get(directMessageSize - 1);
            lastDMId = lastDmIdEntity.id;
        }
    }

    public void setTweets(LoadMoreResult<List<Tweet>> tweets, boolean filterInnerCircle) {

        if (filterInnerCircle && filter != null) {
            this.tweets = filter.filterTweets(tweets);
        } else {
            this.tweets = tweets;
        }

        // As with direct messages, the id comes from the last tweet of the unfiltered input, not
        // from the stored filtered list.
        List<Tweet> tweetList = tweets.result;
        final int tweetListSize = tweetList.size();
        if (tweetListSize > 0) {
            Tweet lastTweetEntity = tweetList.get(tweetListSize - 1);
            lastTweetId = lastTweetEntity.id;
        }
    }

    public HomeTimelineFragment.AccountChangedType getAccountChangedType() {
        return accountChangedType;
    }

    public LoadMoreResult<List<DirectMessage>> getDirectMessages() {
        return directMessages;
    }

    public long getLastDMId() {
        return lastDMId;
    }

    public long getLastTweetId() {
        return lastTweetId;
    }

    public LoadMoreResult<List<Tweet>> getMentions() {
        return mentions;
    }

    public LoadMoreResult<List<Tweet>> getTweets() {
        return tweets;
    }

    public boolean isDirectMessagesNotEmpty() {
        return directMessages != null && directMessages.isSuccess() && !directMessages.result.isEmpty();
    }

    public boolean isTweetsNotEmpty() {
        return tweets != null && tweets.isSuccess() && !tweets.result.isEmpty();
    }

    public void setAccountChangedType(HomeTimelineFragment.AccountChangedType accountChangedType) {
        this.accountChangedType = accountChangedType;
    }

    public void setLastDMId(long lastDMId) {
        this.lastDMId = lastDMId;
    }

    public void setLastTweetId(long lastTweetId) {
        this.lastTweetId = lastTweetId;
    }

    /**
     * Keeps only items that are flagged as inner circle or whose sender id matches one of the
     * given users.
     */
    public static class InnerCircleFilter {

        private List<User> users;
        private TwitterApiPlus twitterApiPlus;
        private List<Long> currentUserIds;

        public InnerCircleFilter(List<User> users, List<Long> currentUserIds) {
            this.users = users;
            this.currentUserIds = currentUserIds;
        }

        /**
         * Filter for directmessages
         */
        public LoadMoreResult<List<DirectMessage>> filterDM(LoadMoreResult<List<DirectMessage>> entity) {

            List<DirectMessage> inputList = entity.result;
            List<DirectMessage> filteredList = new ArrayList<>();

            for (DirectMessage item : inputList) {
                // Direct messages are kept on either condition and are not marked as mentions.
                if (item.isInnerCircle() || isUserInCircle(item.getSender_id())) {
                    filteredList.add(item);
                }
            }
            // Wraps the filtered list together with the original entity, so the success state is
            // carried over and only the items differ.
            return new LoadMoreResult<>(entity, filteredList);
        }

        /**
         * Filter for mentions (tweets)
         */
        public LoadMoreResult<List<Tweet>> filterMentions(LoadMoreResult<List<Tweet>> entity) {
            List<Tweet> inputList = entity.result;
            List<Tweet> filteredList = new ArrayList<>();

            for (Tweet item : inputList) {
                // Each kept mention has isMention set to true on the original Tweet object itself.
                if (item.isInnerCircle() || isUserInCircle(item.getSender_id())) {
                    item.isMention = true;
                    filteredList.add(item);
                }
            }
            return new LoadMoreResult<>(entity, filteredList);
        }

        public LoadMoreResult<List<Tweet>> filterTweets(LoadMoreResult<List<Tweet>> entity) {
            List<Tweet> inputList = entity.result;
            List<Tweet> filteredList = new ArrayList<>();

            // A null result list yields an empty filtered list here, whereas filterDM and
            // filterMentions iterate their list without a null check.
            if (inputList != null) {
                for (Tweet item : inputList) {
                    // The user match is checked first and sets isMention. Tweets kept only because
                    // of their inner-circle flag keep their existing isMention value.
                    if (isUserInCircle(item.getSender_id())) {
                        item.isMention = true;
                        filteredList.add(item);
                    } else if (item.isInnerCircle()) {
                        filteredList.add(item);
                    }
                }
            }
            return new LoadMoreResult<>(entity, filteredList);
        }

        /**
         * Linear scan by id. With no users list nothing matches, so only items with the
         * inner-circle flag pass the filters.
         */
        private boolean isUserInCircle(long userId) {
            if (users == null) {
                return false;
            }
            for (User user : users) {
                if (user.id == userId) {
                    return true;
                }
            }
            return false;
        }

    }
}
