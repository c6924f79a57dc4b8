/*
 * Stand-in for androidx.databinding.InverseBindingListener (databinding-common, not on this
 * build's classpath): told when a bound view's value changes.
 */
package androidx.databinding;

public interface InverseBindingListener {
	void onChange();
}
