/*
 * Stands in for the Elastic Load Balancing v2 client for target registration and health. Each
 * method reduces the request's targets to their instance ids and looks up the AwsTargetGroup by
 * ARN in the region chosen through setRegion. It then applies or queries per-instance state on
 * that group: registering marks an instance healthy and deregistering marks it out of service.
 * setRegion must be called first, since the region field starts null and every lookup reads its
 * name.
 */
package pl.beltenex.commons.aws.test;

import com.amazonaws.regions.Region;
import com.amazonaws.services.elasticloadbalancingv2.AbstractAmazonElasticLoadBalancing;
import com.amazonaws.services.elasticloadbalancingv2.model.DeregisterTargetsRequest;
import com.amazonaws.services.elasticloadbalancingv2.model.DeregisterTargetsResult;
import com.amazonaws.services.elasticloadbalancingv2.model.DescribeTargetHealthRequest;
import com.amazonaws.services.elasticloadbalancingv2.model.DescribeTargetHealthResult;
import com.amazonaws.services.elasticloadbalancingv2.model.RegisterTargetsRequest;
import com.amazonaws.services.elasticloadbalancingv2.model.RegisterTargetsResult;
import com.amazonaws.services.elasticloadbalancingv2.model.TargetDescription;
import com.amazonaws.services.elasticloadbalancingv2.model.TargetHealthDescription;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

class ApplicationLoadBalancingStub extends AbstractAmazonElasticLoadBalancing {

    private final AwsCloud awsCloud;
    private Region region;

    public ApplicationLoadBalancingStub(AwsCloud awsCloud) {
        this.awsCloud = awsCloud;
    }

    public void setRegion(Region region) {
        this.region = region;
    }

    public DeregisterTargetsResult deregisterTargets(DeregisterTargetsRequest request) {
        String targetGroupArn = request.getTargetGroupArn();

        // Only ids are used; any port given in a TargetDescription is ignored.
        List<String> instanceIds = mapToIds(request.getTargets());

        AwsTargetGroup awsTargetGroup = targetGroup(targetGroupArn);
        instanceIds.forEach(awsTargetGroup::markInstanceOutOfService);

        return new DeregisterTargetsResult();
    }

    @Override
    public RegisterTargetsResult registerTargets(RegisterTargetsRequest request) {
        String targetGroupArn = request.getTargetGroupArn();

        List<String> instanceIds = mapToIds(request.getTargets());

        AwsTargetGroup awsTargetGroup = targetGroup(targetGroupArn);
        instanceIds.forEach(awsTargetGroup::markInstanceHealthy);

        return new RegisterTargetsResult();
    }

    public DescribeTargetHealthResult describeTargetHealth(DescribeTargetHealthRequest request) {
        String targetGroupArn = request.getTargetGroupArn();

        // Only the targets named in the request are described, so a request with no targets gives
        // an empty result rather than every instance in the group.
        List<String> instanceIds = mapToIds(request.getTargets());

        AwsTargetGroup awsTargetGroup = targetGroup(targetGroupArn);
        // Instances for which targetHealth returns null are dropped. Each description carries only
        // the health, not the target id, so callers must match entries to the request's targets by
        // position, which holds only when none were dropped.
        List<TargetHealthDescription> targetHealthDescription = instanceIds.stream()
                .map(awsTargetGroup::targetHealth)
                .filter(Objects::nonNull)
                .map(health -> new TargetHealthDescription().withTargetHealth(health))
                .collect(Collectors.toList());

        return new DescribeTargetHealthResult().withTargetHealthDescriptions(targetHealthDescription);
    }

    private AwsTargetGroup targetGroup(String arn) {
        return awsCloud.getRegion(region.getName()).targetGroups().state().getAwsTargetGroup(arn);
    }

    /**
     * A null target list is treated as empty, so every caller can stream the result without
     * checking.
     */
    private List<String> mapToIds(List<TargetDescription> targets) {
        if (targets == null) {
            return Collections.emptyList();
        }

        return targets.stream()
                .map(TargetDescription::getId)
                .collect(Collectors.toList());
    }

}
