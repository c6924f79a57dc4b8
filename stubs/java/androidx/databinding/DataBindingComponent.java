/*
 * Stand-in for androidx.databinding.DataBindingComponent (databinding runtime, not served by any
 * registry): the per-call binding component; the app never supplies one, so it is always null.
 */
package androidx.databinding;

public interface DataBindingComponent {
}
