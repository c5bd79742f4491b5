/*
 * Empty class with no members or behavior.
 */
package com.zenrovik.coupon;

public class Placeholder {
}
