// Stand-in for the Facebook SDK 3.x TokenCachingStrategy: a type only (no token is ever cached).
package com.facebook;

public abstract class TokenCachingStrategy {
}
