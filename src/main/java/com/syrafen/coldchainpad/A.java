/*
 * Declares an empty package-private class with no members.
 */
package com.syrafen.coldchainpad;

class A {
}
