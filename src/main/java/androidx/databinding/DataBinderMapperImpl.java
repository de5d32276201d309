// Stands in for generated data-binding code; written by hand.
package androidx.databinding;

/**
 * DataBindingUtil creates this class in its static initialiser and asks it for the binding of
 * every inflated or bound layout. It merges the app's mapper, which in turn adds the base adapters
 * mapper as a dependency.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  /**
   * Package-private, so only classes in androidx.databinding such as DataBindingUtil can create
   * it; lookups ask each merged mapper in turn.
   */
  DataBinderMapperImpl() {
    addMapper(new fi.lanrovia.hbx.api.client.DataBinderMapperImpl());
  }
}
