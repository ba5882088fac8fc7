/*
 * Holds typed references to the views of the join-community layout plus the bindable view model,
 * and offers static factories that build an instance either by inflating that layout or by binding
 * a view already inflated from it. Each factory without a component argument forwards to its
 * component-taking twin with DataBindingUtil's default component, which then hands off to
 * ViewDataBinding. A concrete subclass supplies setJoinCommunityViewModel, the only path that
 * assigns the model the getter returns.
 */
package com.belrolin.mvp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.hbb20.CountryCodePicker;
import com.belrolin.mvp.R;
import com.belrolin.mvp.community.JoinCommunityViewModel;

public abstract class ActivityJoinCommunityBinding extends ViewDataBinding {
  @NonNull
  public final AppCompatButton btnGetInvite;

  @NonNull
  public final AppCompatButton btnJoinCommunity;

  @NonNull
  public final CountryCodePicker etCountryCode;

  @NonNull
  public final EditText etEmail;

  @NonNull
  public final AppCompatImageView ivBack;

  @NonNull
  public final LinearLayout llEmailPhone;

  @NonNull
  public final LinearLayoutCompat llSignIn;

  @NonNull
  public final AppCompatTextView tvCommunityName;

  @NonNull
  public final AppCompatTextView tvJoinGreen;

  @NonNull
  public final AppCompatTextView tvMembersCount;

  /**
   * Model read by the bindings and returned by the getter; it stays null until a setter call
   * assigns it, so the getter can return null.
   */
  @Bindable
  protected JoinCommunityViewModel mJoinCommunityViewModel;

  /**
   * Views arrive already located in the inflated hierarchy; the fields are final, so every
   * reference is fixed for the life of the binding.
   */
  protected ActivityJoinCommunityBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AppCompatButton btnGetInvite, AppCompatButton btnJoinCommunity,
      CountryCodePicker etCountryCode, EditText etEmail, AppCompatImageView ivBack,
      LinearLayout llEmailPhone, LinearLayoutCompat llSignIn, AppCompatTextView tvCommunityName,
      AppCompatTextView tvJoinGreen, AppCompatTextView tvMembersCount) {
    super(_bindingComponent, _root, _localFieldCount);
    this.btnGetInvite = btnGetInvite;
    this.btnJoinCommunity = btnJoinCommunity;
    this.etCountryCode = etCountryCode;
    this.etEmail = etEmail;
    this.ivBack = ivBack;
    this.llEmailPhone = llEmailPhone;
    this.llSignIn = llSignIn;
    this.tvCommunityName = tvCommunityName;
    this.tvJoinGreen = tvJoinGreen;
    this.tvMembersCount = tvMembersCount;
  }

  /**
   * Implementations store the model and schedule the views to be refreshed from it; a null model
   * is accepted.
   */
  public abstract void setJoinCommunityViewModel(@Nullable JoinCommunityViewModel joinCommunityViewModel);

  @Nullable
  public JoinCommunityViewModel getJoinCommunityViewModel() {
    return mJoinCommunityViewModel;
  }

  @NonNull
  public static ActivityJoinCommunityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityJoinCommunityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Inflates activity_join_community; attachToRoot is passed on, so with true the new view is
    // added to root, and with false root only supplies layout parameters.
    return ViewDataBinding.<ActivityJoinCommunityBinding>inflateInternal(inflater, R.layout.activity_join_community, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityJoinCommunityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityJoinCommunityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Passes no parent and false, so the returned root view is detached and the caller must place
    // it, for example through setContentView.
    return ViewDataBinding.<ActivityJoinCommunityBinding>inflateInternal(inflater, R.layout.activity_join_community, null, false, component);
  }

  public static ActivityJoinCommunityBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityJoinCommunityBinding bind(@NonNull View view, @Nullable Object component) {
    // The view must come from activity_join_community; the result is cast to this type.
    return (ActivityJoinCommunityBinding)bind(component, view, R.layout.activity_join_community);
  }
}
