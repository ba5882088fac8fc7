package androidx.databinding;

// Generated-style: the app declares no instance binding adapters, so the component has no getters.
public interface DataBindingComponent {
}
