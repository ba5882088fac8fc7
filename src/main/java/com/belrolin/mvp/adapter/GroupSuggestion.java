package com.belrolin.mvp.adapter;

// A channel offered in the search box; shown by its label.
public class GroupSuggestion {
    public Long id;
    public String label;

    public GroupSuggestion(Long id, String label) {
        this.id = id;
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
