/*
 * Immutable tag on an Auto Scaling resource, with its propagate-at-launch flag.
 */
package pl.beltenex.commons.aws.cqrs.model.ec2;

public record AwsAutoScalingTag(String resourceId, String key, String value, boolean propagateAtLaunch) {
}
