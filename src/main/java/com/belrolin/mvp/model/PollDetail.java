/*
 * Maps a message's poll from server JSON. answersCount holds answer_count_total, and each
 * PollAnswer carries its answer text, its vote count and an is_selected flag.
 */
package com.belrolin.mvp.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

// Poll attached to a message: the question's answers with their vote counts.
public class PollDetail implements Serializable {
    @SerializedName("answer_count_total")
    public int answersCount;
    @SerializedName("poll_answer_count")
    public List<PollAnswer> pollAnswerCount;

    public void setAnswersCount(int answersCount) {
        this.answersCount = answersCount;
    }

    public List<PollAnswer> getPollAnswerCount() {
        return pollAnswerCount;
    }

    /**
     * Serializable like its parent, so a Message holding a poll can be serialized as a whole.
     */
    public static class PollAnswer implements Serializable {
        public String answer;
        public int count;
        @SerializedName("is_selected")
        public boolean isSelected;
    }
}
