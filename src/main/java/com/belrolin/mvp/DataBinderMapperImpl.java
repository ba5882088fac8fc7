/*
 * Builds the binding object for a root view inflated from one of the app's two bound layouts.
 * getDataBinder picks the tag string the root must carry for the layout id and returns null for
 * any other id. It throws IllegalArgumentException when the tag differs, so a binding is only
 * created over a view inflated from the matching layout.
 */
package com.belrolin.mvp;

import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.belrolin.mvp.databinding.ActivityJoinCommunityBindingImpl;
import com.belrolin.mvp.databinding.ActivitySelectedTaskUsersBindingImpl;

// Generated-style mapper: the app's bound layouts and their bindings, checked by the root's tag.
public class DataBinderMapperImpl extends DataBinderMapper {
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        String expected;
        if (layoutId == R.layout.activity_join_community) expected = "layout/activity_join_community_0";
        else if (layoutId == R.layout.activity_selected_task_users) expected = "layout/activity_selected_task_users_0";
        else return null;
        // The tag is compared before any binding is built, so a wrong view fails here instead of
        // inside a binding constructor.
        Object tag = view.getTag();
        if (!expected.equals(tag)) {
            throw new IllegalArgumentException("The tag for " + expected + " is invalid. Received: " + tag);
        }
        if (layoutId == R.layout.activity_join_community) return new ActivityJoinCommunityBindingImpl(component, view);
        return new ActivitySelectedTaskUsersBindingImpl(component, view);
    }
}
