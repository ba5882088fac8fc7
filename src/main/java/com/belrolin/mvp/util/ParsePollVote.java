/*
 * Updates the message's poll in place and returns the same message. With no poll, no count array
 * or no answer list, it stops after whatever it has already updated.
 */
package com.belrolin.mvp.util;

import com.belrolin.mvp.model.Message;
import com.belrolin.mvp.model.PollDetail;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

// Copies a poll_vote event's totals into the message's poll: answer_count_total and, answer by
// answer (same order), count and is_selected.
public class ParsePollVote {
    public Message parsePollVote(JSONObject json, Message message) {
        PollDetail poll = message.pollDetail;
        if (poll == null) return message;
        // Each opt call defaults to the current value, so a missing field leaves it unchanged.
        poll.setAnswersCount(json.optInt("answer_count_total", poll.answersCount));
        JSONArray counts = json.optJSONArray("poll_answer_count");
        List<PollDetail.PollAnswer> answers = poll.getPollAnswerCount();
        if (counts == null || answers == null) return message;
        // Answers and counts are paired by position up to the shorter length. Extra entries on
        // either side are left alone, and a non-object entry is skipped.
        for (int i = 0; i < answers.size() && i < counts.length(); i++) {
            JSONObject count = counts.optJSONObject(i);
            if (count == null) continue;
            answers.get(i).count = count.optInt("count", answers.get(i).count);
            answers.get(i).isSelected = count.optBoolean("is_selected", answers.get(i).isSelected);
        }
        return message;
    }
}
