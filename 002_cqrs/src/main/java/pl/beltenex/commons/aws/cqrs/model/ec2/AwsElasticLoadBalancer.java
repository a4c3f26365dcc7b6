/*
 * Identifies a load balancer by name only.
 */
package pl.beltenex.commons.aws.cqrs.model.ec2;

import java.util.Objects;

public class AwsElasticLoadBalancer {

    private final String name;

    public AwsElasticLoadBalancer(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hash use only the name, null included, so two objects with the same name
        // are interchangeable as set members or map keys.
        return o instanceof AwsElasticLoadBalancer && Objects.equals(name, ((AwsElasticLoadBalancer) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }
}
