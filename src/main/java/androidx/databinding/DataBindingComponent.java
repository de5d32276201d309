package androidx.databinding;

/**
 * The data-binding compiler normally generates this interface (with a getter for each binding
 * adapter class that needs an instance); this build does not run that compiler. The app's bindings
 * use only static adapters, so the interface is empty. ViewDataBinding and the binding classes
 * refer to it.
 */
public interface DataBindingComponent {
}
