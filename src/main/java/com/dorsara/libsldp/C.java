/*
 * Declares an empty final class whose private constructor blocks instantiation.
 */
package com.dorsara.libsldp;

/* package */ final class C {
    private C() {}
}
