/*
 * Finds the message by muid and removes the user from every reaction they are in. Unless that
 * removal already covered the chosen emoji, it then adds them to it. Finally it passes the message
 * position, the list and the per-emoji totals to the callback. Both callback methods default to
 * doing nothing, so a caller overrides only the ones it needs.
 */
package com.belrolin.mvp.util;

import com.belrolin.mvp.model.Message;
import com.belrolin.mvp.model.UserReaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

// Applies one user's reaction to a message: a user holds at most one emoji per message; picking
// the same emoji again, or an empty one, takes the reaction back.
public class EmojiReceived {

    public void emojiReceived(String muid, ArrayList<Message> messageList, String emoji, boolean isToBePublished,
                              String userId, String fullName, UpdateAndPublishEmoji callback) {
        int pos = -1;
        // Searches from the end, so the newest message with this muid wins. A null muid or no
        // match returns without any callback.
        for (int i = messageList.size() - 1; i >= 0; i--) {
            if (messageList.get(i) != null && muid != null && muid.equals(messageList.get(i).muid)) {
                pos = i;
                break;
            }
        }
        if (pos < 0) return;
        Message message = messageList.get(pos);
        if (message.userReaction == null) message.userReaction = new UserReaction();
        boolean removed = false;
        Iterator<UserReaction.Reaction> it = message.userReaction.getReaction().iterator();
        while (it.hasNext()) {
            UserReaction.Reaction reaction = it.next();
            // users and fullNames are parallel lists. The name at the same index is removed, but
            // only if fullNames is long enough.
            int index = reaction.users.indexOf(userId);
            if (index < 0) continue;
            reaction.users.remove(index);
            if (index < reaction.fullNames.size()) reaction.fullNames.remove(index);
            reaction.totalCount = reaction.users.size();
            // Removing through the iterator keeps the loop valid while it drops reactions that
            // have no users left.
            if (reaction.totalCount == 0) it.remove();
            // removed becomes true only when the user already held this same emoji, which turns
            // the event into a take-back.
            removed |= reaction.reaction.equals(emoji);
        }
        // Example: a user on A who sends A is removed and sentEmpty is true. A user on A who sends
        // B leaves A, removed stays false, and they are added to B.
        boolean sentEmpty = removed || emoji == null || emoji.isEmpty();
        if (!sentEmpty) {
            UserReaction.Reaction target = null;
            for (UserReaction.Reaction reaction : message.userReaction.getReaction()) {
                // There is no break, so if several entries share the emoji, the last one gets the
                // user.
                if (reaction.reaction.equals(emoji)) target = reaction;
            }
            if (target == null) {
                target = new UserReaction.Reaction();
                target.reaction = emoji;
                message.userReaction.getReaction().add(target);
            }
            target.users.add(userId);
            target.fullNames.add(fullName);
            target.totalCount = target.users.size();
        }
        // The totals are keyed by emoji, so entries that share an emoji collapse to the last one's
        // count.
        HashMap<String, Integer> counts = new HashMap<>();
        for (UserReaction.Reaction reaction : message.userReaction.getReaction()) {
            counts.put(reaction.reaction, reaction.totalCount);
        }
        callback.updateAndPublishEmoji(emoji, pos, messageList, isToBePublished, sentEmpty);
        // The view receives null as the selected emoji when the reaction was taken back or the
        // emoji was empty.
        callback.onUpdateEmojiView(counts, sentEmpty ? null : emoji);
    }

    public interface UpdateAndPublishEmoji {
        default void updateAndPublishEmoji(String emoji, int selectedPos, ArrayList<Message> messageList,
                                           boolean isToBePublished, boolean sentEmpty) {
        }

        default void onUpdateEmojiView(HashMap<String, Integer> hashMap, String emojiCode) {
        }
    }
}
