package com.amazon.identity.auth.device.api.authorization;

/** Stand-in for Login with Amazon's Scope: a permission asked for in an AuthorizeRequest. */
public interface Scope {
    String getName();
}
