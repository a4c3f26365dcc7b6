/*
 * Wraps the id of a Route 53 health check; two instances are equal when their ids are equal,
 * including when both ids are null.
 */
package pl.beltenex.commons.aws.cqrs.model.route53;

import java.util.Objects;

public class AwsHealthCheck {

    private final String id;

    public AwsHealthCheck(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AwsHealthCheck && Objects.equals(id, ((AwsHealthCheck) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
