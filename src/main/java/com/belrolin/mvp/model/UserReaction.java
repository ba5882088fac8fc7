/*
 * Groups a message's reactions by emoji. Each Reaction keeps its total count and lists of the
 * reacting users and their full names.
 */
package com.belrolin.mvp.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

// Reactions on a message, one entry per emoji.
public class UserReaction implements Serializable {
    /**
     * Initialized so that every instance, including those Gson builds, starts with an empty list;
     * an explicit JSON null would still replace it.
     */
    public List<Reaction> reaction = new ArrayList<>();

    public List<Reaction> getReaction() {
        return reaction;
    }

    public static class Reaction implements Serializable {
        // The emoji.
        public String reaction;
        @SerializedName("total_count")
        public int totalCount;
        public List<String> users = new ArrayList<>();
        @SerializedName("full_names")
        public List<String> fullNames = new ArrayList<>();
    }
}
