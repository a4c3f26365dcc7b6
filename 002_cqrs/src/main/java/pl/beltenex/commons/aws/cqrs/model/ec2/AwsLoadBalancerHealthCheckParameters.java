/*
 * Holds the health check settings of a load balancer: target, timeout, interval and the healthy
 * and unhealthy thresholds, set through a nested Builder.
 */
package pl.beltenex.commons.aws.cqrs.model.ec2;

public class AwsLoadBalancerHealthCheckParameters {

    /**
     * Null when unset; the target text is stored without parsing.
     */
    private String target;
    /**
     * The int fields default to 0 when the builder skips them; no range check is made.
     */
    private int timeout;
    private int interval;
    private int unhealthyThreshold;
    private int healthyThreshold;

    public static Builder builder() {
        return new Builder();
    }

    public String getTarget() {
        return target;
    }

    public int getTimeout() {
        return timeout;
    }

    public int getInterval() {
        return interval;
    }

    public int getUnhealthyThreshold() {
        return unhealthyThreshold;
    }

    public int getHealthyThreshold() {
        return healthyThreshold;
    }

    public static class Builder {

        /**
         * One object shared by all with-calls and returned by build as is, so a reused builder
         * changes earlier results.
         */
        private final AwsLoadBalancerHealthCheckParameters parameters = new AwsLoadBalancerHealthCheckParameters();

        public Builder withTarget(String target) {
            parameters.target = target;
            return this;
        }

        public Builder withTimeout(int timeout) {
            parameters.timeout = timeout;
            return this;
        }

        public Builder withInterval(int interval) {
            parameters.interval = interval;
            return this;
        }

        public Builder withUnhealthyThreshold(int unhealthyThreshold) {
            parameters.unhealthyThreshold = unhealthyThreshold;
            return this;
        }

        public Builder withHealthyThreshold(int healthyThreshold) {
            parameters.healthyThreshold = healthyThreshold;
            return this;
        }

        public AwsLoadBalancerHealthCheckParameters build() {
            return parameters;
        }
    }
}
