// Stands in for generated data-binding code; written by hand.
package androidx.databinding;

/**
 * The generated interface has a getter for each binding adapter class that needs an instance;
 * the app's bindings use only static adapters, so it is empty. ViewDataBinding and the binding
 * classes refer to it.
 */
public interface DataBindingComponent {
}
