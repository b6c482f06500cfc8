/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.dorsara.libsldp;

class Utils {}
