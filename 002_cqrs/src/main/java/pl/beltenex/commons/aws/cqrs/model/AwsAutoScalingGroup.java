/*
 * Holds the settings of one Auto Scaling group together with its instances, as a value compared
 * field by field. Objects are filled only through the nested Builder, which writes into a single
 * instance and passes four of the list arguments through emptyToNull. equals and hashCode both
 * read the same fields() array, so the two stay consistent as long as every field is listed there.
 */
package pl.beltenex.commons.aws.cqrs.model;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import pl.beltenex.commons.aws.cqrs.model.ec2.AwsAutoScalingTag;

/**
 * A null field is unset. The builder keeps an empty load balancer, zone, tag or termination policy
 * list as null, so a group read without them equals one built without them, and requests leave
 * them out.
 */
public class AwsAutoScalingGroup {

    private String autoScalingGroupName;
    private String launchConfigurationName;
    /**
     * Boxed so an unset size stays null and is distinguishable from zero.
     */
    private Integer minSize;
    private Integer maxSize;
    private Integer desiredCapacity;
    private Integer defaultCooldown;
    private List<String> availabilityZones;
    private List<String> loadBalancerNames;
    private String healthCheckType;
    private Integer healthCheckGracePeriod;
    private String placementGroup;
    private String vpcZoneIdentifier;
    /**
     * Boxed Boolean: null means unset, distinct from false.
     */
    private Boolean newInstancesProtectedFromScaleIn;
    private List<AwsAutoScalingTag> tags;
    private List<String> terminationPolicies;
    /**
     * Compared through Date.equals, i.e. by milliseconds; the Date is stored and returned as the
     * same mutable object.
     */
    private Date created;
    /**
     * Unlike the other lists, not passed through emptyToNull, so a group with an empty instance
     * list is not equal to one with null.
     */
    private List<AwsInstance> awsInstances;

    public String getAutoScalingGroupName() {
        return autoScalingGroupName;
    }

    public String getLaunchConfigurationName() {
        return launchConfigurationName;
    }

    public Integer getMinSize() {
        return minSize;
    }

    public Integer getMaxSize() {
        return maxSize;
    }

    public Integer getDesiredCapacity() {
        return desiredCapacity;
    }

    public Integer getDefaultCooldown() {
        return defaultCooldown;
    }

    /**
     * Getters return the stored lists themselves, so a caller's change to a returned list changes
     * this group and its hash.
     */
    public List<String> getAvailabilityZones() {
        return availabilityZones;
    }

    public List<String> getLoadBalancerNames() {
        return loadBalancerNames;
    }

    public String getHealthCheckType() {
        return healthCheckType;
    }

    public Integer getHealthCheckGracePeriod() {
        return healthCheckGracePeriod;
    }

    public String getPlacementGroup() {
        return placementGroup;
    }

    public String getVpcZoneIdentifier() {
        return vpcZoneIdentifier;
    }

    public Boolean getNewInstancesProtectedFromScaleIn() {
        return newInstancesProtectedFromScaleIn;
    }

    public List<AwsAutoScalingTag> getTags() {
        return tags;
    }

    public List<String> getTerminationPolicies() {
        return terminationPolicies;
    }

    public Date getCreated() {
        return created;
    }

    public List<AwsInstance> getAwsInstances() {
        return awsInstances;
    }

    @Override
    public boolean equals(Object o) {
        // Arrays.equals compares the two field arrays position by position with equals, so lists
        // match only with equal elements in the same order.
        return o instanceof AwsAutoScalingGroup && Arrays.equals(fields(), ((AwsAutoScalingGroup) o).fields());
    }

    @Override
    public int hashCode() {
        // The array is passed as the varargs array itself, so this equals
        // Arrays.hashCode(fields()) and matches equals.
        return Objects.hash(fields());
    }

    /**
     * Any new field has to be added here, or equals and hashCode will ignore it.
     */
    private Object[] fields() {
        return new Object[] {autoScalingGroupName, launchConfigurationName, minSize, maxSize, desiredCapacity,
                defaultCooldown, availabilityZones, loadBalancerNames, healthCheckType, healthCheckGracePeriod,
                placementGroup, vpcZoneIdentifier, newInstancesProtectedFromScaleIn, tags, terminationPolicies,
                created, awsInstances};
    }

    /**
     * Shared by the list setters: null and [] both become null, while ["a"] is kept as the same
     * list object.
     */
    private static <T> List<T> emptyToNull(List<T> list) {
        return list == null || list.isEmpty() ? null : list;
    }

    public static class Builder {

        /**
         * The builder writes straight into this one object; build returns it without copying, so
         * with-calls made after build change the group already handed out, and a second build
         * returns the same object.
         */
        private final AwsAutoScalingGroup group = new AwsAutoScalingGroup();

        public Builder withAutoScalingGroupName(String autoScalingGroupName) {
            group.autoScalingGroupName = autoScalingGroupName;
            return this;
        }

        public Builder withLaunchConfigurationName(String launchConfigurationName) {
            group.launchConfigurationName = launchConfigurationName;
            return this;
        }

        public Builder withMinSize(Integer minSize) {
            group.minSize = minSize;
            return this;
        }

        public Builder withMaxSize(Integer maxSize) {
            group.maxSize = maxSize;
            return this;
        }

        public Builder withDesiredCapacity(Integer desiredCapacity) {
            group.desiredCapacity = desiredCapacity;
            return this;
        }

        public Builder withDefaultCooldown(Integer defaultCooldown) {
            group.defaultCooldown = defaultCooldown;
            return this;
        }

        public Builder withAvailabilityZones(List<String> availabilityZones) {
            group.availabilityZones = emptyToNull(availabilityZones);
            return this;
        }

        public Builder withLoadBalancerNames(List<String> loadBalancerNames) {
            group.loadBalancerNames = emptyToNull(loadBalancerNames);
            return this;
        }

        public Builder withHealthCheckType(String healthCheckType) {
            group.healthCheckType = healthCheckType;
            return this;
        }

        public Builder withHealthCheckGracePeriod(Integer healthCheckGracePeriod) {
            group.healthCheckGracePeriod = healthCheckGracePeriod;
            return this;
        }

        public Builder withPlacementGroup(String placementGroup) {
            group.placementGroup = placementGroup;
            return this;
        }

        public Builder withVpcZoneIdentifier(String vpcZoneIdentifier) {
            group.vpcZoneIdentifier = vpcZoneIdentifier;
            return this;
        }

        public Builder withNewInstancesProtectedFromScaleIn(Boolean newInstancesProtectedFromScaleIn) {
            group.newInstancesProtectedFromScaleIn = newInstancesProtectedFromScaleIn;
            return this;
        }

        public Builder withTags(List<AwsAutoScalingTag> tags) {
            group.tags = emptyToNull(tags);
            return this;
        }

        public Builder withTerminationPolicies(List<String> terminationPolicies) {
            group.terminationPolicies = emptyToNull(terminationPolicies);
            return this;
        }

        public Builder withCreated(Date created) {
            group.created = created;
            return this;
        }

        public Builder withAwsInstances(List<AwsInstance> awsInstances) {
            group.awsInstances = awsInstances;
            return this;
        }

        public AwsAutoScalingGroup build() {
            return group;
        }
    }
}
