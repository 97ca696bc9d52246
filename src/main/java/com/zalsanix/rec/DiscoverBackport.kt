/*
 * Declares an empty class with unchecked-cast warnings suppressed.
 */
package com.zalsanix.rec

@Suppress("UNCHECKED_CAST")
class DiscoverBackport
