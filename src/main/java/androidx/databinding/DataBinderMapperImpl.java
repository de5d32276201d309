package androidx.databinding;

/**
 * The data-binding compiler normally generates this class; this build does not run that compiler.
 * DataBindingUtil creates it in its static initialiser and asks it for the binding of every
 * inflated or bound layout. It merges the app's mapper, which in turn adds the base adapters
 * mapper as a dependency.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new fi.lanrovia.hbx.api.client.DataBinderMapperImpl());
  }
}
