// Stand-in for the data-binding runtime's android.databinding.DataBindingComponent (not served
// here): the holder of binding adapters, of which this app has none.
package android.databinding;

public interface DataBindingComponent {
}
