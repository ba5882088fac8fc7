/*
 * Keeps the join-community views in step with a JoinCommunityViewModel. Changes are recorded as
 * bits in mDirtyFlags, and executeBindings later copies and clears them, then pushes the model's
 * email and four click handlers onto the views. Typing in the email field flows back the other way
 * through an inverse listener that calls setEmail on the current model. Click handlers are small
 * reusable listener objects that each forward to one model method and are pointed at the current
 * model on every binding pass.
 */
package com.belrolin.mvp.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.InverseBindingListener;
import androidx.databinding.ViewDataBinding;

import com.officechat.R;

public class ActivityJoinCommunityBindingImpl extends ActivityJoinCommunityBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // Views without binding expressions are looked up by id into slots 6 to 11 of the
        // twelve-slot array that mapBindings fills; slots 0 to 5 hold the root and the views that
        // carry bindings.
        sViewsWithIds.put(R.id.tvJoinGreen, 6);
        sViewsWithIds.put(R.id.tvCommunityName, 7);
        sViewsWithIds.put(R.id.tvMembersCount, 8);
        sViewsWithIds.put(R.id.llEmailPhone, 9);
        sViewsWithIds.put(R.id.etCountryCode, 10);
        sViewsWithIds.put(R.id.llSignIn, 11);
    }
    // views
    @NonNull
    private final LinearLayout mboundView0;
    /**
     * Sign-in text view, bound only to a click handler, so the base class exposes no field for it.
     */
    @NonNull
    private final androidx.appcompat.widget.AppCompatTextView mboundView4;
    // variables
    @Nullable
    private OnClickListenerImpl mJoinCommunityViewModelOnBackPressedAndroidViewViewOnClickListener;
    @Nullable
    private OnClickListenerImpl1 mJoinCommunityViewModelOnGetInviteAndroidViewViewOnClickListener;
    @Nullable
    private OnClickListenerImpl2 mJoinCommunityViewModelOnJoinAndroidViewViewOnClickListener;
    @Nullable
    private OnClickListenerImpl3 mJoinCommunityViewModelOnSignInAndroidViewViewOnClickListener;
    // Inverse Binding Event Handlers
    private InverseBindingListener etEmailandroidTextAttrChanged = new InverseBindingListener() {
        // Runs when the email text changes: reads the current text and stores it through setEmail;
        // while no model is set, the typed text is not stored anywhere.
        @Override
        public void onChange() {
            // Inverse of JoinCommunityViewModel.email
            String joinCommunityViewModelEmail = androidx.databinding.adapters.TextViewBindingAdapter.getTextString(etEmail);
            // JoinCommunityViewModel
            final com.belrolin.mvp.community.JoinCommunityViewModel joinCommunityViewModel = mJoinCommunityViewModel;
            // JoinCommunityViewModel.setEmail(java.lang.String)
            if ((joinCommunityViewModel != null)) {
                joinCommunityViewModel.setEmail(joinCommunityViewModelEmail);
            }
        }
    };
    // General
    private long mDirtyFlags = -1L;

    public ActivityJoinCommunityBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Locates the twelve views; the private constructor then assigns them to fields by slot,
        // for example slot 3 to btnGetInvite and slot 5 to btnJoinCommunity.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 12, sIncludes, sViewsWithIds));
    }
    private ActivityJoinCommunityBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Zero local fields are observed, which matches onFieldChange always returning false.
        super(bindingComponent, root, 0
            , (androidx.appcompat.widget.AppCompatButton) bindings[3]
            , (androidx.appcompat.widget.AppCompatButton) bindings[5]
            , (com.hbb20.CountryCodePicker) bindings[10]
            , (android.widget.EditText) bindings[2]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[1]
            , (android.widget.LinearLayout) bindings[9]
            , (androidx.appcompat.widget.LinearLayoutCompat) bindings[11]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[7]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[6]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[8]
            );
        // Tags are cleared on each bound view after lookup, and setRootTag then ties the root view
        // to this binding.
        this.btnGetInvite.setTag(null);
        this.btnJoinCommunity.setTag(null);
        this.etEmail.setTag(null);
        this.ivBack.setTag(null);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView4 = (androidx.appcompat.widget.AppCompatTextView) bindings[4];
        this.mboundView4.setTag(null);
        setRootTag(root);
        // Sets the full-refresh bit so the first pass also installs the email text watcher.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 0x2 means full refresh; it replaces the initial -1, so bit 0x1 is set only
                // later, by setJoinCommunityViewModel.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // True while any dirty bit is still waiting for executeBindings to clear it.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Variable id 2 is the model; any other id is ignored and reported back as false.
        if (2 == variableId) {
            setJoinCommunityViewModel((com.belrolin.mvp.community.JoinCommunityViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setJoinCommunityViewModel(@Nullable com.belrolin.mvp.community.JoinCommunityViewModel JoinCommunityViewModel) {
        this.mJoinCommunityViewModel = JoinCommunityViewModel;
        synchronized(this) {
            // Bit 0x1 means the model changed; it is set under the same lock that executeBindings
            // uses to read and clear the flags.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered, so no field change ever marks this binding dirty.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Copies and zeroes the flags in one locked step, so a change arriving during this pass
        // sets fresh bits for a later pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String joinCommunityViewModelEmail = null;
        com.belrolin.mvp.community.JoinCommunityViewModel joinCommunityViewModel = mJoinCommunityViewModel;
        ActivityJoinCommunityBindingImpl.OnClickListenerImpl joinCommunityViewModelOnBackPressedAndroidViewViewOnClickListener = null;
        ActivityJoinCommunityBindingImpl.OnClickListenerImpl1 joinCommunityViewModelOnGetInviteAndroidViewViewOnClickListener = null;
        ActivityJoinCommunityBindingImpl.OnClickListenerImpl2 joinCommunityViewModelOnJoinAndroidViewViewOnClickListener = null;
        ActivityJoinCommunityBindingImpl.OnClickListenerImpl3 joinCommunityViewModelOnSignInAndroidViewViewOnClickListener = null;

        // Either bit refreshes text and clicks; when the model is null, every listener and the
        // email stay null, so the views lose their click handlers and the field gets null text.
        if ((dirtyFlags & 0x3L) != 0) {

                if (joinCommunityViewModel != null) {
                    // reuse the cached click listeners, creating each on first use
                    if (mJoinCommunityViewModelOnBackPressedAndroidViewViewOnClickListener == null) {
                        mJoinCommunityViewModelOnBackPressedAndroidViewViewOnClickListener = new OnClickListenerImpl();
                    }
                    // setValue points the cached listener at the current model and returns it, so
                    // the same object serves every later pass.
                    joinCommunityViewModelOnBackPressedAndroidViewViewOnClickListener = mJoinCommunityViewModelOnBackPressedAndroidViewViewOnClickListener.setValue(joinCommunityViewModel);
                    if (mJoinCommunityViewModelOnGetInviteAndroidViewViewOnClickListener == null) {
                        mJoinCommunityViewModelOnGetInviteAndroidViewViewOnClickListener = new OnClickListenerImpl1();
                    }
                    joinCommunityViewModelOnGetInviteAndroidViewViewOnClickListener = mJoinCommunityViewModelOnGetInviteAndroidViewViewOnClickListener.setValue(joinCommunityViewModel);
                    if (mJoinCommunityViewModelOnJoinAndroidViewViewOnClickListener == null) {
                        mJoinCommunityViewModelOnJoinAndroidViewViewOnClickListener = new OnClickListenerImpl2();
                    }
                    joinCommunityViewModelOnJoinAndroidViewViewOnClickListener = mJoinCommunityViewModelOnJoinAndroidViewViewOnClickListener.setValue(joinCommunityViewModel);
                    if (mJoinCommunityViewModelOnSignInAndroidViewViewOnClickListener == null) {
                        mJoinCommunityViewModelOnSignInAndroidViewViewOnClickListener = new OnClickListenerImpl3();
                    }
                    joinCommunityViewModelOnSignInAndroidViewViewOnClickListener = mJoinCommunityViewModelOnSignInAndroidViewViewOnClickListener.setValue(joinCommunityViewModel);
                    // read JoinCommunityViewModel.email
                    joinCommunityViewModelEmail = joinCommunityViewModel.getEmail();
                }
        }
        // batch finished
        if ((dirtyFlags & 0x3L) != 0) {

            // Example: after setJoinCommunityViewModel the flags are 0x1; 0x1 & 0x3 is nonzero, so
            // this block rebinds, while 0x1 & 0x2 is zero, so the text watcher below is not added
            // again.
            this.btnGetInvite.setOnClickListener(joinCommunityViewModelOnGetInviteAndroidViewViewOnClickListener);
            this.btnJoinCommunity.setOnClickListener(joinCommunityViewModelOnJoinAndroidViewViewOnClickListener);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.etEmail, joinCommunityViewModelEmail);
            this.ivBack.setOnClickListener(joinCommunityViewModelOnBackPressedAndroidViewViewOnClickListener);
            this.mboundView4.setOnClickListener(joinCommunityViewModelOnSignInAndroidViewViewOnClickListener);
        }
        if ((dirtyFlags & 0x2L) != 0) {

            // Only the full-refresh bit installs the watcher, which hands email edits to
            // etEmailandroidTextAttrChanged; the three null callbacks mean no other text hooks
            // run.
            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.etEmail, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, etEmailandroidTextAttrChanged);
        }
    }
    // Listener Stub Implementations
    public static class OnClickListenerImpl implements android.view.View.OnClickListener{
        /**
         * Model the click forwards to; setValue replaces it on each binding pass.
         */
        private com.belrolin.mvp.community.JoinCommunityViewModel value;
        public OnClickListenerImpl setValue(com.belrolin.mvp.community.JoinCommunityViewModel value) {
            this.value = value;
            // Returns null for a null model, so the view gets a null listener rather than one that
            // would call a method on null.
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) {
            value.onBackPressed(arg0);
        }
    }
    /**
     * Same pattern, forwarding to onGetInvite; wired to btnGetInvite.
     */
    public static class OnClickListenerImpl1 implements android.view.View.OnClickListener{
        private com.belrolin.mvp.community.JoinCommunityViewModel value;
        public OnClickListenerImpl1 setValue(com.belrolin.mvp.community.JoinCommunityViewModel value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) {
            value.onGetInvite(arg0);
        }
    }
    /**
     * Same pattern, forwarding to onJoin; wired to btnJoinCommunity.
     */
    public static class OnClickListenerImpl2 implements android.view.View.OnClickListener{
        private com.belrolin.mvp.community.JoinCommunityViewModel value;
        public OnClickListenerImpl2 setValue(com.belrolin.mvp.community.JoinCommunityViewModel value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) {
            value.onJoin(arg0);
        }
    }
    /**
     * Same pattern, forwarding to onSignIn; wired to the sign-in text view mboundView4.
     */
    public static class OnClickListenerImpl3 implements android.view.View.OnClickListener{
        private com.belrolin.mvp.community.JoinCommunityViewModel value;
        public OnClickListenerImpl3 setValue(com.belrolin.mvp.community.JoinCommunityViewModel value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) {
            value.onSignIn(arg0);
        }
    }
}
