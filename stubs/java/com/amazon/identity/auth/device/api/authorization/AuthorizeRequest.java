package com.amazon.identity.auth.device.api.authorization;

import com.amazon.identity.auth.device.api.workflow.RequestContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Stand-in for Login with Amazon's AuthorizeRequest and its Builder. */
public class AuthorizeRequest {
    private final RequestContext requestContext;
    private final List<Scope> scopes;

    private AuthorizeRequest(RequestContext requestContext, List<Scope> scopes) {
        this.requestContext = requestContext;
        this.scopes = scopes;
    }

    RequestContext getRequestContext() {
        return requestContext;
    }

    List<Scope> getScopes() {
        return scopes;
    }

    /**
     * This builder has only addScopes and build, while the Login with Amazon builder also has
     * addScope, forGrantType and shouldReturnUserData.
     */
    public static class Builder {
        private final RequestContext requestContext;
        private final List<Scope> scopes = new ArrayList<Scope>();

        public Builder(RequestContext requestContext) {
            this.requestContext = requestContext;
        }

        public Builder addScopes(Scope... added) {
            scopes.addAll(Arrays.asList(added));
            return this;
        }

        public AuthorizeRequest build() {
            return new AuthorizeRequest(requestContext, new ArrayList<Scope>(scopes));
        }
    }
}
