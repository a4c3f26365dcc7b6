// Part of the in-memory AWS stand-in that 003_test offers for tests.
package pl.beltenex.commons.aws.test;

/**
 * The state of one region, per service.
 */
public class AwsRegion {

    private final AutoScalingBuilder autoScaling = new AutoScalingBuilder();
    private final Ec2Builder ec2 = new Ec2Builder();
    private final ElasticLoadBalancingBuilder elasticLoadBalancing = new ElasticLoadBalancingBuilder();
    private final LambdaBuilder lambda = new LambdaBuilder();
    private final TargetGroupsBuilder targetGroups = new TargetGroupsBuilder();

    public AutoScalingBuilder autoScaling() {
        return autoScaling;
    }

    public Ec2Builder ec2() {
        return ec2;
    }

    public ElasticLoadBalancingBuilder elasticLoadBalancing() {
        return elasticLoadBalancing;
    }

    public LambdaBuilder lambda() {
        return lambda;
    }

    public TargetGroupsBuilder targetGroups() {
        return targetGroups;
    }
}
