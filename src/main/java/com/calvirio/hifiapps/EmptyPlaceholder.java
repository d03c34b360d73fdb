/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.calvirio.hifiapps;

class EmptyPlaceholder {
}
