/*
 * Defines an empty abstract class with no fields or methods.
 */
package com.dorsara.libsldp;

abstract class Messages {
}
