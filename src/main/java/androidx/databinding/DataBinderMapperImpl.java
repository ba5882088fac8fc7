package androidx.databinding;

// Generated-style root mapper that DataBindingUtil uses: the app's own layouts.
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new com.belrolin.mvp.DataBinderMapperImpl());
    }
}
