/*
 * Keeps the member search field in step with a SelectedUsersViewModel's search text in both
 * directions. Model changes set bits in mDirtyFlags; executeBindings reads and clears them, then
 * writes getSearchText into the field. Edits in the field return through an inverse listener that
 * calls setSearchText on the current model. The member list is only located here, never bound.
 */
package com.belrolin.mvp.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.InverseBindingListener;
import androidx.databinding.ViewDataBinding;

import com.officechat.R;

public class ActivitySelectedTaskUsersBindingImpl extends ActivitySelectedTaskUsersBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // Only the list is looked up by id, into slot 2 of the three-slot array; slot 0 is the
        // root and slot 1 the search field.
        sViewsWithIds.put(R.id.rvMembersList, 2);
    }
    // views
    @NonNull
    private final androidx.appcompat.widget.LinearLayoutCompat mboundView0;
    // Inverse Binding Event Handlers
    private InverseBindingListener etSearchMembersandroidTextAttrChanged = new InverseBindingListener() {
        // Runs on each edit of the search field and stores its text through setSearchText; with no
        // model set, the text is dropped.
        @Override
        public void onChange() {
            // Inverse of SelectedUsersViewModel.searchText
            String selectedUsersViewModelSearchText = androidx.databinding.adapters.TextViewBindingAdapter.getTextString(etSearchMembers);
            // SelectedUsersViewModel
            final com.belrolin.mvp.groupTasks.selectedTaskUsers.SelectedUsersViewModel selectedUsersViewModel = mSelectedUsersViewModel;
            // SelectedUsersViewModel.setSearchText(java.lang.String)
            if ((selectedUsersViewModel != null)) {
                selectedUsersViewModel.setSearchText(selectedUsersViewModelSearchText);
            }
        }
    };
    // General
    private long mDirtyFlags = -1L;

    public ActivitySelectedTaskUsersBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private ActivitySelectedTaskUsersBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.EditText) bindings[1]
            , (androidx.recyclerview.widget.RecyclerView) bindings[2]
            );
        this.etSearchMembers.setTag(null);
        this.mboundView0 = (androidx.appcompat.widget.LinearLayoutCompat) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Starts with the full-refresh bit, so the first pass both sets the text and installs the
        // watcher.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 0x2 is the full refresh; bit 0x1, set by setSelectedUsersViewModel, means
                // only the model changed.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Variable id 4 is the model; other ids return false and change nothing.
        if (4 == variableId) {
            setSelectedUsersViewModel((com.belrolin.mvp.groupTasks.selectedTaskUsers.SelectedUsersViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setSelectedUsersViewModel(@Nullable com.belrolin.mvp.groupTasks.selectedTaskUsers.SelectedUsersViewModel SelectedUsersViewModel) {
        this.mSelectedUsersViewModel = SelectedUsersViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(4);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered (local field count 0), so nothing here marks the
        // binding dirty.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Flags are copied and cleared under the lock the setter also takes, so a change
            // during this pass leaves new bits for the next one.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.belrolin.mvp.groupTasks.selectedTaskUsers.SelectedUsersViewModel selectedUsersViewModel = mSelectedUsersViewModel;
        java.lang.String selectedUsersViewModelSearchText = null;

        // Either bit refreshes the text; with a null model the field is given null text.
        if ((dirtyFlags & 0x3L) != 0) {



                if (selectedUsersViewModel != null) {
                    // read SelectedUsersViewModel.searchText
                    selectedUsersViewModelSearchText = selectedUsersViewModel.getSearchText();
                }
        }
        // batch finished
        if ((dirtyFlags & 0x3L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.etSearchMembers, selectedUsersViewModelSearchText);
        }
        if ((dirtyFlags & 0x2L) != 0) {

            // Installed only on a full refresh, so a later model swap (flags 0x1, and 0x1 & 0x2 ==
            // 0) keeps the watcher already in place.
            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.etSearchMembers, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, etSearchMembersandroidTextAttrChanged);
        }
    }
}
