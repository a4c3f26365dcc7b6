/*
 * Holds a Route 53 health check id and a new port, set through the nested Builder and sent by
 * Route53Operations.modifyHealthCheck.
 */
package pl.beltenex.commons.aws.cqrs.model.route53;

public class AwsUpdateHealthCheckRequest {

    private String healthCheckId;
    private Integer port;

    public String getHealthCheckId() {
        return healthCheckId;
    }

    public Integer getPort() {
        return port;
    }

    public static class Builder {

        /**
         * build returns this same instance, not a copy.
         */
        private final AwsUpdateHealthCheckRequest request = new AwsUpdateHealthCheckRequest();

        public Builder setHealthCheckId(String healthCheckId) {
            request.healthCheckId = healthCheckId;
            return this;
        }

        public Builder setPort(Integer port) {
            request.port = port;
            return this;
        }

        public AwsUpdateHealthCheckRequest build() {
            return request;
        }
    }
}
