package com.galvibex.net.tasks.conversation;

import com.galvibex.model.twitter.Tweet;

import java.util.List;

/**
 * Callbacks of a ConversationLoader. onConversationLoaded and onConversationLoadingFailed run on
 * the UI thread.
 */
public interface OnConversationLoadedListener {

	enum CONVERSATION_STATE {
		START_LOADING, CONVERSATION_AVAILABLE, CONVERSATION_UNAVAILABLE
	}

	void onConversationLoaded(List<Tweet> result);

	void onConversationLoadingFailed();

	void onStateChanged(CONVERSATION_STATE state);
}
