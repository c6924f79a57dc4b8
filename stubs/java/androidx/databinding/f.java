/*
 * Stand-in for the binding component type as the common module's bindings name it
 * (databinding runtime, not served by any registry); DataBindingComponent extends it.
 */
package androidx.databinding;

public interface f {
}
