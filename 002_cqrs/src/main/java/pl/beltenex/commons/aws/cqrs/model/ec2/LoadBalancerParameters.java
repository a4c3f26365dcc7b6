/*
 * Gathers the inputs for a load balancer: its name, listeners, subnets, security groups and
 * whether it is internal, set through a nested Builder with no validation.
 */
package pl.beltenex.commons.aws.cqrs.model.ec2;

import java.util.List;

public class LoadBalancerParameters {

    private String name;
    /**
     * Lists are stored as passed, without copying or emptiness checks, so later changes to the
     * caller's list show here.
     */
    private List<AwsLoadBalancerListener> listeners;
    private List<String> subnets;
    private List<String> securityGroups;
    /**
     * Primitive, so an unset flag reads false.
     */
    private boolean internal;

    public static Builder builder() {
        return new Builder();
    }

    public String getName() {
        return name;
    }

    public List<AwsLoadBalancerListener> getListeners() {
        return listeners;
    }

    public List<String> getSubnets() {
        return subnets;
    }

    public List<String> getSecurityGroups() {
        return securityGroups;
    }

    public boolean isInternal() {
        return internal;
    }

    public static class Builder {

        /**
         * build returns this object itself, so with-calls after build still change it.
         */
        private final LoadBalancerParameters parameters = new LoadBalancerParameters();

        public Builder withName(String name) {
            parameters.name = name;
            return this;
        }

        public Builder withListeners(List<AwsLoadBalancerListener> listeners) {
            parameters.listeners = listeners;
            return this;
        }

        public Builder withSubnets(List<String> subnets) {
            parameters.subnets = subnets;
            return this;
        }

        public Builder withSecurityGroups(List<String> securityGroups) {
            parameters.securityGroups = securityGroups;
            return this;
        }

        public Builder withInternal(boolean internal) {
            parameters.internal = internal;
            return this;
        }

        public LoadBalancerParameters build() {
            return parameters;
        }
    }
}
