/*
 * Holds typed references to the search field and member list of the selected-task-users layout
 * plus the bindable SelectedUsersViewModel, and provides static inflate and bind factories for
 * that layout. Factories without a component argument forward to the component-taking versions
 * with DataBindingUtil's default component. The concrete subclass implements
 * setSelectedUsersViewModel, the only place that assigns the model the getter returns.
 */
package com.belrolin.mvp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.belrolin.mvp.R;
import com.belrolin.mvp.groupTasks.selectedTaskUsers.SelectedUsersViewModel;

public abstract class ActivitySelectedTaskUsersBinding extends ViewDataBinding {
  @NonNull
  public final EditText etSearchMembers;

  @NonNull
  public final RecyclerView rvMembersList;

  /**
   * Null until setSelectedUsersViewModel assigns a model; read by the bindings and returned by the
   * getter.
   */
  @Bindable
  protected SelectedUsersViewModel mSelectedUsersViewModel;

  protected ActivitySelectedTaskUsersBinding(Object _bindingComponent, View _root,
      int _localFieldCount, EditText etSearchMembers, RecyclerView rvMembersList) {
    super(_bindingComponent, _root, _localFieldCount);
    this.etSearchMembers = etSearchMembers;
    this.rvMembersList = rvMembersList;
  }

  public abstract void setSelectedUsersViewModel(@Nullable SelectedUsersViewModel selectedUsersViewModel);

  @Nullable
  public SelectedUsersViewModel getSelectedUsersViewModel() {
    return mSelectedUsersViewModel;
  }

  @NonNull
  public static ActivitySelectedTaskUsersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivitySelectedTaskUsersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Inflates activity_selected_task_users; with attachToRoot true the view is added to root,
    // otherwise root only supplies layout parameters.
    return ViewDataBinding.<ActivitySelectedTaskUsersBinding>inflateInternal(inflater, R.layout.activity_selected_task_users, root, attachToRoot, component);
  }

  @NonNull
  public static ActivitySelectedTaskUsersBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivitySelectedTaskUsersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // No parent and no attachment, so the caller must place the returned root view itself.
    return ViewDataBinding.<ActivitySelectedTaskUsersBinding>inflateInternal(inflater, R.layout.activity_selected_task_users, null, false, component);
  }

  public static ActivitySelectedTaskUsersBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivitySelectedTaskUsersBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The view must come from activity_selected_task_users; the result is cast to this type.
    return (ActivitySelectedTaskUsersBinding)bind(component, view, R.layout.activity_selected_task_users);
  }
}
