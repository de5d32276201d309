// Stands in for android.support.v4.app.Fragment of the old support library (not on the class path): javac needs the
// type to resolve the Glide 3 Glide.with(...) overloads; the app uses androidx fragments, so nothing creates one.
package android.support.v4.app;

public class Fragment {
}
