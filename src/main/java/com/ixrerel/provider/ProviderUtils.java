/*
 * Declares an empty final class with no members in the provider package.
 */
package com.ixrerel.provider;

public final class ProviderUtils
{

}
