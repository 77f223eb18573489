/*
 * Declares an empty package-private type with no members.
 */
package com.nordanix.fun.atwitter.data.model;

class Attributes {
}
